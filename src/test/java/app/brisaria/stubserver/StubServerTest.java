package app.brisaria.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server rules the app relies on: signup requirements enforced, bearer tokens checked, logout ends a token, uploads become sequences. */
public class StubServerTest {
    private StubServer server;

    @Before
    public void start() throws IOException { server = StubServer.start(0); }

    @After
    public void stop() { server.stop(); }

    private String[] call(String method, String path, String auth, String type, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return new String[]{String.valueOf(code), out.toString(StandardCharsets.UTF_8)};
    }

    private static JsonObject json(String[] r) { return JsonParser.parseString(r[1]).getAsJsonObject(); }

    @Test
    public void signupFollowsItsPublishedRules() throws IOException {
        JsonObject rules = json(call("GET", "/v3/auth/signup_requirements?client_id=t", null, null, null));
        assertEquals(8, rules.getAsJsonObject("password").get("minimum_length").getAsInt());
        String[] r = call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"ann\",\"email\":\"ann@example.org\",\"password\":\"short1\"}");
        assertEquals("400", r[0]);
        assertTrue(json(r).get("message").getAsString().startsWith("Password"));
        r = call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"an n\",\"email\":\"ann@example.org\",\"password\":\"longer123\"}");
        assertEquals("400", r[0]);
        r = call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"ann\",\"email\":\"ann@example.org\",\"password\":\"longer123\"}");
        assertEquals("200", r[0]);
        assertEquals("400", call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"ANN\",\"email\":\"b@example.org\",\"password\":\"longer123\"}")[0]);
        assertEquals("401", call("POST", "/v3/login?client_id=t", null, "application/json", "{\"email\":\"ann@example.org\",\"password\":\"longer124\"}")[0]);
    }

    @Test
    public void tokensAreCheckedAndLogoutEndsThem() throws IOException {
        call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"bob\",\"email\":\"bo@example.org\",\"password\":\"longer123\"}");
        String token = json(call("POST", "/v3/login?client_id=t", null, "application/json", "{\"email\":\"bo@example.org\",\"password\":\"longer123\"}")).get("token").getAsString();
        assertEquals("401", call("GET", "/v3/me?client_id=t", null, null, null)[0]);
        JsonObject me = json(call("GET", "/v3/me?client_id=t", "Bearer  " + token, null, null));
        assertEquals("bob", me.get("username").getAsString());
        JsonObject settings = json(call("GET", "/v3/users/" + me.get("key").getAsString() + "/settings?client_id=t", "Bearer " + token, null, null));
        assertEquals(-1, settings.getAsJsonObject("user_segment").get("interest").getAsInt());
        assertEquals("204", call("POST", "/v3/me/logout?client_id=t", "Bearer  " + token, "application/json", "{\"client_id\":\"t\"}")[0]);
        assertEquals("401", call("GET", "/v3/me?client_id=t", "Bearer " + token, null, null)[0]);
    }

    @Test
    public void closedUploadBecomesASequence() throws IOException {
        String token = json(call("POST", "/v3/signup?client_id=t", null, "application/json", "{\"username\":\"cyd\",\"email\":\"cy@example.org\",\"password\":\"longer123\"}")).get("token").getAsString();
        JsonObject session = json(call("POST", "/v3/me/uploads?client_id=t", "Bearer  " + token, "application/json", "{\"type\":\"images/sequence\"}"));
        JsonObject f = session.getAsJsonObject("fields");
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"key", session.get("key_prefix").getAsString() + "a.jpg"}, {"acl", f.get("acl").getAsString()}, {"bucket", f.get("bucket").getAsString()},
                {"Policy", f.get("Policy").getAsString()}, {"X-Amz-Signature", f.get("X-Amz-Signature").getAsString()}, {"X-Amz-Meta-Latitude", "59.9"},
                {"X-Amz-Meta-Longitude", "10.7"}, {"X-Amz-Meta-Compass-Angle", "45.0"}, {"X-Amz-Meta-Captured-At", "1700000000000"}};
        for (String[] kv : fields) body.append("--b\r\nContent-Disposition: form-data; name=\"").append(kv[0]).append("\"\r\n\r\n").append(kv[1]).append("\r\n");
        body.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\nContent-Type: image/jpg\r\n\r\nJPEGDATA\r\n--b--\r\n");
        String url = session.get("url").getAsString().substring(server.baseUrl().length());
        assertEquals("403", call("POST", url, null, "multipart/form-data; boundary=b", body.toString().replace(f.get("X-Amz-Signature").getAsString(), "0"))[0]);
        assertEquals("204", call("POST", url, null, "multipart/form-data; boundary=b", body.toString())[0]);
        assertEquals("204", call("PUT", "/v3/me/uploads/" + session.get("key").getAsString() + "/closed?client_id=t", "Bearer  " + token, null, null)[0]);
        String[] seqs = call("GET", "/v3/sequences?usernames=cyd&per_page=25&client_id=t", null, null, null);
        assertEquals(1, json(seqs).getAsJsonArray("features").size());
        assertTrue(seqs[1].contains("\"captured_at\":\"2023-11-14T22:13:20.000Z\""));
    }
}
