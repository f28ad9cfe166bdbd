package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in back end of the app (JDK only): listens on a loopback port, keeps its state in memory,
 * seeded from the plain data file beside it (see {@link Data}), and prints one line per request.
 * Each part of the app registers its endpoints in {@link #start}.
 *
 * Run: java -cp target/test-classes stubserver.StubServer PORT [DATA_FILE] [FILES_DIR]
 */
public class StubServer {

    public final HttpServer http;
    public final Data data;
    public final File filesDir;

    private StubServer(HttpServer http, Data data, File filesDir) {
        this.http = http;
        this.data = data;
        this.filesDir = filesDir;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port, File dataFile, File filesDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer server = new StubServer(http, Data.load(dataFile), filesDir);
        filesDir.mkdirs();
        http.createContext("/files/", new FilesHandler(server));
        // part: push
        http.createContext("/push/startpush", new PushHandler(server));

        // part: clock
        http.createContext("/webController/", new ClockHandler(server));

        // part: tbs

        // part: uhf

        // part: serial

        // part: im
        http.createContext("/chat/", new ChatService(server));
        http.createContext("/im/", new ImHandler(server));
        http.createContext("/notices/", new ImHandler(server));
        // chat screens
        ChatScreensHandler chatScreens = new ChatScreensHandler(server);
        http.createContext("/im/contacts", chatScreens);
        http.createContext("/im/groups/members/info", chatScreens);
        // group screens
        GroupHandler groups = new GroupHandler(server);
        http.createContext("/im/groups/", groups);
        http.createContext("/em/organization/", groups);
        http.createContext("/chat/group-events", groups);
        // calls: the video chat invitation's push (ImHandler)
        http.createContext("/im/contacts/push", new ImHandler(server));

        http.start();
        log("listening on " + server.baseUrl());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.txt");
        File files = new File(args.length > 2 ? args[2] : "target/stub-files");
        start(port, data, files);
    }

    static synchronized void log(String line) {
        System.out.println("[server] " + line);
        System.out.flush();
    }

    // ---- helpers shared by the handlers ----

    /** Query string and (for form posts) the body's fields, decoded. */
    static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), out);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, out);
        }
        return out;
    }

    static void parseForm(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                out.put(key, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The user whose token comes as "Authorization: Bearer TOKEN"; null, after answering 401, when there is none. */
    Map<String, String> tokenUser(HttpExchange ex, String line) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> user = auth == null ? null : data.find("user", "token", auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            log(line + " -> 401 (no valid token)");
            sendJson(ex, 401, "{}");
        }
        return user;
    }

    static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** GET /files/NAME: the file NAME from the files folder, or 404. */
    static class FilesHandler implements HttpHandler {
        private final StubServer server;

        FilesHandler(StubServer server) {
            this.server = server;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            File file = new File(server.filesDir, name);
            boolean inside = file.getCanonicalPath().startsWith(server.filesDir.getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) {
                log("GET /files/" + name + " -> 404 (no such file)");
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            log("GET /files/" + name + " -> 200 (" + bytes.length + " bytes)");
            send(ex, 200, "application/octet-stream", bytes);
        }
    }
}
