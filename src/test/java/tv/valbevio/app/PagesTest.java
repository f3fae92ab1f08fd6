package tv.valbevio.app;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The pages and the navigation between them, on events seeded through the app's cache. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private MainActivity a;

    @Before public void setUp() throws Exception {
        Fixture.offline();
        long now = System.currentTimeMillis(), h = 3_600_000L, from = Math.max(now - h, Data.dayStart(0, now));
        long later = (now + Data.dayStart(1, now)) / 2, d2 = Data.dayStart(2, now) + 10 * h;
        JSONArray evs = new JSONArray()
                // Live: nba first in the feed, eng1 heavier, so eng1 leads.
                .put(ev("lv-nba", "nba", "basketball", "live", from, now + h))
                .put(ev("lv-eng1", "eng1", "football", "live", from, now + h))
                .put(ev("today-ucl", "ucl", "football", "scheduled", later, later + 2 * h))
                // Day +2, first seen: motogp, bwf, atp, eng1, ucl.
                .put(ev("d2-motogp", "motogp", "motorsport", "scheduled", d2, d2 + h))
                .put(ev("d2-bwf", "bwf", "badminton", "scheduled", d2 + h, d2 + 2 * h))
                .put(ev("d2-atp", "atp", "tennis", "scheduled", d2 + 2 * h, d2 + 3 * h))
                .put(ev("d2-eng1", "eng1", "football", "scheduled", d2 + 3 * h, d2 + 5 * h))
                .put(ev("d2-ucl", "ucl", "football", "scheduled", d2 + 4 * h, d2 + 6 * h))
                .put(ev("d2-nba", "nba", "basketball", "scheduled", d2 + 5 * h, d2 + 7 * h));
        Qr.writeCache("events.json", new JSONObject().put("at", now).put("events", evs).toString());
        Fixture.reset();
        a = Fixture.main();
        // The resume's refresh fails offline and keeps the seeded list; wait until it has reported.
        Fixture.until(() -> Qr.sourceError);
        assertTrue(Qr.sourceError);
        assertEquals(9, Data.events.size());
        assertTrue(Fixture.tagged(a, "tab:home").isFocused());
    }

    private static JSONObject ev(String id, String league, String sport, String status, long start, long end) throws Exception {
        Event e = new Event();
        e.id = id; e.leagueId = league; e.sport = sport; e.status = status; e.start = start; e.end = end; e.source = "espn";
        e.home = id + " Home"; e.away = id + " Away";
        return e.toJson();
    }

    /** Hero: the heaviest live event with its Where-to-watch button, which opens its sheet; live and today rails. */
    @Test public void homeHeroAndRails() throws Exception {
        View hero = Fixture.tagged(a, "hero");
        String heroTexts = HomeTest.texts((View) hero.getParent());
        assertTrue(heroTexts, heroTexts.contains("lv-eng1 Home vs lv-eng1 Away"));
        assertTrue(heroTexts.contains("LIVE"));
        assertEquals(Qr.t("tv.whereToWatch"), HomeTest.texts(hero).trim());
        List<String> tags = tags(a.getWindow().getDecorView());
        assertEquals(Arrays.asList("live:lv-eng1", "live:lv-nba", "livech:arena-one", "livech:pitch-plus",
                "livech:hoops-hd", "livech:grid-tv", "livech:omni-sports"), with(tags, "live"));
        // Today's rail: the later-today event, not the live ones nor the next days'.
        assertEquals(Arrays.asList("today:today-ucl"), with(tags, "today:"));
        keys(DOWN);
        assertSame(hero, focus());
        keys(OK);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(HomeTest.texts(d.getWindow().getDecorView()).contains("lv-eng1 Home vs lv-eng1 Away"));
        assertNotNull(d.getWindow().getDecorView().findViewWithTag("provider:arenaplay"));
    }

    /** Live page: the live events by weight, then the grid of playable channels (4 a row). */
    @Test public void livePage() throws Exception {
        keys(RIGHT, OK);
        assertTrue(Fixture.tagged(a, "tab:live").isSelected());
        List<String> tags = tags(a.getWindow().getDecorView());
        assertEquals(Arrays.asList("ev:lv-eng1", "ev:lv-nba"), with(tags, "ev:"));
        assertEquals(Arrays.asList("ch:arena-one", "ch:pitch-plus", "ch:hoops-hd", "ch:grid-tv", "ch:omni-sports"), with(tags, "ch:"));
        assertSame(Fixture.tagged(a, "ch:arena-one").getParent(), Fixture.tagged(a, "ch:grid-tv").getParent());
        assertNotSame(Fixture.tagged(a, "ch:arena-one").getParent(), Fixture.tagged(a, "ch:omni-sports").getParent());
        assertEquals("ev:lv-eng1", focus().getTag());
    }

    /** Back: a page's own onBack first (Mine's open form), a sport's page to Sports, other pages to Home, Home leaves. */
    @Test public void backNavigation() throws Exception {
        keys(RIGHT, RIGHT, OK);
        assertTrue(Fixture.tagged(a, "tab:sports").isSelected());
        assertEquals("t:football", focus().getTag());
        keys(RIGHT, OK);
        List<String> sport = tags(a.getWindow().getDecorView());
        assertEquals(Arrays.asList("e:lv-nba", "e:d2-nba"), with(sport, "e:"));
        assertEquals(Arrays.asList("c:hoops-hd", "c:omni-sports"), with(sport, "c:"));
        assertFalse(Fixture.tagged(a, "tab:sports").isSelected());
        keys(BACK);
        assertTrue(Fixture.tagged(a, "tab:sports").isSelected());
        assertTrue(Fixture.tagged(a, "t:basketball").isShown());
        assertNull("the sport's page is dropped", Fixture.tagged(a, "e:lv-nba"));
        keys(BACK);
        assertTrue(Fixture.tagged(a, "tab:home").isSelected());
        assertTrue(Fixture.tagged(a, "hero").isShown());

        // Mine with its login form open: Back closes the form and stays; the next Back goes Home.
        Fixture.tagged(a, "tab:home").requestFocus();
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK, OK);
        assertTrue(Fixture.tagged(a, "tab:mine").isSelected());
        assertTrue(focus() instanceof EditText);
        keys(BACK);
        assertTrue(Fixture.tagged(a, "tab:mine").isSelected());
        assertFalse(focus() instanceof EditText);
        assertFalse(a.isFinishing());
        keys(BACK);
        assertTrue(Fixture.tagged(a, "tab:home").isSelected());
        assertFalse(a.isFinishing());
        keys(BACK);
        assertTrue(a.isFinishing());
    }

    /** Channels: a chip click filters at once (playable first); a focused chip filters only after 220 ms. */
    @Test public void channelsChipFilter() throws Exception {
        keys(RIGHT, RIGHT, RIGHT, OK);
        assertEquals("filter:", focus().getTag());
        List<String> all = Arrays.asList("c:arena-one", "c:pitch-plus", "c:hoops-hd", "c:grid-tv", "c:omni-sports",
                "c:kickoff-tv", "c:shuttle-live", "c:baseline", "c:cage-one");
        assertEquals(all, list());
        keys(RIGHT);
        assertEquals("filter:football", focus().getTag());
        keys(OK);
        assertEquals(Arrays.asList("c:arena-one", "c:pitch-plus", "c:kickoff-tv"), list());
        // The focus as the arrow key gives it (a key press runs the focus animation, which moves the clock).
        Fixture.tagged(a, "filter:basketball").requestFocus();
        assertEquals("filter:basketball", focus().getTag());
        idle(219);
        assertEquals(Arrays.asList("c:arena-one", "c:pitch-plus", "c:kickoff-tv"), list());
        idle(1);
        assertEquals(Arrays.asList("c:hoops-hd"), list());
    }

    /** Schedule: a day chip shows that day's events, leagues by weight, equal weights (motogp, atp) as first seen. */
    @Test public void scheduleDayAndLeagueOrder() throws Exception {
        keys(RIGHT, RIGHT, RIGHT, RIGHT, OK);
        assertEquals("day:0", focus().getTag());
        assertEquals(Arrays.asList("seng1:lv-eng1", "sucl:today-ucl", "snba:lv-nba"), with(tags(a.getWindow().getDecorView()), "s"));
        keys(RIGHT, RIGHT, OK);
        assertTrue(Fixture.tagged(a, "day:2").isSelected());
        assertFalse(Fixture.tagged(a, "day:0").isSelected());
        assertEquals(Arrays.asList("seng1:d2-eng1", "sucl:d2-ucl", "snba:d2-nba", "smotogp:d2-motogp", "satp:d2-atp", "sbwf:d2-bwf"),
                with(tags(a.getWindow().getDecorView()), "s"));
    }

    private static final int DOWN = KEYCODE_DPAD_DOWN, RIGHT = KEYCODE_DPAD_RIGHT, OK = KEYCODE_DPAD_CENTER, BACK = KEYCODE_BACK;

    private View focus() { return a.getWindow().getDecorView().findFocus(); }

    private void keys(int... codes) { for (int c : codes) Fixture.press(a, c); }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private List<String> list() { return with(tags(a.getWindow().getDecorView()), "c:"); }

    /** String tags of the shown views, in layout order. */
    private static List<String> tags(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v.getTag() instanceof String) out.add((String) v.getTag());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(tags(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<String> with(List<String> tags, String prefix) {
        List<String> out = new ArrayList<>();
        for (String t : tags) if (t.startsWith(prefix)) out.add(t);
        return out;
    }
}
