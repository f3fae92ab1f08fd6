/*
 * Checks the rules the feed parsers and status logic follow, using fixed inputs: ISO time parsing,
 * status derived from a start/end window, team-name normalisation, and the openfootball, ESPN and
 * race-calendar parsers, each fed inline JSON written with single quotes, which org.json accepts.
 * The last test sets Data's private liveAt by reflection and puts it back to 0 in finally, so
 * later tests in the same JVM see no feed age. The helpers at the end turn ISO strings into epoch
 * millis, build JSON objects and index parser results by title.
 */
package tv.valbevio.app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of the feed parsers that a refresh rests on. */
public class EventsTest {
    /**
     * T anchors every expected time; each window below is an offset from it in whole minutes of
     * MIN milliseconds.
     */
    static final long MIN = 60000L, T = utc("2026-07-01T18:00:00Z");

    @Test public void parseIsoHonoursOffsetsAndRejectsJunk() {
        // Every string names the same instant: 20:00+02:00 and 13:00-0500 both reduce to 18:00Z,
        // the 250 ms fraction is expected to drop, and a time with no offset is expected to read
        // as UTC.
        for (String s : new String[] {"2026-07-01T18:00:00Z", "2026-07-01T20:00:00+02:00", "2026-07-01T13:00-0500", "2026-07-01T18:00:00.250Z", "2026-07-01T18:00"})
            assertEquals(s, T, Events.parseIso(s));
        // -1 is the failure value for null, empty, a word, a date with no time and trailing text
        // after a valid stamp.
        for (String s : new String[] {null, "", "tomorrow", "2026-07-01", "2026-07-01T18:00Z later"}) assertEquals(-1, Events.parseIso(s));
    }

    @Test public void deriveAndNormRules() {
        Event e = new Event();
        e.start = T; e.end = T + 125 * MIN;
        // The start is inclusive and the end exclusive: live from T up to end - 1, finished at
        // end.
        assertEquals("scheduled", Events.derive(e, T - 1));
        assertEquals("live", Events.derive(e, T));
        assertEquals("live", Events.derive(e, e.end - 1));
        assertEquals("finished", Events.derive(e, e.end));
        e.tbc = true; // a date-only match is never live, and over once its day has passed
        // For a date-only match the cutoff is 24 hours after start, not end, so T + one day - 1 ms
        // is still scheduled.
        assertEquals("scheduled", Events.derive(e, T + 86400000L - 1));
        assertEquals("finished", Events.derive(e, T + 86400000L));

        // The expected values show lower case with accents, spaces and punctuation removed; a
        // trailing AFC or leading FC is dropped and & becomes "and", while United stays part of
        // the name.
        assertEquals("atleticomadrid", Events.norm("Atlético Madrid"));
        assertEquals(Events.norm("Harbour City"), Events.norm("Harbour City AFC"));
        assertEquals("porto", Events.norm("FC Porto"));
        assertEquals("brightonandhovealbion", Events.norm("Brighton & Hove Albion"));
        assertEquals("scunthorpeunited", Events.norm("Scunthorpe United"));
    }

    @Test public void openFootballKickoffsScoresAndSkips() throws Exception {
        Map<String, Event> m = byTitle(Events.parseOpenFootball("eng1", "Europe/London", json("{'matches':["
                + "{'date':'2026-07-01','time':'19:00','team1':'São Paulo FC','team2':'B','score':{'ft':[2,1]}},"
                + "{'date':'2026-07-01','time':'13:00 UTC-5','team1':'C','team2':'D'},"
                + "{'date':'2026-07-02','team1':'E','team2':'F','score':{'ft':[1]}},"
                + "{'date':'2026-07-02','time':'12:00','team1':'','team2':'F'},"
                + "{'date':'July 2','time':'12:00','team1':'G','team2':'H'}]}")));
        // Of the five rows, the one with an empty team1 and the one whose date is not ISO are
        // skipped.
        assertEquals(3, m.size());
        Event a = m.get("São Paulo FC vs B"), c = m.get("C vs D"), tbc = m.get("E vs F");
        assertEquals(T, a.start); // 19:00 in London's summer time
        // Football matches get a 125-minute window, as in the derive test.
        assertEquals(T + 125 * MIN, a.end);
        // The id joins the league, the date and a slug of both teams, with São Paulo FC slugged as
        // sao-paulo-fc.
        assertEquals("of-eng1-2026-07-01-sao-paulo-fc-b", a.id);
        // A full-time score makes the status come from the feed (finished, not derived), and
        // homeScore is the first ft entry.
        assertEquals("finished", a.status);
        assertEquals("2", a.homeScore);
        assertFalse(a.derived);
        assertEquals(T, c.start); // a fixed offset ignores the league's zone
        assertTrue(c.derived && !c.tbc);
        assertTrue(tbc.tbc && tbc.derived); // no time: noon local, to be confirmed; a one-entry score is no score
        // Noon in London summer time (UTC+1) is 11:00Z.
        assertEquals(utc("2026-07-02T11:00:00Z"), tbc.start);
    }

    @Test public void espnStatesSidesCombatAndBrokenEntries() throws Exception {
        // The away side is listed first, so sides must be taken from homeAway, not from order.
        String sides = "'competitors':[{'homeAway':'away','team':{'displayName':'B'},'score':'0'},{'homeAway':'home','team':{'displayName':'A'},'score':'2'}]";
        Map<String, Event> m = byTitle(Events.parseEspn("eng1", "football", json("{'events':["
                + "{'id':'1','name':'live','date':'2026-07-01T18:00Z','status':{'type':{'state':'in'}},'competitions':[{'venue':{'fullName':'V'}," + sides + "}]},"
                + "{'id':'2','name':'pre','date':'2026-07-01T18:00Z','status':{'type':{'state':'pre'}},'competitions':[{" + sides + "}]},"
                + "{'id':'3','name':'post','date':'2026-07-01T18:00Z','competitions':[{'status':{'type':{'state':'post'}}," + sides + "}]},"
                + "{'id':'4','name':'bad date','date':'soon'}, 'junk', {'name':'no id','date':'2026-07-01T18:00Z'}]}")));
        // The bad date, the bare string 'junk' and the entry with no id are all skipped.
        assertEquals(3, m.size());
        Event live = m.get("live"), pre = m.get("pre");
        assertEquals("live", live.status);
        assertEquals("espn-eng1-1", live.id);
        assertEquals("A 2 B 0 V", live.home + " " + live.homeScore + " " + live.away + " " + live.awayScore + " " + live.venue);
        assertEquals(T + 125 * MIN, live.end);
        assertEquals("scheduled", pre.status);
        // Before the match the scores are empty even though the feed sends 2 and 0.
        assertEquals("A  B ", pre.home + " " + pre.homeScore + " " + pre.away + " " + pre.awayScore);
        assertEquals("finished", m.get("post").status);

        Event fight = (Event) Events.parseEspn("ufc", "combat", json("{'events':[{'id':'5','name':'Fight','date':'2026-07-01T18:00Z','status':{'type':{'state':'post'}},'competitions':["
                + "{'competitors':[{'athlete':{'displayName':'X'}},{'athlete':{'displayName':'Y'}}]},"
                + "{'competitors':[{'homeAway':'away','athlete':{'fullName':'Kade'},'score':'1'},{'homeAway':'home','athlete':{'displayName':'Moreno'},'score':'0'}]}]}]}")).get(0);
        // The expected sides are those of the second competition, named from fullName or
        // displayName, and no score is kept for the finished fight.
        assertEquals("Moreno  Kade ", fight.home + " " + fight.homeScore + " " + fight.away + " " + fight.awayScore);
        // A combat event gets a 300-minute window.
        assertEquals(T + 300 * MIN, fight.end);
    }

    @Test public void racesSessionsLabelsAndLengths() throws Exception {
        Map<String, Event> m = new HashMap<>();
        for (Object o : Events.parseRaces("f1", 2026, json("{'races':[{'name':'Harbour','location':'Bay','round':7,'sessions':"
                + "{'fp1':'2026-07-01T18:00:00Z','race':'2026-07-01T18:00:00Z','parade':'2026-07-01T18:00:00Z','sprint':'TBC'}},"
                + "{'location':'Nameless','sessions':{'race':'2026-07-01T18:00:00Z'}}]}"))) m.put(((Event) o).id, (Event) o);
        // The race session is keyed gp, the nameless race yields nothing and the 'TBC' sprint time
        // is dropped.
        assertEquals("[f1-2026-r7-fp1, f1-2026-r7-gp, f1-2026-r7-parade]", new java.util.TreeSet<>(m.keySet()).toString());
        Event gp = m.get("f1-2026-r7-gp"), parade = m.get("f1-2026-r7-parade");
        assertEquals("gp Harbour GP Bay", gp.session + " " + gp.title + " " + gp.venue);
        // A race lasts 130 minutes, while a session key with no known length, such as parade, gets
        // 60 minutes and the label "session".
        assertEquals(T + 130 * MIN, gp.end);
        assertTrue(gp.derived);
        assertEquals("session", parade.session);
        assertEquals(T + 60 * MIN, parade.end);
        assertEquals("fp1", m.get("f1-2026-r7-fp1").session);
    }

    /** A feed status is trusted for 15 minutes; an older feed never reads live. */
    @Test public void staleFeedStatusNeverReadsLive() throws Exception {
        Field at = Data.class.getDeclaredField("liveAt");
        at.setAccessible(true);
        long now = System.currentTimeMillis();
        Event e = new Event();
        e.status = "live"; e.start = now - 30 * MIN; e.end = now + 60 * MIN;
        try {
            // At 14 minutes the feed is within its 15-minute trust, so its "live" stands.
            at.setLong(null, now - 14 * MIN);
            assertEquals("live", Data.status(e));
            // At 16 minutes the stale feed status falls back to "scheduled", although now is
            // inside the window.
            at.setLong(null, now - 16 * MIN);
            assertEquals("scheduled", Data.status(e));
            e.end = now - MIN;
            assertEquals("finished", Data.status(e));
            e.derived = true; // derived statuses ignore the feed's age
            e.end = now + 60 * MIN;
            assertEquals("live", Data.status(e));
        } finally { at.setLong(null, 0L); }
    }

    static long utc(String s) { return Instant.parse(s).toEpochMilli(); }

    static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    /**
     * A later event with the same title replaces an earlier one in the map.
     */
    static Map<String, Event> byTitle(List<?> list) {
        Map<String, Event> m = new HashMap<>();
        for (Object o : list) m.put(((Event) o).title, (Event) o);
        return m;
    }
}
