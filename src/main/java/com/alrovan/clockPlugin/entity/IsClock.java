/*
 * Holds one clock-in judgement as two strings set separately through setters; nothing here checks
 * that status is one of the listed codes.
 */
package com.alrovan.clockPlugin.entity;

/** judgeClockTime's answer: status 1 normal, 2 late, 3 early, and the time it was judged at. */
public class IsClock {

    private String status;
    private String clockTime;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClockTime() {
        return clockTime;
    }

    public void setClockTime(String clockTime) {
        this.clockTime = clockTime;
    }
}
