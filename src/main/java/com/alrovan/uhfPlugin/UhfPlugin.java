/*
 * Connects a UHF RFID reader to JavaScript. Every execute call first gets the reader and opens it
 * if it is closed, then dispatches on the action. Starting an inventory launches a worker thread
 * that polls tag IDs every 100 ms and posts each batch to a Handler on the main looper. The
 * Handler turns each tag into a JSON object and sends it through the callback saved by "listener".
 * Stopping clears the loop flag, interrupts the worker and stops the inventory; "des" also closes
 * the reader.
 */
package com.alrovan.uhfPlugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.seuic.uhf.EPC;
import com.seuic.uhf.UHFService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UhfPlugin extends CordovaPlugin {
    private UHFService mDevice;
    /**
     * Replaced on each "listener" call, so only the latest registration receives tag results.
     */
    private CallbackContext mCallbackContext;

    private UhfRunable uhfRunable = new UhfRunable();
    private Thread uhfThread;
    /**
     * Volatile so the worker thread sees the false written by endEpc from another thread and
     * leaves its loop.
     */
    private volatile boolean uhfTag = false;
    private List<EPC> epcList = new ArrayList<EPC>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mDevice = UHFService.getInstance(cordova.getActivity());

        //打开设备
        if (!mDevice.isOpen()) {
            mDevice.open();
        }

        if (action.equals("startEndEpc")) { // 开启/关闭

            // Expects args[0] to be an object with a "state" string; any value other than "start"
            // stops the inventory.
            startEndEpc(((JSONObject) args.get(0)).getString("state"));
            return true;
        } else if (action.equals("refresh")) {  // 清空标签
            refreshEpc(callbackContext);
            return true;

        } else if (action.equals("listener")) {
            // No result is sent here, which keeps the callback open for later tag results.
            this.mCallbackContext = callbackContext;
            return true;

        } else if (action.equals("des")) {
            onDestroy();
            return true;
        }


        return false;
    }

    /**
     * 开始盘点-结束盘点
     */
    private void startEndEpc(String state) {
        if ("start".equals(state)) {
            startEpc();
        } else {
            endEpc();
        }
    }

    /**
     * 清空标签
     */
    private void refreshEpc(CallbackContext callbackContext) {
        Log.i("tagaa", "refresh");
        epcList.clear();

        callbackContext.success();

    }

    /**
     * 开始标签识别
     */
    private void startEpc() {
        uhfTag = true;
        boolean started = mDevice.inventoryStart();
        Log.i("tagaa", started + "");
        // The worker thread is created only when the reader reports that the inventory started.
        if (started) {
            uhfThread = new Thread(uhfRunable);
            uhfThread.start();
        }
    }

    private class UhfRunable implements Runnable {
        @Override
        public void run() {
            while (uhfTag) {
                epcList = mDevice.getTagIDs();

                Message msg = new Message();
                // 0 is the code that handleMessage checks for.
                msg.what = 0;
                msg.obj = epcList;
                handler.sendMessage(msg);

                try {
                    // An interrupt from endEpc usually lands here; the loop then rechecks uhfTag,
                    // which endEpc has already cleared, so the thread exits.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 结束标签识别
     */
    private void endEpc() {
        Log.i("tagaa", "end");
        uhfTag = false;
        if (uhfThread != null) {
            uhfThread.interrupt();
            uhfThread = null;
        }
        mDevice.inventoryStop();
    }


    /**
     * Bound to the main looper, so results are built and sent on the UI thread and not on the
     * worker.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x00) {
                // The batch this message carries: the worker replaces epcList with each poll.
                List<EPC> tags = (List<EPC>) msg.obj;
                for (int i = 0; i < tags.size(); i++) {
                    JSONObject tag = new JSONObject();
                    try {
                        // Drops the first four characters of the ID before spacing it; for
                        // example, "3000E200" becomes "E200" and then "E2 00".
                        tag.put("epcId", addSpace(tags.get(i).getId().substring(4)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, tag);
                    result.setKeepCallback(true);
                    // Tags found before "listener" was called are not sent; the next polls find
                    // them again.
                    if (mCallbackContext != null) {
                        mCallbackContext.sendPluginResult(result);
                    }
                }
            }

        }
    };

    /**
     * Puts a space before every two-character pair, then removes the leading space: "ABCDEF"
     * becomes " AB CD EF" and then "AB CD EF". An odd trailing character stays joined to the last
     * pair, so "ABC" gives "ABC". An empty input makes substring(1) throw.
     */
    private String addSpace(String str) {
        String s = str.replaceAll("(.{2})", " $1");
        return s.substring(1);
    }


    @Override
    public void onDestroy() {
        Log.i("tagaa", "des");
        // endEpc runs first, so the loop flag is cleared and the inventory stopped before the
        // reader is closed.
        endEpc();
        if (mDevice.isOpen()) {
            mDevice.close();
        }
        super.onDestroy();
    }

}
