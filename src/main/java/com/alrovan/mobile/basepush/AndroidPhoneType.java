/*
 * Maker categories; other covers every maker not named here.
 */
package com.alrovan.mobile.basepush;

/**
 * The phone's maker, as far as push is concerned.
 */
public enum AndroidPhoneType {
	xiaomi,
	huawei,
	other
}
