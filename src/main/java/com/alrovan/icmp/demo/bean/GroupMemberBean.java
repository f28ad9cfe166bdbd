/*
 * Serializable, so it can be put in an Intent or a Bundle; HuanxinUtil's groupMemberMap keeps
 * lists of these by group id. The avatar is the only field that can change after parsing, through
 * setHeadImage.
 */
package com.alrovan.icmp.demo.bean;

import java.io.Serializable;

/** A member as /im/groups/{id}/members lists it (owner first). */
public class GroupMemberBean implements Serializable {
    private String memberId;
    private String account;
    private String remark;
    private String nickName;
    private String headImage;
    private boolean notification;

    public String getMemberId() {
        return memberId;
    }

    public String getAccount() {
        return account;
    }

    public String getRemark() {
        return remark;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImage() {
        return headImage;
    }

    /**
     * The only setter, so the avatar is the one field a caller can replace.
     */
    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    /** Whether the member gets the group's notifications. */
    public boolean isNotification() {
        return notification;
    }
}
