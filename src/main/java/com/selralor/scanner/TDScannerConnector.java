/*
 * Passes raw bytes from the scanner's serial link to the shared helper's process, but only while
 * ModuleManager reports scanning on; bytes arriving at other times are dropped.
 */
package com.selralor.scanner;

import com.module.interaction.ModuleConnector;
import com.nativec.tools.ModuleManager;

/**
 * The 2D scanner's serial port. Each scan the scan head sends while it is switched on goes to the
 * default helper's TDScannerDataPackageProcess as 2D code data.
 */
public class TDScannerConnector extends ModuleConnector {

	@Override
	protected void received(byte[] data) {
		if (ModuleManager.newInstance().getScanStatus()) {
			TDScannerHelper.getDefaultHelper().process.receive2DCodeData(data);
		}
	}
}
