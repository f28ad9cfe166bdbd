/*
 * Read-only like the other list beans. Two ids exist side by side, so callers have to choose id
 * for the server and groupId for the chat service.
 */
package com.alrovan.icmp.demo.bean;

/**
 * A group as /im/groups lists it: id is the server's id (the chatId), groupId the chat service's id,
 * notification whether the signed-in user is told of its messages.
 */
public class GroupBean {
    private String id;
    private String groupId;
    private String groupName;
    private String headImage;
    private boolean notification;

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHeadImage() {
        return headImage;
    }

    public boolean isNotification() {
        return notification;
    }
}
