/*
 * A shot fired by the ship or by an enemy. The constructor turns a fixed angle, or the ship's
 * position when the angle is -1, into a speed per frame. update moves the shot and retires it by
 * setting mode to 0 once it leaves the screen or hits something. A hit deals damage through
 * GameCore.hitEnemy or GameCore.damagePlayer. The static upward flag is shared by every shot, so
 * two-way alternation runs across all mode 1 shots in creation order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A shot. Move mode 0 flies straight along its angle, 1 alternates its shots up and down (two
 * ways), 2 speeds up as it flies. The angle is in degrees, 0 right and 180 left; -1 aims at the
 * player's ship.
 */
public final class Bullet extends UnitData {

    /**
     * Flipped by each mode 1 shot as it is made, whoever fires it, so consecutive two-way shots
     * bend opposite ways.
     */
    private static boolean upward;

    public byte kind;
    private byte moveMode;
    private boolean byPlayer;

    public Bullet(int x, int y, int moveMode, int spriteIndex, int frameCount, int angle, boolean byPlayer) {
        posX = x;
        posY = y;
        // 600 hundredths, a 6 px box used by collidesWith and isOffScreen.
        width = height = 600;
        mode = 1;
        this.moveMode = (byte) moveMode;
        this.byPlayer = byPlayer;
        // bullets[] holds the player's sprites at 0 to 3 and the enemies' at 4 to 10.
        kind = (byte) (byPlayer ? spriteIndex % 4 : spriteIndex);
        // Hundredths per frame: 8 px for the player, 3 px for enemies.
        int speed = byPlayer ? 800 : 300;
        if (angle == -1) {
            int dx = GameCore.playerShip.posX - x, dy = GameCore.playerShip.posY - y;
            // Normalises the aim vector to the shot speed: dx 3000 and dy 4000 give a length of
            // 5000, so an enemy shot gets speedX 180 and speedY 240.
            double length = Math.sqrt((double) dx * dx + (double) dy * dy);
            // A shot born on the ship's centre has length 0; the floor avoids dividing by zero,
            // and dx and dy being 0 leave the shot still.
            if (length < 1) length = 1;
            speedX = (short) (dx * speed / length);
            speedY = (short) (dy * speed / length);
        } else {
            double rad = Math.toRadians(angle);
            speedX = (short) (Math.cos(rad) * speed);
            speedY = (short) (Math.sin(rad) * speed);
        }
        if (moveMode == 1) {
            upward = !upward;
            // The 150 offset is added after the direction is set, so an aimed or angled shot also
            // tilts 1.5 px per frame up or down.
            speedY += upward ? -150 : 150;
        }
    }

    public final void update() {
        posX += speedX;
        posY += speedY;
        // Adds 1 px per frame in the direction of travel; a shot with speedX 0 counts as rightward
        // and speeds up to the right.
        if (moveMode == 2) speedX += speedX < 0 ? -100 : 100;
        // A shot flying left, as one fired at the right edge does, cannot leave by that edge.
        if (isOffScreen(speedX < 0 ? LEFT | TOP | BOTTOM : LEFT | TOP | BOTTOM | RIGHT)) {
            mode = 0;
            return;
        }
        if (byPlayer) {
            for (int i = 0; i < GameCore.enemyUnits.length; i++) {
                Enemy e = GameCore.enemyUnits[i];
                // Only enemies in mode 1 are hit, so ones already exploding (mode 6) let the shot
                // pass through; the first match in slot order takes the hit.
                if (e != null && e.mode == 1 && collidesWith(e)) {
                    GameCore.hitEnemy(e, (byte) 2);
                    mode = 0;
                    return;
                }
            }
        } else if (GameCore.playerShip.mode == 4 && collidesWith(GameCore.playerShip)) {
            GameCore.damagePlayer((byte) 1);
            mode = 0;
        }
    }

    public final void draw(Graphics g, Sprite spr) {
        // Positions are hundredths, so dividing by 100 gives the pixel to draw at.
        spr.drawCycled(g, posX / 100, posY / 100);
    }
}
