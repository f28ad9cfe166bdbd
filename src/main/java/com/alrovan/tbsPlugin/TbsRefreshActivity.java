/*
 * Resets and reinstalls the X5 browser kernel through QbSdk while showing a progress bar, then
 * asks the user to exit the app. The progress bar's visibility is the shared state: it is VISIBLE
 * while the kernel initialises and INVISIBLE once init reports back, and onBackPressed reads it to
 * decide between a "please wait" toast and the exit dialog.
 */
package com.alrovan.tbsPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class TbsRefreshActivity extends Activity {

    private ProgressBar progressBar;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through MResource, so the host app
        // must provide resources under exactly these names.
        setContentView(MResource.getIdByName(this, "layout", "activity_refresh_tbs"));
        this.context = this;
        init();
    }

    private void init(){
        progressBar = findViewById(MResource.getIdByName(this, "id", "progressBar"));

        //重置x5内核
        resetX5();
        //安装x5内核
        installTbsPlugin();
    }

    private void installTbsPlugin() {
        progressBar.setVisibility(View.VISIBLE);
        // Lets the kernel download on networks other than Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        // Both branches of onViewInitFinished hide the progress bar before calling onBackPressed.
        // That order matters: with the bar still visible, onBackPressed would only show the toast
        // and never the exit dialog.
        QbSdk.initX5Environment(this,  new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                Log.i("tagaa","app"+x5Loaded);
                // When x5Loaded is false, the kernel state is reset again if X5 still cannot load.
                if(!x5Loaded){
                    resetX5();
                    progressBar.setVisibility(View.INVISIBLE);//隐藏loading动画
                    onBackPressed();
                }else {
                    progressBar.setVisibility(View.INVISIBLE);//隐藏loading动画
                    onBackPressed();
                }
            }
        });
        // Registered after init starts and only logs download, install and progress codes; none of
        // these callbacks affect the UI.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                Log.i("tagaa","" + code + "////downloadFinish");
            }

            @Override
            public void onInstallFinish(int code) {
                Log.i("tagaa",""+code+"////installFinish");

            }

            @Override
            public void onDownloadProgress(int percent) {
                Log.i("tagaa",""+percent+"///进度");

            }
        });
    }


    private void resetX5(){
        // A reset happens only when canLoadX5 reports false, so a kernel that already loads is
        // left untouched.
        if(!QbSdk.canLoadX5(context)){
            QbSdk.reset(context);
        }
    }

    @Override
    public void onBackPressed() {
        //插件加载完成前不能退出
        if (progressBar.getVisibility() == View.INVISIBLE) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("提示");
            alertDialog.setMessage("插件加载成功 需要退出app");
            alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            Toast.makeText(context, "请等待插件加载", Toast.LENGTH_SHORT).show();
        }
    }

}
