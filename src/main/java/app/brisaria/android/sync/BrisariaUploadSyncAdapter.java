/*
 * Decides on each sync request whether to upload pending pictures, then hands the work to an
 * UploadService. onPerformSync first counts the pending pictures, clears the thumbnail cache when
 * none remain, and reports the count to MixPanel and the launcher badge. It then checks the
 * battery, network and auto-sync preferences before uploading. A manual sync, marked by the
 * "manual_sync_request" extra, overrides only the battery check and the auto-sync preference, not
 * the network check. The UploadService is created lazily and shared with onSyncCanceled, which
 * cancels it.
 */
package app.brisaria.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.service.BadgeUtils;
import app.brisaria.android.service.MixPanel;

public class BrisariaUploadSyncAdapter extends AbstractThreadedSyncAdapter {
	private final static String TAG = BrisariaUploadSyncAdapter.class
			.getName();
	private AccountManager mAccountManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder builder;
	private SharedPreferences preferences;
	/**
	 * Null until the first sync reaches the upload step and reused after that; while it is null, a
	 * cancel has nothing to stop.
	 */
	private UploadService upload;

	public BrisariaUploadSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mAccountManager = AccountManager.get(context);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = 
				PreferenceManager.getDefaultSharedPreferences(context);
		builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon603x);
		builder.setAutoCancel(true);
		// Passes the "pref_key_write_trace" preference, default false, when obtaining the logger
		// instance.
		BrisariaLogger.getInstance(PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						"pref_key_write_trace", false));
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// An empty result from Utils.getAllPics with false means no pictures are counted, so the
		// whole thumbnail cache is cleared.
		int total = Utils.getAllPics(getContext(), false).size();
		if (total == 0){
			Thumbs.clearCache(getContext());
		}
		MixPanel.instance(getContext()).getPeople().set("Photos left to upload", total);
		boolean isManualSync = extras.getBoolean("manual_sync_request", false);
		BrisariaLogger.d(TAG,
				String.format("onPerformSync for account[%s], extras %s, ", account.name, extras));
		BadgeUtils.setBadge(getContext(), total);
		// Battery rule: if syncing on battery is turned off (default on) and the device isn't
		// charging, only a manual sync goes on.
		if (!preferences.getBoolean("pref_key_sync_on_battery", true)
				&& !Utils.isCharging(getContext())) {
			if (!isManualSync) {
				BrisariaLogger.d(TAG, "not charging -> not charging");
				return;
			}
			BrisariaLogger
					.d(TAG,
							"not charging, but manual synch requested, synching");
		}
		BrisariaLogger.d(
				TAG,
				String.format("Cell sync pref: %s",
						preferences.getBoolean("pref_key_upload_over_cell", false)));
		// Network rule: without a high-speed network, the upload goes ahead only if uploading over
		// cell is allowed (default off); manual syncs are not exempt here.
		if (!Utils.highSpeedNetworkIsConnected(getContext())
				&& !preferences.getBoolean("pref_key_upload_over_cell", false)) {
			BrisariaLogger.d(TAG, "not syncing, no non-mobile network");
			return;
		}
		boolean sync = preferences.getBoolean("pref_key_sync_auto",
				true);
		BrisariaLogger.d(TAG, "autosync " + sync);
		// Either the auto-sync preference (default true) or a manual request is enough; a
		// walled-garden connection silently skips both the upload and the "done" log.
		if (sync || isManualSync) {
			if (!Utils.isWalledGardenConnection()) {
				try {
					// The UploadService is kept across syncs so that onSyncCanceled can reach the
					// running upload. Exceptions are printed and counted in syncResult as I/O
					// errors so that the framework retries.
					if (upload == null){
						upload = new UploadService(getContext());
					}
					upload.startUpload(account, syncResult, mAccountManager);			
				} catch (Exception e) {
					e.printStackTrace();
					syncResult.stats.numIoExceptions++;
				}
				BrisariaLogger.d(TAG,
						"onPerformSync for account[" + account.name + "], done.");
			}
		} else {
			BrisariaLogger.d(TAG, "no sync preference, not syncing");
		}
	}

	@Override
	public void onSyncCanceled() {
		BrisariaLogger.d(TAG, "onSyncCanceled");
		// Logs the current stack trace to show which caller triggered the cancel.
		BrisariaLogger.d(TAG, "canceling",Thread.currentThread().getStackTrace());
		if (upload != null){
			upload.cancel();
		}
		// Calling super after cancelling the upload lets the framework interrupt the sync thread
		// as it normally does.
		super.onSyncCanceled();
	}

}
