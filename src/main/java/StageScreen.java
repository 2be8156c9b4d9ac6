/*
 * Runs a side-scrolling shooter's canvas: paint picks a drawer from the inherited scene number,
 * and the finally block clears actionPressed so each key press is used by one frame only. Loading
 * calls loadImages once per frame until step 12 sets needsInit; then resetGame runs and the stage
 * intro scene takes over. startStage rebuilds each stage's state from StageData: waves, per-row
 * spawn counters, scroll layers and the stage's boss sprite. Each gameplay frame reads input,
 * advances shots, enemies, wave spawning and the ship's mode, then draws from back to front. The
 * static shot, enemy and pickup arrays are scanned together with their counters, so each counter
 * must equal the number of non-null slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen extends GameCore {
   public Sprite player;
   /**
    * Drawn on odd values of playerShip.timer, taking turns with player, so the ship flashes while
    * that timer counts down.
    */
   public Sprite superPlayer;
   /**
    * Indexed by Enemy.unitType. Slots 0 to 7 are filled once during loading; slots 8 to 10 are
    * replaced for each stage by loadEnemies.
    */
   public Sprite[] enemies = new Sprite[11];
   /**
    * Indexed by a shot's kind; the file names load player shot images into 0 to 3 and enemy shot
    * images into 4 to 10.
    */
   public Sprite[] bullets = new Sprite[11];
   public Sprite[] items = new Sprite[4];
   public Image[] bubbleImages = new Image[3];
   /**
    * Each row is {x, y, image index 0..2}; the index also sets how fast the bubble rises, index+1
    * px per frame.
    */
   public int[][] bubblePos = new int[10][3];
   public Sprite burstSprite;
   public Sprite bombSprite;
   public Image hpFrame;
   public Image haveBombImg;
   public Image photoImg;
   /**
    * One row per background layer: {current x, y, scroll speed in px per frame}. A speed of 0
    * draws the layer fixed in place.
    */
   public int[][] scrollOffsets = new int[3][3];
   /**
    * When true, layer 2 is drawn over the sprites instead of behind them.
    */
   public boolean bossWave = false;
   /**
    * Frames to wait before the current wave's rows begin spawning.
    */
   public short spawnDelay = 0;
   public byte waveIndex = 0;
   public boolean spawning = true;
   /**
    * rowCounters[row] = {countdown in frames, reload interval, enemies spawned so far}. It is
    * sized to the longest wave in the stage, so any wave fits; row 0 is the wave header and goes
    * unused.
    */
   public byte[][] rowCounters = null;
   /**
    * Spawning for the wave stops once spawnedCount reaches totalTargets, the sum of all row
    * counts.
    */
   public byte spawnedCount = 0;
   public byte totalTargets = 0;
   /**
    * Row count of the current wave, including header row 0.
    */
   public byte rowCount = 0;
   /**
    * After the last wave ends, frames to count down before the exit run; startStage sets it to 40.
    */
   public byte endDelay = 30;
   public Image gameOverImg;
   public Image stageImg;

   public StageScreen(GameMIDlet midlet) {
      super(midlet);
   }

   public final void paint(Graphics g) {
      try {
         // Drawers may leave a narrower clip, so clip and font are reset at the start of every
         // frame.
         g.setClip(0, 0, 176, 220);
         g.setFont(super.font);
         switch(super.scene) {
         case 2:
            this.drawLoading(g);
            return;
         case 3:
            super.drawSplash(g);
            return;
         case 4:
            super.drawMenu(g);
            g.setClip(0, 0, 176, 220);
            // The overlay is anchored top-left at an offset of its own size, which puts it in the
            // bottom-right corner.
            if (super.overlayImage != null) {
               g.drawImage(super.overlayImage, 176 - super.overlayImage.getWidth(), 220 - super.overlayImage.getHeight(), 20);
               return;
            }
            break;
         case 5:
            this.drawGame(g);
            return;
         case 6:
            this.drawBackdrop(g);
            return;
         case 7:
            this.drawStageIntro(g);
            return;
         case 8:
            super.exitGame();
            return;
         case 9:
            super.drawHelp(g);
            return;
         case 11:
            super.drawAbout(g);
            return;
         case 12:
            this.drawWin(g);
            return;
         case 13:
            super.drawSettings(g);
            return;
         case 14:
            super.drawRanking(g);
            return;
         case 15:
            super.drawScoreEntry(g);
            return;
         case 16:
            this.drawGameOver(g);
            return;
         case 17:
            this.drawPauseMenu(g);
            return;
         case 18:
            // Falls through to the return, as scene 10 and unknown scenes do, drawing nothing
            // more.
            super.drawConfirmScreen(g);
         case 10:
         default:
            return;
         }
      } catch (Exception e) {
         // An exception skips the rest of the frame; the finally block still runs.
         return;
      } finally {
         // Clearing here, after the return paths too, means a press seen in this frame is not seen
         // again in the next one.
         super.actionPressed = 0;
      }
   }

   private void drawLoading(Graphics g) {
      // needsInit is set by loading step 12. resetGame runs, then stateTimer is set to 5 so the
      // stage intro begins in its first-frame branch.
      if (super.needsInit) {
         super.loadStep = 0;
         this.resetGame();
         super.stateTimer = 5;
         super.setScene((byte)7);
      } else {
         // One loading step per frame; the step counter goes up before the bar is drawn.
         this.loadImages(super.loadStep++);
         super.drawLoadingScreen(g, false);
         g.setColor(16777215);
         // The bar is 10 px per finished step and stops at 100 px; for example, loadStep 4 gives a
         // 40 px bar starting at x 38.
         g.fillRect(38, 100, (super.loadStep > 10 ? 10 : super.loadStep) * 10, 5);
      }

   }

   private void drawBackdrop(Graphics g) {
      this.drawBackground(g);
   }

   private void drawPauseMenu(Graphics g) {
      // Key 17 returns to the menu and sets resumeFlag to 1; key 18 goes back to gameplay.
      // updatePause still runs in the frame that changes scene.
      if (super.isKeyDown((byte)17)) {
         super.changeScene((byte)4);
         super.resumeFlag = 1;
      } else if (super.isKeyDown((byte)18)) {
         super.changeScene((byte)5);
      }

      super.updatePause();
      g.setColor(16777215);
      g.fillRect(50, 60, 76, 25);
      g.fillRect(0, 201, 176, 1);
      g.setColor(12303291);
      g.fillRect(0, 202, 176, 18);
      g.setColor(0);
      // The pause label is drawn only on even frame ticks, so it blinks.
      if (frameTick % 2 == 0) {
         g.drawString("暂停中", 88, 66, 17);
      }

      // Soft-key labels anchored bottom-left and bottom-right.
      g.drawString("退出", 0, 218, 36);
      g.drawString("继续", 176, 218, 40);
   }

   private void drawGameOver(Graphics g) {
      // Phase one (stateTimer 5) shows the image until a press, which moves the timer to 4. Phase
      // two then counts 4 down to 0, one per frame, and only at 0 can a press leave the scene.
      if (super.stateTimer == 5) {
         g.setClip(0, 0, 176, 220);
         if (this.gameOverImg == null) {
            // Kept in a field while phase one lasts and released once phase two starts.
            this.gameOverImg = loadImage("/img_mm_gameover.png");
         }

         g.drawImage(this.gameOverImg, 88, 110, 3);
         if (super.actionPressed != 0) {
            --super.stateTimer;
         }
      } else if (super.stateTimer != 5) {
         this.gameOverImg = null;
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         g.drawImage(loadImage("/gameover.png"), 0, 0, 20);
         // The score has to beat highScores[4], the last slot of the ranking, to go to score entry
         // (scene 15); otherwise play returns to the menu (scene 4).
         if (score > super.highScores[4]) {
            g.setColor(65280);
            g.drawString("您的成绩进", 80, 40, 20);
            g.drawString("入了排行榜", 80, 70, 20);
         } else {
            g.setColor(16776960);
            g.drawString("您的成绩未能", 80, 40, 20);
            g.drawString("进入排行榜", 80, 70, 20);
         }

         if (super.stateTimer > 0) {
            --super.stateTimer;
         }
      }

      if (super.stateTimer == 0 && super.actionPressed != 0) {
         // stageIndex is reset so a new game starts from the first-stage branch of the intro.
         stageIndex = 0;
         if (score > super.highScores[4]) {
            super.changeScene((byte)15);
         } else {
            super.changeScene((byte)4);
         }

         super.resumeFlag = 0;
         super.stateTimer = 5;
      } else if (super.stateTimer <= 1) {
         g.setColor(16711680);
         g.drawString(StageData.text(11), 75, 170, 20);
      }

   }

   private void drawStageIntro(Graphics g) {
      // First stage: the intro picture is drawn once at stateTimer 5, then the timer runs down to
      // 0. After that a press raises stageIndex to its 1-based value and starts play.
      if (stageIndex <= 0) {
         if (super.stateTimer == 5) {
            // Between stages: at stateTimer 5 the clear picture for the finished stage is shown
            // until a press. For example, after stage 2 this is /img_mm_2.png, followed by
            // /stage3.png.
            super.prepareStageIntro();
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            super.stageIntroImage = loadImage("/stage" + (stageIndex + 1) + ".png");
            g.drawImage(super.stageIntroImage, 88, 110, 3);
            super.stageIntroImage = null;
         }

         if (super.stateTimer != 0) {
            --super.stateTimer;
         } else if (super.actionPressed != 0) {
            ++stageIndex;
            this.startStage();
            super.setScene((byte)5);
            super.stateTimer = 5;
         }
      } else if (super.stateTimer == 5) {
         super.prepareStageIntro();
         g.setClip(0, 0, 176, 220);
         if (this.stageImg == null) {
            this.stageImg = loadImage("/img_mm_" + stageIndex + ".png");
         }

         g.drawImage(this.stageImg, 88, 110, 3);
         if (super.actionPressed != 0) {
            // Three stages are played; after the third, the win scene replaces the next intro.
            if (stageIndex >= 3) {
               super.setScene((byte)12);
               this.stageImg = null;
               return;
            }

            --super.stateTimer;
            // Loaded once, here. The countdown branch below only redraws it, then drops it when
            // the next stage starts.
            super.stageIntroImage = loadImage("/stage" + (stageIndex + 1) + ".png");
         }
      } else if (super.stateTimer != 5) {
         this.stageImg = null;
         g.setClip(0, 0, 176, 220);
         g.drawImage(super.stageIntroImage, 88, 110, 3);
         if (super.stateTimer == 0) {
            if (super.actionPressed != 0) {
               ++stageIndex;
               this.startStage();
               super.setScene((byte)5);
               super.stateTimer = 5;
               super.stageIntroImage = null;
            }

            return;
         }

         --super.stateTimer;
      }

   }

   private void drawWin(Graphics g) {
      // The picture and ranking text are drawn only at stateTimer 5. The timer then counts down
      // each frame, and a press is accepted only at 0, as on the game-over screen.
      if (super.stateTimer == 5) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         g.drawImage(loadImage("/win.png"), 0, 30, 20);
         if (score > super.highScores[4]) {
            g.setColor(65280);
            g.drawString("您的成绩进入了排行榜", 88, 140, 17);
         } else {
            g.setColor(16776960);
            g.drawString("您的成绩未能进入排行榜", 88, 140, 17);
         }
      }

      if (super.stateTimer > 0) {
         --super.stateTimer;
      }

      if (super.stateTimer == 0 && super.actionPressed != 0) {
         stageIndex = 0;
         if (score > super.highScores[4]) {
            super.changeScene((byte)15);
         } else {
            super.changeScene((byte)4);
         }

         super.resumeFlag = 0;
         super.stateTimer = 5;
      } else if (super.stateTimer == 1) {
         g.setColor(16711680);
         g.drawString(StageData.text(11), 88, 170, 17);
      }

   }

   private void resetGame() {
      // Makes the first gameplay frame run handleBombRequest.
      bombRequested = true;
      playerShip = new Enemy(-20, 80);
      lives = 5;
      score = 0;
      // One below the first stage, because the intro raises stageIndex before startStage runs;
      // with firstStage 1 this is 0, which picks the intro's first-stage branch.
      stageIndex = (byte)(StageData.firstStage - 1);
   }

   private void startStage() {
      // Starts the 40-frame blink that drawPlayer shows by alternating sprites.
      playerShip.timer = 40;
      // Positions are hundredths of a pixel, as drawExplosion divides by 100. This places the ship
      // 20 px left of the screen, at y 80 px, for the mode 5 entry run.
      playerShip.posX = -2000;
      playerShip.posY = 8000;
      // Every pool and counter is cleared, so the counter-bounded scans begin in step with the
      // empty arrays.
      invulnerable = false;
      pickupCount = 0;
      enemyCount = 0;
      enemyShotCount = 0;
      playerShotCount = 0;
      this.waveIndex = 0;
      this.endDelay = 40;
      playerShip.mode = 5;
      bombFlash = 0;

      int i;
      for(i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i] = null;
      }

      for(i = 0; i < enemyShots.length; ++i) {
         enemyShots[i] = null;
      }

      for(i = 0; i < playerShots.length; ++i) {
         playerShots[i] = null;
      }

      for(i = 0; i < pickups.length; ++i) {
         pickups[i] = null;
      }

      waves = StageData.loadWaves(stageIndex);
      byte maxRows = 0;

      // rowCounters must hold the widest wave before initWave writes into it.
      for(int w = 0; w < waves.length; ++w) {
         if (waves[w].length > maxRows) {
            maxRows = (byte)waves[w].length;
         }
      }

      this.rowCounters = new byte[maxRows][3];
      this.initWave(this.waveIndex);
      // stageIndex is 1-based here, and loadStageParams reads row stageIndex-1.
      this.loadStageParams();
      this.loadEnemies();
   }

   private void loadEnemies() {
      // Boss slots from an earlier stage are released, and only this stage's boss sprite is
      // loaded: stage 1 fills slot 10, stage 2 slot 9, stage 3 slot 8.
      this.enemies[8] = null;
      this.enemies[9] = null;
      this.enemies[10] = null;
      switch(stageIndex) {
      case 1:
         this.enemies[10] = new Sprite("/enemy10.png", 4, 22, 32);
         break;
      case 2:
         this.enemies[9] = new Sprite("/enemy9.png", 4, 51, 49);
         break;
      case 3:
         this.enemies[8] = new Sprite("/enemy8.png", 8, 22, 22);
      }

   }

   private void loadStageParams() {
      // Row layout: [0] boss-layer flag, then y and scroll speed for layers 0, 1 and 2. Each
      // layer's x restarts at 0.
      this.bossWave = StageData.stageParams[stageIndex - 1][0] == 1;
      this.scrollOffsets[0][0] = 0;
      this.scrollOffsets[0][1] = StageData.stageParams[stageIndex - 1][1];
      this.scrollOffsets[0][2] = StageData.stageParams[stageIndex - 1][2];
      this.scrollOffsets[1][0] = 0;
      this.scrollOffsets[1][1] = StageData.stageParams[stageIndex - 1][3];
      this.scrollOffsets[1][2] = StageData.stageParams[stageIndex - 1][4];
      this.scrollOffsets[2][0] = 0;
      this.scrollOffsets[2][1] = StageData.stageParams[stageIndex - 1][5];
      this.scrollOffsets[2][2] = StageData.stageParams[stageIndex - 1][6];
      super.loadBackgroundLayers();
   }

   /**
    * Wave rows after header row 0: [0] goes to attackInterval for the row's spacing and to
    * spawnEnemy, [1] is how many to spawn, [2] is spawnEnemy's second argument, and the optional
    * [3] is an initial wait.
    */
   private void initWave(byte wave) {
      this.spawning = true;
      this.spawnedCount = 0;
      this.rowCount = (byte)waves[wave].length;
      this.totalTargets = 0;

      int row;
      for(row = 1; row < this.rowCount; ++row) {
         // For example, rows with counts 3 and 5 give 8 targets.
         this.totalTargets += waves[wave][row][1];
      }

      // row 0 holds the delay before the wave starts spawning
      this.spawnDelay = waves[wave][0][0];

      for(row = 1; row < this.rowCount; ++row) {
         if (waves[wave][row].length == 4) {
            // The wait is stored in tens of frames; for example, [3] = 3 means the row waits 30
            // frames before its first spawn.
            this.rowCounters[row][0] = (byte)(waves[wave][row][3] * 10);
         } else {
            this.rowCounters[row][0] = 0;
         }

         this.rowCounters[row][1] = attackInterval(waves[wave][row][0]);
         this.rowCounters[row][2] = 0;
      }

   }

   private void loadImages(int step) {
      // Steps 1, 5 and 9 to 11 load nothing but still move the progress bar; step 12 ends loading
      // through needsInit.
      switch(step) {
      case 0:
         this.player = new Sprite("/player.png", 4, 18, 14);
         this.superPlayer = new Sprite("/superplayer.png", 4, 18, 14);
         break;
      case 1:
      case 5:
      default:
         break;
      case 2:
         this.enemies[0] = new Sprite("/enemy0.png", 4, 8, 9);
         this.enemies[1] = new Sprite("/enemy1.png", 4, 8, 9);
         this.enemies[2] = new Sprite("/enemy2.png", 4, 11, 17);
         this.enemies[3] = new Sprite("/enemy3.png", 4, 11, 17);
         this.enemies[4] = new Sprite("/enemy4.png", 4, 14, 9);
         this.enemies[5] = new Sprite("/enemy5.png", 4, 17, 17);
         this.enemies[6] = new Sprite("/enemy6.png", 4, 18, 11);
         this.enemies[7] = new Sprite("/enemy7.png", 4, 18, 11);
         break;
      case 3:
         this.bubbleImages[0] = loadImage("/smallbubble.png");
         this.bubbleImages[1] = loadImage("/middlebubble.png");
         this.bubbleImages[2] = loadImage("/bigbubble.png");

         for(int i = 0; i < this.bubblePos.length; ++i) {
            // Bubbles start at random places on screen, each with a random size.
            this.bubblePos[i][0] = randomRange(10, 166);
            this.bubblePos[i][1] = randomRange(0, 208);
            this.bubblePos[i][2] = nextRandom() % 3;
         }
         break;
      case 4:
         this.bullets[0] = new Sprite("/playerbullet1.png", 2, 9, 6);
         this.bullets[1] = new Sprite("/playerbullet2.png", 2, 10, 10);
         this.bullets[2] = new Sprite("/playerbullet3.png", 2, 18, 10);
         this.bullets[3] = new Sprite("/bullet_missile.png", 3, 19, 5);
         this.bullets[4] = new Sprite("/enemy_bullet1.png", 2, 3, 3);
         this.bullets[5] = new Sprite("/enemy_bullet2.png", 2, 3, 3);
         this.bullets[6] = new Sprite("/enemy_bullet3.png", 2, 5, 5);
         this.bullets[7] = new Sprite("/enemy_bullet4.png", 4, 7, 7);
         this.bullets[8] = new Sprite("/enemy_bullet5.png", 4, 7, 7);
         this.bullets[9] = new Sprite("/enemy_bullet6.png", 3, 7, 7);
         this.bullets[10] = new Sprite("/enemy_bullet7.png", 3, 9, 9);
         break;
      case 6:
         this.items[0] = new Sprite("/addhp.png", 4, 9, 9);
         this.items[1] = new Sprite("/addbomb.png", 4, 8, 8);
         this.items[2] = new Sprite("/lvup.png", 4, 8, 8);
         this.items[3] = new Sprite("/addscore.png", 6, 9, 9);
         break;
      case 7:
         this.burstSprite = new Sprite("/burst.png", 6, 16, 16);
         hurtSprite = new Sprite("/hurt.png", 4, 12, 12);
         this.bombSprite = new Sprite("/bomb.png", 2, 52, 50);
         this.hpFrame = loadImage("/hpframe.png");
         this.haveBombImg = loadImage("/havebomb.png");
         this.photoImg = loadImage("/photo.png");
         break;
      case 8:
         super.loadCommonResources();
         break;
      case 12:
         super.needsInit = true;
      }

   }

   private void drawBubbles(Graphics g) {
      int i;
      for(i = 0; i < this.bubblePos.length; ++i) {
         // Bubbles drift left 1 to 3 px and rise size+1 px per frame; for example, size 2 rises 3
         // px.
         this.bubblePos[i][0] -= randomRange(1, 3);
         this.bubblePos[i][1] -= this.bubblePos[i][2] + 1;
         // respawn bubbles that drifted off screen, either at the bottom or the right edge
         if (this.bubblePos[i][0] < 0 || this.bubblePos[i][1] < 0) {
            if (nextRandom() % 2 == 0) {
               // A respawned bubble starts just below the bottom edge or just past the right edge.
               this.bubblePos[i][0] = randomRange(80, 166);
               this.bubblePos[i][1] = 220;
               this.bubblePos[i][2] = nextRandom() % 3;
            } else {
               this.bubblePos[i][0] = 176;
               this.bubblePos[i][1] = randomRange(100, 208);
               this.bubblePos[i][2] = nextRandom() % 3;
            }
         }
      }

      for(i = 0; i < this.bubblePos.length; ++i) {
         g.drawImage(this.bubbleImages[this.bubblePos[i][2]], this.bubblePos[i][0], this.bubblePos[i][1], 20);
      }

   }

   private void drawGame(Graphics g) {
      // If input changed the scene, the rest of the frame is skipped.
      if (!this.handleInput()) {
         if (bombRequested) {
            super.handleBombRequest();
         }

         updateBullets();
         this.updateEnemies();
         // updateLogic returns true when the ship ran out of lives or finished its exit run. In
         // that case this frame is not drawn.
         if (!this.updateLogic()) {
            updateItems();
            // Drawn back to front: scenery, bubbles, pickups, enemies, player, shots; the boss
            // layer and HUD go on top.
            this.drawBackground(g);
            this.drawBubbles(g);
            this.drawItems(g);
            this.drawEnemies(g);
            this.drawPlayer(g);
            this.drawBullets(g);
            if (this.bossWave) {
               g.setClip(0, 0, 176, 220);
               this.drawScrollLayer(g, 2);
            }

            this.drawHud(g);
            // The stage's closing text stays up while endDelay counts down after the last wave is
            // cleared.
            if (this.waveIndex == waves.length && this.endDelay != 0) {
               g.setClip(0, 0, 176, 220);
               g.setColor(255, 255, 0);
               switch(stageIndex) {
               case 1:
                  g.drawString("没想到你还这么厉", 88, 70, 17);
                  g.drawString("害。我真是小看你", 88, 90, 17);
                  g.drawString("了。在地狱中我也", 88, 110, 17);
                  g.drawString("会想着来报复的。", 88, 130, 17);
                  g.drawString(".....啊.....", 88, 150, 17);
                  break;
               case 2:
                  g.drawString("没想到海洋之中的", 88, 70, 17);
                  g.drawString("魔兽们会如此厉害", 88, 90, 17);
                  g.drawString("。下面我要小心一", 88, 110, 17);
                  g.drawString("些了。", 88, 130, 17);
                  break;
               case 3:
                  g.drawString("美丽的人鱼战胜了", 88, 50, 17);
                  g.drawString("邪恶也战胜了自己", 88, 70, 17);
                  g.drawString("，并救出了王子。", 88, 90, 17);
                  g.drawString("不过她再也不能变", 88, 110, 17);
                  g.drawString("为人类。在深深的", 88, 130, 17);
                  g.drawString("海底时时想念着她", 88, 150, 17);
                  g.drawString("的爱人......", 88, 170, 17);
               }
            }

         }
      }
   }

   private boolean handleInput() {
      // Runs only in frames that carry a press event. Pause and menu keys work in any ship mode;
      // the bomb and changeMode keys only in mode 4.
      if (super.actionPressed == 0) {
         return false;
      } else {
         boolean leaveScene = false;
         if (super.isKeyPressed((byte)17)) {
            super.changeScene((byte)4);
            super.resumeFlag = 1;
            leaveScene = true;
         } else if (super.isKeyPressed((byte)18)) {
            super.changeScene((byte)17);
            leaveScene = true;
         } else if (playerShip.mode == 4) {
            // A bomb starts only when no bomb flash is running; bombFlash then counts 10 frames.
            if (super.isKeyPressed((byte)9) && bombFlash == 0 && bombs > 0) {
               bombFlash = 10;
               --bombs;
            }

            if (super.isKeyPressed((byte)1)) {
               playerShip.changeMode(true);
            }

            if (super.isKeyPressed((byte)3)) {
               playerShip.changeMode(false);
            }
         }

         return leaveScene;
      }
   }

   private boolean updateLogic() {
      boolean leaveScene = false;
      if (fireCooldown > 0) {
         --fireCooldown;
      }

      if (playerShip.timer > 0) {
         --playerShip.timer;
      }

      switch(playerShip.mode) {
      case 0:
         // Mode 0 waits out respawnTimer. Then a life is taken, and the game ends at zero lives or
         // a new ship is created.
         --respawnTimer;
         if (respawnTimer == 0) {
            --lives;
            if (lives == 0) {
               super.setScene((byte)16);
               super.resumeFlag = 0;
               leaveScene = true;
            } else {
               playerShip = null;
               playerShip = new Enemy(-20, 80);
            }
         }
         break;
      case 1:
      case 2:
      case 3:
      case 6:
      default:
         break;
      case 4:
         if (super.isKeyDown((byte)11)) {
            // Positions are in hundredths of a pixel, so the ship stays within y 35..185 px and x
            // 10..166 px. Up wins over down and left wins over right when both are held.
            if (playerShip.posY > 3500) {
               playerShip.posY -= playerShip.speedY;
            }
         } else if (super.isKeyDown((byte)13) && playerShip.posY < 18500) {
            playerShip.posY += playerShip.speedY;
         }

         if (super.isKeyDown((byte)10)) {
            if (playerShip.posX > 1000) {
               playerShip.posX -= playerShip.speedX;
            }
         } else if (super.isKeyDown((byte)12) && playerShip.posX < 16600) {
            playerShip.posX += playerShip.speedX;
         }

         // Shooting is automatic, once every fireInterval frames.
         if (fireCooldown <= 0) {
            playerShip.fire();
            fireCooldown = fireInterval;
         }

         if (bombFlash > 0) {
            // Called each frame while bombFlash is positive; triggerBomb lowers it by one each
            // time.
            triggerBomb();
         }
         break;
      case 5:
         if (bombFlash > 0) {
            --bombFlash;
         }

         if (invulnerable) {
            invulnerable = false;
         }

         // Mode 5 moves the ship 5 px right per frame. On entry (endDelay not 0) control returns
         // past x 60 px, about 16 frames after starting at -20 px. On exit (endDelay 0) the intro
         // scene takes over once the ship passes 196 px.
         playerShip.posX += 500;
         if (this.endDelay == 0) {
            if (playerShip.posX > 19600) {
               super.setScene((byte)7);
               leaveScene = true;
            }
         } else if (playerShip.posX > 6000) {
            playerShip.mode = 4;
         }
      }

      return leaveScene;
   }

   private static void updateItems() {
      byte seen = 0;

      // Removed pickups lower pickupCount. The loop stops once it has passed as many live pickups
      // as the count says.
      for(int i = 0; i < pickups.length; ++i) {
         if (pickups[i] != null) {
            pickups[i].update();
            if (pickups[i].mode == 0) {
               pickups[i] = null;
               --pickupCount;
            } else {
               ++seen;
            }
         }

         if (seen >= pickupCount) {
            break;
         }
      }

   }

   private void updateEnemies() {
      byte seen = 0;

      for(int i = 0; i < enemyUnits.length; ++i) {
         if (enemyUnits[i] != null) {
            enemyUnits[i].update();
            // Mode 0 marks a finished enemy. When the last one goes and this wave has nothing left
            // to spawn, the next wave starts. waveIndex equal to waves.length means the stage's
            // waves are done.
            if (enemyUnits[i].mode == 0) {
               enemyUnits[i] = null;
               --enemyCount;
               if (enemyCount == 0 && !this.spawning) {
                  ++this.waveIndex;
                  if (this.waveIndex < waves.length) {
                     this.initWave(this.waveIndex);
                  }
               }
            } else {
               ++seen;
            }
         }

         if (seen >= enemyCount) {
            break;
         }
      }

      if (this.spawning) {
         int row;
         if (this.spawnDelay == 0) {
            // each wave row spawns its enemies one at a time, spaced by its own interval
            for(row = 1; row < this.rowCount; ++row) {
               if (this.rowCounters[row][0] == 0) {
                  // A row whose countdown is 0 spawns one enemy and reloads the countdown, so
                  // spawns come every interval+1 frames. For example, with interval 15 a row
                  // spawns at frames 0, 16 and 32.
                  if (this.rowCounters[row][2] < waves[this.waveIndex][row][1]) {
                     this.rowCounters[row][0] = this.rowCounters[row][1];
                     ++this.rowCounters[row][2];
                     ++this.spawnedCount;
                     spawnEnemy(waves[this.waveIndex][row][0], waves[this.waveIndex][row][2]);
                  }
               } else {
                  --this.rowCounters[row][0];
               }
            }

            if (this.spawnedCount >= this.totalTargets) {
               this.spawning = false;
            }
         } else {
            --this.spawnDelay;
         }
      }

      // After the last wave, endDelay counts down. At 0 the ship is put into the mode 5 exit run,
      // but only if it is in mode 4; otherwise this check repeats each frame.
      if (this.waveIndex == waves.length) {
         if (this.endDelay == 0) {
            if (playerShip.mode == 4) {
               playerShip.mode = 5;
               return;
            }
         } else {
            --this.endDelay;
         }
      }

   }

   private static void updateBullets() {
      // Same counter-bounded sweep as updateItems, once over the player shot pool and once over
      // the enemy shot pool.
      byte seen = 0;

      int i;
      for(i = 0; i < playerShots.length; ++i) {
         if (playerShots[i] != null) {
            playerShots[i].update();
            if (playerShots[i].mode == 0) {
               playerShots[i] = null;
               --playerShotCount;
            } else {
               ++seen;
            }
         }

         if (seen >= playerShotCount) {
            break;
         }
      }

      seen = 0;

      for(i = 0; i < enemyShots.length; ++i) {
         if (enemyShots[i] != null) {
            enemyShots[i].update();
            if (enemyShots[i].mode == 0) {
               enemyShots[i] = null;
               --enemyShotCount;
            } else {
               ++seen;
            }
         }

         if (seen >= enemyShotCount) {
            break;
         }
      }

   }

   private void drawBackground(Graphics g) {
      this.drawScrollLayer(g, 0);
      this.drawScrollLayer(g, 1);
      // Under a boss layout, layer 2 is skipped here because drawGame draws it after the sprites.
      if (!this.bossWave) {
         this.drawScrollLayer(g, 2);
      }

   }

   private void drawScrollLayer(Graphics g, int layer) {
      if (super.backgroundLayers[layer] == null) {
         return;
      }

      if (this.scrollOffsets[layer][2] == 0) {
         g.drawImage(super.backgroundLayers[layer], this.scrollOffsets[layer][0], this.scrollOffsets[layer][1], 20);
      } else {
         // The scroll is advanced inside the draw, one step per call. For example, at speed 2 x
         // goes 0, -2, ..., -176, then wraps to 0.
         this.scrollOffsets[layer][0] -= this.scrollOffsets[layer][2];
         if (this.scrollOffsets[layer][0] <= -176) {
            this.scrollOffsets[layer][0] = 0;
         }

         g.drawImage(super.backgroundLayers[layer], this.scrollOffsets[layer][0], this.scrollOffsets[layer][1], 20);
         // draw a second copy to fill the gap while the layer wraps around
         if (this.scrollOffsets[layer][0] < 0) {
            g.drawImage(super.backgroundLayers[layer], this.scrollOffsets[layer][0] + 176, this.scrollOffsets[layer][1], 20);
         }

      }
   }

   private void drawEnemies(Graphics g) {
      byte seen = 0;

      for(int i = 0; i < enemyUnits.length; ++i) {
         if (enemyUnits[i] != null) {
            // Mode 6 is the dying state, drawn as an explosion that then sets mode 0 for removal.
            if (enemyUnits[i].mode == 6) {
               this.drawExplosion(g, enemyUnits[i]);
            } else {
               enemyUnits[i].draw(g, this.enemies[enemyUnits[i].unitType]);
            }

            ++seen;
         }

         if (seen >= enemyCount) {
            return;
         }
      }

   }

   private void drawPlayer(Graphics g) {
      // While a bomb runs, even bombFlash values fill the screen and draw a bomb frame row; 10, 8
      // and 6 pick rows 1, 0 and 1.
      if (bombFlash > 0 && bombFlash % 2 == 0) {
         g.setClip(0, 0, 176, 220);
         g.setColor(3027346);
         g.fillRect(0, 0, 176, 220);
         this.bombSprite.drawRow(bombFlash / 2 % 2, g, 88, 110);
      }

      // Nothing is drawn for a ship waiting to respawn.
      if (playerShip.mode == 0) {
         return;
      }

      if (playerShip.timer == 0) {
         if (playerShip.mode == 6) {
            this.drawExplosion(g, playerShip);
         } else {
            playerShip.draw(g, this.player);
         }
      } else if (playerShip.timer % 2 == 0) {
         playerShip.draw(g, this.player);
      } else {
         playerShip.draw(g, this.superPlayer);
      }

   }

   private void drawBullets(Graphics g) {
      byte seen = 0;

      int i;
      for(i = 0; i < playerShots.length; ++i) {
         // All shots are hidden once every wave is done; seen then stays 0 and the scan covers the
         // whole pool.
         if (playerShots[i] != null && this.waveIndex != waves.length) {
            playerShots[i].draw(g, this.bullets[playerShots[i].kind]);
            ++seen;
         }

         if (seen >= playerShotCount) {
            break;
         }
      }

      seen = 0;

      for(i = 0; i < enemyShots.length; ++i) {
         if (enemyShots[i] != null && this.waveIndex != waves.length) {
            enemyShots[i].draw(g, this.bullets[enemyShots[i].kind]);
            ++seen;
         }

         if (seen >= enemyShotCount) {
            return;
         }
      }

   }

   private void drawItems(Graphics g) {
      byte seen = 0;

      for(int i = 0; i < pickups.length; ++i) {
         if (pickups[i] != null) {
            pickups[i].draw(g, this.items[pickups[i].kind]);
            ++seen;
         }

         if (seen >= pickupCount) {
            break;
         }
      }

   }

   private void drawHud(Graphics g) {
      // The HP bar is 3 px per power point. hpShadow shrinks by 1 px per frame until it reaches
      // the bar, leaving a red trail; for example, power 10 with hpShadow 36 shows a 30 px bar and
      // 6 px of red.
      int hpWidth = playerShip.power * 3;
      g.setClip(0, 0, 176, 220);
      g.setColor(65280);
      g.fillRect(21, 193, hpWidth, 7);
      g.setColor(16711680);
      // The score is drawn twice, 1 px apart in different colours, for a shadow effect.
      g.drawString(String.valueOf(score), 166, 7, 24);
      g.setColor(16776960);
      g.drawString(String.valueOf(score), 165, 7, 24);
      if (hpShadow > hpWidth) {
         g.setColor(16711680);
         g.fillRect(21 + hpWidth, 193, hpShadow - hpWidth, 7);
         --hpShadow;
      }

      for(int i = 0; i < bombs; ++i) {
         g.drawImage(this.haveBombImg, 85 + i * 13, 191, 20);
         // The break comes after drawing, so at most 7 bomb icons show (i = 0..6).
         if (i >= 6) {
            break;
         }
      }

      g.drawImage(this.hpFrame, 0, 178, 20);
      g.drawImage(this.photoImg, 1, 5, 20);
      g.setColor(16777215);
      // Shows lives minus the one in play, never below 0.
      g.drawString("X" + (lives > 0 ? lives - 1 : 0), 17, 7, 20);
   }

   private void drawExplosion(Graphics g, Enemy actor) {
      switch(actor.unitType) {
      case 8:
         this.drawBodyParts(g, new int[][]{{-13, -11}, {8, -8}, {-7, 8}, {10, 11}}, actor);
         break;
      case 9:
         this.drawBodyParts(g, new int[][]{{-4, -12}, {-28, -11}, {5, -33}, {25, -8}, {16, 14}, {2, 17}, {-27, 7}}, actor);
         break;
      case 10:
         this.drawBodyParts(g, new int[][]{{-2, -15}, {2, 0}, {-9, 15}, {3, 19}}, actor);
         break;
      default:
         // Positions are hundredths of a pixel. A plain explosion plays one burst frame per call
         // and ends its actor when the frames run out.
         this.burstSprite.drawRow(actor.phase, g, actor.posX / 100, actor.posY / 100);
         ++actor.phase;
         if (actor.phase == this.burstSprite.frameCount) {
            actor.mode = 0;
         }
      }

   }

   private void drawBodyParts(Graphics g, int[][] offsets, Enemy actor) {
      // the body blinks while explosions play at each offset
      if (actor.phase % 2 == 0) {
         // Each offset is in pixels from the actor's centre. Every burst there starts i frames
         // later, modulo 5, so the bursts don't all match.
         actor.draw(g, this.enemies[actor.unitType]);
      }

      for(int i = 0; i < offsets.length; ++i) {
         this.burstSprite.drawRow((actor.phase + i) % 5, g, actor.posX / 100 + offsets[i][0], actor.posY / 100 + offsets[i][1]);
      }

      ++actor.phase;
      // A multi-part explosion lasts 50 frames in all, then mode 0 lets the enemy update loop
      // remove the actor.
      if (actor.phase == 50) {
         actor.mode = 0;
      }

   }

   private static void triggerBomb() {
      --bombFlash;
      byte seen = 0;

      int i;
      for(i = 0; i < enemyUnits.length; ++i) {
         if (enemyUnits[i] != null) {
            // Only enemies in mode 1 are hit; dying enemies are passed over.
            if (enemyUnits[i].mode == 1) {
               hitEnemy(enemyUnits[i], (byte)2);
            }

            ++seen;
         }

         if (seen >= enemyCount) {
            break;
         }
      }

      byte cleared = 0;

      // Every enemy shot is removed, and the count is set to zero to match the emptied pool.
      for(i = 0; i < enemyShots.length; ++i) {
         if (enemyShots[i] != null) {
            enemyShots[i] = null;
            ++cleared;
         }

         if (cleared >= enemyShotCount) {
            break;
         }
      }

      enemyShotCount = 0;
   }
}
