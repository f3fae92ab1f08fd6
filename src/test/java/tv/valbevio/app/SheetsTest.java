package tv.valbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The event and channel sheets (where to watch, provider URL and QR, play, close). */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private MainActivity a;

    /** Offline, with a cached feed of two live events: a Premier League match and a badminton final of no known league. */
    @Before public void setUp() throws Exception {
        Fixture.offline();
        long now = System.currentTimeMillis();
        JSONArray evs = new JSONArray()
                .put(event("t-eng", "football", "eng1", now).put("home", "Harbour City").put("away", "Riverside Rovers"))
                .put(event("t-bwf", "badminton", "", now).put("title", "Open Final"));
        Qr.writeCache("events.json", new JSONObject().put("at", now).put("events", evs).toString());
        Fixture.reset();
        a = Fixture.main();
    }

    private static JSONObject event(String id, String sport, String league, long now) throws Exception {
        return new JSONObject().put("id", id).put("sport", sport).put("league", league).put("status", "live")
                .put("start", now - 40 * 60_000L).put("end", now + 90 * 60_000L).put("source", "espn");
    }

    /** Focuses the view tagged tag (on the sheet when one shows, else on the page, from inside it, as the
     *  D-pad gets there) and presses OK. */
    private void ok(String tag) {
        if (!sheetShowing()) a.focusContent();
        View v = sheetShowing() ? onSheet(tag) : Fixture.tagged(a, tag);
        assertNotNull(tag, v);
        assertTrue(tag, v.requestFocus());
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static Dialog sheet() { return ShadowDialog.getLatestDialog(); }

    private static boolean sheetShowing() { return sheet() != null && sheet().isShowing(); }

    private static <T extends View> T onSheet(String tag) { return sheet().getWindow().getDecorView().findViewWithTag(tag); }

    /** The sheet's entries, as their tags, top to bottom. */
    private static List<Object> entries() {
        ViewGroup left = (ViewGroup) onSheet("close").getParent();
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < left.getChildCount(); i++) tags.add(left.getChildAt(i).getTag());
        return tags;
    }

    private static ImageView qr() { return find(sheet().getWindow().getDecorView(), ImageView.class); }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The URL under the QR: the text view right after the QR image. */
    private static String url() {
        ViewGroup right = (ViewGroup) qr().getParent();
        return ((TextView) right.getChildAt(1)).getText().toString();
    }

    private static Bitmap qrBitmap() {
        return qr().getDrawable() == null ? null : ((BitmapDrawable) qr().getDrawable()).getBitmap();
    }

    /** An event card opens its sheet: the league's providers, the sport's playable channels, close; the first
     *  provider's URL and QR show, another provider swaps them; Back closes. A badminton event takes the
     *  reviewed badminton providers whatever its league. */
    @Test public void eventSheetListsProvidersAndChannelsAndSwapsQr() {
        ok("live:t-eng");
        assertTrue(sheetShowing());
        assertEquals(List.of("provider:arenaplay", "provider:pitchline", "play:arena-one", "play:pitch-plus",
                "play:omni-sports", "close"), entries());
        assertEquals("provider:arenaplay", sheet().getCurrentFocus().getTag());
        assertEquals("https://watch.example/arenaplay", url());
        assertEquals(View.VISIBLE, qr().getVisibility());
        assertEquals("https://watch.example/arenaplay", qr().getContentDescription());
        Bitmap first = qrBitmap();
        assertNotNull(first);

        Fixture.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("provider:pitchline", sheet().getCurrentFocus().getTag());
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(sheetShowing());
        assertEquals("https://watch.example/pitchline", url());
        assertEquals("https://watch.example/pitchline", qr().getContentDescription());
        assertNotSame(first, qrBitmap());

        Fixture.press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(sheetShowing());
        assertFalse(a.isFinishing());

        ok("live:t-bwf");
        assertEquals(List.of("provider:shuttlecast", "play:omni-sports", "close"), entries());
        assertEquals("https://watch.example/shuttlecast", url());
        ok("close");
        assertFalse(sheetShowing());
    }

    /** Play on the sheet closes it and starts the player on that channel. */
    @Test public void playFromSheetDismissesAndStartsPlayer() {
        ok("live:t-eng");
        ok("play:pitch-plus");
        assertFalse(sheetShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("pitch-plus", i.getStringExtra("id"));
    }

    /** A channel that does not play here: its official URL and a QR, or, with none, the official-app note and no QR. */
    @Test public void channelSheetShowsOfficialLinkOrAppNote() {
        ok("channels:shuttle-live");
        assertTrue(sheetShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(List.of("close"), entries());
        assertEquals("https://shuttle.example/watch", url());
        assertEquals(View.VISIBLE, qr().getVisibility());
        assertEquals("https://shuttle.example/watch", qr().getContentDescription());
        assertNotNull(qrBitmap());
        Fixture.press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(sheetShowing());

        ok("channels:cage-one");
        assertTrue(sheetShowing());
        assertEquals(Qr.t("tv.officialAppOnly"), url());
        assertEquals(View.GONE, qr().getVisibility());
        assertNull(qrBitmap());
    }
}
