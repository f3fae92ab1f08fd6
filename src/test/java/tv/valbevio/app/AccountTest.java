package tv.valbevio.app;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.valbevio.stubs.StubKeyStore;

/** The account on the Mine page, against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before public void setUp() throws Exception {
        Fixture.server().registerOpen = true;
        Fixture.reset();
    }

    /** Register with the remote: while closed it says so and stays idle; each form rule blocks with its message, then a valid form creates the account and returns to idle. */
    @Test public void registerChecksFormThenCreatesAccount() throws Exception {
        Fixture.server().registerOpen = false;
        MainActivity a = Fixture.main();
        MinePage mine = openMine(a);
        Fixture.until(() -> Qr.config != null);
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);         // Register while closed
        assertEquals(Qr.t("tv.mineRegisterClosed"), ShadowToast.getTextOfLatestToast());
        assertEquals(Qr.t("tv.mineRegister"), label(focus(a)));
        Fixture.server().registerOpen = true;
        openMine(a);                         // shown again: the config is reloaded
        Fixture.until(() -> Qr.config.optBoolean("register_open"));
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);         // Register: the form opens on User ID
        type(a, "newfan77");
        Data.listener.run();                 // new data while typing: focus stays in the form
        assertEquals(Qr.t("tv.mineUid"), hint(focus(a)));
        for (int i = 0; i < 5; i++) key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);         // Create account with phone and password empty
        assertTrue(texts(mine).contains(Qr.t("tv.mineNeedRegister")));
        String weak = Qr.t("tv.mineWeakPassword", "n", 8);
        for (String pw : new String[] {"short1!", "NEWFAN77"}) {   // under 8; the uid in other case
            fill(a, "newfan77", "0121112222", pw, true);
            assertTrue(pw, texts(mine).contains(weak));
        }
        fill(a, "newfan77", "0121112222", "kickoff-99", false);
        assertTrue(texts(mine).contains(Qr.t("tv.minePdpaRequired")));
        fill(a, "newfan77", "0121112222", "kickoff-99", true);
        Fixture.until(() -> label(focus(a)).equals(Qr.t("tv.mineSignIn")));
        assertEquals(Qr.t("tv.mineSignIn"), label(focus(a)));
        assertTrue(texts(mine).contains(Qr.t("tv.mineRegister")));
        assertFalse(texts(mine).contains(weak));
        assertFalse(Qr.signedIn());
        assertEquals(200, post("login", "{\"id\":\"newfan77\",\"password\":\"kickoff-99\"}").getInt("status"));
    }

    /** Sign in with the remote: a wrong password shows the reason in the current language; the right one shows the member card; Sign out ends it. */
    @Test public void signInShowsReasonThenMemberCard() throws Exception {
        Fixture.server().addAccount("fan01", "0123456789", "goal-2024!", "Fan One");
        Qr.set("ms", true);
        MainActivity a = Fixture.main();
        MinePage mine = openMine(a);
        key(a, KEYCODE_DPAD_CENTER);         // Sign in: the form opens on the ID
        type(a, "fan01");
        key(a, KEYCODE_DPAD_DOWN);
        type(a, "wrong-pass");
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);
        String bad = Qr.t("errors.bad_credentials");
        Fixture.until(() -> texts(mine).contains(bad));
        assertEquals("ID atau kata laluan salah.", bad);
        assertTrue(texts(mine).contains(bad));
        assertFalse(Qr.signedIn());

        // the button locked while busy, which moved focus to the ID field: step to the password
        key(a, hint(focus(a)).equals(Qr.t("tv.mineLoginId")) ? KEYCODE_DPAD_DOWN : KEYCODE_DPAD_UP);
        assertEquals(Qr.t("tv.minePassword"), hint(focus(a)));
        type(a, "goal-2024!");
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);
        Fixture.until(Qr::signedIn);
        assertTrue(Qr.signedIn());
        assertTrue(texts(mine).contains("Fan One"));
        assertTrue(texts(mine).contains(Qr.t("tv.mineUidLabel", "uid", "fan01")));
        assertEquals(Qr.t("tv.mineWelcome", "name", "Fan One"), ShadowToast.getTextOfLatestToast());

        assertEquals(Qr.t("tv.mineLogout"), label(focus(a)));
        key(a, KEYCODE_DPAD_CENTER);         // Sign out
        Fixture.until(() -> Qr.t("tv.mineSignedOut").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Qr.signedIn());
        assertTrue(texts(mine).contains(Qr.t("tv.mineGuest")));
        assertEquals(Qr.t("tv.mineSignedOut"), ShadowToast.getTextOfLatestToast());
    }

    /** A new process reads the sealed token back: still signed in as the same member, and the token still works; without the Keystore key it signs out. */
    @Test public void sessionSurvivesRestart() throws Exception {
        Fixture.server().addAccount("fan02", "0125550000", "derby-day-1", "Fan Two");
        JSONObject[] reply = new JSONObject[1];
        Qr.login("fan02", "derby-day-1", "MY", new Qr() { @Override void ok(JSONObject b) { reply[0] = b; } });
        Fixture.until(() -> reply[0] != null);
        String token = reply[0].getString("token");
        String stored = App.ctx.getSharedPreferences("tv", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(stored);
        assertFalse(stored.contains(token));

        Qr.member = null;
        Qr.restore();                        // as App.onCreate does in a new process
        assertTrue(Qr.signedIn());
        assertEquals("fan02", Qr.member.optString("uid"));
        MainActivity a = Fixture.main();
        MinePage mine = openMine(a);
        assertTrue(texts(mine).contains("Fan Two"));
        JSONObject[] me = new JSONObject[1];
        Qr.me(new Qr() { @Override void ok(JSONObject b) { me[0] = b; } });
        Fixture.until(() -> me[0] != null);
        assertEquals("fan02", me[0].getJSONObject("member").getString("uid"));
        assertTrue(Qr.signedIn());

        StubKeyStore.clear();                // the device's key is gone: the stored token is unreadable
        Qr.restore();
        assertFalse(Qr.signedIn());
    }

    /** Signed in elsewhere, then the Mine page's profile refresh signs out with the kicked message; an unknown token with the expired one. */
    @Test public void kickedOrExpiredSessionSignsOut() throws Exception {
        Fixture.server().addAccount("fan03", "0127770000", "final-whistle", "Fan Three");
        Qr.login("fan03", "final-whistle", "MY", new Qr() {});
        Fixture.until(Qr::signedIn);
        assertEquals(200, post("login", "{\"id\":\"fan03\",\"password\":\"final-whistle\"}").getInt("status"));
        MainActivity a = Fixture.main();
        MinePage mine = openMine(a);
        Fixture.until(() -> !Qr.signedIn() && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(Qr.signedIn());
        assertEquals(Qr.t("errors.kicked"), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(mine).contains(Qr.t("tv.mineGuest")));
        assertTrue(texts(mine).contains(Qr.t("tv.mineRegister")));
        assertEquals(Qr.t("tv.mineSignIn"), label(focus(a)));

        Qr.setSession("0123456789abcdef", new JSONObject().put("uid", "fan03").put("nickname", "Fan Three"));
        openMine(a);                         // shown again: the profile refresh meets an unknown token
        Fixture.until(() -> !Qr.signedIn());
        assertEquals(Qr.t("tv.mineExpired"), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(mine).contains(Qr.t("tv.mineGuest")));
    }

    static MinePage openMine(MainActivity a) {
        Fixture.tagged(a, "tab:mine").requestFocus();
        key(a, KEYCODE_DPAD_CENTER);
        for (Object v = focus(a); v != null; v = ((View) v).getParent()) if (v instanceof MinePage) return (MinePage) v;
        throw new AssertionError("Mine page not focused");
    }

    /** From the Create button: up to User ID, fills the form down to the consent box, then Create. */
    static void fill(MainActivity a, String uid, String phone, String pw, boolean consent) {
        for (int i = 0; i < 5; i++) key(a, KEYCODE_DPAD_UP);
        assertEquals(Qr.t("tv.mineUid"), hint(focus(a)));
        for (String s : new String[] {uid, phone, pw, ""}) { type(a, s); key(a, KEYCODE_DPAD_DOWN); }
        if (((CheckBox) focus(a)).isChecked() != consent) key(a, KEYCODE_DPAD_CENTER);
        key(a, KEYCODE_DPAD_DOWN);
        key(a, KEYCODE_DPAD_CENTER);
    }

    /** Typing into the focused field leaves the cursor at the end. */
    static void type(MainActivity a, String s) {
        EditText e = (EditText) focus(a);
        e.setText(s);
        e.setSelection(s.length());
    }

    static View focus(MainActivity a) { return a.getWindow().getDecorView().findFocus(); }

    static String label(View v) { return v instanceof TextView ? ((TextView) v).getText().toString() : ""; }

    static String hint(View v) { return v instanceof EditText ? String.valueOf(((EditText) v).getHint()) : ""; }

    static String texts(View v) { return HomeTest.texts(v); }

    static void key(MainActivity a, int code) { Fixture.press(a, code); }

    /** A request straight to the stand-in account service, as another device sends it. */
    static JSONObject post(String op, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Fixture.server().base() + "/tvapp.example/api/" + op).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).put("status", status);
    }
}
