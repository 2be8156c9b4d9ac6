/**
 * One weapon part of a unit: how its shots move, the sprite they use and its frame count.
 */
public final class UnitPart {

    /**
     * In the same order as a row of UnitData's part tables: move mode, sprite index, frame count.
     */
    public byte moveMode, spriteIndex, frameCount;

    public UnitPart(byte moveMode, byte spriteIndex, byte frameCount) {
        this.moveMode = moveMode;
        this.spriteIndex = spriteIndex;
        this.frameCount = frameCount;
    }
}
