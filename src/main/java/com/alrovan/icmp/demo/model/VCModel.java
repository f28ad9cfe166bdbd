/*
 * Builds stream parameters once on first use, with video off and sound unmuted, and reuses them.
 */
package com.alrovan.icmp.demo.model;

import com.hyphenate.chat.EMStreamParam;

public class VCModel {
	private EMStreamParam param;
	public VCModel() {

	}

	public EMStreamParam getParam() {
		if (param==null) {
			param = new EMStreamParam();
			param.setVideoOff(true);
			param.setMute(false);
		}
		return param;
	}
	
	
}
