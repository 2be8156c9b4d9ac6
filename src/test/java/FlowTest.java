/*
 * Scene flow tests, each driven through Harness by pressing keys and painting frames. They cover
 * stage clears leading to the intros and the win, the loss of the last life leading to score entry
 * or the menu, saving a new high score, and pausing, quitting and continuing a game. Scene numbers
 * are checked directly: 4 menu, 5 play, 7 stage intro, 12 win, 14 ranking, 15 score entry, 16 game
 * over, 17 pause.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class FlowTest {
   private static final StageScreen s = Harness.screen;

   @Test
   public void clearedStagesLeadToTheNextIntroAndAfterTheThirdToTheWin() {
      Harness.newGame();
      for (int stage = 1; stage <= 3; ++stage) {
         assertEquals(stage, GameCore.stageIndex);
         // Clears every wave, boss included.
         Harness.clearWaves(GameCore.waves.length);
         // The 40th frame after the last wave is cleared is the first in which the ship has left
         // mode 4.
         Harness.frames(39);
         assertEquals(4, GameCore.playerShip.mode);
         Harness.frames(1);
         assertEquals(5, GameCore.playerShip.mode);
         for (int i = 0; i < 60 && s.scene == 5; ++i) {
            Harness.frames(1);
         }
         assertEquals(7, s.scene);
         Harness.frames(1);
         // The intro image is loaded the frame after the scene changes.
         assertNotNull(s.stageImg);
         Harness.press('5');
         if (stage < 3) {
            Harness.frames(5);
            Harness.press('5');
            assertEquals(5, s.scene);
         }
      }
      assertEquals(12, s.scene);
   }

   @Test
   public void lastLifeLostLeadsToGameOverThenScoreEntryOrMenu() {
      // The first pass ends with no score and returns to the menu; the second beats the fifth high
      // score and goes to score entry.
      for (int beats = 0; beats < 2; ++beats) {
         Harness.newGame();
         s.spawnDelay = 10000;
         GameCore.lives = 1;
         GameCore.score = beats == 1 ? s.highScores[4] + 1 : 0;
         s.resumeFlag = 1;
         GameCore.playerShip.timer = 0;
         // The timer is set to 0 first, or the blink would block the hit; damage 100 exceeds the
         // ship's power of 20.
         GameCore.damagePlayer((byte)100);
         for (int i = 0; i < 40 && s.scene == 5; ++i) {
            Harness.frames(1);
         }
         assertEquals(16, s.scene);
         // Losing the game clears resumeFlag, so the menu hides continue.
         assertEquals(0, s.resumeFlag);
         Harness.frames(3);
         assertEquals(5, s.stateTimer);
         Harness.press('5');
         Harness.frames(5);
         // The continue prompt stays while the screen waits for a key.
         int[] prompt = new int[100 * 20];
         Harness.buffer.getRGB(prompt, 0, 100, 75, 170, 100, 20);
         // Looks for a reddish pixel (red above 128, green below 64) in a 100 by 20 area at (75,
         // 170), where the continue prompt is drawn.
         assertTrue(Arrays.stream(prompt).anyMatch(c -> (c >> 16 & 255) > 128 && (c >> 8 & 255) < 64));
         Harness.press('5');
         assertEquals(beats == 1 ? 15 : 4, s.scene);
      }
   }

   @Test
   public void enteredNameAndScoreTakeTheirPlaceAndAreKept() {
      s.changeScene((byte)15);
      GameCore.score = s.highScores[1] + 1;
      int second = s.highScores[1];
      // From "AAA": up makes the first letter B, down wraps the second from A to Z, and the third
      // select keeps A, giving "BZA".
      Harness.press(Harness.UP);
      Harness.press(Harness.SELECT);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.SELECT);
      Harness.press(Harness.SELECT);
      assertEquals(14, s.scene);
      // A new screen reads the RecordStore in its constructor, so these checks see the saved data,
      // not the fields in memory.
      StageScreen restarted = new StageScreen(Harness.midlet);
      assertEquals("BZA", restarted.highNames[1]);
      assertEquals(GameCore.score, restarted.highScores[1]);
      assertEquals(second, restarted.highScores[2]);
   }

   @Test
   public void pauseResumesQuitsAndTheMenuContinues() {
      Harness.newGame();
      Enemy ship = GameCore.playerShip;
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(17, s.scene);
      int x = ship.posX, shots = GameCore.playerShotCount;
      // While paused, ten frames must neither move the ship nor fire.
      Harness.frames(10);
      assertEquals(x, ship.posX);
      assertEquals(shots, GameCore.playerShotCount);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(5, s.scene);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.press(Harness.SOFT_LEFT);
      assertEquals(4, s.scene);
      assertEquals(1, s.resumeFlag);
      // Tries each menu row until one resumes play, sending any other scene back to the menu.
      for (int i = 0; i < 7 && s.scene == 4; ++i) {
         Harness.press(Harness.DOWN);
         Harness.press(Harness.SELECT);
         if (s.scene != 5) {
            s.changeScene((byte)4);
         }
      }
      assertEquals(5, s.scene);
      // Continue resumes the same ship object, not a new game.
      assertSame(ship, GameCore.playerShip);
      Harness.press(Harness.SOFT_LEFT);
      assertEquals(4, s.scene);
      assertEquals(1, s.resumeFlag);
   }
}
