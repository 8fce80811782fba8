/*
 * Stands in for the app's own HTTP server, which can't be had here. Written from the app's own calls
 * (account/BrisariaServerFacade, profile/, feed/, tabs/ExploreFragment and its viewer page, marketplace/, the SDK's
 * upload and logout clients): the same paths, parameters, status codes and JSON field names, with real state behind them.
 */
package app.brisaria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * HTTP side of the stand-in server: routes, bearer-token checks, form and multipart parsing, paging.
 * Start it with {@link #main} (port, optional data folder) or in-process with {@link #start(int)}.
 */
public final class StubServer {
    private static final Pattern BEARER = Pattern.compile("(?i)\\s*Bearer\\s+(\\S+)\\s*");

    private interface Handler { Res handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final Pattern path; final Handler handler;
        Route(String method, String regex, Handler handler) { this.method = method; this.path = Pattern.compile(regex); this.handler = handler; }
    }

    private static final class Res {
        final int code; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query;
        Matcher m;
        private byte[] body;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            this.query = form(ex.getRequestURI().getRawQuery());
        }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + port());
        }

        byte[] body() throws IOException {
            if (body == null) body = ex.getRequestBody().readAllBytes();
            return body;
        }

        JsonObject json() throws IOException {
            JsonElement e = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new Store.HttpError(400, "A JSON object is expected");
            return e.getAsJsonObject();
        }

        String contentType() {
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            return t == null ? "" : t;
        }

        String token() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            Matcher b = h == null ? null : BEARER.matcher(h);
            return b != null && b.matches() ? b.group(1) : null;
        }

        /** The caller, from its bearer token (any whitespace after "Bearer"); 401 without a valid one. */
        Store.User me() {
            String t = token();
            Store.User u = t == null ? null : store.userForToken(t);
            if (u == null) throw new Store.HttpError(401, "Missing or invalid access token");
            return u;
        }

        /** The caller, who must be the user named in the path. */
        Store.User self(String key) {
            Store.User u = me();
            store.user(key);
            if (!u.key.equals(key)) throw new Store.HttpError(403, "Only the user may do this");
            return u;
        }

        int intParam(String name, int fallback) {
            String v = query.get(name);
            try {
                return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Store.HttpError(400, name + " must be a number");
            }
        }
    }

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, Path dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = new Store(dataDir, Paths.get(System.getProperty("stubserver.seed", "stubs/server/data")));
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Arguments: port (0 = any free one; default 8080), then an optional data folder to keep the state in. */
    public static void main(String[] args) throws IOException {
        Path data = args.length > 1 ? Paths.get(args[1]) : null;
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, data);
        System.out.println("Stub server listening on " + s.baseUrl() + (data != null ? ", state in " + data.toAbsolutePath() : ", state in memory"));
    }

    public static StubServer start(int port) throws IOException { return start(port, null); }

    public static StubServer start(int port, Path dataDir) throws IOException { return new StubServer(port, dataDir); }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What GET /appconfig.json reports as old_app_enabled. */
    public void setOldAppEnabled(boolean enabled) { store.setOldAppEnabled(enabled); }

    private void on(String method, String regex, Handler h) { routes.add(new Route(method, regex, h)); }

    private void routes() {
        final String k = "([A-Za-z0-9_-]+)";
        on("GET", "/appconfig\\.json", r -> json(200, obj("old_app_enabled", store.oldAppEnabled())));
        on("GET", "/v3/auth/signup_requirements", r -> json(200, Store.REQUIREMENTS));
        on("POST", "/v3/login", r -> {
            JsonObject b = r.json();
            return json(200, obj("token", store.login(str(b, "email"), str(b, "password"))));
        });
        on("POST", "/v3/signup", r -> json(200, obj("token", store.signup(r.json()))));
        on("GET", "/v3/auth/(facebook|google|openstreetmap|arcgis)/mobile-login", r -> {
            String provider = r.m.group(1);
            String credential = provider.equals("facebook") ? r.query.get("facebook_access_token")
                    : provider.equals("google") ? r.query.get("google_id_token")
                    : provider.equals("arcgis") ? r.query.get("arcgis_auth")
                    : r.query.get("osm_access") == null ? null : r.query.get("osm_access") + "\n" + r.query.get("osm_access_secret");
            return json(200, obj("jwt", store.mobileLogin(provider, credential)));
        });

        on("GET", "/v3/me", r -> json(200, store.profile(r.me(), true, r.base())));
        on("PUT", "/v3/me", r -> {
            Store.User u = r.me();
            Part file = multipart(r.contentType(), r.body()).get("file");
            if (file == null || ImageIO.read(new ByteArrayInputStream(file.data)) == null)
                throw new Store.HttpError(400, "The file part must hold an image");
            store.setAvatar(u, file.data);
            return json(200, store.profile(u, true, r.base()));
        });
        on("POST", "/v3/me/email", r -> {
            Store.User u = r.me();
            store.setEmail(u, str(r.json(), "email"));
            return json(200, store.profile(u, true, r.base()));
        });
        on("POST", "/v3/me/logout", r -> {
            r.me();
            store.logout(r.token());
            return new Res(204, null, null);
        });
        on("GET", "/v3/me/organizations", r -> json(200, store.organizations(r.me(), r.base())));
        on("GET", "/v3/me/feed_read", r -> json(200, obj("feed_read_time", store.feedReadTime(r.me()))));
        on("PUT", "/v3/me/feed_read", r -> {
            Store.User u = r.me();
            store.markFeedRead(u);
            return json(200, obj("feed_read_time", store.feedReadTime(u)));
        });
        on("POST", "/v3/me/uploads", r -> {
            Store.User u = r.me();
            return json(200, store.openSession(u, str(r.json(), "type"), r.base()));
        });
        on("PUT", "/v3/me/uploads/" + k + "/closed", r -> {
            store.closeSession(r.me(), r.m.group(1));
            return new Res(204, null, null);
        });
        on("POST", "/uploads/" + k, r -> {
            Map<String, Part> parts = multipart(r.contentType(), r.body());
            Map<String, String> fields = new LinkedHashMap<>();
            parts.forEach((name, p) -> { if (p.fileName == null) fields.put(name, p.text()); });
            Part file = parts.get("file");
            store.storeUpload(r.m.group(1), fields, file == null ? null : file.data);
            return new Res(204, null, null);
        });

        on("GET", "/v3/users", r -> {
            JsonArray a = new JsonArray();
            store.profilesNamed(names(r.query.get("usernames")), r.base()).forEach(a::add);
            return json(200, a);
        });
        on("GET", "/v3/users/" + k, r -> {
            Store.User u = r.me();
            return json(200, store.profile(store.user(r.m.group(1)), u.key.equals(r.m.group(1)), r.base()));
        });
        on("GET", "/v3/users/" + k + "/upload_tokens", r -> json(200, obj("images_hash", r.self(r.m.group(1)).uploadHash)));
        on("GET", "/v3/users/" + k + "/settings", r -> json(200, store.settings(r.self(r.m.group(1)))));
        on("PATCH", "/v3/users/" + k + "/settings", r -> json(200, store.patchSettings(r.self(r.m.group(1)), r.json())));
        on("GET", "/v3/users/" + k + "/stats", r -> {
            r.me();
            return json(200, store.stats(store.user(r.m.group(1))));
        });
        on("GET", "/v3/users/" + k + "/profile_photo\\.png", r -> {
            Store.User u = store.user(r.m.group(1));
            byte[] avatar = u.hasAvatar ? store.blob("avatars/" + u.key) : null;
            return avatar != null ? image(avatar) : image(placeholder(u.key));
        });
        on("GET", "/v3/organizations/" + k + "/avatar\\.png", r -> {
            if (!store.organizationExists(r.m.group(1))) throw new Store.HttpError(404, "No such organization");
            return image(placeholder(r.m.group(1)));
        });
        on("GET", "/v3/users/" + k + "/feed_detailed", r -> paged(r, store.feed(r.self(r.m.group(1))), 10, a -> a));
        on("GET", "/v3/feed_detailed/" + k, r -> json(200, store.feedItem(r.me(), r.m.group(1))));
        on("GET", "/v3/sequences", r -> paged(r, store.sequences(names(r.query.get("usernames"))), 25, a -> {
            JsonObject fc = obj("type", "FeatureCollection");
            fc.add("features", a);
            return fc;
        }));
        on("GET", "/v3/images", r -> {
            String[] at = String.valueOf(r.query.get("closeto")).split(",");
            try {
                return json(200, store.imagesCloseTo(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Math.max(0, r.intParam("limit", 10))));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new Store.HttpError(400, "closeto must be lon,lat");
            }
        });
        on("GET", "/v3/images/" + k, r -> json(200, store.imageJson(r.m.group(1))));
        on("GET", "/v3/images/" + k + "/comments", r -> {
            r.me();
            return json(200, store.comments(r.m.group(1)));
        });
        on("POST", "/v3/images/" + k + "/comments", r -> {
            Store.User u = r.me();
            String text = r.contentType().contains("json") ? str(r.json(), "comment")
                    : form(new String(r.body(), StandardCharsets.UTF_8)).get("comment");
            return json(201, store.addComment(u, r.m.group(1), text));
        });
        on("GET", "/v3/marketplace_projects", r -> json(200, store.marketplace()));
        on("GET", "/" + k + "/thumb-([0-9]+)\\.jpg", r -> {
            Store.Image im = store.image(r.m.group(1));
            return image(thumbnail(store.blob("images/" + im.key), Integer.parseInt(r.m.group(2))));
        });
    }

    private void handle(HttpExchange ex) {
        Res res;
        try {
            res = dispatch(new Req(ex));
        } catch (Store.HttpError e) {
            res = json(e.code, obj("message", e.getMessage()));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            res = json(400, obj("message", "Malformed request: " + e.getMessage()));
        } catch (Exception e) {
            res = json(500, obj("message", e.toString()));
        }
        try {
            ex.getRequestBody().readAllBytes();
            res.headers.forEach((name, value) -> ex.getResponseHeaders().set(name, value));
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");   // the viewer page, a file:// page in the app, reads the answers
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            if (res.body == null) {
                ex.sendResponseHeaders(res.code, -1);
            } else {
                ex.sendResponseHeaders(res.code, res.body.length);
                ex.getResponseBody().write(res.body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Res dispatch(Req r) throws Exception {
        if (r.ex.getRequestMethod().equals("OPTIONS")) {   // the viewer page's preflight before a call with its bearer token
            Res res = new Res(204, null, null);
            res.headers.put("Access-Control-Allow-Headers", "Authorization");
            return res;
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (route.method.equals(r.ex.getRequestMethod())) {
                r.m = m;
                return route.handler.handle(r);
            }
        }
        throw new Store.HttpError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    /** One page (page=1,2,...; per_page) with a Link rel="next" header to the following page when there is one. */
    private static Res paged(Req r, List<JsonElement> all, int perPageDefault, Function<JsonArray, JsonElement> wrap) {
        int per = Math.max(1, Math.min(1000, r.intParam("per_page", perPageDefault))), page = Math.max(1, r.intParam("page", 1));
        int from = (int) Math.min(all.size(), (long) (page - 1) * per), to = Math.min(all.size(), from + per);
        JsonArray a = new JsonArray();
        all.subList(from, to).forEach(a::add);
        Res res = json(200, wrap.apply(a));
        if (to < all.size()) {
            Map<String, String> q = new LinkedHashMap<>(r.query);
            q.put("page", String.valueOf(page + 1));
            StringBuilder sb = new StringBuilder();
            q.forEach((name, value) -> sb.append(sb.length() == 0 ? "?" : "&").append(enc(name)).append('=').append(enc(value)));
            res.headers.put("Link", "<" + r.base() + r.path + sb + ">; rel=\"next\"");
        }
        return res;
    }

    // ---- small helpers

    private static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
        else if (value instanceof Number) o.addProperty(name, (Number) value);
        else o.addProperty(name, (String) value);
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Res json(int code, JsonElement body) {
        return new Res(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Res image(byte[] data) {
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return new Res(200, png ? "image/png" : "image/jpeg", data);
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Comma-separated names, lower-cased; null when absent (= everyone). */
    private static Set<String> names(String csv) {
        if (csv == null) return null;
        Set<String> out = new HashSet<>();
        for (String n : csv.split(",")) if (!n.trim().isEmpty()) out.add(n.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    private static final class Part {
        final String fileName; final byte[] data;
        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** multipart/form-data parts by name; a part with a filename is a file. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !b.find())
            throw new Store.HttpError(400, "multipart/form-data is expected");
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) throw new Store.HttpError(400, "Malformed multipart body");
        pos += delimiter.length - 2;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) throw new Store.HttpError(400, "Malformed multipart body");
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, Arrays.copyOfRange(body, headersEnd + 4, next)));
            pos = next + delimiter.length;
        }
        return parts;
    }

    /** A 5x5 mirrored pattern in a colour, both taken from the SHA-256 of the seed, as a 100x100 PNG. */
    static byte[] placeholder(String seed) throws IOException {
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, 100, 100);
        g.setColor(Color.getHSBColor((h[0] & 0xff) / 255f, 0.55f, 0.75f));
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if ((h[1 + y * 3 + x] & 1) == 0) continue;
                g.fillRect(10 + x * 16, 10 + y * 16, 16, 16);
                g.fillRect(10 + (4 - x) * 16, 10 + y * 16, 16, 16);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The image scaled down to the given width as JPEG; the stored bytes when they are no image or not wider. */
    static byte[] thumbnail(byte[] data, int width) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null || width <= 0 || src.getWidth() <= width) return data;
            int height = Math.max(1, src.getHeight() * width / src.getWidth());
            BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return data;
        }
    }
}
