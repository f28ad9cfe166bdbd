/*
 * Tests the vorgea plugin against a socat pty pair. Each test lists the ports in the links folder
 * named by the serial.links property, connects the reader or scanner side, writes device output
 * into feed, and then checks the results recorded by Calls. The connectors are static fields on
 * vorgea, so closePort disconnects both before socat is killed.
 */
package com.pj.icmp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yk.vorgea.vorgea;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The reader and the scanner are a pseudo-terminal pair (socat): the app opens links/ttyRFID, the test plays the device on feed. */
public class VorgeaPluginTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Process socat;
    private File feed;

    @Before
    public void offerPort() throws Exception {
        final File links = folder.newFolder("links");
        feed = new File(folder.getRoot(), "feed");
        // Each side is raw with echo off, so bytes written to feed arrive unchanged at the link
        // the app opens.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + links + "/ttyRFID",
                "pty,raw,echo=0,link=" + feed).start();
        // socat creates its links after the process starts, so the test waits for both before
        // going on.
        waitFor(() -> new File(links, "ttyRFID").exists() && feed.exists());
        // ttyGone points nowhere: it is listed but cannot be opened.
        Files.createSymbolicLink(Paths.get(links.getPath(), "ttyGone"), Paths.get("/nonexistent/ttyGone"));
        System.setProperty("serial.links", links.getPath());
    }

    @After
    public void closePort() {
        vorgea.connector.disConnect();
        vorgea.scannerconnector.disConnect();
        socat.destroy();
        System.clearProperty("serial.links");
    }

    private Calls call(String action, String args) throws Exception {
        final Calls calls = exec("vorgea", action, args);
        // Waits for the first answer only; later results still accumulate in the returned Calls.
        waitFor(() -> !calls.results.isEmpty());
        return calls;
    }

    private void send(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(feed)) {
            out.write(text.getBytes("US-ASCII"));
        }
    }

    private static void assertResult(PluginResult.Status status, String message, Calls calls) {
        assertEquals(status.ordinal(), calls.last().getStatus());
        assertEquals(message, calls.last().getMessage());
    }

    @Test
    public void listsTheOfferedPortAndConnectsOnlyAListedOne() throws Exception {
        JSONArray ports = new JSONArray(call("serialPortList", "[]").last().getMessage());
        // Both links appear side by side, ttyGone first, whether or not their target exists.
        assertTrue(ports.toString(), ports.toString().contains("\"ttyGone\",\"ttyRFID\""));

        // The four connect attempts cover an unlisted name, a dangling link, a zero baud rate and
        // a working port. The last leaves the toast from the zero-baud attempt as the latest, so a
        // successful connect shows no toast.
        assertResult(PluginResult.Status.ERROR, "\"串口参数设置错误\"",
                call("connectSerialPort", "[{\"port\":\"ttyNone\",\"baud\":115200}]"));
        assertEquals("串口参数设置错误", ShadowToast.getTextOfLatestToast());
        assertResult(PluginResult.Status.ERROR, "\"连接失败\"",
                call("connectSerialPort", "[{\"port\":\"ttyGone\",\"baud\":115200}]"));
        assertResult(PluginResult.Status.ERROR, "\"请先配置\"",
                call("connectSerialPort", "[{\"port\":\"ttyRFID\",\"baud\":0}]"));
        assertResult(PluginResult.Status.OK, "\"OK\"",
                call("connectSerialPort", "[{\"port\":\"ttyRFID\",\"baud\":115200}]"));
        assertEquals("请先配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inventoryReportsEachEpcOnceUntilRefreshedAndStopsOnDestroy() throws Exception {
        // Listing the ports comes first because connecting accepts only a listed one.
        call("serialPortList", "[]");
        call("connectSerialPort", "[{\"port\":\"ttyRFID\",\"baud\":115200}]");
        final Calls tags = exec("vorgea", "listener", "[]");
        assertResult(PluginResult.Status.OK, "\"OK\"", call("initRFID", "[]"));
        exec("vorgea", "startEndRFID", "[{\"state\":\"start\"}]");

        // The duplicate E200 0001 is reported once; count is the number of distinct ids seen so
        // far, 1 and then 2.
        send("E200 0001\nE200 0001\nE200 0002\n");
        waitFor(() -> tags.results.size() == 2);
        assertEquals("{\"count\":1,\"epcId\":\"E200 0001\"}", tags.results.get(0).getMessage());
        assertResult(PluginResult.Status.OK, "{\"count\":2,\"epcId\":\"E200 0002\"}", tags);
        assertTrue(tags.last().getKeepCallback());

        // refreshRFID empties the seen set, so both ids are reported again with counts starting
        // from 1.
        assertResult(PluginResult.Status.OK, "{\"count\":0}", call("refreshRFID", "[]"));
        send("E200 0002\nE200 0001\n");
        waitFor(() -> tags.results.size() == 4);
        assertEquals("{\"count\":1,\"epcId\":\"E200 0002\"}", tags.results.get(2).getMessage());
        assertEquals("{\"count\":2,\"epcId\":\"E200 0001\"}", tags.results.get(3).getMessage());

        assertResult(PluginResult.Status.OK, "\"OK\"", call("destroyRFID", "[]"));
        // After destroyRFID nothing more arrives, even with the set refreshed and a new id
        // written.
        call("refreshRFID", "[]");
        send("E200 0003\n");
        Thread.sleep(400);
        assertEquals(4, tags.results.size());
    }

    @Test
    public void aScanReachesTheInitScannerCallbackWhichStaysOpen() throws Exception {
        call("serialPortList", "[]");
        assertResult(PluginResult.Status.OK, "\"OK\"",
                call("connectScannerSerialPort", "[{\"port\":\"ttyRFID\",\"baud\":9600}]"));
        final Calls scans = exec("vorgea", "initScanner", "[]");
        // Gives initScanner time to start reading before the code is written; the code has no line
        // end, yet it arrives whole.
        Thread.sleep(200);
        send("6901234567892");
        waitFor(() -> !scans.results.isEmpty());
        assertResult(PluginResult.Status.OK, "\"6901234567892\"", scans);
        assertTrue(scans.last().getKeepCallback());
    }
}
