import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene's map: a grid of cols × rows cells of tileWidth × tileHeight pixels and its layers, read
 * from "/map" + id. Type 2 layers are tile grids, types 0 and 1 single images, and the first type
 * 3 layer is the collision grid. The view (viewX, viewY, viewWidth, viewHeight, in world pixels)
 * is drawn at screen (0, 0). The fast path keeps the drawn layers in a view-sized buffer that is
 * scrolled with the view and redrawn in full when needsRedraw is set.
 */
public final class MapGrid {
    public int cols;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public MapObject[] objects;
    public int objectCount;
    public MapObject collision;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public boolean needsRedraw = true;
    public boolean fastDraw;

    private Image buffer;
    private int bufferX;
    private int bufferY;
    private int tick;

    /** Reads the map and loads its layer images. */
    public static MapGrid load(int mapId, int viewWidth, int viewHeight) throws IOException {
        DataInputStream stream = MathUtil.openResource("/map" + mapId);
        MapGrid map = new MapGrid();
        map.viewWidth = viewWidth;
        map.viewHeight = viewHeight;
        map.cols = stream.readShort();
        map.rows = stream.readShort();
        map.tileWidth = stream.readShort();
        map.tileHeight = stream.readShort();
        map.objectCount = stream.readByte();
        map.objects = new MapObject[map.objectCount];
        for (int i = 0; i < map.objectCount; i++) {
            map.objects[i] = new MapObject(map);
            map.objects[i].read(stream);
            if (map.collision == null && map.objects[i].objectType == 3) {
                map.collision = map.objects[i];
            }
        }
        stream.close();
        map.loadImages();
        return map;
    }

    /** Moves each object that has a path to its next point: origin + (pathA[k], pathB[k]), looping. */
    public void animate() {
        tick++;
        for (int i = 0; i < objectCount; i++) {
            MapObject object = objects[i];
            if (object.hasPath && object.objectType < 2 && object.pathA.length > 0) {
                int k = tick % object.pathA.length;
                object.x = object.originX + object.pathA[k];
                object.y = object.originY + object.pathB[k];
                needsRedraw = true;
            }
        }
    }

    /** Draws layer i over the whole view. */
    public void drawLayer(int i) {
        paint(GameScreen.graphics, i, 0, 0, viewWidth, viewHeight);
        GameScreen.resetClip();
    }

    /**
     * Draws layers from..to through the buffer: only the strips the view has moved into are drawn
     * anew, unless needsRedraw asks for all of it.
     */
    public void drawLayers(int from, int to) {
        if (buffer == null) {
            buffer = Image.createImage(viewWidth, viewHeight);
            needsRedraw = true;
        }
        Graphics g = buffer.getGraphics();
        int dx = viewX - bufferX;
        int dy = viewY - bufferY;
        if (needsRedraw || Math.abs(dx) >= viewWidth || Math.abs(dy) >= viewHeight) {
            fill(g, from, to, 0, 0, viewWidth, viewHeight);
        } else if (dx != 0 || dy != 0) {
            g.copyArea(0, 0, viewWidth, viewHeight, -dx, -dy, Graphics.TOP | Graphics.LEFT);
            if (dx != 0) {
                fill(g, from, to, dx > 0 ? viewWidth - dx : 0, 0, Math.abs(dx), viewHeight);
            }
            if (dy != 0) {
                fill(g, from, to, 0, dy > 0 ? viewHeight - dy : 0, viewWidth, Math.abs(dy));
            }
        }
        needsRedraw = false;
        bufferX = viewX;
        bufferY = viewY;
        GameScreen.graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void fill(Graphics g, int from, int to, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        for (int i = from; i <= to; i++) {
            paint(g, i, x, y, width, height);
        }
    }

    /** Draws layer i with the view's corner at (0, 0) of g, inside the clip x, y, width, height. */
    private void paint(Graphics g, int i, int x, int y, int width, int height) {
        MapObject layer = objects[i];
        if (layer.image == null) {
            return;
        }
        if (layer.objectType < 2) {
            layer.drawAt(g, x, y, viewX + x, viewY + y, width, height);
        } else if (layer.objectType == 2) {
            g.setClip(x, y, width, height);
            int perRow = layer.image.getWidth() / tileWidth;
            int lastCol = Math.min(cols - 1, (viewX + x + width - 1) / tileWidth);
            int lastRow = Math.min(rows - 1, (viewY + y + height - 1) / tileHeight);
            for (int col = Math.max(0, (viewX + x) / tileWidth); col <= lastCol; col++) {
                for (int row = Math.max(0, (viewY + y) / tileHeight); row <= lastRow; row++) {
                    // -1 is empty; 0x4000 flips x, 0x2000 flips y, the low 12 bits are the tile.
                    short tile = layer.flags[col + row * cols];
                    if (tile != -1) {
                        int index = tile & 4095;
                        g.drawRegion(layer.image, index % perRow * tileWidth, index / perRow * tileHeight, tileWidth, tileHeight,
                                GameScreen.getAlignFlags((tile & 0x4000) != 0, (tile & 0x2000) != 0),
                                col * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /** Draws layer object i again at its place in the view, inside the current clip (over an actor). */
    public void redrawObject(int i) {
        if (objects[i].image != null) {
            objects[i].drawInView(viewX, viewY);
        }
    }

    /** Loads the images of every layer but the collision grid through GameState's image cache. */
    public void loadImages() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].objectType != 3) {
                objects[i].image = GameState.loadImage(objects[i].name, 0);
            }
        }
        needsRedraw = true;
    }

    public void unloadImages() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].objectType != 3) {
                GameState.unloadImage(objects[i].name, 0);
                objects[i].image = null;
            }
        }
        buffer = null;
    }

    public void release() {
        unloadImages();
        objects = null;
        objectCount = 0;
        collision = null;
    }
}
