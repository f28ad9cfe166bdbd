/*
 * An immutable pair of a site's centre and a distance, both fixed at construction; the distance is
 * whatever the caller computed, and nothing here recomputes it.
 */
package com.alrovan.clockPlugin.entity;

import com.baidu.mapapi.model.LatLng;

/** A clock-in site's centre with its distance from the current fix. */
public class PositionAll {

    private LatLng latLng;
    private double distance;

    public PositionAll(LatLng latLng, double distance) {
        this.latLng = latLng;
        this.distance = distance;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getDistance() {
        return distance;
    }
}
