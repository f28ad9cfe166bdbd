/*
 * Builds the chat screen in code: a FrameLayout with a generated id hosts the chat fragment, which
 * gets the chat type, the other side's id and the title as arguments. Once the fragment's views
 * exist (onPostCreate), the screen adds the video item, restores the draft, watches for "@" in
 * groups and forwards any pending message. The fragment calls back through the helper interface,
 * and onSetMessageAttributes stamps the bean's people on each outgoing message and uses up the
 * mention state gathered from picker results. Drafts are kept per peer under "draft_" plus the
 * peer's id.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.CustomChatRowProvider;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import org.json.JSONArray;

/**
 * The conversation screen, opened with extras type (1 single, 2 group) and bean (ChatParamBean as JSON),
 * optionally forward_msg_id (that message is forwarded here on opening). It hosts the UI kit's chat
 * fragment and answers its events.
 */
public class ChatActivity extends BaseActivity implements EaseInterface.EaseChatFragmentHelper {
    /** The open chat screen, finished by the group screens and the contacts picker. */
    public static ChatActivity activityInstance;

    /**
     * These request codes tell the details result apart from the @-contact picker result in
     * onActivityResult.
     */
    private static final int REQUEST_DETAILS = 410, REQUEST_AT = 411;
    /**
     * Defaults to 1 when the extra is missing; it decides whether the @ watcher is added, which
     * details screen opens and what a details result does.
     */
    private int type;
    private ChatParamBean bean;
    /**
     * The peer's chat id (the bean's to_user_id), which also serves as the key for the
     * conversation, the draft and forwarded copies.
     */
    private String toChatUsername;
    private EaseChatFragment chatFragment;
    /** The @-mentions of the text being written: user names, or everyone. */
    private final JSONArray atList = new JSONArray();
    /**
     * Set when the picker returns everyone, and cleared together with atList once a message's
     * attributes are set.
     */
    private boolean atAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the bean check, and onDestroy clears it only while it still points to
        // this screen.
        activityInstance = this;
        type = getIntent().getIntExtra("type", 1);
        // Gson returns null for a missing extra, so a screen opened without a bean closes here
        // before any fragment is made.
        bean = new Gson().fromJson(getIntent().getStringExtra("bean"), ChatParamBean.class);
        if (bean == null) {
            finish();
            return;
        }
        toChatUsername = bean.getTo_user_id();
        FrameLayout container = new FrameLayout(this);
        // The generated id gives the fragment transaction a container to add into without needing
        // a layout file.
        container.setId(View.generateViewId());
        setContentView(container);
        chatFragment = new EaseChatFragment();
        Bundle args = new Bundle();
        // The chat type is passed on as the same 1 or 2 value received in the type extra.
        args.putInt("chatType", type);
        args.putString("userId", toChatUsername);
        args.putString("title", bean.getTo_username());
        chatFragment.setArguments(args);
        chatFragment.setChatFragmentHelper(this);
        getFragmentManager().beginTransaction().add(container.getId(), chatFragment).commit();
    }

    /** The fragment's views exist from here on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that finished for lack of a bean never made a fragment, so there is nothing to
        // set up.
        if (chatFragment == null) return;
        // The video chat in the extend menu
        chatFragment.registerExtendMenuItem("视频通话", 0, getId("extend_item_video"));
        // Restores the draft that onPause saved for this peer.
        chatFragment.getInputView().setText(SharePreferenceUtil.getStringData(this, "draft_" + toChatUsername));
        if (type == 2) {
            chatFragment.getInputView().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing "@" in a group picks whom to remind.
                    if (count == 1 && s.charAt(start) == '@') {
                        // Only a single inserted character counts (count == 1), so pasting text
                        // that contains '@' does not open the picker; the choice comes back as
                        // REQUEST_AT.
                        startActivityForResult(new Intent(ChatActivity.this, SelectContactsActivity.class)
                                .putExtra("type", 1).putExtra("groupId", bean.getChatId()), REQUEST_AT);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // Forwarding waits until here because the fragment has to be in place before it can send.
        String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
        if (forwardMsgId != null) forwardMessage(forwardMsgId);
    }

    /** Sends a copy of the message into this conversation. */
    private void forwardMessage(String msgId) {
        // The original is looked up by id in the local store, and an unknown id forwards nothing.
        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
        if (message == null) return;
        EMMessage copy;
        if (message.getType() == EMMessage.Type.TXT) {
            // Text is re-sent as new text to this peer, while images and files are rebuilt from
            // their local path.
            copy = EMMessage.createTxtSendMessage(((EMTextMessageBody) message.getBody()).getMessage(), toChatUsername);
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            copy = EMMessage.createImageSendMessage(((EMFileMessageBody) message.getBody()).getLocalUrl(), true, toChatUsername);
        } else if (message.getType() == EMMessage.Type.FILE) {
            copy = EMMessage.createFileSendMessage(((EMFileMessageBody) message.getBody()).getLocalUrl(), toChatUsername);
        } else {
            // Any other message type is dropped without notice.
            return;
        }
        // For images and files, the copy keeps the original's remote URL as well as its local
        // path.
        if (copy.getBody() instanceof EMFileMessageBody) {
            ((EMFileMessageBody) copy.getBody()).setRemoteUrl(((EMFileMessageBody) message.getBody()).getRemoteUrl());
        }
        // The copy is sent through the fragment, the same way as a message typed on this screen.
        chatFragment.sendMessage(copy);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Text left unsent is the conversation's draft (the chat list shows it).
        if (chatFragment != null) {
            // An empty input is saved too, which replaces the earlier draft.
            SharePreferenceUtil.setStringData(this, "draft_" + toChatUsername, chatFragment.getInputView().getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer chat screen may already have replaced the static, so only this screen's own
        // reference is cleared.
        if (activityInstance == this) activityInstance = null;
    }

    /**
     * Runs on the main thread when an EventBusReAdd arrives; refreshChats in HuanxinUtil posts
     * exactly this "refresh" state after saving a call record or a notice.
     */
    public void onEventMainThread(EventBusReAdd event) {
        if ("refresh".equals(event.getState())) chatFragment.refresh();
    }

    /**
     * Keeps the bean's to_username in step with the title when a group's name changes, so later
     * messages carry the new name.
     */
    public void onEventMainThread(EventBusGroupName event) {
        bean.setTo_username(event.getValue());
        chatFragment.setTitle(event.getValue());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or details screen changes nothing.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_AT) {
            // The picker marks "everyone" with @flag set to atall; otherwise it returns one user's
            // id and display name.
            if ("atall".equals(data.getStringExtra("@flag"))) {
                atAll = true;
                chatFragment.getInputView().append(getString(getStringId("all_members")) + " ");
            } else {
                // The id goes into the mention list and the name into the text, followed by a
                // space so typing continues after it.
                atList.put(data.getStringExtra("userId"));
                chatFragment.getInputView().append(data.getStringExtra("name") + " ");
            }
        } else if (requestCode == REQUEST_DETAILS) {
            // The list reloads before the found message is selected, so that the message is
            // present in it.
            if (data != null && data.getStringExtra("msgId") != null) {
                // A message found by the search (ChatDetailsActivity marks it with search_flag).
                chatFragment.refresh();
                chatFragment.selectMessage(data.getStringExtra("msgId"));
            } else if (type == 1) {
                // The contact was deleted (and the history with it).
                finish();
            } else {
                // The group details may have cleared the history.
                chatFragment.refresh();
            }
        }
    }

    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {
        // This user creates the conference (with a password of its own) and invites the chat's other side or group members
        if (itemId == getId("extend_item_video")) {
            // nextInt(900000) gives 0..899999, so the password always runs from 100000 to 999999
            // and always has six digits.
            startActivity(new Intent(this, VideoChatActivity.class)
                    .putExtra(Constant.EXTRA_CONFERENCE_IS_CREATOR, true)
                    .putExtra(Constant.EXTRA_CONFERENCE_PASS, String.valueOf(100000 + new java.util.Random().nextInt(900000)))
                    .putExtra("isSingle", type == 1)
                    .putExtra("bean", new Gson().toJson(bean)));
            // Returning true tells the fragment that the click was handled.
            return true;
        }
        return false;
    }

    @Override
    public void onSetMessageAttributes(EMMessage message) {
        // Every outgoing message carries both sides' ids, names and avatars; onAvatarClick later
        // reads from_chatId back from received messages.
        attribute(message, "from_user_id", bean.getFrom_user_id());
        attribute(message, "from_username", bean.getFrom_username());
        attribute(message, "from_headportrait", bean.getFrom_headportrait());
        attribute(message, "to_user_id", bean.getTo_user_id());
        attribute(message, "to_username", bean.getTo_username());
        attribute(message, "to_headportrait", bean.getTo_headportrait());
        // The sender's own chat id comes from the stored "chatId" preference, and the peer's comes
        // from the bean.
        attribute(message, "from_chatId", SharePreferenceUtil.getStringData(this, "chatId"));
        attribute(message, "to_chatId", bean.getChatId());
        // A mention of everyone takes precedence over a list of names, and with neither no mention
        // attribute is set.
        if (atAll) {
            message.setAttribute(EaseConstant.MESSAGE_ATTR_AT_MSG, EaseConstant.MESSAGE_ATTR_VALUE_AT_MSG_ALL);
        } else if (atList.length() > 0) {
            message.setAttribute(EaseConstant.MESSAGE_ATTR_AT_MSG, atList.toString());
        }
        // Both are reset after every message, so mentions gathered for one message never carry
        // over; JSONArray has no clear method, hence the remove loop that follows.
        atAll = false;
        while (atList.length() > 0) atList.remove(0);
    }

    private void attribute(EMMessage message, String key, String value) {
        // A null value is stored as "", so every attribute is always set.
        message.setAttribute(key, value == null ? "" : value);
    }

    @Override
    public boolean onMessageBubbleClick(EMMessage message) {
        // Returning false leaves the click to the fragment's own handling.
        return false;
    }

    /** A long press forwards the message: the picker chooses a person (or a group). */
    @Override
    public void onMessageBubbleLongClick(EMMessage message) {
        // Only this user's id, name and avatar go along, with the to side left null;
        // forward_msg_id is the extra a ChatActivity reads in onPostCreate to forward on opening.
        startActivity(new Intent(this, SelectContactsActivity.class).putExtra("type", 4).putExtra("isSingle", true)
                .putExtra("forward_msg_id", message.getMsgId()).putExtra("bean", new ChatParamBean(bean.getFrom_user_id(),
                        bean.getFrom_username(), bean.getFrom_headportrait(), null, null, null, null)));
    }

    /** The user's profile, by the user id their messages carry (mine is the one saved at login). */
    @Override
    public void onAvatarClick(String userName) {
        // This stays null when no message from that user carries a from_chatId.
        String userId = null;
        if (userName.equals(EMClient.getInstance().getCurrentUser())) {
            userId = SharePreferenceUtil.getStringData(this, "chatId");
        } else {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
            // Scans the whole conversation; since each match passes the current userId as the
            // default, the last message with a from_chatId wins and messages without one keep the
            // earlier value.
            for (EMMessage m : conversation.getAllMessages()) {
                if (userName.equals(m.getFrom())) userId = m.getStringAttribute("from_chatId", userId);
            }
        }
        // huanxinId is the chat-service user name whose avatar was clicked.
        startActivity(new Intent(this, UserInfoActivity.class).putExtra("to_user_id", userId).putExtra("huanxinId", userName));
    }

    @Override
    public void onAvatarLongClick(String username) {
    }

    @Override
    public void onEnterToChatDetails() {
        // Single chats open ChatDetailsActivity and groups open the group details by class name;
        // both report back as REQUEST_DETAILS.
        if (type == 1) {
            startActivityForResult(new Intent(this, ChatDetailsActivity.class).putExtra("type", type).putExtra("bean", bean),
                    REQUEST_DETAILS);
        } else {
            startActivityForResult(new Intent().setClassName(this, "com.alrovan.icmp.demo.activity.GroupDetailsActivity")
                    .putExtra("groupId", bean.getChatId()).putExtra("huanxinId", toChatUsername)
                    .putExtra("groupName", bean.getTo_username()), REQUEST_DETAILS);
        }
    }

    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        // Returns a new provider, built on this activity, on every call.
        return new CustomChatRowProvider(this);
    }
}
