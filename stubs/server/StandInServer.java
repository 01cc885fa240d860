// Stand-in for the game's ranking server and the ad network's server, which do not exist here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final long DAY = 24 * 3600 * 1000L;
    static final long[] SPANS = {DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE};   // Daily, Weekly, Monthly, All-Time
    static final int ROWS = 75, EXTRAS = 3;
    static final Pattern GAME = Pattern.compile("/game/([^/]+)/db_view5\\.php");
    static final String OK = "{\"Status\":\"OK\"}";

    static class Entry {
        int time, miss, os;
        String name;
        long date;
    }

    static final Map<String, Map<String, Entry>> games = new HashMap<>();   // game -> u_id -> best entry
    static final Set<String> issued = new HashSet<>();                       // uuids handed out
    static final Set<String> apps = new LinkedHashSet<>();                   // pids seen, first-seen order

    public static void main(String[] args) throws Exception {
        // The key is made once; a restarted server keeps it, as a client JVM trusts it from its start.
        File jks = new File("target/standin.jks");
        jks.getParentFile().mkdirs();
        if (!jks.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keystore", jks.getPath(), "-storepass", "standin",
                    "-keypass", "standin", "-dname", "CN=standin", "-validity", "365",
                    "-ext", "SAN=dns:www.gamefeat.net,dns:www.rankserver.example").redirectErrorStream(true).start();
            String keytoolOut = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                System.err.print(keytoolOut);
                System.exit(1);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(jks, "standin".toCharArray()), "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", ex -> handle(ex, false));
        https.createContext("/", ex -> handle(ex, true));
        http.start();
        https.start();
    }

    static synchronized void handle(HttpExchange ex, boolean ad) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = ex.getRequestURI();
        String query = uri.getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + uri.getRawPath() + (query == null ? "" : "?" + query)
                + " " + body.replace('\r', ' ').replace('\n', ' '));
        System.out.flush();

        Map<String, String> p = form(query);
        String[] reply = ad ? ad(uri.getPath(), p) : ranking(uri.getPath(), form(body));

        byte[] out = (reply == null ? "not found" : reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (reply == null ? "text/plain" : reply[0]) + "; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Fields of a query or form body (ranking requests carry theirs in the body). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A tab: the game's entries newer than span, by time, then earlier date first. */
    static List<Entry> tab(String game, long span) {
        long now = System.currentTimeMillis();
        return games.getOrDefault(game, Map.of()).values().stream().filter(e -> now - e.date < span)
                .sorted(Comparator.<Entry>comparingInt(e -> e.time).thenComparingLong(e -> e.date))
                .collect(Collectors.toList());
    }

    /** 1-based position of the player's entry in the tab, 0 when none. */
    static int rank(String game, List<Entry> tab, String uid) {
        return tab.indexOf(games.getOrDefault(game, Map.of()).get(uid)) + 1;
    }

    static String rows(List<Entry> rows) {
        StringBuilder sb = new StringBuilder().append(rows.size());
        for (Entry e : rows) {
            sb.append(',').append(e.time).append(',').append(e.name).append(',').append(e.miss).append(',').append(e.os);
        }
        return sb.toString();
    }

    static String[] ranking(String path, Map<String, String> p) {
        String uid = String.valueOf(num(p.get("u_id")));
        if (path.equals("/game/overall.php")) {
            List<String> out = new ArrayList<>();
            for (String game : p.getOrDefault("games", "").split(",")) {
                if (!game.isBlank()) {
                    List<Entry> all = tab(game.trim(), Long.MAX_VALUE);
                    out.add(rank(game.trim(), all, uid) + "," + all.size());
                }
            }
            return new String[] {"text/plain", String.join(",", out)};
        }
        Matcher m = GAME.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String game = m.group(1);
        if (num(p.get("entry")) != 0) {
            Map<String, Entry> table = games.computeIfAbsent(game, g -> new HashMap<>());
            Entry e = table.get(uid);
            int best = num(p.get("best"));
            if (best > 0 && (e == null || best < e.time)) {
                e = new Entry();
                e.time = best;
                e.miss = num(p.get("miss"));
                e.os = num(p.get("os_id")) | num(p.get("cheat"));
                e.date = System.currentTimeMillis();
                table.put(uid, e);
            }
            if (e != null) {
                e.name = p.getOrDefault("uname", "").replace(',', ' ');
            }
        }
        List<String> out = new ArrayList<>();
        List<String> ranks = new ArrayList<>();
        for (long span : SPANS) {
            List<Entry> t = tab(game, span);
            int rank = rank(game, t, uid);
            out.add(t.size() + "," + t.stream().filter(e -> e.os == 0).count() + ","
                    + t.stream().filter(e -> e.os == 1).count() + "," + t.stream().filter(e -> (e.os & 8) != 0).count());
            out.add(rows(t.subList(0, Math.min(ROWS, t.size()))));
            out.add(rows(rank > ROWS ? t.subList(rank - EXTRAS, rank) : List.of()));
            ranks.add(String.valueOf(rank));
        }
        out.addAll(ranks);
        out.add("1");   // osMode
        out.add("1");   // osTotalsFlag
        return new String[] {"text/plain", String.join(",", out)};
    }

    static String[] ad(String path, Map<String, String> p) {
        String pid = p.get("pid");
        switch (path.replaceAll("/$", "")) {
            case "/api/v1/requestUUID.json":
                String uuid = UUID.randomUUID().toString();
                issued.add(uuid);
                return json("{\"Status\":\"OK\",\"Items\":{\"uuid\":\"" + uuid + "\"}}");
            case "/api/v1/reportClick":
                if (pid != null) {
                    apps.add(pid);
                }
                return json(OK);
            case "/api/v1/reportCv":
            case "/api/v1/reportPopupCv":
            case "/api/v1/reportIconCv":
                if (!issued.contains(p.get("uuid"))) {
                    return json("{\"Status\":\"NG\"}");
                }
                if (pid != null) {
                    apps.add(pid);
                }
                return json(OK);
            case "/api/v1/requestAppList.json":
                return json("{\"Status\":\"OK\",\"Items\":[" + apps.stream()
                        .map(a -> "{\"package\":\"" + a.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                        .collect(Collectors.joining(",")) + "]}");
            case "/api/v1/reportInstallApps":
            case "/api/v1/reportEvent":
                return json(OK);   // the request line in the log is the record
            case "/api/v1/appWall":
                StringBuilder html = new StringBuilder("<html><body><ul>\n");
                int n = 0;
                for (String a : apps) {
                    html.append("<li><a href=\"gamefeat://open?id=").append(URLEncoder.encode(a, StandardCharsets.UTF_8))
                            .append("&ad_id=").append(++n).append("\">")
                            .append(a.replace("&", "&amp;").replace("<", "&lt;")).append("</a></li>\n");
                }
                return new String[] {"text/html", html.append("</ul></body></html>").toString()};
            default:
                return null;
        }
    }

    static String[] json(String s) {
        return new String[] {"application/json", s};
    }
}
