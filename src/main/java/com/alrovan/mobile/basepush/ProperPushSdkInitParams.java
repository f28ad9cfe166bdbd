/*
 * Plain holder of two strings; both stay null until their setters run.
 */
package com.alrovan.mobile.basepush;

/**
 * The app id and push server URL the push bindings are sent with.
 */
public class ProperPushSdkInitParams {

	private String appid;
	private String pushUrl;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}
}
