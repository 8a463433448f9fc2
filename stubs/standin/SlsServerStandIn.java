/*
 * Stand-in for the servers the cloud log needs and that can't be had here: the log-config and
 * STS token server, and the SLS log store. Runs on the JDK's built-in HTTP server, on this
 * machine only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GET /config answers the SLS settings (an SlsResult whose ResultExt is the init config), GET
 * /token a fresh STS token, and POST /logstores/&lt;logstore&gt; takes a log: it is kept when its
 * security token is one this server gave out, and refused (401) otherwise. Kept logs are held in
 * memory and, when a file is given, appended to it as JSON lines.
 */
public class SlsServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Path storeFile;
    private final Gson gson = new Gson();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger configRequests = new AtomicInteger();
    private final AtomicInteger tokenRequests = new AtomicInteger();

    private volatile boolean openFlag = true;
    private volatile String endpoint;
    private volatile int tokenLifetimeSeconds = 3600;

    /**
     * @param port      the port of the app's setting sls_server_2
     * @param storeFile where kept logs are appended, or null
     */
    public SlsServerStandIn(int port, Path storeFile) throws IOException {
        this.storeFile = storeFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        endpoint = "http://127.0.0.1:" + port;
        server.createContext("/config", this::config);
        server.createContext("/token", this::token);
        server.createContext("/logstores/", this::store);
        server.start();
    }

    private void config(HttpExchange exchange) throws IOException {
        configRequests.incrementAndGet();
        Map<String, Object> init = new LinkedHashMap<>();
        init.put("id", 1);
        init.put("subSysId", "parkingapron");
        init.put("endpoint", endpoint);
        init.put("logproject", "parkingapron");
        init.put("logstore", "apron-log");
        init.put("logtopic", "apron");
        init.put("openFlag", openFlag);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Success", true);
        result.put("ResultExt", gson.toJson(init));
        reply(exchange, 200, gson.toJson(result));
    }

    private void token(HttpExchange exchange) throws IOException {
        tokenRequests.incrementAndGet();
        long expiry = Instant.now().getEpochSecond() + tokenLifetimeSeconds;
        String securityToken = UUID.randomUUID().toString();
        issuedTokens.add(securityToken);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("statusCode", 200);
        token.put("accessKeyId", "STS." + tokenRequests.get());
        token.put("accessKeySecret", UUID.randomUUID().toString());
        token.put("securityToken", securityToken);
        token.put("expiration", Instant.ofEpochSecond(expiry).toString());
        token.put("tokenExpireTime", expiry);
        reply(exchange, 200, gson.toJson(token));
    }

    private void store(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject log;
        try {
            log = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, 400, "{}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !log.has("securityToken")
                || log.get("securityToken").isJsonNull()
                || !issuedTokens.contains(log.get("securityToken").getAsString())) {
            reply(exchange, 401, "{}");
            return;
        }
        logs.add(log);
        if (storeFile != null) {
            synchronized (this) {
                try (Writer writer = Files.newBufferedWriter(storeFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    writer.write(log + "\n");
                }
            }
        }
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Whether the served settings open the cloud log. */
    public void setOpenFlag(boolean openFlag) {
        this.openFlag = openFlag;
    }

    /** The log store address the settings give; "" makes them incomplete. */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setTokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public int getConfigRequests() {
        return configRequests.get();
    }

    public int getTokenRequests() {
        return tokenRequests.get();
    }

    /** The logs kept so far, oldest first. */
    public List<JsonObject> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
