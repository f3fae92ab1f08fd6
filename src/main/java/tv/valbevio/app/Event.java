/*
 * Holds one fixture or race session, and copies it to and from JSON with short keys ("league",
 * "hs", "as"). Missing values come back as "", 0, false, or "scheduled" for status.
 */
package tv.valbevio.app;

import org.json.JSONException;
import org.json.JSONObject;

final class Event {
    /**
     * Set by Events for scoreless openfootball matches and for race sessions, whose feeds give no
     * status of their own.
     */
    boolean derived;
    /**
     * Epoch milliseconds; Events fills end from a feed value or from start plus a duration.
     */
    long end, start;
    /**
     * Marks a kickoff time still to be confirmed; Events.derive keeps such an event scheduled for
     * a whole day after start.
     */
    boolean tbc;
    String awayScore = "";
    String homeScore = "";
    String away = "";
    String home = "";
    String id = "";
    String leagueId = "";
    String session = "";
    String source = "";
    String sport = "";
    String status = "scheduled";
    String title = "";
    String venue = "";

    /** JSON shape read back by {@link #fromJson(JSONObject)}. */
    final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("sport", sport)
                .put("league", leagueId)
                .put("title", title)
                .put("status", status)
                .put("home", home)
                .put("away", away)
                .put("hs", homeScore)
                .put("as", awayScore)
                .put("session", session)
                .put("venue", venue)
                .put("source", source)
                .put("start", start)
                .put("end", end)
                .put("tbc", tbc)
                .put("derived", derived);
    }

    static Event fromJson(JSONObject o) {
        Event e = new Event();
        e.id = o.optString("id");
        e.sport = o.optString("sport");
        e.leagueId = o.optString("league");
        e.title = o.optString("title");
        // An absent status reads as "scheduled" to match the field default, while other absent
        // strings read as "".
        e.status = o.optString("status", "scheduled");
        e.home = o.optString("home");
        e.away = o.optString("away");
        e.homeScore = o.optString("hs");
        e.awayScore = o.optString("as");
        e.session = o.optString("session");
        e.venue = o.optString("venue");
        e.source = o.optString("source");
        e.start = o.optLong("start");
        e.end = o.optLong("end");
        e.tbc = o.optBoolean("tbc");
        e.derived = o.optBoolean("derived");
        return e;
    }
}
