package com.alrovan.icmp.demo.presenter.interfaces;

import com.hyphenate.chat.EMConferenceStream;
import com.alrovan.icmp.demo.bean.ChatParamBean;

import java.util.List;

/**
 * View contract for a conference call. Remote views are added per stream but removed by member
 * name.
 */
public interface VCViewInterface extends IMvpBaseView {


    void addRemoteView(EMConferenceStream stream);

    void removeRemoteView(String memberName);

    boolean isRunning();

    void publishView();

    void unpublishView();

    void showError(boolean isInitiatingCall);

    void showToast(String msg);

    void showAnswer(boolean isSuccess);

    void sendCmdMessage(String action,String extension,String msgId,int type,ChatParamBean bean);

    void close();

    void showLocalView();

    void sendInvitePush(List<ChatParamBean> beans, String inviterId, String inviterName);
}
