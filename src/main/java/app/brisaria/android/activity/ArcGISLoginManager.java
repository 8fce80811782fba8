/*
 * A lazily created singleton holds one login listener and routes activity results to it. A result
 * carrying the GET_ARCGIS_LOGIN request code calls onSuccess with the token from the ACCESS_TOKEN
 * extra when it is RESULT_OK, and calls onCancel for any other result code. Results with other
 * request codes, or results arriving while no listener is registered, are ignored.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.content.Intent;

public class ArcGISLoginManager {
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * Request code that onActivityResult matches to recognise the login result.
     */
    static final int GET_ARCGIS_LOGIN = 2345;
    private static ArcGISLoginManager instance;
    private LoginListener loginListener;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ArcGISLoginManager getInstance() {
        if (instance == null) {
            instance = new ArcGISLoginManager();
        }
        return instance;
    }

    public void registerCallbackListener(LoginListener loginListener) {
        // Replaces any earlier listener, so only the most recently registered one is notified.
        this.loginListener = loginListener;
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getLoginListener() != null) {
            if (requestCode == GET_ARCGIS_LOGIN) {
                if (resultCode == Activity.RESULT_OK) {
                    String token = data.getStringExtra(ACCESS_TOKEN);
                    getLoginListener().onSuccess(token);
                } else {
                    getLoginListener().onCancel();
                }
            }
        }
    }

    public interface LoginListener {
        void onSuccess(String token);

        void onCancel();

        void onError(Exception exception);
    }
}
