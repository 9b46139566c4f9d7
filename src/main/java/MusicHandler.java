/**
 * The tune and the play record, kept in the phone's record store as
 * "track,ticks,licenseState,playCount": ticks counts race time, playCount the started games and
 * licenseState the licence as it was saved (0 while unlicensed, when seven starts are allowed).
 */
final class MusicHandler {
	private static final String START = "0,0,0,0";
	private GameMID game;
	int track;
	int ticks;
	int licenseState;
	int playCount;

	MusicHandler(GameMID game) {
		this.game = game;
		String text = SaveStore.load("music", START);
		this.ticks = field(text, 1);
		this.licenseState = field(text, 2);
		this.playCount = field(text, 3);
	}

	// The saved track: 0, the intro tune, while none is saved.
	static int load() {
		return field(SaveStore.load("music", START), 0);
	}

	private static int field(String text, int index) {
		int start = 0;
		for (int i = 0; i < index; ++i) {
			start = text.indexOf(',', start) + 1;
		}
		int end = text.indexOf(',', start);
		return Integer.parseInt(text.substring(start, end < 0 ? text.length() : end));
	}

	void save() {
		SaveStore.write("music", this.track + "," + this.ticks + "," + this.licenseState + "," + this.playCount);
	}

	/**
	 * Readies the tune to repeat. It starts nothing: the sound prompt comes first, then the screens
	 * start and stop introPlayer by the sound setting. The intro is the only tune.
	 */
	void play(int track) {
		try {
			this.game.introPlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}
}
