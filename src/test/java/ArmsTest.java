/*
 * Weapon tests driven frame by frame through Harness. They cover the bomb's damage and its use of
 * the stock, how each weapon mode shapes the ship's shots, and the effect of each pickup kind on
 * the ship. Each test starts a fresh game with newGame and delays the waves, so that only the
 * units placed by the test are on screen.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import org.junit.Test;

public class ArmsTest {
   private static final StageScreen s = Harness.screen;

   @Test
   public void bombHitsEveryEnemyClearsTheirShotsAndNeedsStock() {
      Harness.newGame();
      s.spawnDelay = 10000;
      GameCore.spawnEnemy(0, 5);
      GameCore.spawnEnemy(1, 6);
      // below the ship's line of fire
      for (int i = 0; i < 2; ++i) {
         // 17000 is y 170 px; with speedY 0 the enemies stay there, and their shots can build up.
         GameCore.enemyUnits[i].posY = 17000;
         GameCore.enemyUnits[i].speedY = 0;
      }
      Harness.frames(15);
      assertTrue(GameCore.enemyShotCount > 0);
      int bombs = GameCore.bombs;
      Harness.press('9');
      assertEquals(bombs - 1, GameCore.bombs);
      // The flash counts down 9 frames, as the check after frames(9) confirms.
      assertEquals(9, GameCore.bombFlash);
      assertEquals(0, GameCore.enemyShotCount);
      // Types 5 and 6 start with power 8 and 10 in STATS, and the bomb takes 2 from each.
      assertEquals(8 - 2, GameCore.enemyUnits[0].power);
      assertEquals(10 - 2, GameCore.enemyUnits[1].power);
      Harness.frames(9);
      assertEquals(0, GameCore.bombFlash);
      // With no bombs left, key 9 must not start a flash.
      GameCore.bombs = 0;
      Harness.press('9');
      assertEquals(0, GameCore.bombFlash);
   }

   @Test
   public void weaponKeysChangeShotsThroughBothFamilies() {
      Harness.newGame();
      s.spawnDelay = 10000;
      // family 0: level 1 shoots two ways, level 2 speeds up
      Harness.press('1');
      assertEquals(1, GameCore.weaponMode);
      // Two-way shots bend 150 up or down, so they give two distinct vertical speeds.
      assertEquals(2, kindsAndSpeedsY().size());
      Harness.press('1');
      assertEquals(2, GameCore.weaponMode);
      assertEquals(4, GameCore.fireInterval);
      kindsAndSpeedsY();
      Bullet shot = GameCore.playerShots[0] != null ? GameCore.playerShots[0] : GameCore.playerShots[1];
      int speed = shot.speedX;
      Harness.frames(1);
      // Mode 2 shots add 100 to speedX each frame.
      assertTrue(shot.speedX > speed);
      // family 1 sweeps its angle, faster at each level
      Harness.press('3');
      assertEquals(12, GameCore.weaponMode);
      assertEquals(2, GameCore.fireInterval);
      // The sweeping angle gives at least three distinct vertical speeds within 20 frames.
      assertEquals(3, kindsAndSpeedsY().size());
      Harness.press('1');
      // Key 1 brings the weapon back to family 0 at mode 2.
      assertEquals(2, GameCore.weaponMode);
   }

   // The shots that the ship fires next, over 20 frames: their kinds must draw a player's sprite;
   // returns their vertical speeds.
   private static HashSet<Integer> kindsAndSpeedsY() {
      HashSet<Integer> speeds = new HashSet<Integer>();
      for (int i = 0; i < GameCore.playerShots.length; ++i) {
         // Emptying the pool means every shot found afterwards was fired inside the loop.
         GameCore.playerShots[i] = null;
      }
      GameCore.playerShotCount = 0;
      for (int f = 0; f < 20; ++f) {
         // A timer of 100 keeps the ship blinking, so enemy shots cannot end the game during the
         // sampling.
         GameCore.playerShip.timer = 100;
         Harness.frames(1);
         for (int i = 0; i < GameCore.playerShots.length; ++i) {
            Bullet b = GameCore.playerShots[i];
            if (b != null) {
               assertTrue(b.kind >= 0 && b.kind <= 3);
               speeds.add(Integer.valueOf(b.speedY));
            }
         }
      }
      return speeds;
   }

   @Test
   public void killsDropPickupsThatApplyThemselvesToTheShip() {
      Harness.newGame();
      s.spawnDelay = 10000;
      Enemy ship = GameCore.playerShip;
      // Each kill has a one in four chance of a drop, so 40 kills all failing has odds of about
      // 0.75^40, roughly one in 100000.
      for (int i = 0; i < 40 && GameCore.pickupCount == 0; ++i) {
         // Damage 100 is far above type 0's power of 3, so each call kills.
         GameCore.hitEnemy(new Enemy(0, (byte)0), (byte)100);
      }
      assertTrue(GameCore.pickupCount > 0);
      for (int i = 0; i < GameCore.pickups.length; ++i) {
         GameCore.pickups[i] = null;
      }
      ship.power = 5;
      int bombs = GameCore.bombs, score = GameCore.score;
      for (int kind = 0; kind < 4; ++kind) {
         // 2 px right of the ship's centre, well inside both boxes after the pickup's 1 px move.
         GameCore.pickups[0] = new Pickup(ship.posX + 200, ship.posY, kind);
         GameCore.pickupCount = 1;
         Harness.frames(1);
         assertEquals(0, GameCore.pickupCount);
      }
      // 5 + 10 = 15, which stays below the cap of 20.
      assertEquals(15, ship.power);
      assertEquals(bombs + 1, GameCore.bombs);
      // The level-up pickup raises a family 0 weapon from mode 0 to mode 1.
      assertEquals(1, GameCore.weaponMode);
      assertEquals(score + 100, GameCore.score);
   }
}
