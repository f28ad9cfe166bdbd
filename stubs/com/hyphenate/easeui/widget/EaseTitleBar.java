// Stand-in for the chat UI kit's EaseTitleBar (com.hyphenate.easeui.widget): a bar with its title in the
// middle (the layout's android:text) and a right-hand area holding an image; the owner may fill the area
// with its own views and listen to clicks on it.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EaseTitleBar extends RelativeLayout {

    private final RelativeLayout rightLayout;
    private final ImageView rightImage;
    private final TextView title;

    public EaseTitleBar(Context context) {
        this(context, null);
    }

    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        title = new TextView(context);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            title.setText(a.getText(0));
            a.recycle();
        }
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(title, titleParams);

        rightLayout = new RelativeLayout(context);
        rightLayout.setPadding(pad, 0, pad, 0);
        rightImage = new ImageView(context);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.addRule(CENTER_IN_PARENT);
        rightLayout.addView(rightImage, imageParams);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(rightLayout, rightParams);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public RelativeLayout getRightLayout() {
        return rightLayout;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
    }

    public void setRightLayoutClickListener(OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }
}
