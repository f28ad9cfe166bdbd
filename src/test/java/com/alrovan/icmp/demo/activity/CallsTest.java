/*
 * Drives the app's call screens end to end under Robolectric. Each test starts a StubServer, logs
 * zhangsan in through HuanXinPlugin, then plays the other side (lisi, wangwu) by posting
 * conferences, streams, messages and calls to that server over HTTP. The app reacts by starting
 * activities: nextStarted takes each one from the shadow application, and open builds it and
 * records it in screens so logout can tear it down. Assertions read the screens, the server's
 * records (conferences, inboxes, pushes) and the notice saved as the last message of the SDK
 * conversation. Every check of server or SDK state goes through until, because all of it arrives
 * asynchronously.
 */
package com.alrovan.icmp.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.presenter.VCPresenter;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.media.EMCallSurfaceView;
import com.pj.icmp.online.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The calls: the video chat as creator and invitee, CallReceiver and VoiceCallActivity, against the stub server's chat service. */
public class CallsTest extends AppTest {
    /**
     * Stream extension for lisi, the inviting side, naming zhangsan with chatId 1001 as at login;
     * it is wrapped with JSONObject.quote wherever it is sent, so it travels as a JSON string
     * inside the streams request.
     */
    private static final String LISI = "{\"from_user_id\":\"lisi\",\"from_username\":\"李四\",\"to_user_id\":\"zhangsan\",\"to_username\":\"张三\",\"chatId\":\"1001\"}";
    private StubServer server;
    /**
     * Every activity built by open, kept so logout can take each one through pause, stop and
     * destroy before signing out.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void login() throws Exception {
        // The files folder is a fresh temp directory, so files served in one test are not seen by
        // the next; the port is read back through baseUrl rather than fixed.
        server = StubServer.start(0, new File("stubs/server/data.txt"), Files.createTempDirectory("files").toFile());
        // Both properties are set before imlogin, so anything that reads them during login already
        // sees this server and a poll value of 50.
        System.setProperty("im.server", server.baseUrl());
        System.setProperty("im.poll", "50");
        // Storage permissions are granted on the shadow application before any screen opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The listener is registered before login; its Calls object gathers each callback in
        // results, which the wait below counts.
        final Calls messages = exec("HuanXinPlugin", "addMessageListener", "[]");
        exec("HuanXinPlugin", "imlogin", "[{\"baseUrl\":\"" + server.baseUrl() + "\",\"pushUrl\":\"\",\"username\":\"zhangsan\","
                + "\"ext\":{\"from_user_id\":\"zhangsan\",\"from_username\":\"张三\",\"from_headportrait\":\"\"},\"token\":\"token-zhangsan\","
                + "\"chatId\":\"1001\",\"pushAppId\":\"\",\"chatKey\":\"demo#icmp\"}]");
        until(new Callable<Boolean>() {
            public Boolean call() {
                // the second "11" comes once the plugin listens for messages (an invite before that is missed)
                return EMClient.getInstance().isConnected() && messages.results.size() > 1;
            }
        });
    }

    @After
    public void logout() throws Exception {
        // Screens are closed first, while the session is still live, in lifecycle order.
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
        // the plugin detaches its listeners as it signs out, so they hear nothing of the next test
        exec("HuanXinPlugin", "imlogout", "[]");
        // Also signs out at SDK level, without unbinding the token and with no callback, then
        // waits until there is no current user, so the next test's login starts from nothing.
        EMClient.getInstance().logout(false, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().getCurrentUser() == null;
            }
        });
        // Stopped last, so the logout requests above can still reach it.
        server.stop();
    }

    /**
     * Short alias for waitFor, used for every asynchronous check in this class.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        waitFor(condition);
    }

    /** The first thing that reaches lisi. */
    private JSONObject lisiFirst() throws Exception {
        // A one-element array lets the anonymous Callable hand out the inbox it fetched; each poll
        // fetches again until lisi's inbox holds at least one entry, and the oldest entry is
        // returned.
        final JSONArray[] inbox = {null};
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (inbox[0] = inbox(server, "lisi")).length() > 0;
            }
        });
        return inbox[0].getJSONObject(0);
    }

    private JSONObject conference(String id) throws Exception {
        // The conference's state as JSON; the tests read its streams, members and password.
        return new JSONObject(http(server, "GET", "/chat/conferences/" + id, null));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class is taken from the intent's component, so this works for whatever screen the
        // app chose; setup runs the activity through create, start, resume and visible. The
        // unchecked cast relies on the caller's T matching that class, or the assignment at the
        // call site throws ClassCastException.
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(c);
        return c.get();
    }

    private Intent nextStarted() throws Exception {
        final Intent[] next = {null};
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Reads from the application's queue, so an intent started by any activity is
                // found; each read removes it, and later calls see only newer starts.
                return (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    /** The last notice kept in the conversation: its cmd_text. */
    private String lastNotice(String conversation) {
        // Yields null when there is no conversation, no message or no cmd_text attribute, so the
        // callers' equals checks simply keep waiting.
        EMConversation c = EMClient.getInstance().chatManager().getConversation(conversation);
        EMMessage last = c == null ? null : c.getLastMessage();
        return last == null ? null : last.getStringAttribute("cmd_text", null);
    }

    /**
     * Opens a single chat from zhangsan to lisi (chatId 1002), taps the video item in its extend
     * menu and opens whatever screen that tap starts.
     */
    private VideoChatActivity creator() throws Exception {
        Intent chat = new Intent(activity, ChatActivity.class).putExtra("type", 1)
                .putExtra("bean", "{\"from_user_id\":\"zhangsan\",\"from_username\":\"张三\",\"to_user_id\":\"lisi\",\"to_username\":\"李四\",\"chatId\":\"1002\"}");
        ChatActivity chatActivity = open(chat);
        chatActivity.findViewById(chatActivity.getId("extend_item_video")).performClick();
        return open(nextStarted());
    }

    /** lisi invites zhangsan (a single chat) to conference c101 that lisi made and publishes in. */
    private VideoChatActivity invitee() throws Exception {
        // lisi creates the conference and publishes a stream before sending the invite, so when
        // zhangsan answers there is already one member to show; the requests below address it as
        // c101.
        http(server, "POST", "/chat/conferences", "{\"username\":\"lisi\",\"password\":\"pw\"}");
        http(server, "POST", "/chat/conferences/c101/streams", "{\"username\":\"lisi\",\"extension\":" + JSONObject.quote(LISI) + "}");
        // The CMD invite carries the join_meeting key, the conference id and password and the
        // single-chat type that the invitee screen is started from.
        http(server, "POST", "/chat/messages", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"CMD\",\"body\":{\"action\":\"invite\"},\"ext\":{\"key\":\"join_meeting\","
                + "\"conId\":\"c101\",\"password\":\"pw\",\"chatType\":\"singleChat\",\"from_user_id\":\"lisi\",\"from_username\":\"李四\","
                + "\"to_user_id\":\"zhangsan\",\"to_username\":\"张三\",\"to_chatId\":\"1001\"}}");
        return open(nextStarted());
    }

    /** A user calls zhangsan (voice), the call's extension naming both sides. */
    private void voiceCall(String from, String name, String chatId) throws Exception {
        // The extension is itself JSON and is quoted into the request as a string; from_chatId is
        // the value the refusal record is later checked against.
        String ext = "{\"from_user_id\":\"" + from + "\",\"from_username\":\"" + name + "\",\"from_headportrait\":\"\",\"to_user_id\":\"zhangsan\","
                + "\"to_username\":\"张三\",\"to_headportrait\":\"\",\"from_chatId\":\"" + chatId + "\"}";
        http(server, "POST", "/chat/calls", "{\"from\":\"" + from + "\",\"to\":\"zhangsan\",\"type\":\"voice\",\"ext\":" + JSONObject.quote(ext) + "}");
    }

    private RecyclerView tiles(VideoChatActivity video) {
        return (RecyclerView) video.findViewById(video.getId("rv_list"));
    }

    /**
     * Each poll measures and lays the list out at 1000 by 2000 so the RecyclerView creates its
     * rows; the wait ends only when the adapter count and the laid-out child count both equal
     * count (0 once every tile has gone).
     */
    private void tiles(final VideoChatActivity video, final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = tiles(video);
                list.measure(0, 0);
                list.layout(0, 0, 1000, 2000);
                return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        });
    }

    private TextView text(Activity a, View parent, String id) {
        // Resolves the id by name in the activity's package and searches under parent, so it works
        // on a single tile row as well as on the whole window.
        return (TextView) parent.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    // ---- the jobs ----

    @Test
    public void theChatsVideoCallCreatesJoinsSavesTheNoticePublishesAndInvitesThePeer() throws Exception {
        final VideoChatActivity video = creator();
        // The creator flag and the password come from the intent the app built after the tap, not
        // from anything set by the test.
        assertTrue(video.getIntent().getBooleanExtra("is_creator", false));
        final String password = video.getIntent().getStringExtra("password");
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until zhangsan's stream is published in c101 and the start notice is saved
                // in lisi's conversation.
                return conference("c101").getJSONArray("streams").length() == 1 && "张三发起了视频聊天".equals(lastNotice("lisi"));
            }
        });
        assertEquals(password, conference("c101").getString("password"));
        // Only zhangsan is a member: lisi has been invited, not joined.
        assertEquals(new JSONArray("[\"zhangsan\"]").toString(), conference("c101").getJSONArray("members").toString());
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The push is awaited on its own, as it need not be there when the stream and
                // notice are.
                return server.data.find("pushed", "to", "lisi") != null;
            }
        });
        assertEquals("张三邀请你加入视频聊天", server.data.find("pushed", "to", "lisi").get("content"));
        // The invite in lisi's inbox carries what the invitee needs to join: key, conference id,
        // the same password and the chat type.
        JSONObject invite = lisiFirst();
        assertEquals("join_meeting", invite.getJSONObject("ext").getString("key"));
        assertEquals("c101", invite.getJSONObject("ext").getString("conId"));
        assertEquals(password, invite.getJSONObject("ext").getString("password"));
        assertEquals("singleChat", invite.getJSONObject("ext").getString("chatType"));
    }

    @Test
    public void theInviteeRingsAnswersJoinsSeesTheMemberAndLeavesWithTheRecord() throws Exception {
        final VideoChatActivity video = invitee();
        // Before answering, the screen shows the inviter's name and the answer button.
        assertEquals("李四", text(video, video.getWindow().getDecorView(), "tv_nick").getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(video.getId("iv_answer")).getVisibility());
        video.findViewById(video.getId("iv_answer")).performClick();
        // Answering joins c101; the single tile is lisi's published stream, announced by a toast.
        tiles(video, 1);
        assertEquals("李四加入会议室", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, video.findViewById(video.getId("iv_answer")).getVisibility());
        // Two members now, as zhangsan has joined lisi's conference.
        assertEquals(2, conference("c101").getJSONArray("members").length());
        assertEquals("李四", text(video, tiles(video).getChildAt(0), "tv_name").getText().toString());
        // the other member leaves: the tile goes
        http(server, "DELETE", "/chat/conferences/c101/members/lisi", null);
        tiles(video, 0);
        assertEquals("李四退出会议室", ShadowToast.getTextOfLatestToast());
        // Back ends the call: the screen finishes and saves the end notice in lisi's conversation.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return video.isFinishing() && "视频通话结束".equals(lastNotice("lisi"));
            }
        });
    }

    @Test
    public void aCallRingsTheVoiceCallScreenWhichAnswersAndClosesWithTheRecordWhenTheCallerHangsUp() throws Exception {
        // The call posted here is addressed below as v101 when its state is read and when lisi
        // hangs up.
        voiceCall("lisi", "李四", "1002");
        // The incoming call starts VoiceCallActivity with the caller's username, the incoming flag
        // and the call extension as a ChatParamBean.
        Intent ringing = nextStarted();
        assertEquals(VoiceCallActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals("lisi", ringing.getStringExtra("username"));
        assertTrue(ringing.getBooleanExtra("isComingCall", false));
        assertEquals("李四", ((ChatParamBean) ringing.getSerializableExtra("bean")).getFrom_username());
        final VoiceCallActivity call = open(ringing);
        assertEquals("李四", text(call, call.getWindow().getDecorView(), "tv_nick").getText().toString());
        // Answering is confirmed twice: by the state text on screen and by the call's state on the
        // server.
        call.findViewById(call.getId("btn_answer")).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "通话中".equals(text(call, call.getWindow().getDecorView(), "tv_call_state").getText().toString());
            }
        });
        assertEquals("answer", new JSONObject(http(server, "GET", "/chat/calls/v101", null)).getString("state"));
        // lisi hangs up through the server; the screen has to finish by itself and save the end
        // notice.
        http(server, "POST", "/chat/calls/v101", "{\"username\":\"lisi\",\"action\":\"end\"}");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return call.isFinishing() && "语音通话结束".equals(lastNotice("lisi"));
            }
        });
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theCreatorInvitesNoOneOnceItsScreenIsClosed() throws Exception {
        // Only created, never resumed, and finished at once: the start notice is still saved, but
        // no invite or push may follow.
        Intent intent = new Intent(activity, VideoChatActivity.class).putExtra("is_creator", true).putExtra("isSingle", true)
                .putExtra("password", "pw").putExtra("bean", "{\"from_user_id\":\"zhangsan\",\"to_user_id\":\"lisi\",\"to_username\":\"李四\",\"chatId\":\"1002\"}");
        ActivityController<VideoChatActivity> c = Robolectric.buildActivity(VideoChatActivity.class, intent).create();
        c.get().finish();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "张三发起了视频聊天".equals(lastNotice("lisi"));
            }
        });
        // A fixed pause gives a late invite or push time to appear before asserting that none did.
        Thread.sleep(300);
        assertEquals(0, inbox(server, "lisi").length());
        assertNull(server.data.find("pushed", "to", "lisi"));
        // Destroyed here because this controller was not added to screens.
        c.destroy();
    }

    @Test
    public void aMemberWhoPublishesAgainKeepsOneTileWithTheNewStream() throws Exception {
        VideoChatActivity video = invitee();
        video.findViewById(video.getId("iv_answer")).performClick();
        tiles(video, 1);
        // lisi's stream c101-s1 is removed and published again; the republished stream is expected
        // as c101-s3.
        http(server, "DELETE", "/chat/conferences/c101/streams/c101-s1", null);
        http(server, "POST", "/chat/conferences/c101/streams", "{\"username\":\"lisi\",\"extension\":" + JSONObject.quote(LISI) + "}");
        final VCPresenter presenter = video.getPresenter();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the presenter's first stream is the new one, then checks that no
                // second tile and no duplicate name appeared.
                return presenter.getStreamList().get(0).getEmConferenceStream().getStreamId().equals("c101-s3");
            }
        });
        tiles(video, 1);
        assertEquals(1, presenter.getStreamList().size());
        assertEquals("[lisi, zhangsan]", presenter.getExistName().toString());
    }

    @Test
    public void answeringLeavesTheRingtoneModeForTheCall() throws Exception {
        VideoChatActivity video = invitee();
        video.findViewById(video.getId("iv_answer")).performClick();
        tiles(video, 1);
        // Once answered, the audio mode has to be in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, video.audioManager.getMode());
    }

    @Test
    public void aMemberWhoseStreamHasNoExtensionCanLeave() throws Exception {
        VideoChatActivity video = invitee();
        video.findViewById(video.getId("iv_answer")).performClick();
        tiles(video, 1);
        http(server, "POST", "/chat/conferences/c101/members", "{\"username\":\"wangwu\",\"password\":\"pw\"}");
        // wangwu publishes with no extension; the tile appears, and wangwu leaving must still
        // remove it.
        http(server, "POST", "/chat/conferences/c101/streams", "{\"username\":\"wangwu\"}");
        tiles(video, 2);
        http(server, "DELETE", "/chat/conferences/c101/members/wangwu", null);
        tiles(video, 1);
    }

    @Test
    public void aTapSwapsTheMemberIntoTheLargeViewAndASecondTapSwapsItBack() throws Exception {
        VideoChatActivity video = invitee();
        video.findViewById(video.getId("iv_answer")).performClick();
        tiles(video, 1);
        View tile = tiles(video).getChildAt(0);
        EMCallSurfaceView large = (EMCallSurfaceView) video.findViewById(video.getId("item_surface_view"));
        EMCallSurfaceView small = (EMCallSurfaceView) tile.findViewById(video.getId("cv_member_view"));
        TextView localName = (TextView) video.findViewById(video.getId("tv_local_name"));
        // A tap on the small view swaps sources, names and the tile border; idle runs the posted
        // main-thread work before the checks.
        small.performClick();
        shadowOf(video.getMainLooper()).idle();
        assertEquals("c101-s1", large.getSource());
        assertEquals("local", small.getSource());
        assertEquals("李四", localName.getText().toString());
        assertEquals("我", text(video, tile, "tv_name").getText().toString());
        assertEquals(video.getDrawableId("local_border"), shadowOf(tile.getBackground()).getCreatedFromResId());
        // A second tap puts the local stream back into the large view and restores the white
        // border.
        small.performClick();
        shadowOf(video.getMainLooper()).idle();
        assertEquals("local", large.getSource());
        assertEquals("c101-s1", small.getSource());
        assertEquals("我", localName.getText().toString());
        assertEquals("李四", text(video, tile, "tv_name").getText().toString());
        assertEquals(video.getDrawableId("white_border"), shadowOf(tile.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theCameraAndMicrophoneSwitchesAndAddingAMember() throws Exception {
        final VideoChatActivity video = creator();
        // in the conference once the peer is invited
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.data.find("pushed", "to", "lisi") != null;
            }
        });
        // Turning the camera off unpublishes zhangsan's stream, leaving c101 with none.
        video.findViewById(video.getId("ll_switch_voice")).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return conference("c101").getJSONArray("streams").length() == 0;
            }
        });
        assertEquals("开启摄像头", text(video, video.getWindow().getDecorView(), "tv_switch").getText().toString());
        View mic = video.findViewById(video.getId("tv_voice_switch"));
        mic.performClick();
        assertTrue(video.getPresenter().getParam().isMute());
        assertEquals(video.getDrawableId("ic_turnoff"), shadowOf(mic.getBackground()).getCreatedFromResId());
        // Add member opens the picker with type 5 and a limit of 5; the result fed back names
        // wangwu (chatId 1003), and a push to wangwu shows the invite went out.
        video.findViewById(video.getId("tv_add_member")).performClick();
        Intent picker = shadowOf(video).getNextStartedActivity();
        assertEquals(5, picker.getIntExtra("type", 0));
        assertEquals(5, picker.getIntExtra("count", 0));
        ArrayList<EaseUser> members = new ArrayList<EaseUser>();
        members.add(new EaseUser("wangwu"));
        members.get(0).setChatId("1003");
        shadowOf(video).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("list", new String[] {"wangwu"})
                .putExtra("name", " 王五").putExtra("members", members));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.data.find("pushed", "to", "wangwu") != null;
            }
        });
    }

    @Test
    public void refusingSendsRefuseMeetingAndSavesTheRecordButWithoutAConversationOnlyCloses() throws Exception {
        final VideoChatActivity video = invitee();
        // Refusing finishes the screen, saves the refusal notice and sends lisi a refuse_meeting
        // message from zhangsan.
        video.findViewById(video.getId("iv_refuse")).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return video.isFinishing() && "已拒绝".equals(lastNotice("lisi"));
            }
        });
        JSONObject refusal = lisiFirst();
        assertEquals("refuse_meeting", refusal.getJSONObject("ext").getString("key"));
        assertEquals("zhangsan", refusal.getString("from"));

        // to_user_id is empty, so there is no peer conversation: refusing only finishes, and the
        // conversation count stays at one, lisi's.
        Intent noPeer = new Intent(activity, VideoChatActivity.class).putExtra("isSingle", true).putExtra("confId", "c101")
                .putExtra("password", "pw").putExtra("bean", "{\"from_user_id\":\"zhangsan\",\"to_user_id\":\"\",\"to_username\":\"李四\"}");
        VideoChatActivity alone = open(noPeer);
        alone.findViewById(alone.getId("iv_refuse")).performClick();
        assertTrue(alone.isFinishing());
        assertEquals(1, EMClient.getInstance().chatManager().getAllConversations().size());
    }

    @Test
    public void aVoiceCallDuringAVideoChatIsRefusedAndRecorded() throws Exception {
        creator();
        // A voice call that arrives while the creator's video chat is open is rejected; the
        // refusal notice goes to wangwu's conversation.
        voiceCall("wangwu", "王五", "1003");
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "已拒绝".equals(lastNotice("wangwu")) && "reject".equals(new JSONObject(http(server, "GET", "/chat/calls/v101", null)).getString("state"));
            }
        });
        // creator already took the video screen's intent off the queue, so null here means no call
        // screen was started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        EMMessage record = EMClient.getInstance().chatManager().getConversation("wangwu").getLastMessage();
        assertEquals("1003", record.getStringAttribute("from_chatId", null));
    }
}
