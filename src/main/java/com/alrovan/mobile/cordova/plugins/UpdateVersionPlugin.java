/*
 * Exposes app-update actions to JavaScript through an UpdateManager created lazily and tied to the
 * current activity. checkVersion passes data[0] to checkUpdateInfo. isUpdating reports whether the
 * manager is running. doUpdating starts a download from data[0].url with its forceUpdate flag.
 * Each action runs on the UI thread and answers asynchronously.
 */
package com.alrovan.mobile.cordova.plugins;

import com.alrovan.mobile.utils.UpdateManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersionPlugin extends CordovaPlugin
{
    UpdateManager manager;

    /**
     * Builds a new manager when none exists or when the stored one belongs to a different
     * activity, for example after the activity is recreated. Callers therefore get a manager bound
     * to the current activity, and the lock keeps two threads from building two managers.
     */
    synchronized UpdateManager getManager()
    {
        if (this.manager == null) this.manager = new UpdateManager(cordova.getActivity());
        else if (this.manager.getActivity() != cordova.getActivity())
        {
            this.manager = new UpdateManager(cordova.getActivity());
        }
        return this.manager;
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext)
    {
        boolean rslt = false;
        if ("checkVersion".equals(action))
        {
            rslt = true;
            cordova.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Success is sent only after checkUpdateInfo returns without throwing; any
                        // exception, including a missing data[0], becomes the error message.
                        JSONObject updateInfo = args.getJSONObject(0);
                        getManager().checkUpdateInfo(updateInfo, false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                        return;
                    }
                    callbackContext.success("ok");
                }
            });
        }
        else if ("isUpdating".equals(action))
        {
            rslt = true;
            cordova.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The answer takes the form {"updating": true|false}.
                    boolean running = getManager().isRunning();
                    JSONObject out = new JSONObject();
                    try
                    {
                        out.put("updating", running);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        callbackContext.error("error:" + e.getMessage());
                        return;
                    }
                    callbackContext.success(out);
                }
            });
        }
        else if ("doUpdating".equals(action))
        {
            rslt = true;
            cordova.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject out = new JSONObject();
                    try
                    {
                        // Both url and forceUpdate are required; a missing key or a non-boolean
                        // forceUpdate throws JSONException, and the error text is prefixed with
                        // "error:".
                        JSONObject params = args.getJSONObject(0);
                        getManager().doDownload(params.getString("url"), params.getBoolean("forceUpdate"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        callbackContext.error("error:" + e.getMessage());
                        return;
                    }
                    // Answered once the download has started; isUpdating tells whether it still runs.
                    callbackContext.success("ok");
                }
            });
        }
        // Stays false only for unrecognised actions, which Cordova then reports as invalid.
        return rslt;
    }
}
