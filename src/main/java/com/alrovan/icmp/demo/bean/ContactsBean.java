/*
 * Read-only: with no setters or constructor, its fields can only be filled reflectively, the way a
 * JSON parser does it.
 */
package com.alrovan.icmp.demo.bean;

/** A contact as /im/contacts lists it. */
public class ContactsBean {
    private String toUserId;
    private String toAccount;
    private String remark;
    private String headImage;

    public String getToUserId() {
        return toUserId;
    }

    public String getToAccount() {
        return toAccount;
    }

    public String getRemark() {
        return remark;
    }

    public String getHeadImage() {
        return headImage;
    }
}
