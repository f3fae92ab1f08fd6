/*
 * Turns fixture feeds into Event objects: openfootball match lists, ESPN scoreboards and F1
 * calendars, and race calendars keyed by session name. Each parser walks its JSON array, skips
 * entries it cannot date or name, and fills ids, titles and time windows in epoch milliseconds
 * through parseIso or zoned. When a feed gives no end time, start plus a per-sport or per-session
 * duration stands in for it. derive compares an event's window with a given time, and norm and
 * slug reduce names to matching keys and id parts.
 */
package tv.valbevio.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsers that turn fixture feeds (openfootball, ESPN, race calendars) into
 * {@link Event}s, plus the status derivation and name normalization they share.
 */
abstract class Events {

    /**
     * Groups 1 to 5 are date, hour and minute, 6 holds optional seconds (any fraction is matched
     * but dropped), and 7 holds the offset as Z, ±hh, ±hhmm or ±hh:mm.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");
    /**
     * Anchored at the start and used with find, so text after the clock is allowed; group 3 is an
     * optional signed hour offset of one or two digits after "UTC".
     */
    private static final Pattern CLOCK = Pattern.compile(
            "^(\\d{2}):(\\d{2})(?:\\s*UTC([+-]\\d{1,2}))?");

    /** openfootball plain dates ("2026-06-11"). */
    private static final Pattern DATE = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Session names kept as they are; any other session key is stored as the generic "session".
     */
    private static final HashSet SESSIONS = new HashSet();
    /**
     * Session lengths in minutes; a session missing here, such as fp1, gets 60 minutes in
     * parseRaces.
     */
    private static final HashMap SESSION_MIN = new HashMap();

    static {
        Collections.addAll(SESSIONS, new String[]{
                "fp1", "fp2", "fp3", "practice", "warmup",
                "qualifying", "qualifying1", "qualifying2",
                "sprintQualifying", "sprint", "gp"});
        SESSION_MIN.put("gp", 130);
        SESSION_MIN.put("race", 60);
        SESSION_MIN.put("sprint", 45);
        SESSION_MIN.put("qualifying", 60);
        SESSION_MIN.put("sprintQualifying", 45);
        SESSION_MIN.put("qualifying1", 20);
        SESSION_MIN.put("qualifying2", 20);
        SESSION_MIN.put("warmup", 15);
    }

    /**
     * Parses an ISO instant to epoch ms; -1 when it isn't one. Offsets
     * (Z, +02:00, -0500) are honored; without one the time reads as UTC.
     */
    static long parseIso(String text) {
        if (text == null) return -1;
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) return -1;

        // Clearing drops the current time's milliseconds and other fields, so the result holds
        // only the parsed parts.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.clear();
        // Calendar months count from zero, hence the minus one; "2026-06-11" sets month 5.
        cal.set(
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6))
        );

        long ms = cal.getTimeInMillis();
        String offset = m.group(7);
        if (offset != null && !"Z".equals(offset)) {
            // The sign is dropped and any colon removed, so "+05:30" becomes "0530" and gives
            // 5*60+30 = 330 minutes, and "+02" gives 120.
            String compact = offset.substring(1).replace(":", "");
            int mins = Integer.parseInt(compact.substring(0, 2)) * 60
                    + (compact.length() > 2 ? Integer.parseInt(compact.substring(2)) : 0);
            // The fields were read as UTC, so a positive offset is subtracted:
            // "2026-06-11T20:00+02:00" gives 18:00Z, and "-0500" adds five hours.
            ms += ((offset.charAt(0) == '+') ? -1 : 1) * (long) mins * 60000L;
        }
        return ms;
    }

    /**
     * openfootball fixtures -> events. A scoreless match is derived (start +
     * assumed duration). A plain kickoff ("15:00") is wall time in the given
     * zone; a numeric offset ("18:00 UTC-5") is a fixed instant; no kickoff
     * means noon local and to be confirmed.
     */
    static ArrayList parseOpenFootball(String leagueId, String zone, JSONObject data) {
        ArrayList out = new ArrayList();
        JSONArray matches = data.optJSONArray("matches");
        // A feed without a "matches" array yields an empty list.
        if (matches == null) return out;

        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null) continue;

            String date = match.optString("date");
            String home = match.optString("team1");
            String away = match.optString("team2");
            Matcher dm = DATE.matcher(date);
            // Matches missing either team, or whose date is not a plain yyyy-mm-dd, are skipped.
            if (home.length() == 0 || away.length() == 0 || !dm.matches()) continue;

            int y = Integer.parseInt(dm.group(1));
            int mo = Integer.parseInt(dm.group(2));
            int d = Integer.parseInt(dm.group(3));
            boolean tbc = false;
            long start;
            String time = match.optString("time");
            Matcher cm = CLOCK.matcher(time);
            boolean found = cm.find();

            // A fixed offset turns wall time into an instant: "18:00 UTC-5" reads 18:00 as UTC and
            // then subtracts -5 hours, giving 23:00 UTC.
            if (found && cm.group(3) != null) {
                start = zoned(y, mo, d,
                        Integer.parseInt(cm.group(1)), Integer.parseInt(cm.group(2)), "UTC")
                        - (long) Integer.parseInt(cm.group(3).replace("+", "")) * 3600000L;
            } else if (found) {
                // A plain clock is wall time in the league's zone, so any daylight-saving shift of
                // that zone applies.
                start = zoned(y, mo, d,
                        Integer.parseInt(cm.group(1)), Integer.parseInt(cm.group(2)), zone);
            } else {
                tbc = true;
                // Noon in that zone stands in for an unknown kickoff.
                start = zoned(y, mo, d, 12, 0, zone);
            }

            Event ev = new Event();
            // The id comes only from league, date and slugged team names, so the same fixture
            // gives the same id each time it is parsed.
            ev.id = "of-" + leagueId + "-" + date + "-" + slug(home) + "-" + slug(away);
            ev.sport = "football";
            ev.leagueId = leagueId;
            ev.title = home + " vs " + away;
            ev.start = start;
            // 7,500,000 ms is 125 minutes, a fixed window for every match.
            ev.end = start + 7500000L;
            ev.tbc = tbc;
            ev.home = home;
            ev.away = away;
            ev.source = "openfootball";

            JSONObject score = match.optJSONObject("score");
            JSONArray ft = score == null ? null : score.optJSONArray("ft");
            // Only a two-element full-time array counts as a result, and a non-numeric entry reads
            // as 0; anything else leaves the match for derive to judge by time.
            if (ft != null && ft.length() == 2) {
                ev.homeScore = String.valueOf(ft.optInt(0));
                ev.awayScore = String.valueOf(ft.optInt(1));
                ev.status = "finished";
            } else {
                ev.derived = true;
            }
            out.add(ev);
        }
        return out;
    }

    /** One ESPN event -> Event, or null on a structurally broken entry. */
    private static Event espnEvent(String leagueId, String sport, JSONObject raw) {
        // An entry without an id or a name cannot form an id or a title, so it is dropped.
        if (raw == null || raw.optString("id").length() == 0
                || raw.optString("name").length() == 0) {
            return null;
        }

        JSONArray comps = raw.optJSONArray("competitions");
        JSONObject comp = null;
        if (comps != null && comps.length() > 0) {
            // combat uses the last competition, everything else the first
            comp = comps.optJSONObject("combat".equals(sport) ? comps.length() - 1 : 0);
        }

        // A top-level date wins over the competition's date; when neither exists, parseIso(null)
        // returns -1 and the entry is dropped.
        long start = parseIso(raw.has("date") ? raw.optString("date")
                : comp == null ? null : comp.optString("date"));
        if (start < 0) return null;

        JSONObject status = raw.optJSONObject("status");
        // Status is read first at the event level and then from the chosen competition; an unknown
        // or missing state maps to "scheduled".
        if (status == null && comp != null) status = comp.optJSONObject("status");
        JSONObject type = status == null ? null : status.optJSONObject("type");
        String state = type == null ? null : type.optString("state", null);

        Event ev = new Event();
        ev.status = "in".equals(state) ? "live" : "post".equals(state) ? "finished" : "scheduled";
        ev.id = "espn-" + leagueId + "-" + raw.optString("id");
        ev.sport = sport;
        ev.leagueId = leagueId;
        ev.title = raw.optString("name");
        ev.start = start;
        ev.source = "espn";

        // A missing endDate passes null and gives -1, so start plus a sport duration is used
        // instead; for example, football gets 125 minutes after start.
        long end = parseIso(raw.optString("endDate", null));
        if (end < 0) {
            int min = 120;
            if ("football".equals(sport)) min = 125;
            else if ("basketball".equals(sport)) min = 150;
            else if ("combat".equals(sport)) min = 300;
            else if ("tennis".equals(sport)) min = 180;
            else if ("motorsport".equals(sport)) min = 120;
            end = start + (long) min * 60000L;
        }
        ev.end = end;

        if (comp != null) {
            JSONObject venue = comp.optJSONObject("venue");
            if (venue != null) ev.venue = venue.optString("fullName");

            JSONArray competitors = comp.optJSONArray("competitors");
            if (competitors != null) {
                // Non-object entries in the competitors array are left out before sorting.
                ArrayList slots = new ArrayList();
                for (int i = 0; i < competitors.length(); i++) {
                    if (competitors.optJSONObject(i) != null) {
                        slots.add(competitors.optJSONObject(i));
                    }
                }
                // Only a live or finished event shows a score; combat never does.
                Collections.sort(slots, new SortComparator(4));
                boolean hasScore = !"scheduled".equals(ev.status) && !"combat".equals(sport);

                ArrayList sides = new ArrayList();
                for (JSONObject c : (ArrayList<JSONObject>) slots) {
                    JSONObject team = c.optJSONObject("team");
                    String name;
                    // The name comes from the team's display name, then the athlete's display
                    // name, then the athlete's full name; a competitor with none of these is
                    // skipped.
                    if (team != null && team.optString("displayName").length() > 0) {
                        name = team.optString("displayName");
                    } else {
                        JSONObject a = c.optJSONObject("athlete");
                        if (a == null) name = "";
                        else if (a.optString("displayName").length() > 0) name = a.optString("displayName");
                        else name = a.optString("fullName");
                    }

                    if (name.length() > 0) {
                        String score = "";
                        if (hasScore) {
                            Object s = c.opt("score");
                            // Only string or numeric scores are kept; any other JSON type leaves
                            // the score empty.
                            if (s instanceof String || s instanceof Number) score = String.valueOf(s);
                        }
                        sides.add(new String[]{name, score});
                    }
                }
                // The first two named sides after sorting become home and away; with fewer than
                // two, both names and scores stay empty.
                if (sides.size() >= 2) {
                    ev.home = ((String[]) sides.get(0))[0];
                    ev.homeScore = ((String[]) sides.get(0))[1];
                    ev.away = ((String[]) sides.get(1))[0];
                    ev.awayScore = ((String[]) sides.get(1))[1];
                }
            }
        }
        return ev;
    }

    /**
     * ESPN F1 calendar -> bare events holding only each session's start and status.
     */
    static ArrayList parseEspnF1Sessions(JSONObject data) {
        ArrayList out = new ArrayList();
        JSONArray events = data.optJSONArray("events");
        if (events == null) return out;

        for (int i = 0; i < events.length(); i++) {
            JSONObject entry = events.optJSONObject(i);
            JSONArray comps = entry == null ? null : entry.optJSONArray("competitions");
            if (comps == null) continue;
            for (int j = 0; j < comps.length(); j++) {
                JSONObject comp = comps.optJSONObject(j);
                // Each dated competition becomes one event holding only start and status; its id,
                // title and other fields keep their defaults.
                long start = comp == null ? -1 : parseIso(comp.optString("date", null));
                if (start < 0) continue;
                Event ev = new Event();
                ev.start = start;
                JSONObject status = comp.optJSONObject("status");
                JSONObject type = status == null ? null : status.optJSONObject("type");
                String state = type == null ? null : type.optString("state", null);
                ev.status = "in".equals(state) ? "live" : "post".equals(state) ? "finished" : "scheduled";
                out.add(ev);
            }
        }
        return out;
    }

    /**
     * ESPN scoreboard -> normalized events. Entry-level isolation: one malformed
     * event cannot drop the whole board.
     */
    static ArrayList parseEspn(String leagueId, String sport, JSONObject data) {
        ArrayList out = new ArrayList();
        JSONArray events = data.optJSONArray("events");
        if (events == null) return out;

        for (int i = 0; i < events.length(); i++) {
            try {
                // A null result from espnEvent means the entry was unusable and is not added.
                Event ev = espnEvent(leagueId, sport, events.optJSONObject(i));
                if (ev != null) out.add(ev);
            } catch (RuntimeException ignored) {
                // one entry's junk never drops the board
            }
        }
        return out;
    }

    /**
     * Race calendar -> one derived event per dated session (undated sessions skipped).
     */
    static ArrayList parseRaces(String leagueId, int season, JSONObject data) {
        ArrayList out = new ArrayList();
        JSONArray races = data.optJSONArray("races");
        if (races == null) return out;

        for (int i = 0; i < races.length(); i++) {
            JSONObject race = races.optJSONObject(i);
            // Races without a name are skipped, since the name forms each session's title.
            if (race == null || race.optString("name").length() == 0) continue;

            JSONObject sessions = race.optJSONObject("sessions");
            if (sessions == null) continue;

            for (Iterator it = sessions.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                // Sessions whose value is not an ISO instant are the undated ones and are passed
                // over.
                long start = parseIso(sessions.optString(key, null));
                if (start < 0) continue;

                // The "race" key is renamed "gp", so it takes gp's 130-minute length and "gp" in
                // its id and session.
                String canonical = "race".equals(key) ? "gp" : key;
                Integer duration = (Integer) SESSION_MIN.get(canonical);
                Event ev = new Event();
                // For example, league "f1", round 5 and key "sprintQualifying" give
                // "f1-<season>-r5-sprintqualifying"; a missing round gives "r0".
                ev.id = leagueId + "-" + season + "-r" + race.optInt("round", 0) + "-"
                        + canonical.toLowerCase(Locale.US);
                ev.sport = "motorsport";
                ev.leagueId = leagueId;
                ev.title = race.optString("name") + " GP";
                ev.start = start;
                ev.end = start + (long) (duration == null ? 60 : duration) * 60000L;
                ev.session = SESSIONS.contains(canonical) ? canonical : "session";
                // Only the "f1" league takes the race location as venue.
                if ("f1".equals(leagueId)) ev.venue = race.optString("location");
                ev.source = "sportstimes";
                ev.derived = true;
                out.add(ev);
            }
        }
        return out;
    }

    private static String slug(String value) {
        // NFD splits accented letters into a base letter and a mark, and the next step strips the
        // mark, so "Bayern München" becomes "bayern-munchen".
        String f = Normalizer.normalize(value, Normalizer.Form.NFD);
        return f.replaceAll("[^\\w\\s-]", "").trim()
                .toLowerCase(Locale.US).replaceAll("[\\s_]+", "-");
    }

    private static long zoned(int y, int mo, int d, int h, int mi, String tz) {
        // The zone id is resolved by TimeZone.getTimeZone, which gives GMT for an id it does not
        // recognize.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz), Locale.US);
        cal.clear();
        cal.set(y, mo - 1, d, h, mi, 0);
        return cal.getTimeInMillis();
    }

    /** Status derived from the event's time window. */
    static String derive(Event ev, long now) {
        if (ev.tbc) {
            // a date-only match whose day has passed is over, not live
            return now < ev.start + 86400000L ? "scheduled" : "finished";
        }
        // The window is half-open: live from start inclusive up to end exclusive, finished from
        // end on.
        if (now < ev.start) return "scheduled";
        if (now < ev.end) return "live";
        return "finished";
    }

    /** Matching key for a team name: lowercase, no accents or club suffixes, alphanumerics only. */
    static String norm(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        // The accents that NFD splits off fall in the combining-mark range removed here, so
        // "Atlético" becomes "atletico".
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036f]", "");
        // "&" becomes "and" before the suffix strip, and word boundaries keep "fc" inside longer
        // words; "Brighton & Hove Albion FC" ends as "brightonandhovealbion".
        s = s.replace("&", "and").replaceAll("\\b(afc|fc|cf|sc)\\b", "");
        return s.replaceAll("[^a-z0-9]", "");
    }
}
