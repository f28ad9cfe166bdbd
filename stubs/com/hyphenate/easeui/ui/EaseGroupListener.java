package com.hyphenate.easeui.ui;

import com.hyphenate.EMGroupChangeListener;

/** Stand-in for the chat UI kit's (not served) EaseGroupListener: the SDK's group change listener for a screen to extend. */
public abstract class EaseGroupListener implements EMGroupChangeListener {
}
