package com.brisaria.sdk.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Brisaria logged in user repository. If a user is not logged in, then null will be returned.
 */
public class CurrentUserRepository {

    static final String USERNAME_PREF = "UsernamePreference";
    static final String USERKEY_PREF = "UserKeyPreference";
    static final String USERTOKEN_PREF = "UserTokenPreference";
    static final String ORGANIZATIONS_PREF = "UserOrgPreference";

    /**
     * In-process cache. Once set, read returns it without consulting preferences again.
     */
    static MAPUser currentUser;

    /**
     * Creates a user's info cache
     * @param context An android {@link android.content.Context}
     * @param user The user to be stored
     */
    public static void create(final Context context, final MAPUser user) {
        // user must not be null. The cache is assigned before the first access would throw.
        currentUser = user;
        final SharedPreferences settings = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(USERNAME_PREF, currentUser.getUsername());
        prefEditor.putString(USERKEY_PREF, currentUser.getUserKey());
        prefEditor.putString(USERTOKEN_PREF, currentUser.getAccessToken());
        // apply() writes asynchronously, but the static cache makes read see the user immediately.
        prefEditor.apply();
    }

    /**
     * Retrieves a {@link MAPUser}
     * @param context An Android {@link android.content.Context}
     * @return The user if found or null instead.
     */
    public static MAPUser read(final Context context) {
        if(currentUser == null) {
            final SharedPreferences preferences = getDefaultSharedPreferences(context);
            if (preferences != null) {
                final String username = preferences.getString(USERNAME_PREF, null);
                final String userkey = preferences.getString(USERKEY_PREF, null);
                final String usertoken = preferences.getString(USERTOKEN_PREF, null);
                // All three values are required. A partial set leaves the result null.
                if (username != null && userkey != null && usertoken != null) {
                    currentUser = new MAPUser(username,userkey,usertoken);
                }
            }
        }
        return currentUser;
    }

    /**
     * Deletes a user's info cache
     * @param context An android {@link android.content.Context}
     */
    public static void delete(final Context context) {
        // Clearing the cache first makes the next read fall back to preferences, which are emptied
        // below.
        currentUser = null;
        final SharedPreferences settings = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefEditor = settings.edit();
        // Only the three user keys are removed. ORGANIZATIONS_PREF is left in place.
        prefEditor.remove(USERNAME_PREF);
        prefEditor.remove(USERKEY_PREF);
        prefEditor.remove(USERTOKEN_PREF);
        prefEditor.apply();
    }

    private static SharedPreferences getDefaultSharedPreferences(final Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stored as given, replacing any earlier value. It is not part of the cached MAPUser.
     */
    public static void addOrganizations(final Context context, String s) {
        final SharedPreferences settings = getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(ORGANIZATIONS_PREF,s);
        prefEditor.apply();
    }
}
