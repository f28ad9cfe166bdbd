/*
 * Tells the chat list about one extra row type and builds a CustomChatRow for messages carrying a
 * non-empty "cmd_text" attribute. CMD messages report type 1; everything else reports 0.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.exceptions.HyphenateException;

public class CustomChatRowProvider implements EaseCustomChatRowProvider {
    /**
     * Kept to pass into each CustomChatRow it builds.
     */
    Context context;

    public CustomChatRowProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getCustomChatRowTypeCount() {
        //number of custom chat row types
        return 1;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {
        if(message.getType() == EMMessage.Type.CMD){
            //CMD messages use the custom row type
            return 1;
        }
        return 0;
    }

    @Override
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
        // Any message without a non-empty "cmd_text", including one whose lookup throws, gets null
        // back, whatever its message type.
        try {
            if (!TextUtils.isEmpty(message.getStringAttribute("cmd_text"))) {
                return new CustomChatRow(context, message, position, adapter);
            }
        } catch (HyphenateException e) {
            return null;
        }
        return null;
    }
}
