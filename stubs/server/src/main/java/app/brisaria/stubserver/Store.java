/*
 * Keeps all of the server's state in one Data object, which is read and changed only under the
 * instance lock, and computes each answer from it. With a data folder, every change rewrites
 * state.json by writing a temporary file and atomically moving it into place, and blobs are cached
 * in memory and written under blobs/. Accounts get random tokens that later calls resolve to
 * users. An upload session is opened, filled through storeUpload, and then closed; closing turns
 * its files into a sequence ordered by capture time, which makes those images public and adds a
 * feed event.
 */
package app.brisaria.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's state: users (salted PBKDF2 password hashes, linked sign-in tokens, settings),
 * session tokens, upload sessions, images, sequences, comments and feed events. Every answer is computed
 * from it. With a data folder it is saved there as state.json (uploaded files and avatars under blobs/).
 */
final class Store {
    static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    /** Format of every created_at / captured_at string, in UTC (also what the app's comment dates parse). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Signup rules; the app checks them the same way: lengths inclusive, expressions found case-insensitively, the first must_match ones required. */
    static final JsonObject REQUIREMENTS = JsonParser.parseString("{"
            + "\"username\":{\"must_match\":1,\"minimum_length\":3,\"maximum_length\":20,\"validations\":["
            + "{\"expression\":\"^[a-z0-9]*$\",\"failure_message\":\"can only contain letters and digits\"}]},"
            + "\"password\":{\"must_match\":2,\"minimum_length\":8,\"maximum_length\":64,\"validations\":["
            + "{\"expression\":\"[a-z]\",\"failure_message\":\"doesn't contain a letter\"},"
            + "{\"expression\":\"[0-9]\",\"failure_message\":\"doesn't contain a digit\"},"
            + "{\"expression\":\"[^a-z0-9]\",\"failure_message\":\"doesn't contain a symbol\"}]}}").getAsJsonObject();

    static final String DEFAULT_SETTINGS = "{\"user_segment\":{\"interest\":-1},\"notifications\":{\"email\":1,\"push\":1},"
            + "\"profile\":{\"about\":\"\",\"background_color\":\"\",\"start_image\":\"\"},\"services\":{\"magp\":false},"
            + "\"viewer\":{\"enable_higher_res_pano\":false,\"disable_lines_on_map\":false,\"disable_automatic_zooming\":false}}";

    static final String BUCKET = "uploads", ACL = "private";
    private static final int ITERATIONS = 20000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    static final class User {
        String key, username, email, salt, hash, uploadHash;
        long createdAt, feedReadTime;
        boolean hasAvatar;
        Map<String, String> logins = new HashMap<>();   // provider (path segment of mobile-login) -> credential
        JsonObject settings;
    }

    static final class Session {
        String key, userKey, type, status, keyPrefix, policy, signature, amzDate;
        long createdAt;
        Map<String, String> files = new LinkedHashMap<>();   // file name -> image key
    }

    static final class Image {
        String key, userKey, sessionKey, sequenceKey, fileName;
        double lat, lon, heading;
        long capturedAt;
    }

    static final class Sequence {
        String key, userKey;
        long createdAt;
        List<String> imageKeys = new ArrayList<>();
    }

    static final class Comment {
        String key, imageKey, userKey, text;
        long createdAt;
    }

    static final class Event {
        String key, userKey, type, objectKey;   // type "upload" (object: sequence) or "comment" (object: comment)
        long time;
    }

    static final class Data {
        String secret;
        boolean oldAppEnabled = true;
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, String> tokens = new HashMap<>();   // token -> user key
        Map<String, Session> sessions = new LinkedHashMap<>();
        Map<String, Image> images = new LinkedHashMap<>();
        Map<String, Sequence> sequences = new LinkedHashMap<>();
        List<Comment> comments = new ArrayList<>();
        List<Event> events = new ArrayList<>();
    }

    private final Path dataDir;
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final JsonArray marketplace, organizations;
    private Data d = new Data();

    Store(Path dataDir, Path seedDir) throws IOException {
        this.dataDir = dataDir;
        if (dataDir != null) {
            Files.createDirectories(dataDir.resolve("blobs"));
            Path state = dataDir.resolve("state.json");
            if (Files.exists(state)) d = GSON.fromJson(Files.readString(state), Data.class);
        }
        if (d.secret == null) d.secret = token();
        marketplace = seed("marketplace_projects.json", seedDir);   // project types are served as listed; the app refuses the ones it doesn't know
        organizations = seed("organizations.json", seedDir);
    }

    private JsonArray seed(String name, Path seedDir) throws IOException {
        for (Path dir : new Path[]{dataDir, seedDir}) {
            if (dir != null && Files.exists(dir.resolve(name)))
                return JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonArray();
        }
        return new JsonArray();
    }

    private void save() {
        if (dataDir == null) return;
        try {
            Path tmp = dataDir.resolve("state.json.tmp");
            Files.writeString(tmp, GSON.toJson(d));
            Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save state", e);
        }
    }

    private void putBlob(String name, byte[] data) {
        blobs.put(name, data);
        if (dataDir == null) return;
        try {
            Path f = dataDir.resolve("blobs").resolve(name);
            Files.createDirectories(f.getParent());
            Files.write(f, data);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + name, e);
        }
    }

    synchronized byte[] blob(String name) throws IOException {
        byte[] b = blobs.get(name);
        if (b == null && dataDir != null && Files.exists(dataDir.resolve("blobs").resolve(name)))
            blobs.put(name, b = Files.readAllBytes(dataDir.resolve("blobs").resolve(name)));
        return b;
    }

    // ---- ids, dates, passwords, signatures

    static String id() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 22; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    private static String token() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String date(long ms) { return format(DATE_FORMAT, ms); }

    private static String format(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(d.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts and tokens

    /** The message of the first rule the value breaks, else null. */
    static String violation(String label, String value, JsonObject rule) {
        int min = rule.get("minimum_length").getAsInt(), max = rule.get("maximum_length").getAsInt();
        if (value == null || value.length() < min) return label + " must be at least " + min + " characters long";
        if (value.length() > max) return label + " must be at most " + max + " characters long";
        JsonArray checks = rule.getAsJsonArray("validations");
        for (int i = 0; i < checks.size() && i < rule.get("must_match").getAsInt(); i++) {
            JsonObject c = checks.get(i).getAsJsonObject();
            if (!Pattern.compile(c.get("expression").getAsString(), Pattern.CASE_INSENSITIVE).matcher(value).find())
                return label + " " + c.get("failure_message").getAsString();
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new HttpError(400, message);
    }

    synchronized String signup(JsonObject b) {
        String username = str(b, "username"), email = str(b, "email"), password = b.has("password") && !b.get("password").isJsonNull() ? b.get("password").getAsString() : null;
        Map<String, String> logins = new HashMap<>();
        if (str(b, "facebook_access_token") != null) logins.put("facebook", str(b, "facebook_access_token"));
        if (str(b, "google_id_token") != null) logins.put("google", str(b, "google_id_token"));
        if (str(b, "osm_access") != null) logins.put("openstreetmap", str(b, "osm_access") + "\n" + str(b, "osm_access_secret"));
        if (str(b, "arcgis_auth") != null) logins.put("arcgis", str(b, "arcgis_auth"));
        String broken = violation("Username", username, REQUIREMENTS.getAsJsonObject("username"));
        require(broken == null, broken);
        require(password != null || !logins.isEmpty(), "A password or a sign-in token is required");
        if (password != null) {
            broken = violation("Password", password, REQUIREMENTS.getAsJsonObject("password"));
            require(broken == null, broken);
            require(email != null, "An email is required");
        }
        require(email == null || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Invalid email address");
        for (User o : d.users.values()) {
            require(!o.username.equalsIgnoreCase(username), "Username " + username + " is taken");
            require(email == null || !email.equalsIgnoreCase(o.email), "An account with this email exists");
            for (Map.Entry<String, String> l : logins.entrySet())
                require(!l.getValue().equals(o.logins.get(l.getKey())), "This " + l.getKey() + " account is linked to another user");
        }
        User u = new User();
        u.key = id();
        u.username = username;
        u.email = email;
        u.logins = logins;
        u.createdAt = System.currentTimeMillis();
        u.uploadHash = token();
        u.settings = JsonParser.parseString(DEFAULT_SETTINGS).getAsJsonObject();
        if (password != null) {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            u.salt = Base64.getEncoder().encodeToString(salt);
            u.hash = Base64.getEncoder().encodeToString(pbkdf2(password, salt));
        }
        d.users.put(u.key, u);
        return issue(u);
    }

    /** The email field may also carry the username. */
    synchronized String login(String email, String password) {
        for (User u : d.users.values()) {
            if ((email != null && (email.trim().equalsIgnoreCase(u.email) || email.trim().equalsIgnoreCase(u.username)))
                    && u.hash != null && password != null
                    && MessageDigest.isEqual(Base64.getDecoder().decode(u.hash), pbkdf2(password, Base64.getDecoder().decode(u.salt))))
                return issue(u);
        }
        throw new HttpError(401, "Wrong email or password");
    }

    synchronized String mobileLogin(String provider, String credential) {
        if (credential != null && !credential.isEmpty()) {
            for (User u : d.users.values()) if (credential.equals(u.logins.get(provider))) return issue(u);
        }
        throw new HttpError(401, "No account is linked to this " + provider + " sign-in");
    }

    private String issue(User u) {
        String t = token();
        d.tokens.put(t, u.key);
        save();
        return t;
    }

    synchronized User userForToken(String token) {
        String key = d.tokens.get(token);
        return key == null ? null : d.users.get(key);
    }

    synchronized void logout(String token) {
        d.tokens.remove(token);
        save();
    }

    synchronized User user(String key) {
        User u = d.users.get(key);
        if (u == null) throw new HttpError(404, "No such user");
        return u;
    }

    synchronized void setEmail(User u, String email) {
        require(email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Invalid email address");
        for (User o : d.users.values()) require(o == u || !email.equalsIgnoreCase(o.email), "An account with this email exists");
        u.email = email;
        save();
    }

    synchronized void setAvatar(User u, byte[] image) {
        putBlob("avatars/" + u.key, image);
        u.hasAvatar = true;
        save();
    }

    synchronized JsonObject settings(User u) { return u.settings.deepCopy(); }

    synchronized JsonObject patchSettings(User u, JsonObject patch) {
        JsonObject merged = u.settings.deepCopy();
        merge(merged, patch);
        JsonElement interest = merged.getAsJsonObject("user_segment").get("interest");
        require(interest != null && interest.isJsonPrimitive() && interest.getAsJsonPrimitive().isNumber()
                && interest.getAsDouble() == interest.getAsInt() && interest.getAsInt() >= -2 && interest.getAsInt() <= 4,
                "user_segment.interest must be an integer from -2 to 4");
        u.settings = merged;
        save();
        return merged.deepCopy();
    }

    private static void merge(JsonObject into, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue());
        }
    }

    synchronized long feedReadTime(User u) { return u.feedReadTime; }

    synchronized void markFeedRead(User u) {
        u.feedReadTime = System.currentTimeMillis();
        save();
    }

    synchronized boolean oldAppEnabled() { return d.oldAppEnabled; }

    synchronized void setOldAppEnabled(boolean on) {
        d.oldAppEnabled = on;
        save();
    }

    // ---- answers about users

    private List<Sequence> sequencesOf(User u) {
        return d.sequences.values().stream().filter(s -> s.userKey.equals(u.key)).collect(Collectors.toList());
    }

    private double distance(Sequence s) {
        double m = 0;
        for (int i = 1; i < s.imageKeys.size(); i++) {
            Image a = d.images.get(s.imageKeys.get(i - 1)), b = d.images.get(s.imageKeys.get(i));
            double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            m += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return m;
    }

    /** Profile as /me, /users/{key} and /users?usernames= answer it; the email only to its owner. */
    synchronized JsonObject profile(User u, boolean self, String base) {
        JsonObject p = new JsonObject();
        p.addProperty("key", u.key);
        p.addProperty("username", u.username);
        if (self) p.addProperty("email", u.email);
        p.addProperty("about", u.settings.getAsJsonObject("profile").get("about").getAsString());
        p.addProperty("avatar", base + "/v3/users/" + u.key + "/profile_photo.png");
        p.addProperty("created_at", date(u.createdAt));
        List<Sequence> seqs = sequencesOf(u);
        int images = 0, connections = 0;
        double meters = 0;
        TreeMap<Long, Integer> perDay = new TreeMap<>();
        for (Sequence s : seqs) {
            images += s.imageKeys.size();
            connections += Math.max(0, s.imageKeys.size() - 1);
            meters += distance(s);
            for (String k : s.imageKeys) perDay.merge(d.images.get(k).capturedAt / 86400000L * 86400000L, 1, Integer::sum);
        }
        p.addProperty("images_all", images);
        p.addProperty("connections_all", connections);
        p.addProperty("distance_all", (int) Math.round(meters));
        p.addProperty("sequenceCount", seqs.size());
        JsonArray histogram = new JsonArray();
        perDay.forEach((day, count) -> {
            JsonObject h = new JsonObject();
            h.addProperty("day", day);
            h.addProperty("count", count);
            histogram.add(h);
        });
        p.add("histogram", histogram);
        return p;
    }

    synchronized List<JsonObject> profilesNamed(Set<String> lowerNames, String base) {
        return d.users.values().stream().filter(u -> lowerNames.contains(u.username.toLowerCase(Locale.ROOT)))
                .map(u -> profile(u, false, base)).collect(Collectors.toList());
    }

    /** An organization counts the user among its members by username or by the domain of the user's email. */
    synchronized JsonArray organizations(User u, String base) {
        JsonArray out = new JsonArray();
        String domain = u.email == null ? "" : u.email.substring(u.email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        for (JsonElement e : organizations) {
            JsonObject o = e.getAsJsonObject();
            boolean member = false;
            for (JsonElement m : o.has("members") ? o.getAsJsonArray("members") : new JsonArray()) member |= m.getAsString().equalsIgnoreCase(u.username);
            for (JsonElement m : o.has("email_domains") ? o.getAsJsonArray("email_domains") : new JsonArray()) member |= m.getAsString().equalsIgnoreCase(domain);
            if (!member) continue;
            String key = o.get("key").getAsString();
            JsonObject r = new JsonObject();
            r.addProperty("key", key);
            r.addProperty("nice_name", o.get("nice_name").getAsString());
            r.addProperty("avatar", base + "/v3/organizations/" + key + "/avatar.png");
            r.addProperty("public_repository", o.get("public_repository").getAsBoolean());
            r.addProperty("private_repository", o.get("private_repository").getAsBoolean());
            out.add(r);
        }
        return out;
    }

    synchronized boolean organizationExists(String key) {
        for (JsonElement e : organizations) if (e.getAsJsonObject().get("key").getAsString().equals(key)) return true;
        return false;
    }

    synchronized JsonObject stats(User u) {
        List<Sequence> seqs = sequencesOf(u);
        int images = seqs.stream().mapToInt(s -> s.imageKeys.size()).sum();
        int pending = d.sessions.values().stream().filter(s -> s.userKey.equals(u.key) && s.status.equals("open")).mapToInt(s -> s.files.size()).sum();
        JsonObject st = new JsonObject(), blurs = new JsonObject(), edits = new JsonObject(), img = new JsonObject(), sq = new JsonObject();
        blurs.addProperty("count_pending", 0);   // nothing here creates blur or edit requests
        blurs.addProperty("count_total", 0);
        for (String f : new String[]{"pending", "approved", "rejected", "total"}) edits.addProperty(f, 0);
        img.addProperty("pending_sd", pending);   // uploaded into a session that is not closed yet
        img.addProperty("pending_hd", 0);
        img.addProperty("total", images);
        img.addProperty("total_count", images);
        sq.addProperty("total_distance", (int) Math.round(seqs.stream().mapToDouble(this::distance).sum()));
        sq.addProperty("total_count", seqs.size());
        st.add("blurs", blurs);
        st.add("edits", edits);
        st.add("images", img);
        st.add("sequences", sq);
        return st;
    }

    // ---- uploads

    synchronized JsonObject openSession(User u, String type, String base) {
        require("images/sequence".equals(type), "Unsupported upload type: " + type);
        Session s = new Session();
        s.key = id();
        s.userKey = u.key;
        s.type = type;
        s.status = "open";
        s.createdAt = System.currentTimeMillis();
        s.keyPrefix = u.key + "/" + s.key + "/";
        s.amzDate = format("yyyyMMdd'T'HHmmss'Z'", s.createdAt);
        s.policy = Base64.getEncoder().encodeToString(("{\"expiration\":\"" + date(s.createdAt + 7 * 86400000L) + "\",\"conditions\":[{\"bucket\":\""
                + BUCKET + "\"},{\"acl\":\"" + ACL + "\"},[\"starts-with\",\"$key\",\"" + s.keyPrefix + "\"]]}").getBytes(StandardCharsets.UTF_8));
        s.signature = sign(s.policy);
        d.sessions.put(s.key, s);
        save();
        JsonObject j = new JsonObject(), f = new JsonObject();
        j.addProperty("created_at", date(s.createdAt));
        j.addProperty("signed_at", date(s.createdAt));
        j.addProperty("key", s.key);
        j.addProperty("key_prefix", s.keyPrefix);
        j.addProperty("type", s.type);
        j.addProperty("status", s.status);
        j.addProperty("url", base + "/uploads/" + s.key);
        f.addProperty("acl", ACL);
        f.addProperty("bucket", BUCKET);
        f.addProperty("Policy", s.policy);
        // S3 browser uploads use the algorithm name AWS4-HMAC-SHA256, and their signature is made
        // with a key derived from the date, region and service. Here the name is HMAC-SHA256, and
        // the signature is a plain hex HMAC of the Base64 policy under d.secret. The credential
        // below is also only the user key and the date, with no region, service or aws4_request
        // parts.
        f.addProperty("X-Amz-Algorithm", "HMAC-SHA256");
        f.addProperty("X-Amz-Credential", u.key + "/" + s.amzDate.substring(0, 8));
        f.addProperty("X-Amz-Date", s.amzDate);
        f.addProperty("X-Amz-Signature", s.signature);
        for (String m : new String[]{"Latitude", "Longitude", "Captured-At", "Compass-Angle"}) f.addProperty("X-Amz-Meta-" + m, "");
        j.add("fields", f);
        return j;
    }

    /** One file of a form upload; fields: key, acl, bucket, Policy, X-Amz-Signature, X-Amz-Meta-*; file bytes. */
    synchronized void storeUpload(String sessionKey, Map<String, String> fields, byte[] file) {
        Session s = d.sessions.get(sessionKey);
        if (s == null) throw new HttpError(404, "No such upload session");
        // S3 rejects a form post once the policy's expiration has passed and checks each policy
        // condition itself. This stub never reads the expiration written in openSession. It only
        // compares the policy and signature with the stored ones and the bucket and acl with fixed
        // values, and it checks the key prefix separately below.
        if (!s.policy.equals(fields.get("Policy")) || !sign(s.policy).equals(fields.get("X-Amz-Signature"))
                || !BUCKET.equals(fields.get("bucket")) || !ACL.equals(fields.get("acl")))
            throw new HttpError(403, "The request signature does not match the upload policy");
        if (!s.status.equals("open")) throw new HttpError(409, "The upload session is closed");
        String key = fields.get("key");
        require(key != null && key.startsWith(s.keyPrefix) && key.length() > s.keyPrefix.length(), "key must start with the session's key_prefix");
        require(file != null && file.length > 0, "The file part is missing or empty");
        Image im = new Image();
        try {
            im.lat = Double.parseDouble(fields.get("X-Amz-Meta-Latitude"));
            im.lon = Double.parseDouble(fields.get("X-Amz-Meta-Longitude"));
            im.heading = Double.parseDouble(fields.get("X-Amz-Meta-Compass-Angle"));
            im.capturedAt = Long.parseLong(fields.get("X-Amz-Meta-Captured-At"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new HttpError(400, "X-Amz-Meta-Latitude, -Longitude, -Compass-Angle and -Captured-At must be numbers");
        }
        require(Math.abs(im.lat) <= 90 && Math.abs(im.lon) <= 180, "Coordinates out of range");
        im.fileName = key.substring(s.keyPrefix.length());
        im.key = s.files.computeIfAbsent(im.fileName, n -> id());   // the same file sent again replaces the first copy
        im.userKey = s.userKey;
        im.sessionKey = s.key;
        d.images.put(im.key, im);
        putBlob("images/" + im.key, file);
        save();
    }

    synchronized void closeSession(User u, String sessionKey) {
        Session s = d.sessions.get(sessionKey);
        if (s == null || !s.userKey.equals(u.key)) throw new HttpError(404, "No such upload session");
        if (s.status.equals("closed")) return;
        s.status = "closed";
        if (!s.files.isEmpty()) {
            Sequence q = new Sequence();
            q.key = id();
            q.userKey = u.key;
            q.createdAt = System.currentTimeMillis();
            q.imageKeys = s.files.values().stream().map(d.images::get).sorted(Comparator.comparingLong((Image i) -> i.capturedAt))
                    .map(i -> i.key).collect(Collectors.toList());
            for (String k : q.imageKeys) d.images.get(k).sequenceKey = q.key;
            d.sequences.put(q.key, q);
            event(u.key, "upload", q.key, q.createdAt);
        }
        save();
    }

    /** Images become public once their session is closed. */
    synchronized Image image(String key) {
        Image im = d.images.get(key);
        if (im == null || im.sequenceKey == null) throw new HttpError(404, "No such image");
        return im;
    }

    /** An image as the viewer page (assets/www/browse.html) reads it: key, position, compass angle (ca), owner. */
    synchronized JsonObject imageJson(String key) {
        Image im = image(key);
        JsonObject j = new JsonObject();
        j.addProperty("key", im.key);
        j.addProperty("lat", im.lat);
        j.addProperty("lon", im.lon);
        j.addProperty("ca", im.heading);
        j.addProperty("username", d.users.get(im.userKey).username);
        j.addProperty("user_key", im.userKey);
        return j;
    }

    /** Up to limit public images, the nearest to lon,lat first (on a plane scaled by the latitude). */
    synchronized JsonArray imagesCloseTo(double lon, double lat, int limit) {
        JsonArray out = new JsonArray();
        d.images.values().stream().filter(im -> im.sequenceKey != null)
                .sorted(Comparator.comparingDouble((Image im) -> Math.pow(im.lat - lat, 2)
                        + Math.pow(Math.IEEEremainder(im.lon - lon, 360) * Math.cos(Math.toRadians(lat)), 2)))
                .limit(limit).forEach(im -> out.add(imageJson(im.key)));
        return out;
    }

    /** Sequences of the named users (all users when names is null), newest capture first, as GeoJSON features. */
    synchronized List<JsonElement> sequences(Set<String> lowerNames) {
        List<JsonElement> out = new ArrayList<>();
        d.sequences.values().stream()
                .filter(s -> lowerNames == null || lowerNames.contains(d.users.get(s.userKey).username.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparingLong((Sequence s) -> d.images.get(s.imageKeys.get(0)).capturedAt).reversed())
                .forEach(s -> {
                    JsonObject f = new JsonObject(), geometry = new JsonObject(), p = new JsonObject(), cp = new JsonObject();
                    JsonArray coordinates = new JsonArray(), keys = new JsonArray(), cas = new JsonArray();
                    for (String k : s.imageKeys) {
                        Image im = d.images.get(k);
                        JsonArray c = new JsonArray();
                        c.add(im.lon);
                        c.add(im.lat);
                        coordinates.add(c);
                        keys.add(k);
                        cas.add(im.heading);
                    }
                    f.addProperty("type", "Feature");
                    geometry.addProperty("type", "LineString");
                    geometry.add("coordinates", coordinates);
                    f.add("geometry", geometry);
                    User u = d.users.get(s.userKey);
                    p.addProperty("key", s.key);
                    p.addProperty("captured_at", date(d.images.get(s.imageKeys.get(0)).capturedAt));
                    p.addProperty("created_at", date(s.createdAt));
                    p.addProperty("starred", false);
                    p.addProperty("user", u.username);
                    p.addProperty("user_key", u.key);
                    p.addProperty("views", 0);
                    cp.add("image_keys", keys);
                    cp.add("cas", cas);
                    p.add("coordinateProperties", cp);
                    f.add("properties", p);
                    out.add(f);
                });
        return out;
    }

    // ---- comments and feed

    private JsonObject commentJson(Comment c) {
        User u = d.users.get(c.userKey);
        JsonObject j = new JsonObject();
        j.addProperty("key", c.key);
        j.addProperty("image_key", c.imageKey);
        j.addProperty("comment", c.text);
        j.addProperty("username", u.username);
        j.addProperty("user_key", u.key);
        j.addProperty("created_at", date(c.createdAt));
        return j;
    }

    synchronized JsonArray comments(String imageKey) {
        image(imageKey);
        JsonArray out = new JsonArray();
        d.comments.stream().filter(c -> c.imageKey.equals(imageKey)).sorted(Comparator.comparingLong((Comment c) -> c.createdAt))
                .forEach(c -> out.add(commentJson(c)));
        return out;
    }

    synchronized JsonObject addComment(User u, String imageKey, String text) {
        Image im = image(imageKey);
        require(text != null && !text.trim().isEmpty(), "The comment is empty");
        Comment c = new Comment();
        c.key = id();
        c.imageKey = imageKey;
        c.userKey = u.key;
        c.text = text;
        c.createdAt = System.currentTimeMillis();
        d.comments.add(c);
        event(im.userKey, "comment", c.key, c.createdAt);
        save();
        return commentJson(c);
    }

    private void event(String userKey, String type, String objectKey, long time) {
        Event e = new Event();
        e.key = id();
        e.userKey = userKey;
        e.type = type;
        e.objectKey = objectKey;
        e.time = time;
        d.events.add(e);
    }

    /** Feed of the user, newest first: the user's closed uploads and the comments on the user's images. */
    synchronized List<JsonElement> feed(User u) {
        return d.events.stream().filter(e -> e.userKey.equals(u.key)).sorted(Comparator.comparingLong((Event e) -> e.time).reversed())
                .map(this::feedItem).collect(Collectors.toList());
    }

    synchronized JsonObject feedItem(User u, String key) {
        for (Event e : d.events) if (e.key.equals(key) && e.userKey.equals(u.key)) return feedItem(e);
        throw new HttpError(404, "No such feed item");
    }

    private static JsonObject section(String header, String subheader) {
        JsonObject s = new JsonObject();
        s.addProperty("header", header);
        s.addProperty("subheader", subheader);
        return s;
    }

    private static JsonObject line(String description, JsonElement value) {
        JsonObject l = new JsonObject();
        l.addProperty("description", description);
        l.add("value", value);
        return l;
    }

    private JsonObject feedItem(Event e) {
        JsonObject item = new JsonObject(), l1 = new JsonObject(), c1 = new JsonObject(), l2 = new JsonObject(), c2 = new JsonObject();
        JsonArray sections = new JsonArray();
        int type;
        String imageKey, actor, description, header;
        long started;
        if (e.type.equals("upload")) {
            Sequence s = d.sequences.get(e.objectKey);
            type = 1;
            imageKey = s.imageKeys.get(0);
            actor = s.userKey;
            started = d.images.get(imageKey).capturedAt;
            int n = s.imageKeys.size();
            description = "You uploaded " + n + (n == 1 ? " image" : " images");
            header = "Sequence uploaded";
            c2.addProperty("object_type", "sequence");
            JsonObject info = section("Sequence", date(started)), lines = new JsonObject(), images = new JsonObject();
            JsonArray ls = new JsonArray(), keys = new JsonArray();
            ls.add(line("Images", GSON.toJsonTree(n)));
            ls.add(line("Distance (m)", GSON.toJsonTree(Math.round(distance(s)))));
            ls.add(line("Captured", GSON.toJsonTree(date(started))));
            lines.add("lines", ls);
            info.add("info_text", lines);
            s.imageKeys.stream().limit(4).forEach(keys::add);
            images.addProperty("more", n > 4 ? "+" + (n - 4) : "");
            images.add("image_keys", keys);
            info.add("info_images", images);
            sections.add(info);
        } else {
            Comment c = d.comments.stream().filter(x -> x.key.equals(e.objectKey)).findFirst().get();
            type = 2;
            imageKey = c.imageKey;
            actor = c.userKey;
            started = c.createdAt;
            String name = d.users.get(c.userKey).username;
            description = name + " commented on your image";
            header = name + " commented";
            c2.addProperty("object_type", "comment");
            JsonObject s = section(name, date(c.createdAt)), text = new JsonObject(), img = new JsonObject();
            JsonArray ls = new JsonArray();
            ls.add(c.text);
            text.add("lines", ls);
            s.add("text", text);
            img.addProperty("image_key", c.imageKey);
            s.add("image", img);
            sections.add(s);
        }
        item.addProperty("key", e.key);
        item.addProperty("notification_id", e.key);
        item.addProperty("updated_at", e.time);
        item.addProperty("started_at", started);
        item.addProperty("closed_at", e.time);
        c1.addProperty("preview_image_key", imageKey);
        c1.addProperty("timestamp", e.time);
        c1.addProperty("description", description);
        c1.addProperty("avatar_user_key", actor);
        l1.addProperty("feed_item_type", type);
        l1.add("card", c1);
        c2.addProperty("object_key", e.objectKey);
        c2.addProperty("image_key", imageKey);
        c2.addProperty("header", header);
        c2.add("sections", sections);
        l2.addProperty("feed_item_type", type);
        l2.add("card", c2);
        item.add("level1", l1);
        item.add("level2", l2);
        return item;
    }

    synchronized JsonObject marketplace() {
        JsonObject o = new JsonObject();
        o.add("marketplace_projects", marketplace.deepCopy());
        return o;
    }
}
