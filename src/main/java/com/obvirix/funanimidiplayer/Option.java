/*
 * Keeps one shared, in-memory set of player settings and copies it to and from the private
 * SharedPreferences file "Option_Ani". loadOption and saveOption both get their Context from
 * Utility, so Utility must be set up before either is called. For any key that is missing,
 * loadOption keeps the value already in the field. Setters and toggles change only the in-memory
 * copy, and nothing is written until saveOption runs.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class Option {
	/**
	 * Created on the first getInstance call and shared after that, so every control reads and
	 * writes the same settings.
	 */
	private static Option s_instance = null;
	
	private boolean m_bLock = false;
	/**
	 * Any int is accepted by setPlayMode, and togglePlayMode maps every value to 0 or 1.
	 */
	private int m_nPlayMode = 0;				// Play mode : 0 or 1
	private int m_nAniType = 0;					// Animation type : 0 ~ 4
	
	// -------------------- General --------------------
	private String m_StrStartupPath = "";
	private String m_StrDownloadPath = "";
	private boolean m_bPlayNextSongAuto = false;
	private float m_fUIButtonSize = 1.0f;
	private boolean m_bPlayShuffle = false;
	
	public static Option getInstance(){
		if(s_instance == null){
			s_instance = new Option();
		}
		return s_instance;
	}

	public void loadOption(){
		SharedPreferences sp = Utility.getInstance().getContext().getSharedPreferences("Option_Ani", Context.MODE_PRIVATE);
		m_bLock = sp.getBoolean("m_bLock", m_bLock);
		// Read the key written by saveOption, falling back to the older key
		m_nPlayMode = sp.getInt("m_nPlayMode", sp.getInt("m_nRollMode", m_nPlayMode));
		m_nAniType = sp.getInt("m_nAniType", m_nAniType);


		// Here an empty string stands for a path that was never chosen, and it is replaced just
		// below.
		m_StrStartupPath = sp.getString("m_StrStartupPath", m_StrStartupPath);
		m_StrDownloadPath = sp.getString("m_StrDownloadPath", m_StrDownloadPath);
		// After loading, neither path is empty: an unset or blank startup path becomes the
		// external storage root, and an unset or blank download path becomes Utility's download
		// path.
		if(m_StrStartupPath.length() == 0) m_StrStartupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(m_StrDownloadPath.length() == 0) m_StrDownloadPath = Utility.getDownloadPath();

		m_bPlayNextSongAuto = sp.getBoolean("m_bPlayNextSongAuto", m_bPlayNextSongAuto);
		m_fUIButtonSize = sp.getFloat("m_fUIButtonSize", m_fUIButtonSize);

		m_bPlayShuffle = sp.getBoolean("m_bPlayShuffle", m_bPlayShuffle);
	}

	public void saveOption(){
		SharedPreferences sp = Utility.getInstance().getContext().getSharedPreferences("Option_Ani", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("m_bLock", m_bLock);
		editor.putInt("m_nPlayMode", m_nPlayMode);
		editor.putInt("m_nAniType", m_nAniType);

		// General
		editor.putString("m_StrStartupPath", m_StrStartupPath);
		editor.putString("m_StrDownloadPath", m_StrDownloadPath);
		editor.putBoolean("m_bPlayNextSongAuto", m_bPlayNextSongAuto);
		editor.putFloat("m_fUIButtonSize", m_fUIButtonSize);
		editor.putBoolean("m_bPlayShuffle", m_bPlayShuffle);
		// commit writes to storage synchronously on the calling thread before it returns.
		editor.commit();
	}

	public void toggleLock(){m_bLock = !m_bLock;}
	public boolean isLock(){return m_bLock;}

	public void setPlayMode(int p_nMode){m_nPlayMode = p_nMode;}
	/**
	 * Alternates between the two modes, for example 0 goes to 1 and 1 goes back to 0.
	 */
	public void togglePlayMode(){m_nPlayMode = (m_nPlayMode+1)%2;}
	public int getPlayMode(){
		return m_nPlayMode;
	}

	public void setAniType(int p_nAniType){m_nAniType = p_nAniType;}
	/**
	 * Cycles through the five animation types, for example 3 goes to 4 and 4 wraps to 0.
	 */
	public void toggleAniType(){m_nAniType = (m_nAniType+1)%5;}
	public int getAniType(){return m_nAniType;}
	public String getStartupPath(){
		return m_StrStartupPath;
	}
	public void setStartupPath(String p_StrStartupPath){
		m_StrStartupPath = p_StrStartupPath;
	}
	public String getDownloadPath(){
		return m_StrDownloadPath;
	}
	public void setDownloadPath(String p_StrDownloadPath){
		m_StrDownloadPath = p_StrDownloadPath;
	}

	public boolean doesPlayNextAuto(){
		return m_bPlayNextSongAuto;
	}
	public void setPlayNextAuto(boolean p_bChecked){
		m_bPlayNextSongAuto = p_bChecked;
	}
	public float getUIButtonSize(){return m_fUIButtonSize;}
	public void setUIButtonSize(float p_fUIButtonSize){ m_fUIButtonSize = p_fUIButtonSize;}

	public boolean doesPlayShuffle(){
		return m_bPlayShuffle;
	}
	public void setPlayShuffle(boolean p_bPlayShuffle) {
		m_bPlayShuffle = p_bPlayShuffle;
	}
}
