package com.leff.midi2.event;

/**
 * A channel voice message: type (high nibble of the status byte), channel and one or two data
 * bytes. Controller, program change and pitch bend messages are plain channel events.
 */
public class ChannelEvent extends MidiEvent
{
	protected int mType;
	protected int mChannel;
	protected int mValue1;
	protected int mValue2;		// -1 for messages with a single data byte

	public ChannelEvent(long tick, long delta, int type, int channel, int value1, int value2)
	{
		super(tick, delta);
		mType = type;
		mChannel = channel;
		mValue1 = value1;
		mValue2 = value2;
	}

	public int getChannel()
	{
		return mChannel;
	}

	@Override
	public byte[] getPureData()
	{
		byte status = (byte) ((mType << 4) | mChannel);
		if(mValue2 < 0)
		{
			return new byte[] { status, (byte) mValue1 };
		}
		return new byte[] { status, (byte) mValue1, (byte) mValue2 };
	}
}
