/*
 * Parses one track chunk's bytes into events in a single pass. The constructor walks mData with
 * the cursor mPos: it reads a variable-length delta, then a status byte or the running status,
 * then the event's body through readVariableLength and readBytes. Each event gets its absolute
 * tick, the running sum of deltas, and is built by createMetaEvent or createChannelEvent. An
 * ArrayIndexOutOfBoundsException from reading past the end of the data is rethrown as an
 * IOException, so a truncated chunk fails the whole track.
 */
package com.leff.midi2;

import com.leff.midi2.event.ChannelAftertouch;
import com.leff.midi2.event.ChannelEvent;
import com.leff.midi2.event.MidiEvent;
import com.leff.midi2.event.NoteAftertouch;
import com.leff.midi2.event.NoteOff;
import com.leff.midi2.event.NoteOn;
import com.leff.midi2.event.SystemExclusiveEvent;
import com.leff.midi2.event.meta.Lyrics;
import com.leff.midi2.event.meta.MetaEvent;
import com.leff.midi2.event.meta.Tempo;
import com.leff.midi2.event.meta.Text;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The events of one track chunk in the order they are stored, which is tick order. The End of
 * Track meta event, when the file has one, stays the last event.
 */
public class MidiTrack
{
	private ArrayList<MidiEvent> mEvents = new ArrayList<MidiEvent>();

	/**
	 * mData and mPos are shared with the helper readers, and each helper moves mPos past the bytes
	 * it consumed.
	 */
	private byte[] mData;
	private int mPos;

	public MidiTrack(byte[] data) throws IOException
	{
		mData = data;
		mPos = 0;
		long tick = 0;
		int runningStatus = 0;

		try
		{
			while(mPos < mData.length)
			{
				long delta = readVariableLength();
				tick += delta;

				// A byte of 0x80 or more is a new status and is consumed; a lower byte is the
				// first data byte of a running-status event, so mPos stays on it.
				int status = mData[mPos] & 0xFF;
				if(status >= 0x80)
				{
					mPos++;
				}
				else if(runningStatus != 0)
				{
					status = runningStatus;		// running status: the data byte stays for the event
				}
				else
				{
					throw new IOException("MIDI data byte without a status byte");
				}

				MidiEvent event;
				if(status == 0xFF)
				{
					// Meta and system exclusive events cancel running status, so a data byte that
					// follows one of them without a new status byte throws.
					runningStatus = 0;
					int type = mData[mPos++] & 0xFF;
					event = createMetaEvent(tick, delta, type, readBytes((int) readVariableLength()));
				}
				else if(status == 0xF0 || status == 0xF7)
				{
					runningStatus = 0;
					event = new SystemExclusiveEvent(tick, delta, status, readBytes((int) readVariableLength()));
				}
				else
				{
					runningStatus = status;
					// The type is the high nibble and the channel the low one: 0x93 gives type 0x9
					// on channel 3.
					int type = status >> 4;
					int channel = status & 0x0F;
					int value1 = mData[mPos++] & 0x7F;
					// Program change and channel aftertouch carry a single data byte
					int value2 = (type == 0xC || type == 0xD) ? -1 : mData[mPos++] & 0x7F;
					event = createChannelEvent(tick, delta, type, channel, value1, value2);
				}
				mEvents.add(event);
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("Truncated MIDI track");
		}
	}

	private static MidiEvent createMetaEvent(long tick, long delta, int type, byte[] data)
	{
		switch(type)
		{
			case 0x01:
				return new Text(tick, delta, data);
			case 0x05:
				return new Lyrics(tick, delta, data);
			case 0x51:
				return new Tempo(tick, delta, data);
			default:
				return new MetaEvent(tick, delta, data);
		}
	}

	private static MidiEvent createChannelEvent(long tick, long delta, int type, int channel, int value1, int value2)
	{
		switch(type)
		{
			case 0x8:
				return new NoteOff(tick, delta, channel, value1, value2);
			case 0x9:
				return new NoteOn(tick, delta, channel, value1, value2);
			case 0xA:
				return new NoteAftertouch(tick, delta, channel, value1, value2);
			case 0xD:
				return new ChannelAftertouch(tick, delta, channel, value1);
			default:
				// controller, program change and pitch bend
				return new ChannelEvent(tick, delta, type, channel, value1, value2);
		}
	}

	private long readVariableLength()
	{
		long value = 0;
		int b;
		do
		{
			b = mData[mPos++] & 0xFF;
			// The value grows by seven bits per byte, most significant first, for as long as the
			// top bit is set: 0x81 0x40 gives (1 << 7) | 0x40 = 192.
			value = (value << 7) | (b & 0x7F);
		}
		while((b & 0x80) != 0);
		return value;
	}

	private byte[] readBytes(int length)
	{
		byte[] bytes = new byte[length];
		System.arraycopy(mData, mPos, bytes, 0, length);
		mPos += length;
		return bytes;
	}

	public ArrayList<MidiEvent> getEvents()
	{
		return mEvents;
	}

	public int getSize()
	{
		return mEvents.size();
	}
}
