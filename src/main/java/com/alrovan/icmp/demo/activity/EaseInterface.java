package com.alrovan.icmp.demo.activity;

import android.view.View;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

/**
 * Holds the callback contract a chat screen uses to hand menu, message and avatar events to its
 * host.
 */
public class EaseInterface {
    /**
     * Boolean methods return whether the implementer handled the event; the row provider call
     * supplies custom message rows.
     */
    public interface  EaseChatFragmentHelper {
        /**
         * 拦截自定义菜单项点击
         * @param itemId
         * @param view
         */
        boolean onExtendMenuItemClick(int itemId, View view);
        /**
         * 设置扩展属性
         */
        void onSetMessageAttributes(EMMessage message);

        /**
         * 单击消息Item
         * @param message
         * @return 是否拦截
         */
        boolean onMessageBubbleClick(EMMessage message);

        /**
         * 长按消息Item
         * @param message
         */
        void onMessageBubbleLongClick(EMMessage message);

        /**
         * 头像单击回调
         * @param userName
         */
        void onAvatarClick(String userName);

        /**
         * 长按头像回调
         * @param username
         */
        void onAvatarLongClick(String username);

        /**
         * 进入聊天详情
         */
        void onEnterToChatDetails();

        /**
         * 设置消息模板
         */
        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }
}
