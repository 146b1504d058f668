/*
 * Holds one entry for a file list: a File, the name to show, and whether the entry is a folder.
 * The folder flag is read from the file once, when the File is set. The display name is the file's
 * own name unless a constructor supplies one. The name-only constructor leaves the File null and
 * the flag false.
 */
package com.obvirix.funanimidiplayer;

import java.io.File;

/*===========================================================================
  MIDI File Folder Class
  
  This class contains midi file or folder information in file system.
  
===========================================================================*/

public class MidiFileFolder {

	private File mFile;
	private String StrDisplayName;
	private boolean bFolder;
	
	MidiFileFolder()
	{
		bFolder = false;
	}
	
	MidiFileFolder(File p_File)
	{
		setData(p_File);
	}
	
	MidiFileFolder(String p_StrDisplayName)
	{
		StrDisplayName = p_StrDisplayName;
	}
	
	MidiFileFolder(File p_File, String p_StrDisplayName)
	{
		mFile = p_File;
		bFolder = p_File.isDirectory();
		StrDisplayName = p_StrDisplayName;
	}
	
	void setData(File p_File)
	{
		mFile = p_File;
		bFolder = p_File.isDirectory();
		StrDisplayName = p_File.getName();
	}
	
	File getFile()
	{
		return mFile;
	}

	boolean isFolder()
	{
		return bFolder;
	}

	String getDisplayName()
	{
		return StrDisplayName;
	}

}
