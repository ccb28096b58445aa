/*
 * GameServer - a local stand-in for the game's server, which can't be had here.
 *
 * It is NOT the real server. It only answers the three requests the app makes,
 * and every answer is computed from the request (plus some randomness for new
 * dragons); there is no canned data.
 *
 *   GET /FindGoPosition?latitude=<double>&longitude=<double>[&units=<int>]
 *       -> JSON array: one dragon egg ~5 m away, and five feeding places
 *          (food types 1..5) 100..300 m away in different directions.
 *   GET /GetPunit?size=<int>   -> JSON object: a new random dragon.
 *   GET /icon?size=<int>       -> PNG image, size x size, one filled circle.
 *   anything else              -> 404. Bad parameters -> 400.
 *
 * Run with JDK 17+, no dependencies:  java stubs/GameServer.java [port]   (default 8090)
 * Binds to 127.0.0.1 only. Stop it by killing the process.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public class GameServer {
    static final double METRES_PER_DEG_LAT = 111320.0;
    static final String[] SYLLABLES = {"dra", "gor", "ith", "vex", "sha", "mor", "lun", "kar", "zel", "thu", "ra", "nyx"};
    static final String[] ADJECTIVES = {"A fierce", "A sleepy", "A curious", "An ancient", "A young", "A proud"};
    static final String[] KINDS = {"dragon", "wyrm", "drake", "wyvern"};
    static final String[] PLACES = {"from the northern hills", "of the deep lakes", "born in a thunderstorm",
            "that loves the sun", "with emerald scales", "that guards old ruins"};
    static final String[] ELEMENTS = {"earth", "water", "air", "fire", "acid", "radiation"};
    static final Random RND = new Random();
    static int port;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 404, "text/plain", "not found");
            else if (path.equals("/FindGoPosition")) findGoPosition(ex, q);
            else if (path.equals("/GetPunit")) getPunit(ex, q);
            else if (path.equals("/icon")) icon(ex, q);
            else send(ex, 404, "text/plain", "not found");
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    static void findGoPosition(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = number(q, "latitude", -90, 90), lon = number(q, "longitude", -180, 180);
        StringBuilder sb = new StringBuilder("[");
        sb.append(place(2, 2, lat, lon, 5, 45));                        // the egg, 5 m to the north-east
        for (int k = 1; k <= 5; k++)                                     // feeding places, farther out
            sb.append(',').append(place(3, k, lat, lon, 50 + 50 * k, 72 * (k - 1)));
        send(ex, 200, "application/json", sb.append(']').toString());
    }

    /** One place, metres away from (lat, lon) at the given bearing (degrees clockwise from north). */
    static String place(int type, int subtype, double lat, double lon, double metres, double bearing) {
        double b = Math.toRadians(bearing);
        double cos = Math.max(Math.cos(Math.toRadians(lat)), 1e-6);     // avoid dividing by zero at the poles
        double newLat = Math.max(-90, Math.min(90, lat + metres * Math.cos(b) / METRES_PER_DEG_LAT));
        double newLon = lon + metres * Math.sin(b) / (METRES_PER_DEG_LAT * cos);
        if (newLon < -180 || newLon > 180) newLon = ((newLon + 540) % 360 + 360) % 360 - 180;   // wrap around
        return String.format(Locale.ROOT, "{\"type\":%d,\"subtype\":%d,\"latitude\":\"%.10f\",\"longitude\":\"%.10f\"}",
                type, subtype, newLat, newLon);
    }

    static void getPunit(HttpExchange ex, Map<String, String> q) throws IOException {
        int size = Math.max(16, Math.min(1024, integer(q, "size", 1, Integer.MAX_VALUE)));   // clamp to 16..1024
        StringBuilder name = new StringBuilder();
        for (int i = 2 + RND.nextInt(2); i > 0; i--) name.append(pick(SYLLABLES));
        name.setCharAt(0, Character.toUpperCase(name.charAt(0)));
        String description = pick(ADJECTIVES) + " " + pick(KINDS) + " " + pick(PLACES) + ".";
        int max = 50 + RND.nextInt(101);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"name\":\"").append(escape(name.toString())).append("\",");
        sb.append("\"description\":\"").append(escape(description)).append("\",");
        sb.append("\"foodType\":").append(1 + RND.nextInt(5)).append(',');
        sb.append("\"hitPoints\":").append(1 + RND.nextInt(max)).append(',');
        sb.append("\"maxHitPoints\":").append(max).append(',');
        for (String e : ELEMENTS) sb.append('"').append(e).append("Attack\":").append(stat()).append(',');
        for (String e : ELEMENTS) sb.append('"').append(e).append("Protection\":").append(stat()).append(',');
        sb.append("\"icon\":\"http://127.0.0.1:").append(port).append("/icon?size=").append(size).append("\"}");
        send(ex, 200, "application/json", sb.toString());
    }

    /** A stat 0..10, zero about a third of the time. */
    static int stat() { return RND.nextInt(3) == 0 ? 0 : 1 + RND.nextInt(10); }

    static void icon(HttpExchange ex, Map<String, String> q) throws IOException {
        int size = integer(q, "size", 1, 1024);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(RND.nextFloat(), 0.7f, 0.9f));
        g.fillOval(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** Required numeric parameter within [min, max]; throws IllegalArgumentException (-> 400) otherwise. */
    static double number(Map<String, String> q, String key, double min, double max) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        double d;
        try { d = Double.parseDouble(v.trim()); } catch (NumberFormatException e) { d = Double.NaN; }
        if (Double.isNaN(d) || d < min || d > max) throw new IllegalArgumentException("bad " + key + ": " + v);
        return d;
    }

    /** Required integer parameter within [min, max]; throws IllegalArgumentException (-> 400) otherwise. */
    static int integer(Map<String, String> q, String key, int min, int max) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        long n;
        try { n = Long.parseLong(v.trim()); } catch (NumberFormatException e) { n = Long.MIN_VALUE; }
        if (n < min || n > max) throw new IllegalArgumentException("bad " + key + ": " + v);
        return (int) n;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String escape(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static <T> T pick(T[] a) { return a[RND.nextInt(a.length)]; }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
