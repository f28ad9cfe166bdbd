package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the chat SDK's (not served) file body: the file's name, where it is on this device
 * (localUrl) and where it can be fetched (url); on the wire {fileName, localUrl, url}.
 */
public abstract class EMFileMessageBody extends EMMessageBody {

    public enum EMDownloadStatus {DOWNLOADING, SUCCESSED, FAILED, PENDING}

    String fileName;
    String localUrl;
    String remoteUrl;
    EMDownloadStatus downloadStatus = EMDownloadStatus.SUCCESSED;

    EMFileMessageBody(File file) {
        fileName = file.getName();
        localUrl = file.getPath();
        remoteUrl = "";
    }

    EMFileMessageBody(JSONObject json) {
        fileName = json.optString("fileName");
        localUrl = json.optString("localUrl");
        remoteUrl = json.optString("url");
        if (!new File(localUrl).exists()) downloadStatus = EMDownloadStatus.PENDING;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public EMDownloadStatus downloadStatus() {
        return downloadStatus;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("fileName", fileName).put("localUrl", localUrl).put("url", remoteUrl);
    }
}
