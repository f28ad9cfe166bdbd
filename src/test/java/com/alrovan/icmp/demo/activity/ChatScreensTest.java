/*
 * Exercises the chat screens the way the app reaches them: HuanXinPlugin's chat call starts
 * ChatActivity, which in turn starts the details, file, search and contact-picker screens. Each
 * test logs zhangsan in against a fresh StubServer whose files folder is served for downloads,
 * then plays other users by posting to the server's chat service and waiting for the SDK
 * conversation to grow. Started intents are taken from the shadow application (open) or from an
 * activity's shadow, built with build and kept in screens for teardown. Helpers lay views out at a
 * fixed size so list rows exist, and find dialog buttons by their text.
 */
package com.alrovan.icmp.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusClose;
import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.widget.EmptyRecyclerView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowNormalFileActivity;
import com.pj.icmp.online.AppTest;
import com.pj.icmp.online.MainActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The chat screens as the app opens them (plugin, chat, details), against the stub server. */
public class ChatScreensTest extends AppTest {
    private StubServer server;
    private File files;
    /**
     * Every controller built here, destroyed in logout before the SDK signs out.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void login() throws Exception {
        // the file provider keeps the folders of an earlier test's app
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        // Kept as a field so tests can write files that the server then serves under /files/.
        files = Files.createTempDirectory("files").toFile();
        server = StubServer.start(0, new File("stubs/server/data.txt"), files);
        System.setProperty("im.server", server.baseUrl());
        System.setProperty("im.poll", "50");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Here from_user_id is 1001, the chat id, and sent messages and chat list entries are
        // checked against that value; login counts as done at the first callback.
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
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        EMClient.getInstance().logout(false, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().getCurrentUser() == null;
            }
        });
        server.stop();
        // Cleared so the address of this stopped server does not carry over into later tests.
        System.clearProperty("im.server");
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is handed
        // back.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The next activity the app starts, opened. */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;
            }
        });
        // Fails at once if the app started a different screen from the one the test expects.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return build(type, started[0]);
    }

    private ChatActivity chat(String chatType, String to, String name, String chatId) throws Exception {
        // Asks the plugin to open a chat of the given type; the plugin starts ChatActivity, which
        // open then builds.
        exec("HuanXinPlugin", "chat", "[{\"chatType\":\"" + chatType + "\",\"from_user_id\":\"1001\",\"from_username\":\"张三\",\"to_user_id\":\""
                + to + "\",\"to_username\":\"" + name + "\",\"to_chatId\":\"" + chatId + "\"}]");
        return open(ChatActivity.class);
    }

    private static void send(Activity chat, String text) {
        ((TextView) chat.findViewById(id(chat, "et_sendmessage"))).setText(text);
        chat.findViewById(id(chat, "btn_send")).performClick();
    }

    /** The chat's message list, laid out (so its rows exist). */
    private static ListView messages(Activity chat) {
        // Laid out at full size, so the adapter's rows exist and findViewById can reach views
        // inside them.
        ListView list = chat.findViewById(id(chat, "list"));
        layout(list);
        return list;
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static String text(Activity a, String name) {
        return ((TextView) a.findViewById(id(a, name))).getText().toString();
    }

    private void awaitToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Clicks the button with that text in the dialog on top. */
    private static void button(String text) {
        // Searches the whole view tree of the latest dialog and clicks the first TextView whose
        // text matches exactly; a missing button fails with its name.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        List<View> all = new ArrayList<>();
        collect(d.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        // Depth first, parent before children, so every view of the tree ends up in out.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Another user sends through the chat service; waits until it is in the conversation. */
    private EMMessage receive(final String conversation, String json) throws Exception {
        // HttpURLConnection buffers the body and completes the request at getResponseCode, so the
        // count below is taken before the message can arrive and a fast delivery is not counted in
        // the baseline.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/chat/messages").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        EMConversation before = EMClient.getInstance().chatManager().getConversation(conversation);
        // A conversation that does not exist yet counts as zero messages.
        final int count = before == null ? 0 : before.getAllMessages().size();
        assertEquals(200, con.getResponseCode());
        // Waits until the conversation holds more messages than before, then returns its latest
        // one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                EMConversation c = EMClient.getInstance().chatManager().getConversation(conversation);
                return c != null && c.getAllMessages().size() > count;
            }
        });
        return EMClient.getInstance().chatManager().getConversation(conversation).getLastMessage();
    }

    private JSONObject chatListEntry(String conversation) throws Exception {
        // Each exec returns its own Calls; once it has a result, the result's message is parsed as
        // a JSON array and the entry with that conversationId is returned, or null if none
        // matches.
        final Calls calls = exec("HuanXinPlugin", "getChatList", "[]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.last() != null;
            }
        });
        JSONArray list = new JSONArray(calls.last().getMessage());
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("conversationId").equals(conversation)) return list.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void aSentMessageCarriesTheAttributesTheChatListShows() throws Exception {
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        // The title text is the first child of title_bar.
        assertEquals("李四", ((TextView) ((ViewGroup) chat.findViewById(id(chat, "title_bar"))).getChildAt(0)).getText().toString());
        send(chat, "你好");
        // Sending clears the input field.
        assertEquals("", text(chat, "et_sendmessage"));
        messages(chat);
        assertEquals("你好", text(chat, "tv_chatcontent"));
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("lisi").getLastMessage();
        // The message carries the login's from_user_id and the peer as to_user_id; the chat list
        // builds its names and chat ids from these attributes.
        assertEquals("1001", sent.getStringAttribute("from_user_id"));
        assertEquals("lisi", sent.getStringAttribute("to_user_id"));
        JSONObject entry = chatListEntry("lisi");
        assertEquals("你好", entry.getString("lastMessage"));
        assertEquals("李四", entry.getString("toChatNickName"));
        assertEquals("1001", entry.getString("from_chatId"));
        assertEquals("1002", entry.getString("to_chatId"));
    }

    @Test
    public void textLeftUnsentIsTheDraftUntilSent() throws Exception {
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        send(chat, "第一条");
        ((TextView) chat.findViewById(id(chat, "et_sendmessage"))).setText("还没写完");
        // onPause saves the unsent text: the chat list shows it with the draft prefix, and
        // reopening the chat puts it back into the input.
        chat.onPause();
        assertEquals("[草稿]还没写完", chatListEntry("lisi").getString("lastMessage"));
        ChatActivity again = chat("singleChat", "lisi", "李四", "1002");
        assertEquals("还没写完", text(again, "et_sendmessage"));
        // Sending that same text clears the draft, so the list shows it without the prefix.
        send(again, "还没写完");
        again.onPause();
        assertEquals("还没写完", chatListEntry("lisi").getString("lastMessage"));
    }

    @Test
    public void eventsReloadRetitleAndCloseTheChat() throws Exception {
        ChatActivity chat = chat("groupChat", "g501", "项目组", "501");
        // activityInstance points at the chat that is open.
        assertEquals(chat, ChatActivity.activityInstance);
        receive("g501", "{\"from\":\"lisi\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"开会\"},\"ext\":{\"from_username\":\"李四\"}}");
        // The received group message shows in the list only after the refresh event reloads it.
        EventBus.getDefault().post(new EventBusReAdd("refresh", null, null));
        assertEquals("开会", ((TextView) messages(chat).findViewById(id(chat, "tv_chatcontent"))).getText().toString());
        // The rename event retitles the chat, and messages sent afterwards carry the new name as
        // to_username.
        EventBus.getDefault().post(new EventBusGroupName("新项目组"));
        assertEquals("新项目组", ((TextView) ((ViewGroup) chat.findViewById(id(chat, "title_bar"))).getChildAt(0)).getText().toString());
        send(chat, "好");
        assertEquals("新项目组", EMClient.getInstance().chatManager().getConversation("g501").getLastMessage().getStringAttribute("to_username"));
        // The close event finishes the chat.
        EventBus.getDefault().post(new EventBusClose());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void detailsOpenByChatType() throws Exception {
        ChatActivity group = chat("groupChat", "g501", "项目组", "501");
        // In a group chat, the details button opens group details with the group's chat id,
        // conversation id and name.
        group.findViewById(id(group, "right_layout")).performClick();
        Intent details = shadowOf(group).getNextStartedActivity();
        assertEquals("com.alrovan.icmp.demo.activity.GroupDetailsActivity", details.getComponent().getClassName());
        assertEquals("501", details.getStringExtra("groupId"));
        assertEquals("g501", details.getStringExtra("huanxinId"));
        assertEquals("项目组", details.getStringExtra("groupName"));
        shadowOf(group).receiveResult(details, Activity.RESULT_OK, null); // back from the group details: reload
        assertFalse(group.isFinishing());

        ChatActivity single = chat("singleChat", "lisi", "李四", "1002");
        receive("lisi", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"body\":{\"txt\":\"在吗\"},\"ext\":{\"from_username\":\"李四\",\"from_chatId\":\"1002\"}}");
        EventBus.getDefault().post(new EventBusReAdd("refresh", null, null));
        // The sender's avatar opens UserInfoActivity with the sender's from_chatId, 1002.
        messages(single).findViewById(id(single, "iv_userhead")).performClick();
        Intent profile = shadowOf(single).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1002", profile.getStringExtra("to_user_id"));
        single.findViewById(id(single, "right_layout")).performClick();
        details = shadowOf(single).getNextStartedActivity();
        assertEquals(ChatDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("lisi", ((ChatParamBean) details.getSerializableExtra("bean")).getTo_user_id());
        // RESULT_OK from the single chat's details finishes the chat, while the same result from
        // group details only reloads it.
        shadowOf(single).receiveResult(details, Activity.RESULT_OK, null); // the contact was deleted
        assertTrue(single.isFinishing());
    }

    @Test
    public void chatDetailsShowTheProfileClearAndPassTheFoundMessageUp() throws Exception {
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        send(chat, "周报");
        send(chat, "下午开会");
        chat.findViewById(id(chat, "right_layout")).performClick();
        final ChatDetailsActivity details = open(ChatDetailsActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "李四".equals(text(details, "tv_name"));
            }
        });
        assertEquals("账号：lisi", text(details, "tv_account"));
        assertEquals("发消息", text(details, "btn_state"));
        // The file screen receives the peer's username as to_user_id.
        details.findViewById(id(details, "st_file")).performClick();
        assertEquals("lisi", open(ChatFileActivity.class).getIntent().getStringExtra("to_user_id"));

        details.findViewById(id(details, "st_search")).performClick();
        GroupSearchMessageActivity search = open(GroupSearchMessageActivity.class);
        ((TextView) search.findViewById(id(search, "et_search"))).setText("开会");
        search.findViewById(id(search, "tv_search")).performClick();
        ListView found = search.findViewById(id(search, "list"));
        assertEquals(1, found.getCount());
        found.performItemClick(null, 0, 0);
        String msgId = shadowOf(search).getResultIntent().getStringExtra("msgId");
        assertEquals(EMClient.getInstance().chatManager().getConversation("lisi").getLastMessage().getMsgId(), msgId);
        // Results are relayed by hand along the chain: search to details, which finishes with
        // search_flag set, then details to chat, which selects the found message at position 1.
        shadowOf(details).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(details.isFinishing());
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("search_flag", false));
        shadowOf(chat).receiveResult(details.getIntent(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertFalse(chat.isFinishing());
        assertEquals(1, messages(chat).getSelectedItemPosition());

        // Rebuilt from the same intent because the first details screen has finished.
        final ChatDetailsActivity again = build(ChatDetailsActivity.class, details.getIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "李四".equals(text(again, "tv_name"));
            }
        });
        again.findViewById(id(again, "st_clear")).performClick();
        // Clearing asks for confirmation; after it, the toast shows and lisi's conversation is
        // empty.
        button("确定");
        assertEquals("聊天记录已清空", ShadowToast.getTextOfLatestToast());
        assertTrue(EMClient.getInstance().chatManager().getConversation("lisi").getAllMessages().isEmpty());
    }

    @Test
    public void userInfoAddsAStrangerAndDeletesAFriendWithTheHistory() throws Exception {
        // 1004 is a stranger whose account the server gives as zhaoliu; tapping the state button
        // sends a friend application to zhaoliu and disables the button.
        Intent stranger = new Intent(activity, UserInfoActivity.class).putExtra("to_user_id", "1004");
        final UserInfoActivity info = build(UserInfoActivity.class, stranger);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.tvState != null;
            }
        });
        assertEquals("添加好友", info.tvState.getText().toString());
        assertEquals("账号：zhaoliu", text(info, "tv_account"));
        info.tvState.performClick();
        awaitToast("请求已发送");
        assertFalse(info.tvState.isEnabled());
        assertNotNull(server.data.find("application", "to", "zhaoliu"));

        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        send(chat, "再见");
        // 1002 is lisi, already a friend with a message sent; deleting removes the contact and the
        // history and sets RESULT_OK.
        final UserInfoActivity friend = build(UserInfoActivity.class, new Intent(activity, UserInfoActivity.class).putExtra("to_user_id", "1002"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return friend.tvState != null;
            }
        });
        assertEquals("女", ((com.allen.library.SuperTextView) friend.findViewById(id(friend, "st_sex"))).getRightString());
        friend.tvState.performClick();
        button("确定");
        awaitToast("删除成功");
        assertEquals(Activity.RESULT_OK, shadowOf(friend).getResultCode());
        assertNull(server.data.find("contact", "to", "lisi"));
        assertTrue(EMClient.getInstance().chatManager().getConversation("lisi").getAllMessages().isEmpty());
    }

    @Test
    public void chatFilesFilterByNameAndOpenLocallyOrDownload() throws Exception {
        // Written into the served folder; photo.png is copied from a drawable so it holds real PNG
        // data.
        Files.write(new File(files, "report.txt").toPath(), "周报".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "photo.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/ease_chat_item_file.png").toPath()));
        String ext = ",\"ext\":{\"from_username\":\"李四\"}}";
        receive("lisi", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"FILE\",\"body\":{\"fileName\":\"report.txt\",\"url\":\"" + server.baseUrl() + "/files/report.txt\"}" + ext);
        final EMMessage image = receive("lisi", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"IMAGE\",\"body\":{\"fileName\":\"photo.png\",\"url\":\"" + server.baseUrl() + "/files/photo.png\"}" + ext);
        // Waits for both messages and for the image file to be downloaded under em/files.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().chatManager().getConversation("lisi").getAllMessages().size() == 2
                        && new File(activity.getFilesDir(), "em/files/photo.png").exists();
            }
        });
        ChatFileActivity screen = build(ChatFileActivity.class, new Intent(activity, ChatFileActivity.class).putExtra("to_user_id", "lisi"));
        EmptyRecyclerView list = screen.findViewById(id(screen, "rv_list"));
        TextView search = screen.findViewById(id(screen, "et_search"));
        search.setText("合同");
        // The search runs on the keyboard's send action; a name with no match empties the list and
        // shows the no-result text.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(id(screen, "tv_no_result")).getVisibility());
        assertEquals("未找到与合同匹配的结果", text(screen, "tv_no_result"));
        search.setText("report");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(id(screen, "tv_no_result")).getVisibility());

        layout(list);
        // The file is not local yet, so the tap opens EaseShowNormalFileActivity and marks the
        // message acked.
        list.getChildAt(0).findViewById(id(screen, "st_item")).performClick();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(EaseShowNormalFileActivity.class.getName(), download.getComponent().getClassName());
        EMMessage file = EMClient.getInstance().chatManager().getConversation("lisi").getAllMessages().get(0);
        assertTrue(file.isAcked());
        Activity downloading = build(EaseShowNormalFileActivity.class, download);
        // The download screen finishes by itself and hands off a VIEW intent.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return downloading.isFinishing();
            }
        });
        assertEquals(Intent.ACTION_VIEW, shadowOf(downloading).getNextStartedActivity().getAction());
        // Now the file is local, so the same tap opens VIEW directly.
        list.getChildAt(0).findViewById(id(screen, "st_item")).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // An empty search restores both items; row 1 is the image, which opens the big image
        // screen with a uri and is marked acked too.
        search.setText("");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        layout(list);
        list.getChildAt(1).findViewById(id(screen, "st_item")).performClick();
        Intent big = shadowOf(screen).getNextStartedActivity();
        assertEquals(EaseShowBigImageActivity.class.getName(), big.getComponent().getClassName());
        assertNotNull(big.getParcelableExtra("uri"));
        assertTrue(EMClient.getInstance().chatManager().getMessage(image.getMsgId()).isAcked());
    }

    @Test
    public void aReusedRowGetsNoThumbnailOfTheItemItShowedBefore() throws Exception {
        Files.write(new File(files, "pic.png").toPath(), Files.readAllBytes(new File("src/main/res/drawable/ease_chat_item_file.png").toPath()));
        // %<s reuses the file name in the URL; gone.png is never written, so that message has no
        // picture.
        String image = "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"IMAGE\",\"body\":{\"fileName\":\"%s\",\"url\":\"" + server.baseUrl() + "/files/%<s\"}}";
        EMMessage pic = receive("lisi", String.format(image, "pic.png"));
        receive("lisi", String.format(image, "gone.png"));
        String path = ((com.hyphenate.chat.EMImageMessageBody) pic.getBody()).getLocalUrl();
        waitFor(() -> new File(path).exists());
        ChatFileActivity screen = build(ChatFileActivity.class, new Intent(activity, ChatFileActivity.class).putExtra("to_user_id", "lisi"));
        RecyclerView list = screen.findViewById(id(screen, "rv_list"));
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound to pic.png and then rebound to gone.png, as a scrolled row would be;
        // once pic.png's thumbnail is cached, it must not have landed on the reused row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1); // scrolled: the row shows gone.png, which has no picture
        waitFor(() -> com.hyphenate.easeui.model.EaseImageCache.getInstance().get(com.hyphenate.easeui.utils.EaseImageUtils.getThumbnailImagePath(path)) != null);
        assertNull(((com.allen.library.SuperTextView) row.itemView.findViewById(id(screen, "st_item"))).getLeftIconIV().getDrawable());
    }

    @Test
    public void aTappedFileBubbleOpensTheFileScreenForThatMessage() throws Exception {
        EMMessage file = receive("lisi", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"FILE\",\"body\":{\"fileName\":\"report.txt\",\"url\":\""
                + server.baseUrl() + "/files/report.txt\"},\"ext\":{\"from_username\":\"李四\"}}");
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        // A tap on the file bubble opens the file screen with that message as the msg extra.
        messages(chat).findViewById(id(chat, "tv_chatcontent")).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(EaseShowNormalFileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(file.getMsgId(), ((EMMessage) opened.getParcelableExtra("msg")).getMsgId());
    }

    @Test
    public void aForwardedFileReachesTheOtherUserWithTheOriginalUrl() throws Exception {
        String url = server.baseUrl() + "/files/report.txt";
        receive("lisi", "{\"from\":\"lisi\",\"to\":\"zhangsan\",\"type\":\"FILE\",\"body\":{\"fileName\":\"report.txt\",\"url\":\""
                + url + "\"},\"ext\":{\"from_username\":\"李四\"}}");
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        // A long press starts the forward picker; row 1 is chosen without a tick, and the confirm
        // dialog opens the chat that sends the copy.
        messages(chat).findViewById(id(chat, "tv_chatcontent")).performLongClick();
        SelectContactsActivity picker = open(SelectContactsActivity.class);
        waitFor(() -> ((ListView) picker.findViewById(id(picker, "list"))).getCount() == 2);
        row(picker, 1, false);
        button("确定");
        build(ChatActivity.class, shadowOf(picker).getNextStartedActivity());
        EMMessage copy = EMClient.getInstance().chatManager().getConversation("wangwu").getLastMessage();
        // The relayed copy in wangwu's inbox keeps the file name and the URL the file first came
        // with.
        waitFor(() -> copy.status() == EMMessage.Status.SUCCESS);
        JSONObject relayed = inbox(server, "wangwu").getJSONObject(0);
        assertEquals("report.txt", relayed.getJSONObject("body").getString("fileName"));
        assertEquals(url, relayed.getJSONObject("body").getString("url"));
    }

    @Test
    public void anOpenedGroupChatNoLongerMarksItsMention() throws Exception {
        // em_at_list names zhangsan, so the chat list marks the group with isRedMessage 1.
        receive("g501", "{\"from\":\"wangwu\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"看一下\"},\"ext\":{\"from_username\":\"王五\","
                + "\"from_chatId\":\"1003\",\"to_username\":\"项目组\",\"to_chatId\":\"501\",\"em_at_list\":\"[\\\"zhangsan\\\"]\"}}");
        waitFor(() -> "1".equals(chatListEntry("g501").optString("isRedMessage")));
        // Opening and closing the group chat removes the mark and zeroes the unread count.
        chat("groupChat", "g501", "项目组", "501").finish();
        JSONObject entry = chatListEntry("g501");
        assertFalse(entry.has("isRedMessage"));
        assertEquals(0, entry.getInt("unreadMessagesCount"));
    }

    @Test
    public void searchFileReturnsTheNameResetReturnsEmptyBackReturnsNothing() {
        // Search returns the typed name, reset returns an empty name, and back cancels with no
        // result intent.
        SearchFileActivity search = build(SearchFileActivity.class, new Intent(activity, SearchFileActivity.class));
        ((TextView) search.findViewById(id(search, "et_search"))).setText("周报");
        search.findViewById(id(search, "btn_search")).performClick();
        assertEquals("周报", shadowOf(search).getResultIntent().getStringExtra("name"));
        SearchFileActivity reset = build(SearchFileActivity.class, new Intent(activity, SearchFileActivity.class));
        reset.findViewById(id(reset, "btn_reset")).performClick();
        assertEquals("", shadowOf(reset).getResultIntent().getStringExtra("name"));
        SearchFileActivity back = build(SearchFileActivity.class, new Intent(activity, SearchFileActivity.class));
        back.back(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getResultIntent());
    }

    private SelectContactsActivity picker(Intent intent) throws Exception {
        // setClass keeps the given extras; the wait ends once the list has at least one row.
        final SelectContactsActivity picker = build(SelectContactsActivity.class, intent.setClass(activity, SelectContactsActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) picker.findViewById(id(picker, "list"))).getCount() > 0;
            }
        });
        return picker;
    }

    private static void layout(View v) {
        // Exact 1080 by 1920 measure specs, so lists lay out their rows the same way in every
        // test.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Taps a row of the picker's list (tick: the row itself, as the choosing types do). */
    private static void row(Activity picker, int position, boolean tick) {
        ListView list = picker.findViewById(id(picker, "list"));
        layout(list);
        // tick clicks the row view itself, the way the choosing types select; otherwise the list's
        // item click runs, as the single-pick types use.
        if (tick) list.getChildAt(position).performClick();
        else list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void pickerResultsPerType() throws Exception {
        // Type 1 picks a group member to mention: a tap returns that member's name and user id,
        // and confirm with nothing picked returns the atall flag.
        SelectContactsActivity at = picker(new Intent().putExtra("type", 1).putExtra("groupId", "501"));
        // members sorted by initial letter: 李四 L, 王五 W, 张三 Z
        assertEquals("wangwu", ((EaseUser) ((ListView) at.findViewById(id(at, "list"))).getItemAtPosition(1)).getUsername());
        row(at, 1, false);
        assertEquals("王五", shadowOf(at).getResultIntent().getStringExtra("name"));
        assertEquals("wangwu", shadowOf(at).getResultIntent().getStringExtra("userId"));
        SelectContactsActivity atAll = picker(new Intent().putExtra("type", 1).putExtra("groupId", "501"));
        atAll.findViewById(id(atAll, "btn_confirm")).performClick();
        assertEquals("atall", shadowOf(atAll).getResultIntent().getStringExtra("@flag"));

        ArrayList<String> exists = new ArrayList<>();
        exists.add("1002");
        // Type 2 adds people; 1002 is already in existName, so of the two ticked rows only 1003 is
        // returned, with its name prefixed by a space.
        SelectContactsActivity add = picker(new Intent().putExtra("type", 2).putExtra("isSingle", true).putExtra("existName", exists));
        row(add, 0, true);
        row(add, 1, true);
        add.findViewById(id(add, "btn_confirm")).performClick();
        Intent added = shadowOf(add).getResultIntent();
        assertEquals("[1003]", java.util.Arrays.toString(added.getStringArrayExtra("list")));
        assertEquals(" 王五", added.getStringExtra("name"));
        assertEquals(1, ((ArrayList<?>) added.getSerializableExtra("members")).size());

        // Type 3 removes group members and returns their usernames.
        SelectContactsActivity delete = picker(new Intent().putExtra("type", 3).putExtra("groupId", "501"));
        row(delete, 0, true);
        delete.findViewById(id(delete, "btn_confirm")).performClick();
        assertEquals("[lisi]", java.util.Arrays.toString(shadowOf(delete).getResultIntent().getStringArrayExtra("list")));

        // Type 5 with count 1 refuses a second pick with a toast and returns only the first.
        SelectContactsActivity video = picker(new Intent().putExtra("type", 5).putExtra("isSingle", true).putExtra("count", 1));
        row(video, 0, true);
        row(video, 1, true);
        assertEquals("最多只能选择1人", ShadowToast.getTextOfLatestToast());
        video.findViewById(id(video, "btn_confirm")).performClick();
        assertEquals("[lisi]", java.util.Arrays.toString(shadowOf(video).getResultIntent().getStringArrayExtra("list")));
    }

    @Test
    public void aContactWithABlankRemarkIsListed() throws Exception {
        java.util.Map<String, String> contact = new java.util.LinkedHashMap<>();
        contact.put("kind", "contact");
        contact.put("account", "zhangsan");
        contact.put("to", "zhaoliu");
        // A remark of a single space must not hide the contact: the list holds three rows.
        contact.put("remark", " ");
        server.data.add(contact);
        SelectContactsActivity add = picker(new Intent().putExtra("type", 2).putExtra("isSingle", true));
        assertEquals(3, ((ListView) add.findViewById(id(add, "list"))).getCount());
    }

    @Test
    public void forwardToAPersonOrAGroupSendsTheMessageThere() throws Exception {
        ChatActivity chat = chat("singleChat", "lisi", "李四", "1002");
        send(chat, "转给大家");
        messages(chat).findViewById(id(chat, "tv_chatcontent")).performLongClick();
        SelectContactsActivity toPerson = open(SelectContactsActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) toPerson.findViewById(id(toPerson, "list"))).getCount() == 2;
            }
        });
        // Picking wangwu and confirming finishes the source chat and starts a single chat (type 1)
        // whose bean names wangwu and chatId 1003.
        row(toPerson, 1, false);
        button("确定");
        assertTrue(chat.isFinishing());
        Intent forward = shadowOf(toPerson).getNextStartedActivity();
        ChatParamBean bean = new Gson().fromJson(forward.getStringExtra("bean"), ChatParamBean.class);
        assertEquals(1, forward.getIntExtra("type", 0));
        assertEquals("wangwu", bean.getTo_user_id());
        assertEquals("1003", bean.getChatId());
        // Building that chat sends the forwarded text, carrying the new peer's name.
        build(ChatActivity.class, forward);
        EMMessage copy = EMClient.getInstance().chatManager().getConversation("wangwu").getLastMessage();
        assertEquals("转给大家", ((EMTextMessageBody) copy.getBody()).getMessage());
        assertEquals("王五", copy.getStringAttribute("to_username"));

        // Switching to groups opens a second picker; choosing the group starts a group chat (type
        // 2) and returns RESULT_OK, and the copy goes out as a group message to chatId 501.
        toPerson.findViewById(id(toPerson, "stv_change_group")).performClick();
        Intent groupPicker = shadowOf(toPerson).getNextStartedActivity();
        final SelectContactsActivity toGroup = picker(groupPicker);
        row(toGroup, 0, false);
        button("确定");
        Intent toGroupChat = shadowOf(toGroup).getNextStartedActivity();
        assertEquals(2, toGroupChat.getIntExtra("type", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(toGroup).getResultCode());
        build(ChatActivity.class, toGroupChat);
        EMConversation group = EMClient.getInstance().chatManager().getConversation("g501");
        assertEquals(EMMessage.ChatType.GroupChat, group.getLastMessage().getChatType());
        assertEquals("501", group.getLastMessage().getStringAttribute("to_chatId"));
    }

    @Test
    public void aTappedChatPushIsHandedToTheLoginThroughConstant() {
        Constant.push = false;
        Intent launch = new Intent(activity, MainActivity.class).putExtra("uri", "intent:#Intent;component=x/y;end");
        // A new intent with a uri reaches MainActivity, which records the push flag and the uri in
        // Constant; the flag is reset afterwards so later tests start from false.
        controller.newIntent(launch);
        assertTrue(Constant.push);
        assertEquals("intent:#Intent;component=x/y;end", Constant.uri);
        Constant.push = false;
    }
}
