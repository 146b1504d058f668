/*
 * Lyrics meta event (type 0x05), decoded with the platform's default charset.
 */
package com.leff.midi2.event.meta;

public class Lyrics extends MetaEvent
{
	public Lyrics(long tick, long delta, byte[] data)
	{
		super(tick, delta, data);
	}

	public String getLyric()
	{
		return new String(mData);
	}
}
