/*
 * Drives a one-to-one or group video conference screen on top of the Hyphenate conference API,
 * sitting between a VCViewInterface view and the SDK. The constructor reads the launch JSON into
 * the conference id, password, mode flags and the chat target, and init() then either creates and
 * joins a conference (caller) or shows the answer prompt (callee, who joins through answerClick).
 * SDK callbacks come back through the EMConferenceListener methods, which keep streamList in step
 * with the remote views. The conference field is filled only by a successful create or join, so
 * publish, unPublish and onStreamSetup depend on one of those having completed first. Outgoing
 * invites go out as CMD messages, and call outcomes are kept as locally saved CMD messages.
 */
package com.alrovan.icmp.demo.presenter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConference;
import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMStreamParam;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.media.EMCallSurfaceView;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.VCBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.model.VCModel;
import com.alrovan.icmp.demo.presenter.interfaces.VCViewInterface;
import com.alrovan.plugin.huanxin.HuanXinPlugin;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VCPresenter extends AbstractMvpPersenter<VCViewInterface> implements EMConferenceListener {
    /**
     * SDK conference handle; null until createAndJoinConference or joinConference succeeds.
     */
    private EMConference conference;
    private boolean isCreator = false;
    private boolean isSingle = false;
    private String confId = "";
    private String password = "";
    /**
     * One entry per remote username, holding its latest stream and the ChatParamBean parsed from
     * that stream's extension.
     */
    private List<VCBean> streamList = new ArrayList<>();
    /**
     * Invitees for the caller; in single mode the constructor fills it with the one chat target.
     */
    private List<ChatParamBean> ids = new ArrayList<>();
    final String TAG = "---";
    private ChatParamBean mChatParamBean;
    private VCModel vcModel;
    private boolean isVideoing = false;

    /**
     * Reads confId and password through HuanxinUtil, and isSingle and isCreator with getBoolean,
     * which throws JSONException when a key is missing; the catch only prints it, so everything
     * after the failing key keeps its default.
     */
    public VCPresenter(JSONObject conf) {
        vcModel = new VCModel();
        try {
            confId = HuanxinUtil.get().getJSON(conf, "confId");
            password = HuanxinUtil.get().getJSON(conf, "password");
            isSingle = conf.getBoolean("isSingle");
            isCreator = conf.getBoolean("isCreator");
            mChatParamBean = new Gson().fromJson(conf.toString(), ChatParamBean.class);
            // The stream extension published to peers: a group call carries only this user's
            // from_* identity, while a single call carries the whole launch bean. onStreamAdded
            // parses it back on the other side.
            ChatParamBean chatParamBean = null;
            if (!isSingle) {
                chatParamBean = new ChatParamBean(HuanxinUtil.get().getFrom_user_id(), HuanxinUtil.get().getFrom_username(), HuanxinUtil.get().getFrom_headportrait(),
                        null, null, null, null);
            } else {
                chatParamBean = mChatParamBean;
            }
            vcModel.getParam().setExtension(new Gson().toJson(chatParamBean));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs outside the try, so it still happens when the JSON parse failed after isSingle was
        // set.
        if (isSingle) {
            List<ChatParamBean> chatParamBeen = new ArrayList<>();
            chatParamBeen.add(mChatParamBean);
            setIds(chatParamBeen);
        }
    }

    private EMConferenceListener conferenceListener;

    public void init() {
        // addConferenceListener and removeConferenceListener pass this field, which is null until
        // init has run.
        conferenceListener = this;
        Log.e(TAG, "会议室init");
        getmMvpView().showLocalView();
        if (isCreator)  //发起者，则直接进行通话操作
        {
            createAndJoinConference();
            getmMvpView().showAnswer(false);
        } else //非发起者，显示等待接听动画
        {
            getmMvpView().showAnswer(true);
        }

    }

    public EMStreamParam getParam() {
        return vcModel.getParam();
    }

    /**
     * Caller path: creates the conference and joins it with the stream param built in the
     * constructor.
     */
    private void createAndJoinConference() {
        Log.e(TAG, "createAndJoinConference");
        EMConferenceManager conferenceMgr = EMClient.getInstance().conferenceManager();
        EMStreamParam param = vcModel.getParam();
        Log.e(TAG, "创建会议室中");
        conferenceMgr.createAndJoinConference(password, param, new EMValueCallBack<EMConference>() {
            @Override
            public void onSuccess(EMConference value) {
                Log.e(TAG, "创建成功");
                isVideoing = true;
                // The chat type argument is 1 for single and 2 for group.
                getmMvpView().sendCmdMessage(HuanxinUtil.get().getFrom_username() + "发起了视频聊天",
                        mChatParamBean.getTo_user_id(), HuanxinUtil.get().getFrom_user_id(), isSingle ? 1 : 2, mChatParamBean);
                conference = value;
                // Replaces the id read from the launch JSON with the id the server assigned, so
                // invites and getConfId use the live conference.
                confId = conference.getConferenceId();
                getmMvpView().publishView();   //发布本地视频
                // Invites go out only for a single call and only while the view still reports
                // isRunning; a screen closed during creation sends none.
                if (isSingle) {  //发起者是单聊；发起成功后，发消息通知对方
                    if(getmMvpView().isRunning())
                    {
                        Log.e(TAG,""+getmMvpView().isRunning());
                        inviteUserToJoinConference(confId, password, ids);
                    }else {
                        Log.e(TAG,""+getmMvpView().isRunning());
                    }

                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.e(TAG, "创建失败，error：" + error + "，errorMsg：" + errorMsg);
                EMLog.e(TAG, "create and join conference failed error " + error + ", msg " + errorMsg);
                if (getmMvpView() != null)
                    getmMvpView().showError(isCreator);
            }
        });
    }

    public void inviteUserToJoinConference(String confId, String password, List<ChatParamBean> ids) {
        sendInvite(confId, password, ids);
    }

    /**
     * Sends a push through the view, then one CMD message with key join_meeting per invitee,
     * addressed to that invitee's to_user_id.
     */
    private void sendInvite(String confId, String password, List<ChatParamBean> ids) {
        List<String> invitees = new ArrayList<>();
        for (ChatParamBean invitee : ids) {
            invitees.add(invitee.getTo_user_id());
        }
        getmMvpView().sendInvitePush(ids, confId, password);
        for (ChatParamBean invitee : ids) {
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmdMsg.setChatType(EMMessage.ChatType.Chat);
            // Writes this user's identity into each invitee bean, so callers holding the list see
            // it changed.
            invitee.setFrom_headportrait(HuanxinUtil.get().getFrom_headportrait());
            invitee.setFrom_user_id(HuanxinUtil.get().getFrom_user_id());
            invitee.setFrom_username(HuanxinUtil.get().getFrom_username());
            cmdMsg.setAttribute("key", "join_meeting");
            cmdMsg.setAttribute("conId", confId);
            cmdMsg.setAttribute("password", password);
            cmdMsg.setAttribute("chatType", isSingle ? "singleChat" : "groupChat");
            cmdMsg.setAttribute("content", "XXX");
            cmdMsg.setAttribute("from_user_id", HuanxinUtil.get().getFrom_user_id());
            cmdMsg.setAttribute("from_username", HuanxinUtil.get().getFrom_username());
            cmdMsg.setAttribute("from_headportrait", HuanxinUtil.get().getFrom_headportrait());
            // Single mode names the invitee as the target; group mode names the group target from
            // mChatParamBean for every recipient.
            if (isSingle) {
                cmdMsg.setAttribute("to_user_id", invitee.getTo_user_id());
                cmdMsg.setAttribute("to_username", invitee.getTo_username());
                cmdMsg.setAttribute("to_headportrait", invitee.getTo_headportrait());
            } else {
                cmdMsg.setAttribute("to_user_id", mChatParamBean.getTo_user_id());
                cmdMsg.setAttribute("to_username", mChatParamBean.getTo_username());
                cmdMsg.setAttribute("to_headportrait", mChatParamBean.getTo_headportrait());
            }
            // Both chat id attributes take the launch bean's chat id.
            cmdMsg.setAttribute("from_chatId", mChatParamBean.getChatId());
            cmdMsg.setAttribute("to_chatId", mChatParamBean.getChatId());
            EMCmdMessageBody cmdBody = new EMCmdMessageBody(HuanxinUtil.get().getFrom_username() + "邀请你加入视频聊天");
            cmdMsg.setMsgTime(System.currentTimeMillis());
            cmdMsg.addBody(cmdBody);
            cmdMsg.setFrom(EMClient.getInstance().getCurrentUser());
            cmdMsg.setStatus(EMMessage.Status.SUCCESS);
            cmdMsg.setTo(invitee.getTo_user_id());
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        }

    }

    /**
     * An empty conversation id just closes the screen, with no refusal sent and nothing recorded.
     */
    public void refuseMeeting(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            getmMvpView().close();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", "refuse_meeting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Notifies the caller first, then stores a local refusal record, then closes.
        HuanxinUtil.get().sendCMDMessage("refuse_meeting", conversationId);
        saveMessage("已拒绝");
        getmMvpView().close();
    }

    public void exitConference() {
        exitConference(true);
    }

    /**
     * isShow set to false leaves the screen open and skips the toast and the end-of-call record,
     * so the exit is silent.
     */
    public void exitConference(final boolean isShow) {
        try {
            EMClient.getInstance().conferenceManager().exitConference(new EMValueCallBack() {

                @Override
                public void onSuccess(Object value) {
                    EMLog.e(TAG, "exit conference onSuccess ");
                    if (isShow) {
                        getmMvpView().close();
                        saveMessage("视频通话结束");
                    }
                }

                @Override
                public void onError(int error, String errorMsg) {
                    if (isShow)
                        getmMvpView().showToast("退出会议室失败，请关闭app重试");
                    EMLog.e(TAG, "exit conference failed " + error + ", " + errorMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (isShow)
                getmMvpView().showToast("退出会议室失败，请关闭app重试");
        }

    }

    public void addConferenceListener() {
        EMClient.getInstance().conferenceManager().addConferenceListener(conferenceListener);
    }

    public void removeConferenceListener() {
        EMClient.getInstance().conferenceManager().removeConferenceListener(conferenceListener);
    }


    /**
     * Keeps the caller's list itself, so later changes made by sendInvite show up in it.
     */
    public void setIds(List<ChatParamBean> ids) {
        this.ids = ids;
    }

    /**
     * Renders a remote stream into the given surface; a failure is only reported as a toast.
     */
    public void subscribe(EMConferenceStream stream, EMCallSurfaceView callSurfaceView) {
        EMClient.getInstance().conferenceManager().subscribe(stream, callSurfaceView, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                Log.e(TAG, "subscribe onSuccess");
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.e(TAG, "subscribe onError" + errorMsg);
                getmMvpView().showToast("error:" + error + ",errorMsg:" + errorMsg);
            }
        });
    }

    /**
     * Results are ignored either way.
     */
    public void unsubscribe(EMConferenceStream stream) {
        EMClient.getInstance().conferenceManager().unsubscribe(stream, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {

            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }

    /**
     * Callee path, triggered by answerClick; unlike the caller path it does not publish the local
     * view here.
     */
    private void joinConference(String confId, String password) {
        EMClient.getInstance().conferenceManager().joinConference(confId,
                password, vcModel.getParam(), new EMValueCallBack<EMConference>() {

                    @Override
                    public void onSuccess(EMConference value) {
                        isVideoing = true;
                        conference = value;
                        getmMvpView().showAnswer(false);
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.e(TAG, "join conference failed error " + error + ", msg " + errorMsg);
                        getmMvpView().showError(isCreator);
                    }
                });
    }

    /**
     * Expects conference to be set, because the success callback stores the returned stream id on
     * it.
     */
    public void publish() {
        EMClient.getInstance().conferenceManager().publish(vcModel.getParam(), new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                conference.setPubStreamId(value);
                getmMvpView().publishView();
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "publish failed: error=" + error + ", msg=" + errorMsg);
            }
        });
    }

    public void unPublish() {
        try {
            // Any exception raised while starting the call, such as a null conference, is caught
            // below and only printed.
            EMClient.getInstance().conferenceManager().unpublish(conference.getPubStreamId(), new EMValueCallBack<String>() {
                @Override
                public void onSuccess(String value) {
                    // Stores the value returned by unpublish as the stream id.
                    conference.setPubStreamId(value);
                    if (getmMvpView() != null)
                        getmMvpView().unpublishView();
                }

                @Override
                public void onError(int error, String errorMsg) {
                    EMLog.e(TAG, "unpublish failed: error=" + error + ", msg=" + errorMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getConfId() {
        return confId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Answer button handler; joins with the confId and password taken from the launch JSON.
     */
    public View.OnClickListener answerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            joinConference(confId, password);
        }
    };

    /**
     * 存储信息给其它人
     */
    public void saveMessage(String text) {
        // Builds a CMD message and stores it with the chat manager's saveMessage rather than
        // sendMessage, so the outcome text in cmd_text shows up in this user's chat history.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.setFrom(HuanxinUtil.get().getFrom_user_id());
        message.setTo(mChatParamBean.getTo_user_id());
        EMTextMessageBody emTxtMessageBody = new EMTextMessageBody("NOTIFY_FLAG");
        message.addBody(emTxtMessageBody);
        message.setMsgTime(System.currentTimeMillis());
        // A fresh random id for each record, so repeated calls store separate messages.
        message.setMsgId(UUID.randomUUID().toString());
        // Chat type is switched to GroupChat only for group calls.
        if (!isSingle) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.setStatus(EMMessage.Status.SUCCESS);
        message.setAttribute("from_user_id", HuanxinUtil.get().getFrom_user_id());
        message.setAttribute("from_username", HuanxinUtil.get().getFrom_username()); //发送者昵称
        message.setAttribute("from_headportrait", HuanxinUtil.get().getFrom_headportrait());
        message.setAttribute("to_user_id", mChatParamBean.getTo_user_id());
        message.setAttribute("to_username", mChatParamBean.getTo_username());
        message.setAttribute("to_headportrait", mChatParamBean.getTo_headportrait());
        // The source chat id comes from HuanxinUtil here, whereas sendInvite takes it from the
        // launch bean.
        message.setAttribute("from_chatId", HuanxinUtil.get().getChatId());
        message.setAttribute("to_chatId", mChatParamBean.getChatId());
        message.setAttribute("cmd_text", text);
        EMClient.getInstance().chatManager().saveMessage(message);
        // Posts a refresh event and calls the plugin with an empty list, so other screens reload
        // after the record is stored.
        EventBusReAdd eventBusReAdd = new EventBusReAdd("refresh", null, null);
        EventBus.getDefault().post(eventBusReAdd);
        HuanXinPlugin.get().onMessageReceived(new ArrayList<EMMessage>());
    }

    @Override
    public void onMemberJoined(String username) {
        /**
         * 有与会者加入
         */
        Log.e(TAG, "onMemberJoined");
    }

    @Override
    public void onMemberExited(String username) {
        /**
         * 有与会者退出
         */
        for (VCBean vcBean : streamList) {
            // Stops after the first match, because removing from the list while the for-each
            // continues would make the next step of the iterator throw.
            if (vcBean.getEmConferenceStream().getUsername().equals(username)) {
                streamList.remove(vcBean);
                break;
            }
        }
        // The view is asked to remove the user even when no stream entry matched.
        getmMvpView().removeRemoteView(username);
    }

    @Override
    public void onStreamAdded(EMConferenceStream stream) {
        /**
         *  telling streams added, ready to subscribe stream. 
         */
        Log.e(TAG, "onStreamAdded" + stream.getExtension());
        ChatParamBean chatParamBean = null;
        // A missing or malformed extension leaves chatParamBean null, and the entry is still
        // added.
        try {
            chatParamBean = new Gson().fromJson(stream.getExtension(), ChatParamBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A second stream from a known username replaces that entry's stream and keeps its
        // original ChatParamBean. For example, user a publishing twice leaves one entry for a, and
        // the view gets addRemoteView both times.
        for (VCBean vcBean : streamList) {
            if (vcBean.getEmConferenceStream().getUsername().equals(stream.getUsername())) {
                vcBean.setEmConferenceStream(stream);
                getmMvpView().addRemoteView(stream);
                return;
            }
        }
        streamList.add(new VCBean(chatParamBean, stream));
        getmMvpView().addRemoteView(stream);
    }

    @Override
    public void onStreamRemoved(EMConferenceStream stream) {
        Log.e(TAG, "onStreamRemoved");
        /**
         * telling stream removed, and you may remove the surface views unscribe stream
         */
    }

    @Override
    public void onStreamUpdate(EMConferenceStream stream) {
        Log.e(TAG, "onStreamUpdate");
        /**
         * telling mute event received
         */
    }

    @Override
    public void onPassiveLeave(int error, String message) {
        Log.e(TAG, "onPassiveLeave");
        /**
         * 自己退出会议室 有底层错误引起
         */
    }

    @Override
    public void onConferenceState(ConferenceState state) {
        Log.e(TAG, "onConferenceState");
        /**
         * 会议状态改变时回调
         */
    }

    @Override
    public void onStreamSetup(String streamId) {
        Log.e(TAG, "onStreamSetup");
        /**
         *  set up stream id before publish stream. 
         */
        conference.setPubStreamId(streamId);
    }

    @Override
    public void onReceiveInvite(String confId, String password, String extension) {
        Log.e(TAG, "onReceiveInvite");
    }

    /**
     * Remote usernames in stream order with the current user appended last; two remote streams
     * give three names.
     */
    public ArrayList<String> getExistName() {
        ArrayList<String> nameList = new ArrayList<>();
        for (VCBean vcBean : streamList) {
            nameList.add(vcBean.getEmConferenceStream().getUsername());
        }
        nameList.add(EMClient.getInstance().getCurrentUser());
        return nameList;
    }

    /**
     * Returns the live list, so callers see the listener's later changes.
     */
    public List<VCBean> getStreamList() {
        return streamList;
    }

    @Override
    public void detachMvpView() {
        super.detachMvpView();
        Log.e(TAG, "detachMvpView");
    }

    /**
     * True once a create or join has succeeded.
     */
    public boolean isVideoing() {
        return isVideoing;
    }
}
