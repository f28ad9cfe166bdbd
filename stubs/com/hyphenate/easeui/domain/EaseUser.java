// Stand-in for the chat UI kit's EaseUser (com.hyphenate.easeui.domain): one contact (chat user name,
// nickname, avatar, initial letter for sorting, and the app's own chat id), passed between screens.
package com.hyphenate.easeui.domain;

import java.io.Serializable;

public class EaseUser implements Serializable {

    private final String username;
    private String nickname;
    private String avatar;
    private String initialLetter;
    private String chatId;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /** The nickname, or the user name when none was set. */
    public String getNickname() {
        return nickname != null ? nickname : username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The letter set, or else the name's first letter in upper case ("#" when it is no Latin letter). */
    public String getInitialLetter() {
        if (initialLetter != null) return initialLetter;
        String name = getNickname();
        char c = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        // Here a name that starts with Chinese characters gets "#", while the kit's EaseUser takes
        // the initial letter from the name's pinyin.
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
