/*
 * Shows the current folder in a list dialog. showDialog lists the subfolders and the files whose
 * lowercased names end with the suffix, with folders before files, and puts the parent folder on
 * top. Picking a folder replaces m_CurrentPath and opens a fresh dialog for it; picking a file
 * calls each registered listener with that file.
 */
package com.obvirix.funanimidiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * File chooser: lists "..", the folders and the files ending with the given suffix. A folder or
 * ".." opens that folder; a file is handed to every listener.
 */
public class DialogFileSelect {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private Activity m_Activity;
    private File m_CurrentPath;
    private String m_StrFileEndsWith = "";
    private ArrayList<FileSelectedListener> m_arrListeners = new ArrayList<FileSelectedListener>();

    public DialogFileSelect(Activity p_Activity, File p_Path) {
        m_Activity = p_Activity;
        m_CurrentPath = p_Path;
    }

    public void setFileEndsWith(String p_StrFileEndsWith) {
        // The suffix is lowercased here because names are lowercased before the match, so a suffix
        // of .mid also accepts A.MID.
        m_StrFileEndsWith = p_StrFileEndsWith.toLowerCase();
    }

    public void addFileListener(FileSelectedListener p_Listener) {
        m_arrListeners.add(p_Listener);
    }

    public void showDialog() {
        final ArrayList<File> arrEntries = new ArrayList<File>();
        // listFiles gives null when the folder cannot be read, which leaves at most the parent
        // row.
        File[] files = m_CurrentPath.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() || file.getName().toLowerCase().endsWith(m_StrFileEndsWith)) {
                    arrEntries.add(file);
                }
            }
        }
        // Folders first, then files, each by name ignoring case
        Collections.sort(arrEntries, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() != rhs.isDirectory())
                    return lhs.isDirectory() ? -1 : 1;
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        // The parent is added after sorting so that it stays first; a root folder has no parent
        // and gets no .. row.
        final File parent = m_CurrentPath.getParentFile();
        if (parent != null) {
            arrEntries.add(0, parent);
        }

        String[] arrNames = new String[arrEntries.size()];
        for (int i = 0; i < arrNames.length; i++) {
            File entry = arrEntries.get(i);
            // Row i names arrEntries[i], so the index of a click maps straight back to the file.
            arrNames[i] = (i == 0 && parent != null) ? ".." : entry.getName() + (entry.isDirectory() ? "/" : "");
        }

        new AlertDialog.Builder(m_Activity)
                .setTitle(m_CurrentPath.getAbsolutePath())
                .setItems(arrNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = arrEntries.get(which);
                        if (chosen.isDirectory()) {
                            // The path is kept, so a later call to showDialog reopens in the last
                            // folder browsed.
                            m_CurrentPath = chosen;
                            showDialog();
                        } else {
                            for (FileSelectedListener listener : m_arrListeners) {
                                listener.fileSelected(chosen);
                            }
                        }
                    }
                })
                .show();
    }
}
