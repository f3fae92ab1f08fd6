/*
 * Loads a sports catalog and channel lists from bundled assets and a cached remote copy, and keeps
 * one shared, time-windowed list of events that background refreshes rebuild from several schedule
 * feeds. init fills the static league, provider and channel tables and seeds events from the disk
 * cache; refresh builds sources from those leagues, so init must run first. A refresh fetches
 * stale sources in parallel into a URL-keyed cache, then copies, deduplicates, sorts and windows
 * the combined events before replacing the volatile list and posting done to the listener. The
 * query methods read that list and get statuses from status(), which depends on liveAt, the time
 * of the last feed round that had an ESPN source answer or requested no ESPN source.
 */
package tv.valbevio.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

// Event store: bounded parallel fetch with a per-URL TTL cache, disk cache, filtering, sorting and
// queries. No Android imports.
abstract class Data {
    /**
     * parseChannels drops any channel whose sport is not one of these values.
     */
    static final String[] CHANNEL_SPORTS = { "football", "basketball", "badminton", "motorsport", "tennis", "combat", "multi" };
    static final class Provider { String name, url; }

    static final class Channel {
        String id, name, sport, status, url, officialUrl, region, logo;
        /**
         * parseChannels already drops browser-playable channels without an https URL, so the
         * length test matters mostly for channels built elsewhere.
         */
        boolean playable() { return "browser-playable".equals(status) && url.length() > 0; }
        /**
         * A non-https logo is taken as a bundled file name, e.g. "abc.png" becomes
         * "asset:logos/abc.png"; parseChannels clears non-https logos that contain a slash, so
         * such names carry no path.
         */
        String logoUri() { return logo.length() == 0 ? "" : logo.startsWith("https://") ? logo : "asset:logos/" + logo; }
    }

    /**
     * espnPath, daysAhead and daily are set only when the catalog entry has an espn object, and
     * file and zone only with an openfootball object; doRefresh decides which sources to build
     * from whether espnPath and file are null.
     */
    static final class League {
        String id, sport;
        int weight;
        /**
         * Holds provider id strings, the keys of the providers map.
         */
        ArrayList providers = new ArrayList();
        String espnPath, file, zone; int daysAhead; boolean daily;
    }

    /**
     * This class never mutates these lists after publishing them; it only assigns new ones, so a
     * reader iterates whichever snapshot it read.
     */
    static volatile List<Channel> channels = new ArrayList();
    static volatile ArrayList<Channel> playable = new ArrayList();
    static volatile ArrayList<Event> events = new ArrayList();
    /**
     * Keyed by league id in catalog order, which is the order doRefresh builds sources in.
     */
    static final LinkedHashMap leagues = new LinkedHashMap();
    static final HashMap providers = new HashMap();
    static final ArrayList<String> sports = new ArrayList();
    static final ArrayList badmintonProviders = new ArrayList();
    /**
     * Lowercased URL substrings gathered from every catalog parsed; never cleared, so patterns
     * from a remote catalog keep filtering later parses.
     */
    private static final HashSet blocked = new HashSet();

    /**
     * Any exception in the catalog block is logged and stops the rest of that block, but event
     * seeding below still runs.
     */
    static void init() {
        try {
            JSONObject catalog = new JSONObject(asset("leagues.json"));
            JSONArray sportsArray = catalog.getJSONArray("sports");
            int sportIndex = 0;
            while (sportIndex < sportsArray.length()) sports.add(sportsArray.getString(sportIndex++));
            JSONArray reviewed = catalog.optJSONArray("badmintonProviders");
            int reviewedIndex = 0;
            while (reviewed != null && reviewedIndex < reviewed.length()) badmintonProviders.add(reviewed.getString(reviewedIndex++));
            JSONObject providerObjects = catalog.getJSONObject("providers");
            Iterator keys = providerObjects.keys();
            while (keys.hasNext()) {
                String providerId = (String) keys.next();
                Provider provider = new Provider();
                provider.name = providerObjects.getJSONObject(providerId).getString("name");
                provider.url = providerObjects.getJSONObject(providerId).getString("url");
                providers.put(providerId, provider);
            }
            JSONArray leagueObjects = catalog.getJSONArray("leagues");
            int leagueIndex = 0;
            while (leagueIndex < leagueObjects.length()) {
                JSONObject obj = leagueObjects.getJSONObject(leagueIndex++);
                League league = new League();
                league.id = obj.getString("id");
                league.sport = obj.getString("sport");
                league.weight = obj.optInt("weight");
                JSONArray leagueProviders = obj.optJSONArray("providers");
                int providerIndex = 0;
                while (leagueProviders != null && providerIndex < leagueProviders.length()) league.providers.add(leagueProviders.getString(providerIndex++));
                JSONObject espn = obj.optJSONObject("espn");
                // Missing daysAhead and daily default to 0 and false.
                if (espn != null) { league.espnPath = espn.getString("path"); league.daysAhead = espn.optInt("daysAhead"); league.daily = espn.optBoolean("daily"); }
                JSONObject openfootball = obj.optJSONObject("openfootball");
                if (openfootball != null) { league.file = openfootball.getString("file"); league.zone = openfootball.getString("timeZone"); }
                leagues.put(league.id, league);
            }
            JSONObject channelCatalog = new JSONObject(asset("channels.json"));
            // Patterns are added before parsing so the catalog's own list filters its own
            // channels.
            addBlocked(channelCatalog);
            ArrayList bundledChannels = parseChannels(channelCatalog);
            String remote = Qr.readCache("channels-remote.json");
            if (remote != null) try {
                JSONObject channelObject = new JSONObject(remote);
                // The cached remote catalog replaces the bundled channels only when it yields at
                // least one channel, but its patterns are added either way.
                addBlocked(channelObject); ArrayList cachedChannels = parseChannels(channelObject); if (!cachedChannels.isEmpty()) bundledChannels = cachedChannels;
            } catch (Exception ignored) {}
            setChannels(bundledChannels);
        } catch (Exception e) { App.log("data init failed: " + e); }
        // Seed from the disk cache; a network refresh replaces this.
        String cached = Qr.readCache("events.json");
        // liveAt is restored from the saved "at" value, so freshness is judged against when the
        // cache was written; a missing value gives 0 and the feed reads as old.
        if (cached != null) try {
            JSONObject obj = new JSONObject(cached);
            liveAt = obj.optLong("at");
            JSONArray arr = obj.getJSONArray("events");
            ArrayList seeded = new ArrayList(arr.length());
            // If any saved event fails to parse, the exception skips the whole seed and events
            // keeps its previous list.
            int i = 0; while (i < arr.length()) seeded.add(Event.fromJson(arr.getJSONObject(i++)));
            events = seeded;
        } catch (Exception ignored) {}
    }

    /**
     * Reads the whole bundled asset as UTF-8 text, closing the stream even when reading throws.
     */
    private static String asset(String name) throws IOException { InputStream in = App.ctx.getAssets().open(name); try { return new String(Qr.readAll(in), "UTF-8"); } finally { in.close(); } }
    /**
     * Patterns are trimmed and lowercased and empty ones skipped; a catalog without the array adds
     * nothing.
     */
    private static void addBlocked(JSONObject catalog) { JSONArray patterns = catalog.optJSONArray("blockedHostPatterns"); int i = 0; while (patterns != null && i < patterns.length()) { String pattern = patterns.optString(i++).toLowerCase(Locale.ROOT).trim(); if (pattern.length() > 0) blocked.add(pattern); } }
    /**
     * Returns the channels that pass validation, in catalog order; a missing channels array or
     * non-object items give no channels.
     */
    private static ArrayList parseChannels(JSONObject catalog) {
        ArrayList result = new ArrayList(); JSONArray items = catalog.optJSONArray("channels"); if (items == null) return result;
        HashSet ids = new HashSet(); int i = 0;
        while (i < items.length()) {
            JSONObject obj = items.optJSONObject(i++); if (obj == null) continue;
            Channel channel = new Channel();
            channel.id = str("id", obj); channel.name = str("name", obj); channel.sport = str("sport", obj); channel.status = str("status", obj); channel.url = str("url", obj);
            channel.officialUrl = str("officialUrl", obj); channel.region = str("regionNote", obj); channel.region = str("region", obj); channel.logo = str("logo", obj);
            boolean watchable = "browser-playable".equals(channel.status) || "needs-proxy".equals(channel.status) || "external-only".equals(channel.status);
            // ids.add runs last, so an id is reserved only by a channel that passed the earlier
            // checks, and the first such channel wins over later duplicates even if it is then
            // dropped by the URL checks below.
            if (channel.id.length() == 0 || channel.name.length() == 0 || !java.util.Arrays.asList(CHANNEL_SPORTS).contains(channel.sport) || !watchable || !ids.add(channel.id)) continue;
            // Blocking is a case-insensitive substring match of each pattern against the stream
            // URL.
            if (channel.url.length() > 0) { boolean bad = false; String urlText = channel.url.toLowerCase(Locale.ROOT); for (Object pattern : blocked) if (urlText.contains((String) pattern)) { bad = true; break; } if (bad) continue; }
            // An official URL without an http or https scheme is cleared rather than dropping the
            // channel.
            if (!channel.officialUrl.startsWith("https://") && !channel.officialUrl.startsWith("http://")) channel.officialUrl = "";
            // A browser-playable channel without an https stream is dropped; other statuses lose
            // their stream URL, so playable() is false for them.
            if ("browser-playable".equals(channel.status)) { if (!channel.url.startsWith("https://")) continue; } else channel.url = "";
            // A logo with a path is kept only when it is an https URL; plain names stay for
            // logoUri.
            if (channel.logo.contains("/") && !channel.logo.startsWith("https://")) channel.logo = "";
            result.add(channel);
        }
        return result;
    }
    /**
     * Null or missing keys give an empty string; other values are converted by optString and
     * trimmed.
     */
    private static String str(String key, JSONObject obj) { return obj.isNull(key) ? "" : obj.optString(key, "").trim(); }
    /**
     * playable holds the subset of the new list whose channels pass playable().
     */
    private static void setChannels(ArrayList source) { ArrayList visible = new ArrayList(); for (Object raw : source) { Channel channel = (Channel) raw; if (channel.playable()) visible.add(channel); } channels = source; playable = visible; }

    // Derived statuses are recomputed live (never cached into the feed data); feed-provided
    // statuses are trusted while the feed is fresh. Once the feed is older than 15 minutes, an
    // unfinished event past its end reads finished and the rest read scheduled.
    private static volatile long liveAt;
    /**
     * Derived events are always recomputed, whatever the feed age. Example: a feed-provided "live"
     * event read 20 minutes after liveAt shows "scheduled" until its end time, then "finished".
     */
    static String status(Event event) {
        long nowMillis = System.currentTimeMillis();
        boolean feedIsOld = System.currentTimeMillis() - liveAt > 900000L;
        if (event.derived) return Events.derive(event, nowMillis);
        if (!feedIsOld) return event.status;
        return "finished".equals(event.status) || nowMillis >= event.end ? "finished" : "scheduled";
    }
    /**
     * Live events are ordered by weight, highest first.
     */
    static ArrayList live() {
        ArrayList result = new ArrayList();
        for (Event event : events) if ("live".equals(status(event))) result.add(event);
        Collections.sort(result, new Cmp(0)); return result;
    }

    /**
     * League weight plus a session adjustment: "gp" adds 8, any other non-empty session subtracts
     * 25. Example: league weight 10 with session "fp1" gives -15; an unknown league counts as 0.
     */
    static int weight(Event e) {
        League l = (League) leagues.get(e.leagueId);
        return (l == null ? 0 : l.weight) + ("gp".equals(e.session) ? 8 : e.session.length() > 0 ? -25 : 0);
    }

    // List orderings carry a liveness rank (live 0, scheduled 1, finished 2), computed once into
    // a map before sorting instead of calling status() per compare.
    private static final class Cmp implements Comparator {
        /**
         * rule picks the ordering, arg is the sport for channel ordering, and ranks maps events to
         * liveness ranks.
         */
        private final int rule; private final Object arg; private final Map ranks;
        Cmp(int rule) { this.rule = rule; this.arg = null; this.ranks = null; }               // 0 weight, 1 time
        Cmp(int rule, Object arg) { this.rule = rule; this.arg = arg; this.ranks = null; }    // 4 channels: playable and sport first
        Cmp(int rule, Object arg, Map ranks) { this.rule = rule; this.arg = arg; this.ranks = ranks; } // 5 ranked
        public int compare(Object a, Object b) {
            switch (rule) {
                case 0: return weight((Event) b) - weight((Event) a);
                // The long difference is reduced to its sign instead of cast to int, so starts far
                // apart cannot overflow the result.
                case 1: { long d = ((Event) a).start - ((Event) b).start; return d < 0 ? -1 : d > 0 ? 1 : 0; }
                // Every compared element must have a rank in the map; a missing one unboxes null
                // and throws.
                case 5: { int r = ((Integer) ranks.get(a)) - ((Integer) ranks.get(b)); if (r != 0) return r;
                    long d = ((Event) a).start - ((Event) b).start; return d < 0 ? -1 : d > 0 ? 1 : 0; }
                // Channel ordering by bucket: 0 playable and matching sport, 1 matching but not
                // playable, 2 playable other sport, 3 neither.
                default: { Channel ca = (Channel) a, cb = (Channel) b; int ba = (ca.playable() ? 0 : 1) + (ca.sport.equals(arg) ? 0 : 2); int bb = (cb.playable() ? 0 : 1) + (cb.sport.equals(arg) ? 0 : 2); return ba - bb; }
            }
        }
    }

    /**
     * Past events still count while not finished, and future ones only when starting within 8 days
     * of now; results go live first, then scheduled, then others, by start within each rank.
     */
    static ArrayList forSport(String sport) {
        long now = System.currentTimeMillis();
        ArrayList result = new ArrayList();
        for (Event event : events) { if (event.sport.equals(sport) && !"finished".equals(status(event)) && event.start < now + 8 * 86400000L) result.add(event); }
        HashMap ranks = new HashMap();
        // Rank 2 covers "finished" and any other status string.
        for (Object key : result) { String status = status((Event) key); ranks.put(key, "live".equals(status) ? 0 : ("scheduled".equals(status) ? 1 : 2)); }
        Collections.sort(result, new Cmp(5, null, ranks));
        return result;
    }

    /**
     * Takes today's local-calendar events from onDay(0), then applies the same liveness-then-start
     * ordering as forSport.
     */
    static ArrayList<Event> today() { // today's events, TBC dropped
        ArrayList day = onDay(0), visible = new ArrayList();
        for (Object event : day) if (!((Event) event).tbc) visible.add(event);
        HashMap rank = new HashMap();
        for (Object event : visible) { String s = status((Event) event); rank.put(event, "live".equals(s) ? 0 : ("scheduled".equals(s) ? 1 : 2)); }
        Collections.sort(visible, new Cmp(5, null, rank)); // liveness rank first, time within
        return visible;
    }

    // Local midnight of the day that lies the given number of days after the given time.
    static long dayStart(int offset, long millis) {
        // Uses the default time zone; adding days on the calendar instead of adding 86400000 ms
        // keeps midnight correct across daylight-saving changes and month ends.
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTimeInMillis();
    }

    /**
     * The day is the half-open range from its local midnight up to the next midnight.
     */
    static ArrayList onDay(int offset) {
        long nowValue = System.currentTimeMillis(); long from = dayStart(offset, nowValue), until = dayStart(offset + 1, nowValue);
        ArrayList result = new ArrayList();
        for (Event event : events) { if (event.start >= from && event.start < until) result.add(event); }
        return result;
    }

    /**
     * Only events not marked TBC, reading "scheduled" and starting strictly after now and before
     * now plus span, by start; limit must not be negative, since subList would then throw.
     */
    static ArrayList upcomingWithin(int limit, long span) {
        long nowValue = System.currentTimeMillis(); ArrayList result = new ArrayList();
        for (Event event : events) { if (!event.tbc && "scheduled".equals(status(event)) && event.start > nowValue && event.start < nowValue + span) result.add(event); }
        Collections.sort(result, new Cmp(1));
        return result.size() > limit ? new ArrayList(result.subList(0, limit)) : result;
    }

    /**
     * Because && binds tighter than ||, this keeps every channel of the sport whatever its status,
     * plus playable "multi" channels.
     */
    static ArrayList channelsForSport(String sport) {
        ArrayList result = new ArrayList();
        for (Channel channel : channels) { if (channel.sport.equals(sport) || "multi".equals(channel.sport) && channel.playable()) result.add(channel); }
        // Rule 4 falls to the default branch; Collections.sort is stable, so catalog order holds
        // within each bucket.
        Collections.sort(result, new Cmp(4, sport)); return result;
    }

    private static boolean remoteTried;
    /**
     * The flag is set before the fetch, so a failed attempt is not retried in this process.
     */
    static void refreshRemoteChannels() {
        if (remoteTried) return; remoteTried = true;
        App.net.execute(() -> {
            // Only a 200 answer that parses to at least one channel is written to the disk cache
            // and replaces the channels; errors are swallowed.
            try { Net$Res response = Qr.get(5000, 8000, "https://channels.example/app/channels.json"); if (response.status == 200) { String text = new String(response.body, "UTF-8"); JSONObject catalog = new JSONObject(text); addBlocked(catalog); ArrayList next = parseChannels(catalog); if (!next.isEmpty()) { Qr.writeCache("channels-remote.json", text); setChannels(next); App.post(Data::done); } } } catch (Exception ignored) {}
        });
    }

    /**
     * Run through App.post after any refresh that changes channels or events, and after a round
     * where no source answered.
     */
    static Runnable listener;
    private static volatile boolean refreshing;
    /**
     * Written by pool threads in fetchSource and read by the refresh thread; each entry's time
     * drives the TTL check.
     */
    private static final ConcurrentHashMap loaded = new ConcurrentHashMap(); // url -> Loaded (with TTL)

    // Single refresh coordinator; ignored while a refresh is already running.
    static void refresh(final boolean force) {
        // The flag is cleared in finally, so a refresh that throws does not block later ones.
        if (refreshing) return; refreshing = true;
        new Thread(() -> { try { doRefresh(force); } catch (Throwable e) { App.log("refresh failed: " + e); } finally { refreshing = false; } }, "data-refresh").start();
    }

    /**
     * Keeps events starting from 2 days before now through 9 days after, both ends inclusive.
     */
    private static ArrayList window(ArrayList source) {
        long nowValue = System.currentTimeMillis(), earliest = nowValue - 2 * 86400000L, latest = nowValue + 9 * 86400000L; ArrayList limited = new ArrayList();
        for (Object obj : source) { Event event = (Event) obj; if (event.start >= earliest && event.start <= latest) limited.add(event); }
        return limited;
    }

    /**
     * Formats the UTC calendar date as eight digits, year then month then day; e.g. a time on the
     * fifth of March UTC ends in "0305".
     */
    private static String ymd(long millis) { Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)); }

    /**
     * Builds the source list, fetches the stale ones, then merges every cached entry into the new
     * event list.
     */
    @SuppressWarnings("unchecked")
    private static void doRefresh(boolean force) throws InterruptedException {
        long nowValue = System.currentTimeMillis(); ArrayList sources = new ArrayList();
        for (Object value : leagues.values()) { League league = (League) value;
            // Daily leagues get one dated URL per day; others get one ranged query from yesterday
            // through daysAhead with a 5 minute TTL, or the plain scoreboard when daysAhead is 0.
            if (league.espnPath != null) { String base = "https://site.api.espn.com/apis/site/v2/sports/" + league.espnPath + "/scoreboard";
                // Days run from -1 through min(daysAhead, 7); days up to tomorrow refresh after 2
                // minutes, later ones after 30. Example: daysAhead 3 gives five URLs, daysAhead 10
                // is capped at nine.
                if (league.daily) { int day = -1; while (day <= Math.min(league.daysAhead, 7)) { sources.add(new Source(base + "?dates=" + ymd(nowValue + (long) day * 86400000L), "espn", league, null, 0, day <= 1 ? 120000L : 1800000L)); day = day + 1; } }
                else if (league.daysAhead > 0) sources.add(new Source(base + "?limit=100&dates=" + ymd(nowValue - 86400000L) + "-" + ymd(nowValue + (long) league.daysAhead * 86400000L), "espn", league, null, 0, 5 * 60000L));
                else { sources.add(new Source(base, "espn", league, null, 0, 5 * 60000L)); }
            }
            // The league's time zone goes along so the parser can place its local kickoff times;
            // the file is refetched after 6 hours.
            if (league.file != null) sources.add(new Source("https://raw.githubusercontent.com/openfootball/football.json/master/2026-27/" + league.file + ".json", "openfootball", league, league.zone, 0, 6 * 3600000L)); }
        // The current UTC year selects the race calendar file.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); calendar.setTimeInMillis(nowValue); int year = calendar.get(Calendar.YEAR);
        // Only the f1 and motogp leagues get race calendars, and only when present in the catalog.
        for (String leagueId : new String[] { "f1", "motogp" }) { League league = (League) leagues.get(leagueId); if (league != null) sources.add(new Source("https://raw.githubusercontent.com/sportstimes/f1/main/_db/" + leagueId + "/" + year + ".json", "races", league, null, year, 60 * 60000L)); }
        // A source without a league, so its leagueId and sport are empty; its events only lend
        // statuses to F1 sessions below.
        sources.add(new Source("https://site.api.espn.com/apis/site/v2/sports/racing/f1/scoreboard", "f1status", null, null, 0, 2 * 60000L));

        ArrayList todo = new ArrayList();
        // A source is fetched when forced, never loaded, or older than its TTL. Example: a 2
        // minute source loaded 90 s ago is skipped, at 150 s it is fetched again.
        for (Object value : sources) { Source source = (Source) value; Loaded prev = (Loaded) loaded.get(source.url);
            if (!force && prev != null && nowValue - prev.at < source.ttl) continue; todo.add(source); }
        final AtomicInteger ok = new AtomicInteger(), espnOk = new AtomicInteger();
        int espnTotal = 0; for (Object value : todo) if (((Source) value).url.startsWith("https://site.api.espn.com/apis/site/v2/sports/")) espnTotal = espnTotal + 1;
        if (!todo.isEmpty()) {
            // fetchSource counts down in finally for every source, so await returns even when
            // fetches throw.
            ExecutorService pool = Executors.newFixedThreadPool(App.lowRam ? 2 : 4); final CountDownLatch done = new CountDownLatch(todo.size());
            for (Object value : todo) { final Source source = (Source) value; pool.execute(() -> fetchSource(source, ok, espnOk, done)); }
            done.await(); pool.shutdown();
            // ok counts 200 answers and 400 or 404 answers alike.
            if (ok.get() == 0) { App.post(() -> Qr.setSourceError(true)); App.post(Data::done); return; } // every source failed: keep the current list, report the error
            App.post(() -> Qr.setSourceError(false)); // at least one source loaded: clear the error
        }
        // Feed freshness: advance liveAt unless every requested ESPN source failed.
        if (espnTotal == 0 || espnOk.get() > 0) liveAt = System.currentTimeMillis();

        // Merges every source's cache entry, including ones still fresh and not fetched this
        // round.
        ArrayList fetched = new ArrayList(), status = new ArrayList();
        HashSet urls = new HashSet();
        for (Object value : sources) { Source source = (Source) value; urls.add(source.url); Loaded entry = (Loaded) loaded.get(source.url); if (entry == null) continue;
            if ("f1status".equals(source.kind)) status.addAll(entry.events); else fetched.addAll(entry.events); }
        // Removes entries for URLs no longer built, such as a dated URL for a day that has left
        // the range.
        loaded.keySet().retainAll(urls); // drop URLs that are no longer requested
        // Copy every event and re-derive its status fresh each round; F1 sessions then take the
        // status of the ESPN F1 feed entry starting within 20 minutes of them.
        long now = System.currentTimeMillis();
        // Copies are modified instead of the cached events, so status changes here never leak into
        // entries reused by later rounds.
        ArrayList recalculated = new ArrayList(fetched.size());
        for (Object value : fetched) { Event original = (Event) value; Event event = new Event();
            event.id = original.id; event.sport = original.sport; event.leagueId = original.leagueId; event.title = original.title; event.status = original.status;
            event.home = original.home; event.away = original.away; event.homeScore = original.homeScore; event.awayScore = original.awayScore; event.session = original.session;
            event.venue = original.venue; event.source = original.source; event.start = original.start; event.end = original.end; event.tbc = original.tbc; event.derived = original.derived;
            if (event.derived) event.status = Events.derive(event, now);
            // The first status entry starting within 20 minutes wins. Example: a session at 14:00
            // takes the status of an entry at 14:10. Clearing derived makes status() use the
            // copied value instead of re-deriving it.
            if ("f1".equals(event.leagueId)) for (Object statusValue : status) { Event session = (Event) statusValue; if (Math.abs(session.start - event.start) < 20 * 60000L) { event.status = session.status; event.derived = false; break; } }
            recalculated.add(event); }
        fetched = recalculated;
        // dedup: ESPN primary; openfootball fills gaps only (no ESPN match within 6h, 24h when TBC)
        LinkedHashMap byId = new LinkedHashMap();
        HashMap espn = new HashMap();
        // Groups ESPN football events by league for the duplicate check.
        for (Object value : fetched) { Event event = (Event) value; if ("espn".equals(event.source) && "football".equals(event.sport)) { java.util.List bucket = (java.util.List) espn.get(event.leagueId); if (bucket == null) espn.put(event.leagueId, bucket = new ArrayList()); bucket.add(event); } }
        ArrayList deduped = new ArrayList(fetched.size());
        for (Object value : fetched) { Event event = (Event) value; boolean duplicate = false;
            // An openfootball event is dropped when any ESPN event of the same league starts
            // within the tolerance and shares at least one normalized team name in either
            // position; e.g. a TBC event 10 hours from an ESPN match with the same home team is
            // dropped.
            if ("openfootball".equals(event.source) && espn.containsKey(event.leagueId)) { long tolerance = event.tbc ? 86400000L : 6 * 3600000L; String home = Events.norm(event.home), away = Events.norm(event.away);
                for (Object candidate : (java.util.List) espn.get(event.leagueId)) { if (Math.abs(((Event) candidate).start - event.start) >= tolerance) continue;
                    String candidateHome = Events.norm(((Event) candidate).home), candidateAway = Events.norm(((Event) candidate).away);
                    if (candidateHome.equals(home) || candidateHome.equals(away) || candidateAway.equals(home) || candidateAway.equals(away)) { duplicate = true; break; } } }
            if (!duplicate) deduped.add(event); }
        // A later event with an id already seen replaces the earlier one but keeps the earlier
        // position; the sort below reorders anyway.
        for (Object value : deduped) byId.put(((Event) value).id, value);
        fetched = new ArrayList(byId.values()); Collections.sort(fetched, new Cmp(1));
        // Windowed again because ESPN results are not windowed at parse time.
        ArrayList bounded = window(fetched);
        // An empty result replaces the current list only when that list is already empty.
        if (!bounded.isEmpty() || events.isEmpty()) {
            events = bounded; // keep the previous good list when everything came back empty (outage)
            // Persist each fresh list; it seeds the next cold start.
            try { JSONArray out = new JSONArray(); for (Object value : bounded) out.put(((Event) value).toJson());
                // Saves liveAt with the list so a cold start can judge its freshness.
                Qr.writeCache("events.json", new JSONObject().put("at", liveAt).put("events", out).toString()); } catch (Exception ignored) {}
            App.post(Data::done);
        }
    }

    /**
     * Does nothing until a listener is set.
     */
    private static void done() { if (listener != null) listener.run(); }

    /**
     * Fetches one source and stores its parsed events in the URL cache; the counters tell
     * doRefresh whether anything answered.
     */
    public static void fetchSource(final Source source, final AtomicInteger ok, final AtomicInteger espnOk, final CountDownLatch done) {
        try { Net$Res response = Qr.get(8000, 10000, source.url); String url = source.url;
            try {
                // Any other status or a parse error leaves the previous entry, if any, in place,
                // and it is retried next round because its time is not advanced.
                if (response.status == 200) { Loaded entry = new Loaded(); entry.events = parse(source, new JSONObject(new String(response.body, "UTF-8"))); entry.at = System.currentTimeMillis(); loaded.put(url, entry); ok.incrementAndGet(); if (url.startsWith("https://site.api.espn.com/apis/site/v2/sports/")) espnOk.incrementAndGet(); }
                // ESPN may answer 400/404 when there is no schedule for a requested day; that
                // still counts as an answered source.
                else if (response.status == 404 || response.status == 400) { ok.incrementAndGet(); if (url.startsWith("https://site.api.espn.com/apis/site/v2/sports/")) espnOk.incrementAndGet(); }
                // else counted as failed: source errors surface only when NOTHING loaded at all
            } catch (Exception ignored) {}
        } catch (Exception ignored) {} finally { done.countDown(); }
    }

    /**
     * Picks the parser by source kind; openfootball and race results are windowed here, and any
     * unmatched kind, i.e. the F1 status source, is read as sessions.
     */
    private static ArrayList parse(Source source, JSONObject json) {
        if ("espn".equals(source.kind)) return Events.parseEspn(source.leagueId, source.sport, json);
        if ("openfootball".equals(source.kind)) return window(Events.parseOpenFootball(source.leagueId, source.zone, json));
        if ("races".equals(source.kind)) return window(Events.parseRaces(source.leagueId, source.year, json));
        return Events.parseEspnF1Sessions(json);
    }

    /**
     * Empties both the memory and disk caches, so the next refresh fetches every source.
     */
    static void clearCaches() { loaded.clear(); Qr.clearCache(); }

    /**
     * A null league gives an empty leagueId and sport rather than null.
     */
    static final class Source { final String url, kind, leagueId, sport, zone; final int year; final long ttl;
        Source(String url, String kind, League league, String zone, int year, long ttl) { this.url = url; this.kind = kind; this.leagueId = league == null ? "" : league.id; this.sport = league == null ? "" : league.sport; this.zone = zone; this.year = year; this.ttl = ttl; } }
    /**
     * at is the time the entry was stored, compared with the source's TTL.
     */
    static final class Loaded { long at; ArrayList events; }
}
