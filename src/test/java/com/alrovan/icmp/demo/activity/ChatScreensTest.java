package com.alrovan.icmp.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.pj.icmp.online.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The chat screens as the app opens them, against the stub server. */
public class ChatScreensTest extends AppTest {
    private StubServer server;

    @Before
    public void login() throws Exception {
        server = StubServer.start(0, new File("stubs/server/data.txt"), Files.createTempDirectory("files").toFile());
        System.setProperty("im.server", server.baseUrl());
        System.setProperty("im.poll", "50");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final Calls calls = exec("HuanXinPlugin", "imlogin", "[{\"baseUrl\":\"" + server.baseUrl() + "\",\"pushUrl\":\"\",\"username\":\"zhangsan\","
                + "\"ext\":{\"from_user_id\":\"1001\",\"from_username\":\"张三\",\"from_headportrait\":\"\"},\"token\":\"token-zhangsan\","
                + "\"chatId\":\"1001\",\"pushAppId\":\"\",\"chatKey\":\"demo#icmp\"}]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !calls.results.isEmpty();
            }
        });
    }

    @After
    public void logout() throws Exception {
        EMClient.getInstance().logout(false, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().getCurrentUser() == null;
            }
        });
        server.stop();
        System.clearProperty("im.server");
    }

    /** The activity the last call started, opened. */
    private <T extends android.app.Activity> T open(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;
            }
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    @Test
    public void chatSendsText() throws Exception {
        exec("HuanXinPlugin", "chat", "[{\"chatType\":\"singleChat\",\"from_user_id\":\"1001\",\"from_username\":\"张三\",\"to_user_id\":\"lisi\",\"to_username\":\"李四\",\"to_chatId\":\"1002\"}]");
        ChatActivity chat = open(ChatActivity.class);
        ((TextView) chat.findViewById(chat.getId("et_sendmessage"))).setText("你好");
        chat.findViewById(chat.getId("btn_send")).performClick();
    }
}
