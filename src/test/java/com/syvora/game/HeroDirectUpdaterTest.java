package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.godotengine.godot.Godot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeroDirectUpdaterTest.ShadowAnsweredSession.class)
public class HeroDirectUpdaterTest {
    /** The installer answers when the test says so; Robolectric's own commit answers at once, with no status. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowAnsweredSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The empty body means no install status is sent until the test sends it itself through
         * the session's PendingIntent.
         */
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {}
    }

    /**
     * The APK is served from this origin, and a manifest url on another host is refused with
     * MANIFEST_URL in manifestRules.
     */
    private static final String ORIGIN = "https://updates-staging.example";
    private static final String MANIFEST = "/hero/manifest.json";
    private static final String PACKAGE = "com.syvora.game";

    private UpdateServer server;
    private GodotApp app;
    private Godot godot;
    private ShadowPackageManager packages;
    /**
     * Filled from Random(7), so its bytes are the same on every run; its length is the size field
     * in the manifest and in the available event.
     */
    private final byte[] apk = new byte[150_000];
    private String sha;
    private String apkPath;
    private JSONObject manifest;

    /**
     * A one-byte change in the certificate makes a different signer: the installed app and the
     * archive both use 1 by default, and 2 in downloadAndCommandRules gives APK_SIGNER.
     */
    private static SigningInfo signedBy(int certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, (byte) certificate})});
        return info;
    }

    /**
     * This is what the package manager reports for the downloaded file: the same package at
     * version code 2.
     */
    private PackageInfo archive(SigningInfo signing) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(2);
        info.signingInfo = signing;
        return info;
    }

    @Before
    public void setUp() throws Exception {
        server = UpdateServer.start();
        app = Robolectric.buildActivity(GodotApp.class).setup().get();
        godot = app.getGodot();
        new Random(7).nextBytes(apk);
        String url = server.serveApk(ORIGIN, "hero-2", apk);
        sha = url.split("/")[3];
        // Times are in seconds, and the manifest expires an hour after now; the expiry rule later
        // sets expires_at one second in the past.
        long now = System.currentTimeMillis() / 1000;
        // metadata_sequence 5 is the value the rollback case later goes below.
        manifest = new JSONObject().put("schema", 1).put("product", "hero").put("package", PACKAGE)
                .put("environment", "staging").put("channel", "stable").put("version_code", 2)
                .put("version_name", "2.0").put("minimum_version_code", 1).put("size", apk.length)
                .put("sha256", sha).put("url", url).put("notes", "Fixes").put("issued_at", now)
                .put("expires_at", now + 3600).put("metadata_sequence", 5);
        server.serveManifest(MANIFEST, manifest.toString());
        packages = shadowOf(app.getPackageManager());
        // Installed package signed by certificate 1, matching the archive below, so the signer
        // check passes unless a test changes it.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(1);
        // The finished download is expected at cache/direct_update/<sha>.apk; archive info is
        // keyed by this exact path, so it only describes a file written there.
        apkPath = new File(app.getCacheDir(), "direct_update/" + sha + ".apk").getAbsolutePath();
        packages.setPackageArchiveInfo(apkPath, archive(signedBy(1)));
    }

    /**
     * Does not wait for any event; events() collects them afterwards.
     */
    private void send(String operation) throws Exception {
        godot.call("HeroDirectUpdater", "command", "{\"operation\":\"" + operation + "\"}");
    }

    /** Sends the command and returns its events, until one that is not progress. */
    private List<String> run(String operation) throws Exception {
        send(operation);
        return events();
    }

    private List<String> events() throws Exception {
        List<String> seen = new ArrayList<>();
        boolean finished = false;
        // At most 1000 rounds of a looper idle, a poll and a 10 ms sleep, so a stuck operation
        // fails the test instead of hanging it.
        for (int i = 0; i < 1000 && !finished; i++) {
            // Idling the main looper runs any work the plugin posted there before the poll.
            shadowOf(Looper.getMainLooper()).idle();
            JSONArray batch = new JSONArray((String) godot.call("HeroDirectUpdater", "poll"));
            for (int e = 0; e < batch.length(); e++) {
                JSONObject event = batch.getJSONObject(e);
                String status = event.getString("status");
                // An event with an empty code is recorded as its status alone, otherwise as status
                // and code, for example "error MANIFEST_URL".
                seen.add(event.getString("code").isEmpty() ? status : status + " " + event.getString("code"));
                if (status.equals("available") || status.equals("current")) seen.add(event.getJSONObject("data").toString());
                // The loop ends after the batch that holds the first non-progress event, so later
                // events in that same batch are recorded too.
                finished |= !status.equals("progress");
            }
            Thread.sleep(10);
        }
        if (!finished) fail("no final event: " + seen);
        return seen;
    }

    private static String last(List<String> events) { return events.get(events.size() - 1); }

    @Test
    public void config() throws Exception {
        // version_code 1 and "1.0" describe the running app, and can_install is false because
        // installs may not yet be requested; the install test grants that later.
        assertEquals("{\"configured\":true,\"package\":\"com.syvora.game\",\"environment\":\"staging\","
                + "\"version_code\":1,\"version_name\":\"1.0\",\"can_install\":false}",
                godot.call("HeroDirectUpdater", "config"));
    }

    @Test
    public void checkOffersANewerVersionAndCurrentForTheSame() throws Exception {
        // A manifest whose version_code equals the installed 1 must give current rather than
        // available.
        server.serveManifest(MANIFEST, new JSONObject(manifest.toString()).put("version_code", 1).toString());
        assertEquals("current", run("check").get(0));
        server.serveManifest(MANIFEST, manifest.toString());
        assertEquals(List.of("available", "{\"version_name\":\"2.0\",\"version_code\":2,\"size\":150000,"
                + "\"notes\":\"Fixes\",\"required\":false,\"metered\":true}"), run("check"));
    }

    @Test
    public void downloadResumesThePartialFile() throws Exception {
        run("check");
        File partial = new File(app.getCacheDir(), "direct_update/" + sha + ".part");
        partial.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(partial)) {
            // Leaves the first 40,000 of 150,000 bytes as a partial download to be resumed.
            output.write(apk, 0, 40_000);
        }
        List<String> events = run("download");
        assertEquals("progress", events.get(0));
        assertEquals("ready", last(events));
        // The resume asks the server only for the missing tail, starting at byte 40000.
        assertEquals("bytes=40000-", server.lastRange());
        // Killed after the last byte but before the rename: the full partial file is not resumed past its end.
        assertTrue(new File(apkPath).renameTo(partial));
        assertEquals("ready", last(run("download")));
    }

    @Test
    public void installAsksPermissionThenReportsTheSessionResult() throws Exception {
        run("check");
        run("download");
        // Without the install grant, the command ends at once with needs_permission.
        assertEquals(List.of("needs_permission INSTALL_PERMISSION_REQUIRED"), run("install"));
        packages.setCanRequestPackageInstalls(true);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Each round opens a new session, and the status sent decides the final event: success
        // gives installed, failure gives error INSTALL_FAILED.
        for (int status : new int[] {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE}) {
            assertEquals(List.of("installing"), run("install"));
            // Takes the session opened most recently, the one this round's install created.
            int session = installer.getAllSessions().get(installer.getAllSessions().size() - 1).getSessionId();
            // As the system does: the session's PendingIntent, filled in with the status.
            PendingIntent.getBroadcast(app, session, new Intent(PACKAGE + ".HERO_DIRECT_INSTALL_RESULT")
                    .setPackage(PACKAGE), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                    .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
            assertEquals(List.of(status == PackageInstaller.STATUS_SUCCESS ? "installed" : "error INSTALL_FAILED"), events());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        run("check");
        // The server stalls the APK response, so the download is still running when cancel
        // arrives; the only event expected is error CANCELLED.
        server.hold();
        send("download");
        server.awaitHeld();
        send("cancel");
        server.release();
        assertEquals(List.of("error CANCELLED"), events());
    }

    @Test
    public void openInstallSettingsShowsTheUnknownSourcesScreen() throws Exception {
        send("open_install_settings");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + PACKAGE, started.getDataString());
    }

    @Test
    public void manifestRules() throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        // Wraps the same payload in Base64 under a signature of 64 zero bytes built here by hand
        // rather than by serveManifest, and check must answer MANIFEST_SIGNATURE.
        server.serve(MANIFEST, ("{\"schema\":1,\"payload\":\"" + base64.encodeToString(manifest.toString().getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + base64.encodeToString(new byte[64]) + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals("error MANIFEST_SIGNATURE", run("check").get(0));
        // Each rule changes one field of a copy of the good manifest and names the error code
        // check must report.
        Object[][] rules = {
            {"product", "other", "MANIFEST_IDENTITY"},
            {"expires_at", System.currentTimeMillis() / 1000 - 1, "MANIFEST_EXPIRED"},
            {"url", "https://updates.example/" + sha + "/hero-2.apk", "MANIFEST_URL"},
        };
        for (Object[] rule : rules) {
            server.serveManifest(MANIFEST, new JSONObject(manifest.toString()).put((String) rule[0], rule[1]).toString());
            assertEquals("error " + rule[2], run("check").get(0));
        }
        // The accepted check comes first so that sequence 5 has been seen; a later manifest with 4
        // is then refused as MANIFEST_ROLLBACK.
        server.serveManifest(MANIFEST, manifest.toString());
        assertEquals("available", run("check").get(0));
        server.serveManifest(MANIFEST, new JSONObject(manifest.toString()).put("metadata_sequence", 4).toString());
        assertEquals("error MANIFEST_ROLLBACK", run("check").get(0));
    }

    @Test
    public void downloadAndCommandRules() throws Exception {
        // Download needs an earlier successful check; with none, it fails with NO_VERIFIED_UPDATE.
        assertEquals(List.of("error NO_VERIFIED_UPDATE"), run("download"));
        assertEquals(List.of("error UNKNOWN_OPERATION"), run("upgrade"));
        run("check");
        // Zero bytes of the right length pass the size but fail the hash, giving DOWNLOAD_HASH.
        server.serve("/" + sha + "/hero-2.apk", new byte[apk.length]);
        assertEquals("error DOWNLOAD_HASH", last(run("download")));
        server.serve("/" + sha + "/hero-2.apk", apk);
        // The correct bytes now pass the hash, but the archive's signer 2 differs from the
        // installed signer 1.
        packages.setPackageArchiveInfo(apkPath, archive(signedBy(2)));
        assertEquals("error APK_SIGNER", last(run("download")));
    }
}
