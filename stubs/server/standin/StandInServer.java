// Stand-in server for every back end the app calls (its own *.example hosts, Foursquare, Google
// geocoding, Mapbox static images, the map-file host), none of which can be reached from here.
// The app reaches it only through the JVM's proxy settings: plain http as a proxy, https through
// CONNECT with a certificate made at start by keytool for the hosts it serves. Every answer is
// computed from the request and the data files in stubs/server/data.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandInServer {
    /** The https hosts the certificate names. */
    static final String[] TLS_HOSTS = {"api.foursquare.com", "api.mapbox.com", "api.example", "touristapp.example", "maps.googleapis.com"};
    static final File DATA = new File("stubs/server/data");
    private static final String PASS = "standin";

    private static int port;
    private static SSLContext tls;

    /** A request as the app sent it. */
    public static class Req {
        public String method, host, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }
    }

    /** An answer: status, content type and body. */
    public static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts the server once, in a JVM of its own (the app's host swaps the security providers of
     * this one), and points this JVM's proxy and trust-store settings at it. Returns its port on
     * 127.0.0.1. The server stops when this JVM ends.
     */
    public static synchronized int start() throws Exception {
        String running = System.getProperty("standin.port");
        if (running != null) return Integer.parseInt(running);
        File dir = Files.createTempDirectory("standin").toFile();
        File keys = new File(dir, "server.p12"), cert = new File(dir, "server.cer"), trust = new File(dir, "trust.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : TLS_HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in server", "-ext", san.toString(), "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", trust.getPath(),
                "-storetype", "PKCS12", "-storepass", PASS);

        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), StandInServer.class.getName(), keys.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("stand-in server on 127.0.0.1:")) throw new IOException("stand-in server did not start: " + first);
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        Thread echo = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) System.out.println(line);
            } catch (IOException ignored) {
            }
        }, "stand-in server output");
        echo.setDaemon(true);
        echo.start();

        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("standin.port", String.valueOf(port));
        return port;
    }

    /** The server itself: args[0] is its key store. It ends when its standard input closes. */
    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread watch = new Thread(() -> {
            try {
                while (System.in.read() != -1) { /* until the starting JVM goes */ }
            } catch (IOException ignored) {
            }
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        System.out.println("stand-in server on 127.0.0.1:" + port);
        while (true) {
            final Socket s = server.accept();
            Thread t = new Thread(() -> serve(s));
            t.setDaemon(true);
            t.start();
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String[] line = readLine(in).split(" ");
            if (line[0].equals("CONNECT")) {
                while (!readLine(in).isEmpty()) { /* proxy headers */ }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = line[1].split(":")[0];
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, port, true);
                ssl.setUseClientMode(false);
                String[] inner = readLine(ssl.getInputStream()).split(" ");
                // Only one request is read per connection, and the answer always says Connection:
                // close, where the real hosts let a client send further requests on the same
                // connection.
                answer(ssl, inner[0], "https://" + host + inner[1]);
            } else {
                answer(s, line[0], line[1]);
            }
        } catch (Exception e) {
            System.out.println("stand-in server: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void answer(Socket s, String method, String url) throws Exception {
        InputStream in = s.getInputStream();
        Req r = new Req();
        r.method = method;
        String rest = url.substring(url.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        r.host = (slash < 0 ? rest : rest.substring(0, slash)).split(":")[0];
        String path = slash < 0 ? "/" : rest.substring(slash);
        int qm = path.indexOf('?');
        r.path = qm < 0 ? path : path.substring(0, qm);
        if (qm >= 0) parseForm(path.substring(qm + 1), r.query);
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        String length = r.headers.get("content-length");
        // Bodies are read only by Content-Length; a chunked request body, which real servers
        // accept, is left unread and the body stays empty.
        if (length != null) r.body = in.readNBytes(Integer.parseInt(length));
        Answer a;
        try {
            a = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            a = Answer.json(500, new JSONObject().put("error", String.valueOf(e)));
        }
        System.out.println("stand-in server: " + method + " " + url + " -> " + a.status);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + a.status + " " + (a.status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + a.type
                + "\r\nContent-Length: " + a.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(a.body);
        out.flush();
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    /** A data file that holds a JSON array. */
    static JSONArray list(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    static Answer notFound(Req r) throws Exception {
        return Answer.json(404, new JSONObject().put("response", new JSONObject().put("status", "404")
                .put("message", "nothing at " + r.host + r.path)));
    }

    /** Chooses the answer by host and path. */
    static Answer route(Req r) throws Exception {
        // Any path ending in an image extension, on any host, gets a generated PNG, even when .jpg
        // or .gif was asked for, so Mapbox static-image requests get a coloured placeholder rather
        // than a rendered map.
        if (r.path.matches(".*\\.(png|jpg|jpeg|gif)$")) return image(r);
        if (r.host.equals("service.example") && r.path.startsWith("/AccessBlocking/assets/json/")) return access(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/content/api/contents/announcement/")) return announcements(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/content/api/contents/advertising/")) return banners(r);
        if (r.host.equals("api.foursquare.com") && r.path.startsWith("/v2/venues/")) return foursquare(r);
        if (r.path.equals("/poi/api/contents/states/") || r.path.equals("/poi/api/contents/shelf/") && r.q("shelf_name").equals("maps-popular")) return provinces(r);
        if (r.host.equals("maps.googleapis.com") && r.path.equals("/maps/api/geocode/json")) return geocode(r);
        if (r.host.equals("img.mapcdn.example") && r.path.endsWith(".map")) return mapFile(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/content/api/contents/privilege/")) {
            return Answer.json(200, new JSONObject().put("status", "ok").put("datas", current("privileges.json")));
        }
        if (r.host.equals("touristapp.example") && r.path.equals("/api/phone.php")) return phoneNumber();
        if (r.host.equals("touristapp.example") && r.path.startsWith("/backend/api/profile/index/")) return checkSim(r);
        if (r.host.equals("touristapp.example") && r.path.startsWith("/backend/api/profile/balance/")) return balance(r);
        if (r.host.equals("touristapp.example") && r.path.startsWith("/backend/api/package/index/")) return packagesOf(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/content/api/contents/packages/")) {
            return Answer.json(200, new JSONObject().put("status", "ok").put("datas", current("packages.json")));
        }
        if (r.host.equals("touristapp.example") && r.path.matches("/content/api/contents/(hotline|service)/")) {
            JSONObject lists = data("numbers.json").getJSONObject(r.path.split("/")[4]);
            return Answer.json(200, new JSONObject().put("status", "ok").put("datas", lists.optJSONArray(r.q("lang")) == null ? new JSONArray() : lists.getJSONArray(r.q("lang"))));
        }
        if (r.path.equals("/backend/api/trueshop_poi")) return shops(r);
        if (r.path.equals("/backend/api/trueshop_poi/getopentime")) return openTime(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/backend/api/privilege/redeem")) return collectRedeem(r);
        if (r.host.equals("touristapp.example") && r.path.equals("/backend/api/package/buy")) return buy(r);
        return notFound(r);
    }

    /**
     * An offline map in the binary format mapsforge-map-reader 0.6.0 reads (version 3, one zoom
     * interval, no debug signatures), written from the province's ways and places in maps.json;
     * a listed province that maps.json does not detail gets a small area around its centre with
     * its name as a place label.
     */
    static Answer mapFile(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".map", "");
        JSONObject map = data("maps.json").optJSONObject(name);
        JSONArray provinces = list("provinces.json");
        for (int i = 0; map == null && i < provinces.length(); i++) {
            JSONObject p = provinces.getJSONObject(i);
            if (!p.getJSONObject("download_map").getString("android").endsWith("/" + name + ".map")) continue;
            double lat = p.getJSONObject("loc").getDouble("lat"), lng = p.getJSONObject("loc").getDouble("lng");
            map = new JSONObject().put("bounds", new JSONArray().put(lat - 0.05).put(lng - 0.05).put(lat + 0.05).put(lng + 0.05))
                    .put("ways", new JSONArray()).put("places", new JSONArray().put(new JSONObject()
                            .put("tags", new JSONArray().put("place=city")).put("name", p.getString("city")).put("at", new JSONArray().put(lat).put(lng))));
        }
        if (map == null) return notFound(r);
        JSONArray b = map.getJSONArray("bounds"), ways = map.getJSONArray("ways"), places = map.getJSONArray("places");
        List<String> poiTags = new ArrayList<>(), wayTags = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) tagIds(places.getJSONObject(i), poiTags);
        for (int i = 0; i < ways.length(); i++) tagIds(ways.getJSONObject(i), wayTags);
        int base = 12, minZoom = 6, maxZoom = 20;
        long x0 = tileX(b.getDouble(1), base), x1 = tileX(b.getDouble(3), base), y0 = tileY(b.getDouble(2), base), y1 = tileY(b.getDouble(0), base);

        // The sub-file: an index of 5-byte offsets, then one block per tile, row by row.
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        long tiles = (x1 - x0 + 1) * (y1 - y0 + 1);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        for (long y = y0; y <= y1; y++) {
            for (long x = x0; x <= x1; x++) {
                long offset = tiles * 5 + blocks.size();
                for (int k = 4; k >= 0; k--) index.write((int) (offset >>> (8 * k)));
                blocks.write(tile(x, y, base, minZoom, maxZoom, places, ways, poiTags, wayTags));
            }
        }
        byte[] sub = concat(index.toByteArray(), blocks.toByteArray());

        ByteArrayOutputStream h = new ByteArrayOutputStream();
        writeInt(h, 3);
        long sizeAt = h.size();
        writeLong(h, 0);
        writeLong(h, System.currentTimeMillis());
        for (int i : new int[]{0, 1, 2, 3}) writeInt(h, (int) Math.round(b.getDouble(i) * 1e6));
        h.write(1);
        h.write(0);
        vbeString(h, "Mercator");
        h.write(0);
        writeShort(h, poiTags.size());
        for (String t : poiTags) vbeString(h, t);
        writeShort(h, wayTags.size());
        for (String t : wayTags) vbeString(h, t);
        h.write(1);
        h.write(base);
        h.write(minZoom);
        h.write(maxZoom);
        long subStart = 20 + 4 + h.size() + 16;
        writeLong(h, subStart);
        writeLong(h, sub.length);
        byte[] header = h.toByteArray();
        long fileSize = subStart + sub.length;
        for (int k = 0; k < 8; k++) header[(int) sizeAt + k] = (byte) (fileSize >>> (8 * (7 - k)));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        writeInt(file, header.length);
        file.write(header);
        file.write(sub);
        return new Answer(200, "application/octet-stream", file.toByteArray());
    }

    static void tagIds(JSONObject feature, List<String> tags) throws Exception {
        JSONArray t = feature.getJSONArray("tags");
        for (int i = 0; i < t.length(); i++) if (!tags.contains(t.getString(i))) tags.add(t.getString(i));
    }

    /** One tile's block: the zoom table, then its places and the ways that cross it. */
    static byte[] tile(long x, long y, int zoom, int minZoom, int maxZoom, JSONArray places, JSONArray ways,
                       List<String> poiTags, List<String> wayTags) throws Exception {
        double top = tileLat(y, zoom), left = tileLng(x, zoom), bottom = tileLat(y + 1, zoom), right = tileLng(x + 1, zoom);
        int topE6 = (int) Math.round(top * 1e6), leftE6 = (int) Math.round(left * 1e6);
        ByteArrayOutputStream pois = new ByteArrayOutputStream();
        int poiCount = 0;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double lat = p.getJSONArray("at").getDouble(0), lng = p.getJSONArray("at").getDouble(1);
            if (lat > top || lat <= bottom || lng < left || lng >= right) continue;
            poiCount++;
            vbeS(pois, (int) Math.round(lat * 1e6) - topE6);
            vbeS(pois, (int) Math.round(lng * 1e6) - leftE6);
            features(pois, p, poiTags);
        }
        ByteArrayOutputStream wayBytes = new ByteArrayOutputStream();
        int wayCount = 0;
        for (int i = 0; i < ways.length(); i++) {
            JSONObject w = ways.getJSONObject(i);
            JSONArray nodes = w.getJSONArray("nodes");
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (int n = 0; n < nodes.length(); n++) {
                minLat = Math.min(minLat, nodes.getJSONArray(n).getDouble(0));
                maxLat = Math.max(maxLat, nodes.getJSONArray(n).getDouble(0));
                minLng = Math.min(minLng, nodes.getJSONArray(n).getDouble(1));
                maxLng = Math.max(maxLng, nodes.getJSONArray(n).getDouble(1));
            }
            if (maxLat < bottom || minLat > top || maxLng < left || minLng > right) continue;
            wayCount++;
            ByteArrayOutputStream way = new ByteArrayOutputStream();
            // Every way claims all 16 sub-tiles of its tile, where a mapsforge map writer sets
            // only the bits of the sub-tiles the way actually crosses.
            writeShort(way, 0xffff);
            features(way, w, wayTags);
            vbeU(way, 1);
            vbeU(way, nodes.length());
            int lastLat = topE6, lastLng = leftE6;
            for (int n = 0; n < nodes.length(); n++) {
                int lat = (int) Math.round(nodes.getJSONArray(n).getDouble(0) * 1e6), lng = (int) Math.round(nodes.getJSONArray(n).getDouble(1) * 1e6);
                vbeS(way, lat - lastLat);
                vbeS(way, lng - lastLng);
                lastLat = lat;
                lastLng = lng;
            }
            vbeU(wayBytes, way.size());
            wayBytes.write(way.toByteArray());
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // All places and ways are counted in the minZoom row and the other rows hold zeros, so
        // each feature is read at every zoom from 6 to 20, unlike writer-built maps, which list
        // each feature from the zoom at which it should appear.
        for (int z = minZoom; z <= maxZoom; z++) {
            vbeU(block, z == minZoom ? poiCount : 0);
            vbeU(block, z == minZoom ? wayCount : 0);
        }
        vbeU(block, pois.size());
        block.write(pois.toByteArray());
        block.write(wayBytes.toByteArray());
        return block.toByteArray();
    }

    /** Layer, tag ids and the name of a place or way. */
    static void features(ByteArrayOutputStream out, JSONObject f, List<String> tags) throws Exception {
        JSONArray t = f.getJSONArray("tags");
        out.write(((5 & 0x0f) << 4) | (t.length() & 0x0f));
        for (int i = 0; i < t.length(); i++) vbeU(out, tags.indexOf(t.getString(i)));
        out.write(f.has("name") ? 0x80 : 0);
        if (f.has("name")) vbeString(out, f.getString("name"));
    }

    static long tileX(double lng, int zoom) {
        return (long) Math.floor((lng + 180) / 360 * (1L << zoom));
    }

    static long tileY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        return (long) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1L << zoom));
    }

    static double tileLng(long x, int zoom) {
        return x * 360.0 / (1L << zoom) - 180;
    }

    static double tileLat(long y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1L << zoom)))));
    }

    static void vbeU(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) {
            out.write((int) ((v & 0x7f) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static void vbeS(ByteArrayOutputStream out, int value) {
        long v = Math.abs((long) value);
        while ((v & ~0x3fL) != 0) {
            out.write((int) ((v & 0x7f) | 0x80));
            v >>>= 7;
        }
        out.write((int) (v | (value < 0 ? 0x40 : 0)));
    }

    static void vbeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        vbeU(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >>> 8);
        out.write(v);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        for (int k = 3; k >= 0; k--) out.write(v >>> (8 * k));
    }

    static void writeLong(ByteArrayOutputStream out, long v) {
        for (int k = 7; k >= 0; k--) out.write((int) (v >>> (8 * k)));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The provinces (contents/states) or the popular ones in their rank (the maps-popular shelf),
     * ordered by title when asked and paged by limit and page.
     */
    static Answer provinces(Req r) throws Exception {
        JSONArray all = list("provinces.json");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (r.path.endsWith("/states/") || all.getJSONObject(i).getInt("popular") > 0) list.add(all.getJSONObject(i));
        }
        if (r.path.endsWith("/shelf/")) list.sort(Comparator.comparingInt(p -> p.optInt("popular")));
        if (r.q("order_by").equals("title")) list.sort(Comparator.comparing(p -> p.optString("city")));
        if (r.q("order").equals("desc")) java.util.Collections.reverse(list);
        int limit = r.q("limit").isEmpty() ? 10 : Integer.parseInt(r.q("limit"));
        int page = r.q("page").isEmpty() ? 1 : Integer.parseInt(r.q("page"));
        JSONArray datas = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) datas.put(list.get(i));
        return Answer.json(200, new JSONObject().put("status", "ok").put("total", list.size()).put("datas", datas));
    }

    /** Google reverse geocoding: the province whose box holds latlng, as an administrative area. */
    static Answer geocode(Req r) throws Exception {
        // Unlike Google's API, no key is checked and at most one result comes back: the first
        // province whose box holds the point, at province level with Thailand as its country,
        // where Google returns several results from street up to country level.
        double lat = Double.parseDouble(r.q("latlng").split(",")[0]), lng = Double.parseDouble(r.q("latlng").split(",")[1]);
        JSONArray all = list("provinces.json");
        JSONArray results = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONArray b = p.getJSONArray("bounds");
            if (lat >= b.getDouble(0) && lng >= b.getDouble(1) && lat <= b.getDouble(2) && lng <= b.getDouble(3)) {
                JSONArray components = new JSONArray()
                        .put(new JSONObject().put("long_name", p.getString("full_name")).put("short_name", p.getString("city"))
                                .put("types", new JSONArray().put("administrative_area_level_1").put("political")))
                        .put(new JSONObject().put("long_name", "Thailand").put("short_name", "TH").put("types", new JSONArray().put("country").put("political")));
                results.put(new JSONObject().put("address_components", components).put("formatted_address", p.getString("full_name") + ", Thailand"));
                break;
            }
        }
        return Answer.json(200, new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
    }

    /** The home and package banners that run today; weight is the seconds each one shows. */
    static Answer banners(Req r) throws Exception {
        return Answer.json(200, new JSONObject().put("status", "ok").put("weight", 5).put("datas", current("banners.json")));
    }

    /**
     * Foursquare: venues/explore (near a city or nearest to ll, by query, paged by offset and limit),
     * venues/search (nearest to ll by query) and venues/ID. A token the data marks as expired gets
     * 401, as Foursquare answers a refused token.
     */
    static Answer foursquare(Req r) throws Exception {
        JSONObject d = data("foursquare.json");
        String token = r.q("oauth_token");
        // Only oauth_token counts here, so userless calls with client_id and client_secret, which
        // Foursquare accepts, get 401 as well, as does any request with an empty token.
        if (token.isEmpty() || d.getJSONObject("tokens").has(token)) {
            return Answer.json(401, new JSONObject().put("meta", new JSONObject().put("code", 401).put("errorType", "invalid_auth")));
        }
        String what = r.path.substring("/v2/venues/".length());
        JSONArray venues = d.getJSONArray("venues");
        if (!what.equals("explore") && !what.equals("search")) {
            for (int i = 0; i < venues.length(); i++) {
                if (venues.getJSONObject(i).getString("id").equals(what)) {
                    return fsq(new JSONObject().put("venue", venue(venues.getJSONObject(i), true)));
                }
            }
            return Answer.json(400, new JSONObject().put("meta", new JSONObject().put("code", 400).put("errorType", "param_error")));
        }
        // Neither ll nor near is required here; without them every venue matching the query is
        // returned, whereas Foursquare refuses explore and search requests that give no location.
        final double[] at = r.q("ll").isEmpty() ? null : new double[]{Double.parseDouble(r.q("ll").split(",")[0]), Double.parseDouble(r.q("ll").split(",")[1])};
        String near = r.q("near").replaceAll("\\s", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < venues.length(); i++) {
            JSONObject v = venues.getJSONObject(i);
            if (!near.isEmpty() && !v.getString("city").replaceAll("\\s", "").equalsIgnoreCase(near)
                    && !v.getString("state").replaceAll("\\s", "").equalsIgnoreCase(near)) continue;
            if (matches(v, r.q("query"))) found.add(v);
        }
        if (at != null) found.sort(Comparator.comparingDouble(v -> distance(at[0], at[1], v.optDouble("lat"), v.optDouble("lng"))));
        int offset = r.q("offset").isEmpty() ? 0 : Integer.parseInt(r.q("offset"));
        int limit = r.q("limit").isEmpty() ? 30 : Integer.parseInt(r.q("limit"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            JSONObject v = venue(found.get(i), false);
            if (at != null) v.getJSONObject("location").put("distance", Math.round(distance(at[0], at[1], found.get(i).optDouble("lat"), found.get(i).optDouble("lng"))));
            items.put(what.equals("search") ? v : new JSONObject().put("venue", v));
        }
        JSONObject response = what.equals("search") ? new JSONObject().put("venues", items)
                : new JSONObject().put("totalResults", found.size()).put("groups", new JSONArray().put(new JSONObject().put("name", "recommended").put("items", items)));
        return fsq(response);
    }

    static Answer fsq(JSONObject response) throws Exception {
        return Answer.json(200, new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", response));
    }

    /** Whether any word of the query (split at commas and spaces) is in the venue's section, category or name. */
    static boolean matches(JSONObject v, String query) {
        String text = (v.optString("section") + " " + v.optString("category") + " " + v.optString("name")).toLowerCase();
        for (String word : query.toLowerCase().split("[,\\s]+")) {
            if (word.isEmpty() || text.contains(word)) return true;
        }
        return false;
    }

    /** Metres between two points on the earth. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A venue in Foursquare's shape; the detail adds the description and opening hours. */
    static JSONObject venue(JSONObject v, boolean detail) throws Exception {
        JSONObject location = new JSONObject().put("lat", v.getDouble("lat")).put("lng", v.getDouble("lng")).put("cc", "TH").put("country", "Thailand");
        for (String k : new String[]{"address", "crossStreet", "city", "state", "postalCode"}) if (v.has(k)) location.put(k, v.getString(k));
        JSONObject contact = new JSONObject();
        if (v.has("phone")) contact.put("phone", v.getString("phone").replaceAll("[^0-9]", "")).put("formattedPhone", v.getString("phone"));
        String slug = v.getString("section").split(",")[0].toLowerCase();
        // Photo and icon URLs point at images.example, which route answers with placeholder
        // pictures, not at Foursquare's own image servers.
        JSONObject out = new JSONObject().put("id", v.getString("id")).put("name", v.getString("name")).put("location", location)
                .put("contact", contact)
                .put("categories", new JSONArray().put(new JSONObject().put("name", v.getString("category"))
                        .put("icon", new JSONObject().put("prefix", "http://images.example/icon/" + slug + "_").put("suffix", ".png"))))
                .put("photos", new JSONObject().put("count", 1).put("groups", new JSONArray().put(new JSONObject().put("items",
                        new JSONArray().put(new JSONObject().put("prefix", "http://images.example/venue/").put("suffix", "/" + v.getString("id") + ".jpg"))))));
        if (v.has("url")) out.put("url", v.getString("url"));
        if (v.has("rating")) out.put("rating", v.getDouble("rating"));
        if (detail && v.has("description")) out.put("description", v.getString("description"));
        if (detail && v.has("hours")) out.put("popular", new JSONObject().put("timeframes", new JSONArray().put(new JSONObject()
                .put("open", new JSONArray().put(new JSONObject().put("renderedTime", v.getString("hours")))))));
        return out;
    }

    /** A placeholder picture for any image path: a colour that the path chooses, and its file name. */
    static Answer image(Req r) throws Exception {
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.getHSBColor((r.path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.[a-z]+$", "").replace('_', ' ');
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(name, Math.max(4, (320 - g.getFontMetrics().stringWidth(name)) / 2), 128);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return new Answer(200, "image/png", png.toByteArray());
    }

    /** Today's date as the data files write it. */
    static String today() {
        return LocalDate.now().toString();
    }

    /** The entries of a data file whose status is active and whose dates hold today. */
    static JSONArray current(String file) throws Exception {
        JSONArray all = list(file);
        JSONArray out = new JSONArray();
        String today = today();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.optString("status", "active").equals("active") && e.optString("start_date", today).compareTo(today) <= 0
                    && e.optString("end_date", today).substring(0, 10).compareTo(today) >= 0) out.put(e);
        }
        return out;
    }

    /** The announcement pop-ups that run today. */
    static Answer announcements(Req r) throws Exception {
        return Answer.json(200, new JSONObject().put("status", "ok").put("datas", current("announcements.json")));
    }

    /**
     * /AccessBlocking/assets/json/APP/PLATFORM/VERSION.json: whether that version may run, with the
     * message to show when not, and the SIM operators the app allows to redeem.
     */
    static Answer access(Req r) throws Exception {
        String[] p = r.path.substring("/AccessBlocking/assets/json/".length()).replace(".json", "").split("/");
        JSONObject d = data("access.json");
        JSONObject version = p.length == 3 ? d.getJSONObject("apps").optJSONObject(p[0]) : null;
        version = version == null ? null : version.optJSONObject(p[1]);
        version = version == null ? null : version.optJSONObject(p[2]);
        if (version == null) return notFound(r);
        JSONArray allow = new JSONArray();
        JSONArray codes = d.getJSONArray("country_allow");
        for (int i = 0; i < codes.length(); i++) allow.put(new JSONObject().put("coun_name", codes.getString(i)));
        JSONObject access = new JSONObject().put("allow", version.getBoolean("allow")).put("message", version.optString("message"));
        return Answer.json(200, new JSONObject().put("response", new JSONObject().put("status", "200")
                .put("data", new JSONObject().put("access", access).put("country", new JSONObject().put("allow", allow)))));
    }

    private static JSONObject subscribers;

    /** The numbers, their balances and packages, as this server's answers have changed them. */
    static synchronized JSONObject subscribers() throws Exception {
        if (subscribers == null) subscribers = data("subscribers.json");
        return subscribers;
    }

    /** A number's SIM, balance and packages, or null for a number not on the network. */
    static JSONObject number(String msisdn) throws Exception {
        return subscribers().getJSONObject("numbers").optJSONObject(msisdn);
    }

    /** The number that ends the request's path. */
    static JSONObject numberInPath(Req r) throws Exception {
        return number(r.path.substring(r.path.lastIndexOf('/') + 1));
    }

    static Answer no(String message) throws Exception {
        return Answer.json(200, new JSONObject().put("status", "no").put("message", message));
    }

    /** The number of the SIM the mobile network reports for this device, when it reports one. */
    static Answer phoneNumber() throws Exception {
        String device = subscribers().optString("device");
        if (device.isEmpty()) return no("No number found for this connection.");
        return Answer.json(200, new JSONObject().put("status", "yes").put("msisdn", device));
    }

    /** profile/index/MSISDN: "yes" for a tourist SIM, else "no" with the reason. */
    static Answer checkSim(Req r) throws Exception {
        JSONObject number = numberInPath(r);
        if (number == null) return no(subscribers().getString("unknown_number"));
        if (!number.getBoolean("tourist")) return no(subscribers().getString("not_tourist"));
        return Answer.json(200, new JSONObject().put("status", "yes").put("message", "Tourist SIM"));
    }

    /** Accepts a privilege's redeem form; an e-mail and a country are required. */
    static synchronized Answer collectRedeem(Req r) throws Exception {
        JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        if (!body.optString("email").contains("@")) return no("A valid e-mail is required.");
        if (body.optString("country").isEmpty()) return no("Your country is required.");
        return Answer.json(200, new JSONObject().put("status", "yes").put("message", "Redeem recorded for " + body.getString("email")));
    }

    /** Adds a package to a number, paid from its balance; the free packs of the privileges cost nothing. */
    static synchronized Answer buy(Req r) throws Exception {
        JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        JSONObject number = number(body.optString("msisdn"));
        if (number == null) return no(subscribers().getString("unknown_number"));
        String code = body.optString("pack_code");
        JSONObject free = subscribers().getJSONObject("free_packs").optJSONObject(code);
        String name;
        double price;
        int days;
        if (free != null) {
            name = free.getString("name");
            price = 0;
            days = free.getInt("days");
        } else {
            JSONObject pack = null;
            JSONArray packs = current("packages.json");
            for (int i = 0; i < packs.length(); i++) if (packs.getJSONObject(i).getString("pack_code").equals(code)) pack = packs.getJSONObject(i);
            if (pack == null) return no("Unknown package " + code + ".");
            name = pack.getString("title");
            price = Double.parseDouble(pack.getString("price"));
            days = pack.getInt("days");
        }
        if (number.getDouble("balance") < price) return no("Your balance is not enough for " + name + ".");
        number.put("balance", number.getDouble("balance") - price);
        number.getJSONArray("packages").put(new JSONObject().put("package_code", code).put("package_name", name)
                .put("expiry_date", LocalDate.now().plusDays(days) + " 23:59:59"));
        return Answer.json(200, new JSONObject().put("status", "yes").put("message", "You have got " + name + "."));
    }

    /** profile/balance/MSISDN: the prepaid balance and the day the number was last active. */
    static synchronized Answer balance(Req r) throws Exception {
        JSONObject number = numberInPath(r);
        if (number == null) return no(subscribers().getString("unknown_number"));
        return Answer.json(200, new JSONObject().put("status", "yes").put("balance", number.get("balance")).put("last_active", number.get("last_active")));
    }

    /** package/index/MSISDN: that number's packages, with the terms and service rates. */
    static synchronized Answer packagesOf(Req r) throws Exception {
        JSONObject number = numberInPath(r);
        if (number == null) return no(subscribers().getString("unknown_number"));
        return Answer.json(200, new JSONObject().put("status", "yes").put("term", subscribers().getString("term"))
                .put("service_rate", subscribers().getString("service_rate")).put("package_list", number.getJSONArray("packages")));
    }

    static final String[] SHOP_FIELDS = {"record_type_code", "shop_id", "shop_name", "shop_type", "info", "latitude", "longitude"};
    static final String[] ADDRESS_FIELDS = {"shop_place", "shop_addr_no", "shop_room_no", "shop_floor", "shop_moo", "shop_sub_alley",
            "shop_alley", "shop_road", "shop_sub_district", "shop_district", "shop_province", "shop_zip", "landmark"};

    /** trueshop_poi?lat&lng: the shops and coffee shops, nearest first, with their distance in km. */
    static Answer shops(Req r) throws Exception {
        double lat = Double.parseDouble(r.q("lat")), lng = Double.parseDouble(r.q("lng"));
        JSONArray all = list("shops.json");
        List<JSONObject> shops = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i), out = new JSONObject();
            for (String f : SHOP_FIELDS) out.put(f, s.optString(f));
            for (String f : ADDRESS_FIELDS) out.put(f + "_en", s.optString(f + "_en")).put(f + "_th", s.optString(f + "_th"));
            out.put("distance", String.valueOf(distance(lat, lng, s.getDouble("latitude"), s.getDouble("longitude")) / 1000));
            shops.add(out);
        }
        shops.sort(Comparator.comparingDouble(s -> Double.parseDouble(s.optString("distance"))));
        return Answer.json(200, new JSONObject().put("status", "ok").put("datas", new JSONArray(shops)));
    }

    /** trueshop_poi/getopentime?shop_id: that shop's weekday ("1") and weekend ("2") hours. */
    static Answer openTime(Req r) throws Exception {
        JSONArray all = list("shops.json");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("shop_id").equals(r.q("shop_id"))) {
                return Answer.json(200, new JSONObject().put("status", "ok").put("day_flag", all.getJSONObject(i).getJSONObject("hours")));
            }
        }
        return Answer.json(200, new JSONObject().put("status", "not found"));
    }
}
