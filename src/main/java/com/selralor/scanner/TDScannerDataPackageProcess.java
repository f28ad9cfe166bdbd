/*
 * Forwards scanner events to callbacks that other code registers. Each command or receive method
 * passes its bytes to the matching RXCallback and does nothing if none is registered. analyData is
 * empty, so no parsing happens here.
 */
package com.selralor.scanner;

import com.module.interaction.DataPackageProcess;
import com.selralor.scanner.callback.RXCallback;

public class TDScannerDataPackageProcess extends DataPackageProcess {
	private RXCallback setStatus;
	private RXCallback queryValue;
	private RXCallback codeData;
	
	@Override
	public void analyData(byte[] data) {
		//nothing
	}
	
	public void commandQueryValue(byte[] value){
		if(null!=queryValue){
			queryValue.callback(value);
		}
	}
	
	public void registQueryValue(RXCallback back){
		this.queryValue = back;
	}

	public void commandSetStatus(byte value){
		if(null!=setStatus){
			// Wraps the single status byte in a one-element array to fit RXCallback's signature.
			setStatus.callback(new byte[]{value});
		}
	}

	public void registSetStatus(RXCallback back){
		this.setStatus = back;
	}


	public void receive2DCodeData(byte[] data){
		if(null!=codeData){
			codeData.callback(data);
		}
	}
	
	public void regist2DCodeData(RXCallback back){
		this.codeData = back;
	}
}
