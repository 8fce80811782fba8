/*
 * Static helpers shared across the app's activities: network and battery checks, walking the
 * picture storage folders, the organization list cached as JSON in Tray preferences, geometry and
 * orientation math, markdown rendering for user text, and collecting logs to send. Picture listing
 * goes getAllSequences or a root folder, then walkImageFiles, then walk, which sorts by
 * last-modified time with FILE_COMPARATOR. Organization lookups all read the JSON that
 * saveOrganizations writes, then fall back to the public default organization when nothing
 * matches. The static typeface fields stay null until initTypefaces runs, so it must be called
 * before they are read.
 */
package app.brisaria.android.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;
import app.brisaria.R;

import app.brisaria.android.StorageUtils;
import app.brisaria.android.account.BrisariaAccountConstants;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.exif.ExifUtils;
import app.brisaria.android.model.Organization;
import app.brisaria.android.profile.ProfileFragment;

import com.google.gson.Gson;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.TrayAppPreferences;

import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

public class Utils {
    private static final String TAG = Utils.class.getName();
    /**
     * Rebuilt with a fresh Parser on every getTextForMarkdown call and used only there.
     */
    private static Parser markdownParser;
    /**
     * Built once at class load; escapeHtml(true) makes raw HTML typed into the text come out as
     * literal text, not as tags.
     */
    private static HtmlRenderer htmlRenderer =
            HtmlRenderer.builder(new MutableDataSet()).escapeHtml(true).build();
    /**
     * API base paths are formed by appending to the application's domain constant.
     */
    public static final String HTTPS_A_BRISARIA_COM_V3 = BrisariaApplication.DOMAIN + "/v3";
    public static final String HTTPS_A_BRISARIA_COM_V3_AUTH = BrisariaApplication.DOMAIN + "/v3/auth/";
    /**
     * Matches the extension without regard to case, so "A.JPG" is accepted, but only .jpg and .png
     * count; "a.jpeg" is rejected.
     */
    public static final FilenameFilter FILTER_IMAGES = new FilenameFilter() {
        public boolean accept(File dir, String name)
        {
            return (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png"));
        }


    };
    public static final FilenameFilter FILTER_GPX = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return (s.toLowerCase().endsWith(".gpx"));
        }
    };

    /**
     * Orders newest first: when f1 is older, for example f1 at 100 and f2 at 200, it returns 1 and
     * f2 sorts ahead. Comparing instead of subtracting keeps long differences from overflowing an
     * int.
     */
    public static final Comparator<File> FILE_COMPARATOR = new Comparator<File>(){
        public int compare(File  f1, File  f2) {
            if (f1.lastModified() < f2.lastModified()){
                return 1;
            } else if (f1.lastModified() > f2.lastModified()){
                return -1;
            }
            return 0;
        }
    };

    /**
     * A network that is still connecting counts as online. Any exception while querying the
     * service yields false rather than propagating.
     */
    public static boolean isOnline(Context context) {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting())
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The buffer is sized from the file length and the bytes are decoded with the platform default
     * charset.
     */
    public static String readStringFromFile(File f) throws Exception {
        byte[] buffer = new byte[(int) f.length()];
        FileInputStream is = new FileInputStream(f);
        try {
            is.read(buffer);
        } finally {
            is.close();
        }
        return new String(buffer);
    }

    public static boolean isCharging(Context context) {
        // Registering a null receiver returns the sticky battery broadcast without keeping a
        // registration. A missing status extra reads as -1 and so counts as not charging.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a phone left plugged in at 100% still returns
        // true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING |
                status == BatteryManager.BATTERY_STATUS_FULL;
        return isCharging;
    }

    /**
     * Only Wi-Fi or Ethernet count as high speed, so mobile data alone returns false. A link that
     * is still connecting counts as connected.
     */
    public static boolean highSpeedNetworkIsConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        boolean isWifi = false;
        boolean isEthernet = false;

        if (wifi != null)
            isWifi = wifi.isConnectedOrConnecting();
        if (ethernet != null)
            isEthernet = ethernet.isConnectedOrConnecting();

        BrisariaLogger.d(TAG, String.format("WiFi: %s, Ethernet: %s", isWifi, isEthernet));

        if (isWifi || isEthernet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the active network only reaches a sign-in page (a captive portal), so that an
     * upload would not reach the server.
     */
    public static boolean isWalledGardenConnection() {
        // The captive-portal capability exists only from API 23, so older systems are treated as
        // having no portal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) BrisariaApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // When no network is active there are no capabilities to read, and a null result yields
        // false.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    /**
     * Deletes depth-first because a directory cannot be removed while it still holds files. A
     * missing path returns at once and a plain file is deleted directly. Results of delete() are
     * ignored, so failures are silent.
     */
    public static void cascadingDelete(File directory) {
        if(!directory.exists()){
            return;}
        if (!directory.isDirectory()){
            directory.delete();
            return;
        }
        String[] children = directory.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File file = new File(directory, children[i]);
                cascadingDelete(file);
                file.delete();
            }
        }
        directory.delete();
    }

    /**
     * Each non-hidden subdirectory of the storage root is one sequence; names starting with "."
     * are skipped. A root that cannot be listed, for example one that is missing, gives an empty
     * list. Order follows listFiles and is not sorted.
     */
    public static List<File> getAllSequences(Context context) {
        File rootFolder = new File(StorageUtils.getInstance(). getDefaultImageStoragePath(context));
        File[] dirList = rootFolder.listFiles();


        List<File> dirs = new ArrayList<File>();
        if (dirList == null) {
            return dirs;
        }

        for (int i = 0; i < dirList.length; i++) {
            if (dirList[i].exists() && dirList[i].isDirectory() && !dirList[i].getName().startsWith(".")) {

                dirs.add(dirList[i]);
            }
        }
        return dirs;
    }


    /**
     * Recurses into every subdirectory and keeps every plain file except ".nomedia" and names
     * ending in ".gpx". It does not use FILTER_IMAGES, so other file types are included. The
     * ".gpx" test is case-sensitive, so "track.GPX" is kept.
     */
    public static List<File> walkImageFiles(File imageDirectory) {
        long startTime = System.currentTimeMillis();
        List<File> fileList = new ArrayList<File>();
        if (imageDirectory == null) {
            return fileList;
        }
        File[] files = imageDirectory.listFiles();
        if (files == null) {
            return fileList;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                fileList.addAll(walkImageFiles(f));
            } else {
                if (!f.getName().equals(".nomedia") &&
                        !f.getName().endsWith(".gpx"))
                    fileList.add(f);
            }
        }
        // Each recursive call logs its own count and time, so one walk logs once per directory
        // level.
        long endTime = System.currentTimeMillis();
        BrisariaLogger.d(TAG, String.format("walkImageFiles %s files, %s ms", fileList.size(), endTime - startTime));
        return fileList;
    }

    /**
     * The files of walkImageFiles, newest first or oldest first by last-modified time.
     */
    public static List<File> walk(File directory, boolean newestFirst) {
        List<File> files = walkImageFiles(directory);
        // Reversing FILE_COMPARATOR gives oldest first, which is the order getFirstPic and the
        // upload lists rely on.
        Collections.sort(files, newestFirst ? FILE_COMPARATOR : Collections.reverseOrder(FILE_COMPARATOR));
        return files;
    }

    /**
     * The path of the oldest file in a sequence directory, or "" when it holds none.
     */
    public static String getFirstPic(File sequenceDirectory) {
        List<File> files = walk(sequenceDirectory, false);
        // Because the list is oldest first, index 0 is the earliest picture taken.
        return files.isEmpty() ? "" : files.get(0).getAbsolutePath();
    }

    /**
     * Every picture under the image storage root.
     */
    public static List<File> getAllPics(Context context, boolean newestFirst) {
        return walk(new File(StorageUtils.getInstance().getDefaultImageStoragePath(context)), newestFirst);
    }

    /**
     * The pictures of the sequences marked for upload on the review screen. With no marks stored,
     * every sequence counts as marked.
     */
    public static List<File> getAllPicsToUpload(Context context) {
        // Gson parses the stored JSON array into a raw list of strings. A missing preference
        // reaches fromJson as null and comes back null, which is what selects "every sequence".
        List marked = new Gson().fromJson(new TrayAppPreferences(context)
                .getString(SettingsActivity.KEY_PREF_SEQUENCES_TO_UPLOAD, null), List.class);
        List<File> pics = new ArrayList<>();
        for (File sequence : getAllSequences(context)) {
            // Marks are compared as absolute path strings, so stored entries must use the same
            // path form as getAbsolutePath.
            if (marked == null || marked.contains(sequence.getAbsolutePath())) {
                pics.addAll(walk(sequence, false));
            }
        }
        return pics;
    }

    /**
     * Asks the sync framework for an expedited upload sync of the first Brisaria account. The
     * "manual_sync_request" extra lets the upload sync adapter run even when automatic sync is off
     * or the phone is not charging.
     */
    public static void startManualUpload(Activity activity) {
        // With no logged-in account the user sees a toast and no sync is requested.
        Account account = BrisariaAccountManager.getInstance().getAccount(activity);
        if (account == null) {
            Toast.makeText(activity, "Log in to upload", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL makes the framework ignore the user's sync settings.
        // SYNC_EXTRAS_EXPEDITED puts the request ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ReviewSequencesActivity.MANUAL_SYNC_REQUESTED, true);
        ContentResolver.requestSync(account, BrisariaAccountConstants.AUTHORITY_PICTUREUPLOAD, extras);
        Toast.makeText(activity, "Upload started", Toast.LENGTH_SHORT).show();
    }

    /**
     * Null until initTypefaces has run.
     */
    public static Typeface superclarendon;
    public static Typeface montserrat;

    /**
     * Loads the card typefaces from the app's assets.
     */
    public static void initTypefaces(Context context) {
        superclarendon = Typeface.createFromAsset(context.getAssets(), "fonts/superclarendon.ttf");
        montserrat = Typeface.createFromAsset(context.getAssets(), "fonts/montserrat.ttf");
    }

    /**
     * The tutorial shown in place of an empty feed or sequence list: one map per step, with the
     * step's Integer drawable id under "imageId" and its String text under "caption".
     */
    public static List<Map> getTutorial() {
        // The images and captions arrays are paired by index and must stay the same length. The
        // loop runs over images, so a shorter captions array would throw.
        int[] images = {R.drawable.ic_settings_capture, R.drawable.ic_review, R.drawable.ic_explore};
        String[] captions = {"Capture: walk, bike or drive and take photos along your way.",
                "Upload: review your sequences and send them to the map.",
                "Explore: find your photos on the map a little while after the upload."};
        List<Map> steps = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            Map<String, Object> step = new HashMap<>();
            step.put("imageId", images[i]);
            step.put("caption", captions[i]);
            steps.add(step);
        }
        return steps;
    }

    /**
     * Save the orgs to preferences
     */
    public static void saveOrganizations(Context context, String orgsJSON){
        // A null context silently stores nothing.
        if(context != null){
            TrayAppPreferences trayPreferences = new TrayAppPreferences(context);
            trayPreferences.put("pref_current_organizations", orgsJSON);
        }
    }


    /**
     * Get the organizations from preferences
     */
    public static List<Organization> getUserOrganizations(Context context){
        List<Organization> orgs = new ArrayList<>();
        Gson gson = new Gson();
        TrayAppPreferences trayPreferences = new TrayAppPreferences(context);
        // A missing preference reads as "[]" and yields an empty list.
        String orgsStr = trayPreferences.getString("pref_current_organizations", "[]");
        // Parsing into a raw List gives one map per JSON object: strings stay String, booleans
        // become Boolean, and numbers become Double.
        List<Map<String, Object>> parsedList =  gson.fromJson(orgsStr, List.class);

        if(parsedList != null) {
            for (Map<String, Object> organization : parsedList) {
                boolean public_repository = false;
                boolean private_repository = false;
                // A missing key unboxes null and a non-boolean value fails the cast; either
                // exception is swallowed and the flag stays false.
                try {
                     public_repository = (Boolean) organization.get("public_repository");
                }
                catch (Exception e) {
                }
                try {
                    private_repository = (Boolean) organization.get("private_repository");
                }
                catch (Exception e) {
                }

                // An organization with both flags set yields two entries, one public and one
                // private, and one with neither yields none.
                if (public_repository)
                    orgs.add(new Organization((String) organization.get("avatar"), (String) organization.get("nice_name"), (String) organization.get("key"), true, false));
                if (private_repository)
                    orgs.add(new Organization((String) organization.get("avatar"), (String) organization.get("nice_name"), (String) organization.get("key"), false, true));

            }
            Collections.sort(orgs, Organization.BRISARIA_FIRST_AZ_ORDER_COMPARATOR);
        }

        return orgs;
    }

    /**
     * Needs both a case-insensitive key match and the same private flag. The first match in sorted
     * order wins; with no match it returns the public default.
     */
    public static Organization getOrganizationByKeyAndType(Context context, String organizationId, boolean isPrivate){
        Organization organization = Organization.PublicBrisaria;

        List<Organization> orgs = getUserOrganizations(context);
        for (int i = 0; i < orgs.size(); i++) {
            Organization thisOrg = orgs.get(i);
            if(thisOrg != null && thisOrg.getKey().equalsIgnoreCase(organizationId) && thisOrg.isPrivate_repository() == isPrivate){
                organization = thisOrg;
                break;
            }
        }
        return organization;
    }

    /**
     * Ignores the private flag, so the first entry in sorted order with a matching key supplies
     * the name. With no match it returns the public default's name.
     */
    public static String getOrganizationNameByKey(Context context, String organizationKey){
        String organizationName = Organization.PublicBrisaria.getName();

        List<Organization> orgs = getUserOrganizations(context);
        for (int i = 0; i < orgs.size(); i++) {
            Organization thisOrg = orgs.get(i);
            if(thisOrg != null && thisOrg.getKey().equalsIgnoreCase(organizationKey)){
                organizationName = thisOrg.getName();
                break;
            }
        }
        return organizationName;
    }

    /**
     * Same lookup as getOrganizationNameByKey, returning the avatar and falling back to the public
     * default's avatar.
     */
    public static String getOrganizationAvatarByKey(Context context, String organizationKey){
        String avatar = Organization.PublicBrisaria.getAvatar();

        List<Organization> orgs = getUserOrganizations(context);
        for (int i = 0; i < orgs.size(); i++) {
            Organization thisOrg = orgs.get(i);
            if(thisOrg != null && thisOrg.getKey().equalsIgnoreCase(organizationKey)){
                avatar = thisOrg.getAvatar();
                break;
            }
        }
        return avatar;
    }

    /**
     * Maps EXIF orientation values to clockwise rotation: 6 gives 90, 3 gives 180, 8 gives 270.
     * Any other value, missing metadata or a read error gives 0.
     */
    public static float exifOrientationToDegrees(File imageFile) {

        try {
            JpegImageMetadata metadata = ExifUtils.getJpegImageMetadata(imageFile);
            if (metadata == null){
                return 0;
            }

            TiffField field = metadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
            if (field == null){
                return 0;
            }
            int exif = field.getIntValue();
            if (exif == 6) return 90;
            if (exif == 3) return 180;
            if (exif == 8) return 270;

        } catch (Exception e) {
            BrisariaLogger.e(TAG, "metadata error", e);
        }
        return 0;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, converted to meters. For
     * example, two points one degree of latitude apart on the same meridian give dLat = 0.017453
     * rad, a = 7.615e-5 and c = 0.017453, so d = 111.19 km and the result is about 111195 m.
     */
    public static double getDistanceFromLatLonInMeters(Location loc1, Location loc2) {
        int R = 6371; // Radius of the earth in km
        double dLat = deg2rad(loc2.getLatitude()-loc1.getLatitude());  // deg2rad below
        double dLon = deg2rad(loc2.getLongitude()-loc1.getLongitude());
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(deg2rad(loc1.getLatitude())) * Math.cos(deg2rad(loc2.getLatitude())) *
                                Math.sin(dLon/2) * Math.sin(dLon/2)
                ;
        // The atan2 form of the central angle stays accurate for the short distances between
        // consecutive photos.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c ; // Distance in km
        return d * 1000;
    }

    private static double deg2rad(double deg) {
        return deg * (Math.PI/180);
    }

    /**
     * Works out the device's natural orientation from the current rotation. If the screen is
     * landscape at 0 or 180 degrees, or portrait at 90 or 270 degrees, the natural orientation is
     * landscape, as on many tablets; every other case returns portrait. For example, a phone at
     * ROTATION_90 showing landscape returns portrait.
     */
    public static int getNaturalOrientation(WindowManager mWindowManager, Configuration mConfiguration) {
        int result = android.content.res.Configuration.ORIENTATION_UNDEFINED;
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                mConfiguration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            result = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                mConfiguration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            result = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        } else {
            result = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        }
        return result;
    }

    /**
     * Parse a string resource as an int
     */
    public static int parseStringResourceAsInt(Resources resources, int id) {
        // Throws NumberFormatException when the resource text is not an integer.
        return Integer.parseInt(resources.getString(id));
    }


    /**
     * Parse a string resource as a boolean
     */

    public static boolean parseStringResourceAsBoolean(Resources resources, int id) {
        // Only "true", in any case, gives true; any other text gives false and nothing is thrown.
        return Boolean.parseBoolean(resources.getString(id));
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the value is absent or the
     * array is empty.
     */
    public static int indexOf(int[] arr, int i) {
        for (int j = 0; j < arr.length; j++) {
            if (arr[j] == i) return j;
        }
        return -1;
    }


    /**
     * The dialog cannot be dismissed by back or an outside tap. Its neutral button has a null
     * listener and only closes it.
     */
    public static void buildAlert(Context context, int messageId, int buttonId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId)
                .setCancelable(false)
                .setNeutralButton(buttonId, null);
        AlertDialog alertDialog = builder.create();
        // The window type is set before show(), because it cannot change once the window has been
        // added.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * A fixed file name at the root of external storage, so every sendLogs call appends to the
     * same file.
     */
    public static File getLogFile() {
        File sdCard = Environment.getExternalStorageDirectory();
        return new File(sdCard, "brisaria.log");
    }


    /**
     * Appends a logcat snapshot to the log file, then offers it through a share chooser.
     * getPackageInfo runs before the try block, so NameNotFoundException reaches the caller before
     * any file work starts.
     */
    public static void sendLogs(Activity activity) throws PackageManager.NameNotFoundException {
        // save logcat in file
        PackageInfo yourPackageInfo = activity.getPackageManager().getPackageInfo("app.brisaria", PackageManager.GET_SIGNATURES);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        File outputFile = getLogFile();

        BrisariaLogger.d(TAG, "Appending log to " + outputFile.getAbsolutePath());
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {

            // "-d" makes logcat dump its current buffer and exit, which lets the read loop below
            // reach end of stream; "-v time" adds timestamps.
            java.lang.Process process = Runtime.getRuntime().exec( "logcat -d -v time");
            reader = new InputStreamReader(process.getInputStream());

            // Opened in append mode, so the file grows with each call.
            writer = new FileWriter(outputFile, true);
            // Copies in 20000-character chunks until read returns -1.
            char[] buffer = new char[20000];
            while (true) {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1) {
                    break;
                }
                writer.write(buffer, 0, n);
            }
            reader.close();
            writer.close();

            // start email intent
            Intent i = new Intent(Intent. ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL , new String[]{ "logs@support.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, String.format("Brisaria Android logs, user=%s, version=%s(%s)", BrisariaAccountManager.getInstance().getUsername(activity), yourPackageInfo.versionCode, yourPackageInfo.versionName));
            i.putExtra(Intent.EXTRA_TEXT , "Some logs:");

            // Lets the receiving app read the attached file.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (outputFile.exists() && outputFile.canRead()) {
                // When the trace preference is on and the trace file exists, the trace file is
                // attached instead of the logcat file.
                if (prefs.getBoolean("pref_key_write_trace", false) && BrisariaLogger.getInstance().getTracefile().exists()){
                    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + BrisariaLogger.getInstance().getTracefile()));
                }
                else{
                    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outputFile));
                }
                activity.startActivity(Intent.createChooser(i, "Send logs to Brisaria ..."));
            } else {
                Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // On failure both streams are closed quietly, because the normal path closes them only
            // after the copy loop succeeds.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
            }
            e.printStackTrace();
            Toast.makeText(activity, "Could not collect logs", Toast.LENGTH_SHORT).show();
        }
    }

    public static Organization getActiveOrganization(Context context){
        // The id selects the organization and the type flag marks it private. With no stored id
        // the public default is returned, and a missing type reads as public.
        String activeOrganizationId =  PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_active_organization_id", null);
        Boolean activeOrganizationType =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_active_organization_type", false);

        if (activeOrganizationId != null) {
            return Utils.getOrganizationByKeyAndType(context, activeOrganizationId, activeOrganizationType);
        }
        else {
            return Organization.PublicBrisaria;
        }
    }

    public static Spannable getTextForMarkdown(String text) {
        markdownParser = Parser.builder(new MutableDataSet()).build();
        String parsablemarkdown;

        if (text == null)
            text = "";

        parsablemarkdown = text;
        // The regex "@(\\S+)" captures up to the next whitespace, so "hi @bob there" links only
        // "@bob". Text that already holds an [@...] link, on any line, is left as it is.
        if (!text.matches("(?s).*(\\[@(.+)\\]).*"))  // If we don't have a markdown link like this [@display name] convert @name to markdown.
            parsablemarkdown =  text.replaceAll("@(\\S+)", "[@$1](https://www.brisaria.com/app/user/$1)");
        // Replaces every occurrence of the app scheme, including ones inside the links just built.
        parsablemarkdown = parsablemarkdown.replace("brisaria://", "https://www.brisaria.com/app/");

        String html = htmlRenderer.render(markdownParser.parse(parsablemarkdown));

        // Removes the first "<p>" and the final "</p>\n" so single-paragraph text gets no
        // paragraph spacing from Html.fromHtml; "hi" renders as "<p>hi</p>\n" and becomes "hi".
        // Inner tags of multi-paragraph text stay in place.
        if (html.startsWith("<p>"))
            html = html.replaceFirst("<p>", "");

        if (html.endsWith("</p>\n"))
            html = html.substring(0, html.lastIndexOf("</p>\n"));

        return stripUnderlines((Spannable)Html.fromHtml(html));
    }

    // Link span drawn bold and green without an underline
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the default link color and underline first, so the settings
            // below override them.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ds.setColor(Color.parseColor("#36AF6D"));
        }
    }

    /**
     * Swaps each URLSpan for one with the same URL over the same range. It changes the given
     * Spannable in place and returns that same object.
     */
    private static Spannable stripUnderlines(Spannable s) {
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }

        return s;
    }


    /**
     * The client id is added with "?", so AVATAR_URI must not already carry a query string.
     */
    public static String getAvatarUrlForUserKey(String userKey) {
        return String.format(ProfileFragment.AVATAR_URI, userKey) + "?client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
    }

    /**
     * Frees a direct buffer's native memory at once through the runtime's internal cleaner, found
     * by reflection. A direct buffer that is not itself a DirectByteBuffer, such as a view, is
     * followed through its "att" field to the buffer that owns the memory. Heap buffers are left
     * alone. Reflection errors are logged, not thrown. After the call the buffer and any view of
     * it should not be used.
     */
    public static void destroyBuffer(Buffer buffer) {
        if (buffer.isDirect()) {
            Object obj, clean;
            Method m;
            Field f;
            try {
                if (!buffer.getClass().getName().equals("java.nio.DirectByteBuffer")) {
                    f = buffer.getClass().getDeclaredField("att");
                    f.setAccessible(true);
                    obj = (Buffer) f.get(buffer);
                } else obj = buffer;
                m = obj.getClass().getMethod("cleaner");
                m.setAccessible(true);
                clean = m.invoke(obj);
                m = clean.getClass().getMethod("clean");
                m.setAccessible(true);
                m.invoke(clean);
            } catch (Exception ex) {
                BrisariaLogger.d(TAG, ex.getMessage());
            }
        }
    }
}
