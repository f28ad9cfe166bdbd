package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) group shared file, the type a group change listener is handed. */
public class EMMucSharedFile {
}
