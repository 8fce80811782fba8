/*
 * Stops picture-upload syncing for the app's account on any broadcast it receives. It checks
 * whether a sync for the "com.brisaria.provider.pictureupload" authority is pending or active,
 * logs both states, and cancels only in that case.
 */
package app.brisaria.android.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.brisaria.android.activity.MainActivity;

public class CancelSyncBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = CancelSyncBroadcastReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Account account = MainActivity.getAccount(context);
		boolean isSyncPending = 
				ContentResolver.isSyncPending(account,
						"com.brisaria.provider.pictureupload");
		boolean isSyncActive = 
				ContentResolver.isSyncActive(account,
						"com.brisaria.provider.pictureupload");
		Log.i(TAG, "Pending: "+isSyncPending+", Active: "+isSyncActive);
		// Skips the cancel call when nothing is queued or running.
		if (isSyncPending || isSyncActive ){
			ContentResolver.cancelSync(account, "com.brisaria.provider.pictureupload");
		}
	}
}
