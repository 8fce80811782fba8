/*
 * Sets up the main tabbed activity's navigation drawer and routes taps on its entries. The
 * constructor builds an array whose first slot is null, so the adapter's header takes position 0.
 * The six menu entries sit at positions 1 to 6, matching the cases in onItemClick. A State field
 * records whether this object last opened or closed the drawer, and toggleDrawer goes by that
 * field, not by the DrawerLayout. destroy hands off to the adapter so it stops receiving profile
 * updates.
 */
package app.brisaria.android.drawer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.brisaria.R;
import app.brisaria.android.activity.CreditsActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.SettingsActivity;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;

public class BrisariaNavigationDrawer implements AdapterView.OnItemClickListener {

    private static final String TAG = BrisariaNavigationDrawer.class.getCanonicalName();

    public static final String BETA_GROUP_URL = "https://play.google.com/apps/testing/app.brisaria";

    public static final String FORUM_URL = "https://forum.brisaria.com/";

    public enum State {
        OPENED, CLOSED,
    }

    /**
     * Starts as CLOSED. Only setDrawerState, openDrawer and closeDrawer change it, so a swipe
     * handled by the DrawerLayout alone leaves it as it was.
     */
    private State state = State.CLOSED;

    private ListView drawerList;

    private DrawerLayout drawerLayout;

    private NavigationDrawerAdapter adapter;

    private TextView appVersionTv;

    private TabbedMainActivity activity;

    private ListItem item;

    public BrisariaNavigationDrawer(TabbedMainActivity activity, DrawerLayout.DrawerListener listener) {
        this.activity = activity;
        // Placeholder for position 0, which NavigationDrawerAdapter draws as the header without
        // reading this slot.
        ListItem separator = null;
        // The array order fixes the positions handled in onItemClick; adding or moving an entry
        // means renumbering those cases.
        Object[] items = new Object[]{
                separator,
                new ListItem(activity.getString(R.string.settings), R.drawable.ic_settings),
                new ListItem(activity.getString(R.string.forum), R.drawable.ic_forum),
                new ListItem(activity.getString(R.string.logout), R.drawable.ic_logout),
                new ListItem(activity.getString(R.string.credits), R.drawable.ic_credits),
                new ListItem(activity.getString(R.string.beta), R.drawable.ic_beta),
                new ListItem(activity.getString(R.string.debug), R.drawable.ic_debug),};
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        appVersionTv = (TextView) activity.findViewById(R.id.appVersion);

        adapter = new NavigationDrawerAdapter(activity, items);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(this);
        // The caller's listener receives the layout's drawer events; this class registers none of
        // its own.
        drawerLayout.addDrawerListener(listener);
        // The version label is filled from the activity's static versionName through a formatted
        // string resource.
        appVersionTv.setText( activity.getString(R.string.app_version, TabbedMainActivity.versionName));

    }

    public void destroy() {
        adapter.destroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BrisariaLogger.d(TAG, "onItemClick() " + position);
        // Position 0 is the header and has no case, so tapping it only logs.
        switch (position) {
            case 1:
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
                // The fade transition applies only to opening settings.
                activity.overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
                break;
            case 2:
                openForumPage();
                // The business event is logged after the forum activity starts and uses the forum
                // property string.
                LoggingKt.logBusinessEvent(activity, new BusinessEvent.URLOpened(activity.getString(R.string.property_forum)));
                break;
            case 3:
                activity.showLogoutDialog(view);
                break;
            case 4:
                Intent credits = new Intent(activity, CreditsActivity.class);
                activity.startActivity(credits);
                break;
            case 5:
                Intent beta = new Intent(Intent.ACTION_VIEW, Uri.parse(BETA_GROUP_URL));
                activity.startActivity(beta);
                break;
            case 6:
                // If package info cannot be found, the error is logged and the tap does nothing
                // else.
                try {
                    Utils.sendLogs(activity);
                } catch (PackageManager.NameNotFoundException e) {
                    BrisariaLogger.d(TAG, "Exception getting package info " + e);
                }
                break;
        }
        BrisariaLogger.d(TAG, "onItemClick() " + position);
    }

    private void openForumPage() {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(BrisariaNavigationDrawer.FORUM_URL));
        activity.startActivity(in);
    }

    public void setDrawerState(State st) {
        state = st;
    }

    public State getState() {
        return state;
    }

    public void toggleDrawer() {
        switch (getState()) {
            case CLOSED:
                openDrawer();
                break;
            case OPENED:
                closeDrawer();
                break;
            default:
                BrisariaLogger.d(TAG, "No implementation for state " + getState());
        }
    }

    public void openDrawer() {
        // The state is set before the null check, so it changes even when there is no layout to
        // open.
        setDrawerState(State.OPENED);
        if (drawerLayout == null) {
            BrisariaLogger.d(TAG, "openDrawer() drawerLayout is null");
            return;
        }
        // Passing true animates the slide.
        drawerLayout.openDrawer(Gravity.START, true);
    }

    public void closeDrawer() {
        setDrawerState(State.CLOSED);
        if (drawerLayout == null) {
            BrisariaLogger.d(TAG, "closeDrawer() drawerLayout is null");
            return;
        }
        drawerLayout.closeDrawer(Gravity.START, true);
    }
}
