/*
 * Checks under Robolectric that the app registers exactly one service for the system's
 * account-authenticator action. It also checks that the service's XML declares the com.brisaria
 * account type and that the service binds. Finally it checks that an addAccount request returns an
 * intent that opens the sign-in screen with its login button shown and the account type passed
 * along.
 */
package app.brisaria.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import app.brisaria.R;
import app.brisaria.android.activity.AuthenticateActivity;
import app.brisaria.testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BrisariaAuthenticatorServiceTest {

    @Test
    public void theDeclaredAuthenticatorLeadsAddAccountToTheSignInScreen() throws Exception {
        // The sign-in screen built below talks to this server when it is created, so the server is
        // started first.
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The bind action is limited to this package, so services of other installed apps can't
        // change the count.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(BrisariaAuthenticatorService.class.getName(), found.get(0).serviceInfo.name);
        // The service's metadata, under the same action name, holds the resource id of the
        // authenticator XML.
        XmlResourceParser xml = app.getResources().getXml(found.get(0).serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator"));
        // Skips the document-start event to reach the root element, whose attribute is read next.
        while (xml.next() != XmlPullParser.START_TAG) { }
        assertEquals("com.brisaria", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        assertNotNull(Robolectric.setupService(BrisariaAuthenticatorService.class).onBind(bind));

        // What the system asks the authenticator when the user adds a Brisaria account in Settings.
        Bundle answer = new AccountAuthenticator(app).addAccount(null, "com.brisaria", "Full access", null, null);
        Intent signIn = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticateActivity.class.getName(), signIn.getComponent().getClassName());
        // setup() runs create, start and resume, so the view tree exists for the isShown check.
        ActivityController<AuthenticateActivity> screen = Robolectric.buildActivity(AuthenticateActivity.class, signIn).setup();
        assertTrue(screen.get().findViewById(R.id.login_button).isShown());
        assertEquals("com.brisaria", screen.get().getIntent().getStringExtra(AuthenticateActivity.ARG_ACCOUNT_TYPE));
        // Destroys the screen so it doesn't outlive the test.
        screen.pause().stop().destroy();
    }
}
