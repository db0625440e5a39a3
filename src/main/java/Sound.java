import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** A sound of the game, played through the platform's media player. A sound that can't be played
 * on the device stays quiet. */
public final class Sound {

	/** The sounds created since the player was initialized. */
	private static final Vector sounds = new Vector();

	/** The media player of this sound, or null if it can't play. */
	private Player player;

	/** Initializes the sound player, forgetting the sounds of an earlier start. */
	public static final void init() {

		stopAll();
		sounds.removeAllElements();

	}

	/** Stops every sound. */
	public static final void stopAll() {

		for (int soundIndex = 0; soundIndex < sounds.size(); soundIndex++) {
			Player player = ((Sound) sounds.elementAt(soundIndex)).player;
			try {
				if (player != null)
					player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	/** Loads a sound, /res/name.wav.
	 * @param name the name of the sound
	 */
	public Sound(String name) {

		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
				new StringBuffer("/res/").append(name).append(".wav").toString()), "audio/x-wav");
			player.prefetch();
		} catch (Exception e) {
			player = null;
		}
		sounds.addElement(this);

	}

	/** Plays this sound from its start.
	 * @param times the number of times to play it, or -1 to loop it until stopped
	 */
	public final void play(int times) {

		try {
			if (player != null) {
				player.stop();
				player.setMediaTime(0);
				player.setLoopCount(times);
				player.start();
			}
		} catch (Exception e) {
			player = null;
		}

	}

	/** Returns true while this sound plays. */
	public final boolean isPlaying() {

		return player != null && player.getState() == Player.STARTED;

	}

}
