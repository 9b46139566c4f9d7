/*
 * Drives GameMID through each of its player-facing jobs in the headless phone, from the sound
 * prompt to the exit. Each test gets a fresh Phone, whose constructor has already run the MIDlet's
 * own timer up to phase 101 and cancelled it. From then on every tick comes from frames or until
 * and every key from press. State is read from GameMID's static phase and from private canvas
 * fields through Phone.get. Tests that call restart rely on the record store outliving the MIDlet,
 * so scores, race history and the start count saved by one run are read back by the next.
 */
import java.util.Arrays;
import java.util.TimerTask;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// One test a job of the game (../shared/jobs.md), each from the MIDlet's start.
public class JobsTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() throws Exception {
		// Phone.stop skips the destroy when the MIDlet no longer has a context with the phone.
		phone.stop();
	}

	@Test
	public void startShowsLoadingThenSoundPromptIntroAndMenu() throws Exception {
		// No tick or key is needed first: the constructor only returns once phase 101 is reached.
		assertEquals("the MIDlet's timer paints the loading bar full", 101, GameMID.phase);
		// STAR answers Yes to the sound prompt, and phase 1 follows within the key press itself;
		// FIRE then leaves the intro, which takes ticks before phase 2.
		phone.press(Phone.STAR);
		assertEquals(1, GameMID.phase);
		phone.press(Phone.FIRE);
		phone.until(() -> GameMID.phase == 2);
		assertSame(phone.midlet.mainCanvas, phone.current());
		assertEquals("Start Game", phone.midlet.mainCanvas.menuItems[0]);
	}

	@Test
	public void soundPromptMenuRowAndVolume() throws Exception {
		GameMID midlet = phone.midlet;
		phone.until(() -> GameMID.phase == 101);
		// POUND answers No, so soundState is 1, the sound row reads "Sound Off" and the intro
		// player is not started.
		phone.press(Phone.POUND);
		phone.press(Phone.FIRE);
		phone.until(() -> GameMID.phase == 2);
		assertEquals(1, midlet.soundState);
		assertEquals("Sound Off", midlet.mainCanvas.menuItems[2]);
		assertNotEquals(Player.STARTED, midlet.introPlayer.getState());

		// Row 2 is the sound row: FIRE there sets soundState to 0 and starts the player, and the
		// race canvas's menu shows the new label as well.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.frames(1);
		assertEquals(0, midlet.soundState);
		assertEquals("Sound On", midlet.raceCanvas.menuItems[2]);
		assertEquals(Player.STARTED, midlet.introPlayer.getState());

		assertNotNull(midlet.volumeControl);
		assertNotNull(midlet.backupVolumeControl);
		// From here on the arrow keys write to these two controls, and the selection stays on the
		// sound row, so the FIRE below toggles sound again.
		Level level = new Level();
		Level backup = new Level();
		midlet.volumeControl = level;
		midlet.backupVolumeControl = backup;
		// LEFT, LEFT, RIGHT leaves volume step 4, which both controls receive as level 80.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT);
		assertEquals(80, level.level);
		assertEquals(80, backup.level);
		assertEquals(4, Phone.get(midlet.mainCanvas, "volume"));

		phone.press(Phone.FIRE);
		assertEquals(1, midlet.soundState);
		assertNotEquals(Player.STARTED, midlet.introPlayer.getState());
	}

	@Test
	public void instructionsAndAboutPageAndGoBack() throws Exception {
		GameScreen screen = phone.midlet.mainCanvas;
		phone.toMenu();
		// Row 1 opens the instructions at phase 21 on page 1; the tick paints it.
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.frames(1);
		assertEquals(21, GameMID.phase);
		assertEquals(1, Phone.get(screen, "pageIndex"));
		// Three DOWNs from page 1 stop at page 3: the last one is past the end and changes
		// nothing.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		phone.frames(1);
		assertEquals("20 lines make 3 pages", 3, Phone.get(screen, "pageIndex"));
		phone.press(Phone.UP);
		phone.frames(1);
		assertEquals(2, Phone.get(screen, "pageIndex"));
		// STAR returns to the menu without a tick, and the selection is still on row 1, so three
		// DOWNs reach row 4, the about page at phase 24.
		phone.press(Phone.STAR);
		assertEquals(2, GameMID.phase);

		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.frames(1);
		assertEquals(24, GameMID.phase);
		assertEquals(1, Phone.get(screen, "pageIndex"));
		phone.press(Phone.DOWN, Phone.DOWN);
		phone.frames(1);
		assertEquals(2, Phone.get(screen, "pageIndex"));
		phone.press(Phone.STAR);
		assertEquals(2, GameMID.phase);
	}

	@Test
	public void topScoresShowWhatWasSavedAfterARestart() throws Exception {
		// The balance is overwritten with 730 on the bet table before STAR asks to save it at
		// phase 13 and FIRE saves.
		phone.toMenu();
		phone.toBetTable().balance = 730;
		phone.press(Phone.STAR);
		phone.until(() -> GameMID.phase == 13);
		phone.press(Phone.FIRE);

		// A new GameMID reads the saved record; row 3 of the menu shows the top scores at phase
		// 23.
		phone.restart();
		phone.toMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.frames(1);
		assertEquals(23, GameMID.phase);
		GameScreen screen = phone.midlet.mainCanvas;
		// 730 went into the sixth slot over F's 0 and saveScores moved it to the top, so A to E
		// each drop one place and F is gone.
		assertArrayEquals(new int[] { 730, 0, 0, 0, 0, 0 }, screen.topScores);
		assertArrayEquals(new String[] { "PLAYER", "A", "B", "C", "D", "E" }, screen.topNames);
		assertEquals(730, screen.lastScore);
	}

	@Test
	public void startGameOpensTheBetTableAndTheTrialEndsAfterSevenStarts() throws Exception {
		phone.toMenu();
		HorseRaceCanvas race = phone.toBetTable();
		assertSame(race, phone.current());
		assertEquals(500, race.balance);
		for (String odds : (String[]) Phone.get(race, "oddsLabels")) {
			assertTrue(odds, odds.matches("\\d+/\\d+"));
		}
		// Reaching the bet table counts one start, so the first run leaves playCount at 1.
		assertEquals(1, phone.midlet.musicHandler.playCount);

		// Starts 2 to 7 each restart the MIDlet, which reloads the count from the record store,
		// and each still reaches the table with 500.
		for (int start = 2; start <= 7; ++start) {
			phone.restart();
			phone.toMenu();
			assertEquals(500, phone.toBetTable().balance);
		}
		phone.restart();
		phone.toMenu();
		// The eighth Start Game does not reach the table: two ticks later phase 7777 shows on the
		// main canvas, and playCount stays 7, so the refused start is not counted.
		phone.press(Phone.FIRE, Phone.FIRE);
		phone.frames(2);
		assertEquals(7777, GameMID.phase);
		assertSame(phone.midlet.mainCanvas, phone.current());
		assertEquals(7, phone.midlet.musicHandler.playCount);
	}

	@Test
	public void betPicksAHorseStakesAndShowsReturnsAndHistory() throws Exception {
		phone.toMenu();
		HorseRaceCanvas race = phone.toBetTable();
		// DOWN, DOWN, UP ends on horse 1.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, Phone.get(race, "selectedHorse"));
		// FIRE starts editing horse 1's stake; three UPs add 10 each and a DOWN takes one back,
		// moving $20 from the balance into the stake.
		phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN);
		assertEquals(480, race.balance);
		assertEquals(20, ((int[]) Phone.get(race, "stakes"))[1]);
		// FIRE ends the edit and works out the return as numerator * stake / denominator + stake,
		// in integer arithmetic.
		phone.press(Phone.FIRE);
		int[] odds = (int[]) Phone.get(race, "oddsNumerator");
		int[] per = (int[]) Phone.get(race, "oddsDenominator");
		int expected = odds[1] * 20 / per[1] + 20;
		assertEquals(expected, ((int[]) Phone.get(race, "returns"))[1]);
		assertEquals(20, Phone.get(race, "totalStake"));
		assertEquals(expected, Phone.get(race, "maxReturn"));
		race.balance = 5;
		// FIRE reopens the same horse's edit, UP is refused and FIRE closes it again.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("$5 does not cover another $10", 5, race.balance);
		assertEquals(20, ((int[]) Phone.get(race, "stakes"))[1]);

		// RIGHT and LEFT move scoreView between -1 and 0; key 48, the phone's 0 key, opens the
		// history popup, and one tick paints it, so a paint that throws fails here.
		phone.press(Phone.RIGHT);
		assertEquals(-1, Phone.get(race, "scoreView"));
		phone.press(Phone.LEFT);
		assertEquals(0, Phone.get(race, "scoreView"));
		phone.press(48);
		assertEquals(1, Phone.get(race, "infoPopup"));
		phone.frames(1);
	}

	@Test
	public void raceRanksPaysOutAndKeepsTheHistory() throws Exception {
		phone.toMenu();
		HorseRaceCanvas race = phone.toBetTable();
		// Stakes $10 on horse 0 and keeps its return to check the payout.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		int stakeReturn = ((int[]) Phone.get(race, "returns"))[0];
		// POUND starts the race; the main canvas's balance is already down by the stake.
		phone.press(Phone.POUND);
		assertEquals(490, phone.midlet.mainCanvas.balance);
		// Racing is state 0, whose phase starts at -1 before moving to 1.
		phone.until(() -> race.state == 0);
		assertEquals(-1, Phone.phase(race));
		phone.until(() -> Phone.phase(race) == 1);
		int[] pace = (int[]) Phone.get(race, "speedMode");
		// The paces are changed on the event thread so no tick reads them halfway; after one tick
		// each prevSpeedMode holds that horse's last pace.
		phone.onEventThread(() -> Arrays.fill(pace, 2));
		phone.frames(1);
		assertArrayEquals("each horse's pace is drawn once, from its last", new int[] { 2, 2, 2, 2, 2, 2 },
				(int[]) Phone.get(race, "prevSpeedMode"));
		phone.until(() -> Phone.phase(race) == 2);

		// FIRE leaves the photo finish, phase 2, for the ranking, phase 3; the order is copied so
		// the checks below keep it.
		phone.press(Phone.FIRE);
		assertEquals(3, Phone.phase(race));
		int[] ranking = ((int[]) Phone.get(race, "ranking")).clone();
		int[] lastX = (int[]) Phone.get(race, "lastX");
		for (int i = 1; i < 6; ++i) {
			assertTrue("ranked by distance", lastX[i - 1] >= lastX[i]);
		}
		// Phase 4 counts a win for the first horse and a second place for the next.
		phone.press(Phone.FIRE);
		assertEquals(4, Phone.phase(race));
		assertEquals(1, ((int[]) Phone.get(race, "wins"))[ranking[0]]);
		assertEquals(1, ((int[]) Phone.get(race, "seconds"))[ranking[1]]);

		// The next FIRE pays out only when horse 0 came first and copies the balance to the main
		// canvas; back at state 222 the history is saved with a race count of 1.
		phone.press(Phone.FIRE);
		assertEquals(490 + (ranking[0] == 0 ? stakeReturn : 0), race.balance);
		assertEquals(race.balance, phone.midlet.mainCanvas.balance);
		phone.until(() -> race.state == 222);
		String record = SaveStore.load();
		assertTrue(record, record.endsWith("$::::::lv1"));

		// After a restart the new race canvas reads that same history back.
		phone.restart();
		HorseRaceCanvas fresh = phone.midlet.raceCanvas;
		assertEquals(1, Phone.get(fresh, "raceCount"));
		assertArrayEquals((int[]) Phone.get(race, "wins"), (int[]) Phone.get(fresh, "wins"));
		assertArrayEquals((int[]) Phone.get(race, "seconds"), (int[]) Phone.get(fresh, "seconds"));
	}

	@Test
	public void saveScoreRanksTheBalanceAndContinueReturnsToTheRace() throws Exception {
		phone.toMenu();
		HorseRaceCanvas race = phone.toBetTable();
		// STAR then FIRE at phase 13 saves: 500 replaces F in the last slot, is ranked first and
		// is also kept as the last score.
		phone.press(Phone.STAR);
		phone.until(() -> GameMID.phase == 13);
		phone.press(Phone.FIRE);
		assertEquals(2, GameMID.phase);
		assertEquals("PLAYER@500/A*0~B^0(C)0!D#0%E&0$[500]", ScoreStore.load());
		assertEquals("Continue", phone.midlet.mainCanvas.menuItems[0]);

		// After a save the first row reads Continue, and FIRE with two ticks returns to the same
		// race canvas, on the bet table and not paused.
		phone.press(Phone.FIRE);
		phone.frames(2);
		assertSame(race, phone.current());
		assertEquals(222, race.state);
		assertFalse(race.paused);
	}

	@Test
	public void raceMenuPausesContinuesTogglesSoundAndLeaves() throws Exception {
		phone.toMenu();
		HorseRaceCanvas race = phone.toBetTable();
		// Stakes $10 on horse 0 and starts the race, then waits for the running phase.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.POUND);
		phone.until(() -> race.state == 0 && Phone.phase(race) == 1);
		// POUND pauses, so three ticks leave scrollX unchanged; POUND again resumes.
		phone.press(Phone.POUND);
		assertTrue(race.paused);
		int scroll = (Integer) Phone.get(race, "scrollX");
		phone.frames(3);
		assertEquals(scroll, Phone.get(race, "scrollX"));
		phone.press(Phone.POUND);
		assertFalse(race.paused);

		// STAR opens the race menu; row 2 toggles sound on both canvases, then row 0 closes the
		// menu.
		phone.press(Phone.STAR);
		assertTrue(race.menuOpen);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("Sound Off", race.menuItems[2]);
		assertEquals("Sound Off", phone.midlet.mainCanvas.menuItems[2]);
		assertEquals(1, phone.midlet.soundState);
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertFalse(race.menuOpen);

		// Row 3 leaves for the main menu, whose Continue goes back to the running race; scrollX
		// falls as the race moves on.
		phone.press(Phone.STAR, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.until(() -> GameMID.phase == 2);
		assertEquals("Continue", phone.midlet.mainCanvas.menuItems[0]);
		phone.press(Phone.FIRE);
		phone.frames(2);
		assertSame(race, phone.current());
		assertFalse(race.paused);
		scroll = (Integer) Phone.get(race, "scrollX");
		phone.frames(3);
		assertTrue("the race runs on", scroll > (Integer) Phone.get(race, "scrollX"));

		// Row 1 ends the race and shows the main canvas at phase 20.
		phone.press(Phone.STAR, Phone.DOWN, Phone.FIRE);
		phone.until(() -> GameMID.phase == 20);
		assertSame(phone.midlet.mainCanvas, phone.current());
	}

	@Test
	public void exitSavesTheStartCountAndEndsTheMidlet() throws Exception {
		GameMID midlet = phone.midlet;
		phone.toMenu();
		phone.toBetTable();
		// Thirty ticks run before the exit; the test later expects a saved tick count above 0.
		phone.frames(30);
		phone.press(Phone.STAR);
		phone.until(() -> GameMID.phase == 13);
		// FIRE saves, UP from the Continue row reaches the exit row and FIRE picks it, phase 25.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals(25, GameMID.phase);
		((TimerTask) Phone.get(midlet, "tickTask")).run();
		// After the one tick run by hand, waits up to 100 times 20 ms for the MIDlet to clear
		// mainCanvas.
		for (int i = 0; i < 100 && midlet.mainCanvas != null; ++i) {
			Thread.sleep(20);
		}
		assertNull(midlet.mainCanvas);
		// A new MusicHandler reads the record back: one start, and the tick count the running game
		// held, so the exit wrote it.
		MusicHandler saved = new MusicHandler(midlet);
		assertEquals(1, saved.playCount);
		assertTrue(saved.ticks > 0);
		assertEquals(midlet.musicHandler.ticks, saved.ticks);
	}

	// Records the level the game sets, which the emulator's own VolumeControl does not keep.
	static class Level implements VolumeControl {
		int level;

		/**
		 * Returns the level it stores, as it was set.
		 */
		public int setLevel(int level) {
			return this.level = level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean mute) {
		}

		public boolean isMuted() {
			return false;
		}
	}
}
