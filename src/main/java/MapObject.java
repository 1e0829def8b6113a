/*
 * Holds one object of a map layer: read fills it from a binary record, and the two draw methods
 * paint its image relative to a view origin. Types 0 and 1 are placed objects with a position, hit
 * size and a few flag words; types 2 and 3 carry one short or byte per map cell, sized from the
 * map's cols × rows, so map must be set before read. Bits 0 and 1 of flags[0] choose the draw
 * transform, so image and flags must be set before either draw call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapObject {
    public static final byte KIND_A0 = 0;
    public static final byte KIND_A1 = 1;
    public static final byte KIND_A2 = 2;
    public static final byte KIND_A3 = 3;

    public static final byte KIND_B0 = 0;
    public static final byte KIND_B1 = 1;
    public static final byte KIND_B2 = 2;
    public static final byte KIND_B3 = 3;

    public static final byte KIND_C0 = 0;
    public static final byte KIND_C1 = 1;
    public static final byte KIND_C2 = 2;
    public static final byte KIND_D_LIMIT = 6;

    public static final byte KIND_E0 = 0;
    public static final byte KIND_E1 = 1;
    public static final byte KIND_E2 = 2;
    public static final byte KIND_E3 = 3;
    public static final byte KIND_E4 = 4;
    public static final byte KIND_E5 = 5;

    public static final byte FLAG_MODE_2 = 2;
    public static final byte FLAG_MODE_0 = 0;
    public static final byte FLAG_MODE_1 = 1;

    /**
     * Filled only for type 3, one byte per map cell.
     */
    public byte[] cells;
    /**
     * Type 0 keeps six words, type 1 two and type 2 one per map cell; type 3 leaves it null, yet
     * both draw methods read flags[0].
     */
    public short[] flags;
    public String name;
    public boolean hasPath = false;
    public byte pathType = -1;
    public int[] pathA;
    public int[] pathB;
    public Image image;
    public MapGrid map;

    public int x;
    public int y;
    public int hitHeight;
    public int hitWidth;
    public int extraId;
    /**
     * Start position, set equal to x and y by read for types 0 and 1.
     */
    public int originX;
    public int originY;
    public int unusedCounter;
    public boolean visible = true;
    public byte objectType;

    public MapObject(MapGrid map) {
        this.map = map;
    }

    public final void drawAt(Graphics graphics, int clipX, int clipY, int viewX, int viewY, int clipWidth, int clipHeight) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // World to screen: x 100, viewX 40 and clipX 10 give drawX 70.
        int drawX = this.x - viewX + clipX;
        int drawY = this.y - viewY + clipY;
        int transform = GameScreen.getAlignFlags((this.flags[0] & 1) != 0, (this.flags[0] & 2) != 0);
        // A zero transform takes the plain drawImage path; otherwise drawRegion copies the whole
        // image with that transform. MIDP treats anchor 0 as top-left.
        if (transform == 0) {
            graphics.drawImage(this.image, drawX, drawY, 0);
        } else {
            graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, drawX, drawY, 0);
        }

    }

    public final void read(DataInputStream stream) throws IOException {
        this.objectType = stream.readByte();
        this.name = stream.readUTF();
        this.hasPath = stream.readBoolean();
        if (this.hasPath) {
            this.pathType = stream.readByte();
            this.extraId = stream.readInt();
            // The stored short counts the entries of both lists together, so 6 gives three ints in
            // pathA followed by three in pathB.
            int count = stream.readShort() / 2;
            this.pathA = new int[count];
            this.pathB = new int[count];

            for (int i = 0; i < count; ++i) {
                this.pathA[i] = stream.readInt();
            }

            for (int i = 0; i < count; ++i) {
                this.pathB[i] = stream.readInt();
            }
        }

        // Types other than 0 to 3 stop after the header and optional path and read nothing more.
        switch (this.objectType) {
            case 0:
            case 1: {
                this.x = stream.readShort();
                this.y = stream.readShort();
                this.originX = this.x;
                this.originY = this.y;
                this.hitWidth = stream.readShort();
                this.hitHeight = stream.readShort();
                int count;
                if (this.objectType == 0) {
                    count = 6;
                } else {
                    count = 2;
                }

                this.flags = new short[count];

                for (int i = 0; i < count; ++i) {
                    this.flags[i] = stream.readShort();
                }

                return;
            }
            case 2:
                this.flags = new short[this.map.cols * this.map.rows];

                for (int i = 0; i < this.flags.length; ++i) {
                    this.flags[i] = stream.readShort();
                }

                return;
            case 3:
                this.cells = new byte[this.map.cols * this.map.rows];

                for (int i = 0; i < this.cells.length; ++i) {
                    this.cells[i] = stream.readByte();
                }

                return;
            default:
                return;
        }
    }

    public final void drawInView(int viewX, int viewY) {
        int screenX = this.x - viewX;
        int screenY = this.y - viewY;
        // Drawn only when the image rectangle at (x, y) overlaps the view rectangle of the map's
        // view size starting at (viewX, viewY); anchor 20 is TOP | LEFT in MIDP Graphics.
        if (MathUtil.rectsOverlap(this.x, this.y, this.x + this.image.getWidth(), this.y + this.image.getHeight(), viewX, viewY, viewX + this.map.viewWidth, viewY + this.map.viewHeight)) {
            boolean flipX = (this.flags[0] & 1) != 0;
            boolean flipY = (this.flags[0] & 2) != 0;

            GameScreen.drawImageAligned(this.image, GameScreen.getAlignFlags(flipX, flipY), screenX, screenY, 20);
        }

    }
}
