/*
 * Wraps the group endpoints for renaming a group and for refreshing the do-not-disturb list.
 * getGroups parses the response array into GroupBean objects with Gson and keeps those whose
 * notification flag is off. It stores them as JSON through HuanxinUtil, then calls the plugin's
 * onMessageReceived with an empty list.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.google.gson.Gson;
import com.hyphenate.chat.EMMessage;
import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.plugin.huanxin.HuanXinPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailModel {

    // 修改群名称
    public void updateGroupName(Context context, String groupId, String groupName, final JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("groupName", groupName);
        // groupId is put into the path as given; for example, g1 yields BASEURL + /im/groups/g1.
        String url = String.format(Constant.BASEURL + "/im/groups/%s", groupId);

        MyAsyncHttp.put(context, url, params, 100, callback);
    }

    /**
     * It is static and returns nothing to callers; onError is empty, so after a failed request the
     * stored list keeps its old value.
     */
    public static void getGroups(final Context context) {
        String url = Constant.BASEURL + "/im/groups";

        MyAsyncHttp.get(context, url, 100, new JsonCallback() {
            @Override
            public void onBefore(int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONArray array = new JSONArray(response);
                    List<GroupBean> list = new ArrayList<GroupBean>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        GroupBean groupBean = new Gson().fromJson(jsonObject.toString(), GroupBean.class);
                        // Only groups whose notification flag is false are kept; for example,
                        // three groups flagged true, false, false store two entries.
                        if (!groupBean.isNotification())
                            list.add(groupBean);
                    }
                    // Each call replaces the whole stored value with the new list serialized as a
                    // JSON array string.
                    HuanxinUtil.get().setNotDisturbIds(new Gson().toJson(list));
                    // 开始处理消息缓存
                    HuanXinPlugin plugin;
                    // Any exception from getting or calling the plugin is swallowed, so the ids
                    // saved above stay in place.
                    try {
                        plugin = HuanXinPlugin.get();
                        List<EMMessage> messages = new ArrayList<EMMessage>();
                        plugin.onMessageReceived(messages);
                    } catch (Exception e) {
                    }
                } catch (JSONException e) {
                    // A malformed response stops before setNotDisturbIds, leaving the previous
                    // value stored.
                    e.printStackTrace();
                }

            }
        });

    }
}
