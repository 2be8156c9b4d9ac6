/*
 * An item that drifts left 1 px per frame until it leaves the screen or touches the ship. A pickup
 * takes effect only when the ship is in play (mode 4), and it is used up on that first touch.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An item that a destroyed enemy leaves behind; it drifts left until the ship takes it. Kinds: 0
 * addhp, 1 addbomb, 2 lvup, 3 addscore.
 */
public final class Pickup extends UnitData {

    public byte kind;

    public Pickup(int x, int y, int kind) {
        posX = x;
        posY = y;
        this.kind = (byte) kind;
        // A 16 px box, larger than a shot, so the ship picks it up easily.
        width = height = 1600;
        speedX = 100;
        mode = 1;
    }

    public final void update() {
        posX -= speedX;
        // It only moves left, so the right edge is never checked.
        if (isOffScreen(LEFT | TOP | BOTTOM)) {
            mode = 0;
            return;
        }
        Enemy ship = GameCore.playerShip;
        if (ship.mode != 4 || !collidesWith(ship)) return;
        switch (kind) {
            case 0:
                // Adds 10 hit points, capped at the ship's full power from PLAYER_STATS (20):
                // power 5 becomes 15, and 15 becomes 20.
                ship.power = (short) Math.min(ship.power + 10, UnitData.getUnitStats(100)[5]);
                break;
            case 1:
                GameCore.bombs++;
                break;
            case 2:
                // A level up within the weapon family: changeMode raises family 0 with true and
                // family 1 with false.
                ship.changeMode(GameCore.weaponMode < 10);
                break;
            case 3:
                GameCore.score += 100;
                break;
        }
        mode = 0;
    }

    public final void draw(Graphics g, Sprite spr) {
        spr.drawCycled(g, posX / 100, posY / 100);
    }
}
