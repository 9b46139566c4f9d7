// Keeps the top scores, GameScreen.loadTopScores's record, in the phone's record store.
final class ScoreStore {
	// GameScreen's starting names A-F with zeros, and a last score of 0.
	private static final String START = "A@0/B*0~C^0(D)0!E#0%F&0$[0]";

	static String load() {
		return SaveStore.load("scores", START);
	}

	static void write(String text) {
		SaveStore.write("scores", text);
	}
}
