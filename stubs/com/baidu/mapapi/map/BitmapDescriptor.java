// Stand-in for the map SDK's BitmapDescriptor (com.baidu.mapapi.map): an icon, kept as its drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
