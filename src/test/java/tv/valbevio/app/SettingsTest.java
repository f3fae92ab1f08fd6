/*
 * Robolectric tests that drive MainActivity's Settings page by D-pad keys against a stub server,
 * covering the language switch, the update manifest check, the verified APK download handed to the
 * installer, and the APK content provider. setUp resets the stub's update code, its corrupt-APK
 * flag and the app state before each test. settings() reaches the page once start-up traffic is
 * quiet. check() and prompt() press OK and wait for a toast or an update dialog.
 * updateManifestRules briefly sets the tv.valbevio.hosts property to a loopback server that serves
 * its own manifests.
 */
package tv.valbevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.valbevio.app.AccountTest.focus;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.valbevio.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER;
    /**
     * HASH is 64 hex characters, the length of a SHA-256 hex digest; URL is the https APK location
     * written into the manifests built here.
     */
    private static final String HASH = "ab".repeat(32), URL = "https://updates.example/app/update.apk";
    private StubServer server;

    @Before public void setUp() throws Exception {
        server = Fixture.server();
        // Tests below raise the update code and corrupt the APK, so each test starts from code 0
        // and a sound APK.
        server.updateCode = 0;
        server.corruptApk = false;
        Fixture.reset();
    }

    /** Settings by keys: picking Bahasa Melayu relabels the bar and the page, keeps focus on the chip, and is kept. */
    @Test public void languageSwitchFromSettingsByKeys() throws Exception {
        MainActivity a = settings();
        assertEquals("lang:en", focus(a).getTag());
        // Focus starts on the English chip; RIGHT moves it to Malay, and OK selects Malay without
        // moving focus.
        Fixture.press(a, RIGHT);
        assertEquals("lang:ms", focus(a).getTag());
        Fixture.press(a, OK);
        assertEquals("lang:ms", focus(a).getTag());
        assertTrue(focus(a).isSelected());
        assertFalse(Fixture.tagged(a, "lang:en").isSelected());
        assertEquals("Tetapan", ((TextView) Fixture.tagged(a, "tab:settings")).getText().toString());
        assertEquals("Semak kemas kini", ((TextView) Fixture.tagged(a, "check")).getText().toString());
        // The other pages render again in Malay when next shown.
        Fixture.press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(HomeTest.texts(a.getWindow().getDecorView()).contains("Saluran pilihan"));
        // Qr.restore() still yields ms after Qr.set("en", false), which is how the test shows the
        // Malay choice was kept.
        Qr.set("en", false);
        Qr.restore();
        assertEquals("ms", Qr.lang());
    }

    /** Manifest rules: 404 or a code not newer is up to date; HTTP 500, a bad hash, over 64 MiB or plain http fail; newer prompts with Install focused. */
    @Test public void updateManifestRules() throws Exception {
        MainActivity a = settings();
        // DOWN moves focus from the language chips to the check button, which every later OK press
        // hits.
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("check", focus(a).getTag());
        assertEquals("You're on the latest version.", check(a));
        // Code 110 is not newer than the running build and still reads as up to date, while 111
        // below prompts as 1.0.111.
        server.updateCode = 110;
        assertEquals("You're on the latest version.", check(a));

        // A one-element array lets the handler read whatever manifest the loop sets last; with
        // null the handler answers 500 with the body "null".
        String[] manifest = new String[1];
        // Port 0 takes a free loopback port, which is read back when the hosts property is set.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/updates.example/app/update.json", ex -> {
            byte[] b = String.valueOf(manifest[0]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(manifest[0] == null ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        local.start();
        System.setProperty("tv.valbevio.hosts", "http://127.0.0.1:" + local.getAddress().getPort());
        try {
            String failed = "Couldn't check for updates. Try again later.";
            // Cases in order: HTTP 500, a 63-character hash, a hash with the non-hex 'g', 67108865
            // bytes (64 MiB plus one), and a plain http URL.
            String[] bad = {null,
                    manifest(HASH.substring(1), 1000, URL), manifest(HASH.replace('a', 'g'), 1000, URL),
                    manifest(HASH, 64 * 1024 * 1024 + 1, URL), manifest(HASH, 1000, URL.replace("https", "http"))};
            for (String m : bad) {
                manifest[0] = m;
                // The manifest text is the assertion message, so a failure names the case that
                // passed wrongly.
                assertEquals(String.valueOf(m), failed, check(a));
            }
            // An upper-case hash and a size of exactly 64 MiB pass.
            manifest[0] = manifest(HASH.toUpperCase(), 64 * 1024 * 1024, URL);
            AlertDialog d = prompt(a);
            Fixture.press(a, KeyEvent.KEYCODE_BACK);
            assertFalse(d.isShowing());
        } finally {
            local.stop(0);
            // Called after the local server stops, so the next check at code 111 runs against the
            // stub again.
            Fixture.server();
        }
        server.updateCode = 111;
        AlertDialog d = prompt(a);
        // Install is the positive button and must hold focus, so a single OK installs.
        assertTrue(d.getWindow().getDecorView().findFocus() == d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Update available: 1.0.111", shadowOf(d).getTitle().toString());
    }

    /** Install downloads and verifies the APK, then hands its content URI to the installer; a corrupt APK is refused. */
    @Test public void verifiedDownloadStartsInstaller() throws Exception {
        MainActivity a = settings();
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        server.updateCode = 111;
        prompt(a);
        // OK presses the focused Install; the download runs off the key press, hence the wait for
        // a started activity.
        Fixture.press(a, OK);
        Fixture.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ApkProvider.uri(a), i.getData());
        // The installer gets the provider's content URI with a read grant, and the served file
        // matches the stub's APK byte for byte.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = Files.readAllBytes(Paths.get("stubs/data/updates.example/app/update.apk"));
        assertArrayEquals(apk, Files.readAllBytes(ApkProvider.file(a).toPath()));

        server.corruptApk = true;
        assertEquals("check", focus(a).getTag());
        prompt(a);
        // check() presses Install on the new prompt and returns the refusal toast; nothing is
        // started and the downloaded file is gone.
        assertEquals("The update failed verification and was not installed.", check(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ApkProvider.file(a).exists());
    }

    /** The provider serves update.apk read-only and nothing else. */
    @Test public void apkProviderServesOnlyTheUpdateReadOnly() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Files.write(ApkProvider.file(c).toPath(), new byte[]{1, 2, 3});
        ContentResolver r = c.getContentResolver();
        // Not closed as a ParcelFileDescriptor: that needs java.io opened to Robolectric.
        try (InputStream in = new FileInputStream(r.openFileDescriptor(ApkProvider.uri(c), "r").getFileDescriptor())) {
            assertArrayEquals(new byte[]{1, 2, 3}, Qr.readAll(in));
        }
        Uri other = Uri.parse("content://" + c.getPackageName() + ".apk/other.apk");
        // Each write mode and any path other than update.apk must throw FileNotFoundException; an
        // open that succeeds fails the test.
        Object[][] refused = {{ApkProvider.uri(c), "w"}, {ApkProvider.uri(c), "rw"}, {ApkProvider.uri(c), "wt"}, {other, "r"}};
        for (Object[] x : refused) {
            try {
                r.openFileDescriptor((Uri) x[0], (String) x[1]);
                fail("opened " + x[0] + " " + x[1]);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    /** MainActivity on the Settings page by keys, once its start-up fetches and update check are over. */
    private static MainActivity settings() throws Exception {
        MainActivity a = Fixture.main();
        // Waiting first keeps start-up toasts and dialogs from being taken for the ones the tests
        // expect.
        Fixture.untilQuiet();
        // Six RIGHT presses move from the Home tab to the Settings tab.
        for (int i = 0; i < 6; i++) Fixture.press(a, RIGHT);
        assertEquals("tab:settings", focus(a).getTag());
        Fixture.press(a, OK);
        return a;
    }

    /** Presses OK and returns the toast it brings. */
    private static String check(MainActivity a) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        Fixture.press(a, OK);
        Fixture.until(() -> ShadowToast.shownToastCount() > toasts);
        // If the wait ends without a new toast, "no toast" is returned, so the assertion fails
        // plainly instead of matching an older toast.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "no toast";
    }

    /** Presses OK and returns the update prompt it shows. */
    private static AlertDialog prompt(MainActivity a) throws Exception {
        Fixture.press(a, OK);
        // The latest dialog may be an earlier, dismissed prompt, so the wait also requires it to
        // be showing.
        Fixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String manifest(String sha, long size, String url) {
        // Code 999 is newer than any build here, so only the hash, size and URL decide whether a
        // manifest passes.
        return "{\"version\":\"9.9\",\"code\":999,\"url\":\"" + url + "\",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }
}
