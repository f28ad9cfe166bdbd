/*
 * Inflates the local member's call controls and exposes them through getters, so the calling
 * screen attaches its own listeners and toggles the marks. The layout and every child are looked
 * up by name through HuanxinUtil when the view is built. The view keeps no call state besides the
 * pubOrSub flag, which it only stores for callers.
 */
package com.alrovan.icmp.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

/**
 * The local member's part of the call screen (layout view_conference_member): the name on the large view,
 * the muted and camera-off marks, answer and refuse (or hang up), and the camera switch. pubOrSub tells
 * whether this device's stream is published.
 */
public class ConferenceMemberView extends FrameLayout {
    private View iv_answer, iv_refuse, view_center, iv_mute, tv_video_off;
    private LinearLayout ll_switch_voice;
    private TextView tv_switch, tv_local_name;
    private boolean pubOrSub;

    public ConferenceMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HuanxinUtil util = HuanxinUtil.get();
        // Passing this as the parent adds the inflated views directly under this FrameLayout.
        LayoutInflater.from(context).inflate(util.getLayoutId(context, "view_conference_member"), this);
        iv_answer = findViewById(util.getId(context, "iv_answer"));
        iv_refuse = findViewById(util.getId(context, "iv_refuse"));
        view_center = findViewById(util.getId(context, "view_center"));
        iv_mute = findViewById(util.getId(context, "iv_mute"));
        tv_video_off = findViewById(util.getId(context, "tv_video_off"));
        // These casts require the layout to declare matching view types; a mismatch throws here,
        // while the view is being built.
        ll_switch_voice = (LinearLayout) findViewById(util.getId(context, "ll_switch_voice"));
        tv_switch = (TextView) findViewById(util.getId(context, "tv_switch"));
        tv_local_name = (TextView) findViewById(util.getId(context, "tv_local_name"));
    }

    public View getIv_answer() {
        return iv_answer;
    }

    public View getIv_refuse() {
        return iv_refuse;
    }

    public View getiew_center() {
        return view_center;
    }

    public LinearLayout getLl_switch_voice() {
        return ll_switch_voice;
    }

    public TextView getTv_switch() {
        return tv_switch;
    }

    public TextView getTv_local_name() {
        return tv_local_name;
    }

    public boolean isPubOrSub() {
        return pubOrSub;
    }

    /**
     * Only stored; nothing in this view reads it, so callers must set it before they rely on
     * isPubOrSub.
     */
    public void setPubOrSub(boolean pubOrSub) {
        this.pubOrSub = pubOrSub;
    }

    public void updateMuteState(boolean mute) {
        // GONE rather than INVISIBLE, so the mark takes no space while it is hidden.
        iv_mute.setVisibility(mute ? VISIBLE : GONE);
    }

    public void updateVideoState(boolean videoOff) {
        tv_video_off.setVisibility(videoOff ? VISIBLE : GONE);
    }
}
