/*
 * Robolectric tests for the one-time conversion that runs when the main activity first starts. A
 * test lays out a stored sequence folder, or points the storage-location preference at a folder
 * that does not exist. It then builds and sets up TabbedMainActivity and checks what is on disk
 * and in the default shared preferences afterwards. The SHOULD_RUN preference links the two
 * activity starts in the first test. It is expected to be false after the first start, and that
 * flag is what leaves the second, rewritten track untouched.
 */
package app.brisaria.android.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.brisaria.android.activity.ShellFixture;
import app.brisaria.android.activity.TabbedMainActivity;

import com.brisaria.sdk.TestSequences;
import com.brisaria.sdk.sequences.MAPSequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SequencesConverterTest {

    /**
     * An old-format track, one XML line per element. Index 11 holds the sequencekey element, the
     * line the conversion is expected to rename while keeping its value, and the line count is
     * expected to stay the same.
     */
    private static final List<String> OLD_TRACK = Arrays.asList(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>",
            "<gpx version=\"1.0\" creator=\"Brisaria Android\" xmlns=\"http://www.topografix.com/GPX/1/0\"",
            "  xmlns:brisaria=\"http://www.brisaria.com/GPX/1/0\">",
            "  <metadata>",
            "   <time>2020-05-01T08:00:00.000Z</time>",
            "  </metadata>",
            "  <extensions>",
            "      <brisaria:cameraname>cam</brisaria:cameraname>",
            "      <brisaria:organizationkey>org1</brisaria:organizationkey>",
            "      <brisaria:organizationprivate>true</brisaria:organizationprivate>",
            "      <brisaria:userkey>user1</brisaria:userkey>",
            "      <brisaria:sequencekey>seq1</brisaria:sequencekey>",
            "  </extensions>",
            "  <trk>",
            "    <trkseg>",
            "      <trkpt lat=\"55.605\" lon=\"13.0038\"><time>2020-05-01T08:00:00.000Z</time></trkpt>",
            "    </trkseg>",
            "  </trk>",
            "</gpx>");

    /** The first start of the main screen renames the old GPX tags of every stored sequence, once. */
    @Test
    public void firstStartConvertsTheOldTrackTags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShellFixture.reset();
        ShellFixture.signIn();
        // Storage root, then a camera folder, then a sequence folder named by capture time. The
        // track file is named after that folder with ".gpx" added.
        File root = new File(app.getFilesDir(), "pictures");
        File sequence = new File(root, "cam/2020_05_01_08_00_00_000_+0000");
        sequence.mkdirs();
        // One JPEG at the same coordinates as the track point, named by TestSequences.imageName
        // from the capture time in milliseconds, so the folder reads as a real sequence.
        TestSequences.writeJpeg(new File(sequence, TestSequences.imageName(new Date(1588320000000L))), 55.605, 13.0038);
        File track = new File(sequence, sequence.getName() + ".gpx");
        Files.write(track.toPath(), OLD_TRACK, StandardCharsets.UTF_8);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the activity started next already finds the storage
        // root in preferences.
        prefs.edit().putString("pre_key_storage_location", root.getPath()).commit();

        // setup() drives create, start and resume, and the conversion is expected to have finished
        // by the time it returns.
        Robolectric.buildActivity(TabbedMainActivity.class).setup();

        assertFalse(track.exists());
        // The converted track is written beside the folder's own track as the folder name plus
        // "new.gpx".
        List<String> converted = Files.readAllLines(new File(sequence, sequence.getName() + "new.gpx").toPath());
        assertEquals(OLD_TRACK.size(), converted.size());
        assertEquals("      <brisaria:MAPSequenceUUID>seq1</brisaria:MAPSequenceUUID>", converted.get(11));
        // Reading the folder back through MAPSequence checks that the renamed tags still carry the
        // sequence, organization and user keys.
        MAPSequence read = new MAPSequence(sequence);
        assertEquals("seq1", read.getSequenceKey());
        assertEquals("org1", read.getMapOrganization().getKey());
        assertEquals("user1", read.getGpxLogger().getUserKey());
        // The default of true means a missing flag counts as not yet run, so only an explicit
        // false passes.
        assertFalse(prefs.getBoolean("SHOULD_RUN", true));

        // Guarded by SHOULD_RUN: a later start leaves an old-format track alone.
        Files.write(track.toPath(), OLD_TRACK, StandardCharsets.UTF_8);
        // A full lifecycle this time, so that the second activity is torn down before the test
        // ends.
        Robolectric.buildActivity(TabbedMainActivity.class).setup().pause().stop().destroy();
        assertTrue(track.exists());
    }

    /** A stored storage folder that is gone, as with a removed card, does not stop the first start. */
    @Test
    public void firstStartWithAMissingStorageFolderStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShellFixture.reset();
        ShellFixture.signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This folder is never created, so the stored location points at nothing.
        prefs.edit().putString("pre_key_storage_location", new File(app.getFilesDir(), "removed card").getPath()).commit();

        Robolectric.buildActivity(TabbedMainActivity.class).setup().pause().stop().destroy();

        // Even with nothing to scan, the first start still clears the flag instead of failing or
        // leaving it set.
        assertFalse(prefs.getBoolean("SHOULD_RUN", true));
    }
}
