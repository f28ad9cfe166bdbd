/*
 * Tests of the clock-in plugin on the AppTest base, which supplies activity, exec and waitFor.
 * Each test calls jump through exec, takes the intent it started and builds ClockActivity from it
 * by hand. The test then steers the screen through permissions, network callbacks, GPS fixes and
 * the local server's punch data. A new server on a free port is started for each test. The
 * server's time of day is frozen with at() and reset afterwards, since ClockHandler.clock is
 * static.
 */
package com.alrovan.clockPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.alrovan.clockPlugin.util.MResource;
import com.pj.icmp.online.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.ClockHandler;
import stubserver.StubServer;

public class ClockPluginTest extends AppTest {

    /**
     * The four permissions the screen requests, as the refusal test counts. open() grants them
     * beforehand.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // the seeded sites of the "icmp" service (stubs/server/data.txt)
    private static final double SITE1_LAT = 39.915119, SITE1_LON = 116.403963;
    private static final double SITE2_LAT = 39.908823, SITE2_LON = 116.397470;
    /**
     * One fixed day builds both the frozen clock and the seeded punch records, so the server sees
     * them on the same day.
     */
    private static final String DAY = "2026-03-02";

    private StubServer server;
    private ClockActivity clock;
    private ActivityController<ClockActivity> screen;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so each test gets its own server and base URL.
        server = StubServer.start(0, new File("stubs/server/data.txt"), new File("target/stub-files"));
    }

    @After
    public void stopServer() {
        server.stop();
        // ClockHandler.clock is static; without this reset, a frozen time would carry into later
        // tests.
        ClockHandler.clock = Clock.systemDefaultZone();
    }

    private static void at(String time) {
        // at("09:10") freezes the server's clock at 09:10 local time on DAY.
        ClockHandler.clock = Clock.fixed(LocalDateTime.parse(DAY + "T" + time).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    /** clockPlugin jump as the web layer calls it, then the screen it starts (permissions already granted). */
    private ClockActivity open(String service, String key) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Args in order: account, password, service, base URL with a trailing slash, and service
        // key. They become the extras name, pass, serviceName, baseUrl and header.
        exec("clockPlugin", "jump", "[\"zhangsan\",\"123456\",\"" + service + "\",\"" + server.baseUrl() + "/\",\"" + key + "\"]");
        // Robolectric records the started intent without launching it, so the screen is built from
        // that intent here.
        screen = Robolectric.buildActivity(ClockActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        clock = screen.get();
        return clock;
    }

    private ClockActivity openShown(String time) throws Exception {
        at(time);
        open("icmp", "icmp-service-key");
        // Shown means either the waiting panel or the done panel is visible, that is, the clock
        // info fetch has answered.
        waitFor(() -> visible("lin_one") || visible("lin_third"));
        return clock;
    }

    private <T extends View> T view(String name) {
        // Ids are resolved by name through MResource; an unknown name gives a lookup that finds no
        // view.
        return clock.findViewById(MResource.getIdByName(clock, "id", name));
    }

    private boolean visible(String name) {
        return view(name).getVisibility() == View.VISIBLE;
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void networkUp() {
        // Stands for the network coming up: every registered callback gets onAvailable for network
        // handle 1.
        for (ConnectivityManager.NetworkCallback c : shadowOf((ConnectivityManager) clock.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            c.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** The phone's GPS gets a fix there; the location client reads it within its 2 s scan span. */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) clock.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The looper time advanced here is fake, so no real delay is needed for the fix to be
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private BaiduMap map() {
        return ((MapView) view("bmapView")).getMap();
    }

    private void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text does not count
        // once another has followed.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void jumpOpensClockActivityWithTheExtras() throws Exception {
        // The base URL here is never fetched, because only the started intent is examined and no
        // screen is built.
        exec("clockPlugin", "jump", "[\"zhangsan\",\"123456\",\"icmp\",\"http://127.0.0.1:1/\",\"k\"]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("zhangsan", started.getStringExtra("name"));
        assertEquals("123456", started.getStringExtra("pass"));
        assertEquals("icmp", started.getStringExtra("serviceName"));
        assertEquals("http://127.0.0.1:1/", started.getStringExtra("baseUrl"));
        assertEquals("k", started.getStringExtra("header"));
    }

    @Test
    public void aRefusedPermissionClosesTheScreen() throws Exception {
        exec("clockPlugin", "jump", "[\"zhangsan\",\"123456\",\"icmp\",\"" + server.baseUrl() + "/\",\"icmp-service-key\"]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        clock = Robolectric.buildActivity(ClockActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(clock).getLastRequestedPermission();
        assertEquals(4, asked.requestedPermissions.length);
        // -1 is PERMISSION_DENIED, given for all four requested permissions.
        clock.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1, -1});
        assertEquals("请检查权限是否开启", ShadowToast.getTextOfLatestToast());
        assertTrue(clock.isFinishing());

        // granted, but changing system settings is not allowed and the user cancels
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The permissions are granted by open(), so the next hurdle is the write-settings dialog.
        open("icmp", "icmp-service-key");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要允许修改系统设置", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button2 is the dialog's negative button and button1 its positive one.
        dialog.findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请允许修改系统设置", ShadowToast.getTextOfLatestToast());
        assertTrue(clock.isFinishing());

        // the user goes to the settings screen and comes back without allowing it
        open("icmp", "icmp-service-key");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(clock).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(clock).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(clock.isFinishing());
        // canWrite reads the app op, which is still ERRORED.
        assertFalse(Settings.System.canWrite(clock));
    }

    @Test
    public void allowingSystemSettingsThenGoesOnToTheClockInfo() throws Exception {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        at("08:50");
        open("icmp", "icmp-service-key");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(clock).getNextStartedActivity();
        // a new task would hand back RESULT_CANCELED at once, before the user is asked
        assertEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // the settings screen never answers RESULT_OK
        shadowOf(clock).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        // The op was switched to ALLOWED before the result arrived, so the screen stays open even
        // though the result is RESULT_CANCELED.
        assertFalse(clock.isFinishing());
        waitFor(() -> visible("lin_one"));
        assertEquals("上班打卡", text("tv_state"));
    }

    @Test
    public void aWaitingStatusShowsTheClockPanelWithTheTimeOfDay() throws Exception {
        openShown("08:50");
        assertEquals("上班打卡", text("tv_state"));
        assertEquals("09:00", text("tv_clock_time"));
        assertFalse(visible("lin_third"));
        // Hours and minutes are compared with the device's own clock, not the server's frozen
        // time.
        assertEquals(new SimpleDateFormat("HH").format(new Date()), text("tv_time"));
        assertEquals(new SimpleDateFormat("mm").format(new Date()), text("tv_time2"));
        ((TextView) view("tv_time2")).setText("");
        // The minutes field was blanked, and one second of looper time must refill it, so the
        // screen updates at least once a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(new SimpleDateFormat("mm").format(new Date()), text("tv_time2"));

        // A new screen is built with the server clock moved to the afternoon, so the evening
        // period is shown.
        openShown("17:00");
        assertEquals("下班打卡", text("tv_state"));
        assertEquals("18:00", text("tv_clock_time"));
        // each site: its circle and its marker
        assertEquals(4, map().getOverlays().size());
        CircleOptions circle = (CircleOptions) map().getOverlays().get(2);
        assertEquals(200, circle.radius);
        assertEquals(SITE2_LAT, circle.center.latitude, 0);
        assertEquals(MResource.getIdByName(clock, "mipmap", "ic_clock_position"), ((MarkerOptions) map().getOverlays().get(3)).icon.resourceId);
    }

    @Test
    public void aDoneStatusShowsItsTextsColoursAndIcon() throws Exception {
        Map<String, String> late = new LinkedHashMap<String, String>();
        late.put("kind", "punch");
        late.put("account", "zhangsan");
        late.put("service", "icmp");
        late.put("day", DAY);
        late.put("period", "on");
        late.put("time", "09:20");
        // A morning punch at 09:20 added before opening makes the server report that period done,
        // compared with the 09:00 time shown in tv_third_toast.
        server.data.add(late);
        openShown("10:00");
        assertFalse(visible("lin_one"));
        assertEquals("上班·迟到", text("tv_third_state"));
        assertEquals("09:00", text("tv_third_toast"));
        assertEquals("09:20", text("tv_third_time"));
        assertEquals(Color.parseColor("#BB544B"), ((TextView) view("tv_third_time")).getCurrentTextColor());
        assertEquals(MResource.getIdByName(clock, "mipmap", "ic_clock_zt_cd"),
                shadowOf(((ImageView) view("iv_third_img")).getDrawable()).getCreatedFromResId());
        assertFalse(visible("tv_third_update"));
    }

    @Test
    public void aFixInsideARangeHidesTheMapAndOneOutsideShowsIt() throws Exception {
        openShown("08:50");
        fix(SITE1_LAT, SITE1_LON);
        assertTrue(visible("lin_clock_scope"));
        // Inside a site's range, the scope panel replaces the map.
        assertFalse(visible("bmapView"));
        // a span of 0 gives the closest zoom, on the site
        assertEquals(22, map().getMapStatus().zoom, 0);
        assertEquals(SITE1_LAT, map().getMapStatus().target.latitude, 1e-9);
        assertEquals(SITE1_LAT, map().getLocationData().latitude, 0);

        // 230 m north of the second site (range 200): a span of about 300 m on the map's plane gives 18
        double lat = SITE2_LAT + 230 / 111319.49;
        fix(lat, SITE2_LON);
        assertFalse(visible("lin_clock_scope"));
        assertTrue(visible("bmapView"));
        assertEquals(18, map().getMapStatus().zoom, 0);
        // The map is centred midway between the fix and the nearest site.
        assertEquals((lat + SITE2_LAT) / 2, map().getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void theClockButtonChecksNetworkGpsAndRange() throws Exception {
        openShown("08:50");
        // No network callback has fired yet, so the network check fails before GPS or range is
        // looked at.
        view("lin_clock").performClick();
        assertEquals("请检查网络是否连接", ShadowToast.getTextOfLatestToast());

        networkUp();
        shadowOf((LocationManager) clock.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        view("lin_clock").performClick();
        Dialog gps = ShadowDialog.getLatestDialog();
        assertEquals("请前往设置开启GPS定位", ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        // Declining the GPS dialog gives a failure toast instead of opening settings.
        gps.findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("定位失败 请开启GPS定位", ShadowToast.getTextOfLatestToast());

        shadowOf((LocationManager) clock.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 0.01 degrees of latitude is about 1.1 km, far outside the 200 m range.
        fix(SITE2_LAT + 0.01, SITE2_LON);
        view("lin_clock").performClick();
        assertEquals("未在打卡范围内 禁止打卡", ShadowToast.getTextOfLatestToast());
        // A refused range check stores no punch on the server.
        assertNull(server.data.find("punch", "account", "zhangsan"));
    }

    @Test
    public void closingTheScreenDropsItsNetworkCallback() throws Exception {
        openShown("08:50");
        ConnectivityManager cm = (ConnectivityManager) clock.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One callback is registered while the screen lives, and destroying the screen removes it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void clockingInOnTimeClocksAtOnce() throws Exception {
        openShown("08:50");
        networkUp();
        fix(SITE1_LAT, SITE1_LON);
        view("lin_clock").performClick();
        waitForToast("打卡成功");
        assertTrue(visible("lin_third"));
        assertEquals("上班·正常", text("tv_third_state"));
        assertEquals("08:50", text("tv_third_time"));
        // The server records the frozen time, 08:50, as the punch time.
        assertEquals("08:50", server.data.find("punch", "account", "zhangsan").get("time"));
    }

    @Test
    public void clockingInLateAsksFirst() throws Exception {
        // 09:10 is past the 09:00 start, so a confirm dialog comes first, and nothing is stored
        // until tv_sure is clicked.
        openShown("09:10");
        networkUp();
        fix(SITE1_LAT, SITE1_LON);
        view("lin_clock").performClick();
        // Waits until the latest dialog is the custom confirm one, recognised by its tv_sure view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(MResource.getIdByName(clock, "id", "tv_sure")) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("你迟到了", ((TextView) confirm.findViewById(MResource.getIdByName(clock, "id", "tv_title"))).getText().toString());
        assertEquals("09:10", ((TextView) confirm.findViewById(MResource.getIdByName(clock, "id", "tv_time"))).getText().toString());
        assertNull(server.data.find("punch", "account", "zhangsan"));
        confirm.findViewById(MResource.getIdByName(clock, "id", "tv_sure")).performClick();
        waitForToast("打卡成功");
        assertEquals("上班·迟到", text("tv_third_state"));
        assertEquals("09:10", server.data.find("punch", "account", "zhangsan").get("time"));
    }

    @Test
    public void aWrongPasswordShowsTheRefusalAndAsksOnce() throws Exception {
        at("08:50");
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        exec("clockPlugin", "jump", "[\"zhangsan\",\"654321\",\"icmp\",\"" + server.baseUrl() + "/\",\"icmp-service-key\"]");
        clock = Robolectric.buildActivity(ClockActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitForToast("用户名或密码错误");
        // A real pause followed by a looper run leaves time for a repeated refusal; the toast
        // count must still be 1.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(visible("lin_one") || visible("lin_third"));
    }

    @Test
    public void failedOrRefusedFetchesAreShown() throws Exception {
        // With the server stopped, the first fetch fails. A new server on a new port then serves
        // the trial and branch services, which answer with the other two refusals.
        server.stop();
        open("icmp", "icmp-service-key");
        waitForToast("请求失败");
        server = StubServer.start(0, new File("stubs/server/data.txt"), new File("target/stub-files"));
        open("trial", "trial-service-key");
        waitForToast("没有配置考勤规则");
        open("branch", "branch-service-key");
        waitForToast("没有配置打卡地点 不能打卡");
        assertFalse(visible("lin_one") || visible("lin_third"));
        // The map view exists even though neither panel is shown.
        assertNotNull(map());
    }

    @Test
    public void aPageThatIsNotJsonIsShownAsAFailure() throws Exception {
        // a gateway's page, answered with 200 (the stub server's files serve it)
        File page = new File(server.filesDir, "gateway/webController/getPunchclockInfo");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        exec("clockPlugin", "jump", "[\"zhangsan\",\"123456\",\"icmp\",\"" + server.baseUrl() + "/files/gateway/\",\"icmp-service-key\"]");
        clock = Robolectric.buildActivity(ClockActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitForToast("请求失败");
    }
}
