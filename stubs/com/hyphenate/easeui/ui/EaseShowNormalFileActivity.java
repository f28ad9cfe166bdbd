package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the chat UI kit's (not served) file download screen: fetches the file message's
 * ("msg") file from its url to its local path, then opens it; a failure toasts and closes.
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(body.getLocalUrl());
                boolean ok;
                try {
                    file.getParentFile().mkdirs();
                    try (InputStream in = new URL(body.getRemoteUrl()).openStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    ok = true;
                } catch (Exception e) {
                    file.delete();
                    ok = false;
                }
                final boolean done = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            FileUtils.openFile(file, EaseShowNormalFileActivity.this);
                        } else {
                            Toast.makeText(EaseShowNormalFileActivity.this, "下载文件失败", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }
        }, "file-download").start();
    }
}
