/*
 * Pairs a conference stream with a ChatParamBean and a flag marking whether the stream is the
 * local one. Every field can be replaced through its setter.
 */
package com.alrovan.icmp.demo.bean;

import com.hyphenate.chat.EMConferenceStream;

import java.io.Serializable;

public class VCBean implements Serializable{

    EMConferenceStream emConferenceStream;
    ChatParamBean chatParamBean;
    boolean isLocal;

    public VCBean() {
    }

    /**
     * Argument order is params then stream, the reverse of the field order. isLocal always starts
     * false here, so call setLocal(true) to mark the local stream.
     */
    public VCBean(ChatParamBean chatParamBean, EMConferenceStream emConferenceStream) {
        this.emConferenceStream = emConferenceStream;
        this.chatParamBean = chatParamBean;
        this.isLocal = false;
    }

    public EMConferenceStream getEmConferenceStream() {
        return emConferenceStream;
    }

    public void setEmConferenceStream(EMConferenceStream emConferenceStream) {
        this.emConferenceStream = emConferenceStream;
    }

    public ChatParamBean getChatParamBean() {
        return chatParamBean;
    }

    public void setChatParamBean(ChatParamBean chatParamBean) {
        this.chatParamBean = chatParamBean;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
