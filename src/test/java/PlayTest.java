/*
 * Plays stage one on the shared screen: loading, steering, waves, shots, contact, lives and the
 * boss. Most tests start with Harness.newGame, then write GameCore statics directly, such as
 * positions, timers and spawnDelay, to force the case under test, stepping Harness.frames in
 * between. Loops are bounded so that a stuck state fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
   private static final StageScreen s = Harness.screen;

   @Test
   public void newGameLoadsThenAKeyStartsStageOne() {
      // As at the MIDlet's start
      s.needsInit = false;
      s.changeScene((byte)2);
      Harness.frames(3);
      assertEquals(2, s.scene);
      // Loading takes an unknown number of frames, capped at 20.
      for (int i = 0; i < 20 && s.scene == 2; ++i) {
         Harness.frames(1);
      }
      assertEquals(7, s.scene);
      assertNotNull(s.bullets[10]);
      // Without a key press the screen stays on scene 7.
      Harness.frames(6);
      assertEquals(7, s.scene);
      Harness.press('5');
      assertEquals(5, s.scene);
      assertEquals(1, GameCore.stageIndex);
      assertEquals(5, GameCore.playerShip.mode);
   }

   @Test
   public void shipFliesInIsSteeredInsideItsBoundsAndFiresByItself() {
      Harness.newGame();
      Enemy ship = GameCore.playerShip;
      assertEquals(4, ship.mode);
      // First scroll layer offset, kept to check later that the background moved.
      int layer = s.scrollOffsets[0][0];
      Harness.frames(1);
      assertTrue(GameCore.playerShotCount > 0);
      s.keyPressed(Harness.RIGHT);
      s.keyPressed(Harness.UP);
      for (int i = 0; i < 60; ++i) {
         // Keeping timer above zero each frame stops damagePlayer from hurting the ship, as the
         // damage test shows.
         ship.timer = 100;
         Harness.frames(1);
      }
      s.keyReleased(Harness.RIGHT);
      s.keyReleased(Harness.UP);
      // Held keys leave each coordinate less than one speed step past the edge, at 16600 for x and
      // 3500 for y.
      assertTrue(ship.posX >= 16600 && ship.posX < 16600 + ship.speedX);
      assertTrue(ship.posY <= 3500 && ship.posY > 3500 - ship.speedY);
      assertTrue(s.scrollOffsets[0][0] != layer);
   }

   @Test
   public void wavesSpawnMoveFireAndFollowEachOther() {
      Harness.newGame();
      for (int i = 0; i < 40 && GameCore.enemyCount == 0; ++i) {
         Harness.frames(1);
      }
      Enemy first = GameCore.enemyUnits[0];
      assertEquals(0, first.kind);
      int x = first.posX;
      Harness.frames(2);
      assertTrue(first.posX < x);
      assertTrue(GameCore.enemyShotCount > 0);
      GameCore.playerShip.timer = 100;
      for (int i = 0; i < 400 && s.waveIndex == 0; ++i) {
         for (int j = 0; j < GameCore.enemyUnits.length; ++j) {
            Enemy e = GameCore.enemyUnits[j];
            // Pushing every mode 1 enemy to x -3000, past the left edge, removes it, so the wave
            // clears and the next one starts.
            if (e != null && e.mode == 1) {
               e.posX = -3000;
            }
         }
         Harness.frames(1);
      }
      assertEquals(1, s.waveIndex);
   }

   @Test
   public void shotsHurtBothSidesAndALostShipCostsALife() {
      Harness.newGame();
      // A huge delay stops waves from spawning, so only the enemy placed by hand is on the field.
      s.spawnDelay = 10000;
      Enemy ship = GameCore.playerShip;
      GameCore.spawnEnemy(0, 0);
      Enemy e = GameCore.enemyUnits[0];
      // A stationary target 4000 ahead on the same row is hit by the ship's automatic fire.
      e.posX = ship.posX + 4000;
      e.posY = ship.posY;
      e.speedX = 0;
      e.speedY = 0;
      int score = GameCore.score;
      for (int i = 0; i < 20 && e.mode == 1; ++i) {
         ship.timer = 10;
         Harness.frames(1);
      }
      assertEquals(6, e.mode);
      // Destroying a kind 0 enemy scores 30.
      assertEquals(score + 30, GameCore.score);

      // An aimed enemy shot from above and to the right
      Harness.frames(10);
      // With timer at zero the ship can be hit.
      ship.timer = 0;
      GameCore.enemyShots[0] = new Bullet(ship.posX + 6000, ship.posY - 4000, 0, 4, 2, -1, false);
      GameCore.enemyShotCount = 1;
      int power = ship.power;
      Harness.frames(20);
      assertEquals(power - 1, ship.power);
      // Right after the hit hpShadow is still above three times the new power, so it trails the
      // real value.
      assertTrue(GameCore.hpShadow > ship.power * 3);

      ship.timer = 5;
      GameCore.damagePlayer((byte)5);
      assertEquals(power - 1, ship.power);
      ship.timer = 0;
      GameCore.damagePlayer((byte)100);
      assertEquals(6, ship.mode);
      int lives = GameCore.lives;
      // Thirty frames after the loss, one life is spent and a new ship object arrives in mode 5
      // with a positive timer.
      Harness.frames(30);
      assertEquals(lives - 1, GameCore.lives);
      assertNotSame(ship, GameCore.playerShip);
      assertEquals(5, GameCore.playerShip.mode);
      assertTrue(GameCore.playerShip.timer > 0);
   }

   @Test
   public void contactHurtsBothAndEnemiesLeaveOnlyPastTheLeftTopOrBottom() {
      Harness.newGame();
      s.spawnDelay = 10000;
      Enemy ship = GameCore.playerShip;
      ship.timer = 0;
      GameCore.spawnEnemy(-1, 5);
      Enemy e = GameCore.enemyUnits[0];
      Harness.frames(1);
      assertEquals(1, e.mode);
      e.posX = ship.posX;
      e.posY = ship.posY;
      int power = ship.power, enemyPower = e.power;
      Harness.frames(1);
      // In a single overlapping frame each side loses the other's contactDamage.
      assertEquals(power - e.contactDamage, ship.power);
      assertEquals(enemyPower - ship.contactDamage, e.power);
      e.posY = -2000;
      Harness.frames(1);
      assertNull(GameCore.enemyUnits[0]);
   }

   @Test
   public void eachStageEndsWithItsBossThatExplodesInParts() {
      Harness.newGame();
      // Clearing every wave but the last makes the next spawn the boss.
      Harness.clearWaves(GameCore.waves.length - 1);
      for (int i = 0; i < 40 && GameCore.enemyCount == 0; ++i) {
         Harness.frames(1);
      }
      Enemy boss = GameCore.enemyUnits[0];
      assertEquals(21, boss.kind);
      assertEquals(10, boss.unitType);
      Harness.frames(30);
      GameCore.hitEnemy(boss, (byte)100);
      assertEquals(6, boss.mode);
      // The boss keeps mode 6 for at least 49 frames and within two more the wave index reaches
      // the end of the stage.
      Harness.frames(49);
      assertEquals(6, boss.mode);
      Harness.frames(2);
      assertEquals(GameCore.waves.length, s.waveIndex);
   }
}
