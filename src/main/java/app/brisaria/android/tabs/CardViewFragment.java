/*
 * Base for fragments that show cards in a RecyclerView. A subclass calls setup with its inflated
 * view, which finds the recycler view and resolves the activity. On the first setup it creates the
 * layout manager and adapter through the createLayoutManager and createAdapter hooks and adds a
 * scroll listener. That listener asks profile and home subclasses to load more items when a
 * downward scroll reaches the end. displayRecyclerView switches between the list and emptyView on
 * the UI thread.
 */
package app.brisaria.android.tabs;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardClickListener;
import app.brisaria.android.feed.HomeFragment;
import app.brisaria.android.profile.ProfileFragment;

public abstract class CardViewFragment extends BaseFragment implements CardClickListener {

    private static final String TAG = CardViewFragment.class.getCanonicalName();

    /**
     * This field is separate from BaseFragment's private activity field. setup fills it from
     * getActivity, and createLayoutManager and displayRecyclerView read it, so both need setup to
     * have run first.
     */
    protected TabbedMainActivity mainActivity;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected CardAdapter feedAdapter;
    protected View mainView;
    /**
     * Not assigned in this class; displayRecyclerView shows it whenever the list is hidden.
     */
    protected View emptyView;

    /**
     * Setup of card views with recycler views.
     */
    protected void setup(final View mainView) {
        BrisariaLogger.d(TAG, "setup()");
        if (mainView == null) {
            throw new IllegalArgumentException("Parameter is null " + mainActivity + ", " + mainView);
        }
        this.mainView = mainView;
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);

        // The activity has to be resolved before createLayoutManager runs below, because the
        // LinearLayoutManager is built with it.
        if (mainActivity == null) {
            mainActivity = (TabbedMainActivity) getActivity();
            if (mainActivity == null) {
                throw new IllegalArgumentException("setup() must be called from UI thread with valid activity");
            }
        }

        if (recyclerView != null) {
            // Only a recycler view without a layout manager is configured here, so a repeated
            // setup on the same view adds no extra scroll listener and reuses the existing fields.
            if (recyclerView.getLayoutManager() == null) {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                recyclerView.setHasFixedSize(true);

                // use a linear layout manager
                layoutManager = createLayoutManager();

                // An adapter given through setFeedAdapter before setup is kept.
                if (feedAdapter == null) {
                    feedAdapter = createAdapter();
                }

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (CardViewFragment.this instanceof ProfileFragment) {
                            ProfileFragment fragment = (ProfileFragment) CardViewFragment.this;
                            // Only downward scrolls (dy > 0) made outside a refresh can trigger
                            // loading.
                            if (!fragment.isRefreshing() && dy > 0) {
                                int visibleItemCount = layoutManager.getChildCount();
                                int totalItemCount = layoutManager.getItemCount();
                                // The cast needs a LinearLayoutManager, which createLayoutManager
                                // returns by default.
                                int pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                                // Loads more once the last item is visible. For example, 5 visible
                                // children starting at position 15 give 20 >= 20 items, so
                                // loadMoreSequences runs; starting at position 14 they give 19,
                                // and nothing happens.
                                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                    fragment.loadMoreSequences();
                                }
                            }
                        }
                        if (CardViewFragment.this instanceof HomeFragment) {
                            HomeFragment fragment = (HomeFragment) CardViewFragment.this;
                            if (!fragment.isRefreshing() && dy > 0) {
                                int visibleItemCount = layoutManager.getChildCount();
                                int totalItemCount = layoutManager.getItemCount();
                                int pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                    fragment.loadMoreFeeds();
                                }
                            }
                        }
                    }
                });
            }
        }
        // Runs on every setup, so a new view gets the existing layout manager and adapter attached
        // again.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(feedAdapter);
        }

        // Subclasses that implement OnFocusChangeListener receive focus events of the root view.
        if (this instanceof View.OnFocusChangeListener) {
            mainView.setOnFocusChangeListener((View.OnFocusChangeListener) this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @return Layout manager for recycler view.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(mainActivity);
    }

    /**
     * Displays or hides recycle and text view for flipping between.
     *
     * @param display boolean True if recycling view is to be shown
     */
    protected void displayRecyclerView(final boolean display) {
        // Posted to the UI thread so this can be called from other threads; exactly one of the
        // list and the empty view ends up visible.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabbedMainActivity.setViewVisibility(mainActivity, recyclerView, display);
                TabbedMainActivity.setViewVisibility(mainActivity, emptyView, !display);
            }
        });

    }

    /**
     * Gets card adapter.
     *
     * @return card adapter.
     */
    public CardAdapter getFeedAdapter() {
        return feedAdapter;
    }

    /**
     * Sets card adapter.
     *
     * @param adapter card adapter.
     */
    public void setFeedAdapter(CardAdapter adapter) {
        feedAdapter = adapter;
    }

    /**
     * @return new card adapter.
     */
    protected abstract CardAdapter createAdapter();

    public abstract void onFragmentClicked(final View view);

}
