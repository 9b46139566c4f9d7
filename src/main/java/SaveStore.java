import javax.microedition.rms.RecordStore;

/**
 * Keeps the horses' race history, HorseRaceCanvas's record, in the phone's record store. Its
 * load and write by store name are the record-store code that ScoreStore, PilotStore and
 * MusicHandler share: each keeps one text record under its own name.
 */
final class SaveStore {
	// All zeros in the layout HorseRaceCanvas.loadRecord reads.
	private static final String START = "0@0/0*0~0^0(0)0!0#0%0&0$::::::lv0";

	static String load() {
		return load("race", START);
	}

	static void write(String text) {
		write("race", text);
	}

	// The text saved in the named store, or start while nothing is saved there.
	static String load(String name, String start) {
		String text = start;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				text = new String(store.getRecord(1));
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	static void write(String name, String text) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = text.getBytes();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
