/*
 * Cordova entry point whose jump action opens ClockActivity and forwards the JavaScript arguments
 * as intent extras; any other action returns false, so Cordova treats it as unknown.
 */
package com.alrovan.clockPlugin;

import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class clockPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are positional: name, pass, serviceName, baseUrl, header; getString throws
        // JSONException if any is missing, before the activity starts.
        if (action.equals("jump")) {
            Context context = cordova.getActivity();
            Intent intent = new Intent(context,ClockActivity.class);
            intent.putExtra("name",args.getString(0));
            intent.putExtra("pass",args.getString(1));
            intent.putExtra("serviceName",args.getString(2));
            intent.putExtra("baseUrl",args.getString(3));
            intent.putExtra("header",args.getString(4));
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
