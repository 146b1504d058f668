package com.leff.midi2.event.meta;

import com.leff.midi2.event.MidiEvent;

/**
 * A meta event (status 0xFF): file information such as tempo, text, lyrics or the end of a track.
 * Meta events are not sent to a device.
 */
public class MetaEvent extends MidiEvent
{
	protected byte[] mData;

	public MetaEvent(long tick, long delta, byte[] data)
	{
		super(tick, delta);
		mData = data;
	}

	@Override
	public byte[] getPureData()
	{
		return null;
	}
}
