/*
 * Registers itself with the call manager in onCreate and removes itself in onDestroy, so state
 * changes reach it only while the screen exists. The answer and hang-up buttons drive the manager,
 * and the manager's ACCEPTED and DISCONNECTED callbacks drive the screen after moving to the UI
 * thread. The answered flag, set on ACCEPTED, decides whether hang-up ends or rejects the call and
 * which record text is saved.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;

/**
 * The incoming voice call (extras username, isComingCall, bean: the caller as ChatParamBean): the caller's
 * avatar and name, answer and hang up through the SDK's call manager; the call's end closes the screen and
 * keeps its record in the conversation.
 */
public class VoiceCallActivity extends BaseActivity implements EMCallStateChangeListener {
    private ChatParamBean bean;
    private TextView tv_call_state;
    private View btn_answer;
    private boolean answered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_voice_call"));
        // The bean arrives as a Serializable extra, not as the JSON string ChatActivity takes.
        bean = (ChatParamBean) getIntent().getSerializableExtra("bean");
        // The caller's name in the bean is preferred, with the username extra used when that name
        // is empty.
        String name = TextUtils.isEmpty(bean.getFrom_username()) ? getIntent().getStringExtra("username") : bean.getFrom_username();
        ((TextView) findViewById(getId("tv_nick"))).setText(name);
        ImageView avatar = (ImageView) findViewById(getId("iv_avatar"));
        if (TextUtils.isEmpty(bean.getFrom_headportrait())) {
            // Without an avatar URL, a letter avatar is generated from the name and loaded from
            // its cache file.
            Glide.with(this).load(HuanxinUtil.get().generateAvatar(this, name)).into(avatar);
        } else {
            Glide.with(this).load(bean.getFrom_headportrait()).into(avatar);
        }
        tv_call_state = (TextView) findViewById(getId("tv_call_state"));
        btn_answer = findViewById(getId("btn_answer"));
        EMClient.getInstance().callManager().addCallStateChangeListener(this);
        btn_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing changes here on success, because the ACCEPTED callback updates the
                    // screen.
                    EMClient.getInstance().callManager().answerCall();
                } catch (Exception e) {
                    // If answering throws, the screen closes and shows the error text.
                    finishWith(e.getMessage());
                }
            }
        });
        findViewById(getId("btn_hangup")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        });
    }

    /**
     * Before ACCEPTED the call is rejected, and after it the call is ended; a failure closes the
     * screen with a toast.
     */
    private void hangup() {
        try {
            if (answered) {
                EMClient.getInstance().callManager().endCall();
            } else {
                EMClient.getInstance().callManager().rejectCall();
            }
        } catch (Exception e) {
            finishWith(e.getMessage());
        }
    }

    private void finishWith(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the screen directly; it hangs up like the button, and closing is
        // left to the DISCONNECTED callback or to an error.
        hangup();
    }

    @Override
    public void onCallStateChanged(final CallState callState, final CallError error) {
        // Moves to the UI thread before touching views or the answered flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callState == CallState.ACCEPTED) {
                    answered = true;
                    tv_call_state.setText("通话中");
                    btn_answer.setVisibility(View.GONE);
                } else if (callState == CallState.DISCONNECTED && !isFinishing()) {
                    // If the call was answered, this is the call-ended text; otherwise a REJECTED
                    // error gives the Refused string, and any other end gives the cancelled text.
                    String text = answered ? "语音通话结束" : error == CallError.REJECTED ? getString(getStringId("Refused")) : "对方已取消";
                    // The record is a locally saved notice from the bean's from side, so it shows
                    // in the conversation with the caller.
                    HuanxinUtil.get().saveCallRecord(VoiceCallActivity.this, text, bean);
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the add in onCreate, so the manager stops calling into this screen once it is
        // destroyed.
        EMClient.getInstance().callManager().removeCallStateChangeListener(this);
    }
}
