/*
 * Checks that Robolectric builds the app with its own manifest and resources: the application is a
 * BrisariaApplication, getAppContext returns that instance, and the app name resolves to Brisaria.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.brisaria.R;

@RunWith(RobolectricTestRunner.class)
public class BrisariaApplicationTest {

    @Test
    public void startsWithTheAppsOwnManifestAndResources() {
        Application application = RuntimeEnvironment.getApplication();
        assertEquals(BrisariaApplication.class, application.getClass());
        // assertSame, not assertEquals: the static context must be this very object.
        assertSame(application, BrisariaApplication.getAppContext());
        assertEquals("Brisaria", application.getString(R.string.app_name));
    }
}
