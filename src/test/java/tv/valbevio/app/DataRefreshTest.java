package tv.valbevio.app;

import static org.junit.Assert.*;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshTest {

    @Before public void setUp() throws Exception {
        idle();
        Fixture.offline();
        Fixture.reset();
    }

    /** Start with the feeds up: every feed kind parsed, openfootball only where ESPN lacks the match, the window kept, cached, seeded on a cold start. */
    @Test public void refreshMergesFeedsAndSeedsNextStart() throws Exception {
        Fixture.server();
        Fixture.main();
        Fixture.until(() -> Qr.readCache("events.json") != null);
        idle();
        List<String> ids = ids();
        for (String id : new String[] {"espn-eng1-7002", "espn-nba-9002", "espn-atp-6002", "espn-ufc-5001"}) assertTrue(id, ids.contains(id));
        TreeSet<String> of = new TreeSet<>();
        for (Event e : Data.events) if ("openfootball".equals(e.source)) of.add(e.title);
        // Five rows duplicate ESPN games (club suffixes differ), one lies 10 days back.
        assertEquals("[Lakeside Town vs Eastfield Athletic, Westmoor FC vs Lakeside Town]", of.toString());
        Event quali = null;
        boolean motogp = false;
        for (Event e : Data.events) {
            if ("f1".equals(e.leagueId) && e.id.endsWith("-r7-qualifying")) quali = e;
            motogp |= e.id.startsWith("motogp-") && e.id.endsWith("-r5-gp");
        }
        assertTrue(motogp);
        assertNotNull(quali);
        assertFalse("ESPN F1 session status applied", quali.derived);
        assertEquals("live", Data.status(quali));
        assertTrue(Data.live().size() >= 4);
        JSONObject cache = new JSONObject(Qr.readCache("events.json"));
        assertTrue(cache.getLong("at") > 0);
        assertEquals(ids.size(), cache.getJSONArray("events").length());

        Fixture.reset();
        assertEquals(ids, ids());
        assertEquals("live", Data.status(Data.events.get(ids.indexOf("espn-eng1-7002"))));
    }

    /** All sources down: the list stays, the error bar shows, its click toasts and forces a refresh that clears it. */
    @Test public void failedSourcesKeepEventsAndShowErrorBar() throws Exception {
        Fixture.server();
        MainActivity a = Fixture.main();
        Fixture.until(() -> Qr.readCache("events.json") != null);
        idle();
        List<String> before = ids();
        View bar = Fixture.tagged(a, "offline");
        assertEquals(View.GONE, bar.getVisibility());

        Fixture.offline();
        Data.refresh(true);
        Fixture.until(() -> Qr.sourceError);
        idle();
        assertTrue(Qr.sourceError);
        assertEquals(before, ids());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Qr.t("tv.statusError"), Qr.statusLine());

        // Back online: every feed is within its TTL, so only a forced refresh fetches and clears the error.
        Fixture.server();
        bar.performClick();
        assertEquals(Qr.t("tv.reconnecting"), ShadowToast.getTextOfLatestToast());
        Fixture.until(() -> !Qr.sourceError);
        assertFalse(Qr.sourceError);
        assertEquals(View.GONE, bar.getVisibility());
        assertNotEquals(Qr.t("tv.statusError"), Qr.statusLine());
    }

    /** The remote catalog replaces the bundled one on Home, is cached, and is the catalog of the next start. */
    @Test public void remoteCatalogReplacesBundledAndIsCached() throws Exception {
        assertEquals(-1, channelIds().indexOf("court-vision"));
        assertEquals(-1, channelIds().indexOf("free-kick"));
        Fixture.server();
        MainActivity a = Fixture.main();
        Fixture.until(() -> Fixture.tagged(a, "channels:court-vision") != null);
        assertNotNull(Fixture.tagged(a, "channels:court-vision"));
        assertTrue(channelIds().contains("court-vision"));
        assertFalse(channelIds().contains("free-kick"));
        assertTrue(Qr.readCache("channels-remote.json").contains("court-vision"));
        idle();

        Fixture.offline();
        Fixture.reset();
        assertTrue(channelIds().contains("court-vision"));
        boolean playable = false;
        for (Data.Channel c : Data.playable) playable |= "court-vision".equals(c.id);
        assertTrue(playable);
    }

    private static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Event e : Data.events) out.add(e.id);
        return out;
    }

    private static List<String> channelIds() {
        List<String> out = new ArrayList<>();
        for (Data.Channel c : Data.channels) out.add(c.id);
        return out;
    }

    /** Waits for a running refresh to end, so the next one is not ignored. */
    private static void idle() throws Exception {
        Field f = Data.class.getDeclaredField("refreshing");
        f.setAccessible(true);
        Fixture.until(() -> { try { return !f.getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }
}
