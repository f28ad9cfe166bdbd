/*
 * An immutable pair of a site's centre coordinate and an integer range, both fixed by the
 * constructor and read only through getters.
 */
package com.alrovan.clockPlugin.entity;

import com.baidu.mapapi.model.LatLng;

/** A clock-in site: its centre and its range in metres. */
public class Position {

    private LatLng latLng;
    private int range;

    public Position(LatLng latLng, int range) {
        this.latLng = latLng;
        this.range = range;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getRange() {
        return range;
    }
}
