/*
 * Runs the menu side of a betting race game on a MIDP Canvas as a state machine keyed on the
 * static GameMID.phase. paint either draws the current phase or performs its step, and keyPressed,
 * mostly through handleSelect, changes phase and switches the display between this canvas,
 * gameMID.mainCanvas and gameMID.raceCanvas. Phases that only act in paint (reloading images,
 * resetting the race, exiting) take effect at the next repaint. Menu images and raceCanvas images
 * are swapped so both sets are not held at once. Sound is shared through gameMID.soundState,
 * introPlayer and the volume controls, and the label menuItems[2] doubles as the sound setting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {	
	// Game reference
    private GameMID gameMID;    
    /**
     * Set from the race balance when a score is saved in phase 13, and read back by loadTopScores.
     */
    int lastScore;
    /**
     * Number of pages for the text last drawn by drawPagedText; recomputed on every call.
     */
    private int pageCount;
    /**
     * Page shown by drawPagedText, 1-based once clamped; handleSelect resets it to 0, which the
     * clamp turns into page 1, so each text screen opens on its first page.
     */
    private int pageIndex;
    private Image loadingImage;
    private Image introImage;
    private Image menuBackgroundImage;
    private Image soundImage;
    private Image volumeOnImage;
    private Image volumeOffImage;
    private Image menuButtonImage;
    private Image menuButtonSelectedImage;
    /**
     * Width in pixels of the red loading bar; stepped by 5 up to 120, which stays inside the byte
     * range.
     */
    private byte loadProgress;
    boolean pendingSave;
    boolean hasSavedGame;    
    int balance;
    boolean gameStarted;
    int progress;
    
    /**
     * Six values filled by loadPilots, paired by index with pilotNames; the top-score screen also
     * uses its length, 6, to draw five rows.
     */
    private int[] pilotValues = new int[6];
    private String[] pilotNames ={"A","B","C","D","E","F"};
    /**
     * Slots 0 to 4 are the ranked entries; slot 5 holds the candidate entry written in
     * handleSelect or parsed by loadTopScores.
     */
    String[] topNames = {"A","B","C","D","E","F"};
    int[] topScores = {0,0,0,0,0,0};
    /**
     * Labels are compared as strings elsewhere: item 0 decides what Start does, and item 2 ("Sound
     * On"/"Sound Off") is the sound setting itself.
     */
    String[] menuItems = {"Start Game","Instructions","Sound On","Top Score","About","Exit"};
    
    private static final char[] VALID_CHARS = {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','0','1','2','3','4','5','6','7','8','9'
    };
    private String[] pauseItems = {"Continue","New Game","Main Menu","Exit"};
    private String[] textLines;
    /**
     * Highlighted row of menuItems, 0 to 5, wrapping at both ends.
     */
    private int selectedIndex;
    /**
     * Cycles over the four pauseItems in phase 100; reset to 0 when a game is suspended in phase
     * 15.
     */
    private int pauseSelection;
    private Image arrowUpImage;
    private Image arrowDownImage;    
    /**
     * Set to 0 when the display goes to mainCanvas and to 2 when it goes to raceCanvas.
     */
    int nextScreen;      
    /**
     * Wraps within 0 to 25 when phase is 99999.
     */
    private int scrollOffset;
    /**
     * Cycles 0, 1, 2 when phase is 99999's neighbour 7777, wrapping both ways.
     */
    private int saveSlot;    
    private int adjustment;
	/**
	 * Volume step from 0 to 5; each step is 20 on the volume controls, so 5 gives 100.
	 */
	private int volume;
   
   
    /**
     * The loading, intro and sound images are created only here, so releaseImages drops them for
     * good; a failed load is printed and leaves the field null.
     */
    public GameScreen(GameMID gameMID) {
        CanvasHelper.setup(this);
        volume = 5;
        this.gameMID = gameMID;
        try {
            loadingImage = Image.createImage("/loading.png");                      
            soundImage = Image.createImage("/sound.png");
            introImage = Image.createImage("/intro.png");            
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }
       
	/**
	 * Nulls the menu's own images and asks for a collection; loadMenuImages recreates the arrows,
	 * volume and background images afterwards.
	 */
	public final void releaseImages() {
         loadingImage = null;
         introImage = null;
		soundImage = null;
        menuBackgroundImage = null;
        volumeOnImage = null;
        volumeOffImage = null;
        arrowUpImage = null;
        arrowDownImage = null;
        System.gc();
    }    
    
    /**
     * Drops raceCanvas's images and collects garbage so both canvases' images are not held in
     * memory at once.
     */
    private void loadMenuImages() {
    	HorseRaceCanvas raceCanvas = gameMID.raceCanvas;
        try {
        	raceCanvas.backgroundImage = null;
        	raceCanvas.resultBackground = null;
        	raceCanvas.startImage = null;
        	raceCanvas.horseFrames = null;
        	raceCanvas.panelImage = null;
        	raceCanvas.startFrames = null;
        	raceCanvas.arrowUpImage = null;
        	raceCanvas.arrowDownImage = null;
            System.gc();
        } catch (final Exception exception) {
            System.out.println("Error in image loading" + exception);
        }
        // Marks the race canvas paused while the menu owns the screen.
        raceCanvas.paused = true;
                        
        // All seven images are created in one try, so a failure leaves that image and every later
        // one in the list null.
        try {
            arrowUpImage = Image.createImage("/aru.png");
            arrowDownImage = Image.createImage("/ard.png");
            volumeOnImage = Image.createImage("/vol1.png");
            volumeOffImage = Image.createImage("/vol0.png");
            menuButtonImage = Image.createImage("/menu_btn0.png");
            menuButtonSelectedImage = Image.createImage("/menu_btn1.png");
            menuBackgroundImage = Image.createImage("/menubg.png");                       
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops the intro music when the canvas is hidden. The menu phases in paint start it again
     * while sound is on (soundState 0).
     */
    public final void hideNotify() {
        if (gameMID.soundState == 0) {
            try {
                gameMID.introPlayer.stop();
            } catch (final Exception exp) {
            }
        }
    }
	
	public final void paint(Graphics graphics) {
		graphics.setFont(gameMID.defaultFont);
			
		graphics.setColor(0, 0, 0);
		// Clears to black, a little past the screen size, before any phase draws.
		graphics.fillRect(0, 0, gameMID.screenWidth + 10, gameMID.screenHeight + 10);
		// Cases that call setCurrent or change phase are transitions rather than screens; they run
		// once per repaint, so a new phase shows only on the next paint.
		switch (GameMID.phase) {
        case 0:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, gameMID.screenWidth, gameMID.screenHeight);                
            graphics.drawImage(loadingImage, gameMID.screenWidth / 2, gameMID.screenHeight / 2, 3);
            graphics.setColor(255, 255, 255);                
            graphics.fillRect(gameMID.screenWidth / 2 - 60, gameMID.screenHeight - 20, 120, 10);
            graphics.setColor(255, 0, 0);                               
            // One step per paint: 0, 5, 10 and so on, so the bar fills its 120-pixel frame after
            // 24 repaints and then the sound prompt (phase 101) follows.
            loadProgress += 5;
            graphics.fillRect(gameMID.screenWidth / 2 - 60, gameMID.screenHeight - 20, loadProgress, 10);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(gameMID.screenWidth / 2 - 60, gameMID.screenHeight - 20, 120, 10);
            
            if (loadProgress >= 120) {
                loadProgress = 0;                   
                GameMID.phase = 101;                    
            }                               
            break;
        case 1:
            // Starts the intro music on each paint while sound is on; the menu, help, about and
            // score screens do the same.
            if (gameMID.soundState == 0) {
                try {
                	gameMID.introPlayer.start();
                } catch (Exception exp) {
                }
            }
            graphics.drawImage(introImage, 0, 0, 20);
            // Anchor 17 centres the text horizontally with its top at the given y.
            gameMID.fontDefault.drawString(graphics, "press 5 or joystick ", gameMID.screenWidth / 2, gameMID.screenHeight - 12, 17);
            break;
        case 2:
            if (gameMID.soundState == 0) {
                try {
                	gameMID.introPlayer.start();
                } catch (Exception exp) {
                }
            }
            graphics.drawImage(menuBackgroundImage, 0, 0, 20);
            // Buttons stack from y 35 with a 2-pixel gap; with a 20-pixel button image, row 2 sits
            // at 35 + 2 * 22 = 79. The highlighted row uses the selected button and the red font.
            for(int z = 0 ; z<menuItems.length ; z++){
            	if(z!=selectedIndex){
            		graphics.drawImage(menuButtonImage, gameMID.screenWidth/2, 35+ z * (menuButtonImage.getHeight()+2), 17);
                    gameMID.fontDefault.drawString(graphics, menuItems[z], gameMID.screenWidth/2, 35+ z * (menuButtonImage.getHeight()+2), 17);
            	}
            	else{
            		graphics.drawImage(menuButtonSelectedImage, gameMID.screenWidth/2, 35+ z * (menuButtonImage.getHeight()+2), 17);
                    gameMID.fontRed.drawString(graphics, menuItems[z], gameMID.screenWidth/2, 35+ z * (menuButtonImage.getHeight()+2), 17);
            	}
            }
        	// The volume bar shows only while the sound row is highlighted and sound is on.
        	if(selectedIndex==2)
	                  {
	                  	if(menuItems[2].equals("Sound On"))
	                  	{
	                  		graphics.drawImage(volumeOffImage,(gameMID.screenWidth/2)-20+30,35+selectedIndex*(menuButtonImage.getHeight()+2), 20);
	                      	// The clip is 5 pixels per volume step, so volume 3 reveals the first
	                      	// 15 pixels of the "on" image over the "off" image.
	                      	graphics.setClip((gameMID.screenWidth/2)-20+30+9,35+selectedIndex*(menuButtonImage.getHeight()+2)+1,5*volume,15);
	                  		graphics.drawImage(volumeOnImage, (gameMID.screenWidth/2)-20+30+9, 35+selectedIndex*(menuButtonImage.getHeight()+2)+1, 20);
	                  		// Restores the full clip; without it every later drawing in this paint
	                  		// would be cut to the bar.
	                  		graphics.setClip(0, 0, gameMID.screenWidth,gameMID.screenHeight);
	                    }
	                   
	                  }
            
            break;
		case 10:
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, 0, gameMID.screenWidth, gameMID.screenHeight);
             graphics.drawImage(menuBackgroundImage, 0, 0, 20);
             textLines = new String[]{"Submit your","score to compete","with gamers all","round the globe.","(This feature","will depend on","carrier networks","and handset","compatibility.)"};
             // Nine lines per page at 12 pixels from y 130; this text fits on one page, so no
             // arrows are drawn.
             drawPagedText(graphics, textLines, gameMID.screenWidth / 2, 130, 9, 12 );
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, gameMID.screenHeight - 18, gameMID.screenWidth, 20);            
             // Anchors 36 and 40 put the labels bottom-left and bottom-right on the screen's
             // bottom edge.
             gameMID.fontDefault.drawString(graphics, "Yes(*)", 2, gameMID.screenHeight, 36);
             gameMID.fontDefault.drawString(graphics, "No(#)", gameMID.screenWidth - 2, gameMID.screenHeight, 40);           
             break;
		case 13:
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, 0, gameMID.screenWidth, gameMID.screenHeight);
             graphics.drawImage(menuBackgroundImage, 0, 0, 20);
             textLines = new String[]{"Save your score ","to complete."};
             drawPagedText(graphics, textLines, gameMID.screenWidth / 2, 55, 9, 12 );
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, gameMID.screenHeight - 14, gameMID.screenWidth, 20);            
             gameMID.fontDefault.drawString(graphics, "press 5 or joystick ", gameMID.screenWidth / 2, gameMID.screenHeight , 33);
             
            break;
		case 15:
             // Suspends a running game: loads the menu images, relabels Start as "Continue" and
             // marks a saved game so phase 20 later skips the rules.
             drawLoading(graphics);
             loadMenuImages();
             menuItems[0]="Continue";
             hasSavedGame = true;
             pauseSelection = 0;
             GameMID.phase = 2;
             nextScreen = 0;
             gameMID.display.setCurrent(gameMID.mainCanvas);                    
            break;
        case 16:
            drawLoading(graphics);
            // Game over: after reloading images the menu offers "Play Again" and the save-score
            // prompt (phase 13) comes up.
            releaseImages();
            loadMenuImages();
            menuItems[0]="Play Again";
             GameMID.phase = 13;
           nextScreen = 0;
            gameMID.display.setCurrent(gameMID.mainCanvas);
            break;
		case 17:
            // Fresh start: clears the saved-game flag and goes to the rules screen, phase 20.
            drawLoading(graphics);
            releaseImages();
            loadMenuImages();            
            try {
                System.out.println("LLLLLLLLLLLLLLLLLl");
            } catch (Exception exception) {
                exception.printStackTrace();                        
            }
            drawLoading(graphics);
            menuItems[0]="Start Game";
            hasSavedGame = false;
            nextScreen = 0;
            GameMID.phase = 20;
            gameMID.display.setCurrent(gameMID.mainCanvas);
            break;
		case 18:
            // Like the game-over path, but keeps "Continue" as the Start label.
            drawLoading(graphics);
            releaseImages();
            loadMenuImages();
            menuItems[0]="Continue";           
            nextScreen = 0;
            GameMID.phase = 13;
            gameMID.display.setCurrent(gameMID.mainCanvas);
            break;
        // Sound prompt: star selects Yes through handleSelect, pound turns sound off in
        // keyPressed; both lead to the intro, phase 1.
        case 101:
             graphics.setColor(255, 255, 255);
             graphics.fillRect(0, 0, gameMID.screenWidth, 320);
             // Anchor 3 centres the image on the screen centre.
             graphics.drawImage(soundImage, gameMID.screenWidth / 2, gameMID.screenHeight / 2, 3);
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, gameMID.screenHeight - 11, gameMID.screenWidth, 12 );
             gameMID.fontDefault.drawString(graphics, "Yes(*)", 2, gameMID.screenHeight - 11, 20);
             gameMID.fontDefault.drawString(graphics, "No(#)", gameMID.screenWidth - 2, gameMID.screenHeight - 11, 24);
             break;
        // Launches a race with a fresh bet state and hands the display to raceCanvas; reached from
        // phase 20 in handleSelect.
        case 7779:
        	if( gameMID.soundState==0)
            {          
              try
              {
                gameMID.introPlayer.stop(); 
              }
                catch (final Exception exp){}
            }
           
           // Resets the race canvas before it is shown; state 22 is the race canvas's own value.
           gameMID.raceCanvas.betCount = 1;
           gameMID.raceCanvas.balance = 0;
           gameMID.raceCanvas.state = 22;
           nextScreen = 2;
           gameMID.raceCanvas.paused = false;
           gameMID.display.setCurrent(gameMID.raceCanvas);
           break;
		case 11112:
           // Reached by pressing select on the intro; clears the loading bar, swaps images and
           // lands on the main menu.
           drawLoading(graphics);
           loadProgress = 0;
           releaseImages();
           loadMenuImages();
           GameMID.phase = 2;
           break;
        case 24:
            if ((gameMID.soundState == 0)) {
            try {
           	 gameMID.introPlayer.start();
           } catch (final Exception exp){}
            }
            graphics.drawImage(menuBackgroundImage, 0, 0, 20);
            gameMID.fontDefault.drawString(graphics, "About", gameMID.screenWidth / 2, 35, 17);           
            // Seven lines per page from y 50: 13 lines make 2 pages.
            textLines  = new String[]{"Did you know ","that Fugu is a ", "fatal delicacy? ","Now experience ", "the same heart ", "pounding but ","yet deliciously ", "prepared menu ","of games @www.", "gamestudio.example. ","What are you ","waiting for? ","Get Hooked!"};
            drawPagedText(graphics, textLines, gameMID.screenWidth / 2, 50, 7, 12 );
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, gameMID.screenHeight - 14, gameMID.screenWidth, 16 );
            gameMID.fontDefault.drawString(graphics, "Back(*)", 5, gameMID.screenHeight, 36);
            break;
		case 20:
			if ((gameMID.soundState == 0)) {
                try {
               	 gameMID.introPlayer.start();
               } catch (final Exception exp){}
                }
			// With a suspended game, the rules are skipped and the race resumes at once.
			if(!hasSavedGame){
			 graphics.drawImage(menuBackgroundImage, 0, 0, 20);
			// Nine lines per page: 20 lines give 3 pages, the last holding 2 lines.
			textLines  = new String[]{"You start with ","$500 cash and ", "can place ","bets in $10 ","increments. " ,"Select and ", "press '0' to " ,"study the ","pilots and ","their past ","performance. ","The odds of ","winning change ","with each race ","and as with ","any competitive ","sport, winning " ,"is always a ","mixture of " ,"skill and luck."};
	         drawPagedText(graphics, textLines, gameMID.screenWidth / 2, 35, 9, 11 );
			 graphics.setColor(0, 0, 0);
	         graphics.fillRect(0, gameMID.screenHeight - 12, gameMID.screenWidth, 12 );            
	         gameMID.fontDefault.drawString(graphics, "press 5 or joystick ", gameMID.screenWidth / 2, gameMID.screenHeight , 33);
			}
			else
			{
				 nextScreen = 2;
		    	 gameMID.display.setCurrent(gameMID.raceCanvas);
			}
             break;
		case 21:
		 if ((gameMID.soundState==0)) {
             try {
            	 gameMID.introPlayer.start();
            } catch (final Exception exp){}
             }
			 graphics.drawImage(menuBackgroundImage, 0, 0, 20);
			 gameMID.fontDefault.drawString(graphics, "Instructions", gameMID.screenWidth / 2, 35, 17);			 
			 // Same rules text at seven lines per page from y 50, which makes 3 pages of 7, 7 and
			 // 6 lines.
			 textLines = new String[]{"You start with ","$500 cash and ", "can place ","bets in $10 ","increments. " ,"Select and ", "press '0' to " ,"study the ","pilots and ","their past ","performance. ","The odds of ","winning change ","with each race ","and as with ","any competitive ","sport, winning " ,"is always a ","mixture of " ,"skill and luck."};
		     drawPagedText(graphics, textLines, gameMID.screenWidth / 2, 50, 7, 11 );
		     graphics.setColor(0, 0, 0);
		     graphics.fillRect(0, gameMID.screenHeight - 12, gameMID.screenWidth, 12 );
		     gameMID.fontDefault.drawString(graphics, "Back(*)", 2, gameMID.screenHeight, 36);
		     break;
		case 23:
             if ((gameMID.soundState == 0)) {
                 try {                	
                	 gameMID.introPlayer.start();
                } catch (final Exception exp){                    
                }
             }
             graphics.drawImage(menuBackgroundImage, 0, 0, 20);
             // Five rows, one per ranked slot, from y 63 in steps of 13: 63, 76, 89, 102, 115;
             // slot 5 is not shown.
             int ya = 63;
             gameMID.fontDefault.drawString(graphics, "Top Score", gameMID.screenWidth / 2, 35, 17);
             gameMID.fontDefault.drawString(graphics, "Top5", 15, 50, 20);
             gameMID.fontDefault.drawString(graphics, "Score", 70, 50, 20);
             
             for (int x = 0; x < pilotValues.length - 1; x++) {
                 gameMID.fontDefault.drawString(graphics, (x + 1) + "", 20, ya, 20);
                 gameMID.fontDefault.drawString(graphics, topScores[x] + "", 70, ya, 20);
                 graphics.setColor(255, 255, 255);
                 // Line just under each row's baseline.
                 graphics.drawLine(10, ya + 1, gameMID.screenWidth - 10, ya + 1);
                 ya += 13;
             }
             graphics.setColor(0, 0, 0);
             graphics.fillRect(0, gameMID.screenHeight - 12, gameMID.screenWidth, 12);
             gameMID.fontDefault.drawString(graphics, "Back(*)", 2, gameMID.screenHeight, 36);
             break;
        case 25:
        	 // Exit: the music stops, musicHandler state is saved, then the MIDlet is destroyed
        	 // and reports itself destroyed, in that order.
        	 if ((gameMID.soundState == 0)) {
                 try {
                	 gameMID.introPlayer.stop();
                } catch (final Exception exp){                    
                }
        	 }
        	 gameMID.musicHandler.save();
             gameMID.destroyApp(false);
             gameMID.notifyDestroyed();
             break;    	 
        }
		graphics.setColor(0, 0, 0);
	}
	
	public final void refresh() {
		repaint();
	}
	
	
	
	//Handle key presses
	public final void keyPressed(int keyCode) {		
		// Debug output of the game action mapped to this key.
		System.out.println("key=" + getGameAction(keyCode));
		// Each negative code is handled the same as the numeric key grouped with it.
		switch (keyCode){
		case -5:
		case KEY_NUM5:
             // Select goes to handleSelect in every phase but 7, 9, 10 and 11; in 9 it jumps to
             // the save-score prompt, and in 7, 10 and 11 it does nothing here.
             if (GameMID.phase != 10 && GameMID.phase != 7 && GameMID.phase != 11 && GameMID.phase != 9) {
                 handleSelect();
                 return;
             }
             if (GameMID.phase == 9) {
                 GameMID.phase = 13;
                 gameMID.display.setCurrent(gameMID.mainCanvas);
                 return;
             }
             break;
		case -4:
		case KEY_NUM6:
             if (GameMID.phase == 99999) 
             {
                 // Right in phase 99999 steps 0 to 25 and wraps 25 back to 0.
                 scrollOffset = scrollOffset >= 25 ? 0 : scrollOffset + 1;
                 return;
             }
             else if(GameMID.phase == 2)
             {
            	 if(selectedIndex==2)
            	 {
            		 if(menuItems[2].equals("Sound On"))
            		 {
               			// Right raises volume on the highlighted sound row only while sound is on,
               			// up to 5, and sets both volume controls to the same level.
               			if(volume<5)
               			{
            				volume++;
            				gameMID.volumeControl.setLevel(volume*20);
            				gameMID.backupVolumeControl.setLevel(volume*20);
            				return;
               			}
            		 }            		
            	 }
             }
             break;
         case -3:
        case KEY_NUM4:
             if (GameMID.phase == 99999) {
                 // Left wraps 0 up to 25, mirroring the right key.
                 scrollOffset = scrollOffset <= 0 ? scrollOffset + 25 : scrollOffset - 1;
                 return;
             }
             else if(GameMID.phase == 2)
             {
            	 if(selectedIndex==2)
            	 {
            		 if(menuItems[2].equals("Sound On"))
            		 {
               			// Left lowers volume down to 0, with the same row and sound conditions as
               			// the right key.
               			if(volume>0)
               			{
            				volume--;
            				gameMID.volumeControl.setLevel(volume*20);
            				gameMID.backupVolumeControl.setLevel(volume*20);
            				return;
               			}
            		 }            		
            	 }
             }
             break;
         case -2:
        case KEY_NUM8:
             if (GameMID.phase == 2) {
                 // Down wraps the menu from the last item (5) back to 0.
                 selectedIndex = selectedIndex >= menuItems.length - 1 ? 0 : selectedIndex + 1;
                 return;
             }
             else if (GameMID.phase == 100) {
                 pauseSelection = pauseSelection >= pauseItems.length - 1 ? 0 : pauseSelection + 1;
                 return;
             }
             else {
                 if (GameMID.phase == 255) {
                     if (adjustment < -5) {
                         adjustment += 1;
                         return;
                     }
                 }
                 else {
                     // Slot index cycles 0, 1, 2 and back to 0.
                     if (GameMID.phase == 7777) {
                         if (saveSlot < 2) {
                             saveSlot += 1;
                         } else {
                             saveSlot = 0;
                         }
                         return;
                     }
                     else if ((GameMID.phase == 21 || GameMID.phase == 20 || GameMID.phase == 213 || GameMID.phase == 24) || GameMID.phase == 25) {
                         pageIndex += 1;
                         return;
                     }
                 }
             }
             break;
         case -1:
        case KEY_NUM2:
             if (GameMID.phase == 2) {
                 // Up from item 0 wraps to item 5; the pause list wraps from 0 to 3 the same way.
                 selectedIndex = selectedIndex <= 0 ? selectedIndex + (menuItems.length - 1) : selectedIndex - 1;
                 return;
             }
             else if (GameMID.phase == 100) {
                 pauseSelection = pauseSelection <= 0 ? pauseSelection + (pauseItems.length - 1) : pauseSelection - 1;
                 return;
             }
             else {
                 if (GameMID.phase == 255) {
                     if (adjustment > 0) {
                         adjustment -= 1;
                         return;
                     }
                 }
                 else {
                     if (GameMID.phase == 7777) {
                         if (saveSlot > 0) {
                             saveSlot -= 1;
                         } else {
                             saveSlot = 2;
                         }
                         return;
                     }
                     else if ((GameMID.phase == 21 || GameMID.phase == 20 || GameMID.phase == 213 || GameMID.phase == 24) || GameMID.phase == 25) {
                         pageIndex -= 1;
                         return;
                     }
                 }
             }
             break;
         default:
             // Left soft key / star
             if(keyCode==-21 || keyCode==KEY_STAR || keyCode==21 || keyCode==-6) {
                 if (GameMID.phase == 11) {
                     pendingSave = true;
                     gameMID.display.setCurrent(gameMID.controller);                                
                 }
                 if ((GameMID.phase != 10 && GameMID.phase != 7 && GameMID.phase != 13 && GameMID.phase != 11 )) {
                        handleSelect();                         
                    }             
             }
             // Right soft key / pound
             if ((keyCode==-22 || keyCode==KEY_POUND || keyCode==22 || keyCode==-7) && GameMID.phase == 101) {            
                 menuItems[2] = "Sound Off";
                 gameMID.raceCanvas.menuItems[2] = "Sound Off";
                 gameMID.soundState = 1;
                 GameMID.phase = 1;                             
             }
             break;
		}		
   }
    /**
     * Applies the select action for the current phase; whatever branch runs, adjustment and
     * pageIndex are reset at the end.
     */
    private void handleSelect() {
    	// Text and score screens all return to the main menu.
    	if ((GameMID.phase == 25 || GameMID.phase == 21 || GameMID.phase == 212 || GameMID.phase == 23) || (GameMID.phase == 24 || GameMID.phase == 255)) {
            GameMID.phase = 2;
     }else if (GameMID.phase == 13) {
    	    pendingSave = false;
            // The current balance goes in slot 5; if it ties or beats any of the five ranked
            // scores, mainCanvas's slot 5 also takes the balance and the player's name before the
            // scores are saved.
            topScores[5] = gameMID.raceCanvas.balance;
            if (gameMID.raceCanvas.balance >= topScores[0] || gameMID.raceCanvas.balance >= topScores[1] || gameMID.raceCanvas.balance >= topScores[2] ||
            		gameMID.raceCanvas.balance >= topScores[3] || gameMID.raceCanvas.balance >= topScores[4]) {
            	gameMID.mainCanvas.topScores[5] = gameMID.raceCanvas.balance;
            	gameMID.mainCanvas.topNames[5] = gameMID.gameData.playerName;
            }
            lastScore = gameMID.raceCanvas.balance; 
            gameMID.gameData.saveScores();
            GameMID.phase = 2;
            gameMID.display.setCurrent(gameMID.mainCanvas);
        }
    	 else if (GameMID.phase == 101) {
             GameMID.phase = 1;
         }
    	 else if (GameMID.phase == 1) {
             GameMID.phase = 11112;
         }
        else {
            // Main menu: item 0 starts or resumes, item 2 toggles sound, and the others map to
            // phase index + 20: Instructions 21, Top Score 23, About 24, Exit 25.
            if (GameMID.phase == 2) {
                if (selectedIndex > 0) {
                	if(selectedIndex==2)
                	{
                		// The label text doubles as the sound state, so raceCanvas.menuItems[2]
                		// must be kept identical to it.
                		if(menuItems[2].equals("Sound On")){
                			menuItems[2] = "Sound Off";
                			gameMID.raceCanvas.menuItems[2]="Sound Off";
                			if( gameMID.soundState==0)
                            {          
                              try
                              {
                            	  gameMID.introPlayer.stop(); 
                              }
                                catch (final Exception exp){}
                            }
                			gameMID.soundState = 1;                                                        
                		}
                		else if(menuItems[2].equals("Sound Off")){
                			// When sound is switched back on, soundState is still 1 at this check,
                			// so the music starts from the phase-2 paint once soundState becomes
                			// 0.
                			menuItems[2] = "Sound On";
                			gameMID.raceCanvas.menuItems[2]="Sound On";
                			if( gameMID.soundState==0)
                            {
	                            try
	                            {
	                          	  gameMID.introPlayer.start(); 
	                            }
	                              catch (final Exception exp){}                            
                            }
                			gameMID.soundState = 0;                                                         
                		}

                	}
                	else
                	{                		
                		 GameMID.phase = selectedIndex + 20;
                	}                	
                }
                else {
                    // The label of item 0 picks the action: "Play Again" and "Start Game" open the
                    // rules screen, "Continue" reloads the race images and resumes the race.
                    if(menuItems[0].equals("Play Again"))
                    {
                        hasSavedGame = false;
                        GameMID.phase = 20;
                        gameMID.display.setCurrent(gameMID.mainCanvas);
                    }
                    if(menuItems[0].equals("Start Game")) {
                        GameMID.phase = 20;
                        gameMID.display.setCurrent(gameMID.mainCanvas);
                    }
                    if(menuItems[0].equals("Continue")){
                        GameMID.phase = 999;
                        gameMID.raceCanvas.menuOpen = false;
                        gameMID.raceCanvas.loadImages();
                        nextScreen = 2;
                        gameMID.display.setCurrent(gameMID.raceCanvas);
                    }
                }              
            } else if(GameMID.phase == 20){
                    // With licenseState 0, races are counted in musicHandler: a count of 6 becomes
                    // 7 and the race starts (phase 7779), and from 7 on phase 7777 is shown
                    // instead.
                    if(gameMID.musicHandler.licenseState==0)
                    {
                      if(gameMID.musicHandler.playCount<7)
                      {
                        gameMID.musicHandler.playCount++;
                        gameMID.musicHandler.save();
                        GameMID.phase = 7779;
                      }
                      else
                      {
                        GameMID.phase= 7777;
                        gameMID.display.setCurrent(gameMID.mainCanvas);
                      }
                    }
                    else
                    {
                      GameMID.phase = 7779;
                      gameMID.display.setCurrent(gameMID.mainCanvas);
                    }
                  }    else if (GameMID.phase == 910) {
                	    // Phase 910 leads to the save-score prompt.
                	    GameMID.phase = 13;
                	    gameMID.display.setCurrent(gameMID.mainCanvas);
                  	          	
                    }
        }
    	adjustment = 0;
        pageIndex = 0;
    }    
    
    
	//Show loading screen
	private void drawLoading(Graphics graphics) {
		// Draws only the loading text; the image swaps that follow happen in the same paint.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, gameMID.screenWidth, gameMID.screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString("LOADING...", gameMID.screenWidth / 2, gameMID.screenHeight - 18, 17 );
	}
	// Draws the current page of lines and the scroll arrows
    private void drawPagedText(final Graphics graphics, final String[] lines, final int x, final int y, final int linesPerPage, final int lineHeight) {
        // Page count is rounded up: 20 lines at 9 per page gives 2 with 2 left over, so 3 pages.
        if (lines.length % linesPerPage == 0) {
            pageCount = lines.length / linesPerPage;
        }
        else {
            pageCount = lines.length / linesPerPage + 1;
        }
        // Clamps pageIndex to 1..pageCount and keeps the clamped value, so key presses past either
        // end have no lasting effect.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        if (pageIndex > pageCount) {
            pageIndex = pageCount;
        }
        // Draws lines (pageIndex - 1) * linesPerPage onward, each placed by its position on the
        // page; on page 3 of 20 lines at 9 per page, i runs 18 and 19.
        for (int i = pageIndex * linesPerPage - linesPerPage; i < pageIndex * linesPerPage; ++i) {
            gameMID.fontDefault.drawString(graphics, lines[i], x, y + (i - pageIndex * linesPerPage + linesPerPage) * lineHeight, 17);
            if (i == lines.length - 1) {
                i = 100;
            }
        }
        // Down arrow alone on the first page, up arrow alone on the last, both in between; none
        // for a single page. Down is anchored top-centre and up bottom-centre at the same y, so
        // they sit on either side of it.
        if (pageIndex == 1 && pageCount != 1) {
            graphics.drawImage(arrowDownImage, gameMID.screenWidth / 2, gameMID.screenHeight - 20, 17);
        }
        else if (pageIndex == pageCount && pageCount != 1) {
            graphics.drawImage(arrowUpImage, gameMID.screenWidth / 2, gameMID.screenHeight - 20, 33);
        }
        else if (pageCount > 1) {
            graphics.drawImage(arrowDownImage, gameMID.screenWidth / 2, gameMID.screenHeight - 20, 17);
            graphics.drawImage(arrowUpImage, gameMID.screenWidth / 2, gameMID.screenHeight - 20, 33);
        }
    }
    // Parses six name/value pairs separated by marker characters
    final void loadPilots(String text) {  	 
    	// Expects name@value/name*value~name^value(name)value!name#value%name&value, with an
    	// optional $ and trailing text; each marker is found by its first occurrence, so a marker
    	// inside a name shifts every later field.
    	try {
                         pilotNames[0] = text.substring(0, text.indexOf('@'));
                         pilotValues[0] = Integer.parseInt(text.substring(text.indexOf('@') + 1, text.indexOf('/')));
                         pilotNames[1] = text.substring(text.indexOf('/') + 1, text.indexOf('*'));
                         pilotValues[1] = Integer.parseInt(text.substring(text.indexOf('*') + 1, text.indexOf('~')));
                         pilotNames[2] = text.substring(text.indexOf('~') + 1, text.indexOf('^'));
                         pilotValues[2] = Integer.parseInt(text.substring(text.indexOf('^') + 1, text.indexOf('(')));
                         pilotNames[3] = text.substring(text.indexOf('(') + 1, text.indexOf(')'));
                         pilotValues[3] = Integer.parseInt(text.substring(text.indexOf(')') + 1, text.indexOf('!')));
                         pilotNames[4] = text.substring(text.indexOf('!') + 1, text.indexOf('#'));
                         pilotValues[4] = Integer.parseInt(text.substring(text.indexOf('#') + 1, text.indexOf('%')));
                         pilotNames[5] = text.substring(text.indexOf('%') + 1, text.indexOf('&'));
                         if (text.indexOf("$") != -1) {
                             pilotValues[5] = Integer.parseInt(text.substring(text.indexOf('&') + 1, text.indexOf('$')));
                             gameMID.blankText = text.substring(text.indexOf('$') + 1, text.length());
                         } else {
                             pilotValues[5] = Integer.parseInt(text.substring(text.indexOf('&') + 1, text.length()));
                         }
                         // This runs after either branch, so blankText ends as the text after '$'
                         // minus its last character; without '$' the index is -1 and it is the
                         // whole string minus its last character.
                         gameMID.blankText = text.substring(text.indexOf('$') + 1, text.length() - 1);                         
    	}
            catch (Exception exception) {
                  // A parse failure keeps the entries already assigned and leaves the rest with
                  // their earlier values.
                  exception.printStackTrace();
              }           	
    	 
       }
       
       /**
        * Same marker format as loadPilots, filling the six top-score names and scores, then
        * reading lastScore from between the first '[' and ']'.
        */
       final void loadTopScores(String text) {
		  try {		
		             
			topNames[0] = text.substring(0, text.indexOf('@'));
			topScores[0] = Integer.parseInt(text.substring(text.indexOf('@') + 1, text.indexOf('/')));
			topNames[1] = text.substring(text.indexOf('/') + 1, text.indexOf('*'));
			topScores[1] = Integer.parseInt(text.substring(text.indexOf('*') + 1, text.indexOf('~')));
			topNames[2] = text.substring(text.indexOf('~') + 1, text.indexOf('^'));
			topScores[2] = Integer.parseInt(text.substring(text.indexOf('^') + 1, text.indexOf('(')));
			topNames[3] = text.substring(text.indexOf('(') + 1, text.indexOf(')'));
			topScores[3] = Integer.parseInt(text.substring(text.indexOf(')') + 1, text.indexOf('!')));
			topNames[4] = text.substring(text.indexOf('!') + 1, text.indexOf('#'));
			topScores[4] = Integer.parseInt(text.substring(text.indexOf('#') + 1, text.indexOf('%')));
			topNames[5] = text.substring(text.indexOf('%') + 1, text.indexOf('&'));
			
			if (text.indexOf("$") != -1) {
				topScores[5] = Integer.parseInt(text.substring(text.indexOf('&') + 1, text.indexOf('$')));
				gameMID.blankText = text.substring(text.indexOf('$') + 1, text.length());
			} else {
				topScores[5] = Integer.parseInt(text.substring(text.indexOf('&') + 1, text.length()));
			}
			gameMID.blankText = text.substring(text.indexOf('$') + 1, text.length() - 1);
			// Runs last, so any earlier parse failure leaves lastScore unchanged.
			lastScore = Integer.parseInt(text.substring(text.indexOf('[') + 1, text.indexOf(']')));
           
       }
       catch (Exception exception) {
              exception.printStackTrace();
	    }                 	
 	 
  }
    
}
