/*
 * Plays a parsed file on a worker thread that start() creates to run process(). On each pass the
 * worker adds elapsed wall time to a millisecond clock and a tick clock, converting with the
 * current tempo and the file's resolution. dispatchDueEvents then merges the tracks through
 * per-track cursors and hands each due event to the listeners whose class matches it. stop()
 * clears mRunning and joins the thread, and reset() also rewinds the cursors and clocks. pause
 * only freezes the clocks while the thread keeps looping.
 */
package com.leff.midi2.util;

import com.leff.midi2.MidiFile;
import com.leff.midi2.MidiTrack;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.NoteOn;
import com.leff.midi2.event.meta.Tempo;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Plays a MIDI file's events in real time on its own thread: the tracks are merged in tick order
 * and the clock follows Tempo events. Each event goes to the listeners registered for its class.
 */
public class MidiProcessor
{
	private static final int PROCESS_RATE_MS = 8;
	/**
	 * The tempo stays at 120 beats per minute until the first Tempo event; at 96 ticks per quarter
	 * note, 500 ms covers 96 ticks.
	 */
	private static final int DEFAULT_MPQN = 500000;

	private MidiFile mMidiFile;
	private ArrayList<MidiTrack> mTracks;
	/**
	 * Holds the index of the next unsent event of each track, parallel to mTracks.
	 */
	private int[] mTrackPositions;
	private ArrayList<MidiEventListener> mListeners = new ArrayList<MidiEventListener>();
	/**
	 * Parallel to mListeners: entry i is the event class that listener i accepts.
	 */
	private ArrayList<Class<? extends MidiEvent>> mListenerClasses = new ArrayList<Class<? extends MidiEvent>>();

	private volatile boolean mRunning = false;
	private volatile boolean mPaused = false;
	private Thread mThread;
	private int mMPQN;
	private double mTicksElapsed;
	private long mMsElapsed;

	private int mMinNote = 127;
	private int mMaxNote = 0;

	public MidiProcessor(MidiFile input)
	{
		mMidiFile = input;
		mTracks = input.getTracks();
		mTrackPositions = new int[mTracks.size()];
		for(MidiTrack track : mTracks)
		{
			for(MidiEvent event : track.getEvents())
			{
				if(event instanceof NoteOn)
				{
					mMinNote = Math.min(mMinNote, ((NoteOn) event).getNoteValue());
					mMaxNote = Math.max(mMaxNote, ((NoteOn) event).getNoteValue());
				}
			}
		}
		// Reached when there is no NoteOn, since the start values 127 and 0 are then never
		// changed; the full range of 0 to 127 is reported instead.
		if(mMinNote > mMaxNote)
		{
			mMinNote = 0;
			mMaxNote = 127;
		}
		reset();
	}

	/**
	 * The listener gets each event that is an instance of the class: MidiEvent.class gives all.
	 */
	public void registerEventListener(MidiEventListener listener, Class<? extends MidiEvent> eventClass)
	{
		mListeners.add(listener);
		mListenerClasses.add(eventClass);
	}

	public synchronized void start()
	{
		if(mRunning)
		{
			return;
		}
		mRunning = true;
		mPaused = false;
		mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				process();
			}
		});
		mThread.start();
	}

	public void stop()
	{
		mRunning = false;
		Thread thread = mThread;
		// Joining from the worker itself, as a listener calling stop or reset would, would wait
		// forever, so in that case stop only clears the flag.
		if(thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/**
	 * Stops and goes back to the beginning of the file.
	 */
	public void reset()
	{
		stop();
		mMPQN = DEFAULT_MPQN;
		mTicksElapsed = 0;
		mMsElapsed = 0;
		for(int i = 0; i < mTrackPositions.length; i++)
		{
			mTrackPositions[i] = 0;
		}
	}

	public void pause()
	{
		mPaused = true;
	}

	public void replayPaused()
	{
		mPaused = false;
	}

	public boolean isRunning()
	{
		return mRunning;
	}

	public long getCurrentPosition()
	{
		return mMsElapsed;
	}

	public int getMinNote()
	{
		return mMinNote;
	}

	public int getMaxNote()
	{
		return mMaxNote;
	}

	private void process()
	{
		// The set drops a listener that was registered for several classes, so that listener gets
		// onStart and onStop only once.
		LinkedHashSet<MidiEventListener> listeners = new LinkedHashSet<MidiEventListener>(mListeners);
		boolean fromBeginning = mMsElapsed == 0;
		for(MidiEventListener listener : listeners)
		{
			listener.onStart(fromBeginning);
		}

		boolean finished = false;
		long lastMs = System.currentTimeMillis();
		while(mRunning)
		{
			long now = System.currentTimeMillis();
			if(!mPaused)
			{
				// Wall time only counts while not paused; lastMs still moves on, so resuming does
				// not send a burst of events for the paused span.
				mMsElapsed += now - lastMs;
				mTicksElapsed += MidiUtil.msToTicks(now - lastMs, mMPQN, mMidiFile.getResolution());
				if(dispatchDueEvents())
				{
					finished = true;
					break;
				}
			}
			lastMs = now;

			try
			{
				Thread.sleep(PROCESS_RATE_MS);
			}
			catch(InterruptedException e)
			{
			}
		}

		mRunning = false;
		for(MidiEventListener listener : listeners)
		{
			listener.onStop(finished);
		}
	}

	/**
	 * Sends every event up to the elapsed tick, the earliest of all tracks first. Returns true
	 * when no event is left.
	 */
	private boolean dispatchDueEvents()
	{
		while(true)
		{
			int next = -1;
			for(int i = 0; i < mTracks.size(); i++)
			{
				ArrayList<MidiEvent> events = mTracks.get(i).getEvents();
				// The comparison is strictly less-than, so on equal ticks the lower-numbered track
				// goes first: with ties at tick 0, track 0's events come before track 1's.
				if(mTrackPositions[i] < events.size() && (next < 0
						|| events.get(mTrackPositions[i]).getTick() < mTracks.get(next).getEvents().get(mTrackPositions[next]).getTick()))
				{
					next = i;
				}
			}
			if(next < 0)
			{
				return true;
			}
			MidiEvent event = mTracks.get(next).getEvents().get(mTrackPositions[next]);
			// The earliest pending event is not due yet, so none of the other pending events is
			// due either.
			if(event.getTick() > mTicksElapsed)
			{
				return false;
			}
			mTrackPositions[next]++;

			if(event instanceof Tempo)
			{
				mMPQN = ((Tempo) event).getMpqn();
			}
			for(int i = 0; i < mListeners.size(); i++)
			{
				if(mListenerClasses.get(i).isInstance(event))
				{
					mListeners.get(i).onEvent(event, mMsElapsed);
				}
			}
		}
	}
}
