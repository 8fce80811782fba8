package com.brisaria.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.user.MAPUser;

import app.brisaria.testsupport.TestServer;

import com.google.gson.JsonParser;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowLooper;

/**
 * Writes sequence folders the way capture does: the SDK's own MAPSequence copies each image in
 * under its capture time and logs its location into the folder's GPX track.
 */
public final class TestSequences {

    public static final double LAT = 55.6050, LON = 13.0038;

    private TestSequences() {
    }

    /** A small real JPEG; with a position, its EXIF carries it as GPS latitude/longitude. */
    public static void writeJpeg(File file, Double lat, Double lon) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(60, 120, 200));
        g.fillRect(0, 0, 64, 30);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        try (OutputStream out = new FileOutputStream(file)) {
            if (lat == null) {
                out.write(jpeg.toByteArray());
            } else {
                TiffOutputSet exif = new TiffOutputSet();
                exif.setGPSInDegrees(lon, lat);
                new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
            }
        }
    }

    /**
     * A sequence of count images taken 2 s apart from start, about 11 m apart northwards, in
     * deviceDir/name, with its GPX track; the EXIF of each image holds its position too.
     */
    public static File writeSequence(Context context, File deviceDir, String name, Date start, int count) throws Exception {
        File dir = new File(deviceDir, name);
        MAPSequence sequence = new MAPSequence(context, MAPDevice.thisDevice(deviceDir.getName()), null,
                new MAPUser("tester", "testerkey"), dir);
        sequence.setSequenceKey("uuid-" + name + "-" + System.nanoTime());
        File source = File.createTempFile("source", ".jpg");
        for (int i = 0; i < count; i++) {
            Date time = new Date(start.getTime() + 2000L * i);
            Location location = new Location("gps");
            location.setLatitude(LAT + 0.0001 * i);
            location.setLongitude(LON);
            location.setTime(time.getTime());
            writeJpeg(source, location.getLatitude(), location.getLongitude());
            sequence.addImageWithPath(source.getPath(), time, new MAPLocation(location, 0, 90, 1, time));
        }
        File gpx = new File(dir, name + ".gpx");
        long deadline = System.currentTimeMillis() + 10000;
        while (count(gpx, "<trkpt") < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return dir;
    }

    /** A new user on the server replacement, signed up with a password; its name, key and token. */
    public static MAPUser signUp(String username) throws Exception {
        String body = "{\"username\":\"" + username + "\",\"email\":\"" + username + "@example.com\",\"password\":\"secret123\"}";
        String token = JsonParser.parseString(http("POST", "/v3/signup", null, body)).getAsJsonObject().get("token").getAsString();
        String key = JsonParser.parseString(http("GET", "/v3/me", token, null)).getAsJsonObject().get("key").getAsString();
        return new MAPUser(username, key, token);
    }

    /** The answer of the server replacement to a request, as text; fails unless it is a 2xx. */
    public static String http(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file name capture gives an image taken at this time. */
    public static String imageName(Date time) {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS_Z").format(time) + ".jpg";
    }

    private static int count(File file, String text) throws Exception {
        if (!file.exists()) {
            return 0;
        }
        String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return s.split(text, -1).length - 1;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the upload service as the system would on the start request the app made. */
    public static org.robolectric.android.controller.ServiceController<com.brisaria.sdk.internal.upload.BrisariaUploadService> runStartedService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(com.brisaria.sdk.internal.upload.BrisariaUploadService.class.getName())) {
                org.robolectric.Shadows.shadowOf(app).clearStartedServices();
                return org.robolectric.Robolectric.buildService(com.brisaria.sdk.internal.upload.BrisariaUploadService.class, intent).create().startCommand(0, 1);
            }
        }
        throw new AssertionError("no upload service started");
    }

    /** The user's sequences as the server lists them: GeoJSON features, newest capture first. */
    public static com.google.gson.JsonArray sequencesOnServer(MAPUser user) {
        try {
            return JsonParser.parseString(http("GET", "/v3/sequences?usernames=" + user.getUsername(),
                    user.getAccessToken(), null)).getAsJsonObject().getAsJsonArray("features");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }}
