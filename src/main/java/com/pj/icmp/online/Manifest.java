/*
 * Custom permission names in the com.pj.icmp.online namespace, exposed as static string constants.
 */
package com.pj.icmp.online;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.pj.icmp.online.permission.JPUSH_MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE="com.pj.icmp.online.permission.MIPUSH_RECEIVE";
    }
}
