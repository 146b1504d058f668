/*
 * Finds the MIDI or karaoke file that comes before or after a given file in the same directory, by
 * sorted name or at random when shuffle is on. The directory is listed with a case-insensitive
 * ".mid"/".kar" filter. Both methods return the path unchanged when there are fewer than two
 * matching files or no valid neighbour.
 */
package com.obvirix.funanimidiplayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class GetFile 
{
	public class MidiFileFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			return ((filename.toLowerCase()).endsWith(".mid") || (filename.toLowerCase()).endsWith(".kar"));
		}
	}
	/**
	 * In order mode the first file has no predecessor, and a name missing from the list gives a
	 * negative search result, so the path is kept.
	 */
	public String getPreviousFile(String p_StrLastFile)
	{
		File fileCurrent = new File(p_StrLastFile);
		File fileParent = new File(fileCurrent.getParent());
		MidiFileFilter Filter = new MidiFileFilter();
		String strFileList[] = fileParent.list(Filter);
		if ((strFileList != null) && (strFileList.length > 1))
		{
			int nPosition;
			int nNewPosition;
			Arrays.sort(strFileList);
			nPosition = Arrays.binarySearch(strFileList, fileCurrent.getName());
			// A random pick equal to the current index is drawn again once only, so shuffle can
			// still return the current file.
			if (Option.getInstance().doesPlayShuffle())
			{
				/* Get one file between 0 and strFileList.length - 1 */
				nNewPosition = Utility.getRandomInt(0, strFileList.length);
				if (nNewPosition == nPosition)
					nNewPosition = Utility.getRandomInt(0, strFileList.length);
				// Guards against a random value outside the list.
				if ((nNewPosition >= 0) && (nNewPosition < strFileList.length))
				{
					p_StrLastFile = fileParent.getPath() + "/" + strFileList[nNewPosition];
				}
			} else
			{
				if ((nPosition > 0) && (nPosition < strFileList.length))
				{
					p_StrLastFile = fileParent.getPath() + "/" + strFileList[nPosition - 1];
				}
			}
		}
		return p_StrLastFile;
	}
	
	public String getNextFile(String p_StrLastFile)
	{
		File fileCurrent = new File(p_StrLastFile);
		File fileParent = new File(fileCurrent.getParent());
		MidiFileFilter Filter = new MidiFileFilter();
		String strFileList[] = fileParent.list(Filter);
		if ((strFileList != null) && (strFileList.length > 1))
		{
			int nPosition;
			int nNewPosition;
			Arrays.sort(strFileList);
			nPosition = Arrays.binarySearch(strFileList, fileCurrent.getName());
			if (Option.getInstance().doesPlayShuffle())
			{
				/* Get one file between 0 and strFileList.length - 1 */
				nNewPosition = Utility.getRandomInt(0, strFileList.length);
				if (nNewPosition == nPosition)
					nNewPosition = Utility.getRandomInt(0, strFileList.length);
				if ((nNewPosition >= 0) && (nNewPosition < strFileList.length))
				{
					p_StrLastFile = fileParent.getPath() + "/" + strFileList[nNewPosition];
				}
			} else
			{
				// The last file has no successor, so the path is returned as given.
				if ((nPosition >= 0) && ((nPosition + 1) < strFileList.length))
				{
					p_StrLastFile = fileParent.getPath() + "/" + strFileList[nPosition + 1];
				}
			}
		}
		return p_StrLastFile;
	}
}
