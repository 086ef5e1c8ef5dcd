/*
 * Stand-in for the servers that the app calls and that can't be had here: the station's backend
 * (config, programme images, messages), the iTunes search, the push images and the station's radio
 * stream with ICY metadata. It answers on 127.0.0.1 from the data files beside it (config/, files/,
 * songs.tsv). route() opens every https URL of this process as http://127.0.0.1:<port> with the same
 * path, so the app's fixed https addresses reach it without a change to the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    /** Audio bytes between two metadata blocks, as the icy-metaint header says. */
    public static final int METAINT = 8192;
    /** How long each song of songs.tsv stays the stream's title. */
    public static final long SONG_MILLIS = 30000;
    /** The most blocks one stream request gets (about half an hour). */
    private static final int MAX_BLOCKS = 3600;
    /**
     * Relative to the working directory, so the JVM must start in the folder holding stubs/.
     */
    private static final File DATA = new File("stubs/server");
    private static StubServer instance;

    private final HttpServer server;
    private final List<String[]> songs = new ArrayList<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    /** The messages posted to /api/message/{radio_id}, as "radio_id: form body". */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** How many /search requests came. */
    public final AtomicInteger searches = new AtomicInteger();

    /**
     * One server per process, because route sets the JVM's URL stream handler factory, which a
     * second call would fail on with an Error.
     */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
            route(instance.base());
        }
        return instance;
    }

    private StubServer() throws IOException {
        for (String line : Files.readAllLines(new File(DATA, "songs.tsv").toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                songs.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads let the JVM exit with streams still open; a cached pool gives each
        // endless stream its own thread.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/config/", this::config);
        server.createContext("/api/message/", this::message);
        server.createContext("/search", this::search);
        server.createContext("/stream", exchange -> stream(exchange, true));
        server.createContext("/plain", exchange -> stream(exchange, false));
        // HttpServer picks the longest matching context, so "/" gets only paths the others miss.
        server.createContext("/", this::file);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves json for the station radioId instead of its file in config/; null goes back to the file. */
    public void config(String radioId, String json) {
        if (json == null) {
            configs.remove(radioId);
        } else {
            configs.put(radioId, json);
        }
    }

    /** The index in songs.tsv of the song on air; -1 changes it every SONG_MILLIS. */
    public volatile int onAir = -1;

    /** The song that the stream names now: artist, title, art file. */
    public String[] song() {
        // With onAir at -1 and 4 songs, the clock 1,000,000,000,000 ms gives 33,333,333 % 4 = 1,
        // the second song; an empty songs.tsv divides by zero.
        return songs.get(onAir >= 0 ? onAir : (int) (System.currentTimeMillis() / SONG_MILLIS % songs.size()));
    }

    /** Opens https URLs as http URLs of the stub server with the same path and query. */
    private static void route(String base) {
        System.setProperty("stub.base", base);
        // Null leaves http and every other protocol to the JDK's own handlers, which the forwarded
        // URL needs.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // getFile keeps path and query but drops host and port: an https /api/config/85
                // goes to base + /api/config/85.
                return new URL(System.getProperty("stub.base") + u.getFile()).openConnection();
            }
        });
    }

    private static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** GET /api/config/{radio_id}: the station's JSON array, [] for an unknown station. */
    private void config(HttpExchange exchange) throws IOException {
        String id = last(exchange);
        File file = new File(DATA, "config/" + id + ".json");
        String json = configs.containsKey(id) ? configs.get(id)
                : file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
        send(exchange, 200, "application/json; charset=utf-8", json.replace("{stub}", base()).getBytes(StandardCharsets.UTF_8));
    }

    /** POST /api/message/{radio_id}: keeps and prints the message. */
    private void message(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        byte[] body = readAll(exchange);
        // The whole form body is decoded as one string, & and = kept, as "85: a=1&b=x y" from
        // a=1&b=x+y.
        String entry = last(exchange) + ": " + URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
        messages.add(entry);
        System.out.println("[stub server] mensaje recibido para " + entry);
        send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * GET /search?term=: iTunes-like results for the songs with art whose artist holds the term;
     * artworkUrl100 points back here, with the 100x100 that the app asks for bigger.
     */
    private void search(HttpExchange exchange) throws IOException {
        searches.incrementAndGet();
        String query = exchange.getRequestURI().getRawQuery();
        // 5 is the length of "term="; a query without it searches for "" and finds nothing.
        String term = query == null || !query.startsWith("term=") ? ""
                : URLDecoder.decode(query.substring(5), "UTF-8").trim().toLowerCase();
        List<String> results = new ArrayList<>();
        for (String[] song : songs) {
            // Rows need three columns: artist, title, art file; "-" as art leaves the song out.
            if (!term.isEmpty() && !"-".equals(song[2]) && song[0].toLowerCase().contains(term)) {
                results.add("{\"artistName\":" + quote(song[0]) + ",\"trackName\":" + quote(song[1])
                        + ",\"artworkUrl100\":" + quote(base() + "/art/100x100/" + song[2]) + "}");
            }
        }
        String json = "{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Any other path: the file of files/ named by its last segment (programme, art, push images). */
    private void file(HttpExchange exchange) throws IOException {
        File file = new File(DATA, "files/" + last(exchange));
        if (last(exchange).isEmpty() || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    /** The byte at position i of the stream's audio (metadata blocks left out). */
    public static byte audio(long i) {
        // Counted over audio bytes only; the cast wraps above 127: audio(300) is 49, audio(200) is
        // -56.
        return (byte) (i % 251);
    }

    /**
     * GET /stream: endless audio at about 16 kB/s; asked with Icy-MetaData: 1, a metadata block
     * StreamTitle='Artist - Title'; follows every METAINT bytes. /plain never sends metadata.
     */
    private void stream(HttpExchange exchange, boolean withMeta) throws IOException {
        boolean meta = withMeta && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Radio Stub FM");
        if (meta) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        // Length 0 makes the body chunked, of no set length.
        exchange.sendResponseHeaders(200, 0);
        byte[] block = new byte[METAINT];
        long position = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 0; n < MAX_BLOCKS; n++) {
                for (int i = 0; i < METAINT; i++) {
                    block[i] = audio(position++);
                }
                out.write(block);
                if (meta) {
                    String[] song = song();
                    byte[] text = ("StreamTitle='" + song[0] + " - " + song[1] + "';").getBytes(StandardCharsets.UTF_8);
                    // The length byte counts 16-byte units, zero-padded: 40 text bytes give 3, a
                    // 49-byte block; text over 4080 bytes would not fit the byte.
                    byte[] metadata = new byte[1 + (text.length + 15) / 16 * 16];
                    metadata[0] = (byte) ((text.length + 15) / 16);
                    System.arraycopy(text, 0, metadata, 1, text.length);
                    out.write(metadata);
                }
                out.flush();
                // 8192 bytes per 500 ms is about 16 kB/s; 3600 blocks last 1800 s, half an hour.
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
        exchange.close();
    }
}
