/*
 * Tests the upload service end to end against the server replacement. Each test signs up a new
 * user, writes sequence folders through TestSequences, and causes an upload start request. It then
 * builds the requested service with runStartedService and polls the server's sequence list with
 * waitFor until the expected count appears.
 */
package com.brisaria.sdk.internal.upload;

import static org.junit.Assert.assertEquals;
import static com.brisaria.sdk.TestSequences.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.TestSequences;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Date;

import app.brisaria.android.StorageUtils;
import app.brisaria.android.activity.LoginTask;
import app.brisaria.android.sync.BrisariaUploadSyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class BrisariaUploadServiceTest {

    /** Every queued sequence is uploaded into its own session, also when nobody observes. */
    @Test
    public void uploadsTheNextSequenceWithoutAnObserver() throws Exception {
        // Routes Robolectric's log output to standard output, so the service's log lines show in
        // the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives a new user name for each run, so the server's list for that
        // user holds only this test's sequences.
        MAPUser user = TestSequences.signUp("svc" + System.nanoTime() % 1000000);
        MAPLoginManager.getInstance().setCurrentUser(app, user);
        // The folder's name "cam" is used as the capture device name when the sequences are
        // written.
        File device = new File(app.getFilesDir(), "brisaria/cam");
        // The two starts are 10,000,000 ms, about 2.8 h, apart, so "second" is the newer capture;
        // it has 2 images and "first" has 3.
        File first = TestSequences.writeSequence(app, device, "first", new Date(1588320000000L), 3);
        File second = TestSequences.writeSequence(app, device, "second", new Date(1588330000000L), 2);

        // This only records a start request for the service; nothing uploads until
        // runStartedService builds the service from that intent.
        BrisariaUploadService.startUpload(MAPFileManager.getSequences(device, false), true, app, null);
        TestSequences.runStartedService();

        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 2);
        JsonArray sequences = TestSequences.sequencesOnServer(user);
        // The server lists newest capture first, so index 0 is "second" with 2 track points and
        // index 1 is "first" with 3.
        assertEquals(2, sequences.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        assertEquals(3, sequences.get(1).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        // After a successful upload, no image files remain in either sequence folder.
        assertEquals(0, first.list(MAPFileManager.FILTER_IMAGES).length);
        assertEquals(0, second.list(MAPFileManager.FILTER_IMAGES).length);
    }

    /** After the old sign-in, a sync hands the sequences marked for upload on to the service for that user. */
    @Test
    public void aSyncAfterTheOldSignInUploadsTheSequences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MAPUser user = TestSequences.signUp("old" + System.nanoTime() % 1000000);
        // Written under the app's default image storage path, the folder a sync started by sign-in
        // would look in.
        File device = new File(StorageUtils.getInstance().getDefaultImageStoragePath(app), "cam");
        TestSequences.writeSequence(app, device, "marked", new Date(1588340000000L), 2);
        // The upload token, e-mail and password extras are empty; only the name, token and user
        // key come from the real signed-up user.
        LoginTask.finishLogin(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getUsername())
                .putExtra(AccountManager.KEY_AUTHTOKEN, user.getAccessToken())
                .putExtra("PARAM_USERNAME", user.getUsername()).putExtra("PARAM_USER_UUID", user.getUserKey())
                .putExtra("PARAM_UPLOAD_TOKEN", "").putExtra("PARAM_EMAIL", "").putExtra("USER_PASS", ""),
                Robolectric.setupActivity(Activity.class));
        // A connected Wi-Fi network is made active before the sync runs, so any connectivity check
        // in that path finds one.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the framework runs the sync that the sign-in asked for, with its extras
        Account account = new Account(user.getUsername(), "com.brisaria");
        // The extras come from the sync that finishLogin requested for this account and authority,
        // as recorded by the shadow content resolver.
        Bundle requested = ShadowContentResolver.getStatus(account, "com.brisaria.provider.pictureupload").syncExtras;
        new BrisariaUploadSyncAdapter(app, true).onPerformSync(account,
                requested, "com.brisaria.provider.pictureupload", null, new SyncResult());
        // Calling the adapter only queues a start request; this runs the service it asked for.
        TestSequences.runStartedService();

        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 1);
    }
}
