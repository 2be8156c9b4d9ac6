/*
 * Starts the game once inside MicroEmulator's headless host, stops its frame loop, and lets the
 * tests paint frames themselves into an offscreen image. press sends one key for exactly one
 * frame. newGame and clearWaves drive the menus and the stages to a known state. All test classes
 * share the single screen held here, so each test sets up the scene it needs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet once under MicroEmulator's Headless host and paints its frames by hand. */
final class Harness {
   /**
    * The same Canvas key codes that GameCore.keyId maps.
    */
   static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final StageScreen screen;
   static final GameMIDlet midlet;
   static final byte startScene;
   static final Image buffer;

   static {
      System.setProperty("java.awt.headless", "true");
      // An in-memory record store starts empty on each run, so stored scores from earlier runs
      // never leak into the tests.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
      midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      StageScreen s = null;
      // Polls for up to 5 s until the MIDlet shows its screen.
      for (int i = 0; i < 100 && s == null; ++i) {
         s = (StageScreen) Display.getDisplay(midlet).getCurrent();
         sleep(50);
      }
      screen = s;
      startScene = s.scene;
      // The frame loop stops; the tests paint each frame.
      screen.running = false;
      // Gives the frame already in progress time to end before the tests take over painting.
      sleep(300);
      buffer = Image.createImage(176, 220);
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   static void frames(int n) {
      for (int i = 0; i < n; ++i) {
         // Advances frameCounter as run does before each paint, so code timed by frames behaves as
         // in play.
         ++GameCore.frameCounter;
         screen.paint(buffer.getGraphics());
      }
   }

   /** A key pressed for one frame. */
   static void press(int keyCode) {
      screen.keyPressed(keyCode);
      frames(1);
      screen.keyReleased(keyCode);
   }

   /** A new game, as the menu starts it: loading, stage 1's intro, a key, the ship flies in. */
   static void newGame() {
      screen.changeScene((byte)2);
      for (int i = 0; i < 20 && screen.scene == 2; ++i) {
         frames(1);
      }
      frames(6);
      press('5');
      // Waits up to 30 frames for the ship to reach mode 4, the mode in which it can be hit and
      // collect pickups.
      for (int i = 0; i < 30 && GameCore.playerShip.mode != 4; ++i) {
         frames(1);
      }
   }

   /** Plays on, the ship kept blinking, killing each active enemy, until wave `until` is reached. */
   static void clearWaves(int until) {
      // Capped at 5000 frames so a stuck stage cannot hang the test.
      for (int f = 0; f < 5000 && screen.waveIndex < until; ++f) {
         GameCore.playerShip.timer = 100;
         for (int i = 0; i < GameCore.enemyUnits.length; ++i) {
            Enemy e = GameCore.enemyUnits[i];
            if (e != null && e.mode == 1) {
               // 127 is the largest byte of damage, enough to kill any unit type, bosses included.
               GameCore.hitEnemy(e, (byte)127);
            }
         }
         frames(1);
      }
   }
}
