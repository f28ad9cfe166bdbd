package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.hyphenate.easeui.utils.EaseImageUtils;

/**
 * Stand-in for the chat UI kit's (not served) big image screen: shows the picture of the extra "uri",
 * else the file "localUrl" when it is on the device (a tap closes it).
 */
public class EaseShowBigImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(0xFF000000);
        setContentView(image);
        Uri uri = getIntent().getParcelableExtra("uri");
        String path = uri != null ? uri.getPath() : getIntent().getStringExtra("localUrl");
        if (path != null && new java.io.File(path).exists()) {
            image.setImageBitmap(EaseImageUtils.decodeScaleImage(path, 1080, 1080));
        } else {
            // When the file is missing this stub only shows a toast and never reads the
            // "messageId" extra; the kit's screen downloads the picture of that message instead.
            Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
