// Replacement for the app's backend (every host the app names, see stubs/hosts), for tests and the
// start command. One com.sun.net.httpserver program on 127.0.0.1:80 (http) and :443 (https, with the
// key pair scripts/resources.sh makes). API calls are routed by the g, m, a query parameters (case does
// not matter) and answer {"code":0,"msg":"…","data":{…}} or another code with a message. State lives in
// memory, seeded from stubs/data/seed.json. It also stands in for the SMS gateway (each code it
// "sends" is printed to its log).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** A failure answered as {"code":code,"msg":msg}. */
    public static class Fail extends RuntimeException {
        final int code;
        final Object data;

        public Fail(int code, String msg) {
            this(code, msg, null);
        }

        public Fail(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    /** An answer that is a web page rather than JSON (the terms pages the app shows in a WebView). */
    public static class Page {
        final String html;

        public Page(String title, String body) {
            html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                    + "</h3><p>" + body + "</p></body></html>";
        }
    }

    /** One request: its form fields, uploaded files, and the user its utoken names (or null). */
    public static class Req {
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public final HttpExchange exchange;
        public JSONObject user;

        Req(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String get(String name) {
            return form.get(name);
        }

        /** A field the call cannot do without. */
        public String need(String name) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                throw new Fail(1, "缺少参数" + name);
            }
            return value;
        }
    }

    public interface Api {
        /** Returns the answer's data (a JSONObject, or null for none). */
        Object call(Req req) throws Exception;
    }

    /** A handler for whole paths of a host, answering the raw exchange. */
    public interface Host {
        void handle(HttpExchange exchange, Req req) throws Exception;
    }

    private static Backend running;

    public final JSONObject db;
    public final PrintStream log;
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    private final Map<String, Host> hosts = new HashMap<>();
    public final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    /** The last SMS text "sent" to each phone. */
    public final Map<String, String> lastSms = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /** The API calls (g/m/a, lower case) that came over plain http since the last reset. */
    public final Set<String> plain = ConcurrentHashMap.newKeySet();
    /** API calls (g/m/a, lower case) a test breaks: answered with that HTTP status, or cut off unanswered for 0. */
    public final Map<String, Integer> broken = new ConcurrentHashMap<>();

    Backend(JSONObject db, PrintStream log) {
        this.db = db;
        this.log = log;
    }

    /** Starts the backend once per JVM, seeded from stubs/data/seed.json, logging to the given stream. */
    public static synchronized Backend start(PrintStream log) throws Exception {
        if (running == null) {
            Backend backend = new Backend(seed(), log);
            Apis.install(backend);
            backend.listen();
            running = backend;
        }
        return running;
    }

    private static JSONObject seed() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed",
                "stubs/data/seed.json"))), StandardCharsets.UTF_8));
    }

    /** Puts the state back as the seed has it (tests start from it). */
    public synchronized void reset() throws IOException {
        db.clear();
        db.putAll(seed());
        ImService.reset();
        plain.clear();
        broken.clear();
    }

    /** Routes a g/m/a triple (any case) to an API that needs a valid utoken. */
    public void api(String gma, Api api) {
        apis.put(gma.toLowerCase(Locale.ROOT), api);
    }

    /** Routes a g/m/a triple (any case) to an API that anyone may call. */
    public void openApi(String gma, Api api) {
        api(gma, api);
        open.put(gma.toLowerCase(Locale.ROOT), true);
    }

    /** Serves every request for a host name that is not an API call. */
    public void host(String name, Host host) {
        hosts.put(name, host);
    }

    private void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = "beework".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/tls.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange);
            readForm(exchange, req);
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String g = req.form.get("g"), m = req.form.get("m"), a = req.form.get("a");
            if (g != null && m != null && a != null) {
                answerApi(exchange, req, (g + "/" + m + "/" + a).toLowerCase(Locale.ROOT));
            } else if (hosts.containsKey(host)) {
                hosts.get(host).handle(exchange, req);
            } else {
                byte[] file = stored.get(host + exchange.getRequestURI().getPath());
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(exchange, file, contentType(exchange.getRequestURI().getPath()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace(log);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerApi(HttpExchange exchange, Req req, String key) throws IOException {
        if (!(exchange instanceof HttpsExchange)) {
            plain.add(key);
        }
        if (broken.containsKey(key)) {
            log.println("[api] " + key + " broken: " + broken.get(key));
            if (broken.get(key) == 0) {
                exchange.close();
            } else {
                send(exchange, broken.get(key), "text/html", "<html>error</html>".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject answer = new JSONObject();
        Api api = apis.get(key);
        try {
            if (api == null) {
                throw new Fail(404, "接口不存在");
            }
            if (!open.containsKey(key)) {
                req.user = userByToken(req.get("utoken"));
                if (req.user == null) {
                    throw new Fail(99, "登录已失效，请重新登录");
                }
            }
            Object data;
            synchronized (this) {
                data = api.call(req);
            }
            if (data instanceof Page) {
                send(exchange, 200, "text/html; charset=utf-8", ((Page) data).html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.put("code", 0);
            answer.put("msg", "成功");
            answer.put("data", data == null ? new JSONObject() : data);
        } catch (Fail fail) {
            answer.put("code", fail.code);
            answer.put("msg", fail.getMessage());
            if (fail.data != null) {
                answer.put("data", fail.data);
            }
        } catch (Exception e) {
            e.printStackTrace(log);
            answer.put("code", 500);
            answer.put("msg", "服务器错误");
        }
        log.println("[api] " + key + " " + answer.getString("code") + " " + answer.getString("msg"));
        send(exchange, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject userByToken(String utoken) {
        if (utoken == null || utoken.isEmpty()) {
            return null;
        }
        for (Object o : db.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (utoken.equals(user.getString("utoken"))) {
                return user;
            }
        }
        return null;
    }

    /** The first row of a seeded table whose field equals the value, or null. */
    public JSONObject find(String table, String field, String value) {
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value != null && value.equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    public JSONArray table(String name) {
        JSONArray rows = db.getJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            db.put(name, rows);
        }
        return rows;
    }

    /** Logs a text message in place of the SMS gateway. */
    public void sms(String phone, String text) {
        log.println("[sms] to " + phone + ": " + text);
        lastSms.put(phone, text);
    }

    private static void readForm(HttpExchange exchange, Req req) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        parseUrlEncoded(query, req.form);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.form);
        } else if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, req);
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(name, value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a stored file, honouring a "Range: bytes=N-" request so downloads can resume. */
    public static void sendFile(HttpExchange exchange, byte[] file, String type) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Math.min(file.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = file.length - from;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, length);
        }
    }

    static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Reads a file shipped beside the seed data (stubs/data/NAME). */
    public static byte[] dataFile(String name) throws IOException {
        File seed = new File(System.getProperty("backend.seed", "stubs/data/seed.json"));
        return Files.readAllBytes(new File(seed.getParentFile(), name).toPath());
    }
}
