// Stand-in for the JitPack view com.allen.library.SuperTextView: a settings row with a left icon, a left
// text (a smaller text above it when given) and a right text with an optional drawable after it.
// The left text can come from the layout's android:text.
package com.allen.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperTextView extends LinearLayout {

    private final ImageView leftIcon;
    private final TextView leftTopText;
    private final TextView leftText;
    private final TextView rightText;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        setClickable(true);

        leftIcon = new ImageView(context);
        leftIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        leftIcon.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(dp(40), dp(40));
        iconParams.rightMargin = dp(10);
        addView(leftIcon, iconParams);

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(VERTICAL);
        leftTopText = new TextView(context);
        leftTopText.setTextColor(Color.BLACK);
        leftTopText.setTextSize(15);
        leftTopText.setVisibility(GONE);
        left.addView(leftTopText);
        leftText = new TextView(context);
        leftText.setTextColor(Color.DKGRAY);
        leftText.setTextSize(15);
        left.addView(leftText);
        addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightText = new TextView(context);
        rightText.setTextColor(Color.GRAY);
        rightText.setTextSize(14);
        rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        rightText.setCompoundDrawablePadding(dp(6));
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Only android:text is read from the layout, into the left text; the library's own row
            // attributes such as sLeftTextString or sRightTextString are not read by this stub.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) leftText.setText(text);
        }
    }

    public void setLeftString(String text) {
        leftText.setText(text);
    }

    public void setLeftTopString(String text) {
        leftTopText.setText(text);
        leftTopText.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setRightString(String text) {
        rightText.setText(text);
    }

    public String getRightString() {
        return rightText.getText().toString();
    }

    /** The left icon; it shows from the moment a caller asks for it to put a picture in. */
    public ImageView getLeftIconIV() {
        leftIcon.setVisibility(VISIBLE);
        return leftIcon;
    }

    public void setRightTvDrawableRight(Drawable drawable) {
        rightText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
