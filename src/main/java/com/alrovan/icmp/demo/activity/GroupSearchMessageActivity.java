/*
 * Keeps two lists in step: found holds the matching messages and the adapter holds their display
 * rows, so a tapped position indexes both. search rebuilds both from scratch on every editor
 * action by scanning the conversation's messages for a plain substring match.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Searches the text messages of one conversation (extra groupId, its id) for a keyword; a tap on a
 * result returns RESULT_OK with the message's id as msgId.
 */
public class GroupSearchMessageActivity extends BaseActivity {
    private EditText et_search;
    private TextView tv_no_result;
    /**
     * Has the same order and length as the adapter's rows, which onItemClick relies on.
     */
    private final List<EMMessage> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_group_search_message"));
        et_search = (EditText) findViewById(getId("et_search"));
        tv_no_result = (TextView) findViewById(getId("tv_no_result"));
        ListView list = (ListView) findViewById(getId("list"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the id is returned; the caller does the reloading and selecting.
                setResult(RESULT_OK, new Intent().putExtra("msgId", found.get(position).getMsgId()));
                finish();
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action, including the keyboard's search or enter key, runs the
                // search, and returning true marks the action as handled.
                search(v);
                return true;
            }
        });
    }

    /**
     * Takes a View so that it has the signature a layout onClick attribute needs.
     */
    public void search(View view) {
        hideSoftKeyboard();
        String keyword = et_search.getText().toString().trim();
        // Both lists are cleared together before refilling, which keeps the positions aligned.
        found.clear();
        adapter.clear();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(getIntent().getStringExtra("groupId"));
        // An empty keyword or an unknown conversation leaves both lists empty, so the no-result
        // text shows.
        if (!TextUtils.isEmpty(keyword) && conversation != null) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            for (EMMessage m : conversation.getAllMessages()) {
                // Matching is a case-sensitive substring search on text bodies only, so other
                // message types never match.
                if (m.getType() == EMMessage.Type.TXT && ((EMTextMessageBody) m.getBody()).getMessage().contains(keyword)) {
                    found.add(m);
                    // Each row is the sender name (the from_username attribute, else the sender's
                    // id), two spaces and the time as MM-dd HH:mm, then the text on a new line.
                    adapter.add(m.getStringAttribute("from_username", m.getFrom()) + "  " + format.format(new Date(m.getMsgTime()))
                            + "\n" + ((EMTextMessageBody) m.getBody()).getMessage());
                }
            }
        }
        // The text is set every time but shown only when nothing matched.
        tv_no_result.setText("未找到与" + keyword + "匹配的结果");
        tv_no_result.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
