/*
 * Picks and caches a writable directory for storing captured images on Android, creates a brisaria
 * subfolder in it with a .nomedia marker, and builds timestamped per-sequence folders under that
 * subfolder. A lazily created singleton holds the cached path in bestPath. getAutoImageStoragePath
 * fills bestPath on its first call, and refresh clears it so that the next call searches again. On
 * API 19 and later it tries the app-specific external dirs from last to first; on older versions
 * it takes a writable non-internal mount that getStorageList parses from /proc/mounts. Static
 * helpers copy files, test whether a directory is writable with a probe file, and parse dates from
 * file names.
 */
package com.brisaria.sdk.internal;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {

	private static final String TAG = StorageUtils.class.getName();
	/**
	 * The single shared instance, created on the first getInstance call; it owns the cached
	 * bestPath.
	 */
	private static StorageUtils instance;
	/**
	 * Cached result of getAutoImageStoragePath, which already ends in the brisaria subfolder; null
	 * means it has not been computed yet or was cleared by refresh.
	 */
	private String bestPath;

	public static final String PICTURES = "pictures";
    /**
     * getNewSequenceDirectory formats the current time with this pattern, so folder names have
     * millisecond precision and end with a zone offset.
     */
    public static String captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z";
    public static String captureEXIFDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS";

	private StorageUtils() {}

	public static StorageUtils getInstance() {
		if (instance == null) {
			instance = new StorageUtils();
		}
		return instance;
	}

	/**
	 * Streams src into dst in 1024-byte chunks, creating or overwriting dst. Both streams are
	 * closed in finally blocks even when a read or write throws, and the IOException still reaches
	 * the caller.
	 */
	public static void copy(File src, File dst) throws IOException{
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;

				// read returns -1 at end of stream, which ends the loop, and only the bytes
				// actually read are written.
				while((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Tests writability by creating and then deleting brisaria_test.txt. It returns false for a
	 * missing path, for a plain file, when the test file already exists (createNewFile returns
	 * false), or when creation throws IOException.
	 */
	public static boolean canWriteDirectory(File directory) {
		boolean result = false;
		File testFile = new File(directory, "brisaria_test.txt");
		if (directory.exists() && directory.isDirectory()) {
			try {
				result = testFile.createNewFile();
				if (result) {
					testFile.delete();
				}
			} catch (IOException e) {
				result = false;
				BrisariaLogger.d(TAG, "Can't write directory " + directory);
			}
		}
		return result;
	}

    /**
     * Builds default storage path / sequenceName / timestamp and creates it with mkdirs. The path
     * is returned even if creation failed, because createDir only logs.
     */
    public static String getNewSequenceDirectory(String sequenceName, Context context) {
        String sequenceDir =
                StorageUtils.getInstance().getDefaultImageStoragePath(context) +
                        '/' + sequenceName + '/' +
                        new SimpleDateFormat(StorageUtils.captureDateFormatString).format((new Date(System.currentTimeMillis())));
        // Create sequenceDir
        StorageUtils.getInstance().createDir(new File(sequenceDir));
        return sequenceDir;
    }

    /**
     * Parses the file name, extension included, with the given format. Parsing starts at the
     * beginning of the name and may stop before its end, so trailing text after a matching prefix
     * is ignored; a name that does not match throws ParseException.
     */
    public static Date getImageCreatedDate(File image, SimpleDateFormat simpleDateFormat) throws java.text.ParseException {
        String imageName = image.getName();
        Date date = simpleDateFormat.parse(imageName);
        return date;
    }

	/**
	 * Returns the path of the second entry of getExternalFilesDirs, or null when there is only one
	 * entry or the second entry is null.
	 */
	public static String getSDCardPrivateAppFolderPath(Context context) {
		File[] files = ContextCompat.getExternalFilesDirs(context, null);
		String path = null;
		if (files.length > 1 && files[1] != null) { // second entry is the removable storage, if any
			File path_file = files[1];
			path = path_file.getPath();
		}
		return path;
	}

	public String getDefaultImageStoragePath(Context context) {
		String default_path = null;
		PreferenceManager.getDefaultSharedPreferences(context);
		String auto_path = getAutoImageStoragePath(context);

		Boolean useSdCardPrivateFolder = false;

		// With useSdCardPrivateFolder set to false as shown, control goes to the else branch and
		// the result is getAutoImageStoragePath.
		if ((android.os.Build.VERSION.SDK_INT >= 19) && useSdCardPrivateFolder) {
			String privateAppPath = getSDCardPrivateAppFolderPath(context);
			if (privateAppPath != null) {
				default_path = privateAppPath;
			} else {
				BrisariaLogger.d(TAG, "getDefaultImageStoragePath- " + auto_path);
				File sdCardFile = new File(auto_path);
				if (!sdCardFile.exists())
					default_path = getAutoImageStoragePath(context);
				else
					default_path = auto_path;
			}
		} else {
			default_path = auto_path;
		}
		return default_path;
	}

	/**
	 * Returns the cached path when it is set. Otherwise it tries candidates in order of increasing
	 * preference, and each writable one overwrites bestPath; it then appends the brisaria
	 * subfolder and caches the result.
	 */
	public String getAutoImageStoragePath(Context context) {
		if (this.bestPath != null) {
			return this.bestPath;
		}
		// default android folder for storing images on the public shared storage
		this.bestPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The public Pictures directory replaces the storage root when it is writable; the
		// branches below may replace it again.
		File defaultStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (StorageUtils.canWriteDirectory(defaultStorageDir)) {
			this.bestPath = defaultStorageDir.getAbsolutePath();
		}

		String extStorageState = Environment.getExternalStorageState();

		// SDK_INT > 18 means API 19 and up, where Context.getExternalFilesDirs is available.
		if (android.os.Build.VERSION.SDK_INT > 18) {
			// app-specific external folders, possibly on SD card
			File[] dirs = context.getExternalFilesDirs(null);
			for (int i = 0; i < dirs.length; i++) {
				BrisariaLogger.d(TAG, String.format("Android 19+ : Context.getExternalFilesDirs(): %s", dirs[i]));
			}
			// Scans backward from the last entry, so a secondary volume listed after the primary
			// one wins. For example, with two writable dirs, rIndex goes from 2 to 1 and dirs[1]
			// is picked.
			int rIndex = dirs.length;
			boolean found = false;
			// Start from last dirs
			while (!found && (rIndex > 0)){
				rIndex--;
				File dir = dirs[rIndex];
				if ( (dir!=null) && StorageUtils.canWriteDirectory(dir)) {
					this.bestPath = dir.getAbsolutePath();
					found = true;
				}
			}
			// Only runs when no external dir is writable; if the files dir is not writable either,
			// bestPath keeps the storage root or Pictures choice made above.
			if (!found) {
				// fall back to the internal app folder
				if (StorageUtils.canWriteDirectory(context.getFilesDir())) {
					this.bestPath = context.getFilesDir().getAbsolutePath();
				}
			}
		} else {
			// Android 18-
			if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
				// look for a writable non-internal mount
				List<StorageInfo> storage_list = getStorageList();

				BrisariaLogger.d(TAG, String.format("ExternalStorageDir: %s", Environment.getExternalStorageDirectory().getAbsolutePath()));
				int listCount;
				// Every writable non-internal mount overwrites bestPath, so the last such mount in
				// the list wins.
				for (listCount = 0; listCount < storage_list.size(); listCount++) {
					StorageInfo storageInfo = storage_list.get(listCount);
					BrisariaLogger.d(TAG, String.format("mount found: %s", storageInfo.path));
					if (!storageInfo.internal) {
						BrisariaLogger.d(TAG, String.format("Mounted external StorageDir found, path: %s", storageInfo.path));
						if (StorageUtils.canWriteDirectory(new File(storageInfo.path))) {
							this.bestPath = storageInfo.path;
						}
					}
				}
			} else {
				// no access to external storage, use the internal app folder
				if (StorageUtils.canWriteDirectory(context.getFilesDir())) {
					this.bestPath = context.getFilesDir().getAbsolutePath();
				}
			}
		}
		// create subfolder
		this.bestPath = this.bestPath + File.separator + "brisaria";
		File pathTest = new File(this.bestPath);
		// A failure to create the folder is only logged; the path is still cached and returned.
		if (!pathTest.exists()) {
			try {
				if (pathTest.mkdirs()) {
					BrisariaLogger.d(TAG, String.format("created dirs: %s", this.bestPath));
				} else {
					BrisariaLogger.d(TAG, String.format("could not create: %s", this.bestPath));
				}
			} catch(Exception e) {
				BrisariaLogger.e(TAG, "e", e);
			}
		}

		// A .nomedia file tells the Android media scanner to skip this folder. If it cannot be
		// created, for example because mkdirs failed, the IOException is logged and ignored.
		File nomediaFile = new File(pathTest, ".nomedia");
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				BrisariaLogger.d(TAG, String.format("could not create: %s", nomediaFile));
				e.printStackTrace();
			}
		}
		BrisariaLogger.d(TAG, String.format("bestPath: %s", this.bestPath));
		return this.bestPath;
	}

	/**
	 * Builds the candidate storage mounts from /proc/mounts and places the default Pictures path
	 * at index 0 when it is known. On a read error it returns whatever has been collected so far.
	 */
	public List<StorageInfo> getStorageList() {

		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String def_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
		// The def_path values describe the primary external storage and are used when its Pictures
		// path is added as the first entry.
		boolean def_path_internal = !Environment.isExternalStorageRemovable();
		String def_path_state = Environment.getExternalStorageState();
		boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED) || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		BufferedReader buf_reader = null;
		try {
			HashSet<String> paths = new HashSet<String>();
			buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			int device_number = 1;
			while( (line = buf_reader.readLine()) != null ) {
				// Only lines mentioning vfat, /mnt or /dev/fuse are considered; each one is split
				// on spaces into device, mount point, type and options.
				if( line.contains("vfat") || line.contains("/mnt") || line.contains("/dev/fuse") ) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String device = tokens.nextToken();
					String mount_point = tokens.nextToken();
					// paths removes duplicate mount points, so a volume mounted twice is listed
					// only once.
					if( paths.contains(mount_point) ) {
						continue;
					}
					BrisariaLogger.d(TAG, "found: " + mount_point);
					tokens.nextToken(); // file system type
					String flags = tokens.nextToken(); // take flags to recognise readonly mounts
					List<String> flag_list = Arrays.asList(flags.split(","));
					boolean read_only = flag_list.contains("ro");
					// A mount at the primary external storage root is recorded as def_path with
					// display number -1 at the front. Both paths are marked as seen, so the
					// fallback below does not add it again.
					if( mount_point.equals(Environment.getExternalStorageDirectory().getPath()) ) {
						// default path goes first
						paths.add(mount_point);
						paths.add(def_path);
						list.add(0, new StorageInfo(def_path, def_path_internal, read_only, -1));
					}
					else if( line.contains("/dev/block/vold") ) {
						// Skips secure, obb, mapper, tmpfs and media_rw mounts; the remaining vold
						// devices are recorded as non-internal with display numbers 1, 2 and so
						// on.
						if( !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs") && !line.contains("/mnt/media_rw") ) {
							BrisariaLogger.d(TAG, "vold adding: " + line);
							paths.add(mount_point);
							list.add(new StorageInfo(mount_point, false, read_only, device_number++));
						}
					}
					else if( line.contains("/dev/fuse") ) {
						// FUSE mounts for emulated storage and shell views are skipped, and the
						// rest share the same numbering.
						if( !line.contains("/storage/emulated/") && !line.contains("/mnt/shell/") ) {
							paths.add(mount_point);
							list.add(new StorageInfo(mount_point, false, read_only, device_number++));
						}
					}
				}
			}
			// Puts the default Pictures path at the front when no scanned mount matched it, but
			// only if the primary storage is mounted read-write or read-only.
			if( !paths.contains(def_path) ) {
				// if for some reason we don't have the default path
				if (def_path_available) {
					BrisariaLogger.d(TAG, String.format("def_path %s, def_path_internal %s, def_path_readonly %s", def_path, def_path_internal, def_path_readonly));
					list.add(0, new StorageInfo(def_path, def_path_internal, def_path_readonly, -1));
				}
			}
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			// Errors on close are ignored, since the list is already built.
			if( buf_reader != null ) {
				try {
					buf_reader.close();
				}
				catch(IOException e) {
				}
			}
		}
		return list;
	}
	
	/**
	 * Immutable description of one mount; display_number is -1 for the default path and counts up
	 * from 1 for other mounts in the order they are found.
	 */
	public static class StorageInfo {

		public final String path;
		public final boolean internal;
		public final boolean readonly;
		public final int display_number;

		StorageInfo(String path, boolean internal, boolean readonly, int display_number) {
			this.path = path;
			this.internal = internal;
			this.readonly = readonly;
			this.display_number = display_number;
		}
	}

	/**
	 * Clears the cache so that the next getAutoImageStoragePath call searches again, for example
	 * after storage has been mounted or removed.
	 */
	public void refresh() {
		this.bestPath = null;
	}

	public String getThumbnailPath(Context context) {
		// This deletes a .thumbs folder that sits beside the brisaria folder. The returned
		// .thumbs path is inside the brisaria folder and is not created here.
		File thumbs = new File(new File(getAutoImageStoragePath(context)).getParentFile().getAbsolutePath() + "/.thumbs");
		if (thumbs.exists()) {
			FileUtils.cascadingDelete(thumbs);
		}
		// This second call returns the cached path, so both .thumbs paths are derived from the
		// same base.
		File p = new File(getAutoImageStoragePath(context) + "/.thumbs");
		return p.getAbsolutePath();
	}

	/**
	 * Only logs the outcome: an existing directory is left as it is, and a failed mkdirs does not
	 * throw.
	 */
	private void createDir(File f) {
		if( !f.exists() ) {
			if( f.mkdirs() ) {
				BrisariaLogger.d(TAG, "Created sequence directory " + f.getAbsolutePath());
			}
			else {
				BrisariaLogger.d(TAG, "Could not create directory " + f.getAbsolutePath());
			}
		} else {
			BrisariaLogger.d(TAG, "Directory already exist, strange " + f.getAbsolutePath());
		}
	}

}
