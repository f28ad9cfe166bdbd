package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) options of a new group. */
public class EMGroupOptions {
    public int maxUsers = 200;
    public EMGroupManager.EMGroupStyle style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
}
