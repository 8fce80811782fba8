/*
 * Lists every sequence directory as a swipeable card, shows the total photo and sequence counts in
 * the toolbar, and keeps a per-sequence upload choice. onResume rebuilds all cards from
 * Utils.getAllSequences and the JSON set of absolute paths stored under
 * "pref_key_sequences_to_upload" in tray preferences, and saveSequencesToUpload writes that set
 * back from the cards. The toolbar menu starts a manual upload or toggles every card's upload flag
 * at once. A swiped card's directory is deleted from disk in its undo-hide listener.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.cards.SequenceCard;
import app.brisaria.android.service.MixPanel;
import app.brisaria.android.StorageUtils;

import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.dismiss.DefaultDismissableManager;
import it.gmariotti.cardslib.library.view.listener.dismiss.Dismissable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.grandcentrix.tray.TrayAppPreferences;

public class ReviewSequencesActivity extends Activity {
    public static final String NAME_PROJECT_DIVIDER = "___";
    public static final String MANUAL_SYNC_REQUESTED = "manual_sync_request";
    private static final String TAG = ReviewSequencesActivity.class.getName();

    public static DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM, HH:mm");

    private SharedPreferences preferences;
    private TrayAppPreferences trayAppPreferences;
    private List<Card> sequenceCards;
    private CardListView sequenceList;
    private Toolbar toolbar;
    /**
     * Total directory entries across all existing sequences, rebuilt in onResume and reduced when
     * a swiped sequence is deleted.
     */
    private int fileCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_sequences);
        MixPanel.track(this, "Used Review Sequence List");
        // With false, defaults from the preferences XML are applied only the first time, leaving
        // values the user changed in place.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        trayAppPreferences = new TrayAppPreferences(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.review_sequences_menu);
        // Icon-font glyph, tinted white again with a color filter, that replaces the icon of the
        // first item in review_sequences_menu.
        IconicsDrawable uploadIcon = new IconicsDrawable(this, "btl-cloud_upload").sizeDp(32).color(R.color.white);
        uploadIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        toolbar.getMenu().getItem(0).setIcon(uploadIcon);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavUtils.navigateUpTo(ReviewSequencesActivity.this, NavUtils.getParentActivityIntent(ReviewSequencesActivity.this));
            }
        });
        makeBackArrowWhite(toolbar, ReviewSequencesActivity.this);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.review_sequences_menu_item_upload:
                        Utils.startManualUpload(ReviewSequencesActivity.this);
                        break;
                    case R.id.review_sequences_menu_item_mark_none:
                        // Works as a toggle: checked sets every card's upload flag true and drops
                        // the stored list, while unchecked sets every flag false and stores that
                        // empty set; a dropped list makes onResume mark every card again.
                        menuItem.setChecked(!menuItem.isChecked());
                        BrisariaLogger.d(TAG, "preferences " + String.valueOf(trayAppPreferences));
                        for (Card card : sequenceCards) {
                            ((SequenceCard)card).setUploadRequested(menuItem.isChecked());
                            updateCardList();
                        }
                        if (menuItem.isChecked()) {
                            BrisariaLogger.d(TAG, "Removing sequences to upload");
                            trayAppPreferences.remove("pref_key_sequences_to_upload");
                        } else {
                            saveSequencesToUpload();
                        }
                }
                // Returning false reports the click as unhandled to the toolbar.
                return false;
            }
        });
        sequenceList = (CardListView) findViewById (R.id.review_sequences_list);
    }

    /**
     * Tints the back arrow drawable with colorWhiteTinted and sets it as the navigation icon; the
     * single-sequence screen calls it too.
     */
    public static void  makeBackArrowWhite(Toolbar toolbar, Context context) {
        Drawable upArrow = context.getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(context.getResources().getColor(R.color.colorWhiteTinted), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auto-sync default comes from the sync_auto string resource when the preference has
        // never been set.
        if (!preferences.getBoolean("pref_key_sync_auto", Utils.parseStringResourceAsBoolean(getResources(), R.string.sync_auto)))
            Toast.makeText(this, "press the upper right icon to start uploading", Toast.LENGTH_SHORT).show();

        // Gson returns null when the key is missing, and a null list marks every card for upload
        // below.
        List sequencesToUpload = new Gson().fromJson(trayAppPreferences.getString("pref_key_sequences_to_upload", null), List.class);
        List<File> sequences = Utils.getAllSequences(this);
        sequenceCards = new ArrayList<>();
        // Cards and the count are rebuilt from disk on every resume, so changes made on other
        // screens show up here.
        fileCount = 0;
        for (final File sequence : sequences) {
            final String sequenceDirName = sequence.getName();
            if (sequence.exists()) {
                // Counts every entry in the directory, so 10, 4 and 6 entries across three
                // sequences give 20.
                fileCount = fileCount + sequence.listFiles().length;

                // listContains matches each trimmed stored path against the full path for
                // equality.
                SequenceCard card = new SequenceCard(ReviewSequencesActivity.this, R.layout.card_sequence, sequence, ((sequencesToUpload != null) ? listContains(sequence.getAbsolutePath(), sequencesToUpload) : true));
                card.setSwipeable(true);
                card.setId(sequenceDirName);
                card.setOnSwipeListener(new Card.OnSwipeListener() {
                    @Override
                    public void onSwipe(Card card) {
                    }

                });
                card.setOnUndoSwipeListListener(new Card.OnUndoSwipeListListener() {
                    @Override
                    public void onUndoSwipe(Card card) {
                    }
                });
                // Deletion happens here rather than in onSwipe; the entries are subtracted from
                // fileCount before the directory is removed, since they can no longer be listed
                // afterwards.
                card.setOnUndoHideSwipeListListener(new Card.OnUndoHideSwipeListListener() {
                    @Override
                    public void onUndoHideSwipe(Card card) {
                        File[] files = sequence.listFiles();
                        if (files != null)
                            fileCount = fileCount - files.length;
                        Utils.cascadingDelete(sequence);
                        sequences.remove(sequence);
                        refreshTitle();
                    }
                });
                sequenceCards.add(card);
            }
        }

        updateCardList();
        refreshTitle();
    }

    private boolean listContains(String term, List<String> myList) {
        for( String str : myList ) {
            if( str.trim().equals(term) )
                return true;
        }
        return false;
    }

    /**
     * Builds a new adapter over sequenceCards on each call, with undo enabled, a fixed undo
     * message and swipes allowed in both directions.
     */
    private void updateCardList() {
        CardArrayAdapter mCardArrayAdapter =  new CardArrayAdapter(this, sequenceCards);
        mCardArrayAdapter.setUndoBarUIElements(new UndoBarController.DefaultUndoBarUIElements() {
            @Override
            public String getMessageUndo(CardArrayAdapter cardArrayAdapter, String[] itemIds, int[] itemPositions) {
                return String.format("Sequence removed.");
            }
        });

        mCardArrayAdapter.setDismissable(new BothDismissableManager());
        mCardArrayAdapter.setEnableUndo(true);
        sequenceList.setAdapter(mCardArrayAdapter);

        // Returning false leaves long presses unconsumed.
        sequenceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                return false;
            }
        });
    }

    private void refreshTitle() {
        // For example, 20 entries over 3 cards reads "20 photos, 3 sequences".
        toolbar.setTitle(String.format("%s photos, %s sequences", fileCount, sequenceCards.size()));
    }

    /**
     * Collects the absolute path of each card marked for upload into a set, so duplicates
     * collapse, and stores it as a JSON array that onResume reads back with listContains.
     */
    public void saveSequencesToUpload() {
        Set<String> sequencesToUpload = new HashSet<>();

        for (Card card : sequenceCards) {
            SequenceCard sequenceCard = (SequenceCard) card;
            if (sequenceCard.isUploadRequested()) {
                sequencesToUpload.add(sequenceCard.getSequenceDir().getAbsolutePath());
            }
        }

        String toJson = new Gson().toJson(sequencesToUpload);
        BrisariaLogger.d(TAG, "Adding sequences to upload to " + String.valueOf(trayAppPreferences));
        trayAppPreferences.put("pref_key_sequences_to_upload", toJson);
    }

    /**
     * Lets cards be dismissed by swiping either left or right.
     */
    public class BothDismissableManager extends DefaultDismissableManager {

        @Override
        public Dismissable.SwipeDirection getSwipeDirectionAllowed() {
            return Dismissable.SwipeDirection.BOTH;
        }
    }

}
