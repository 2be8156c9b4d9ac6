/*
 * Runs the frame loop and the menu scenes, and holds the game state that every unit reads and
 * writes through static fields. run repaints about every 70 ms. The draw methods here first read
 * input, may change scene, and then draw the current screen. Key events set bits in keyStates and
 * store the last key id in actionPressed. The pools enemyUnits, enemyShots, playerShots and
 * pickups are made by loadCommonResources and filled at their first free slot. The vibration flag
 * and the five high scores share one RecordStore record, read in the constructor and rewritten
 * whenever either changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen Canvas under StageScreen: the frame loop, the keys, the scenes and the menu
 * screens, and the game state that Enemy, Bullet and Pickup share. Positions are hundredths of a
 * pixel, as in UnitData.
 */
public abstract class GameCore extends Canvas implements Runnable {
   // Scene each menu item opens: new game, continue, settings, ranking, help, about, exit.
   private static final byte[] MENU_SCENES = {2, 5, 13, 14, 9, 11, 18};

   public static GameMIDlet midlet;
   public static Enemy playerShip;
   public static Enemy[] enemyUnits;
   public static Bullet[] enemyShots;
   public static Bullet[] playerShots;
   public static Pickup[] pickups;
   /**
    * Counts of live entries in the pools, kept by whoever adds or removes an entry; the pool
    * arrays themselves may hold empty slots between entries.
    */
   public static byte enemyCount, enemyShotCount, playerShotCount, pickupCount;
   public static byte[][][] waves;
   public static byte stageIndex, lives, bombs, bombFlash, hpShadow, respawnTimer;
   public static byte fireCooldown, fireInterval, weaponMode, shotStep, collisionLock;
   public static int score;
   public static boolean invulnerable, bombRequested, vibration;
   public static Sprite hurtSprite;
   public static int frameCounter;
   private static Random random = new Random();

   /**
    * Starting scene; changeScene and setScene replace it as screens move on.
    */
   public byte scene = 3;
   public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public int actionPressed;
   public byte stateTimer = 5;
   public int loadStep;
   public boolean needsInit;
   public byte resumeFlag;
   public int frameTick;
   public Image overlayImage;
   public Image stageIntroImage;
   public Image[] backgroundLayers = new Image[3];
   public int[] highScores = {1000, 800, 600, 400, 200};
   public String[] highNames = {"AAA", "BBB", "CCC", "DDD", "EEE"};
   /**
    * One bit per key id from keyId, set on press and cleared on release; ids reach 19, so an int
    * has room.
    */
   private int keyStates;
   boolean running = true;
   private byte menuIndex;
   /**
    * The three letters of the name being entered; they are kept after an entry, so the next entry
    * starts from the last name.
    */
   private char[] name = {'A', 'A', 'A'};
   private byte namePos;

   public GameCore(GameMIDlet midlet) {
      GameCore.midlet = midlet;
      setFullScreenMode(true);
      loadRecords();
      overlayImage = loadImage("/menu.png");
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         ++frameCounter;
         repaint();
         serviceRepaints();
         // Sleeps for what is left of a 70 ms frame; a frame that took longer still sleeps 1 ms,
         // so the loop always yields.
         long wait = 70 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   // Key ids: 10 to 13 the arrows, 14 select, 1 to 9 the digits, 17 and 18 the soft keys,
   // 19 any other key.
   private static byte keyId(int keyCode) {
      // Negative codes are the usual MIDP arrow, select and soft key codes, mapped to fixed ids.
      switch (keyCode) {
      case -1: return 11;
      case -2: return 13;
      case -3: return 10;
      case -4: return 12;
      case -5: return 14;
      case -6: return 17;
      case -7: return 18;
      }
      // Codes 49 to 57 are the characters '1' to '9' and become ids 1 to 9; '0', '*', '#' and
      // anything else fall to 19.
      return (byte)(keyCode >= 49 && keyCode <= 57 ? keyCode - 48 : 19);
   }

   protected void keyPressed(int keyCode) {
      byte id = keyId(keyCode);
      keyStates |= 1 << id;
      // Holds only the last key pressed, so two keys pressed in one frame count as the later one.
      actionPressed = id;
   }

   protected void keyReleased(int keyCode) {
      keyStates &= ~(1 << keyId(keyCode));
   }

   public boolean isKeyDown(byte id) {
      return (keyStates & 1 << id) != 0;
   }

   public boolean isKeyPressed(byte id) {
      return actionPressed == id;
   }

   public void setScene(byte s) {
      scene = s;
   }

   /** Like setScene, but a key held now must be pressed again to count in the new scene. */
   public void changeScene(byte s) {
      scene = s;
      keyStates = 0;
   }

   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println("Load image error: " + path);
         return null;
      }
   }

   /** A random number from min to max, both included. */
   public static int randomRange(int min, int max) {
      // Example: min 2 and max 5 call nextInt(4), giving 0 to 3, so 2 to 5; max below min makes
      // nextInt throw.
      return min + random.nextInt(max - min + 1);
   }

   public static int nextRandom() {
      // The unsigned shift clears the sign bit, so the result is never negative and callers can
      // use % to get 0 up to n-1.
      return random.nextInt() >>> 1;
   }

   /** Frames between two spawns of one wave row. */
   public static byte attackInterval(int kind) {
      switch (kind) {
      case -1:
      case 0:
      case 1:
         return 12;
      case 10:
         return 40;
      default:
         return 1;
      }
   }

   public static void spawnEnemy(int kind, int unitType) {
      // When all 16 slots are taken, the enemy is dropped and enemyCount is left unchanged.
      for (int i = 0; i < enemyUnits.length; ++i) {
         if (enemyUnits[i] == null) {
            enemyUnits[i] = new Enemy(kind, (byte)unitType);
            ++enemyCount;
            return;
         }
      }
   }

   /** Takes hit points off an enemy; at none it explodes, scores and may leave a pickup. */
   public static void hitEnemy(Enemy enemy, byte damage) {
      enemy.power -= damage;
      if (enemy.power > 0) {
         return;
      }
      // Mode 6 is the exploding mode, the same one damagePlayer uses for the ship.
      enemy.mode = 6;
      score += enemy.scoreValue;
      // One kill in four leaves a pickup of a random kind from 0 to 3; with all six pickup slots
      // full, nothing is dropped.
      if (nextRandom() % 4 == 0) {
         for (int i = 0; i < pickups.length; ++i) {
            if (pickups[i] == null) {
               pickups[i] = new Pickup(enemy.posX, enemy.posY, nextRandom() % 4);
               ++pickupCount;
               break;
            }
         }
      }
   }

   /** Takes hit points off the ship unless it blinks; at none it explodes. */
   public static void damagePlayer(byte damage) {
      // A positive timer means the ship is blinking after a hit or a respawn, so it takes no
      // damage and does not vibrate.
      if (playerShip.timer > 0) {
         return;
      }
      if (vibration) {
         Display.getDisplay(midlet).vibrate(200);
      }
      playerShip.power -= damage;
      if (playerShip.power <= 0) {
         // Power is clamped at 0, so a display of hit points never goes negative.
         playerShip.power = 0;
         playerShip.mode = 6;
      }
   }

   public void handleBombRequest() {
      bombRequested = false;
   }

   public void loadCommonResources() {
      // New arrays drop every unit of the last game or stage, so the counts must be reset
      // alongside them.
      enemyUnits = new Enemy[16];
      enemyShots = new Bullet[48];
      playerShots = new Bullet[24];
      pickups = new Pickup[6];
   }

   public void loadBackgroundLayers() {
      for (int i = 0; i < 3; ++i) {
         backgroundLayers[i] = loadImage("/bg" + stageIndex + "_" + i + ".png");
      }
   }

   /** Frees the last stage's layers before an intro image is loaded. */
   public void prepareStageIntro() {
      for (int i = 0; i < 3; ++i) {
         backgroundLayers[i] = null;
      }
      // Asks for the freed layer images to be collected before the next large image is loaded.
      System.gc();
   }

   public void updatePause() {
      frameTick = frameCounter / 6;
   }

   public void exitGame() {
      // The flag makes exit run once, even when several screens ask for it.
      if (running) {
         running = false;
         midlet.exit();
      }
   }

   private void clear(Graphics g, int color) {
      g.setColor(color);
      // 176 by 220 is the screen size every draw method assumes.
      g.fillRect(0, 0, 176, 220);
   }

   /** Draws lines split at '\n', 20 px apart, centred. */
   private void drawLines(Graphics g, String text, int y) {
      int start = 0;
      // Each '\n' ends one line: "A\nB" draws "A" at y and "B" at y + 20; anchor 17 is TOP and
      // HCENTER about x 88.
      for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1, y += 20) {
         g.drawString(text.substring(start, end), 88, y, 17);
      }
      // Whatever follows the last '\n', or the whole text when it has none, goes on the last line.
      g.drawString(text.substring(start), 88, y, 17);
   }

   /** A text page that any key leaves for the menu. */
   private void drawPage(Graphics g, String text) {
      clear(g, 0x002244);
      g.setColor(0xFFFFFF);
      drawLines(g, text, 20);
      if (actionPressed != 0) {
         changeScene((byte)4);
      }
   }

   public void drawSplash(Graphics g) {
      clear(g, 0);
      // The splash image is held where the stage intros hold theirs.
      if (stageIntroImage == null) {
         stageIntroImage = loadImage("/splash.png");
      }
      g.drawImage(stageIntroImage, 88, 110, 3);
      // Leaves after 40 frames, about 2.8 s at 70 ms a frame, or at once on a key; the image is
      // dropped on the way out.
      if (frameCounter > 40 || actionPressed != 0) {
         stageIntroImage = null;
         changeScene((byte)4);
      }
   }

   public void drawMenu(Graphics g) {
      // shown holds indexes into MENU_SCENES, which are also the indexes of the item labels in
      // StageData's texts.
      byte[] shown = new byte[MENU_SCENES.length];
      byte count = 0;
      for (byte i = 0; i < MENU_SCENES.length; ++i) {
         // Item 1, continue, is listed only while a game can be resumed (resumeFlag 1).
         if (i != 1 || resumeFlag == 1) {
            shown[count++] = i;
         }
      }
      // When continue disappears, the list shrinks and a cursor past the end goes back to the top.
      if (menuIndex >= count) {
         menuIndex = 0;
      }
      if (isKeyPressed((byte)11)) {
         // Adding count - 1 wraps up without a negative value: index 0 in a list of 6 becomes 5.
         menuIndex = (byte)((menuIndex + count - 1) % count);
      } else if (isKeyPressed((byte)13)) {
         menuIndex = (byte)((menuIndex + 1) % count);
      } else if (isKeyPressed((byte)14)) {
         // Maps the highlighted row back to its original item, so a hidden continue does not shift
         // the scenes the other items open.
         changeScene(MENU_SCENES[shown[menuIndex]]);
      }
      clear(g, 0x002244);
      for (int i = 0; i < count; ++i) {
         g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
         g.drawString(StageData.text(shown[i]), 88, 30 + i * 22, 17);
      }
   }

   public void drawHelp(Graphics g) {
      drawPage(g, StageData.text(7));
   }

   public void drawAbout(Graphics g) {
      drawPage(g, StageData.text(8));
   }

   /** Select turns vibration on or off and saves it; any other key goes back. */
   public void drawSettings(Graphics g) {
      if (isKeyPressed((byte)14)) {
         vibration = !vibration;
         // The whole record is rewritten, high scores included.
         saveRecords();
      } else if (actionPressed != 0) {
         changeScene((byte)4);
      }
      clear(g, 0x002244);
      g.setColor(0xFFFFFF);
      g.drawString(StageData.text(2), 88, 40, 17);
      g.drawString(StageData.text(9) + StageData.text(vibration ? 14 : 15), 88, 90, 17);
   }

   public void drawRanking(Graphics g) {
      clear(g, 0x002244);
      g.setColor(0xFFFF00);
      g.drawString(StageData.text(3), 88, 20, 17);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < 5; ++i) {
         g.drawString((i + 1) + ". " + highNames[i], 30, 60 + i * 24, 20);
         // Anchor 24 is TOP and RIGHT, so the scores line up at x 150.
         g.drawString(String.valueOf(highScores[i]), 150, 60 + i * 24, 24);
      }
      if (actionPressed != 0) {
         changeScene((byte)4);
      }
   }

   /** Up and down choose a letter, select takes it; the third one enters the score. */
   public void drawScoreEntry(Graphics g) {
      if (isKeyPressed((byte)11)) {
         // Up steps forward through the alphabet, wrapping Z to A; down steps back, wrapping A to
         // Z.
         name[namePos] = name[namePos] == 'Z' ? 'A' : (char)(name[namePos] + 1);
      } else if (isKeyPressed((byte)13)) {
         name[namePos] = name[namePos] == 'A' ? 'Z' : (char)(name[namePos] - 1);
      } else if (isKeyPressed((byte)14) && ++namePos == name.length) {
         int i = 4;
         // Shifts lower entries down from the bottom until the right place is found: with scores
         // 1000, 800, 600, 400 and 200, a score of 900 moves 800, 600 and 400 down, lands at index
         // 1, and pushes 200 off the table.
         for (; i > 0 && score > highScores[i - 1]; --i) {
            // The comparison is strict, so a score equal to a stored one goes below it.
            highScores[i] = highScores[i - 1];
            highNames[i] = highNames[i - 1];
         }
         highScores[i] = score;
         highNames[i] = new String(name);
         namePos = 0;
         saveRecords();
         changeScene((byte)14);
      }
      clear(g, 0x002244);
      g.setColor(0xFFFFFF);
      g.drawString(StageData.text(16), 88, 40, 17);
      g.drawString(String.valueOf(score), 88, 70, 17);
      for (int i = 0; i < name.length; ++i) {
         g.setColor(i == namePos ? 0xFFFF00 : 0xFFFFFF);
         g.drawChar(name[i], 64 + i * 24, 110, 17);
      }
   }

   /** The left soft key ends the game, the right one goes back. */
   public void drawConfirmScreen(Graphics g) {
      if (isKeyPressed((byte)17)) {
         // Scene 8 is the one that ends the MIDlet.
         changeScene((byte)8);
      } else if (isKeyPressed((byte)18)) {
         changeScene((byte)4);
      }
      clear(g, 0x002244);
      g.setColor(0xFFFFFF);
      g.drawString(StageData.text(10), 88, 90, 17);
      g.drawString(StageData.text(12), 0, 218, 36);
      g.drawString(StageData.text(13), 176, 218, 40);
   }

   /** The loading text and the frame of the bar that StageScreen fills; the flag is unused. */
   public void drawLoadingScreen(Graphics g, boolean done) {
      clear(g, 0);
      g.setColor(0xFFFFFF);
      g.drawString(StageData.text(17), 88, 70, 17);
      // An outline 101 px wide; its inside is left for the bar.
      g.drawRect(37, 99, 101, 6);
   }

   // The RecordStore keeps the vibration setting, then the five names and scores.
   private void loadRecords() {
      try {
         // The store is made on first use; the record layout is the vibration flag, then a UTF
         // name and an int score for each of the five places.
         RecordStore rs = RecordStore.openRecordStore("game", true);
         if (rs.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            vibration = in.readBoolean();
            for (int i = 0; i < 5; ++i) {
               highNames[i] = in.readUTF();
               highScores[i] = in.readInt();
            }
         }
         // If reading fails partway, the store stays open and any entries already read are kept,
         // with the rest left at their defaults.
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Load records error.");
      }
   }

   private void saveRecords() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(vibration);
         for (int i = 0; i < 5; ++i) {
            out.writeUTF(highNames[i]);
            out.writeInt(highScores[i]);
         }
         byte[] data = bytes.toByteArray();
         RecordStore rs = RecordStore.openRecordStore("game", true);
         // The first record added to a new store gets id 1, so setRecord(1) replaces the one
         // written before.
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Save records error.");
      }
   }
}
