/*
 * Holds the inputs for one OaDownloadMethod download and the hooks it calls on cancel, error and
 * success. Callers subclass it, usually anonymously, and override only the callbacks they need,
 * because each default does nothing.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;

import java.io.File;
import java.util.Map;

/**
 * 下载方式参数和回调
 */
public abstract  class OaDownloadMethodParamAndCallback {
    /**
     * Base URL; parameters are appended to it as a query string.
     */
    String urlbase;
    /**
     * May be left null; OaDownloadMethod then replaces it with an empty map before building the
     * URL.
     */
    Map<String, Object> params;
    String downloadFileName;
    File downloadDir;
    Activity activity;

    /**
     * Dialog title; when empty, a default title is used.
     */
    String dlg_progress_title;
    /**
     * When true, the progress dialog has no cancel button.
     */
    boolean forceUpdate;

    public String getDlg_progress_title() {
        return dlg_progress_title;
    }

    public void setDlg_progress_title(String dlg_progress_title) {
        this.dlg_progress_title = dlg_progress_title;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getUrlbase() {
        return urlbase;
    }

    public boolean getforceupdate(){
        return forceUpdate;
    }

    public void setForceupdate(boolean forceupdate){
        this.forceUpdate=forceupdate;
    }


    public void setUrlbase(String urlbase) {
        this.urlbase = urlbase;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }



    public File getDownloadDir() {
        return downloadDir;
    }
    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }
    public String getDownloadFileName() {
        return downloadFileName;
    }
    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    /**
     * Called on the download thread after a user cancel, once the partial file has been deleted.
     */
    public void callback_onInterceptDownload() {

    }

    /**
     * Called on the UI thread when connecting, reading or writing throws.
     */
    public void callback_onDownloadExption(Exception ex) {
    }


    /**
     * Called on the UI thread with the completed file.
     */
    public void callback_onSuccessDownload(File file) {

    }

}
