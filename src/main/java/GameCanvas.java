/*
 * Runs the game's front end on one full-screen canvas: a thread started by the constructor calls
 * updateFrame then paintFrame, at least 63 ms apart, while loopState allows. The state field
 * drives both steps, from the loading and title screens through the menus, garage, city picker,
 * stage progression and rewards to the race itself. Menus are tables: menuRanges maps a state to a
 * slice of menuEntries, the chosen entry's id becomes the new state, and stateStack lets goBack
 * return. Key events set static masks that pollInput merges once per frame. Progress and best
 * times live in arrays that saveGame and loadGame keep as eight records.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
   /**
    * Tallies of the key events that keyPressed, keyReleased and keyRepeated accept after their
    * lock and state checks.
    */
   public static int keyPressCount = 0;
   public static int keyReleaseCount = 0;
   public static int keyRepeatCount = 0;
   public static int seq4 = 0;
   public static int seq5 = 0;
   /**
    * Drawing target for race frames. It is created at 128 by 120 on the first race paint and
    * dropped when a race is quit, so the next race gets a new one.
    */
   private Image offscreen = null;
   /**
    * Counts the loop iterations that run updateFrame.
    */
   private int frameNumber = 0;
   /**
    * Current screen. It starts at -1, which updateFrame turns into 0 (logo and loading) on the
    * first frame. Many values equal menu entry ids, because handleMenuSelect sets state to the id
    * of the chosen entry.
    */
   private short state = -1;
   /**
    * Counts down 20 frames on the logo screen before initGame runs. It then counts up on the
    * title, prompt and reward screens, where bit 4 makes text blink.
    */
   private short stateTimer;
   /**
    * Race in progress, or null between races. updateFrame creates it in state 57 and drops it when
    * it finishes or is quit.
    */
   public Race race;
   /**
    * Car chooser state. loadGameImages rebuilds it from ownedCars, and releaseImages sets it to
    * null before a race.
    */
   private Tracks garage;
   private Image[] carLogos;
   private Image flagImage;
   private Image copChaseImage;
   private Image[] menuImages;
   private Image[] splashImages;
   private Image[] cityImages;
   private Image lockImage;
   /**
    * Car index handed to the Race.
    */
   private int selectedCar;
   /**
    * City index 0 to 2. The Race receives level + 1, and the info screen loads image it0 with
    * level + 1.
    */
   private int level;
   /**
    * Mode id 25 to 27 of the next race.
    */
   private short raceMode;
   /**
    * True while racing through stageSetup. After a race it sends the player to the stage info
    * screen (58) instead of the quick race info (6), and only in this mode does a win count toward
    * unlocks.
    */
   public boolean careerMode;
   private Image selectImage;
   private Image backImage;
   /**
    * Alpha of the selected menu line, moved by highlightStep between 0 and 112 each time that line
    * is painted.
    */
   private static int highlightAlpha;
   private static int highlightStep;
   /**
    * Frames counted in the last full second of race updates, drawn when showFPS is set.
    */
   private static int fps;
   private static int framesThisSecond;
   private static long lastSecond;
   private static long now;
   /**
    * Either 0 or 1. It picks the key forwarding in updateKeys, is the cursor of the controls
    * screen (29) and is saved in settings[1].
    */
   public static byte controlType;
   /**
    * At 1 sounds play; at 0 playSound does nothing. The sound menu entry shows text 121 +
    * gameSound.
    */
   public static byte gameSound;
   /**
    * Percent 0 to 100 for the red loading bar, which is progress * 128 / 100 pixels wide, so 75
    * gives 96.
    */
   public static int loadProgress;
   public static boolean showFPS = false;
   /**
    * Open resource pack: its path, entry count, start offsets, and the entry arrays when
    * preloaded. Set by openResource and cleared by clearResources.
    */
   static String resourcePath;
   static int numResources;
   static int[] resourceOffsets;
   static byte[][] resourceArrays;
   /**
    * Font and palette indices used for normal, selected and disabled menu lines, set through
    * setFont in loadGameImages.
    */
   private Font currentFont;
   private int normalPalette;
   private int selectedPalette;
   private int disabledPalette;
   /**
    * Loaded from entries 1 to 4 of the font pack in initGame, all sharing Font.sharedData from
    * entry 0.
    */
   public static Font font_mainTitle;
   public static Font font_miniText;
   public static Font font_mediumText;
   public static Font font_smallText;
   /**
    * Right edge x of each main menu line, by position in the menu. The main menu has four entries,
    * menuEntries 0 to 3.
    */
   private static final int[] mainMenuTextX = new int[]{93, 84, 72, 69};
   private static final int[][] itemAnim = new int[][]{{128, 128}, {138, 138}, {148, 148}, {158, 158}, {168, 168}, {178, 178}};
   /**
    * Text id for each menuEntries row, in the same order. getMenuLabel reads it by row.
    */
   private int[] menuTextIndex = new int[]{58, 82, 83, 81, 84, 85, 86, 87, 109, 88, 89, 90, 91, 96, 96, 96, 96, 96, 96, 96, 96, 96, 23, 24, 25, 92, 93, 94, 55, 96, 96, 96, 96, 97, 98, 99, 100, 101, 96};
   /**
    * Per city, in city menu order: column 0 is the text id of the first stat value, and column 2
    * is an offset added to 134 for the second stat's text id. Only those two columns are read
    * here.
    */
   private static final int[][] cityStats = new int[][]{{125, 100, 0, 0}, {126, 200, 1, 1}, {127, 300, 2, 2}};
   /**
    * Counts of stages, modes and cities that size the progress loops and arrays.
    */
   private static int stageCount = 5;
   private static int modeCount = 4;
   private static int cityCount = 3;
   /**
    * Marks that no stage is chosen; setStageIndex then sets stageStep to -1.
    */
   private static int noSelection = 255;
   /**
    * Stage numbers 0 to 4. They serve as stage flag indexes in unlockTable and mark the final
    * stage.
    */
   private static int tierZero = 0;
   private static int tierOne = 1;
   private static int tierTwo = 2;
   private static int tierThree = 3;
   private static int tierFour = 4;
   boolean stageAlreadyOpen;
   // per stage: unused, city reward, car reward, mode reward, stage flag index
   private int[][] unlockTable = new int[][]{{0, 42, Tracks.CAR_REWARD_1, -1, tierOne}, {0, 43, Tracks.CAR_REWARD_2, -1, tierTwo}, {0, -1, Tracks.CAR_REWARD_3, 27, tierThree}, {0, -1, Tracks.CAR_REWARD_4, -1, tierFour}, {0, -1, -1, -1, -1}};
   /**
    * Column indexes into unlockTable rows.
    */
   private static int colCity = 1;
   private static int colCar = 2;
   private static int colMode = 3;
   private static int colStage = 4;
   /**
    * Starting progress copied by resetGame: car 1 owned, modes 0 to 2 open, and city 0 and stage 0
    * open. Mode menu ids 24 to 27 map to flags 0 to 3, so 27 starts locked.
    */
   private boolean[] defaultCars = new boolean[]{false, true, false, false, false};
   private boolean[] defaultModes = new boolean[]{true, true, true, false};
   private boolean[] defaultCities = new boolean[]{true, false, false};
   private boolean[] defaultStages = new boolean[]{true, false, false, false, false};
   /**
    * Starting best values per city for each mode. updateBestTime keeps a new value only if it is
    * lower.
    */
   private int[] defaultTimeAttackRecords = new int[]{190000, 222000, 400000};
   private int[] defaultRaceRecords = new int[]{201000, 222000, 400000};
   private int[] defaultChaseRecords = new int[]{30000, 30000, 30000};
   /**
    * Live progress. loadGame replaces these arrays wholesale with arrays whose length comes from
    * the stored record.
    */
   private boolean[] openCities;
   private boolean[] openStages;
   private boolean[] openModes;
   private boolean[] ownedCars;
   public int[] timeAttackRecords;
   public int[] raceRecords;
   public int[] chaseRecords;
   /**
    * Set by winning the last race of stage 4 or by unlockAll, and saved as settings[0].
    */
   private boolean allUnlocked;
   /**
    * Stage 0 to 4, or noSelection when none is chosen; saved as settings[3].
    */
   private int currentStage = tierZero;
   /**
    * Index into stageSetup of the race being played, kept inside the stageRanges row of
    * currentStage once a stage is set; saved as settings[4].
    */
   private int stageStep = 0;
   // per race: car, level, mode
   private int[][] stageSetup = new int[][]{{Tracks.CAR_STARTER, 0, 25}, {Tracks.CAR_REWARD_1, 1, 25}, {Tracks.CAR_REWARD_1, 0, 26}, {Tracks.CAR_REWARD_2, 2, 25}, {Tracks.CAR_REWARD_2, 1, 26}, {Tracks.CAR_REWARD_2, 0, 25}, {Tracks.CAR_REWARD_3, 1, 27}, {Tracks.CAR_REWARD_3, 0, 25}, {Tracks.CAR_REWARD_3, 2, 26}, {Tracks.CAR_REWARD_4, 0, 27}, {Tracks.CAR_REWARD_4, 1, 25}, {Tracks.CAR_REWARD_4, 2, 25}, {Tracks.CAR_REWARD_4, 1, 27}};
   // first and last race of each stage in stageSetup
   private int[][] stageRanges = new int[][]{{0, 0}, {1, 2}, {3, 5}, {6, 8}, {9, 12}};
   /**
    * Action set by prepareRace and run through handleState once the race reports finished.
    */
   int pendingAction;
   // menu entry id and enabled flag
   private short[][] menuEntries = new short[][]{{20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}, {25, 1}, {26, 1}, {27, 1}, {28, 1}, {29, 1}, {30, 1}, {54, 1}, {55, 1}, {32, 1}, {33, 1}, {34, 1}, {35, 1}, {28, 1}, {31, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {41, 1}, {42, 1}, {43, 1}, {2, 1}, {3, 1}, {4, 1}, {6, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {49, 0}, {50, 0}, {51, 0}, {52, 0}, {53, 0}, {66, 1}};
   // triples: menu state, first entry and last entry in menuEntries
   private short[] menuRanges = new short[]{1, 0, 3, 20, 4, 7, 22, 8, 12, 5, 13, 18, 8, 19, 21, 4, 22, 24, 21, 33, 37};
   /**
    * The cursor is relative to the first entry of the current menu. selectionStart and
    * selectionEnd are the inclusive bounds it wraps between.
    */
   private short cursor;
   private short selectionEnd;
   private short selectionStart;
   /**
    * Screens to return to. After resetStateStack, slots 0 and 1 hold -1, and goBack keeps the
    * current screen when it pops -1.
    */
   private short[] stateStack;
   private short idx_stateStack;
   /**
    * At 0 the loop ends and the app quits, at 1 the loop idles while hidden, and any other value
    * runs frames. It starts at 1 until the canvas is shown.
    */
   private byte loopState;
   /**
    * Set when the app is hidden. State 57 then clears the whole screen instead of only the bottom
    * strip.
    */
   boolean paused = false;
   /**
    * Stage picked in the stage list while state 66 asks whether to switch.
    */
   int pendingStage = 0;
   /**
    * Record store name used by hasSaveData, loadGame and saveGame.
    */
   private static String saveDataString = "AUGT3D";
   /**
    * keyStates holds the per-frame key masks read by isKeyHeld. keysPressed and keysReleased
    * collect masks from key events until pollInput merges them.
    */
   private static int keyStates = 0;
   private static int keysPressed = 0;
   private static int keysReleased = 0;
   private static int extraSingleShotKeys = 0;
   /**
    * Polls left during which key events are ignored; set by resetInput.
    */
   private static int inputLockFrames = 0;
   /**
    * Key masks to type in order outside races; through t_keyConfig they are keys 2, 3, 1 and 9.
    * cheatPos is the next index and cheatTime the time of the last match.
    */
   int[] cheat = new int[]{4, 8, 2, 512};
   int cheatPos = 0;
   long cheatTime = 0L;
   // key code, bit mask, repeat count, spare, pressed flag, released flag, polled through key states during a race
   private static int[][] t_keyConfig = new int[][]{{-1, 4096, 0, 0, 0, 0, 1}, {-2, 8192, 0, 0, 0, 0, 1}, {-3, 16384, 0, 0, 0, 0, 1}, {-4, 32768, 0, 0, 0, 0, 1}, {-5, 262144, 0, 0, 0, 0, 1}, {-6, 65536, 0, 0, 0, 0, 0}, {-7, 131072, 0, 0, 0, 0, 0}, {KEY_NUM0, 1, 0, 0, 0, 0, 0}, {KEY_NUM1, 2, 0, 0, 0, 0, 0}, {KEY_NUM2, 4, 0, 0, 0, 0, 1}, {KEY_NUM3, 8, 0, 0, 0, 0, 0}, {KEY_NUM4, 16, 0, 0, 0, 0, 1}, {KEY_NUM5, 32, 0, 0, 0, 0, 1}, {KEY_NUM6, 64, 0, 0, 0, 0, 1}, {KEY_NUM7, 128, 0, 0, 0, 0, 1}, {KEY_NUM8, 256, 0, 0, 0, 0, 1}, {KEY_NUM9, 512, 0, 0, 0, 0, 1}, {KEY_STAR, 1024, 0, 0, 0, 0, 0}, {KEY_POUND, 2048, 0, 0, 0, 0, 0}};
   /**
    * Platform key-state bits from getKeyStates at this poll and the previous one. handleKey
    * compares them to find edges.
    */
   public static int keysHold = 0;
   public static int previousKeysHold = 0;
   /**
    * Twelve sound slots: a MIDI stream per sound, and a player that exists only while that sound
    * is set up.
    */
   private static Player[] soundPlayer;
   private static Random random = new Random();
   static ByteArrayInputStream[] soundData;
   /**
    * Set once the string table is loaded, so loadStrings reads the files a single time.
    */
   static Text strTable = null;
   /**
    * Scroll distance in pixels of the credits and version texts, advanced by _stringsStep each
    * frame. handleMenuSelect restarts it at 10.
    */
   int _stringsStartY = 0;
   int _stringsStep = 2;
   private int _endStringsPosY;
   /**
    * Cached texts for the scrolling screens, built and measured on first draw.
    */
   String msg_credits = null;
   String msg_version = null;
   private int _endVersionPosY;
   /**
    * Column 1 (city), 2 (car) or 3 (mode) of unlockTable, shown on the reward screen.
    */
   int rewardColumn = 1;

   /**
    * Picks the font and the three palette indices that paintScreen uses for menu lines.
    */
   private void setFont(Font font, int normal, int selected, int disabled) {
      this.currentFont = font;
      this.normalPalette = normal;
      this.selectedPalette = selected;
      this.disabledPalette = disabled;
   }

   /**
    * Counts the reward columns (city, car, mode) that this stage fills.
    */
   private int countAvailableSlots(int stage) {
      int count = 0;

      // Only columns 1 to 3 are counted. Stage 0's row gives 2 (city 42 and a car, mode -1).
      // drawRewardScreen shows the arrows only when the count is above 1.
      for(int column = 1; column < 4; ++column) {
         if(this.unlockTable[stage][column] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Tells whether the stage flag that this stage's reward opens is already set, meaning those
    * rewards were won. Stage 4's row has -1 there, so it returns false. drawStageInfo uses this to
    * hide the reward line.
    */
   private boolean isNextStageOpen(int stage) {
      if(stage >= 0 && stage <= stageCount) {
         int owned;
         if((owned = this.unlockTable[stage][colStage]) != -1 && this.openStages[owned]) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Maps a mode id to its name; any other id gives text 50.
    */
   private String getModeName(int part) {
      switch(part) {
      case 25:
         return Text.get(0, 20);
      case 26:
         return Text.get(0, 21);
      case 27:
         return Text.get(0, 22);
      default:
         return Text.get(0, 50);
      }
   }

   /**
    * Maps a city menu id from 41 to 43 to its name; any other id gives text 49.
    */
   private String getCityName(int item) {
      switch(item) {
      case 41:
         return Text.get(0, 23);
      case 42:
         return Text.get(0, 24);
      case 43:
         return Text.get(0, 25);
      default:
         return Text.get(0, 49);
      }
   }

   /**
    * Maps a mode id to its description; any other id gives text 49.
    */
   private String getModeDescription(int part) {
      switch(part) {
      case 25:
         return Text.get(0, 26);
      case 26:
         return Text.get(0, 27);
      case 27:
         return Text.get(0, 28);
      default:
         return Text.get(0, 49);
      }
   }

   /**
    * Clamps the stage to 0..4 and moves stageStep to the first race of that stage, so stage 3
    * gives stageStep 6. noSelection instead sets the stage to noSelection and stageStep to -1.
    */
   final void setStageIndex(int stage) {
      if(stage == noSelection) {
         this.currentStage = noSelection;
         this.stageStep = -1;
      } else {
         if(stage < 0) {
            stage = 0;
         }

         if(stage >= stageCount) {
            stage = stageCount - 1;
         }

         this.currentStage = stage;
         this.stageStep = this.stageRanges[this.currentStage][0];
      }
   }

   /**
    * True only on the last race of stage 4, which is stageStep 12. It needs a real stage in
    * currentStage.
    */
   public final boolean isAtFinalStage() {
      if(this.stageStep == this.stageRanges[this.currentStage][1] && this.currentStage == tierFour) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True on the last race of whichever stage is current, for example stageStep 5 in stage 2.
    */
   public final boolean isStageComplete() {
      if(this.stageStep == this.stageRanges[this.currentStage][1]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * unlockTable values are offsets, not indices. City ids 42 and 43 map to openCities 1 and 2,
    * and mode id 27 maps to openModes 3. The last column names the stage flag in openStages that
    * this reward opens.
    */
   final void unlockRewards(int stage) {
      int value;
      if((value = this.unlockTable[stage][colCity]) != -1) {
         this.openCities[value - 41] = true;
      }

      if((value = this.unlockTable[stage][colCar]) != -1) {
         // Car rewards are used directly as indexes into ownedCars.
         this.ownedCars[value] = true;
      }

      if((value = this.unlockTable[stage][colMode]) != -1) {
         this.openModes[value - 24] = true;
      }

      // stageAlreadyOpen records whether the next stage was open before this call. handleState shows
      // the reward screen only when it was not.
      if((value = this.unlockTable[stage][colStage]) != -1) {
         this.stageAlreadyOpen = this.openStages[value];
         this.openStages[value] = true;
      } else {
         this.stageAlreadyOpen = true;
      }

   }

   /**
    * The stage flags in openStages gate the stage list at menuRanges[19] = 33 (ids 49 to 53). The
    * modes gate the mode menu at menuRanges[4] = 4 (ids 24 to 27). The cities gate the city menu at
    * menuRanges[16] = 22 (ids 41 to 43).
    */
   final void syncMenuFlags() {
      int i;
      for(i = 0; i < stageCount; ++i) {
         if(this.openStages[i]) {
            // An enabled flag of 1 lets the cursor stop on an entry. A flag of 0 makes
            // moveCursorNext and moveCursorPrev skip it, and paintScreen draws it with the
            // disabled palette.
            this.menuEntries[this.menuRanges[19] + i][1] = 1;
         } else {
            this.menuEntries[this.menuRanges[19] + i][1] = 0;
         }
      }

      for(i = 0; i < modeCount; ++i) {
         if(this.openModes[i]) {
            this.menuEntries[this.menuRanges[4] + i][1] = 1;
         } else {
            this.menuEntries[this.menuRanges[4] + i][1] = 0;
         }
      }

      for(i = 0; i < cityCount; ++i) {
         if(this.openCities[i]) {
            this.menuEntries[this.menuRanges[16] + i][1] = 1;
         } else {
            this.menuEntries[this.menuRanges[16] + i][1] = 0;
         }
      }

   }

   /**
    * Lower is better in every mode: 25 uses raceRecords, 26 timeAttackRecords and 27 chaseRecords.
    */
   public final boolean updateBestTime(int index, int mode, int time) {
      boolean improved = false;
      // Index is the city. An unknown mode changes nothing and returns false.
      switch(mode) {
      case 25:
         if(time < this.raceRecords[index]) {
            this.raceRecords[index] = time;
            improved = true;
         }
         break;
      case 26:
         if(time < this.timeAttackRecords[index]) {
            this.timeAttackRecords[index] = time;
            improved = true;
         }
         break;
      case 27:
         if(time < this.chaseRecords[index]) {
            this.chaseRecords[index] = time;
            improved = true;
         }
      }

      return improved;
   }

   /**
    * Saves after a race when a best value improved or a career race was won.
    */
   public final void handleResult(int index, int mode, int time, boolean won) {
      boolean changed = false;
      boolean progressed = false;
      // Only career wins move progress. The final race sets allUnlocked, and the last race of any
      // other stage grants that stage's rewards and refreshes the menus. A mid-stage win still
      // counts as progress, so it forces a save.
      if(won && this.careerMode) {
         if(this.isAtFinalStage()) {
            this.allUnlocked = true;
         } else if(this.isStageComplete()) {
            this.unlockRewards(this.currentStage);
            this.syncMenuFlags();
         }

         progressed = true;
      }

      if(this.updateBestTime(index, mode, time) || progressed) {
         changed = true;
      }

      if(changed) {
         this.saveGame();
      }

   }

   /**
    * Loads whichever menu images are missing, then the soft key icons. A load failure stops the
    * rest and leaves those images null.
    */
   private void loadMenuImages() {
      try {
         for(int i = 0; i < this.menuImages.length; ++i) {
            if(this.menuImages[i] == null) {
               this.menuImages[i] = Image.createImage((new StringBuffer()).append("/Res/Menu").append(i).append(".png").toString());
            }
         }

         this.selectImage = Image.createImage("/Res/select.png");
         this.backImage = Image.createImage("/Res/back.png");
      } catch (Exception e) {
      }

   }

   /**
    * Called with the action to take once the race ends. Action 0 copies the race's own city, car
    * and mode back, so the info screen shows and reruns that same race. Input is locked for two
    * polls.
    */
   public final void prepareRace(int action) {
      resetInput(2);
      if(action == 0) {
         this.level = this.race.difficulty - 1;
         this.selectedCar = Race.carIndex;
         this.raceMode = (short)this.race.mode;
      }

      this.pendingAction = action;
   }

   /**
    * Runs pendingAction after a finished race is dropped. Action 0 returns to the info screen for
    * the same race, 1 to the main menu, 2 to the next stage, 3 to the next race of the stage, and
    * 4 to the stage list or mode menu with the main menu under it.
    */
   private void handleState(int action) {
      switch(action) {
      case 0:
         this.loadMenuImages();
         this.pushState((short)-1);
         if(this.careerMode) {
            this.state = 58;
         } else {
            this.state = 6;
         }

         return;
      case 1:
         this.loadGameImages();
         break;
      case 2:
         // Winning the final race leads to the closing screen (59) instead of another stage.
         if(this.isAtFinalStage()) {
            this.loadMenuImages();
            this.state = 59;
         } else {
            // After setStageIndex the step is the new stage's first race: finishing stage 1 at
            // step 2 gives stage 2 and step 3. If the win just opened this stage, the reward
            // screen (68) comes first, with the stage list pushed under it.
            ++this.currentStage;
            this.setStageIndex(this.currentStage);
            this.loadGameImages();
            if(!this.stageAlreadyOpen) {
               this.pushState((short)21);
               this.state = 68;
               // Moves rewardColumn to a column that the finished stage's row fills.
               this.nextReward();
            } else {
               this.state = 21;
            }
         }

         resetInput(3);
         return;
      case 3:
         // Moves to the next race of the current stage and shows its stage info screen, which then
         // starts that race.
         ++this.stageStep;
         this.level = this.stageSetup[this.stageStep][1];
         this.selectedCar = this.stageSetup[this.stageStep][0];
         this.raceMode = (short)this.stageSetup[this.stageStep][2];
         this.careerMode = true;
         this.loadMenuImages();
         this.state = 58;
         return;
      case 4:
         this.loadGameImages();
         // The main menu (1) is pushed so that back from the list returns there; loadGameImages
         // has just reset the stack.
         if(this.careerMode) {
            this.pushState((short)1);
            this.state = 21;
            return;
         }

         this.pushState((short)1);
         this.state = 20;
      }

   }

   /**
    * super(false) keeps key events flowing to keyPressed and the other callbacks. loopState 1
    * leaves the new thread idle until the canvas is shown, and stateTimer gives the logo 20 frames
    * before initGame.
    */
   GameCanvas() {
      super(false);
      this.setFullScreenMode(true);
      this.loopState = 1;
      this.stateTimer = 20;
      this.splashImages = new Image[3];
      this.menuImages = new Image[3];
      this.cityImages = new Image[cityCount];
      this.carLogos = new Image[5];

      int i;
      for(i = 0; i < 3; ++i) {
         this.menuImages[i] = null;
      }

      for(i = 0; i < 5; ++i) {
         this.carLogos[i] = null;
      }

      this.flagImage = null;

      try {
         // Only the logo is loaded here; the rest waits for initGame on the loop thread.
         this.splashImages[0] = Image.createImage("/Res/Logo.png");
      } catch (Exception e) {
      }

      // Once the canvas shows, showNotify sets loopState to 2 and the thread starts running
      // frames.
      Display.getDisplay(Asphalt3D.instance).setCurrent(this);
      (new Thread(this)).start();
   }

   /**
    * Brings the canvas back to the screen and resumes the loop if it was idle.
    */
   public final void showDisplay() {
      Display.getDisplay(Asphalt3D.instance).setCurrent(this);
      if(this.loopState == 1) {
         this.loopState = 2;
      }

   }

   /**
    * Stops frames, input and all sound while hidden. A running race is paused, and the prompt
    * before a race (67) is moved into the race as paused, so returning does not land in a running
    * race.
    */
   protected final void hideNotify() {
      this.loopState = 1;
      resetInput(3);
      stopSound(32767);
      this.paused = true;
      if(this.state == 7) {
         this.race.paused = true;
      } else if(this.state == 67) {
         this.race.paused = true;
         this.state = 7;
      }

   }

   /**
    * hideNotify stopped all sounds, so the looping music of the garage (2) and city (4) screens
    * restarts. The title (56) plays once.
    */
   protected final void showNotify() {
      // Resumes frames with input cleared. A loopState of 0 (quitting) is left alone.
      resetInput(3);
      if(this.loopState == 1) {
         this.loopState = 2;
      }

      if(this.state == 2) {
         playSound(7, -1);
      } else if(this.state == 4) {
         playSound(10, -1);
      } else if(this.state == 56) {
         playSound(9, 1);
      }

   }

   public final void run() {
      try {
         // Ends when loopState becomes 0, through the quit box or the race's exit choice, and then
         // closes the app. An exception ends the thread without closing the app.
         while(this.loopState != 0) {
            if(this.loopState == 1) {
               Thread.yield();
            } else {
               ++this.frameNumber;
               long frameStart = System.currentTimeMillis();
               this.updateFrame();
               // Skips painting if hideNotify idled the loop during the update.
               if(this.loopState != 1) {
                  Graphics graphics = this.getGraphics();
                  this.paintFrame(graphics);
                  this.flushGraphics();
               }

               // Yields until more than 62 ms have passed since the frame started, so frames are
               // at least 63 ms apart, under 16 a second.
               while(System.currentTimeMillis() - frameStart <= 62L) {
                  Thread.yield();
               }
            }
         }

         this.quitApp();
      } catch (Exception e) {
      }
   }

   private void quitApp() {
      Asphalt3D.instance.destroyApp(false);
   }

   /**
    * Runs once from the logo screen, and the order matters. Strings load first, then the font pack
    * is opened with preload so readResource can return its arrays, and that pack is cleared before
    * loadSounds opens the sound pack. resetGame fills the defaults before loadGame so missing
    * records keep them, and a first run saves the defaults. stateStack must exist before
    * loadGameImages resets it.
    */
   public final void initGame() {
      loadStrings();
      openResource("/Res/fonts", true);
      // Entry 0 is shared by all four fonts and is set before they load.
      Font.sharedData = readResource(0, false);
      font_mainTitle = new Font();
      font_miniText = new Font();
      font_mediumText = new Font();
      font_smallText = new Font();
      font_mainTitle.load(readResource(1, false), 0);
      font_mainTitle.resetLineSpacing();
      font_mainTitle.setPalette(0);
      font_mainTitle.setupPalette(0, 0, -1, -1);
      font_mainTitle.setupPalette(1, 0, -1, -1);
      // Each setLoadProgress repaints at once, so the bar advances during this long call.
      this.setLoadProgress(10);
      font_miniText.load(readResource(2, false), 0);
      font_miniText.resetLineSpacing();
      font_miniText.setPalette(0);
      this.setLoadProgress(20);
      font_mediumText.load(readResource(3, false), 0);
      font_mediumText.resetLineSpacing();
      font_mediumText.setPalette(0);
      this.setLoadProgress(30);
      font_smallText.load(readResource(4, false), 0);
      font_smallText.resetLineSpacing();
      font_smallText.setPalette(0);
      this.setLoadProgress(40);
      font_miniText.setupPalette(0, 0, -1, -1);
      font_miniText.setupPalette(1, 0, -1, -1);
      font_mediumText.setupPalette(0, 0, -1, -1);
      font_smallText.setupPalette(0, 0, -1, -1);
      clearResources();
      this.setLoadProgress(60);
      this.loadSplashImages();
      this.setLoadProgress(75);
      loadSounds();
      this.setLoadProgress(90);
      controlType = 0;
      gameSound = 1;
      this.resetGame();
      if(this.hasSaveData()) {
         this.loadGame();
      } else {
         this.saveGame();
      }

      this.stateStack = new short[10];
      this.stateStack[0] = -1;
      this.idx_stateStack = 0;
      this.loadGameImages();
      this.setLoadProgress(100);
   }

   /**
    * Finds the first entry with this id, so duplicate ids such as 28 share that entry's text.
    * menuTextIndex must stay parallel to menuEntries.
    */
   private final String getMenuLabel(int id) {
      for(int i = 0; i < this.menuEntries.length; ++i) {
         if(this.menuEntries[i][0] == id) {
            return Text.get(0, this.menuTextIndex[i]).toUpperCase();
         }
      }

      // An id with no entry gives null.
      return null;
   }

   /**
    * Sets the cursor and bounds for the current state. A negative end covers the state's whole
    * menu as last minus first, so the stage list (entries 33 to 37) gives 4. A state without a
    * menu gets end = start - 1.
    */
   private void setMenuRange(int start, int end, int position) {
      this.selectionStart = (short)start;
      this.cursor = (short)position;
      if(end < 0) {
         int menuIndex;
         if((menuIndex = this.findMenuIndex(this.state)) >= 0) {
            this.selectionEnd = (short)(this.menuRanges[menuIndex + 2] - this.menuRanges[menuIndex + 1]);
         } else {
            this.selectionEnd = (short)(this.selectionStart - 1);
         }
      } else {
         this.selectionEnd = (short)end;
      }

   }

   /**
    * Drops the value when the stack is full, with the index at 9.
    */
   private void pushState(short value) {
      if(this.idx_stateStack < 9) {
         this.stateStack[++this.idx_stateStack] = value;
      }

   }

   /**
    * Returns the top and moves down. Once the index is below 0 it keeps returning -1.
    */
   private short popState() {
      short value;
      if(this.idx_stateStack >= 0) {
         value = this.stateStack[this.idx_stateStack--];
      } else {
         value = -1;
      }

      return value;
   }

   /**
    * Clears the stack and leaves -1 on top at index 1.
    */
   private void resetStateStack() {
      this.idx_stateStack = 0;

      for(int i = 0; i < 9; ++i) {
         this.stateStack[i] = -1;
      }

      this.pushState((short)-1);
   }

   /**
    * Returns the offset of the state's triple, so +1 and +2 give its first and last entry: state
    * 22 gives 6, with entries 8 to 12. Returns -1 when the state has no menu.
    */
   private int findMenuIndex(short menuState) {
      int result = -1;

      for(int i = 0; i < this.menuRanges.length; i += 3) {
         if(this.menuRanges[i] == menuState) {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Number of entries in the state's menu, or 0 without one. The city menu (state 4, entries 22
    * to 24) gives 3.
    */
   private int getMenuCount(short menuState) {
      int menuIndex;
      int count;
      if((menuIndex = this.findMenuIndex(menuState)) >= 0) {
         count = this.menuRanges[menuIndex + 2] - this.menuRanges[menuIndex + 1] + 1;
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * Position of the entry with this id inside the state's menu, or 0 if absent. goBack uses it to
    * put the cursor back on the item that was opened: back from 22 to the main menu gives 2.
    */
   private int findMenuPosition(short menuState, short entry) {
      int position = 0;
      int menuIndex;
      if((menuIndex = this.findMenuIndex(menuState)) >= 0) {
         for(int i = this.menuRanges[menuIndex + 1]; i <= this.menuRanges[menuIndex + 2]; ++i) {
            if(this.menuEntries[i][0] == entry) {
               position = i - this.menuRanges[menuIndex + 1];
               break;
            }
         }
      }

      return position;
   }

   /**
    * Needs at least one open city, otherwise the loop never ends. Returns a city index from 0 to
    * 2.
    */
   private int pickRandomCity() {
      Random random = new Random();
      int pick;
      do {
         pick = Math.abs(random.nextInt(this.getMenuCount((short)4)));
      } while(!this.openCities[pick]);

      return pick;
   }

   /**
    * Needs at least one owned car, or the loop never ends.
    */
   private int pickRandomCar() {
      Random random = new Random();
      int pick;
      do {
         pick = Math.abs(random.nextInt(this.garage.getCarCount()));
      } while(!this.ownedCars[pick]);

      return pick;
   }

   /**
    * Draws from modes 1 to 3 and returns the mode id 25 to 27. For example, pick 1 with
    * openModes[2] set gives 26.
    */
   private int pickRandomMode() {
      Random random = new Random();
      int pick;
      do {
         // Mode flag 0, the random race entry, is never drawn, so a random race picks a real mode.
         pick = Math.abs(random.nextInt(3));
      } while(!this.openModes[pick + 1]);

      return pick + 1 + 24;
   }

   /**
    * Loads the car, city and mode of the race at stageStep into the fields the Race is built from.
    * It pushes the stage list (21), and state 58 draws the info screen and then starts loading.
    */
   final void startSelectedStage() {
      this.level = this.stageSetup[this.stageStep][1];
      this.selectedCar = this.stageSetup[this.stageStep][0];
      this.raceMode = (short)this.stageSetup[this.stageStep][2];
      this.pushState((short)21);
      this.state = 58;
      this.careerMode = true;
      stopSound(32767);
   }

   /**
    * Acts on the select key. In a state with a menu table, the chosen entry's id becomes the new
    * state and the old state is pushed; other screens act on their own. The last step resets the
    * cursor and bounds for the new state, with rangeEnd 1 for two-choice screens and the saved
    * control type preselected on the controls screen.
    */
   private void handleMenuSelect() {
      int menuIndex = this.findMenuIndex(this.state);
      int rangeEnd = -1;
      byte position = 0;

      // Restarts the slide-in for the next menu.
      for(int i = 0; i < itemAnim.length; ++i) {
         itemAnim[i][1] = itemAnim[i][0];
      }

      resetInput(3);
      if(menuIndex >= 0) {
         this.pushState(this.state);
         this.state = this.menuEntries[this.menuRanges[menuIndex + 1] + this.cursor][0];
         // Id 24 is a random quick race built from open cities, owned cars and open modes.
         if(this.state == 24) {
            this.level = this.pickRandomCity();
            this.selectedCar = this.pickRandomCar();
            this.raceMode = (short)this.pickRandomMode();
            this.pushState((short)-1);
            this.state = 6;
            this.careerMode = false;
            stopSound(32767);
         } else if(this.state >= 41 && this.state <= 43) {
            this.level = this.state - 41;
            this.selectedCar = this.garage.selected;
            this.pushState((short)-1);
            this.state = 6;
            stopSound(32767);
         } else if(this.state >= 25 && this.state <= 27) {
            this.raceMode = this.state;
            this.state = 2;
            this.garage.reset();
            this.careerMode = false;
            playSound(7, -1);
         } else if(this.state != 21) {
            // Ids 49 to 53 are stages 0 to 4. Picking a stage other than the current one asks for
            // confirmation in state 66, and pendingStage keeps the target until the answer.
            if(this.state >= 49 && this.state <= 53) {
               // With no stage chosen yet, the picked stage becomes current and starts without
               // asking.
               if(this.currentStage == noSelection) {
                  this.setStageIndex(this.state - 49);
               }

               if(this.currentStage != this.state - 49) {
                  this.pushState((short)21);
                  this.pendingStage = this.state - 49;
                  this.state = 66;
                  this.setMenuRange(0, -1, 0);
                  return;
               }

               this.startSelectedStage();
            } else if(this.state == 29) {
               position = controlType;
               rangeEnd = 1;
               this.saveGame();
            } else if(this.state != 23 && this.state != 30 && this.state != 66) {
               if(this.state != 54 && this.state != 55) {
                  // The sound entry (28) toggles sound and saves, then returns to the menu it came
                  // from instead of opening a screen.
                  if(this.state == 28) {
                     gameSound = (byte)(1 - gameSound);
                     if(gameSound == 0) {
                        stopSound(32767);
                     } else {
                        playSound(9, 1);
                     }

                     this.saveGame();
                     this.goBack();
                  }
               } else {
                  // The version (54) and credits (55) screens start scrolling 10 pixels in.
                  this._stringsStartY = 10;
               }
            } else {
               // The quit (23), reset (30) and switch (66) boxes get two choices, with yes at 0.
               rangeEnd = 1;
            }
         }
      } else {
         switch(this.state) {
         case 2:
            // Locked cars cannot be picked. In career mode the car completes the setup and goes to
            // the race info; otherwise the city picker follows.
            if(!this.garage.isUnlocked(this.garage.selected)) {
               break;
            }

            if(this.careerMode) {
               this.selectedCar = this.garage.selected;
               this.pushState((short)-1);
               this.state = 6;
               stopSound(32767);
            } else {
               this.pushState(this.state);
               this.state = 4;
               playSound(10, -1);
            }
            break;
         case 3:
            // State 3 opens the garage.
            this.pushState(this.state);
            this.state = 2;
            this.garage.reset();
            break;
         case 23:
            // Yes (0) ends the loop, which quits the app.
            if(this.cursor == 0) {
               this.loopState = 0;
            } else {
               this.goBack();
            }
            break;
         case 30:
            // Yes wipes progress back to the defaults, saves, and refreshes the garage locks.
            if(this.cursor == 0) {
               this.resetGame();
               this.saveGame();
               if(this.garage != null) {
                  this.garage.setUnlocked(this.ownedCars);
               }
            }

            this.goBack();
            break;
         case 59:
            // The closing screen and the reward screen both lead to the main menu.
            this.loadGameImages();
            this.state = 1;
            break;
         case 66:
            // Yes switches to the pending stage and starts its first race. The early return leaves
            // the menu bounds untouched.
            if(this.cursor == 0) {
               this.setStageIndex(this.pendingStage);
               this.startSelectedStage();
               return;
            }

            this.goBack();
            break;
         case 68:
            this.state = 1;
            break;
         case 69:
            // First-run sound question: the left soft key (cursor 0) turns sound on and the right
            // one turns it off, then the title screen plays.
            if(this.cursor == 0) {
               gameSound = 1;
            } else {
               gameSound = 0;
            }

            this.saveGame();
            playSound(9, 1);
            this.state = 56;
         }
      }

      this.setMenuRange(0, rangeEnd, position);
   }

   private void goBack() {
      for(int i = 0; i < itemAnim.length; ++i) {
         itemAnim[i][1] = itemAnim[i][0];
      }

      // Leaving the control screen stores the cursor as the control type and saves it. Leaving the
      // stage list ends stage mode.
      if(this.state == 29) {
         controlType = (byte)this.cursor;
         this.saveGame();
      } else if(this.state == 21) {
         this.careerMode = false;
      }

      // Returns to the previous screen with the cursor on the entry that was opened. A popped -1
      // keeps the current screen.
      short previous = this.popState();
      int position = this.findMenuPosition(previous, this.state);
      if(previous >= 0) {
         this.state = previous;
         this.setMenuRange(0, -1, position);
      }

   }

   /**
    * Moves down with wrap-around, skipping disabled entries. It needs at least one enabled entry
    * between the bounds, or it never stops.
    */
   private void moveCursorNext() {
      do {
         this.cursor++;
         if(this.cursor > this.selectionEnd) {
            this.cursor = this.selectionStart;
         }
      } while(this.menuEntries[this.menuRanges[this.findMenuIndex(this.state) + 1] + this.cursor][1] == 0);
   }

   /**
    * Same as moveCursorNext, moving up.
    */
   private void moveCursorPrev() {
      do {
         this.cursor--;
         if(this.cursor < this.selectionStart) {
            this.cursor = this.selectionEnd;
         }
      } while(this.menuEntries[this.menuRanges[this.findMenuIndex(this.state) + 1] + this.cursor][1] == 0);
   }

   /**
    * Returns null when the record is missing or cannot be read.
    */
   public final byte[] readRecord(RecordStore store, int id) {
      byte[] data = null;

      try {
         data = store.getRecord(id);
      } catch (Exception e) {
      }

      return data;
   }

   public final boolean writeRecord(RecordStore store, int id, byte[] data) {
      try {
         // Record ids are handed out in sequence from 1, so empty records are added until one with
         // this id exists: on an empty store, id 5 adds records 1 to 5. setRecord then replaces
         // that record's contents.
         if(store.getNumRecords() < id) {
            while(store.addRecord(null, 0, 0) < id) {
               ;
            }
         }

         store.setRecord(id, data, 0, data.length);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * One byte per flag, 1 for true.
    */
   public final boolean writeBools(RecordStore store, int id, boolean[] values) {
      byte[] data = new byte[values.length];

      for(int i = 0; i < values.length; ++i) {
         data[i] = values[i] ? (byte)1 : 0;
      }

      return this.writeRecord(store, id, data);
   }

   /**
    * Four bytes per value, least significant first: 190000 is stored as 48, 230, 2, 0.
    */
   public final boolean writeInts(RecordStore store, int id, int[] values) {
      byte[] data = new byte[values.length * 4];
      int pos = 0;

      for(int i = 0; i < values.length; ++i) {
         data[pos++] = (byte)(values[i] & 255);
         data[pos++] = (byte)(values[i] >> 8 & 255);
         data[pos++] = (byte)(values[i] >> 16 & 255);
         data[pos++] = (byte)(values[i] >> 24 & 255);
      }

      return this.writeRecord(store, id, data);
   }

   /**
    * Only a byte of 1 reads as true; the array length comes from the record.
    */
   public final boolean[] readBools(RecordStore store, int id) {
      byte[] data;
      if((data = this.readRecord(store, id)) == null) {
         return null;
      } else {
         boolean[] values = new boolean[data.length];

         for(int i = 0; i < data.length; ++i) {
            values[i] = data[i] == 1;
         }

         return values;
      }
   }

   /**
    * Rebuilds little-endian ints; bytes past the last full group of four are ignored.
    */
   public final int[] readInts(RecordStore store, int id) {
      byte[] data;
      if((data = this.readRecord(store, id)) == null) {
         return null;
      } else {
         int[] values = new int[data.length / 4];
         int pos = 0;

         for(int i = 0; i < data.length / 4; ++i) {
            values[i] = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
         }

         return values;
      }
   }

   /**
    * Opening without create succeeds only if the store exists; it is closed at once.
    */
   private boolean hasSaveData() {
      try {
         RecordStore.openRecordStore(saveDataString, false).closeRecordStore();
         return true;
      } catch (RecordStoreNotFoundException e) {
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The record ids and their order must match saveGame: 1 cars, 2 cities, 3 modes, 4 stage flags,
    * 5 settings, 6 times, 7 distances, 8 scores. A missing record keeps its default, and missing or
    * short settings throw part way through. Fields not yet read keep the defaults that resetGame
    * set first.
    */
   private void loadGame() {
      RecordStore store = null;
      boolean[] flags;
      int[] values;
      try {
         store = RecordStore.openRecordStore(saveDataString, false);
         // A replaced array takes the saved length, so a record of a different size changes the
         // array length.
         this.ownedCars = (flags = this.readBools(store, 1)) != null ? flags : this.ownedCars;
         this.openCities = (flags = this.readBools(store, 2)) != null ? flags : this.openCities;
         this.openModes = (flags = this.readBools(store, 3)) != null ? flags : this.openModes;
         this.openStages = (flags = this.readBools(store, 4)) != null ? flags : this.openStages;
         int[] settings = this.readInts(store, 5);
         this.allUnlocked = settings[0] == 1;
         controlType = (byte)settings[1];
         gameSound = (byte)settings[2];
         this.currentStage = settings[3];
         this.stageStep = settings[4];
         this.timeAttackRecords = (values = this.readInts(store, 6)) != null ? values : this.timeAttackRecords;
         this.chaseRecords = (values = this.readInts(store, 7)) != null ? values : this.chaseRecords;
         this.raceRecords = (values = this.readInts(store, 8)) != null ? values : this.raceRecords;
      } catch (Exception e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      System.gc();
   }

   /**
    * Writes the records under the ids that loadGame reads. Any failure ends the save silently.
    */
   private void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore(saveDataString, true);
         this.writeBools(store, 1, this.ownedCars);
         this.writeBools(store, 2, this.openCities);
         this.writeBools(store, 3, this.openModes);
         this.writeBools(store, 4, this.openStages);
         int[] settings = new int[5];
         settings[0] = this.allUnlocked ? 1 : 0;
         settings[1] = controlType;
         settings[2] = gameSound;
         settings[3] = this.currentStage;
         settings[4] = this.stageStep;
         this.writeInts(store, 5, settings);
         this.writeInts(store, 6, this.timeAttackRecords);
         this.writeInts(store, 7, this.chaseRecords);
         this.writeInts(store, 8, this.raceRecords);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      System.gc();
   }

   private void resetGame() {
      // Uses fresh arrays, so later unlocks never change the default tables.
      this.ownedCars = new boolean[this.defaultCars.length];
      this.openCities = new boolean[this.defaultCities.length];
      this.openModes = new boolean[this.defaultModes.length];
      this.openStages = new boolean[this.defaultStages.length];
      this.allUnlocked = false;
      System.arraycopy(this.defaultCars, 0, this.ownedCars, 0, this.defaultCars.length);
      System.arraycopy(this.defaultCities, 0, this.openCities, 0, this.defaultCities.length);
      System.arraycopy(this.defaultModes, 0, this.openModes, 0, this.defaultModes.length);
      System.arraycopy(this.defaultStages, 0, this.openStages, 0, this.defaultStages.length);
      this.timeAttackRecords = new int[cityCount];
      this.chaseRecords = new int[cityCount];
      this.raceRecords = new int[cityCount];
      System.arraycopy(this.defaultTimeAttackRecords, 0, this.timeAttackRecords, 0, this.defaultTimeAttackRecords.length);
      System.arraycopy(this.defaultChaseRecords, 0, this.chaseRecords, 0, this.defaultChaseRecords.length);
      System.arraycopy(this.defaultRaceRecords, 0, this.raceRecords, 0, this.defaultRaceRecords.length);
      // The menus follow the reset flags, and no stage is chosen.
      this.syncMenuFlags();
      this.setStageIndex(noSelection);
   }

   /**
    * Opens every car, city, mode and stage, and clears the chosen stage.
    */
   private void unlockAll() {
      int i;
      for(i = 0; i < this.ownedCars.length; ++i) {
         this.ownedCars[i] = true;
      }

      for(i = 0; i < this.openCities.length; ++i) {
         this.openCities[i] = true;
      }

      for(i = 0; i < this.openModes.length; ++i) {
         this.openModes[i] = true;
      }

      for(i = 0; i < this.openStages.length; ++i) {
         this.openStages[i] = true;
      }

      this.allUnlocked = true;
      this.syncMenuFlags();
      this.setStageIndex(noSelection);
      // Saved at once so the unlocks persist.
      this.saveGame();
   }

   /**
    * Loads the title art. Menu image 1 is needed here because the title (56) and sound question
    * (69) screens draw it.
    */
   private void loadSplashImages() {
      try {
         this.splashImages[0] = Image.createImage("/Res/Logo.png");
         this.splashImages[1] = Image.createImage("/Res/splash.png");
         this.splashImages[2] = Image.createImage("/Res/gameloft_2004.png");
         this.menuImages[1] = Image.createImage("/Res/Menu1.png");
      } catch (Exception e) {
      }

   }

   /**
    * Loads every menu-side image, then resets the menu state: a new car chooser from ownedCars,
    * the main menu (1) with cursor 0, the menu font and a cleared stack. Callers use it to land on
    * the main menu.
    */
   private void loadGameImages() {
      try {
         int i;
         for(i = 0; i < this.menuImages.length; ++i) {
            if(this.menuImages[i] == null) {
               this.menuImages[i] = Image.createImage((new StringBuffer()).append("/Res/Menu").append(i).append(".png").toString());
            }
         }

         // Five car logos named by Tracks.logoNames; the city images are it01 to it03.
         for(i = 0; i < 5; ++i) {
            this.carLogos[i] = Image.createImage((new StringBuffer()).append("/Res/logo_").append(Tracks.logoNames[i]).append(".png").toString());
         }

         this.flagImage = Image.createImage("/Res/flag_car.png");

         for(i = 0; i < cityCount; ++i) {
            this.cityImages[i] = Image.createImage((new StringBuffer()).append("/Res/it0").append(i + 1).append(".png").toString());
         }

         this.lockImage = Image.createImage("/Res/lock.png");
         this.copChaseImage = Image.createImage("/Res/copchase.png");
         this.selectImage = Image.createImage("/Res/select.png");
         this.backImage = Image.createImage("/Res/back.png");
      } catch (Exception e) {
      }

      // The highlight restarts at full alpha and fades first.
      highlightAlpha = 112;
      highlightStep = -16;
      this.garage = new Tracks(this.ownedCars);
      this.state = 1;
      fps = 0;
      framesThisSecond = 0;
      lastSecond = 0L;
      this.setMenuRange(0, -1, 0);
      this.syncMenuFlags();
      this.setFont(font_miniText, 0, 1, 2);
      this.resetStateStack();
   }

   /**
    * Frees the menu images and the car chooser before a race is built, then asks for collection.
    */
   private void releaseImages() {
      int i;
      for(i = 0; i < this.menuImages.length; ++i) {
         this.menuImages[i] = null;
      }

      for(i = 0; i < 5; ++i) {
         this.carLogos[i] = null;
      }

      for(i = 0; i < cityCount; ++i) {
         this.cityImages[i] = null;
      }

      this.flagImage = null;
      this.copChaseImage = null;
      this.selectImage = null;
      this.backImage = null;
      this.garage = null;
      System.gc();
   }

   /**
    * Paints a frame right away on the calling thread, so loading progress shows while initGame
    * holds the loop.
    */
   public final void setLoadProgress(int progress) {
      loadProgress = progress;
      Graphics graphics = this.getGraphics();
      this.paintFrame(graphics);
      this.flushGraphics();
   }

   /**
    * One update: input first, then the hand-off from a finished race, then the logic of the
    * current state. Race frames (7) update the race; every other state returns after its own step.
    */
   public final void updateFrame() {
      try {
         this.pollInput();
         // The race flagged itself finished. The race and the shared rival caches are dropped,
         // then handleState acts on the action chosen through prepareRace.
         if(this.race != null && this.race.finished) {
            this.race = null;
            Rival.modelCache = null;
            Rival.imageCache = null;
            this.handleState(this.pendingAction);
            System.gc();
         }

         if(this.state != 7) {
            // State 57 builds the race. The menu images go first to free memory, and the Race gets
            // the city as level + 1. State 67 then waits for a key.
            if(this.state == 57) {
               this.releaseImages();
               this.paused = false;
               this.race = null;
               Rival.modelCache = null;
               Rival.imageCache = null;
               System.gc();
               this.race = new Race(this, this.level + 1, this.selectedCar, this.raceMode, 3);
               this.state = 67;
               return;
            }

            // States 6 and 58 take no input and skip down to the image reload, which lets
            // paintScreen draw the info screen that moves on to 57.
            if(this.state != 6 && this.state != 58) {
               if(this.state == -1) {
                  this.state = 0;
                  return;
               }

               if(this.state == 0) {
                  // Once the countdown from 20 drops below zero, the loader runs. stateTimer stays
                  // at 0 so the progress bar shows, and the sound question (69) comes next.
                  if(--this.stateTimer < 0) {
                     this.stateTimer = 0;
                     this.initGame();
                     this.splashImages[0] = null;
                     System.gc();
                     this.state = 69;
                  }

                  return;
               }

               if(this.state == 56) {
                  ++this.stateTimer;
                  // Any key (mask -1) leaves the title for the main menu, freeing the title art
                  // and clearing input.
                  if(isKeyHeld(-1, true)) {
                     this.splashImages[1] = null;
                     this.splashImages[2] = null;
                     System.gc();
                     this.state = 1;
                     this.setMenuRange(0, -1, 0);
                     this.syncMenuFlags();
                     this.resetStateStack();
                     isKeyHeld(-1, true);
                     resetInput(3);
                  }

                  return;
               }

               if(this.state == 69) {
                  // Masks 65536 and 131072 are the left (-6) and right (-7) soft keys in
                  // t_keyConfig, answering with cursor 0 or 1.
                  if(isKeyHeld(65536, true)) {
                     this.cursor = 0;
                     this.handleMenuSelect();
                  }

                  if(isKeyHeld(131072, true)) {
                     this.cursor = 1;
                     this.handleMenuSelect();
                  }

                  return;
               }

               if(this.state == 67) {
                  ++this.stateTimer;
                  // Any key, or key 5, enters the race.
                  if(isKeyHeld(-1, true)) {
                     this.state = 7;
                  }

                  if(isKeyHeld(32, true)) {
                     this.state = 7;
                  }

                  return;
               }

               if(this.state == 68) {
                  ++this.stateTimer;
                  // 16400 is key -3 or 4, 32832 is key -4 or 6, and 393248 is key -5, -7 or 5.
                  // Left, right and select each work from either the joystick or the keypad.
                  if(isKeyHeld(16400, true)) {
                     this.prevReward();
                  } else if(isKeyHeld(32832, true)) {
                     this.nextReward();
                  }

                  if(isKeyHeld(393248, true)) {
                     this.handleMenuSelect();
                  }

                  return;
               }

               if(this.state == 2) {
                  // Garage: 16384 or 16 (keys -3 and 4) scroll one way, and 32768 or 64 (keys -4
                  // and 6) scroll the other.
                  if(!isKeyHeld(16384, true) && !isKeyHeld(16, true)) {
                     if(isKeyHeld(32768, true) || isKeyHeld(64, true)) {
                        this.garage.scroll(true);
                     }
                  } else {
                     this.garage.scroll(false);
                  }
               } else if(this.state == 4) {
                  // The city picker moves sideways with the same left and right masks.
                  if(isKeyHeld(16400, true)) {
                     this.moveCursorPrev();
                  } else if(isKeyHeld(32832, true)) {
                     this.moveCursorNext();
                  }
               } else if(isKeyHeld(20484, true)) {
                  this.moveCursorPrev();
               } else if(isKeyHeld(41216, true)) {
                  this.moveCursorNext();
               }

               if(isKeyHeld(393248, true)) {
                  // On the controls screen, select cycles the choice instead; goBack stores it
                  // when leaving.
                  if(this.state == 29) {
                     this.moveCursorNext();
                     return;
                  }

                  this.handleMenuSelect();
                  return;
               }

               // The left soft key goes back.
               if(isKeyHeld(65536, true)) {
                  this.goBack();
               }

               return;
            }

            for(int i = 0; i < this.menuImages.length; ++i) {
               if(this.menuImages[i] == null) {
                  this.menuImages[i] = Image.createImage((new StringBuffer()).append("/Res/Menu").append(i).append(".png").toString());
               }
            }

            return;
         }

         // Race frames: counts frames per second for the FPS readout.
         now = System.currentTimeMillis();
         ++framesThisSecond;
         if(now - lastSecond > 1000L) {
            lastSecond = now;
            fps = framesThisSecond;
            framesThisSecond = 0;
         }

         this.race.update();
         // The race asked to leave. Choice 4 returns to the main menu, 5 quits the app, and any
         // other choice goes back to the info screen, which builds the same race again.
         if(this.race.quitRequested) {
            int action = this.race.menuSelect;
            this.race = null;
            Rival.modelCache = null;
            Rival.imageCache = null;
            this.offscreen = null;
            System.gc();
            if(action == 4) {
               this.loadGameImages();
               return;
            }

            if(action == 5) {
               this.loopState = 0;
               return;
            }

            for(int i = 0; i < this.menuImages.length; ++i) {
               if(this.menuImages[i] == null) {
                  this.menuImages[i] = Image.createImage((new StringBuffer()).append("/Res/Menu").append(i).append(".png").toString());
               }
            }

            if(this.careerMode) {
               this.state = 58;
            } else {
               this.state = 6;
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * State 7 renders the race through the 128 by 120 offscreen image, skipped while the loop
    * idles. Other states go to paintScreen unless the state is -1 or the loop idles.
    */
   public final void paintFrame(Graphics graphics) {
      try {
         switch(this.state) {
         case 7:
            if(this.loopState != 1) {
               if(this.offscreen == null) {
                  this.offscreen = Image.createImage(128, 120);
               }

               this.race.render(graphics, this.offscreen);
            }

            if(showFPS) {
               graphics.setColor(65280);
               graphics.drawString((new StringBuffer()).append("FPS:").append(fps).toString(), 2, 60, Graphics.TOP | Graphics.LEFT);
            }
            break;
         default:
            if(this.state != -1 && this.loopState != 1) {
               this.paintScreen(graphics);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void paintScreen(Graphics graphics) {
      // The layout assumes a 128 by 160 pixel screen.
      graphics.setClip(0, 0, 128, 160);
      if(this.state == 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         if(this.splashImages[0] != null) {
            graphics.drawImage(this.splashImages[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
         }

         // The bar shows only after the logo countdown ends and a progress value is set.
         if(this.stateTimer == 0 && loadProgress != 0) {
            graphics.setColor(12045259);
            graphics.drawLine(0, 147, 128, 147);
            graphics.setColor(16711680);
            graphics.drawLine(0, 147, loadProgress * 128 / 100, 147);
            font_mainTitle.setPalette(0);
            font_mainTitle.drawStringId(graphics, 55, 2, 152, Graphics.VCENTER | Graphics.LEFT);
         }
      } else if(this.state != 56 && this.state != 69) {
         if(this.state == 57) {
            // While paused the whole screen is cleared; otherwise only the bottom strip is,
            // leaving the info screen visible above the bar.
            if(this.paused) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 160);
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 144, 128, 16);
            }

            graphics.setColor(12045259);
            graphics.drawLine(0, 147, 128, 147);
            graphics.setColor(16711680);
            graphics.drawLine(0, 147, loadProgress * 128 / 100, 147);
            font_mainTitle.setPalette(0);
            font_mainTitle.drawStringId(graphics, 55, 2, 152, Graphics.VCENTER | Graphics.LEFT);
         } else if(this.state == 6) {
            this.drawRaceInfo(graphics);
            this.state = 57;
         } else if(this.state == 67) {
            this.drawHelpBar(graphics);
         } else {
            graphics.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            // The title art is skipped on the garage, city picker, closing, stage info and
            // scrolling text screens.
            if(this.state != 2 && this.state != 4 && this.state != 59 && this.state != 58 && this.state != 55 && this.state != 54) {
               graphics.drawImage(this.menuImages[1], 64, 5, Graphics.TOP | Graphics.HCENTER);
            }

            // The side art shows on the stage info and reward screens.
            if(this.state == 6 || this.state == 58 || this.state == 68) {
               graphics.drawImage(this.menuImages[2], 128, 31, Graphics.TOP | Graphics.RIGHT);
            }

            if(this.state == 58) {
               this.drawStageInfo(graphics);
               this.state = 57;
            } else if(this.state == 59) {
               if(this.menuImages[0] != null) {
                  graphics.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
               }

               font_mainTitle.drawTextBlockId(graphics, 48, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
               graphics.setColor(0);
               graphics.fillRect(0, 147, 128, 13);
               graphics.setColor(12045259);
               graphics.drawLine(0, 147, 128, 147);
               if(this.selectImage != null) {
                  graphics.drawImage(this.selectImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
               }
            } else if(this.state == 68) {
               this.drawRewardScreen(graphics);
            } else {
               // slide menu lines in from the right
               for(int i = 0; i < itemAnim.length; ++i) {
                  if(itemAnim[i][1] > 0) {
                     itemAnim[i][1] -= 18;
                  }

                  if(itemAnim[i][1] < 0) {
                     itemAnim[i][1] = 0;
                  }
               }

               // Top y of the first line per menu; each following line is 20 pixels lower, so the
               // main menu's four lines start at 55, 75, 95 and 115. Other menus start at 0.
               int y;
               switch(this.state) {
               case 1:
                  y = 55;
                  break;
               case 20:
                  y = 47;
                  break;
               case 21:
                  y = 38;
                  break;
               case 22:
                  y = 38;
                  break;
               default:
                  y = 0;
               }

               int menuIndex = this.findMenuIndex(this.state);
               if(menuIndex >= 0 && this.state != 4) {
                  for(int entry = this.menuRanges[menuIndex + 1]; entry <= this.menuRanges[menuIndex + 2]; ++entry) {
                     int offsetX = itemAnim[entry - this.menuRanges[menuIndex + 1]][1];
                     String label = this.getMenuLabel(this.menuEntries[entry][0]);
                     // In the stage list, the current stage's line shows text 79 once its first
                     // race is past.
                     if(this.state == 21 && this.currentStage == entry - this.menuRanges[menuIndex + 1] && this.stageRanges[this.currentStage][0] < this.stageStep) {
                        label = Text.get(0, 79).toUpperCase();
                     }

                     if(this.menuEntries[entry][0] == 28) {
                        // The sound line adds text 121 or 122, chosen by gameSound.
                        label = (new StringBuffer()).append(label).append(" ").append(Text.get(0, 121 + gameSound).toUpperCase()).toString();
                     }

                     int textX;
                     int anchor;
                     if(this.state == 1) {
                        // The main menu lines are right-aligned at per-line x positions. Other
                        // menus are centred.
                        textX = mainMenuTextX[entry - this.menuRanges[menuIndex + 1]];
                        anchor = Graphics.TOP | Graphics.RIGHT;
                     } else {
                        textX = 64;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                     }

                     if(entry == this.menuRanges[menuIndex + 1] + this.cursor) {
                        // pulsing highlight behind the selected line
                        highlightAlpha += highlightStep;
                        if(highlightAlpha <= 0) {
                           highlightStep = 16;
                        } else if(highlightAlpha >= 112) {
                           highlightStep = -16;
                        }

                        Race.fillColorRect(graphics, highlightAlpha << 24, offsetX, y + 2, 128, 16);
                        graphics.setColor(0);
                        graphics.drawLine(offsetX, y + 1, 128, y + 1);
                        graphics.setColor(13087385);
                        graphics.drawLine(offsetX, y + 16, 128, y + 16);
                        this.currentFont.setPalette(this.selectedPalette);
                        this.currentFont.drawString(graphics, label, offsetX + textX, y + 4, anchor);
                     } else {
                        // Disabled lines keep the dark backing but lose the bevel lines.
                        if(this.menuEntries[entry][1] == 0) {
                           this.currentFont.setPalette(this.disabledPalette);
                        } else {
                           graphics.setColor(13087385);
                           graphics.drawLine(offsetX, y + 1, 128, y + 1);
                           graphics.setColor(0);
                           graphics.drawLine(offsetX, y + 16, 128, y + 16);
                           this.currentFont.setPalette(this.normalPalette);
                        }

                        // 1879048192 is 0x70000000, black at alpha 112 behind each line.
                        Race.fillColorRect(graphics, 1879048192, offsetX, y + 2, 128, 16);
                        this.currentFont.drawString(graphics, label, offsetX + textX, y + 4, anchor);
                     }

                     y += 20;
                  }

                  // The main menu redraws its header art over the sliding lines and returns early,
                  // so it gets the select icon but no back icon or title label.
                  if(this.state == 1) {
                     graphics.drawImage(this.menuImages[1], 64, 5, Graphics.TOP | Graphics.HCENTER);
                     graphics.drawImage(this.menuImages[2], 128, 31, Graphics.TOP | Graphics.RIGHT);
                     graphics.setColor(0);
                     graphics.fillRect(0, 147, 128, 13);
                     graphics.setColor(12045259);
                     graphics.drawLine(0, 147, 128, 147);
                     graphics.drawImage(this.selectImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                     return;
                  }
               } else if(this.state == 2) {
                  graphics.setColor(16777215);
                  this.garage.draw(graphics);
                  // A locked car is dimmed and overlaid with the lock, and the select icon is
                  // hidden in the footer.
                  if(!this.garage.isUnlocked(this.garage.selected)) {
                     Race.fillColorRect(graphics, -1610597830, 0, 47, 128, 56);
                     graphics.drawImage(this.lockImage, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  Race.fillColorRect(graphics, -1610597830, 0, 0, 128, 47);
                  Race.fillColorRect(graphics, -1610597830, 0, 103, 128, 43);
                  Race.fillColorRect(graphics, -2130706433, 0, 24, 128, 1);
                  Race.fillColorRect(graphics, -2130706433, 0, 47, 128, 1);
                  Race.fillColorRect(graphics, -2130706433, 0, 102, 128, 1);
                  graphics.fillTriangle(3, 18, 6, 15, 6, 21);
                  graphics.fillTriangle(125, 18, 122, 15, 122, 21);
                  font_mainTitle.setLineSpacing(1);
                  font_mainTitle.drawTextBlock(graphics, this.garage.getCarName(), 64, 21, Graphics.BOTTOM | Graphics.HCENTER);
                  font_mainTitle.resetLineSpacing();
                  font_mediumText.drawStringId(graphics, Tracks.countryTextIds[Tracks.carCountry[this.garage.selected]], 110, 32, Graphics.TOP | Graphics.RIGHT);
                  font_mediumText.drawStringId(graphics, 29, 2, 103, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawStringId(graphics, 30, 2, 113, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawStringId(graphics, 31, 2, 123, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawStringId(graphics, 32, 2, 133, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 103, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 113, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 123, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 133, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, (new StringBuffer()).append("V").append(Tracks.specs[this.garage.selected][0]).append(".").append(Tracks.specs[this.garage.selected][1]).append(Text.get(0, 33)).toString(), 126, 103, Graphics.TOP | Graphics.RIGHT);
                  font_mediumText.drawString(graphics, (new StringBuffer()).append(Tracks.specs[this.garage.selected][2]).append(Text.get(0, 35)).toString(), 126, 113, Graphics.TOP | Graphics.RIGHT);
                  // specs[3] holds hundredths of a second: 542 shows as 5"42, and 503 shows as 5"3
                  // because the remainder is not padded.
                  int seconds = Tracks.specs[this.garage.selected][3] / 100;
                  font_mediumText.drawString(graphics, (new StringBuffer()).append(seconds).append("\"").append(Tracks.specs[this.garage.selected][3] - seconds * 100).toString(), 126, 123, Graphics.TOP | Graphics.RIGHT);
                  font_mediumText.drawString(graphics, (new StringBuffer()).append(Tracks.specs[this.garage.selected][4]).append(Text.get(0, 34)).toString(), 126, 133, Graphics.TOP | Graphics.RIGHT);
                  graphics.drawImage(this.carLogos[this.garage.selected], 2, 29, Graphics.TOP | Graphics.LEFT);
                  // The flag strip holds 14 by 10 frames in country order.
                  graphics.drawRegion(this.flagImage, Tracks.carCountry[this.garage.selected] * 14, 0, 14, 10, Sprite.TRANS_NONE, 126, 32, Graphics.TOP | Graphics.RIGHT);
               } else if(this.state == 29) {
                  graphics.setColor(16777215);
                  font_mediumText.setLineSpacing(-1);
                  // Text 119 + cursor describes the control scheme under the cursor.
                  font_mediumText.drawTextBlock(graphics, Text.get(0, 119 + this.cursor), 64, 35, Graphics.TOP | Graphics.HCENTER);
                  font_mediumText.resetLineSpacing();
               } else if(this.state == 23) {
                  // Yes/no boxes for quit (23), reset (30) and stage switch (66).
                  Race.drawMessageBox(graphics, Text.get(0, 113));
               } else if(this.state == 30) {
                  Race.drawMessageBox(graphics, Text.get(0, 117));
               } else if(this.state == 66) {
                  Race.drawMessageBox(graphics, Text.get(0, 118));
               }

               if(this.state == 4) {
                  Race.fillColorRect(graphics, -1610597830, 0, 0, 128, 16);
                  Race.fillColorRect(graphics, -2130706433, 0, 17, 128, 1);
                  Race.fillColorRect(graphics, -1610597830, 0, 103, 128, 43);
                  Race.fillColorRect(graphics, -2130706433, 0, 102, 128, 1);
                  graphics.setColor(16777215);
                  graphics.fillTriangle(3, 8, 6, 5, 6, 11);
                  graphics.fillTriangle(125, 8, 122, 5, 122, 11);
                  short item = this.menuEntries[this.menuRanges[menuIndex + 1] + this.cursor][0];
                  font_miniText.drawString(graphics, this.getMenuLabel(item), 64, 3, Graphics.TOP | Graphics.HCENTER);
                  // cityStats rows follow the city menu order. The offset is taken from the first
                  // id of the menu, 41.
                  int itemIndex = item - this.menuEntries[this.menuRanges[menuIndex + 1]][0];
                  font_mediumText.drawString(graphics, Text.get(0, 131), 2, 111, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, Text.get(0, 133), 2, 125, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 111, Graphics.TOP | Graphics.LEFT);
                  font_mediumText.drawString(graphics, ":", 64, 125, Graphics.TOP | Graphics.LEFT);
                  // Example: cursor 1 gives id 42 and row 1 of cityStats.
                  font_mediumText.drawString(graphics, Text.get(0, cityStats[itemIndex][0]), 126, 111, Graphics.TOP | Graphics.RIGHT);
                  font_mediumText.drawString(graphics, Text.get(0, cityStats[itemIndex][2] + 134), 126, 125, Graphics.TOP | Graphics.RIGHT);
                  int x = 0;

                  // Three thumbnails 43 pixels apart. The picked city gets a white frame; the
                  // others are tinted, and locked ones more heavily.
                  for(int i = 0; i < cityCount; ++i) {
                     graphics.drawImage(this.cityImages[i], x + 1, 47, Graphics.TOP | Graphics.LEFT);
                     if(i != itemIndex) {
                        if(!this.openCities[i]) {
                           Race.fillColorRect(graphics, -1610597830, x + 1, 48, 40, 38);
                           graphics.setColor(14906);
                        } else {
                           Race.fillColorRect(graphics, Integer.MIN_VALUE, x + 1, 48, 40, 38);
                           graphics.setColor(12303291);
                        }
                     } else {
                        graphics.setColor(16777215);
                     }

                     graphics.drawRect(x, 47, 41, 39);
                     x += 43;
                  }
               }

               if(this.state == 54) {
                  this.drawVersion(graphics);
               }

               if(this.state == 55) {
                  this.drawCredits(graphics);
               }

               // Footer: the select icon unless the car is locked or the screen is scrolling text,
               // the back icon, and the screen's own entry label except on the credits.
               graphics.setColor(0);
               graphics.fillRect(0, 147, 128, 13);
               graphics.setColor(12045259);
               graphics.drawLine(0, 147, 128, 147);
               switch(this.state) {
               case 2:
                  if(this.garage.isUnlocked(this.garage.selected)) {
                     graphics.drawImage(this.selectImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                  }
                  break;
               case 54:
               case 55:
                  break;
               default:
                  graphics.drawImage(this.selectImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
               }

               graphics.drawImage(this.backImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
               if(this.state != 55) {
                  font_miniText.setPalette(0);
                  font_miniText.drawString(graphics, this.getMenuLabel(this.state), 64, 149, Graphics.TOP | Graphics.HCENTER);
               }
            }
         }
      } else {
         // The title (56) and sound question (69) share the splash art and header. The title adds
         // stripes and a prompt that shows for 4 frames and hides for 4.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 160);
         graphics.drawImage(this.splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.fillRect(0, 0, 128, 27);
         graphics.drawImage(this.menuImages[1], 64, 5, Graphics.TOP | Graphics.HCENTER);
         if(this.state == 56) {
            graphics.drawImage(this.splashImages[2], 0, 160, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(8663345);
            graphics.drawLine(0, 27, 128, 27);
            graphics.drawLine(0, 28, 128, 28);
            graphics.drawLine(0, 135, 128, 135);
            graphics.drawLine(0, 136, 128, 136);
            graphics.setColor(16743217);
            graphics.drawLine(0, 142, 128, 142);
            graphics.drawLine(0, 144, 128, 144);
            graphics.drawLine(0, 146, 128, 146);
            if((this.stateTimer & 4) == 0) {
               font_mainTitle.drawStringId(graphics, 53, 64, 138, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            Race.drawMessageBox(graphics, Text.get(0, 116));
         }
      }

   }

   /**
    * Clears every key mask and event flag and ignores key events for lockFrames polls, so input
    * from before a screen change is dropped.
    */
   public static final void resetInput(int lockFrames) {
      inputLockFrames = lockFrames;
      keyStates = 0;
      keysPressed = 0;
      previousKeysHold = 0;
      keysHold = 0;

      for(int i = 0; i < t_keyConfig.length; ++i) {
         t_keyConfig[i][2] = 0;
         t_keyConfig[i][3] = 0;
         t_keyConfig[i][4] = 0;
         t_keyConfig[i][5] = 0;
      }

   }

   /**
    * Outside races, a key that matches the next mask in cheat advances the sequence, and any other
    * key restarts it. A full match runs unlockAll.
    */
   final void checkCheat(int keyCode) {
      if(this.state == 7) {
         ;
      } else {
         // the sequence must be typed with at most 2 seconds between keys
         if(System.currentTimeMillis() - this.cheatTime > 2000L && this.cheatTime != 0L) {
            this.cheatPos = 0;
            this.cheatTime = 0L;
         }

         // Keys missing from t_keyConfig give mask 0 and restart the sequence.
         if((keysToMask(keyCode) & this.cheat[this.cheatPos]) != 0) {
            ++this.cheatPos;
            this.cheatTime = System.currentTimeMillis();
            if(this.cheatPos == this.cheat.length) {
               this.unlockAll();
               this.cheatPos = 0;
               this.cheatTime = 0L;
            }
         } else {
            this.cheatPos = 0;
         }

      }
   }

   /**
    * Ignored while input is locked, on the race loading and info screens (57, 6, 58) and while
    * idle. Marks the key as pressed for updateKeys and adds its mask for pollInput; it is
    * synchronized with pollInput because events arrive on another thread.
    */
   protected final synchronized void keyPressed(int keyCode) {
      if(inputLockFrames <= 0) {
         if(this.state != 57 && this.state != 6 && this.state != 58 && this.loopState != 1) {
            int index;
            if((index = keyIndex(keyCode)) < 0) {
               return;
            }

            t_keyConfig[index][2] = 0;
            t_keyConfig[index][3] = 0;
            t_keyConfig[index][4] = 1;
            keysPressed |= t_keyConfig[index][1];
            this.checkCheat(keyCode);
            ++keyPressCount;
         }
      }
   }

   protected final void keyRepeated(int keyCode) {
      if(this.loopState != 1) {
         if(inputLockFrames <= 0) {
            ++keyRepeatCount;
            int index;
            if((index = keyIndex(keyCode)) < 0) {
               return;
            }

            // Counts the repeats in column 2 for the key.
            ++t_keyConfig[index][2];
            t_keyConfig[index][3] = 0;
         }
      }
   }

   protected final synchronized void keyReleased(int keyCode) {
      if(this.loopState != 1) {
         if(inputLockFrames <= 0) {
            int index;
            if((index = keyIndex(keyCode)) < 0) {
               return;
            }

            // Marks the key as released for updateKeys and adds its mask for pollInput.
            t_keyConfig[index][2] = 0;
            t_keyConfig[index][3] = 0;
            t_keyConfig[index][5] = 1;
            keysReleased |= t_keyConfig[index][1];
            ++keyReleaseCount;
         }
      }
   }

   public final synchronized void pollInput() {
      if(this.loopState != 1) {
         if(inputLockFrames > 0) {
            --inputLockFrames;
         }

         // keys pressed and released within one frame still count once
         int tapped = keysPressed & keysReleased;
         keyStates |= keysPressed | extraSingleShotKeys;
         keyStates &= ~keysReleased;
         keyStates |= tapped;
         keysPressed = 0;
         // A tap's bits are carried over in keysReleased, so the next poll clears them. A key
         // pressed and released between polls is therefore set for exactly one frame.
         keysReleased = tapped;
         this.updateKeys();
      }
   }

   /**
    * Mask -1 asks whether any key is set and never consumes. Otherwise, consuming clears the
    * matched bits, so one press acts once even if several checks follow.
    */
   public static final boolean isKeyHeld(int mask, boolean consume) {
      boolean held;
      if(mask == -1) {
         held = keyStates != 0;
      } else if((held = (keyStates & mask) != 0) && consume) {
         keyStates &= ~mask;
      }

      return held;
   }

   /**
    * Index of the key code in t_keyConfig, or -1.
    */
   private static int keyIndex(int keyCode) {
      for(int i = 0; i < t_keyConfig.length; ++i) {
         if(keyCode == t_keyConfig[i][0]) {
            return i;
         }
      }

      return -1;
   }

   private static int keysToMask(int keyCode) {
      int index;
      if((index = keyIndex(keyCode)) >= 0) {
         return t_keyConfig[index][1];
      } else {
         return 0;
      }
   }

   /**
    * Forwards an edge of a platform key-state bit to the race as keyCode. A bit set now but not
    * before is a press, and the reverse is a release.
    */
   private boolean handleKey(int mask, int keyCode) {
      if((keysHold & mask) != 0) {
         if((previousKeysHold & mask) == 0) {
            this.race.onKeyPressed(keyCode);
            return true;
         }
      } else if((previousKeysHold & mask) != 0) {
         this.race.onKeyReleased(keyCode);
         return true;
      }

      return false;
   }

   /**
    * Reads the platform key states at each poll and, in a running race, turns their changes into
    * press and release calls. Scheme 0 also forwards up as key 2; scheme 1 does not.
    */
   private void updateKeys() {
      if(this.loopState != 1) {
         if(inputLockFrames <= 0) {
            previousKeysHold = keysHold;
            keysHold = this.getKeyStates();
            boolean inRace = false;
            if(this.race != null && this.state == 7 && !this.race.paused) {
               inRace = true;
               if(controlType == 0) {
                  // These masks are the platform GameCanvas key-state bits, not the masks in
                  // t_keyConfig. Each bit is forwarded to the race as the key code beside it.
                  this.handleKey(LEFT_PRESSED, KEY_NUM4);
                  this.handleKey(RIGHT_PRESSED, KEY_NUM6);
                  this.handleKey(FIRE_PRESSED, KEY_NUM5);
                  this.handleKey(UP_PRESSED, KEY_NUM2);
                  this.handleKey(DOWN_PRESSED, KEY_NUM8);
                  this.handleKey(GAME_A_PRESSED, KEY_NUM7);
                  this.handleKey(GAME_B_PRESSED, KEY_NUM9);
               } else {
                  this.handleKey(LEFT_PRESSED, KEY_NUM4);
                  this.handleKey(RIGHT_PRESSED, KEY_NUM6);
                  this.handleKey(FIRE_PRESSED, KEY_NUM5);
                  this.handleKey(GAME_A_PRESSED, KEY_NUM7);
                  this.handleKey(DOWN_PRESSED, KEY_NUM8);
                  this.handleKey(GAME_B_PRESSED, KEY_NUM9);
               }
            }

            // During a running race, keys flagged in column 6 have their event flags dropped, so
            // they reach the race only through the polled states above. Other keys pass their
            // event flags to the race. Outside a race the flags are only cleared.
            for(int i = 0; i < t_keyConfig.length; ++i) {
               if(inRace && t_keyConfig[i][6] > 0) {
                  t_keyConfig[i][5] = 0;
                  t_keyConfig[i][4] = 0;
               } else {
                  if(t_keyConfig[i][4] > 0) {
                     if(this.race != null && this.state == 7) {
                        this.race.onKeyPressed(t_keyConfig[i][0]);
                     }

                     t_keyConfig[i][4] = 0;
                  }

                  if(t_keyConfig[i][5] > 0) {
                     if(this.race != null && this.state == 7) {
                        this.race.onKeyReleased(t_keyConfig[i][0]);
                     }

                     t_keyConfig[i][5] = 0;
                     t_keyConfig[i][4] = 0;
                  }
               }
            }

         }
      }
   }

   public static final void loadSounds() {
      // The sound pack is read without preloading, so each entry comes straight from the stream. A
      // failed entry leaves its slot null, and playSound skips it.
      openResource("/Res/sounds", false);
      soundPlayer = new Player[12];
      soundData = new ByteArrayInputStream[12];

      for(int i = 0; i < 12; ++i) {
         try {
            byte[] data = readResource(i, true);
            soundData[i] = new ByteArrayInputStream(data);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      clearResources();
   }

   public static final void stopSound(int sound) {
      // 32767 stops and closes every player and rewinds each stream so the sound can play again.
      // Empty slots throw into the per-slot catch.
      if(sound == 32767) {
         for(int i = 0; i < 12; ++i) {
            try {
               soundPlayer[i].stop();
               soundPlayer[i].close();
               soundPlayer[i] = null;
               soundData[i].reset();
            } catch (Exception e) {
            }
         }

      } else {
         // A single sound is only closed.
         if(!isInvalidSound(sound) && soundPlayer != null) {
            if(soundPlayer[sound] != null) {
               try {
                  soundPlayer[sound].close();
                  soundPlayer[sound] = null;
               } catch (Exception e) {
               }

            }
         }
      }
   }

   private static boolean isInvalidSound(int sound) {
      if(sound >= 0 && sound < 12) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Only one sound plays at a time, because every player is stopped first. A loop count of -1
    * repeats until stopped, as the menu music uses.
    */
   public static final void playSound(int sound, int loopCount) {
      if(gameSound != 0) {
         if(!isInvalidSound(sound)) {
            if(soundPlayer != null) {
               if(soundData[sound] != null) {
                  try {
                     stopSound(32767);
                     soundPlayer[sound] = Manager.createPlayer(soundData[sound], "audio/midi");
                     soundPlayer[sound].prefetch();
                     soundPlayer[sound].setLoopCount(loopCount);
                     soundPlayer[sound].start();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }
            }
         }
      }
   }

   /**
    * Player state of the sound, or -1 when sound is off, the index is out of range or no player
    * exists.
    */
   public static final int getSoundState(int sound) {
      if(gameSound == 0) {
         return -1;
      } else if(!isInvalidSound(sound) && soundPlayer != null) {
         return soundPlayer[sound] != null ? soundPlayer[sound].getState() : -1;
      } else {
         return -1;
      }
   }

   // pack layout: 2-byte count, 4-byte offsets, then the entries
   private static byte[] readResource(int index, boolean copy) {
      // Valid indexes stop one short of numResources, because an entry's size is the next offset
      // minus its own. A size of 0 gives null.
      if(index >= 0 && index < numResources - 1) {
         int size;
         if((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
         } else if(resourceArrays != null) {
            if(copy) {
               byte[] data = new byte[size];
               System.arraycopy(resourceArrays, index, data, 0, size);
               return data;
            } else {
               // A preloaded pack returns its shared array.
               return resourceArrays[index];
            }
         } else {
            byte[] data = null;

            try {
               DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
               // Skips the 2-byte count, the 4-byte offsets table and then the entry's offset:
               // with 6 offsets, entry 2 starts 26 bytes plus its offset into the file.
               in.skip(2 + 4 * numResources + resourceOffsets[index]);
               data = new byte[size];
               in.readFully(data);
               in.close();
            } catch (Exception e) {
            }

            System.gc();
            return data;
         }
      } else {
         return null;
      }
   }

   private static boolean openResource(String path, boolean preload) {
      // Clears any open pack first, so only one pack is open at a time.
      clearResources();
      resourcePath = path;

      try {
         System.gc();
         DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
         System.gc();
         // The count and the offsets are little-endian.
         numResources = in.read() & 255;
         numResources += (in.read() & 255) << 8;
         resourceOffsets = new int[numResources];

         for(int i = 0; i < numResources; ++i) {
            resourceOffsets[i] = in.read() & 255;
            resourceOffsets[i] += (in.read() & 255) << 8;
            resourceOffsets[i] += (in.read() & 255) << 16;
            resourceOffsets[i] += (in.read() & 255) << 24;
         }

         if(preload) {
            resourceArrays = new byte[numResources][];

            // Entries are read in order straight after the header, so preloading relies on
            // ascending offsets with no gaps.
            for(int i = 0; i < numResources - 1; ++i) {
               int size;
               if((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                  resourceArrays[i] = new byte[size];
                  in.readFully(resourceArrays[i]);
               }
            }
         }

         in.close();
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void clearResources() {
      // Forgets the open pack, so readResource returns null until the next openResource.
      resourcePath = null;
      resourceOffsets = null;
      resourceArrays = null;
      numResources = 0;
      System.gc();
   }

   private static void loadStrings() {
      try {
         // Loaded once; Text table 0 then serves every Text.get(0, id) call.
         if(strTable != null) {
            return;
         }

         strTable = new Text();
         System.gc();
         byte[] strings = new byte[3510];
         byte[] offsets = new byte[280];
         InputStream in = "a".getClass().getResourceAsStream("/Res/STR.bin");
         in.read(strings);
         in.close();
         in = "a".getClass().getResourceAsStream("/Res/STR.off");
         in.read(offsets);
         in.close();
         Text.load(0, strings, offsets);
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Wraps and measures the credits on first use, then scrolls them up from the bottom edge by
    * _stringsStep pixels per frame. Past the text height plus 160 it returns to the menu, so a
    * 300-pixel text starting at 10 takes 226 frames.
    */
   private void drawCredits(Graphics graphics) {
      if(this.msg_credits == null) {
         this.msg_credits = Text.get(0, 137);
         font_mediumText.setLineSpacing(0);
         font_mediumText.wrapText(this.msg_credits);
         this._endStringsPosY = Font.textHeight + 160;
      }

      font_mediumText.setLineSpacing(0);
      font_mediumText.drawTextBlock(graphics, this.msg_credits, 64, 160 - this._stringsStartY, Graphics.TOP | Graphics.HCENTER);
      font_mediumText.resetLineSpacing();
      this._stringsStartY += this._stringsStep;
      if(this._stringsStartY > this._endStringsPosY) {
         this.goBack();
      }
   }

   /**
    * Builds the version text once by putting the app's version property in place of %v, then
    * scrolls it like the credits.
    */
   private void drawVersion(Graphics graphics) {
      if(this.msg_version == null) {
         this.msg_version = Text.get(0, 138);
         int marker = this.msg_version.indexOf("%v");
         this.msg_version = (new StringBuffer()).append(this.msg_version.substring(0, marker)).append(Asphalt3D.instance.getAppProperty("MIDlet-Version")).append(this.msg_version.substring(marker + 2)).toString();
         font_mediumText.setLineSpacing(-2);
         font_mediumText.wrapText(this.msg_version);
         this._endVersionPosY = Font.textHeight + 160;
      }

      font_mediumText.setLineSpacing(-2);
      font_mediumText.drawTextBlock(graphics, this.msg_version, 64, 160 - this._stringsStartY, Graphics.TOP | Graphics.HCENTER);
      font_mediumText.resetLineSpacing();
      this._stringsStartY += this._stringsStep;
      if(this._stringsStartY > this._endVersionPosY) {
         this.goBack();
      }
   }

   /**
    * Stage info: the race's city image, the stage name (text 102 + stage), a race counter, the
    * mode description and, until the next stage opens, the car reward. In stage 2 at step 4 the
    * counter reads 2/3.
    */
   private void drawStageInfo(Graphics graphics) {
      if(this.menuImages[0] != null && this.menuImages[2] != null) {
         graphics.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.menuImages[2], 128, 31, Graphics.TOP | Graphics.RIGHT);
      }

      Race.drawPanel(graphics, -1608507360, 2, 45, 124, 88);
      int first = this.stageRanges[this.currentStage][0];
      int last = this.stageRanges[this.currentStage][1];
      int raceNumber = this.stageStep - first + 1;
      int raceTotal = last - first + 1;
      Image image = null;

      try {
         image = Image.createImage((new StringBuffer()).append("/Res/it0").append(this.stageSetup[this.stageStep][1] + 1).append(".png").toString());
      } catch (Exception e) {
      }

      if(image != null) {
         graphics.drawImage(image, 2, 2, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setColor(16777215);
      graphics.drawRect(2, 2, image.getWidth(), image.getHeight());
      font_miniText.setPalette(1);
      font_miniText.drawTextBlock(graphics, Text.get(0, 102 + this.currentStage), 84, 2 + image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      font_mainTitle.setPalette(1);
      font_mainTitle.drawString(graphics, (new StringBuffer()).append(Text.get(0, 56)).append(raceNumber).append("/").append(raceTotal).toString(), 64, 51, Graphics.TOP | Graphics.HCENTER);
      String description = this.getModeDescription(this.stageSetup[this.stageStep][2]);
      font_mediumText.setPalette(0);
      font_mediumText.setLineSpacing(-1);
      font_mediumText.wrapText(description);
      int textHeight = Font.textHeight;
      font_mediumText.drawTextBlock(graphics, description, 64, 87, Graphics.HCENTER | Graphics.VCENTER);
      int car;
      // Text 5 + car names the reward car. The line sits below the wrapped description, using its
      // measured height.
      if((car = this.unlockTable[this.currentStage][colCar]) != -1 && !this.isNextStageOpen(this.currentStage)) {
         String reward = (new StringBuffer()).append(Text.get(0, 57)).append(":\n").append(Text.get(0, 5 + car)).toString();
         font_mainTitle.setPalette(1);
         font_mainTitle.drawTextBlock(graphics, reward, 64, 87 + textHeight / 2 + 3, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Race info for quick races: the city image, title text 58, the mode name and its description.
    */
   private void drawRaceInfo(Graphics graphics) {
      if(this.menuImages[0] != null && this.menuImages[2] != null) {
         graphics.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.menuImages[2], 128, 31, Graphics.TOP | Graphics.RIGHT);
      }

      Race.drawPanel(graphics, -1608507360, 2, 45, 124, 70);
      Image image = null;

      try {
         image = Image.createImage((new StringBuffer()).append("/Res/it0").append(this.level + 1).append(".png").toString());
      } catch (Exception e) {
      }

      if(image != null) {
         graphics.drawImage(image, 2, 2, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setColor(16777215);
      graphics.drawRect(2, 2, image.getWidth(), image.getHeight());
      font_miniText.setPalette(1);
      font_miniText.drawTextBlock(graphics, Text.get(0, 58).toUpperCase(), 84, 2 + image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      font_mainTitle.setPalette(1);
      font_mainTitle.drawString(graphics, this.getModeName(this.raceMode), 64, 51, Graphics.TOP | Graphics.HCENTER);
      String description = this.getModeDescription(this.raceMode);
      font_mediumText.setPalette(0);
      font_mediumText.setLineSpacing(0);
      font_mediumText.drawTextBlock(graphics, description, 64, 87, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Prompt before the race, blinking on bit 4 of stateTimer.
    */
   private void drawHelpBar(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 144, 128, 16);
      if((this.stateTimer & 4) == 0) {
         font_mainTitle.setPalette(0);
         font_mainTitle.drawStringId(graphics, 54, 64, 152, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Cycles to the next reward column that the finished stage's row (currentStage - 1) fills,
    * skipping -1 cells. From column 1 on stage 0's row it goes to 2, then past 3 to 1. It needs
    * currentStage above 0 and at least one filled cell.
    */
   final void nextReward() {
      do {
         ++this.rewardColumn;
         if(this.rewardColumn > 3) {
            this.rewardColumn = 1;
         }
      } while(this.unlockTable[this.currentStage - 1][this.rewardColumn] == -1);

   }

   /**
    * Same cycle as nextReward, backwards.
    */
   final void prevReward() {
      do {
         --this.rewardColumn;
         if(this.rewardColumn < 1) {
            this.rewardColumn = 3;
         }
      } while(this.unlockTable[this.currentStage - 1][this.rewardColumn] == -1);

   }

   final String getRewardText() {
      // A city is named by its id, a car by text 10 + car, and a mode by its id.
      switch(this.rewardColumn) {
      case 1:
         return this.getCityName(this.unlockTable[this.currentStage - 1][this.rewardColumn]);
      case 2:
         return Text.get(0, 10 + this.unlockTable[this.currentStage - 1][this.rewardColumn]);
      case 3:
         return this.getModeName(this.unlockTable[this.currentStage - 1][this.rewardColumn]);
      default:
         return Text.get(0, 49);
      }
   }

   final Image getRewardImage() {
      // The city image index is id - 41, the car logo is chosen by car index, and the mode reward
      // shows copChaseImage.
      switch(this.rewardColumn) {
      case 1:
         return this.cityImages[this.unlockTable[this.currentStage - 1][this.rewardColumn] - 41];
      case 2:
         return this.carLogos[this.unlockTable[this.currentStage - 1][this.rewardColumn]];
      case 3:
         return this.copChaseImage;
      default:
         return null;
      }
   }

   /**
    * Reward screen laid out below the header art. A title band shows text 97 + the completed
    * stage, then a panel holds a label, the reward image 30 pixels down, arrows that blink when
    * the stage has more than one reward, and the reward name under the image.
    */
   private void drawRewardScreen(Graphics graphics) {
      Race.fillColorRect(graphics, -1610597830, 0, this.menuImages[1].getHeight() + 8, 128, 24);
      graphics.setColor(12045259);
      graphics.drawLine(0, this.menuImages[1].getHeight() + 8, 128, this.menuImages[1].getHeight() + 8);
      graphics.setColor(12045259);
      graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 24, 128, this.menuImages[1].getHeight() + 8 + 24);
      font_mainTitle.setPalette(0);
      font_mainTitle.drawStringId(graphics, 97 + this.currentStage - 1, 64, this.menuImages[1].getHeight() + 8 + 12, Graphics.HCENTER | Graphics.VCENTER);
      Race.fillColorRect(graphics, -1610597830, 0, this.menuImages[1].getHeight() + 8 + 24 + 16, 128, 72);
      graphics.setColor(12045259);
      graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 24 + 16, 128, this.menuImages[1].getHeight() + 8 + 24 + 16);
      graphics.setColor(12045259);
      graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 24 + 16 + 72, 128, this.menuImages[1].getHeight() + 8 + 24 + 16 + 72);
      font_mainTitle.setPalette(0);
      font_mainTitle.drawString(graphics, (new StringBuffer()).append(Text.get(0, 59)).append(":").toString(), 64, this.menuImages[1].getHeight() + 8 + 24 + 16 + 3, Graphics.TOP | Graphics.HCENTER);
      int y = this.menuImages[1].getHeight() + 8 + 24 + 16 + 3;
      if((this.stateTimer & 4) != 0 && this.countAvailableSlots(this.currentStage - 1) > 1) {
         graphics.setColor(16777215);
         int arrowY = y + 30;
         graphics.fillTriangle(24, arrowY, 29, arrowY + 5, 29, arrowY - 5);
         graphics.fillTriangle(104, arrowY, 99, arrowY + 5, 99, arrowY - 5);
      }

      Image image = this.getRewardImage();
      if(image != null) {
         graphics.drawImage(image, 64, y + 30, Graphics.HCENTER | Graphics.VCENTER);
      }

      if(image != null) {
         // The name goes 3 pixels below the image, or 50 below the label line when there is no
         // image.
         y += 30 + image.getHeight() / 2 + 3;
      } else {
         y += 50;
      }

      font_mainTitle.setPalette(0);
      font_mainTitle.drawTextBlock(graphics, this.getRewardText(), 64, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(0);
      graphics.fillRect(0, 147, 128, 13);
      graphics.setColor(12045259);
      graphics.drawLine(0, 147, 128, 147);
      graphics.drawImage(this.selectImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
      font_mediumText.setPalette(0);
      font_mediumText.drawStringId(graphics, 60, 0, 149, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Integer math returns the value itself while 1000 * value fits in an int, up to 2147483 in
    * size; beyond that the product wraps and the result differs.
    */
   public static final int normalize(int value) {
      return 1000 * value / 1000;
   }

   /**
    * A random step from 0 to range - 1.
    */
   public static final int randomStep(int range) {
      // range must be positive, otherwise Random throws.
      return random.nextInt(range);
   }
}
