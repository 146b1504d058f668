/*
 * Plays a MIDI file through a MidiDriver. loadMidiFile builds a MidiFile and a MidiProcessor and
 * registers this object for every MidiEvent; start runs the processor, and each onEvent writes the
 * event's raw bytes to the driver unless playback is muted. When the processor stops, onStop tells
 * the owning MIDISurfaceView to stop the music. loadMidiFile must succeed before start, pause or
 * getCurrentPosition, which use the processor without a null check, and stop drops the processor
 * and file and queues reset messages. mute stops and releases the driver, restore starts a fresh
 * one, and the volatile fields let the event callback see these changes.
 */
package com.obvirix.funanimidiplayer;

import android.util.Log;

import com.leff.midi2.MidiFile;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.util.MidiEventListener;
import com.leff.midi2.util.MidiProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.billthefarmer.mididriver.MidiDriver;

public class MidiPlayer implements MidiEventListener {
	 
	MIDISurfaceView m_midiSurfaceView = null;
	volatile MidiDriver m_MidiDriver = null;   
	MidiFile m_MidiFile = null;
	MidiProcessor m_MidiProcessor = null;
        
	/**
	 * The last event time in milliseconds passed to onEvent; start sets it back to zero.
	 */
	long m_lCurrentPosition = 0;
	volatile boolean m_bMuted = false;
    int nCount = 0;

	MidiPlayer(MIDISurfaceView p_midiSurfaceView, MidiDriver p_MidiDriver) {
		m_midiSurfaceView = p_midiSurfaceView;
		m_MidiDriver = p_MidiDriver;
    }
    
	/**
	 * On IOException the error is logged, the fields keep their previous values and false is
	 * returned.
	 */
	public boolean loadMidiFile(File p_FileToPlay) {
		try {
			m_MidiFile = new MidiFile(p_FileToPlay);
			m_MidiProcessor = new MidiProcessor(m_MidiFile);
			// Registering for MidiEvent.class covers every event type, so each event reaches
			// onEvent.
			m_MidiProcessor.registerEventListener(this, MidiEvent.class);
		} catch (IOException e) {
			System.err.println(e);
			Log.d("Error", e.toString());
			return false;
		}
		return true;
	}

    public void start() {   	
    	m_MidiProcessor.start();
    	m_lCurrentPosition = 0;
    }

    public void sendReset() {
        // A muted player has no driver to reset
        if(m_MidiDriver == null) return;
        byte[] resetTimeSignature = {(byte)0xFF, (byte)0x58, (byte)0x04, (byte)0x04, (byte)0x02, (byte)0x18, (byte)0x08};
        byte[] resetTempo = {(byte)0xFF, (byte)0x51, (byte)0x03, (byte)0x07, (byte)0xA1, (byte)0x20};

        // Each entry is a status byte with the channel in its low four bits, followed by data
        // bytes: two per channel for pitch and control, one for the instrument. Channel 5 gives
        // status 0xE5 at index 15 of resetPitch.
        byte[] resetPitch = new byte[16 * 3];
        byte[] resetInstrument = new byte[16 * 2];
        byte[] resetControl = new byte[16 * 3];
    
        for(int inxChannel=0; inxChannel<16; ++inxChannel)
        {
        	resetPitch[inxChannel * 3] = (byte) (0xe0 | inxChannel );
        	resetPitch[inxChannel * 3 + 1] = 0;
        	resetPitch[inxChannel * 3 + 2] = 64;
        	
        	resetInstrument[inxChannel * 2] = (byte) (0xc0 | inxChannel );
        	resetInstrument[inxChannel * 2 + 1] = 0;
        	
        	resetControl[inxChannel * 3] = (byte) (0xb0 | inxChannel );
        	resetControl[inxChannel * 3 + 1] = 121;
        	resetControl[inxChannel * 3 + 2] = 121;
        }

        // Each array is queued as one block: the two fixed messages first, then the per-channel
        // arrays, then the note table from sendAllNoteOff.
        m_MidiDriver.queueEvent(resetTimeSignature);
        m_MidiDriver.queueEvent(resetTempo);

        m_MidiDriver.queueEvent(resetPitch);
        m_MidiDriver.queueEvent(resetInstrument);
        m_MidiDriver.queueEvent(resetControl);
        
        sendAllNoteOff();
    }
    
    private void sendAllNoteOff()
    {
    	// 128 notes × 16 channels × 3 bytes = 6144 bytes; the entry for channel 2, note 60 starts
    	// at 2×384 + 60×3 = 948 and holds 0x82, 60, 0.
    	byte[] allNoteOff = new byte[128 * 16 * 3];
    	
    	for(int inxChannel=0; inxChannel<16; ++inxChannel)
    	{
    		for(int inxNote = 0; inxNote < 128; ++inxNote)
    		{
    			allNoteOff[inxChannel * (128 * 3) + inxNote * 3] = (byte) (0x80 | inxChannel );
    			allNoteOff[inxChannel * (128 * 3) + inxNote * 3 + 1] = (byte) (inxNote);
    			allNoteOff[inxChannel * (128 * 3) + inxNote * 3 + 2] = (byte) 0;
    		}
    	}
    	// Called only from sendReset after its null check, so a driver is present here.
    	m_MidiDriver.queueEvent(allNoteOff);
    }

    public int getDuration2() {
    	return 1;
    }
    
    public int getCurrentPosition() {
    	return (int)m_MidiProcessor.getCurrentPosition();
    }
    
    public boolean isPlaying()
    {
    	// With no loaded file, or after stop has cleared the processor, the player counts as not
    	// playing.
    	if(m_MidiProcessor == null) return false;
    	return m_MidiProcessor.isRunning();
    }

    public void pause() {
    	m_MidiProcessor.pause();
    }
    
    public void unpause()
    {
    }

    public void stop() {
    	if(m_MidiProcessor != null)
    	{
    		// The processor is stopped, rewound and dropped, so a new loadMidiFile is needed
    		// before playing again.
    		m_MidiProcessor.stop();
    		m_MidiProcessor.reset();
    		m_MidiProcessor = null;
    	}
    	if(m_MidiFile!=null) m_MidiFile = null;
    	// Reset messages are queued even when nothing was loaded.
    	sendReset();
    }

    public void seekTo(int nPosition) {
    }
    
    
    @Override
    public void onStart(boolean fromBeginning) {
    }

    @Override
    public void onEvent(MidiEvent p_Event, long p_MilliSecond) {
    	// The position is recorded even while muted, so timing keeps advancing without sound.
    	m_lCurrentPosition = p_MilliSecond;
    	// A local copy keeps the null check and the write on the same driver if mute clears the
    	// field in between.
    	MidiDriver driver = m_MidiDriver;
    	if(!m_bMuted && driver != null)
    	{
	    	byte[] bData = p_Event.getPureData();
	    	if(bData != null) driver.write(bData);
    	}
    }

    
    public void appendLog(String text)
    {  
       File logFile = new File("sdcard/log.file");
       if (!logFile.exists()){
          try{
             logFile.createNewFile();
          } 
          catch (IOException e){
             e.printStackTrace();
          }
       }
       // Each call opens the file for appending, writes one line and closes the writer; failures
       // are only printed.
       try{
          //BufferedWriter for performance, true to set append to file flag
          BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
          buf.append(text);
          buf.newLine();
          buf.close();
       }
       catch (IOException e){
          e.printStackTrace();
      }
    }
    
    @Override
    public void onStop(boolean finished) {
    	// stopMusic receives true on every stop the processor reports, whether or not the file
    	// played to its end.
    	m_midiSurfaceView.stopMusic(true);
    }

    public void mute()
    {
    	// The flag is set before the driver is stopped and cleared, so onEvent stops writing
    	// first.
    	m_bMuted = true;
    	m_MidiDriver.stop();
    	m_MidiDriver = null;
    }
    
    public void restore()
    {
    	// The new driver is started before m_bMuted is cleared, so events resume only on a running
    	// driver.
    	m_MidiDriver = new MidiDriver();
    	m_MidiDriver.start();
    	m_bMuted = false;
    }
}
