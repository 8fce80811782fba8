package com.brisaria.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brisaria.sdk.internal.Utils;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

/**
 * The MAPLoginManager contains most login related functionality
 */

public class MAPLoginManager {

    private static MAPLoginManager mapLoginManager;

    private MAPLoginManager() {
    }


    /**
     * Created lazily on the first call and reused after that.
     */
    public static MAPLoginManager getInstance() {
        if (mapLoginManager == null) {
            mapLoginManager = new MAPLoginManager();
        }

        return mapLoginManager;
    }

    /**
     * Starts the login flow
     * The result of the call to this action will be notified in the {@link Activity#onActivityResult(int, int, Intent)}
     * and from there you need to hand over to: {@link MAPLoginManager#handleLoginResult(int, int, Intent, MAPLoginObserver)}
     *
     * @param activity The activity that is used to start the activity flow for the login process
     */
    public void login(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);

        activity.startActivityForResult(intent, LoginActivity.BRISARIA_LOGIN_REQUEST);
    }

    /**
     * Gets the current user from the persisted user repository
     *
     * @param context {@link Context}, will be used to access the persisted user repository
     * @return Returns the user read from the persisted user repository
     */
    public MAPUser getCurrentUser(Context context) {
        return CurrentUserRepository.read(context);
    }

    /**
     * Sets the given user as the current user
     *
     * @param context     {@link Context}, will be used to access the persisted user repository
     * @param newCurrentUser The current user
     */
    public void setCurrentUser(Context context, MAPUser newCurrentUser) {
        CurrentUserRepository.create(context, newCurrentUser);
    }

    /**
     * Log's out the given user by invalidating the access token on the server
     *
     * @param context      {@link Context}, will be used to access the persisted user repository
     * @param logoutObserver The observer that will be notified when the credentials are invalidated and deleted
     */
    public void logout(final Context context, final MAPLogoutObserver logoutObserver) {

        // The access token comes from the persisted current user. The request runs on the io
        // scheduler, and the observer is called on the main thread.
        new AuthRxService().logOut(Utils.getAppClientId(context),
                MAPLoginManager.getInstance().getCurrentUser(context).getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<Integer>>() {
                    @Override
                    public void accept(Response<Integer> responseBodyResponse) {
                        // The local user is deleted only after the server accepts the logout. On
                        // failure the stored credentials stay in place.
                        if (responseBodyResponse.isSuccessful()) {
                            CurrentUserRepository.delete(context);
                            logoutObserver.logoutCompleted();
                        } else {
                            logoutObserver.logoutFailed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logoutObserver.logoutFailed();
                    }
                });
    }

    /**
     * This method must be called from the {@link Activity#onActivityResult(int, int, Intent)}
     * because it notifies the login observer when something happened.
     * Important the method is made to redirect the result of the activity result one to one so
     * it's able to check for the correct login request and then react on it's result
     *
     * @param requestCode   the request code that you received in the {@link Activity#onActivityResult(int, int, Intent)}
     * @param resultCode    the result code that you received in the {@link Activity#onActivityResult(int, int, Intent)}
     * @param data          the data that you received in the {@link Activity#onActivityResult(int, int, Intent)}
     * @param loginObserver the observer that will be notified of the result
     */
    public void handleLoginResult(int requestCode, int resultCode, Intent data, MAPLoginObserver loginObserver) {
        // Other request codes are ignored, so callers can forward every activity result here.
        if (requestCode == LoginActivity.BRISARIA_LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                MAPUser mapUser = (MAPUser) data.getSerializableExtra(LoginActivity.BRISARIA_LOGGED_IN_USER);
                loginObserver.loginCompleted(mapUser);
            } else {
                loginObserver.loginCanceled();
            }
        }
    }
}
