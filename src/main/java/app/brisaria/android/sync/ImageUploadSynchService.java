/*
 * Bound service that hands the single upload sync adapter's binder to the sync framework.
 */
package app.brisaria.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.brisaria.android.activity.BrisariaLogger;

public class ImageUploadSynchService extends Service {

	/**
	 * Static, so one adapter and its kept UploadService last across service instances in the
	 * process.
	 */
	private static BrisariaUploadSyncAdapter sSyncAdapter = null;
	private static final String TAG = ImageUploadSynchService.class.getName();

	@Override
	public void onCreate() {
		BrisariaLogger.d(TAG, "initializing");
		if (sSyncAdapter == null) {
			sSyncAdapter = new BrisariaUploadSyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having run first, which the service lifecycle ensures before binding.
		return sSyncAdapter.getSyncAdapterBinder();
	}

}
