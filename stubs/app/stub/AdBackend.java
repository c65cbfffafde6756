/*
 * Each request is answered by answer, which decodes the query into a map and routes on the path. A
 * getConfigs/cache path returns, for each comma-separated code in paramCodes that params holds
 * under the path's app id, that value as paramValue in a one-item array, or errCode 1 when none
 * match. An upload path is recorded in reports, and any other path gets a 404.
 */
package app.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad backend, which can't be had: a JDK HttpServer on 127.0.0.1 that serves the
 * config and policy params it is given and records report uploads. The app's base URLs stay as
 * they are; runs and tests reach this server through the JVM's HTTP proxy setting.
 */
public class AdBackend {

    private static final Pattern CONFIG = Pattern.compile(".*/config/([^/]+)/getConfigs/cache");

    /** App id to param code to its param value as JSON. */
    public final Map<String, Map<String, String>> params = new ConcurrentHashMap<String, Map<String, String>>();
    /** Each report upload's parameters, in the order they came. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

    private final HttpServer server;

    public AdBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Sends every plain HTTP request of this JVM through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        Matcher config = CONFIG.matcher(path);
        JsonObject body;
        if (config.matches()) {
            body = params(config.group(1), query.get("paramCodes"));
        } else if (path.endsWith("/data-report/reportData/upload")) {
            reports.add(query);
            body = query.containsKey("dataCode") && query.containsKey("appKey") ? result(0, "ok") : result(1, "dataCode and appKey needed");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject params(String appId, String paramCodes) {
        Map<String, String> values = params.get(appId);
        JsonObject data = new JsonObject();
        for (String code : paramCodes == null || values == null ? new String[0] : paramCodes.split(",")) {
            if (values.containsKey(code)) {
                JsonObject item = new JsonObject();
                item.add("paramValue", JsonParser.parseString(values.get(code)));
                JsonArray items = new JsonArray();
                items.add(item);
                data.add(code, items);
            }
        }
        if (data.size() == 0) {
            return result(1, "no params for " + appId);
        }
        JsonObject body = result(0, "ok");
        body.add("data", data);
        return body;
    }

    private static JsonObject result(int errCode, String errMsg) {
        JsonObject body = new JsonObject();
        body.addProperty("errCode", errCode);
        body.addProperty("errMsg", errMsg);
        return body;
    }
}
