/*
 * Helpers that play the host's part for MainActivity tests under Robolectric and build MIDI test
 * files. startController resets the shared Option singleton before building the activity, so one
 * test's settings don't leak into the next. Each click helper idles the main looper afterwards, so
 * posted work has run before a test asserts. The dialog helpers act on the latest AlertDialog. The
 * midiFile, song and write helpers produce files for the app to load.
 */
package com.obvirix.funanimidiplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: the host's part (start, looper, surface) and MIDI test files. */
final class TestSupport {
    /**
     * The canvas size used by drawnTexts.
     */
    static final int WIDTH = 480, HEIGHT = 800;

    private TestSupport() {
    }

    static MainActivity start() {
        return startController().get();
    }

    /** Starts MainActivity as the host does, with Option's in-memory values back at their defaults. */
    static ActivityController<MainActivity> startController() {
        Option option = Option.getInstance();
        // toggleLock flips the state, so it is called only when locked; this leaves the lock off
        // either way.
        if (option.isLock()) option.toggleLock();
        option.setPlayMode(0);
        option.setAniType(0);
        option.setStartupPath("");
        option.setDownloadPath("");
        option.setPlayNextAuto(false);
        option.setPlayShuffle(false);
        option.setUIButtonSize(1.0f);
        // setup runs create, start, resume and visible in order; the idle that follows runs
        // anything those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work runs meanwhile). */
    static void waitUntil(String p_StrWhat, BooleanSupplier p_Condition) {
        // The deadline is 20 seconds. The condition is tested after each idle and before the
        // deadline check, so a condition met at the last moment still passes.
        long lEnd = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (p_Condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > lEnd) fail("Timed out waiting for " + p_StrWhat);
            try {
                // The 20 ms pause lets background threads progress between idles. An interrupt is
                // rethrown unchecked to end the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void click(MainActivity p_Activity, int p_nId) {
        p_Activity.findViewById(p_nId).performClick();
        idle();
    }

    static void clickItem(MainActivity p_Activity, int p_nListId, int p_nPosition) {
        ListView list = p_Activity.findViewById(p_nListId);
        shadowOf(list).performItemClick(p_nPosition);
        idle();
    }

    /** The first text of each row of a list, as the adapter shows it. */
    static List<String> rows(MainActivity p_Activity, int p_nListId) {
        ListView list = p_Activity.findViewById(p_nListId);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // A list without an adapter yields an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row must be a TextView or a ViewGroup whose first child is a TextView; any other
            // layout throws ClassCastException here.
            TextView text = (TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0));
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static boolean shown(MainActivity p_Activity, int p_nId) {
        return p_Activity.findViewById(p_nId).isShown();
    }

    static String text(MainActivity p_Activity, int p_nId) {
        return ((TextView) p_Activity.findViewById(p_nId)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The index of an item of the latest list dialog. */
    static int dialogItem(String p_StrItem) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(p_StrItem)) return i;
        }
        // fail throws an AssertionError, so the return below only satisfies the compiler.
        fail(p_StrItem + " is not among the dialog's items");
        return -1;
    }

    static void pressDialogButton(int p_nWhich) {
        dialog().getButton(p_nWhich).performClick();
        idle();
    }

    static void clickDialogItem(String p_StrItem) {
        shadowOf(dialog()).clickOnItem(dialogItem(p_StrItem));
        idle();
    }

    /** The host's part: Robolectric never creates the player view's surface. */
    static void createSurface(MainActivity p_Activity) {
        surface(p_Activity, true);
    }

    static void destroySurface(MainActivity p_Activity) {
        surface(p_Activity, false);
        p_Activity.m_CMainDisplayView.stopMusicAndDeleteTempFile();
    }

    private static void surface(MainActivity p_Activity, boolean p_bCreated) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(p_Activity.m_CMainDisplayView).getFakeSurfaceHolder();
        // The callbacks are copied so the loop is unaffected if a callback registers or removes
        // callbacks.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (p_bCreated) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
    }

    static void touch(View p_View, int p_nAction, float p_fX, float p_fY) {
        // The event has down and event time 0 and meta state 0. It goes straight to onTouchEvent,
        // skipping dispatchTouchEvent and any OnTouchListener.
        p_View.onTouchEvent(MotionEvent.obtain(0, 0, p_nAction, p_fX, p_fY, 0));
    }

    /** The texts the player view draws on a WIDTH x HEIGHT canvas. */
    static List<String> drawnTexts(View p_View) {
        final List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is recorded. Other text
        // overloads and all other drawing reach the real bitmap canvas unrecorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String p_StrText, float p_fX, float p_fY, Paint p_Paint) {
                texts.add(p_StrText);
            }
        };
        p_View.draw(canvas);
        return texts;
    }

    static byte[] bytes(int... p_arrValues) {
        byte[] result = new byte[p_arrValues.length];
        // The cast keeps the low 8 bits, so 0x90 is stored as -112.
        for (int i = 0; i < result.length; i++) result[i] = (byte) p_arrValues[i];
        return result;
    }

    /** A Standard MIDI File: format 1 when there are several tracks, 96 ticks per quarter note. */
    static byte[] midiFile(byte[]... p_arrTracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header chunk is 6 bytes: format, track count and 96 ticks per quarter note, each in
        // two bytes. For example, two tracks give 0,1,0,2,0,96.
        out.writeBytes(bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, p_arrTracks.length > 1 ? 1 : 0, 0, p_arrTracks.length, 0, 96));
        for (byte[] track : p_arrTracks) {
            // The length is written big-endian with the two high bytes fixed at zero, so tracks
            // must stay under 65536 bytes. For example, 300 bytes gives 0,0,1,0x2C.
            out.writeBytes(bytes('M', 'T', 'r', 'k', 0, 0, track.length >> 8, track.length & 0xff));
            out.writeBytes(track);
        }
        return out.toByteArray();
    }

    /**
     * A song at 120 bpm (a quarter note, 96 ticks, lasts 500 ms): a tempo track, and one track
     * playing the notes on channel 0 one after another, each a quarter note long, ended by a note-on
     * of velocity 0 in running status.
     */
    static byte[] song(int... p_arrNotes) {
        ByteArrayOutputStream notes = new ByteArrayOutputStream();
        // At delta 0, a program change on channel 0 selects program 5.
        notes.writeBytes(bytes(0, 0xC0, 5));
        for (int note : p_arrNotes) {
            // Each note turns on at velocity 100 at delta 0. At delta 0x60, which is 96 ticks, the
            // running-status note-on with velocity 0 ends it. So song(60, 62) starts 62 at 500 ms
            // and ends at 1000 ms.
            notes.writeBytes(bytes(0, 0x90, note, 100, 0x60, note, 0));
        }
        // The end-of-track meta event closes the note track.
        notes.writeBytes(bytes(0, 0xFF, 0x2F, 0));
        // The tempo meta event sets 0x07A120, which is 500000 microseconds per quarter note,
        // giving 120 bpm. It is followed by end of track.
        return midiFile(bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x2F, 0), notes.toByteArray());
    }

    static File write(File p_File, byte[] p_arrData) {
        // A bare file name with no parent folder throws NullPointerException here. If mkdirs
        // fails, the failure surfaces as the IOException from opening the stream, which is
        // rethrown unchecked.
        p_File.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(p_File)) {
            out.write(p_arrData);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return p_File;
    }
}
