// Stand-in for the map SDK's BaiduMap (com.baidu.mapapi.map): the map controller of a MapView. It keeps what it is
// given (map type, overlays, info window, camera status, the phone's location data) and draws no real map.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private InfoWindow infoWindow;
    private MapStatus mapStatus = new MapStatus.Builder().build();

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    /**
     * In this stub it only records the options and returns nothing; the map SDK draws the overlay
     * and returns an Overlay.
     */
    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    /** What has been drawn over the map, in the order it was added. */
    public List<OverlayOptions> getOverlays() {
        return overlays;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    /**
     * In this stub the camera takes the new status at once, where the map SDK animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }
}
