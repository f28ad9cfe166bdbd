// Stand-in for the phone maker's (Xiaomi MiPush) command result: command, result code (0 = success) and
// arguments (for "register": the token), read from the broadcast the stand-in service sends ("arguments" is
// a JSON array text).
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage {

    private final String command;
    private final long resultCode;
    private final List<String> commandArguments = new ArrayList<String>();

    MiPushCommandMessage(Intent intent) throws JSONException {
        command = intent.getStringExtra("command");
        Object code = intent.getExtras().get("resultCode");
        resultCode = code instanceof Number ? ((Number) code).longValue() : Long.parseLong(String.valueOf(code));
        String arguments = intent.getStringExtra("arguments");
        JSONArray list = new JSONArray(arguments != null ? arguments : "[]");
        for (int i = 0; i < list.length(); i++) commandArguments.add(list.getString(i));
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode + ", arguments=" + commandArguments + "}";
    }
}
