/*
 * Drives the group screens (GroupDetailsActivity, its rename dialog and AllGroupMemberActivity)
 * under Robolectric against a StubServer started fresh for each test. Each test seeds records,
 * signs zhangsan in through the HuanXinPlugin imlogin call, opens activities through controllers
 * kept for teardown, clicks views found by resource name, and checks both the rendered views and
 * the server's records. The EventBus handlers put group-name and re-add events into one shared
 * list, which tests poll. signIn must finish before any screen opens, and signOut destroys every
 * opened screen before logging out and stopping the server.
 */
package com.alrovan.icmp.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.allen.library.SuperTextView;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.pj.icmp.online.AppTest;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The group screens as the signed-in zhangsan sees them, against the stub server: GroupDetailsActivity, the rename
 * dialog, AllGroupMemberActivity. Groups: 501 zhangsan's (zhangsan quiet), 502 lisi's organisation group, 503 lisi's.
 */
public class GroupScreensTest extends AppTest {

    private StubServer server;
    /**
     * Filled by the two onEvent handlers in arrival order and never cleared within a test, so a
     * test can only ask whether a value has arrived, with waitFor or contains.
     */
    private final List<Object> events = new ArrayList<Object>();
    /**
     * Every activity built through open, destroyed in signOut; a controller built directly, as in
     * repliesArrivingAfterTheScreenClosedAreDropped, is not listed here and must be torn down by
     * its own test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void signIn() throws Exception {
        // Each test starts from the same seed file plus a new temporary files directory, so
        // records added or changed by one test never reach the next.
        server = StubServer.start(0, new File("stubs/server/data.txt"), Files.createTempDirectory("files").toFile());
        // Both properties are set before the login below; signOut clears im.server but leaves
        // im.poll set.
        System.setProperty("im.server", server.baseUrl());
        System.setProperty("im.poll", "50");
        // zhaoliu is not a member of any group yet, so addingMembersThroughThePicker can add him
        // as user 1004; group 503 lists lisi first and has an empty quiet field and org 0.
        record("user|account=zhaoliu|id=1004|name=赵六|password=123456|token=token-zhaoliu");
        record("group|id=503|groupId=g503|groupName=小组|members=lisi,zhangsan|quiet=|org=0");
        // The member map lives on the HuanxinUtil singleton and outlives a test, so it is emptied
        // here; otherwise details could stop waiting on an entry a previous test left behind.
        HuanxinUtil.get().getGroupMemberMap().clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The JSON points the plugin at this test's server and signs in account zhangsan with
        // chatId 1001, the id the member lists and the removal request use for him.
        Calls login = exec("HuanXinPlugin", "imlogin", "[{\"baseUrl\":\"" + server.baseUrl() + "\",\"pushUrl\":\"\",\"username\":\"zhangsan\","
                + "\"ext\":{\"from_user_id\":\"1001\",\"from_username\":\"张三\",\"from_headportrait\":\"\"},\"token\":\"token-zhangsan\","
                + "\"chatId\":\"1001\",\"pushAppId\":\"\",\"chatKey\":\"demo#icmp\"}]");
        // Waits only until the plugin has answered at all; what the answer says is not checked.
        waitFor(() -> login.last() != null);
        // Registered after login, so events posted while signing in never reach the list.
        EventBus.getDefault().register(this);
    }

    @After
    public void signOut() throws Exception {
        EventBus.getDefault().unregister(this);
        for (ActivityController<? extends Activity> c : opened) c.pause().stop().destroy();
        EMClient.getInstance().logout(false, null);
        // The server is stopped only once the client reports no current user, so the logout above
        // runs while the server is still up.
        waitFor(() -> EMClient.getInstance().getCurrentUser() == null);
        server.stop();
        System.clearProperty("im.server");
    }

    public void onEvent(EventBusGroupName e) {
        events.add(e.getValue());
    }

    /**
     * Joined as state and value, for example ADD_FLAG:赵六 after adding a member, or refresh:null
     * when the value is null.
     */
    public void onEvent(EventBusReAdd e) {
        events.add(e.getState() + ":" + e.getValue());
    }

    /**
     * Parses a pipe-separated line: the first field becomes kind, and every other field is split
     * at its first equals sign, so a value may hold further equals signs. An empty value survives:
     * quiet= gives key quiet with an empty string. A field without an equals sign throws
     * ArrayIndexOutOfBoundsException.
     */
    private void record(String line) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        String[] parts = line.split("\\|");
        r.put("kind", parts[0]);
        for (int i = 1; i < parts.length; i++) r.put(parts[i].split("=", 2)[0], parts[i].split("=", 2)[1]);
        server.data.add(r);
    }

    /**
     * The map comes straight from the server's data, so a test can change a record with put (as
     * groupEventsCloseOrReloadTheScreen does); the dissolve test expects null once the group is
     * gone.
     */
    private Map<String, String> group(String id) {
        return server.data.find("group", "id", id);
    }

    /** Opens the details of a group and waits for its members and the organisation answer. */
    private GroupDetailsActivity details(String id, String name) throws Exception {
        // The chat id is the numeric id with a g prefix, 501 giving g501, matching the groupId
        // field of the records.
        Intent intent = new Intent(activity, GroupDetailsActivity.class).putExtra("groupId", id).putExtra("huanxinId", "g" + id).putExtra("groupName", name);
        GroupDetailsActivity a = open(GroupDetailsActivity.class, intent);
        EaseTitleBar bar = view(a, "title_bar");
        // Loading is done when the member map has this group and the title bar's right side has
        // settled: the add icon is visible for an ordinary group, while an organisation group
        // keeps it invisible and has no click listener on that side.
        waitFor(() -> HuanxinUtil.get().getGroupMemberMap().containsKey(id)
                && (bar.getRightImage().getVisibility() == View.VISIBLE || !bar.getRightLayout().hasOnClickListeners()));
        return a;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Activity a, String name) {
        // Resources are looked up by name; the cast is unchecked, so the wrong view type fails at
        // the caller's assignment with ClassCastException.
        return (T) a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /**
     * With no real window the grid has no children, so it is measured at an exact 1000 px width
     * and unbounded height and laid out at that size, making every cell a child. Calling grid
     * again inside waitFor repeats this, so cells added after loading show up.
     */
    private static GridView grid(Activity a) {
        GridView grid = view(a, "gridview");
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 1000, grid.getMeasuredHeight());
        return grid;
    }

    /**
     * Acts on the newest dialog only; if no view's text equals 确定 exactly, find returns null and
     * the click throws.
     */
    private static void confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains(message));
        find(d.getWindow().getDecorView(), "确定").performClick();
    }

    /**
     * Collects the texts depth-first, each followed by a space, so a message can be checked with
     * contains without knowing which view holds it.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static View find(View v, String text) {
        // contentEquals compares the characters of any CharSequence, styled text included; the
        // first match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A request of another user to the stub server (token given) or of the chat service (none). */
    private int request(String method, String path, String token, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        con.setRequestMethod(method);
        if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con.getResponseCode();
    }

    @Test
    public void theOwnerSeesTheMembersAndMayDissolve() throws Exception {
        // The chat screen for g501 is opened first so the test can see that dissolving the group
        // finishes it too.
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("type", 2)
                .putExtra("bean", "{\"to_user_id\":\"g501\",\"to_username\":\"项目组\",\"chatId\":\"501\"}"));
        GroupDetailsActivity a = details("501", "项目组");
        GridView grid = grid(a);
        // Three members (zhangsan, lisi, wangwu) plus the cell that opens the full list, which
        // sits at index 3.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("张三", ((TextView) grid.getChildAt(0).findViewById(id(a, "tv_name"))).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(id(a, "rl_all")).getVisibility());
        // As owner, zhangsan gets the dissolve button and not the leave button.
        assertEquals(View.GONE, view(a, "btn_exit_grp").getVisibility());
        assertEquals(View.VISIBLE, view(a, "btn_exitdel_grp").getVisibility());
        assertEquals(View.VISIBLE, ((EaseTitleBar) view(a, "title_bar")).getRightImage().getVisibility());
        assertEquals("项目组", ((SuperTextView) view(a, "st_change_group_name")).getRightString());
        // zhangsan's notifications of 501 are off: the switch is open
        assertTrue(((EaseSwitchButton) view(a, "switch_btn")).isSwitchOpen());

        // Cell 1 is lisi, so the user screen gets his id 1002 and chat name lisi.
        grid.getChildAt(1).findViewById(id(a, "button_avatar")).performClick();
        Intent user = shadowOf(a).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1002", user.getStringExtra("to_user_id"));
        assertEquals("lisi", user.getStringExtra("huanxinId"));
        grid.getChildAt(3).findViewById(id(a, "tv_all")).performClick();
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals(AllGroupMemberActivity.class.getName(), all.getComponent().getClassName());
        // The default passed is true, so this passes only if the extra was put as false.
        assertFalse(all.getBooleanExtra("isOrgGroup", true));

        view(a, "btn_exitdel_grp").performClick();
        confirm("确定解散群组吗?");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(chat.isFinishing());
        // Dissolving removes group 501 from the server's data.
        assertNull(group("501"));
    }

    @Test
    public void repliesArrivingAfterTheScreenClosedAreDropped() throws Exception {
        // Built directly instead of through open, so it is not in opened and is destroyed below.
        ActivityController<GroupDetailsActivity> c = Robolectric.buildActivity(GroupDetailsActivity.class, new Intent(activity, GroupDetailsActivity.class)
                .putExtra("groupId", "501").putExtra("huanxinId", "g501").putExtra("groupName", "项目组")).setup();
        // The member request starts and the screen is destroyed before its reply. The loop then
        // spends about a second (20 times 50 ms) running the main looper so the reply lands on the
        // dead screen; the test passes if nothing throws.
        c.get().getPresenter().getGroupMembers(c.get());
        c.pause().stop().destroy();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theGridShowsFourteenMembersAndTheAllCell() throws Exception {
        StringBuilder members = new StringBuilder("zhangsan");
        for (int i = 0; i < 19; i++) {
            // Ids are 20 followed by the index, so u0 gets 200 and u18 gets 2018.
            record("user|account=u" + i + "|id=20" + i + "|name=用户" + i + "|password=1|token=t" + i);
            members.append(",u").append(i);
        }
        record("group|id=504|groupId=g504|groupName=大组|members=" + members + "|quiet=|org=0");
        GroupDetailsActivity a = details("504", "大组");
        GridView grid = grid(a);
        // Twenty members, yet only 15 cells: 14 members and then the full-list cell at index 14.
        assertEquals(15, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(14).findViewById(id(a, "rl_all")).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(13).findViewById(id(a, "rl_all")).getVisibility());
    }

    @Test
    public void aMemberOfAnOrganisationGroupCanNeitherAddNorLeave() throws Exception {
        GroupDetailsActivity a = details("502", "全体员工");
        assertEquals(View.GONE, view(a, "btn_exit_grp").getVisibility());
        assertEquals(View.GONE, view(a, "btn_exitdel_grp").getVisibility());
        EaseTitleBar bar = view(a, "title_bar");
        // For an organisation group the add icon is invisible and the right side has no click
        // handler.
        assertEquals(View.INVISIBLE, bar.getRightImage().getVisibility());
        assertFalse(bar.getRightLayout().hasOnClickListeners());
        // notifications on: the switch is closed
        assertFalse(((EaseSwitchButton) view(a, "switch_btn")).isSwitchOpen());
        GridView grid = grid(a);
        grid.getChildAt(3).findViewById(id(a, "tv_all")).performClick();
        // The default is false, so this holds only if the full-list screen is told it shows an
        // organisation group.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isOrgGroup", false));
    }

    @Test
    public void aMemberLeavesTheGroup() throws Exception {
        GroupDetailsActivity a = details("503", "小组");
        assertEquals(View.VISIBLE, view(a, "btn_exit_grp").getVisibility());
        assertEquals(View.GONE, view(a, "btn_exitdel_grp").getVisibility());
        view(a, "btn_exit_grp").performClick();
        confirm("确定退出群聊吗?");
        waitFor(a::isFinishing);
        // After zhangsan leaves, lisi is the only member on the server.
        assertEquals("lisi", group("503").get("members"));
    }

    @Test
    public void theSwitchBlocksAndLetsThroughTheGroupsNotifications() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        EaseSwitchButton sw = view(a, "switch_btn");
        // The switch starts open because zhangsan is quiet in 501; the first click closes it at
        // once, and the server's quiet field and the local not-disturb list follow later, hence
        // the wait. The second click reverses all three.
        view(a, "rl_switch_block_groupmsg").performClick();
        assertFalse(sw.isSwitchOpen());
        waitFor(() -> group("501").get("quiet").isEmpty() && !HuanxinUtil.get().getNotDisturbIds().contains("501"));
        view(a, "rl_switch_block_groupmsg").performClick();
        assertTrue(sw.isSwitchOpen());
        waitFor(() -> group("501").get("quiet").equals("zhangsan") && HuanxinUtil.get().getNotDisturbIds().contains("501"));
    }

    private DialogFragment renameDialog(GroupDetailsActivity a, String name) {
        view(a, "st_change_group_name").performClick();
        // The main looper is run so the dialog fragment, tagged a, is attached before it is looked
        // up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("a");
        EditText et = dialog.getDialog().findViewById(id(a, "et_name"));
        assertEquals("项目组", et.getText().toString());
        et.setText(name);
        dialog.getDialog().findViewById(id(a, "tv_confirm")).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The dialog must be gone after confirm whether the name was accepted or refused; the
        // refusal test depends on that.
        assertFalse(dialog.isAdded());
        return dialog;
    }

    @Test
    public void renamingTheGroup() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        renameDialog(a, "项目一组");
        waitFor(() -> events.contains("项目一组"));
        assertEquals("项目一组", ((SuperTextView) view(a, "st_change_group_name")).getRightString());
        assertEquals("项目一组", group("501").get("groupName"));
    }

    @Test
    public void theRenameDialogRefusesAnEmptyABlankOrTheSameName() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        // Each case pairs an input with the toast it must raise: empty and blank names share one
        // message, the unchanged name has another.
        String[][] cases = {{"", "群名不能为空"}, {"   ", "群名不能为空"}, {"项目组", "两次群名不要相同"}};
        for (String[] c : cases) {
            renameDialog(a, c[0]);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // Gives any request 200 ms to reach the server before the test checks that the name did
        // not change.
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("项目组", group("501").get("groupName"));
        assertFalse(events.contains("") || events.contains("   ") || events.contains("项目组"));
    }

    @Test
    public void clearingTheHistory() throws Exception {
        // Sent as the chat service, with no token, from wangwu to g501, so a conversation with a
        // message exists before the screen opens.
        assertEquals(200, request("POST", "/chat/messages", null,
                "{\"from\":\"wangwu\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"开会\"},\"ext\":{}}"));
        waitFor(() -> EMClient.getInstance().chatManager().getConversation("g501") != null);
        GroupDetailsActivity a = details("501", "项目组");
        view(a, "clear_all_history").performClick();
        // This prompt ends in a full-width question mark, unlike the others, and must match
        // exactly.
        confirm("确定清空聊天记录吗？");
        EMConversation c = EMClient.getInstance().chatManager().getConversation("g501");
        assertTrue(c.getAllMessages().isEmpty());
        assertEquals("聊天记录已清空", ShadowToast.getTextOfLatestToast());
        // The re-add event has state refresh and a null value, which the handler turns into
        // refresh:null.
        assertTrue(events.contains("refresh:null"));
    }

    @Test
    public void addingMembersThroughThePicker() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        ((EaseTitleBar) view(a, "title_bar")).getRightLayout().performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("type", 0));
        // The picker is given the ids of the current members in grid order so it can leave them
        // out.
        assertEquals(Arrays.asList("1001", "1002", "1003"), pick.getStringArrayListExtra("existName"));
        EaseUser zhaoliu = new EaseUser("1004");
        zhaoliu.setNickname("赵六");
        ArrayList<EaseUser> chosen = new ArrayList<EaseUser>(Arrays.asList(zhaoliu));
        // The result carries the chosen id, a name with a leading space and the EaseUser list; the
        // event checked below has no leading space.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("list", new String[]{"1004"}).putExtra("name", " 赵六").putExtra("members", chosen));
        // Four members plus the full-list cell.
        waitFor(() -> grid(a).getAdapter().getCount() == 5);
        assertEquals("zhangsan,lisi,wangwu,zhaoliu", group("501").get("members"));
        assertTrue(events.contains("ADD_FLAG:赵六"));
    }

    @Test
    public void sharedFilesAndMessageSearch() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        view(a, "st_share_files").performClick();
        Intent files = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatFileActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("g501", files.getStringExtra("to_user_id"));
        view(a, "st_search_meessage").performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupSearchMessageActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("g501", search.getStringExtra("groupId"));
        // a message picked in the search is handed up and the screen closes
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("msgId", "m1"));
        assertTrue(a.isFinishing());
        // The picked message id is handed back through the result intent.
        assertEquals("m1", shadowOf(a).getResultIntent().getStringExtra("msgId"));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // signOut can destroy it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private RecyclerView allMembers(String id, boolean org) {
        Intent intent = new Intent().putExtra("groupId", id).putExtra("huanxinId", "g" + id).putExtra("isOrgGroup", org);
        RecyclerView list = view(open(AllGroupMemberActivity.class, intent), "rv_list");
        // Measured and laid out at an exact 1000 by 2000 px so every row exists as a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static boolean swipes(RecyclerView list, int row) {
        // Reads the private canLeftSwipe field of the row's root view; the generic getField return
        // is unboxed to boolean here.
        return ReflectionHelpers.getField(list.getChildAt(row), "canLeftSwipe");
    }

    @Test
    public void theOwnerRemovesAMemberFromTheList() throws Exception {
        GroupDetailsActivity details = details("501", "项目组");
        RecyclerView list = allMembers("501", false);
        Activity a = (Activity) list.getContext();
        // Rows are zhangsan, lisi and wangwu, in that order.
        assertEquals(3, list.getChildCount());
        assertEquals("李四", ((TextView) list.getChildAt(1).findViewById(id(a, "tv_name"))).getText().toString());
        assertEquals("账号：lisi", ((TextView) list.getChildAt(1).findViewById(id(a, "tv_account"))).getText().toString());
        // the owner may swipe every row but their own
        assertFalse(swipes(list, 0));
        assertTrue(swipes(list, 1) && swipes(list, 2));
        // Deleting oneself still asks for confirmation; only after OK is it refused with a toast.
        list.getChildAt(0).findViewById(id(a, "tv_delete")).performClick();
        confirm("确定要删除该成员吗?");
        assertEquals("群主不能移除自己", ShadowToast.getTextOfLatestToast());

        list.getChildAt(1).findViewById(id(a, "rl_group")).performClick();
        assertEquals("1002", shadowOf(a).getNextStartedActivity().getStringExtra("to_user_id"));
        list.getChildAt(1).findViewById(id(a, "tv_delete")).performClick();
        confirm("确定要删除该成员吗?");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
        // the details screen hears the removal and has the server remove lisi
        waitFor(() -> grid(details).getAdapter().getCount() == 3);
        assertEquals("zhangsan,wangwu", group("501").get("members"));
    }

    @Test
    public void noSwipeInAnOrganisationGroupNorForAMember() throws Exception {
        // details runs first in both cases so the member map has the group before the list screen
        // opens; in 503 zhangsan is a member, not the owner.
        details("503", "小组");
        RecyclerView member = allMembers("503", false);
        assertFalse(swipes(member, 0) || swipes(member, 1));
        // org=1 makes 505 an organisation group.
        record("group|id=505|groupId=g505|groupName=部门|members=zhangsan,lisi|quiet=|org=1");
        details("505", "部门");
        RecyclerView org = allMembers("505", true);
        assertFalse(swipes(org, 0) || swipes(org, 1));
    }

    @Test
    public void groupEventsCloseOrReloadTheScreen() throws Exception {
        GroupDetailsActivity a = details("501", "项目组");
        // The record is changed directly to add zhaoliu, then an adminAdded event from the chat
        // service makes the screen reload: four members plus the full-list cell gives 5.
        group("501").put("members", "zhangsan,lisi,wangwu,zhaoliu");
        assertEquals(200, request("POST", "/chat/group-events", null, "{\"groupId\":\"g501\",\"event\":\"adminAdded\",\"member\":\"lisi\"}"));
        waitFor(() -> grid(a).getAdapter().getCount() == 5);

        GroupDetailsActivity b = details("503", "小组");
        // lisi, the owner, removes zhangsan
        assertEquals(200, request("DELETE", "/im/groups/503/members/1001", "token-lisi", null));
        waitFor(b::isFinishing);
    }
}
