/*
 * Loads a binary sprite description of image regions, frames and animation sequences, then draws
 * the current frame and tests collision boxes between sprites. load must succeed first, because it
 * sets loaded, and paint, collides and collidesAt return early without it. The current frame comes
 * from sequence and frame, which index into sequences to pick an entry of frames. paint uses that
 * frame's draw entries, and the part-box methods use its collision boxes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    int[] indexes;
    /**
     * Set from bit 1 of the header flags; when true, no region table is read and paint draws
     * nothing.
     */
    boolean compact;
    int extraCount;
    protected int offsetX;
    protected int offsetY;
    protected int pivotX;
    protected int pivotY;
    protected boolean loaded = false;

    /**
     * Subtracted from the draw position in paint.
     */
    int anchorX;
    int anchorY;

    protected int ticksPerFrame = 10;
    /**
     * Each sequence holds [0] total length, [1] entry count, [2] type, and [3] a value read as an
     * int and cast to short, followed by the entries. Type 1 stores two shorts per entry; other
     * types store one.
     */
    short[][] sequences;
    int sequenceCount;

    public Image image;

    /**
     * Each frame holds [0] total length, [1] draw count, [2] collision-box count, [3] point count
     * and [4..7] four header shorts. Then come four shorts per draw entry, four per box and two
     * per point.
     */
    short[][] frames;
    int frameCount;

    /**
     * The image region for each part, as x, y, width and height in the source image; indexed by
     * the first short of a draw entry.
     */
    short[][] partRects;
    int partCount;

    /**
     * sequence selects a row of sequences and frame selects an entry within it; currentFrame
     * combines the two.
     */
    int sequence;
    int frame;
    int frameIndex;
    byte type;

    /**
     * Shared by every tickEvery call, whatever interval is passed.
     */
    private int tickCount;

    protected int[] frameMap;

    protected int priority = 3;

    protected int hitWidth;

    protected int hitHeight;

    /**
     * Returns true on every n-th call and then resets; with 3 it returns true on the 3rd call, the
     * 6th, and so on.
     */
    protected final boolean tickEvery(int ticks) {
        this.tickCount++;
        if (this.tickCount >= ticks) {
            this.tickCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Any read error or format mismatch is printed and leaves loaded false. A missing resource
     * does the same, because its null stream fails on the first read.
     */
    public final void load(String filename) {
        try {
            InputStream stream = filename.getClass().getResourceAsStream(filename);
            DataInputStream dataInputStream = new DataInputStream(stream);

            // The first int must match a fixed signature, the version byte must be 34, and bit 0
            // of the flags must be set.
            if (dataInputStream.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }

            byte version = dataInputStream.readByte();
            if (version != 34) {
                throw new Exception("version no matching\n");
            }

            byte flags;
            if (((flags = dataInputStream.readByte()) & 0x1) != 1) {
                throw new Exception("byte sequence error\n");
            }

            if ((flags & 0x2) != 0) {
                this.compact = true;
            }

            // partCount is read even in compact mode, but the rectangles follow it only when not
            // compact.
            this.partCount = dataInputStream.readInt();
            if (!this.compact) {
                this.partRects = new short[this.partCount][4];
                for (int i = 0; i < this.partCount; i++) {
                    this.partRects[i][0] = dataInputStream.readShort();
                    this.partRects[i][1] = dataInputStream.readShort();
                    this.partRects[i][2] = dataInputStream.readShort();
                    this.partRects[i][3] = dataInputStream.readShort();
                }
            }

            this.frameCount = dataInputStream.readInt();
            this.frames = new short[this.frameCount][];

            for (int i = 0; i < this.frameCount; i++) {
                int drawCount = dataInputStream.readInt();
                int collideCount = dataInputStream.readInt();
                int pointCount = dataInputStream.readInt();
                // Counts 8 header shorts plus 4 per draw entry, 4 per box and 2 per point; 2
                // draws, 1 box and 3 points give 8 + 8 + 4 + 6 = 26.
                int size = 8 + (drawCount << 2) + (collideCount << 2) + (pointCount << 1);
                int offset = 8;

                this.frames[i] = new short[size];
                this.frames[i][0] = (short) size;
                this.frames[i][1] = (short) drawCount;
                this.frames[i][2] = (short) collideCount;
                this.frames[i][3] = (short) pointCount;
                this.frames[i][4] = dataInputStream.readShort();
                this.frames[i][5] = dataInputStream.readShort();
                this.frames[i][6] = dataInputStream.readShort();
                this.frames[i][7] = dataInputStream.readShort();

                // Draw entries are part index, x offset, y offset and transform flags, the order
                // in which paint reads them.
                for (int index = 0; index < drawCount; index++) {
                    this.frames[i][offset + 0] = dataInputStream.readShort();
                    this.frames[i][offset + 1] = dataInputStream.readShort();
                    this.frames[i][offset + 2] = dataInputStream.readShort();
                    this.frames[i][offset + 3] = dataInputStream.readShort();
                    offset += 4;
                }

                // Collision boxes follow as x, y, width and height; partX and its sibling methods
                // find them after the draw entries.
                for (int index = 0; index < collideCount; index++) {
                    this.frames[i][offset + 0] = dataInputStream.readShort();
                    this.frames[i][offset + 1] = dataInputStream.readShort();
                    this.frames[i][offset + 2] = dataInputStream.readShort();
                    this.frames[i][offset + 3] = dataInputStream.readShort();
                    offset += 4;
                }

                for (int index = 0; index < pointCount; index++) {
                    this.frames[i][offset + 0] = dataInputStream.readShort();
                    this.frames[i][offset + 1] = dataInputStream.readShort();
                    offset += 2;
                }
            }

            this.sequenceCount = dataInputStream.readInt();
            this.sequences = new short[this.sequenceCount][];

            for (int i = 0; i < this.sequenceCount; i++) {
                int offset;
                int count = dataInputStream.readInt();
                byte type = dataInputStream.readByte();
                int size;
                // Type 1 sequences hold two shorts per entry, so 3 entries give 4 + 6 = 10 shorts;
                // other types give 4 + 3 = 7.
                if (type == 1) {
                    size = 4 + (count << 1);
                    offset = 4;
                } else {
                    size = 4 + count;
                    offset = 4;
                }

                this.sequences[i] = new short[size];
                this.sequences[i][0] = (short) size;
                this.sequences[i][1] = (short) count;
                this.sequences[i][2] = (short) type;
                this.sequences[i][3] = (short) dataInputStream.readInt();
                if (type == 1) {
                    for (int index = 0; index < count; index++) {
                        this.sequences[i][offset] = dataInputStream.readShort();
                        this.sequences[i][offset + 1] = dataInputStream.readShort();
                        offset += 2;
                    }
                } else {
                    for (int index = 0; index < count; index++) {
                        this.sequences[i][offset] = dataInputStream.readShort();
                        offset++;
                    }
                }
            }

            // Set only after the whole stream has been parsed, so a truncated stream leaves the
            // sprite inactive.
            this.loaded = true;
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected final void setOffsetX(int x) {
        // The cast keeps the low 16 bits as a signed value, so 70000 becomes 4464.
        this.offsetX = (short) x;
    }

    private int currentFrame() {
        // For type 1 the frame index is the first short of each pair, so frame 2 reads index 4 + 4
        // = 8; for other types frame 2 reads index 6.
        boolean useTwoBytes = (this.sequences[this.sequence][2] == 1);
        if (useTwoBytes) {
            return this.sequences[this.sequence][4 + (this.frame << 1)];
        }
        return this.sequences[this.sequence][4 + this.frame];
    }

    public final void paint(Graphics graphics, int x, int y, Image image) {
        if (graphics == null) {
            throw new NullPointerException();
        }
        if (!this.loaded) {
            return;
        }

        // Moves the origin so the anchor point lands on the given coordinates.
        x -= this.anchorX;
        y -= this.anchorY;

        // The clip is read once, so parts lying entirely outside it skip drawRegion.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        int frameIdx = currentFrame();
        short[] frame = this.frames[frameIdx];
        int partIdx = 8;
        int count = frame[1];

        for (int part = 0; part < count; part++) {
            if (!this.compact) {
                short spriteIndex = frame[partIdx + 0];

                int drawX = frame[partIdx + 1] + x;
                int drawY = frame[partIdx + 2] + y;

                short flags = frame[partIdx + 3];

                short regionX = this.partRects[spriteIndex][0];
                short regionY = this.partRects[spriteIndex][1];
                short regionW = this.partRects[spriteIndex][2];
                short regionH = this.partRects[spriteIndex][3];

                // 只绘制与裁剪区域相交的部件
                if (overlaps(drawX, drawY, regionW, regionH, clipX, clipY, clipW, clipH)) {
                    // Draws the region with the entry's transform, anchored at top-left (20 is TOP
                    // | LEFT).
                    graphics.drawRegion(
                            image,
                            regionX,
                            regionY,
                            regionW,
                            regionH,
                            flags,
                            drawX,
                            drawY,
                            20);
                }
            }

            // Advances in compact mode too, so each entry stays aligned at four shorts.
            partIdx += 4;
        }
    }

    /**
     * Boxes start after the draw entries: with 2 draws, box 1 begins at 8 + 8 + 4 = 20. X and Y
     * add the sprite's offsets; width and height do not.
     */
    private int partX(int index) {
        int frameIdx = currentFrame();

        if ((index >= 0) && (index < this.frames[frameIdx][2])) {
            int offset = 8 + (this.frames[frameIdx][1] << 2);
            offset += (index << 2);
            return this.frames[frameIdx][offset]
                    + this.offsetX;
        }
        // An out-of-range index throws; collidesAt catches this only for the other sprite.
        throw new ArrayIndexOutOfBoundsException();
    }

    private int partY(int index) {
        int frameIdx = currentFrame();

        if ((index >= 0) && (index < this.frames[frameIdx][2])) {
            int offset = 8 + (this.frames[frameIdx][1] << 2);
            offset += (index << 2);
            offset++;
            return this.frames[frameIdx][offset]
                    + this.offsetY;
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    private int partWidth(int index) {
        int frameIdx = currentFrame();
        if ((index >= 0) && (index < this.frames[frameIdx][2])) {
            int offset = 8 + (this.frames[frameIdx][1] << 2);
            offset += (index << 2);
            offset += 2;
            return this.frames[frameIdx][offset];
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    private int partHeight(int index) {
        int frameIdx = currentFrame();
        if ((index >= 0) && (index < this.frames[frameIdx][2])) {
            int offset = 8 + (this.frames[frameIdx][1] << 2);
            offset += (index << 2);
            offset += 3;
            return this.frames[frameIdx][offset];
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Counts the collision boxes of the current frame, not its draw entries.
     */
    public final int getPartCount() {
        return this.frames[currentFrame()][2];
    }


    /**
     * Requires both sprites to be loaded with at least one box each, then compares box 0 of each.
     */
    public final boolean collides(Sprite another) {
        if (!another.loaded) {
            return false;
        }
        if (!this.loaded) {
            return false;
        }
        if (getPartCount() == 0) {
            return false;
        }
        if (another.getPartCount() == 0) {
            return false;
        }
        return collidesAt(another, 0, 0, 1);
    }

    /**
     * index1 picks the other sprite's box and index2 picks this sprite's box. A bad index1 returns
     * false, while a bad index2 throws.
     */
    public final boolean collidesAt(Sprite another, int index1, int index2, int pivot) {
        if (!another.loaded) {
            return false;
        }
        if (!this.loaded) {
            return false;
        }

        int anotherX = 0;
        int anotherY = 0;
        int anotherW = 0;
        int anotherH = 0;
        try {
            anotherX = another.partX(index1);
            anotherY = another.partY(index1);
            anotherW = another.partWidth(index1);
            anotherH = another.partHeight(index1);
        } catch (Exception e) {
            return false;
        }

        // 检测方式固定为矩形相交
        int mode = 1;
        if (!this.loaded) {
            return false;
        }

        int selfX = partX(index2);
        int selfY = partY(index2);
        int selfW = partWidth(index2);
        int selfH = partHeight(index2);

        if (mode == 1) {
            return overlaps(selfX, selfY, selfW, selfH, anotherX, anotherY, anotherW, anotherH);
        }
        // Mode 2 requires the other box to lie fully inside this one.
        if (mode == 2) {
            if ((anotherY >= selfY) && (anotherY + anotherH <= selfY + selfH) && (anotherX >= selfX) && (anotherX + anotherW <= selfX + selfW)) {
                return true;
            }
            return false;
        }
        throw new ArithmeticException();
    }


    /**
     * Takes two rectangles as x, y, width and height. The comparisons are inclusive, so boxes
     * sharing an edge count as overlapping: (0,0,10,10) and (10,0,5,5) give 10 <= 10, which is
     * true.
     */
    private static boolean overlaps(int ax, int ay, int ex, int ey, int bx, int by, int fx, int fy) {
        if ((by + fy >= ay) && (by <= ay + ey) && (bx + fx >= ax) && (bx <= ax + ex)) {
            return true;
        }
        return false;
    }
}
