/*
 * Turns a MidiFile into timed note spans and lyric entries. process walks all tracks together in
 * simulated milliseconds, converting ticks at the current tempo. Each note start is paired with
 * its end per channel and note into a NoteBlock, Lyrics and Text events become LyricsBlocks, and
 * the channels used by note events are marked. The blocks are then sorted by start time, and
 * haveFirstNoteOn reports whether the earliest one starts before 10 ms. The getters return the
 * lists themselves, which are filled only after process runs.
 */
package com.obvirix.funanimidiplayer;

import android.util.SparseArray;

import com.leff.midi2.MidiFile;
import com.leff.midi2.MidiTrack;
import com.leff.midi2.event.ChannelAftertouch;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.NoteAftertouch;
import com.leff.midi2.event.NoteOff;
import com.leff.midi2.event.NoteOn;
import com.leff.midi2.event.meta.Lyrics;
import com.leff.midi2.event.meta.Tempo;
import com.leff.midi2.event.meta.Text;
import com.leff.midi2.util.MidiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class NoteProcessor
{
    private MidiFile m_MidiFile;
    private ArrayList<NoteBlock>    m_arrNoteBlock = new ArrayList<NoteBlock>();
    private ArrayList<LyricsBlock>  m_arrLyricsBlock = new ArrayList<LyricsBlock>();
    private boolean                 m_bHaveFirstNoteOn = false;
    /**
     * One flag per MIDI channel, set to 1 when any note-on, note-off or aftertouch event uses that
     * channel.
     */
    private int[]                   m_arrActiveChannel = new int[16];
    /**
     * Running time in ms, starting at 1, so every timestamp and getTotalTime is 1 ms later than
     * the elapsed song time.
     */
    private long                    m_lMsElapsed = 1;


    /** Constructor */
    public NoteProcessor(MidiFile p_MidiFile)
    {
        this.m_MidiFile = p_MidiFile;
    }

    public long getTotalTime() {
        return this.m_lMsElapsed;
    }

    public ArrayList<NoteBlock> getNoteList() {
        return this.m_arrNoteBlock;
    }

    public ArrayList<LyricsBlock> getLyricsList() {
        return this.m_arrLyricsBlock;
    }

    /**
     * Order matters: sorting needs the blocks found, and the first-note check reads index 0 of the
     * sorted list.
     */
    public void process() {
        m_bHaveFirstNoteOn = false;
        this.findEachNoteBlock();
        this.sortBlock();
        this.checkFirstNoteOn();
    }

    boolean haveFirstNoteOn()  { return this.m_bHaveFirstNoteOn; }

    public int[] getActiveChannel() { return this.m_arrActiveChannel; }

    /**
     * stuff all events to array
     */
    private void findEachNoteBlock()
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
        // Replaces the block list, while lyrics are appended to the list the object already holds.
        m_arrNoteBlock = new ArrayList<NoteBlock>(nInitSize);

        long lastMs = 0;
        long now = 0;
        double mTicksElapsed = 0;
        int mMPQN = 500000;
        int mPPQ = m_MidiFile.getResolution();
        // Start time and velocity of a note that is still sounding.
        class noteStartData {
            int nStartTime;
            int nStartVelocity;
            noteStartData(int p_nStartTime, int p_nStartVelocity) {
                nStartTime     = p_nStartTime;
                nStartVelocity = p_nStartVelocity;
            }
        };

        // Per channel, open notes keyed by note number; a close removes the entry, and a note that
        // is never closed produces no block.
        class noteOnData {
            SparseArray<noteStartData> mapNoteOn = new SparseArray<noteStartData>();
        };
        noteOnData[] arrNoteData = new noteOnData[16];
        for (int inxNote = 0; inxNote < 16; inxNote++)
            arrNoteData[inxNote] = new noteOnData();

        boolean finished = false;
        Arrays.fill(m_arrActiveChannel, 0);
        eventLoop:
        while (!finished)
        {
            // Time advances 1 ms at a time until at least one tick has passed at the current
            // tempo; with 500000 µs per quarter note and resolution 96 a tick lasts about 5.2 ms,
            // so a step fires once 6 ms have passed.
            long msElapsed = now - lastMs;
            double ticksElapsed = MidiUtil.msToTicks(msElapsed, mMPQN, mPPQ);

            // Wait until there is actually a tick to process
            if (ticksElapsed < 1) {
                now++;
                continue;
            }

            lastMs = now;
            m_lMsElapsed += msElapsed;
            // Fractional ticks accumulate, so events are taken when their absolute tick falls at
            // or below the running total.
            mTicksElapsed += ticksElapsed;

            for (int i = 0; i < arrTrack.size(); i++)
            {
                // Drains this track's events that are due by now, then moves on to the next track;
                // the break below leaves a track once its iterator is empty.
                while (currEvents[i] != null && currEvents[i].getTick() <= mTicksElapsed)
                {
                    if (currEvents[i].getClass().equals(NoteOn.class))
                    {
                        NoteOn noteOn = (NoteOn) currEvents[i];
                        int nChannel = noteOn.getChannel();

                        m_arrActiveChannel[nChannel] = 1;
                        // A note-on with velocity 0 closes the note as a note-off would.
                        if (noteOn.getVelocity() == 0)
                        {
                            int nNote = noteOn.getNoteValue();
                            noteStartData noteStart = arrNoteData[nChannel].mapNoteOn.get(nNote);
                            if (noteStart != null)
                            {
                                m_arrNoteBlock.add(new NoteBlock((byte) nChannel, (byte) nNote, (byte) noteStart.nStartVelocity, noteStart.nStartTime, (int) m_lMsElapsed));
                                arrNoteData[nChannel].mapNoteOn.remove(nNote);
                            }
                        }
                        else
                        {
                            // A second note-on for a note already open replaces its start, so only
                            // one block results.
                            arrNoteData[nChannel].mapNoteOn.put(noteOn.getNoteValue(), new noteStartData((int) m_lMsElapsed, noteOn.getVelocity()));
                        }
                    }
                    else if (currEvents[i].getClass().equals(NoteOff.class))
                    {
                        NoteOff noteOff = (NoteOff) currEvents[i];
                        int nChannel = noteOff.getChannel();
                        int nNote = noteOff.getNoteValue();

                        m_arrActiveChannel[nChannel] = 1;
                        noteStartData noteStart = arrNoteData[nChannel].mapNoteOn.get(nNote);
                        if (noteStart != null)
                        {
                            m_arrNoteBlock.add(new NoteBlock((byte) nChannel, (byte) nNote, (byte) noteStart.nStartVelocity, noteStart.nStartTime, (int) m_lMsElapsed));
                            arrNoteData[nChannel].mapNoteOn.remove(nNote);
                        }
                    }
                    else if (currEvents[i].getClass().equals(NoteAftertouch.class))
                    {
                        NoteAftertouch after = (NoteAftertouch) currEvents[i];
                        int nChannel = after.getChannel();
                        int nNote = after.getNoteValue();
                        int nAmount = after.getAmount();

                        m_arrActiveChannel[nChannel] = 1;
                        // A zero amount is treated as a close of that single note.
                        if (nAmount == 0)
                        {
                            noteStartData noteStart = arrNoteData[nChannel].mapNoteOn.get(nNote);
                            if (noteStart != null)
                            {
                                m_arrNoteBlock.add(new NoteBlock((byte) nChannel, (byte) nNote, (byte) noteStart.nStartVelocity, noteStart.nStartTime, (int) m_lMsElapsed));
                                arrNoteData[nChannel].mapNoteOn.remove(nNote);
                            }
                        }
                    }
                    else if (currEvents[i].getClass().equals(ChannelAftertouch.class))
                    {
                        ChannelAftertouch after = (ChannelAftertouch) currEvents[i];
                        int nChannel = after.getChannel();
                        int nAmount = after.getAmount();

                        m_arrActiveChannel[nChannel] = 1;
                        // A zero channel aftertouch closes every open note of the channel,
                        // scanning all 128 note numbers.
                        if (nAmount == 0)
                        {
                            for (int inxNote = 0; inxNote < 128; inxNote++)
                            {
                                noteStartData noteStart = arrNoteData[nChannel].mapNoteOn.get(inxNote);
                                if (noteStart != null)
                                {
                                    m_arrNoteBlock.add(new NoteBlock((byte) nChannel, (byte) inxNote, (byte) noteStart.nStartVelocity, noteStart.nStartTime, (int) m_lMsElapsed));
                                    arrNoteData[nChannel].mapNoteOn.remove(inxNote);
                                }
                            }
                        }
                    }
                    else if (currEvents[i].getClass().equals(Tempo.class))
                    {
                        // The new tempo affects the tick conversion from the next step on, for all
                        // tracks.
                        mMPQN = ((Tempo) currEvents[i]).getMpqn();
                    }
                    else if (currEvents[i].getClass().equals(Lyrics.class))
                    {
                        Lyrics lyrics = (Lyrics) currEvents[i];
                        // Text events below are stored the same way, so both kinds land in one
                        // list in the order they are met.
                        m_arrLyricsBlock.add(new LyricsBlock((int) m_lMsElapsed, lyrics.getLyric()));
                    }
                    else if (currEvents[i].getClass().equals(Text.class))
                    {
                        Text lyrics = (Text) currEvents[i];
                        m_arrLyricsBlock.add(new LyricsBlock((int) m_lMsElapsed, lyrics.getText()));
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

            // Checking end of file: a track's last event may still wait in currEvents
            for (int i = 0; i < arrTrack.size(); i++)
            {
                if (currEvents[i] != null)
                    continue eventLoop;
            }
            break;      // finished
        }
    }

    /**
     * Collections.sort is stable, so blocks with equal start times keep the order in which they
     * were closed.
     */
    private void sortBlock() {
        class sortByTime implements Comparator<NoteBlock> {
            @Override
            public int compare(NoteBlock p_block1, NoteBlock p_block2) {
                if (p_block1.nStartTime < p_block2.nStartTime)
                    return -1;
                else if (p_block1.nStartTime == p_block2.nStartTime)
                    return 0;
                else
                    return 1;
            }
        }
        Collections.sort(this.m_arrNoteBlock, new sortByTime());
    }

    private void checkFirstNoteOn()
    {
        // Example: at the default tempo with resolution 96 the first step fires at now = 6, making
        // m_lMsElapsed 7, so a note on tick 0 starts at 7 and the flag is set.
        if (m_arrNoteBlock.size() > 0 && m_arrNoteBlock.get(0).nStartTime < 10)
            this.m_bHaveFirstNoteOn = true;
    }

    public class NoteBlock
    {
        /**
         * Channel, note and velocity are stored as bytes; the MIDI ranges 0 to 15 and 0 to 127
         * fit.
         */
        byte    nChannel;
        byte    nNote;
        byte    nVelocity;
        /**
         * Start and end are the m_lMsElapsed values at the opening and closing events, cast to
         * int.
         */
        int     nStartTime;
        int     nEndTime;
        boolean bFirstTouch = false;

        NoteBlock(byte p_nChannel, byte p_nNote, byte p_nVelocity, int p_nStartTime, int p_nEndTime)
        {
            this.nChannel   = p_nChannel;
            this.nNote      = p_nNote;
            this.nVelocity  = p_nVelocity;
            this.nStartTime = p_nStartTime;
            this.nEndTime   = p_nEndTime;
        }
    }

    public class LyricsBlock
    {
        /**
         * Milliseconds on the same clock as the NoteBlock times.
         */
        int nStartTime;
        String StrLyrics;

        LyricsBlock(int p_nStartTime, String p_StrLyrics)
        {
            this.nStartTime = p_nStartTime;
            this.StrLyrics = p_StrLyrics;
        }
    }
}
