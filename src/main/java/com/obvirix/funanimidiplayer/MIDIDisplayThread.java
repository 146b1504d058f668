/*
 * Runs the render loop. Each pass updates the view with a frame number that cycles 0..19, draws
 * the view on the surface canvas, then sleeps to keep a period of about 50 ms, roughly 20 passes
 * per second. setRunning(true) must be called before start, and setRunning(false) ends the loop
 * after the current pass. After a pass that takes longer than the period, the next pass updates
 * but does not draw.
 */
package com.obvirix.funanimidiplayer;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MIDIDisplayThread extends Thread {

	private SurfaceHolder m_CSurfaceHolder;
	private MIDISurfaceView m_CDisplay;	
	/**
	 * Declared volatile so that a change made from another thread is seen by the loop.
	 */
	private volatile boolean m_bRun = false;

	public MIDIDisplayThread(SurfaceHolder surfaceHolder, MIDISurfaceView displayView) {
		m_CSurfaceHolder = surfaceHolder;
		m_CDisplay = displayView;
	}

	public void setRunning(boolean run) {
		m_bRun = run;
	}

	@Override
	public void run() {
		int nFrame = 0;
		long lFrameDelay = 50;
		long lDiff;
		long nOld, nNow;
		boolean bSkip = false;
		
		while (m_bRun) {

			nOld = System.nanoTime()/1000000;
			
			m_CDisplay.Update( nFrame);
			nFrame = (nFrame+1)%20;
			
        	if( bSkip )
        	{
        		bSkip = false;
        	}
        	else
        	{
        		Canvas c = null;
        		try {
        			// Unlocking happens in finally so the surface is released even if drawing
        			// throws.
        			c = m_CSurfaceHolder.lockCanvas(null);
        			synchronized (m_CSurfaceHolder) {
        				m_CDisplay.draw(c);
        			}
        		} finally {
        			if (c != null) {
        				m_CSurfaceHolder.unlockCanvasAndPost(c);
        			}
        		}        		
        	}
        	
        	nNow = System.nanoTime()/1000000;
        	lDiff = nNow - nOld;
        	// frame took too long: skip drawing on the next pass
        	if( lDiff > lFrameDelay )
        	{
        		bSkip = true;
        		continue;
        	}
        	
        	try {
        		// Example: a pass taking 30 ms then sleeps 20 ms.
        		Thread.sleep( lFrameDelay - lDiff );
        	} catch (InterruptedException e) {
        	}			
		}
	}
}
