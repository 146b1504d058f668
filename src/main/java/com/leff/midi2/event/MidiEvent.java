package com.leff.midi2.event;

/**
 * One event of a track: its absolute tick, its delta (ticks since the previous event of the
 * track) and the MIDI message bytes a synthesizer takes.
 */
public abstract class MidiEvent
{
	protected long mTick;
	protected long mDelta;

	protected MidiEvent(long tick, long delta)
	{
		mTick = tick;
		mDelta = delta;
	}

	public long getTick()
	{
		return mTick;
	}

	public long getDelta()
	{
		return mDelta;
	}

	public void setDelta(long delta)
	{
		mDelta = delta;
	}

	/**
	 * The message as sent to a device, or null for events that are not sent (meta events).
	 */
	public abstract byte[] getPureData();
}
