/*
 * Chat row that renders a message as plain text taken from its "cmd_text" string attribute. The
 * row layout and the text view are resolved by name through HuanxinUtil. onSetUpView relies on
 * content having been assigned in onFindViewById.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.exceptions.HyphenateException;

public class CustomChatRow extends EaseChatRow {

  private TextView content;

  public CustomChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
    super(context, message, position, adapter);
  }

  @Override
  protected void onInflateView() {
    inflater.inflate(HuanxinUtil.get().getLayoutId(context, "ease_row_custom_message"), this);
  }

  @Override
  protected void onFindViewById() {
    content = ((TextView) findViewById(HuanxinUtil.get().getId(context, "content")));
  }

  @Override
  protected void onUpdateView() {

  }

  @Override
  protected void onBubbleClick() {

  }

  @Override
  protected void onSetUpView() {
    try {
      content.setText(message.getStringAttribute("cmd_text"));
    } catch (HyphenateException e) {
      e.printStackTrace();
    }
  }

}
