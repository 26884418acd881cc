/*
 * Stand-in for the worker portal, outside this project: the routes of shared/portal.md with the JDK's
 * HTTP server, kept in memory. Tests run it over HTTP on 127.0.0.1; stubs/start over HTTPS on :443.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WorkerPortal {
    public record Message(long id, String route, String group, String workerId, String workerName,
                          long time, byte[] audio) {}

    /** One line for each request taken, as printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final HttpServer server;

    /** Plain HTTP when keyStore is null; else HTTPS with the PKCS12 key store's key. */
    public WorkerPortal(int port, String keyStore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keyStore == null) server = HttpServer.create(address, 0);
        else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password.toCharArray()); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The api_base that reaches this stand-in over HTTP. */
    public String apiBase() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/app"; }

    public void stop() { server.stop(0); }

    public synchronized long add(String route, String group, String workerId, String workerName, byte[] audio) {
        if (route == null || group == null || workerId == null || workerName == null)
            throw new IllegalArgumentException("route, group, worker_id and worker_name are needed");
        Message message = new Message(messages.size() + 1, route, group, workerId, workerName,
            System.currentTimeMillis(), audio);
        messages.add(message);
        return message.id();
    }

    public synchronized List<Message> messages() { return new ArrayList<>(messages); }

    /** The channel's messages with an id above after, oldest first. */
    private synchronized String after(String route, String group, long after) {
        StringBuilder json = new StringBuilder("[");
        for (Message m : messages) {
            if (m.id() <= after || !route.equals(m.route()) || !group.equals(m.group())) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(m.id()).append(",\"worker_id\":").append(quote(m.workerId()))
                .append(",\"worker_name\":").append(quote(m.workerName())).append(",\"time\":").append(m.time())
                .append(",\"audio\":\"").append(Base64.getEncoder().encodeToString(m.audio())).append("\"}");
        }
        return json.append(']').toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals),
                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        int status = 404;
        String answer = "";
        try {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                status = 401;
            } else if (method.equals("POST") && path.endsWith("/location")) {
                status = 204;
            } else if (method.equals("POST") && path.endsWith("/radio/messages")) {
                answer = "{\"id\":" + add(query.get("route"), query.get("group"), query.get("worker_id"),
                    query.get("worker_name"), body) + "}";
                status = 200;
            } else if (method.equals("GET") && path.endsWith("/radio/messages")) {
                answer = after(query.get("route"), query.get("group"), Long.parseLong(query.get("after")));
                status = 200;
            }
        } catch (RuntimeException missing) {
            status = 400;
        }
        String line = method + " " + exchange.getRequestURI() + " [" + authorization + "] -> " + status +
            (path.endsWith("/location") ? " " + new String(body, StandardCharsets.UTF_8) :
                body.length > 0 ? " (" + body.length + " bytes)" : "");
        log.add(line);
        System.out.println("[portal] " + line);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
