/*
 * Checks the MIDI stack end to end against one hand-built song. The tests cover MidiFile parsing,
 * note blocks and times from NoteProcessor, event times and seeking in MidiPlayerV2, listener
 * dispatch in MidiProcessor and the choice of next or previous file in GetFile. ruleSong writes a
 * two-track file with a tempo change, so the millisecond expectations follow from 96 ticks per
 * quarter note at 500000 and then 250000 microseconds per quarter note. Tests based on time use
 * real sleeps and waits, so their bounds allow a few milliseconds of slack.
 */
package com.obvirix.funanimidiplayer;

import static com.obvirix.funanimidiplayer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.leff.midi2.MidiFile;
import com.leff.midi2.MidiTrack;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.NoteOff;
import com.leff.midi2.event.NoteOn;
import com.leff.midi2.event.meta.Lyrics;
import com.leff.midi2.event.meta.Tempo;
import com.leff.midi2.event.meta.Text;
import com.leff.midi2.util.MidiEventListener;
import com.leff.midi2.util.MidiProcessor;

import org.billthefarmer.mididriver.MidiDriver;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the player rests on: MIDI parsing, note blocks and times, event times, seeking, dispatch, next file. */
@RunWith(RobolectricTestRunner.class)
public class MidiRulesTest {
    /**
     * Each test gets a fresh folder for the files it writes, and the folder is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tempo track: 120 bpm, a text, a system exclusive message, then 240 bpm from tick 192. Notes:
     * a program change, C4 from tick 0 to 96 (ended by a velocity 0 note-on in running status), a
     * controller, a pitch bend, E4 from tick 192 to 288, lyrics.
     */
    private File ruleSong() {
        return write(new File(folder.getRoot(), "song.mid"), midiFile(
                bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x01, 4, 'T', 'e', 'x', 't', 0, 0xF0, 3, 0x7E, 0x7F, 0xF7,
                        0x81, 0x40, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0xFF, 0x2F, 0),
                bytes(0, 0xC0, 5, 0, 0x90, 0x3C, 0x64, 0x60, 0x3C, 0, 0, 0xB0, 7, 0x64, 0x60, 0xE0, 0, 0x40,
                        0, 0x90, 0x40, 0x64, 0x60, 0x80, 0x40, 0, 0, 0xFF, 0x05, 2, 'L', 'a', 0, 0xFF, 0x2F, 0)));
    }

    @Test
    public void midiFileReadsEventsWithTicksDeltasAndMessages() throws IOException {
        MidiFile file = new MidiFile(ruleSong());
        assertEquals(96, file.getResolution());
        assertEquals(2, file.getTracks().size());

        List<MidiEvent> meta = file.getTracks().get(0).getEvents();
        // 500000 microseconds per quarter note is the tempo track's 120 bpm; 250000 is its 240
        // bpm.
        assertEquals(500000, ((Tempo) meta.get(0)).getMpqn());
        assertEquals("Text", ((Text) meta.get(1)).getText());
        assertNull(meta.get(1).getPureData());
        assertArrayEquals(bytes(0xF0, 0x7E, 0x7F, 0xF7), meta.get(2).getPureData());
        assertEquals(250000, ((Tempo) meta.get(3)).getMpqn());
        // All events before the second tempo have delta 0, so its tick equals its delta, 192.
        assertEquals(192, meta.get(3).getTick());
        assertEquals(192, meta.get(3).getDelta());

        MidiTrack notes = file.getTracks().get(1);
        // There are nine events: program change, C4 on, the running-status note-on that ends it,
        // controller, pitch bend, E4 on, E4 off, lyrics and end of track.
        assertEquals(9, notes.getSize());
        List<MidiEvent> events = notes.getEvents();
        assertArrayEquals(bytes(0xC0, 5), events.get(0).getPureData());
        NoteOn ended = (NoteOn) events.get(2);
        assertEquals(96, ended.getTick());
        assertEquals(0, ended.getVelocity());
        // A running-status event still serializes with its full status byte, 0x90.
        assertArrayEquals(bytes(0x90, 0x3C, 0), ended.getPureData());
        assertArrayEquals(bytes(0xB0, 7, 0x64), events.get(3).getPureData());
        assertArrayEquals(bytes(0xE0, 0, 0x40), events.get(4).getPureData());
        assertEquals(64, ((NoteOff) events.get(6)).getNoteValue());
        assertEquals(288, events.get(6).getTick());
        assertEquals("La", ((Lyrics) events.get(7)).getLyric());
        // The end of track meta event comes last and gives no message bytes.
        assertNull(events.get(8).getPureData());

        File empty = write(new File(folder.getRoot(), "empty.mid"), new byte[0]);
        assertEquals("", Utility.fileCopyWithExtraMidiNew(empty, new File(folder.getRoot(), "copy.mid")));
    }

    @Test
    public void noteProcessorBuildsBlocksFollowingTheTempo() throws IOException {
        NoteProcessor processor = new NoteProcessor(new MidiFile(ruleSong()));
        processor.process();
        List<NoteProcessor.NoteBlock> blocks = processor.getNoteList();
        assertEquals(2, blocks.size());
        assertEquals(60, blocks.get(0).nNote);
        assertEquals(100, blocks.get(0).nVelocity);
        // Times are in milliseconds: C4 spans 96 ticks at 120 bpm, which is 500 ms; E4 starts at
        // tick 192, which is 1000 ms, and its 96 ticks at 240 bpm last 250 ms, so it ends at 1250.
        assertEquals(0, blocks.get(0).nStartTime, 10);
        assertEquals(500, blocks.get(0).nEndTime, 10);
        assertEquals(64, blocks.get(1).nNote);
        assertEquals(1000, blocks.get(1).nStartTime, 10);
        assertEquals(1250, blocks.get(1).nEndTime, 10);
        assertEquals(1250, processor.getTotalTime(), 10);
        assertEquals(1, processor.getActiveChannel()[0]);
        assertEquals(0, processor.getActiveChannel()[1]);
        assertTrue(processor.haveFirstNoteOn());
        // Both text and lyrics events feed the lyrics list, in file order.
        assertEquals("Text", processor.getLyricsList().get(0).StrLyrics);
        assertEquals("La", processor.getLyricsList().get(1).StrLyrics);

        // A track whose last event is a note-off, with no end of track after it
        NoteProcessor open = new NoteProcessor(new MidiFile(write(new File(folder.getRoot(), "open.mid"),
                midiFile(bytes(0, 0xFF, 0x2F, 0), bytes(0, 0x90, 0x3C, 0x64, 0x60, 0x80, 0x3C, 0)))));
        open.process();
        assertEquals(1, open.getNoteList().size());
        // A note closed by a plain note-off ends at tick 96, which is 500 ms, and the total time
        // is expected to match it.
        assertEquals(500, open.getTotalTime(), 10);
    }

    @Test
    public void playerTimesEventsAndReplaysControlsOnASeek() throws Exception {
        final List<byte[]> queued = Collections.synchronizedList(new ArrayList<byte[]>());
        final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
        MidiDriver driver = new MidiDriver() {
            @Override
            public boolean queueEvent(byte[] data) {
                // Only messages shorter than four bytes are recorded from queueEvent, while every
                // write call is recorded, and a write may join several messages.
                if (data.length < 4) queued.add(data);
                return true;
            }

            @Override
            public boolean write(byte[] data) {
                written.add(data);
                return true;
            }
        };
        MidiPlayerV2 player = new MidiPlayerV2(null, driver);
        player.loadMidiFile(ruleSong());
        long[] times = new long[player.m_playData.size()];
        for (int i = 0; i < times.length; i++) times[i] = player.m_playData.get(i).lTime;
        assertEquals(8, times.length);      // meta events are not played; the system exclusive message is
        assertEquals(0, times[0]);
        // In time order the eight events are three at tick 0, two at tick 96 (500 ms), two at tick
        // 192 (1000 ms) and the E4 note-off at tick 288 (1250 ms).
        assertEquals(0, times[2]);
        assertEquals(500, times[3], 2);
        assertEquals(1000, times[5], 2);
        assertEquals(1250, times[7], 2);
        assertEquals(1250 + 500, player.getDuration(), 2);

        // 700 ms lies between the C4 release and E4. From there the player is expected to queue
        // the earlier program change and controller once, and its first write joins the pitch bend
        // and E4 note-on that fall due at 1000 ms.
        player.seekTo(700);
        player.start();
        Thread.sleep(1000);
        player.stop();
        Thread.sleep(50);
        assertArrayEquals(bytes(0xC0, 5), queued.get(0));
        assertArrayEquals(bytes(0xB0, 7, 0x64), queued.get(1));
        assertEquals(2, queued.size());
        assertArrayEquals(bytes(0xE0, 0, 0x40, 0x90, 0x40, 0x64), written.get(0));

        MidiPlayer muted = new MidiPlayer(null, driver);
        // Two bytes with no MThd header fail to load, and mute and stop must then run without
        // throwing.
        assertFalse(muted.loadMidiFile(write(new File(folder.getRoot(), "bad.mid"), bytes('n', 'o'))));
        muted.mute();
        muted.stop();
    }

    @Test
    public void processorSendsEachListenerTheEventsOfItsClassInTime() throws Exception {
        MidiProcessor processor = new MidiProcessor(new MidiFile(ruleSong()));
        final List<MidiEvent> notes = Collections.synchronizedList(new ArrayList<MidiEvent>());
        final List<Long> ticks = Collections.synchronizedList(new ArrayList<Long>());
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        processor.registerEventListener(new Listener(calls) {
            @Override
            public void onEvent(MidiEvent event, long ms) {
                notes.add(event);
            }
        }, NoteOn.class);
        processor.registerEventListener(new Listener(calls) {
            @Override
            public void onEvent(MidiEvent event, long ms) {
                ticks.add(event.getTick());
            }
        }, MidiEvent.class);
        // The range is taken from NoteOn events only: C4 is 60 and E4 is 64.
        assertEquals(60, processor.getMinNote());
        assertEquals(64, processor.getMaxNote());

        long started = System.currentTimeMillis();
        processor.start();
        waitUntil("the end", () -> calls.contains("stop true"));
        // The last event, the E4 note-off at tick 288, falls due at 1250 ms, so finishing takes at
        // least about that long.
        assertTrue(System.currentTimeMillis() - started >= 1200);
        // Three NoteOns reach the first listener, counting the velocity 0 note-on that ends C4.
        assertEquals(3, notes.size());
        for (MidiEvent note : notes) assertTrue(note instanceof NoteOn);
        // The MidiEvent.class listener gets all fourteen events of both tracks, five from the
        // tempo track and nine from the notes track, in nondecreasing tick order.
        assertEquals(14, ticks.size());
        List<Long> sorted = new ArrayList<>(ticks);
        Collections.sort(sorted);
        assertEquals(sorted, ticks);
        // mMsElapsed is 0 at the first start, so onStart reports a start from the beginning.
        assertEquals("start true", calls.get(0));
    }

    /**
     * Records onStart and onStop as strings so the tests can wait for them and check them; each
     * test supplies its own onEvent.
     */
    private abstract static class Listener implements MidiEventListener {
        private final List<String> calls;

        Listener(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onStart(boolean fromBeginning) {
            calls.add("start " + fromBeginning);
        }

        @Override
        public void onStop(boolean finished) {
            calls.add("stop " + finished);
        }
    }

    @Test
    public void getFileStepsThroughTheFolderAndShuffleReachesEveryFile() {
        String a = write(new File(folder.getRoot(), "a.mid"), song(60)).getPath();
        String b = write(new File(folder.getRoot(), "b.KAR"), song(60)).getPath();
        String c = write(new File(folder.getRoot(), "c.mid"), song(60)).getPath();
        write(new File(folder.getRoot(), "d.txt"), new byte[1]);
        GetFile getFile = new GetFile();
        Option.getInstance().setPlayShuffle(false);
        // Without shuffle, the next file is the following one in name order, matched regardless of
        // extension case and skipping d.txt; at either end the same file comes back.
        assertEquals(b, getFile.getNextFile(a));
        assertEquals(c, getFile.getNextFile(b));
        assertEquals(c, getFile.getNextFile(c));
        assertEquals(a, getFile.getPreviousFile(a));
        assertEquals(b, getFile.getPreviousFile(c));

        // With c deleted only a and b remain, so thirty shuffled tries from a are expected to
        // reach b at least once in each direction.
        new File(c).delete();
        Option.getInstance().setPlayShuffle(true);
        boolean nextReachedB = false, previousReachedB = false;
        for (int i = 0; i < 30; i++) {
            nextReachedB |= getFile.getNextFile(a).equals(b);
            previousReachedB |= getFile.getPreviousFile(a).equals(b);
        }
        // Shuffle is switched off before the asserts so that it is off even when one of them
        // fails.
        Option.getInstance().setPlayShuffle(false);
        assertTrue(nextReachedB);
        assertTrue(previousReachedB);
    }
}
