/*
 * STAND-IN feed server for trying out and testing the reader: it serves the sample feeds and
 * pages beside this file, a generated image and podcast files, on a loopback port. "{base}" in a
 * sample file becomes the address the request was sent to. It ignores the ";..." connection
 * parameters that the reader adds to a path, answers private*.xml only with Basic
 * authentication (reader / secret) and error.xml as HTTP 500, and serves slowNAME as NAME a
 * second late.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=feedserver.FeedServer -Dexec.args=8080
 */
package feedserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class FeedServer {
    public static final String USER = "reader";
    public static final String PASSWORD = "secret";

    /** Every request path as it arrived, connection parameters included. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    private FeedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on port (0: a free one). */
    public static FeedServer start(int port) throws IOException {
        return new FeedServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address of a file on this server. */
    public String url(String name) {
        return "http://localhost:" + port() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Feed server: " + server.url("news.xml") + ", " + server.url("tech.xml")
                + ", " + server.url("private.xml") + " (" + USER + " / " + PASSWORD + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(path);
        String name = path.substring(1).split(";")[0];
        try {
            if (name.startsWith("slow")) {
                pause(1000);
                name = name.substring(4);
            }
            if (name.startsWith("private") && !authorized(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("error.xml")) {
                send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("image.png")) {
                send(exchange, 200, "image/png", image());
            } else if (name.endsWith(".mp3")) {
                send(exchange, 200, "audio/mpeg", audio(4096));
            } else {
                sendSample(exchange, name);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean authorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void sendSample(HttpExchange exchange, String name) throws IOException {
        InputStream input = name.contains("/") ? null
                : FeedServer.class.getResourceAsStream(name);
        if (input == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text;
        try (InputStream in = input) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, name.endsWith(".html") ? "text/html" : "application/rss+xml",
                text.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] audio(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i += 1) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** A 320 x 160 picture: wider than the phone's screen, so the reader scales it. */
    private static byte[] image() throws IOException {
        BufferedImage picture = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new Color(40, 90, 160));
        graphics.fillRect(0, 0, 320, 160);
        graphics.setColor(Color.ORANGE);
        graphics.fillOval(110, 30, 100, 100);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", bytes);
        return bytes.toByteArray();
    }
}
