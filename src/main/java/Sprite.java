import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are stacked vertically in one image, and each frame spans the full image width.
 */
public final class Sprite {

    // Wraps all spritesheet related data.
    private Image image;
    private byte anchorX;
    private byte anchorY;
    public byte  frameCount;
    public short frameWidth;
    public short frameHeight;


    public Sprite(String path, int f, int anchX, int anchY) {
        load(path, f, anchX, anchY);
        this.frameWidth  = (short) image.getWidth();
        // f must be nonzero; a 64 px tall image with 4 frames gives 16 px frames.
        this.frameHeight = (short) (image.getHeight() / f);
    }
    
    
    private void load(String s, int f, int anchX, int anchY) {
        image    = GameCore.loadImage(s);
        // Anchors are stored as bytes, so they must lie between -128 and 127.
        anchorX  = (byte) anchX;
        anchorY  = (byte) anchY;
        frameCount = (byte) f;
    }
    
    
    public final void drawRow(int row, Graphics g, int x, int y) {
        // draws a certain row number
        g.setClip(x-anchorX, y-anchorY, frameWidth, frameHeight);
        // The clip shows one frame and the image shifts up by row frames. The clip stays set on g
        // afterwards.
        g.drawImage(this.image, 
            x - anchorX, y - anchorY - row*frameHeight, 
            Graphics.TOP | Graphics.LEFT
        );
    }
    
    
    public final void drawCycled(Graphics g, int x, int y) {
        // Draws certain frame by cycling frameCount frames.
        g.setClip(x-anchorX, y-anchorY, frameWidth, frameHeight);
        switch (frameCount) {
            case 1: // Draw only topmost row of image
                g.drawImage(this.image,
                    x - anchorX, y - anchorY,
                    Graphics.TOP | Graphics.LEFT
                );
                break;
            default: // Draw using GameCore.frameCounter as counter
                // For example, with 4 frames and frameCounter 6 this shows frame 2.
                g.drawImage(this.image,
                    x - anchorX, y - anchorY - GameCore.frameCounter%frameCount * frameHeight, // y arg: current top offset
                    Graphics.TOP | Graphics.LEFT
                );
                break;
        }
    }
    
    
    public final void drawAnimated(Graphics g, int x, int y, int frameDuration) {
        // Draws certain frame by cycling frameCount frames,
        // each frame lasting frameDuration counter ticks.
        g.setClip(x-anchorX, y-anchorY, frameWidth, frameHeight);
        switch (frameCount) {
            case 1:
                g.drawImage(this.image,
                    x - anchorX, y - anchorY,
                    Graphics.TOP | Graphics.LEFT
                );
                break;
            default: // 2+ frames, cycling. Uses GameCore.frameCounter/frameDuration as counter.
                // The division runs before the modulo. With frameDuration 3, counters 0 to 2 show
                // frame 0 and counters 3 to 5 show frame 1.
                g.drawImage(this.image,
                    x - anchorX, y - anchorY - GameCore.frameCounter/frameDuration%frameCount * frameHeight, // y arg: current top offset
                    Graphics.TOP | Graphics.LEFT
                );
                break;
        }
    }
}
