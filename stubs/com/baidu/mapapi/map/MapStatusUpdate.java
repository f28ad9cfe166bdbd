// Stand-in for the map SDK's MapStatusUpdate (com.baidu.mapapi.map): a camera move, applied to the current status.
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
