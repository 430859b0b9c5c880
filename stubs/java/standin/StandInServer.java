/*
 * Stand-in for the SDK's backend server, for tests and the example.
 * It serves HTTPS on 127.0.0.1 (free port, self-signed certificate made at start
 * with the JDK's keytool), answers the endpoints the SDK calls, records every
 * request and keeps what it accepted so callers can read it back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements AutoCloseable {

    /** One recorded request. {@code path} is relative to {@link #baseUrl()}, as sent (not URL-decoded), without query. */
    public record Received(String method, String path, String authorization,
                           String accountKey, String channelKey, String body) { }

    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");
    private static final Pattern IMAGE = Pattern.compile("images/(\\d{1,4})x(\\d{1,4})\\.png");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final SSLContext clientSsl;
    private final List<Received> received = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> contacts = new ArrayList<>();
    private final List<JSONObject> carts = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<String> issued = new ArrayList<>();
    private final Set<String> valid = new HashSet<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> inApps = new HashMap<>();

    private StandInServer(SSLContext serverSsl, SSLContext clientSsl) throws IOException {
        this.clientSsl = clientSsl;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes a certificate, starts the server on a free port of 127.0.0.1. */
    public static StandInServer start() {
        try {
            System.setProperty("java.awt.headless", "true");
            char[] pass = UUID.randomUUID().toString().toCharArray();
            KeyStore keys = makeKeyStore(pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext serverSsl = SSLContext.getInstance("TLS");
            serverSsl.init(kmf.getKeyManagers(), null, null);

            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("standin", keys.getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext clientSsl = SSLContext.getInstance("TLS");
            clientSsl.init(null, tmf.getTrustManagers(), null);
            return new StandInServer(serverSsl, clientSsl);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static KeyStore makeKeyStore(char[] pass) throws Exception {
        Path dir = Files.createTempDirectory("standin");
        File file = dir.resolve("standin.p12").toFile();
        String pw = new String(pass);
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pw, "-keypass", pw)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, pass);
            }
            return ks;
        } finally {
            file.delete();
            dir.toFile().delete();
        }
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Client context that trusts only this server's certificate. */
    public SSLContext clientSslContext() {
        return clientSsl;
    }

    /** Makes every HttpsURLConnection of this JVM trust this server (and only it). */
    public void trustOnThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSsl.getSocketFactory());
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read-back API ----
    public synchronized List<Received> received() { return new ArrayList<>(received); }

    public synchronized List<Received> received(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.path().equals(path)) out.add(r);
        return out;
    }

    public synchronized List<JSONObject> events() { return new ArrayList<>(events); }
    public synchronized List<JSONObject> contacts() { return new ArrayList<>(contacts); }
    public synchronized List<JSONObject> carts() { return new ArrayList<>(carts); }
    public synchronized List<JSONObject> orders() { return new ArrayList<>(orders); }
    public synchronized List<String> issuedTokens() { return new ArrayList<>(issued); }

    /** All issued tokens become invalid: the next authorized request gets 401. */
    public synchronized void revokeTokens() { valid.clear(); }

    /** The next request to exactly {@code path} answers {@code code} without being processed. */
    public synchronized void failNext(String path, int code) { failures.put(path, code); }

    public synchronized void registerInApp(String mcId, String html) { inApps.put(mcId, html); }

    // ---- request handling ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                received.add(new Received(method, path, auth,
                        ex.getRequestHeaders().getFirst("Cordial-AccountKey"),
                        ex.getRequestHeaders().getFirst("Cordial-ChannelKey"), body));
                Integer fail = failures.remove(path);
                if (fail != null) {
                    json(ex, fail, error(fail, null, null));
                    return;
                }
            }
            Matcher img = IMAGE.matcher(path);
            if (method.equals("GET") && img.matches()) {
                image(ex, Integer.parseInt(img.group(1)), Integer.parseInt(img.group(2)));
                return;
            }
            boolean post = method.equals("POST");
            if (post && path.equals("jwt")) {
                jwt(ex, body);
                return;
            }
            boolean known = post && (path.equals("events") || path.equals("contacts")
                    || path.equals("contactcart") || path.equals("contactorders"))
                    || method.equals("GET") && path.startsWith("inapp/") && path.length() > 6;
            if (!known) {
                json(ex, 404, error(404, null, null));
                return;
            }
            synchronized (this) {
                if (auth == null || !auth.startsWith("Bearer ") || !valid.contains(auth.substring(7))) {
                    json(ex, 401, new JSONObject());
                    return;
                }
            }
            if (!post) {
                String mcId = URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8);
                String html;
                synchronized (this) { html = inApps.get(mcId); }
                if (html == null) json(ex, 404, error(404, "in-app message not found", null));
                else json(ex, 200, new JSONObject().put("content", html));
                return;
            }
            JSONArray items;
            try {
                items = new JSONArray(body);
            } catch (JSONException e) {
                json(ex, 400, error(400, "body must be a JSON array", null));
                return;
            }
            JSONObject errors = new JSONObject();
            List<JSONObject> ok = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) {
                    errors.put(String.valueOf(i), new JSONArray().put("must be an object"));
                    continue;
                }
                validate(path, i, o, errors);
                ok.add(o);
            }
            if (errors.length() > 0) {
                json(ex, 422, error(422, "Validation failed", errors));
                return;
            }
            synchronized (this) {
                switch (path) {
                    case "events" -> events.addAll(ok);
                    case "contacts" -> contacts.addAll(ok);
                    case "contactcart" -> carts.addAll(ok);
                    default -> orders.addAll(ok);
                }
            }
            json(ex, 200, new JSONObject().put("success", true));
        } catch (Exception e) {
            try {
                json(ex, 500, error(500, String.valueOf(e), null));
            } catch (Exception ignored) {
                // response may already be under way
            }
        } finally {
            ex.close();
        }
    }

    private static void validate(String path, int i, JSONObject o, JSONObject errors) throws JSONException {
        if (o.optString("deviceId", "").isEmpty()) errors.put(i + ".deviceId", new JSONArray().put("required"));
        switch (path) {
            case "events" -> {
                if (o.optString("timestamp", "").isEmpty())
                    errors.put(i + ".timestamp", new JSONArray().put("required"));
                if (!EVENT_NAME.matcher(o.optString("event", "")).matches())
                    errors.put(i + ".event", new JSONArray().put("invalid event name"));
            }
            case "contactcart" -> {
                if (o.optJSONArray("cartitems") == null)
                    errors.put(i + ".cartitems", new JSONArray().put("must be an array"));
            }
            case "contactorders" -> {
                JSONObject order = o.optJSONObject("order");
                if (order == null || order.optString("orderID", "").isEmpty())
                    errors.put(i + ".order.orderID", new JSONArray().put("required"));
            }
            default -> { }
        }
    }

    private void jwt(HttpExchange ex, String body) throws IOException, JSONException {
        JSONObject inner;
        try {
            String data = new JSONObject(body).getString("data");
            inner = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            json(ex, 400, error(400, "malformed body", null));
            return;
        }
        if (inner.optString("accountKey", "").isEmpty() || inner.optString("channelKey", "").isEmpty()) {
            json(ex, 400, error(400, "accountKey and channelKey are required", null));
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            issued.add(token);
            valid.add(token);
        }
        json(ex, 200, new JSONObject().put("token", token));
    }

    private static void image(HttpExchange ex, int w, int h) throws IOException, JSONException {
        if (w < 1 || h < 1 || w > 512 || h > 512) {
            json(ex, 404, error(404, null, null));
            return;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static JSONObject error(int code, String message, JSONObject errors) throws JSONException {
        JSONObject e = new JSONObject().put("code", code);
        if (message != null) e.put("message", message);
        if (errors != null) e.put("errors", errors);
        return new JSONObject().put("error", e);
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
