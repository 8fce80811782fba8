package app.brisaria.android.service;

import android.content.Context;

import app.brisaria.android.activity.Utils;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher icon's badge: the number of pictures left to upload.
 */
public class BadgeUtils {

    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void updateBadge(Context context) {
        setBadge(context, Utils.getAllPics(context, false).size());
    }
}
