/*
 * Wraps one prefetched MIDI or AMR player per instance and lets only one sound play at a time. A
 * static current field holds the last sound started, and play stops it first unless it is still
 * running with a higher priority. A static enabled flag gates all playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static boolean enabled = true;
	private Player player = null;
	private int priority;
	private static SoundPlayer current = null;

	public SoundPlayer() {
	}

	public SoundPlayer(String resourceName) {
		this(resourceName, 0);
	}

	public SoundPlayer(String resourceName, int priority) {
		InputStream resourceAsStream = getClass().getResourceAsStream(
				resourceName);
		try {
			String inputType = "audio/midi";
			if (resourceName.endsWith(".amr")) {
				inputType = "audio/amr";
			}
			player = Manager.createPlayer(resourceAsStream, inputType);
			player.prefetch();
		} catch (Exception exception) {
			try {
				// The stream is closed only when no player was created; once a player exists, the
				// stream is left open for it.
				if (player == null) resourceAsStream.close();
			} catch (Exception e) {
			}
		}
		this.priority = priority;
	}

	public static final void stopCurrent() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
			} catch (Exception e) {
			}
		}
	}

	public final void play() {
		if (!enabled) {
			return;
		}
		if (player == null) {
			return;
		}
		// A sound with higher priority that is still playing is not interrupted
		if (current != null
				&& current.player != null
				&& current.player.getState() == Player.STARTED
				&& current.priority > priority) {
			return;
		}
		stopCurrent();
		try {
			// Rewinding lets a sound that was played before start again from the beginning.
			player.setMediaTime(0);
			player.start();
			current = this;
		} catch (Exception exception) {
		}
	}
}
