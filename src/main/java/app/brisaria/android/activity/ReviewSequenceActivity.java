/*
 * Shows the photos of one sequence directory as a thumbnail grid and lets the user open, delete or
 * copy selected photos to the phone album. onCreate reads the directory from the "sequence_dir"
 * extra, loads the static file list through refreshFiles and builds the adapter only once the grid
 * has been laid out; the adapter reads that same static list. Long-press selection runs through
 * the multi-choice listener, which mirrors checked cells into imagesMarked. Each delete or save
 * ends by reloading the list, notifying the adapter and refreshing the title, and the title step
 * closes the activity when no files remain.
 */
package app.brisaria.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.service.MixPanel;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.sync.Thumbs;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewSequenceActivity extends Activity {
    private static final String TAG = ReviewSequenceActivity.class.getName();
    /**
     * Static so the static refreshFiles can read it; each onCreate overwrites it with this
     * activity's default preferences.
     */
    private static SharedPreferences preferences;
    /**
     * Directory of the sequence being shown, set from the intent extra in onCreate and shared
     * statically with refreshFiles.
     */
    private static File sequence;
    /**
     * Current photo list, indexed by grid position in the adapter, the item click and the title,
     * so it must be reloaded and the adapter notified together whenever files change.
     */
    public static List<File> files = new ArrayList<>();
    private MediaScannerConnection mConnection;
    private Drawable missingImage;
    private GridView gridview;
    private Toolbar toolbar;
    private SequenceReviewArrayListAdapter sequenceReviewArrayListAdapter;
    private int width;
    private int height;
    /**
     * Files of the currently checked grid cells, kept in step by onItemCheckedStateChanged and
     * emptied when the action mode ends.
     */
    final ArrayList<File> imagesMarked = new ArrayList<>();
    /**
     * Put on every thumbnail request so the scroll listener can pause and resume all of them at
     * once.
     */
    private String scrollTag = "scrollTag";

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.review_sequence);

        missingImage = ContextCompat.getDrawable(this, R.drawable.missing_image);

        MixPanel.track(this, "Used Review Single Sequence");

        gridview = (GridView) findViewById(R.id.review_sequence_grid);

        final String sequenceDir = getIntent().getStringExtra("sequence_dir");
        // Without a directory there is nothing to show, so the activity closes and none of the
        // views below are set up.
        if (null == sequenceDir) {
            finish();
        } else {
            sequence = new File(String.valueOf(sequenceDir));

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NavUtils.navigateUpTo(ReviewSequenceActivity.this, NavUtils.getParentActivityIntent(ReviewSequenceActivity.this));
                }
            });

            ReviewSequencesActivity.makeBackArrowWhite(toolbar, ReviewSequenceActivity.this);

            // Files must be loaded before refreshTitle, which closes the activity on an empty
            // list.
            refreshFiles();
            refreshTitle();

            // The grid has no size until its first layout pass, so the adapter and the grid
            // listeners are set up in this callback instead.
            ViewTreeObserver vto = gridview.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    width = gridview.getWidth();
                    height = gridview.getHeight();
                    sequenceReviewArrayListAdapter = new SequenceReviewArrayListAdapter(width, height);
                    gridview.setAdapter(sequenceReviewArrayListAdapter);
                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,
                                                int position, long id) {

                            // Opens the single-image view with the directory and the name of the
                            // file at the tapped position.
                            Intent intent = new Intent(ReviewSequenceActivity.this, ReviewImageActivity.class);
                            intent.putExtra("sequence_dir", sequence.getAbsolutePath());
                            intent.putExtra("image_name", files.get(position).getName());
                            startActivity(intent);
                        }
                    });
                    gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Thumbnail loading continues while idle or while a finger drags the
                            // grid, and pauses only during a fling.
                            if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                                Picasso.with(ReviewSequenceActivity.this).resumeTag(scrollTag);
                            } else {
                                Picasso.with(ReviewSequenceActivity.this).pauseTag(scrollTag);
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });

                    // Modal multiple choice starts an action mode on long press and calls
                    // setChecked on each CheckableLayout cell.
                    gridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                    gridview.setMultiChoiceModeListener(new MultiChoiceModeListener());

                    // Removing the listener after its first run keeps later layouts from building
                    // a new adapter; the removal method was renamed at Jelly Bean, hence the
                    // version check.
                    ViewTreeObserver obs = gridview.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    private void refreshTitle() {
        // An empty or missing list means the sequence has no photos left, so the activity closes
        // instead of showing a title.
        if (files == null || files.size() == 0 ) {finish();} else {
            // Title is the first file's modification time in "d MMM, HH:mm" form followed by the
            // count, so twelve files give a title ending in ", 12 photos".
            toolbar.setTitle(String.format("%s, %s photos", new SimpleDateFormat("d MMM, HH:mm").format(new Date(files.get(0).lastModified())), files.size())); }
    }

    /**
     * Static so other classes can reload the list; it replaces files with what Utils.walk returns
     * for the current directory, passing the newest-first preference, which defaults to true.
     */
    public static void refreshFiles() {
        files = Utils.walk(sequence, preferences.getBoolean("pref_key_newest_pics_first", true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The directory may have been removed while another screen was open, so the activity
        // closes; otherwise the list is reloaded to pick up any changes.
        if (!sequence.exists())
            {
                finish();
            } else {
                refreshFiles();
                // The adapter is still null if resume runs before the first layout callback has
                // fired.
                if (null != sequenceReviewArrayListAdapter) sequenceReviewArrayListAdapter.notifyDataSetChanged();
                refreshTitle(); }
    }

    /**
     * Removes the whole sequence directory with Utils.cascadingDelete, then closes the activity
     * and confirms with a toast.
     */
    private void deleteAll() {
        Utils.cascadingDelete(sequence);
        finish();
        Toast.makeText(this, "Sequence deleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Grid adapter over the static files list; count and items are read live, so
     * notifyDataSetChanged after refreshFiles is enough to show a new list.
     */
    public class SequenceReviewArrayListAdapter extends BaseAdapter {
        private final String TAG = SequenceReviewArrayListAdapter.class.getName();
        public static final String IMAGE_NAME = "image_name";
        public static final String SEQUENCE_DIR = "sequence_dir";

        private int width;
        private int height;

        public SequenceReviewArrayListAdapter(int width, int height){
            this.width = width;
            this.height = height;
        }

        @Override
        public int getCount() {
            return ReviewSequenceActivity.files.size();
        }

        @Override
        public Object getItem(int position) {
            return ReviewSequenceActivity.files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses only the cell layout: each call adds a fresh ImageView and loads the thumbnail
         * from Thumbs.getThumb through Picasso.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckableLayout checkableLayout;
            if (convertView == null) {
                checkableLayout = new CheckableLayout(ReviewSequenceActivity.this);
            } else {
                checkableLayout = (CheckableLayout) convertView;
                // a recycled cell still holds the image of its previous position
                checkableLayout.removeAllViews();
            }
            File file = files.get(position);

            ImageView imageView = new ImageView(ReviewSequenceActivity.this);
            imageView.setPadding(8, 8, 8, 8);
            // EXIF orientation in degrees; a non-zero value is applied with Picasso's rotate so
            // the thumbnail appears upright.
            int rotation = (int) Utils.exifOrientationToDegrees(file);

            // Thumbnails are sized from the grid's actual column width rather than the width
            // passed to the constructor, with a 4:3 height.
            int width = getColumnWidth(gridview);
            // Integer division runs first, so a 300 pixel column gives 75 * 3 = 225 and a 301
            // pixel column also gives 225.
            int height = width/4*3;

            // Both branches use the same placeholder, error image and scroll tag; only the rotate
            // step differs.
            if(rotation == 0) {
                Picasso.with(ReviewSequenceActivity.this)
                        .load(Thumbs.getThumb(ReviewSequenceActivity.this, file))
                        .placeholder(missingImage)
                        .resize(width, height)
                        .tag(scrollTag)
                        .error(missingImage)
                        .into(imageView);
            } else {
                Picasso.with(ReviewSequenceActivity.this)
                        .load(Thumbs.getThumb(ReviewSequenceActivity.this, file))
                        .resize(width,height)
                        .placeholder(missingImage)
                        .rotate(rotation)
                        .tag(scrollTag)
                        .error(missingImage)
                        .into(imageView);
            }
            checkableLayout.addView(imageView);


            return checkableLayout;
        }

        /**
         * Grid cell that the choice mode checks and unchecks; a checked cell gets a red
         * background, which shows around the image through its 8 pixel padding.
         */
        public class CheckableLayout extends FrameLayout implements Checkable {
            private boolean mChecked;

            public CheckableLayout(Context context) {
                super(context);
            }

            public void setChecked(boolean checked) {
                mChecked = checked;
                setBackgroundColor(checked ? Color.RED : Color.TRANSPARENT);
            }

            public boolean isChecked() {
                return mChecked;
            }

            public void toggle() {
                setChecked(!mChecked);
            }
        }
    }
    /**
     * Jelly Bean added getColumnWidth; older versions divide the grid width by the column count,
     * so 720 pixels over 3 columns gives 240.
     */
    private int getColumnWidth(GridView gridView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return gridView.getColumnWidth();
        } else {
            return gridView.getWidth() / gridView.getNumColumns();
        }
    }
    /**
     * Action mode for long-press selection, whose menu offers delete and save-to-phone for the
     * files in imagesMarked.
     */
    public class MultiChoiceModeListener
            implements GridView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Select with long click");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu comes from images_delete_menu, whose delete and save items are handled in
            // onActionItemClicked.
            getMenuInflater().inflate(R.menu.images_delete_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.images_delete_menu_item_delete:
                    // Nothing is deleted until the user confirms; the message counts the marked
                    // files.
                    new AlertDialog.Builder(ReviewSequenceActivity.this)
                            .setTitle("Delete")
                            .setMessage(String.format("Do you really want to delete these %s Brisaria photos?", imagesMarked.size()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Each marked file is deleted in turn; the toast then reports
                                    // how many were marked, read before mode.finish clears the
                                    // list.
                                    for (File file : imagesMarked)
                                        file.delete();

                                    Toast.makeText(ReviewSequenceActivity.this, imagesMarked.size() + " files deleted.", Toast.LENGTH_SHORT).show();
                                    if (files.size() == 0) {
                                        finish();
                                    } else {
                                        // Reload, notify and retitle in this order so the grid and
                                        // title reflect the files that remain; refreshTitle closes
                                        // the activity if none do.
                                        refreshFiles();
                                        sequenceReviewArrayListAdapter.notifyDataSetChanged();
                                        refreshTitle();
                                    }
                                    // Ending the mode triggers onDestroyActionMode, which clears
                                    // imagesMarked, so it must come after the last use of the
                                    // list.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                    break;
                case R.id.images_save_to_phone:
                    new AlertDialog.Builder(ReviewSequenceActivity.this)
                            .setTitle("Save to phone")
                            .setMessage(String.format("Save %s Brisaria photos to your phone camera roll?", imagesMarked.size()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (File file : imagesMarked) {
                                        try {
                                            // Copies keep their file name inside the album
                                            // directory from StorageUtils.
                                            File dst = new File(StorageUtils.getInstance().getAlbumPhotoStorageDir(), file.getName());
                                            BrisariaLogger.d(TAG, "copying photo to " + dst);
                                            StorageUtils.copy(file, dst);
                                            // The media scanner broadcast makes the copied file
                                            // visible to gallery apps.
                                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            intent.setData(Uri.fromFile(dst));
                                            sendBroadcast(intent);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Toast.makeText(ReviewSequenceActivity.this, file + " could not be copied, " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // This count is of all marked files, including any reported as
                                    // failed above.
                                    Toast.makeText(ReviewSequenceActivity.this, imagesMarked.size() + " files saved to phone.", Toast.LENGTH_SHORT).show();
                                    if (files.size() == 0) {
                                        finish();
                                    } else {
                                        refreshFiles();
                                        sequenceReviewArrayListAdapter.notifyDataSetChanged();
                                        refreshTitle();
                                    }
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                    break;

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // the grid drops its checked items when the action mode ends
            imagesMarked.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // The count comes from the grid's own checked state.
            final int selectCount = gridview.getCheckedItemCount();
            // The adapter maps the position to the File in the static list; removal relies on
            // File.equals, which compares paths.
            File file = (File) gridview.getAdapter().getItem(position);
            if (checked) {
                imagesMarked.add(file);
            } else {
                imagesMarked.remove(file);
            }
            // A single selection reads "One item selected"; any other count, including zero, reads
            // as "N items selected".
            switch (selectCount) {
                case 1:
                    mode.setSubtitle("One item selected");
                    break;
                default:
                    mode.setSubtitle("" + selectCount + " items selected");
                    break;
            }
        }
    }
}
