// Stand-in for the map SDK's CoordUtil (com.baidu.mapapi.model): projects latitude/longitude onto the map's plane
// (spherical Mercator, metres) and measures straight distances on that plane.
package com.baidu.mapapi.model;

import com.baidu.mapapi.model.inner.Point;

public class CoordUtil {

    private static final double EARTH_RADIUS = 6378137.0;

    public static Point ll2point(LatLng latLng) {
        if (latLng == null || Math.abs(latLng.latitude) >= 90) {
            return null;
        }
        double x = EARTH_RADIUS * Math.toRadians(latLng.longitude);
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latLng.latitude) / 2));
        return new Point(x, y);
    }

    public static double getDistance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
