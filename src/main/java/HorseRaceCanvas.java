/*
 * Runs a six-horse betting game on one MIDP canvas. On the bet screen the player moves money
 * between the balance and each horse in steps of 10. A scrolling race then draws each horse's
 * speed against its randomly chosen fractional odds, followed by photo-finish, ranking and result
 * screens that pay the winner and save win and second-place counts. All progress happens inside
 * paint, which draws one frame per call and advances counters as it goes; keyPressed only changes
 * flags, selections and the state and phase numbers. The state field chains the screens: 22 shows
 * a loading message and moves to 220, 220 rerolls the odds and resets the arrays before the bet
 * screen 222, a confirmed bet moves to 2220, and 2220 loads the images and enters race state 0,
 * whose phase field walks from -1 to 4. The horse-indexed arrays are shared by the drawing code
 * and the key code, and the balance is copied to and from game.mainCanvas when a round starts,
 * before a race and at payout.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every array indexed by horse has six slots, and slot i refers to the same horse in all of them;
 * only ranking and, after sorting, lastX are indexed by finishing place instead.
 */
final class HorseRaceCanvas extends Canvas {
	private GameMID game;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Money the player can still stake. Raising a stake moves 10 out of it at once, so the amount
	 * shown during a race already excludes the bets and only the winner's return is added back.
	 */
	int balance;
	private int frameCounter;
	private int tickCounter;
	int betCount;
	/**
	 * Screen selector read by paint and keyPressed: 0 race, 22 and 2220 loading frames, 220 round
	 * setup, 222 bet screen.
	 */
	int state;
	/**
	 * Countdown step 0 to 3 during phase 0; while it is below startFrames.length (3) the red
	 * lights and start frame startFrames[startStep] are drawn.
	 */
	private int startStep;
	/**
	 * Race sub-screen inside state 0: -1 just reset, 0 countdown, 1 running, 2 photo finish, 3
	 * ranking, 4 result and payout.
	 */
	private int phase;
	private int menuSelection;
	/**
	 * While set, paint draws only the PAUSED overlay and advances nothing. Only the pound key or
	 * showNotify clears it.
	 */
	boolean paused;
	/**
	 * While set, paint draws only the pop-up menu, and the up, down, fire and star keys act on
	 * menuSelection instead of the game.
	 */
	boolean menuOpen;
	Image backgroundImage;
	Image startImage;
	Image resultBackground;
	private Image menuBackground;
	private Image popupImage;
	private Image arrowLeftImage;
	private Image arrowRightImage;
	Image[][] horseFrames;
	Image panelImage;
	Image arrowUpImage;
	Image arrowDownImage;
	private Image[] chipImages;
	private Image[] lightImages;
	Image[] startFrames;
	private int stakeLimit;
	/**
	 * Race distance in pixels. It sets where the finish line sits relative to scrollX and scales
	 * horse positions onto the 70-pixel minimap.
	 */
	private int trackLength;
	private int blinkFrame;
	/**
	 * Bet-screen gate: keys on state 222 act only when this is 1, which the setup step in state
	 * 220 always leaves it at.
	 */
	private int ready;
	String[] menuItems;
	private int[] seconds;
	private int[] wins;
	private String[] horseNames;
	/**
	 * Starts as the horse names but is overwritten with "numerator/denominator" odds text in state
	 * 220 before the bet screen first shows it.
	 */
	private String[] oddsLabels;
	private String oddsText0;
	private String oddsText1;
	private String oddsText2;
	private String oddsText3;
	private String oddsText4;
	private String oddsText5;
	/**
	 * Screen x of each horse when the race ended. sortRanking swaps it together with ranking, so
	 * afterwards lastX[k] is the x of the horse in place k.
	 */
	private int[] lastX;
	/**
	 * Current animation frame per horse, advanced modulo 6 each drawn frame. State 2220 seeds it
	 * randomly so the horses do not gallop in step.
	 */
	private int[] frameIndex;
	/**
	 * On-screen x of each horse, drawn with a bottom-centre anchor. It grows by speedMode until
	 * the leader reaches mid-screen, then the camera scrolls instead.
	 */
	private int[] horseX;
	/**
	 * Bottom y of each lane before the bob offset is added.
	 */
	private int[] laneY;
	/**
	 * Vertical bob of each horse, kept within -2..2 by the update loops.
	 */
	private int[] laneOffset;
	/**
	 * Per-horse bob direction picked at random: 0 holds, 1 moves down one pixel and 2 moves up one
	 * pixel, each limited by the ±2 range of laneOffset.
	 */
	private int[] bobMove;
	/**
	 * Odds as numerator/denominator, for example 7 and 2 for 7/2. The numerator is also the
	 * modulus of every speed roll, so it must be non-zero before the race starts.
	 */
	private int[] oddsNumerator;
	private int[] oddsDenominator;
	/**
	 * Amount staked on each horse, changed only in steps of 10 while a stake is being edited.
	 */
	private int[] stakes;
	/**
	 * Payout if that horse wins: stake times odds plus the stake, refreshed when a stake edit is
	 * confirmed with the horse selected.
	 */
	private int[] returns;
	/**
	 * Horse position scaled to 0..71 for the minimap dots in the bottom panel.
	 */
	private int[] minimapX;
	/**
	 * Speed in pixels per frame, between 2 and 5, set by rollOutcomes and then re-rolled in
	 * animateRace.
	 */
	private int[] speedMode;
	private int[] roll;
	private int[] rollResult;
	private int[] prevSpeedMode;
	/**
	 * Absolute change in speedMode at the last re-roll; it becomes the per-frame backward drift
	 * once the camera scrolls.
	 */
	private int[] speedDelta;
	private int[][] teamColors;
	/**
	 * Horse index for each finishing place. It starts as 0..5 from state 220 and is ordered by
	 * sortRanking at the end of the race.
	 */
	private int[] ranking;
	private int raceTick;
	/**
	 * Camera offset, decreasing by 6 each race frame. The background, the distance markers, the
	 * finish line and the minimap all shift by it.
	 */
	private int scrollX;
	private int scrollY;
	private int startChoice;
	private int extraChoice;
	private int horse0Pick;
	private int horse1Pick;
	private int horse2Pick;
	private int horse3Pick;
	private int horse4Pick;
	/**
	 * 1 while the help banner slides up and holds; 0 once the hold has ended and it slides back
	 * down.
	 */
	private int headerState;
	/**
	 * Top y of the help banner. It starts at screenHeight, off screen, and moves in 2-pixel steps.
	 */
	private int headerY;
	private int headerTimer;
	private int leaderX;
	private int backgroundY;
	/**
	 * Per-horse scroll of the selected name inside its 35-pixel cell; every navigation key resets
	 * it to 0.
	 */
	private int[] nameOffset;
	private int selectedHorse;
	private int totalStake;
	/**
	 * Largest single entry of returns. Only one horse can win, so this is the most the bet can
	 * pay, not a sum.
	 */
	private int maxReturn;
	/**
	 * Step of phase 1: 0 racing, 1 freeze positions into lastX, 2 sort the ranking one pass per
	 * frame.
	 */
	private int raceStage;
	/**
	 * Non-zero while the minimum-bet warning is shown; affirmPopup and infoPopup work the same way
	 * for their pop-ups.
	 */
	private int minBetPopup;
	private int affirmPopup;
	private int infoPopup;
	/**
	 * Non-zero while the help banner should be drawn. resetRound sets it and the end of the
	 * slide-down clears it.
	 */
	private int headerVisible;
	private int raceCount;
	private String headerLine1;
	private String headerLine2;
	private String headerLine3;
	private String resultRecord;
	private String[] popupLines;
	private Random random;
	private boolean horseVisible;
	private boolean editingStake;
	private boolean headerSlideDone;
	private int swapX;
	private int swapCount;
	private int swapRank;
	/**
	 * Records that hideNotify, not the player, paused the race, so showNotify undoes only that
	 * pause.
	 */
	private boolean pausedByHide;
	/**
	 * Bet-screen view: 0 shows the name/odds/stake table and -1 the odds/stake/return table; keys
	 * 6 and 4 switch between them.
	 */
	private int scoreView;
	private int popupLineCount;
	/**
	 * Vertical text offset inside the scrolling pop-up window; a negative value places the first
	 * line below the window top.
	 */
	private int popupScroll;
	private int popupY;

	/**
	 * Sets up fixed tables: trackLength 2400, six lane baselines, six team colours and the ranking
	 * in horse order. The screen size is copied from the game once here.
	 */
	public HorseRaceCanvas(GameMID game) {
		CanvasHelper.setup(this);
		this.menuBackground = null;
		this.popupImage = null;
		this.trackLength = 2400;
		this.menuItems = new String[] { "Continue", "New Game", "Sound On", "Main Menu", "Exit" };
		this.seconds = new int[6];
		this.wins = new int[6];
		this.horseNames = new String[] { "Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee" };
		this.oddsLabels = new String[] { "Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee" };
		this.lastX = new int[6];
		this.frameIndex = new int[6];
		this.horseX = new int[6];
		this.laneY = new int[] { 36, 52, 68, 84, 96, 112 };
		this.laneOffset = new int[6];
		this.bobMove = new int[6];
		this.oddsNumerator = new int[6];
		this.oddsDenominator = new int[6];
		this.stakes = new int[6];
		this.returns = new int[6];
		this.minimapX = new int[6];
		this.speedMode = new int[6];
		this.roll = new int[6];
		this.rollResult = new int[6];
		this.prevSpeedMode = new int[6];
		this.speedDelta = new int[6];
		this.teamColors = new int[][] { { 154, 1, 3 }, { 211, 187, 35 }, { 39, 78, 195 }, { 102, 50, 158 },
				{ 204, 104, 29 }, { 55, 193, 46 } };
		this.ranking = new int[] { 0, 1, 2, 3, 4, 5 };
		this.backgroundY = 18;
		this.nameOffset = new int[6];
		this.headerLine1 = "Select and press ";
		this.headerLine2 = "0 to see horse ";
		this.headerLine3 = "history";
		this.random = new Random();
		this.pausedByHide = false;
		this.scoreView = 0;
		this.popupLineCount = 10;
		this.popupScroll = 0;
		this.popupY = 0;
		this.game = game;
		this.screenWidth = game.screenWidth;
		this.screenHeight = game.screenHeight;

		// The side arrows are loaded once here; releaseImages never clears them because both the
		// race and the bet tables draw them.
		try {
			this.arrowLeftImage = Image.createImage("/arl.png");
			this.arrowRightImage = Image.createImage("/arr.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the race art: two start lights, ten distance markers, six six-frame horse strips,
	 * three countdown frames, the background, the finish image and the panel. The main canvas is
	 * asked to drop its own images first. One try covers every load, so the first failure stops
	 * the rest and leaves those slots null for paint to hit.
	 */
	public final void loadImages() {
		this.game.mainCanvas.releaseImages();

		try {
			this.horseFrames = new Image[6][6];
			this.startFrames = new Image[3];
			this.lightImages = new Image[2];
			this.chipImages = new Image[10];
			this.lightImages[0] = Image.createImage("/rd.png");
			this.lightImages[1] = Image.createImage("/go.png");

			int i;
			for (i = 0; i < this.chipImages.length; ++i) {
				this.chipImages[i] = Image.createImage("/c" + (i + 1) + ".png");
			}

			// Row r, frame i loads "/horses/h" followed by r*10 + i + 1, with row 0 zero-padded:
			// row 0 frame 0 is h01, row 2 frame 3 is h24.
			for (i = 0; i < this.horseFrames[0].length; ++i) {
				this.horseFrames[0][i] = Image.createImage("/horses/h0" + (i + 1) + ".png");
				this.horseFrames[1][i] = Image.createImage("/horses/h" + (i + 11) + ".png");
				this.horseFrames[2][i] = Image.createImage("/horses/h" + (i + 21) + ".png");
				this.horseFrames[3][i] = Image.createImage("/horses/h" + (i + 31) + ".png");
				this.horseFrames[4][i] = Image.createImage("/horses/h" + (i + 41) + ".png");
				this.horseFrames[5][i] = Image.createImage("/horses/h" + (i + 51) + ".png");
			}

			for (i = 0; i < this.startFrames.length; ++i) {
				this.startFrames[i] = Image.createImage("/start" + i + ".png");
			}

			this.backgroundImage = Image.createImage("/bg.png");
			this.startImage = Image.createImage("/start.png");
			this.panelImage = Image.createImage("/panel2.png");
		} catch (Exception e) {
			System.out.println("Error in image loading" + e);
		}

	}

	/**
	 * Drops the large race and result images so they can be collected before the next screen
	 * loads. Arrows, markers, lights and the menu and pop-up backgrounds are kept. arrowUpImage
	 * and arrowDownImage are also cleared, so drawBetTable reloads them on demand.
	 */
	private void releaseImages() {
		try {
			this.backgroundImage = null;
			this.resultBackground = null;
			this.startImage = null;
			this.horseFrames = null;
			this.panelImage = null;
			this.startFrames = null;
			this.arrowUpImage = null;
			this.arrowDownImage = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("Error in image loading" + e);
		}

	}

	/**
	 * Clears the pause only when pausedByHide shows that hideNotify set it; a pause the player
	 * chose stays.
	 */
	public final void showNotify() {
		if (this.pausedByHide) {
			this.game.raceCanvas.paused = false;
			this.pausedByHide = false;
		}

	}

	/**
	 * Pauses the race canvas when hidden and records that this canvas did it. showNotify then
	 * resumes only a pause it caused, not one the player set.
	 */
	public final void hideNotify() {
		if (this.game != null) {
			if (this.game.raceCanvas != null && !this.game.raceCanvas.paused) {
				this.pausedByHide = true;
				this.game.raceCanvas.paused = true;
			}

		}
	}

	/**
	 * Draws one frame and advances the game by one step, so the frame rate is the game speed. The
	 * state switch picks the screen; several cases change state themselves, so each screen's setup
	 * runs on the frame after the one that requested it.
	 */
	public final void paint(Graphics graphics) {
		// Overlay path: nothing is cleared, so the PAUSED bar or the menu is drawn over the last
		// frame and no counter moves.
		if (this.paused || this.menuOpen) {
			int i;
			if (this.paused) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.screenHeight / 2 - 7, this.screenWidth, 14);
				this.game.fontDefault.drawString(graphics, "PAUSED", this.screenWidth / 2, this.screenHeight / 2 - 6, 17);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
				this.game.fontDefault.drawString(graphics, "Continue(#)", this.screenWidth - 2, this.screenHeight, 40);
			} else if (this.menuOpen) {
				graphics.setColor(120, 120, 120);
				// The menu box is 80 pixels wide and 14 pixels per item high (70 for five items),
				// anchored to the bottom-left; the selected item uses the blue font.
				graphics.fillRect(0, this.screenHeight - this.menuItems.length * 14, 80, this.menuItems.length * 14);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0, this.screenHeight - this.menuItems.length * 14, 80, this.menuItems.length * 14);

				for (i = 0; i < this.menuItems.length; ++i) {
					if (i != this.menuSelection) {
						this.game.fontDefault.drawString(graphics, this.menuItems[i], 5,
								this.screenHeight - this.menuItems.length * 14 + i * 14 + 2, 20);
					} else {
						this.game.fontBlue.drawString(graphics, this.menuItems[i], 5,
								this.screenHeight - this.menuItems.length * 14 + i * 14 + 2, 20);
					}
				}
			}

		} else {
			// Counts 0..1000 and wraps; every tenth value, 101 per cycle, bumps the music
			// handler's tick count.
			if (this.tickCounter < 1000) {
				++this.tickCounter;
			} else {
				this.tickCounter = 0;
			}

			if (this.tickCounter % 10 == 0) {
				this.game.musicHandler.ticks++;
			}

			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
			int i;
			int j;
			// The screen is blacked out first, so each case below paints on an empty frame.
			switch (this.state) {
			case 0:
				graphics.setColor(102, 204, 255);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

				// Three background tiles from an offset in (-width, 0], since Java's % keeps the
				// sign of the negative scroll. For a width of 128 and scrollX -70: -140 % 128 =
				// -12, so tiles land at -12, 116 and 244.
				for (i = 0; i < 3; ++i) {
					graphics.drawImage(this.backgroundImage,
							0 + (this.scrollX << 1) % this.backgroundImage.getWidth() + i * this.backgroundImage.getWidth(),
							0, 20);
				}

				switch (this.phase) {
				// A freshly reset round needs one frame to move into the countdown; key 5 does the
				// same.
				case -1:
					this.phase = 0;
					break;
				// Countdown: frameCounter rises each frame and startStep steps on every 15th
				// count, at 15, 30 and 45. On the frame after startStep reaches 3, the lights turn
				// green, the starting speeds are rolled and phase 1 starts with frameCounter 0.
				case 0:
					for (i = 0; i < this.oddsNumerator.length; ++i) {
						if (this.startStep < this.startFrames.length) {
							graphics.drawImage(this.lightImages[0], 0, this.laneY[i] - 5, 36);
						} else {
							graphics.drawImage(this.lightImages[1], 0, this.laneY[i] - 5, 36);
						}

						graphics.drawImage(this.horseFrames[i][0], this.horseX[i],
								this.laneY[i] + this.laneOffset[i], 33);
						if (this.startStep < this.startFrames.length) {
							graphics.drawImage(this.lightImages[0], 0, this.laneY[i] + 5, 36);
						} else {
							graphics.drawImage(this.lightImages[1], 0, this.laneY[i] + 5, 36);
						}
					}

					// Horses jiggle in place during the countdown: each frame picks a fresh
					// direction, and laneOffset stays within ±2.
					for (i = 0; i < this.bobMove.length; ++i) {
						this.bobMove[i] = Math.abs(this.random.nextInt() % 3);
					}

					for (i = 0; i < this.laneOffset.length; ++i) {
						switch (this.bobMove[i]) {
						case 1:
							if (this.laneOffset[i] < 2) {
								++this.laneOffset[i];
							}
							break;
						case 2:
							if (this.laneOffset[i] > -2) {
								--this.laneOffset[i];
							}
						}
					}

					if (this.frameCounter < 10000) {
						++this.frameCounter;
					} else {
						this.frameCounter = 0;
					}

					if (this.startStep < this.startFrames.length) {
						graphics.drawImage(this.startFrames[this.startStep], this.screenWidth, this.screenHeight / 2, 10);
					}

					// The test sits before the increment, so reaching 3 takes effect one frame
					// later; by then startStep equals startFrames.length and no start frame is
					// drawn.
					if (this.startStep >= 3) {
						this.rollOutcomes();
						this.phase = 1;
						this.frameCounter = 0;
					}

					if (this.frameCounter % 15 == 0 && this.startStep < 3) {
						++this.startStep;
					}

					// An arrow to the right of every horse with a stake shows the player's picks.
					for (i = 0; i < this.oddsNumerator.length; ++i) {
						if (this.stakes[i] > 0) {
							graphics.drawImage(this.arrowLeftImage, this.horseX[i] + this.horseFrames[0][0].getWidth() + 5,
									this.laneY[i] + this.laneOffset[i], 6);
						}
					}

					--this.scrollY;
					break;
				// While raceStage is 0 the horses run. The first frame on which any horse overlaps
				// the stretch starting at the finish line freezes the race, one frame records
				// lastX, and later frames sort.
				case 1:
					switch (this.raceStage) {
					case 0:
						this.animateRace(graphics);

						for (i = 0; i < this.horseX.length; ++i) {
							Image horse = this.horseFrames[0][0];
							int horseY = this.laneY[i] + this.laneOffset[i];
							// The finish x moves 6 pixels left every frame with scrollX, starting
							// trackLength + screenWidth/4 + the finish-image width to the right.
							int finishX = this.trackLength + this.scrollX + this.screenWidth / 4 + this.startImage.getWidth();
							// the running stops once a horse overlaps the area that starts at the finish line
							this.horseVisible = this.horseX[i] + horse.getWidth() >= finishX
									&& this.horseX[i] <= finishX + this.game.screenWidth
									&& this.game.screenHeight >= horseY && horseY + horse.getHeight() >= 0;
							if (this.horseVisible) {
								this.raceStage = 1;
							}
						}

						break;
					case 1:
						// Every horse is drawn once more and its x copied into lastX; raceStage
						// becomes 2 on the last horse, so this stage lasts exactly one frame.
						for (i = 0; i < this.ranking.length; ++i) {
							graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i],
									this.laneY[i] + this.laneOffset[i], 33);
							this.lastX[i] = this.horseX[i];
							if (i == this.ranking.length - 1) {
								this.raceStage = 2;
							}

							this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
						}

						break;
					case 2:
						for (i = 0; i < this.ranking.length; ++i) {
							graphics.drawImage(this.horseFrames[i][0], this.horseX[i], this.laneY[i] + this.laneOffset[i],
									33);
						}

						// One bubble pass per frame, so the photo finish waits until sortRanking
						// finds the order settled.
						this.sortRanking();
						break;
					default:
						break;
					}

					// Ten distance markers at trackLength*(i+1)/5, that is 480, 960 … 4800,
					// shifted by twice scrollX and half a screen left.
					for (i = 0; i < this.chipImages.length; ++i) {
						graphics.drawImage(this.chipImages[i], this.trackLength * (i + 1) / 5 + (this.scrollX << 1) - this.screenWidth / 2, 120, 3);
					}

					break;
				// Frozen photo-finish view; fire moves it to the ranking.
				case 2:
					this.drawPhotoFinish(graphics);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
					this.game.fontDefault.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight - 1, 33);
					break;
				// Ranking pop-up listing horse names in finishing order, one line per 11 pixels,
				// with an arrow beside each horse that carried a stake. Both images are loaded
				// lazily and stay cached.
				case 3:
					if (this.menuBackground == null) {
						try {
							this.menuBackground = Image.createImage("/menubg.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (this.popupImage == null) {
						try {
							this.popupImage = Image.createImage("/popup.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					graphics.drawImage(this.menuBackground, 0, 0, 20);
					graphics.drawImage(this.popupImage, this.game.screenWidth / 2, this.screenHeight - 12, 33);
					graphics.setFont(this.game.defaultFont);
					this.game.fontRed.drawString(graphics, "RANKING", this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 1 - 12, 17);

					for (i = 0; i < this.ranking.length; ++i) {
						this.game.fontDefault.drawString(graphics, " " + (i + 1) + ":  " + this.horseNames[this.ranking[i]],
								this.game.screenWidth / 2 - this.popupImage.getWidth() / 2,
								this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 + i * 11 - 12, 20);
						if (this.stakes[this.ranking[i]] > 0) {
							graphics.drawImage(this.arrowLeftImage, (this.screenWidth + this.popupImage.getWidth()) / 2 - 5,
									this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 + i * 11 - 12, 24);
						}
					}

					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
					this.game.fontDefault.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, 33);
					break;
				// Result pop-up for the winner, ranking[0]: number, name, the total staked and
				// that horse's return, which is the amount fire will pay.
				case 4:
					if (this.menuBackground == null) {
						try {
							this.menuBackground = Image.createImage("/menubg.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (this.popupImage == null) {
						try {
							this.popupImage = Image.createImage("/popup2.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					graphics.drawImage(this.menuBackground, 0, 0, 20);
					graphics.drawImage(this.popupImage, this.screenWidth / 2, this.screenHeight - 12, 33);
					graphics.setFont(this.game.defaultFont);
					this.game.fontRed.drawString(graphics, "RESULT", this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 1 - 12, 17);
					this.game.fontDefault.drawString(graphics, "Winner is No" + (this.ranking[0] + 1), this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 - 12, 17);
					this.game.fontDefault.drawString(graphics, "Name: " + this.horseNames[this.ranking[0]], this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 + 11 - 12, 17);
					this.game.fontDefault.drawString(graphics, "Your stake: " + this.totalStake, this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 + 22 - 12, 17);
					this.game.fontDefault.drawString(graphics, "Your Return: " + this.returns[this.ranking[0]], this.screenWidth / 2,
							this.game.screenHeight - this.popupImage.getHeight() + 14 - 2 + 33 - 12, 17);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
					this.game.fontDefault.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, 33);
				}

				// blinkFrame cycles 0..4, stepping on even frameCounter values during the
				// countdown and the race.
				if (this.phase <= 1 && this.frameCounter % 2 == 0) {
					if (this.blinkFrame < 4) {
						++this.blinkFrame;
					} else {
						this.blinkFrame = 0;
					}
				}

				// The photo-finish, ranking and result screens end here, so the panel, minimap and
				// soft-key labels are drawn only in phases -1 to 1.
				if (this.phase == 2 || this.phase == 3 || this.phase == 4) {
					return;
				}

				graphics.drawImage(this.panelImage, 0, this.screenHeight - 10, 36);
				graphics.setColor(0, 0, 0);
				i = 0;
				int panelY = this.screenHeight - this.panelImage.getHeight() / 2 - 20;

				for (j = 0; j < 7; ++j) {
					graphics.drawLine(this.screenWidth / 2 - 35, panelY + j * 18 / 6, this.screenWidth / 2 + 35,
							panelY + j * 18 / 6);
				}

				for (j = 0; j < 11; ++j) {
					graphics.drawLine(this.screenWidth / 2 - 35 + j * 70 / 10, panelY,
							this.screenWidth / 2 - 35 + j * 70 / 10, panelY + 18);
				}

				// One 3-pixel dot per horse in its team colour, shifted right by the camera travel
				// scaled to the grid. For scrollX -600, scrollX*70/2400 truncates -17.5 to -17, so
				// the dot moves 17 pixels right of the horse's minimap x.
				for (j = 0; j < this.teamColors.length; ++j) {
					graphics.setColor(this.teamColors[j][0], this.teamColors[j][1], this.teamColors[j][2]);
					graphics.fillRect(this.screenWidth / 2 - 35 - this.scrollX * 70 / this.trackLength + this.minimapX[j] - 3, panelY + j * 18 / 6, 3, 3);
				}

				if (!this.paused) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
					this.game.fontDefault.drawString(graphics, "Menu(*)", 2, this.screenHeight, 36);
					this.game.fontDefault.drawString(graphics, "Pause(#)", this.screenWidth - 2, this.screenHeight, 40);
				}
				break;
			// Loading message only; the setup work runs on the next frame in state 220, so the
			// text is on screen before the pause.
			case 22:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, 17);
				this.state = 220;
				return;
			// Bet screen. The background loads once, the active table is drawn, then any pop-up
			// and finally the sliding help banner on top.
			case 222:
				if (this.resultBackground == null) {
					try {
						this.resultBackground = Image.createImage("/sc_bg.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				graphics.drawImage(this.resultBackground, 0, 0, 20);
				if (this.scoreView == 0) {
					this.drawBetTable(graphics);
				} else if (this.scoreView == -1) {
					this.drawReturnTable(graphics);
				}

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.screenHeight - 12, this.screenWidth, 12);
				this.game.fontDefault.drawString(graphics, "Save(*)", 2, this.screenHeight, 36);
				this.game.fontDefault.drawString(graphics, "Bet(#)", this.screenWidth - 2, this.screenHeight, 40);
				// Warning box height is popupLineCount*12 + 12 = 108 pixels for 8 lines;
				// drawPopupText centres the 5 lines in it.
				if (this.minBetPopup > 0) {
					this.popupLineCount = 8;
					this.popupY = 25;
					this.popupLines = new String[] { "Insufficient bet ", "amount. Your bet ", "must be greater",
							"than the minimum ", "bet amount of 10" };
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.popupY - 2, 128, this.popupLineCount * 12 + 12 + 4);
					graphics.setColor(92, 92, 92);
					graphics.fillRect(2, this.popupY, 124, this.popupLineCount * 12 + 12);
					this.game.fontDefault.drawString(graphics, "MINIMUM BET LIMIT", this.screenWidth / 2, this.popupY - 2, 17);
					graphics.setColor(253, 253, 251);
					graphics.fillRect(2, this.popupY + 12, 124, this.popupLineCount * 12);
					this.drawPopupText(graphics, this.popupY + 12);
				}

				if (this.affirmPopup > 0) {
					this.popupLineCount = 8;
					this.popupY = 25;
					this.popupLines = new String[] { "Please affirm", "your bet first." };
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, this.popupY - 2, 128, this.popupLineCount * 12 + 12 + 4);
					graphics.setColor(92, 92, 92);
					graphics.fillRect(2, this.popupY, 124, this.popupLineCount * 12 + 12);
					this.game.fontDefault.drawString(graphics, "AFFIRM YOUR BET", this.screenWidth / 2, this.popupY - 2, 17);
					graphics.setColor(253, 253, 251);
					graphics.fillRect(2, this.popupY + 12, 124, this.popupLineCount * 12);
					this.drawPopupText(graphics, this.popupY + 12);
				}

				// Horse history pop-up for selectedHorse: a description that scrolls in a 4-line
				// window, then wins, second places and the shared race count.
				if (this.infoPopup > 0) {
					this.popupLineCount = 4;
					this.popupY = 35;
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 13, this.screenWidth, 160);
					graphics.setColor(69, 44, 13);
					graphics.fillRect(1, 15, this.screenWidth - 2, 158);
					graphics.setColor(253, 253, 251);
					graphics.fillRect(1, 30, this.screenWidth - 2, 261);
					graphics.setColor(255, 255, 255);
					graphics.setColor(255, 255, 255);
					this.game.fontDefault.drawString(graphics, this.horseNames[this.selectedHorse], this.screenWidth / 2, 16, 17);
					// Every selectedHorse value 0..5 has a description; the key handlers keep the
					// selection in that range.
					switch (this.selectedHorse) {
					case 0:
						this.popupLines = new String[] { "This 4yr old filly ", "has been a past ", "winner of the ",
								"Kings Cup sired ", "by famous Karibo.", "Showing good ", "form recently." };
						break;
					case 1:
						this.popupLines = new String[] { "Getting past its ", "prime, Galaxy ", "performs well ",
								"over longer ", "distances. ", "However, known ", "for surprises ",
								"when in form." };
						break;
					case 2:
						this.popupLines = new String[] { "A young ", "upcoming star ", "from the stables ", "of Ascot ",
								"Breeders is ", "ridden by the ", "dependable ", "Dale Werner" };
						break;
					case 3:
						this.popupLines = new String[] { "A steady ", "performer,well ", "suited to wet ",
								"track conditions ", "being ridden by ", "the highly ", "experienced ",
								"Owen Brackley." };
						break;
					case 4:
						this.popupLines = new String[] { "Winner of 3 ", "major races ", "already this ",
								"year, Safari is ", "always a hot ", "favorite but ", "prone to injury" };
						break;
					case 5:
						this.popupLines = new String[] { "This horse is ", "teamed with a ", "new jockey and ",
								"it is hard to ", "see sparks flying ", "here. Statistics ",
								"suggest that this ", "horse is going ", "out of form." };
					}

					// The window starts at y 40 and, with popupLineCount 4, is 48 pixels high;
					// every description has more than 4 lines, so it always scrolls.
					this.drawPopupText(graphics, 40);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(this.game.screenWidth / 2 - 50, 52 + this.popupLineCount * 12, 100, 37);
					graphics.setColor(92, 92, 92);
					graphics.fillRect(this.game.screenWidth / 2 - 48, 65 + this.popupLineCount * 12, 96, 12);
					graphics.setColor(255, 255, 255);
					graphics.drawLine(this.game.screenWidth / 2 - 48, 64 + this.popupLineCount * 12,
							this.game.screenWidth / 2 + 48, 64 + this.popupLineCount * 12);
					graphics.drawLine(this.game.screenWidth / 2 - 48, 75 + this.popupLineCount * 12,
							this.game.screenWidth / 2 + 48, 75 + this.popupLineCount * 12);
					this.game.fontDefault.drawString(graphics, "Wins : " + this.wins[this.selectedHorse], this.game.screenWidth / 2 - 45,
							52 + this.popupLineCount * 12, 20);
					this.game.fontDefault.drawString(graphics, "Seconds : " + this.seconds[this.selectedHorse],
							this.game.screenWidth / 2 - 45, 63 + this.popupLineCount * 12, 20);
					this.game.fontDefault.drawString(graphics, "Races : " + this.raceCount, this.game.screenWidth / 2 - 45,
							75 + this.popupLineCount * 12, 20);
					this.game.fontBlue.drawString(graphics, "Press 0 to close", this.game.screenWidth / 2, 89 + this.popupLineCount * 12, 17);
				}

				// The banner runs once per round; after it has slid away this screen draws nothing
				// more.
				if (this.headerVisible <= 0) {
					return;
				}

				// Slide up 2 pixels per frame until y reaches screenHeight - 42, then hold for 8
				// frames. With screenHeight 160 that is 21 frames up to y 118, 8 frames still,
				// then 21 frames back down.
				if (this.headerState == 1) {
					if (this.headerY > this.screenHeight - 42) {
						this.headerY -= 2;
					} else {
						if (this.headerTimer <= 7) {
							++this.headerTimer;
						}

						if (this.headerTimer == 8) {
							this.headerState = 0;
							this.headerSlideDone = true;
						}
					}
				}

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, this.headerY, this.game.screenWidth, 45);
				graphics.setColor(255, 255, 255);
				this.game.fontDefault.drawString(graphics, this.headerLine1, this.game.screenWidth / 2, 1 + this.headerY, 17);
				this.game.fontDefault.drawString(graphics, this.headerLine2, this.game.screenWidth / 2, 12 + this.headerY, 17);
				this.game.fontDefault.drawString(graphics, this.headerLine3, this.game.screenWidth / 2, 23 + this.headerY, 17);
				// Slide down by 2; 42 and the step are both even, so headerY lands exactly on
				// screenHeight and the equality test below ends the banner and rearms headerState
				// for the next round.
				if (this.headerState == 0 && this.headerSlideDone) {
					this.headerTimer = 0;
					if (this.headerY < this.screenHeight) {
						this.headerY += 2;
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, this.headerY, this.game.screenWidth, 42);
						graphics.setColor(255, 255, 255);
						this.game.fontDefault.drawString(graphics, this.headerLine1, this.game.screenWidth / 2, 1 + this.headerY, 17);
						this.game.fontDefault.drawString(graphics, this.headerLine2, this.game.screenWidth / 2, 12 + this.headerY, 17);
						this.game.fontDefault.drawString(graphics, this.headerLine3, this.game.screenWidth / 2, 23 + this.headerY, 17);
					}

					if (this.headerY == this.screenHeight) {
						this.headerSlideDone = false;
						this.headerVisible = 0;
						this.headerState = 1;
					}
				}

				return;
			// Race setup: the loading text shows while the bet-screen images are dropped and the
			// race art is loaded. Then the round counters are reset and the race state begins.
			case 2220:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, 17);
				this.releaseImages();
				this.frameIndex = new int[6];

				// Math.abs(nextInt() % 1000) lies in 0..999, and % 6 maps it to a starting frame
				// 0..5 for each horse.
				for (i = 0; i < this.frameIndex.length; ++i) {
					int pick = Math.abs(this.random.nextInt() % 1000);
					this.frameIndex[i] = pick % this.frameIndex.length;
					System.out.println("hstart[" + i + "]=" + this.frameIndex[i]);
				}

				this.loadImages();
				this.resetRound();
				this.state = 0;
				break;
			// Round setup: clears every per-horse array, puts ranking back into horse order, arms
			// the help banner, rerolls all odds and builds their labels, then opens the bet
			// screen.
			case 220:
				this.releaseImages();

				for (i = 0; i < this.stakes.length; ++i) {
					// The chained assignment puts 0 in every listed per-horse array in one step;
					// speedDelta and frameIndex are not in the chain.
					this.stakes[i] = this.returns[i] = this.oddsNumerator[i] = this.oddsDenominator[i] = this.horseX[i] = this.bobMove[i] = this.laneOffset[i] = this.lastX[i] = this.minimapX[i] = this.speedMode[i] = this.roll[i] = this.rollResult[i] = this.prevSpeedMode[i] = 0;
					this.ranking[i] = i;
				}

				this.headerState = 1;
				this.headerY = this.screenHeight;
				this.headerTimer = 0;
				this.headerSlideDone = false;
				this.resetRound();
				// Horses 0..3 each get odds from their own table. Horse 4's denominator comes from
				// startChoice: 4 with the low numerator table, or 5 with the high one.
				this.setHorse0Odds();
				this.setHorse1Odds();
				this.setHorse2Odds();
				this.setHorse3Odds();
				this.startChoice = Math.abs(this.random.nextInt() % 2);
				switch (this.startChoice) {
				case 0:
					this.oddsDenominator[4] = 4;
					this.setHorse4OddsLow();
					break;
				case 1:
					this.oddsDenominator[4] = 5;
					this.setHorse4OddsHigh();
				}

				// Horse 5 copies the numerator of one horse chosen by extraChoice, rerolling that
				// horse's odds first. In cases 4 and 5 horse 4's denominator stays as set above,
				// so startChoice 1 with extraChoice 4 gives horse 4 a low-table numerator over 5
				// while horse 5 shows the same numerator over 4.
				this.extraChoice = Math.abs(this.random.nextInt() % 6);
				switch (this.extraChoice) {
				case 0:
					this.setHorse0Odds();
					this.oddsNumerator[5] = this.oddsNumerator[0];
					this.oddsDenominator[5] = 1;
					break;
				case 1:
					this.setHorse1Odds();
					this.oddsNumerator[5] = this.oddsNumerator[1];
					this.oddsDenominator[5] = 2;
					break;
				case 2:
					this.setHorse2Odds();
					this.oddsNumerator[5] = this.oddsNumerator[2];
					this.oddsDenominator[5] = 1;
					break;
				case 3:
					this.setHorse3Odds();
					this.oddsNumerator[5] = this.oddsNumerator[3];
					// setHorse1Odds always sets a denominator of 2, so horse 5 gets 2 here.
					this.oddsDenominator[5] = this.oddsDenominator[1];
					break;
				case 4:
					this.setHorse4OddsLow();
					this.oddsDenominator[5] = 4;
					this.oddsNumerator[5] = this.oddsNumerator[4];
					break;
				case 5:
					this.setHorse4OddsHigh();
					this.oddsDenominator[5] = 5;
					this.oddsNumerator[5] = this.oddsNumerator[4];
				}

				// Labels are numerator "/" denominator, for example "7/2"; they replace the names
				// first put into oddsLabels.
				this.oddsText0 = this.oddsNumerator[0] + "/" + this.oddsDenominator[0];
				this.oddsText1 = this.oddsNumerator[1] + "/" + this.oddsDenominator[1];
				this.oddsText2 = this.oddsNumerator[2] + "/" + this.oddsDenominator[2];
				this.oddsText3 = this.oddsNumerator[3] + "/" + this.oddsDenominator[3];
				this.oddsText4 = this.oddsNumerator[4] + "/" + this.oddsDenominator[4];
				this.oddsText5 = this.oddsNumerator[5] + "/" + this.oddsDenominator[5];
				this.oddsLabels[0] = this.oddsText0;
				this.oddsLabels[1] = this.oddsText1;
				this.oddsLabels[2] = this.oddsText2;
				this.oddsLabels[3] = this.oddsText3;
				this.oddsLabels[4] = this.oddsText4;
				this.oddsLabels[5] = this.oddsText5;
				// A balance of 10 or less from the main canvas is replaced by 500 on both
				// canvases; otherwise it is copied here.
				if (this.game.mainCanvas.balance > 10) {
					if (this.balance != this.game.mainCanvas.balance) {
						this.balance = this.game.mainCanvas.balance;
					}
				} else {
					this.game.mainCanvas.balance = 500;
					this.balance = 500;
					this.ready = 0;
				}

				this.ready = 1;
				this.state = 222;
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Bet view: six 12-pixel rows from top = screenHeight/4 (top 40 and row 0 at y 52 for a
	 * 160-pixel screen), with Name from x 12, Odds from 47 and Stake from 82. The totals below
	 * show the values computed when a stake edit was last confirmed.
	 */
	private void drawBetTable(Graphics graphics) {
		int top = this.screenHeight / 4;
		graphics.setColor(100, 100, 100);
		graphics.fillRoundRect(0, top - 12, this.screenWidth, 20, 10, 10);
		this.game.fontBlue.drawString(graphics, "Balance: $" + this.balance, 7, top - 2 - 12, 20);
		graphics.setColor(0);
		graphics.fillRect(0, top - 2, this.screenWidth, 86);
		graphics.setColor(this.teamColors[0][0], this.teamColors[0][1], this.teamColors[0][2]);
		graphics.fillRect(2, top + 12, 14, 12);
		graphics.setColor(this.teamColors[1][0], this.teamColors[1][1], this.teamColors[1][2]);
		graphics.fillRect(2, top + 24, 14, 12);
		graphics.setColor(this.teamColors[2][0], this.teamColors[2][1], this.teamColors[2][2]);
		graphics.fillRect(2, top + 36, 14, 12);
		graphics.setColor(this.teamColors[3][0], this.teamColors[3][1], this.teamColors[3][2]);
		graphics.fillRect(2, top + 48, 14, 12);
		graphics.setColor(this.teamColors[4][0], this.teamColors[4][1], this.teamColors[4][2]);
		graphics.fillRect(2, top + 60, 14, 12);
		graphics.setColor(this.teamColors[5][0], this.teamColors[5][1], this.teamColors[5][2]);
		graphics.fillRect(2, top + 72, 14, 12);
		graphics.setColor(255, 4, 2);
		graphics.fillRect(12, top, this.screenWidth - 12 - 2, 12);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(12, top + 12, this.screenWidth - 12 - 2, 72);
		this.game.fontDefault.drawString(graphics, "Name", 12, top - 2, 20);
		this.game.fontDefault.drawString(graphics, "Odds", 47, top - 2, 20);
		this.game.fontDefault.drawString(graphics, "Stake", 82, top - 2, 20);
		int i;
		// Browse mode highlights the selected row and scrolls its name; edit mode also tints the
		// stake cell and shows the arrows.
		if (!this.editingStake) {
			for (i = 0; i < this.horseNames.length; ++i) {
				if (i == this.selectedHorse) {
					graphics.setColor(150, 150, 150);
					graphics.fillRect(13, top + 12 + i * 12 + 1, this.screenWidth - 12 - 3, 11);
					graphics.setColor(0, 0, 0);
					graphics.setClip(12, top + 12 + i * 12, 35, 12);
					// The name starts at x 42, almost hidden by the 35-pixel clip from x 12 to 47,
					// and moves left one pixel per frame as nameOffset grows.
					this.game.fontBlue.drawString(graphics, this.horseNames[i], 42 - this.nameOffset[i], top - 1 + 12 + i * 12, 20);
					graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					// Each horse has its own wrap point (80 to 120 frames), after which its name
					// restarts from the right.
					switch (i) {
					case 0:
						if (this.nameOffset[i] < 80) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
						break;
					case 1:
						if (this.nameOffset[i] < 110) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
						break;
					case 2:
						if (this.nameOffset[i] < 100) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
						break;
					case 3:
						if (this.nameOffset[i] < 110) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
						break;
					case 4:
						if (this.nameOffset[i] < 90) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
						break;
					case 5:
						if (this.nameOffset[i] < 120) {
							++this.nameOffset[i];
						} else {
							this.nameOffset[i] = 0;
						}
					}

					graphics.setColor(0, 0, 0);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 87, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 52, top + 12 + i * 12, 20);
				} else {
					graphics.setColor(0, 0, 0);
					graphics.setClip(12, top + 12 + i * 12, 35, 12);
					this.game.fontBlue.drawString(graphics, this.horseNames[i], 17, top + 12 + i * 12 - 1, 20);
					graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 87, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 52, top + 12 + i * 12, 20);
				}
			}
		} else {
			for (i = 0; i < this.horseNames.length; ++i) {
				if (i == this.selectedHorse) {
					graphics.setColor(150, 150, 150);
					graphics.fillRect(13, top + 12 + i * 12 + 1, this.screenWidth - 12 - 3, 11);
					graphics.setColor(223, 210, 194);
					graphics.fillRect(82, top + 12 + i * 12 + 1, 35, 11);
					// The arrows appear only when the matching key can act: down needs a stake to
					// lower, up needs at least 10 in the balance. releaseImages clears them, so
					// they are loaded again when next needed.
					if (this.stakes[i] > 0) {
						if (this.arrowDownImage == null) {
							try {
								this.arrowDownImage = Image.createImage("/ard.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						graphics.drawImage(this.arrowDownImage, 107, top + 12 + i * 12 + 10, 17);
					}

					if (this.balance >= 10) {
						if (this.arrowUpImage == null) {
							try {
								this.arrowUpImage = Image.createImage("/aru.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						graphics.drawImage(this.arrowUpImage, 107, top + 12 + i * 12 + 6, 33);
					}

					graphics.setColor(255, 255, 255);
					graphics.setColor(0, 0, 0);
					graphics.setClip(12, top + 12 + i * 12, 35, 12);
					this.game.fontBlue.drawString(graphics, this.horseNames[i], 42 - this.nameOffset[i], top - 1 + 12 + i * 12, 20);
					graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 87, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 52, top + 12 + i * 12, 20);
				} else {
					graphics.setClip(12, top + 12 + i * 12, 35, 12);
					this.game.fontBlue.drawString(graphics, this.horseNames[i], 17, top + 12 + i * 12 - 1, 20);
					graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 87, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 52, top + 12 + i * 12, 20);
				}
			}
		}

		graphics.setColor(0);
		graphics.drawLine(12, top + 12, 12, top + 84);
		graphics.drawLine(47, top + 12, 47, top + 84);
		graphics.drawLine(82, top + 12, 82, top + 84);

		// Row dividers and the place numbers 1..6 in the colour column.
		for (i = 0; i < 6; ++i) {
			graphics.drawLine(0, top + 12 * (i + 1), this.screenWidth, top + 12 * (i + 1));
			this.game.fontDefault.drawString(graphics, i + 1 + "", 4, top + 12 + i * 12, 20);
		}

		graphics.setColor(0);
		// The left and right arrows mark that keys 4 and 6 switch to the other table.
		graphics.fillRect(this.screenWidth - 12, top, 12, 84);
		graphics.drawImage(this.arrowLeftImage, 6, top + 6, 3);
		graphics.drawImage(this.arrowRightImage, this.screenWidth - 6, top + 6, 3);
		this.game.fontRed.drawString(graphics, "Total Stake:", 3, top + 84, 20);
		this.game.fontRed.drawString(graphics, "Max Return:", 3, top + 96, 20);
		this.game.fontDefault.drawString(graphics, "$" + this.totalStake, (this.screenWidth << 1) / 3, top + 84, 20);
		this.game.fontDefault.drawString(graphics, "$" + this.maxReturn, (this.screenWidth << 1) / 3, top + 96, 20);
	}

	/**
	 * Return view: the same frame as the bet table with Odds, Stake and Return columns and no name
	 * scrolling. In edit mode the stake cell at x 47 is tinted and the arrows sit beside it.
	 */
	private void drawReturnTable(Graphics graphics) {
		int top = this.screenHeight / 4;
		graphics.setColor(100, 100, 100);
		graphics.fillRoundRect(0, top - 12, this.screenWidth, 20, 10, 10);
		this.game.fontBlue.drawString(graphics, "Balance: $" + this.balance, 7, top - 2 - 12, 20);
		graphics.setColor(0);
		graphics.fillRect(0, top - 2, this.screenWidth, 86);
		graphics.setColor(this.teamColors[0][0], this.teamColors[0][1], this.teamColors[0][2]);
		graphics.fillRect(2, top + 12, 14, 12);
		graphics.setColor(this.teamColors[1][0], this.teamColors[1][1], this.teamColors[1][2]);
		graphics.fillRect(2, top + 24, 14, 12);
		graphics.setColor(this.teamColors[2][0], this.teamColors[2][1], this.teamColors[2][2]);
		graphics.fillRect(2, top + 36, 14, 12);
		graphics.setColor(this.teamColors[3][0], this.teamColors[3][1], this.teamColors[3][2]);
		graphics.fillRect(2, top + 48, 14, 12);
		graphics.setColor(this.teamColors[4][0], this.teamColors[4][1], this.teamColors[4][2]);
		graphics.fillRect(2, top + 60, 14, 12);
		graphics.setColor(this.teamColors[5][0], this.teamColors[5][1], this.teamColors[5][2]);
		graphics.fillRect(2, top + 72, 14, 12);
		graphics.setColor(255, 4, 2);
		graphics.fillRect(12, top, this.screenWidth - 12 - 2, 12);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(12, top + 12, this.screenWidth - 12 - 2, 72);
		this.game.fontDefault.drawString(graphics, "Odds", 12, top - 2, 20);
		this.game.fontDefault.drawString(graphics, "Stake", 47, top - 2, 20);
		this.game.fontDefault.drawString(graphics, "Return", 82, top - 2, 20);
		int i;
		if (!this.editingStake) {
			for (i = 0; i < this.horseNames.length; ++i) {
				if (i == this.selectedHorse) {
					graphics.setColor(150, 150, 150);
					graphics.fillRect(13, top + 12 + i * 12 + 1, this.screenWidth - 12 - 3, 11);
				}

				this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 17, top + 12 + i * 12, 20);
				this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 52, top + 12 + i * 12, 20);
				this.game.fontBlue.drawString(graphics, this.returns[i] + "", 87, top + 12 + i * 12, 20);
			}
		} else {
			for (i = 0; i < this.horseNames.length; ++i) {
				if (i == this.selectedHorse) {
					graphics.setColor(150, 150, 150);
					graphics.fillRect(13, top + 12 + i * 12 + 1, this.screenWidth - 12 - 3, 11);
					graphics.setColor(223, 210, 194);
					graphics.fillRect(47, top + 12 + i * 12 + 1, 35, 11);
					if (this.stakes[i] > 0) {
						if (this.arrowDownImage == null) {
							try {
								this.arrowDownImage = Image.createImage("/ard.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						graphics.drawImage(this.arrowDownImage, 72, top + 12 + i * 12 + 10, 17);
					}

					if (this.balance >= 10) {
						if (this.arrowUpImage == null) {
							try {
								this.arrowUpImage = Image.createImage("/aru.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						graphics.drawImage(this.arrowUpImage, 72, top + 12 + i * 12 + 6, 33);
					}

					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 17, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 52, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.returns[i] + "", 87, top + 12 + i * 12, 20);
				} else {
					this.game.fontBlue.drawString(graphics, this.oddsLabels[i], 17, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.stakes[i] + "", 52, top + 12 + i * 12, 20);
					this.game.fontBlue.drawString(graphics, this.returns[i] + "", 87, top + 12 + i * 12, 20);
				}
			}
		}

		graphics.setColor(0);
		graphics.drawLine(12, top + 12, 12, top + 84);
		graphics.drawLine(47, top + 12, 47, top + 84);
		graphics.drawLine(82, top + 12, 82, top + 84);
		graphics.drawLine(117, top + 12, 117, top + 84);

		for (i = 0; i < 6; ++i) {
			graphics.drawLine(0, top + 12 * (i + 1), this.screenWidth, top + 12 * (i + 1));
			this.game.fontDefault.drawString(graphics, i + 1 + "", 4, top + 12 + i * 12, 20);
		}

		graphics.setColor(0);
		graphics.fillRect(this.screenWidth - 12, top, 12, 84);
		graphics.drawImage(this.arrowLeftImage, 6, top + 6, 3);
		graphics.drawImage(this.arrowRightImage, this.screenWidth - 6, top + 6, 3);
		this.game.fontRed.drawString(graphics, "Total Stake:", 3, top + 84, 20);
		this.game.fontRed.drawString(graphics, "Max Return:", 3, top + 96, 20);
		this.game.fontDefault.drawString(graphics, "$" + this.totalStake, (this.screenWidth << 1) / 3, top + 84, 20);
		this.game.fontDefault.drawString(graphics, "$" + this.maxReturn, (this.screenWidth << 1) / 3, top + 96, 20);
	}

	/**
	 * All game logic advances inside paint, so keys only change state flags.
	 */
	public final void keyPressed(int keyCode) {
		// The key handlers are laid out as numbered keys paired with the matching directional
		// codes (-5 fire, -4 right, -3 left, -2 down, -1 up). Each first tries the game screen and
		// then the open menu. While paused without the menu, fire and the arrow keys do nothing.
		switch (keyCode) {
		case -5:
		case KEY_NUM5:
			if (!this.paused && !this.menuOpen) {
				switch (this.state) {
				case 0:
					switch (this.phase) {
					// Falls through to the return below, so fire only moves a fresh round into the
					// countdown and is ignored during the countdown and the race.
					case -1:
						this.phase = 0;
					case 0:
					case 1:
					default:
						return;
					case 2:
						this.phase = 3;
						return;
					// Leaving the ranking records the result once: a race, a win for the first
					// place and a second for the runner-up.
					case 3:
						++this.raceCount;
						++this.wins[this.ranking[0]];
						++this.seconds[this.ranking[1]];

						try {
							this.popupImage = Image.createImage("/popup2.png");
						} catch (IOException e) {
							e.printStackTrace();
						}

						this.phase = 4;
						break;
					// Payout: only the winner's return is added, because every stake was taken
					// from the balance when it was raised. For 10 staked on a 3/1 winner the
					// return is 40, so a balance of 490 becomes 530.
					case 4:
						this.balance += this.returns[this.ranking[0]];
						this.game.mainCanvas.balance = this.balance;
						// Twelve counts joined by distinct separators, seconds then wins per
						// horse, ending in "::::::lv" and the race count. The record is saved,
						// read back and parsed by loadRecord in that exact order.
						this.resultRecord = this.seconds[0] + "@" + this.wins[0] + "/" + this.seconds[1] + "*"
								+ this.wins[1] + "~" + this.seconds[2] + "^" + this.wins[2] + "(" + this.seconds[3]
								+ ")" + this.wins[3] + "!" + this.seconds[4] + "#" + this.wins[4] + "%"
								+ this.seconds[5] + "&" + this.wins[5] + "$" + "::::::lv" + this.raceCount;
						SaveStore.write(this.resultRecord);
						this.game.raceRecord = SaveStore.load();
						this.loadRecord(this.game.raceRecord);
						System.out.println(this.game.raceRecord);
						this.totalStake = 0;
						this.maxReturn = 0;
						// More than 10 left starts a new round through the loading state 22. With
						// exactly 10 or less, control passes to the main canvas with GameMID.phase
						// 17.
						if (this.balance > 10) {
							this.resetRound();
							this.state = 22;
						} else {
							GameMID.phase = 17;
							this.game.display.setCurrent(this.game.mainCanvas);
						}

						this.popupImage = null;
					}

					return;
				// Compares startStep with stakeLimit. If it is within the limit, betCount rises,
				// the limit drops by 5 and state becomes 2210; otherwise control passes to the
				// main canvas with GameMID.phase 16.
				case 1:
					if (this.startStep <= this.stakeLimit) {
						++this.betCount;
						this.stakeLimit -= 5;
						this.state = 2210;
						return;
					}

					GameMID.phase = 16;
					this.game.display.setCurrent(this.game.mainCanvas);
					return;
				case 222:
					if (this.ready == 1) {
						for (int i = 0; i < this.nameOffset.length; ++i) {
							this.nameOffset[i] = 0;
						}

						// With no pop-up showing, the first fire enters stake editing and the
						// second confirms it. While a pop-up is open, fire closes the warnings but
						// leaves the horse history open.
						if (this.minBetPopup == 0 && this.affirmPopup == 0 && this.infoPopup == 0) {
							if (!this.editingStake) {
								this.editingStake = true;
								return;
							}

							// totalStake sums all six stakes, but only the selected horse's return
							// is recomputed, so each horse's return refreshes when its own edit is
							// confirmed.
							this.totalStake = this.stakes[0] + this.stakes[1] + this.stakes[2] + this.stakes[3]
									+ this.stakes[4] + this.stakes[5];
							// Return = numerator*stake/denominator + stake in integer arithmetic.
							// For 7/2 and 10: 70/2 + 10 = 45. For 7/4 and 10: 70/4 truncates to
							// 17, giving 27, which is why balances can leave multiples of 10.
							if (this.stakes[this.selectedHorse] > 0) {
								this.returns[this.selectedHorse] = this.oddsNumerator[this.selectedHorse]
										* this.stakes[this.selectedHorse] / this.oddsDenominator[this.selectedHorse]
										+ this.stakes[this.selectedHorse];
							} else {
								this.returns[this.selectedHorse] = 0;
							}

							// Maximum over all six returns, starting from horse 0's value.
							this.maxReturn = this.returns[0];

							for (int i = 0; i < this.returns.length; ++i) {
								if (this.returns[i] > this.maxReturn) {
									this.maxReturn = this.returns[i];
								}
							}

							this.editingStake = false;
							return;
						}

						this.minBetPopup = 0;
						this.affirmPopup = 0;
						return;
					}

					// When ready is not 1, fire only sets it.
					this.ready = 1;
					return;
				default:
					return;
				}
			}

			if (this.menuOpen) {
				switch (this.menuSelection) {
				case 0:
					this.menuOpen = false;
					this.repaint();
					return;
				case 1:
					this.game.mainCanvas.gameStarted = false;
					GameMID.phase = 17;
					this.game.display.setCurrent(this.game.mainCanvas);
					this.menuOpen = false;
					this.game.mainCanvas.balance = 0;
					this.totalStake = 0;
					this.maxReturn = 0;
					this.game.mainCanvas.progress = 0;
					return;
				case 2:
					if (this.menuItems[2].equals("Sound On")) {
						this.menuItems[2] = "Sound Off";
						this.game.mainCanvas.menuItems[2] = "Sound Off";
						this.game.soundState = 1;
					} else if (this.menuItems[2].equals("Sound Off")) {
						this.menuItems[2] = "Sound On";
						this.game.mainCanvas.menuItems[2] = "Sound On";
						this.game.soundState = 0;
					}

					return;
				case 3:
					GameMID.phase = 15;
					this.game.display.setCurrent(this.game.mainCanvas);
					return;
				case 4:
					this.game.destroyApp(false);
					this.game.notifyDestroyed();
				default:
					return;
				}
			}
			break;
		case -4:
		case KEY_NUM6:
			if (!this.paused && !this.menuOpen) {
				switch (this.state) {
				case 222:
					// Key 6 or right shows the return table; key 4 or left below shows the bet
					// table again. Each does nothing if that table is already shown.
					if (this.scoreView == 0) {
						this.scoreView = -1;
						return;
					}
					break;
				default:
					return;
				}
			}
			break;
		case -3:
		case KEY_NUM4:
			if (!this.paused && !this.menuOpen) {
				switch (this.state) {
				case 222:
					if (this.scoreView == -1) {
						this.scoreView = 0;
						return;
					}
					break;
				default:
					return;
				}
			}
			break;
		case -2:
		case KEY_NUM8:
			if (!this.paused && !this.menuOpen) {
				switch (this.state) {
				case 222:
					// Up and down are ignored while any pop-up is open.
					if (this.ready != 1 || this.minBetPopup != 0 || this.affirmPopup != 0 || this.infoPopup != 0) {
						return;
					}

					for (int i = 0; i < this.nameOffset.length; ++i) {
						this.nameOffset[i] = 0;
					}

					// Browsing moves the selection down with wrap-around, so 5 goes to 0.
					if (!this.editingStake) {
						this.selectedHorse = this.selectedHorse >= this.horseNames.length - 1 ? 0 : this.selectedHorse + 1;
						return;
					}

					// Editing lowers the stake by 10 and gives it back to the balance, never
					// taking the stake below 0.
					if (this.editingStake && this.stakes[this.selectedHorse] > 0) {
						this.balance += 10;
						this.stakes[this.selectedHorse] -= 10;
					}
					break;
				default:
					return;
				}
			}

			// With the menu open, down moves the highlight and wraps from the last item to the
			// first.
			if (this.menuOpen) {
				this.menuSelection = this.menuSelection >= this.menuItems.length - 1 ? 0 : this.menuSelection + 1;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			if (!this.paused && !this.menuOpen) {
				switch (this.state) {
				case 222:
					if (this.ready != 1 || this.minBetPopup != 0 || this.affirmPopup != 0 || this.infoPopup != 0) {
						return;
					}

					for (int i = 0; i < this.nameOffset.length; ++i) {
						this.nameOffset[i] = 0;
					}

					if (!this.editingStake) {
						// Up wraps from 0 to 5 by adding length - 1.
						this.selectedHorse = this.selectedHorse <= 0 ? this.selectedHorse + (this.horseNames.length - 1)
								: this.selectedHorse - 1;
						return;
					}

					// Raises the stake by 10 while the balance covers it. Returns can be odd
					// amounts, so the balance need not be a multiple of 10.
					if (this.editingStake && this.balance >= 10) {
						this.balance -= 10;
						this.stakes[this.selectedHorse] += 10;
					}
					break;
				default:
					return;
				}
			}

			if (this.menuOpen) {
				// The menu highlight wraps the same way, from item 0 to item 4.
				this.menuSelection = this.menuSelection <= 0 ? this.menuSelection + (this.menuItems.length - 1)
						: this.menuSelection - 1;
				return;
			}
			break;
		default:
			// Star or the left soft key, whose codes differ by device. During the race this toggles
			// the menu, and on the bet screen it leaves to the main canvas.
			if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
				if (!this.paused && !this.menuOpen) {
					switch (this.state) {
					// The menu opens only during the countdown and the race, always with Continue
					// highlighted.
					case 0:
						if (this.phase != 0 && this.phase != 1) {
							break;
						}

						this.menuSelection = 0;
						this.menuOpen = !this.menuOpen;
						this.repaint();
						break;
					// Leaves the bet screen for the main canvas with GameMID.phase 18, unless the
					// minimum-bet warning is up.
					case 222:
						if (this.ready == 1 && this.minBetPopup == 0) {
							GameMID.phase = 18;
							this.game.display.setCurrent(this.game.mainCanvas);
							this.scoreView = 0;
						}
					default:
						break;
					}
				} else if (this.menuOpen) {
					switch (this.menuSelection) {
					case 0:
						this.menuOpen = false;
						this.repaint();
						break;
					case 1:
						this.game.mainCanvas.gameStarted = false;
						GameMID.phase = 17;
						this.game.display.setCurrent(this.game.mainCanvas);
						this.menuOpen = false;
						this.game.mainCanvas.balance = 0;
						this.totalStake = 0;
						this.maxReturn = 0;
						this.game.mainCanvas.progress = 0;
						break;
					case 2:
						if (this.menuItems[2].equals("Sound On")) {
							this.menuItems[2] = "Sound Off";
							this.game.mainCanvas.menuItems[2] = "Sound Off";
							this.game.soundState = 1;
						} else if (this.menuItems[2].equals("Sound Off")) {
							this.menuItems[2] = "Sound On";
							this.game.mainCanvas.menuItems[2] = "Sound On";
							this.game.soundState = 0;
						}
						break;
					case 3:
						GameMID.phase = 15;
						this.game.display.setCurrent(this.game.mainCanvas);
						break;
					case 4:
						this.game.destroyApp(false);
						this.game.notifyDestroyed();
					}
				}
			}

			// During the race it toggles pause. On the bet screen it starts
			// the race only when stakes are confirmed and nonzero; otherwise it toggles the
			// matching warning popup.
			if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7) {
				switch (this.state) {
				case 0:
					if (this.phase == 0 || this.phase == 1) {
						this.paused = !this.paused;
					}

					this.repaint();
					break;
				case 222:
					// Pound starts the race only after an edit has been confirmed with a non-zero
					// total. The balance is handed to the main canvas and the game data saved
					// before state 2220 loads the race.
					if (this.ready == 1) {
						if (!this.editingStake && this.totalStake > 0) {
							this.game.mainCanvas.balance = this.game.raceCanvas.balance;
							this.game.gameData.save();
							this.state = 2220;
							this.scoreView = 0;
						} else if (!this.editingStake && this.totalStake == 0) {
							// A zero total toggles the minimum-bet warning instead, so a second
							// pound closes it.
							if (this.minBetPopup == 1) {
								this.minBetPopup = 0;
							} else {
								this.minBetPopup = 1;
							}
						}

						// Pressing pound while still editing toggles the reminder to confirm
						// first; it does not start the race.
						if (this.editingStake) {
							if (this.affirmPopup == 1) {
								this.affirmPopup = 0;
							} else {
								this.affirmPopup = 1;
							}
						}

						// Pound also closes the horse history if it is open.
						if (this.infoPopup == 1) {
							this.infoPopup = 0;
						}
					}
				}
			}

			// Key 0 toggles the horse history for the selected horse. popupScroll -48 equals the
			// 4-line window height, so the text starts just below the window and scrolls in.
			if (keyCode == KEY_NUM0) {
				switch (this.state) {
				case 222:
					if (this.ready == 1) {
						for (int i = 0; i < this.nameOffset.length; ++i) {
							this.nameOffset[i] = 0;
						}

						this.popupScroll = -48;
						if (this.infoPopup == 0) {
							this.infoPopup = 1;
						} else {
							this.infoPopup = 0;
						}
					}
				}
			}

		}
	}

	/**
	 * Freeze-frame of the finish: the background, a white finish line with the last marker at its
	 * foot, and the horses in place order at their sorted lastX. The whole scene is moved down by
	 * backgroundY and framed with white margins and black borders under a title bar.
	 */
	private void drawPhotoFinish(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

		// Tests trackLength/width + 3 tiles, 21 for a 128-pixel tile, and draws only those whose x
		// lies strictly between -screenWidth and screenWidth.
		for (int i = 0; i < this.trackLength / this.backgroundImage.getWidth() + 3; ++i) {
			if (0 + this.scrollX + i * this.backgroundImage.getWidth() > -this.screenWidth
					&& 0 + this.scrollX + i * this.backgroundImage.getWidth() < this.screenWidth) {
				graphics.drawImage(this.backgroundImage, 0 + this.scrollX + i * this.backgroundImage.getWidth(),
						this.backgroundY, 20);
			}
		}

		graphics.setColor(255, 255, 255);
		graphics.drawLine(
				this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseFrames[0][0].getWidth() / 2, 0,
				this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseFrames[0][0].getWidth() / 2,
				this.screenHeight);
		graphics.drawImage(this.chipImages[9],
				this.trackLength + this.scrollX + this.screenWidth / 4 - this.horseFrames[0][0].getWidth() / 2,
				120 + this.backgroundY, 3);

		// Place i draws horse ranking[i] at lastX[i]; the two arrays were swapped together, so
		// each horse keeps its own x. The frame index is read by place, not by horse.
		for (int i = 0; i < this.ranking.length; ++i) {
			graphics.drawImage(this.horseFrames[this.ranking[i]][this.frameIndex[i]], this.lastX[i],
					this.laneY[this.ranking[i]] + this.laneOffset[this.ranking[i]] + this.backgroundY, 33);
		}

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, 15);
		graphics.fillRect(0, this.screenHeight - 5, this.screenWidth, 5);
		graphics.fillRect(0, 0, 7, this.screenHeight);
		graphics.fillRect(this.screenWidth - 7, 0, 7, this.screenHeight);
		graphics.fillRect(4, this.screenHeight - 13, this.screenWidth - 7, 16);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(4, 4, this.screenWidth - 8, 15);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, this.screenHeight - 2, this.screenWidth, 2);
		graphics.fillRect(0, 0, 2, this.screenHeight);
		graphics.fillRect(this.screenWidth - 2, 0, 2, this.screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(7, 7, this.screenWidth - 14, 13);
		graphics.fillRect(7, 7, 2, this.screenHeight - 19);
		graphics.fillRect(this.screenWidth - 14 + 7 - 2, 7, 2, this.screenHeight - 19);
		graphics.fillRect(7, this.screenHeight - 13, this.screenWidth - 14, 2);
		this.game.fontDefault.drawString(graphics, "PHOTO FINISH", this.screenWidth / 2, 6, 17);
	}

	/**
	 * Draws popupLines centred at the given top. If they fit in popupLineCount rows they are
	 * centred vertically; otherwise they scroll through a clipped window, moving 2 pixels per
	 * call.
	 */
	private void drawPopupText(Graphics graphics, int top) {
		// Fitting text is offset by half the spare rows: 2 lines in 8 rows start (8 - 2)*6 = 36
		// pixels down.
		if (this.popupLines.length <= this.popupLineCount) {
			for (int i = 0; i < this.popupLines.length; ++i) {
				this.game.fontBlue.drawString(graphics, this.popupLines[i], this.game.screenWidth / 2,
						top + (this.popupLineCount - this.popupLines.length) * 6 + i * 12, 17);
			}

		} else {
			// The clip limits drawing to the window of popupLineCount*12 pixels while the text
			// moves up by popupScroll.
			graphics.setClip(0, top, this.screenWidth, this.popupLineCount * 12);

			for (int i = 0; i < this.popupLines.length; ++i) {
				this.game.fontBlue.drawString(graphics, this.popupLines[i], this.game.screenWidth / 2,
						top + i * 12 - this.popupScroll, 17);
			}

			graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
			// After the last line has passed the top, the offset restarts at -(popupLineCount*12)
			// - 12, which is -60 for four rows, one row below the window bottom.
			this.popupScroll += 2;
			if (this.popupScroll > this.popupLines.length * 12) {
				this.popupScroll = -this.popupLineCount * 12 - 12;
			}

		}
	}

	/**
	 * Starting speed for each horse: a roll in 0..numerator-1 succeeds when it is below the
	 * denominator, giving speed 4. Otherwise speed 3 or 2 is chosen with equal chance. For 7/2 the
	 * chance of 4 is 2 in 7; for 2/1 it is 1 in 2. A zero numerator would throw
	 * ArithmeticException, so the odds must be set first.
	 */
	private void rollOutcomes() {
		for (int i = 0; i < this.oddsNumerator.length; ++i) {
			// nextInt() % n lies in -(n-1)..n-1, so its absolute value is in 0..n-1.
			this.roll[i] = Math.abs(this.random.nextInt() % this.oddsNumerator[i]);
			if (this.roll[i] >= 0 && this.roll[i] <= this.oddsDenominator[i] - 1) {
				this.speedMode[i] = 4;
			} else {
				this.rollResult[i] = Math.abs(this.random.nextInt() % 2);
				switch (this.rollResult[i]) {
				case 0:
					this.speedMode[i] = 3;
					break;
				case 1:
					this.speedMode[i] = 2;
				}
			}
		}

	}

	/**
	 * One bubble-sort pass per call, ordering lastX from largest to smallest and moving ranking
	 * along with it. When a pass makes no swap the photo finish starts, which for six horses takes
	 * at most six calls.
	 */
	private void sortRanking() {
		if (0 < this.lastX.length) {
			this.swapCount = 0;

			for (int i = 0; i < this.lastX.length - 1; ++i) {
				// Strict comparison keeps tied horses in their current order, so with ranking
				// starting as 0..5 the lower horse index places ahead. Example: lastX {10, 30, 20}
				// becomes {30, 20, 10} with ranking {1, 2, 0} in one pass.
				if (this.lastX[i] < this.lastX[i + 1]) {
					this.swapX = this.lastX[i];
					this.swapRank = this.ranking[i];
					this.lastX[i] = this.lastX[i + 1];
					this.ranking[i] = this.ranking[i + 1];
					this.lastX[i + 1] = this.swapX;
					this.ranking[i + 1] = this.swapRank;
					++this.swapCount;
				}
			}

			if (this.swapCount == 0) {
				this.phase = 2;
			}

		}
	}

	/**
	 * Horse 0: 2/1, 3/1 or 4/1 with equal chance.
	 */
	private void setHorse0Odds() {
		this.horse0Pick = Math.abs(this.random.nextInt() % 3);
		switch (this.horse0Pick) {
		case 0:
			this.oddsNumerator[0] = 2;
			this.oddsDenominator[0] = 1;
			break;
		case 1:
			this.oddsNumerator[0] = 3;
			this.oddsDenominator[0] = 1;
			break;
		case 2:
			this.oddsNumerator[0] = 4;
			this.oddsDenominator[0] = 1;
		}

	}

	/**
	 * Horse 1: 3/2, 4/2, 5/2 or 7/2 with equal chance.
	 */
	private void setHorse1Odds() {
		this.horse1Pick = Math.abs(this.random.nextInt() % 4);
		switch (this.horse1Pick) {
		case 0:
			this.oddsNumerator[1] = 3;
			this.oddsDenominator[1] = 2;
			break;
		case 1:
			this.oddsNumerator[1] = 4;
			this.oddsDenominator[1] = 2;
			break;
		case 2:
			this.oddsNumerator[1] = 5;
			this.oddsDenominator[1] = 2;
			break;
		case 3:
			this.oddsNumerator[1] = 7;
			this.oddsDenominator[1] = 2;
		}

	}

	/**
	 * Horse 2: pick 1..19 gives (pick+1)/1, that is 2/1 to 20/1, and pick 0 gives 3/1, so 3/1
	 * comes up twice as often.
	 */
	private void setHorse2Odds() {
		this.horse2Pick = Math.abs(this.random.nextInt() % 20);
		if (this.horse2Pick != 0) {
			this.oddsNumerator[2] = this.horse2Pick + 1;
			this.oddsDenominator[2] = 1;
		} else {
			this.oddsNumerator[2] = 3;
			this.oddsDenominator[2] = 1;
		}

	}

	/**
	 * Horse 3: always an odd numerator from 3 to 19 over 2.
	 */
	private void setHorse3Odds() {
		this.horse3Pick = Math.abs(this.random.nextInt() % 19);
		// An even pick from 2 to 18 gives pick + 1 and an odd pick from 3 to 17 gives pick itself,
		// so pick 4 gives 5/2 and pick 5 also gives 5/2. Picks 0 and 1 map to 5/2 and 9/2.
		if (this.horse3Pick > 1) {
			if (this.horse3Pick % 2 == 0) {
				this.oddsNumerator[3] = this.horse3Pick + 1;
				this.oddsDenominator[3] = 2;
			} else {
				this.oddsNumerator[3] = this.horse3Pick;
				this.oddsDenominator[3] = 2;
			}
		} else if (this.horse3Pick == 0) {
			this.oddsNumerator[3] = 5;
			this.oddsDenominator[3] = 2;
		} else if (this.horse3Pick == 1) {
			this.oddsNumerator[3] = 9;
			this.oddsDenominator[3] = 2;
		}

	}

	/**
	 * Horse 4, low table: one of 6, 7, 9, 11, 13, 15, 17, 19 with equal chance. The caller sets
	 * the denominator.
	 */
	private void setHorse4OddsLow() {
		this.horse4Pick = Math.abs(this.random.nextInt() % 8);
		switch (this.horse4Pick) {
		case 0:
			this.oddsNumerator[4] = 6;
			break;
		case 1:
			this.oddsNumerator[4] = 7;
			break;
		case 2:
			this.oddsNumerator[4] = 9;
			break;
		case 3:
			this.oddsNumerator[4] = 11;
			break;
		case 4:
			this.oddsNumerator[4] = 13;
			break;
		case 5:
			this.oddsNumerator[4] = 15;
			break;
		case 6:
			this.oddsNumerator[4] = 17;
			break;
		case 7:
			this.oddsNumerator[4] = 19;
		}

	}

	/**
	 * Horse 4, high table: a numerator from 6 to 19. The caller sets the denominator.
	 */
	private void setHorse4OddsHigh() {
		this.horse4Pick = Math.abs(this.random.nextInt() % 19);
		// Picks above 5 other than 10 and 15 are used directly. The remaining eight picks map to
		// 11, 12, 13, 14, 16, 17, 18 and 19, so those numerators come up twice as often as 6 to 9.
		if (this.horse4Pick > 5 && this.horse4Pick != 10 && this.horse4Pick != 15) {
			this.oddsNumerator[4] = this.horse4Pick;
		} else {
			switch (this.horse4Pick) {
			case 0:
				this.oddsNumerator[4] = 11;
				break;
			case 1:
				this.oddsNumerator[4] = 12;
				break;
			case 2:
				this.oddsNumerator[4] = 13;
				break;
			case 3:
				this.oddsNumerator[4] = 14;
				break;
			case 4:
				this.oddsNumerator[4] = 16;
				break;
			case 5:
				this.oddsNumerator[4] = 17;
				break;
			case 10:
				this.oddsNumerator[4] = 18;
				break;
			case 15:
				this.oddsNumerator[4] = 19;
			}
		}

	}

	/**
	 * One race frame: scroll the camera, sometimes re-roll speeds and bob directions, move and
	 * draw every horse, mark the staked ones and update their minimap x.
	 */
	private void animateRace(Graphics graphics) {
		this.scrollX -= 6;
		this.scrollY -= 3;
		int i;
		// Re-roll on frames where frameCounter is a multiple of 20. Success (chance
		// denominator/numerator) moves speed up to 4, or from 4 or 5 to 5. A failing roll with 0
		// gives 3 from 2 or 5 and 4 from 3 or 4; a failing roll with 1 gives 4 from 5 and 3
		// otherwise. Speed stays within 2..5.
		if (this.frameCounter % 20 == 0) {
			for (i = 0; i < this.prevSpeedMode.length; ++i) {
				this.prevSpeedMode[i] = this.speedMode[i];

				this.roll[i] = Math.abs(this.random.nextInt() % this.oddsNumerator[i]);
				if (this.roll[i] >= 0 && this.roll[i] <= this.oddsDenominator[i] - 1) {
					if (this.speedMode[i] != 4 && this.speedMode[i] != 5) {
						this.speedMode[i] = 4;
					} else {
						this.speedMode[i] = 5;
					}
				} else {
					this.rollResult[i] = Math.abs(this.random.nextInt() % 2);
					switch (this.rollResult[i]) {
					case 0:
						if (this.speedMode[i] != 4 && this.speedMode[i] != 3) {
							this.speedMode[i] = 3;
						} else {
							this.speedMode[i] = 4;
						}
						break;
					case 1:
						if (this.speedMode[i] != 4 && this.speedMode[i] != 3 && this.speedMode[i] != 2) {
							this.speedMode[i] = 4;
						} else {
							this.speedMode[i] = 3;
						}
					}
				}

				// speedDelta holds the size of the change, never its sign: a fall from 5 to 3 and
				// a rise from 3 to 5 both give 2.
				this.speedDelta[i] = Math.abs(this.prevSpeedMode[i] - this.speedMode[i]);
			}
		}

		// leaderX is the largest horseX this frame and decides between the two movement modes
		// below.
		this.leaderX = this.horseX[0];

		for (i = 0; i < this.horseX.length; ++i) {
			if (this.horseX[i] > this.leaderX) {
				this.leaderX = this.horseX[i];
			}
		}

		if (this.frameCounter % 15 == 0) {
			for (i = 0; i < this.bobMove.length; ++i) {
				this.bobMove[i] = Math.abs(this.random.nextInt() % 3);
			}
		}

		for (i = 0; i < this.laneOffset.length; ++i) {
			switch (this.bobMove[i]) {
			case 1:
				if (this.laneOffset[i] < 2) {
					++this.laneOffset[i];
				}
				break;
			case 2:
				if (this.laneOffset[i] > -2) {
					--this.laneOffset[i];
				}
			}
		}

		// Until the leader passes mid-screen (x 64 on a 128-pixel screen), each horse moves right
		// by its speed.
		if (this.leaderX <= this.screenWidth / 2) {
			for (i = 0; i < this.oddsNumerator.length; ++i) {
				this.horseX[i] += this.speedMode[i];
				graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i],
						this.laneY[i] + this.laneOffset[i], 33);
				this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
			}
		} else {
			// After that the horses stay near the centre while scrollX moves the scene. Each horse
			// drifts left by speedDelta per frame, so a horse whose last re-roll left its speed
			// unchanged holds its screen position.
			for (i = 0; i < this.oddsNumerator.length; ++i) {
				this.speedDelta[i] = Math.abs(this.prevSpeedMode[i] - this.speedMode[i]);
				this.horseX[i] -= this.speedDelta[i];
				graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i],
						this.laneY[i] + this.laneOffset[i], 33);
				this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
			}
		}

		for (i = 0; i < this.oddsNumerator.length; ++i) {
			if (this.stakes[i] > 0) {
				graphics.drawImage(this.arrowLeftImage, this.horseX[i] + this.horseFrames[0][0].getWidth() + 5,
						this.laneY[i] + this.laneOffset[i], 6);
			}

			// Scales x onto the 70-pixel grid: x 64 gives 64*70/2400 = 1, plus 1 = 2.
			this.minimapX[i] = this.horseX[i] * 70 / this.trackLength + 1;
		}

	}

	/**
	 * Per-round reset shared by the next-round step and the race setup. It closes the menu,
	 * returns to phase -1 and raceStage 0, zeroes the counters, the countdown and the camera, and
	 * re-arms the help banner. The per-horse arrays are left alone.
	 */
	private void resetRound() {
		this.menuOpen = false;
		this.phase = -1;
		this.frameCounter = 0;
		this.startStep = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		this.raceTick = 0;
		this.leaderX = 0;
		this.raceStage = 0;
		this.headerVisible = 1;
		this.blinkFrame = 0;
	}

	/**
	 * Parses the record built in the payout step. Each field is found by the first index of its
	 * separator. This
	 * only works because the fields are plain non-negative integers that never contain those
	 * characters. If parsing fails part way, the exception is printed and the fields before the
	 * failure keep their new values.
	 */
	final void loadRecord(String record) {
		try {
			// Each substring lies between one separator and the next; a separator that is absent
			// makes indexOf return -1 and substring throw, which the catch below prints.
			this.seconds[0] = Integer.parseInt(record.substring(0, record.indexOf('@')));
			this.wins[0] = Integer.parseInt(record.substring(record.indexOf('@') + 1, record.indexOf('/')));
			this.seconds[1] = Integer.parseInt(record.substring(record.indexOf('/') + 1, record.indexOf('*')));
			this.wins[1] = Integer.parseInt(record.substring(record.indexOf('*') + 1, record.indexOf('~')));
			this.seconds[2] = Integer.parseInt(record.substring(record.indexOf('~') + 1, record.indexOf('^')));
			this.wins[2] = Integer.parseInt(record.substring(record.indexOf('^') + 1, record.indexOf('(')));
			this.seconds[3] = Integer.parseInt(record.substring(record.indexOf('(') + 1, record.indexOf(')')));
			this.wins[3] = Integer.parseInt(record.substring(record.indexOf(')') + 1, record.indexOf('!')));
			this.seconds[4] = Integer.parseInt(record.substring(record.indexOf('!') + 1, record.indexOf('#')));
			this.wins[4] = Integer.parseInt(record.substring(record.indexOf('#') + 1, record.indexOf('%')));
			this.seconds[5] = Integer.parseInt(record.substring(record.indexOf('%') + 1, record.indexOf('&')));
			this.wins[5] = Integer.parseInt(record.substring(record.indexOf('&') + 1, record.indexOf('$')));
			// The race count is read from just after the first 'v' to the end of the record, so a
			// record ending in "::::::lv3" gives 3.
			this.raceCount = Integer.parseInt(record.substring(record.indexOf('v') + 1, record.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
