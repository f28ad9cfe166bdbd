// Stand-in for the map SDK's CircleOptions (com.baidu.mapapi.map): a circle of a radius in metres around a centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

    public int fillColor;
    public LatLng center;
    public Stroke stroke;
    public int radius;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng latLng) {
        center = latLng;
        return this;
    }

    public CircleOptions stroke(Stroke s) {
        stroke = s;
        return this;
    }

    public CircleOptions radius(int metres) {
        radius = metres;
        return this;
    }
}
