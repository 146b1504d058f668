package com.leff.midi2.util;

public class MidiUtil
{
	/**
	 * Ticks in a span of milliseconds at a tempo (microseconds per quarter note) and a resolution
	 * (ticks per quarter note): 500 ms at 500000 and 96 give 96 ticks.
	 */
	public static double msToTicks(long ms, int mpqn, int resolution)
	{
		return ((ms * 1000.0) / mpqn) * resolution;
	}
}
