/*
 * Builds the quick-play screen from two ListViews: folders found by a media scan, and the MIDI
 * files of the chosen folder. getQuickList runs the scan once, fills and sorts the folder list and
 * preselects the first folder, or warns and offers a return to startup when none exist. Tapping a
 * folder rebuilds the file list; tapping a file records it for getSelected and asks Utility to
 * play it. m_arrDisplayName doubles as the flag that the scan has already run.
 */
package com.obvirix.funanimidiplayer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QuickListViewControl implements AdapterView.OnItemClickListener {
    private ListView m_ListViewFolders;
    private ListView m_ListViewFiles;
    private InkiFileAdaptor m_AdapterMidiFiles;
    private InkiFileAdaptor m_AdapterMidiFolders;

    private ArrayList<MidiFileFolder> m_arrMidiFiles;
    private ArrayList<MidiFileFolder> m_arrMidiFolders;
    private String[] m_arrDisplayName=null;
    private GetMidFromMediaScan m_CGetMidFromMediaScan = null;
    private File m_CSelectedFile;

    public QuickListViewControl(ListView p_QuickListViewFolders, ListView p_QuickListViewFiles) {
        m_ListViewFolders = p_QuickListViewFolders;
        m_ListViewFiles = p_QuickListViewFiles;
    }

    public boolean getQuickList(MainActivity p_MainActivity) {
        // Only the first call scans; later calls keep the existing lists and selection and just
        // return true.
        if(m_arrDisplayName == null) {
            getMIDIList(p_MainActivity.getContentResolver());

            showFolderList();

            if(getFoldersCount() == 0) {
                AlertDialog warningAlert = new AlertDialog.Builder(p_MainActivity).create();
                warningAlert.setTitle("Warning");
                warningAlert.setMessage("There is no .mid file to play in your phone or tablet.\r\nPlease download midi song files on the BBS/PDS.");
                warningAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Return", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.getInstance().showStartup();
                    }
                });
                warningAlert.show();
            }
            else {
                // Index 0 is the first folder after showFolderList sorts by display name, and it
                // is highlighted to match the file list now shown.
                getFileList(m_arrMidiFolders.get(0).getFile());
                m_AdapterMidiFolders.setSelect(0);
                m_AdapterMidiFolders.notifyDataSetChanged();
            }
        }

        return(true);
    }

    public void  getMIDIList(ContentResolver p_CCR) {
        m_CGetMidFromMediaScan = new GetMidFromMediaScan(p_CCR);
        m_arrDisplayName =  m_CGetMidFromMediaScan.getDisplayName();
    }
    public int getFoldersCount() {
        // Requires getMIDIList to have run, since it reads the length of m_arrDisplayName.
        return m_arrDisplayName.length;
    }

    public File getSelected() {
        return m_CSelectedFile;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View p_View, int p_nPosition, long id) {
        // Any parent other than the folder list is treated as the file list.
        if(parent.getId() == R.id.listViewQuickFolders) {
            getFileList(m_arrMidiFolders.get(p_nPosition).getFile());
            m_AdapterMidiFolders.setSelect(p_nPosition);
            m_AdapterMidiFolders.notifyDataSetChanged();
        }
        else {
            // getSelected returns this file afterward until another file row is tapped.
            m_CSelectedFile = m_arrMidiFiles.get(p_nPosition).getFile();
            Utility.getInstance().playMIDI();
        }
    }

    public void showFolderList() {
        m_arrMidiFolders = new ArrayList<MidiFileFolder>();

        for(int i=0; i<m_arrDisplayName.length; i++) {
            // Each real path is paired with the display name at the same index before sorting, so
            // the pairing survives the reorder.
            m_arrMidiFolders.add(new MidiFileFolder(new File(m_CGetMidFromMediaScan.getRealPath(i)), m_arrDisplayName[i]));
        }

        Collections.sort(m_arrMidiFolders, new Comparator<MidiFileFolder>() {
            public int compare(MidiFileFolder lhs, MidiFileFolder rhs) {
                return lhs.getDisplayName().compareTo(rhs.getDisplayName());
            }
        });

        m_AdapterMidiFolders = new InkiFileAdaptor(Utility.getInstance().getContext(),
                R.layout.midifolder, m_arrMidiFolders);
        m_ListViewFolders.setAdapter(m_AdapterMidiFolders);
    }

    public void getFileList(File p_Folder){
        m_arrMidiFiles = new ArrayList<MidiFileFolder>();

        // listFiles returns null when the folder is not a readable directory; the list then stays
        // empty and the file view is still reset to it.
        File[] files = p_Folder.listFiles();
        if(files != null) {
            ArrayList<File> arrfiles = new ArrayList<File>();
            for(int i=0; i<files.length; i++) arrfiles.add(files[i]);

            Comparator<File> lComparator = new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.isDirectory() && !rhs.isDirectory())
                        return -1;
                    if (!lhs.isDirectory() && rhs.isDirectory())
                        return 1;
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            };
            // 디렉토리를 먼저 가져오고 , 파일을 그 다음에 가져온다.
            Collections.sort(arrfiles, lComparator);

            for(int i=0; i<arrfiles.size(); i++) {
                File file = arrfiles.get(i);

                if(file.isDirectory() == false) {
                    // Names must be longer than four characters and their last four must be .mid,
                    // midi or .kar, ignoring case: "Song.MID" and "a.midi" pass, ".mid" alone does
                    // not; directories are skipped even though sorted first.
                    if(file.getName().length() > 4) {
                        String strFileExt = file.getName().substring(file.getName().length()-4);
                        if( (strFileExt.compareToIgnoreCase(".mid")==0) ||
                                (strFileExt.compareToIgnoreCase("midi")==0) ||
                                (strFileExt.compareToIgnoreCase(".kar")==0)) {
                            m_arrMidiFiles.add(new MidiFileFolder(file));
                        }
                    }
                }
            }
        }
        m_AdapterMidiFiles = new InkiFileAdaptor(Utility.getInstance().getContext(),
                R.layout.midilistentry, m_arrMidiFiles);
        m_ListViewFiles.setAdapter(m_AdapterMidiFiles);
    }
}
