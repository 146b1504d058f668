/*
 * Plays a loaded MIDI file through a MidiDriver on a background thread, with pause, seek, mute and
 * stop. loadMidiFile flattens the tracks into m_playData, a list of raw event bytes each stamped
 * with its millisecond offset, and sets the total duration. start then runs process, which
 * advances a wall-clock position and writes the events whose time has come. The control methods
 * only set volatile flags that the thread polls, so a seek or pause takes effect on the thread's
 * next pass. Reset and all-notes-off messages are queued on seek, pause and finish, and the
 * surface view is told of completion unless stop was called.
 */
package com.obvirix.funanimidiplayer;

import android.util.Log;

import com.leff.midi2.MidiFile;
import com.leff.midi2.MidiTrack;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.meta.Tempo;
import com.leff.midi2.util.MidiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.billthefarmer.mididriver.MidiDriver;

public class MidiPlayerV2
{
    /**
     * Sleep interval while paused
     */
    private static final int PROCESS_RATE_MS = 6;

    MIDISurfaceView  m_midiSurfaceView = null;
    MidiDriver m_MidiDriver = null;
    MidiFile m_MidiFile = null;
    /**
     * Playback position in milliseconds, written by the playing thread and read through
     * getCurrentPosition.
     */
    volatile long m_lCurrentTime = 0L;
    long m_lTotalTime = 0L;
    /**
     * Index of the next entry of m_playData to send; only the playing thread moves it.
     */
    int m_nCurrentPosition = 0;
    volatile boolean m_bMuted = false;
    volatile boolean m_bPlaying = false;
    volatile boolean m_bPause = false;
    volatile boolean m_bStopped = false;
    /**
     * Starts true, so the thread's first pass runs processSeek to m_nSeekPosition, which is 0
     * unless seekTo was called; that queues the reset messages before any event plays.
     */
    volatile boolean m_bSeek = true;
    volatile int m_nSeekPosition = 0;
    int m_nPPQN = 24 * 4;       // 1. Pulses per Quarter Note
    int m_nMSQN = 500000;       // 2. Microseconds per Quarter Note
    /**
     * Times in this list never decrease, because extraction advances all tracks together; process
     * and processSeek rely on that order to stop at the first later event.
     */
    ArrayList<MidiEventForPlay> m_playData = null;
    /**
     * Reused on each pass to gather the due events into a single driver write.
     */
    ByteArrayOutputStream m_byteBuffer = new ByteArrayOutputStream(1024);


    /**
     * Constructor
     */
    MidiPlayerV2(MIDISurfaceView p_midiSurfaceView, MidiDriver p_MidiDriver)
    {
        this.m_midiSurfaceView = p_midiSurfaceView;
        this.m_MidiDriver = p_MidiDriver;
    }

    /**
    * Load MIDI File
    */
    public boolean loadMidiFile(File p_FileToPlay)
    {
        // Load MIDI from file to playing
        try {
            // On an IOException the error is logged, the play data built earlier is kept and
            // false is returned.
            this.m_MidiFile = new MidiFile(p_FileToPlay);
            // Replaces m_playData and m_lTotalTime, and takes m_nPPQN from the file's resolution.
            this.extractValidMidiMessage2();
        }
        catch (IOException e) {
            System.err.println(e);
            Log.d("Error", e.toString());
            return false;
        }
        return true;
    }

    /**
    * stuff all events to array, to play
    */
    private void extractValidMidiMessage()
    {
        ArrayList<MidiTrack> arrTrack = m_MidiFile.getTracks();
        ArrayList<Iterator<MidiEvent>> iterators = new ArrayList<Iterator<MidiEvent>>();
        MidiEvent[] currEvents = new MidiEvent[arrTrack.size()];

        // Prepare all track's iterator
        for (int i = 0; i < arrTrack.size(); i++)
        {
            iterators.add(arrTrack.get(i).getEvents().iterator());
            if (iterators.get(i).hasNext())
                currEvents[i] = iterators.get(i).next();
        }

        // Sum up event counts for the initial capacity
        int nInitSize = 0;
        for (int i = 0; i < arrTrack.size(); i++)
            nInitSize += arrTrack.get(i).getSize();
        m_playData = new ArrayList<MidiEventForPlay>(nInitSize);

        long lastMs = 0;
        long now = 0;
        long lMsElapsed = 0;
        double mTicksElapsed = 0;
        int mMPQN = 500000;
        int mPPQ = m_MidiFile.getResolution();
        boolean finished = false;
        eventLoop:
        while (!finished)
        {
            long msElapsed = now - lastMs;
            double ticksElapsed = MidiUtil.msToTicks(msElapsed, mMPQN, mPPQ);

            // Wait until there is actually a tick to process
            if (ticksElapsed < 1) {
                now++;
                continue;
            }

            lastMs = now;
            lMsElapsed += msElapsed;
            mTicksElapsed += ticksElapsed;

            for (int i = 0; i < arrTrack.size(); i++)
            {
                while (currEvents[i] != null && currEvents[i].getTick() <= mTicksElapsed)
                {
                    if (currEvents[i].getClass().equals(Tempo.class))
                        mMPQN = ((Tempo) currEvents[i]).getMpqn();
                    else
                    {
                        byte[] bData = currEvents[i].getPureData();
                        if (bData != null)
                            m_playData.add(new MidiEventForPlay(lMsElapsed, bData));
                    }

                    if (iterators.get(i).hasNext())
                        currEvents[i] = iterators.get(i).next();
                    else
                    {
                        currEvents[i] = null;
                        break;
                    }
                }
            }

            for (int i = 0; i < arrTrack.size(); i++)
            {
                if (currEvents[i] != null)
                    continue eventLoop;
            }
            break;      // finished
        }

        m_lTotalTime = 1 + lMsElapsed;
    }

    /**
    * stuff all events to array, to play
    */
    private void extractValidMidiMessage2()
    {
        // The resolution and a default of 500000 µs per quarter note seed the tick length; a Tempo
        // event in any track later changes m_nMSQN for all tracks.
        m_nPPQN = m_MidiFile.getResolution();
        m_nMSQN = 500000;
        ArrayList<MidiTrack> arrTrack = m_MidiFile.getTracks();
        MyMidiTrack[] midiTracks = new MyMidiTrack[arrTrack.size()];

        // Prepare all track's iterator
        for (int inxTrack = 0; inxTrack < midiTracks.length; inxTrack++)
        {
            midiTracks[inxTrack] = new MyMidiTrack();
            midiTracks[inxTrack].nCurrentEvent = 0;
            // Copies each track's events into an array with a cursor, so calculateTime can walk
            // them by index.
            midiTracks[inxTrack].arrMidiEvent = new MidiEvent[arrTrack.get(inxTrack).getEvents().size()];
            arrTrack.get(inxTrack).getEvents().toArray(midiTracks[inxTrack].arrMidiEvent);
        }

        int nEraseTick = 1;                         // this is resolution
        double dCumulatedTime = 0.0;
        m_playData = new ArrayList<MidiEventForPlay>();

        // Each pass is one tick: calculateTime emits a track's events whose remaining delta is
        // zero and takes one tick off the next delta, then the tick's length in ms is added to the
        // running time. Example: an event with delta 3 returns 2, 1 and 0 on three passes and is
        // emitted on the fourth, stamped with three ticks' worth of milliseconds.
        while (true)
        {
            boolean bAllEnd = true;
            int nMinTicks = 32768;
            for (int inxTrack = 0; inxTrack < midiTracks.length; inxTrack++)
            {
                int nTicksToDelete = (int) this.calculateTime(midiTracks[inxTrack], nEraseTick, dCumulatedTime);
                if (nTicksToDelete >= 0) {
                    nMinTicks = Math.min(nMinTicks, nTicksToDelete);
                    bAllEnd = false;
                }
            }

            // calculateTime returns -1 only for a track with no events left, so the loop ends once
            // every track is exhausted.
            if (bAllEnd)
                break;

            // Uses the tempo in force after this tick's events, so a tempo change takes effect
            // from the next tick.
            dCumulatedTime += (this.getDelay(m_nPPQN, m_nMSQN) * nEraseTick);
        }

        // Adds 500 ms past the last tick.
        m_lTotalTime = (long) dCumulatedTime + 500;
    }

    /**
     * Milliseconds per tick: microseconds per quarter note divided by ticks per quarter note, then
     * by 1000; with 500000 and 96 that is about 5.21 ms.
     */
    double getDelay(long p_lPPQN, long p_lMSQN)
    {
        // 1. Pulses per Quarter Note
        // 2. Microseconds per Quarter Note
        return (double) p_lMSQN / p_lPPQN / 1000.0;
    }

    /**
     * Advances one track by one tick and returns the remaining delta of its next event, or -1 once
     * its cursor reaches the end. Events with zero delta are appended to m_playData at
     * p_dCumulatedTime cut to whole ms, and the first event with a positive delta has
     * p_nEraseTicks taken off it in place, so the deltas held in the loaded MidiFile are used up
     * by the extraction.
     */
    long calculateTime(MyMidiTrack p_STrack, int p_nEraseTicks, double p_dCumulatedTime)
    {
        if (p_STrack.nCurrentEvent != p_STrack.arrMidiEvent.length)
        {
            for (int stEvent = p_STrack.nCurrentEvent; stEvent < p_STrack.arrMidiEvent.length; stEvent++)
            {
                long lDelta = p_STrack.arrMidiEvent[stEvent].getDelta();
                if (lDelta > 0)
                {
                    p_STrack.arrMidiEvent[stEvent].setDelta(lDelta - p_nEraseTicks);
                    return p_STrack.arrMidiEvent[stEvent].getDelta();
                }

                if (p_STrack.arrMidiEvent[stEvent].getClass().equals(Tempo.class))
                    m_nMSQN = ((Tempo) p_STrack.arrMidiEvent[stEvent]).getMpqn();

                // Events whose getPureData returns null are not queued but still advance the
                // cursor.
                byte[] bData = p_STrack.arrMidiEvent[stEvent].getPureData();
                if (bData != null)
                    m_playData.add(new MidiEventForPlay((long) p_dCumulatedTime, bData));

                p_STrack.nCurrentEvent++;
            }
        }

        return -1;
    }

    /**
     * Start Midi thread
     */
    public void start()
    {
        m_lCurrentTime = 0;
        // Set before the thread exists so isPlaying is true at once and the loop in process runs.
        m_bPlaying = true;

        // always run on thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                process();
            }
        }).start();
    }

    /**
     * Thread main
     */
    protected void process()
    {
        // The position advances by wall-clock time between passes; after a seek or pause pass the
        // reference is retaken so time spent there is not counted.
        long lPreviousTime = System.currentTimeMillis();
        m_lCurrentTime = 0;

        while (m_bPlaying) {
            // Seek operation
            if (m_bSeek) {
                this.processSeek();
                lPreviousTime = System.currentTimeMillis();
                continue;
            }

            // is paused?
            if (m_bPause) {
                this.processPause();
                lPreviousTime = System.currentTimeMillis();
                continue;
            }

            long now = System.currentTimeMillis();
            long msElapsed = now - lPreviousTime;
            lPreviousTime = now;
            // Example: if the 2 ms sleep plus work took 3 ms, m_lCurrentTime grows by 3 and each
            // event stamped at or below the new value is sent on this pass.
            m_lCurrentTime += msElapsed;

            // Send all datas before current time
            m_byteBuffer.reset();
            // Stops at the first event later than the current time; the list's time order makes
            // the rest later too.
            while (m_nCurrentPosition < m_playData.size())
            {
                MidiEventForPlay mData = m_playData.get(m_nCurrentPosition);
                if (mData.lTime > m_lCurrentTime)
                    break;

                // The catch is needed only because write(byte[]) is declared with IOException.
                try {
                    m_byteBuffer.write(mData.arrData);
                } catch (IOException e) {
                }
                m_nCurrentPosition++;
            }
            // Muted: the events are consumed and the time goes on, but nothing sounds
            if (m_byteBuffer.size() > 0 && !m_bMuted)
                m_MidiDriver.write(m_byteBuffer.toByteArray());

            // Was this the last event?
            if (m_nCurrentPosition >= m_playData.size())
                m_bPlaying = false;

            try {
                // The short sleep keeps the loop from spinning while holding the timing error of
                // sent events to a few milliseconds.
                Thread.sleep(2);
            } catch (Exception e) {
            }
        }

        // Reached after the last event or after stop; sendReset silences notes and resets the
        // channels, and onCompletion is skipped when stop set m_bStopped.
        m_bPlaying = false;
        sendReset();

        // notify all done!
        if (!m_bStopped)
            m_midiSurfaceView.onCompletion();
    }

    /**
     * Process Seek
     */
    private void processSeek()
    {
        // Silence playing notes and move the current time to the seek position
        this.sendAllNoteOff();
        // Cleared before the replay, so a seekTo arriving during it sets the flag again and is
        // handled on the next pass.
        m_bSeek = false;
        m_lCurrentTime = m_nSeekPosition;
        // Replays from the start of the list, since events that set channel state can lie anywhere
        // before the target.
        m_nCurrentPosition = 0;

        // Set control to initial
        sendReset();

        // Pickup valid message and send to midiDevice
        while (m_nCurrentPosition < m_playData.size())
        {
            MidiEventForPlay Event = m_playData.get(m_nCurrentPosition);
            // Events at exactly the target time are left for process to send normally.
            if (Event.lTime >= m_lCurrentTime)
                break;

            // A negative first byte has its top bit set, so it is a status byte whose high nibble
            // is compared; e.g. 0xC3 & 0xff is 195, shifted right by 4 is 12, which is 0x0c. Other
            // kinds, note messages among them, are skipped so no earlier notes sound.
            if (Event.arrData[0] < 0)
            {
                int nType = Event.arrData[0] & 0xff;
                nType = nType >> 4;
                if (nType == 0x0b || nType == 0x0c || nType == 0x0e)
                    m_MidiDriver.queueEvent(Event.arrData);
            }

            m_nCurrentPosition++;
        }
    }

    /**
     * Runs on each pass while paused, queuing the all-notes-off block every PROCESS_RATE_MS while
     * the position stays put.
     */
    private void processPause()
    {
        // Silence all playing notes while paused
        this.sendAllNoteOff();

        try {
            Thread.sleep(PROCESS_RATE_MS);
        } catch (Exception e) {
        }
    }

    /**
     * Clear pitch, instrument, control
     */
    public void sendReset()
    {
        byte[] resetTimeSignature = {(byte)0xff, (byte)0x58, (byte)0x04, (byte)0x04, (byte)0x02, (byte)0x18, (byte)0x08};
        byte[] resetTempo = {(byte)0xff, (byte)0x51, (byte)0x03, (byte)0x07, (byte)0xa1, (byte)0x20};

        byte[] resetPitch = new byte[48];
        byte[] resetInstrument = new byte[32];
        byte[] resetControl = new byte[48];
        // For each of the 16 channels, resetPitch gets a 3-byte 0xE0|channel message,
        // resetInstrument a 2-byte 0xC0|channel message and resetControl a 3-byte 0xB0|channel
        // message, so channel n starts at n*3 or n*2.
        for (int inxChannel = 0; inxChannel < 16; inxChannel++)
        {
            resetPitch[inxChannel * 3] = (byte) (0xe0 | inxChannel);
            resetPitch[inxChannel * 3 + 1] = (byte) 0x00;
            resetPitch[inxChannel * 3 + 2] = (byte) 0x40;

            resetInstrument[inxChannel * 2] = (byte) (0xC0 | inxChannel);
            resetInstrument[inxChannel * 2 + 1] = (byte) 0x00;

            resetControl[inxChannel * 3] = (byte) (0xB0 | inxChannel);
            resetControl[inxChannel * 3 + 1] = (byte) 0x79;
            resetControl[inxChannel * 3 + 2] = (byte) 0x79;
        }

        // Send to midiDevice
        m_MidiDriver.queueEvent(resetTimeSignature);
        m_MidiDriver.queueEvent(resetTempo);
        m_MidiDriver.queueEvent(resetPitch);
        m_MidiDriver.queueEvent(resetInstrument);
        m_MidiDriver.queueEvent(resetControl);
        // Notes are silenced after the channel reset messages.
        this.sendAllNoteOff();
    }

    /**
     * Send allNotesOff to midiDevice, to stop all playing
     */
    private void sendAllNoteOff()
    {
        // One 3-byte message for each channel and note: 16 * 128 * 3 = 6144 bytes, with channel c
        // and note n starting at c*384 + n*3.
        byte[] allNoteOff = new byte[6144];
        for (int inxChannel = 0; inxChannel < 16; inxChannel++)
        {
            for (int inxNote = 0; inxNote < 128; inxNote++)
            {
                allNoteOff[inxChannel * 128 * 3 + inxNote * 3]   = (byte) (0x80 | inxChannel);
                allNoteOff[inxChannel * 128 * 3 + inxNote * 3+1] = (byte) (0xff & inxNote);
                allNoteOff[inxChannel * 128 * 3 + inxNote * 3+2] = (byte) 0x00;
            }
        }

        // Send to midiDevice
        m_MidiDriver.queueEvent(allNoteOff);
    }

    /**
     * Get total time,
     *
     * @return duration, 0 if not valid, millisecond
     */
    public int getDuration()
    {
        // Milliseconds cast to int; 0 before a file is loaded.
        return (int)m_lTotalTime;
    }

    /**
     * Get current playing time,
     *
     * @return current playing time, 0 if not valid, millisecond
     */
    public int getCurrentPosition()
    {
        return (int)m_lCurrentTime;
    }

    /**
     * Check this player is playing.
     *
     * @return playing is true and soon-to-play is true
     */
    public boolean isPlaying()
    {
        // True from start until the thread sends the last event or stop is called.
        return (m_bPlaying);
    }

    /**
     * Pause playing after allNoteOff
     */
    public void pause()
    {
        // The thread sees the flag on its next pass, where processPause silences notes and the
        // position stops advancing.
        m_bPause = true;
    }

    /**
     * Resume playing
     */
    public void unpause()
    {
        // Time spent paused is not counted, because process retakes its reference time after each
        // pause pass.
        m_bPause = false;
    }

    /**
     * Stop playing
     */
    public void stop()
    {
        // Ends the play loop after the current pass; m_bStopped suppresses the completion
        // callback.
        m_bPlaying = false;
        m_bStopped = true;
    }

    /**
     * Seek to the given position in milliseconds, handled by the playing thread
     */
    public void seekTo(int p_nPosition)
    {
        // The thread reads m_nSeekPosition only inside processSeek, which runs on its next pass.
        m_bSeek = true;
        m_nSeekPosition = p_nPosition;
    }

    public void mute()
    {
        // Only blocks the writes in process; seek, pause and reset messages are still queued.
        m_bMuted = true;
    }

    /**
     * Class for play, time, data pair
     */
    class MidiEventForPlay
    {
        /**
         * Milliseconds from the start of the song.
         */
        long    lTime;
        byte[]  arrData;

        public MidiEventForPlay(long p_lTime, byte[] p_arrData)
        {
            this.lTime = p_lTime;
            this.arrData = p_arrData;
        }
    }

    class MyMidiTrack
    {
        MidiEvent[] arrMidiEvent;
        /**
         * Index of the next event that calculateTime has not yet emitted.
         */
        int         nCurrentEvent = 0;
    }
}
