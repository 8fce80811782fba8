/*
 * Shows the sections of one feed item's detail card as a list of cards. The caller must hand the
 * item in through setFeedItem before the view is created. onCreateView then builds the view once,
 * copies the item's level-2 sections into the adapter and refreshes it. getTitle and getAppBarTag
 * read the same card's header for the app bar.
 */
package app.brisaria.android.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.tabs.CardViewFragment;
import app.brisaria.android.tabs.NavBarFragments;

import java.util.ArrayList;

/**
 * Shows the details of a user's feed item (notification) message.
 *
 */
public class FeedDetailFragment extends CardViewFragment {
  private static final String TAG = FeedDetailFragment.class.getCanonicalName();
  private ArrayList<CardItem> sections;

  private FeedItem feedItem;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (BrisariaAccountManager.getInstance().getUserUUID(getMainActivity()) == null) {
      BrisariaLogger.d(TAG, "user_uuid = null");
    }
    BrisariaLogger.d(TAG, "onCreateView()");
    // The layout is inflated and the back icon set only on the first call; later calls reuse
    // mainView and only refresh the title and the list.
    if (mainView == null) {
      setup(inflater.inflate(R.layout.fragment_feed_detail, container, false));
      getMainActivity().setAppBarBackIcon(true);

    }
    getMainActivity().setAppBarTitle();


    // Posted to the UI thread because it changes the adapter; feedItem must already be set here,
    // since its level-2 card is read directly.
    mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A fresh ArrayList<CardItem> is needed because a List<Section> is not a List<CardItem> in
        // Java generics; addAll still accepts the elements since Section extends CardItem.
        sections = new ArrayList<CardItem>();
        sections.addAll(feedItem.getLevel2().getCard().getSections());
        getFeedAdapter().setList(sections);
        getFeedAdapter().notifyDataSetChanged();
      }
    });

    return mainView;
  }



  @Override
  public void onResume() {
    super.onResume();
    BrisariaLogger.d(TAG, "onResume()");
  }




  @Override
  protected CardAdapter createAdapter() {
    return new FeedDetailCardAdapter(this, R.layout.card_feed_detail_section, this);
  }

  @Override
  public void onItemClicked(CardItem item) {

  }

  @Override
  public void onFragmentClicked(View view) {
    BrisariaLogger.d(TAG, "onFragmentClicked()");

  }

  @Override
  public String getTitle() {
    // Falls back to the PROFILE tab title when there is no item or its header is null.
    if (feedItem != null && feedItem.getLevel2().getCard().getHeader() != null) {
      return feedItem.getLevel2().getCard().getHeader();
    }
    return NavBarFragments.PROFILE.getTitle();
  }

  @Override
  public String getAppBarTag() {
    // Unlike getTitle, this returns the header whenever a card exists, even a null header; the
    // PROFILE name is used only when there is no item or card.
    if (feedItem != null && feedItem.getLevel2().getCard() != null) {
      return feedItem.getLevel2().getCard().getHeader();
    }
    return NavBarFragments.PROFILE.name();
  }

  @Override
  public void onButtonPressed(View view) {
    BrisariaLogger.d(TAG, "onButtonPressed()");

  }

  public FeedItem getFeedItem() {
    return feedItem;
  }

  public void setFeedItem(FeedItem feedItem) {
    this.feedItem = feedItem;

  }
}
