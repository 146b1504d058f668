/*
 * Channel pressure (type 0xD) carries a single data byte, the amount, so its second value is -1.
 */
package com.leff.midi2.event;

public class ChannelAftertouch extends ChannelEvent
{
	public ChannelAftertouch(long tick, long delta, int channel, int amount)
	{
		super(tick, delta, 0xD, channel, amount, -1);
	}

	public int getAmount()
	{
		return mValue1;
	}
}
