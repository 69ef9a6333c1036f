/*
 * Drives plugin updates end to end against a local HttpServer. The update screen downloads through
 * a redirect, uses ETags to skip an unchanged bundle, and imports bundles picked from files.
 * PluginUpdateBridge.offer downloads, decrypts and stages a schema-two bundle and keeps its key.
 * PluginStore's cold-start pinning tries a staged version once and rolls it back unless startup
 * was confirmed. serve records each request's If-None-Match header in etagsSeen, stopServer shuts
 * the server after each test, and coldStart imitates a process death by removing and closing the
 * pin in PluginStore's static PROCESS_PINS map.
 */
package com.drarobex.shadow.host.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.shadow.api.PluginUpdateBridge;
import com.drarobex.shadow.host.HostApplication;
import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.PluginUpdateActivity;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdatesTest {
    @Rule public final ProcessReset reset = new ProcessReset();
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private final List<String> etagsSeen = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves the file at /p.zip with an ETag, honouring If-None-Match, and a redirect at /r. */
    private String serve(File bundle, String etag) throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.zip", exchange -> {
            String seen = exchange.getRequestHeaders().getFirst("If-None-Match");
            // String.valueOf turns a missing header into the text "null", which is how the first
            // request appears in the assertion below.
            etagsSeen.add(String.valueOf(seen));
            // A matching tag gets 304 with no body (length -1); any other or absent tag gets the
            // full bundle plus the ETag.
            if (etag.equals(seen)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = Files.readAllBytes(bundle.toPath());
                exchange.getResponseHeaders().add("ETag", etag);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.createContext("/r", exchange -> {
            exchange.getResponseHeaders().add("Location", "/p.zip");
            // The screen is given /r, so its client must follow this 302 for the download to reach
            // /p.zip.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void theUpdateScreenDownloadsAndImportsBundlesAndRefusesWhatDoesNotVerify() throws Exception {
        String base = serve(TestBundles.schema1(temp.newFile("v2.zip"), 2, "business-1", "business-1"), "\"v2\"");
        PluginUpdateActivity screen = Robolectric.buildActivity(PluginUpdateActivity.class).setup().get();
        // The first TextView in depth-first order serves as the message line; the URL is padded
        // with spaces, so the screen has to trim it.
        TextView message = (TextView) Screens.find(screen, TextView.class, 0);
        ((EditText) Screens.find(screen, EditText.class, 0)).setText(" " + base + "/r ");

        // The second click on the same label sends the stored ETag and gets a 304, so etagsSeen
        // ends with null for the first request and the quoted tag for the second.
        Screens.click(screen, "下载并验证更新");
        awaitMessage(message, "版本 2 已检查完整性并暂存");
        Screens.click(screen, "下载并验证更新");
        awaitMessage(message, "没有新的插件版本");
        assertEquals("[null, \"v2\"]", etagsSeen.toString());

        // Version 3 is accepted, the same version imported again is refused, and version 4 with
        // differing uuids is refused with a second line in the message.
        importBundle(screen, TestBundles.schema1(temp.newFile("v3.zip"), 3, "business-1", "business-1"));
        awaitMessage(message, "版本 3 已验证，下次冷启动生效");
        importBundle(screen, TestBundles.schema1(temp.newFile("v3b.zip"), 3, "business-1", "business-1"));
        awaitMessage(message, "导入未启用");
        importBundle(screen, TestBundles.schema1(temp.newFile("v4.zip"), 4, "business-1", "business-2"));
        awaitMessage(message, "导入未启用\n内外插件版本不一致");
    }

    @Test
    @Config(shadows = PluginProcess.class)
    public void aPluginOfferDownloadsDecryptsStagesAndKeepsItsKey() throws Exception {
        // Installed before the offer so the application's vault can seal the key it is given.
        TestKeyStore.install();
        byte[] key = new byte[32];
        key[3] = 9;
        String base = serve(TestBundles.schema2(temp.newFile("v2.zip"), 2, "business-1", "k1", key), "\"e\"");
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        // The application starts on version 1, so an offer of 2 is newer.
        assertEquals(1, PluginUpdateBridge.currentVersion());

        PluginUpdateBridge.offer(new JSONObject().put("version", 2).put("minHostApi", 4)
                .put("url", base + "/p.zip").put("keyId", "k1")
                .put("key", Base64.getEncoder().encodeToString(key)).toString());
        SharedPreferences updates = app.getSharedPreferences("shadow_updates", 0);
        // await idles the main looper until the "result" entry appears in the shadow_updates
        // preferences.
        Screens.await(() -> updates.contains("result"));
        assertEquals("staged", updates.getString("result", ""));
        assertEquals(2, updates.getLong("offeredVersion", 0));
        assertArrayEquals(key, app.getKeyVault().read("k1"));
        // Now that 2 is staged, shouldDownload turns down 2 but still wants 3.
        assertTrue(app.getStore().shouldDownload(3));
        assertTrue(!app.getStore().shouldDownload(2));
    }

    @Test
    public void aStagedVersionIsTriedAtTheNextColdStartAndRolledBackUnlessConfirmed() throws Exception {
        // The pid values 10 to 14 stand for successive processes, and the builtin bundle is
        // version 1.
        File root = new File(temp.getRoot(), "shadow-bundles");
        File builtin = TestBundles.schema1(temp.newFile("b1.zip"), 1, "business-1", "business-1");
        // With nothing staged, the first cold start pins builtin version 1; stage returns the
        // version it staged.
        assertEquals(1, coldStart(root, builtin, 10).version);
        assertEquals(2, store(root, builtin, 10).stage(TestBundles.schema1(temp.newFile("v2.zip"), 2, "business-1", "business-1")));

        // pid 11 is the first start after staging and tries version 2; pid 12 finds that trial
        // never confirmed and returns to 1.
        BundleVerifier.Verified trial = coldStart(root, builtin, 11);
        assertEquals(2, trial.version);
        // The trial process died before its load was confirmed: the previous version comes back.
        assertEquals(1, coldStart(root, builtin, 12).version);

        PluginStore store = store(root, builtin, 12);
        assertEquals(3, store.stage(TestBundles.schema1(temp.newFile("v3.zip"), 3, "business-1", "business-1")));
        BundleVerifier.Verified confirmed = coldStart(root, builtin, 13);
        // The confirmation names the pinned directory and comes from a store with the same pid, so
        // the start with pid 14 keeps version 3.
        store(root, builtin, 13).markStartupComplete(confirmed.directory.getName());
        assertEquals(3, coldStart(root, builtin, 14).version);
    }

    private PluginStore store(File root, File builtin, int pid) throws Exception {
        return new PluginStore(root, Collections.emptyList(), TestBundles.PACKAGE, 4,
                () -> new FileInputStream(builtin), null, pid);
    }

    /** Ends the pinned process, if any, then pins the next one as a cold start of ":plugin" would. */
    private BundleVerifier.Verified coldStart(File root, File builtin, int pid) throws Exception {
        // Pins are keyed by the canonical root, so removing that key ends the pinned process;
        // closing its FileChannel also releases any file lock taken through it.
        Field field = PluginStore.class.getDeclaredField("PROCESS_PINS");
        field.setAccessible(true);
        Map<?, ?> pins = (Map<?, ?>) field.get(null);
        Object pin = pins.remove(root.getCanonicalFile());
        if (pin != null) {
            Field channel = pin.getClass().getDeclaredField("channel");
            channel.setAccessible(true);
            ((java.nio.channels.FileChannel) channel.get(pin)).close();
        }
        return store(root, builtin, pid).pinBusinessProcess();
    }

    /** Picks the file in the document picker that "从文件导入完整插件包" opens. */
    private static void importBundle(Activity screen, File bundle) {
        Screens.click(screen, "从文件导入完整插件包");
        // The click records an ACTION_OPEN_DOCUMENT request, and receiveResult answers it with the
        // file's URI, as the picker would.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bundle)));
    }

    private static void awaitMessage(TextView message, String text) throws InterruptedException {
        // startsWith lets the message carry further lines after the expected text.
        Screens.await(() -> message.getText().toString().startsWith(text));
    }
}
