/*
 * Plays a MIDI file through MidiPlayerV2 and the shared MidiDriver while drawing one animated
 * figure per active channel on a SurfaceView. Most public controls (playMIDI, rewind, gotoX, the
 * post methods, playOrPause, stopPlay) only set request flags. Update acts on those flags in a
 * fixed order: jumps first, then loading, then one play, pause or stop request, and otherwise it
 * advances InkiMIDIMain's note, impact and lyric tracking to the player position. draw reads that
 * shared state and shows either a loading screen or the keyboard or character animation, laid out
 * in up to three centred rows. A MIDIDisplayThread is built and started on each surfaceCreated and
 * joined on surfaceDestroyed.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.billthefarmer.mididriver.MidiDriver;

/**
 * Registers itself as its own SurfaceHolder callback, so surface creation and destruction start
 * and stop the display thread.
 */
public class MIDISurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	/**
	 * True from a successful load and start in playMIDI() until stopMusicAndDeleteTempFile()
	 * clears it. draw and Update only show or advance playback while it is set.
	 */
	private boolean bPlayed = false;

	private InkiMIDIMain m_CMIDIMain = null;
	private VisualOption m_CVisualOption = null;
	private MidiPlayerV2 m_CMusicPlayer = null;
	private DisplayUI m_CDisplayUI = null;
	/**
	 * Path of the last file playMIDI() tried to load, which is the anchor for next and previous
	 * song lookups.
	 */
	private String m_StrLastFile = null;

	private Paint m_PaintForBG = new Paint();
	/**
	 * Per-channel paints indexed by MIDI channel 0 to 15, filled in the constructor from
	 * VisualOption's channel colours.
	 */
	private Paint[] m_PaintForNote = new Paint[16];
	private Paint[] m_PaintForNoteHalf = new Paint[16];
	private Paint[] m_PaintForNoteUp = new Paint[16];
	private Paint[] m_PaintForNoteUp2 = new Paint[16];
	private Paint m_PaintForRollWhite = new Paint();
	private Paint m_PaintForRollBlack = new Paint();
	private Paint m_PaintForRollGray = new Paint();
	private Paint[] m_PaintForRollPress = new Paint[16];

	private Paint m_PaintForImage = new Paint();
	private Paint m_PaintForImageAnti = new Paint();
	/**
	 * User pause state, kept apart from the player's own pause so pause() and resume() do not undo
	 * a pause the user chose.
	 */
	private boolean m_bPaused = false;
	private boolean m_bChangeAniType;

	/**
	 * Pending play, pause and stop requests, set by the control methods and served at most one per
	 * call inside Update.
	 */
	private boolean m_bPostPlayMusic = false;
	private boolean m_bPostPauseMusic = false;
	private boolean m_bPostStopMusic = false;
	/**
	 * Playback position the draw methods compare note start and end times against. It is taken
	 * from the player in Update and set directly on every seek.
	 */
	private int m_nTimeForImpact = 0;

	/**
	 * Two-step load: playMIDI(File) sets this, Update moves it into m_bRequestLoad, and the
	 * following Update loads, so draw can show the loading screen in between.
	 */
	private boolean m_bHaveSongToPlay = false;
	private File m_FileToPlay = null;

	private int m_arrNotePressing[] = new int[128];
	/**
	 * Per-channel scratch filled by the draw methods: 1 for a note sounding at m_nTimeForImpact in
	 * drawAni and drawAni4, or the sounding note number in drawKeyPlay.
	 */
	private int m_arrChannelPressing[] = new int[16];
	/**
	 * Set by onCompletion when no next song follows; Update turns it into stopMusic(true).
	 */
	private boolean m_bCompletePlay = false;
	private boolean m_bRequestLoad = false;
	private boolean m_bRequestRewind = false;
	private boolean m_bRequestPreviousSong = false;
	private boolean m_bRequestGotoX = false;
	/**
	 * Absolute position for the pending gotoX request, read by checkGotoX.
	 */
	private int m_nGotoXTime = 0;

	// Animation
	private Bitmap[] m_bmpActive = null;
	private Bitmap[] m_bmpHead = new Bitmap[4];// head
	private Bitmap[] m_bmpDance = new Bitmap[4];// dance
	private Bitmap[] m_bmpSing = new Bitmap[4];
	private Bitmap[] m_bmpKeyboard = new Bitmap[9];
	private Bitmap[] m_bmpFunny = new Bitmap[4];

	/**
	 * Number of frames in the active cycle. It is the frame modulus in drawAni2 and drawAni4 and
	 * the number of frames drawAniImage resizes.
	 */
	private int m_nActiveFrame = 4;
	private int m_nHeadFrame = 4;
	private int m_nDanceFrame = 4;
	private int m_nSingFrame = 4;
	private int m_nKeyboardFrame = 9;
	/**
	 * Three frames cycle for the funny set, so only m_bmpFunny[0] to [2] are loaded.
	 */
	private int m_nFunnyFrame = 3;
	/**
	 * Current frame index per channel, kept between draws and zeroed on load, on each seek and
	 * when the animation type changes.
	 */
	private int[] m_arrAniFrame = new int[16];

	private MIDIDisplayThread m_CTimerThread;
	private MidiDriver m_MidiDriver;

	/**
	 * Builds the model, options, display UI and paints, then loads every animation bitmap up
	 * front. The thread created here is not started; surfaceCreated builds and starts a new one.
	 */
	public MIDISurfaceView(Context p_CContext, Handler p_handler,
			MidiDriver p_MidiDriver) {
		super(p_CContext);

		Utility.getInstance().setHandler(p_handler);

		m_MidiDriver = p_MidiDriver;
		m_CMIDIMain = new InkiMIDIMain();
		m_CVisualOption = new VisualOption();

		setFocusable(true);
		requestFocus();
		setFocusableInTouchMode(true);
		getHolder().addCallback(this);

		m_CTimerThread = new MIDIDisplayThread(getHolder(), this);
		m_CDisplayUI = new DisplayUI(this);
		m_CDisplayUI.loadImage();

		m_PaintForRollWhite = new Paint();
		m_PaintForRollBlack = new Paint();
		m_PaintForRollWhite.setStyle(Paint.Style.FILL);
		m_PaintForRollWhite.setColor(Color.WHITE);
		m_PaintForRollWhite.setAlpha(255);
		m_PaintForRollBlack.setStyle(Paint.Style.FILL);
		m_PaintForRollBlack.setColor(Color.BLACK);
		m_PaintForRollBlack.setAlpha(255);
		m_PaintForRollGray.setStyle(Paint.Style.FILL);
		m_PaintForRollGray.setColor(Color.GRAY);
		m_PaintForRollGray.setAlpha(255);
		m_PaintForRollGray.setStrokeWidth(1);

		// Each channel gets five paints from its colour: a solid fill, a fill at alpha 255 / 3 =
		// 85, and two outlines darkened by 30 and 60.
		for (int inxChannel = 0; inxChannel < 16; inxChannel++) {
			m_PaintForRollPress[inxChannel] = new Paint();
			m_PaintForRollPress[inxChannel].setStyle(Paint.Style.FILL);
			m_PaintForRollPress[inxChannel].setColor(m_CVisualOption
					.getChannelColor(inxChannel));
			m_PaintForRollPress[inxChannel].setAlpha(255);

			m_PaintForNote[inxChannel] = new Paint();
			m_PaintForNote[inxChannel].setStyle(Paint.Style.FILL);
			m_PaintForNote[inxChannel].setColor(m_CVisualOption
					.getChannelColor(inxChannel));
			m_PaintForNote[inxChannel].setAlpha(255);

			m_PaintForNoteUp[inxChannel] = new Paint();
			m_PaintForNoteUp[inxChannel].setStyle(Paint.Style.STROKE);
			m_PaintForNoteUp[inxChannel].setColor(m_CVisualOption
					.getChannelColorDarker(inxChannel, 30));
			m_PaintForNoteUp[inxChannel].setStrokeWidth(1);
			m_PaintForNoteUp[inxChannel].setAlpha(255);

			m_PaintForNoteUp2[inxChannel] = new Paint();
			m_PaintForNoteUp2[inxChannel].setStyle(Paint.Style.STROKE);
			m_PaintForNoteUp2[inxChannel].setColor(m_CVisualOption
					.getChannelColorDarker(inxChannel, 60));
			m_PaintForNoteUp2[inxChannel].setStrokeWidth(1);
			m_PaintForNoteUp2[inxChannel].setAlpha(255);

			m_PaintForNoteHalf[inxChannel] = new Paint();
			m_PaintForNoteHalf[inxChannel].setStyle(Paint.Style.FILL);
			m_PaintForNoteHalf[inxChannel].setColor(m_CVisualOption
					.getChannelColor(inxChannel));
			m_PaintForNoteHalf[inxChannel].setAlpha(255 / 3);
		}

		m_PaintForImage = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintForImageAnti = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintForImageAnti.setFilterBitmap(true);

		m_bmpHead[0] = Utility.getInstance().loadImageFromResource("head1.png");
		m_bmpHead[1] = Utility.getInstance().loadImageFromResource("head2.png");
		m_bmpHead[2] = Utility.getInstance().loadImageFromResource("head3.png");
		m_bmpHead[3] = Utility.getInstance().loadImageFromResource("head4.png");

		m_bmpDance[0] = Utility.getInstance()
				.loadImageFromResource("dance1.png");
		m_bmpDance[1] = Utility.getInstance()
				.loadImageFromResource("dance2.png");
		m_bmpDance[2] = Utility.getInstance()
				.loadImageFromResource("dance3.png");
		m_bmpDance[3] = Utility.getInstance()
				.loadImageFromResource("dance4.png");

		m_bmpSing[0] = Utility.getInstance().loadImageFromResource("sing1.png");
		m_bmpSing[1] = Utility.getInstance().loadImageFromResource("sing2.png");
		m_bmpSing[2] = Utility.getInstance().loadImageFromResource("sing3.png");
		m_bmpSing[3] = Utility.getInstance().loadImageFromResource("sing4.png");

		m_bmpKeyboard[0] = Utility.getInstance().loadImageFromResource("key1.png");
		m_bmpKeyboard[1] = Utility.getInstance().loadImageFromResource("key2l.png");
		m_bmpKeyboard[2] = Utility.getInstance().loadImageFromResource("key2n.png");
		m_bmpKeyboard[3] = Utility.getInstance().loadImageFromResource("key2r.png");
		m_bmpKeyboard[4] = Utility.getInstance().loadImageFromResource("key2w.png");
		m_bmpKeyboard[5] = Utility.getInstance().loadImageFromResource("key3l.png");
		m_bmpKeyboard[6] = Utility.getInstance().loadImageFromResource("key3n.png");
		m_bmpKeyboard[7] = Utility.getInstance().loadImageFromResource("key3r.png");
		m_bmpKeyboard[8] = Utility.getInstance().loadImageFromResource("key3w.png");

		m_bmpFunny[0] = Utility.getInstance().loadImageFromResource("funny1.png");
		m_bmpFunny[1] = Utility.getInstance().loadImageFromResource("funny2.png");
		m_bmpFunny[2] = Utility.getInstance().loadImageFromResource("funny2.png");

		// Starts on the head set; setAniType replaces it when the animation type changes or a
		// resize is needed.
		m_bmpActive = m_bmpHead;
	}

	/**
	 * Reports bPlayed rather than the player's state, so it stays true while the user has paused.
	 */
	public boolean isPlaying() {
		return bPlayed;
	}

	/**
	 * Only queues the file. The load happens in the second Update after this call, by way of
	 * m_bRequestLoad.
	 */
	public void playMIDI(File p_File) {
		m_FileToPlay = p_File;
		m_bHaveSongToPlay = true;
	}

	public void playMIDI() {
		// Reloads only when nothing is playing or the queued path differs, ignoring case, from the
		// last one. While bPlayed is false the first test short-circuits, so m_StrLastFile is not
		// compared.
		if (!bPlayed || m_FileToPlay.getPath().compareToIgnoreCase(m_StrLastFile) != 0) {
			bPlayed = false;
			m_bPaused = false;
			m_bPostPlayMusic = false;
			m_bPostPauseMusic = false;
			m_bPostStopMusic = false;
			m_bCompletePlay = false;
			// The previous player is stopped and dropped, and the model cleared, before the new
			// file is read.
			stopMusicAndDeleteTempFile();

			m_CMIDIMain.stopAndClear();

			m_CDisplayUI.setDisplayFilename(m_FileToPlay.getName());
			m_CDisplayUI.setNoMessage();
			// Recorded before loading, so a file that fails to load still becomes the reference
			// for next and previous song.
			m_StrLastFile = m_FileToPlay.getPath();
			boolean bLoaded = m_CMIDIMain.loadFile(m_FileToPlay);

			Arrays.fill(m_arrAniFrame, 0);
			m_CDisplayUI.setTouchToZero();
			m_CDisplayUI.setTotalNote(m_CMIDIMain.getTotalNote());

			// A new player is made for every song and given this view and the shared MidiDriver.
			m_CMusicPlayer = new MidiPlayerV2(this, m_MidiDriver);
			// A file that can't be read is not played: back to the list
			if (!bLoaded || !m_CMusicPlayer.loadMidiFile(m_FileToPlay)) {
				stopMusic(true);
				return;
			}

			m_CDisplayUI.setTotalTime((int) m_CMIDIMain.getTotalTime());
			// bPlayed is set only after both loads succeed and the player starts, so draw and
			// Update never show a half-loaded song.
			m_CMusicPlayer.start();

			bPlayed = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread cannot be started twice, so each new surface gets a new MIDIDisplayThread.
		m_CTimerThread = new MIDIDisplayThread(getHolder(), this);
		m_CTimerThread.setRunning(true);
		m_CTimerThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the thread's loop and then waits in join, retrying after any interrupt, until the
		// thread has ended before the surface goes away.
		boolean retry = true;
		m_CTimerThread.setRunning(false);
		while (retry) {
			try {
				m_CTimerThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		m_CTimerThread = null;
	}

	public void Update(int nFrame) {
		// A song that finished without a follower is stopped here, and the app returns to the file
		// list.
		if (m_bCompletePlay) {
			m_bCompletePlay = false;
			stopMusic(true);
		}

		// The player's thread applies a seek later, so until the next Update its position is the
		// old one, which would skip the notes the jump restarted the tracking from.
		boolean bJumped = m_bRequestRewind || m_bRequestPreviousSong || m_bRequestGotoX;
		// Rewind and previous-song requests run before the load check. A previous song they queue
		// therefore loads on the next Update.
		processRewind();
		processPlayPreviousSong();

		checkGotoX();

		// Checked before m_bHaveSongToPlay is moved into it, so a newly queued song waits one
		// Update, and meanwhile draw shows the loading screen.
		if (m_bRequestLoad) {
			m_bRequestLoad = false;
			playMIDI();
		}

		// Only for loading only, not used to show loading Msg
		if (m_bHaveSongToPlay) {
			m_bHaveSongToPlay = false;
			m_bRequestLoad = true;
		}

		m_CDisplayUI.decreaseTouchCount();
		if (!m_bPaused) {
		}

		// Only one transport request is served per Update, in the order play, pause, stop; any
		// other stays set for a later Update. No tracking is advanced on such an Update.
		if (bPlayed && m_CMusicPlayer != null) {
			if (m_bPostPlayMusic) {
				m_bPostPlayMusic = false;
				playPausedMusic();
			} else if (m_bPostPauseMusic) {
				m_bPostPauseMusic = false;
				pauseMusic();
			} else if (m_bPostStopMusic) {
				m_bPostStopMusic = false;
				stopMusic(true);
			} else if (!bJumped) {
				// While paused, the UI is marked as touched on each Update, which is the condition
				// draw checks before drawing the information overlay.
				if (m_bPaused)
					m_CDisplayUI.setTouched();

				int nTime = m_CMusicPlayer.getCurrentPosition();

				// Emotion notes, impact notes and lyrics advance in that order from the player
				// position read here.
				m_CMIDIMain.processEmotionNote(nTime);

				// For Ani
				m_nTimeForImpact = nTime;
				// Looks 500 ahead of the current position, the same window that processRewind,
				// processPlayPreviousSong and checkGotoX restart with.
				m_CMIDIMain.processTimeRangeForImpact(m_nTimeForImpact,
						m_nTimeForImpact + 500);

				// Reads the position again, so lyrics can use a slightly later time than nTime.
				m_CMIDIMain.processLyrics(m_CMusicPlayer.getCurrentPosition());
			}
		}
	}

	public void pauseMusic() {
		// Only a playing player is paused, so with no song or an already paused one m_bPaused
		// stays as it was.
		if (m_CMusicPlayer != null && m_CMusicPlayer.isPlaying()) {
			m_bPaused = true;
			m_CMusicPlayer.pause();
		}
	}

	public void playPausedMusic() {
		// m_bPaused is cleared even when no player exists.
		if (m_bPaused) {
			m_bPaused = false;
			if (m_CMusicPlayer != null)
				m_CMusicPlayer.unpause();
		}
	}

	public void stopMusic(boolean p_bGoFileList) {
		// With p_bGoFileList false, the view stays on this screen and only playback state is
		// reset.
		m_CDisplayUI.setTouchToZero();
		stopMusicAndDeleteTempFile();
		if (p_bGoFileList)
			Utility.getInstance().showFileListView(false);
	}

	@Override
	public void onDraw(Canvas p_Canvas) {
		// Delegates to the draw override below, which does all the painting.
		draw(p_Canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		// A null canvas draws nothing.
		if (canvas != null) {
			float fWidth = canvas.getWidth();
			float fHeight = canvas.getHeight();
			// REPLACE sets the clip to the whole canvas, dropping any earlier clip, before the
			// white clear.
			canvas.clipRect(0, 0, fWidth, fHeight, Region.Op.REPLACE);
			canvas.drawColor(Color.WHITE); // Clear bg

			// A pending load takes priority, so the loading screen replaces the old song's
			// animation.
			if (m_bRequestLoad) {
				if (m_FileToPlay != null)
					m_CDisplayUI.drawLoading(canvas, fWidth, fHeight,
							m_FileToPlay.getName());
			} else if (bPlayed) {
				m_PaintForBG.setStyle(Paint.Style.FILL);
				m_PaintForBG.setColor(Color.rgb(254, 254, 254));
				m_PaintForBG.setAlpha(255);

				// The animation change is applied before drawing, so frame indices from the old
				// set are zeroed before they index the new one.
				if (m_bChangeAniType) {
					setAniType();
					Arrays.fill(m_arrAniFrame, 0);
					m_bChangeAniType = false;
				}

				int nWidth = (int) fWidth;
				int nHeight = (int) fHeight;
				// Type 0 is the keyboard. Other types use drawAni2 in play mode 0 and drawAni4 in
				// any other mode.
				if (Option.getInstance().getAniType() == 0) {
					drawKeyPlay(canvas, nWidth, nHeight);
				} else {
					if ((Option.getInstance().getPlayMode() == 0)) {
						drawAni2(canvas, nWidth, nHeight);
					} else {
						drawAni4(canvas, nWidth, nHeight);
					}
				}

				// The overlay is drawn last, on top of the animation, using the player's current
				// position.
				if (m_CDisplayUI.isTouched()) {
					int nCurrentTime = m_CMusicPlayer.getCurrentPosition();
					m_CDisplayUI.drawInformation(canvas, nWidth, nHeight,
							nCurrentTime, m_bPaused);
				}
				
			}
		}
	}

	/**
	 * Points m_bmpActive back at the unscaled set for the current type; for example, type 2 gives
	 * the dance set with 4 frames. Types outside 0 to 4 keep the current set and frame count.
	 */
	private void setAniType() {
		int nType = Option.getInstance().getAniType();
		if (nType == 0) {
			m_bmpActive = m_bmpKeyboard;
			m_nActiveFrame = m_nKeyboardFrame;
		} else if (nType == 1) {
			m_bmpActive = m_bmpHead; 
			m_nActiveFrame = m_nHeadFrame;
		} else if (nType == 2) {
			m_bmpActive = m_bmpDance;
			m_nActiveFrame = m_nDanceFrame;
		} else if (nType == 3) {
			m_bmpActive = m_bmpFunny;
			m_nActiveFrame = m_nFunnyFrame;
		} else if (nType == 4) {
			m_bmpActive = m_bmpSing;
			m_nActiveFrame = m_nSingFrame;
		}
	}

	/**
	 * Marks each channel with a note covering m_nTimeForImpact and steps its head frame mod 4. It
	 * draws m_bmpHead scaled into the channel's cell, then prints the channel count and cell size.
	 */
	private void drawAni(Canvas p_Canvas, int p_nWidth, int p_nHeight) {
		Arrays.fill(m_arrChannelPressing, 0);

		LinkedList<NoteProcessor.NoteBlock> arrNote = m_CMIDIMain.getActiveNoteList();
		int nStartY;
		int nEndY;
		// Both ends are inclusive: a note from 1000 to 1500 marks its channel for any impact time
		// from 1000 to 1500. Once a channel is marked, later notes on it are skipped.
		for (NoteProcessor.NoteBlock aNote : arrNote) {
			if (m_arrChannelPressing[aNote.nChannel] == 0) {
				nStartY = aNote.nStartTime - m_nTimeForImpact;
				nEndY = aNote.nEndTime - m_nTimeForImpact;
				if (nStartY <= 0 && nEndY >= 0) {
					m_arrChannelPressing[aNote.nChannel] = 1;
				}
			}
		}

		Rect rect = new Rect();

		int nActiveChannelCount = m_CMIDIMain.getActiveChannelCount();
		int arrActiveChannel[] = m_CMIDIMain.getActiveChannel();
		int nPosition;
		Point ptPosition;
		Point ptSize = getEachSize(nActiveChannelCount, p_nWidth, p_nHeight,
				m_bmpHead[0].getWidth(), m_bmpHead[0].getHeight());

		for (int inxAni = 0; inxAni < 16; inxAni++) {
			if (arrActiveChannel[inxAni] == 1) {
				nPosition = m_CMIDIMain.getChannelPosition(inxAni);
				ptPosition = getPosition(nActiveChannelCount, nPosition,
						p_nWidth, p_nHeight, ptSize.x, ptSize.y);
				if (m_arrChannelPressing[inxAni] == 1) {
					m_arrAniFrame[inxAni] = (m_arrAniFrame[inxAni] + 1) % 4;
				}

				rect.left = ptPosition.x;
				rect.top = ptPosition.y;
				rect.right = rect.left + ptSize.x;
				rect.bottom = rect.top + ptSize.y;

				p_Canvas.drawBitmap(m_bmpHead[m_arrAniFrame[inxAni]], null,
						rect, m_PaintForImage);
			}
		}

		String StrText = String.format("%d %d %d", nActiveChannelCount,
				ptSize.x, ptSize.y);
		Paint paintFontName = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFontName.setTypeface(Typeface.MONOSPACE);
		paintFontName.setTextSize(30);
		paintFontName.setColor(Color.GREEN);

		p_Canvas.drawText(StrText, 0, 0, paintFontName);
	}

	/**
	 * Steps a channel's frame while the model's per-channel count is positive and decrements the
	 * count each time the cycle wraps to 0. Each counted event therefore plays one full cycle.
	 */
	private void drawAni2(Canvas p_Canvas, int p_nWidth, int p_nHeight) {
		Rect rect = new Rect();

		int nActiveChannelCount = m_CMIDIMain.getActiveChannelCount();
		int arrActiveChannel[] = m_CMIDIMain.getActiveChannel();
		int nPosition;
		Point ptPosition;
		int arrChannelCount[] = m_CMIDIMain.getChannelCount();
		Point ptSize = getEachSize(nActiveChannelCount, p_nWidth, p_nHeight,
				m_bmpHead[0].getWidth(), m_bmpHead[0].getHeight());

		for (int inxAni = 0; inxAni < 16; inxAni++) {
			if (arrActiveChannel[inxAni] == 1) {
				nPosition = m_CMIDIMain.getChannelPosition(inxAni);
				ptPosition = getPosition(nActiveChannelCount, nPosition,
						p_nWidth, p_nHeight, ptSize.x, ptSize.y);
				// With count 2 and 4 frames, the frames go 1,2,3,0 (count 1), then 1,2,3,0 (count
				// 0), and then stay at 0.
				if (arrChannelCount[inxAni] > 0) {
					m_arrAniFrame[inxAni] = (m_arrAniFrame[inxAni] + 1)
							% m_nActiveFrame;
					if (m_arrAniFrame[inxAni] == 0)
						arrChannelCount[inxAni]--;
				}

				rect.left = ptPosition.x;
				rect.top = ptPosition.y;
				rect.right = rect.left + ptSize.x;
				rect.bottom = rect.top + ptSize.y;

				drawAniImage(p_Canvas, rect, m_arrAniFrame[inxAni], nPosition);
			}
		}
	}

	/**
	 * Keyboard mode picks one of the nine keyboard frames from recent note activity and from the
	 * note sounding at m_nTimeForImpact; it relies on the keyboard set being active.
	 */
	private void drawKeyPlay(Canvas p_Canvas, int p_nWidth, int p_nHeight) {
		Rect rect = new Rect();

		int nActiveChannelCount = m_CMIDIMain.getActiveChannelCount();
		int arrActiveChannel[] = m_CMIDIMain.getActiveChannel();
		int nPosition;
		Point ptPosition;
		int arrChannelCount[] = m_CMIDIMain.getChannelCount();
		Point ptSize = getEachSize(nActiveChannelCount, p_nWidth, p_nHeight,
				m_bmpHead[0].getWidth(), m_bmpHead[0].getHeight());

		Arrays.fill(m_arrChannelPressing, 0);

		LinkedList<NoteProcessor.NoteBlock> arrNote = m_CMIDIMain.getActiveNoteList();
		int nStartY;
		int nEndY;
		for (NoteProcessor.NoteBlock aNote : arrNote) {
			if (m_arrChannelPressing[aNote.nChannel] == 0) {
				nStartY = aNote.nStartTime - m_nTimeForImpact;
				nEndY = aNote.nEndTime - m_nTimeForImpact;
				// Strict bounds, unlike drawAni4. A channel whose sounding note is number 0 looks
				// the same as a silent one.
				if (nStartY < 0 && nEndY > 0) {
					m_arrChannelPressing[aNote.nChannel] = aNote.nNote;
				}
			}
		}

		for (int inxAni = 0; inxAni < 16; inxAni++) {
			if (arrActiveChannel[inxAni] == 1) {
				nPosition = m_CMIDIMain.getChannelPosition(inxAni);
				ptPosition = getPosition(nActiveChannelCount, nPosition,
						p_nWidth, p_nHeight, ptSize.x, ptSize.y);

				// With activity, frames 1 to 4 come from count % 4 + 1, and a sounding note adds
				// 4. For example, count 6 with note 60 gives 3 + 4 = 7. The count is zeroed once
				// used. Without activity, note 61 gives 61 % 4 + 1 = 2, and silence gives frame 0.
				if (arrChannelCount[inxAni] > 0) {
					m_arrAniFrame[inxAni] = (arrChannelCount[inxAni] % 4) + 1;
					arrChannelCount[inxAni] = 0;
					if (m_arrChannelPressing[inxAni] != 0)
						m_arrAniFrame[inxAni] += 4;
				} else {
					m_arrAniFrame[inxAni] = 0;
					if (m_arrChannelPressing[inxAni] != 0)
						m_arrAniFrame[inxAni] = m_arrChannelPressing[inxAni] % 4 + 1;
				}

				rect.left = ptPosition.x;
				rect.top = ptPosition.y;
				rect.right = rect.left + ptSize.x;
				rect.bottom = rect.top + ptSize.y;

				drawAniImage(p_Canvas, rect, m_arrAniFrame[inxAni], nPosition);
			}
		}
	}

	/**
	 * Draws one frame at the cell's corner, first rebuilding the whole active set at the cell's
	 * size when the frame's size differs. Resizing therefore happens once per cell size change,
	 * not on every draw.
	 */
	private void drawAniImage(Canvas p_Canvas, Rect p_Rect, int p_nFrame,
			int p_nPosition) {
		// Cells of 10 pixels or less on either side skip resizing and draw the current bitmap as
		// it is.
		if ((p_Rect.width() > 10 && p_Rect.height() > 10))
			if (p_Rect.width() != m_bmpActive[p_nFrame].getWidth()
					|| p_Rect.height() != m_bmpActive[p_nFrame].getHeight()) {

				// Resizes from the unscaled set rather than from earlier copies, so repeated size
				// changes do not compound scaling.
				setAniType();
				Bitmap[] arrNewBitmap = new Bitmap[m_nActiveFrame];
				for (int inxFrame = 0; inxFrame < m_nActiveFrame; inxFrame++) {
					arrNewBitmap[inxFrame] = Utility.getInstance()
							.resizeBitmap(m_bmpActive[inxFrame],
									p_Rect.width(), p_Rect.height());
				}
				m_bmpActive = arrNewBitmap;
				Log.d("Resize", "Resize");
			}
		// Drawn at its own size; the resize above is what makes it fill the cell.
		p_Canvas.drawBitmap(m_bmpActive[p_nFrame], p_Rect.left, p_Rect.top,
				m_PaintForImage);
	}

	/**
	 * Steps the head frame mod 4 for each channel whose on flag is 1 and clears that flag when the
	 * cycle wraps to 0, so one flag yields one full cycle.
	 */
	private void drawAni3(Canvas p_Canvas, int p_nWidth, int p_nHeight) {
		Rect rect = new Rect();

		int nActiveChannelCount = m_CMIDIMain.getActiveChannelCount();
		int arrActiveChannel[] = m_CMIDIMain.getActiveChannel();
		int nPosition;
		Point ptPosition;
		int arrChannelOn[] = m_CMIDIMain.getChannelOn();
		Point ptSize = getEachSize(nActiveChannelCount, p_nWidth, p_nHeight,
				m_bmpHead[0].getWidth(), m_bmpHead[0].getHeight());

		for (int inxAni = 0; inxAni < 16; inxAni++) {
			if (arrActiveChannel[inxAni] == 1) {
				nPosition = m_CMIDIMain.getChannelPosition(inxAni);
				ptPosition = getPosition(nActiveChannelCount, nPosition,
						p_nWidth, p_nHeight, ptSize.x, ptSize.y);
				if (arrChannelOn[inxAni] == 1) {
					m_arrAniFrame[inxAni] = (m_arrAniFrame[inxAni] + 1) % 4;
					if (m_arrAniFrame[inxAni] == 0)
						arrChannelOn[inxAni] = 0;
				}

				rect.left = ptPosition.x;
				rect.top = ptPosition.y;
				rect.right = rect.left + ptSize.x;
				rect.bottom = rect.top + ptSize.y;

				p_Canvas.drawBitmap(m_bmpHead[m_arrAniFrame[inxAni]], null,
						rect, m_PaintForImage);
			}
		}
	}

	/**
	 * Once a note at m_nTimeForImpact starts a channel's cycle, it runs to completion even if the
	 * note ends. The channel then rests at frame 0 until the next press.
	 */
	private void drawAni4(Canvas p_Canvas, int p_nWidth, int p_nHeight) {
		Arrays.fill(m_arrChannelPressing, 0);

		LinkedList<NoteProcessor.NoteBlock> arrNote = m_CMIDIMain.getActiveNoteList();
		int nStartY;
		int nEndY;
		for (NoteProcessor.NoteBlock aNote : arrNote) {
			if (m_arrChannelPressing[aNote.nChannel] == 0) {
				nStartY = aNote.nStartTime - m_nTimeForImpact;
				nEndY = aNote.nEndTime - m_nTimeForImpact;
				if (nStartY <= 0 && nEndY >= 0) {
					m_arrChannelPressing[aNote.nChannel] = 1;
				}
			}
		}

		Rect rect = new Rect();

		int nActiveChannelCount = m_CMIDIMain.getActiveChannelCount();
		int arrActiveChannel[] = m_CMIDIMain.getActiveChannel();
		int nPosition;
		Point ptPosition;
		Point ptSize = getEachSize(nActiveChannelCount, p_nWidth, p_nHeight,
				m_bmpHead[0].getWidth(), m_bmpHead[0].getHeight());

		for (int inxAni = 0; inxAni < 16; inxAni++) {
			if (arrActiveChannel[inxAni] == 1) {
				nPosition = m_CMIDIMain.getChannelPosition(inxAni);
				ptPosition = getPosition(nActiveChannelCount, nPosition,
						p_nWidth, p_nHeight, ptSize.x, ptSize.y);
				// With 4 frames, a single press at frame 0 gives 1, then 2, 3 and 0 over the next
				// draws, because nonzero frames keep advancing.
				if (m_arrChannelPressing[inxAni] == 1
						|| m_arrAniFrame[inxAni] != 0) { // Start
					m_arrAniFrame[inxAni] = (m_arrAniFrame[inxAni] + 1)
							% m_nActiveFrame;
				}

				rect.left = ptPosition.x;
				rect.top = ptPosition.y;
				rect.right = rect.left + ptSize.x;
				rect.bottom = rect.top + ptSize.y;

				drawAniImage(p_Canvas, rect, m_arrAniFrame[inxAni], nPosition);
			}
		}

		String StrText = String.format("%d %d %d", nActiveChannelCount,
				ptSize.x, ptSize.y);
		Paint paintFontName = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFontName.setTypeface(Typeface.MONOSPACE);
		paintFontName.setTextSize(30);
		paintFontName.setColor(Color.GREEN);

		p_Canvas.drawText(StrText, 0, 0, paintFontName);
	}

	/**
	 * Places cell number p_nPosition of p_nChannelCount cells. The top-left corner is returned for
	 * cells of p_nWidth by p_nHeight on a p_nSWidth by p_nSHeight screen, and each row is centred
	 * horizontally.
	 */
	private Point getPosition(int p_nChannelCount, int p_nPosition,
			int p_nSWidth, int p_nSHeight, int p_nWidth, int p_nHeight) {
		Point ptPosition = new Point(0, 0);
		ptPosition.x = p_nWidth * p_nPosition;
		// Up to five channels share one row, centred vertically; for 0 or 1 channel the single
		// cell is centred both ways.
		if (p_nChannelCount <= 5) {
			int nY = (p_nSHeight - p_nHeight) / 2;
			if (p_nChannelCount <= 1) {
				ptPosition.x = (p_nSWidth - p_nWidth) / 2;
				ptPosition.y = nY;
			} else if (p_nChannelCount == 2) {
				int nTemp = (p_nSWidth - p_nWidth * 2) / 2;
				ptPosition.x = p_nPosition * p_nWidth + nTemp;
				ptPosition.y = nY;
			} else if (p_nChannelCount == 3) {
				int nTemp = (p_nSWidth - p_nWidth * 3) / 2;
				ptPosition.x = p_nPosition * p_nWidth + nTemp;
				ptPosition.y = nY;
			} else if (p_nChannelCount == 4) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				ptPosition.x = p_nPosition * p_nWidth + nTemp;
				ptPosition.y = nY;
			} else if (p_nChannelCount == 5) {
				// For example, a 1000 wide screen with 200 wide cells and 3 channels gives an
				// offset of (1000 - 600) / 2 = 200, so position 1 lands at x 400.
				int nTemp = (p_nSWidth - p_nWidth * 5) / 2;
				ptPosition.x = p_nPosition * p_nWidth + nTemp;
				ptPosition.y = nY;
			}
		} else if (p_nChannelCount <= 10) {
			if (p_nChannelCount == 6) {
				int nTemp = (p_nSWidth - p_nWidth * 3) / 2;
				if (p_nPosition < 3) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else {
					ptPosition.x = (p_nPosition - 3) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				}
			} else if (p_nChannelCount == 7) {
				// For example, on a 1000 wide screen with 200 wide cells, position 5 is in the
				// second row at (5 - 3) * 200 + (1000 - 800) / 2 = 500.
				int nTemp = (p_nSWidth - p_nWidth * 3) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 4) / 2;
				if (p_nPosition < 3) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else {
					ptPosition.x = (p_nPosition - 3) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight;
				}
			} else if (p_nChannelCount == 8) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				if (p_nPosition < 4) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else {
					ptPosition.x = (p_nPosition - 4) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				}
			} else if (p_nChannelCount == 9) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 5) / 2;
				if (p_nPosition < 4) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else {
					ptPosition.x = (p_nPosition - 4) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight;
				}
			} else if (p_nChannelCount == 10) {
				int nTemp = (p_nSWidth - p_nWidth * 5) / 2;
				if (p_nPosition < 5) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else {
					ptPosition.x = (p_nPosition - 5) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				}
			}
		} else {
			// Eleven or more channels use three rows, at y 0, p_nHeight and 2 * p_nHeight, split
			// as 3+4+4, 4+4+4, 4+4+5, 4+5+5, 5+5+5 and 5+5+6. For counts above 16, x stays
			// p_nWidth * p_nPosition and y stays 0.
			if (p_nChannelCount == 11) {
				int nTemp = (p_nSWidth - p_nWidth * 3) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 4) / 2;
				if (p_nPosition < 3) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 7) {
					ptPosition.x = (p_nPosition - 3) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 7) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight * 2;
				}
			} else if (p_nChannelCount == 12) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				if (p_nPosition < 4) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 8) {
					ptPosition.x = (p_nPosition - 4) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 8) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight * 2;
				}
			}

			if (p_nChannelCount == 13) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 5) / 2;
				if (p_nPosition < 4) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 8) {
					ptPosition.x = (p_nPosition - 4) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 8) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight * 2;
				}
			}
			if (p_nChannelCount == 14) {
				int nTemp = (p_nSWidth - p_nWidth * 4) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 5) / 2;
				if (p_nPosition < 4) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 9) {
					ptPosition.x = (p_nPosition - 4) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 9) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight * 2;
				}
			} else if (p_nChannelCount == 15) {
				int nTemp = (p_nSWidth - p_nWidth * 5) / 2;
				if (p_nPosition < 5) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 10) {
					ptPosition.x = (p_nPosition - 5) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 10) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight * 2;
				}
			}

			if (p_nChannelCount == 16) {
				int nTemp = (p_nSWidth - p_nWidth * 5) / 2;
				int nTemp2 = (p_nSWidth - p_nWidth * 6) / 2;
				if (p_nPosition < 5) {
					ptPosition.x = p_nPosition * p_nWidth + nTemp;
					ptPosition.y = 0;
				} else if (p_nPosition < 10) {
					ptPosition.x = (p_nPosition - 5) * p_nWidth + nTemp;
					ptPosition.y = p_nHeight;
				} else {
					ptPosition.x = (p_nPosition - 10) * p_nWidth + nTemp2;
					ptPosition.y = p_nHeight * 2;
				}
			}
		}
		return ptPosition;
	}

	/**
	 * Picks a grid cell whose columns match the widest row and whose rows match the row count in
	 * getPosition. For example, 7 channels give width / 4 by height / 2. Counts of 0, 1 or above
	 * 16 use the whole screen. The result keeps the bitmap's aspect ratio.
	 */
	private Point getEachSize(int p_nChannelCount, int p_nWidth,
			int p_nHeight, int p_nOriginalWidth, int p_nOriginalHeight) {
		Point ptSize = new Point(0, 0);
		switch (p_nChannelCount) {
		default:
			ptSize = getTargetSize(p_nWidth, p_nHeight, p_nOriginalWidth,
					p_nOriginalHeight);
			break;
		case 2:
			ptSize = getTargetSize(p_nWidth / 2, p_nHeight, p_nOriginalWidth,
					p_nOriginalHeight);
			break;
		case 3:
			ptSize = getTargetSize(p_nWidth / 3, p_nHeight, p_nOriginalWidth,
					p_nOriginalHeight);
			break;
		case 4:
			ptSize = getTargetSize(p_nWidth / 4, p_nHeight, p_nOriginalWidth,
					p_nOriginalHeight);
			break;
		case 5:
			ptSize = getTargetSize(p_nWidth / 5, p_nHeight, p_nOriginalWidth,
					p_nOriginalHeight);
			break;
		case 6:
			ptSize = getTargetSize(p_nWidth / 3, p_nHeight / 2,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		case 7:
		case 8:
			ptSize = getTargetSize(p_nWidth / 4, p_nHeight / 2,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		case 9:
		case 10:
			ptSize = getTargetSize(p_nWidth / 5, p_nHeight / 2,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		case 11:
		case 12:
			ptSize = getTargetSize(p_nWidth / 4, p_nHeight / 3,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		case 13:
		case 14:
		case 15:
			ptSize = getTargetSize(p_nWidth / 5, p_nHeight / 3,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		case 16:
			ptSize = getTargetSize(p_nWidth / 6, p_nHeight / 3,
					p_nOriginalWidth, p_nOriginalHeight);
			break;
		}
		return ptSize;
	}

	/**
	 * Fits p_nWidth by p_nHeight into the target box with integer maths: width first, then height
	 * if the first fit is too tall. For example, a 400 by 300 target and a 200 by 250 image give
	 * 500 high, which is too tall, so the result is 240 by 300.
	 */
	private Point getTargetSize(int p_nTargetWidth, int p_nTargetHeight,
			int p_nWidth, int p_nHeight) {
		Point ptSize = new Point(0, 0);
		ptSize.x = p_nTargetWidth;
		ptSize.y = (p_nTargetWidth * p_nHeight / p_nWidth);
		if (ptSize.y > p_nTargetHeight) {
			ptSize.x = (p_nTargetHeight * p_nWidth / p_nHeight);
			ptSize.y = p_nTargetHeight;
		}
		return ptSize;
	}

	/**
	 * Inclusive count of notes in the range; for example, notes 21 to 108 give 88.
	 */
	private int getNoteLength(int p_nMinNote, int p_nMaxNote) {
		return p_nMaxNote - p_nMinNote + 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent p_Event) {
		m_CDisplayUI.processTouch(p_Event);
		return true;
	}

	/**
	 * Queued only while paused, so a play request during playback does not reach Update.
	 */
	public void postPlay() {
		if (m_bPaused)
			m_bPostPlayMusic = true;
	}

	/**
	 * Queued only while not paused.
	 */
	public void postPause() {
		if (!m_bPaused)
			m_bPostPauseMusic = true;
	}

	/**
	 * Always queued; Update serves it only while a song is playing.
	 */
	public void postStop() {
		m_bPostStopMusic = true;
	}

	/**
	 * Toggles on the user pause flag, and only when a player exists.
	 */
	public void playOrPause() {
		if (m_CMusicPlayer != null) {
			if (m_bPaused)
				m_bPostPlayMusic = true;
			else
				m_bPostPauseMusic = true;
		}
	}

	/**
	 * Queued only while a song is playing or paused by the user.
	 */
	public void stopPlay() {
		if (m_CMusicPlayer != null
				&& (m_CMusicPlayer.isPlaying() || m_bPaused))
			m_bPostStopMusic = true;
	}

	/**
	 * Pauses the player directly, without setting m_bPaused, so resume() can tell this pause from
	 * one the user chose.
	 */
	public void pause() {
		if (m_CMusicPlayer != null && m_CMusicPlayer.isPlaying())
			m_CMusicPlayer.pause();
	}

	/**
	 * Unpauses only when the user had not paused, so a user pause survives a pause() and resume()
	 * pair.
	 */
	public void resume() {
		if (m_CMusicPlayer != null && !m_bPaused)
			m_CMusicPlayer.unpause();
	}

	/**
	 * Clears the play and pause flags, then stops and drops the player so the next playMIDI()
	 * builds a new one.
	 */
	public void stopMusicAndDeleteTempFile() {
		bPlayed = false;
		m_bPaused = false;
		if (m_CMusicPlayer != null) {
			m_CMusicPlayer.stop();
			m_CMusicPlayer = null;
		}
	}

	/**
	 * Tries the next song when auto-play is on. playNextSong only queues it, so the load itself
	 * happens in Update. With auto-play off, or at the end of the folder, Update stops playback.
	 */
	public void onCompletion() {
		if (Option.getInstance().doesPlayNextAuto()) {
			if (!playNextSong()) {
				m_bCompletePlay = true;
			}
		} else
			m_bCompletePlay = true;
	}

	/**
	 * Only flags the request; processRewind performs it during Update.
	 */
	public void rewind() {
		m_bRequestRewind = true;
	}

	public void processRewind() {
		if (m_bRequestRewind) {
			m_bRequestRewind = false;
			// Steps back 5000 and clamps at 0, so a position of 3200 becomes 0.
			int nPosition = Math.max(m_CMusicPlayer.getCurrentPosition() - 5000, 0);

			// Music
			m_CMusicPlayer.seekTo(nPosition);

			// seekTo only flags the playing thread, so note and impact tracking restart from the
			// sought position, not from a read back one.
			m_CMIDIMain.restartEmotionNote(nPosition);

			// For Ani
			m_nTimeForImpact = nPosition;
			m_CMIDIMain.restartImpactNote(m_nTimeForImpact,
					m_nTimeForImpact + 500);
			m_CMIDIMain.restartLyrics(nPosition);

			// Frames are zeroed so every figure restarts its cycle at the new position.
			Arrays.fill(m_arrAniFrame, 0);
		}
	}

	/**
	 * Acts immediately rather than through Update, and calls no restart method on m_CMIDIMain.
	 */
	public void forward() {
		if (m_CMusicPlayer != null) {
			m_CMusicPlayer
					.seekTo(m_CMusicPlayer.getCurrentPosition() + 5000);

			Arrays.fill(m_arrAniFrame, 0);
		}
	}

	public void playPreviousSong() {
		m_bRequestPreviousSong = true;
	}

	public void processPlayPreviousSong() {
		if (m_bRequestPreviousSong) {
			m_bRequestPreviousSong = false;

			// Within the first 2000 of a song this moves to the previous file; later it restarts
			// the current song from 0.
			if (m_CMusicPlayer.getCurrentPosition() < 2000) {
				if (m_StrLastFile != null) {
					String StrFile = new GetFile()
							.getPreviousFile(m_StrLastFile);
					// GetFile returning the same path means there is no earlier file, so a message
					// is shown instead.
					if (StrFile.compareToIgnoreCase(m_StrLastFile) != 0)
						playMIDI(new File(StrFile));
					else
						m_CDisplayUI.setMessage("The first song in the folder.");
				}
			} else {
				m_CMusicPlayer.seekTo(0);

				m_CMIDIMain.restartEmotionNote(0);

				// For Ani
				m_nTimeForImpact = 0;
				m_CMIDIMain.restartImpactNote(m_nTimeForImpact,
						m_nTimeForImpact + 500);

				m_CMIDIMain.restartLyrics(0);

				Arrays.fill(m_arrAniFrame, 0);

			}
		}
	}

	/**
	 * Returns true only when a different file was queued. It returns false when nothing has played
	 * yet or the current file is the last one.
	 */
	public boolean playNextSong() {
		if (m_StrLastFile != null) {
			String StrFile = new GetFile().getNextFile(m_StrLastFile);
			if (StrFile.compareToIgnoreCase(m_StrLastFile) != 0) {
				playMIDI(new File(StrFile));
				return true;
			} else
				m_CDisplayUI.setMessage("The last song in the folder.");
		}
		return false;
	}

	public void reloadUIButton() {
		m_CDisplayUI.loadImage();
	}

	/**
	 * Only records the target; checkGotoX performs the seek during Update.
	 */
	public void gotoX(int p_nPosition) {
		m_bRequestGotoX = true;
		m_nGotoXTime = p_nPosition;		
	}


	public void checkGotoX() {
		// The request is dropped when no player exists, because the flag is cleared first.
		if (m_bRequestGotoX) {
			m_bRequestGotoX = false;
			if (m_CMusicPlayer != null) {
				m_CMusicPlayer.seekTo(m_nGotoXTime);
				
				m_CMIDIMain.restartEmotionNote(m_nGotoXTime);

				// For Ani
				m_nTimeForImpact = m_nGotoXTime;
				m_CMIDIMain.restartImpactNote(m_nTimeForImpact,
						m_nTimeForImpact + 500);
								
				m_CMIDIMain.restartLyrics(m_nGotoXTime);
				
				Arrays.fill(m_arrAniFrame, 0);
			}
		}
	}

	
	int nDebugCount = 0;
	/**
	 * Picked up by the next draw while a song is playing.
	 */
	public void setChangeAniType() {
		m_bChangeAniType = true;
	}
}
