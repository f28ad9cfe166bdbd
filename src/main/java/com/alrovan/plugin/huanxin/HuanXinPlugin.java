/*
 * Connects a Cordova web app to a native chat client. execute maps each action string to an Action
 * constant, parses the first argument as a JSON object on Cordova's thread pool, and passes it to
 * a handler. Each handler calls EMClient, opens a native chat or video screen, or answers through
 * the CallbackContext. After login the plugin registers itself as message listener along with a
 * connection listener. Incoming messages, deleted conversations and completed logins push a
 * kept-alive "11" result through the callback stored by addMessageListener, which lets the web
 * side refresh with getChatList.
 */
package com.alrovan.plugin.huanxin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.NetUtils;
import com.alrovan.common.utils.ui.badge.BadgeUtil;
import com.alrovan.icmp.demo.activity.ChatActivity;
import com.alrovan.icmp.demo.activity.VideoChatActivity;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusClose;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.huanxinutil.PermissionUtil;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is both the Cordova entry point and the EMMessageListener, so the same object must be
 * passed to addMessageListener and removeMessageListener.
 */
public class HuanXinPlugin extends CordovaPlugin implements EMMessageListener {
    /**
     * Constant names must match the JavaScript action strings exactly, because execute looks them
     * up with the case-sensitive Action.valueOf.
     */
    private enum Action {imlogin, imlogout, addFriend, apply,createGroup,chat,getChatList,userProfile,group,addMessageListener,removeConversation,getWordHeadImage, loginState,showNativeAlert,autorun,backstagerun,phoneBrand};
    /**
     * mCallbackContext is the long-lived update channel set by addMessageListener, and
     * mLoginCallbackContext is the one-shot channel set by loginState and completed by toLogin.
     * Both stay null until the web side calls those actions.
     */
    protected CallbackContext mCallbackContext, mLoginCallbackContext;
    protected final String TAG = "---";
    /**
     * Assigned in the constructor, so get() returns whichever plugin object was built last, or
     * null before any was built.
     */
    private static HuanXinPlugin instance = null ;

    public HuanXinPlugin(){
        instance = this;
    }
    public static HuanXinPlugin get(){
        return instance;
    }
    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        final Action _action;

        // An unknown action string makes valueOf throw IllegalArgumentException. Returning false
        // lets Cordova treat the action as not found.
        try {
            _action = Action.valueOf(action);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        // A one-element array lets the anonymous Runnable store the parsed object, since locals
        // captured by inner classes must be effectively final.
        final JSONObject[] jsonObject = {null};
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument is turned into a string and reparsed. If it is missing or
                    // is not a JSON object, the exception is swallowed and args stays null, so any
                    // handler that reads args fails and the catch below reports the exception
                    // message as the error.
                    jsonObject[0] = new JSONObject(args.get(0).toString());
                } catch (Exception e) {
                }
                try {
                    executeAction(_action, jsonObject[0], callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });

        // Returns before the handler runs, so every reply reaches the web side asynchronously from
        // the pool thread.
        return true;
    }

    private void executeAction(Action action, JSONObject args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case imlogin:
                // The login helper receives this callbackContext itself. The listeners are only
                // registered in loginEnd, so messages and connection events reach this plugin only
                // after a login that calls it.
                ImLoginPlugin imLoginPlugin
                        = new ImLoginPlugin(cordova, args, callbackContext, new ImLoginPlugin.ImLoginState() {
                    @Override
                    public void loginEnd() {
                        EMClient.getInstance().chatManager().addMessageListener(HuanXinPlugin.this);
                        EMClient.getInstance().addConnectionListener(emConnectionListener);
                        // The refresh signal is sent only if addMessageListener has already stored
                        // a callback.
                        if(mCallbackContext != null){
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
                            pluginResult.setKeepCallback(true);
                            mCallbackContext.sendPluginResult(pluginResult);
                        }
                    }
                });
                imLoginPlugin.todoLogin();
                break;
            case imlogout:
                imLogout();
                break;
            case addFriend:
                addFriend(args);
                break;
            case createGroup:
                createGroup(args);
                break;
            case chat:
                toChat(args);
                break;
            case getChatList:
                getChatList(callbackContext);
                break;
            case addMessageListener:
                addMessageListener(callbackContext);
                break;
            case removeConversation:
                removeConviersation(args);
                break;
            case getWordHeadImage:
                getWordHeadImage(args,callbackContext);
                break;
            case loginState:
                LOG.e(TAG,"loginStateing");
                loginState(callbackContext);
                break;
            case showNativeAlert:
                // Requires args to contain "alertContent"; getString throws JSONException
                // otherwise, which becomes the error reply.
                String msg = args.getString("alertContent");
                showNativeAlert(cordova.getActivity(),msg);
                break;
            case autorun:
                // autorun and backstagerun make the same PermissionUtil call and differ only in
                // its second argument.
                PermissionUtil.selfStartManagerSettingIntent(cordova.getActivity(),1);
                break;
            case backstagerun:
                PermissionUtil.selfStartManagerSettingIntent(cordova.getActivity(),2);
                break;
            case phoneBrand:
                phoneBrand(args,callbackContext);
                break;
        }
    }

    /**
     * args is not read; the reply is whatever brand string PermissionUtil.getBrand returns.
     */
    private void phoneBrand(JSONObject args, CallbackContext callbackContext) throws JSONException {
        callbackContext.success(PermissionUtil.getBrand());
    }

    private void getWordHeadImage(JSONObject args, CallbackContext callbackContext) throws JSONException {
        String nickName = args.getString("nickName");
        // The object returned by generateAvatar for the nickname is converted to a URI string,
        // which becomes the success payload.
        callbackContext.success(HuanxinUtil.get().generateAvatar(cordova.getActivity(),nickName).toURI().toString());
    }

    /**
     * After deleting the conversation, sends "11" through mCallbackContext so the web list
     * refreshes. This assumes addMessageListener has already stored that callback.
     */
    private void removeConviersation(JSONObject args) throws JSONException {
        String conversationId = args.getString("conversationId");
        EMClient.getInstance().chatManager().deleteConversation(conversationId,true);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
        pluginResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 添加一个监听器监听本地的更改
     * @param callbackContext
     */
    private void addMessageListener(CallbackContext callbackContext) {
        // Replaces any earlier listener callback, so only the most recent caller receives updates.
        this.mCallbackContext = callbackContext;
        LogToFile.e(TAG, "addMessageListener start");
        Log.e(TAG, "addMessageListener start");
        if(mCallbackContext != null){
            // An immediate "11" result makes the web side load the list at once.
            // keepCallback(true) keeps the callback open for later pushes.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }

    private void getChatList(CallbackContext callbackContext) throws JSONException {
        try {
            Log.e("---","getChatList");
            JSONArray json = new JSONArray();
            List<EMConversation> list = loadConversationList();

            // loadConversationList returns conversations newest first, and the JSON array keeps
            // that order.
            for (EMConversation conversation : list) {
                String userId = conversation.conversationId();
                // A conversation whose id equals the current user's id is left out of the list.
                if (userId.equals(EMClient.getInstance().getCurrentUser()))
                    continue;

                EMMessage lastMessage = conversation.getLastMessage();
                if (lastMessage == null) continue;

                JSONObject jsonObject = new JSONObject();

                // Runs before the digest and time are read. For a recall notice this copies the
                // recalled message's timestamp onto lastMessage, so lastMessageTime below shows
                // the original send time.
                checkRecall(lastMessage);

                jsonObject.put("toChatUsername",userId);
                jsonObject.put("chatType", conversation.getType() == EMConversation.EMConversationType.GroupChat ? "groupChat" : "singleChat");
                jsonObject.put("unreadMessagesCount", conversation.getUnreadMsgCount());
                jsonObject.put("lastMessage",getChatListContent(userId,lastMessage,conversation.getType(),jsonObject));
                jsonObject.put("conversationId", userId);
                // Epoch milliseconds become "yyyy-MM-dd HH:mm:ss" and then a relative label. A
                // message sent today at 14:05:09 shows "14:05:09"; one from yesterday shows "昨天
                // 14:05:09"; an older one shows the text after the first dash, "MM-dd 14:05:09".
                jsonObject.put("lastMessageTime", formatDateTime(stampToDate(""+lastMessage.getMsgTime())));
                try {
                    // For group chats and for messages the user sent, the to_* attributes describe
                    // the other party. For received single-chat messages the from_* attributes do,
                    // and the chat ids are swapped so the entry reads from the local user's side.
                    if(conversation.getType() == EMConversation.EMConversationType.GroupChat ||  EMClient.getInstance().getCurrentUser().equals(lastMessage.getFrom())){
                        // getStringAttribute without a default throws when the attribute is
                        // missing. Because json.put sits inside this try, a message lacking
                        // to_chatId or from_chatId drops its whole conversation from the list.
                        handleDisturb(lastMessage.getStringAttribute("to_chatId"),jsonObject);
                        jsonObject.put("toChatNickName",lastMessage.getStringAttribute("to_username",""));
                        jsonObject.put("headImage",lastMessage.getStringAttribute("to_headportrait",""));
                        jsonObject.put("from_chatId",lastMessage.getStringAttribute("from_chatId"));
                        jsonObject.put("to_chatId",lastMessage.getStringAttribute("to_chatId"));
                    }else{
                        jsonObject.put("toChatNickName",lastMessage.getStringAttribute("from_username",""));
                        jsonObject.put("headImage",lastMessage.getStringAttribute("from_headportrait",""));
                        jsonObject.put("from_chatId",lastMessage.getStringAttribute("to_chatId"));
                        jsonObject.put("to_chatId",lastMessage.getStringAttribute("from_chatId"));
                    }
                    json.put(jsonObject);
                } catch (Exception e) {
                }
            }


            // The SDK's total unread count is sent to the server by correctBadge. Meanwhile the
            // local badge is set from HuanxinUtil's count and is overwritten later if the server
            // answers with a number.
            int unreadMsgCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
            correctBadge(cordova.getActivity(), unreadMsgCount);
//        校正本地头部badge
            BadgeUtil.sendBadgeNotification(null, cordova.getActivity(), HuanxinUtil.get().getMessageCount(cordova.getActivity()));
            callbackContext.success(json);
        }catch (Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Sends a PUT with body {"badgeNum": n} and request id 100. The response body is parsed as a
     * plain integer and shown as the badge. A non-numeric body is caught and leaves the badge
     * unchanged, and onError ignores failures.
     */
    public void correctBadge(final Context context, int badgeNum) throws JSONException {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("badgeNum",badgeNum);
        MyAsyncHttp.put(context, Constant.BASEURL + Constant.CORRECTBADGE,jsonBody , 100, new JsonCallback() {
            @Override
            public void onBefore(int req) {

            }

            @Override
            public void onError(Exception e, int req) {

            }

            @Override
            public void onResponse(String response, int req) {
                try {
                    int num = Integer.parseInt(response);
                    BadgeUtil.sendBadgeNotification(null, context, num);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                }

            @Override
            public void onAfter(int req) {

            }
        });
    }

    /**
     * Parses the stored JSON list of GroupBean and does a linear scan. For example, with stored
     * ids ["a","b"], chatId "b" sets notification to 1 and chatId "c" sets it to 0.
     */
    private void handleDisturb(String chatId,JSONObject jsonObject) throws JSONException {
        String notDisturbIds = HuanxinUtil.get().getNotDisturbIds();
        Gson gson = new Gson();
        List<GroupBean> allList = gson.fromJson(notDisturbIds, new TypeToken<List<GroupBean>>() {
        }.getType());
        for (GroupBean bean:allList){
            if(bean.getId().equals(chatId)){
                jsonObject.put("notification",1);
                return;
            }
        }
        jsonObject.put("notification",0);
    }

    /**
     * Builds the preview text in order: SDK digest, an "@" prefix for groups, smiley conversion,
     * substitution for flag messages, a sender-name prefix for groups, then a draft override. The
     * draft replaces content but keeps the prefix, so a group with an @ and draft "hi" shows
     * "[有人@我][草稿]hi".
     */
    private String getChatListContent(String userId,EMMessage lastMessage,EMConversation.EMConversationType type,JSONObject jsonObject) throws HyphenateException, JSONException {
        String content = EaseCommonUtils.getMessageDigest(lastMessage, cordova.getActivity());
        String prefix = "";
        if(type == EMConversation.EMConversationType.GroupChat) {
            //判断是否有at我的消息
            boolean hasAtMeMsg = checkAtMessage(userId);
            if (hasAtMeMsg) {
                prefix = "[有人@我]";
                // Either the @ case or a draft sets isRedMessage to "1"; otherwise the key is
                // absent.
                jsonObject.put("isRedMessage", "1");
            }
        }
        content = HuanxinUtil.get().checkSmile(content);
        // When the converted digest equals one of Constant.flags, the text comes from the
        // message's cmd_text attribute. If that attribute is missing, the exception is printed and
        // the flag text stays.
        if(Constant.flags.contains(content)){
            try {
                content = lastMessage.getStringAttribute("cmd_text");
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        }else if(type == EMConversation.EMConversationType.GroupChat){
            try {
                String name =  lastMessage.getStringAttribute("from_username");
                //当不是自己发的消息，需要在消息前面加上发送者名字
                if(! EMClient.getInstance().getCurrentUser().equals(lastMessage.getFrom())){
                    content = name+":"+content;
                }
            }catch (Exception e){ }
        }

        String draft = checkDraft(userId);
        if(!TextUtils.isEmpty(draft)){
            content = "[草稿]" +draft;
            jsonObject.put("isRedMessage", "1");
        }
        return prefix+content;
    }

    private String checkDraft(String userId) {
        // Drafts are stored per conversation under the key "draft_" plus its id. An empty or
        // absent value yields "".
        String drafts = SharePreferenceUtil.getStringData(cordova.getActivity(),"draft_"+userId);
        return !TextUtils.isEmpty(drafts) ? drafts : "";
    }

    protected List<EMConversation> loadConversationList() {
        // get all conversations
        Map<String, EMConversation> conversations;
        try {
            conversations = EMClient.getInstance().chatManager().getAllConversations();
        } catch (NullPointerException e) {
            SharePreferenceUtil.getStringData(cordova.getActivity(), "easemobKey");
            conversations = EMClient.getInstance().chatManager().getAllConversations();
        }
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        /**
         * lastMsgTime will change if there is new message during sorting
         * so use synchronized to make sure timestamp of last message won't change.
         */
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Conversations with no loaded messages are skipped and never reach the chat list.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        try {
            // If sorting throws, the list keeps the map's iteration order.
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }

        return list;
    }
    /**
     * Sorts in descending time order. Timestamps 200 and 100 compare as 200 first, and equal times
     * return 0. equals is used because the keys are boxed Longs, where == would compare
     * references.
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    private void toChat(JSONObject args) throws JSONException{
        // Each field is read with HuanxinUtil.getJSON.
        String chatType = HuanxinUtil.get().getJSON(args, "chatType");
        String selfChatId = HuanxinUtil.get().getJSON(args, "from_user_id");
        String selfName = HuanxinUtil.get().getJSON(args, "from_username");
        String selfHead = HuanxinUtil.get().getJSON(args, "from_headportrait");
        String otherChatId = HuanxinUtil.get().getJSON(args, "to_user_id");
        String otherName = HuanxinUtil.get().getJSON(args, "to_username");
        String otherHead = HuanxinUtil.get().getJSON(args, "to_headportrait");
        String groupId = HuanxinUtil.get().getJSON(args, "chatId");
        // The group or peer id comes from "chatId" when present, otherwise from "to_chatId".
        if(TextUtils.isEmpty(groupId)){
            groupId = HuanxinUtil.get().getJSON(args, "to_chatId");
        }
        ChatParamBean chatParamBean = new ChatParamBean(selfChatId,selfName,selfHead,otherChatId,otherName,otherHead,groupId);
        Intent intent = new Intent(cordova.getActivity(), ChatActivity.class);
        // The type extra is 1 for "singleChat" and 2 for any other value, including a missing
        // chatType.
        intent.putExtra("type", "singleChat".equals(chatType) ? 1 : 2);
        intent.putExtra("bean", new Gson().toJson(chatParamBean));

        // This method runs on a pool thread, so the toast is posted to the UI thread. When
        // checkLogin fails, no chat screen opens.
        if (!HuanxinUtil.get().checkLogin()) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "网络出现问题，请尝试重新登录", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            cordova.getActivity().startActivity(intent);
        }
    }

    private void createGroup(JSONObject args) throws JSONException{
        String groupName = HuanxinUtil.get().getJSON(args, "groupName");
        EMGroupOptions option = new EMGroupOptions();
        // Groups are created with at most 200 users, a private style in which members can invite,
        // no initial members, and empty description and reason.
        option.maxUsers = 200;
        option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
        String[] members = {};
        try {
            // A synchronous SDK call on the pool thread. Failures are only printed, and neither
            // path sends a reply to the callback.
            EMClient.getInstance().groupManager().createGroup(groupName, "", members, "", option);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }

    private void imLogout(){
        try {
            // When connected, logout is asynchronous. Saved name and password are cleared and both
            // listeners removed only in onSuccess; onError leaves the listeners registered.
            if (EMClient.getInstance() != null && EMClient.getInstance().isConnected()) {
                LogToFile.e(TAG, "huanxin logout start");
                EMClient.getInstance().logout(true, new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        LogToFile.e(TAG, "huanxin logout onSuccess");
                        SharePreferenceUtil.setStringData(cordova.getActivity(), "name", "");
                        SharePreferenceUtil.setStringData(cordova.getActivity(), "password", "");
                        try {
                            EMClient.getInstance().chatManager().removeMessageListener(HuanXinPlugin.this);
                            EMClient.getInstance().removeConnectionListener(emConnectionListener);
                        }catch (Exception e){
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        LogToFile.e(TAG, "huanxin logout onError," + error);
                    }

                    @Override
                    public void onProgress(int progress, String status) {

                    }
                });
                // Returns so the direct listener removal below runs only when the client was not
                // connected.
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            // If the connection check throws, the method returns without removing listeners.
            return;
        }
        try {
            EMClient.getInstance().chatManager().removeMessageListener(HuanXinPlugin.this);
            EMClient.getInstance().removeConnectionListener(emConnectionListener);
        }catch (Exception e){
        }
    }

    private void addFriend(JSONObject args) throws JSONException{
        String toAddUsername =  HuanxinUtil.get().getJSON(args, "toAddUsername");
        String reason =  HuanxinUtil.get().getJSON(args, "reason");
        try {
            // Synchronous contact request; a HyphenateException is only printed.
            EMClient.getInstance().contactManager().addContact(toAddUsername, reason);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }


    private String stampToDate(String s){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The string must be decimal epoch milliseconds; otherwise the Long constructor throws
        // NumberFormatException. Formatting uses the device's default time zone.
        long lt = new Long(s);
        Date date = new Date(lt);
        return simpleDateFormat.format(date);
    }

    /**
     * Returns "" for null or empty input. The parse pattern ignores seconds, but the returned text
     * is cut from the original string, so seconds are kept.
     */
    public static String formatDateTime(String mateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if(mateTime == null || "".equals(mateTime)) return "";
        Date date = null;
        String timeString = null;

        try {
        //把String转为date类型
        date = simpleDateFormat.parse(mateTime);
    } catch (Exception e) {
        e.printStackTrace();
    }
        //获取今天的日期
        Calendar calendar = Calendar.getInstance();
        //得到今天0点的时间
        Calendar todayC = Calendar.getInstance();
        todayC.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        todayC.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        todayC.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        todayC.set(Calendar.HOUR_OF_DAY, 0);
        todayC.set(Calendar.MINUTE, 0);
        todayC.set(Calendar.SECOND, 0);
        //得到昨天0点的时间
        Calendar yesterdayBeforeC = Calendar.getInstance();
        yesterdayBeforeC.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        yesterdayBeforeC.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        // Day-of-month minus one relies on Calendar's lenient mode. On the 1st, day 0 rolls back
        // to the last day of the previous month.
        yesterdayBeforeC.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)-1);
        yesterdayBeforeC.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayBeforeC.set(Calendar.MINUTE, 0);
        yesterdayBeforeC.set(Calendar.SECOND, 0);
        //设置为待格式化的时间
        calendar.setTime(date);

        //显示规则依次是：今天显示时间 > 昨天显示“昨天”加时间 > 其余显示月日和时间
        if (calendar.after(todayC)) {
            timeString = mateTime.split(" ")[1];
        } else if (calendar.before(todayC) && calendar.after(yesterdayBeforeC)) {
            //返回带上时分的昨天时间
            timeString = "昨天 " + mateTime.split(" ")[1];
        }else {
            // Drops everything up to and including the first "-", which removes the year.
            timeString = mateTime.substring(mateTime.indexOf("-")+1,mateTime.length());
        }

        return timeString;
    }
    private boolean checkAtMessage(String userId) {
        // True only when this group id is in EaseAtMessageHelper's set of groups with unread
        // mentions; a null set counts as false.
        Set<String> atMeMessage = EaseAtMessageHelper.get(cordova.getActivity()).getAtMeGroups();
        if (atMeMessage != null) {
            return atMeMessage.contains(userId);
        }
        return false;
    }
    @Override
    public void onMessageReceived(List<EMMessage> list) {
        LogToFile.e(TAG, "onMessageReceived start");
        // The EventBus refresh is for native screens that subscribe to it, and the "11" result
        // below is for the web side.
        EventBus.getDefault().post(new EventBusReAdd("refresh",null,null));
        LogToFile.e(TAG, "mCallbackContext为空="+(mCallbackContext == null));
        if(mCallbackContext != null){
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }
        // Reads the NativeStorage preference-file name from Cordova's config, falling back to
        // "NativeStorage", and hands it to the notification sound helper.
        String nameLocal = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");
        if(list != null && list.size()>0) {
            // Records @-mentions before the next getChatList, so the "[有人@我]" prefix can appear in
            // that refresh.
            EaseAtMessageHelper.get(cordova.getActivity()).parseMessages(cordova.getActivity(),list);
            LogToFile.e(TAG, "onMessageReceived" + list.toString());
            HuanxinUtil.get().messagePromptingSound(cordova.getActivity(),nameLocal);
        }
    }

    /**
     * A single listener object is kept so imLogout can remove the same instance that login
     * registered.
     */
    MyConnectionListener emConnectionListener = new MyConnectionListener();
    private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            LogToFile.e(TAG, "huanxin onConnected");
            // A successful (re)connection dismisses any progress indicator left by HuanxinUtil.
            HuanxinUtil.get().dismissProgress();
        }

        @Override
        public void onDisconnected(final int error) {
            // Toasts and dialogs must be created on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 207: user removed, 206: logged in on another device
                    if (error == EMError.USER_REMOVED) {
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError.USER_REMOVED");
                        showNativeAlert(cordova.getActivity(),"您的IM聊天权限已被管理员关闭，请退出后重新登录");
                    } else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError.USER_LOGIN_ANOTHER_DEVICE");
                        Toast.makeText(cordova.getActivity(), "该帐号在其他设备登录", Toast.LENGTH_LONG).show();
                        showNativeAlert(cordova.getActivity(),"您的账号已在其他手机登录，如非本人操作请尽快重新登录后修改密码");
                    } else if(error == 300 || error == 303){
                        // no prompt for these server errors
                    }
                    else {
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError:" + error);
                        // For any other code the user sees a toast only when the device has no
                        // network.
                        if (!NetUtils.hasNetwork(cordova.getActivity()))
                            Toast.makeText(cordova.getActivity(), "网络不好，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                }

            });
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {
        // An invitation to a video chat opens the ringing screen; in a single chat the caller is the "to" side
        for (EMMessage message : list) {
            // Only command messages whose "key" attribute is "join_meeting" are handled; others
            // are skipped.
            if (!"join_meeting".equals(message.getStringAttribute("key", ""))) continue;
            boolean isSingle = "singleChat".equals(message.getStringAttribute("chatType", ""));
            ChatParamBean caller = new ChatParamBean(message.getStringAttribute("from_user_id", ""), message.getStringAttribute("from_username", ""),
                    message.getStringAttribute("from_headportrait", ""), message.getStringAttribute("to_user_id", ""),
                    message.getStringAttribute("to_username", ""), message.getStringAttribute("to_headportrait", ""), message.getStringAttribute("to_chatId", ""));
            // The message's from_* fields describe the sender. For a single chat, swapping them
            // puts the receiving user on the from side and the caller on the to side; group
            // invitations keep the message's order.
            ChatParamBean bean = isSingle ? new ChatParamBean(caller.getTo_user_id(), caller.getTo_username(), caller.getTo_headportrait(),
                    caller.getFrom_user_id(), caller.getFrom_username(), caller.getFrom_headportrait(), caller.getChatId()) : caller;
            // Each matching message opens its own VideoChatActivity as a non-creator, passing the
            // conference id, password, chat kind and serialized participants.
            cordova.getActivity().startActivity(new Intent(cordova.getActivity(), VideoChatActivity.class)
                    .putExtra(Constant.EXTRA_CONFERENCE_IS_CREATOR, false)
                    .putExtra(Constant.EXTRA_CONFERENCE_ID, message.getStringAttribute("conId", ""))
                    .putExtra(Constant.EXTRA_CONFERENCE_PASS, message.getStringAttribute("password", ""))
                    .putExtra("isSingle", isSingle)
                    .putExtra("bean", new Gson().toJson(bean)));
        }
    }

    @Override
    public void onMessageRead(List<EMMessage> list) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {
        // Only logs delivery receipts; no state changes.
        Log.e(TAG, "onMessageDelivered" + list.toString());
    }

    public void checkRecall(EMMessage message) {
        // A recall notice is a message whose digest is "REVOKE_FLAG" and whose msgId attribute
        // names the recalled message.
        if (EaseCommonUtils.getMessageDigest(message,cordova.getActivity()).equals("REVOKE_FLAG")) {
            try {
                String msgId = message.getStringAttribute("msgId");
                EMMessage pairMessage = null;
                EMConversation conversation;
                // The notice belongs to the conversation keyed by its recipient for group chats or
                // for the user's own sends, and by its sender otherwise.
                if(message.getChatType() == EMMessage.ChatType.GroupChat ||  EMClient.getInstance().getCurrentUser().equals(message.getFrom())){
                    conversation = EMClient.getInstance().chatManager().getConversation(message.getTo());
                }else{
                    conversation = EMClient.getInstance().chatManager().getConversation(message.getFrom());
                }
                pairMessage = conversation.getMessage(msgId, true);
                // The notice takes the original's timestamp so its place in the history is
                // unchanged. It is marked read, the original is removed, and the notice is stored
                // in its place. If the original is not found, nothing changes.
                if (pairMessage != null) {
                    message.setMsgTime(pairMessage.getMsgTime());
                    conversation.markMessageAsRead(message.getMsgId());
                    conversation.removeMessage(msgId);
                    conversation.updateMessage(message);
                }

            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onMessageChanged(EMMessage emMessage, Object change) {
    }

    @Override
    public void onMessageRecalled(List<EMMessage> list) {
        // Only logs; recall handling happens through checkRecall when the chat list is built.
        Log.e(TAG, "onMessageRecalled" + list.toString());
    }

    private void showNativeAlert(final Context context,final String msg){
        // The dialog uses the passed context, but it is always posted on the Cordova activity's UI
        // thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.e(TAG, "showNativeAlert");
                HuanxinUtil.get().dismissProgress();
                // Dismissing the dialog with its button is what completes the pending loginState
                // callback through toLogin.
                HuanxinUtil.get().showLoginState(context,msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.e(TAG, "onclick dialog");
                        HuanxinUtil.get().dismissDialog();
                        toLogin();
                    }
                });
            }
        });
    }

    private void loginState(CallbackContext callbackContext){
        LOG.e(TAG, "bing loginstate");
        // Only stores the callback; nothing is sent until toLogin, so the web call stays pending
        // until then.
        this.mLoginCallbackContext = callbackContext;
    }
    private void toLogin(){
        try {
            LOG.e(TAG, "to login");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
            // keepCallback(false) ends the web callback after this single result.
            pluginResult.setKeepCallback(false);
            LOG.e(TAG, "mLoginCallbackContext = "+mLoginCallbackContext);
            // If loginState was never called, this throws. The exception is printed and the
            // EventBusClose post below is skipped.
            mLoginCallbackContext.sendPluginResult(pluginResult);
            EventBus.getDefault().post(new EventBusClose());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
