package unnamed;

import javax.microedition.midlet.MIDlet;

// ─── Main MIDlet ─────────────────────────────────────────────────────────────
// Entry point for the J2ME application.  The class extends MIDlet so the
// MIDP runtime can manage its lifecycle.
public class cMIDlet extends MIDlet {

	/** Game state object; SpriteWorld reaches back here on level progression. */
	static Controller        game;
	static cMIDlet instance;

	/** Non-zero once startApp() has started the game. */
	public static int launchCount = 0;

	// ─── MIDP lifecycle — required by MIDlet ─────────────────────────────────

	public void startApp() {
		// MIDP calls startApp again after a pause, so only the first call builds a Controller.
		// Later calls continue the running game.
		if(launchCount == 0) {
			new Controller(this).start();
			launchCount++;
		} else {
			resume();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The game is shut down before the runtime is told the MIDlet is gone.
		Controller.shutdown();
		super.notifyDestroyed();
	}

	// ─── High-level API ──────────────────────────────────────────────────────

	/** Creates instance/game. */
	public void initialize() {
		instance = this;
		game = new Controller();
	}

	/** Resume handler; continues the running game. */
	public void resume() {
		game.continueGame();
	}

	public void create() {
		initialize();
	}

	public void resumeGame() {
		resume();
	}

}
