/*
 * Browses device storage in a ListView, showing subfolders first and then .mid and .kar files,
 * both sorted by name. The current folder starts from a path saved in the "Option" preferences,
 * falling back to external storage when that path does not exist, and saveCurrentFolder writes it
 * back under the same key. getFileList must run before any click is handled, because onItemClick
 * indexes the list that it builds. Tapping a folder moves into it and rebuilds the list. Tapping a
 * file stores it as the selection and asks Utility to play it.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrowseListViewControl implements AdapterView.OnItemClickListener
{
	private InkiFileAdaptor mMidiAdapter;
	private ArrayList<MidiFileFolder> mListMidi;
	private ListView   			m_CMainListView;
	private File currentFolder = null;
	private File		 		m_CSelectedFile;
	public BrowseListViewControl( ListView p_CMainListView )
	{
		m_CMainListView = p_CMainListView;
		currentFolder = loadLastFolder();
	}

	public File getSelected(){
		return m_CSelectedFile;
	}
	@Override
	public void onItemClick( AdapterView<?> parent, View v, int position, long id )
	{
		// Positions match mListMidi because the adapter is built from that same list, and the ".."
		// entry is a folder pointing at the parent, so tapping it goes up.
		if(mListMidi.get(position).isFolder())
		{
			currentFolder = mListMidi.get(position).getFile();			
			getFileList();
		}else {
			m_CSelectedFile = mListMidi.get(position).getFile();
			Utility.getInstance().playMIDI(); 
		}

	}

	public void getFileList()
	{
		mListMidi = new ArrayList<MidiFileFolder>();
		File[] files = currentFolder.listFiles();
		// listFiles returns null for an unreadable folder or a non-directory, so an empty array
		// leaves only the ".." entry.
		if( files == null ) files = new File[0];
		ArrayList<File> arrfiles = new ArrayList<File>();
		int i;

		for( i = 0; i < files.length; i++ )
		{
			arrfiles.add(files[i]);
		}
		
		// Folders first, then by name ignoring case
		Comparator<File> lComparator = new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				int lResult;

				if( lhs.isDirectory() && ! rhs.isDirectory() ){
					lResult = -1;
				} else if( ! lhs.isDirectory() && rhs.isDirectory() ) {
					lResult = 1;
				} else {
					lResult = lhs.getName().compareToIgnoreCase(rhs.getName());
				}

				return( lResult );
			}
		};
		
		Collections.sort(arrfiles, lComparator);

		// The storage root gets no ".." entry, so the list itself cannot climb above it.
		if( !currentFolder.equals( Environment.getExternalStorageDirectory() ) )
		{
			mListMidi.add( new MidiFileFolder(currentFolder.getParentFile(), "..") );
		}
		for( i = 0; i < arrfiles.size(); i++ )
		{
			File file = arrfiles.get(i);
			if( file.isDirectory() )
			{
				mListMidi.add(new MidiFileFolder(file));
			}
			else if( file.getName().length() > 4 )
			{
				// Names must be longer than four characters; for example, "song.MID" yields
				// ".MID", which matches because case is ignored.
				String strFileExt = file.getName().substring( file.getName().length() - 4 );

				if( ( strFileExt.compareToIgnoreCase( ".mid" ) == 0 ) || ( strFileExt.compareToIgnoreCase( ".kar" ) == 0 ) )
				{
					mListMidi.add( new MidiFileFolder( file ) );
				}
			}
		}

		mMidiAdapter = new InkiFileAdaptor(Utility.getInstance().getContext(),R.layout.midilistentry, mListMidi);

		m_CMainListView.setAdapter(mMidiAdapter);


	}
	private File loadLastFolder()
	{
		final	int	MODE						= Context.MODE_PRIVATE;
		final	String	PREFERENCE_FILE					= "Option";
		SharedPreferences preferences = Utility.getInstance().getContext().getSharedPreferences( PREFERENCE_FILE, MODE );
		String StrFolder = preferences.getString( "lastFolder", "" );
		File folderLast = new File(StrFolder);
		// A saved folder that was deleted falls back to the storage root.
		if( !folderLast.exists())
		{            
			folderLast = Environment.getExternalStorageDirectory();
		}
		return folderLast;
	}
	public void saveCurrentFolder()
	{
		final	int			MODE						= Context.MODE_PRIVATE;
		final	String		PREFERENCE_FILE				= "Option";
		SharedPreferences preferences = Utility.getInstance().getContext().getSharedPreferences( PREFERENCE_FILE, MODE );	
		SharedPreferences.Editor editSave = preferences.edit();
		editSave.putString( "lastFolder", currentFolder.getPath() );
		editSave.commit();
	}
	public boolean goHigherFolder()
	{
		String StrExtPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		boolean bLowerThanRoot = false;
		// Returns true only when it moved up and refreshed the list, and false at the storage root
		// or when there is no parent.
		if( currentFolder.getAbsolutePath().compareTo( StrExtPath ) != 0 )
		{
			if(currentFolder.getParentFile() != null)		
			{
				currentFolder = currentFolder.getParentFile();
				this.getFileList();
				bLowerThanRoot = true;
			}
		}
		return bLowerThanRoot;
	}
	public void setStartUpFolder()
	{
		// The list is not refreshed here, and the path is not checked for existence, so call
		// getFileList afterwards.
		currentFolder = new File( Option.getInstance().getStartupPath() );
	}
}
