/*
 * Holds one lazily created instance behind a synchronized getter. Its process field is the same
 * object the connector feeds, so callbacks registered here hear every accepted scan.
 */
package com.selralor.scanner;

import com.selralor.scanner.callback.RXCallback;

/**
 * The scanner's side for the app: callbacks registered here are those of the process that
 * TDScannerConnector hands the scans to.
 */
public class TDScannerHelper {
	private static TDScannerHelper defaultHelper;

	final TDScannerDataPackageProcess process = new TDScannerDataPackageProcess();

	public static synchronized TDScannerHelper getDefaultHelper() {
		if (defaultHelper == null) {
			defaultHelper = new TDScannerHelper();
		}
		return defaultHelper;
	}

	public void regist2DCodeData(RXCallback back) {
		process.regist2DCodeData(back);
	}
}
