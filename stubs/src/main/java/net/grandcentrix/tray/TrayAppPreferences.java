// Stand-in for the tray library (net.grandcentrix.tray), which no Maven registry serves: written
// from this app's calls. Values persist in a private SharedPreferences file named "tray".
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayAppPreferences {

    private final SharedPreferences store;

    public TrayAppPreferences(Context context) {
        store = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }
}
