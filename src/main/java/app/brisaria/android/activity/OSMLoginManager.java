/*
 * Holds one shared LoginListener and turns an activity result for the OSM login request into a
 * callback on it.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.content.Intent;

public class OSMLoginManager {

  static final int GET_OSM_LOGIN = 56788;
  public static final String ACCESS_TOKEN = "access_token";
  private static OSMLoginManager instance;
  private LoginListener loginListener;

  public interface LoginListener {
    public void onCancel();

    public void onSuccess(String token);

    public void onError(Exception ex);
  }

  public static OSMLoginManager getInstance() {
    if (instance == null) {
      instance = new OSMLoginManager();
    }
    return instance;
  }

  /**
   * Sets the callback for this singleton.
   */
  public void registerCallbackListener(LoginListener inListener) {
    loginListener = inListener;
  }

  public LoginListener getLoginListener(){
    return loginListener;
  }

  /**
   * Does nothing without a listener or when requestCode is not GET_OSM_LOGIN. RESULT_OK passes the
   * ACCESS_TOKEN extra, which is null if absent, to onSuccess. Every other result code, including
   * RESULT_CANCELED, goes to onCancel.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    final LoginListener listener = getLoginListener();
    if (listener == null) {
      return;
    }
    if (requestCode == GET_OSM_LOGIN) {
      if (resultCode == Activity.RESULT_OK) {
        String accessToken = data.getStringExtra(ACCESS_TOKEN);
        listener.onSuccess(accessToken);
      } else {
        listener.onCancel();
      }
    }
  }

}
