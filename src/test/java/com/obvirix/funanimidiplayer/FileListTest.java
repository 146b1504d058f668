/*
 * Robolectric tests that drive MainActivity through its quick list, its file browser, its option
 * screen and the back button. mediaStore installs a content provider that answers the external
 * audio query with fixed rows, so the quick list is built from those rows. Files are written under
 * the external storage root, and each test checks which rows the lists show and which view is
 * visible after clicks and back presses.
 */
package com.obvirix.funanimidiplayer;

import static com.obvirix.funanimidiplayer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    private final File root = Environment.getExternalStorageDirectory();

    /** The host's media store, answering with the given MIME type and path rows. */
    private void mediaStore(String[]... rows) {
        // Each row holds a MIME type and a file path, the two columns that the provider returns.
        final MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DATA});
        for (String[] row : rows) cursor.addRow(row);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Only the external audio content URI gets the cursor; any other query gets null.
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri) ? cursor : null;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    @Test
    public void quickListShowsFoldersOfTheMediaScanAndTheirFiles() {
        File songs = new File(root, "Songs"), music = new File(root, "Music");
        write(new File(songs, "c.kar"), song(60));
        write(new File(music, "b.midi"), song(60));
        write(new File(music, "a.mid"), song(60));
        write(new File(music, "x.mp3"), new byte[1]);
        MainActivity activity = start();
        // The rows include an mpeg type, a null type and MIDI types in mixed case; only the three
        // MIDI files are expected to count.
        mediaStore(
                new String[] {"audio/midi", songs + "/c.kar"},
                new String[] {"audio/mpeg", music + "/x.mp3"},
                new String[] {null, music + "/x.mp3"},
                new String[] {"audio/MID", music + "/b.midi"},
                new String[] {"audio/mid", music + "/a.mid"});

        click(activity, R.id.buttonQuickList);
        assertTrue(shown(activity, R.id.layoutQuick));
        // Folders are listed by name with their MIDI file count, and the files of the first
        // folder, Music, are shown at once, sorted by name.
        assertEquals(Arrays.asList("Music(2)", "Songs(1)"), rows(activity, R.id.listViewQuickFolders));
        assertEquals(Arrays.asList("a.mid", "b.midi"), rows(activity, R.id.listViewQuickFiles));

        // Row 1 is Songs, so the file list switches to its single file.
        clickItem(activity, R.id.listViewQuickFolders, 1);
        assertEquals(Arrays.asList("c.kar"), rows(activity, R.id.listViewQuickFiles));

        // Opening a file shows the player view; back returns to the quick list, and back again
        // returns to the startup view.
        clickItem(activity, R.id.listViewQuickFiles, 0);
        assertTrue(activity.m_CMainDisplayView.isShown());
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.layoutQuick));
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.viewStartup));
    }

    @Test
    public void quickListWithoutMidiFilesWarnsAndReturns() {
        MainActivity activity = start();
        mediaStore(new String[] {"audio/mpeg", root + "/x.mp3"});

        click(activity, R.id.buttonQuickList);
        // With no MIDI rows the activity shows a Warning dialog instead of the quick list, and the
        // dialog's OK button returns to the startup view.
        AlertDialog warning = dialog();
        assertEquals("Warning", shadowOf(warning).getTitle());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(activity, R.id.viewStartup));
        assertFalse(shown(activity, R.id.layoutQuick));
    }

    @Test
    public void browseListsFoldersThenMidiFilesAndWalksTheFolders() {
        write(new File(root, "b.kar"), song(60));
        write(new File(root, "A.MID"), song(60));
        write(new File(root, "notes.txt"), new byte[1]);
        write(new File(root, "zeta/inner/deep.mid"), song(60));
        new File(root, "Alpha").mkdirs();
        MainActivity activity = start();

        click(activity, R.id.buttonBrowse);
        assertTrue(shown(activity, R.id.listViewBrowse));
        // At the storage root there is no .. row; folders come first by name ignoring case, then
        // MIDI files, with A.MID matched in upper case and notes.txt left out.
        assertEquals(Arrays.asList("Alpha", "Download", "zeta", "A.MID", "b.kar"), rows(activity, R.id.listViewBrowse));

        // Row 2 is zeta; inside it, .. leads back up and inner leads down to deep.mid.
        clickItem(activity, R.id.listViewBrowse, 2);
        assertEquals(Arrays.asList("..", "inner"), rows(activity, R.id.listViewBrowse));
        clickItem(activity, R.id.listViewBrowse, 1);
        assertEquals(Arrays.asList("..", "deep.mid"), rows(activity, R.id.listViewBrowse));
        clickItem(activity, R.id.listViewBrowse, 0);
        assertEquals(Arrays.asList("..", "inner"), rows(activity, R.id.listViewBrowse));

        // Back from zeta goes up to the root listing, and back from the root returns to the
        // startup view.
        activity.onBackPressed();
        assertEquals("Alpha", rows(activity, R.id.listViewBrowse).get(0));
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.viewStartup));

        // A startup path that no longer exists lists only .., which leads to its parent, the
        // storage root.
        Option.getInstance().setStartupPath(new File(root, "gone").getAbsolutePath());   // a folder that no longer lists
        click(activity, R.id.buttonBrowse);
        assertEquals(Arrays.asList(".."), rows(activity, R.id.listViewBrowse));
        clickItem(activity, R.id.listViewBrowse, 0);
        assertEquals("Alpha", rows(activity, R.id.listViewBrowse).get(0));
    }

    @Test
    public void backFromOptionGoesToStartupAndADoubleBackThereExits() {
        MainActivity activity = start();
        click(activity, R.id.buttonOption);
        assertTrue(shown(activity, R.id.viewOption));
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.viewStartup));

        // Shuffle is switched on before exiting so the check at the end can see the option written
        // to shared preferences.
        Option.getInstance().setPlayShuffle(true);
        activity.onBackPressed();
        // The first back on the startup view only shows a warning; the second kills the process.
        assertEquals("Press back one more time to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(activity.getSharedPreferences("Option_Ani", 0).getBoolean("m_bPlayShuffle", false));
    }
}
