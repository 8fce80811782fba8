/*
 * Picks and caches the folder where captures are stored, builds per-device sequence folders under
 * it, and recovers capture dates from file names. getDefaultImageStoragePath reads the user's
 * preferences and falls back to getAutoImageStoragePath. That method probes candidate directories
 * with canWriteDirectory, consults getStorageList's reading of /proc/mounts on platform levels 18
 * and below, adds a brisaria subfolder, and caches the result in the singleton's bestPath until
 * refresh clears it. Date parsing tries the given capture format first and the legacy format
 * second. Small static helpers copy files and read whole files into strings.
 */
package app.brisaria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {
    /**
     * One mount found by getStorageList. It is a non-static inner class, so instances are tied to
     * a StorageUtils object.
     */
    public class StorageInfo {
        public final String path;
        public final boolean internal;
        public final boolean readonly;
        /**
         * Is -1 for the primary storage entry and counts up from 1, in the order found, for the
         * other mounts getStorageList adds.
         */
        public final int display_number;

        StorageInfo(String path, boolean internal, boolean readonly,
                    int display_number) {
            this.path = path;
            this.internal = internal;
            this.readonly = readonly;
            this.display_number = display_number;
        }
    }
    private static final String TAG = StorageUtils.class.getName();

    /**
     * Cached result of getAutoImageStoragePath, shared by every caller through the singleton;
     * refresh sets it back to null so the next call probes again.
     */
    private String bestPath;

    private StorageUtils(){}

    private static StorageUtils instance;
    /**
     * Lazily creates the one shared instance on first use; the bestPath cache lives in it.
     */
    public static StorageUtils getInstance(){
        if(instance == null)
            instance = new StorageUtils();
        return instance;
    }

    public final static String PICTURES = "pictures";

    public static void copy(File src, File dst) throws IOException {
        com.brisaria.sdk.internal.StorageUtils.copy(src, dst);
    }

    /**
     * Only the stored location is removed, so getDefaultImageStoragePath falls back to the
     * automatic path; pref_use_sd_card is left as it is, and apply writes asynchronously.
     */
    public static void resetStorageToDefaults(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("pre_key_storage_location");
        editor.apply();
    }

    // check that we can write a file in a directory
    public static boolean canWriteDirectory(File path) {
        // Returns false when the path is missing or not a directory, when createNewFile throws,
        // and also when a brisaria_test.txt file already exists there, because createNewFile then
        // returns false.
        boolean ret = false;
        File testFile = new File(path, "brisaria_test.txt");
        if (path.exists() && path.isDirectory()) {
            try {
                ret  = testFile.createNewFile();
                if (ret)
                    testFile.delete();
            } catch (IOException e) {
                BrisariaLogger.d(TAG, "Can't write directory " + path);
            }
        }
        return ret;
    }

    /**
     * Builds default path + "/" + device name + "/" + current time in the capture date format, so
     * sequences from different devices and times get separate folders; createDir only logs if the
     * folder cannot be made.
     */
    public static String getNewSequenceDirectory(CaptureDevice d, Context context){
        String path = getInstance().getDefaultImageStoragePath(context)
                + "/" + d.getName() + "/" +
                new SimpleDateFormat(Capture.captureDateFormatString).format(System.currentTimeMillis());
        getInstance().createDir(new File(path));
        return path;
    }

    public static Long getDateCreatedForGPXFile(String name) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Capture.captureDateFormatString);
        Long date = null;
        // Takes the pattern-length run of characters just before the first dot; with a pattern of
        // length n and a name like prefixDATE.gpx, it reads the n characters ending at the dot. A
        // name with no dot, or too few characters before it, makes substring throw, and that
        // exception is not caught here.
        String dateString = name.substring(name.indexOf(".") - simpleDateFormat.toPattern().length(), name.indexOf("."));
        try {
            Date createdDate = getImageCreatedDate(dateString, simpleDateFormat);
            if (createdDate != null)
                date = createdDate.getTime();
        } catch (ParseException e) {
            BrisariaLogger.d(TAG, String.format("Error parsing GPX file name: %s, %s", e.getMessage(), name));
        }
        return date;
    }

    /**
     * SimpleDateFormat.parse(String) stops at the end of the pattern and ignores trailing text, so
     * names with suffixes can still parse. If the fallback parse also fails, its ParseException
     * reaches the caller.
     */
    public static Date getImageCreatedDate(String imageName, SimpleDateFormat simpleDateFormat)
            throws ParseException {
        Date captureDate = null;
        try {
            captureDate = simpleDateFormat.parse(imageName);
        } catch (ParseException e) {
            BrisariaLogger.d(TAG, String.format("Switch to legacy parsing image name: %s, %s", e.getMessage(), imageName));
            // Copies the caller's time zone onto the static legacy format so both attempts read
            // the name in the same zone; this changes that shared formatter for every later user.
            Capture.legacyCaptureDateFormat.setTimeZone(simpleDateFormat.getTimeZone());
            captureDate = Capture.legacyCaptureDateFormat.parse(imageName);
        }
        return captureDate;
    }


    /**
     * Same two-step parse as the String overload, but applied to the file's name, with the
     * absolute path used only in the log line.
     */
    public static Date getImageCreatedDate(File imageFile, SimpleDateFormat simpleDateFormat)
            throws ParseException {
        Date captureDate = null;
        try {
            captureDate = simpleDateFormat.parse(imageFile.getName());
        } catch (ParseException e) {
            BrisariaLogger.d(TAG, String.format("Switch to legacy parsing image name: %s, %s", e.getMessage(), imageFile.getAbsolutePath()));
            Capture.legacyCaptureDateFormat.setTimeZone(simpleDateFormat.getTimeZone());
            captureDate = Capture.legacyCaptureDateFormat.parse(imageFile.getName());
        }
        return captureDate;
    }

    public static String getSDCardPrivateAppFolderPath(Context context) {
        // Entries of the returned array may be null, for example for a volume that is not mounted,
        // which is why index 1 is null-checked.
        File[] aDirList = ContextCompat.getExternalFilesDirs(context, null);
        int nbDirs = aDirList.length;
        //here we consider that SDCard is in position 1
        if (nbDirs > 1 && aDirList[1] != null){
            return aDirList[1].getPath();
        }
        return null;
    }

    public String getDefaultImageStoragePath(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default argument is evaluated first, so getAutoImageStoragePath runs, and creates
        // its folder, even when a location is already stored.
        String value = settings.getString("pre_key_storage_location", this.getAutoImageStoragePath(context));
        Boolean saveToSDCard = settings.getBoolean("pref_use_sd_card", false);

        // Without the SD card option the stored value is returned unchecked; with it, the SD card
        // private folder wins, and if there is none, a stored path that no longer exists is
        // swapped for the automatic one.
        if (Build.VERSION.SDK_INT >= 19 && saveToSDCard){
            String sDCardPrivateAppFolderPath = getSDCardPrivateAppFolderPath(context);
            if (sDCardPrivateAppFolderPath!=null) {
                value = sDCardPrivateAppFolderPath;
            } else {
                BrisariaLogger.d(TAG, "getDefaultImageStoragePath- " + value);
                if (!new File(value).exists())
                    value = this.getAutoImageStoragePath(context);
            }
        }
        return value;
    }

    public String getAutoImageStoragePath(Context context) {
        if (this.bestPath != null)
            return this.bestPath;

        // The external storage root is the last resort; the Pictures folder replaces it if
        // writable, and the branches below may override both.
        this.bestPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (canWriteDirectory(picDir))
            this.bestPath = picDir.getAbsolutePath();
        String state = Environment.getExternalStorageState();
        if (Build.VERSION.SDK_INT > 18) {
            File[] allPaths = context.getExternalFilesDirs(null);
            for (int i = 0; i < allPaths.length; i++) {
                BrisariaLogger.d(TAG, String.format("Android 19+ : Context.getExternalFilesDirs(): %s", allPaths[i]));
            }
            // prefer the last writable external files dir
            boolean pathSet = false;
            // Scans from the end and stops at the first writable entry, so with
            // getExternalFilesDirs returning [A, B] and both writable, B is chosen.
            for (int i = allPaths.length; !pathSet && i > 0 ; i--) {
                if (allPaths[i-1] != null && canWriteDirectory(allPaths[i-1])){
                    bestPath = allPaths[i-1].getAbsolutePath();
                    pathSet = true;
                }
            }
            //manage to fallback to a filesDir
            if (!pathSet && canWriteDirectory(context.getFilesDir()))
                bestPath = context.getFilesDir().getAbsolutePath();
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            List<StorageInfo> mounts = getStorageList();
            BrisariaLogger.d(TAG, String.format("ExternalStorageDir: %s", Environment.getExternalStorageDirectory().getAbsolutePath()));
            // The loop does not break, so when several removable mounts are writable, the last one
            // listed wins.
            for (int i = 0; i < mounts.size(); i++) {
                StorageInfo storage = mounts.get(i);
                BrisariaLogger.d(TAG, String.format("mount found: %s", storage.path));

                if (!storage.internal) {
                    BrisariaLogger.d(TAG, String.format("Mounted external StorageDir found, path: %s", storage.path));
                    if (canWriteDirectory(new File(storage.path)))
                        bestPath = storage.path;
                }
            }

        } else {
            if (canWriteDirectory(context.getFilesDir()))
                bestPath = context.getFilesDir().getAbsolutePath();
        }

        // Every branch ends here, so the "brisaria" subfolder is always appended exactly once
        // before the value is cached.
        bestPath += File.separator + "brisaria";
        File brisariaPath = new File(bestPath);
        if (!brisariaPath.exists()) {
            try {
                if (brisariaPath.mkdirs()) {
                    BrisariaLogger.d(TAG, String.format("created dirs: %s", bestPath));
                } else{
                    BrisariaLogger.d(TAG, String.format("could not create: %s", bestPath));
                }
            } catch (Exception e) {
                BrisariaLogger.e(TAG, "e", e);
            }
        }

        // An empty .nomedia file tells the Android media scanner to skip this folder, keeping
        // captures out of the gallery; a failure to create it is only logged.
        File nomedia = new File(brisariaPath, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                BrisariaLogger.d(TAG, String.format("could not create: %s", nomedia));
                e.printStackTrace();
            }
        }

        BrisariaLogger.d(TAG, String.format("bestPath: %s", bestPath));

        return bestPath;
    }

    public List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // The primary entry is reported as the Pictures subfolder rather than the storage root.
        String def_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        boolean def_path_internal = !Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);
        BufferedReader buf_reader = null;
        try {
            HashSet<String> paths = new HashSet<String>();
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            int cur_display_number = 1;
            while ((line = buf_reader.readLine()) != null) {
                // Each /proc/mounts line is space separated as device, mount point, file system
                // and comma-separated options; only lines mentioning vfat, /mnt or /dev/fuse are
                // parsed further.
                if (line.contains("vfat") || line.contains("/mnt")
                        || line.contains("/dev/fuse")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    // A mount point already added is skipped, so a volume listed twice yields one
                    // entry.
                    if (paths.contains(mount_point)) {
                        continue;
                    }
                    BrisariaLogger.d(TAG, "found: " + mount_point);
                    unused = tokens.nextToken(); //file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                    boolean readonly = flags.contains("ro");

                    // The line for the primary storage root puts the Pictures path at index 0 with
                    // display number -1 and takes its read-only flag from that line's options.
                    if (mount_point.equals(Environment.getExternalStorageDirectory().getPath())) {
                        paths.add(mount_point);
                        paths.add(def_path);
                        list.add(0, new StorageInfo(def_path, def_path_internal, readonly, -1));
                    } else if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            // For example, a line such as "/dev/block/vold/x /storage/sdcard1 vfat
                            // rw,..." is added as removable with display number 1 if it is the
                            // first added, and readonly is false because "ro" is not among the
                            // options.
                            if (!line.contains("/mnt/media_rw")) {
                                BrisariaLogger.d(TAG, "vold adding: " + line);
                                paths.add(mount_point);
                                list.add(new StorageInfo(mount_point, false, readonly, cur_display_number++));
                            }
                        }
                    } else if (line.contains("/dev/fuse")) {
                        // Emulated internal storage and shell views are fuse mounts too, but they
                        // are skipped; other fuse mounts are treated as removable.
                        if (line.contains("/storage/emulated/") || line.contains("/mnt/shell/")) {
                            continue;
                        }
                        else {
                            paths.add(mount_point);
                            list.add(new StorageInfo(mount_point, false, readonly, cur_display_number++));
                        }
                    }
                }
            }

            // The primary storage is still added at the front if /proc/mounts never matched it, as
            // long as it is mounted read-write or read-only.
            if (!paths.contains(def_path) && def_path_available) {
                BrisariaLogger.d(TAG, String.format("def_path %s," +
                                " def_path_internal %s," +
                                " def_path_readonly %s",
                        def_path, def_path_internal, def_path_readonly));
                list.add(0, new StorageInfo(def_path, def_path_internal, def_path_readonly, -1));
            }

            return list;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }
        // Reached after a read error, returning whatever entries were gathered before the failure.
        return list;
    }

    public void refresh (){
        this.bestPath = null;
    }

    public String getThumbnailPath(Context context){
        // Removes a .thumbs folder sitting beside the brisaria folder, then returns the one
        // inside it.
        File oldFile = new File(new File(getAutoImageStoragePath(context)).getParentFile().getAbsolutePath() + "/.thumbs");
        if (oldFile.exists()){
            Utils.cascadingDelete(oldFile);
        }
        // The second getAutoImageStoragePath call is served from the bestPath cache.
        return new File(getAutoImageStoragePath(context) + "/.thumbs").getAbsolutePath();
    }

    /**
     * The phone's public album for photos saved out of the app: a "Brisaria" folder under DCIM,
     * created when missing.
     */
    public File getAlbumPhotoStorageDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Brisaria");
        dir.mkdirs();
        return dir;
    }

    /**
     * Logs the outcome only; callers are not told whether the folder exists afterwards.
     */
    private void createDir(File dir) {
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                BrisariaLogger.d(TAG, "Created sequence directory " + dir.getAbsolutePath());
            } else
                BrisariaLogger.d(TAG, "Could not create directory "
                        + dir.getAbsolutePath());
        } else {
            BrisariaLogger.d(TAG, "Directory already exist, strange " + dir.getAbsolutePath());
        }
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        // Reads in the platform default charset; readLine drops \n and \r\n endings, so lines are
        // rejoined with \n only and without a trailing newline, and an empty stream gives "".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        // Closing the reader also closes the stream passed in, so callers get it back closed.
        reader.close();
        return sb.toString();
    }

    /**
     * A missing file throws FileNotFoundException before any reading starts.
     */
    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        try {
            return convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
    }
}
