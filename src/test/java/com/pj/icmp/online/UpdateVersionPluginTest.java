/*
 * Tests UpdateVersionPlugin: checkVersion must answer "ok" at once and then show an update dialog
 * when the given version differs from the app's. doUpdating must download the archive from a
 * StubServer, delete it when its signatures do not match the installed app's, and otherwise open
 * the installer through the app's content provider. Dialogs and toasts are read from Robolectric's
 * shadows after idling the main looper or polling with waitFor.
 */
package com.pj.icmp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

public class UpdateVersionPluginTest extends AppTest {

    private StubServer server;

    @After
    public void stopServer() {
        // Null when the test never downloaded, so only a server that was started is stopped.
        if (server != null) server.stop();
    }

    private AlertDialog checkVersion(String ver, boolean force) throws Exception {
        Calls calls = exec("UpdateVersionPlugin", "checkVersion",
                "[{\"ver\":\"" + ver + "\",\"note\":\"\",\"url\":\"u\",\"forceUpdate\":" + force + "}]");
        assertEquals("\"ok\"", calls.last().getMessage());
        // The dialog appears after the answer, so the test waits and then runs the queued
        // main-thread work; getLatestAlertDialog stays null when no dialog was shown.
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkVersionShowsTheDialogForAnotherVersion() throws Exception {
        AlertDialog dialog = checkVersion("31", false);
        assertTrue(dialog.isShowing());
        assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
        assertEquals("有新版本啦", shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // An unforced update can be dismissed and has a cancel button.
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void forcedUpdateCannotBeCancelled() throws Exception {
        AlertDialog dialog = checkVersion("31", true);
        assertFalse(shadowOf(dialog).isCancelable());
        // A forced update leaves the negative button with an empty label, so no cancel button is
        // offered.
        assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
    }

    @Test
    public void sameVersionWithItsTrailingTwoDroppedShowsNothing() throws Exception {
        // the manifest's versionCode is 302, which the plugin reads as 30
        assertNull(checkVersion("30", false));
    }

    @Test
    public void checkVersionWithoutArgumentsAnswersAnError() throws Exception {
        Calls calls = exec("UpdateVersionPlugin", "checkVersion", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.last().getStatus());
    }

    @Test
    public void isUpdatingWhileTheDialogShows() throws Exception {
        // The flag turns true once the dialog has been shown.
        assertEquals("{\"updating\":false}", exec("UpdateVersionPlugin", "isUpdating", "[]").last().getMessage());
        checkVersion("31", false);
        assertEquals("{\"updating\":true}", exec("UpdateVersionPlugin", "isUpdating", "[]").last().getMessage());
    }

    private File download(byte[] content) throws Exception {
        // Serves the given bytes as isj.apk from a temp folder and returns where the test expects
        // the plugin to save the download.
        File folder = Files.createTempDirectory("files").toFile();
        Files.write(new File(folder, "isj.apk").toPath(), content);
        server = StubServer.start(0, new File("stubs/server/data.txt"), folder);
        return new File(Environment.getExternalStorageDirectory(), "properisj/apk/isj.apk");
    }

    @Test
    public void aDownloadNotSignedLikeTheAppIsDeleted() throws Exception {
        final File target = download("not an apk".getBytes());
        assertEquals("\"ok\"", exec("UpdateVersionPlugin", "doUpdating", "[{\"url\":\"" + server.baseUrl() + "/files/isj.apk\",\"forceUpdate\":true}]").last().getMessage());
        // the progress dialog was shown (a fast download may have closed it already)
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.progressBar1) != null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下载新版本出错啦".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Bytes that are not a signed archive fail the signature check, and the file is removed
        // after the error toast.
        assertFalse(target.exists());
    }

    @Test
    public void aDownloadSignedLikeTheAppOpensTheInstallerThroughTheProvider() throws Exception {
        final File target = download("signed archive".getBytes());
        // The installed package and the archive parsed from the download path get the same
        // signature, so the check passes.
        Signature signature = new Signature("0102030405");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {signature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), archive);
        exec("UpdateVersionPlugin", "doUpdating", "[{\"url\":\"" + server.baseUrl() + "/files/isj.apk\",\"forceUpdate\":false}]");
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept in the array for the
                // assertions after the wait.
                started[0] = shadowOf(activity.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // The URI uses the provider authority and the apk path rather than the file path on
        // external storage.
        assertEquals("content://com.pj.icmp.online.provider/apk/isj.apk", started[0].getData().toString());
        assertTrue(target.exists());
    }
}
