/*
 * Keeps a cache of 200×200 JPEG thumbnails, one per picture file name, in the thumbnail directory
 * given by StorageUtils. getThumb returns the cached file when it exists. Otherwise it starts an
 * AsyncTask that decodes, scales and saves the picture through saveBitmapToPath, and returns the
 * original file in the meantime. deleteThumb removes single entries and clearCache empties the
 * directory, while run lets the lookup be queued as a Runnable. Entries are keyed by file name
 * only, so pictures with the same name in different folders share one thumbnail.
 */
package app.brisaria.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Finds the thumbnail for a given file
 *
 */
public class Thumbs implements Runnable{

	final File file;
	final Context context;
	private final static String TAG = Thumbs.class.getName();

	public Thumbs(Context context, File file) {
		this.context = context;
		this.file = file;
	}

	/**
	 * Returns the cached thumbnail if present; otherwise starts generating it
	 * in the background and returns the original file.
	 */
	
	public static File getThumb(final Context context, File displayedPhoto) {
		// A single-element array, so the anonymous task can write the start time in onPreExecute
		// and read it in onPostExecute.
		final long[] start = new long[1];
		if (displayedPhoto != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			File path = displayedPhoto;
			// With thumbnail generation turned off (default on), the original file is returned
			// untouched.
			if (preferences.getBoolean("pref_key_generate_thumbs", true)) {
				path = new File(StorageUtils.getInstance()
						.getThumbnailPath(context) + "/" + displayedPhoto.getName());
				if (!path.exists()) { 
					// Prepares a Looper on a calling thread that has none, such as one running
					// run(), before the AsyncTask is created.
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					final File displayedPhoto1 = displayedPhoto;
					(new AsyncTask<Void, Void, Intent>() {
						@Override
						protected Intent doInBackground(Void... params) {
							try {
								BufferedInputStream bis = new BufferedInputStream(
										new FileInputStream(displayedPhoto1));
								Bitmap bm;
								try {
									bm = BitmapFactory
											.decodeStream(bis);
								} finally {
									try {
										bis.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (bm != null){
									// Scales straight to 200×200 whatever the aspect ratio, so
									// non-square pictures are stretched; a file that doesn't
									// decode to a bitmap yields no thumbnail.
									Bitmap mini = Bitmap.createScaledBitmap(bm, 200, 200, true);
									saveBitmapToPath(mini,context,displayedPhoto1.getName());
								}
							} catch (FileNotFoundException e) {		
								e.printStackTrace();
							}
							// The result is unused; onPostExecute only logs the elapsed time.
							return null;
						}
						@Override
						protected void onPreExecute() {
							start[0] = System.currentTimeMillis();
						}
						@Override
						protected void onPostExecute(Intent intent) {
							BrisariaLogger.d(TAG, "Generating thumb took "+(System.currentTimeMillis() - start[0])+" ms");
						}	
					}).execute();
				} else {
					// Only a thumbnail that already exists is returned; one scheduled just now is
					// found on a later call.
					displayedPhoto = path;
				}
			}
		}
		return displayedPhoto;
	}
	
	public static void saveBitmapToPath(Bitmap bmp, Context context, String name) {
		    FileOutputStream out = null;
		    try {
	    	File file = new File(StorageUtils.getInstance()
					.getThumbnailPath(context) + "/" + name);
		    	// Creates the thumbnail directory on the first save.
		    	if (!file.getParentFile().exists()){
		    		file.getParentFile().mkdirs();
		    	}
		    	BrisariaLogger.d(TAG, String.format("saving thumb to %s", file.getAbsolutePath()));
		    	out = new FileOutputStream(file);
		        // Writes JPEG at quality 100 under the picture's original file name, whatever its
		        // extension.
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    } catch (Exception e) {
		       e.printStackTrace();
		    } finally {
		       try{
		           if (out != null){
		               out.close();
		           }
		       } catch(IOException e) {
		    	   e.printStackTrace();
		       }
		    }
	}

	/**
	 * Removes a file from the cache;
	 */
	
	public static void deleteThumb(Context context, File file) {
		// Checks the original picture, not the thumbnail; if the picture is already gone, its
		// thumbnail stays until clearCache runs.
		if (file.exists()) {
			try {
				File f = new File(StorageUtils.getInstance()
						.getThumbnailPath(context) + "/" + file.getName());
				f.delete();
			} catch (Exception e) {
				BrisariaLogger.e(TAG, "exception", e);
			}
		}
	}
	


	public static void clearCache(Context context) {
		// Collects the files under the thumbnail directory through Utils.walk and deletes each
		// one, ignoring whether the delete succeeded.
		List<File> thumbs = Utils.walk(
				new File(StorageUtils.getInstance().getThumbnailPath(
						context)), true);
		for (File f : thumbs) {
			f.delete();
		}
	}

	@Override
	public void run() {
		// Discards the returned path; running this only schedules thumbnail generation when no
		// thumbnail is cached.
		Thumbs.getThumb(context, file);
	}
	
}
