/*
 * Common base for the plugin's screens, built on CordovaActivity. onCreate sets the activity as
 * the shared HuanxinUtil dialog context and registers it with the default EventBus. onDestroy
 * reverses both after calling MyAsyncHttp.stopHttpBySign, so subclasses must call through to both
 * methods. Any posted EventBusClose finishes every registered screen, and the get*Id helpers
 * resolve resource IDs by name through HuanxinUtil.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.alrovan.icmp.demo.bean.EventBusClose;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.huanxinutil.UnCeHandler;

import de.greenrobot.event.EventBus;

import org.apache.cordova.CordovaActivity;

public class BaseActivity extends CordovaActivity{

    protected InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared helper keeps whichever base activity was created last, and onDestroy sets it
        // back to null.
        HuanxinUtil.get().dialogContext = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Registering here is what lets onEventMainThread receive events, and unregistering in
        // onDestroy keeps the bus from holding a finished activity.
        EventBus.getDefault().register(this);
    }

    /**
     * 显示软键盘
     * 软键盘弹出输入法，获取焦点
     */
    protected void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested before showing so that the input method attaches to this view.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftKeyboard() {
        //如果软键盘已经关闭，则不执行关闭动作
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            return;
        // The window token comes from the focused view, so with no focused view there is nothing
        // to hide from.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 接收关闭事件，关闭当前页面
     */
    public void onEventMainThread(EventBusClose close) {
        finish();
    }


    /**
     * 异常处理
     */
    public void initUncaught() {
        UnCeHandler handler = new UnCeHandler();
        handler.init(this);
    }

    public void back(View view) {
        finish();
    }

    public int getLayoutId(String layout) {
        return HuanxinUtil.get().getLayoutId(this, layout);
    }

    public int getDrawableId(String drawable) {
        return HuanxinUtil.get().getDrawableId(this, drawable);
    }

    public int getId(String id) {
        return HuanxinUtil.get().getId(this, id);
    }

    public int getStringId(String str) {
        return HuanxinUtil.get().getStringId(this, str);
    }

    public int getColorId(String color) {
        return HuanxinUtil.get().getColorId(this, color);
    }

    public int getAnimId(String anim) {
        return HuanxinUtil.get().getAnimId(this, anim);
    }

    public int getRawId(String raw) {
        return HuanxinUtil.get().getRawId(this, raw);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyAsyncHttp.stopHttpBySign(100);
        HuanxinUtil.get().dialogContext = null;
        EventBus.getDefault().unregister(this);
    }
}
