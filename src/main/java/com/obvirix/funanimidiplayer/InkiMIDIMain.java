/*
 * Loads a MIDI file, precomputes its notes and lyrics through NoteProcessor, and keeps a per-note,
 * per-channel value grid that a display polls. Two sources write the grid: MidiProcessor playback
 * calls onEvent with live note events, and processEmotionNote copies precomputed notes whose start
 * time has passed. processTimeRangeForImpact keeps a sliding window of notes overlapping a time
 * range, and processLyrics moves a sentence window along the lyric list. loadFile must succeed
 * before start, pause, the process methods or getTotalTime are used, because they rely on objects
 * it creates.
 */
package com.obvirix.funanimidiplayer;

import android.util.Log;

import com.leff.midi2.MidiFile;
import com.leff.midi2.event.ChannelAftertouch;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.NoteAftertouch;
import com.leff.midi2.event.NoteOff;
import com.leff.midi2.event.NoteOn;
import com.leff.midi2.util.MidiEventListener;
import com.leff.midi2.util.MidiProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class InkiMIDIMain implements MidiEventListener {
	static int nNoteCount = 128;
	static int nChannelCount = 16;
	
	/**
	 * Indexed [note 0..127][channel 0..15] and holds the latest velocity or aftertouch amount. A
	 * NoteOff writes its own velocity instead of forcing zero.
	 */
	int[][]			m_anNote;
	int[]			m_anInstrument;
	int[]			m_anInstrumentGroup;
	int[]			m_anPositionInstrument;
	int[]			m_anChannelVolume;

	MidiFile m_CMidiFile = null;
	MidiProcessor m_CMidiProcessor = null;	

	private NoteProcessor	m_NoteProcessor;
	/**
	 * Notes overlapping the last range passed to processTimeRangeForImpact.
	 */
	private LinkedList<NoteProcessor.NoteBlock>	m_listNote;
	private LinkedList<NoteProcessor.LyricsBlock>	m_listLyrics;
	/**
	 * All notes from NoteProcessor, read in order by two forward-only cursors, m_nStartNote and
	 * m_nEmotionStart.
	 */
	private ArrayList<NoteProcessor.NoteBlock>	m_arrNoteAll;
	private ArrayList<NoteProcessor.LyricsBlock>	m_arrLyricsAll;
	private int[]	m_arrActiveChannel;
	private int		m_nActiveChannelCount;

	/**
	 * Maps a channel to its rank among active channels; inactive channels stay 0.
	 */
	private int[]	m_arrChannelPosition;
	/**
	 * Per-channel count of notes emitted by processEmotionNote since the last reset.
	 */
	private int[]	m_arrChannelCount;
	private int[]	m_arrChannelOn;
	
	private int	m_nStartNote;
	private int	m_nEmotionStart;

	/**
	 * Bounds of the current lyric sentence; an end of -1 means no sentence has been chosen yet.
	 */
	private int m_nStartLyrics;
	private int m_nEndLyrics;

	public int	getChannelPosition( int p_nChannel )
	{
		return	m_arrChannelPosition[p_nChannel];
	}

	public InkiMIDIMain()
	{
		m_anNote=new int[nNoteCount][nChannelCount];
		m_anInstrument  =new int[nChannelCount];
		m_anInstrumentGroup=new int[nChannelCount];
		m_anPositionInstrument=new int[nChannelCount];
		m_anChannelVolume=new int[nChannelCount];

		m_NoteProcessor	= null;
		m_listNote	= new LinkedList<NoteProcessor.NoteBlock>();
		m_listLyrics = new LinkedList<NoteProcessor.LyricsBlock>();
		m_arrNoteAll	= null;
		m_arrLyricsAll	= null;
		m_arrActiveChannel	= null;
		m_nActiveChannelCount	= 0;
		m_arrChannelPosition = new int[nChannelCount];
		m_arrChannelCount = new int[nChannelCount] ;
		m_arrChannelOn = new int[nChannelCount] ;
		m_nStartNote	= 0;
		m_nEmotionStart = 0;
		m_nStartLyrics = 0;
		m_nEndLyrics = -1;
	}

	@Override
	public void onStart(boolean fromBeginning) {
	}

	@Override
	public void onEvent(MidiEvent event, long ms) {

		int nNote;
		if(event instanceof NoteOn)
		{
			NoteOn NoteOnEvent = (NoteOn)event;

			// The modulo keeps the row index inside 0..127.
			nNote=NoteOnEvent.getNoteValue()%nNoteCount;

			{
				m_anNote[nNote][NoteOnEvent.getChannel()]=NoteOnEvent.getVelocity();
			}
		}
		else if(event instanceof NoteOff)
		{
			NoteOff NoteOffEvent = (NoteOff)event;

			nNote=NoteOffEvent.getNoteValue()%nNoteCount;
			m_anNote[nNote][NoteOffEvent.getChannel()]=NoteOffEvent.getVelocity();
		}
		else if(event instanceof NoteAftertouch)
		{
			NoteAftertouch NoteAftertouchEvent = (NoteAftertouch)event;
			nNote=NoteAftertouchEvent.getNoteValue()%nNoteCount;
			m_anNote[nNote][NoteAftertouchEvent.getChannel()]=NoteAftertouchEvent.getAmount();
		}
	}

	public void drawNote()
	{

	}

	public int getNoteValue( int p_nNote, int p_nChannel )
	{
		return	m_anNote[p_nNote][p_nChannel];
	}

	@Override
	public void onStop(boolean finished) {}


	/**
	 * Returns false when the file can't be read; the caller then must not start.
	 */
	public boolean loadFile( File p_File )
	{
		// Stops and drops any earlier playback before the file is replaced.
		if( m_CMidiProcessor != null )
		{
			m_CMidiProcessor.stop();
			m_CMidiProcessor.reset();
			m_CMidiProcessor = null;
		}
		if( m_CMidiFile != null )
		{
			m_CMidiFile = null;
		}

		try {
			m_CMidiFile = new MidiFile( p_File );
		}
		catch (IOException e) {
			System.err.println( e );
			Log.d("Error",e.toString());
			return false;
		}

		m_CMidiProcessor = new MidiProcessor(m_CMidiFile);
		
		m_NoteProcessor	= new NoteProcessor(m_CMidiFile);
		m_NoteProcessor.process();
		
		m_arrNoteAll	= m_NoteProcessor.getNoteList();
		m_arrLyricsAll	= m_NoteProcessor.getLyricsList();
		m_arrActiveChannel	= m_NoteProcessor.getActiveChannel();
		// Every cursor and counter is reset so that the new file's lists are read from the start.
		Arrays.fill( m_arrChannelCount, 0);
		Arrays.fill( m_arrChannelOn, 0);
		processActiveChannel();
		m_nEmotionStart	= 0;
		m_nStartNote	= 0;
		m_listNote.clear();
		m_nStartLyrics = 0;
		m_nEndLyrics = -1;
		m_listLyrics.clear();
		
		// Files with fewer than five lyric entries are treated as having none, which makes
		// processLyrics return at once.
		if(m_arrLyricsAll.size()<5){
			m_arrLyricsAll.clear();
		}

		m_CMidiProcessor.registerEventListener(this, NoteOn.class);
		m_CMidiProcessor.registerEventListener(this, NoteOff.class);
		m_CMidiProcessor.registerEventListener(this, ChannelAftertouch.class);
		m_CMidiProcessor.registerEventListener(this, NoteAftertouch.class);
		return true;
	}
	
	private void processActiveChannel()
	{
		m_nActiveChannelCount	= 0;
		Arrays.fill( m_arrChannelPosition, 0);

		// Example: if only channels 1 and 3 are active, they get positions 0 and 1 and the count
		// becomes 2.
		for(int inxChannel=0; inxChannel<nChannelCount; inxChannel++ )
		{
			if( m_arrActiveChannel[inxChannel] == 1)
			{
				m_arrChannelPosition[inxChannel] = m_nActiveChannelCount;
				m_nActiveChannelCount++;
			}
		}
	}

	public void start()
	{
		m_CMidiProcessor.start();
	}
	boolean haveFirstNoteOn(){
		return m_NoteProcessor.haveFirstNoteOn();
	}

	public void	stopAndClear()
	{
		if( m_CMidiProcessor != null )
		{
			m_CMidiProcessor.stop();
			m_CMidiProcessor.reset();
			m_CMidiProcessor = null;
		}
		if( m_CMidiFile != null )
		{
			m_CMidiFile = null;
		}

		// Zeroes every note so the grid reads as silent after stopping.
		for( int inxNote=0; inxNote < nNoteCount; inxNote++)
		{
			for( int inxChannel=0; inxChannel < nChannelCount; inxChannel++)
			{
				m_anNote[inxNote][inxChannel] = 0;
			}
		}
	}

	public int	getMinNote()
	{
		// When nothing is loaded, the defaults 0 and 127 span the full MIDI note range.
		return	m_CMidiProcessor != null ? m_CMidiProcessor.getMinNote() : 0;
	}

	public int	getMaxNote()
	{
		return	m_CMidiProcessor != null ? m_CMidiProcessor.getMaxNote() : 127;
	}

	public int[]	getActiveChannel()
	{
		return	m_arrActiveChannel;
	}

	public int	getActiveChannelCount()
	{
		return	m_nActiveChannelCount;
	}

	public long	getTotalTime()
	{
		return		m_NoteProcessor.getTotalTime();
	}

	public void pause()
	{
		m_CMidiProcessor.pause();
	}

	public void replayPaused()
	{
		m_CMidiProcessor.replayPaused();
	}

	public void restartEmotionNote( int p_currentTime )
	{
		// Rewinds the cursor and reapplies every note up to the given time, which rebuilds the
		// grid after a seek. The counters are zeroed afterwards so these catch-up notes are not
		// counted.
		m_nEmotionStart	= 0;
		processEmotionNote( p_currentTime );
		Arrays.fill( m_arrChannelCount, 0);
		Arrays.fill( m_arrChannelOn, 0);
	}

	public void	processEmotionNote( int p_currentTime )
	{
		// A fresh array is made on each call, so getChannelOn reflects only notes applied during
		// the latest call.
		int[]	arrChannelOn	= new int[nChannelCount];
		Arrays.fill( arrChannelOn, 0);

		if( m_nEmotionStart < m_arrNoteAll.size() )
		{
			// Stops at the first note that starts later than the current time; the cursor resumes
			// there on the next call.
			while( m_nEmotionStart <  m_arrNoteAll.size() )
			{
				NoteProcessor.NoteBlock	block = m_arrNoteAll.get(m_nEmotionStart);
				if( block.nStartTime <= p_currentTime )
				{
					{
						m_anNote[ block.nNote ][ block.nChannel ] = block.nVelocity;

					}
					m_arrChannelCount[block.nChannel]++;
					arrChannelOn[block.nChannel] = 1;

					m_nEmotionStart++;
				}
				else
				{
					break;
				}
			}
		}

		m_arrChannelOn	= arrChannelOn;
	}

	public int[]	getChannelCount()
	{
		return	m_arrChannelCount;
	}

	public int[]	getChannelOn()
	{
		return	m_arrChannelOn;
	}


	public void restartImpactNote( int p_nStartTime, int p_nEndTime )
	{
		m_nStartNote	= 0;
		m_listNote.clear();
		processTimeRangeForImpact( p_nStartTime, p_nEndTime );

		Arrays.fill( m_arrChannelCount, 0);
		Arrays.fill( m_arrChannelOn, 0);
	}


	public void	processTimeRangeForImpact( int p_nStartTime, int p_nEndTime )
	{
		// Drops notes that ended before the new range starts.
		Iterator<NoteProcessor.NoteBlock>	itr	= m_listNote.iterator();
		while( itr.hasNext() )
		{
			NoteProcessor.NoteBlock nb = itr.next();
			if( nb.nEndTime < p_nStartTime )
			{
				itr.remove();
			}
		}

		if( m_nStartNote < m_arrNoteAll.size() )
		{
			// Adds each note not yet taken that starts before the range end. Example: for range
			// 1000..1500, notes starting before 1500 are added, and a note ending at 990 is
			// removed on this call.
			while( m_nStartNote < m_arrNoteAll.size()  &&
					m_arrNoteAll.get(m_nStartNote).nStartTime < p_nEndTime )
			{
				m_listNote.add( m_arrNoteAll.get(m_nStartNote) );
				m_nStartNote++;
			}
		}
	}

	public LinkedList<NoteProcessor.NoteBlock>	getActiveNoteList()
	{
		return	m_listNote;
	}


	public int	getTotalNote()
	{
		return m_arrNoteAll != null ? m_arrNoteAll.size() : 0;
	}

	public void	processLyrics( int p_nCurrentTime )
	{
		if( m_arrLyricsAll.size() == 0 )
			return;
		
		// On the first call, the first sentence runs from index 0 to the first marker found.
		if( m_nEndLyrics == -1 )
		{
			m_nEndLyrics = getNextSentence(0);
			addSentence();
		}

		// Advances one sentence at a time while the current end marker has already started. It
		// stops at the last entry so get stays in range.
		while( m_arrLyricsAll.get(m_nEndLyrics).nStartTime < p_nCurrentTime &&
				m_nEndLyrics < m_arrLyricsAll.size() - 1 )
		{				
			m_nStartLyrics = m_nEndLyrics;
			m_nEndLyrics = getNextSentence(m_nStartLyrics+1);
			addSentence();
		}
	}


	private int	getNextSentence( int p_nStart )
	{
		int	inx;

		for( inx=p_nStart;inx<m_arrLyricsAll.size();inx++)
		{
			// A sentence ends at an entry that is a lone carriage return or starts with a
			// backslash.
			if( m_arrLyricsAll.get(inx).StrLyrics.compareTo("\r")== 0
			|| 	m_arrLyricsAll.get(inx).StrLyrics.startsWith("\\")   	)
			{
				return	inx;				
			}
		}

		// With no marker left, the last entry ends the sentence.
		return	m_arrLyricsAll.size()-1;
	}

	private void addSentence()
	{
		m_listLyrics.clear();
		// The window runs from the previous marker up to, but not including, the end marker. At
		// the list's final entry, that entry is added as well.
		for( int inx = m_nStartLyrics; inx < m_nEndLyrics; inx++)
		{
			m_listLyrics.add( m_arrLyricsAll.get(inx) );
		}

		if( m_nEndLyrics == m_arrLyricsAll.size()-1)
		{
			m_listLyrics.add( m_arrLyricsAll.get(m_nEndLyrics) );
		}
	}

	public LinkedList<NoteProcessor.LyricsBlock>	getActiveLyricsList()
	{
		return	m_listLyrics;
	}

	public void restartLyrics( int p_nStartTime )
	{
		// Setting the end to -1 makes the next processLyrics call rebuild from the first sentence.
		m_nStartLyrics       = 0;
		m_nEndLyrics = -1;
	}
}
