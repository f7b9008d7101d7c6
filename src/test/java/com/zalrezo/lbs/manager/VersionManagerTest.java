/*
 * Tests VersionManager's update check against a local HttpServer. /update records the request and
 * answers a one-entry applist with serverVersion and a link to /app.apk; /app.apk serves the
 * bundled update.apk and counts downloads. setUp empties the download folder, so each test starts
 * without an APK. checkAndAwait calls setParam and then polls, since the check runs off the test
 * thread. Signatures installed on the shadow PackageManager decide whether the downloaded APK
 * matches.
 */
package com.zalrezo.lbs.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrezo.lbs.resource.Resources;
import com.zalrezo.util.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * update.apk is the app's manifest at versionCode 2, signed with apksigner as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class VersionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File apkFile = new File(Resources.APK_FILE_DIR + Resources.APK_NAME);
    private final File configFile = new File(Resources.TT_FILE_NAME);
    private HttpServer server;
    private byte[] apk;
    /**
     * By default the server offers version 2, newer than the installed versionCode 1 that the
     * request's AppList carries.
     */
    private String serverVersion = "2";
    /**
     * volatile because the server's handler threads write these fields while the test thread polls
     * them.
     */
    private volatile String request;
    private volatile int downloads;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Resources.APK_FILE_DIR);
        dir.mkdirs();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        apk = getClass().getResourceAsStream("/update.apk").readAllBytes();
        // Port 0 lets the system pick a free port. url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(exchange, ("{\"isok\":true,\"applist\":[{\"appvercode\":\"" + serverVersion
                    + "\",\"downloadurl\":\"" + url("/app.apk") + "\"}]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app.apk", exchange -> {
            respond(exchange, apk);
            // The count goes up only after the body is sent, so downloads == 1 implies the bytes
            // went out.
            downloads++;
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void installSignatures(Signature[] signatures) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.norbelia.ime").signatures = signatures;
    }

    private Signature[] apkSignatures() throws IOException {
        // getPackageArchiveInfo takes a path, so the bytes go to a temporary file first.
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), apk);
        return context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES).signatures;
    }

    private String config() {
        try {
            return new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A config file not yet written reads as empty, so the polls simply keep failing
            // instead of throwing.
            return "";
        }
    }

    private void checkAndAwait(BooleanSupplier done) throws InterruptedException {
        VersionManager.getInstance().setParam(context, url("/update"), Resources.IS_DOWNED);
        // Example: up to 200 × 50 ms = 10 s before the final assertTrue fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void keepsNewerApkSignedLikeInstalled() throws Exception {
        installSignatures(apkSignatures());
        // IS_DOWNED=1 marks a finished download that was kept because its signatures match the
        // installed ones.
        checkAndAwait(() -> config().contains("IS_DOWNED=1"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));

        // The body has the form Enc_String=<md5>&AppList=<json>, and the hash covers the AppList
        // text followed by the key the updater appends.
        String appList = request.substring(request.indexOf("&AppList=") + "&AppList=".length());
        assertTrue(appList.contains("\"Package\":\"com.norbelia.ime\",\"VersionCode\":\"1\""));
        assertEquals("Enc_String=" + MD5Util.MD5(appList + "YOUR_SIGNING_KEY") + "&AppList=" + appList, request);
    }

    @Test
    public void deletesApkSignedOtherwise() throws Exception {
        installSignatures(new Signature[] {new Signature("0102")});
        // A mismatched signature still downloads the APK once. The file is then deleted and
        // IS_DOWNED=0 is written.
        checkAndAwait(() -> downloads == 1 && config().contains("IS_DOWNED=0") && !apkFile.exists());
    }

    @Test
    public void downloadsNothingWhenNotNewer() throws Exception {
        serverVersion = "1";
        checkAndAwait(() -> request != null);
        // Gives any download time to happen before the test asserts that none did.
        Thread.sleep(500);
        assertEquals(0, downloads);
        assertFalse(apkFile.exists());
    }

    @Test
    public void fetchesUnfinishedDownloadAgain() throws Exception {
        installSignatures(apkSignatures());
        // A partial file with IS_DOWNED=0 counts as unfinished, so it is fetched again and
        // overwritten.
        Files.write(apkFile.toPath(), "partial".getBytes(StandardCharsets.UTF_8));
        Files.write(configFile.toPath(), "IS_DOWNED=0".getBytes(StandardCharsets.UTF_8));
        checkAndAwait(() -> config().contains("IS_DOWNED=1"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
    }

    @Test
    public void replacesCompleteApkOnlyWhenServerHasNewer() throws Exception {
        installSignatures(apkSignatures());
        // A complete APK with IS_DOWNED=1 is not fetched again at version 2. Raising the server to
        // 3 brings exactly one new download.
        Files.write(apkFile.toPath(), apk);
        Files.write(configFile.toPath(), "IS_DOWNED=1".getBytes(StandardCharsets.UTF_8));
        checkAndAwait(() -> request != null);
        Thread.sleep(500);
        assertEquals(0, downloads);

        serverVersion = "3";
        checkAndAwait(() -> downloads == 1 && config().contains("IS_DOWNED=1"));
    }

    @Test
    public void logsUnreachableServer() throws Exception {
        // With the server stopped the check fails, and the failure is written to error.log in the
        // download folder.
        server.stop(0);
        File log = new File(Resources.APK_FILE_DIR + "error.log");
        checkAndAwait(() -> log.length() > 0);
    }
}
