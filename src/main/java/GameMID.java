/*
 * Hosts the MIDlet lifecycle. The constructor builds the shared game objects (game data, two
 * full-screen canvases, controller, tick task and music handler), loads three bitmap fonts and
 * prepares two MIDI players from the same intro resource. startApp loads the saved pilot, score
 * and record data into the canvases, starts the music, schedules the tick task and shows the main
 * canvas. pauseApp ends the app through destroyApp rather than suspending it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// MIDlet sub class that implements required application back end
public class GameMID extends MIDlet {
  private TickTask tickTask;
  private Timer gameTimer;

  Font defaultFont;

  // misc objects
  GameData gameData;
  GameScreen mainCanvas;
  HorseRaceCanvas raceCanvas;
  Display display;
  CanvasController controller;

  public Player introPlayer;
  private Player backupPlayer;
  private InputStream introStream;
  private InputStream backupStream;
  VolumeControl volumeControl;
  VolumeControl backupVolumeControl;

  MusicHandler musicHandler;

  String raceRecord;
  public int screenWidth;
  public int screenHeight;
  String blankText;

  public static int phase;

  byte soundState;

  BitmapFont fontRed;
  BitmapFont fontDefault;
  BitmapFont fontBlue;

  // the constructor method creates objects used by the application

  public GameMID() {
    // Runs before the game data and canvases are created, each of which receives this same MIDlet.
    CanvasHelper.init(this);
    defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    this.soundState = 0;
    this.blankText = "::::::";
    // Fixed default size of 128x160; nothing here reads the real canvas size.
    this.screenWidth = 128;
    this.screenHeight = 160;

    this.gameData = new GameData(this);
    this.display = Display.getDisplay(this);

    this.mainCanvas = new GameScreen(this);
    this.raceCanvas = new HorseRaceCanvas(this);

    this.raceCanvas.setFullScreenMode(true);
    this.mainCanvas.setFullScreenMode(true);

    this.controller = new CanvasController(this);
    // Created once here but only scheduled in startApp, at a 100 ms period.
    this.tickTask = new TickTask(this);

    musicHandler = new MusicHandler(this);

    // All three loads share one handler, so if an earlier font fails the later ones are not
    // attempted and stay null.
    try {
      this.fontRed = BitmapFont.load("/12_r_Fugu.fnt", 12);
      this.fontDefault = BitmapFont.load("/12_0_Fugu.fnt", 12);
      this.fontBlue = BitmapFont.load("/12_b_Fugu.fnt", 12);
    } catch (Exception e) {
      System.out.println("Exception while loading font images...");
    }

    try {
      introStream = getClass().getResourceAsStream("/intro.mid");
      introPlayer = Manager.createPlayer(introStream, "audio/midi");
      introPlayer.prefetch();
      introPlayer.realize();
      // The VolumeControl stays null if creating or prefetching the player fails.
      volumeControl =
          (VolumeControl) this.introPlayer.getControl("VolumeControl");
    } catch (IOException ioe) {
      System.out.println(ioe);
    } catch (MediaException e) {
      e.printStackTrace();
    }

    try {
      // A second, separate stream of the same resource, so this player does not share a stream
      // with the intro player; its failures are handled independently.
      backupStream = getClass().getResourceAsStream("/intro.mid");
      backupPlayer = Manager.createPlayer(backupStream, "audio/midi");
      backupPlayer.prefetch();
      backupPlayer.realize();
      backupVolumeControl =
          (VolumeControl) this.backupPlayer.getControl("VolumeControl");
    } catch (IOException ioe) {
      System.out.println(ioe);
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  // The startApp method is called by the application manager
  // when the application is started.

  protected void startApp() {
    try {
      // phase is static, so it is reset on every start.
      phase = 0;

      this.gameData.pilotFile = PilotStore.load();
      this.gameData.topFile = ScoreStore.load();
      this.raceRecord = SaveStore.load();

      this.mainCanvas.loadPilots(this.gameData.pilotFile);
      this.mainCanvas.loadTopScores(this.gameData.topFile);
      this.raceCanvas.loadRecord(this.raceRecord);

      musicHandler.track = MusicHandler.load();

      musicHandler.play(musicHandler.track);

      // This fresh GameData replaces the instance that holds pilotFile and topFile; the canvases
      // already received those values above.
      gameData = new GameData(this);

      gameTimer = new Timer();
      // The tick task first runs immediately, then every 100 ms on the timer's thread.
      gameTimer.schedule(tickTask, 0, 100);

      // display the screen with the starting info
      display.setCurrent(mainCanvas);

    } catch (Exception e) {
      // An exception from any step skips the rest, so the timer may not start and the main canvas
      // may not be shown.
      e.printStackTrace();
    }
  }

  // Pausing ends the MIDlet
  protected void pauseApp() {
    // Destroys and then notifies, so a pause ends the app instead of suspending it.
    destroyApp(true);
    notifyDestroyed();
  }

  // The destroyApp method stops the timer, closes the players and their streams and drops the
  // references to the canvases
  protected void destroyApp(boolean unconditional) {
    // The null check covers a destroy that happens before startApp created the timer.
    if (gameTimer != null) {
      gameTimer.cancel();
    }
    if (introPlayer != null) {
      introPlayer.close();
    }
    if (backupPlayer != null) {
      backupPlayer.close();
    }
    try {
      // Both streams share one try, so if the first close throws, the second stream is left open.
      introStream.close();
      backupStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (mainCanvas != null) {
      mainCanvas = null;
    }
    if (raceCanvas != null) {
      raceCanvas = null;
    }
  }
}
