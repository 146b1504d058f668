/*
 * Walks the external storage tree on disk and records every folder that directly holds at least
 * one file ending in ".mid" or ".kar", ignoring case. Each hit stores the folder name and full
 * path in two lists that stay index-aligned. The constructor does nothing, so getList or getList2
 * must run before the getters. The lists are never cleared, so a second scan appends duplicate
 * entries. The walk is depth-first and records a parent before its subfolders.
 */
package com.obvirix.funanimidiplayer;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class GetMidFromSelfScan { 
	
	/**
	 * Folder names for display; entry i pairs with m_arrfolderList entry i.
	 */
	private ArrayList<String>	m_arrDisplayName	= new ArrayList<String>();
	private ArrayList<String>	m_arrfolderList		= new ArrayList<String>();
	
	GetMidFromSelfScan()
	{
	}
	
	public void getList()
	{
		File fileFolderStart = Environment.getExternalStorageDirectory();	
		if( null != fileFolderStart )
		{
			getTotalFolder( fileFolderStart );			
		}
	}
	
	public void getList2()
	{
		File fileFolderStart = Environment.getExternalStorageDirectory();	
		if( null != fileFolderStart )
		{
			getTotalFolder2( fileFolderStart );			
		}
	}	
	
	public String[] getDisplayName()
	{
		// Copies the list into a String array one element at a time.
		Object[] objDisplay = m_arrDisplayName.toArray();
		String[] strDisplay = new String[ objDisplay.length ];

		for(int inxObj = 0;inxObj< objDisplay.length; inxObj++)
		{
			strDisplay[inxObj] = (String) objDisplay[inxObj];
		}
		
		return strDisplay;
	}
	
	public String getRealPath(int p_nNth)
	{
		// The index must be below the number of folders found, or get throws.
		return m_arrfolderList.get(p_nNth);
	}	
    
	public void getTotalFolder( File p_FolderStart )
	{  
		File[] midifiles = p_FolderStart.listFiles(  
							new FileFilter() {  
								public boolean accept(File file)  
								{
									// Names of four characters or fewer, such as ".mid" alone, are
									// rejected; "a.mid" passes with the suffix ".mid".
									if( file.getName().length() > 4 )
									{
										String	strFileExt = file.getName().substring( file.getName().length()-4 );
										if( strFileExt.compareToIgnoreCase(".mid") ==0 ||
                                                strFileExt.compareToIgnoreCase(".kar") == 0)
										{
											return true;
										}
									}
									return false;  
								}  
							}  
		);    
        
		// listFiles returns null when the path is not a readable directory, which also stops
		// recursion at plain files.
		if( null != midifiles )
		{
			// A folder is recorded once, however many matching files it holds.
			if( midifiles.length > 0 )
			{
				m_arrDisplayName.add( p_FolderStart.getName() );
				m_arrfolderList.add( p_FolderStart.getPath() );
			}		
			
			// A second listing collects only subdirectories for the recursive walk.
			File[] folders = p_FolderStart.listFiles(  
								new FileFilter() {  
									public boolean accept(File file)  
									{  
										if( file.isDirectory() )  
										{  
											return true;  
										}  
										return false;  
									}  
								}  
			   );	
			           
			// Each subdirectory is fully walked before the next one, so the order of results
			// follows the listing order at each level.
			for(int inxFolder=0; inxFolder< folders.length;inxFolder++)  
			{  
				getTotalFolder( folders[inxFolder] );    
			}
		}		
	}  	
    
	/**
	 * Checks the start folder the same way, but its subfolders are walked through getTotalFolder.
	 */
	public void getTotalFolder2( File p_FolderStart )
	{
		File[] midifiles = p_FolderStart.listFiles(
								new FileFilter() {
									public boolean accept(File file)
									{
										// The name is read once and reused for both the length
										// check and the suffix.
										String	strFileName = file.getName();
										if( strFileName.length() > 4 )
										{
											String	strFileExt = strFileName.substring( strFileName.length()-4 );
											if( strFileExt.compareToIgnoreCase(".mid") ==0 || strFileExt.compareToIgnoreCase(".kar") == 0 )
											{
												return true;
											}
										}
										return false;
									}
								}
		);

		if( null != midifiles )
		{
			if( midifiles.length > 0 )
			{
				m_arrDisplayName.add( p_FolderStart.getName() );
				m_arrfolderList.add( p_FolderStart.getPath() );
			}

			File[] folders = p_FolderStart.listFiles(
								new FileFilter() {
									public boolean accept(File file)
									{
										if( file.isDirectory() )
										{
											return true;
										}
										return false;
									}
								}
			);

			for(int inxFolder=0; inxFolder< folders.length;inxFolder++)
			{
				getTotalFolder( folders[inxFolder] );
			}
		}
	}
	
}
