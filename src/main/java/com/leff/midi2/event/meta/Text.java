/*
 * Text meta event (type 0x01), decoded with the platform's default charset.
 */
package com.leff.midi2.event.meta;

public class Text extends MetaEvent
{
	public Text(long tick, long delta, byte[] data)
	{
		super(tick, delta, data);
	}

	public String getText()
	{
		return new String(mData);
	}
}
