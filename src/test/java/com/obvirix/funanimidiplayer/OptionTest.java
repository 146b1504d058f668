/*
 * Drives MainActivity's option screen through Robolectric clicks and checks that the Option
 * singleton, the views and the "Option_Ani" shared preferences agree. The first test changes
 * general and visual options, pauses the activity so they can be read from preferences, then
 * starts a fresh activity to see them restored. The second test walks the folder chooser dialog to
 * set the startup and download folders. It then checks that the browse list opens in the chosen
 * startup folder.
 */
package com.obvirix.funanimidiplayer;

import static com.obvirix.funanimidiplayer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {
    @Test
    public void optionScreenChangesTheOptionsAndKeepsThemAcrossRestarts() {
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        click(activity, R.id.buttonOption);
        // The option screen opens on its general page; the visual page stays hidden until its tab
        // is pressed.
        assertTrue(shown(activity, R.id.optionGeneral));
        assertFalse(shown(activity, R.id.optionVisual));

        click(activity, R.id.checkBoxPlayNextAuto);
        click(activity, R.id.checkBoxPlayShuffle);
        ((SeekBar) activity.findViewById(R.id.seekBarUIButtonSize)).setProgress(15);
        assertEquals("2.0x", text(activity, R.id.textviewUIButtonSize));
        click(activity, R.id.buttonUIButtonSizeApply);

        click(activity, R.id.buttonOptionVisual);
        assertTrue(shown(activity, R.id.optionVisual));
        assertFalse(shown(activity, R.id.optionGeneral));
        // Picking the fourth animation button and the second note button must uncheck the first of
        // each group, and getAniType then reads 3 for the fourth button.
        click(activity, R.id.radioAniType4);
        click(activity, R.id.radioNoteType2);
        assertFalse(((RadioButton) activity.findViewById(R.id.radioAniType1)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioNoteType1)).isChecked());
        assertEquals(3, Option.getInstance().getAniType());
        assertEquals(1, Option.getInstance().getPlayMode());

        // The preferences are read only after the controller is paused, the point at which the
        // test expects the options to be written.
        controller.pause();
        SharedPreferences saved = activity.getSharedPreferences("Option_Ani", 0);
        assertEquals(3, saved.getInt("m_nAniType", -1));
        assertEquals(2.0f, saved.getFloat("m_fUIButtonSize", 0), 0.001);

        // A second activity must restore the shuffle box and the 2.0x label from the saved
        // options; the radio buttons are checked only after its visual page is opened.
        MainActivity restarted = start();
        assertTrue(Option.getInstance().doesPlayNextAuto());
        assertTrue(((CheckBox) restarted.findViewById(R.id.checkBoxPlayShuffle)).isChecked());
        assertEquals("2.0x", text(restarted, R.id.textviewUIButtonSize));
        click(restarted, R.id.buttonOption);
        click(restarted, R.id.buttonOptionVisual);
        assertTrue(((RadioButton) restarted.findViewById(R.id.radioAniType4)).isChecked());
        assertTrue(((RadioButton) restarted.findViewById(R.id.radioNoteType2)).isChecked());
    }

    @Test
    public void folderChooserSetsTheStartupAndDownloadFolders() {
        // Songs, with an Old subfolder and one x.mid, is created under the storage root before the
        // activity starts, so both the chooser and the browse list can see it.
        File root = Environment.getExternalStorageDirectory();
        File songs = new File(root, "Songs");
        new File(songs, "Old").mkdirs();
        write(new File(songs, "x.mid"), song(60));
        MainActivity activity = start();
        click(activity, R.id.buttonOption);

        click(activity, R.id.buttonBrowseStartupFolder);
        // The chooser titles its dialog with the folder it shows, starting at the storage root for
        // the startup folder; folder rows carry a trailing slash.
        assertEquals(root.getAbsolutePath(), shadowOf(dialog()).getTitle());
        clickDialogItem("Songs/");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(songs.getAbsolutePath(), text(activity, R.id.textViewStartupFolder));
        assertEquals(songs.getAbsolutePath(), Option.getInstance().getStartupPath());
        activity.onBackPressed();
        click(activity, R.id.buttonBrowse);
        // With the new startup folder the browse list opens in Songs, showing the parent row, then
        // the folder without a slash, then the file.
        assertEquals(Arrays.asList("..", "Old", "x.mid"), rows(activity, R.id.listViewBrowse));

        activity.onBackPressed();
        activity.onBackPressed();
        click(activity, R.id.buttonOption);
        click(activity, R.id.buttonBrowseDownloadFolder);
        // The download chooser starts in root/Download; going up with .. and pressing the neutral
        // button opens a prompt whose EditText names a new folder.
        assertEquals(new File(root, "Download").getAbsolutePath(), shadowOf(dialog()).getTitle());
        clickDialogItem("..");
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) shadowOf(dialog()).getView()).setText("Midi");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        File midi = new File(root, "Midi");
        assertTrue(midi.isDirectory());
        // Confirming the name creates root/Midi and moves the chooser into it, so a second
        // positive press is needed to select it.
        assertEquals(midi.getAbsolutePath(), shadowOf(dialog()).getTitle());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(midi.getAbsolutePath(), text(activity, R.id.textViewDownloadFolder));
        assertEquals(midi.getAbsolutePath(), Option.getInstance().getDownloadPath());
    }
}
