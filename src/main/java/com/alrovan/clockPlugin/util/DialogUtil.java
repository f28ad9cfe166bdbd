/*
 * Shows confirmation dialogs and reports the user's choice through OnDialogListener. showDialog
 * uses a standard AlertDialog with a fixed title and two buttons. showDialogToast inflates a
 * custom layout whose style, views and animation are looked up by name at runtime through
 * MResource. In both, the listener is called first and the dialog is closed afterwards.
 */
package com.alrovan.clockPlugin.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DialogUtil {
    public static void showDialog(Context context, String info, final OnDialogListener onDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(info);
        // The listener runs before cancel, so it sees the dialog still open; a null listener makes
        // the click throw.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogListener.onNegative();
                dialog.cancel();
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogListener.onPositive();
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Ids come from MResource.getIdByName rather than generated constants, so the style, layout
     * and the views tv_title, tv_time, tv_sure and tv_cancle must exist in the app's resources
     * under exactly those names.
     */
    public static void showDialogToast(final Context context, String title, String time, final OnDialogListener onDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, MResource.getIdByName(context, "style", "CustomDialog"));
        View dialogView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "dialog_toast"), null);
        ((TextView) dialogView.findViewById(MResource.getIdByName(context, "id", "tv_title"))).setText("" + title);
        ((TextView) dialogView.findViewById(MResource.getIdByName(context, "id", "tv_time"))).setText("" + time);
        TextView tv_sure = dialogView.findViewById(MResource.getIdByName(context, "id", "tv_sure"));
        TextView tv_cancle = dialogView.findViewById(MResource.getIdByName(context, "id", "tv_cancle"));
        // Calls create rather than show, so the window exists and can take its animation before
        // the dialog appears.
        final AlertDialog dialog = builder.setView(dialogView).create();
        Window window = dialog.getWindow();
        window.setWindowAnimations(MResource.getIdByName(context, "style", "dialogAnim"));
        // The layout's own text views act as buttons, so each handler must dismiss the dialog
        // itself.
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogListener.onPositive();
                dialog.dismiss();
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogListener.onNegative();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public interface OnDialogListener {
        void onPositive();

        void onNegative();
    }
}
