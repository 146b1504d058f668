/*
 * Polyphonic key pressure (type 0xA): the first data byte is the note, the second the amount.
 */
package com.leff.midi2.event;

public class NoteAftertouch extends ChannelEvent
{
	public NoteAftertouch(long tick, long delta, int channel, int note, int value)
	{
		super(tick, delta, 0xA, channel, note, value);
	}

	public int getNoteValue()
	{
		return mValue1;
	}

	public int getAmount()
	{
		return mValue2;
	}
}
