/*
 * Draws the game's screen into an off-screen buffer and tracks key and touch input for a
 * full-screen MIDP canvas. getInstance must run first, because the constructor creates backBuffer
 * and the graphics that every static helper draws through, and it loads the bitmap font tables.
 * Drawing helpers add the current offset set by translate or enterSubmenu, and text takes one of
 * three paths: the system font when GameMenu.menuActive is set, the 12-pixel bitmap font via
 * decodeFontString and drawTextLine otherwise, or X6 fonts that drawX6Text turns into outlined,
 * cached glyph images. paint copies the buffer to the display with the shake offset applied. Key
 * and pointer callbacks set bitmasks, and updateKeys turns them into per-frame pressed state once
 * per frame. showNotify starts a thread that sets the lights every 9 seconds.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，负责游戏的显示和用户输入处理。
 */
public final class GameScreen extends Canvas implements Runnable {
	/** 设计宽度（像素） */
	private static int designWidth;
	/** 设计高度（像素） */
	private static int designHeight;
	/** 剪裁区域左边界 */
	private static int savedClipX;
	/** 剪裁区域上边界 */
	private static int savedClipY;
	/** 剪裁区域宽度 */
	private static int savedClipW;
	/** 剪裁区域高度 */
	private static int savedClipH;

	/**
	 * Sheet of four 13-pixel rows, loaded from SYS_ATT_PATH on the first drawSysAtt call and kept
	 * after that.
	 */
	private static Image sysAttImage;

	/**
	 * Loaded in the constructor; drawConfirmCancel draws it in the bottom-left corner when it is
	 * not null.
	 */
	public static Image confirmImage;
	/**
	 * Drawn by drawConfirmCancel in the bottom-right corner when it is not null.
	 */
	public static Image cancelImage;
	/**
	 * Corner image drawn by drawRoundedBox at both top corners, mirrored on the right.
	 */
	public static Image topCornerImage;
	/**
	 * Corner image drawn by drawRoundedBox at both bottom corners, mirrored on the right.
	 */
	private static Image bottomCornerImage;

	/**
	 * The single canvas, set by the constructor itself and returned by getInstance; flush repaints
	 * through it and resetInstance clears it.
	 */
	private static GameScreen instance;

	/** 系统字体 */
	public static Font font;

	/** 双缓冲绘制用的后台缓冲图像 */
	public static Image backBuffer;

	/**
	 * When set and wider than backBuffer, paint draws it first and centres the back buffer over
	 * it.
	 */
	private static Image outerImage;

	/** 后台缓冲图像的图形上下文 */
	public static Graphics graphics;

	/** 屏幕物理高度（像素） */
	private static int physicalHeight;
	/**
	 * Canvas size read once in the constructor after full-screen mode is on; backBuffer, resetClip
	 * and the screen-relative layouts all use it.
	 */
	private static int screenWidth;
	private static int screenHeight;

	/** X6字库每个字库包含的字符 */
	private static String[] glyphChars;
	/** X6字库字符宽度 */
	public static int[] glyphWidths;
	/** X6字库字符高度 */
	public static int[] glyphHeights;
	/** X6字库点阵数据 */
	private static byte[][] glyphData;
	/** X6字库已生成字形图像的缓存 */
	private static Hashtable[] glyphCache;

	/** 点阵字库二进制文件内容 */
	private static byte[] fontBitmap;

	/** 字符编码索引表 */
	private static byte[] codeTable;

	/**
	 * Added to the screen centre in drawImageAtCenter and drawCenteredTextWhite.
	 */
	private static final int ORIGIN_X = 0;
	private static final int ORIGIN_Y = 0;

	/**
	 * Size of the corner touch zones in pointerPressed and pointerReleased; together with
	 * TOP_BOTTOM_EDGE_HEIGHT it marks a 40 × 25 box in each screen corner.
	 */
	public static final int LEFT_RIGHT_EDGE_WIDTH = 40;
	public static final int TOP_BOTTOM_EDGE_HEIGHT = 25;

	/** 无触点标记值 */
	private static final int NO_TOUCH_VALUE = -1;

	/**
	 * Anchor bits with the same values as the Graphics anchors HCENTER, VCENTER, LEFT and RIGHT,
	 * so 3 centres in both directions and 20 (TOP | LEFT) is the default used when 0 is passed.
	 */
	public static final int ALIGN_HORIZONTAL = 1;
	public static final int ALIGN_VERTICAL = 2;
	public static final int ALIGN_LEFT = 4;
	public static final int ALIGN_RIGHT = 8;

	private static final int SOFT_KEY_MARGIN = 5;
	private static final boolean DEBUG_DRAW = false;
	private static final boolean DEBUG_INPUT = false;

	/**
	 * Combined with the bits above: 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT, 24 is TOP | RIGHT
	 * and 33 is HCENTER | BOTTOM.
	 */
	public static final int ALIGN_TOP = 16;
	public static final int ALIGN_BOTTOM = 32;

	public static final int UP_PRESSED = 64;
	public static final int DOWN_PRESSED = 128;
	public static final int LEFT_PRESSED = 256;
	public static final int RIGHT_PRESSED = 512;
	public static final int FIRE_PRESSED = 1024;
	public static final int LSOFT_PRESSED = 2048;
	public static final int RSOFT_PRESSED = 4096;
	public static final int MENU_PRESSED = 8192;

	/** 最大按键缓存数量 */
	private static final int MAX_KEY_COUNT = 14;
	/** 物理按键标记：上 */
	private static final int KEY_FLAG_UP = 1;
	/** 物理按键标记：下 */
	private static final int KEY_FLAG_DOWN = 2;
	/** 物理按键标记：左 */
	private static final int KEY_FLAG_LEFT = 3;
	/** 物理按键标记：右 */
	private static final int KEY_FLAG_RIGHT = 4;
	/** 物理按键标记：确定 */
	public static final int KEY_FLAG_FIRE = 5;
	/** 物理按键标记：左软键 */
	private static final int KEY_FLAG_LEFT_SOFT = 6;
	/** 物理按键标记：右软键 */
	private static final int KEY_FLAG_RIGHT_SOFT = 7;

	/**
	 * Plain white; paint uses it for the rotation prompt and drawCenteredTextWhite for its text.
	 */
	public static final int WHITE = 16777215;
	public static final int WHITE_TXT = 16774656;

	public static final int TAG_FIRE = 0;
	public static final int STYLE_MAX = 15;
	public static final int STYLE_4 = 2;
	public static final int STYLE_5 = 0;
	public static final int STYLE_2 = 1;
	public static final int STYLE_6 = 2;
	public static final int STYLE_1 = 3;
	public static final int STYLE_3 = 4;

	/** 系统提示图每行的高度 */
	private static final int SYS_ATT_ROW_HEIGHT = 13;
	private static final int DEFAULT_GAP = 1;
	private static final String SYS_ATT_PATH = "/e6_sysatt.png";
	/** 外框颜色 */
	private static final int FRAME_OUTER_COLOR = 6296832;
	private static final int PANEL_FILL_COLOR = 15;

	/**
	 * Offset that was in effect before the last translate call; swapOffset exchanges it with
	 * offsetX and offsetY.
	 */
	private static int savedOffsetX = 0;
	private static int savedOffsetY = 0;
	/**
	 * Current drawing offset, added to every coordinate by the raw drawing helpers, setClip,
	 * drawImageAligned, drawImageRegion and drawX6Text; resetClip and restoreClip do not add it.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;

	/** 剩余震屏帧数 */
	private static int shakeFrames = 0;
	/** 当前震屏偏移 */
	public static int shakeOffset = 0;

	/** 线程同步锁，用于同步设备轮询线程。 */
	private static final Object threadLock = new Object();

	/** 线程停止标志。 */
	private static boolean threadStopped = true;

	/** The backlight thread, started once by showNotify. */
	private static Thread backlightThread;

	/** 边框线（亮色）颜色 */
	private static int borderLightColor = 16429824;
	/** 边框线（暗色）颜色 */
	private static int borderDarkColor = 6702616;

	/**
	 * Last touch point outside the corner zones, or -1 when there is none; pointerReleased,
	 * clearPointer and updateKeys reset it.
	 */
	private static int pointerX = -1;
	private static int pointerY = -1;

	/**
	 * Set by each updateKeys. When it is already set on entry, that call clears the touch state
	 * first, so a touch lasts until the next update; flushKeys clears it so that the following
	 * update keeps a touch.
	 */
	private static boolean pressLatched = false;

	/**
	 * Set while the top-left or top-right 40 × 25 corner is touched; unlike the bottom corners,
	 * these corners produce no key bit.
	 */
	public static boolean leftSoftHeld = false;
	public static boolean rightSoftHeld = false;

	/* -------------------- 按键状态 -------------------- */

	private static int inputFrameCount = 0;
	/** 当前按住的按键 */
	private static int keysHeld = 0;
	/** 本帧新按下的按键 */
	private static int keysPressed = 0;
	/** 重复触发的按键 */
	private static int keysRepeated = 0;
	/** 上一帧按住的按键 */
	private static int keysLastFrame = 0;
	/** 等待下一帧释放的按键 */
	private static int keysPendingRelease = 0;
	/** 是否存在未处理的按键帧边界 */
	private static boolean keysDirty = false;

	/* -------------------- 物理按键辅助数组 -------------------- */

	private static int[] keyTimers = new int[MAX_KEY_COUNT];
	private static boolean[] keyFlags = new boolean[MAX_KEY_COUNT];
	private static int[] keyBuffer = new int[MAX_KEY_COUNT];

	public static boolean needsLayout = false;

	/** GameScene clears it while a trigger's script actions run and sets it again afterwards. */
	public static boolean acceptInput = true;

	/* -------------------- 其他状态 -------------------- */

	/** 字体顶部偏移 */
	private static int fontSpacing = 0;
	/** 字体高度 */
	private static int fontHeightBase = 11;
	/** 行高 */
	private static int fontHeight = fontHeightBase - fontSpacing + 1;

	private static int pageIndex = 0;

	/**
	 * Fourteen 32 × 32 images built in the constructor. fadeStep plays them through activeFrames,
	 * dimScreen tiles the middle one and the banner methods use index 4.
	 */
	public static Image[] frameImages = null;
	public static Image[] altFrameImages = null;
	public static Image[] activeFrames = null;

	/**
	 * Position and tick of the fade in fadeStep. frameDirectionDone being true means the next call
	 * starts again from the first frame of the chosen direction.
	 */
	private static int frameIndex = 0;
	private static int frameTick = 0;
	private static boolean frameDirectionDone = true;

	/**
	 * When cleared, drawSysAtt draws nothing.
	 */
	public static boolean sysAttVisible = true;

	/** 圆角框四边的颜色 */
	private static final int[] EDGE_COLORS_BROWN = { 12021615, 8405056, 5778476, 8405056 };
	/**
	 * Per-edge colours in the order top, right, bottom, left, as drawRoundedBox reads them; an
	 * entry that is not above 0, such as -1, leaves that edge undrawn.
	 */
	private static final int[] EDGE_COLORS_DARK_TEAL = { 998712, 998712, -1, 998712 };
	private static final int[] EDGE_COLORS_TEAL = { 6211258, 3709583, -1, 3709583 };
	private static final int[] EDGE_COLORS_DARK_TEAL_ALT = { -1, 998712, 998712, 998712 };
	private static final int[] EDGE_COLORS_TEAL_ALT = { -1, 3709583, 2717293, 3709583 };

	public static int highlightColor = 8046007;

	/** 普通项颜色数组（文字色、描边色） */
	public static final int[] textColors = { 16774882, 4201485 };
	/** 选中项颜色数组（文字色、描边色） */
	public static final int[] highlightColors = { 16429824, 4201485 };
	/** 白色文字颜色数组（文字色、描边色） */
	public static final int[] plainColors = { 16777215, 4201485 };

	/** 默认X6字库编号 */
	public static int defaultFontId = 0;

	/**
	 * Read whole into fontBitmap by the constructor; drawGlyphByte and drawTextLine index it
	 * directly.
	 */
	private static String fontBitmapPath = "/b12.bin";
	/**
	 * Read whole into codeTable by the constructor; decodeFontString reads its offset table and
	 * record blocks.
	 */
	private static String codeTablePath = "/b22.bin";

	/** 字间距（像素） */
	private static int wordGap = 1;
	/** 汉字字宽 */
	private static int chineseCharWidth = 12;
	/** 英文字母（ASCII字符）宽度 */
	private static int asciiCharWidth = 6;
	/** 字符点阵行数 */
	private static int glyphRows = 12;
	/** 每个ASCII字符点阵占用的字节数 */
	private static int asciiGlyphBytes = 12;
	/** 每个汉字点阵占用的字节数 */
	private static int chineseGlyphBytes = 24;
	/** 汉字点阵在字库文件中的起始偏移量 */
	private static int chineseGlyphOffset = 3060;

	/**
	 * 位掩码数组。
	 * 用于字符点阵解码时按位读取像素。
	 */
	private static int[] bitMasks = { 128, 64, 32, 16, 8, 4, 2, 1 };

	/**
	 * Width stored by sizeChanged; paint centres the rotation prompt on half of it.
	 */
	private int viewWidth;

	/**
	 * Set by sizeChanged for any size other than 360 × 360. While it is set, paint shows only the
	 * rotation prompt and keyPressed and keyReleased ignore keys.
	 */
	boolean rotationPending;

	/**
	 * Flipped on every sizeChanged call.
	 */
	boolean vaild;

	/**
	 * 构造方法，初始化游戏屏幕。
	 */
	private GameScreen() {
		viewWidth = 0;
		rotationPending = false;
		vaild = false;
		// Assigned before full-screen mode is set, so instance is not null for the rest of
		// construction.
		instance = this;
		// getWidth and getHeight are read only after setFullScreenMode(true) and the two delays,
		// so the buffer size matches the full-screen canvas.
		MathUtil.delay(200);
		instance.setFullScreenMode(true);
		MathUtil.delay(200);
		screenWidth = getWidth();
		physicalHeight = screenHeight = getHeight();
		// Fixed 176 × 208 layout area; enterSubmenu centres it on the screen, and
		// drawOptionMenuFull uses it when not in portrait mode.
		designWidth = 176;
		designHeight = 208;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Back buffer the same size as the screen; every static helper draws into it through
		// graphics, and paint copies it to the display.
		backBuffer = MathUtil.createImage(screenWidth, screenHeight);

		graphics = backBuffer.getGraphics();
		graphics.setFont(font);

		// These system-font values are replaced by the assignment of 12 at the end of the
		// constructor.
		fontSpacing = 0;
		fontHeightBase = 23;
		fontHeight = 23 - fontSpacing + 1;

		confirmImage = MathUtil.createImage("/ui_confirm.png");
		cancelImage = MathUtil.createImage("/ui_cancel.png");
		UiPainter.panelImage = MathUtil.createImage("/ui_dialog.png");
		topCornerImage = MathUtil.createImage("/ui_topcorner.png");
		bottomCornerImage = MathUtil.createImage("/ui_bottomcorner.png");

		/* ---------- 初始化帧图像数组 ---------- */
		frameImages = new Image[14];
		altFrameImages = new Image[14];
		// One 32 × 32 pixel buffer is reused for every frame; MathUtil.fillArgb refills it with
		// the index times 8 (0, 8, …, 104) and the base colour before each image is created.
		int[] colors = new int[1024];
		for (int i = 0; i < frameImages.length; i++) {
			MathUtil.fillArgb(colors, i * 8, 0);
			frameImages[i] = MathUtil.createRgbImage(colors, 32, 32, true);
		}
		for (int i = 0; i < altFrameImages.length; i++) {
			MathUtil.fillArgb(colors, i * 8, 16777215);
			altFrameImages[i] = MathUtil.createRgbImage(colors, 32, 32, true);
		}

		// Both tables stay in memory for the life of the class; nothing here reloads them.
		fontBitmap = MathUtil.readResource(fontBitmapPath);
		codeTable = MathUtil.readResource(codeTablePath);

		// The line height ends at 12, the bitmap font value; fontHeight() may change it later.
		fontHeight = 12;
	}

	/**
	 * Each later paint uses up one frame; see paint for the resulting +3/−3 sequence.
	 */
	public static void setShakeFrames(int frames) {
		shakeFrames = frames;
	}

	/**
	 * Goes through fillRectRaw, so with a non-zero offset the fill is shifted by that offset.
	 */
	public static void fillScreenWithColor(int color) {
		graphics.setColor(color);
		fillRectRaw(0, 0, screenWidth, screenHeight);
	}

	/**
	 * True while any bit of mask is in keysHeld, that is, from the key callback until the update
	 * that applies the key's release.
	 */
	public static boolean isKeyHeld(int mask) {
		return (keysHeld & mask) != 0;
	}

	/**
	 * keysPressed holds only the bits that turned on at the last updateKeys, so this is true for
	 * one frame per press.
	 */
	public static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	/**
	 * Also true on frames where keyRepeated has marked the key, until that key is released.
	 */
	public static boolean isKeyPressedOrRepeated(int mask) {
		return isKeyPressed(mask) || (keysRepeated & mask) != 0;
	}

	/**
	 * Folds a key code into one bit. The sign is dropped, so -6 and 6 give the same mask, and
	 * codes grouped in one case share a bit. Codes not listed give 0, which leaves key state
	 * unchanged. Example: 6 (KEY_FLAG_LEFT_SOFT) gives 4096, which isLeftSoftPressed tests; 7
	 * gives 8192, which backPressed tests; 5 and 53 give 256, which together with 4096 makes the
	 * 4352 that confirmPressed tests.
	 */
	private static int keyCodeToMask(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case 1:
			case 50:
			case 84:
				return 1;
			case 2:
			case 56:
			case 66:
				return 16;
			case 3:
			case 52:
			case 70:
				return 64;
			case 4:
			case 54:
			case 72:
				return 4;
			case 5:
			case 53:
			case 71:
				return 256;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case 35:
				return 512;
			case 42:
				return 2048;
			case 48:
			case 77:
				return 1024;
			case 49:
			case 82:
				return 128;
			case 51:
			case 89:
				return 2;
			case 55:
			case 86:
				return 32;
			case 57:
			case 78:
				return 8;
		}
		return 0;
	}

	/**
	 * Reads the X6 font file: a UTF header, a font count, then for each font its character string,
	 * glyph width and height, and a length-prefixed bitmap block. The metric arrays and glyphData
	 * are allocated anew on every call, so only fontId's block is kept and any bitmap loaded
	 * earlier is dropped. glyphCache is created once and its tables survive. An IOException is
	 * logged and leaves the arrays filled only up to the failing record.
	 */
	public static void loadFontData(int fontId) {
		// Wrapped in an array for MathUtil.contains, which checks each index i against it below.
		int[] tmp = {fontId};
		try {
			InputStream stream = MIDPHelper.ah("/ui.x6f");
			DataInputStream in = new DataInputStream(stream);

			// The header string is read only to move past it.
			in.readUTF();
			int count = in.readInt();

			glyphChars = new String[count];
			glyphWidths = new int[count];
			glyphHeights = new int[count];
			glyphData = new byte[count][];
			if (glyphCache == null) {
				glyphCache = new Hashtable[count];
			}

			for (int i = 0; i < count; i++) {
				if (glyphCache[i] == null) {
					glyphCache[i] = new Hashtable();
				}
				glyphChars[i] = in.readUTF();
				glyphWidths[i] = in.readInt();
				glyphHeights[i] = in.readInt();
				int len = in.readInt();
				// Blocks of the other fonts are passed over with skipBytes, so the stream stays
				// aligned on the next record.
				if ((glyphData[i] != null && glyphData.length != 0) || !MathUtil.contains(i, tmp)) {
					in.skipBytes(len);
				} else {
					glyphData[i] = new byte[len];
					in.readFully(glyphData[i]);
				}
			}

			in.close();

		} catch (IOException ex) {
			MathUtil.logError("loadX6Font", ex);
		}
	}

	/**
	 * Drops one font's bitmap and its cached glyph images; the next time that font draws,
	 * loadGlyphPixels reloads the bitmap through loadFontData.
	 */
	public static void clearGlyphCache(int index) {
		glyphData[index] = null;
		glyphCache[index].clear();
		MathUtil.releaseMemory(200);
	}

	/** Asks the VM to collect what the released images leave behind. */
	public static void freeMemory() {
		System.gc();
	}

	/**
	 * Returns the transform that drawImageAligned and drawImageRegion pass to Graphics.drawRegion.
	 * 0 draws the image unchanged, (true, false) gives 2, which Sprite defines as TRANS_MIRROR and
	 * which supplies the flipped right-hand corners, (true, true) gives 3 (TRANS_ROT180) and
	 * (false, true) gives 1 (TRANS_MIRROR_ROT180).
	 */
	public static int getAlignFlags(boolean isPortrait, boolean isVertical) {
		if (isPortrait) {
			if (isVertical) {
				return 3;
			}
			return 2;
		}
		if (isVertical) {
			return 1;
		}
		return 0;
	}

	/**
	 * Draws one ASCII glyph from fontBitmap pixel by pixel in the current colour. Each code owns
	 * asciiGlyphBytes (12) bytes, one per row, starting at code × 12, so code 65 starts at byte
	 * 780. Only the top asciiCharWidth (6) bits of each row byte are tested, most significant
	 * first, through bitMasks.
	 */
	private static void drawGlyphByte(byte b, int offsetX, int offsetY) {
		/* 将元素转换为0-255之间的数字 */
		int code = b >= 0 ? b : (256 + b);

		/* 只绘制ASCII可显示字符（33-126） */
		if (code < 33 || code > 126) {
			// Codes below 33, including space and the doubled newline from decodeFontString, draw
			// nothing; the caller still advances past them.
			return;
		}

		/* 查找该字符的点阵数据，每行占用一个字节 */
		for (int i = 0, j = 0, base = code * asciiGlyphBytes; i < glyphRows; i++) {

			/* -----------   根据码流中的点阵数据输出字符图形   ------------ */
			byte glyph = fontBitmap[base++];
			for (int k = 0; k < asciiCharWidth; k++) {

				/* 首先判断该位是否含有有效像素 */
				if ((bitMasks[k] & glyph) == bitMasks[k]) {
					/* 显示字体点阵的1所对应的像素--画实点 */
					drawLineRaw(offsetX + k, offsetY + j, offsetX + k, offsetY + j);
				}
			}
			j++; /* 下一行索引 */
		}
	}

	/**
	 * The rectangle is moved by the current offset first. It replaces the previous clip rather
	 * than narrowing it, because setClip runs before clipRect.
	 */
	public static void setClip(int x, int y, int width, int height) {
		int drawX = offsetX + x;
		int drawY = offsetY + y;
		graphics.setClip(drawX, drawY, width, height);
		graphics.clipRect(drawX, drawY, width, height);
	}

	public static void drawLineColored(int x1, int y1, int x2, int y2, int color) {
		graphics.setColor(color);
		drawLineRaw(x1, y1, x2, y2);
	}

	/**
	 * Fills the area with the tiled image, or with colour 15 when image is null or useImage is
	 * false, then draws three one-pixel lines along the top and along the bottom. drawLine
	 * includes both end points, so the lines run from x to x + width, one pixel wider than the
	 * fill.
	 */
	private static void drawPanelWithImage(int x, int y, int width, int height, Image image, boolean useImage) {
		if (image != null && useImage) {
			fillTiledImage(image, x, y, width, height);
		} else {
			fillRectColored(x, y, width, height, 15);
		}
		drawLineColored(x, y, x + width, y, 5442819);
		drawLineColored(x, y + 1, x + width, y + 1, 16769149);
		drawLineColored(x, y + 2, x + width, y + 2, 0);
		drawLineColored(x, (y + height) - 3, x + width, (y + height) - 3, 5442819);
		drawLineColored(x, (y + height) - 2, x + width, (y + height) - 2, 16769149);
		drawLineColored(x, (y + height) - 1, x + width, (y + height) - 1, 0);
	}

	/**
	 * Draws a bordered panel in layers: an optional background inset by one pixel, an outer
	 * rectangle, two light rectangles offset in opposite directions to cut the corners, dark inner
	 * lines, and finally the corner images when UiPainter.smallCornerA is set. The right-hand
	 * corners use transform 2 (mirror) with anchors 24 and 40, so each image's right edge sits on
	 * x + width.
	 */
	public static void drawFrame(int x, int y, int width, int height, boolean fillBackground) {
		if (fillBackground) {
			if (UiPainter.background != null) {
				// The source region starts at (x + 1, y + 1) inside the shared background image,
				// so panels at different places show matching parts of it; the frame lines drawn
				// next cover the region's outer edge.
				drawImageRegion(UiPainter.background, x + 1, y + 1, width - 2, height - 2, 0, x, y, 0);
			} else {
				fillRectColored(x + 1, y + 1, width - 2, height - 2, 10851211);
			}
		}
		// drawRectRaw subtracts one from width and height, so this outline covers exactly width ×
		// height pixels.
		drawRectColored(x, y, width, height, FRAME_OUTER_COLOR);
		drawRectColored(x + 1, y + 2, width - 2, height - 4, borderLightColor);
		drawRectColored(x + 2, y + 1, width - 4, height - 2, borderLightColor);
		drawLineColored((x + 3), (y + 2), ((x + width) - 4), (y + 2), borderDarkColor);
		drawLineColored((x + 3), ((y + height) - 3), ((x + width) - 4), ((y + height) - 3), borderDarkColor);
		drawLineColored((x + 2), (y + 3), (x + 2), ((y + height) - 4), borderDarkColor);
		drawLineColored(((x + width) - 3), (y + 3), ((x + width) - 3), ((y + height) - 4), borderDarkColor);
		if (UiPainter.smallCornerA != null) {
			drawImageAligned(UiPainter.smallCornerA, x, y, 0);
			drawImageAligned(UiPainter.smallCornerA, getAlignFlags(true, false), x + width, y, 24);
			drawImageAligned(UiPainter.smallCornerB, x, y + height, 36);
			drawImageAligned(UiPainter.smallCornerB, getAlignFlags(true, false), x + width, y + height, 40);
		}
	}

	/**
	 * 绘制带角的圆角框。
	 * 先绘制外框线，再绘制内侧四边的颜色线，最后在四角绘制角图片。
	 */
	public static void drawRoundedBox(int x, int y, int width, int height, boolean isDown, boolean isRound) {
		/** 矩形宽度（像素） */
		int rectWidth = width - 1;
		/** 矩形高度（像素） */
		int rectHeight = height - 1;
		// The four outer lines stop 4 pixels short of each corner, leaving room for the corner
		// images drawn last.
		graphics.setColor(FRAME_OUTER_COLOR);
		drawLineRaw((x + 4), y, (x + rectWidth - 4), y);
		drawLineRaw((x + rectWidth), (y + 4), (x + rectWidth), (y + rectHeight - 4));
		drawLineRaw(((rectWidth + x) - 4), (y + rectHeight), (x + 4), (y + rectHeight));
		drawLineRaw(x, ((y + rectHeight) - 4), x, (y + 4));

		/* 内侧边框 */
		int innerX = x + 1;
		int innerY = y + 1;
		// Only the brown set is used here. Entries that are not positive, such as -1 or black (0),
		// are skipped by the checks below.
		int[] colorArray = EDGE_COLORS_BROWN;
		int widen = width - 2 - 1;
		int heighten = height - 2 - 1;

		/* 绘制边框线条 */
		if (colorArray[0] > 0) {
			drawLineColored(innerX + 3, innerY, (innerX + widen) - 3, innerY, colorArray[0]);
		}
		if (colorArray[1] > 0) {
			drawLineColored(innerX + widen, innerY + 3, innerX + widen, (innerY + heighten) - 3, colorArray[1]);
		}
		if (colorArray[2] > 0) {
			drawLineColored((widen + innerX) - 3, innerY + heighten, innerX + 3, innerY + heighten, colorArray[2]);
		}
		// The left edge runs from the bottom end up to innerY + 3.
		if (colorArray[3] > 0) {
			int lineStartY = (innerY + heighten) - 3;
			innerY += 3;
			drawLineColored(innerX, lineStartY, innerX, innerY, colorArray[3]);
		}
		/** 顶部角图片 */
		Image topImage = topCornerImage;
		/** 底部角图片 */
		Image bottomImage = bottomCornerImage;
		if (topImage != null) {
			// Top-left uses anchor 20 and top-right uses the mirrored image with anchor 24, so
			// both corners line up with the box edges.
			drawImageAligned(topImage, getAlignFlags(false, false), x, y, 20);
			drawImageAligned(topImage, getAlignFlags(true, false), x + width, y, 24);
		}
		if (bottomImage != null) {
			drawImageAligned(bottomImage, getAlignFlags(false, false), x, y + height, 36);
			drawImageAligned(bottomImage, getAlignFlags(true, false), x + width, y + height, 40);
		}
	}

	/**
	 * Draws one horizontal line per colour, colors[0] on row y and each later colour one row
	 * lower, each width pixels long because both end points are drawn.
	 */
	public static void drawColorBars(int x, int y, int[] colors, int width, boolean flip) {
		/** 宽度减1的值 */
		int widthMinus1 = width - 1;
		for (int rectX = 0; rectX < colors.length; rectX++) {
			int color = colors[rectX];
			graphics.setColor(color);

			drawLineRaw(x, y + rectX, x + widthMinus1, y + rectX);
		}
	}

	/**
	 * Paints a full loading screen: black background, a percent label, a three-line bar at four
	 * fifths of the screen height, an optional caption at one fifth, and GameState.loadingImage
	 * revealed from the left in proportion to percent. Example on a 240 × 320 screen at 37
	 * percent: barY is 256, the white run ends at 240 × 37 / 100 = 88, and a 100-pixel-wide
	 * loading image shows its left 37 columns.
	 */
	public static void drawLoadingBar(int percent, String text) {
		final int BAR_THICKNESS = 1;							// 进度条边线间距
		final int COLOR_PROGRESS_FILLED = 0xFFFFFF;			// 已完成部分颜色（白）
		final int COLOR_PROGRESS_EMPTY = 0x333333;			// 未完成部分颜色（深灰）
		final int COLOR_PROGRESS_BORDER = 0x777777;			// 进度条边框颜色（中灰）
		final int COLOR_PERCENT_TEXT = 0xDDDDDD;				// 百分比文字颜色（浅灰）
		final int COLOR_LOGO_BLACK = 0x000000;					// 背景颜色（黑）
		final int PERCENT_TEXT_OFFSET_Y = 30;					// 百分比文字Y轴补偿（向下移动）
		final int LOGO_OFFSET_X = 53;							// 标志横向位置
		final int LOGO_OFFSET_Y = 100;							// 标志纵向位置

		fillScreenWithColor(COLOR_LOGO_BLACK);

		/** 进度条Y坐标 */
		int barY = screenHeight * 4 / 5;

		graphics.setColor(COLOR_PERCENT_TEXT);
		// Anchor 33 (HCENTER | BOTTOM) puts the label's bottom centre 30 pixels below the bar.
		drawTextAligned(percent + "%", screenWidth >> 1, barY + PERCENT_TEXT_OFFSET_Y, 33);
		/** 进度条长度（像素） */
		int progressLength = (percent >= 100) ? screenWidth : ((screenWidth * percent) / 100);

		// 绘制灰色背景和白色进度条
		graphics.setColor(COLOR_PROGRESS_BORDER);
		drawLineRaw(0, barY - BAR_THICKNESS, screenWidth, barY - BAR_THICKNESS);
		drawLineRaw(0, barY + BAR_THICKNESS, screenWidth, barY + BAR_THICKNESS);
		graphics.setColor(COLOR_PROGRESS_EMPTY);
		drawLineRaw(0, barY, screenWidth, barY);
		graphics.setColor(COLOR_PROGRESS_FILLED);
		drawLineRaw(0, barY, progressLength, barY);

		// 绘制字符串
		if (text != null) {
			drawTextColored(text, screenWidth >> 1, screenHeight * 1 / 5, 3, COLOR_PROGRESS_FILLED);
		}

		// 按进度裁剪加载图像
		int ssWidth = GameState.loadingImage.getWidth();
		int ssHeight = GameState.loadingImage.getHeight();
		int ssX = (screenWidth - ssWidth) >> 1;
		int ssY = barY - ssHeight;
		// The clip goes through setClip, so it includes the offset. It is still in force for the
		// logo drawn next, which is placed 53 pixels right of and 100 pixels below the loading
		// image's top-left corner.
		setClip(ssX, ssY, (percent < 100) ? ((ssWidth * percent) / 100) : ssWidth, ssHeight);
		drawImageAligned(GameState.loadingImage, ssX, ssY, 0);

		// 绘制标志图片
		Image logo = GameState.loadingLogo;
		ssY += LOGO_OFFSET_Y;
		drawImageAligned(logo, ssX + LOGO_OFFSET_X, ssY, 0);

		// Sets the clip to the full screen for whatever draws after the loading screen.
		resetClip();
	}

	/**
	 * 使用X6字库绘制带多层描边的文字。
	 */
	public static void drawX6Text(int fontIndex, String text, int x, int y, int align, int[] colors, boolean vertical) {
		// Each character cell is the glyph size plus the outline growth: with two colours, a
		// 12-pixel glyph advances 12 + 4 − 1 = 15 pixels.
		int advanceX = glyphWidths[fontIndex] + colors.length * 2 - 1;
		int advanceY = glyphHeights[fontIndex] + colors.length * 2 - 1;
		int alignX = 0;
		if (!MathUtil.isEmpty(text)) {
			// Bit 1 centres and bit 8 right-aligns on the whole string width (length × advanceX);
			// bits 2 and 0x20 centre or bottom-align on one cell height.
			if ((align & 1) != 0) {
				alignX = 0 - (text.length() * advanceX >> 1);
			} else if ((align & 8) != 0) {
				alignX = 0 - text.length() * advanceX;
			}
			int alignY;
			if ((align & 2) != 0) {
				alignY = 0 - (advanceY >> 1);
			} else if ((align & 0x20) != 0) {
				alignY = 0 - advanceY;
			} else {
				alignY = 0;
			}
			int drawX = x + offsetX;
			int drawY = y + offsetY;
			for (int index = 0; index < text.length(); index++) {
				char ch = text.charAt(index);
				Image glyph;
				// A character missing from this font's character string draws nothing, but it
				// still takes up its cell, since positions come from the index.
				if (glyphChars[fontIndex].indexOf(ch) < 0) {
					glyph = null;
				} else {
					// The cache key joins the character, the style 2, this alpha value and every
					// colour, so the same character in another palette builds and caches another
					// image.
					int alpha = MathUtil.randomInt(100, 100);
					StringBuffer buffer = new StringBuffer();
					buffer.append(ch);
					buffer.append(2);
					buffer.append(alpha);
					for (int c = 0; c < colors.length; c++) {
						int color;
						// A colour with a zero alpha byte is made opaque and written back into the
						// caller's array. Shared palettes such as textColors therefore
						// change on first use.
						if (colors[c] >> 24 == 0) {
							color = colors[c] | 0xff000000;
							colors[c] = color;
						} else {
							color = colors[c];
						}
						colors[c] = color;
						buffer.append(colors[c]);
					}
					String key = buffer.toString();
					if (glyphCache[fontIndex].containsKey(key)) {
						glyph = (Image) glyphCache[fontIndex].get(key);
					} else {
						int width = glyphWidths[fontIndex];
						int height = glyphHeights[fontIndex];
						int[] pixels = null;
						// 字形样式固定为 2：逐层扩散的描边
						switch (2) {
							case 0:
								pixels = loadGlyphPixels(fontIndex, ch, colors[0]);
								break;
							case 1: {
								width += colors.length - 1;
								height += colors.length - 1;
								pixels = new int[width * height];
								int[][] layers = new int[colors.length][];
								for (int i = 0; i < layers.length; i++) {
									layers[i] = loadGlyphPixels(fontIndex, ch, colors[i]);
								}
								for (int i = 0; i < layers.length; i++) {
									MathUtil.blitPixels(pixels, width, layers[layers.length - i - 1], glyphWidths[fontIndex], i, i, true);
								}
								break;
							}
							case 2:
								width += (colors.length - 1) * 2;
								height += (colors.length - 1) * 2;
								pixels = new int[width * height];
								for (int layer = colors.length - 1; layer >= 0; layer--) {
									int[] layerPixels = loadGlyphPixels(fontIndex, ch, colors[layer]);
									int start = colors.length - layer - 1;
									for (int dy = 0; dy < layer * 2 + 1; dy++) {
										for (int dx = 0; dx < layer * 2 + 1; dx++) {
											MathUtil.blitPixels(pixels, width, layerPixels, glyphWidths[fontIndex], start + dx, start + dy, true);
										}
									}
								}
								break;
							case 3:
							case 4: {
								int[] basePixels = loadGlyphPixels(fontIndex, ch, colors[colors.length - 1]);
								width += colors.length >= 3 ? 2 : 0;
								height += colors.length >= 3 ? 2 : 0;
								pixels = new int[width * height];
								int inset = 0;
								if (colors.length >= 3) {
									for (int dy = 0; dy < 3; dy++) {
										for (int dx = 0; dx < 3; dx++) {
											MathUtil.blitPixels(pixels, width, basePixels, glyphWidths[fontIndex], dx, dy, true);
										}
									}
									inset = 1;
								}
								for (int px = 0; px < glyphWidths[fontIndex]; px++) {
									for (int py = 0; py < glyphHeights[fontIndex]; py++) {
										int pixelIndex = glyphWidths[fontIndex] * py + px;
										if (basePixels[pixelIndex] != 0) {
											basePixels[pixelIndex] = MathUtil.blendColor(py, glyphHeights[fontIndex], colors[0], colors[1]);
										}
									}
								}
								MathUtil.blitPixels(pixels, width, basePixels, glyphWidths[fontIndex], inset, inset, true);
								break;
							}
							default:
								break;
						}
						// The finished image goes through MathUtil.withAlpha with the alpha from
						// above and is stored under the key, so later draws with the same key
						// reuse it.
						glyph = MathUtil.withAlpha(Image.createRGBImage(pixels, width, height, true), alpha);
						glyphCache[fontIndex].put(key, glyph);
					}
				}
				if (glyph != null) {
					if (index > 0 && text.charAt(index - 1) < '\u0080') {
						alignX -= 6;
					}
					// Vertical text steps down by advanceY per character index; horizontal text
					// steps right by advanceX.
					if (vertical) {
						graphics.drawImage(glyph, drawX + alignX, drawY + alignY + index * advanceY, 0);
					} else {
						graphics.drawImage(glyph, drawX + alignX + index * advanceX, drawY + alignY, 0);
					}
				}
			}
		}
	}

	public static void drawImageAtCenter(Image image) {
		drawImageAligned(image, (screenWidth >> 1) + ORIGIN_X, (screenHeight >> 1) + ORIGIN_Y, 3);
	}

	/**
	 * Shorthand that uses no transform.
	 */
	public static void drawImageAligned(Image image, int x, int y, int align) {
		drawImageAligned(image, getAlignFlags(false, false), x, y, align);
	}

	/**
	 * Works out the top-left corner from the anchor and the image's own untransformed size, then
	 * draws with anchor 20. Left or top bits take precedence over right or bottom, which take
	 * precedence over centre. An untransformed image goes straight to drawImage with the offset
	 * added; any transform goes through drawImageRegion, which adds the offset itself, so x and y
	 * are passed there without it.
	 */
	public static void drawImageAligned(Image image, int flags, int x, int y, int align) {
		if (align == 0) {
			align = 20;
		}
		if ((align & ALIGN_LEFT) == ALIGN_LEFT) {

		} else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
			x -= image.getWidth();
		} else if ((align & ALIGN_HORIZONTAL) == ALIGN_HORIZONTAL) {
			x -= image.getWidth() >> 1;
		}
		if ((align & ALIGN_TOP) == ALIGN_TOP) {

		} else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
			y -= image.getHeight();
		} else if ((align & ALIGN_VERTICAL) == ALIGN_VERTICAL) {
			y -= image.getHeight() >> 1;
		}

		if (flags == getAlignFlags(false, false)) {
			graphics.drawImage(image, offsetX + x, offsetY + y, 20);
		} else {
			drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), flags, x, y, 20);
		}
	}

	/**
	 * Uses the same anchor handling as drawImageAligned, but on the region size. A region that
	 * covers the whole image with no transform is drawn with drawImage; anything else uses
	 * Graphics.drawRegion with flags as its transform.
	 */
	public static void drawImageRegion(Image image, int regionX, int regionY, int regionWidth, int regionHeight, int flags, int drawX, int drawY, int align) {
		if (align == 0) {
			align = 20;
		}
		if ((align & ALIGN_LEFT) == ALIGN_LEFT) {

		} else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
			drawX -= regionWidth;
		} else if ((align & ALIGN_HORIZONTAL) == ALIGN_HORIZONTAL) {
			drawX -= regionWidth >> 1;
		}
		if ((align & ALIGN_TOP) == ALIGN_TOP) {

		} else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
			drawY -= regionHeight;
		} else if ((align & ALIGN_VERTICAL) == ALIGN_VERTICAL) {
			drawY -= regionHeight >> 1;
		}

		if (flags == getAlignFlags(false, false) && regionX == 0 && regionY == 0 && regionWidth == image.getWidth() && regionHeight == image.getHeight()) {
			graphics.drawImage(image, offsetX + drawX, offsetY + drawY, 20);
		} else {
			graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, flags, drawX + offsetX, drawY + offsetY, 20);
		}
	}

	/**
	 * fontInfo holds cell width, cell height and advance. Each code from MathUtil.toDigits(text)
	 * selects the cell at code × cell width in a one-row strip: with cells 8 pixels wide, code 3
	 * is copied from x 24. Alignment uses advance × count as the width, so four codes at advance 7
	 * move a right-aligned string 28 pixels left.
	 */
	public static void drawTextWithImageFont(Image image, String text, int[] fontInfo, int startX, int startY, int align) {
		int charWidth = fontInfo[0];
		int charHeight = fontInfo[1];
		int charSpacing = fontInfo[2];
		int[] codes = MathUtil.toDigits(text);
		int normalTextLength = charSpacing * codes.length;
		if (align == 0) {
			align = 20;
		}
		if ((align & ALIGN_LEFT) == ALIGN_LEFT) {

		} else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
			startX -= normalTextLength;
		} else if ((align & ALIGN_HORIZONTAL) == ALIGN_HORIZONTAL) {
			startX -= normalTextLength >> 1;
		}

		if ((align & ALIGN_TOP) == ALIGN_TOP) {

		} else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
			startY -= charHeight;
		} else if ((align & ALIGN_VERTICAL) == ALIGN_VERTICAL) {
			startY -= charHeight >> 1;
		}

		for (int anchorX = 0; anchorX < codes.length; anchorX++) {
			drawImageRegion(image, codes[anchorX] * charWidth, 0, charWidth, charHeight, getAlignFlags(false, false), startX + (anchorX * charSpacing), startY, 20);
		}
	}

	/**
	 * Draws with the same strip font, with the text's bottom at centerY. The first cell starts
	 * half an advance left of centerX and then extraRight + 1 more advances to the left; with
	 * advance 10 and extraRight 2 it starts at centerX − 35.
	 */
	public static void drawTextCentered(Image image, String text, int[] fontInfo, int centerX, int centerY, int flags, int extraRight) {
		int charWidth = fontInfo[0];
		int charHeight = fontInfo[1];
		int charSpacing = fontInfo[2];
		int[] codes = MathUtil.toDigits(text);
		int drawX = centerX - (charSpacing >> 1);
		int drawX2 = drawX - ((extraRight + 1) * charSpacing);
		int drawY = centerY - charHeight;
		for (int anchorX = 0; anchorX < codes.length; anchorX++) {
			drawImageRegion(image, codes[anchorX] * charWidth, 0, charWidth, charHeight, getAlignFlags(false, false), drawX2 + (anchorX * charSpacing), drawY, 20);
		}
	}

	/** 使用点阵字库逐像素绘制一行文字。 */
	private static void drawTextLine(String text, int drawX, int drawY) {
		/** 待绘制的字节 */
		byte[] readRow = decodeFontString(text == null ? " " : text);
		// When decoding fails and returns null, nothing is drawn.
		if (readRow == null) {
			return;
		}
		/** 已绘制的横向距离（像素） */
		int charGap = 0;
		int i = 0;
		// The loop stops one byte early, so a two-byte read at i + 1 never runs past the end; a
		// lone final byte is drawn after the loop.
		while (i < readRow.length - 1) {
			int advance;
			// A byte with the high bit set starts a two-byte glyph. Both bytes count from 161 in
			// rows of 94, and each glyph takes chineseGlyphBytes (24) bytes after
			// chineseGlyphOffset. Example: bytes 176 and 161 give 3060 + 15 × 94 × 24 + 0 = 36900.
			if ((readRow[i] & 255) > 127) {
				/** 字节0 */
				byte byte0 = readRow[i];
				/** 字节1 */
				byte byte1 = readRow[i + 1];
				int wordX = drawX + charGap;
				/** 字符点阵所在的偏移量 */
				int src = chineseGlyphOffset + ((byte0 & 255) - 161) * 94 * chineseGlyphBytes + ((byte1 & 255) - 161) * chineseGlyphBytes;
				int consumed;
				// An offset past the end of fontBitmap uses up only the first byte and advances by
				// the ASCII width. A negative offset, from a first byte below 161, draws nothing
				// but still uses two bytes and advances a full glyph width.
				if (src > fontBitmap.length - 1) {
					consumed = 1;
				} else {
					if (src >= 0) {
						// Each of the 12 rows uses two bytes: the first gives the left 8 columns
						// and the second the remaining chineseCharWidth − 8 = 4 columns, most
						// significant bit first.
						for (int j = 0; j < glyphRows; j++) {
							/** 字节0-点阵 */
							byte fz_byte0 = fontBitmap[src++];
							for (int k = 0; k < 8; k++) {
								if ((bitMasks[k] & fz_byte0) == bitMasks[k]) {
									drawLineRaw(wordX + k, drawY + j, wordX + k, drawY + j);
								}
							}
							/** 字节1-点阵 */
							byte fz_byte1 = fontBitmap[src++];
							for (int k2 = 0; k2 < chineseCharWidth - 8; k2++) {
								if ((bitMasks[k2] & fz_byte1) == bitMasks[k2]) {
									drawLineRaw(wordX + 8 + k2, drawY + j, wordX + 8 + k2, drawY + j);
								}
							}
						}
					}
					consumed = 2;
				}
				// advance is this glyph's right edge; adding wordGap below gives the next start.
				// Example with "ab": 'a' is drawn at 0 and 'b' at 6 + 1 = 7.
				advance = consumed == 1 ? charGap + asciiCharWidth : charGap + chineseCharWidth;
				i += consumed;
			} else {
				drawGlyphByte(readRow[i], drawX + charGap, drawY);
				advance = charGap + asciiCharWidth;
				i++;
			}
			charGap = advance + wordGap;
		}
		// Only reached when the last byte was not used up as the second half of a two-byte glyph.
		if (i == readRow.length - 1) {
			drawGlyphByte(readRow[readRow.length - 1], charGap + drawX, drawY);
		}
	}

	/**
	 * Draws in the current colour. With anchor 3 and the bitmap font, "我a" (width 13 + 7 = 20)
	 * anchored at x 100 is drawn from x 90, and its top moves up by fontHeight / 2 = 6.
	 */
	public static void drawTextAligned(String text, int drawX, int drawY, int align) {
		if (!MathUtil.isEmpty(text)) {
			if (align == 0) {
				align = 20;
			}
			if ((align & ALIGN_LEFT) == ALIGN_LEFT) {

			} else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
				drawX -= getStringWidth(text);
			} else if ((align & ALIGN_HORIZONTAL) == ALIGN_HORIZONTAL) {
				drawX -= getStringWidth(text) >> 1;
			}
			// Vertical alignment reads the fontHeight field, which only fontHeight() sets to 23
			// or 12. Until that runs, the last stored value is used, which is 12 after
			// construction.
			drawY -= fontSpacing;
			if ((align & ALIGN_TOP) == ALIGN_TOP) {

			} else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
				drawY -= fontHeight;
			} else if ((align & ALIGN_VERTICAL) == ALIGN_VERTICAL) {
				drawY -= fontHeight >> 1;
			}

			// With GameMenu.menuActive set, the system font draws the text; otherwise the bitmap
			// font does. getStringWidth, getCharWidth and fontHeight() switch on the same flag,
			// so measurements must be taken under the same setting.
			if (GameMenu.menuActive) {
				int drawX1 = offsetX + drawX;
				int drawY1 = drawY + offsetY;
				// The system-font path adds the offset here; the bitmap path adds it inside
				// drawLineRaw.
				graphics.drawString(text, drawX1, drawY1, 20);
			} else {
				drawTextLine(text, drawX, drawY);
			}
		}
	}

	/**
	 * Same anchoring as drawTextAligned, but it sets the colour first, so callers need not set it.
	 */
	public static void drawTextColored(String text, int x, int y, int align, int color) {
		if (text != "" && text != null) {
			if (align == 0) {
				align = 20;
			}
			if ((align & ALIGN_LEFT) == ALIGN_LEFT) {

			} else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
				x -= getStringWidth(text);
			} else if ((align & ALIGN_HORIZONTAL) == ALIGN_HORIZONTAL) {
				x -= getStringWidth(text) >> 1;
			}
			int drawY = y - fontSpacing;
			if ((align & ALIGN_TOP) == ALIGN_TOP) {

			} else if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
				drawY -= fontHeight;
			} else if ((align & ALIGN_VERTICAL) == ALIGN_VERTICAL) {
				drawY -= fontHeight >> 1;
			}

			graphics.setColor(color);

			if (GameMenu.menuActive) {
				int drawX1 = offsetX + x;
				int drawY1 = drawY + offsetY;
				graphics.drawString(text, drawX1, drawY1, 20);
			} else {
				drawTextLine(text, x, drawY);
			}
		}
	}

	/**
	 * Sets the colour, then centres the text on the middle of the region with anchor 3.
	 */
	public static void drawTextColoredCentered(String text, int rawX, int rawY, int regionWidth, int regionHeight, int color) {
		graphics.setColor(color);
		drawTextAligned(text, (regionWidth >> 1) + rawX, (regionHeight >> 1) + rawY, 3);
	}

	/**
	 * palette[0] is the text colour and palette[1] the shadow colour, as drawStringColored reads
	 * them.
	 */
	public static void drawLabelBox(String text, int startX, int startY, int boxWidth, int boxHeight, int[] palette) {
		drawStringColored(text, (boxWidth >> 1) + startX, (boxHeight >> 1) + startY, 3, palette);
	}

	/**
	 * Draws with X6 font 1 centred in the box; drawX6Text may write opaque versions of the palette
	 * colours back into palette.
	 */
	public static void drawCenteredOutline(String text, int startX, int startY, int boxWidth, int boxHeight, int[] palette, int lineWrapwidth, boolean selected) {
		drawX6Text(1, text, startX + (boxWidth >> 1), startY + (boxHeight >> 1), 3, palette, false);
	}

	public static void drawDialogText(String text, int startX, int startY, int boxWidth, int boxHeight, int[] colors, boolean selected, int lineWrapwidth) {
		// The clip is the box inset by 4 pixels on each side, so longer text is cut at the frame;
		// resetClip afterwards sets the full screen, not the clip that was in force before the
		// call.
		setClip(startX + 4, startY + 4, boxWidth - 8, boxHeight - 8);
		drawLabelBox(text, startX, startY, boxWidth, boxHeight, colors);
		resetClip();
	}

	/**
	 * The shadow pass runs only when GameState.effectsEnabled and GameMenu.menuActive are both
	 * set. The text is then drawn nine times in the shadow colour, at every offset from −1 to 1,
	 * and once more in the text colour on top.
	 */
	public static void drawStringColored(String text, int anchorX, int anchorY, int alignFlags, int[] palette) {
		int textColor = palette[0];
		int shadowColor = palette[1];
		if (!MathUtil.isEmpty(text)) {
			if (GameState.effectsEnabled && GameMenu.menuActive) {
				int[] offsets = { -1, 0, 1 };
				graphics.setColor(shadowColor);
				for (int ox = 0; ox < offsets.length; ox++) {
					for (int oy = 0; oy < offsets.length; oy++) {
						drawTextAligned(text, offsets[ox] + anchorX, offsets[oy] + anchorY, alignFlags);
					}
				}
			}
			graphics.setColor(textColor);
			drawTextColored(text, anchorX, anchorY, alignFlags, textColor);
		}
	}

	/**
	 * Labels sit 5 pixels in from the bottom corners, the left one with anchor 36 (BOTTOM | LEFT)
	 * and the right one with 40 (BOTTOM | RIGHT).
	 */
	public static void drawSoftKeys(String leftLabel, String rightLabel) {
		drawSoftKeyLabelsAt(leftLabel, rightLabel, 0, 0, screenWidth, screenHeight, 5);
	}

	public static void drawSoftKeyLabelsAt(String leftLabel, String rightLabel, int startX, int startY, int width, int height, int inset) {
		if (!MathUtil.isEmpty(leftLabel)) {
			drawTextAligned(leftLabel, startX + inset, startY + height - inset, 36);
		}
		if (!MathUtil.isEmpty(rightLabel)) {
			drawTextAligned(rightLabel, startX + width - inset, startY + height - inset, 40);
		}
	}

	/**
	 * Unselected items are drawn in textColors.
	 */
	public static void drawMenu(String title, String[] items, int selected, boolean isPortrait) {
		drawOptionMenuFull(title, items, selected, isPortrait, true);
	}

	/**
	 * Lays out a centred list panel. The width is 133 unless the title is wider, in which case it
	 * is the title width + 16. The height is 4, or, with a title, half an item height plus a title
	 * line plus 4; then one lineSpacing per non-empty item, minus 1, plus 4. Example with the
	 * bitmap font (height 12), a title and three items: 7 + 19 + 45 − 1 + 4 = 74, so on the 176 ×
	 * 208 layout the panel sits at (21, 57).
	 */
	public static void drawOptionMenuFull(String title, String[] items, int selected, boolean isPortrait, boolean dimUnselected) {
		/** 选项背景宽度（像素） */
		int itemBackWidth = 133;
		if (MathUtil.isNotEmpty(title)) {
			int titleWidth = getStringWidth(title);
			if (titleWidth > 133) {
				titleWidth += 8;
				itemBackWidth = titleWidth + 8;
			}
		}

		/** 标题高度（像素） */
		int titleHeight = fontHeight() + 2;
		/** 标题行高（像素） */
		int titleLineHeight = titleHeight + 1;
		/** 普通项高度（像素） */
		int normalItemHeight = fontHeight() + 2;
		/** 行间距（像素） */
		int lineSpacing = normalItemHeight + 1;

		int rectHeight;
		boolean isTitleEmpty;
		if (!MathUtil.isEmpty(title)) {
			rectHeight = (normalItemHeight >> 1) + (titleLineHeight + 4 + 0);
			isTitleEmpty = false;
		} else {
			rectHeight = 4;
			isTitleEmpty = true;
		}
		if (items != null) {
			for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
				if (!MathUtil.isEmpty(items[itemIndex])) {
					rectHeight += lineSpacing;
				}
			}
			rectHeight--;
		}
		int panelHeight = rectHeight + 4;

		/** 菜单X坐标 */
		int menuX = (designWidth - itemBackWidth) >> 1;
		/** 菜单Y坐标 */
		int menuY = ((designHeight - panelHeight) >> 1) - 10;
		// Portrait layout centres on the real screen instead of the 176 × 208 layout area.
		if (isPortrait) {
			menuX = (screenWidth - itemBackWidth) >> 1;
			menuY = ((screenHeight - panelHeight) >> 1) - 10;
		}
		// A panel taller than the area would start above the top edge; it is placed at row 1
		// instead.
		if (menuY < 0) {
			menuY = 1;
		}
		/** 标题Y坐标 */
		int titleY = menuY + 4;
		/** 第一个选项Y坐标 */
		int firstItemY;
		if (isTitleEmpty) {
			firstItemY = menuY + 4;
		} else {
			firstItemY = menuY + 4 + titleLineHeight;
		}

		drawPanelBackground(menuX, menuY, itemBackWidth, panelHeight, true);
		if (!MathUtil.isEmpty(title)) {
			drawLabelBox(title, menuX, titleY, itemBackWidth, titleHeight, highlightColors);
		}
		if (items != null) {
			// Items are placed by index, so an empty entry leaves a blank row in its position even
			// though it added no height to the panel.
			for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
				if (!MathUtil.isEmpty(items[itemIndex])) {
					if (itemIndex != selected) {
						if (dimUnselected) {
							drawLabelBox(items[itemIndex], menuX, lineSpacing * itemIndex + firstItemY, itemBackWidth, normalItemHeight, textColors);
						} else {
							drawTextColoredCentered(items[itemIndex], menuX, lineSpacing * itemIndex + firstItemY, itemBackWidth, normalItemHeight, 16777215);
						}
					} else {
						// When UiPainter.horMoveSign is set, the selected item gets the mirrored
						// image 10 pixels in from the left; the item itself is drawn in
						// highlightColors.
						if (UiPainter.horMoveSign != null) {
							drawImageAligned(UiPainter.horMoveSign, getAlignFlags(true, false), menuX + 10, lineSpacing * itemIndex + firstItemY + 4, 0);
						}
						drawLabelBox(items[itemIndex], menuX, lineSpacing * itemIndex + firstItemY, itemBackWidth, normalItemHeight, highlightColors);
					}
				}
			}
		}
	}

	/** 在裁剪区域内绘制可滚动的多行文字。 */
	public static void drawScrollingLines(String[] lines, int x, int y, int width, int height, int scrollY, int paddingX, int paddingY, int[] colors) {
		setClip(x + paddingX, y + paddingY, width - (paddingX << 1), height - (paddingY << 1));
		for (int index = 0; index < lines.length; index++) {
			int lineY = y + scrollY + (fontHeight + 3) * index;
			if (lineY >= y - fontHeight && lineY <= y + height) {
				drawStringColored(lines[index], x + paddingX + 2, lineY, 20, colors);
			}
		}
		resetClip();
	}

	public static void drawMessageLines(String[] lines, int x, int y, int width, int height, int style, boolean centered) {
		if (lines != null) {
			int lineHeight = fontHeight() + 2;
			// The position is fixed rather than taken from the arguments: lines are centred in a
			// 140-pixel band starting at row 47 and drawn centred across x 10 to 166. Example:
			// three lines of height 14 start at (140 − 42) / 2 + 47 = 96.
			int startY = (140 - lines.length * lineHeight) / 2 + 47;
			for (int index = 0; index < lines.length; index++) {
				drawTextColoredCentered(lines[index], 10, index * lineHeight + startY, 156, lineHeight, 4201485);
			}
		}
	}

	public static void drawTextBlock(String[] lines, int x, int y, int width, int height, boolean centered) {
		if (lines != null) {
			int lineHeight = fontHeight() + 2;
			// gap spreads the spare height evenly above, between and below the lines: height 60
			// with two lines of 12 gives (60 − 24) / 3 = 12.
			int gap = (height - fontHeight() * lines.length) / (lines.length + 1);
			// Centred mode moves the whole block so that the spare height is split above and below
			// it, and ignores gap.
			if (centered) {
				y += (height - lines.length * lineHeight) / 2;
			}
			for (int index = 0; index < lines.length; index++) {
				if (centered) {
					drawLabelBox(lines[index], x, y + index * lineHeight, width, lineHeight, plainColors);
				} else {
					drawStringColored(lines[index], x + 15, index * lineHeight + y + gap, 0, plainColors);
				}
			}
		}
	}

	/**
	 * Unpacks one X6 glyph into ARGB pixels: maskValue where a bit is set and 0 elsewhere. Rows
	 * are padded to whole bytes, so a 12-wide glyph uses 2 bytes per row, and each glyph occupies
	 * bytesPerRow × rows bytes, starting at charIndex times that size. Bits run least significant
	 * first, unlike the bitmap font. A character the font lacks returns null.
	 */
	private static int[] loadGlyphPixels(int fontIndex, char charCode, int maskValue) {
		// A missing bitmap triggers loadFontData, which rereads the file and keeps only this
		// font's block.
		if (glyphData[fontIndex] == null || glyphData[fontIndex].length == 0) {
			loadFontData(fontIndex);
		}
		/** 列数（宽度） */
		int cols = glyphWidths[fontIndex];
		/** 行数（高度） */
		int rows = glyphHeights[fontIndex];
		int bytesPerRow = (cols / 8) + (cols % 8 == 0 ? 0 : 1);
		int charIndex = glyphChars[fontIndex].indexOf(charCode);
		if (charIndex < 0) {
			System.out.println("X6字库中无此字符 [" + charCode + "]");
			return null;
		}

		byte[] glyphBits = new byte[bytesPerRow * rows];
		for (int j = 0; j < glyphBits.length; j++) {
			glyphBits[j] = glyphData[fontIndex][charIndex * bytesPerRow * rows + j];
		}

		int[] glyphPixels = new int[cols * rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				glyphPixels[y * cols + x] = ((glyphBits[(y * bytesPerRow) + (x / 8)] & (1 << (x % 8))) == 0) ? 0 : maskValue;
			}
		}
		return glyphPixels;
	}

	/**
	 * In bitmap mode it sums getCharWidth, which counts the 1-pixel gap after every character,
	 * including the last one: "我a" measures 13 + 7 = 20.
	 */
	public static int getStringWidth(String str) {
		int width = 0;
		if (GameMenu.menuActive) {
			width = font.stringWidth(str);
		} else {
			for (int i = 0; i < str.length(); i++) {
				width += getCharWidth(str.charAt(i));
			}
		}
		return width;
	}

	public static int getCharWidth(char ch) {
		int charWidth = 0;
		if (GameMenu.menuActive) {
			charWidth = font.charWidth(ch);
		} else {
			// A character is narrow only when its high byte is 0 and bit 7 of its low byte is
			// clear, the same test decodeFontString uses to keep a char as one byte.
			if ((char) (ch >> 8) == '\0' && (((byte) (ch & 255)) & 128) == 0) {
				charWidth += asciiCharWidth;
			} else {
				charWidth += chineseCharWidth;
			}
			charWidth++;
		}
		return charWidth;
	}

	/**
	 * Draws the same light and dark bands as drawFrame, without the outer line, the background or
	 * the corner images.
	 */
	public static void drawInsetFrame(int x, int y, int width, int height) {
		drawRectColored(x, y + 1, width, height - 2, borderLightColor);

		drawRectColored(x + 1, y, width - 2, height, borderLightColor);

		drawLineColored(x + 2, y + 1, (x + width) - 3, y + 1, borderDarkColor);

		drawLineColored(x + 2, (y + height) - 2, (x + width) - 3, (y + height) - 2, borderDarkColor);

		drawLineColored(x + 1, y + 2, x + 1, (y + height) - 3, borderDarkColor);

		drawLineColored((x + width) - 2, y + 2, (x + width) - 2, (y + height) - 3, borderDarkColor);
	}

	public static void drawRectColored(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		drawRectRaw(x, y, width, height);
	}

	public static void drawBannerFrame(int x, int y, int width, int height, boolean isPortrait) {
		// Always drawn at (0, 0), 30 pixels high and tiled with frameImages[4] (14 / 4 + 1).
		drawPanelWithImage(0, 0, width, 30, frameImages[(frameImages.length >> 2) + 1], true);
	}

	/**
	 * Tiles the image over the whole screen: a 32 × 32 frame covers a 240 × 320 screen in 8 × 10
	 * tiles.
	 */
	private static void drawFullImage(Image image) {
		fillTiledImage(image, 0, 0, screenWidth, screenHeight);
	}

	public static void drawImageCentered(Image image, int regionX, int regionY, int regionWidth, int regionHeight) {
		drawImageAligned(image, (regionWidth >> 1) + regionX, (regionHeight >> 1) + regionY, 3);
	}

	public static void drawTitleCentered(String title, int x, int y, int titleWidth, int titleHeight) {
		drawTextAligned(title, (titleWidth >> 1) + x, (titleHeight >> 1) + y, 3);
	}

	public static void drawTitleWithColors(String title, int regionX, int regionY, int regionWidth, int[] palette) {
		// regionWidth is passed as the anchor argument of drawX6Text.
		drawX6Text(defaultFontId, title, regionX, regionY, regionWidth, palette, false);
	}

	/**
	 * Advances a full-screen fade by one frame per call and returns true when it has finished, or
	 * at once when effects are off or frameImages is null. With play set it runs frames 0 to 13,
	 * otherwise 13 down to 0. With 14 frames, the 14th call draws the last frame and returns true,
	 * and the next call starts again. frameTick is reset to 0 after each increment, so every call
	 * moves on by one frame.
	 */
	public static boolean fadeStep(boolean play, boolean loop) {
		boolean finished = true;
		if (GameState.effectsEnabled && frameImages != null) {
			activeFrames = frameImages;
			if (frameDirectionDone) {
				if (play) {
					frameIndex = 0;
				} else {
					frameIndex = activeFrames.length - 1;
				}
				frameDirectionDone = false;
			}
			drawFullImage(activeFrames[frameIndex]);
			if (play) {
				if (++frameTick > 0) {
					frameTick = 0;
					if (++frameIndex >= activeFrames.length) {
						frameDirectionDone = true;
					}
				}
			} else if (++frameTick > 0) {
				frameTick = 0;
				if (--frameIndex < 0) {
					frameDirectionDone = true;
				}
			}
			finished = frameDirectionDone;
		}
		return finished;
	}

	/**
	 * Lowest-level line helper; text pixels and single dots also pass through it, so the offset is
	 * applied exactly once here.
	 */
	public static void drawLineRaw(int x1, int y1, int x2, int y2) {
		int drawX1 = offsetX + x1;
		int drawY1 = offsetY + y1;
		int drawX2 = offsetX + x2;
		int drawY2 = offsetY + y2;
		graphics.drawLine(drawX1, drawY1, drawX2, drawY2);
	}

	public static void fillRectColored(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		fillRectRaw(x, y, width, height);
	}

	public static void drawBannerWithAnim(int x, int y, int width, int height, boolean isPortrait) {
		// Drawn 76 pixels high at row y, from column 0.
		drawPanelWithImage(0, y, width, 76, frameImages[(frameImages.length >> 2) + 1], true);
	}

	/** 在指定区域内平铺图像。 */
	public static void fillTiledImage(Image image, int startX, int startY, int width, int height) {
		// Tile counts round up: width 100 with 32-pixel tiles gives (99 / 32) + 1 = 4 columns. The
		// clip trims the last column and row, and resetClip then sets the full screen, discarding
		// any clip the caller had.
		int flags = getAlignFlags(false, false);
		// A null image falls back to UiPainter.panelImage.
		if (image == null) {
			image = UiPainter.panelImage;
		}
		/** 沿X轴方向的图像平铺数量 */
		int tileCols = (width - 1) / image.getWidth() + 1;
		/** 沿Y轴方向的图像平铺数量 */
		int tileRows = (height - 1) / image.getHeight() + 1;
		setClip(startX, startY, width, height);

		for (int drawX = 0; drawX < tileCols; drawX++) {
			for (int drawY = 0; drawY < tileRows; drawY++) {
				drawImageAligned(image, flags, image.getWidth() * drawX + startX, image.getHeight() * drawY + startY, 20);
			}
		}
		resetClip();
	}

	public static void drawCenteredTextWhite(String text, int y) {
		graphics.setColor(WHITE);
		drawTextAligned(text, (screenWidth >> 1) + ORIGIN_X, y, 3);
	}

	/**
	 * 按码表把字符串转换成字库编码的字节数组。
	 * <p>高位非零或非ASCII的字符转换为两个字节，ASCII字符保留一个字节，换行符写入两次。</p>
	 * @param strConverted 原字符串
	 * @return 转换后的字节数组，失败时返回null
	 */
	private static final byte[] decodeFontString(String strConverted) {
		// The first 512 bytes of codeTable are 256 big-endian offsets, one for each possible high
		// byte of a char. Each non-ASCII char uses the block at its high byte's offset: a count
		// byte followed by three-byte records of low byte and two output bytes. The matching
		// record's two bytes are written.
		byte[] result;
		try {
			/** 各高位字节对应的码表块起始偏移 */
			char[] table = new char[256];
			/** 读取码表文件的字节缓冲区 */
			byte[] buffer = new byte[768];
			MathUtil.copyArray(codeTable, 0, buffer, 0, 512);
			for (int i = 0, src = 0; i < 256; i++, src += 2) {
				table[i] = (char) (((buffer[src] & 0xFF) << 8) + (buffer[src + 1] & 0xFF));
			}
			/** 待解析字符串的长度 */
			int numBytes = strConverted.length();
			/** 转换为字节后的数据缓冲区 */
			byte[] bytes = new byte[numBytes * 2];
			/** 当前写入位置索引 */
			int nextRoundIndex = 0;
			// bytes holds two entries per char, the most any char writes.
			for (int numBytesIndex = 0; numBytesIndex < numBytes; numBytesIndex++) {
				/** 当前解析的字符 */
				char charOriginal = strConverted.charAt(numBytesIndex);
				/** 字符的高位字节 */
				char numBytesCode = (char) (charOriginal >> 8);
				/** 字符的低位字节 */
				byte byteOriginal = (byte) (charOriginal & 0xff);
				if (numBytesCode != '\0' || (byteOriginal & 0x80) != 0) {
					// A char whose low byte has no record in the block writes nothing and drops
					// out of the output.
					char blockCharStartIndex = table[numBytesCode];
					MathUtil.copyArray(codeTable, blockCharStartIndex, buffer, 0, buffer.length);
					// recordEnd is count × 3 + 1; a count of 255 ends at 766, inside the 768-byte
					// buffer.
					int recordEnd = (buffer[0] & 0xFF) * 3 + 1;
					for (int recordAddressSlot = 1; recordAddressSlot < recordEnd; recordAddressSlot += 3) {
						if (buffer[recordAddressSlot] == byteOriginal) {
							bytes[nextRoundIndex++] = buffer[recordAddressSlot + 1];
							bytes[nextRoundIndex++] = buffer[recordAddressSlot + 2];
							break;
						}
					}
				} else {
					bytes[nextRoundIndex++] = byteOriginal;
					// In drawTextLine, each copy advances 7 pixels and draws nothing.
					if (byteOriginal == 10) {
						bytes[nextRoundIndex++] = byteOriginal;
					}
				}
			}
			// The result is cut down to the bytes actually written.
			result = new byte[nextRoundIndex];
			for (int i = 0; i < nextRoundIndex; i++) {
				result[i] = bytes[i];
			}
		} catch (Exception e) {
			// Any exception makes the method return null, and drawTextLine then draws nothing.
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static void leaveSubmenu() {
		// translate saves the previous offset, so a later swapOffset can return to the submenu
		// offset.
		translate(0, 0);
	}

	public static void enterSubmenu() {
		// Centres the 176 × 208 layout: on a 240 × 320 screen the offset becomes (32, 56).
		translate((screenWidth - designWidth) >> 1, (screenHeight - designHeight) >> 1);
	}

	public static boolean hasOffset() {
		return offsetX != 0 || offsetY != 0;
	}

	/** 清除触屏坐标和顶部角落的按下状态。 */
	private static void clearPointer() {
		pointerX = -1;
		pointerY = -1;
		leftSoftHeld = false;
		rightSoftHeld = false;
	}

	public static int getPointerX() {
		return pointerX;
	}

	public static int getPointerY() {
		return pointerY;
	}

	/**
	 * A touch in a corner zone never sets the coordinates, so this stays false for soft-key taps.
	 */
	public static boolean isPointerValid() {
		return pointerX != -1 && pointerY != -1;
	}

	/**
	 * Clears held, pressed, last-frame and pending key state and the touch; keysRepeated and
	 * pressLatched keep their values.
	 */
	public static void resetKeys() {
		keysHeld = 0;
		keysPressed = 0;
		keysLastFrame = 0;
		keysPendingRelease = 0;
		clearPointer();
	}

	/** 每帧更新按键状态。 */
	public static void updateKeys() {
		// Releases parked in keysPendingRelease since the previous update are removed from
		// keysHeld before the pressed set is worked out.
		if (keysDirty) {
			applyPendingReleases();
		}
		// Pressed means held now but not at the previous update: held 256 | 4096 with 256 held
		// last time gives 4096.
		keysPressed = ~keysLastFrame & keysHeld;
		keysLastFrame = keysHeld;
		inputFrameCount++;
		keysDirty = true;
		if (pressLatched) {
			clearPointer();
			pressLatched = false;
		}
		pressLatched = true;
	}

	/**
	 * Applies parked releases at once and drops the latch, so the next updateKeys neither applies
	 * them again nor clears a touch made in between.
	 */
	public static void flushKeys() {
		applyPendingReleases();
		clearPointer();
		pressLatched = false;
	}

	private static void applyPendingReleases() {
		keysHeld &= ~keysPendingRelease;
		keysPendingRelease = 0;
		keysDirty = false;
	}

	/** A direction key (up, right, down or left: 1 | 4 | 16 | 64) pressed or held. */
	public static boolean isAnyNavKey() {
		return isKeyPressed(85) || isKeyHeld(85);
	}

	public static boolean isAnyKeyHeld() {
		return keysHeld != 0;
	}

	public static boolean isAnyKeyPressed() {
		// 16383 covers all 14 bits that keyCodeToMask can return.
		return isKeyPressed(16383);
	}

	public static boolean backPressed() {
		return isKeyPressed(8192);
	}

	public static boolean confirmPressed() {
		// 4352 is 4096 | 256, so either the 256 key or a bottom-left tap counts as confirm.
		return isKeyPressed(4352);
	}

	public static boolean isLeftSoftPressed() {
		return isKeyPressed(4096);
	}

	/**
	 * 获取游戏屏幕单例实例。
	 *
	 * @return GameScreen 单例
	 */
	public static GameScreen getInstance() {
		// The first call builds the canvas, which creates backBuffer and graphics; every static
		// drawing helper depends on that having happened.
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	/** 销毁游戏屏幕实例。 */
	public static void resetInstance() {
		// Only the reference is cleared; static images, buffers and key state stay as they are.
		instance = null;
	}

	/**
	 * 绘制当前动画帧到屏幕。
	 */
	public static void dimScreen() {
		// Tiles frameImages[7], the middle of the 14 fade frames, over the screen.
		if (GameState.effectsEnabled && frameImages != null) {
			drawFullImage(frameImages[frameImages.length / 2]);
		}
	}

	/** 在屏幕四角绘制系统提示图。 */
	public static void drawSysAtt() {
		// Each row of the sheet goes to one corner, 2 pixels in: row 0 bottom-left, row 1
		// bottom-right, row 2 top-left and row 3 top-right, the same corners as the touch zones in
		// pointerPressed.
		if (sysAttVisible) {
			if (sysAttImage == null) {
				sysAttImage = MathUtil.createImage(SYS_ATT_PATH);
			}

			drawImageRegion(sysAttImage, 0, 0, sysAttImage.getWidth(), SYS_ATT_ROW_HEIGHT, getAlignFlags(false, false), 2, screenHeight - 2, 36);

			drawImageRegion(sysAttImage, 0, SYS_ATT_ROW_HEIGHT, sysAttImage.getWidth(), SYS_ATT_ROW_HEIGHT, getAlignFlags(false, false), screenWidth - 2, screenHeight - 2, 40);

			drawImageRegion(sysAttImage, 0, SYS_ATT_ROW_HEIGHT * 2, sysAttImage.getWidth(), SYS_ATT_ROW_HEIGHT, getAlignFlags(false, false), 2, 2, 20);

			drawImageRegion(sysAttImage, 0, SYS_ATT_ROW_HEIGHT * 3, sysAttImage.getWidth(), SYS_ATT_ROW_HEIGHT, getAlignFlags(false, false), screenWidth - 2, 2, 24);
		}
	}

	public static void drawConfirmCancel() {

		if (confirmImage != null) {
			// 5 pixels in from the bottom corners, the same places drawSoftKeys uses for its
			// labels.
			drawImageAligned(confirmImage, 5, screenHeight - 5, 36);
		}
		if (cancelImage != null) {
			drawImageAligned(cancelImage, screenWidth - 5, screenHeight - 5, 40);
		}

	}

	/** 获取当前页索引。 */
	public static int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 获取屏幕物理高度（像素）。
	 *
	 * @return 屏幕高度
	 */
	public static int getPhysicalHeight() {
		return physicalHeight;
	}

	/** 获取屏幕宽度（像素）。 */
	public static int screenWidth() {
		return screenWidth;
	}

	/** 获取屏幕高度（像素）。 */
	public static int screenHeight() {
		return screenHeight;
	}

	/**
	 * 获取设计宽度（像素）。
	 *
	 * @return 设计宽度
	 */
	public static int panelWidth() {
		return designWidth;
	}

	/**
	 * 获取设计高度（像素）。
	 *
	 * @return 设计高度
	 */
	public static int panelHeight() {
		return designHeight;
	}

	/**
	 * 获取行高像素。
	 * <p>使用系统字体时为 23，否则为 12。</p>
	 *
	 * @return 行高
	 */
	public static int fontHeight() {
		// Writes the field as well as returning it, so calling this changes the vertical anchoring
		// of later drawTextAligned and drawTextColored calls.
		if (GameMenu.menuActive) {
			fontHeight = 23;
		} else {
			fontHeight = 12;
		}
		return fontHeight;
	}

	/**
	 * 获取样例宽度。
	 * <p>用于文本居中等计算的参考宽度值。</p>
	 *
	 * @return 样例宽度（像素）
	 */
	public static int charWidth() {
		// One CJK character: 13 with the bitmap font (12 plus the gap), or the system font's width
		// for it.
		return getStringWidth("我");
	}

	/** 保存当前剪裁区域。 */
	public static void saveClip() {
		// Paired with restoreClip. Only one clip is stored, so a second save overwrites the first.
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipW = graphics.getClipWidth();
		savedClipH = graphics.getClipHeight();
	}

	public static void restoreClip() {
		// The saved clip is already in screen coordinates, so no offset is added.
		graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/** 重置剪裁区域到全屏尺寸。 */
	public static void resetClip() {
		// Ignores the offset, so the clip covers the whole real screen.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/** 交换当前偏移和保存的偏移。 */
	public static void swapOffset() {
		// After translate(32, 56) from (0, 0), one swap returns to (0, 0) and a second swap goes
		// back to (32, 56).
		int swapX = offsetX;
		int swapY = offsetY;
		offsetX = savedOffsetX;
		offsetY = savedOffsetY;
		savedOffsetX = swapX;
		savedOffsetY = swapY;
	}

	public static void setColorRgb(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}

	/** 绘制矩形边框（考虑偏移）。 */
	private static void drawRectRaw(int x, int y, int w, int h) {
		int fx = offsetX + x;
		int fy = offsetY + y;
		// drawRect covers width + 1 by height + 1 pixels, so one is taken off to cover exactly w ×
		// h.
		graphics.drawRect(fx, fy, w - 1, h - 1);
	}

	/** 绘制备用弹窗外框（调用主弹窗样式）。 */
	public static void drawPopupFrameAlt(int x, int y, int w, int h, boolean tiled) {
		drawFrame(x, y, w, h, tiled);
	}

	/**
	 * Like drawFrame, but a given image is tiled over the whole area, and the dark lines end one
	 * pixel earlier at the right and bottom.
	 */
	public static void drawCardFrame(Image image, int x, int y, int width, int height) {
		if (image != null) {
			fillTiledImage(image, x, y, width, height);
		} else {
			fillRectColored(x + 1, y + 1, width - 2, height - 2, 10851211);
		}

		drawRectColored(x, y, width, height, FRAME_OUTER_COLOR);

		drawRectColored(x + 1, y + 2, width - 2, height - 4, borderLightColor);

		drawRectColored(x + 2, y + 1, width - 4, height - 2, borderLightColor);

		drawLineColored((x + 3), (y + 2), ((x + width) - 5), (y + 2), borderDarkColor);
		drawLineColored((x + 3), ((y + height) - 3), ((x + width) - 5), ((y + height) - 3), borderDarkColor);
		drawLineColored((x + 2), (y + 3), (x + 2), ((y + height) - 5), borderDarkColor);
		drawLineColored(((x + width) - 3), (y + 3), ((x + width) - 3), ((y + height) - 5), borderDarkColor);

		if (UiPainter.smallCornerA != null) {
			drawImageAligned(UiPainter.smallCornerA, x, y, 0);
			drawImageAligned(UiPainter.smallCornerA, getAlignFlags(true, false), x + width, y, 24);
			drawImageAligned(UiPainter.smallCornerB, x, y + height, 36);
			drawImageAligned(UiPainter.smallCornerB, getAlignFlags(true, false), x + width, y + height, 40);
		}
	}

	public static void fillRectRaw(int rawX, int rawY, int width, int height) {
		int drawX = offsetX + rawX;
		int drawY = offsetY + rawY;
		graphics.fillRect(drawX, drawY, width, height);
	}

	/** 绘制背板。 */
	public static void drawPanelBackground(int x, int y, int width, int height, boolean tiled) {
		// Delegates to drawFrame with the background fill turned on.
		drawFrame(x, y, width, height, true);
	}

	/** 绘制高度为 66 的对话框背板及四角。 */
	public static void drawDialogFrame(Image optionTile, int x, int y, int dialogWidth, int dialogHeight) {
		// Builds a 66-pixel-high dialog from column 0: a tiled or filled background, corner images
		// loaded on first use and mirrored on the right, then three nested outlines from the
		// outside in.
		if (optionTile != null) {
			fillTiledImage(optionTile, 0, y, dialogWidth, 66);
		} else {
			fillRectColored(1, y + 1, dialogWidth - 2, 64, 10851211);
		}

		if (UiPainter.cornerTopLeft == null) {
			UiPainter.cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
		}
		drawImageAligned(UiPainter.cornerTopLeft, 0, y, 0);
		drawImageAligned(UiPainter.cornerTopLeft, getAlignFlags(true, false), dialogWidth + 0, y, 24);

		if (UiPainter.spareIcon == null) {
			UiPainter.spareIcon = MathUtil.createImage("/ui_jiao11.png");
		}
		drawImageAligned(UiPainter.spareIcon, 0, y + 66, 36);
		drawImageAligned(UiPainter.spareIcon, getAlignFlags(true, false), dialogWidth + 0, y + 66, 40);

		setColorRgb(96, 21, 0);
		drawRectRaw(0, y, dialogWidth, 66);
		setColorRgb(250, 179, 0);
		drawRectRaw(1, y + 1, dialogWidth - 2, 64);
		setColorRgb(102, 70, 24);
		drawRectRaw(2, y + 2, dialogWidth - 4, 62);
	}

	public static boolean isPointerInArea(int rectX, int rectY, int rectWidth, int rectHeight) {

		// The hit box is x from rectX to rectX + rectWidth and y from rectY to rectY + rectHeight, both inclusive.
		return isPointerValid() && pointerX >= rectX && pointerX <= rectX + rectWidth && pointerY >= rectY && pointerY <= rectY + rectHeight;
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the back buffer is on screen when
	 * this returns.
	 */
	public static void flush() {
		if (instance != null) {
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	private static void setLights(int light, int level) {
		try {
			DeviceControl.setLights(light, level);
		} catch (Throwable e) {

			// On any failure the thread is marked stopped and the call is retried once. The retry
			// cannot recurse again because threadStopped is now true, and re-entering threadLock
			// from the same thread is allowed.
			synchronized (threadLock) {
				if (!threadStopped) {
					threadStopped = true;
					setLights(0, 0);
				}
			}
		}
	}

	public static void drawDot(int x, int y) {
		// A line from a point to itself marks one pixel in the current colour, with the offset
		// applied.
		drawLineRaw(x, y, x, y);
	}

	public static void setColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * Sets an absolute offset, not a relative one, and saves the previous offset for swapOffset.
	 */
	public static void translate(int x, int y) {
		savedOffsetX = offsetX;
		savedOffsetY = offsetY;
		offsetX = x;
		offsetY = y;
	}

	/* -------------------- 画布回调 -------------------- */

	@Override
	protected final void hideNotify() {
		MathUtil.onHide();
	}

	@Override
	protected final void keyPressed(int keyCode) {
		// Ignored while the rotation prompt is up; the bit stays in keysHeld until a release
		// clears it.
		if (!rotationPending) {
			keysHeld |= keyCodeToMask(keyCode);
		}
	}

	@Override
	protected final void keyReleased(int keyCode) {
		if (!rotationPending) {
			int mask = keyCodeToMask(keyCode);
			// A key already seen by the last updateKeys is cleared now; one pressed since then is
			// parked in keysPendingRelease and cleared at the next update.
			if ((keysLastFrame & mask) != 0) {
				keysHeld &= ~mask;
			} else {
				keysPendingRelease |= mask;
			}
			// Releasing a key also ends repeating for it.
			keysRepeated &= ~mask;
		}
	}

	@Override
	protected final void keyRepeated(int keyCode) {
		// Not blocked by rotationPending, unlike press and release.
		keysRepeated |= keyCodeToMask(keyCode);
	}

	@Override
	protected final void paint(Graphics g) {
		/** 绘制起始X坐标 */
		int drawX = 0;
		// The prompt fills a fixed 580 × 360 area, and its text is drawn with anchor 33 at row
		// 180.
		if (rotationPending) {
			g.setColor(0);
			g.fillRect(0, 0, 580, 360);
			g.setColor(WHITE);
			g.drawString("请将屏幕竖置", viewWidth / 2, 180, 33);
		} else {
			// The shake alternates by the parity of the remaining count: setShakeFrames(4) gives
			// −3, +3, −3, +3 on the next four paints, then 0.
			if (shakeFrames > 0) {
				--shakeFrames;
				if ((shakeFrames & 1) == 0) {
					shakeOffset = 3;
				} else {
					shakeOffset = -3;
				}
			} else {
				shakeOffset = 0;
			}
			/** 绘制起始Y坐标 */
			int drawY;
			if (outerImage != null && (outerImage.getWidth() > backBuffer.getWidth() || outerImage.getWidth() > backBuffer.getWidth())) {
				g.drawImage(outerImage, shakeOffset + 0, 0, 20);
				drawX = (screenWidth - backBuffer.getWidth()) >> 1;
				drawY = (screenHeight - backBuffer.getHeight()) >> 1;
			} else {
				drawY = 0;
			}
			// Both images move horizontally by shakeOffset; the vertical position is not shaken.
			g.drawImage(backBuffer, drawX + shakeOffset, drawY, 20);
		}
	}

	@Override
	protected final void pointerPressed(int rawX, int rawY) {
		/** 触点X坐标 */
		int x = rawX;
		/** 触点Y坐标 */
		int y = rawY;
		// Touches off the screen are ignored. On a 240 × 320 screen, a press at (20, 310) falls in
		// the bottom-left zone and acts as key 6 (mask 4096); one at (230, 310) acts as key 7
		// (mask 8192); the top 40 × 25 corners set only the held flags.
		if (x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight) {
			/* 底部两角对应左右软键，顶部两角单独记录 */
			if (x < LEFT_RIGHT_EDGE_WIDTH && y > screenHeight - TOP_BOTTOM_EDGE_HEIGHT) {
				keyPressed(KEY_FLAG_LEFT_SOFT);
			} else if (x > screenWidth - LEFT_RIGHT_EDGE_WIDTH && y > screenHeight - TOP_BOTTOM_EDGE_HEIGHT) {
				keyPressed(KEY_FLAG_RIGHT_SOFT);
			} else if (x <= LEFT_RIGHT_EDGE_WIDTH && y <= TOP_BOTTOM_EDGE_HEIGHT) {
				leftSoftHeld = true;
			} else if (x >= screenWidth - LEFT_RIGHT_EDGE_WIDTH && y <= TOP_BOTTOM_EDGE_HEIGHT) {
				rightSoftHeld = true;
			} else {
				pointerX = x;
				pointerY = y;
			}
		}
	}

	@Override
	protected final void pointerReleased(int rawX, int rawY) {
		/** 触点X坐标 */
		int x = rawX;
		/** 触点Y坐标 */
		int y = rawY;
		// Releases are matched by where the finger lifts, not where it went down.
		if (x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight) {
			/* 底部两角对应左右软键，顶部两角单独记录 */
			if (x < LEFT_RIGHT_EDGE_WIDTH && y > screenHeight - TOP_BOTTOM_EDGE_HEIGHT) {
				keyReleased(KEY_FLAG_LEFT_SOFT);
			} else if (x > screenWidth - LEFT_RIGHT_EDGE_WIDTH && y > screenHeight - TOP_BOTTOM_EDGE_HEIGHT) {
				keyReleased(KEY_FLAG_RIGHT_SOFT);
			} else if (x <= LEFT_RIGHT_EDGE_WIDTH && y <= TOP_BOTTOM_EDGE_HEIGHT) {
				leftSoftHeld = false;
			} else if (x >= screenWidth - LEFT_RIGHT_EDGE_WIDTH && y <= TOP_BOTTOM_EDGE_HEIGHT) {
				rightSoftHeld = false;
			} else {
				// Lifting in the middle clears the touch point at once.
				pointerX = -1;
				pointerY = -1;
			}
		}
	}

	@Override
	public final void run() {
		// Until threadStopped is set, sets the lights to level 100 every 9 seconds. The flag is
		// checked again under threadLock, so this call and the failure handling in setLights do
		// not run at the same time.
		while (!threadStopped) {
			synchronized (threadLock) {
				if (!threadStopped) {
					setLights(0, 100);
				}
			}
			try {
				Thread.sleep(9000L);
			} catch (InterruptedException e) {
				// 忽略中断异常，继续运行
			}
		}
	}

	@Override
	protected final void showNotify() {
		// The first time the canvas is shown, the backlight thread starts polling.
		if (backlightThread == null) {
			// threadStopped starts out true, so run would return at once if it were not cleared
			// before start.
			threadStopped = false;
			backlightThread = new Thread(this);
			backlightThread.start();
		}
		repaint();
	}

	@Override
	protected final void sizeChanged(int width, int height) {
		// Only a 360 × 360 size clears the prompt; any other size stores its width and requests a
		// repaint that shows the rotation message.
		rotationPending = false;
		vaild = !vaild;
		if (width != 360 || height != 360) {
			viewWidth = width;
			rotationPending = true;
			repaint();
		}
	}

}
