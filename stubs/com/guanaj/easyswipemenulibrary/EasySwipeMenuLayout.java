// Stand-in for the JitPack view com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout: a row whose content
// slides sideways to show its menu. Children in order: the content, the right menu (shown by a swipe to
// the left), optionally the left menu (shown by a swipe to the right). Let go past half a menu, it stays open.
package com.guanaj.easyswipemenulibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class EasySwipeMenuLayout extends ViewGroup {

    private boolean canLeftSwipe = true;
    private boolean canRightSwipe = true;
    private final int touchSlop;
    private float downX, lastX;
    private boolean dragging;

    public EasySwipeMenuLayout(Context context) {
        this(context, null);
    }

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanLeftSwipe(boolean canLeftSwipe) {
        this.canLeftSwipe = canLeftSwipe;
        if (!canLeftSwipe && getScrollX() > 0) resetStatus();
    }

    public void setCanRightSwipe(boolean canRightSwipe) {
        this.canRightSwipe = canRightSwipe;
        if (!canRightSwipe && getScrollX() < 0) resetStatus();
    }

    /** Closes an open menu. */
    public void resetStatus() {
        // In this stub the menu jumps closed at once, where the library scrolls it shut smoothly.
        scrollTo(0, 0);
    }

    private View child(int index) {
        return index < getChildCount() && getChildAt(index).getVisibility() != GONE ? getChildAt(index) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = child(0);
        int width = 0, height = 0;
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width = content.getMeasuredWidth();
            height = content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        // Menus are as tall as the content.
        int menuHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            if (child(i) != null) {
                measureChild(child(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), menuHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        // This stub finds the content and the menus by child position; the library takes them from
        // the ids given in its contentView, rightMenuView and leftMenuView layout attributes.
        View content = child(0), rightMenu = child(1), leftMenu = child(2);
        int contentWidth = 0;
        if (content != null) {
            contentWidth = content.getMeasuredWidth();
            content.layout(left, top, left + contentWidth, top + content.getMeasuredHeight());
        }
        if (rightMenu != null) {
            rightMenu.layout(left + contentWidth, top, left + contentWidth + rightMenu.getMeasuredWidth(),
                    top + rightMenu.getMeasuredHeight());
        }
        if (leftMenu != null) {
            leftMenu.layout(left - leftMenu.getMeasuredWidth(), top, left, top + leftMenu.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getX());
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(x);
                if (dragging) {
                    scrollTo(clampScroll(getScrollX() + (int) (lastX - x)), 0);
                    lastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDragIfMoved(float x) {
        if (!dragging && (canLeftSwipe || canRightSwipe) && Math.abs(x - downX) > touchSlop) {
            dragging = true;
            lastX = x;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private int clampScroll(int scroll) {
        int max = canLeftSwipe && child(1) != null ? child(1).getWidth() : 0;
        int min = canRightSwipe && child(2) != null ? -child(2).getWidth() : 0;
        return Math.max(min, Math.min(max, scroll));
    }

    private void settle() {
        int scroll = getScrollX();
        if (scroll > 0 && child(1) != null && scroll > child(1).getWidth() / 2) {
            scrollTo(child(1).getWidth(), 0);
        } else if (scroll < 0 && child(2) != null && -scroll > child(2).getWidth() / 2) {
            scrollTo(-child(2).getWidth(), 0);
        } else {
            resetStatus();
        }
    }
}
