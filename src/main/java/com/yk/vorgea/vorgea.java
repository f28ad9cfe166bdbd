/*
 * Bridges JavaScript calls from a Cordova app to a serial-port UHF RFID reader and a 2D barcode
 * scanner. execute maps the action name to an Action constant, parses the first argument as a JSON
 * object on a thread-pool thread, and dispatches it through executeAction. serialPortList must run
 * before either connect action, because a port is chosen by looking up its name in mPortList and
 * then using the matching index into entryValues. initRFID registers mInventoryObserver, listener
 * stores the context that receives tags, and startEndRFID starts a chain of inventory rounds that
 * onInventoryTagEnd keeps going while mIsLoopInventory is set. destroyRFID disconnects both
 * connectors and clears the ModuleManager flags.
 */
package com.yk.vorgea;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.module.interaction.ModuleConnector;
import com.nativec.tools.ModuleManager;
import com.nativec.tools.SerialPortFinder;
import com.rfid.RFIDReaderHelper;
import com.rfid.ReaderConnector;
import com.rfid.rxobserver.RXObserver;
import com.rfid.rxobserver.ReaderSetting;
import com.rfid.rxobserver.bean.RXInventoryTag;
import com.selralor.scanner.TDScannerConnector;
import com.selralor.scanner.TDScannerHelper;
import com.selralor.scanner.callback.RXCallback;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vorgea extends CordovaPlugin {
	/**
	 * The two connectors are static, so every instance of the plugin shares them; the connect
	 * actions open them and destroyRFID disconnects them.
	 */
	public static ModuleConnector connector = new ReaderConnector();
	public static ModuleConnector scannerconnector = new TDScannerConnector();
	private ArrayList<String> data;
	private ArrayAdapter adapter;
	private List<String> epcIds;
	CallbackContext mCallbackContext;
	private SerialPortFinder mSerialPortFinder;
	private RFIDReaderHelper mReaderHelper;
	private TDScannerHelper mScanner;
	/**
	 * Holds the display names from the last serialPortList call, in the same order as entryValues,
	 * so an index found here also picks the device path.
	 */
	private List<String> mPortList = new ArrayList<String>();
	private String[] entries = null;
	private String[] entryValues = null;
	/**
	 * Stays -1 until connectSerialPort matches a port name.
	 */
	private int mPosPort = -1;
	/**
	 * Overwritten by connectSerialPort with the requested baud rate.
	 */
	private int baud = 115200;
	private int scannerPosPort = -1;
	/**
	 * The no-argument Handler is bound to the Looper of the thread that constructs the plugin, so
	 * handleMessage runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			data.add((String) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};
	RXCallback ref = new RXCallback() {

		@Override
		public void callback(byte[] bytes) {
		}
	};

	/**
	 * Turns scan bytes into text with a "2D : " prefix and hands the text to mHandler as a
	 * Message.
	 */
	RXCallback callback = new RXCallback() {

		@Override
		public void callback(byte[] scan) {
			Log.d("2D", "get 2D");
			Message msg = Message.obtain();
			msg.obj = "2D : " + new String(scan);
			mHandler.sendMessage(msg);
		}
	};

	@Override
	public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		// A one-element array lets the anonymous Runnable assign the parsed object.
		final JSONObject[] jsonObject = {null};
		Action actionType;
		try {
			// valueOf matches the exact, case-sensitive constant name; an unknown name returns
			// false so Cordova treats the action as not handled.
			actionType = Action.valueOf(action);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		// execute returns true at once, and the work happens off the WebView thread. An exception
		// thrown by an action is logged and sent as its error.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// If the argument is missing or is not a JSON object, the value stays null,
					// and any action that reads a key then throws a NullPointerException that the
					// catch below sends as the error.
					jsonObject[0] = new JSONObject(args.get(0).toString());
				} catch (Exception ignored) {
				}
				try {
					executeAction(actionType, jsonObject[0], callbackContext);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
			}
		});
		return true;
	}

	private boolean executeAction(Action action, JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {
		switch (action) {
			case serialPortList:
				serialPortList(jsonObject, callbackContext);
				break;
			case connectSerialPort:
				connectSerialPort(jsonObject, callbackContext);
				break;
			case initRFID:
				initRFID(jsonObject, callbackContext);
				break;
			case initScanner:
				initScanner(jsonObject, callbackContext);
				break;
			case startEndRFID:
				startEndRFID(jsonObject, callbackContext);
				break;
			case refreshRFID:
				refreshRFID(jsonObject, callbackContext);
				break;
			case destroyRFID:
				destroyRFID(jsonObject, callbackContext);
				break;
			case listener:
				listener(jsonObject, callbackContext);
				break;
			case connectScannerSerialPort:
				connectScannerSerialPort(jsonObject, callbackContext);
				break;
		}
		return true;
	}

	/**
	 * Rebuilds the port lists from SerialPortFinder and returns the names; the argument is
	 * ignored. Example: if the names are ["a","b"], JavaScript receives ["a","b"], and a later
	 * connect with "b" opens entryValues[1].
	 */
	private void serialPortList(JSONObject jsonObject, CallbackContext callbackContext) {
		mSerialPortFinder = new SerialPortFinder();
		entries = mSerialPortFinder.getAllDevices();
		entryValues = mSerialPortFinder.getAllDevicesPath();
		String[] portList = entries;
		JSONArray jsonArray = new JSONArray();
		mPortList.clear();
		for (int i = 0; i < portList.length; i++) {
			jsonArray.put(portList[i]);
			mPortList.add(portList[i]);
		}
		callbackContext.success(jsonArray);
	}

	/**
	 * Expects "port" to equal one of the names returned by serialPortList and "baud" to be an int;
	 * a missing key throws JSONException to the caller.
	 */
	private void connectSerialPort(JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {
		// 获取串口号
		String port = jsonObject.getString("port");
		// 获取串口波特率
		baud = jsonObject.getInt("baud");
		mPosPort = mPortList.indexOf(port);
		// indexOf gives -1 when the name is not listed, including when serialPortList has not run
		// yet; in that case a toast is shown and the same text is sent as the error.
		if (mPosPort < 0) {
			showToast("\u4e32\u53e3\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef");
			callbackContext.error("\u4e32\u53e3\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef");
			return;
		}
		try {
			// SecurityException and InvalidParameterException from opening the port are caught
			// below; any other exception goes to the catch in execute.
			boolean result = connector.connectCom(entryValues[mPosPort], baud);
			if (!result) {
				showToast("\u8fde\u63a5\u5931\u8d25");
				callbackContext.error("\u8fde\u63a5\u5931\u8d25");
				return;
			}
			try {
				ModuleManager.newInstance().setUHFStatus(true);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("\u8fde\u63a5\u5931\u8d25");
				return; // UHFModule connection failed.
			}
			ModuleManager.newInstance().setUHFStatus(true);
			callbackContext.success();
		} catch (SecurityException e) {
			showToast("\u8be5\u4e32\u53e3\u53f7\u6ca1\u6709\u8bfb\u5199\u6743\u9650");
			callbackContext.error("\u8be5\u4e32\u53e3\u53f7\u6ca1\u6709\u8bfb\u5199\u6743\u9650");
		} catch (InvalidParameterException e) {
			showToast("\u8bf7\u5148\u914d\u7f6e");
			callbackContext.error("\u8bf7\u5148\u914d\u7f6e");
		}
	}

	/**
	 * Uses the same name lookup as connectSerialPort, but the baud rate here is a local variable,
	 * so the baud field is left unchanged.
	 */
	private void connectScannerSerialPort(JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {
		// 获取串口号
		String port = jsonObject.getString("port");
		// 获取串口波特率
		int baud = jsonObject.getInt("baud");

		scannerPosPort = mPortList.indexOf(port);

		// The UHF status is cleared before the scanner port is opened. If ModuleManager throws
		// here, a toast is shown and the same text is sent as the error.
		try {
			if (ModuleManager.newInstance().getUHFStatus()) {
				ModuleManager.newInstance().setUHFStatus(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Please exit UHFDemo first!");
			callbackContext.error("Please exit UHFDemo first!");
			return;
		}
		// This check comes after the UHF status is cleared, so an unknown port name still clears
		// that flag.
		if (scannerPosPort < 0) {
			showToast("\u4e32\u53e3\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef");
			callbackContext.error("\u4e32\u53e3\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef");
			return;
		}
		try {
			boolean result = scannerconnector.connectCom(entryValues[scannerPosPort], baud);
			if (!result) {
				showToast("\u8fde\u63a5\u5931\u8d25");
				callbackContext.error("\u8fde\u63a5\u5931\u8d25");
				return;
			}
			try {
				ModuleManager.newInstance().setScanStatus(true);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("\u8fde\u63a5\u5931\u8d25");
				return; // ScanModule connection failed.
			}
			ModuleManager.newInstance().setScanStatus(true);
			callbackContext.success();
		} catch (SecurityException e) {
			showToast("\u8be5\u4e32\u53e3\u53f7\u6ca1\u6709\u8bfb\u5199\u6743\u9650");
			callbackContext.error("\u8be5\u4e32\u53e3\u53f7\u6ca1\u6709\u8bfb\u5199\u6743\u9650");
		} catch (InvalidParameterException e) {
			showToast("\u8bf7\u5148\u914d\u7f6e");
			callbackContext.error("\u8bf7\u5148\u914d\u7f6e");
		}
	}

	/**
	 * Each call registers a new callback tied to this call's context, and each scan is sent to it
	 * as a string. No result is sent when the scanner is registered.
	 */
	private void initScanner(JSONObject jsonObject, final CallbackContext callbackContext) {
		ModuleManager.newInstance().setScanStatus(true);
		mScanner = TDScannerHelper.getDefaultHelper();
		RXCallback callback = new RXCallback() {

			@Override
			public void callback(byte[] scan) {
				Log.e("2D==", new String(scan));
				PluginResult result = new PluginResult(PluginResult.Status.OK, new String(scan));
				result.setKeepCallback(true); // later scans go to the same callback
				callbackContext.sendPluginResult(result);

			}

		};
		mScanner.regist2DCodeData(callback);

	}

	private void initRFID(JSONObject jsonObject, CallbackContext callbackContext) {
		// A new synchronized list replaces any earlier one, so EPCs seen before this call are
		// forgotten. This list and mReaderHelper must exist before startEndRFID or refreshRFID is
		// used.
		epcIds = Collections.synchronizedList(new ArrayList<String>());
		try {
			Log.d("TAG", "TAG" + mInventoryObserver.toString());
			mReaderHelper = RFIDReaderHelper.getDefaultHelper();
			mReaderHelper.registerObserver(mInventoryObserver);
			Log.d("TAG", "TAG");
			callbackContext.success();
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Keeps this context as the target for tag events; a later call replaces it. No result is sent
	 * at once.
	 */
	private void listener(JSONObject jsonObject, CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
	}

	/**
	 * "start" sets the loop flag before it starts the first inventory round. Any other value
	 * clears the flag, which lets the current round finish but stops onInventoryTagEnd from
	 * starting another.
	 */
	private void startEndRFID(JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {
		String state = jsonObject.getString("state");
		if ("start".equals(state)) {

			mIsLoopInventory = true;
			mReaderHelper.realTimeInventory(ReaderSetting.newInstance().btReadId, (byte) 0x01);
		} else {
			mIsLoopInventory = false;
		}

	}

	/**
	 * Clears the set of seen EPCs, so tags already reported are reported again; the count returned
	 * is therefore 0.
	 */
	private void refreshRFID(JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {
		epcIds.clear();
		JSONObject reruslt = new JSONObject();
		reruslt.put("count", epcIds.size());
		callbackContext.success(reruslt);
	}

	/**
	 * Unregisters the observer, disconnects both connectors, clears both ModuleManager flags and
	 * releases it, in that order.
	 */
	private void destroyRFID(JSONObject jsonObject, CallbackContext callbackContext) {
		if (mReaderHelper != null) {
			mReaderHelper.unRegisterObserver(mInventoryObserver);
		}
		if (connector != null) {
			connector.disConnect();
		}
		if (scannerconnector != null) {
			scannerconnector.disConnect();
		}
		ModuleManager.newInstance().setScanStatus(false);
		ModuleManager.newInstance().setUHFStatus(false);
		ModuleManager.newInstance().release();
		callbackContext.success();
	}

	/**
	 * volatile because startEndRFID writes it on a thread-pool thread while the observer callbacks
	 * read it.
	 */
	private volatile boolean mIsLoopInventory = false;
	private RXObserver mInventoryObserver = new RXObserver() {

		@Override
		protected void onInventoryTag(RXInventoryTag tag) {
			// Only new EPCs are handled. Example: the first read of an EPC adds it and reports
			// count 1; reads of the same EPC in later rounds are ignored until refreshRFID or
			// initRFID.
			if (!epcIds.contains(tag.strEPC)) {
				Log.e("---", tag.strEPC);
				epcIds.add(tag.strEPC);
				// Tags read before listener is called are still recorded but are not reported.
				if (mCallbackContext != null) {
					JSONObject result = new JSONObject();
					try {
						// count is the number of distinct EPCs since the last initRFID or
						// refreshRFID.
						result.put("count", epcIds.size());
						result.put("epcId", tag.strEPC);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
					pluginResult.setKeepCallback(true); // 设置回调为保持状态
					mCallbackContext.sendPluginResult(pluginResult);
				}
			}
		}

		@Override
		protected void onInventoryTagEnd(RXInventoryTag.RXInventoryTagEnd endTag) {
			// Each finished round starts the next one while the loop flag is set, which gives
			// continuous inventory.
			if (mIsLoopInventory) {
				mReaderHelper.realTimeInventory(ReaderSetting.newInstance().btReadId, (byte) 0x01);
			}
		}

		@Override
		protected void onExeCMDStatus(byte cmd, byte status) {

		}

	};

	/**
	 * Posts the toast to the UI thread because the actions run on thread-pool threads.
	 */
	public void showToast(final String str) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(cordova.getActivity(), str, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The constant names are the exact action strings that JavaScript passes to execute.
	 */
	private enum Action {
		serialPortList, // 获取串口列表
		connectSerialPort, // 连接串口
		initRFID, // 初始化RFID
		initScanner, // 初始化扫码
		startEndRFID, // 开启/关闭射频
		getEPCId, // 获取EPCID
		refreshRFID, // 刷新RFID
		destroyRFID, // 关闭RFID设备
		listener, // 获取射频信号
		connectScannerSerialPort // 连接扫码串口
	}

}
