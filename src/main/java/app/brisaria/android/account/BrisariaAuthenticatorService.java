/*
 * On each bind, returns the binder of a new AccountAuthenticator, through which AccountManager
 * calls it.
 */
package app.brisaria.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BrisariaAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        final AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
