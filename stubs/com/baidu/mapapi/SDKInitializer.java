// Stand-in for the map SDK's SDKInitializer (com.baidu.mapapi): notes the application context and the coordinate type.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
