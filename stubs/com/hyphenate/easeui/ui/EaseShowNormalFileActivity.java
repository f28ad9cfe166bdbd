package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.FileUtils;

import java.io.File;

/**
 * Stand-in for the chat UI kit's (not served) file download screen: downloads the file of the
 * message ("msg"), then opens it; a failure toasts. Either way the screen closes.
 */
public class EaseShowNormalFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EMMessage message = getIntent().getParcelableExtra("msg");
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setText("正在下载 " + body.getFileName());
        setContentView(text);
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                done(true);
            }

            @Override
            public void onError(int code, String error) {
                done(false);
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            private void done(final boolean ok) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) FileUtils.openFile(new File(body.getLocalUrl()), EaseShowNormalFileActivity.this);
                        else Toast.makeText(EaseShowNormalFileActivity.this, "下载文件失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
        EMClient.getInstance().chatManager().downloadAttachment(message);
    }
}
