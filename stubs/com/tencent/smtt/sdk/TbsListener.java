// Stand-in for the X5 browser SDK's TbsListener (com.tencent.smtt.sdk): the kernel download/install callbacks.
package com.tencent.smtt.sdk;

public interface TbsListener {

    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int percent);
}
