/*
 * Decides whether the installed app differs from a server-described version and walks the user
 * through updating. checkUpdateInfo compares version numbers on a background thread, then
 * showNoticeDialog asks the user on the UI thread. On confirm, doDownload hands the APK download
 * to OaDownloadMethod. On success the APK's signing certificates are compared with the installed
 * app's before openFile passes it to an installer. isRunning lets callers avoid starting a second
 * prompt while a dialog or a download is visible.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import io.github.pwlin.cordova.plugins.fileopener2.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更新Version管理类
 */
public class UpdateManager {

    /*上下文Activity */
    Activity activity;
    public Activity getActivity(){
        return activity;
    }

    /**
     * Last server version object passed to checkUpdateInfo; its note and url are read from it.
     */
    JSONObject mJsonServerVersionInfo;
    AlertDialog noticeDialog = null;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Expects "ver" as a numeric string plus "note" and "url", and optionally a boolean
     * "forceUpdate". If a required key is missing or "ver" is not a number, the exception is only
     * printed and nothing is shown. isClose finishes the activity when no update is needed or when
     * the user declines.
     */
    public void checkUpdateInfo(final JSONObject versionInfo, final boolean isClose) {
        Thread checkUpdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    boolean forceUpdate = false;

                    if (versionInfo.has("forceUpdate") ) {
                       forceUpdate = versionInfo.getBoolean("forceUpdate");
                    }

                    int currentVersionNo = getCurAppVersionNo(getActivity());
                    mJsonServerVersionInfo = versionInfo;
                    // The server number is compared with the installed number after
                    // removeVersionTwo has adjusted the installed one.
                    int serverVersionNo = Integer.parseInt(versionInfo.getString("ver"));

                    // A negative server number means no check at all.
                    if (serverVersionNo < 0) {
                        return;
                    }

                    Log.d("shentag","update:currentVersionNo:"+currentVersionNo+"  ,serverVersionNo:"+serverVersionNo);

                    // -1 means the installed version could not be read, so nothing happens, not
                    // even the isClose finish.
                    if (currentVersionNo != -1) {
                        // Any difference, higher or lower, triggers the prompt.
                        if (serverVersionNo != currentVersionNo) {
                            Log.d("shentag","update:need update");
                            String update_note = mJsonServerVersionInfo.getString("note");
                            if (TextUtils.isEmpty(update_note)) {
                                update_note = "有新版本啦";
                            }

                            showNoticeDialog(update_note, mJsonServerVersionInfo.getString("url"), isClose,forceUpdate);
                        } else {
                            if (isClose)
                                getActivity().finish();
                        }
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        checkUpdThread.start();
    }

    /**
     * True while either the update prompt or the download progress dialog is on screen.
     */
    public boolean isRunning() {
        if (noticeDialog != null && noticeDialog.isShowing())
            return true;

        if (mDownloadMethod != null && mDownloadMethod.isDownloading()) {
            return true;
        }

        return false;
    }

    /*显示更新Dialog*/
    private void showNoticeDialog(final String updateMsg, final String url, final boolean isClose,final boolean forceUpdate) {
        // If a prompt is already showing it is shown again unchanged, so the message, URL and
        // flags of this call do not replace those of the visible dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noticeDialog == null || !noticeDialog.isShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("软件更新");
                    builder.setMessage(updateMsg);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doDownload(url,forceUpdate);
                        }
                    });
                    // In forced mode there is no cancel button and back cannot dismiss the dialog,
                    // so the user can only confirm.
                    if(forceUpdate){
                        builder.setCancelable(false);
                        noticeDialog = builder.create();
                    }else {
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining closes the host activity only when isClose was
                                // requested.
                                if (isClose)
                                    getActivity().finish();
                            }
                        });

                        builder.setCancelable(true);
                        noticeDialog = builder.create();
                    }

                }

                noticeDialog.show();
            }
        });
    }

 /**
 * 获取当前客户端版本信息
 */
public static int getCurAppVersionNo(Context ctx) {
    // Stays -1 if the package lookup throws.
    int versionNo = -1;

    try {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
        versionNo = info.versionCode;

        // For example, versionCode 1052 becomes 105 before the comparison with the server number.
        versionNo = removeVersionTwo(versionNo);
    } catch (Exception ex) {
        Log.e("VersionInfo", "Exception", ex);
    }

    return versionNo;
}

    //如果末尾为2，移除2

    private static int removeVersionTwo(int versionNo) {
        try {
            String ns = "" + versionNo;
            // 1052 ends in "2", so the last digit is dropped and 105 is returned. 37 is returned
            // unchanged. If parsing fails, the input is returned.
            if (ns.endsWith("2")) {
                ns = ns.substring(0, ns.length() - 1);
                return Integer.parseInt(ns);
            } else {
                return versionNo;
            }
        } catch (Exception e) {
            return versionNo;
        }
    }

    /**
     * Reused while its dialog is showing, so a second confirm calls startDownlad on the same
     * instance and its options.
     */
    OaDownloadMethod mDownloadMethod;

    public void doDownload(String url,boolean forceUpdate) {
        // A new download object, with this url and forceUpdate, is built only when none exists or
        // the previous one's dialog is closed.
        if (mDownloadMethod == null || !mDownloadMethod.isDownloading()) {
            OaDownloadMethodParamAndCallback option = new OaDownloadMethodParamAndCallback() {
                @Override
                public void callback_onDownloadExption(Exception e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "下载新版本出错啦", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callback_onSuccessDownload(File file) {
                    // The downloaded APK is opened only when its signing certificates match the
                    // installed app's. Otherwise it is deleted and an error toast is shown. This
                    // runs on the UI thread, which the toast requires.
                    if (file != null && hasSameSignature(file)) {
                        openFile(file, activity);
                    } else {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        Toast.makeText(getActivity(), "下载新版本出错啦", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // The APK always goes to the same path under external storage, so each download
            // overwrites the previous one.
            File apkDir=new File(Environment.getExternalStorageDirectory()+"/properisj/apk");
            if(!apkDir.exists()){
                apkDir.mkdirs();
            }

            option.setActivity(getActivity());

            option.setDownloadDir(apkDir.getAbsoluteFile());

            option.setDownloadFileName("isj.apk");

            Map<String, Object> params = new HashMap<String, Object>();

            option.setUrlbase(url);
            option.setForceupdate(forceUpdate);
            option.setDlg_progress_title("软件更新");
            // Built during the confirm click, so the download's Handler is bound to the UI
            // thread's looper.
            mDownloadMethod = new OaDownloadMethod(option);
        }

        mDownloadMethod.startDownlad();
    }

    /*
         * 安装Apk
         */
        private void installApk(File file){
            if(!file.exists()){
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            //设置intent的data和Type属性。
            intent.setDataAndType(Uri.parse("file://"+file.toString()), "application/vnd.android.package-archive");

            getActivity().startActivity(intent);
        }

        public void onDestory(){

        }

        /**
         * Compares the two certificate sets as sets, ignoring order. {A} against {A} matches,
         * while {A,B} against {A} does not. An archive that cannot be parsed or has no signatures
         * counts as a mismatch, as does any exception.
         */
        private boolean hasSameSignature(File file) {
            try {
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || installed == null || installed.signatures == null) {
                    return false;
                }
                return new HashSet<Signature>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                Log.e("VersionInfo", "Exception", e);
                return false;
            }
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets the intent start from a plain Context. If no app handles the
         * intent, a toast is shown instead of the exception propagating.
         */
        public void openFile(File file, Context context) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // 判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N onward the file is shared through a content URI under the
                // authority packageName + ".provider", with temporary read permission granted to
                // the receiving app.
                Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
            } else {
                // On older versions a file URI is used, with the MIME type taken from the
                // extension.
                intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
            }
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
            }
        }

        public static String getMIMEType(File file) {
            // Takes the text after the last dot in lower case, so isj.apk gives apk. A name
            // without a dot is used whole. MimeTypeMap returns null for an unknown extension.
            String fName = file.getName();
            /* 获取文件的后缀名 */
            String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        }

        /**
         * Same extension lookup as the File overload, applied to a bare name.
         */
        public static String getMIMEType(String fName) {
            String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        }

}
