// Stand-in for the map SDK's OverlayOptions (com.baidu.mapapi.map): what is drawn over the map (circle, marker).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
