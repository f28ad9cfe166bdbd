package com.hyphenate.easeui;

/**
 * Stand-in for the chat UI kit's (not served) constants: the message attribute that carries an
 * @-mention, either the value for everyone or a JSON array of the mentioned user names.
 */
public class EaseConstant {
    public static final String MESSAGE_ATTR_AT_MSG = "em_at_list";
    public static final String MESSAGE_ATTR_VALUE_AT_MSG_ALL = "ALL";
}
