/**
 * The player's saved records: the pilots record and the top scores record, which saveScores
 * builds from the main canvas's six top-score slots.
 */
final class GameData {
	private GameMID game;
	String pilotFile;
	String topFile;
	// Nothing asks the player for a name, so every saved score carries this one.
	String playerName = "PLAYER";

	GameData(GameMID game) {
		this.game = game;
		this.pilotFile = PilotStore.load();
	}

	// Writes the pilots record back to its store.
	void save() {
		PilotStore.write(this.pilotFile);
	}

	/**
	 * Ranks the six top-score slots best first, each name moving with its score and equal scores
	 * keeping their order, then saves them with lastScore in the layout loadTopScores reads.
	 */
	void saveScores() {
		String[] names = this.game.mainCanvas.topNames;
		int[] scores = this.game.mainCanvas.topScores;
		for (int i = 1; i < scores.length; ++i) {
			int score = scores[i];
			String name = names[i];
			int j = i;
			for (; j > 0 && scores[j - 1] < score; --j) {
				scores[j] = scores[j - 1];
				names[j] = names[j - 1];
			}
			scores[j] = score;
			names[j] = name;
		}
		this.topFile = names[0] + "@" + scores[0] + "/" + names[1] + "*" + scores[1] + "~" + names[2] + "^" + scores[2]
				+ "(" + names[3] + ")" + scores[3] + "!" + names[4] + "#" + scores[4] + "%" + names[5] + "&" + scores[5]
				+ "$[" + this.game.mainCanvas.lastScore + "]";
		ScoreStore.write(this.topFile);
	}
}
