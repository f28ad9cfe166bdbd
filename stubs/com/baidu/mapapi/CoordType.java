// Stand-in for the map SDK's CoordType (com.baidu.mapapi): the coordinate systems a map can use.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL, GCJ02
}
