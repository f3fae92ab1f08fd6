// Stands in for every host the app reaches: the sports feeds (site.api.espn.com scoreboards and the
// raw.githubusercontent.com openfootball and race calendars), the channel catalog host (channels.example),
// the update host (updates.example) and the account service (tvapp.example). With the app's
// tv.valbevio.hosts set to base(), https://HOST/PATH?QUERY arrives here as /HOST/PATH?QUERY.
// Feeds are computed from the fixture tables below against the clock at each request.
package tv.valbevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    // ESPN scoreboard games per league path, one "id|start offset in minutes from now|home|away|home score|
    // away score|venue[|undercard a|undercard b]" row each. Scores show once a game has started. Combat
    // cards put the undercard bout first and the main bout last.
    static final String[][] GAMES = {
        {"soccer/eng.1",
            "7001|-1320|Northbridge|Kingsport United|2|1|Northbridge Park",
            "7002|-40|Harbour City|Riverside Rovers|1|0|Harbour Stadium",
            "7003|180|Eastfield Athletic|Westmoor|0|2|Eastfield Road",
            "7004|1560|Kingsport United|Harbour City|1|1|Kingsport Arena",
            "7005|4380|Riverside Rovers|Northbridge|3|0|Riverside Ground",
            "7006|9000|Stonegate Albion|Eastfield Athletic|2|2|Stonegate Lane"},
        {"soccer/uefa.champions",
            "8001|-1260|Alpenstadt|Porto Azul|3|1|Alpenstadion",
            "8002|120|Real Ostara|Nordhavn|0|0|Estadio Ostara",
            "8003|4320|Val d'Oro|Kastelburg|1|2|Stadio Val d'Oro"},
        {"basketball/nba",
            "9001|-1290|Metro Comets|Bay Harbor Owls|104|99|Comet Center",
            "9002|-30|Desert Hawks|Lake City Pines|56|61|Hawks Dome",
            "9003|240|Capital Rams|Summit Peaks|110|102|Capital Arena",
            "9004|1470|Bay Harbor Owls|Desert Hawks|98|97|Owls Court",
            "9005|2900|Lake City Pines|Metro Comets|88|91|Pines Pavilion",
            "9006|5800|Summit Peaks|Capital Rams|101|95|Summit Hall"},
        {"tennis/atp",
            "6001|-1300|Tomas Reinholt|Aki Varga|2|0|Centre Court",
            "6002|-45|Luca Ferrante|Jonah Pike|1|1|Court 2",
            "6003|300|Milan Dusek|Arturo Sol|2|1|Centre Court",
            "6004|1500|Tomas Reinholt|Luca Ferrante|0|2|Centre Court"},
        {"mma/ufc",
            "5001|-1380|Dario Kade|Felipe Moreno|||Harbour Arena|Rey Castillo|Ivo Petrov",
            "5002|4300|Sam Okafor|Erik Lindqvist|||Metro Hall|Noah Brandt|Kenji Ota",
            "5003|12000|Dario Kade|Sam Okafor|||Desert Dome|Luis Vidal|Tariq Amin"}};
    // Minutes a game lasts per league (start to end); the same lengths the app assumes per sport.
    static final Map<String, Integer> LENGTH = Map.of("soccer/eng.1", 125, "soccer/uefa.champions", 125,
            "basketball/nba", 150, "tennis/atp", 180, "mma/ufc", 300);
    // openfootball files: file, the league's zone (leagues.json "timeZone"; kickoff times are local to
    // it), then "start offset in minutes|team1|team2|full-time home|away" rows ("tbc:N" = N days ahead,
    // no kickoff time). The score shows once the match is 125 minutes past its start. Rows with an ESPN
    // game's offset and teams (named with club suffixes) are its duplicates; the others ESPN lacks.
    static final String[][] OPENFOOTBALL = {{"en.1", "Europe/London",
        "-14400|Northbridge FC|Westmoor FC|0|0",
        "-1320|Northbridge FC|Kingsport United|2|1",
        "-40|Harbour City AFC|Riverside Rovers|1|0",
        "180|Eastfield Athletic|Westmoor FC|0|2",
        "1560|Kingsport United|Harbour City AFC|1|1",
        "2940|Lakeside Town|Eastfield Athletic|1|0",
        "4380|Riverside Rovers|Northbridge FC|3|0",
        "tbc:4|Westmoor FC|Lakeside Town|0|0"}};
    // Race weekends: league, round, name, location, session=offset minutes. The f1 rows also feed the
    // ESPN racing/f1 scoreboard, one event per weekend with one competition per session.
    static final String[][] RACES = {
        {"f1", "7", "Harbour", "Harbour Bay Circuit", "fp1=-3000,fp2=-2760,fp3=-1560,qualifying=-30,race=1380"},
        {"f1", "8", "Northern Lakes", "Lakes Ring", "fp1=8640,fp2=8880,fp3=10080,qualifying=10320,race=11520"},
        {"motogp", "5", "Sunset Coast", "Sunset Coast Circuit", "fp1=-2880,practice=-2640,qualifying1=-1500,qualifying2=-1475,sprint=-1260,warmup=30,race=150"},
        {"motogp", "6", "Highland", "Highland Park Circuit", "fp1=7200,practice=7440,qualifying1=8580,qualifying2=8605,sprint=8820,warmup=9960,race=10080"}};
    static final Map<String, Integer> SESSION_LENGTH = Map.of("race", 130, "sprint", 45, "qualifying1", 20, "qualifying2", 20, "warmup", 15);

    static final String ESPN = "site.api.espn.com/apis/site/v2/sports/", OF = "raw.githubusercontent.com/openfootball/football.json/master/2026-27/",
            TIMES = "raw.githubusercontent.com/sportstimes/f1/main/_db/";
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC),
            SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** 0 answers update.json with 404 (up to date); any other value is the offered build's code. */
    public volatile int updateCode;
    /** Serves update.apk (a file under data/) altered by one byte, so it no longer matches the sha256. */
    public volatile boolean corruptApk;
    /** The account service's register_open flag; false makes register answer 403 register_closed. */
    public volatile boolean registerOpen = true;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final Accounts accounts = new Accounts();

    private StubServer(int port) throws IOException {
        data = dataDir();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new IllegalStateException("stub server: " + e, e); }
    }
    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** Adds an account directly, as a finished registration would. */
    public void addAccount(String uid, String phone, String password, String nickname) { accounts.add(uid, phone, password, nickname, "MY"); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server on " + s.base() + ", data " + s.data);
    }

    // The data folder: property tv.valbevio.stubs.data, else the first stubs/data found walking up
    // from the working directory, then from this class's location.
    private static Path dataDir() {
        String prop = System.getProperty("tv.valbevio.stubs.data");
        if (prop != null) return Paths.get(prop);
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try { starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) {}
        for (Path start : starts) for (Path d = start; d != null; d = d.getParent()) if (Files.isDirectory(d.resolve("stubs/data"))) return d.resolve("stubs/data");
        return Paths.get("stubs/data").toAbsolutePath();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(1), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            long now = System.currentTimeMillis();
            if (path.startsWith("tvapp.example/api/")) { accounts.handle(this, ex, method, path.substring(18)); return; }
            if (!"GET".equals(method)) { json(ex, 404, err("not_found", "no such endpoint")); return; }
            if (path.startsWith(ESPN) && path.endsWith("/scoreboard")) { espn(ex, path.substring(ESPN.length(), path.length() - 11), q, now); return; }
            JSONObject body = null;
            if (path.startsWith(OF) && path.endsWith(".json")) body = openFootball(path.substring(OF.length(), path.length() - 5), now);
            else if (path.startsWith(TIMES) && path.matches(".*/\\d{4}\\.json")) {
                String[] p = path.substring(TIMES.length(), path.length() - 5).split("/");
                if (p.length == 2) body = races(p[0], Integer.parseInt(p[1]), now);
            } else if (path.equals("updates.example/app/update.json")) body = update();
            else {
                byte[] file = readData(path);
                if (file != null && corruptApk && path.equals("updates.example/app/update.apk")) file[file.length / 2] ^= 0x5A;
                if (file != null) { send(ex, 200, path.endsWith(".json") ? "application/json; charset=utf-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream", file); return; }
            }
            if (body == null) json(ex, 404, err("not_found", "nothing at " + path)); else json(ex, 200, body);
        } catch (Exception e) {
            try { json(ex, 500, err("server_error", String.valueOf(e))); } catch (Exception ignored) {}
        } finally { ex.close(); }
    }

    // ── feeds ──

    // Scoreboard of one league path, or 404. dates: YYYYMMDD or YYYYMMDD-YYYYMMDD (inclusive, UTC days);
    // without it, yesterday through tomorrow. An event is included when any of its competitions starts
    // on one of those days. limit caps the count; a malformed dates or limit answers 400.
    private void espn(HttpExchange ex, String league, Map<String, String> q, long now) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        long base = now - now % 60000L;
        if ("racing/f1".equals(league)) { for (String[] r : RACES) if ("f1".equals(r[0])) events.add(f1Weekend(r, base, now)); }
        else for (String[] l : GAMES) if (l[0].equals(league)) for (int i = 1; i < l.length; i++) events.add(game(league, l[i].split("\\|"), base, now));
        if (events.isEmpty()) { json(ex, 404, err("not_found", "unknown league " + league)); return; }
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC), from = today.minusDays(1), to = today.plusDays(1);
        int limit = Integer.MAX_VALUE;
        try {
            String dates = q.get("dates");
            if (dates != null) {
                String[] d = dates.split("-", -1);
                if (d.length > 2) throw new IllegalArgumentException(dates);
                from = LocalDate.parse(d[0], DateTimeFormatter.BASIC_ISO_DATE);
                to = d.length == 2 ? LocalDate.parse(d[1], DateTimeFormatter.BASIC_ISO_DATE) : from;
            }
            if (q.containsKey("limit")) limit = Integer.parseInt(q.get("limit"));
        } catch (RuntimeException e) { json(ex, 400, err("bad_request", "bad dates or limit")); return; }
        JSONArray out = new JSONArray();
        events.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        for (JSONObject e : events) {
            if (out.length() >= limit) break;
            JSONArray comps = e.getJSONArray("competitions");
            for (int i = 0; i < comps.length(); i++) {
                LocalDate day = LocalDate.ofInstant(Instant.from(MINUTE.parse(comps.getJSONObject(i).getString("date"))), ZoneOffset.UTC);
                if (!day.isBefore(from) && !day.isAfter(to)) { out.put(e); break; }
            }
        }
        json(ex, 200, new JSONObject().put("events", out));
    }

    // pre before the start, in until start + length, post after.
    private static String state(long start, int minutes, long now) { return now < start ? "pre" : now < start + minutes * 60000L ? "in" : "post"; }
    private static JSONObject status(String state) throws Exception {
        return new JSONObject().put("type", new JSONObject().put("state", state).put("completed", "post".equals(state)));
    }

    // One game as an ESPN event; the away side is listed first, as homeAway marks the home side.
    private static JSONObject game(String league, String[] g, long base, long now) throws Exception {
        long start = base + Long.parseLong(g[1]) * 60000L;
        String state = state(start, LENGTH.get(league), now), date = MINUTE.format(Instant.ofEpochMilli(start));
        boolean athletes = league.startsWith("tennis/") || league.startsWith("mma/");
        JSONArray comps = new JSONArray();
        if (g.length > 8) comps.put(comp(g[0] + "1", date, state, g[6], g[7], g[8], "", "", athletes));
        comps.put(comp(g[0], date, state, g[6], g[2], g[3], g[4], g[5], athletes));
        String name = league.startsWith("mma/") ? "Fight Night: " + last(g[2]) + " vs " + last(g[3]) : g[2] + " vs " + g[3];
        return new JSONObject().put("id", g[0]).put("name", name).put("date", date).put("status", status(state)).put("competitions", comps);
    }
    private static String last(String name) { return name.substring(name.lastIndexOf(' ') + 1); }

    private static JSONObject comp(String id, String date, String state, String venue, String home, String away, String hs, String as, boolean athletes) throws Exception {
        JSONArray sides = new JSONArray();
        String[][] rows = {{"away", away, as}, {"home", home, hs}};
        for (String[] r : rows) {
            JSONObject c = new JSONObject().put("homeAway", r[0]).put(athletes ? "athlete" : "team", new JSONObject().put("displayName", r[1]));
            if (!"pre".equals(state) && r[2].length() > 0) c.put("score", r[2]);
            sides.put(c);
        }
        return new JSONObject().put("id", id).put("date", date).put("status", status(state)).put("venue", new JSONObject().put("fullName", venue)).put("competitors", sides);
    }

    // One F1 weekend as an ESPN event whose competitions are its sessions, each with its own state.
    private static JSONObject f1Weekend(String[] r, long base, long now) throws Exception {
        JSONArray comps = new JSONArray();
        for (Map.Entry<String, Long> s : sessions(r[4], base).entrySet()) {
            String state = state(s.getValue(), SESSION_LENGTH.getOrDefault(s.getKey(), 60), now);
            comps.put(new JSONObject().put("id", "f1-" + r[1] + "-" + s.getKey()).put("date", MINUTE.format(Instant.ofEpochMilli(s.getValue())))
                    .put("type", new JSONObject().put("abbreviation", s.getKey().toUpperCase())).put("status", status(state))
                    .put("venue", new JSONObject().put("fullName", r[3])));
        }
        String first = comps.getJSONObject(0).getString("date");
        return new JSONObject().put("id", "60" + r[1]).put("name", r[2] + " Grand Prix").put("date", first).put("competitions", comps);
    }

    private static Map<String, Long> sessions(String spec, long base) {
        Map<String, Long> out = new LinkedHashMap<>();
        for (String kv : spec.split(",")) { String[] p = kv.split("="); out.put(p[0], base + Long.parseLong(p[1]) * 60000L); }
        return out;
    }

    // {"matches":[{date, time?, team1, team2, score?}]} for one openfootball file, or null when unknown.
    private static JSONObject openFootball(String file, long now) throws Exception {
        String[] rows = null;
        for (String[] f : OPENFOOTBALL) if (f[0].equals(file)) rows = f;
        if (rows == null) return null;
        ZoneId zone = ZoneId.of(rows[1]);
        long base = now - now % 60000L;
        JSONArray out = new JSONArray();
        for (int i = 2; i < rows.length; i++) {
            String[] m = rows[i].split("\\|");
            boolean tbc = m[0].startsWith("tbc:");
            long start = tbc ? base + Long.parseLong(m[0].substring(4)) * 86400000L : base + Long.parseLong(m[0]) * 60000L;
            ZonedDateTime local = Instant.ofEpochMilli(start).atZone(zone);
            JSONObject match = new JSONObject().put("date", local.toLocalDate().toString());
            if (!tbc) match.put("time", String.format("%02d:%02d", local.getHour(), local.getMinute()));
            match.put("team1", m[1]).put("team2", m[2]);
            if (!tbc && now >= start + 125 * 60000L) match.put("score", new JSONObject().put("ft", new JSONArray().put(Integer.parseInt(m[3])).put(Integer.parseInt(m[4]))));
            out.put(match);
        }
        return new JSONObject().put("matches", out);
    }

    // {"races":[...]} of one league for the races whose race session falls in that UTC year, or null.
    private static JSONObject races(String league, int year, long now) throws Exception {
        long base = now - now % 60000L;
        JSONArray out = new JSONArray();
        for (String[] r : RACES) {
            if (!r[0].equals(league)) continue;
            Map<String, Long> s = sessions(r[4], base);
            if (Instant.ofEpochMilli(s.get("race")).atZone(ZoneOffset.UTC).getYear() != year) continue;
            JSONObject times = new JSONObject();
            for (Map.Entry<String, Long> e : s.entrySet()) times.put(e.getKey(), SECOND.format(Instant.ofEpochMilli(e.getValue())));
            out.put(new JSONObject().put("name", r[2]).put("location", r[3]).put("round", Integer.parseInt(r[1])).put("sessions", times));
        }
        return out.length() == 0 ? null : new JSONObject().put("races", out);
    }

    // The manifest, computed from the APK file on each request (its real size and lower-case SHA-256);
    // null (404, up to date) while updateCode is 0.
    private JSONObject update() throws Exception {
        int code = updateCode;
        byte[] apk = readData("updates.example/app/update.apk");
        if (code == 0 || apk == null) return null;
        return new JSONObject().put("version", "1.0." + code).put("code", code).put("url", "https://updates.example/app/update.apk")
                .put("size", apk.length).put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("notes", new JSONObject().put("en", "Stand-in build " + code + ": fixes and improvements.")
                        .put("ms", "Binaan ujian " + code + ": pembaikan dan penambahbaikan.").put("zh", "测试版本 " + code + "：修复与改进。"));
    }

    // A file under the data folder, or null when missing or outside it.
    private byte[] readData(String rel) throws IOException {
        Path p = data.resolve(URLDecoder.decode(rel, UTF_8)).normalize();
        return p.startsWith(data.normalize()) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    // ── plumbing ──

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('='); if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8)); }
        return q;
    }
    static JSONObject err(String code, String message) throws Exception { return new JSONObject().put("code", code).put("message", message); }
    static void json(HttpExchange ex, int status, JSONObject body) throws IOException { send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8)); }
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ── account service (tvapp.example/api/...) ──

    // In-memory accounts. One session per account: a login replaces the account's token and the old
    // one reads "kicked"; tokens never issued (or logged out) read "expired". Regtokens are one-use.
    static final class Accounts {
        private final SecureRandom random = new SecureRandom();
        private final Map<String, String[]> byUid = new HashMap<>();  // lower-case uid -> {uid, phone, password, nickname, region}
        // live and kicked: token -> uid key; current: uid key -> its live token
        private final Map<String, String> live = new HashMap<>(), kicked = new HashMap<>(), current = new HashMap<>();
        private final Set<String> regtokens = new HashSet<>();

        private String random() { byte[] b = new byte[16]; random.nextBytes(b); return HexFormat.of().formatHex(b); }
        synchronized void add(String uid, String phone, String password, String nickname, String region) {
            byUid.put(uid.toLowerCase(), new String[] {uid, phone, password, nickname == null || nickname.isEmpty() ? uid : nickname, region});
        }
        private static JSONObject member(String[] a) throws Exception { return new JSONObject().put("uid", a[0]).put("nickname", a[3]).put("phone", a[1]).put("region", a[4]); }

        synchronized void handle(StubServer s, HttpExchange ex, String method, String op) throws Exception {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            JSONObject body = new JSONObject();
            if ("POST".equals(method)) {
                try (InputStream in = ex.getRequestBody()) {
                    String text = new String(in.readAllBytes(), UTF_8).trim();
                    if (!text.isEmpty()) body = new JSONObject(text);
                } catch (Exception e) { json(ex, 400, err("bad_request", "body is not JSON")); return; }
            }
            switch (method + " " + op) {
                case "GET config" -> json(ex, 200, new JSONObject().put("register_open", s.registerOpen).put("password_min", 8).put("default_region", "MY"));
                case "GET regtoken" -> { String t = random(); regtokens.add(t); json(ex, 200, new JSONObject().put("regtoken", t)); }
                case "POST register" -> register(s, ex, body);
                case "POST login" -> {
                    String id = body.optString("id").trim(), password = body.optString("password");
                    String[] a = byUid.get(id.toLowerCase());
                    if (a == null) for (String[] c : byUid.values()) if (c[1].equals(id)) a = c;
                    if (a == null || id.isEmpty() || !a[2].equals(password)) { json(ex, 401, err("bad_credentials", "Wrong ID or password.")); return; }
                    String key = a[0].toLowerCase(), old = current.get(key), t = random();
                    if (old != null) { live.remove(old); kicked.put(old, key); }
                    live.put(t, key); current.put(key, t);
                    json(ex, 200, new JSONObject().put("token", t).put("member", member(a)));
                }
                case "GET me" -> {
                    if (live.containsKey(token)) json(ex, 200, new JSONObject().put("member", member(byUid.get(live.get(token)))));
                    else if (kicked.containsKey(token)) json(ex, 401, err("kicked", "Signed in on another device."));
                    else json(ex, 401, err("expired", "Session expired. Please sign in again."));
                }
                case "POST logout" -> {
                    String key = live.remove(token);
                    if (key != null) current.remove(key);
                    kicked.remove(token);
                    json(ex, 200, new JSONObject().put("ok", true));
                }
                default -> json(ex, 404, err("not_found", "no such endpoint"));
            }
        }

        // Checks in order: closed, honeypot, missing fields or pdpa, regtoken (used up even when a
        // later check fails), password strength, uid taken.
        private void register(StubServer s, HttpExchange ex, JSONObject b) throws Exception {
            String uid = b.optString("uid").trim(), phone = b.optString("phone").trim(), password = b.optString("password"), rt = b.optString("regtoken");
            if (!s.registerOpen) { json(ex, 403, err("register_closed", "Registration is closed.")); return; }
            if (!b.optString("hp").isEmpty()) { json(ex, 400, err("rejected", "Request rejected.")); return; }
            if (uid.isEmpty() || phone.isEmpty() || password.isEmpty() || !b.optBoolean("pdpa", false)) { json(ex, 400, err("missing_field", "ID, phone, password and consent needed.")); return; }
            if (!regtokens.remove(rt)) { json(ex, 400, err("bad_regtoken", "Registration token invalid or used.")); return; }
            if (password.length() < 8 || password.equalsIgnoreCase(uid) || password.equals(phone)) { json(ex, 400, err("weak_password", "Password too short or same as ID/phone.")); return; }
            if (byUid.containsKey(uid.toLowerCase())) { json(ex, 409, err("uid_taken", "This ID is already registered.")); return; }
            add(uid, phone, password, b.optString("nickname").trim(), b.optString("country", "MY").toUpperCase());
            json(ex, 200, new JSONObject().put("ok", true));
        }
    }
}
