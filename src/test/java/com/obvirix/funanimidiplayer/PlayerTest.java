/*
 * Plays MIDI files from the browse list on MainActivity's display view and checks the result
 * through what the view draws and what the synthesizer is sent. The "write" log lines under the
 * MidiDriver tag, read through ShadowLog, give the note messages in order. Touches on the view
 * open an overlay whose drawn texts give the title, the current time and the total time. Each test
 * creates the player's surface before browsing and destroys it afterwards. The tests wait on
 * conditions because playback advances in real time.
 */
package com.obvirix.funanimidiplayer;

import static com.obvirix.funanimidiplayer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Robolectric's external storage root; files written here appear in the browse list.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private ActivityController<MainActivity> host;
    private MainActivity activity;

    @After
    public void stopPlayer() {
        // Tears down the surface made in browse after each test; tests that never started an
        // activity skip it.
        if (activity != null) destroySurface(activity);
    }

    /** Starts the app, lets the host create the player's surface and opens the browse list. */
    private void browse() {
        host = startController();
        activity = host.get();
        createSurface(activity);
        click(activity, R.id.buttonBrowse);
    }

    private void play(String name) {
        // The row index is looked up by name, because the list order depends on which files are
        // present.
        clickItem(activity, R.id.listViewBrowse, rows(activity, R.id.listViewBrowse).indexOf(name));
        assertTrue(activity.m_CMainDisplayView.isShown());
    }

    /** The note-on and note-off messages handed to the synthesizer so far, in order. */
    private static List<String> notesSent() {
        List<String> notes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MidiDriver")) {
            // Each line splits on spaces and colons into "write", a number, then hex bytes; lines
            // with another first word or a number above 8 are skipped.
            String[] parts = item.msg.split("[ :]+");
            if (!parts[0].equals("write") || Integer.parseInt(parts[1]) > 8) continue;
            for (int i = 2; i < parts.length; ) {
                // The high nibble of the status byte gives the message type: 0xC and 0xD messages
                // take two bytes and the rest three, so i steps to the next status byte. For "90
                // 3c 64" the type is 9, and the three bytes are kept.
                int type = Integer.parseInt(parts[i], 16) >> 4;
                int length = (type == 0xC || type == 0xD) ? 2 : 3;
                if (type == 0x8 || type == 0x9) notes.add(String.join(" ", Arrays.copyOfRange(parts, i, i + 3)));
                i += length;
            }
        }
        return notes;
    }

    private boolean listShown() {
        // The list counts as shown only once the display view has gone, so waiting on this covers
        // the whole switch back.
        return shown(activity, R.id.listViewBrowse) && !activity.m_CMainDisplayView.isShown();
    }

    /** Shows the overlay with a touch and returns what it draws. */
    private List<String> overlay() {
        // A tap near the top middle brings up the overlay, and its drawn texts are read
        // afterwards.
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_DOWN, WIDTH / 2, 100);
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_UP, WIDTH / 2, 100);
        return drawnTexts(activity.m_CMainDisplayView);
    }

    private void press(float x, float y) {
        // The overlay is opened first so the following tap lands on a visible control.
        overlay();
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_DOWN, x, y);
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_UP, x, y);
    }

    /** The overlay's title, or "" while no song is up. */
    private String title() {
        List<String> texts = overlay();
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /** The overlay's current time in ms ("mm:ss:hundredths"). */
    private int position() {
        List<String> texts = overlay();
        // Returns -1 when the overlay draws fewer than two texts, as happens while the player is
        // locked.
        if (texts.size() < 2) return -1;
        String[] time = texts.get(1).split(":");
        // For "01:02:50" this gives 60000 + 2000 + 500 = 62500 ms.
        return Integer.parseInt(time[0]) * 60000 + Integer.parseInt(time[1]) * 1000 + Integer.parseInt(time[2]) * 10;
    }

    @Test
    public void playsAFileInTimeThenReturnsToTheListOrPlaysTheNext() {
        // Both tracks are written through midiFile; the checks below give the title, length and
        // note messages this file must yield.
        write(new File(root, "a.mid"), midiFile(
                bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x05, 2, 'L', 'a',
                        0x60, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0xFF, 0x2F, 0),
                bytes(0, 0xC0, 5, 0, 0x90, 0x3C, 0x64, 0x60, 0x3C, 0, 0, 0x91, 0x43, 0x64, 0x60, 0x43, 0,
                        0, 0x90, 0x48, 0x64, 0x60, 0x80, 0x48, 0x40, 0, 0xFF, 0x2F, 0)));
        write(new File(root, "b.mid"), song(76));
        browse();

        // Wall time is taken before play to check that the song ran for at least its one-second
        // length rather than ending at once.
        long started = System.currentTimeMillis();
        play("a.mid");
        waitUntil("a.mid to play", () -> activity.m_CMainDisplayView.isPlaying());
        List<String> texts = overlay();
        // Among the overlay texts, index 0 is the title with its note count and index 2 is the
        // total time.
        assertEquals("a.mid Note:3", texts.get(0));
        assertEquals("00:01:00", texts.get(2));
        waitUntil("the list after the song", this::listShown);
        assertTrue(System.currentTimeMillis() - started >= 1000);
        // Note messages must reach the synthesizer in file order, including note-ons with zero
        // velocity and one note-off with status 80.
        assertEquals(Arrays.asList("90 3c 64", "90 3c 00", "91 43 64", "91 43 00", "90 48 64", "80 48 40"), notesSent());

        // The log is cleared so only the second run's notes are counted.
        ShadowLog.clear();
        Option.getInstance().setPlayNextAuto(true);
        play("a.mid");
        // b.mid is song(76), and 76 is 0x4c, so this note-on shows that the next file has started
        // on its own.
        waitUntil("b.mid after a.mid", () -> notesSent().contains("90 4c 64"));
        assertEquals("b.mid Note:1", title());
        waitUntil("the list after the last song", this::listShown);

        // This file does not start with a MIDI header and is written after the list was loaded, so
        // the list is reopened to pick it up.
        write(new File(root, "bad.mid"), bytes('n', 'o', 't', ' ', 'M', 'I', 'D', 'I'));
        activity.onBackPressed();
        click(activity, R.id.buttonBrowse);
        play("bad.mid");
        waitUntil("the list after a file that can't be read", this::listShown);
        assertFalse(activity.m_CMainDisplayView.isPlaying());
    }

    @Test
    public void overlayButtonsControlThePlayingSong() {
        // The names sort first, middle and last, so previous and next from m_long land on a_first
        // and z_last; m_long runs for 12 seconds.
        write(new File(root, "a_first.mid"), song(50, 52, 53, 55, 57, 59, 60, 62));
        write(new File(root, "m_long.mid"), song(60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81, 83, 84, 86, 88, 89, 91, 93, 95, 96, 98, 100));
        write(new File(root, "z_last.mid"), song(70));
        browse();
        play("m_long.mid");
        waitUntil("the song to play", () -> activity.m_CMainDisplayView.isPlaying());
        assertEquals("00:12:00", overlay().get(2));
        // Overlay controls are placed from a 40dp icon size converted to pixels, with the
        // transport row at three quarters of the height.
        int icon = Utility.getInstance().getPXFromDP(40);
        int middle = HEIGHT * 3 / 4;

        press(WIDTH / 2 - icon * 3 / 2, middle);                   // play/pause
        waitUntil("pause", () -> overlay().contains("Paused"));
        // This is the position while paused, and forward must move it on by at least 5 s.
        int paused = position();
        press(WIDTH - WIDTH / 4 + icon / 2, middle);              // forward 5 s
        waitUntil("forward", () -> position() >= paused + 5000);
        press(WIDTH / 2 - icon * 3 / 2, middle);
        waitUntil("play again", () -> !overlay().contains("Paused"));
        press(WIDTH / 4 + 1 - icon / 2, middle);                  // rewind 5 s
        // Each position() call reopens the overlay and parses its time, so this condition taps
        // twice per check.
        waitUntil("rewind", () -> position() >= 0 && position() < 2000);
        // The animation model is read from a private field so its channel counts can be seen to
        // refill after the jump.
        InkiMIDIMain figures = ReflectionHelpers.getField(activity.m_CMainDisplayView, "m_CMIDIMain");
        waitUntil("the figures after rewind", () -> figures.getChannelCount()[0] > 0);  // the next notes move them
        assertTrue(position() < paused + 5000);

        // The seek bar spans eight tenths of the width, starting at one tenth, at half height; its
        // middle on a 12 s song gives about 6 s.
        press(WIDTH / 10 + WIDTH * 8 / 10 / 2, HEIGHT / 2);        // seek to the middle
        waitUntil("seek", () -> position() >= 6000 && position() < 8000);
        // Dragging from near the start of the bar to three quarters of it gives about 9 s.
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_DOWN, WIDTH / 10 + 10, HEIGHT / 2);
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_MOVE, WIDTH / 10 + WIDTH * 8 / 10 * 3 / 4, HEIGHT / 2);
        touch(activity.m_CMainDisplayView, MotionEvent.ACTION_UP, WIDTH / 10 + WIDTH * 8 / 10 * 3 / 4, HEIGHT / 2);
        waitUntil("drag", () -> position() >= 9000 && position() < 11000);

        press(icon / 2, middle);                                    // previous song: restart after 2 s
        waitUntil("restart", () -> position() >= 0 && position() < 2000);
        waitUntil("the figures after restart", () -> figures.getChannelCount()[0] > 0);
        // The position is still well before the dragged one, so the press restarted the song
        // rather than leaving it running.
        assertTrue(position() < 9000);
        press(icon / 2, middle);                                    // within 2 s: the previous file
        waitUntil("the previous file", () -> title().startsWith("a_first.mid"));
        // From a_first the next song is m_long, one step along the sorted list.
        press(WIDTH - icon / 2 - 1, middle);                       // next song
        waitUntil("the next file", () -> title().startsWith("m_long.mid"));

        press(icon / 2, icon / 2);                                  // lock: only the lock icon shows
        assertTrue(Option.getInstance().isLock());
        assertTrue(overlay().isEmpty());
        press(icon / 2, icon / 2);
        assertFalse(Option.getInstance().isLock());
        // Each of these presses moves its option by one step, and the asserts expect 1 after a
        // single press.
        press(icon + 5 + icon / 2, icon / 2);                       // play mode
        assertEquals(1, Option.getInstance().getPlayMode());
        press(icon, icon * 2 + 5);                                  // animation type
        assertEquals(1, Option.getInstance().getAniType());

        press(WIDTH / 2 + icon * 3 / 2, middle);                   // stop
        waitUntil("the list after stop", this::listShown);
        assertFalse(activity.m_CMainDisplayView.isPlaying());
    }

    @Test
    public void optionsMenuAndTheRightStripOfTheListControlThePlayer() throws InterruptedException {
        write(new File(root, "long.mid"), song(60, 62, 64, 65, 67, 69, 71, 72, 74, 76));
        browse();
        play("long.mid");
        waitUntil("the song to play", () -> activity.m_CMainDisplayView.isPlaying());

        // Options menu items are clicked by id through the activity shadow.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);           // Pause
        waitUntil("pause", () -> overlay().contains("Paused"));
        shadowOf(activity).clickMenuItem(Menu.FIRST);               // Play
        waitUntil("play", () -> !overlay().contains("Paused"));
        // After a menu pause followed by play, a pause/resume cycle must leave playback running;
        // fresh notes after the log is cleared prove it.
        host.pause().resume();                                      // screen off and on
        ShadowLog.clear();
        waitUntil("notes after resume", () -> !notesSent().isEmpty());
        assertFalse(overlay().contains("Paused"));

        // A tap 20dp in from the top right corner leaves the player for the list.
        press(WIDTH - Utility.getInstance().getPXFromDP(20), Utility.getInstance().getPXFromDP(20)); // to the list
        waitUntil("the list", this::listShown);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);           // Pause from the list
        int width = activity.m_CMainFrameView.getWidth();
        // A touch 5 px from the right edge of the frame brings the player back.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 25, 0));
        idle();
        assertTrue(activity.m_CMainDisplayView.isShown());
        assertTrue(overlay().contains("Paused"));
        host.pause().resume();
        ShadowLog.clear();
        // One second with no notes after resume shows that a pause chosen by the user survives a
        // pause/resume cycle, unlike the earlier case.
        Thread.sleep(1000);
        assertTrue(notesSent().isEmpty());                          // the user's pause holds

        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);           // Stop
        waitUntil("the list after stop", this::listShown);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 3);           // Home
        assertTrue(shown(activity, R.id.viewStartup));

        click(activity, R.id.buttonBrowse);
        play("long.mid");
        waitUntil("the song to play", () -> activity.m_CMainDisplayView.isPlaying());
        // Shuffle is set just before Exit to check that Exit saves the options.
        Option.getInstance().setPlayShuffle(true);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 4);           // Exit
        // Exit must kill the process, stop playback and leave shuffle saved in Option_Ani.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(activity.m_CMainDisplayView.isPlaying());
        assertTrue(activity.getSharedPreferences("Option_Ani", 0).getBoolean("m_bPlayShuffle", false));
    }
}
