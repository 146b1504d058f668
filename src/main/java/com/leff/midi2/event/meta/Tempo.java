package com.leff.midi2.event.meta;

public class Tempo extends MetaEvent
{
	public Tempo(long tick, long delta, byte[] data)
	{
		super(tick, delta, data);
	}

	/**
	 * Microseconds per quarter note, a 24-bit big-endian number.
	 */
	public int getMpqn()
	{
		return ((mData[0] & 0xFF) << 16) | ((mData[1] & 0xFF) << 8) | (mData[2] & 0xFF);
	}
}
