/*
 * Runs one ship on screen: a scripted enemy from the first constructor, or the player's ship from
 * the second, which also resets shared weapon state in GameCore. Both constructors fill size,
 * speed, damage, muzzle offsets and parts from the UnitData tables before anything else. Each
 * frame, update moves an enemy through the script for its kind, adds shots to GameCore.enemyShots,
 * then checks contact with GameCore.playerShip. On the player side, changeMode changes
 * GameCore.weaponMode, updateParts applies it to parts[0] and the fire interval, and fire adds
 * shots to GameCore.playerShots.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends UnitData {

    /**
     * AI_IDLE and AI_ENTRY are values of mode: update does nothing in mode 0, and
     * collideWithPlayer only runs in mode 1. The weapon constants are values for
     * UnitPart.moveMode.
     */
    static final byte 
        AI_IDLE = 0, AI_ENTRY = 1,
        WEAPON_BALLISTIC = 0, WEAPON_2WAY = 1, NORMAL_FIRE_INTERVAL = 4;
        

    /**
     * Stats entry 5; scoreValue is derived from it, and so is the player's hpShadow.
     */
    public short power;
    public int scoreValue;
    /**
     * kind chooses both the spawn placement and the movement script in update; the player's timer
     * is read in collideWithPlayer, where contact damage applies only while it is 0.
     */
    public byte kind, timer;
    /**
     * Script step counter; -20 starts a 20-tick entry slide at 300 per tick, so the unit moves 60
     * pixels left before the script proper begins at 0.
     */
    public short tick;
    /**
     * One part per row of UnitData.getPartData; only parts[0] is used, and it gives each bullet
     * its moveMode, sprite and frame count.
     */
    public UnitPart[] parts;
    /**
     * Muzzle offsets in hundredths of a pixel; bullets are spawned from index 0 only.
     */
    public short[] offsetX, offsetY;
    /**
     * 0 for unitType 4 and 2 otherwise; the constructor copies it into ammo, and kinds -1, 0 and 1
     * spend it.
     */
    public byte maxAmmo;
    public byte ammo;
    public byte phase;

    /** Enemy unit with the given behaviour and unit data index. */
    public Enemy(int entityId, byte spriteIndex) {
        tick = 0;
        kind = (byte) entityId;
        unitType = spriteIndex;
        mode = AI_ENTRY;

        // Must run before the spawn switch, because some cases place the unit using width. It must
        // also run before scoreValue and ammo, which copy power and maxAmmo.
        loadUnitData();
        // For example, power 5 gives a score of 50.
        scoreValue = power * 10;
        ammo = maxAmmo;
        // Spawn position based on entity ID
        switch (kind) {
            case -1:
            case 0:
            case 1:
                // Enter from the right edge at a random height
                posX = 196 * 100;
                posY = GameCore.randomRange(40, 170) * 100;
                // This replaces the speedY loaded from the stats. A unit placed below 110 pixels
                // gets a speed from -3 to 0 pixels per tick, and one placed above gets 0 to 3, so
                // it drifts toward the middle.
                if (posY > 110 * 100) speedY = (short) GameCore.randomRange(-300, 0);
                else         speedY = (short) GameCore.randomRange(0, 300);
                break;
            case 22:
                // Enter from just beyond the right edge, middle height
                tick = -20;
                // After the 60-pixel entry slide the unit rests at 116 pixels plus its width.
                posX = 176 * 100 + width;
                posY = 110 * 100;
                break;
            case 23:
                tick = -20;
                // Slides from 196 to 136 pixels during entry.
                posX = 196 * 100;
                posY = 110 * 100;
                break;
            case 10:
                // Enter from just beyond the right edge at a random height
                tick = -20;
                posX = 176 * 100 + width;
                posY = GameCore.randomRange(40, 170) * 100;
                break;
            case 21:
                // Enter from just beyond the right edge, low
                tick = -20;
                posX = 176 * 100 + width;
                posY = 165 * 100;
                break;
        }
    }


    /** Player unit at the given pixel position; resets the weapon state. */
    public Enemy(int x, int y) {
        posX = x * 100;
        posY = y * 100;
        unitType = 100;
        // The mode is reset to 0 but updateParts is not called, so parts[0] keeps the values from
        // the tables.
        GameCore.weaponMode = 0;

        loadUnitData();
        // Mode 5 is neither 0 nor 6, but collideWithPlayer needs mode 1, so this unit never runs
        // its own contact check.
        mode = 5;
        // For example, power 10 gives 30.
        GameCore.hpShadow = (byte) (power * 3);
        GameCore.bombs = 3;
        GameCore.respawnTimer = 20;
        // Until this reaches 0, contact with an enemy does not call GameCore.damagePlayer.
        timer = 40;
        GameCore.bombFlash = 0;
        GameCore.fireInterval = NORMAL_FIRE_INTERVAL;        
    }


    public final void draw(Graphics g, Sprite spr) {
        switch (unitType) {
            // These units animate three times slower
            case 2:
            case 3:
                spr.drawAnimated(g, posX / 100, posY / 100, 3);
                break;
            default:
                spr.drawCycled(g, posX / 100, posY / 100);
                break;
        }
    }


    private void loadUnitData() {
        try {
            // maxAmmo is set before the table lookup, so it keeps its value even if the lookup
            // throws.
            if (unitType == 4) maxAmmo = 0;
            else          maxAmmo = 2;
            phase = 0;

            int[] data = UnitData.getUnitStats(unitType);

            // Pixel values are stored multiplied by 100
            this.width = (short) (data[0] * 100);
            height     = (short) (data[1] * 100);
            speedX     = (short) (data[2] * 100);
            speedY     = (short) (data[3] * 100);
            contactDamage = (byte) data[4];
            power = (short) data[5];
            // Remaining entries are x/y offset pairs
            int offsetCount = (data.length - 6) / 2;
            offsetX = new short[offsetCount];
            offsetY = new short[offsetCount];
            for (int i = 0; i < offsetCount; i++) {
                offsetX[i] = (short) (data[6 + i * 2] * 100);
                offsetY[i] = (short) (data[6 + i * 2 + 1] * 100);
            }

            loadParts();
        } catch (Exception err) {
            // Fields reached before the exception keep their values and the rest stay at their
            // defaults, for example offsetX stays null.
            System.out.println("Load unit data error.");
        }
    }


    private void loadParts() {
        byte[][] weapons = UnitData.getPartData(unitType);
        parts = new UnitPart[weapons.length];
        for (int i = 0; i < weapons.length; i++) {
            // Each row gives three bytes, in order, to the UnitPart constructor.
            parts[i] = new UnitPart(weapons[i][0], weapons[i][1], weapons[i][2]);
        }        
    }


    public final void update() {
        if (mode == 6 || mode == AI_IDLE) return;
        switch (kind) {
            case -1:
            case 0:
            case 1:
                // Drift left and fire while ammo lasts
                posX -= speedX;
                posY += speedY;
                // While tick counts up, this fires at ticks 0 and 12 when maxAmmo is 2, then
                // stops. Kind 0 fires at 180 degrees, and kinds -1 and 1 pass -1.
                if (tick % 12 == 0 && ammo > 0) {
                    fireAtAngle(kind == 0 ? 180 : -1);
                    ammo--;
                }
                // Once off screen by isOffScreen(7), mode AI_IDLE makes every later update return
                // at once.
                if (isOffScreen(7)) mode = AI_IDLE;
                tick++;
                break;
            // Cycle: ticks 0 to 119 track and fire; ticks 120 to 139 move 100 pixels left; ticks
            // 140 to 159 move 100 pixels back; ticks 160 to 169 wait.
            case 22:
                // Follow the player vertically and fire, then sweep left and right
                if (tick < 0) posX -= 300;
                else if (tick < 120) {
                    // Every 10 ticks, steer vertically toward the player
                    if (tick % 10 == 0) {
                        // Plus or minus 2 pixels per tick, chosen again every 10 ticks, so the
                        // unit can pass the player's height by up to 20 pixels.
                        if (posY < GameCore.playerShip.posY) speedY = +200;
                        else                  speedY = -200;
                    }
                    posY += speedY;
                    // Fire every 12 ticks
                    if (tick % 12 == 0) {
                        switch (GameCore.nextRandom() % 2) {
                            case 0:
                            fireAtAngle(-1);
                                break;
                            case 1:
                            fireAngles(new int[]{180,120,240,210,150});
                                break;
                        }
                    }
                } else if (tick >= 120 && tick < 140) {
                    posX -= 500;
                    // Fires on even ticks only: tick 120 gives 30 degrees and tick 138 gives 300.
                    // The next sweep goes from 330 at tick 140 down to 60 at tick 158.
                    if (tick%2 == 0) fireArc(30, true, 15, 120);
                } else if (tick >= 140 && tick < 160) {
                    posX += 500;
                    if (tick%2 == 0) fireArc(330, false, 15, 140);
                }
                
                // The increment comes first, so tick 169 moves to 170, is reset to 0, and the next
                // cycle starts at tick 0.
                if (++tick == 170) tick = 0;
                break;
            case 10:
                // Follow the player vertically and fire
                if (tick < 0) posX -= 300;
                else {
                    // Every 10 ticks, steer vertically toward the player
                    if (tick % 10 == 0) {
                        if (posY < GameCore.playerShip.posY) speedY = +200;
                        else                  speedY = -200;
                    }
                    posY += speedY;
                    // Fire every 12 ticks
                    if (tick % 12 == 0) {
                        // Only unitTypes 6 and 7 fire here; other unitTypes with kind 10 move but
                        // never shoot.
                        switch (unitType) {
                            case 6: fireAtAngle(-1); break;
                            case 7: fireAngles(new int[]{180, 225,135}); break;
                        }
                    }
                }
                if (++tick == 120) tick = 0;
                break;
            // The moves add up to nothing over a cycle: 100 pixels left and 100 right, 75 up and
            // 75 down, so the unit ends where it started.
            case 21:
                if (tick < 0) {
                    posX -= 300;
                } else {
                    
                    if (tick >= 0 && tick < 50) {
                        if (tick%12 == 0) fireAtAngle(-1);
                    } else
                    if (tick >= 60 && tick < 67) {
                        posX -= 200;
                        // Ticks 60 to 66 give 180, 210 and so on up to 360.
                        fireAtAngle(180+(tick-60)*30);
                    } else
                    if (tick >= 67 && tick < 73) {
                        posX -= 200;
                        // Tick 67 gives 2130 and tick 72 gives 1980, which are 330 down to 180
                        // modulo 360.
                        fireAtAngle(180+(132-tick)*30);
                    } else
                    if (tick >= 80 && tick < 130) {
                        if (tick%12 == 0) fireAtAngle(-1);
                    } else
                    if (tick >= 145 && tick < 152) {
                        posX -= 200;
                        fireAtAngle(180+(tick-145)*30);
                    } else
                    if (tick >= 152 && tick < 158) {
                        posX -= 200;
                        // Tick 152 gives 4680 and tick 157 gives 4530, which are 360 down to 210
                        // modulo 360.
                        fireAtAngle(180+(302-tick)*30);
                    } else
                    if (tick >= 160 && tick < 184) {
                        posX -= 200;
                        if (tick%10 == 0) fireAtAngle(-1);
                    } else
                    if (tick >= 190 && tick < 215) {
                        posX += 200; posY -= 300;                        
                    } else
                    if (tick == 220) {
                        fireAngles(null);
                    } else
                    if (tick >= 225 && tick < 250) {
                        posX += 200; posY += 300;                        
                    } else
                    if (tick == 260) {
                        // The tick++ below runs after this, so the next cycle starts at 1 and the
                        // first of the 12-tick shots comes at tick 12.
                        tick = 0;
                    }
                } // if (tick < 0)
                tick++;
                break;
            case 23:
                if (tick < 0) posX -= 300;
                else {
                    if (tick >= 10 && tick < 25) {
                        // 15 shots at 45-degree steps, from 90 at tick 10 to 720 at tick 24,
                        // nearly two full turns.
                        fireArc(90, true, 45, 10);
                    } else
                    if (tick >= 30 && tick < 45) {
                        posY -= 300;
                    } else
                    if (tick >= 50 && tick < 100) {
                        if (tick%12 == 0) fireAtAngle(-1);                        
                    } else
                    if (tick >= 100 && tick < 115) {
                        // The moves in this cycle also add up to nothing: 45 pixels up and then
                        // down, and 30 pixels left and then right.
                        posX -= 200; posY += 300;
                    } else
                    if (tick == 118 || tick == 130) {
                        fireAngles(null);
                    } else
                    if (tick >= 135 && tick < 150) {
                        posX += 200; posY += 300;
                    } else
                    if (tick >= 150 && tick < 200) {
                        if (tick%12 == 0) fireAtAngle(-1);                        
                    } else
                    if (tick >= 200 && tick < 215) {
                        posY -= 300;
                    } else
                    if (tick == 218) {
                        tick = 0;
                    }
                } // if (tick < 0)
                tick++;
                break;
        }
        
        collideWithPlayer();
    } // update()


    private void fireArc(int startAngle, boolean increasing, int step, int startTick) {
        // For example, startAngle 330, decreasing, step 15, startTick 140: tick 144 gives 330 -
        // 4*15 = 270.
        fireAtAngle(increasing ? (startAngle + (tick - startTick) * step) : (startAngle - (tick - startTick) * step));
    }
    

    private void fireAngles(int[] angles) {
        // j carries the last slot filled into the next search, so each shot looks only from there
        // on. When the array is full, every later search starts at its length and adds nothing.
        int j = 0;
        if (angles != null) for (int i = 0; i < angles.length; i++) {
            j = fireFromSlot(angles[i], j);
        }
        else j = fireFromSlot(315, // 45-degree steps
            fireFromSlot(270, 
            fireFromSlot(225, 
            fireFromSlot(180, 
            fireFromSlot(135, 
            fireFromSlot(90, 
            fireFromSlot(45, 
            fireFromSlot(0, 0))))))));
    }


    private void collideWithPlayer() {
        // Skip when this unit is not active or the player is in mode 0 or 6
        if (mode != AI_ENTRY ||
            GameCore.playerShip.mode == 6 ||
            GameCore.playerShip.mode == AI_IDLE
        ){
            return;
        }
        // Damage goes both ways: the player takes this unit's contactDamage when its timer is 0,
        // and this unit takes the player's contactDamage through hitEnemy when collisionLock is 0.
        if (super.collidesWith(GameCore.playerShip)) {
            if(GameCore.playerShip.timer == 0) GameCore.damagePlayer(contactDamage);
            if (GameCore.collisionLock == 0) {
                GameCore.hitEnemy(this, GameCore.playerShip.contactDamage);
            }
        }
    }


    /**
     * weaponMode keeps the family in its tens digit and the level, 0 to 2, in its units. For
     * example, 2 with false becomes 12, 12 with true becomes 2, and 11 with false becomes 12.
     * Values of 20 or more fall through both cases, but shotStep is still reset and updateParts
     * still runs.
     */
    public final void changeMode(boolean firstFamily) {         
        switch (GameCore.weaponMode / 10) {
            case 0:
                // true raises the level up to 2; false moves to 10 + level (0 becomes 11)
                if (firstFamily == true) {
                    if (GameCore.weaponMode % 10 < 2) {
                        GameCore.weaponMode++;
                    }
                } else {
                    // 0 becomes 11 rather than 10; fire and updateParts have no branch for family
                    // 1 at level 0.
                    GameCore.weaponMode += (GameCore.weaponMode == 0) ? 11 : 10;
                }
                break;
            case 1:
                // false raises the level up to 2; true moves back to the level alone
                if (firstFamily == false) {
                    if (GameCore.weaponMode % 10 < 2) {
                        GameCore.weaponMode++;
                    }
                } else {
                    GameCore.weaponMode -= 10;
                }
                break;
        }
        // Restarts the angle sweep in fire.
        GameCore.shotStep = 0;
        updateParts();
    }   


    /** Applies the current weapon mode to the first part and the shot interval. */
    private void updateParts() {
        // Level 0 of family 0 changes only the interval, so parts[0] keeps its current settings.
        switch (GameCore.weaponMode / 10) {
            case 0:
                GameCore.fireInterval  = NORMAL_FIRE_INTERVAL;
                switch (GameCore.weaponMode % 10) {
                    case 1:
                        parts[0].moveMode  = WEAPON_2WAY;
                        parts[0].spriteIndex   = 13;
                        break;
                    case 2:
                        parts[0].moveMode  = 2;
                        parts[0].spriteIndex   = 15;
                        break;
                }
                break;
            case 1:
                switch (GameCore.weaponMode % 10) {
                    case 1:
                        parts[0].spriteIndex   = 13;
                        parts[0].moveMode  = WEAPON_BALLISTIC;
                        GameCore.fireInterval  = 3;
                        break;
                    case 2:
                        parts[0].spriteIndex   = 15;
                        parts[0].moveMode  = WEAPON_BALLISTIC;
                        GameCore.fireInterval  = 2;
                        break;
                }
                break;
        }
    }


    public final void fire() {
        switch (GameCore.weaponMode / 10) {
            case 0:
                // Family 0 fires one shot at angle 0, whatever the level; the level acts through
                // the parts[0] settings from updateParts.
                spawnPlayerBullet(0, 0, 0);
                break;
            case 1:
                switch (GameCore.weaponMode % 10) {
                    case 1:
                        // Angle steps 355, 360, 365
                        spawnPlayerBullet(0, 355 + GameCore.shotStep * 5, 0);
                        // shotStep 0, 1 and 2 give 355, 360 and 365; 360 is the same heading as 0.
                        if (++GameCore.shotStep == 3) GameCore.shotStep = 0;
                        break;
                    case 2:
                        // Angle sweeps 355, 360, 365, 360, 355
                        spawnPlayerBullet(0, 355 + ((GameCore.shotStep < 3) ? GameCore.shotStep : (4 - GameCore.shotStep)) * 5, 0);
                        if (++GameCore.shotStep == 5) GameCore.shotStep = 0;
                        break;
                }
                break;
        }
    }
    
    /**
     * Uses the first free slot from startSlot. It returns that slot, or the array length when
     * there is none, and the shot is dropped. The bulletOffset is added here but subtracted for
     * enemy shots.
     */
    private int spawnPlayerBullet(int offsetIndex, int angle, int startSlot) {
        int i;
        for (i = startSlot; i < GameCore.playerShots.length; i++) {
            if (GameCore.playerShots[i] == null) {
                GameCore.playerShots[i] = new Bullet(
                    posX + offsetX[offsetIndex] + bulletOffset(parts[0].moveMode),
                    posY + offsetY[offsetIndex],
                    parts[0].moveMode,
                    parts[0].spriteIndex,
                    parts[0].frameCount,
                    angle,
                    true            // Fired by player
                );
                GameCore.playerShotCount += 1;
                break;
            }
        }
        return i;
    }
    

    private int fireAtAngle(int angle) {
        // Starts the search at slot 0.
        return spawnEnemyBullet(0, 0, angle, 0);
    }


    private int fireFromSlot(int angle, int startSlot) {
        return spawnEnemyBullet(0, 0, angle, startSlot);
    }


    /**
     * Callers pass 0 for both indexes. Returns the slot filled, or the array length when full.
     */
    private int spawnEnemyBullet(int offsetIndex, int partIndex, int angle, int startSlot) {
        // Same search as spawnPlayerBullet, but into GameCore.enemyShots, with bulletOffset
        // subtracted and the bullet marked as not from the player.
        int i;
        for (i = startSlot; i < GameCore.enemyShots.length; i++) {
            if (GameCore.enemyShots[i] == null) {
                GameCore.enemyShots[i] = new Bullet(
                    posX + offsetX[offsetIndex] - bulletOffset(parts[partIndex].moveMode),
                    posY + offsetY[offsetIndex],
                    parts[partIndex].moveMode,
                    parts[partIndex].spriteIndex,
                    parts[partIndex].frameCount,
                    angle,
                    false
                );
                GameCore.enemyShotCount += 1;
                break;
            }
        }
        return i;
    }
}
