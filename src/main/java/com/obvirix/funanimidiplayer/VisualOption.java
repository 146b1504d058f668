/*
 * Keeps one color for each of the 16 MIDI channels (indexes 0 to 15) and derives lighter or darker
 * shades by scaling each RGB component by a percentage.
 */
package com.obvirix.funanimidiplayer;

import android.graphics.Color;

public class VisualOption 
{
	/**
	 * The field is public, so callers can replace the defaults. An index outside 0 to 15 throws
	 * ArrayIndexOutOfBoundsException in every getter.
	 */
	public int[] acrChannelColor = new int[16];

	VisualOption()
	{
		//Initial Colors
		acrChannelColor[0] = Color.rgb(255, 0, 0);
		acrChannelColor[1] = Color.rgb(0, 255, 0);
		acrChannelColor[2] = Color.rgb(0, 0, 255);
		acrChannelColor[3] = Color.rgb(255, 255, 0);
		acrChannelColor[4] = Color.rgb(255, 0, 255);
		acrChannelColor[5] = Color.rgb(0, 255, 255);
		acrChannelColor[6] = Color.rgb(255, 128, 0);
		acrChannelColor[7] = Color.rgb(0, 255, 128);
		acrChannelColor[8] = Color.rgb(128, 0, 255);
		acrChannelColor[9] = Color.rgb(200, 200, 255);
		acrChannelColor[10] = Color.rgb(128, 255, 0);
		acrChannelColor[11] = Color.rgb(0, 128, 255);
		acrChannelColor[12] = Color.rgb(255, 0, 128);
		acrChannelColor[13] = Color.rgb(128, 255, 128);
		acrChannelColor[14] = Color.rgb(128, 128, 255);
		acrChannelColor[15] = Color.rgb(255, 128, 128);
	}
	
	public int getChannelColor(int p_nChannel)
	{
		return acrChannelColor[p_nChannel];
	}
	
	public int getChannelColorLighter(int p_nChannel, int p_nPercent)
	{
		int nR = Color.red(acrChannelColor[p_nChannel]);
		int nG = Color.green(acrChannelColor[p_nChannel]);
		int nB = Color.blue(acrChannelColor[p_nChannel]);
		
		// Each component grows by its own percentage and is capped at 255. For example, red 200 at
		// 50 percent is 300, which becomes 255. Integer division truncates.
		nR = Math.min(255, nR * p_nPercent / 100 + nR);
		nG = Math.min(255, nG * p_nPercent / 100 + nG);
		nB = Math.min(255, nB * p_nPercent / 100 + nB);
		
		return Color.rgb(nR, nG, nB);
	}
	
	public int getChannelColorDarker(int p_nChannel, int p_nPercent)
	{
		int nR = Color.red(acrChannelColor[p_nChannel]);
		int nG = Color.green(acrChannelColor[p_nChannel]);
		int nB = Color.blue(acrChannelColor[p_nChannel]);
		
		// Each component shrinks by its own percentage and is floored at 0. For example, 200 at 25
		// percent becomes 150. The result is opaque because Color.rgb sets full alpha.
		nR = Math.max(0, nR - nR * p_nPercent / 100);
		nG = Math.max(0, nG - nG * p_nPercent / 100);
		nB = Math.max(0, nB - nB * p_nPercent / 100);
		
		return Color.rgb(nR, nG, nB);
	}
}
