/*
 * Holds one shared set of Android context, resources and a UI Handler, and offers helpers built on
 * them: screen switches sent as numbered Handler messages, bitmap loading from assets or
 * drawables, toasts and dp-to-pixel conversion. The static helpers need none of that state: random
 * numbers, file copies, MD5 hashing, the download path, and MIDI copies that patch the header or
 * first track as they write. Callers get the object through getInstance and must call setContext,
 * setResource and setHandler before any method that reads those fields.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Utility {
	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	static private Utility s_instance = null;

	
	private Context m_Context;
	private Resources m_Resource;
	private Handler m_handler;
	
	/**
	 * One generator shared by both getRandomInt overloads.
	 */
	static private Random s_rand = new Random();
	
	static public Utility getInstance()
	{
		if(s_instance == null)
			s_instance = new Utility();
		return s_instance;
		
	}
	
	public void setContext(Context p_Context)
	{
		m_Context = p_Context;
	}	
	public void setResource(Resources p_Resources)
	{
		m_Resource = p_Resources;
	}
	public Context getContext()
	{
		return m_Context;
	}
	public void setHandler(Handler p_handler)
	{
		m_handler = p_handler;
	}
	public Handler getHandler()
	{
		return m_handler;
	}
	
	/**
	 * Each show or play method posts a message whose what code (0 here; 1 to 4, 8, 10 and 20 in
	 * the others) tells the Handler's owner which action to take, so m_handler must be set first.
	 */
	public void showStartup()
	{
		m_handler.sendEmptyMessage(0);
	}
	
	public void showQuickList()
	{
		m_handler.sendEmptyMessage(1);
	}
	public void showBrowse()
	{
		m_handler.sendEmptyMessage(2);
	}
	public void showOption()
	{
		m_handler.sendEmptyMessage(3);
	}
	public void showPDS()
	{
		m_handler.sendEmptyMessage(4);
	}
	/**
	 * Uses what code 8, with arg1 set to 1 when p_bFromTop is true and 0 otherwise.
	 */
	public void showFileListView(boolean p_bFromTop)
	{
		Message msg = new Message();
		msg.what = 8;
		if (p_bFromTop)
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		m_handler.sendMessage(msg);
	}

	public void showDisplayView()
	{
		m_handler.sendEmptyMessage(10);
	}
	public void playMIDI()
	{
		m_handler.sendEmptyMessage(20);
	}
	/**
	 * Negative draws are negated, so -42 becomes 42.
	 */
	public static int getRandomInt()
	{
		int nRand = s_rand.nextInt();
		if (nRand < 0)
			nRand = -nRand;
		return nRand;
	}
	
	public static int getRandomInt(int p_nMin, int p_nMax)
	{
		// The result lies in [p_nMin, p_nMax), so min 5 and max 10 give 5 to 9; p_nMax must exceed
		// p_nMin or Random.nextInt throws IllegalArgumentException.
		return s_rand.nextInt(p_nMax - p_nMin) + p_nMin;
	}
	
	/**
	 * Copies the whole source through FileChannel.transferTo. Any exception is only printed, so
	 * the caller cannot tell whether dst was written.
	 */
	public static void fastCopy(String src, String dst) {
		        File sourceFile = new File(src);
		        

				FileInputStream in_stream = null;
				FileOutputStream out_stream = null;
				FileChannel fcin = null;
				FileChannel fcout = null;
				
		            try {
		                in_stream = new FileInputStream(sourceFile);
		                out_stream = new FileOutputStream(dst);
		                fcin = in_stream.getChannel();
		                fcout = out_stream.getChannel();

		                long size = fcin.size();
		                fcin.transferTo(0, size, fcout);

		            } catch (Exception e) {
		                e.printStackTrace();
		            } finally {
		                // Streams and channels stay null when opening failed
		                try {
		                   // Each close has its own try, so a failing close still lets the rest
		                   // run. The output side closes first.
		                   if (fcout != null)
		                      fcout.close();
		                } catch (IOException ioe) {
		                }
		                try {
		                   if (fcin != null)
		                      fcin.close();
		                } catch (IOException ioe) {
		                }
		                try {
		                   if (out_stream != null)
		                      out_stream.close();
		                } catch (IOException ioe) {
		                }
		                try {
		                   if (in_stream != null)
		                      in_stream.close();
		                } catch (IOException ioe) {
		                }

		            }
	}
	
	/**
	 * Opens the path through the asset manager, not through drawable resources. It returns null
	 * when the asset cannot be opened.
	 */
	public Bitmap loadImageFromResource(String p_StrFile)
	{
		Bitmap BitmapResult = null;
		
		InputStream is = null;
		try {
			is = m_Resource.getAssets().open(p_StrFile);
		} catch (IOException e) {
		}

		if (is != null) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Turning off inScaled keeps the decoded bitmap at the file's pixel size instead of
			// scaling it by screen density.
			option.inScaled = false;
			BitmapResult = BitmapFactory.decodeStream(is, null, option);
			try { is.close(); } catch (IOException e) { }
		}

		
		return BitmapResult;
	}

	public Bitmap loadImageFromResource(String p_StrFile, int p_nWidth, int p_nHeight)
	{
		Bitmap BitmapResult = null;
		
		InputStream is = null;
		try {
			is = m_Resource.getAssets().open(p_StrFile);
		} catch (IOException e) {
		}

		if (is != null) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inScaled = false;
			BitmapResult = BitmapFactory.decodeStream(is, null, option);
			try { is.close(); } catch (IOException e) { }
			
			// Scaling happens only on a mismatch. For example, a 64x64 asset requested at 64x64 is
			// returned as decoded, while 32x32 goes through resizeBitmap.
			if (BitmapResult.getWidth() != p_nWidth || BitmapResult.getHeight() != p_nHeight)
			{
				BitmapResult = resizeBitmap(BitmapResult, p_nWidth, p_nHeight);
			}
			
		}

		
		return BitmapResult;
	}
	
	public Bitmap resizeBitmap(Bitmap p_Bitmap, int p_nWidth, int p_nHeight)
	{
		return Bitmap.createScaledBitmap(p_Bitmap, p_nWidth, p_nHeight, true);
	}
	
	
	public Bitmap loadImage(String p_StrFile)
	{
		//drawable폴더에서의 파일이름(확장자제외) 얻기
		if (p_StrFile.length() > 4)
		{
			// Strips the last four characters, assumed to be an extension such as ".png", so
			// "piano.png" becomes the drawable name "piano".
			String StrFile = p_StrFile.substring(0, p_StrFile.length() - 4);
			int resID = m_Resource.getIdentifier(StrFile, "drawable", m_Context.getPackageName()); 
			// getIdentifier returns 0 when no drawable has that name. That case, and names of four
			// characters or fewer, fall through to the log and a null result.
			if (resID != 0)
			{
				return BitmapFactory.decodeResource(m_Resource, resID);
			}
		}
		Log.d("Image Load Error", p_StrFile);

		return null;
	}
	
	
	public File getProgramDataFolder()
	{
        // If the package lookup fails, s keeps the bare package name, which becomes a relative
        // File.
        PackageManager m = m_Context.getPackageManager();
        String s = m_Context.getPackageName();
        try {
			PackageInfo p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
        
        return new File(s);
	}
	
	/**
	 * Returns true only when the whole copy and both closes finish without an IOException.
	 */
	public static boolean copyFile(File p_srFile, File p_dtFile)
	{
		boolean bResult = false;
		
		try{
			FileInputStream in=new FileInputStream(p_srFile);
			FileOutputStream out=new FileOutputStream(p_dtFile);

			byte[] buf = new byte[4096];

			int len;

			// read returns -1 at end of stream, which ends the loop.
			while((len=in.read(buf)) > 0)
			{
			 out.write(buf,0,len);
			}
			in.close();
			out.close();
			bResult = true;
		}catch (IOException e)
		{
		}
		
		return bResult;
	}
	
	/**
	 * Copies a MIDI file byte for byte. When the first track chunk sits right after the 14-byte
	 * header, it inserts four bytes at the start of that track and grows the track's length to
	 * match. It returns false on an IOException.
	 */
	public static boolean fileCopyWithExtraMidi(File p_InFile, File p_OutFile)
	{
		boolean bResult = true;
		
		// The whole file is buffered in memory, and its length is cast to int.
		int nDataLen = (int) p_InFile.length();
		
		byte[] buffer = new byte[4096];
		byte[] arrData = new byte[nDataLen];
		try {
			FileInputStream fis = new FileInputStream(p_InFile);
			FileOutputStream f = new FileOutputStream(p_OutFile);
			int done = 0;
		
			// Stops once nDataLen bytes are read or the stream ends early.
			while (done < nDataLen) {
				int read = fis.read(buffer);
				if (read == -1)
					break;
				System.arraycopy(buffer, 0, arrData, done, read);
		
				done += read;
			}
			
			// First track chunk right after the header: insert a note-on event at its start
			if (nDataLen > 30 && arrData[14]=='M' && arrData[15]=='T' && arrData[16]=='r' && arrData[17]=='k')
			{
				// The track length is the 32-bit big-endian value in bytes 18 to 21. For example,
				// 00 00 01 F0 is 496, which becomes 500 and is written back in the same order.
				int nSize = ((arrData[18] & 0xff) << 24) | ((arrData[19] & 0xff) << 16) | ((arrData[20] & 0xff) << 8) | (arrData[21] & 0xff);
				nSize += 4;
				arrData[18] = (byte)(nSize >>> 24);
				arrData[19] = (byte)((nSize >> 16) & 0xFF);
				arrData[20] = (byte)((nSize >> 8) & 0xFF);
				arrData[21] = (byte)((nSize>>0) & 0xFF);
			
				// These four bytes go right after the track's 8-byte chunk header, which is why
				// the length grew by 4 above.
				byte[] arrNoteOn = {0x0, (byte)0x99, 57, 0x1};
    	
				// 22 bytes covers the 14-byte MThd header plus the 8-byte MTrk id and length.
				f.write(arrData, 0, 22);
				f.write(arrNoteOn, 0, 4);
				f.write(arrData, 22, nDataLen-22);
			}
			else
			{
				f.write(arrData, 0, nDataLen);
			}
				
			
			
			f.flush();
			f.close();
			fis.close();
		} catch (IOException e) {
			bResult = false;
		}
		
		return bResult;
	}

	
	/**
	 * Returns a label for the branch taken, or an empty string when an IOException occurred or
	 * the file is shorter than the headers it reads.
	 */
	public static String fileCopyWithExtraMidiNew(File p_InFile, File p_OutFile)
	{
		String StrResult = "";
		
		int nDataLen = (int) p_InFile.length();
		
		byte[] buffer = new byte[4096];
		byte[] arrData = new byte[nDataLen];
		try {
			FileInputStream fis = new FileInputStream(p_InFile);
			FileOutputStream f = new FileOutputStream(p_OutFile);
			int done = 0;
		
			while (done < nDataLen) {
				int read = fis.read(buffer);
				if (read == -1)
					break;
				System.arraycopy(buffer, 0, arrData, done, read);
		
				done += read;
			}
			
			// In the MThd header, the format sits at offset 8 and the track count at offset 10,
			// each a 16-bit big-endian value. A file shorter than 12 bytes throws
			// IndexOutOfBoundsException, which is caught and yields "".
			int nType = bytesToInt(arrData, 8, 2);
			int nTrackCount = bytesToInt(arrData, 10, 2);
			if (nType == 1)
			{
				// A format 1 file with 3 tracks is rewritten as 00 04 in bytes 10 and 11, matching
				// the one chunk appended below.
				nTrackCount++;
				arrData[10] = (byte)((nTrackCount >> 8) & 0xFF);
				arrData[11] = (byte)((nTrackCount) & 0xFF);
			
				// A complete 26-byte track chunk, including its own MTrk id and length, added
				// after all original data.
				byte[] arrNewTrack = {0x4d, 0x54, 0x72, 0x6b, 0x00, 0x00, 0x00, 0x1a, 0x00, (byte)0xff, 0x03, 0x00, 0x01, (byte)0xc0, 0x00, 0x02, (byte)0x90, 0x43, 0x02, 0x78, 0x43, 0x01, 0x00, (byte)0xFF, 0x2f, 0x00};
    	
				
				// Together these two writes emit the original bytes unchanged except for the
				// patched track count.
				f.write(arrData, 0, 22);
				f.write(arrData, 22, nDataLen-22);
				f.write(arrNewTrack, 0, 26);
				StrResult += "Type 1";
			}
			else
			{
				// Every format other than 1 takes this path, which is the same patch as
				// fileCopyWithExtraMidi.
				if (nDataLen > 30 && arrData[14]=='M' && arrData[15]=='T' && arrData[16]=='r' && arrData[17]=='k')
				{
					int nSize = ((arrData[18] & 0xff) << 24) | ((arrData[19] & 0xff) << 16) | ((arrData[20] & 0xff) << 8) | (arrData[21] & 0xff);
					nSize += 4;
					arrData[18] = (byte)(nSize >>> 24);
					arrData[19] = (byte)((nSize >> 16) & 0xFF);
					arrData[20] = (byte)((nSize >> 8) & 0xFF);
					arrData[21] = (byte)((nSize>>0) & 0xFF);
				
					byte[] arrNoteOn = {0x0, (byte)0x99, 57, 0x1};
    	
					f.write(arrData, 0, 22);
					f.write(arrNoteOn, 0, 4);
					f.write(arrData, 22, nDataLen-22);
					StrResult += "Type 2-1";
				}
				else
				{
					f.write(arrData, 0, nDataLen);
					StrResult += "Type 2-2";
				}
			}
				
			
			
			f.flush();
			f.close();
			fis.close();
		} catch (IOException | IndexOutOfBoundsException e) {
		}
		
		return StrResult;
	}
	
	/**
	 * Reads len bytes as an unsigned big-endian number, starting with the last byte at shift 0.
	 * For example, bytes 01 02 give 258.
	 */
	public static int bytesToInt(byte[] buff, int off, int len)
    {
    	int num = 0;
    	int shift=0;
    	
    	for(int i=off+len-1; i>=off; i--)
    	{
    		num += ( buff[i] & 0x00ff ) << shift;
    		shift += 8;
    	}
    	
    	return num;
    }

	
	
	public boolean isUnderHoneycomb()
	{
		// Honeycomb is API level 11, so this is true only on API 10 and lower.
		return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB);
	}
	
	
	/**
	 * Returns "<external storage>/Download" when it exists or can be created, and otherwise the
	 * external storage root itself.
	 */
	public static String getDownloadPath()
	{
		String StrPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String StrDownloadPath = StrPath + "/Download";
		
		File dirFile = new File(StrDownloadPath);
		if (dirFile.isDirectory() ) {
			StrPath = StrDownloadPath;
		}
		else if (dirFile.mkdir()) {
			StrPath = dirFile.getAbsolutePath();
		}
		return StrPath;
	}
	
	public void showText(String p_String)
	{
		Toast.makeText(m_Context, p_String, Toast.LENGTH_SHORT).show();
	}
	public void showTextLong(String p_String)
	{
		Toast.makeText(m_Context, p_String, Toast.LENGTH_LONG).show();
	}
	
	public static boolean isFileExist(File file) {
		boolean bResult = false;

		if (file != null && file.exists()) {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Returns null when MD5 is unavailable. BigInteger.toString(16) drops leading zeros, so the
	 * hex string can be shorter than 32 characters. Input bytes use the platform default charset.
	 */
	public static String getMD5Hash(String s)
	{
		MessageDigest m;
		String hash = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes());
			hash = new BigInteger(1,m.digest()).toString(16);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}
		return hash;
	}

	public int getPXFromDP(int dp) {
		final float scale = m_Resource.getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 11 dp at
		// density 1.5 is 16.5 + 0.5, which gives 17.
		return (int) (dp * scale + 0.5f);

	}
}
