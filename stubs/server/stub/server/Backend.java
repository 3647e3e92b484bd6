package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's outside HTTP hosts, all on 127.0.0.1:80 (stubs/hosts maps the names):
 * <ul>
 * <li>the voice-blog backend web.voiceblog.example (every {@code /Xxx.m} endpoint, see {@link Api});</li>
 * <li>the file hosts file.mobile.example, file.mobile.voiceblog.example, files.sample.example and
 * files.example, which serve back every uploaded head, picture and voice under the relative path the
 * backend replied with (the thumbnail names {@code xsl1.jpg}/{@code xsl2.jpg} serve the original);</li>
 * <li>the update host dl.voiceblog.example ({@code /update/app.apk}, the apk of the release published
 * with {@link #release});</li>
 * <li>the map hosts: Google's reverse geocoder (maps.googleapis.com, maps.google.com) and the Gears
 * location service (www.google.com/loc/json), which answer from the request's own coordinates;</li>
 * <li>the web pages the app opens (mobile.sample-blog.example, www.microblog.example): a plain page.</li>
 * </ul>
 * State lives in memory for the life of the JVM. Tests and the start runner call {@link #start()}; tests read
 * the SMS the backend "sent" with {@link #lastSms} and publish an update with {@link #release}. The XMPP
 * account of each user is created and updated at {@link Api#xmppAccount}.
 */
public final class Backend {

    public static final int PORT = 80;
    static final Gson GSON = new Gson();
    /** Stored files by relative path, e.g. "head/7.jpg". */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Text of the last SMS sent to each phone (the stand-in has no SMS gateway). */
    static final Map<String, String> SMS = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static int version = 1;
    private static String versionName = "1.0", updateContent = "", forceUpdate = "0";
    private static byte[] apk;

    private Backend() {
    }

    /**
     * The copy of this class that holds the JVM's one server: the application class loader's. Robolectric
     * loads test classes again in each sandbox's class loader; those copies relay their calls to it.
     */
    private static final Class<?> HOME = home();

    private static Class<?> home() {
        try {
            return Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return Backend.class;
        }
    }

    private static Object relay(String method, Class<?>[] types, Object... args) {
        try {
            return HOME.getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Starts the stand-in once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (HOME != Backend.class) {
            relay("start", new Class<?>[0]);
            return;
        }
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        s.createContext("/", Backend::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    /** Publishes a release: Version.m reports it and dl.voiceblog.example serves its apk. */
    public static synchronized void release(int versionCode, String name, String content, boolean force, byte[] apkBytes) {
        if (HOME != Backend.class) {
            relay("release", new Class<?>[] {int.class, String.class, String.class, boolean.class, byte[].class}, versionCode,
                    name, content, force, apkBytes);
            return;
        }
        version = versionCode;
        versionName = name;
        updateContent = content;
        forceUpdate = force ? "1" : "0";
        apk = apkBytes;
    }

    /** The text of the last SMS the backend sent to this phone (a verification code or a password), or null. */
    public static String lastSms(String telephone) {
        return HOME != Backend.class ? (String) relay("lastSms", new Class<?>[] {String.class}, telephone) : SMS.get(telephone);
    }

    /** What the backend holds in a user's field (e.g. "privacy", "phoneBook"), or null for no such user. */
    public static Object userField(long mimier, String field) {
        if (HOME != Backend.class) {
            return relay("userField", new Class<?>[] {long.class, String.class}, mimier, field);
        }
        synchronized (Api.class) {
            Api.User u = Api.USERS.get(mimier);
            try {
                return u == null ? null : Api.User.class.getDeclaredField(field).get(u);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(field, e);
            }
        }
    }

    static synchronized Map<String, Object> versionInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", String.valueOf(version));
        m.put("name", versionName);
        m.put("updateContent", updateContent);
        m.put("forceUpdate", forceUpdate);
        return m;
    }

    /** A request's fields: query, urlencoded or multipart text parts, and multipart files. */
    static final class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        String body = "";
    }

    static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Req r = parse(ex);
            if (host.startsWith("web.")) {
                Object out = Api.call(path.replaceFirst("^/", "").replaceFirst("\\.m$", ""), r);
                if (out == null) {
                    send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.startsWith("dl.")) {
                byte[] a;
                synchronized (Backend.class) {
                    a = apk;
                }
                send(ex, a == null || !path.equals("/update/app.apk") ? 404 : 200, "application/vnd.android.package-archive",
                        a == null ? new byte[0] : a);
            } else if (host.startsWith("maps.")) {
                send(ex, 200, "application/json; charset=UTF-8", geocode(r).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("www.google.com")) {
                send(ex, 200, "application/json; charset=UTF-8", gears(r.body).getBytes(StandardCharsets.UTF_8));
            } else if (host.startsWith("file")) {
                byte[] data = file(path.substring(1));
                send(ex, data == null ? 404 : 200, contentType(path), data == null ? new byte[0] : data);
            } else {
                send(ex, 200, "text/html; charset=UTF-8",
                        ("<html><body><h1>" + host + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A stored file, or the original of a thumbnail name ("a/bsl1.jpg" gives "a/b.jpg"). */
    private static byte[] file(String path) {
        byte[] data = FILES.get(path);
        return data != null ? data : FILES.get(path.replaceFirst("sl[12](\\.[^./]*)?$", "$1"));
    }

    private static String contentType(String path) {
        return path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : path.endsWith(".png") ? "image/png" : path.endsWith(".3gp") ? "audio/3gpp" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(r.body, r.p);
            }
        }
        return r;
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body: text parts go to r.p, parts with a filename to r.files. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                r.files.put(name, new Upload(head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"), data));
            } else {
                r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Old-style reverse geocode reply: one Placemark named after the requested coordinates. */
    private static String geocode(Req r) {
        String[] ll = (r.p.getOrDefault("latlng", "0,0") + ",0").split(",");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        String ns = (lat >= 0 ? "北纬" : "南纬") + (int) Math.abs(lat) + "度";
        String ew = (lng >= 0 ? "东经" : "西经") + (int) Math.abs(lng) + "度";
        String spot = String.format(Locale.ROOT, "%.4f %.4f", lat, lng);
        Object locality = Api.m("LocalityName", ew, "DependentLocality",
                Api.m("DependentLocalityName", "", "Thoroughfare", Api.m("ThoroughfareName", spot)));
        Object country = Api.m("CountryName", "中国", "AdministrativeArea",
                Api.m("AdministrativeAreaName", ns, "Locality", locality));
        return GSON.toJson(Api.m("Placemark", Collections.singletonList(
                Api.m("address", ns + ew + " " + spot, "AddressDetails", Api.m("Country", country)))));
    }

    /** Gears location reply: the position the request itself carries, if any. */
    private static String gears(String body) {
        JsonObject out = new JsonObject();
        try {
            JsonElement in = JsonParser.parseString(body);
            if (in.isJsonObject() && in.getAsJsonObject().has("location")) {
                out.add("location", in.getAsJsonObject().get("location"));
            }
        } catch (RuntimeException e) {
            // not JSON: nothing to locate
        }
        return out.toString();
    }
}
