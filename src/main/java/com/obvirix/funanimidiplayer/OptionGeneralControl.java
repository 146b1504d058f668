/*
 * Binds the General options widgets to the Option singleton. The constructor fills each widget
 * from Option, and each listener then writes changes back to Option at once, in memory only. The
 * two folder buttons share one folder dialog, and m_nFolderType records which button opened it so
 * the callback updates the matching label and path. The seek bar stores the button size as it
 * moves, but buttons are redrawn only when the Apply button asks MainActivity to reload them.
 */
package com.obvirix.funanimidiplayer;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class OptionGeneralControl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private MainActivity m_MainActivity;
    /**
     * Passed to chooseDirectory, while the dialog's starting path comes from the label of the
     * clicked button.
     */
    private String m_chosenDir = "";
    private boolean m_newFolderEnabled = true;
    Button m_ButtonStartupFolder;
    Button m_ButtonDownloadFolder;
    TextView m_TextViewStartupFolder;
    TextView m_TextViewDownloadFolder;
    CheckBox m_checkPlayNextAuto;
    TextView m_TextViewUIButtonSize;
    SeekBar m_seekBarUIButtonSize;
    Button m_ButtonUIButtonSizeApply;
    CheckBox m_checkPlayShuffle;

    public OptionGeneralControl(MainActivity p_MainActivity){
        m_MainActivity = p_MainActivity;

        m_ButtonStartupFolder = (Button)p_MainActivity.findViewById(R.id.buttonBrowseStartupFolder);
        m_ButtonDownloadFolder = (Button)p_MainActivity.findViewById(R.id.buttonBrowseDownloadFolder);
        m_TextViewStartupFolder = (TextView)p_MainActivity.findViewById(R.id.textViewStartupFolder);
        m_TextViewDownloadFolder = (TextView)p_MainActivity.findViewById(R.id.textViewDownloadFolder);
        m_checkPlayNextAuto = (CheckBox)p_MainActivity.findViewById(R.id.checkBoxPlayNextAuto);
        m_TextViewUIButtonSize = (TextView)p_MainActivity.findViewById(R.id.textviewUIButtonSize);
        m_seekBarUIButtonSize = (SeekBar)p_MainActivity.findViewById(R.id.seekBarUIButtonSize);
        m_ButtonUIButtonSizeApply = (Button)p_MainActivity.findViewById(R.id.buttonUIButtonSizeApply);
        m_checkPlayShuffle = (CheckBox)p_MainActivity.findViewById(R.id.checkBoxPlayShuffle);

        m_ButtonStartupFolder.setOnClickListener(this);
        m_ButtonDownloadFolder.setOnClickListener(this);
        m_checkPlayNextAuto.setOnClickListener(this);
        m_checkPlayShuffle.setOnClickListener(this);
        m_seekBarUIButtonSize.setOnSeekBarChangeListener(this);
        m_ButtonUIButtonSizeApply.setOnClickListener(this);

        // This reads Option as it stands now, so Option's settings should be loaded before this
        // controller is built.
        m_TextViewStartupFolder.setText(Option.getInstance().getStartupPath());
        m_TextViewDownloadFolder.setText(Option.getInstance().getDownloadPath());
        m_checkPlayNextAuto.setChecked(Option.getInstance().doesPlayNextAuto());
        m_checkPlayShuffle.setChecked(Option.getInstance().doesPlayShuffle());
        float fUIButtonSize = Option.getInstance().getUIButtonSize();
        // The format gives one decimal place and a trailing x, for example 1.0 becomes "1.0x".
        m_TextViewUIButtonSize.setText(String.format("%3.1fx", fUIButtonSize));
        // Reverses the mapping in onProgressChanged: size 1.0 gives 10 - 5 = progress 5. The
        // listener is already registered, so a change here goes through onProgressChanged, which
        // stores the same size back.
        m_seekBarUIButtonSize.setProgress((int)(fUIButtonSize * 10) - 5);
    }

    @Override
    public void onClick(View p_View){
        if(p_View == m_ButtonStartupFolder){
            // Set before the dialog opens, because the callback reads this field only once a
            // folder is chosen.
            m_nFolderType = 0;
            folderSelect(m_TextViewStartupFolder.getText().toString());
        }else if(p_View == m_ButtonDownloadFolder){
            m_nFolderType = 1;
            folderSelect(m_TextViewDownloadFolder.getText().toString());
        }else if(p_View == m_checkPlayNextAuto){
            // When a CheckBox calls its click listener, it has already toggled, so isChecked gives
            // the new state.
            Option.getInstance().setPlayNextAuto(m_checkPlayNextAuto.isChecked());
        }else if(p_View == m_checkPlayShuffle){
            Option.getInstance().setPlayShuffle(m_checkPlayShuffle.isChecked());
        }else if(p_View == m_ButtonUIButtonSizeApply){
            // The size is already in Option from onProgressChanged, so this only applies it to the
            // on-screen buttons.
            m_MainActivity.reloadUIButton();
        }
    }

    /**
     * 0 means the startup folder and 1 the download folder, and any nonzero value takes the
     * download branch.
     */
    int m_nFolderType = 0;
    private void folderSelect(String p_StartPath) {
        DialogFolderSelector directoryChooserDialog =
                new DialogFolderSelector(Utility.getInstance().getContext(),
                        p_StartPath,
                        new DialogFolderSelector.ChosenDirectoryListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        // Updates both the label and Option, so the label also serves as the
                        // starting path for the next browse.
                        if(0 == m_nFolderType) {
                            m_TextViewStartupFolder.setText(chosenDir);
                            Option.getInstance().setStartupPath(chosenDir);
                        }else {
                            m_TextViewDownloadFolder.setText(chosenDir);
                            Option.getInstance().setDownloadPath(chosenDir);
                        }
                    }
                });
        // Toggle new folder button enabling
        directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
        // Load directory chooser dialog for initial 'm_chosenDir' directory.
        // The registered callback will be called upon final directory selection.
        directoryChooserDialog.chooseDirectory(m_chosenDir);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar == m_seekBarUIButtonSize){
            // Progress moves in steps of 0.1 starting at 0.5, for example progress 0 gives 0.5 and
            // progress 15 gives 2.0.
            float fSize = (progress + 5) / 10.f;
            Option.getInstance().setUIButtonSize(fSize);
            m_TextViewUIButtonSize.setText(String.format("%3.1fx", Option.getInstance().getUIButtonSize()));
        }
    }

    /**
     * Left empty: the interface requires the method, and only progress changes matter here.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
