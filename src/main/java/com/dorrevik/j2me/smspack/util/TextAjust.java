package com.dorrevik.j2me.smspack.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextAjust {

    /**
     * Sum of the per-char widths. s must not be null, and an empty string gives 0.
     */
    public static int measureWidth(final String s, final Font font) {
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            i += font.charWidth(s.charAt(j));
        }
        return i;
    }

    /**
     * Draws the text line by line from startLine on; returns the next y and the
     * count of lines that did not fit above maxHeight.
     */
    public static int[] drawWrappedText(final Graphics g,
            String text, final Font font,
            final int maxWidth, final int maxHeight, final int startLine,
            final int pading, int startY, final int linePading) {
        int totalLineCount = 0;
        int lineIndex = 0;
        while (true) {
            // find where the current line ends.
            int lineWidth = 0;
            int lineCapacity = 0;
            // Scans until a newline (counted in lineCapacity), until the width would pass
            // maxWidth, or until the text ends.
            while (true) {
                if (lineCapacity >= text.length()) {
                    // the rest of the text is the last line.
                    lineCapacity = 0;
                    break;
                }
                final char c = text.charAt(lineCapacity);
                if (c == '\n') {
                    lineCapacity++;
                    break;
                }
                lineWidth += font.charWidth(c);
                if (lineWidth > maxWidth) {
                    break;
                }
                lineCapacity++;
            }
            // Zero means the rest fits on one line, or its first char alone is wider than
            // maxWidth. Either way the whole rest is the last line: drawn and counted as the
            // others are, and the loop ends.
            if (lineCapacity == 0) {
                if (lineIndex >= startLine && startY < maxHeight) {
                    g.drawString(text, 5, startY, 0);
                }
                return new int[] {startY, startY >= maxHeight ? totalLineCount + 1 : totalLineCount };
            }
            // A trailing newline is dropped before drawing.
            final String temp = text.charAt(lineCapacity - 1) == '\n'
                    ? text.substring(0, lineCapacity - 1) : text.substring(0, lineCapacity);
            // Draw a line.
            if (lineIndex >= startLine && startY < maxHeight) {
                g.drawString(temp, 5, startY, 0);
                startY = font.getHeight() + startY + 5;
            }
            // Every line reached once y is at or past maxHeight counts as overflow, which the
            // caller uses as scroll room.
            totalLineCount = startY >= maxHeight ? totalLineCount + 1 : totalLineCount;
            lineIndex++;
            text = text.substring(lineCapacity, text.length());
        }
    }

}
