package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;

/**
 * Stand-in for the chat UI kit's (not served) message row: a subclass inflates its views
 * (onInflateView), finds them (onFindViewById) and shows the message (onSetUpView, on each bind).
 */
public abstract class EaseChatRow extends LinearLayout {
    protected Context context;
    protected LayoutInflater inflater;
    protected EMMessage message;
    protected int position;
    protected BaseAdapter adapter;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        setOrientation(VERTICAL);
        onInflateView();
        onFindViewById();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                onBubbleClick();
            }
        });
    }

    /** Shows the message (the list calls it on each bind). */
    public void setUpView(EMMessage message, int position) {
        this.message = message;
        this.position = position;
        onSetUpView();
        onUpdateView();
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onUpdateView();

    protected abstract void onBubbleClick();

    protected abstract void onSetUpView();
}
