/*
 * Callbacks for playback start, each timed MIDI event, and stop.
 */
package com.leff.midi2.util;

import com.leff.midi2.event.MidiEvent;

public interface MidiEventListener
{
	void onStart(boolean fromBeginning);
	void onEvent(MidiEvent event, long ms);
	void onStop(boolean finished);
}
