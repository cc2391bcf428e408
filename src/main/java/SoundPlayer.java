/*
 * Keeps one realized media player for a single clip in static arrays and plays, stops or closes
 * it; current holds the index playing, or -1. load reads the clip and must run before play, which
 * first stops and rewinds whatever was playing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {


	private static byte[][] data;
	private static ByteArrayInputStream[] streams;
	private static Player[] players;
	private static VolumeControl[] volumes;
	private static int current = -1;

	public static final void load(DataInputStream dis) throws IOException {
		// Only one clip is read, so index 0 is the only entry and it is created as MIDI.
		data = new byte[1][];
		data[0] = new byte[dis.readUnsignedShort()];
		dis.readFully(data[0]);
		
		int size = data.length;
		streams = new ByteArrayInputStream[size];
		players = new Player[size];
		volumes = new VolumeControl[size];
		int i = -1;
		while (++i < size) {
			// A MediaException leaves that entry's volume control null, which play checks before
			// starting.
			try {
			
				streams[i] = new ByteArrayInputStream(data[i]);
				players[i] = Manager.createPlayer(streams[i],
						"audio/" + (i == 0 ? "midi"
								:  "x-wav"));
				players[i].realize();
				volumes[i] = (VolumeControl) players[i]
						.getControl("VolumeControl");
			
			} catch (MediaException ex) {
			}
		}
	
	}

	public static final void play(int index, final boolean looped,
			final int vol) {
		try {
			stopAndRewind();
			// No volume control: the player failed to realize in load.
			if (volumes[index] == null) {
				return;
			}
			current = index;
			volumes[index].setLevel(vol);
			// A loop count of -1 repeats until the player is stopped.
			players[current].setLoopCount(looped ? -1 : 1);
			players[current].prefetch();
			players[current].start();
		} catch (MediaException mex) {
		}
	}

	/**
	 * stop keeps the playback position, while stopAndRewind also resets it to 0 so the next start
	 * begins at the top.
	 */
	public static final void stop() {
		if (current != -1) {
			try {
				players[current].stop();
			} catch (MediaException mex) {}
			current = -1;
		}
	}
	
	public static final void stopAndRewind() {
		if (current != -1) {
			try {
				players[current].stop();
				players[current].setMediaTime(0L);
			} catch (MediaException mex) {}
			current = -1;
		}
	}

	public static final void closeAll() {
		if (players != null) {
			int i = -1;
			int size = players.length;
			// Closing stops at the first null player.
			while (++i < size && players[i] != null) {
				players[i].close();
			}
		}
	}
}
