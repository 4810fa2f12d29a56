// Stand-in for the app's own web server (the string resource server_url): serves on 127.0.0.1:8765 the remote-config
// JSON, the device registrations (over https, as FcmRegistrar forces it), the activity and sync reports, the store
// and video pages, the web banner, a notification picture and the day picture. Plain HTTP and TLS share the one port:
// the first byte of each connection (0x16 opens a TLS handshake) decides whether it goes on to the inner HTTP or HTTPS
// server. The files it serves and the keystore (localhost.p12, self-signed for 127.0.0.1 and localhost) are read from
// the classpath beside this class.
// Run alone: javac -d /tmp/appserver AppServer.java && java -cp /tmp/appserver:<stubs/server> stubs.server.AppServer
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {
    public static final int PORT = 8765;
    public static final String KEYSTORE = "localhost.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String PACKAGE = "matthew.henry.commentary";

    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    private static ExecutorService pool;
    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket front;

    private AppServer() {
    }

    public static synchronized void start() throws Exception {
        if (front != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "AppServer");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", AppServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, PORT));
        final ServerSocket listening = front;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket client = listening.accept();
                    pool.execute(() -> route(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static synchronized void stop() {
        if (front == null) {
            return;
        }
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        front = null;
    }

    // Every request seen, as "METHOD /path" (oldest first).
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // The body of every device registration received (oldest first).
    public static List<String> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AppServer on http://127.0.0.1:" + PORT + "/ (https on the same port)");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AppServer.class.getResourceAsStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // Hands one client connection to the inner HTTPS server when it opens with a TLS handshake, else to the HTTP one.
    private static void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            HttpServer target = first == 0x16 ? https : http;
            try (Socket inner = new Socket(target.getAddress().getAddress(), target.getAddress().getPort())) {
                inner.getOutputStream().write(first);
                pool.execute(() -> {
                    try {
                        copy(in, inner.getOutputStream());
                        inner.shutdownOutput();
                    } catch (IOException e) {
                        // connection gone
                    }
                });
                copy(inner.getInputStream(), c.getOutputStream());
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path);
        if (path.equals("/" + PACKAGE + ".json")) {
            send(exchange, 200, "application/json", resource("config.json"));
        } else if (path.equals("/push/api-user/")) {
            int id;
            synchronized (registrations) {
                registrations.add(body);
                id = registrations.size();
            }
            send(exchange, 200, "application/json", ("{\"success\":1,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/activity/") || path.equals("/api/sync/")) {
            send(exchange, 200, "application/json", "{\"success\":1}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/str/")) {
            send(exchange, 200, "text/html; charset=utf-8", resource("store.html"));
        } else if (path.equals("/vid/")) {
            send(exchange, 200, "text/html; charset=utf-8", resource("video.html"));
        } else if (path.equals("/a/" + PACKAGE + ".banner.html")) {
            send(exchange, 200, "text/html; charset=utf-8", resource("banner.html"));
        } else if (path.startsWith("/img/") && path.endsWith(".png") || path.equals("/a/" + PACKAGE + ".day.jpg")) {
            send(exchange, 200, "image/png", resource("picture.png"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
