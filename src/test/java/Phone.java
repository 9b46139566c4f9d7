import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.assertTrue;

/**
 * GameMID in MicroEmulator's headless phone, loaded the way the phone loads it. Keys, the timer's
 * ticks and the paints they ask for run on the phone's event thread, each in turn.
 */
class Phone {
	static final int STAR = 42, POUND = 35, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	GameMID midlet;

	/**
	 * Starts the MIDlet and lets its own timer paint until the sound prompt shows. From then on
	 * the test runs the timer's task itself, tick by tick, as fast as the phone paints.
	 */
	Phone() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMID" });
		midlet = (GameMID) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && GameMID.phase != 101; ++i) {
			Thread.sleep(50);
		}
		((Timer) get(midlet, "gameTimer")).cancel();
	}

	// The phone ends the MIDlet and starts it again; the record store stays.
	void restart() throws Exception {
		stop();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GameMID();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		MIDletBridge.setThreadMIDletContext(null);
		((Timer) get(midlet, "gameTimer")).cancel();
	}

	void stop() throws Exception {
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
			settle();
		}
	}

	// Runs the MIDlet's own clock n more ticks, each up to the paint it asks for. On the event
	// thread a tick never falls in the middle of a paint that switches screens, so it can't repaint
	// the old one.
	void frames(int n) throws Exception {
		TimerTask tick = (TimerTask) get(midlet, "tickTask");
		for (int i = 0; i < n; ++i) {
			onEventThread(tick::run);
			settle();
		}
	}

	void until(BooleanSupplier reached) throws Exception {
		for (int i = 0; i < 3000 && !reached.getAsBoolean(); ++i) {
			frames(1);
		}
		assertTrue("not reached in phase " + GameMID.phase, reached.getAsBoolean());
	}

	// From the start through the sound prompt (Yes) and the intro to the main menu.
	void toMenu() throws Exception {
		until(() -> GameMID.phase == 101);
		press(STAR);
		press(FIRE);
		until(() -> GameMID.phase == 2);
	}

	// Start Game from the main menu, through its instructions page, to the bet table.
	HorseRaceCanvas toBetTable() throws Exception {
		press(FIRE, FIRE);
		until(() -> midlet.raceCanvas.state == 222);
		return midlet.raceCanvas;
	}

	// Waits until the phone's event thread has run all that is queued, and all that queued in turn.
	void settle() throws Exception {
		Object queue = get(Display.getDisplay(midlet), "eventDispatcher");
		Field head = EventDispatcher.class.getDeclaredField("head");
		head.setAccessible(true);
		for (int i = 0; i < 100; ++i) {
			onEventThread(() -> { });
			synchronized (queue) {
				if (head.get(queue) == null) {
					return;
				}
			}
		}
	}

	void onEventThread(Runnable step) {
		Throwable[] error = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				error[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("event thread stuck", done.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	// The race canvas's own phase: countdown, race, photo finish, ranking, result.
	static int phase(HorseRaceCanvas race) {
		try {
			return (Integer) get(race, "phase");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
