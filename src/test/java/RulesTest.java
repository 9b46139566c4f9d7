/*
 * Checks the rules behind the game's jobs one at a time, each test starting from a bet table
 * reached afresh through Phone with a balance of 500. Where a rule needs set inputs, the test
 * writes private fields by reflection before pressing keys: odds, horse positions, the race's
 * Random and the top scores. The private sortRanking is invoked directly.
 */
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, grouped by part: the bet table, the race, the top scores.
public class RulesTest {
	private Phone phone;
	private HorseRaceCanvas race;

	@Before
	public void start() throws Exception {
		phone = new Phone();
		phone.toMenu();
		race = phone.toBetTable();
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// The bet table

	@Test
	public void everyRoundsOddsHaveANumeratorOfAtLeastTwo() throws Exception {
		// Each of 300 rounds sets state 220 on the event thread and runs one tick, which the test
		// relies on to draw a fresh set of odds; the arrays are fetched again each round.
		for (int round = 0; round < 300; ++round) {
			phone.onEventThread(() -> race.state = 220);
			phone.frames(1);
			int[] numerator = (int[]) Phone.get(race, "oddsNumerator");
			int[] denominator = (int[]) Phone.get(race, "oddsDenominator");
			String[] labels = (String[]) Phone.get(race, "oddsLabels");
			for (int horse = 0; horse < 6; ++horse) {
				assertTrue(labels[horse], numerator[horse] >= 2 && denominator[horse] >= 1);
				assertEquals(numerator[horse] + "/" + denominator[horse], labels[horse]);
			}
		}
	}

	@Test
	public void returnsUseIntegerDivisionAndTotalsSpanTheHorses() throws Exception {
		int[] numerator = (int[]) Phone.get(race, "oddsNumerator");
		int[] denominator = (int[]) Phone.get(race, "oddsDenominator");
		// The odds are written into the canvas's own arrays before any stake, so the returns use
		// them.
		numerator[0] = 7;
		denominator[0] = 4;
		numerator[1] = 7;
		denominator[1] = 2;
		// $10 on horse 0, then DOWN to horse 1 and $30 there.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		int[] returns = (int[]) Phone.get(race, "returns");
		assertEquals("7 * 10 / 4 + 10", 27, returns[0]);
		assertEquals("7 * 30 / 2 + 30", 135, returns[1]);
		// totalStake adds both stakes, while maxReturn is the larger return, not the sum 27 + 135
		// = 162; the balance is 500 - 40.
		assertEquals(40, Phone.get(race, "totalStake"));
		assertEquals(135, Phone.get(race, "maxReturn"));
		assertEquals(460, race.balance);
	}

	@Test
	public void poundWithNoStakeTogglesTheMinimumBetPopupWhichBlocksTheTable() throws Exception {
		// With nothing staked, POUND opens the minimum-bet popup instead of starting the race.
		phone.press(Phone.POUND);
		assertEquals(1, Phone.get(race, "minBetPopup"));
		// While it is open, DOWN leaves the horse at 0 and STAR does not leave the table.
		phone.press(Phone.DOWN, Phone.STAR);
		assertEquals(0, Phone.get(race, "selectedHorse"));
		assertSame("Save waits for the popup to close", race, phone.current());
		phone.press(Phone.POUND);
		assertEquals(0, Phone.get(race, "minBetPopup"));
		// Opened again, the popup closes on FIRE, and that FIRE starts no edit.
		phone.press(Phone.POUND, Phone.FIRE);
		assertEquals(0, Phone.get(race, "minBetPopup"));
		assertFalse("5 only closes it", (Boolean) Phone.get(race, "editingStake"));
		assertEquals(222, race.state);
	}

	@Test
	public void poundWhileEditingAsksToAffirmAndFiveClosesThatFirst() throws Exception {
		// FIRE starts editing horse 0, UP adds 10, and POUND mid-edit asks to affirm.
		phone.press(Phone.FIRE, Phone.UP, Phone.POUND);
		assertEquals(1, Phone.get(race, "affirmPopup"));
		phone.press(Phone.UP);
		assertEquals(10, ((int[]) Phone.get(race, "stakes"))[0]);
		// FIRE closes only the popup: the edit goes on and nothing counts toward totalStake yet.
		phone.press(Phone.FIRE);
		assertEquals(0, Phone.get(race, "affirmPopup"));
		assertTrue((Boolean) Phone.get(race, "editingStake"));
		assertEquals(0, Phone.get(race, "totalStake"));
		// A second FIRE ends the edit, and POUND now starts the race at state 2220.
		phone.press(Phone.FIRE, Phone.POUND);
		assertEquals("affirmed, the race starts", 2220, race.state);
	}

	@Test
	public void historyPopupClosesWithZeroNotWithFive() throws Exception {
		// With the history popup open, FIRE starts no edit and DOWN leaves the horse at 0.
		phone.press(48, Phone.FIRE, Phone.DOWN);
		assertEquals(1, Phone.get(race, "infoPopup"));
		assertEquals(0, Phone.get(race, "selectedHorse"));
		assertFalse((Boolean) Phone.get(race, "editingStake"));
		phone.press(48);
		assertEquals(0, Phone.get(race, "infoPopup"));
	}

	@Test
	public void loweringAStakeOfZeroChangesNothing() throws Exception {
		// DOWN on a zero stake does nothing; UP then two DOWNs give the 10 back and stop at 0.
		phone.press(Phone.FIRE, Phone.DOWN);
		assertEquals(500, race.balance);
		assertEquals(0, ((int[]) Phone.get(race, "stakes"))[0]);
		phone.press(Phone.UP, Phone.DOWN, Phone.DOWN);
		assertEquals(500, race.balance);
		assertEquals(0, ((int[]) Phone.get(race, "stakes"))[0]);
	}

	// The race

	@Test
	public void rankingSortsByDistanceAndTiesKeepTheLowerHorseFirst() throws Exception {
		// Horses 1, 2 and 4 tie at 30.
		Phone.set(race, "lastX", new int[] { 10, 30, 30, 5, 30, 20 });
		Phone.set(race, "ranking", new int[] { 0, 1, 2, 3, 4, 5 });
		Method sort = HorseRaceCanvas.class.getDeclaredMethod("sortRanking");
		sort.setAccessible(true);
		// sortRanking is called until the phase turns 2, at most six times; the tied horses keep
		// index order 1, 2, 4, then come 5, 0, 3 by falling distance, with lastX sorted alongside.
		for (int pass = 0; pass < 6 && Phone.phase(race) != 2; ++pass) {
			sort.invoke(race);
		}
		assertEquals("sorted: the photo finish follows", 2, Phone.phase(race));
		assertArrayEquals(new int[] { 1, 2, 4, 5, 0, 3 }, (int[]) Phone.get(race, "ranking"));
		assertArrayEquals(new int[] { 30, 30, 30, 20, 10, 5 }, (int[]) Phone.get(race, "lastX"));
	}

	@Test
	public void raceRecordReadsBackSecondsWinsAndRaces() throws Exception {
		// Each horse takes two numbers in turn, seconds then wins, and the count after lv is the
		// races run: horse 0 has 2 and 1, horse 5 has 3 and 0.
		race.loadRecord("2@1/0*2~1^0(0)0!0#1%3&0$::::::lv3");
		assertArrayEquals(new int[] { 2, 0, 1, 0, 0, 3 }, (int[]) Phone.get(race, "seconds"));
		assertArrayEquals(new int[] { 1, 2, 0, 0, 1, 0 }, (int[]) Phone.get(race, "wins"));
		assertEquals(3, Phone.get(race, "raceCount"));
	}

	@Test
	public void aBalanceOfTenOrLessEndsTheGameAndTheNextStartsAt500() throws Exception {
		// A $10 stake on horse 0 leaves a balance of 0, so a loss ends the game.
		race.balance = 10;
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		// The odds were drawn before the seed; set here, the seeded race runs the same every time.
		Phone.set(race, "oddsNumerator", new int[] { 2, 19, 19, 19, 19, 19 });
		Phone.set(race, "oddsDenominator", new int[] { 1, 1, 1, 1, 1, 1 });
		Phone.set(race, "random", new Random(1));
		phone.press(Phone.POUND);
		phone.until(() -> race.state == 0 && Phone.phase(race) == 2);
		// Two FIREs pass the photo finish and the ranking; the third pays nothing and ends the
		// game at phase 20, whose Start Game begins again at 500.
		phone.press(Phone.FIRE, Phone.FIRE);
		assertNotEquals("the staked horse lost", 0, ((int[]) Phone.get(race, "ranking"))[0]);
		phone.press(Phone.FIRE);
		assertEquals(0, race.balance);
		phone.until(() -> GameMID.phase == 20);
		assertSame(phone.midlet.mainCanvas, phone.current());
		assertEquals("Start Game", phone.midlet.mainCanvas.menuItems[0]);
		phone.press(Phone.FIRE);
		phone.until(() -> race.state == 222);
		assertEquals(500, race.balance);
	}

	// The top scores

	@Test
	public void savedScoresRankBestFirstAndReadBackTheSame() throws Exception {
		GameScreen screen = phone.midlet.mainCanvas;
		// arraycopy writes into the main canvas's own array, which saveScores sorts in place.
		System.arraycopy(new int[] { 900, 700, 500, 300, 100, 0 }, 0, screen.topScores, 0, 6);
		// 50 replaces the sixth slot's 0 and stays last; then 600 replaces 50 in that slot and
		// moves up past 500, taking PLAYER with it to third place.
		saveScore(50);
		assertArrayEquals("below all five it stays out", new int[] { 900, 700, 500, 300, 100, 50 }, screen.topScores);
		saveScore(600);
		assertArrayEquals(new int[] { 900, 700, 600, 500, 300, 100 }, screen.topScores);
		assertArrayEquals(new String[] { "A", "B", "PLAYER", "C", "D", "E" }, screen.topNames);

		// A new GameScreen reading the saved record gets the same slots, and lastScore from the
		// latest save.
		GameScreen fresh = new GameScreen(phone.midlet);
		fresh.loadTopScores(ScoreStore.load());
		assertArrayEquals(screen.topScores, fresh.topScores);
		assertArrayEquals(screen.topNames, fresh.topNames);
		assertEquals(600, fresh.lastScore);
	}

	/**
	 * STAR at the bet table opens the save at phase 13, FIRE saves and FIRE again picks Continue;
	 * two ticks bring back the race canvas.
	 */
	private void saveScore(int balance) throws Exception {
		race.balance = balance;
		phone.press(Phone.STAR);
		phone.until(() -> GameMID.phase == 13);
		phone.press(Phone.FIRE, Phone.FIRE);
		phone.frames(2);
		assertSame(race, phone.current());
	}
}
