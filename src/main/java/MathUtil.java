import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Static helpers: arrays, numbers, text, images, resources, path finding, sound and billing.
 */
public final class MathUtil {
    /** The billing game id, handed to the SDK through GameMessage.bb (project P50). */
    public static int gameId = 50;

    private static final Random random = new Random();
    private static GameMessage billing;
    private static javax.microedition.media.Player music;
    private static javax.microedition.media.Player sound;
    /** Per map cell, the cell the search reached it from (a start cell points at itself); -1 = not reached. */
    private static int[] searchFrom;
    private static int searchCols;

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Wraps value cyclically into min..max, so max + 1 gives min and min - 1 gives max. */
    public static int wrapIndex(int value, int min, int max) {
        int span = max - min + 1;
        return min + ((value - min) % span + span) % span;
    }

    /** 0..n, both ends included. */
    public static int randomInt(int n) {
        return randomInt(0, n);
    }

    /** lo..hi, both ends included. */
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static int indexOf(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(int value, short[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int value, int[] values) {
        return indexOf(value, values) >= 0;
    }

    public static boolean contains(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits text at sep, then wraps each piece to width pixels of GameScreen's font. skipEmpty
     * drops empty pieces; maxLines above 0 keeps only that many lines.
     */
    public static String[] splitLines(String text, char sep, int width, boolean skipEmpty, int maxLines) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(sep, start);
            if (end < 0) {
                end = text.length();
            }
            String piece = text.substring(start, end);
            if (piece.length() == 0 && !skipEmpty) {
                lines.addElement(piece);
            }
            int lineStart = 0;
            int lineWidth = 0;
            for (int i = 0; i < piece.length(); i++) {
                int charWidth = GameScreen.getStringWidth(piece.substring(i, i + 1));
                if (lineWidth + charWidth > width && i > lineStart) {
                    lines.addElement(piece.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = 0;
                }
                lineWidth += charWidth;
            }
            if (lineStart < piece.length()) {
                lines.addElement(piece.substring(lineStart));
            }
            start = end + 1;
        }
        if (maxLines > 0 && lines.size() > maxLines) {
            lines.setSize(maxLines);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] splitLines(String text, char sep, int width, boolean skipEmpty) {
        return splitLines(text, sep, width, skipEmpty, 0);
    }

    public static String[] wrapText(String text, char sep, int width) {
        return splitLines(text, sep, width, false, 0);
    }

    /** Cells of a number strip: '0'-'9' are 0-9, '/' 10, '+' 11, '-' 12, ':' 13, anything else 0. */
    public static int[] toDigits(String text) {
        int[] digits = new int[text.length()];
        for (int i = 0; i < digits.length; i++) {
            char c = text.charAt(i);
            int sign = "/+-:".indexOf(c);
            digits[i] = (c >= '0' && c <= '9') ? c - '0' : (sign >= 0 ? sign + 10 : 0);
        }
        return digits;
    }

    /** total in parts as even as possible; the first (total % parts) parts get one more. */
    public static int[] splitValue(int total, int parts) {
        int[] values = new int[parts];
        for (int i = 0; i < parts; i++) {
            values[i] = total / parts + (i < total % parts ? 1 : 0);
        }
        return values;
    }

    /** steps positions from from toward to, the last one at to; eased out (slowing), or in when easeIn. */
    public static int[] easeSteps(int steps, int from, int to, boolean easeIn) {
        int[] values = new int[steps];
        for (int i = 0; i < steps; i++) {
            int t = i + 1;
            int done = easeIn ? t * t : t * (2 * steps - t);
            values[i] = from + (to - from) * done / (steps * steps);
        }
        return values;
    }

    /** Degrees 0..359 of the direction from (x1, y1) to (x2, y2): 0 right, 90 up (screen y grows down). */
    public static int angle(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y1 - y2;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // atan(t) in degrees for 0 <= t <= 1, within a quarter degree.
        double t = ax >= ay ? (double) ay / ax : (double) ax / ay;
        double deg = 45 * t + 15.64 * t * (1 - t);
        if (ay > ax) {
            deg = 90 - deg;
        }
        if (dx < 0) {
            deg = 180 - deg;
        }
        if (dy < 0) {
            deg = 360 - deg;
        }
        return (int) (deg + 0.5) % 360;
    }

    /** 0 left, 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7 down-left. */
    public static int directionIndex(int angle) {
        return (180 - angle + 22 + 720) / 45 % 8;
    }

    /** Rectangles given by corners (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4). */
    public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return x1 < x4 && x3 < x2 && y1 < y4 && y3 < y2;
    }

    /** "1,3,5" gives a mask with bits 1, 3 and 5 set (values 0..31). */
    public static int parseBits(String option) {
        int mask = 0;
        int start = 0;
        while (start <= option.length()) {
            int end = option.indexOf(',', start);
            if (end < 0) {
                end = option.length();
            }
            mask |= 1 << Integer.parseInt(option.substring(start, end).trim());
            start = end + 1;
        }
        return mask;
    }

    public static boolean optionMatches(int value, int mask) {
        return value >= 0 && value < 32 && (mask >>> value & 1) != 0;
    }

    /**
     * Breadth-first search over the scene map's collision cells (0 is a wall) from the start cell,
     * stopping once the target is reached. findPath then reads the way back.
     */
    public static void prepareSearch(int startCol, int startRow, int targetCol, int targetRow) {
        MapGrid map = GameState.scene.tileMap;
        byte[] cells = map.collision.cells;
        searchCols = map.cols;
        searchFrom = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            searchFrom[i] = -1;
        }
        if (startCol < 0 || startCol >= map.cols || startRow < 0 || startRow >= map.rows) {
            return;
        }
        int target = targetCol + targetRow * map.cols;
        int[] queue = new int[cells.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = startCol + startRow * map.cols;
        searchFrom[queue[0]] = queue[0];
        while (head < tail && queue[head] != target) {
            int cell = queue[head++];
            int col = cell % map.cols;
            int row = cell / map.cols;
            for (int d = 0; d < 4; d++) {
                int c = col + (d == 0 ? -1 : (d == 1 ? 1 : 0));
                int r = row + (d == 2 ? -1 : (d == 3 ? 1 : 0));
                int next = c + r * map.cols;
                if (c >= 0 && c < map.cols && r >= 0 && r < map.rows && searchFrom[next] == -1 && cells[next] != 0) {
                    searchFrom[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
    }

    /** The cells {col, row} from the target (index 0) back to the start (last), or null if unreachable. */
    public static Vector findPath(int targetCol, int targetRow) {
        if (targetCol < 0 || targetCol >= searchCols || targetRow < 0 || targetCol + targetRow * searchCols >= searchFrom.length) {
            return null;
        }
        int cell = targetCol + targetRow * searchCols;
        if (searchFrom[cell] == -1) {
            return null;
        }
        Vector path = new Vector();
        while (true) {
            path.addElement(new int[] { cell % searchCols, cell / searchCols });
            if (searchFrom[cell] == cell) {
                return path;
            }
            cell = searchFrom[cell];
        }
    }

    /** The image at path, or null when it can't be read. */
    public static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            logError("createImage " + path, e);
            return null;
        }
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static Image createRgbImage(int[] argb, int width, int height, boolean alpha) {
        return Image.createRGBImage(argb, width, height, alpha);
    }

    /** Fills buf with rgb at alpha 0..255. */
    public static void fillArgb(int[] buf, int alpha, int rgb) {
        int color = alpha << 24 | (rgb & 0xffffff);
        for (int i = 0; i < buf.length; i++) {
            buf[i] = color;
        }
    }

    /** A copy of image with every pixel's alpha scaled to percent; 100 or more gives image itself. */
    public static Image withAlpha(Image image, int percent) {
        if (percent >= 100) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((pixels[i] >>> 24) * percent / 100) << 24 | (pixels[i] & 0xffffff);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** Copies src (srcWidth wide) into dst (dstWidth wide) at (dx, dy); skipZero leaves dst where src is 0. */
    public static void blitPixels(int[] dst, int dstWidth, int[] src, int srcWidth, int dx, int dy, boolean skipZero) {
        int dstHeight = dst.length / dstWidth;
        for (int i = 0; i < src.length; i++) {
            int x = i % srcWidth + dx;
            int y = i / srcWidth + dy;
            if ((src[i] != 0 || !skipZero) && x >= 0 && x < dstWidth && y >= 0 && y < dstHeight) {
                dst[y * dstWidth + x] = src[i];
            }
        }
    }

    /** The colour at row y of a gradient running from c0 (row 0) to c1 (row h), each ARGB channel apart. */
    public static int blendColor(int y, int h, int c0, int c1) {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c0 >>> shift & 255;
            int b = c1 >>> shift & 255;
            color |= (a + (b - a) * y / h) << shift;
        }
        return color;
    }

    public static DataInputStream openResource(String name) {
        return new DataInputStream(MathUtil.class.getResourceAsStream(name));
    }

    /** The whole resource, or null when it can't be read. */
    public static byte[] readResource(String name) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            logError("readResource " + name, e);
            return null;
        }
    }

    /** Starts "/music" + track + ".mid" in place of the current music. */
    public static void playMusic(int track, boolean loop) {
        if (music != null) {
            music.close();
        }
        try {
            music = Manager.createPlayer(MathUtil.class.getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            music.setLoopCount(loop ? -1 : 1);
            music.start();
        } catch (Exception e) {
            music = null;
            logError("playMusic " + track, e);
        }
    }

    public static void stopMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            logError("stopMusic", e);
        }
    }

    /** Starts the last music again where stopMusic left it. */
    public static void resumeMusic() {
        try {
            if (music != null) {
                music.start();
            }
        } catch (Exception e) {
            logError("resumeMusic", e);
        }
    }

    /** The game is hidden (paused): its music stops. */
    public static void onHide() {
        stopMusic();
    }

    /** Plays "/sound" + id + ".wav" once, in place of the previous sound. */
    public static void playSound(int id) {
        if (sound != null) {
            sound.close();
        }
        try {
            sound = Manager.createPlayer(MathUtil.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            sound.start();
        } catch (Exception e) {
            sound = null;
            logError("playSound " + id, e);
        }
    }

    /** Asks the billing SDK to charge feature; true only when it was paid. */
    public static boolean requestPayment(int feature) {
        if (billing == null) {
            billing = new GameMessage();
        }
        return billing.requestCharge(feature);
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Collects garbage after images were dropped, then waits ms. */
    public static void releaseMemory(int ms) {
        System.gc();
        delay(ms);
    }

    public static void logError(String where, Throwable e) {
        System.out.println(where + ": " + e);
        e.printStackTrace();
    }

    /** The distinct ids of ids, in first-seen order, or ascending when sorted. */
    public static short[] uniqueIds(short[] ids, boolean sorted) {
        short[] found = new short[ids.length];
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            int j = 0;
            while (j < count && found[j] != ids[i]) {
                j++;
            }
            if (j == count) {
                while (sorted && j > 0 && found[j - 1] > ids[i]) {
                    found[j] = found[j - 1];
                    j--;
                }
                found[j] = ids[i];
                count++;
            }
        }
        short[] result = new short[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
