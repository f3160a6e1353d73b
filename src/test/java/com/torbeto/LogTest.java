/*
 * Checks the app's debug log, bzbx_debug.txt under SdUtil.geteasyLearnRoot(). Activity lifecycle
 * events are written there, and uploadLogs sends the file as a zip that the server stores. A
 * logged line must not contain the session id, and an upload to an unreachable API base is logged
 * as failed. The class runs on MountedApp, so storage is mounted before the application's own
 * onCreate runs.
 */
package com.torbeto;

import android.content.Intent;
import android.os.Environment;

import com.torbeto.ui.SingleFragmentActivity;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.SdUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Makes every test in this class start with MountedApp as the application.
 */
@Config(application = LogTest.MountedApp.class)
public class LogTest extends Harness {
    /** The app as on a device with its storage mounted, which the log file needs. */
    public static class MountedApp extends BZBXApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate(), so the mounted state is already in place while the base
            // class's onCreate runs.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            super.onCreate();
        }
    }

    /**
     * Rereads the whole file on every call, so the waitFor conditions below see lines appended
     * after the previous read. IOException is wrapped as unchecked so the method can be used
     * inside those lambdas.
     */
    private static String log() {
        try {
            return new String(Files.readAllBytes(new File(SdUtil.geteasyLearnRoot(), "bzbx_debug.txt").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void lifecycleLoggedAndLogsUploaded() throws Exception {
        // The log lines for resumed, paused and destroyed name the fragment and the title from
        // these extras, as the assertions below check.
        Intent i = new Intent(app(), SingleFragmentActivity.class).putExtra("fragment", "SettingsFragment").putExtra("title", "设 置");
        // One chain of calls drives create, resume, pause, stop and destroy, so every event
        // checked below is logged before the log is read.
        Robolectric.buildActivity(SingleFragmentActivity.class, i).setup().pause().stop().destroy();
        String log = log();
        assertTrue(log.contains("[Oper] activity created: ui.SingleFragmentActivity"));
        for (String s : new String[]{"resumed", "paused", "destroyed"})
            assertTrue(s, log.contains("[Oper] activity " + s + ": SettingsFragment 设 置"));

        ((BZBXApplication) app()).uploadLogs();
        waitFor("upload successful", () -> log().contains("[Info] upload successful"));
        Model.Binary zip = null;
        // If several binaries have this name, the last one iterated wins; if none does, zip stays
        // null and the next assertion fails.
        for (Model.Binary b : server.binaries.values()) if (b.name.equals("bzbx_debug.zip")) zip = b;
        assertNotNull(zip);
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.data));
        // The text file must be the zip's first entry; readAll then reads only that entry.
        assertEquals("bzbx_debug.txt", in.getNextEntry().getName());
        String zipped = new String(readAll(in), StandardCharsets.UTF_8);
        assertTrue(zipped.contains("activity destroyed: SettingsFragment 设 置"));

        loginAs("student", "123456");
        // The session id is read from the preferences file sSessionID under the key of the same
        // name. The test then checks it is absent from the log.
        String sid = app().getSharedPreferences("sSessionID", 0).getString("sSessionID", null);
        ((BZBXApplication) app()).writeLog(BZBXApplication.LEVEL_INFO, "logged in");
        assertTrue(log().contains("[Info] logged in"));
        assertFalse(log().contains(sid));

        // Port 1 on the loopback address has no server, so this second upload must fail. It is
        // logged as such.
        System.setProperty("bzbx.api", "http://127.0.0.1:1/"); // no server there
        ((BZBXApplication) app()).uploadLogs();
        waitFor("upload failed", () -> log().contains("[Info] upload failed"));
    }

    private static byte[] readAll(ZipInputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the current zip entry, so the loop stops there. It also
        // stops on a read of 0.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
