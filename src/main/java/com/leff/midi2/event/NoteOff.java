/*
 * Note-off message (type 0x8): the first data byte is the note number, the second its velocity.
 */
package com.leff.midi2.event;

public class NoteOff extends ChannelEvent
{
	public NoteOff(long tick, long delta, int channel, int note, int value)
	{
		super(tick, delta, 0x8, channel, note, value);
	}

	public int getNoteValue()
	{
		return mValue1;
	}

	public int getVelocity()
	{
		return mValue2;
	}
}
