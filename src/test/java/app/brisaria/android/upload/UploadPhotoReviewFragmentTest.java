/*
 * Tests the Upload tab's photo review under Robolectric. It writes a three-image sequence, opens
 * it from the list and then the grid, and deletes images one at a time with the delete button.
 * After each delete it checks the files on disk and the "position / total" counter. Deleting the
 * last image must remove the sequence folder, close the review and empty the list.
 */
package app.brisaria.android.upload;

import static app.brisaria.android.upload.UploadTestSupport.deviceDir;
import static com.brisaria.sdk.TestSequences.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;

import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.TestSequences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotoReviewFragmentTest {

    /**
     * An image opened from the grid shows full size; delete removes it from disk and shows its
     * neighbour; deleting the last one deletes the sequence and goes back to the list.
     */
    @Test
    public void deletesImagesAndWithTheLastOneTheSequence() throws Exception {
        // Signs in first, so the Upload tab opens as it does for a signed-in user.
        UploadTestSupport.signIn();
        // Three images in a folder named "seq" under the device directory.
        File sequence = TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "seq", new Date(1588320000000L), 3);
        String[] names = sequence.list(MAPFileManager.FILTER_IMAGES);
        // Sorted, so names[i] is the file expected at grid position i.
        Arrays.sort(names);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        RecyclerView list = activity.findViewById(R.id.sequences_recycler_view);
        // The list shows one card once it has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        UploadTestSupport.clickItem(list, 0);
        RecyclerView grid = activity.findViewById(R.id.sequenceRecyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        // Opens the second image; the counter is 1-based, so it reads "2 / 3".
        UploadTestSupport.clickItem(grid, 1);

        TextView counter = activity.findViewById(R.id.photo_review_count);
        assertEquals("2 / 3", counter.getText().toString());
        View delete = activity.findViewById(R.id.delete_fab);
        delete.performClick();
        UploadTestSupport.idle();
        assertFalse(new File(sequence, names[1]).exists());
        // After the middle image is deleted the counter reads "1 / 2", so review moves to the
        // earlier image.
        assertEquals("1 / 2", counter.getText().toString());
        delete.performClick();
        UploadTestSupport.idle();
        // The second delete removed names[0], leaving only names[2].
        assertArrayEquals(new String[]{names[2]}, sequence.list(MAPFileManager.FILTER_IMAGES));
        assertEquals("1 / 1", counter.getText().toString());

        delete.performClick();
        UploadTestSupport.idle();
        // Deleting the last image removes the whole folder.
        assertFalse(sequence.exists());
        // The review screen is gone, and the list no longer has the card.
        assertEquals(null, activity.findViewById(R.id.photo_review_count));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
