package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;

import com.superrtc.sdk.VideoView;

/** Stand-in for the chat SDK's (not served) call surface: the renderer view a camera or a stream is shown on. */
public class EMCallSurfaceView extends VideoView {

    public EMCallSurfaceView(Context context) {
        super(context);
    }

    public EMCallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
