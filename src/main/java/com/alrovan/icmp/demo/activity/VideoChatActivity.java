/*
 * Runs a video conference screen: the presenter is built from the launch extras, and the screen
 * first shows either an incoming-call view with a ringtone or the in-call controls. The presenter
 * calls back through the view interface methods, usually from other threads, so each UI change is
 * posted with runOnUiThread. Remote members are listed in a RecyclerView of small video tiles, and
 * the local camera fills the large surface. Tapping a tile swaps that stream with the large
 * surface; the m-prefixed fields record which tile is swapped. Audio routing is set while ringing
 * and in a call, and restored in onDestroy.
 */
package com.alrovan.icmp.demo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.media.EMCallSurfaceView;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.VCBean;
import com.alrovan.icmp.demo.huanxinutil.DensityUtil;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.presenter.VCPresenter;
import com.alrovan.icmp.demo.presenter.interfaces.VCViewInterface;
import com.alrovan.icmp.demo.widget.ConferenceMemberView;
import com.superrtc.sdk.VideoView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the MVP view and the owner of the tile list; the presenter comes from
 * createPresenter, which the base class is expected to call during super.onCreate.
 */
public class VideoChatActivity extends AbstractMvpActivity<VCViewInterface, VCPresenter> implements VCViewInterface {
    private MemberAdapter memberAdapter;
    private ConferenceMemberView localView;
    private RecyclerView mRecyclerView;
    private LinearLayout ll_right, ll_top;
    private ChatParamBean chatParamBean;
    /**
     * localSurView is the large surface. mEmCallSurfaceView is the tile surface that now shows the
     * local camera after a swap, or null when no tile is swapped in.
     */
    private EMCallSurfaceView localSurView, mEmCallSurfaceView;
    private FrameLayout body;
    /**
     * mName and mBorderView belong to the same swapped tile as mEmCallSurfaceView. They are set
     * and cleared together in switchView.
     */
    private TextView mName;
    private View mBorderView;
    /**
     * The member whose remote stream now fills the large surface. It is null together with
     * mEmCallSurfaceView when the large surface shows the local camera.
     */
    private VCBean mVCBean;
    private VCPresenter vcPresenter;
    protected AudioManager audioManager;
    protected Ringtone ringtone;
    EMCallSurfaceView otherView;  //另一个通话者的view
    /**
     * Request code for the contact picker started by addMember and checked in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_USER = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // vcPresenter is only assigned in createPresenter, so super.onCreate must have run first.
        // initView must run before the listener is set because it finds localView.
        setContentView(getLayoutId("activity_video_chat"));
        initView();
        localView.getIv_answer().setOnClickListener(vcPresenter.answerClick);
        // init runs only after the layout and the answer listener exist, so presenter callbacks
        // such as showAnswer can reach the views.
        vcPresenter.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // These flags let the call screen appear over the lock screen, wake the display and keep
        // it on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findView();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        Log.e("---", "initview");
        localView.getLl_switch_voice().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles publishing the camera based on the current published flag.
                // The label shows the action that the next tap will take.
                if (localView.isPubOrSub()) {
                    localView.getTv_switch().setText("开启摄像头");
                    vcPresenter.unPublish();
                } else {
                    localView.getTv_switch().setText("关闭摄像头");
                    vcPresenter.publish();
                }
            }
        });
        // The adapter is created once with an empty list. Members are added later by
        // addRemoteView.
        if (memberAdapter == null) {
            List<VCBean> data = new ArrayList<>();
            memberAdapter = new MemberAdapter(getLayoutId("item_video_chat"), data);
            mRecyclerView.setAdapter(memberAdapter);
        }
        // The audio manager must be set before openSpeaker and before any later speaker or
        // ringtone calls, because each of those uses it directly.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        openSpeaker();
        EMClient.getInstance().conferenceManager().openVoiceTransfer();

    }

    private void findView() {
        // Views are looked up by resource name through getId rather than by generated R constants.
        localView = (ConferenceMemberView) findViewById(getId("cmv_localView"));
        mRecyclerView = (RecyclerView) findViewById(getId("rv_list"));
        ll_right = (LinearLayout) findViewById(getId("ll_right"));
        ll_top = (LinearLayout) findViewById(getId("ll_top"));
        localSurView = (EMCallSurfaceView) findViewById(getId("item_surface_view"));
        localSurView.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
        body = (FrameLayout) findViewById(getId("fl_show"));

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("---", "onStart");
        if (memberAdapter != null) {
            // Only the last item in the list is rebound. If it is not the member swapped into the
            // large view, binding calls convert, which subscribes its stream again after onStop
            // unsubscribed it.
            if (memberAdapter.getData() != null && memberAdapter.getData().size() > 0) {
                VCBean vcBean = memberAdapter.getData().get(memberAdapter.getData().size() - 1);
                if (!vcBean.isLocal()) {
                    memberAdapter.notifyItemRangeChanged(memberAdapter.getData().size() - 1, 1);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("---", "onStop");
        if (memberAdapter != null) {
            try {
                // Mirrors onStart by unsubscribing the last member's stream while the screen is
                // hidden, unless that member fills the large surface. Exceptions here are ignored
                // so stopping never fails.
                if (memberAdapter.getData() != null && memberAdapter.getData().size() > 0) {
                    VCBean vcBean = memberAdapter.getData().get(memberAdapter.getData().size() - 1);
                    if (!vcBean.isLocal()) {
                        getPresenter().unsubscribe(vcBean.getEmConferenceStream());
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before leaving the conference with false, so exit callbacks no
        // longer reach this destroyed view.
        vcPresenter.removeConferenceListener();
        vcPresenter.exitConference(false);
        Log.e("---", "onDestroy");
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // closeSpeaker leaves the mode at MODE_IN_COMMUNICATION, and the next line then sets
        // MODE_NORMAL. Because of this order, the final mode is normal with the microphone
        // unmuted.
        closeSpeaker();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
    }

    @Override
    protected VCPresenter createPresenter() {
        // Builds the presenter's single JSON parameter: the ChatParamBean fields from the "bean"
        // extra plus isCreator, confId, password and isSingle. If parsing throws JSONException,
        // the presenter gets the empty object created before the try.
        boolean isCreator = getIntent().getBooleanExtra("is_creator", false);
        String confId = getIntent().getStringExtra("confId");
        String password = getIntent().getStringExtra("password");
        boolean isSingle = getIntent().getBooleanExtra("isSingle", false);
        chatParamBean = new Gson().fromJson(getIntent().getStringExtra("bean"),ChatParamBean.class);
        JSONObject jsonObject = new JSONObject();
        try {
            String jsonStr = new Gson().toJson(chatParamBean);
            jsonObject = new JSONObject(jsonStr);
            jsonObject.put("isCreator", isCreator);
            jsonObject.put("confId", confId);
            jsonObject.put("password", password);
            jsonObject.put("isSingle", isSingle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vcPresenter = new VCPresenter(jsonObject);
        return vcPresenter;
    }

    @Override
    public void showLocalView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Attaches the camera to the large surface, turns voice on and marks the local
                // stream as published. videoSwitch then flips the video-off flag and opens or
                // closes video transfer to match.
                localView.updateMuteState(vcPresenter.getParam().isMute());
                EMClient.getInstance().conferenceManager().setLocalSurfaceView(localSurView);
                EMClient.getInstance().conferenceManager().openVoiceTransfer();
                localView.setPubOrSub(true);
                videoSwitch();
            }
        });
    }

    @Override
    public void addRemoteView(final EMConferenceStream stream) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Members are matched by username. A returning member's bean gets the new stream
                // instead of a duplicate row.
                for (int i = 0; i < memberAdapter.getData().size(); i++) {
                    VCBean vcBean = memberAdapter.getData().get(i);
                    if (vcBean.getEmConferenceStream().getUsername().equals(stream.getUsername())) {
                        vcBean.setEmConferenceStream(stream);
                        // A member not in the large view is rebound, so convert subscribes it into
                        // its tile. A member swapped into the large view is subscribed straight
                        // into localSurView.
                        if (!vcBean.isLocal()) {
                            memberAdapter.notifyItemChanged(i);
                        } else {
                            vcPresenter.subscribe(vcBean.getEmConferenceStream(), localSurView);
                        }
                        return;
                    }
                }
                //走到这里说明adapter里 没有和new出来的数据相同的用户名。
                ChatParamBean chatParamBean = null;
                try {
                    // The stream extension is parsed as a ChatParamBean. If parsing fails or
                    // yields null, the toast is skipped and the row is added with a null bean,
                    // which convert tolerates when setting the name.
                    chatParamBean = new Gson().fromJson(stream.getExtension(), ChatParamBean.class);
                    Toast.makeText(VideoChatActivity.this, chatParamBean.getFrom_username() + "加入会议室", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                memberAdapter.addData(new VCBean(chatParamBean, stream));
            }
        });
    }

    //动态添加视频布局文件
    private void addData(final VCBean vcBean) {
        // Builds a tile outside the adapter: it subscribes the stream into a new surface and
        // stacks the tile in body by its position in the presenter's stream list.
        View member_item = LayoutInflater.from(this).inflate(getLayoutId("item_video_chat"), null);
        TextView tv_name=null;
        try {
            tv_name = (TextView) member_item.findViewById(getId("tv_name"));
            tv_name.setText(vcBean.getChatParamBean().getFrom_username());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final EMCallSurfaceView cv_member_view = (EMCallSurfaceView) member_item.findViewById(getId("cv_member_view"));
        cv_member_view.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
        cv_member_view.setZOrderMediaOverlay(true);
        cv_member_view.setZOrderOnTop(true);
        cv_member_view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        final FrameLayout lin_border = member_item.findViewById(getId("lin_border"));
        vcPresenter.subscribe(vcBean.getEmConferenceStream(), cv_member_view);
        // The screen height less 60 dp is split into five square tiles. For example, 700 dp gives
        // (700 - 60) / 5 = 128 dp per side.
        int heightInDp = (DensityUtil.getHeightInDp(this) - 60) / 5;
        int heightInPx = DensityUtil.dip2px(this, heightInDp);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(heightInPx, heightInPx);
        // The top margin puts each tile one height below the previous. With three streams, the top
        // margin is 2 × heightInPx + 10.
        layoutParams.setMargins(10, heightInPx * (getPresenter().getStreamList().size() - 1) + 10, 0, 0);
        lin_border.setLayoutParams(layoutParams);
        final TextView finalTv_name = tv_name;
        cv_member_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same swap rules apply as in MemberAdapter.convert: swap in when nothing is
                // swapped, otherwise restore the previous member first if it is someone else.
                if (mEmCallSurfaceView == null && mVCBean == null) {
                    switchView(localSurView, cv_member_view, lin_border, finalTv_name, vcBean);
                } else {
                    if (!mVCBean.getEmConferenceStream().getUsername().equals(vcBean.getEmConferenceStream().getUsername())) {
                        VCBean oldVcBean = null;
                        for (VCBean vcBean : memberAdapter.getData()) {
                            if (vcBean.getEmConferenceStream().getStreamId().equals(mVCBean.getEmConferenceStream().getStreamId())) {
                                oldVcBean = vcBean;
                                break;
                            }
                        }
                        if (oldVcBean != null) {
                            switchView(localSurView, mEmCallSurfaceView, mBorderView, finalTv_name, oldVcBean);
                        }
                    }
                    switchView(localSurView, cv_member_view, lin_border, finalTv_name, vcBean);
                }
            }
        });
        body.addView(lin_border);

    }



    private void videoSwitch() {
        // Toggles the video-off flag. For example, if isVideoOff is true it becomes false and
        // video transfer opens. updateVideoState always gets the new value.
        if (vcPresenter.getParam().isVideoOff()) {
            vcPresenter.getParam().setVideoOff(false);
            EMClient.getInstance().conferenceManager().openVideoTransfer();
        } else {
            vcPresenter.getParam().setVideoOff(true);
            EMClient.getInstance().conferenceManager().closeVideoTransfer();
        }
        localView.updateVideoState(vcPresenter.getParam().isVideoOff());
    }

    @Override
    public void removeRemoteView(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first member with the given username is removed. If that member filled
                // the large surface, the local camera is moved back to localSurView first.
                for (int i = 0; i < memberAdapter.getData().size(); i++) {
                    VCBean vcBean = memberAdapter.getData().get(i);
                    if (vcBean.getEmConferenceStream().getUsername().equals(name)) {
                        if (vcBean.isLocal()) {
                            EMClient.getInstance().conferenceManager().updateLocalSurfaceView(localSurView);
                        }
                        if (vcBean.getChatParamBean() != null) {
                            Toast.makeText(VideoChatActivity.this, vcBean.getChatParamBean().getFrom_username() + "退出会议室", Toast.LENGTH_LONG).show();
                        }
                        memberAdapter.notifyItemRemoved(i);
                        memberAdapter.getData().remove(i);
                        return;
                    }
                }
            }
        });
    }

    private void removeData(VCBean vcBean, int index) {
        // Removes the child of body at the given index; the bean is not read.
        body.removeViewAt(index);

    }

    @Override
    public void showAnswer(final boolean isShow) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localView.getTv_local_name().setText("我");
                // isShow true is the incoming-invite screen: answer and refuse buttons, with the
                // ringtone played through the speaker in MODE_RINGTONE. false is the in-call
                // screen, where the ringtone stops, openSpeaker puts audio back in
                // MODE_IN_COMMUNICATION and refuse leaves the conference. Both branches
                // register the conference listener.
                if (isShow) {
                    vcPresenter.addConferenceListener();
                    localView.getIv_answer().setVisibility(View.VISIBLE);
                    localView.getiew_center().setVisibility(View.VISIBLE);
                    localView.getIv_refuse().setVisibility(View.VISIBLE);
                    ll_right.setVisibility(View.GONE);
                    ll_top.setVisibility(View.VISIBLE);
                    localView.getLl_switch_voice().setVisibility(View.GONE);
                    Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                    audioManager.setSpeakerphoneOn(true);
                    try {
                        ringtone = RingtoneManager.getRingtone(VideoChatActivity.this, ringUri);
                        ringtone.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EaseImageView swing_card =(EaseImageView) findViewById(getId("swing_card"));
                    TextView tv_nick = (TextView) findViewById(getId("tv_nick"));
                    // In single chat the other party is the To_ user, so that user's picture and
                    // name are shown. In group chat the From_ user is shown instead.
                    if (getIntent().getBooleanExtra("isSingle", false)) {
                        ImageUtil.loadCircleImage(VideoChatActivity.this,  chatParamBean.getTo_headportrait(),swing_card,chatParamBean.getTo_username());
                        tv_nick.setText(chatParamBean.getTo_username());
                    } else {
                        ImageUtil.loadCircleImage(VideoChatActivity.this,  chatParamBean.getFrom_headportrait(),swing_card,chatParamBean.getFrom_username());
                        tv_nick.setText(chatParamBean.getFrom_username());
                    }

                    localView.getIv_refuse().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("---", "onClick refuse");
                            refuseMeeting();
                        }
                    });
                } else {
                    vcPresenter.addConferenceListener();
                    ll_right.setVisibility(View.VISIBLE);
                    ll_top.setVisibility(View.GONE);
                    localView.getLl_switch_voice().setVisibility(View.VISIBLE);
                    localView.getiew_center().setVisibility(View.GONE);
                    localView.getIv_answer().setVisibility(View.GONE);
                    localView.getIv_refuse().setVisibility(View.VISIBLE);
                    if (ringtone != null) {
                        ringtone.stop();
                    }
                    openSpeaker();
                    localView.getIv_refuse().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("---", "onClick refuse");
                            // Once in the conference, refuse leaves it through the presenter.
                            // Before that, it only closes the screen.
                            if (getPresenter().isVideoing()) {
                                exitConference();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void publishView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localView.setPubOrSub(true);
            }
        });

    }

    @Override
    public void unpublishView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localView.setPubOrSub(false);
            }
        });
    }

    @Override
    public boolean isRunning() {
        // Delegates to HuanxinUtil with this class's full name to report whether this screen is
        // running.
        return HuanxinUtil.get().isClsRunning(getClass().getName(), this);
    }

    @Override
    public void sendInvitePush(List<ChatParamBean> beans, String confId, String password) {
        // One PushMessage is shared by all recipients. Its title and text come from this screen's
        // sender name, and its custom map is replaced before each send.
        EaseChatFragment.PushMessage pushMessage = new EaseChatFragment.PushMessage();
        pushMessage.setTitle(chatParamBean.getFrom_username());
        pushMessage.setContent(chatParamBean.getFrom_username() + "邀请你加入视频聊天");
        pushMessage.setBadgeNumber(0);
        boolean isSingle = getIntent().getBooleanExtra("isSingle", false);
        JSONObject jsonObject = new JSONObject();
        for (ChatParamBean cb : beans) {
            // LinkedHashMap keeps the keys in insertion order inside the push payload.
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("packageName", getPackageName());
            if (isSingle) {
                param.put("chatType", "singleChat");
            } else {
                param.put("chatType", "groupChat");
            }
            Gson gson = new Gson();
            // The payload bean pairs the current user, taken from HuanxinUtil, with this
            // recipient's id, name, picture and chat id.
            ChatParamBean pushBean =  new ChatParamBean(HuanxinUtil.get().getFrom_user_id(), HuanxinUtil.get().getFrom_username(), HuanxinUtil.get().getFrom_headportrait(), cb.getTo_user_id(), cb.getTo_username(), cb.getTo_headportrait(),cb.getChatId());
            param.put("bean",gson.toJson(pushBean));
            param.put("push_type", "video");
            param.put("conId",confId);
            pushMessage.setCustoms(param);
            if (isSingle) {//区分单聊与群聊
                HuanxinUtil.get().sendPush(this, cb.getChatId(), pushMessage);
                List<String> pushId = new ArrayList<>();
                pushId.add(cb.getTo_user_id());
            } else {
                HuanxinUtil.get().sendPush(this, cb.getChatId(), pushMessage);

                List<String> pushId = new ArrayList<>();
                pushId.add(cb.getTo_user_id());
            }

        }
    }

    public void addMember(View view) {
        // The conference is capped at five listed members. The picker is told how many more fit:
        // with three members, count is 5 - 3 = 2.
        if (memberAdapter.getData().size()>=5){
            Toast.makeText(VideoChatActivity.this,"会议室已达到最大人数",Toast.LENGTH_LONG).show();
            return;
        }
        // The names already present are passed to the picker under existName.
        ArrayList<String> existNames = getPresenter().getExistName();
        startActivityForResult(new Intent(this, SelectContactsActivity.class)
            .putExtra("type", 5)
            .putExtra("isSingle", getIntent().getBooleanExtra("isSingle", false))
            .putExtra("groupId",chatParamBean.getChatId())
                .putExtra("count",5-memberAdapter.getData().size())
                .putExtra("existName",existNames)
            , REQUEST_CODE_ADD_USER);
    }

    public void changeCamera(View view) {
        EMClient.getInstance().conferenceManager().switchCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ADD_USER && data != null) {
            String[] list = data.getStringArrayExtra("list");
            String name = data.getStringExtra("name");
            // The selected names arrive as one space-separated string, and empty pieces are
            // dropped. "a  b" splits into "a", "" and "b", which leaves two names.
            String[] nameList = name.split(" ");
            List<String> nickNameList = new ArrayList<>();
            for (String s : nameList) {
                if (!TextUtils.isEmpty(s)) {
                    nickNameList.add(s);
                }
            }
            String chatId;
            List<ChatParamBean> chatParamBeans = new ArrayList<>();
            ArrayList<EaseUser> easeUsers = (ArrayList<EaseUser>) data.getSerializableExtra("members");
            for (int i = 0; i < list.length; i++) {
                String s = list[i];
                ChatParamBean cb = new ChatParamBean();
                cb.setTo_user_id(s);
                // Nicknames are paired with ids by position only when both lists have the same
                // length. Otherwise the invite has no name.
                if (nickNameList.size() == list.length) {
                    cb.setTo_username(nickNameList.get(i));
                }
                // A chat id is copied only when the member at the same index has the same username
                // as the id.
                if (easeUsers!=null&&i<easeUsers.size()) {
                    if (easeUsers.get(i).getUsername().equals(s)) {
                        chatId = easeUsers.get(i).getChatId();
                        cb.setChatId(chatId);
                    }
                }
                chatParamBeans.add(cb);
            }
            // The invite is sent with the presenter's conference id and password only if at least
            // one contact was returned.
            if (chatParamBeans.size()>0)
            vcPresenter.inviteUserToJoinConference(vcPresenter.getConfId(),vcPresenter.getPassword(),chatParamBeans);
        }
    }

    @Override
    public void sendCmdMessage(String text, String to, String from,int type,ChatParamBean bean) {
        // Every command message uses the fixed "NOTIFY_FLAG" action and passes the caller's text,
        // target, sender, type and bean through to HuanxinUtil.
        HuanxinUtil.get().sendCMDTextMessage(this,"NOTIFY_FLAG",text,to,from,type, false,bean,true);
    }

    @Override
    public void showError(boolean isCreator) {
        final String text;
        // For the creator a failure reports that creating the call failed. Otherwise it was cancelled.
        // The dialog cannot be cancelled, so only its button closes the screen.
        if (isCreator) {
            text = "创建视频通话失败";
        }else {
            text="视频通话已取消";
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(VideoChatActivity.this)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
            }
        });

    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoChatActivity.this, text, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Binds each member to a tile. Binding also subscribes the member's stream, so each rebind,
     * such as notifyItemChanged or onStart, subscribes it again.
     */
    class MemberAdapter extends BaseQuickAdapter<VCBean, BaseViewHolder> {
        public MemberAdapter(@LayoutRes int layoutResId, List<VCBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final VCBean item) {
            final TextView tv_name = helper.getView(getId("tv_name"));
            try{
                helper.setText(getId("tv_name"), item.getChatParamBean().getFrom_username());
            }catch (Exception e){
                e.printStackTrace();
            }
            final FrameLayout lin_border = helper.getView(getId("lin_border"));
            final EMCallSurfaceView cv_member_view = helper.getView(getId("cv_member_view"));
            // Tiles use the same square size as addData. For example, a 640 dp screen gives (640 -
            // 60) / 5 = 116 dp.
            int heightInDp = DensityUtil.getHeightInDp(VideoChatActivity.this);
            int heightInPx = DensityUtil.dip2px(VideoChatActivity.this, (heightInDp-60) / 5 );
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(heightInPx, heightInPx);
            cv_member_view.setLayoutParams(layoutParams);
            cv_member_view.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
            // Media-overlay Z order and a translucent surface let the tile draw above the large
            // video surface behind it.
            cv_member_view.setZOrderMediaOverlay(true);
            cv_member_view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            vcPresenter.subscribe(item.getEmConferenceStream(), cv_member_view);
            // The name label is raised so it stays visible over the tile's video surface.
            tv_name.bringToFront();

            cv_member_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing swapped, this tile trades places with the large view. If
                    // another member is swapped in, that member is found by stream id and swapped
                    // back first. This tile is then swapped, which returns it to normal if it was
                    // already swapped in.
                    if (mEmCallSurfaceView == null && mVCBean == null) {
                        switchView(localSurView, cv_member_view, lin_border, tv_name, item);
                    } else {
                        if (!mVCBean.getEmConferenceStream().getUsername().equals(item.getEmConferenceStream().getUsername())) {
                            VCBean oldVcBean = null;
                            for (VCBean vcBean : memberAdapter.getData()) {
                                if (vcBean.getEmConferenceStream().getStreamId().equals(mVCBean.getEmConferenceStream().getStreamId())) {
                                    oldVcBean = vcBean;
                                    break;
                                }
                            }
                            if (oldVcBean != null) {
                                switchView(localSurView, mEmCallSurfaceView, mBorderView, mName, oldVcBean);
                            }
                        }
                        switchView(localSurView, cv_member_view, lin_border, tv_name, item);
                    }
                }
            });
        }
    }

    public void openSpeaker() {
        // Routes audio to the speaker in communication mode, the mode used during a call. It
        // replaces the MODE_RINGTONE set while ringing.
        if (!audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void closeSpeaker() {
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void voiceSwitch(View view) {
        // Toggles microphone transfer and the mute flag together. The tapped view's background
        // shows the new state.
        if (vcPresenter.getParam().isMute()) {
            vcPresenter.getParam().setMute(false);
            EMClient.getInstance().conferenceManager().openVoiceTransfer();
            view.setBackgroundResource(getDrawableId("ic_turnon"));  //开麦
        } else {
            vcPresenter.getParam().setMute(true);
            EMClient.getInstance().conferenceManager().closeVoiceTransfer();
            view.setBackgroundResource(getDrawableId("ic_turnoff"));  //闭麦
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while still ringing refuses the call, and back in a call leaves the conference.
        // Outside a conference it only closes. The method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getPresenter().isVideoing()) {  //已经进入会议
                if (localView.getIv_answer().getVisibility() == View.VISIBLE) {
                    refuseMeeting();
                } else {
                    exitConference();
                }
            } else {
                finish();// 未进入会议
            }
        }
        return false;
    }
    private void exitConference(){
        getPresenter().exitConference();
    }
    private void refuseMeeting(){
        // The refusal is addressed to the other party: the To_ user in single chat and the From_
        // user in group chat, matching the caller shown by showAnswer.
        if (getIntent().getBooleanExtra("isSingle", false)) {
            getPresenter().refuseMeeting(chatParamBean.getTo_user_id());
        } else {
            getPresenter().refuseMeeting(chatParamBean.getFrom_user_id());
        }
    }

    /**
     * Swaps one member's video between its tile and the large surface. The member's local flag
     * means "shown in the large surface". The m-prefixed fields record the swapped tile and are
     * cleared when it is swapped back.
     */
    private void switchView(final EMCallSurfaceView localView, final EMCallSurfaceView remoteView, final View view, final TextView name, final VCBean vcBean) {
        if (vcBean.isLocal()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Restores the layout: the camera goes back to the large surface and the
                    // member's stream goes back to its tile.
                    EMClient.getInstance().conferenceManager().updateLocalSurfaceView(localView);
                    EMClient.getInstance().conferenceManager().updateRemoteSurfaceView(vcBean.getEmConferenceStream().getStreamId(), remoteView);
                    // If the camera is published, publishing restarts so the stream is published
                    // again after its surface changed.
                    if (VideoChatActivity.this.localView.isPubOrSub()) {
                        vcPresenter.unPublish();
                        vcPresenter.publish();
                    }
                    vcBean.setLocal(false);
                    view.setBackgroundResource(getDrawableId("white_border"));
                    // The tile gets back its member name from the large view's label, and the
                    // large view shows "我" again.
                    name.setText(VideoChatActivity.this.localView.getTv_local_name().getText());
                    VideoChatActivity.this.localView.getTv_local_name().setText("我");

                    mEmCallSurfaceView = null;
                    mVCBean = null;
                    mName = null;
                    mBorderView = null;
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The camera moves into the tile and the member's stream moves into the large
                    // surface. The tile's border marks it as the local one.
                    EMClient.getInstance().conferenceManager().updateLocalSurfaceView(remoteView);
                    EMClient.getInstance().conferenceManager().updateRemoteSurfaceView(vcBean.getEmConferenceStream().getStreamId(), localView);
                    if (VideoChatActivity.this.localView.isPubOrSub()) {
                        vcPresenter.unPublish();
                        vcPresenter.publish();
                    }
                    vcBean.setLocal(true);
                    view.setBackgroundResource(getDrawableId("local_border"));

                    mEmCallSurfaceView = remoteView;
                    mVCBean = vcBean;
                    mBorderView = view;
                    mName = name;
                    // The labels swap: the large view shows the member's name and the tile shows
                    // "我".
                    VideoChatActivity.this.localView.getTv_local_name().setText(name.getText());
                    name.setText("我");
                }
            });

        }


    }

    /**
     * Reads and writes a view's layout-param width and height. Each setter calls requestLayout so
     * the new size takes effect.
     */
    private static class ViewWrapper {
        private View mTarget;

        public ViewWrapper(View target) {
            mTarget = target;
        }

        public int getWidth() {
            return mTarget.getLayoutParams().width;
        }

        public void setWidth(int width) {
            mTarget.getLayoutParams().width = width;
            mTarget.requestLayout();
        }

        public int getHeight() {
            return mTarget.getLayoutParams().height;
        }

        public void setHeight(int height) {
            mTarget.getLayoutParams().height = height;
            mTarget.requestLayout();
        }
    }

}
