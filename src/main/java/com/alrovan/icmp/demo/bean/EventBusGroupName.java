/*
 * Event wrapping one group name string, read and written through getValue and setValue.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusGroupName {

    String groupName;

    /**
     * The no-arg form leaves the name null.
     */
    public EventBusGroupName() {
    }


    public EventBusGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getValue() {
        return groupName;
    }

    public void setValue(String groupName) {
        this.groupName = groupName;
    }
}
