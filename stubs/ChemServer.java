/*
 * Stand-in for the ChemDJ music server, which can't be had here: a small working server on the JDK
 * alone, serving the endpoints that net/ChemApi.kt and MainActivity call, for trying the app on
 * this machine. It is not the real server.
 *
 *   java stubs/ChemServer.java PORT LIBRARY_DIR USER:PASSWORD [USER:PASSWORD ...]
 *
 * LIBRARY_DIR/index.tsv lists one track a line: file, title, artist, album, year, tab-separated;
 * the files sit in LIBRARY_DIR and a track's id is its line number. It listens on 127.0.0.1;
 * tokens and ratings live in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChemServer {
    record Track(String id, Path file, String title, String artist, String album, String year) {}

    static final List<Track> tracks = new ArrayList<>();
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, Integer> ratings = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Path library = Path.of(args[1]);
        List<String> lines = Files.readAllLines(library.resolve("index.tsv"));
        for (int i = 0; i < lines.size(); i++) {
            String[] f = (lines.get(i) + "\t\t\t\t").split("\t", -1);
            if (!f[0].isBlank()) tracks.add(new Track(String.valueOf(i + 1), library.resolve(f[0]), f[1], f[2], f[3], f[4]));
        }
        for (int i = 2; i < args.length; i++) {
            passwords.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ChemServer::handle);
        server.start();
        System.out.println("ChemDJ stand-in on http://127.0.0.1:" + args[0] + " with " + tracks.size() + " tracks");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher stream = Pattern.compile("/api/tracks/([^/]+)/stream").matcher(path);
            if (path.equals("/")) {
                send(ex, 200, "{\"name\":\"ChemDJ stand-in\"}");
            } else if (path.equals("/api/auth/login") && ex.getRequestMethod().equals("POST")) {
                String user = field(body, "username");
                if (user == null) user = field(body, "emailOrUsername");
                String password = field(body, "password");
                if (user == null || password == null || !password.equals(passwords.get(user))) {
                    send(ex, 401, "{\"error\":\"invalid credentials\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                send(ex, 200, "{\"token\":\"" + token + "\"}");
            } else if (stream.matches()) {
                Track t = find(URLDecoder.decode(stream.group(1), StandardCharsets.UTF_8));
                if (t == null || !Files.isRegularFile(t.file())) {
                    send(ex, 404, "{\"error\":\"no such track\"}");
                    return;
                }
                String name = t.file().getFileName().toString().toLowerCase();
                ex.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
                ex.sendResponseHeaders(200, Files.size(t.file()));
                Files.copy(t.file(), ex.getResponseBody());
            } else if (auth == null || !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
                send(ex, 401, "{\"error\":\"no valid token\"}");
            } else if (path.equals("/api/library/tracks")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String text = q.getOrDefault("query", "").toLowerCase();
                int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
                StringBuilder items = new StringBuilder();
                for (Track t : tracks) {
                    if (limit <= 0) break;
                    if (!(t.title() + "\n" + t.artist() + "\n" + t.album()).toLowerCase().contains(text)) continue;
                    if (items.length() > 0) items.append(',');
                    items.append("{\"id\":").append(json(t.id())).append(",\"path\":").append(json(t.file().getFileName().toString()))
                        .append(",\"title\":").append(json(t.title())).append(",\"artist\":").append(json(t.artist()))
                        .append(",\"album\":").append(json(t.album())).append(",\"year\":").append(json(t.year()))
                        .append(",\"ratingStars\":").append(ratings.getOrDefault(t.id(), 0)).append('}');
                    limit--;
                }
                send(ex, 200, "{\"items\":[" + items + "]}");
            } else if (path.equals("/api/library/ratings") && ex.getRequestMethod().equals("POST")) {
                String id = field(body, "trackId");
                String stars = field(body, "stars");
                if (id == null || find(id) == null || stars == null) {
                    send(ex, 404, "{\"error\":\"no such track\"}");
                    return;
                }
                ratings.put(id, Math.max(0, Math.min(5, Integer.parseInt(stars))));
                send(ex, 200, "{\"ok\":true}");
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    static Track find(String id) {
        return tracks.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    /** A string or number member of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new ConcurrentHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
