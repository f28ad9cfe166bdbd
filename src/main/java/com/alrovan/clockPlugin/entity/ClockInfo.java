/*
 * Gson target for the punch-clock info reply, delivered by ClockModel.getClockInfo as message 0.
 * Every value, including the coordinates and range, is kept as the string the JSON carries, so
 * callers must parse numbers themselves. Any key missing from the reply leaves its field null.
 * Besides one top-level latitude, longitude and range, the reply can carry a coordinate list whose
 * entries each hold their own position and range.
 */
package com.alrovan.clockPlugin.entity;

import java.util.List;

public class ClockInfo {

    private String msg;
    private String clockFlag;
    private String latitude;
    private String longitude;
    private String ruleTime;
    private String range;
    private String clockStatus;
    private String clockTime;
    /**
     * Null when the reply has no coordinate key, and empty when it sends an empty array.
     */
    private List<CoordinateBean> coordinate;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getClockFlag() {
        return clockFlag;
    }

    public void setClockFlag(String clockFlag) {
        this.clockFlag = clockFlag;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getRuleTime() {
        return ruleTime;
    }

    public void setRuleTime(String ruleTime) {
        this.ruleTime = ruleTime;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getClockStatus() {
        return clockStatus;
    }

    public void setClockStatus(String clockStatus) {
        this.clockStatus = clockStatus;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getClockTime() {
        return clockTime;
    }

    public void setClockTime(String clockTime) {
        this.clockTime = clockTime;
    }

    public List<CoordinateBean> getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(List<CoordinateBean> coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Static so Gson can create entries without an outer ClockInfo; since there is no no-argument
     * constructor, Gson allocates entries without running the constructor below and sets the
     * fields directly.
     */
    public static class CoordinateBean {

        private String latitude;
        private String longitude;
        private String range;

        /**
         * Used when building an entry in code rather than from JSON.
         */
        public CoordinateBean(String latitude, String longitude, String range) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.range = range;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }
    }
}
