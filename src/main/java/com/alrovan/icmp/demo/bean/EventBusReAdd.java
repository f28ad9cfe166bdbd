/*
 * Event carrying a state string, a group member and an untyped extra value. ItemDragAdapter sends
 * one with state "remove" and the removed member, leaving value null.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusReAdd {

    String state;
    GroupMemberBean contactsBean;
    /**
     * Typed as Object, so subscribers must cast it to whatever the sender stored.
     */
    Object value;


    public EventBusReAdd() {
    }

    public EventBusReAdd(String state,GroupMemberBean contactsBean,Object value) {
        this.state = state;
        this.contactsBean = contactsBean;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public GroupMemberBean getContactsBean() {
        return contactsBean;
    }

    public void setContactsBean(GroupMemberBean contactsBean) {
        this.contactsBean = contactsBean;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
