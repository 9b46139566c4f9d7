// Keeps the pilots, GameScreen.loadPilots's record, in the phone's record store.
final class PilotStore {
	// GameScreen's starting names A-F with zeros.
	private static final String START = "A@0/B*0~C^0(D)0!E#0%F&0";

	static String load() {
		return SaveStore.load("pilots", START);
	}

	static void write(String text) {
		SaveStore.write("pilots", text);
	}
}
