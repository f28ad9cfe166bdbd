/*
 * Gson target for the punch submission reply that ClockModel.clock sends as message 2; fields are
 * filled by matching JSON key names and stay null when a key is absent.
 */
package com.alrovan.clockPlugin.entity;

public class Clock {

    private String clockStatus;
    private String clockTime;
    private String ruleTime;

    public String getRuleTime() {
        return ruleTime;
    }

    public void setRuleTime(String ruleTime) {
        this.ruleTime = ruleTime;
    }

    public String getClockStatus() {
        return clockStatus;
    }

    public void setClockStatus(String clockStatus) {
        this.clockStatus = clockStatus;
    }

    public String getClockTime() {
        return clockTime;
    }

    public void setClockTime(String clockTime) {
        this.clockTime = clockTime;
    }
}
