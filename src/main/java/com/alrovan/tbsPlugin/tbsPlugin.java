/*
 * Cordova plugin that opens WebActivity for the "jump" action and passes the first argument as the
 * "path" extra. Any other action returns false, so Cordova treats it as unhandled.
 */
package com.alrovan.tbsPlugin;

import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class tbsPlugin extends CordovaPlugin{

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(action.equals("jump")){

            Context context = this.cordova.getActivity();

            Intent intent = new Intent(context,WebActivity.class);
            // If there is no first argument, getString throws JSONException, which propagates out
            // of execute.
            intent.putExtra("path",args.getString(0));
            context.startActivity(intent);

            return  true;
        }



        return false;
    }

}
