/*
 * Replacement for the two servers the app talks to, which can't be had here:
 * - the radio web API (http://radio-api.example, port 80): each path answers the reply that the
 *   data file holds under that path, and images/NAME the file images/NAME beside the data file;
 * - the device API (https://api.radio.example:456): device/auth checks the app key and secret and
 *   issues a new daid and token, which lasts the data file's "token_seconds" (for ever without it);
 *   every other path answers code 304 unless the token header is one it issued and still lasts;
 *   radio/basic_data answers the data file's "radio/basic_data", Log/Error prints and
 *   records each report.
 * The hostnames reach it through the hosts file in stubs/ (-Djdk.net.hosts.file); its TLS key is
 * the keystore that the build makes (-Dradio.keystore).
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadioApiServer {

    /**
     * The data file as loaded; replies read it at each request.
     */
    public final JsonObject data;
    /**
     * Each device API request, as "path {params}", in the order received.
     */
    public final List<String> deviceRequests = Collections.synchronizedList(new ArrayList<String>());

    private final File dataDir;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger devices = new AtomicInteger();
    private HttpServer web;
    private HttpsServer device;

    public RadioApiServer(File dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        dataDir = dataFile.getAbsoluteFile().getParentFile();
    }

    public RadioApiServer start() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                File image = new File(dataDir, path);
                if (path.startsWith("images/") && image.isFile()) {
                    reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else if (data.has(path)) {
                    reply(exchange, 200, data.get(path));
                } else {
                    reply(exchange, 404, code(404));
                }
            }
        });
        web.start();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("radio.keystore", "target/radio-api.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        device = HttpsServer.create(new InetSocketAddress("127.0.0.1", 456), 0);
        device.setHttpsConfigurator(new HttpsConfigurator(ssl));
        device.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                Map<String, String> params = form(exchange.getRequestBody());
                deviceRequests.add(path + " " + params);
                reply(exchange, 200, deviceReply(path, params, exchange.getRequestHeaders().getFirst("token")));
            }
        });
        device.start();
        return this;
    }

    public void stop() {
        web.stop(0);
        device.stop(0);
    }

    private JsonObject deviceReply(String path, Map<String, String> params, String token) {
        if ("device/auth".equals(path)) {
            if (!data.get("app_key").getAsString().equals(params.get("app_key"))
                    || !data.get("app_secret").getAsString().equals(params.get("app_secret"))) {
                return code(304);
            }
            JsonObject auth = new JsonObject();
            auth.addProperty("daid", String.valueOf(devices.incrementAndGet()));
            auth.addProperty("token", UUID.randomUUID().toString());
            tokens.put(auth.get("token").getAsString(), data.has("token_seconds")
                    ? System.currentTimeMillis() + data.get("token_seconds").getAsLong() * 1000 : Long.MAX_VALUE);
            return code(200, auth);
        }
        if (token == null || !tokens.containsKey(token) || System.currentTimeMillis() >= tokens.get(token)) {
            return code(304);
        }
        if ("radio/basic_data".equals(path)) {
            return code(200, data.get(path));
        }
        if ("Log/Error".equals(path)) {
            System.out.println("Log/Error " + params);
            return code(200);
        }
        return code(404);
    }

    private static JsonObject code(int code) {
        return code(code, null);
    }

    private static JsonObject code(int code, JsonElement body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (body != null) {
            reply.add("data", body);
        }
        return reply;
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
