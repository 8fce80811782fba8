/*
 * List adapter for the navigation drawer: position 0 is a profile header and every other position
 * is a menu entry with an icon and a name. It registers as a ProfileListener, and its constructor
 * asks the manager to load profile, stats and sequences unless a profile is already cached.
 * Results arrive through onLoaded, which updates the profile field and runs setHeader again.
 * setHeader fills the most recently inflated header on the UI thread. The bindingHeader flag tells
 * binding during getView apart from later refreshes, and only a refresh calls
 * notifyDataSetChanged.
 */
package app.brisaria.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.feed.UserStats;
import app.brisaria.android.profile.Profile;
import app.brisaria.android.profile.ProfileListener;
import app.brisaria.android.profile.ProfileManager;
import app.brisaria.android.profile.ProfileSequences;

import com.bumptech.glide.Glide;

public class NavigationDrawerAdapter extends ArrayAdapter<Object> implements ProfileListener {

    private static final String TAG = NavigationDrawerAdapter.class.getCanonicalName();

    private volatile Activity activity;

    private Object[] values;

    /**
     * Set by onProfileLoaded and read inside the runnable posted to the UI thread; stats are
     * merged into this same object.
     */
    private volatile Profile profile;

    /**
     * Only the latest inflated header is kept, so later loads never update header views inflated
     * earlier.
     */
    private volatile View header;

    /**
     * True only while getHeader is calling setHeader.
     */
    private volatile boolean bindingHeader;

    private final ProfileManager manager;

    public NavigationDrawerAdapter(Activity context, Object[] values) {
        // -1 is passed as the resource id because getView inflates its own layouts.
        super(context, -1, values);
        this.activity = context;
        this.values = values;

        manager = ProfileManager.getInstance(BrisariaAccountManager.getInstance().getUsername(context), BrisariaAccountManager.getInstance().getUserUUID(context));
        manager.addProfileListener(this);
        profile = manager.getProfile();
        // Loading starts only when no profile is cached; the results come back through onLoaded.
        if(profile == null){
            manager.loadProfile(BrisariaServerFacade.getJwt(context));
            manager.loadStats(BrisariaServerFacade.getJwt(context), BrisariaAccountManager.getInstance().getUserUUID(context));
            manager.loadSequences(BrisariaServerFacade.getJwt(context));
        }
    }

    /**
     * Stops the profile updates; the drawer calls this when its activity is destroyed.
     */
    public void destroy() {
        manager.removeProfileListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new view.
        if (position == 0) {
            return getHeader(convertView, parent);
        }
        // values[0] is null and is handled above; every other slot must be a ListItem for this
        // cast.
        return getListItem(convertView, parent, (ListItem) values[position]);
    }

    private View getHeader(View convertView, ViewGroup parent) {
        header = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_header, parent, false);
        // While this is set, the runnable captures refresh as false. Calling notifyDataSetChanged
        // during getView would make the list rebuild the header it is still building.
        bindingHeader = true;
        setHeader();
        bindingHeader = false;

        return header;
    }

    private View getListItem(View convertView, ViewGroup parent, ListItem item) {
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.drawer_text);

        ImageView imageView = (ImageView) view.findViewById(R.id.drawer_icon);
        imageView.setImageResource(item.getIcon());
        textView.setText(item.getName());
        return view;
    }

    private void setHeader() {

        // Until the profile arrives, the header shows the layout's default content.
        if(this.profile == null || activity == null || header == null){
            BrisariaLogger.d(TAG, "Profile, activity or header is null, not setting data");
            return;
        }

        // Captured now because bindingHeader is reset to false before the posted runnable may run.
        final boolean refresh = !bindingHeader;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView profileTextView = (TextView) header.findViewById(R.id.profile_username);
                TextView emailTextView = (TextView) header.findViewById(R.id.profile_email);

                TabbedMainActivity.setText(profileTextView, profile.getName());

                // isDestroyed exists only from API 17, so older releases check isFinishing alone.
                // This keeps Glide from loading into a finishing or destroyed activity.
                if(activity != null && ! activity.isFinishing() && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ! activity.isDestroyed() || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)){
                    Glide.with(activity)
                            .load(profile.getAvatarURL())
                            .into((ImageView)header.findViewById(R.id.card_image));
                }

                // A refresh makes the list call getView again. That inflates a new header, which
                // is bound without a refresh, so the cycle stops after one round.
                if (refresh) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    private void onProfileLoaded(Profile profile){
        BrisariaLogger.d(TAG, "onProfileLoaded()");
        this.profile = profile;
        setHeader();
    }

    private void onStatsLoaded(UserStats stats){
        BrisariaLogger.d(TAG, "onProfileLoaded()");
        if(profile != null) {
            // Stats that arrive before the profile are dropped, though setHeader still runs. The
            // total distance is stored divided by 1000.
            profile.setDistance(stats.getSequences().getTotal_distance() / 1000);
            profile.setSequenceCount(stats.getSequences().getTotal_count());
            profile.setImages(stats.getImages().getTotal_count());
        }
        setHeader();
    }

    private void onSequencesLoaded(ProfileSequences sequences){
        // Sequences are only logged; the header does not use them.
        BrisariaLogger.d(TAG, "onSequencesLoaded()");
    }


    @Override
    public void onLoaded(Action action, Object data) {
        // data is cast according to action, so each action must carry the matching type.
        switch (action){
            case PROFILE:
                onProfileLoaded((Profile) data);
                break;
            case SEQUENCES:
                onSequencesLoaded((ProfileSequences) data);
                break;
            case STATS:
                onStatsLoaded((UserStats) data);
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented action " + action);
        }
    }

    @Override
    public void onError(Action action, int status) {
        // Errors and exceptions are only logged; the header keeps the data it already has.
        BrisariaLogger.d(TAG, "onError() " + action + " : " + status);
    }

    @Override
    public void onException(Action action, Exception ex) {
        BrisariaLogger.d(TAG, "onException() " + action + " : " + ex);
    }

    @Override
    public void onNextFetched(String nextUrl) {

    }
}
