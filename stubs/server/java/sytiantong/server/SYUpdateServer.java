/*
 * Stand-in for the app's update/report server, which can't be had here.
 * Plain JDK (com.sun.net.httpserver). It works from its own data folder:
 *   files/<kind>/<type>/<file>   the apps and firmware it offers (kind: android, mcu, tt)
 *   settings.properties          lowBatteryNumber=<1..99>
 *   reports/<name>.log           every location and registration report, one JSON line each
 * Start: java stubs/server/java/sytiantong/server/SYUpdateServer.java [dataDir] [port]
 */
package sytiantong.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SYUpdateServer {

    private final File dataDir;
    private final HttpServer server;

    public SYUpdateServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", this::version);
        server.createContext("/files/", this::file);
        server.createContext("/lowBattery", this::lowBattery);
        server.createContext("/report/", this::report);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8686;
        SYUpdateServer s = new SYUpdateServer(dir, port);
        s.start();
        System.out.println("update/report server on http://127.0.0.1:" + s.port() + " serving " + dir.getAbsolutePath());
    }

    /** GET /version?kind=&type= : the newest file held for that kind and type. */
    private void version(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI());
        String kind = q.get("kind");
        String type = q.get("type");
        File newest = null;
        if (safe(kind) && safe(type)) {
            File[] files = new File(dataDir, "files/" + kind + "/" + type).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && (newest == null || compareVersions(f.getName(), newest.getName()) > 0)) {
                        newest = f;
                    }
                }
            }
        }
        if (newest == null) {
            send(ex, 404, "{}");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String url = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/files/" + kind + "/" + type + "/"
                + URLEncoder.encode(newest.getName(), "UTF-8").replace("+", "%20");
        send(ex, 200, "{\"file_name\":" + json(newest.getName()) + ",\"url\":" + json(url) + ",\"type\":" + json(kind) + "}");
    }

    /** Orders file names by the numbers in them: "v2.4.37" after "v2.4.9", "S7B006" after "S7B005". */
    public static int compareVersions(String a, String b) {
        List<Long> x = numbers(a);
        List<Long> y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            long m = i < x.size() ? x.get(i) : -1;
            long n = i < y.size() ? y.get(i) : -1;
            if (m != n) {
                return Long.compare(m, n);
            }
        }
        return a.compareTo(b);
    }

    private static List<Long> numbers(String s) {
        List<Long> list = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(s);
        while (m.find()) {
            list.add(Long.parseLong(m.group()));
        }
        return list;
    }

    /** GET /files/<kind>/<type>/<name> */
    private void file(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/files/".length()).split("/");
        if (parts.length != 3 || !safe(parts[0]) || !safe(parts[1]) || !safe(parts[2])) {
            send(ex, 404, "{}");
            return;
        }
        File f = new File(dataDir, "files/" + parts[0] + "/" + parts[1] + "/" + parts[2]);
        if (!f.isFile()) {
            send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** GET /lowBattery : the threshold from settings.properties. */
    private void lowBattery(HttpExchange ex) throws IOException {
        Properties p = new Properties();
        File f = new File(dataDir, "settings.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        String n = p.getProperty("lowBatteryNumber");
        if (n == null || !n.trim().matches("\\d+")) {
            send(ex, 404, "{}");
            return;
        }
        send(ex, 200, "{\"lowBatteryNumber\":" + n.trim() + "}");
    }

    /** POST /report/<name> : appends the JSON body to reports/<name>.log. */
    private void report(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/report/".length());
        if (!"POST".equals(ex.getRequestMethod()) || !safe(name)) {
            send(ex, 404, "{}");
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        File dir = new File(dataDir, "reports");
        dir.mkdirs();
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(new File(dir, name + ".log"), true)) {
                out.write(body.toString("UTF-8").replace("\n", " ").getBytes(StandardCharsets.UTF_8));
                out.write('\n');
            }
        }
        send(ex, 200, "{\"ok\":true}");
    }

    private static boolean safe(String s) {
        return s != null && !s.isEmpty() && !s.contains("/") && !s.contains("\\") && !s.equals(".") && !s.equals("..");
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
