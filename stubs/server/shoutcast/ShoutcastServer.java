/*
 * Serves a fake Shoutcast stream, status page and title update from in-memory counters and a title
 * shared across the request threads.
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a live stream's Shoutcast server (the real one can't be had here). It answers
 * from its own state: the stream at "/;" (silence at its bitrate; each open connection is a
 * listener), the status page "/7.html" (current listeners, status, peak, max, unique listeners,
 * bitrate, current title), and "/admin.cgi?mode=updinfo&song=TITLE", which sets the title.
 *
 * Run: java stubs/server/shoutcast/ShoutcastServer.java [port] [title]   (port 8000 by default)
 */
public class ShoutcastServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final HttpServer server;
    private volatile String title;
    private int listeners;
    private int peakListeners;
    private int uniqueListeners;

    public ShoutcastServer(int port, String title) throws IOException {
        this.title = title;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/admin.cgi", this::admin);
        server.createContext("/", this::stream);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The stream-status field is always 1 here, and the unique count rises with every
            // connection, unlike Shoutcast, which counts distinct listeners.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners + "," + BITRATE + "," + title;
        }
        send(exchange, "<html><body>" + line + "</body></html>");
    }

    private void admin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // This stub checks no admin password and ignores mode, unlike Shoutcast's admin.cgi, which
        // requires pass.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("song=")) {
                title = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        send(exchange, "<html><body>OK</body></html>");
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!"/;".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            listeners++;
            uniqueListeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        byte[] second = new byte[BITRATE * 1000 / 8];
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException closed) {
            // The listener has gone.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ShoutcastServer server = new ShoutcastServer(port, args.length > 1 ? args[1] : "Mivorio Radio - Live");
        System.out.println("Shoutcast stand-in on http://localhost:" + server.getPort() + "/;");
    }
}
