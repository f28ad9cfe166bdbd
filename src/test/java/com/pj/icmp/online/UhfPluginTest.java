/*
 * Tests UhfPlugin by writing tag ids, one per line, into a temp file named by the uhf.tags
 * property and starting the inventory through startEndEpc. Each Calls object records, in order,
 * every PluginResult sent to its callback. The listener is registered once per test and reused by
 * later start calls, and des runs after every test.
 */
package com.pj.icmp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seuic.uhf.UHFService;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

public class UhfPluginTest extends AppTest {

    private File field;
    private Calls listener;

    @Before
    public void tagsInRange() throws Exception {
        field = File.createTempFile("uhf", ".txt");
        // Each test gets its own empty file, so tags written by one test never reach the next.
        System.setProperty("uhf.tags", field.getPath());
    }

    @After
    public void closeReader() throws Exception {
        exec("UhfPlugin", "des", "[]");
        System.clearProperty("uhf.tags");
    }

    private void start(String... tags) throws Exception {
        if (listener == null) listener = exec("UhfPlugin", "listener", "[]");
        Files.write(field.toPath(), Arrays.asList(tags));
        exec("UhfPlugin", "startEndEpc", "[{\"state\":\"start\"}]");
        // Waits for at least one result per tag written; the inventory may send more, so later
        // assertions look only at the first results or the last.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listener.results.size() >= tags.length;
            }
        });
    }

    /** Tags keep coming while the inventory runs: none for a short while means it stopped. */
    private void assertNoMoreTags() throws Exception {
        // Idling the main looper before each count delivers the results queued on it, so the 400
        // ms gap compares only results already handed over.
        ShadowLooper.idleMainLooper();
        int seen = listener.results.size();
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        assertEquals(seen, listener.results.size());
    }

    @Test
    public void startSendsTheTagsInTheFieldToTheListener() throws Exception {
        start("3000E2001A2B3C4D", "3000E28068940000");
        // The id loses its first four characters and the rest is split into spaced pairs:
        // 3000E2001A2B3C4D becomes E2 00 1A 2B 3C 4D.
        assertEquals("{\"epcId\":\"E2 00 1A 2B 3C 4D\"}", listener.results.get(0).getMessage());
        assertEquals("{\"epcId\":\"E2 80 68 94 00 00\"}", listener.results.get(1).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), listener.last().getStatus());
        assertTrue(listener.last().getKeepCallback());
    }

    @Test
    public void tagsFoundBeforeTheListenerIsCalledAreSentOnceItIs() throws Exception {
        Files.write(field.toPath(), Arrays.asList("3000E2001A2B3C4D"));
        exec("UhfPlugin", "startEndEpc", "[{\"state\":\"start\"}]");
        // Gives the inventory time to read the tag while no listener is registered; the test
        // passes only if that tag is delivered once listener is called.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        listener = exec("UhfPlugin", "listener", "[]");
        waitFor(() -> !listener.results.isEmpty());
    }

    @Test
    public void theInventoryGoesOnWhenTheMainThreadIsBusySendingATag() throws Exception {
        // Registered through execute directly because this Calls subclass parks the sending thread
        // for 200 ms after the first result; three results in all show that reading goes on during
        // that stall.
        listener = new Calls(webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                if (results.size() == 1) LockSupport.parkNanos(200000000L);
            }
        };
        webView.getPluginManager().getPlugin("UhfPlugin").execute("listener", "[]", listener);
        start("3000E2001A2B3C4D");
        waitFor(() -> listener.results.size() >= 3);
    }

    @Test
    public void anOddIdKeepsItsLastCharacterWithTheLastPair() throws Exception {
        // 3000E2001A3 drops 3000 to give E2001A3, which pairs as E2, 00 and the three-character
        // 1A3.
        start("3000E2001A3");
        assertEquals("{\"epcId\":\"E2 00 1A3\"}", listener.results.get(0).getMessage());
    }

    @Test
    public void anyOtherStateStopsTheInventory() throws Exception {
        start("3000E2001A2B3C4D");
        exec("UhfPlugin", "startEndEpc", "[{\"state\":\"stop\"}]");
        assertNoMoreTags();
        assertTrue(UHFService.getInstance(activity).isOpen());
    }

    @Test
    public void refreshAnswersSuccess() throws Exception {
        Calls calls = exec("UhfPlugin", "refresh", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), calls.last().getStatus());
        assertFalse(calls.last().getKeepCallback());
    }

    @Test
    public void desStopsTheInventoryAndClosesTheReader() throws Exception {
        start("3000E2001A2B3C4D");
        exec("UhfPlugin", "des", "[]");
        assertFalse(UHFService.getInstance(activity).isOpen());
        assertNoMoreTags();
    }
}
