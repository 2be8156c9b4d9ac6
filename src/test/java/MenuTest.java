/*
 * Walks the title menu on the single static StageScreen shared through Harness: each check forces
 * a scene with changeScene, feeds frames or key presses, then reads back the scene number. Because
 * the screen is shared, each test sets the scene it needs first instead of relying on where an
 * earlier test left it, and puts global settings back when it is done.
 */
import static org.junit.Assert.*;

import java.util.TreeSet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
   private static final StageScreen s = Harness.screen;

   @Test
   public void startsOnTheSplashThenTheMenu() {
      assertEquals(3, Harness.startScene);
      s.changeScene((byte)3);
      Harness.frames(1);
      assertEquals(3, s.scene);
      Harness.press('0');
      assertEquals(4, s.scene);
   }

   @Test
   public void menuOffersContinueOnlyWhileAGameWaits() {
      // The two sets differ only by scene 5, so the resume entry appears only while resumeFlag is
      // set.
      assertEquals("[2, 9, 11, 13, 14, 18]", scenesOfMenu(0));
      assertEquals("[2, 5, 9, 11, 13, 14, 18]", scenesOfMenu(1));
   }

   // What select opens on each item, going down the menu.
   private static String scenesOfMenu(int resumeFlag) {
      // Every step forces scene 4 both before selecting and before moving down, so the walk only
      // reaches new items because the cursor keeps its place across changeScene(4). The TreeSet
      // drops repeats and sorts, so the result reads as a sorted list of distinct scenes.
      s.resumeFlag = (byte)resumeFlag;
      TreeSet<Integer> seen = new TreeSet<Integer>();
      for (int i = 0; i < 7; ++i) {
         s.changeScene((byte)4);
         Harness.press(Harness.SELECT);
         seen.add(Integer.valueOf(s.scene));
         s.changeScene((byte)4);
         Harness.press(Harness.DOWN);
      }
      return seen.toString();
   }

   @Test
   public void helpAboutAndRankingGoBackOnAKey() {
      byte[] pages = {9, 11, 14};
      for (int i = 0; i < pages.length; ++i) {
         s.changeScene(pages[i]);
         Harness.frames(2);
         assertEquals(pages[i], s.scene);
         Harness.press('0');
         assertEquals(4, s.scene);
      }
   }

   @Test
   public void vibrationSettingSurvivesARestart() {
      s.changeScene((byte)13);
      boolean before = GameCore.vibration;
      Harness.press(Harness.SELECT);
      assertEquals(!before, GameCore.vibration);
      assertEquals(13, s.scene);
      // Resetting the static to its old value and then building a fresh screen proves that the
      // constructor reloads the toggled value from storage rather than keeping the static.
      GameCore.vibration = before;
      new StageScreen(Harness.midlet);
      assertEquals(!before, GameCore.vibration);
      Harness.press('0');
      assertEquals(4, s.scene);
      // Restores the static for the tests that follow.
      GameCore.vibration = before;
   }

   @Test
   public void exitAsksFirstAndYesEndsTheMIDlet() {
      s.changeScene((byte)18);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(4, s.scene);
      s.changeScene((byte)18);
      Harness.press(Harness.SOFT_LEFT);
      assertEquals(8, s.scene);
      // Setting running first lets the next frame show that confirming the exit clears it.
      s.running = true;
      Harness.frames(1);
      assertFalse(s.running);
      assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
