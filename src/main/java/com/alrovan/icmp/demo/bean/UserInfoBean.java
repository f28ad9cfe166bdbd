/*
 * Serializable, nested Code included, so a whole profile can be put in an Intent or a Bundle. Its
 * fields have only getters and are filled reflectively from the answer, and an object field stays
 * null unless the answer supplied it, so check getSex or getStatus for null before calling
 * getCode.
 */
package com.alrovan.icmp.demo.bean;

import java.io.Serializable;

/**
 * A user's profile as /im/groups/members/info answers it; sex and status are objects with a code
 * (sex 0 woman; status: the relation to the signed-in user, 4 being the user themself).
 */
public class UserInfoBean implements Serializable {
    private String id;
    private String account;
    private String name;
    private String headImageContent;
    private String email;
    private String phone;
    private String jobName;
    private Code sex;
    private Code status;

    /**
     * Wraps the int code that arrives inside an object; a missing code reads as 0, which for sex
     * means woman.
     */
    public static class Code implements Serializable {
        private int code;

        public int getCode() {
            return code;
        }
    }

    public String getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getHeadImageContent() {
        return headImageContent;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getJobName() {
        return jobName;
    }

    public Code getSex() {
        return sex;
    }

    public Code getStatus() {
        return status;
    }
}
