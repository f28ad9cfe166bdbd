// Stand-in for the map SDK's MyLocationData (com.baidu.mapapi.map): the phone's position and heading on the map.
package com.baidu.mapapi.map;

public class MyLocationData {

    public final double latitude;
    public final double longitude;
    public final float direction;

    MyLocationData(double latitude, double longitude, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
    }

    /**
     * The SDK's builder also takes accuracy and speed; this one keeps only latitude, longitude and
     * direction.
     */
    public static class Builder {
        private double latitude;
        private double longitude;
        private float direction;

        public Builder latitude(double value) {
            latitude = value;
            return this;
        }

        public Builder longitude(double value) {
            longitude = value;
            return this;
        }

        public Builder direction(float value) {
            direction = value;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(latitude, longitude, direction);
        }
    }
}
