/*
 * Downloads one file over HTTP into a chosen directory while showing a modal progress dialog, then
 * reports the outcome through the callbacks of the OaDownloadMethodParamAndCallback it holds.
 * startDownlad builds or reuses the dialog on the UI thread, then starts a worker thread that
 * appends the query parameters to the base URL, streams the body to disk and feeds progress to
 * mHandler. The dialog, the progress value and interceptFlag are shared between the UI thread and
 * the worker. Success and error callbacks are posted to the UI thread. The cancel callback runs on
 * the worker thread.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载方式
 */
public class OaDownloadMethod {

    /**
     * Supplies the URL, parameters, target file, host activity and dialog options, and receives
     * the three outcome callbacks.
     */
    OaDownloadMethodParamAndCallback option;

    /**
     * The two message codes sent to mHandler: DOWN_UPDATE copies progress into the bar and
     * DOWN_OVER closes the dialog.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    /**
     * Percentage written by the worker thread and read by mHandler when it handles DOWN_UPDATE.
     */
    private int progress;
    private ProgressBar mProgress;

    /**
     * Built once on the first startDownlad and reused afterwards, so the title and the cancel
     * button stay as they were first configured; its visibility is what isDownloading reports.
     */
    private AlertDialog downloadDialog;

    /**
     * Set by the cancel button or the error path; the copy loop checks it after each write and
     * stops.
     */
    private boolean interceptFlag = false;

    /**
     * File being written; the worker sets it and it is passed to the success callback or deleted
     * on cancel.
     */
    File downFile = null;

    public OaDownloadMethod(OaDownloadMethodParamAndCallback option) {
        this.option = option;
    }

    public OaDownloadMethodParamAndCallback getOption() {
        return option;
    }

    public void setOption(OaDownloadMethodParamAndCallback option) {
        this.option = option;
    }

    public Activity getActivity() {
        return option.getActivity();
    }


    /**
     * Everything runs inside runOnUiThread, so the method may be called from any thread, but
     * option.getActivity() must be set first.
     */
    public void startDownlad() {
        option.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout and progress bar are looked up by resource name in the app's own
                // package, so a layout named update_version_progress containing a view with id
                // progressBar1 must exist there.
                if (downloadDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(option.getActivity());
                    if (!TextUtils.isEmpty(option.getDlg_progress_title())) {
                        builder.setTitle(option.getDlg_progress_title());
                    } else {
                        builder.setTitle("下载文件");
                    }

                    LayoutInflater inflater = LayoutInflater.from(option.getActivity());
                    String packageName=getActivity().getPackageName();
                    Resources resources = getActivity().getResources();

                    int layid= resources.getIdentifier("update_version_progress", "layout", packageName);
                    int proid=resources.getIdentifier("progressBar1", "id",packageName);
                    View v = inflater.inflate(layid,
                            null);
                    mProgress =  ((ProgressBar) v.findViewById(proid));
                    builder.setView(v);

                    // In forced mode no cancel button is added and the dialog is not cancelable,
                    // so the user cannot stop the download.
                    if (! option.getforceupdate()) {
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Closing the dialog does not stop the worker at once; it leaves
                                // the loop after the current chunk and then deletes the partial
                                // file.
                                interceptFlag = true;
                            }
                        });
                    }

                    downloadDialog = builder.create();
                    downloadDialog.setCancelable(false);
                }
                if (!downloadDialog.isShowing()) {
                    downloadDialog.show();
                }
                // Network and file I/O run on a separate thread so the UI thread stays free to
                // show the dialog and apply progress messages.
                Thread downLoadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cleared on each run so a cancel from an earlier download does not
                            // stop this one immediately.
                            interceptFlag = false;

                            StringBuffer sbUrl = new StringBuffer(option.getUrlbase());

                            //参数
                            if (option.getParams() == null)
                                option.setParams(new HashMap<String, Object>());

                            for (Map.Entry<String, Object> item : option.getParams().entrySet()) {
                                if (sbUrl.indexOf("?") < 0) {
                                    sbUrl.append("?");
                                } else {
                                    sbUrl.append("&");
                                }
                                sbUrl.append(item.getKey());
                                sbUrl.append("=");
                                sbUrl.append(item.getValue());
                            }

                            URL url = new URL(sbUrl.toString());
                            Log.d("shentag",sbUrl.toString());
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            // Content length reported by the server; it is the divisor for the
                            // percentage below.
                            int length = conn.getContentLength();
                            InputStream is = conn.getInputStream();


                            // Any existing file with this name is overwritten.
                            downFile = new File(option.getDownloadDir(), option.getDownloadFileName());
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(downFile);
                                int count = 0;
                                byte buf[] = new byte[1024];

                                // Reads 1 KB at a time. When read returns 0 or less, the dialog is
                                // told to close and the loop ends.
                                do {
                                    int numread = is.read(buf);
                                    count += numread;
                                    // For example, 512000 bytes read of 1024000 gives (int)(0.5 *
                                    // 100) = 50.
                                    progress = (int) (((float) count / length) * 100);
                                    //更新进度条
                                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                                    if (numread <= 0) {
                                        //下载完成
                                        mHandler.sendEmptyMessage(DOWN_OVER);
                                        break;
                                    }

                                    fos.write(buf, 0, numread);
                                } while (!interceptFlag);
                            } finally {
                                // Both streams are closed even when a read or write throws; the
                                // exception then reaches the catch below.
                                if (fos != null) fos.close();
                                is.close();
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();

                            // On any failure the dialog is closed and the error callback is
                            // delivered on the UI thread. The early return skips the success and
                            // cancel handling.
                            option.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadDialog.isShowing()) {
                                        downloadDialog.dismiss();
                                    }

                                    interceptFlag = true;

                                    option.callback_onDownloadExption(ex);
                                }
                            });

                            return;
                        }

                        // Cancellation deletes the partial file and calls
                        // callback_onInterceptDownload directly on this worker thread, so an
                        // override that touches views must post to the UI thread itself.
                        if (interceptFlag) {
                            if (downFile != null && downFile.exists()) {
                                downFile.delete();
                                downFile = null;
                                interceptFlag = false;
                                option.callback_onInterceptDownload();
                            }
                        } else {
                            // The success callback is posted to the UI thread with the file that
                            // was written.
                            option.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    option.callback_onSuccessDownload(downFile);
                                }
                            });

                        }
                    }
                });

                downLoadThread.start();
                downFile = null;
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object. That thread must have a looper, such as the UI thread, for progress
     * updates to reach the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    // Hiding the dialog here is what makes isDownloading return false once the
                    // stream ends.
                    downloadDialog.dismiss();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only hides the dialog; a running worker thread keeps downloading.
     */
    public void onDestory(){
        if (downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
    }

    /**
     * Reports whether the progress dialog is visible, not whether the worker thread is alive.
     */
    public boolean isDownloading(){
        return (downloadDialog != null && downloadDialog.isShowing());
    }
}
