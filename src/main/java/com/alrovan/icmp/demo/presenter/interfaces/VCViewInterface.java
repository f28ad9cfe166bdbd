/*
 * Contract for the video-conference screen: the presenter adds and removes remote stream views,
 * publishes or unpublishes the local view, reports errors and toasts, sends command messages and
 * invite pushes, and closes the screen.
 */
package com.alrovan.icmp.demo.presenter.interfaces;

import com.hyphenate.chat.EMConferenceStream;
import com.alrovan.icmp.demo.bean.ChatParamBean;

import java.util.List;

public interface VCViewInterface extends IMvpBaseView {


    void addRemoteView(EMConferenceStream stream);

    void removeRemoteView(String memberName);

    boolean isRunning();

    void publishView();

    void unpublishView();

    void showError(boolean isCreator);

    void showToast(String msg);

    void showAnswer(boolean isShow);

    void sendCmdMessage(String text,String to,String from,int type,ChatParamBean bean);

    void close();

    void showLocalView();

    void sendInvitePush(List<ChatParamBean> beans, String confId, String password);
}
