package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Nordalia backend (it cannot be had here): a small HTTPS server on loopback that
 * does each endpoint's work as the SDK's client code expects it. /nv/ gives new visitor ids, /vi/
 * visitor information, /mev/ and /mvpr/ record events and visitor properties (decoding the
 * client's URL-safe Base64 of [name, value]), /id/ binds identities to visitor ids, /pm/ hands a
 * visitor's queued in-app messages once, and /img/WxH.png and /gif/N.gif make the images that
 * messages and pushes name. Its key is the build's self-signed localhost key (target/localhost.jks,
 * the JVM's javax.net.ssl.trustStore).
 */
public class NordaliaServer {
    /** A recorded /mev/ (value is the event's properties) or /mvpr/ call (value is the property's value). */
    public static class Record {
        public final String company;
        public final String visitor;
        public final String session;
        public final String name;
        public final Object value;

        Record(String company, String visitor, String session, String name, Object value) {
            this.company = company;
            this.visitor = visitor;
            this.session = session;
            this.name = name;
            this.value = value;
        }
    }

    /** A recorded /id/ call. */
    public static class Identify {
        public final String visitor;
        public final List<String> identity;
        public final String regId;
        public final String deviceId;
        public final String answeredVid;

        Identify(String visitor, List<String> identity, String regId, String deviceId, String answeredVid) {
            this.visitor = visitor;
            this.identity = identity;
            this.regId = regId;
            this.deviceId = deviceId;
            this.answeredVid = answeredVid;
        }
    }

    public final List<Record> events = new CopyOnWriteArrayList<>();
    public final List<Record> properties = new CopyOnWriteArrayList<>();
    public final List<Identify> identifies = new CopyOnWriteArrayList<>();
    /** Every visitor id that /nv/ gave out. */
    public final List<String> visitorIds = new CopyOnWriteArrayList<>();
    /** Answers with this status instead of doing the work while it is not 0. */
    public volatile int failWith = 0;
    /** The paths of the requests refused so. */
    public final List<String> refused = new CopyOnWriteArrayList<>();
    /** Where /vi/ places a visitor: "City, Country, Continent". */
    public volatile String location = "Loopback City, Localland, Local";

    private final Map<String, String> visitorByIdentity = new HashMap<>();
    private final Map<String, JSONArray> pendingMessages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public NordaliaServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/localhost.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as NORDALIA_EVBKSERVER and NORDALIA_VISERVER take it. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address of a picture of that size, served as PNG. */
    public String imageUrl(int width, int height) {
        return "https://" + host() + "/img/" + width + "x" + height + ".png";
    }

    /** The address of an animated GIF of that many frames, 100 ms each. */
    public String gifUrl(int frames) {
        return "https://" + host() + "/gif/" + frames + ".gif";
    }

    /** Queues an in-app message ({"t": trigger, "a": [actions], "d": {...}}) for the visitor's next /pm/. */
    public synchronized void queueMessage(String visitorId, JSONObject message) {
        pendingMessages.computeIfAbsent(visitorId, v -> new JSONArray()).put(message);
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Record record : events) {
            names.add(record.name);
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/plain";
        byte[] body;
        try {
            if (failWith != 0) {
                status = failWith;
                refused.add(path);
                body = "unavailable".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/nv/")) {
                body = newVisitorId().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/vi/")) {
                JSONObject info = new JSONObject();
                info.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                info.put("location", location);
                info.put("user_agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
                body = info.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/mev/") || path.equals("/mvpr/")) {
                JSONArray data = new JSONArray(new String(Base64.getUrlDecoder().decode(first(query, "data")), StandardCharsets.UTF_8));
                Record record = new Record(first(query, "c"), first(query, "v"), first(query, "s"), data.getString(0), data.opt(1));
                (path.equals("/mev/") ? events : properties).add(record);
                body = "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/id/")) {
                List<String> identity = query.getOrDefault("u", new ArrayList<>());
                String vid = bind(String.join("\u0000", identity), first(query, "v"));
                identifies.add(new Identify(first(query, "v"), identity, first(query, "r"), first(query, "d"), vid));
                body = new JSONObject().put("result", "success").put("vid", vid).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/pm/")) {
                body = takeMessages(first(query, "v")).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String[] size = path.substring(5, path.length() - 4).split("x");
                body = png(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                type = "image/png";
            } else if (path.startsWith("/gif/") && path.endsWith(".gif")) {
                body = gif(Integer.parseInt(path.substring(5, path.length() - 4)));
                type = "image/gif";
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String newVisitorId() {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        String vid;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            vid = sb.toString();
        } while (visitorIds.contains(vid));
        visitorIds.add(vid);
        return vid;
    }

    /** An identity known under another visitor id keeps that id; a new one is bound to this visitor. */
    private synchronized String bind(String identity, String visitorId) {
        return visitorByIdentity.computeIfAbsent(identity, i -> visitorId);
    }

    private synchronized String takeMessages(String visitorId) {
        JSONArray messages = pendingMessages.remove(visitorId);
        return messages == null ? "[]" : messages.toString();
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static BufferedImage picture(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(width, height, new Color(0x1976D2)), "png", out);
        return out.toByteArray();
    }

    /** An animated GIF whose frames differ in colour, each shown for 100 ms. */
    private static byte[] gif(int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage frame = picture(40, 30, Color.getHSBColor(i / (float) frames, 0.8f, 0.9f));
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "10");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }
}
