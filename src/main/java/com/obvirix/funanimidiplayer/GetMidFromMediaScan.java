/*
 * Queries the media store for audio rows whose MIME type is a MIDI type and counts how many fall
 * in each folder. It then builds two parallel arrays: full folder paths, and labels of the form
 * "folderName(count)". The constructor does all of this work, so getDisplayName and getRealPath
 * only read its results. Folder order follows HashMap iteration and is not sorted.
 */
package com.obvirix.funanimidiplayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

public class GetMidFromMediaScan {
	
	/**
	 * Maps a folder path to the number of MIDI rows found directly in it.
	 */
	private HashMap<String, Integer> m_hashMidiFolderRealname;	
	
	private String[] m_arrDisplayName;
	private Object[] m_arrfolderList;
		
	GetMidFromMediaScan(ContentResolver p_CR)
	{
		getMidiList(p_CR);
		makeDisplayName();
	}
	
	public String[] getDisplayName()
	{
		return m_arrDisplayName;
	}
	
	public String getRealPath(int p_nNth)
	{
		return (String) m_arrfolderList[p_nNth];
	}

	private void getMidiList(ContentResolver p_CR) {
		m_hashMidiFolderRealname = new HashMap<String,Integer>();
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;  
		// Null projection and selection fetch every column of every external audio row; the loop
		// below does the filtering.
		Cursor cursor = p_CR.query(uri, null, null, null, null);     
		
		while (cursor.moveToNext()) {  
			String strType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE));
			// Only "audio/mid" and "audio/midi" are counted, compared ignoring case; a null type
			// fails both checks.
			if( "audio/mid".equalsIgnoreCase(strType) || "audio/midi".equalsIgnoreCase(strType) )
			{
				String StrFolder = getColumnValueFolder( cursor, MediaStore.Audio.AudioColumns.DATA);
				
				Integer	nCount = m_hashMidiFolderRealname.get(StrFolder);
				if( nCount == null )
				{
					nCount = 1;
				}
				else
				{
					nCount = nCount + 1;
				}
				m_hashMidiFolderRealname.put( StrFolder, nCount);				
			}
		}    
		cursor.close();
	}
	
	private void makeDisplayName()
	{
		// The key set is taken once so that m_arrDisplayName index i always labels m_arrfolderList
		// index i.
		m_arrfolderList = m_hashMidiFolderRealname.keySet().toArray();
				
		m_arrDisplayName = new String[m_arrfolderList.length];
				
		for(int inxfolderList=0; inxfolderList < m_arrfolderList.length;inxfolderList++)
		{
			String	strTemp = (String)(m_arrfolderList[inxfolderList]);
			
			// Example: "/sdcard/Music" with 3 hits becomes "Music(3)".
			String lDisplayName = getNameOnly( strTemp );	
			lDisplayName += "(";
			lDisplayName += m_hashMidiFolderRealname.get( strTemp );
			lDisplayName += ")";
			m_arrDisplayName[inxfolderList] = lDisplayName;
		}
	}
	
	private String getColumnValueFolder(Cursor cursor, String cname) {  
		String Str = cursor.getString( cursor.getColumnIndex( cname ) );
		
		// Strips the file name, so "/sdcard/Music/a.mid" gives "/sdcard/Music"; a value with no
		// slash is kept whole.
		int nLast = Str.lastIndexOf( "/" );
		if( nLast != -1 )
		{
			Str = Str.substring( 0, nLast );
		}
		return Str;
	}	

	public static String getPathOnly( String p_StrFullname )
	{
		int nLast = p_StrFullname.lastIndexOf( "/" );
		return p_StrFullname.substring( 0, nLast );
	}
	
	public static String getNameOnly( String p_StrFullname )
	{
		int nLast = p_StrFullname.lastIndexOf( "/" );
		// With no slash nLast is -1, so the whole string is returned.
		return p_StrFullname.substring( nLast+1 );
	}	
}
