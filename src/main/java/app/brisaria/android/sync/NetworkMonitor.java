/*
 * Compares the current network against the upload preferences on each broadcast. Without a
 * high-speed network, and with cell uploads not allowed, it cancels an active upload sync. With a
 * high-speed network it does one of two things: if auto-sync is off, it notifies the user that
 * pictures are waiting; if auto-sync is on, the battery rule is met and there is exactly one
 * account, it requests an expedited sync. It uses the same preference keys and sync authority as
 * the sync adapter, whose onPerformSync applies the battery and network rules again when the sync
 * runs.
 */
package app.brisaria.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import app.brisaria.R;
import app.brisaria.android.activity.MainActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;

public class NetworkMonitor extends BroadcastReceiver {
	private static String TAG = NetworkMonitor.class.getName();
	

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Account[] accounts = AccountManager.get(context)
				.getAccountsByType("com.brisaria");
		// Nothing happens without a "com.brisaria" account, and only the first account is acted
		// on.
		if (accounts.length != 0) {
			// With no high-speed network the method always returns here. It cancels only an active
			// sync, not a pending one, and only when cell uploads are disallowed.
			if (!Utils.highSpeedNetworkIsConnected(context)) {
				if (!preferences.getBoolean("pref_key_upload_over_cell", false)) {
					if (ContentResolver.isSyncActive(accounts[0], "com.brisaria.provider.pictureupload")) {
						BrisariaLogger.d(TAG, "Cell network and active sync, cancelling");
						ContentResolver.cancelSync(accounts[0],
								"com.brisaria.provider.pictureupload");
					}
				}
				return;
			}
			BrisariaLogger.d(TAG, "We have Wifi or Ethernet Connection.");
			// Auto-sync off: instead of syncing, post a notification if Utils.getAllPicsToUpload
			// finds pictures; for example, 3 pictures gives the title "Press here to upload 3
			// pictures to Brisaria."
			if (!preferences.getBoolean("pref_key_sync_auto", true)) {
				BrisariaLogger.d(TAG, "No Wifi Sync preference, not syncing");
				final int nrOfPics = Utils.getAllPicsToUpload(context).size();
				if (nrOfPics != 0) {
					Intent resultIntent = new Intent(context, MainActivity.class);
					// Building the back stack from MainActivity's declared parents makes Back,
					// from the screen the notification opens, go up through those parents.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					NotificationManager mNotificationManager = 
						    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.icon603x)
						.setAutoCancel(true)
						.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
						.setContentTitle(String.format("Press here to upload %s pictures to Brisaria.", nrOfPics))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format("Upload the pictures from the 'Review' screen in the Brisaria app.")))
						.setTicker(String.format("%s Brisaria pictures ready to upload.", nrOfPics))
						.build();
					// Uses the fixed id 0, so each new notification replaces the previous one
					// instead of stacking.
					mNotificationManager.notify(0, notification);				
				}
			}
			else {
				if (!preferences.getBoolean("pref_key_sync_on_battery", true)
						&& !Utils.isCharging(context)) {
					BrisariaLogger.d(TAG, "Not on charger and syncing on battery disabled, not syncing");
				}
				else if (accounts.length == 1) {
					// The extras set the framework's manual and expedited flags. The adapter's own
					// manual check reads the separate "manual_sync_request" key, so there this
					// request counts as non-manual and relies on auto-sync being on.
					Bundle settingsBundle = new Bundle();
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					ContentResolver.requestSync(accounts[0],
							"com.brisaria.provider.pictureupload", settingsBundle);
				} else {
					// Reached only with two or more accounts, in which case no sync is requested.
					BrisariaLogger.d(TAG, "Don't have Wifi Connection");
				}
			}
		}
	}
}
