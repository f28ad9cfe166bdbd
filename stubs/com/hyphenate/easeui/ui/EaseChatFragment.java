package com.hyphenate.easeui.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovan.icmp.demo.activity.EaseInterface;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chat UI kit's (not served) conversation fragment (arguments "chatType" 1 single or
 * 2 group, "userId" the conversation id, "title"): a title bar whose right image enters the details,
 * the conversation's messages (custom rows from the helper's provider, else name and text), an input
 * with a send button and an extend menu of the items its host registers. Each event goes to the
 * helper (a bubble tap it does not intercept opens a file's or a picture's screen); every outgoing message gets
 * its attributes from the helper before it is sent. Showing a group's conversation clears its @ mark.
 */
public class EaseChatFragment extends Fragment implements EMMessageListener {

    /** A push notice the app sends along with a message: title, content, badge and custom fields. */
    public static class PushMessage {
        private String title;
        private String content;
        private int badgeNumber;
        private Map<String, Object> customs;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getBadgeNumber() {
            return badgeNumber;
        }

        public void setBadgeNumber(int badgeNumber) {
            this.badgeNumber = badgeNumber;
        }

        public Map<String, Object> getCustoms() {
            return customs;
        }

        public void setCustoms(Map<String, Object> customs) {
            this.customs = customs;
        }
    }

    protected EaseInterface.EaseChatFragmentHelper chatFragmentHelper;
    protected int chatType;
    protected String toChatUsername;
    protected EMConversation conversation;
    protected EaseTitleBar titleBar;
    protected ListView listView;
    protected EditText inputView;
    private LinearLayout extendMenu;
    private EaseCustomChatRowProvider provider;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private final MessageAdapter adapter = new MessageAdapter();

    public void setChatFragmentHelper(EaseInterface.EaseChatFragmentHelper helper) {
        this.chatFragmentHelper = helper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        chatType = args.getInt("chatType", 1);
        toChatUsername = args.getString("userId");
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF2F2F2);
        titleBar = new EaseTitleBar(getActivity());
        titleBar.setId(id("title_bar"));
        titleBar.setBackgroundColor(Color.WHITE);
        titleBar.setTitle(args.getString("title"));
        titleBar.setRightImageResource(android.R.drawable.ic_menu_info_details);
        titleBar.getRightLayout().setId(id("right_layout"));
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This stub opens the details for every chat type; for a single chat the kit's
                // fragment empties the history instead, and only a group goes to the details.
                chatFragmentHelper.onEnterToChatDetails();
            }
        });
        root.addView(titleBar, new LinearLayout.LayoutParams(-1, dp(48)));
        listView = new ListView(getActivity());
        listView.setId(id("list"));
        listView.setDivider(null);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));
        // The menu starts empty, so only the entries the host registers appear here; the kit's
        // fragment also adds its own camera, picture and location entries.
        extendMenu = new LinearLayout(getActivity());
        extendMenu.setVisibility(View.GONE);
        LinearLayout inputBar = new LinearLayout(getActivity());
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setBackgroundColor(Color.WHITE);
        Button more = new Button(getActivity());
        more.setId(id("btn_more"));
        more.setText("+");
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extendMenu.setVisibility(extendMenu.getVisibility() == View.VISIBLE || extendMenu.getChildCount() == 0
                        ? View.GONE : View.VISIBLE);
            }
        });
        inputBar.addView(more, new LinearLayout.LayoutParams(dp(48), -2));
        inputView = new EditText(getActivity());
        inputView.setId(id("et_sendmessage"));
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, -2, 1));
        Button send = new Button(getActivity());
        send.setId(id("btn_send"));
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString();
                if (TextUtils.isEmpty(text.trim())) return;
                inputView.setText("");
                // The text is sent as plain text: unlike the kit's fragment, this stub adds no
                // @-mention attribute when the text names group members.
                sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
            }
        });
        inputBar.addView(send);
        root.addView(inputBar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(extendMenu, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any chatType other than 2 opens a single-chat conversation here, so a chat room (type 3
        // in the kit's constants) is handled as a single chat; the kit's fragment opens a ChatRoom
        // conversation and sends with that chat type.
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                chatType == 2 ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
        provider = chatFragmentHelper.onSetCustomChatRowProvider();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    /** An extend menu entry: a tap hands itemId to the helper's onExtendMenuItemClick. */
    public void registerExtendMenuItem(String name, int drawableRes, final int itemId) {
        TextView item = new TextView(getActivity());
        item.setId(itemId); // calls: the entry is found by its id
        item.setText(name);
        item.setGravity(Gravity.CENTER);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        item.setPadding(dp(16), dp(12), dp(16), dp(12));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragmentHelper.onExtendMenuItemClick(itemId, v);
            }
        });
        extendMenu.addView(item);
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    public EditText getInputView() {
        return inputView;
    }

    /** Sends a message into this conversation, with the helper's attributes. */
    public void sendMessage(EMMessage message) {
        if (chatType == 2) message.setChatType(EMMessage.ChatType.GroupChat);
        chatFragmentHelper.onSetMessageAttributes(message);
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                refreshOnUiThread();
            }

            @Override
            public void onError(int code, String error) {
                refreshOnUiThread();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    /** Reloads the conversation's messages (all read now) and shows the newest. */
    public void refresh() {
        if (conversation == null) return;
        conversation.markAllMessagesAsRead();
        if (chatType == 2) EaseAtMessageHelper.get(getActivity()).removeAtMeGroup(toChatUsername);
        messages.clear();
        // The list holds only what the conversation has in memory; the kit's fragment also loads
        // older pages from the database, both at start and when the list is pulled down.
        messages.addAll(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    /** Scrolls the list to the message with that id. */
    public void selectMessage(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) listView.setSelection(i);
        }
    }

    private void refreshOnUiThread() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) refresh();
            }
        });
    }

    @Override
    public void onMessageReceived(List<EMMessage> list) {
        for (EMMessage m : list) {
            String id = m.getChatType() == EMMessage.ChatType.Chat ? m.getFrom() : m.getTo();
            if (id.equals(toChatUsername)) {
                refreshOnUiThread();
                return;
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {
    }

    /**
     * Here read, delivery, recall and change events leave the list as it is, while the kit's
     * fragment refreshes the list for each of them.
     */
    @Override
    public void onMessageRead(List<EMMessage> list) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {
    }

    @Override
    public void onMessageRecalled(List<EMMessage> list) {
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
    }

    /** The app's view id of that name (its ids resource). */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", getActivity().getPackageName());
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1 + (provider == null ? 0 : provider.getCustomChatRowTypeCount());
        }

        @Override
        public int getItemViewType(int position) {
            return provider == null ? 0 : provider.getCustomChatRowType(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EMMessage message = getItem(position);
            if (getItemViewType(position) > 0) {
                EaseChatRow row = provider.getCustomChatRow(message, position, this);
                if (row != null) {
                    row.setUpView(message, position);
                    return row;
                }
            }
            boolean send = message.direct() == EMMessage.Direct.SEND;
            LinearLayout row = new LinearLayout(getActivity());
            row.setPadding(dp(10), dp(6), dp(10), dp(6));
            row.setGravity(send ? Gravity.END : Gravity.START);
            EaseImageView avatar = new EaseImageView(getActivity());
            avatar.setId(id("iv_userhead"));
            avatar.setImageResource(android.R.drawable.ic_menu_myplaces);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatFragmentHelper.onAvatarClick(message.getFrom());
                }
            });
            avatar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    chatFragmentHelper.onAvatarLongClick(message.getFrom());
                    return true;
                }
            });
            LinearLayout bubble = new LinearLayout(getActivity());
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(8), dp(4), dp(8), dp(4));
            TextView name = new TextView(getActivity());
            name.setId(id("tv_userid"));
            name.setTextSize(12);
            name.setText(message.getStringAttribute("from_username", message.getFrom()));
            TextView content = new TextView(getActivity());
            content.setId(id("tv_chatcontent"));
            content.setTextColor(Color.BLACK);
            content.setBackgroundColor(send ? 0xFFA8E08A : Color.WHITE);
            content.setPadding(dp(8), dp(6), dp(8), dp(6));
            // A picture shows here as text with its file name instead of a thumbnail; voice and
            // video bodies are file bodies, so they read as [文件], and a location body leaves the
            // text empty.
            if (message.getBody() instanceof EMTextMessageBody) {
                content.setText(((EMTextMessageBody) message.getBody()).getMessage());
            } else if (message.getBody() instanceof EMFileMessageBody) {
                content.setText((message.getType() == EMMessage.Type.IMAGE ? "[图片] " : "[文件] ")
                        + ((EMFileMessageBody) message.getBody()).getFileName());
            }
            if (message.status() == EMMessage.Status.FAIL) content.append(" (发送失败)");
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatFragmentHelper.onMessageBubbleClick(message)) return;
                    // not intercepted: a file opens its download screen, a picture the big image screen
                    if (message.getType() == EMMessage.Type.FILE) {
                        startActivity(new Intent(getActivity(), EaseShowNormalFileActivity.class).putExtra("msg", message));
                    } else if (message.getType() == EMMessage.Type.IMAGE) {
                        startActivity(new Intent(getActivity(), EaseShowBigImageActivity.class).putExtra("messageId", message.getMsgId())
                                .putExtra("localUrl", ((EMFileMessageBody) message.getBody()).getLocalUrl()));
                    }
                }
            });
            content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    chatFragmentHelper.onMessageBubbleLongClick(message);
                    return true;
                }
            });
            bubble.addView(name);
            bubble.addView(content);
            int size = dp(40);
            if (send) {
                row.addView(bubble);
                row.addView(avatar, new LinearLayout.LayoutParams(size, size));
            } else {
                row.addView(avatar, new LinearLayout.LayoutParams(size, size));
                row.addView(bubble);
            }
            return row;
        }
    }
}
