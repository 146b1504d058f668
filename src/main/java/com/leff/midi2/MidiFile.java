package com.leff.midi2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A Standard MIDI File: the header chunk (format, track count, ticks per quarter note) and its
 * tracks. Chunks other than MTrk after the header are skipped.
 */
public class MidiFile
{
	private int mResolution;
	private ArrayList<MidiTrack> mTracks = new ArrayList<MidiTrack>();

	public MidiFile(File fileIn) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(fileIn));
		try
		{
			if(in.readInt() != 0x4D546864)	// "MThd"
			{
				throw new IOException("Not a MIDI file: " + fileIn.getName());
			}
			int headerLength = in.readInt();
			in.readUnsignedShort();		// format: tracks are read the same way in each
			int trackCount = in.readUnsignedShort();
			mResolution = in.readUnsignedShort();
			in.skipBytes(headerLength - 6);

			while(mTracks.size() < trackCount)
			{
				int chunkId = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if(chunkId == 0x4D54726B)	// "MTrk"
				{
					mTracks.add(new MidiTrack(data));
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	public int getResolution()
	{
		return mResolution;
	}

	public ArrayList<MidiTrack> getTracks()
	{
		return mTracks;
	}
}
