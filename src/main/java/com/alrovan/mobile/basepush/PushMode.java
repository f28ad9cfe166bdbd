/*
 * Only these two makers' push services can be chosen.
 */
package com.alrovan.mobile.basepush;

/**
 * The phone maker's push service in use; its name is sent to the push server as push_mode.
 */
public enum PushMode {
	huawei,
	xiaomi
}
