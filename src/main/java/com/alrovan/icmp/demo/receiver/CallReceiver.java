/*
 * Handles incoming-call broadcasts: for calls whose type is not "video" it reads caller and callee
 * details from the current call session's extension JSON, then rejects the call if a video chat
 * screen is running or opens the voice call screen with those details.
 */
package com.alrovan.icmp.demo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.activity.VideoChatActivity;
import com.alrovan.icmp.demo.activity.VoiceCallActivity;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast that arrives while the client is disconnected is ignored entirely, not even
        // logged.
        if (!EMClient.getInstance().isConnected()) {
            return;
        }
        String from = intent.getStringExtra("from");

        String type = intent.getStringExtra("type");

        String fromUserId =null;
        String fromUsername =null;
        String fromHeadPortrait =null;
        String toUserId =null;
        String toUsername =null;
        String toHeadPortrait =null;
        String chatId =null;
        // Video calls skip all handling here and only reach the log line below.
        if(!"video".equals(type)){

            // A missing extension or key ends parsing at that point, leaving that field and all
            // later ones null; the bean is still built from them.
            try {
                String inviteMsgContent = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
                JSONObject inJson = new JSONObject(inviteMsgContent);
                fromUserId = inJson.getString("from_user_id");
                fromUsername = inJson.getString("from_username");
                fromHeadPortrait = inJson.getString("from_headportrait");
                toUserId = inJson.getString("to_user_id");
                toUsername = inJson.getString("to_username");
                toHeadPortrait = inJson.getString("to_headportrait");
                chatId = HuanxinUtil.get().getJSON(inJson,"from_chatId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rejecting here keeps a second call from opening while a video chat is active, and
            // the rejection is saved as a call record labelled with the "Refused" string resource.
            boolean isInCalling = HuanxinUtil.get().isClsRunning(VideoChatActivity.class.getName(), context);
            if (isInCalling) {
                try {
                    EMClient.getInstance().callManager().rejectCall();
                    HuanxinUtil.get().saveCallRecord(context, context.getResources().getString(HuanxinUtil.get().getStringId(context,"Refused")),new ChatParamBean(fromUserId,fromUsername,fromHeadPortrait,toUserId,toUsername,toHeadPortrait,chatId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // NEW_TASK is required because a receiver's context is not an Activity.
            context.startActivity(new Intent(context, VoiceCallActivity.class).
                    putExtra("username", from)
                    .putExtra("isComingCall", true)
                    .putExtra("bean",new ChatParamBean(fromUserId,fromUsername,fromHeadPortrait,toUserId,toUsername,toHeadPortrait,chatId))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        EMLog.d("CallReceiver", "app received a incoming call");


    }
}
