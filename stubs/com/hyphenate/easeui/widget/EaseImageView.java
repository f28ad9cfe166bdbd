// Stand-in for the chat UI kit's EaseImageView (com.hyphenate.easeui.widget): a plain ImageView that
// shows the picture it is given (the callers make avatars round through Glide).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EaseImageView extends ImageView {

    public EaseImageView(Context context) {
        super(context);
    }

    public EaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
