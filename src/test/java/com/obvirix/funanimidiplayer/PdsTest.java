/*
 * Runs MainActivity's PDS screens against a local PdsServer that serves a temporary copy of
 * stubs/server/seed. The JVM's HTTP proxy properties point at that server so the app's requests
 * reach it. Each test starts the server before it runs and stops it afterwards, clearing the proxy
 * properties. The helpers wait on toasts and list rows, because the screens load over the network
 * after each click. The tests cover the category list, paging, the detail view with download,
 * deletion by password and upload, checking both the views and the files on disk.
 */
package com.obvirix.funanimidiplayer;

import static com.obvirix.funanimidiplayer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import pds.PdsServer;

/** The PDS screens against the server stand-in on a copy of its seed data, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class PdsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root of the copy the server reads and writes; tests delete or check files here, never in the
     * seed folder.
     */
    private Path data;
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        Path seed = Path.of("stubs/server/seed");
        data = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(seed)) {
            // Files.walk visits a folder before its contents, so each directory exists before
            // files are copied into it. The seed root relativizes to an empty path and resolves to
            // data, which already exists, so REPLACE_EXISTING is needed there.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(seed.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system pick a free port, and the real port is read back from the server
        // address for the proxy setting.
        server = PdsServer.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the properties keeps the proxy from carrying over into later tests in the same
        // JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void waitForToast(String text) {
        // Polls until the newest toast has exactly this text; the quoted text is the description
        // passed to waitUntil.
        waitUntil("\"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitForRows(int listId, String... expected) {
        // Compares the whole row list in order, so extra, missing or reordered rows keep it
        // waiting.
        waitUntil(Arrays.toString(expected), () -> rows(activity, listId).equals(Arrays.asList(expected)));
    }

    /** Opens the PDS screen and the Classic category. */
    private void openClassic() {
        // Classic is row 0 of the top list, and its first page holds three entries.
        activity = start();
        click(activity, R.id.buttonPDS);
        waitForRows(R.id.list_pds_top_list, "Classic", "Pop songs");
        clickItem(activity, R.id.list_pds_top_list, 0);
        waitForRows(R.id.list_pds_list_list, "Welcome to the PDS", "Ode to Joy", "Minuet in G, Bach");
    }

    private void deleteWith(String password) {
        click(activity, R.id.button_pds_detail_delete);
        ((EditText) shadowOf(dialog()).getView()).setText(password);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void assertListViewKnowsTheRows() {
        ListView list = activity.findViewById(R.id.list_pds_list_list);
        // A ListView keeps its own item count, updated when the adapter reports a change; a
        // mismatch means the adapter data changed without the list being told.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    private void openEntry(int position, String title) {
        clickItem(activity, R.id.list_pds_list_list, position);
        // Waits on the title view because the detail is fetched after the click.
        waitUntil("the detail of " + title, () -> text(activity, R.id.textview_pds_detail_title).equals(title));
    }

    @Test
    public void topListsTheCategoriesAndHomeReturns() {
        activity = start();
        click(activity, R.id.buttonPDS);
        assertTrue(shown(activity, R.id.view_pds_top));
        waitForRows(R.id.list_pds_top_list, "Classic", "Pop songs");
        click(activity, R.id.button_pds_top_to_home);
        assertTrue(shown(activity, R.id.viewStartup));
    }

    @Test
    public void topWithoutTheServerSaysSo() {
        // Stopping the server first leaves the proxy aimed at a closed port, so the request for
        // the top list fails.
        server.stop(0);
        activity = start();
        click(activity, R.id.buttonPDS);
        waitForToast("Cannot get the list.\r\nCheck your internet connection.");
        assertEquals(0, rows(activity, R.id.list_pds_top_list).size());
    }

    @Test
    public void categoryShowsItsPagesAndAnEmptyCategorySaysSo() {
        openClassic();
        // Classic holds five entries over two pages: three on page 1 and two on page 2, shown as
        // current/total.
        assertEquals("1/2", text(activity, R.id.textview_pds_list_page));
        click(activity, R.id.button_pds_list_next_page);
        waitForRows(R.id.list_pds_list_list, "Canon in D", "Gymnopedie No. 1");
        assertEquals("2/2", text(activity, R.id.textview_pds_list_page));
        click(activity, R.id.button_pds_list_previous_page);
        waitForRows(R.id.list_pds_list_list, "Welcome to the PDS", "Ode to Joy", "Minuet in G, Bach");

        // performClick is called on the view and the count check follows straight after, with no
        // wait for the page to load.
        activity.findViewById(R.id.button_pds_list_next_page).performClick();
        assertListViewKnowsTheRows();                               // while the page loads
        waitForRows(R.id.list_pds_list_list, "Canon in D", "Gymnopedie No. 1");

        activity.onBackPressed();
        assertTrue(shown(activity, R.id.view_pds_top));
        // Reopens Classic through the shadow's item click; idle then lets the reload finish before
        // Pop songs is picked.
        shadowOf((ListView) activity.findViewById(R.id.list_pds_top_list)).performItemClick(0);
        assertListViewKnowsTheRows();                               // while the category reloads
        idle();
        clickItem(activity, R.id.list_pds_top_list, 1);
        // Pop songs, row 1, has no entries, which gives this toast and an empty list.
        waitForToast("There is no song in the category.\r\nPlease be the first uploader.");
        assertEquals(0, rows(activity, R.id.list_pds_list_list).size());
    }

    @Test
    public void detailShowsTheEntryAndDownloadSavesItsFile() throws IOException {
        openClassic();
        openEntry(1, "Ode to Joy");
        assertEquals("kim", text(activity, R.id.textview_pds_detail_uploader));
        assertEquals("Ode to Joy.mid", text(activity, R.id.textview_pds_detail_filename));
        assertEquals("Beethoven, Symphony No. 9, the main theme.", text(activity, R.id.textview_pds_detail_detail).trim());

        // The saved file takes the entry's file name inside the download folder.
        File saved = new File(Option.getInstance().getDownloadPath(), "Ode to Joy.mid");
        click(activity, R.id.button_pds_detail_download);
        waitForToast("Download Complete.");
        // The downloaded bytes must equal the seed file classic/c1.mid, the file behind the Ode to
        // Joy entry.
        assertArrayEquals(Files.readAllBytes(data.resolve("classic/c1.mid")), Files.readAllBytes(saved.toPath()));

        // Reset so the next wait sees a fresh toast rather than the one left by the first
        // download.
        ShadowToast.reset();
        click(activity, R.id.button_pds_detail_download);
        // A second download of the same file name asks before overwriting.
        assertEquals("There is Ode to Joy.mid file. overwrite?", shadowOf(dialog()).getMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Download Complete.");

        click(activity, R.id.button_pds_detail_return);
        assertTrue(shown(activity, R.id.view_pds_list));

        // Removing the file behind Minuet makes its download fail, and no file may be left in the
        // download folder.
        Files.delete(data.resolve("classic/c2.mid"));
        openEntry(2, "Minuet in G, Bach");
        click(activity, R.id.button_pds_detail_download);
        waitForToast("Error on downloading.");
        assertFalse(new File(Option.getInstance().getDownloadPath(), "Minuet.mid").exists());
    }

    @Test
    public void deleteAsksThePasswordAndDeletesOnTheServer() {
        openClassic();
        openEntry(1, "Ode to Joy");
        deleteWith("wrong");
        // The wrong password is refused without waiting on the network, and the server file stays.
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.exists(data.resolve("classic/c1.mid")));

        deleteWith("1234");
        waitForToast("Succesfully deleted.");
        // The correct password removes both the song file and its text file and returns to the
        // list, now without Ode to Joy.
        waitForRows(R.id.list_pds_list_list, "Welcome to the PDS", "Minuet in G, Bach");
        assertTrue(shown(activity, R.id.view_pds_list));
        assertFalse(Files.exists(data.resolve("classic/c1.mid")));
        assertFalse(Files.exists(data.resolve("classic/c1.txt")));
        // Hashes of the same prefix with different passwords must differ.
        assertNotEquals(Utility.getMD5Hash("\uae40_1234"), Utility.getMD5Hash("\uae40_1299"));
    }

    @Test
    public void deleteChecksThePasswordOfTheEntryShownEvenWithoutItsDetail() throws IOException {
        // Deleting z1.txt leaves row 0 without its detail, so opening it shows only the failure
        // toast.
        Files.delete(data.resolve("classic/z1.txt"));
        // c2.txt now holds just the MD5 of lee_5678 on one line, so Minuet's detail is that line
        // alone and its password becomes 5678.
        Files.writeString(data.resolve("classic/c2.txt"), Utility.getMD5Hash("lee_5678") + "\n");
        openClassic();
        clickItem(activity, R.id.list_pds_list_list, 0);
        waitForToast("Cannot get the detail information.");
        // Even without a detail, the delete dialog checks against the entry shown; 1234, Ode to
        // Joy's password, is refused.
        deleteWith("1234");
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.button_pds_detail_return);
        openEntry(1, "Ode to Joy");
        click(activity, R.id.button_pds_detail_return);
        ShadowToast.reset();
        clickItem(activity, R.id.list_pds_list_list, 0);
        waitForToast("Cannot get the detail information.");
        deleteWith("1234");                                         // not the password of the entry before
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.button_pds_detail_return);
        openEntry(2, "Minuet in G, Bach");                          // a detail of the hash line alone
        // With only the hash line, the detail text is empty after trimming.
        assertEquals("", text(activity, R.id.textview_pds_detail_detail).trim());
        deleteWith("5678");
        waitForToast("Succesfully deleted.");
        waitForRows(R.id.list_pds_list_list, "Welcome to the PDS", "Ode to Joy");
    }

    @Test
    public void uploadNeedsEveryFieldThenAddsTheSong() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        // words.txt sits beside new.mid so the chooser can be checked to offer the .mid file and
        // not the text file.
        File mine = write(new File(root, "mine/new.mid"), song(64, 67));
        write(new File(root, "mine/words.txt"), new byte[1]);
        openClassic();
        click(activity, R.id.button_pds_list_upload);
        assertTrue(shown(activity, R.id.view_pds_upload));
        click(activity, R.id.button_pds_upload_upload);
        assertEquals("Fill the title, id, password and details and attach a file to upload.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edittext_pds_upload_title)).setText("My song");
        ((EditText) activity.findViewById(R.id.edittext_pds_upload_id)).setText("me");
        ((EditText) activity.findViewById(R.id.edittext_pds_upload_password)).setText("secret");
        ((EditText) activity.findViewById(R.id.edittext_pds_upload_detail)).setText("Two notes.");
        ((TextView) activity.findViewById(R.id.textview_pds_upload_filename)).setText(new File(root, "mine/gone.mid").getAbsolutePath());
        // Every field is filled, but the file name points at a missing file, which gives the
        // upload error.
        click(activity, R.id.button_pds_upload_upload);
        waitForToast("Error on uploading.");
        click(activity, R.id.button_pds_upload_attach);
        // The attach chooser opens in a folder with only the parent row; going up to the root and
        // into mine/ then lists new.mid but not words.txt.
        assertEquals(Arrays.asList(".."), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        clickDialogItem("..");
        clickDialogItem("mine/");
        assertEquals(Arrays.asList("..", "new.mid"), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        clickDialogItem("new.mid");
        assertEquals(mine.getAbsolutePath(), text(activity, R.id.textview_pds_upload_filename));

        click(activity, R.id.button_pds_upload_upload);
        waitForToast("Succesfully uploaded.");
        // After the upload the list reloads with My song as the second row.
        waitForRows(R.id.list_pds_list_list, "Welcome to the PDS", "My song", "Ode to Joy", "Minuet in G, Bach");
        openEntry(1, "My song");
        assertEquals("me", text(activity, R.id.textview_pds_detail_uploader));
        assertEquals("new.mid", text(activity, R.id.textview_pds_detail_filename));
        assertEquals("Two notes.", text(activity, R.id.textview_pds_detail_detail).trim());
        click(activity, R.id.button_pds_detail_download);
        waitForToast("Download Complete.");
        // Downloading the new entry must give the same bytes as the uploaded file.
        assertArrayEquals(Files.readAllBytes(mine.toPath()), Files.readAllBytes(new File(Option.getInstance().getDownloadPath(), "new.mid").toPath()));
    }
}
