package com.brisaria.sdk.internal.upload;

import static org.junit.Assert.assertEquals;
import static com.brisaria.sdk.TestSequences.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BrisariaUploadServiceTest {

    /** Every queued sequence is uploaded into its own session, also when nobody observes. */
    @Test
    public void uploadsTheNextSequenceWithoutAnObserver() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        MAPUser user = TestSequences.signUp("svc" + System.nanoTime() % 1000000);
        MAPLoginManager.getInstance().setCurrentUser(app, user);
        File device = new File(app.getFilesDir(), "brisaria/cam");
        File first = TestSequences.writeSequence(app, device, "first", new Date(1588320000000L), 3);
        File second = TestSequences.writeSequence(app, device, "second", new Date(1588330000000L), 2);

        BrisariaUploadService.startUpload(MAPFileManager.getSequences(device, false), true, app, null);
        TestSequences.runStartedService();

        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 2);
        JsonArray sequences = TestSequences.sequencesOnServer(user);
        assertEquals(2, sequences.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        assertEquals(3, sequences.get(1).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        assertEquals(0, first.list(MAPFileManager.FILTER_IMAGES).length);
        assertEquals(0, second.list(MAPFileManager.FILTER_IMAGES).length);
    }
}
