// Stand-in for the app's servers on loopback: the API (Api), the update version file with its APK,
// and the map tile servers (PNG tiles drawn from zoom/x/y).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {
    public interface PushSender {
        void send(String token, Map<String, String> data) throws Exception;
    }

    public static final String API_URL_PROPERTY = "kelesh.api_url";
    public static final String UPDATE_URL_PROPERTY = "kelesh.update_url";
    public static final String TILE_URL_PROPERTY = "kelesh.tile_url";

    private static final String API_PATH = "/api/v2";
    private static final String VERSION_PATH = "/app/version.json";
    private static final Pattern TILE = Pattern.compile("/tiles/.+/(\\d+)/(-?\\d+)/(-?\\d+)\\.png");
    private static final Pattern SESSION = Pattern.compile("session_id=\"?([^\";]+)");
    // 3 x 5 pixel glyphs for 0-9 and '/', rows top to bottom
    private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111", "001001010100100"};
    private static StubServer shared;

    private final HttpServer http;
    private final Api api = new Api();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private int updateCode;
    private String updateName, apkSha256;
    private byte[] apk;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        setUpdateVersionCode(120);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        // started from a daemon thread, so the dispatcher thread it makes is a daemon and never keeps the JVM alive
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /** One server for the whole JVM, with the app pointed at it (the app reads some settings once). */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) shared = start(0).pointAppAtMe();
        return shared;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Map<String, String> systemProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put(API_URL_PROPERTY, baseUrl() + API_PATH);
        props.put(UPDATE_URL_PROPERTY, baseUrl() + VERSION_PATH);
        props.put(TILE_URL_PROPERTY, baseUrl() + "/tiles");
        return props;
    }

    public StubServer pointAppAtMe() {
        systemProperties().forEach(System::setProperty);
        return this;
    }

    /** Forgets all devices, groups and map notes. */
    public void clear() {
        api.clear();
    }

    public void setUpdateVersionCode(int code) {
        setUpdateVersion(code, "build " + code);
    }

    public synchronized void setUpdateVersion(int code, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(("versionCode=" + code + "\nversionName=" + name + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()))
                hex.append(String.format("%02x", b));
            updateCode = code;
            updateName = name;
            apk = bytes.toByteArray();
            apkSha256 = hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPushSender(PushSender sender) {
        api.pushSender = sender;
    }

    /** Sends a push to the token the phone registered; false when there is none or no sender. */
    public boolean push(String uniqueId, Map<String, String> data) throws Exception {
        String token = api.token(uniqueId);
        PushSender sender = api.pushSender;
        if (token == null || sender == null) return false;
        sender.send(token, data);
        return true;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher tile = TILE.matcher(path);
            if (path.equals(API_PATH) && ex.getRequestMethod().equals("POST")) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
                if (!m.find() || !sessions.contains(m.group(1))) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(session);
                    ex.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = new HashMap<>();
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                send(ex, 200, "application/json; charset=utf-8",
                        Json.write(api.handle(params)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(VERSION_PATH)) {
                String json;
                synchronized (this) {
                    json = Json.write(Json.obj("versionCode", updateCode, "versionName", updateName,
                            "sha256", apkSha256, "url", baseUrl() + apkPath()));
                }
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(apkPath())) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (tile.matches()) {
                int z = Integer.parseInt(tile.group(1)), x = Integer.parseInt(tile.group(2));
                int y = Integer.parseInt(tile.group(3));
                if (z > 30 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "image/png", tile(z, x, y));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String apkPath() {
        return "/app/kelesh-tracker-" + updateCode + ".apk";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] tile(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color color = Color.getHSBColor(((x * 37 + y * 101 + z * 53) % 360) / 360f, 0.3f, 0.95f);
        g.setColor(color);
        g.fillRect(0, 0, 256, 256);
        g.setColor(color.darker().darker());
        g.drawRect(0, 0, 255, 255);
        String text = z + "/" + x + "/" + y;
        int scale = 3, left = (256 - text.length() * 4 * scale) / 2;
        for (int i = 0; i < text.length(); i++) {
            String glyph = GLYPHS[text.charAt(i) == '/' ? 10 : text.charAt(i) - '0'];
            for (int bit = 0; bit < 15; bit++)
                if (glyph.charAt(bit) == '1')
                    g.fillRect(left + (i * 4 + bit % 3) * scale, 120 + bit / 3 * scale, scale, scale);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) server.setUpdateVersionCode(Integer.parseInt(args[1]));
        System.out.println("Stand-in server at " + server.baseUrl() + " (update versionCode " + server.updateCode + ")");
        System.out.println("Point the app at it with these Java system properties:");
        server.systemProperties().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        Thread.currentThread().join();
    }
}
