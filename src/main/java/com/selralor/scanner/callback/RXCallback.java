/*
 * Single-method callback that receives scanner data as a byte array.
 */
package com.selralor.scanner.callback;

public interface RXCallback {
	void callback(byte[] data);
}
