/*
 * Walks folders through a chain of list dialogs. chooseDirectory picks the start folder, and
 * showFolder builds one dialog per folder whose rows open a new dialog for the parent or for a
 * subfolder. OK passes the absolute path of the shown folder to the single listener, and Cancel
 * closes the dialog. When enabled, New folder asks for a name through askNewFolder, creates that
 * folder inside the shown one and returns to a dialog for the result.
 */
package com.obvirix.funanimidiplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder chooser: lists the folders of the current folder, with ".." to go up. OK hands the
 * current folder's path to the listener; New folder creates one there and enters it.
 */
public class DialogFolderSelector {
    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private Context m_Context;
    private String m_StrStartPath;
    private ChosenDirectoryListener m_Listener;
    private boolean m_bNewFolderEnabled = true;

    public DialogFolderSelector(Context p_Context, String p_StrStartPath, ChosenDirectoryListener p_Listener) {
        m_Context = p_Context;
        m_StrStartPath = p_StrStartPath;
        m_Listener = p_Listener;
    }

    public void setNewFolderEnabled(boolean p_bEnabled) {
        m_bNewFolderEnabled = p_bEnabled;
    }

    /**
     * An empty or missing folder starts the dialog at the start path given to the constructor.
     */
    public void chooseDirectory(String p_StrDir) {
        File folder = new File(p_StrDir);
        // The start path itself is not checked; if it is missing too, listFiles returns null and
        // only the .. row can appear.
        if (p_StrDir.length() == 0 || !folder.isDirectory()) {
            folder = new File(m_StrStartPath);
        }
        showFolder(folder);
    }

    private void showFolder(final File p_Folder) {
        final ArrayList<File> arrFolders = new ArrayList<File>();
        ArrayList<String> arrNames = new ArrayList<String>();
        // arrFolders and arrNames grow together, so the row index picked in the dialog selects the
        // matching File.
        if (p_Folder.getParentFile() != null) {
            arrFolders.add(p_Folder.getParentFile());
            arrNames.add("..");
        }
        File[] folders = p_Folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders != null) {
            // File's natural order compares the paths, which on Unix-like systems puts upper-case
            // names before lower-case ones.
            Arrays.sort(folders);
            for (File folder : folders) {
                arrFolders.add(folder);
                arrNames.add(folder.getName() + "/");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        builder.setTitle(p_Folder.getAbsolutePath());
        builder.setItems(arrNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFolder(arrFolders.get(which));
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // p_Folder is final and captured, so OK always reports the folder this dialog
                // shows, not any folder opened after it.
                m_Listener.onChosenDir(p_Folder.getAbsolutePath());
            }
        });
        builder.setNegativeButton("Cancel", null);
        if (m_bNewFolderEnabled) {
            builder.setNeutralButton("New folder", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askNewFolder(p_Folder);
                }
            });
        }
        builder.show();
    }

    private void askNewFolder(final File p_Folder) {
        final EditText input = new EditText(m_Context);
        input.setSingleLine();
        new AlertDialog.Builder(m_Context)
                .setTitle("New folder name")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces around the name are trimmed; mkdir creates one level only and
                        // returns false when the folder already exists or cannot be made.
                        File newFolder = new File(p_Folder, input.getText().toString().trim());
                        if (newFolder.mkdir()) {
                            showFolder(newFolder);
                        } else {
                            // On failure the message is shown and the dialog for the same folder
                            // reopens, so the chooser stays open.
                            Utility.getInstance().showText("Cannot create the folder.");
                            showFolder(p_Folder);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel here goes back to the folder dialog instead of ending the
                        // chooser.
                        showFolder(p_Folder);
                    }
                })
                .show();
    }
}
