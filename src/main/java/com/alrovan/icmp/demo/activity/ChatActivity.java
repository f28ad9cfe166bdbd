package com.alrovan.icmp.demo.activity;

/**
 * The conversation screen, opened with extras type (1 single, 2 group) and bean (ChatParamBean as JSON).
 * Its contents are the chat screens' part.
 */
public class ChatActivity extends BaseActivity {
}
