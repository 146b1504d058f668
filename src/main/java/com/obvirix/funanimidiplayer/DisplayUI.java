/*
 * Draws the player's overlay on a Canvas and turns touches on that overlay into player commands.
 * loadImage must run before drawInformation, which lays out every control rectangle on its first
 * call and then draws the song name, times, buttons, optional message and progress bar.
 * m_nTouchCount is a countdown: setTouched refills it, decreaseTouchCount lowers it,
 * drawInformation fades text as it nears zero, and processTouch only acts while it is positive.
 * Actions go to the parent view or to the shared Option state, which drawInformation reads back.
 */
package com.obvirix.funanimidiplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class DisplayUI 
{
	/**
	 * Receives the playback, seek, song-change and animation-change calls made from processTouch.
	 */
	private MIDISurfaceView m_Parent;
	private Bitmap	m_bmpToList;
	private Bitmap  m_bmpLockOn;
	private Bitmap	m_bmpLockOff;
	private Bitmap	m_bmpType1;
	private Bitmap	m_bmpType2;
	/**
	 * All five entries load the same image at twice the button size; drawing uses entry 0.
	 */
	private Bitmap[]	m_bmpAniType = new Bitmap[5];
	private Bitmap	m_bmpPlay;
	private Bitmap	m_bmpPause;
	private Bitmap	m_bmpStop;
	private Bitmap	m_bmpRewind;
	private Bitmap	m_bmpForward;
	private Bitmap	m_bmpNextSong;
	private Bitmap	m_bmpPreviousSong;
	private Bitmap  m_bmpProgress;
	private Bitmap  m_bmpProgressBar;
	/**
	 * Countdown of remaining visibility: setTouched sets it to 50 and each decreaseTouchCount
	 * removes one, so controls stay fully opaque for 30 steps and then fade over the last 20.
	 */
	private int		m_nTouchCount = 0;
	private int		m_nTotalTime = 0;
	private Paint	m_paintFontName;
	private Paint	m_paintFontTime;
	private Paint	m_paintFontLoading;
	private Paint   m_paintFontLoadingName;
	/**
	 * Measured once from "99:99:99" so the times are centered on a fixed width and do not shift as
	 * digits change.
	 */
	private Rect	m_rectBoundMaxTime = null;
	private Rect	m_rectBoundMaxTotalTime = null;
	private Rect	m_rectBoundTime = null;
	
	/**
	 * Stays null until calculateUIPosition runs; its null value is the signal that layout must be
	 * recomputed.
	 */
	private Rect	m_rectToList = null;
	private Rect	m_rectLock = null;
	private Rect	m_rectPlayMode = null;
	private Rect	m_rectAniType = null;
	private Rect	m_rectPreviousSong = null;
	private Rect	m_rectNextSong = null;
	private Rect	m_rectRewind = null;
	private Rect	m_rectForward  = null;
	private Rect	m_rectPlayPause = null;
	private Rect	m_rectStop = null;
    private Rect    m_rectBoundLoading = null;

    /**
     * Plain name; setTotalNote rebuilds m_StrDisplayname from it.
     */
    private String  m_StrFilename = " ";
    private String  m_StrDisplayname = " ";
    private String  m_StrMessage = null;
    private int     m_nTotalNote = 0;
    private boolean m_bHaveMessage = false;

    private Rect    m_rectBoundFilename = new Rect(0, 0, 0, 0);
    /**
     * Rebuilt on every drawProgress call and reused by processTouch as the seek hit area, so
     * seeking works only after one progress bar has been drawn.
     */
    private Rect    m_rectProgress = new Rect(0, 0, 0, 0);
    /**
     * True between an ACTION_DOWN inside the progress bar and the next ACTION_UP; while true,
     * ACTION_MOVE keeps seeking.
     */
    private boolean m_bPressPosition = false;
    
	DisplayUI(MIDISurfaceView p_Parent)
	{
		m_Parent = p_Parent;
    	// Text sizes are in dp multiplied by screen density, so 20 dp at density 2.0 becomes 40
    	// px.
    	DisplayMetrics metrics = Utility.getInstance().getContext().getResources().getDisplayMetrics();
    	m_paintFontName = new Paint(Paint.ANTI_ALIAS_FLAG);
    	m_paintFontName.setTypeface(Typeface.MONOSPACE);
    	m_paintFontName.setTextSize(20.f * metrics.density);
    	m_paintFontName.setColor(Color.rgb(0, 128, 128));
    	m_paintFontTime = new Paint(Paint.ANTI_ALIAS_FLAG);
    	m_paintFontTime.setTypeface(Typeface.MONOSPACE);
    	m_paintFontTime.setTextSize(20.f * metrics.density);
    	m_paintFontTime.setColor(Color.rgb(0, 0, 128));
    	m_paintFontLoading = new Paint(Paint.ANTI_ALIAS_FLAG);
    	m_paintFontLoading.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
    	m_paintFontLoading.setTextSize(30.f * metrics.density);
    	m_paintFontLoading.setColor(Color.rgb(0, 128, 255));
    	m_paintFontLoadingName = new Paint(Paint.ANTI_ALIAS_FLAG);
    	m_paintFontLoadingName.setTypeface(Typeface.SERIF);
    	m_paintFontLoadingName.setTextSize(25.f * metrics.density);
    	m_paintFontLoadingName.setColor(Color.rgb(110, 240, 0));
    }
	
	/* Load button images, scaled by the UI button size option */
	void loadImage()
	{
		float fRatio = Option.getInstance().getUIButtonSize();
		// 40 dp converted to pixels and scaled by the user's size option, so a ratio of 1.5 gives
		// 60 dp square buttons.
		int nPixel = (int) (Utility.getInstance().getPXFromDP(40) * fRatio);
		
		m_bmpToList = Utility.getInstance().loadImageFromResource("tolist.png", nPixel, nPixel);
		m_bmpLockOn = Utility.getInstance().loadImageFromResource("lock_on.png", nPixel, nPixel);
		m_bmpLockOff = Utility.getInstance().loadImageFromResource("lock_off.png", nPixel, nPixel);
		m_bmpType1  = Utility.getInstance().loadImageFromResource("type1.png", nPixel, nPixel);
		m_bmpType2  = Utility.getInstance().loadImageFromResource("type2.png", nPixel, nPixel);
		m_bmpAniType[0]  = Utility.getInstance().loadImageFromResource("anitype.png", nPixel * 2, nPixel * 2);
		m_bmpAniType[1]  = Utility.getInstance().loadImageFromResource("anitype.png", nPixel * 2, nPixel * 2);
		m_bmpAniType[2]  = Utility.getInstance().loadImageFromResource("anitype.png", nPixel * 2, nPixel * 2);
		m_bmpAniType[3]  = Utility.getInstance().loadImageFromResource("anitype.png", nPixel * 2, nPixel * 2);
		m_bmpAniType[4]  = Utility.getInstance().loadImageFromResource("anitype.png", nPixel * 2, nPixel * 2);
		m_bmpPlay = Utility.getInstance().loadImageFromResource("button_play.png", nPixel, nPixel);
		m_bmpPause = Utility.getInstance().loadImageFromResource("button_pause.png", nPixel, nPixel);
		m_bmpStop = Utility.getInstance().loadImageFromResource("button_stop.png", nPixel, nPixel);
		m_bmpRewind = Utility.getInstance().loadImageFromResource("rewind.png", nPixel, nPixel);
		m_bmpForward = Utility.getInstance().loadImageFromResource("forward.png", nPixel, nPixel);
		m_bmpPreviousSong = Utility.getInstance().loadImageFromResource("previoussong.png", nPixel, nPixel);
		m_bmpNextSong = Utility.getInstance().loadImageFromResource("nextsong.png", nPixel, nPixel);		
		
		// Clearing this forces drawInformation to recompute the layout from the new bitmap sizes.
		m_rectToList = null;
	}
	
	/** Draw information on screen */
	public void drawInformation(Canvas p_Canvas, int p_nWidth, int p_nHeight, int p_nCurrentTime, boolean p_bPaused)
	{		
		String	StrTime;
		int		nFilenameHeight; 
		int		nStartTimeX;
		int		nStartTimeY;
		int		nStart;

		// Layout depends on the bitmaps from loadImage, so loadImage must have run first.
		if (m_rectToList == null)
		{
			calculateUIPosition(p_nWidth, p_nHeight);
		}
		// In lock mode only the locked icon is drawn and nothing else.
		if (Option.getInstance().isLock())
		{
			p_Canvas.drawBitmap(m_bmpLockOn, 1.0f, 1.0f, m_paintFontName);
			return;
		}
		
		int		nAlpha = 255;
		// Fade in the last 20 counts: a count of 10 gives alpha 10 * 255 / 20 = 127, a count of 0
		// gives fully transparent text.
		if (m_nTouchCount < 20)
		{
			nAlpha = m_nTouchCount * 255 / 20;
		}
		m_paintFontName.setAlpha(nAlpha);
		m_paintFontTime.setAlpha(nAlpha);
		/* Draw name of file */
		m_paintFontName.getTextBounds(m_StrDisplayname, 0, m_StrDisplayname.length(), m_rectBoundFilename);
		nStart = (p_nWidth - m_rectBoundFilename.width()) / 2;
		// Subtracting top (negative above the baseline) puts the text's upper edge 19 px below the
		// canvas top.
		p_Canvas.drawText(m_StrDisplayname, nStart, -m_rectBoundFilename.top + 19, m_paintFontName);
		nFilenameHeight = m_rectBoundFilename.height();
		
		/* Draw current time */
		if (m_rectBoundMaxTime == null)
		{
			String  StrMaxTime = "99:99:99";
			m_rectBoundMaxTime = new Rect();
			m_paintFontTime.getTextBounds(StrMaxTime, 0, StrMaxTime.length(), m_rectBoundMaxTime);

			String  StrMaxTotalTime = "99:99:99";
			m_rectBoundMaxTotalTime = new Rect();
			m_paintFontTime.getTextBounds(StrMaxTotalTime, 0, StrMaxTotalTime.length(), m_rectBoundMaxTotalTime);
		}

		// Milliseconds become minutes:seconds:hundredths; 83450 ms gives 1, 23 and 45, shown as
		// "01:23:45".
		StrTime = String.format("%02d:%02d:%02d", p_nCurrentTime / 1000 / 60, p_nCurrentTime / 1000 % 60, p_nCurrentTime % 1000 / 10);
		// Measured only from the first time string; the monospace font keeps later strings the
		// same size.
		if (m_rectBoundTime == null)
		{
			m_rectBoundTime = new Rect();
			m_paintFontTime.getTextBounds(StrTime, 0, StrTime.length(), m_rectBoundTime);
		}
		
		// The total time sits below the name at this baseline, and the current time is drawn lower
		// still.
		nStartTimeY = nFilenameHeight - m_rectBoundTime.top + 29;
		int nMaxTimeWidth = m_rectBoundMaxTime.width();
		nStartTimeX = (p_nWidth - nMaxTimeWidth) / 2;
		p_Canvas.drawText(StrTime, nStartTimeX, m_rectBoundTime.height() + nStartTimeY + 7, m_paintFontTime);

		/* Draw total Time */
		String  StrTotalTime = String.format("%02d:%02d:%02d", m_nTotalTime / 1000 / 60, m_nTotalTime / 1000 % 60, m_nTotalTime % 1000 / 10);
		// The total time uses the name paint, so it shares the filename color rather than the time
		// color.
		p_Canvas.drawText(StrTotalTime, (p_nWidth - m_rectBoundMaxTotalTime.width()) / 2, nStartTimeY, m_paintFontName);
		
		/* Draw ToList */
		p_Canvas.drawBitmap(m_bmpToList, p_nWidth - m_bmpToList.getWidth() - 1, 1.0f, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpLockOff, 1.0f, 1.0f, m_paintFontName);
		if (Option.getInstance().getPlayMode() == 0)
		{
			p_Canvas.drawBitmap(m_bmpType1, m_rectPlayMode.left, m_rectPlayMode.top, m_paintFontName);
		}
		else
		{
			p_Canvas.drawBitmap(m_bmpType2, m_rectPlayMode.left, m_rectPlayMode.top, m_paintFontName);
		}
		p_Canvas.drawBitmap(m_bmpAniType[0], m_rectAniType.left, m_rectAniType.top, m_paintFontName);
		// "Paused" is centered a quarter of the way down the screen.
		if (p_bPaused)
		{
			Rect    rectPaused = new Rect();
			String	StrPaused = "Paused";
			m_paintFontTime.getTextBounds(StrPaused, 0, StrPaused.length(), rectPaused);
			nStart = (p_nWidth -  rectPaused.width()) / 2;
			p_Canvas.drawText(StrPaused, nStart, p_nHeight / 4, m_paintFontTime);
		}
		/* Draw buttons for play, pause, stop */
		if (p_bPaused)
			p_Canvas.drawBitmap(m_bmpPlay, m_rectPlayPause.left, m_rectPlayPause.top, m_paintFontName);
		else
			p_Canvas.drawBitmap(m_bmpPause, m_rectPlayPause.left, m_rectPlayPause.top, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpStop, m_rectStop.left, m_rectStop.top, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpNextSong, m_rectNextSong.left, m_rectNextSong.top, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpPreviousSong, m_rectPreviousSong.left, m_rectPreviousSong.top, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpRewind, m_rectRewind.left, m_rectRewind.top, m_paintFontName);
		p_Canvas.drawBitmap(m_bmpForward, m_rectForward.left, m_rectForward.top, m_paintFontName);

        if (m_bHaveMessage)
        {
            drawMessage(p_Canvas, p_nWidth, p_nHeight);
        }
        /* Draw progress bar */
        drawProgress(p_Canvas, p_nWidth, p_nHeight, p_nCurrentTime);
	}
	/**
	 * The bar spans the middle 80% of the width and is one tenth of the height tall, centered
	 * vertically. With 1000 x 600 the area is 100..900 by 270..330, the track is 30 px high drawn
	 * at y 285, and the knob is 60 px square.
	 */
	private void drawProgress(Canvas p_Canvas, int p_nWidth, int p_nHeight, int p_nCurrentTime)
	{
        int n80pWidth = p_nWidth * 80 / 100;
        int n10pHeight = p_nHeight / 10;
        int n5pHeight = p_nHeight / 20;
        int nPosition;
        // Images are reloaded only when missing or when the width changed, as after rotation.
        if ((m_bmpProgress == null) || (m_bmpProgress.getWidth() != n80pWidth))
        {
            m_bmpProgress = Utility.getInstance().loadImageFromResource("progress.png", n80pWidth, n5pHeight);
            m_bmpProgressBar = Utility.getInstance().loadImageFromResource("pbar.png", n10pHeight, n10pHeight);
        }
        m_rectProgress.left = p_nWidth / 10;
        m_rectProgress.top = p_nHeight / 2 - n10pHeight / 2;
        m_rectProgress.right = m_rectProgress.left + n80pWidth;
        m_rectProgress.bottom = m_rectProgress.top + n10pHeight;
        p_Canvas.drawBitmap(m_bmpProgress, m_rectProgress.left, m_rectProgress.top + n5pHeight / 2, m_paintFontName);
        // Knob center is proportional to elapsed time: 30000 of 120000 ms on an 800 px bar gives
        // 200, minus half the knob width 30 gives 170 from the left edge.
        nPosition = m_rectProgress.width() * p_nCurrentTime / m_nTotalTime;
        nPosition -= m_bmpProgressBar.getWidth() / 2;
        p_Canvas.drawBitmap(m_bmpProgressBar, m_rectProgress.left + nPosition, m_rectProgress.top, m_paintFontName);
	}

	/** Calculate position of each image */
	private void calculateUIPosition(int p_nWidth, int p_nHeight)
	{
		int nIconWidth = m_bmpToList.getWidth();
		int nIconHeight = m_bmpToList.getHeight();
		m_rectToList = new Rect(p_nWidth - nIconWidth - 1, 1, p_nWidth - 1, nIconHeight + 1);
		m_rectLock = new Rect(1, 1, nIconWidth + 1, nIconHeight + 1);
		m_rectPlayMode = new Rect(nIconWidth + 5, 1, nIconWidth * 2 + 5, nIconHeight + 1);
		m_rectAniType = new Rect(1, nIconHeight + 5, nIconWidth * 2 + 1, nIconHeight * 3 + 5);
		
		int nMiddleStart = p_nHeight * 3 / 4 - nIconHeight / 2;
		int nMiddleEnd = p_nHeight * 3 / 4 + nIconHeight / 2; 
		m_rectPreviousSong = new Rect(1, nMiddleStart, m_bmpPause.getWidth() + 1, nMiddleEnd);
		m_rectNextSong = new Rect(p_nWidth - m_bmpStop.getWidth() - 1, nMiddleStart, p_nWidth, nMiddleEnd);
		m_rectRewind = new Rect(p_nWidth / 4 + 1 - nIconWidth, nMiddleStart, p_nWidth / 4 + 1, nMiddleEnd);
		m_rectForward = new Rect(p_nWidth - p_nWidth / 4, nMiddleStart, p_nWidth - p_nWidth / 4 + nIconWidth, nMiddleEnd);
		m_rectPlayPause = new Rect(p_nWidth / 2 - nIconWidth * 2, nMiddleStart, p_nWidth / 2 - nIconWidth, nMiddleEnd);
		m_rectStop = new Rect(p_nWidth / 2 + nIconWidth, nMiddleStart, p_nWidth / 2 + nIconWidth * 2, nMiddleEnd);
	}
	public void setTouchToZero()
	{
		m_nTouchCount = 0;
	}
	public boolean isTouched()
	{
		return (m_nTouchCount > 0);
	}
	/**
	 * Reaching zero also hides any pending message.
	 */
	public void decreaseTouchCount()
	{
		if (m_nTouchCount > 0)
		{
			m_nTouchCount--;
            if (m_nTouchCount == 0)
            {
                m_bHaveMessage = false;
            }
		}
	}
	public void setTouched()
	{
		m_nTouchCount = 50;
	}
	public void setTotalTime(int p_nTotalTime)
	{
		m_nTotalTime = p_nTotalTime;
	}
	public void setDisplayFilename(String p_StrFilename)
	{
		m_StrFilename = p_StrFilename;
		m_StrDisplayname = m_StrFilename;
	}
	public void setTotalNote(int p_nTotalNote)
	{
		m_nTotalNote = p_nTotalNote;
		m_StrDisplayname = String.format("%s Note:%d", m_StrFilename, m_nTotalNote);
	}
	public void processTouch(MotionEvent p_Event)
	{
        // A touch while the controls are hidden, or before the first layout, only makes them
        // visible through setTouched at the end.
        if ((m_nTouchCount > 0) && (m_rectToList != null) && (m_rectPlayPause != null))
        {
            int nAction = p_Event.getAction();
            int nX = (int) p_Event.getX();
            int nY = (int) p_Event.getY();
            if (Option.getInstance().isLock())
            {
                // While locked, only a press on the lock icon does anything, and it unlocks.
                if (nAction == MotionEvent.ACTION_DOWN)
                {
                    if (m_rectLock.contains(nX, nY))
                    {
                        Option.getInstance().toggleLock();
                    }
                }
                return;
            }
            switch (nAction)
            {
                case MotionEvent.ACTION_DOWN:
                    // Regions are tested in this order and only the first match acts; the progress
                    // bar is last.
                    if (m_rectToList.contains(nX, nY))
                    {
                        Utility.getInstance().showFileListView(false);
                        // Hides the overlay at once because the list view replaces it.
                        m_nTouchCount = 0;
                    } else if (m_rectLock.contains(nX, nY))
                    {
                        Option.getInstance().toggleLock();
                    } else if (m_rectPlayMode.contains(nX, nY))
                    {
                        Option.getInstance().togglePlayMode();
                    } else if (m_rectAniType.contains(nX, nY))
                    {
                        Option.getInstance().toggleAniType();
                        m_Parent.setChangeAniType();
                    } else if (m_rectPlayPause.contains(nX, nY))
                    {
                        m_Parent.playOrPause();
                    } else if (m_rectStop.contains(nX, nY))
                    {
                        m_Parent.stopPlay();
                    } else if (m_rectRewind.contains(nX, nY))
                    {
                        m_Parent.rewind();
                    } else if (m_rectForward.contains(nX, nY))
                    {
                        m_Parent.forward();
                    } else if (m_rectPreviousSong.contains(nX, nY))
                    {
                        m_Parent.playPreviousSong();
                    } else if (m_rectNextSong.contains(nX, nY))
                    {
                        m_Parent.playNextSong();
                    } else if (m_rectProgress.contains(nX, nY))
                    {
                        m_bPressPosition = true;
                        // Tap position maps linearly to time: x 500 on a bar starting at 100 and
                        // 800 px wide with 120000 ms total gives 400 * 120000 / 800 = 60000 ms.
                        int nPosition = (nX - m_rectProgress.left) * m_nTotalTime / m_rectProgress.width();
                        m_Parent.gotoX(nPosition);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    m_bPressPosition = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (m_bPressPosition)
                    {
                        int nPosition = (nX - m_rectProgress.left) * m_nTotalTime / m_rectProgress.width();
                        // Dragging past the left edge clamps to the start, and dragging past the
                        // right edge sets a point 1000 ms before the end.
                        if (nPosition < 0)
                            nPosition = 0;
                        else if (nPosition > m_nTotalTime)
                            nPosition = m_nTotalTime - 1000;
                        m_Parent.gotoX(nPosition);
                    }
                    break;
            }
        }
        // Every touch, handled or not, restarts the visibility countdown.
        setTouched();
    }

    public void drawLoading(Canvas p_Canvas, float p_fWidth, float p_fHeight, String p_StrName)
    {
        if (m_rectBoundLoading == null)
        {
            String StrLoading = "Loading...";
            m_rectBoundLoading = new Rect();
            m_paintFontLoading.getTextBounds(StrLoading, 0, StrLoading.length(), m_rectBoundLoading);
        }
        p_Canvas.drawText("Loading...", (p_fWidth - m_rectBoundLoading.width()) / 2.0f, p_fHeight / 2.0f - 5, m_paintFontLoading);

        /* Draw name of file under the "loading..." */
        if (p_StrName.length() > 4)
        {
            // Drops the last four characters, such as a ".mid" extension, when the name is longer
            // than that.
            p_StrName = p_StrName.substring(0, p_StrName.length() - 4);
        }
        Rect rectBoundName = new Rect();
        m_paintFontLoadingName.getTextBounds(p_StrName, 0, p_StrName.length(), rectBoundName);
        String StrName2 = null;
        // A name wider than the screen is split onto two lines.
        if (rectBoundName.width() >= p_fWidth)
        {
            int nMid = p_StrName.length() / 2;
            int nCount = 10;
            // Searches back from the middle, at most 10 characters, for a space, dot, underscore
            // or hyphen. "my_long_song" starts at index 6 and stops at the underscore at 2, giving
            // "my" and "_long_song". If none is found, the split falls 10 characters before the
            // middle.
            while ((p_StrName.charAt(nMid) != ' ') && (p_StrName.charAt(nMid) != '.') && (p_StrName.charAt(nMid) != '_')
                && (p_StrName.charAt(nMid) != '-') && (nMid > 0) && (nCount > 0))
            {
                nMid--;
                nCount--;
            }
            // Reaching index 0 means no split; the whole name is drawn on one line.
            if (nMid > 0)
            {
                StrName2 = p_StrName.substring(nMid);
                p_StrName = p_StrName.substring(0, nMid);
                m_paintFontLoadingName.getTextBounds(p_StrName, 0, p_StrName.length(), rectBoundName);
            }
        }
        p_Canvas.drawText(p_StrName, (p_fWidth - rectBoundName.width()) / 2.0f - 3, p_fHeight / 2.0f + m_rectBoundLoading.height() + 5, m_paintFontLoadingName);
        if (StrName2 != null)
        {
            Rect rectBoundName2 = new  Rect();
            m_paintFontLoadingName.getTextBounds(StrName2, 0, StrName2.length(), rectBoundName2);
            // The second line sits one "Loading..." text height below the first.
            p_Canvas.drawText(StrName2, (p_fWidth - rectBoundName2.width()) / 2.0f - 3, p_fHeight / 2.0f + m_rectBoundLoading.height() * 2 + 5, m_paintFontLoadingName);
        }
    }

    public void setNoMessage()
    {
        m_bHaveMessage = false;
    }

    public void setMessage(String p_StrMessage)
    {
        m_StrMessage = p_StrMessage;
        m_bHaveMessage = true;
    }

    public void drawMessage(Canvas p_Canvas, int p_nWidth, int p_nHeight)
    {
        Rect rectBoundName = new Rect();
        // Centered horizontally on the vertical middle, where it overlaps the progress bar area.
        m_paintFontName.getTextBounds(m_StrMessage, 0, m_StrMessage.length(), rectBoundName);
        p_Canvas.drawText(m_StrMessage, (p_nWidth - rectBoundName.width()) / 2, p_nHeight / 2, m_paintFontName);
    }
}
