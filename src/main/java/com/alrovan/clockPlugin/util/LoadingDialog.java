/*
 * Builds loading dialogs through the nested Builder, and create makes a fresh LoadingDialog on
 * every call, so each caller shows and dismisses its own instance.
 */
package com.alrovan.clockPlugin.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** A plain modal loading dialog: a spinner that the back key cannot dismiss. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            // The title feature has to be requested before setContentView, because Android rejects
            // feature requests once content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            // With both flags off, neither back nor a touch outside closes the dialog, so the
            // caller has to dismiss it when the work ends.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
