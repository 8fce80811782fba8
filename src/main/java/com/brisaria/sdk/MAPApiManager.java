package com.brisaria.sdk;

import android.app.Activity;

import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.internal.Utils;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * SDK calls to the API that the login screen needs: reads the signed-in user with a fresh access
 * token and keeps it as the current user.
 */
public class MAPApiManager {

    private static MAPApiManager instance;

    public static MAPApiManager getInstance() {
        if (instance == null) {
            instance = new MAPApiManager();
        }
        return instance;
    }

    /**
     * Fetches /v3/me with the token off the main thread; on success stores the user and tells the
     * observer on the main thread.
     */
    public void fetchCurrentUser(final Activity activity, final String accessToken, final MAPApiObserver observer) {
        new Thread(() -> {
            MAPUser user = null;
            Request request = new Request.Builder()
                    .url(System.getProperty("brisaria.server", "https://a.brisaria.com") + "/v3/me?client_id=" + Utils.getAppClientId(activity))
                    .header("Authorization", "Bearer " + accessToken)
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (response.isSuccessful()) {
                    JSONObject me = new JSONObject(response.body().string());
                    user = new MAPUser(me.getString("username"), me.getString("key"), accessToken);
                }
            } catch (Exception e) {
                BrisariaLogger.e("SDK", "Could not fetch the current user", e);
            }
            final MAPUser found = user;
            activity.runOnUiThread(() -> {
                if (found != null) {
                    CurrentUserRepository.create(activity, found);
                    observer.apiCallFinished();
                } else {
                    observer.apiCallFailed();
                }
            });
        }).start();
    }
}
