// Stand-in for the map SDK's inner Point (com.baidu.mapapi.model.inner): a point of the map's plane, in metres.
package com.baidu.mapapi.model.inner;

public class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
