package com.leff.midi2.event;

/**
 * A system exclusive message (status 0xF0) or an escaped sequence (status 0xF7, whose bytes are
 * sent as they are).
 */
public class SystemExclusiveEvent extends MidiEvent
{
	private int mStatus;
	private byte[] mData;

	public SystemExclusiveEvent(long tick, long delta, int status, byte[] data)
	{
		super(tick, delta);
		mStatus = status;
		mData = data;
	}

	@Override
	public byte[] getPureData()
	{
		if(mStatus == 0xF7)
		{
			return mData.clone();
		}
		byte[] message = new byte[mData.length + 1];
		message[0] = (byte) 0xF0;
		System.arraycopy(mData, 0, message, 1, mData.length);
		return message;
	}
}
