/*
 * Draws the game's menu panels, battle overlays, dialogs and confirmation boxes onto a shared
 * canvas reached through GameScreen's static drawing calls, reading live data from GameMenu,
 * GameState and the character objects it is handed. Every image is a static field that stays null
 * until one of the loadResources overloads fills it, and releaseResources or unloadResources sets
 * groups of them back to null, so a screen must load its group before it is drawn. Most full-panel
 * screens first call drawFrame for the dimmed scene, tiled background, borders and title, then
 * stack card frames and text on top. The small bar, number and scroll-bar helpers are shared by
 * several screens, and blinkFrame and blinkTick carry the description scroll state from one frame
 * to the next.
 */
import javax.microedition.lcdui.Image;

public final class UiPainter {

    /**
     * Tab indices for the menu sections, numbered 0 to 3 in the order items, tasks, skills, shop.
     */
    public static final int TAB_ITEMS  = 0;
    public static final int TAB_TASKS  = 1;
    public static final int TAB_SKILLS = 2;
    public static final int TAB_SHOP   = 3;

    private static final int MARGIN = 1; 
    private static final int PANEL_HEIGHT = 164; 
    private static final int LINE_HEIGHT  = 12; 
    private static final int BORDER_WIDTH = 1; 

    /**
     * Shared images, each null until a loadResources call sets it. Sheet images such as itemIcons,
     * bigHead, suitIcon and attIcon are cut into equal cells by the draw methods, so their pixel
     * layout must keep matching the cell sizes used below.
     */
    private static Image itemIcons;
    private static Image bigNumberFont;   
    private static Image smallNumberFont; 
    public  static Image horMoveSign;
    private static Image verMoveSign;
    private static Image moneySign;
    public  static Image cornerTopLeft;
    public  static Image spareIcon; 
    private static Image[] levelBadges;
    private static Image barFill;
    private static Image barNumberFont; 
    private static Image batBigNumber; 
    private static Image batSmallNumber; 
    private static Image attDefBuffIcon;
    private static Image[] roleHeads;
    private static Image cornerTopRight;
    public  static Image background;
    private static Image attrNameStr;
    private static Image attrNameStr2;
    private static Image bigHead;
    private static Image scrollBar;
    public  static Image progressBar;
    public  static Image confirmButton;
    public  static Image tabImage;
    public  static Image tabShadow;
    public  static Image tabIcon;
    private static Image suitBack;
    private static Image suitIcon;
    private static Image plusIcon;
    private static Image attIcon;
    private static Image attIconSelected;
    public  static Image smallCornerA; 
    public  static Image smallCornerB; 
    public  static Image panelImage;
    /**
     * Per-glyph width tables handed to GameScreen's image-font text routines together with
     * smallNumberFont or bigNumberFont. Each table has three entries, read by those routines.
     */
    public static final int[] smallNumberWidths = { 4, 5, 4 };
    public static final int[] bigNumberWidths   = { 6, 7, 5 };

    /**
     * Three-color gradients for the ratio bars, passed whole to drawColorBars. Entry 0 also colors
     * the line at the fill's right end and entry 2 the line at its left end.
     */
    public static final int[] barColorsA = { 0xFFC23E, 0xF16600, 0xAC510A };
    public static final int[] barColorsB = { 0xA0E0FA, 0xC4FA, 0x87BC };
    public static final int[] barColorsC = { 0xCFA8ED, 0x9755ED, 0x6B3E9C };
    public static final int[] barColorsD = { 0xFFFFFF, 0x9E9E9E, 0x636363 };

    /**
     * Scroll offset (blinkFrame, in pixels, zero or negative) and the threshold counter
     * (blinkTick) for the item description in drawEquipSlots. This class only decrements and
     * resets blinkFrame and only reads blinkTick.
     */
    public static int   blinkFrame = 0;
    public static int   blinkTick  = 0;

    private static int     selectedIndex = -1;
    private static int     fontSize     = 12;
    private static String  pendingText  = null;
    private static int     pendingCount = 0;

    /**
     * Draws a horizontal fill of up to barW pixels for cur out of max, with the "cur/max" text
     * centered above it. A pair of -1 values stands for "no data" and prints "-/-". Only cur > 0
     * draws any fill, so a zero or negative value shows the text alone. withBorder and withEnds
     * are not read.
     */
    private static void drawRatioBar(int barX, int barY, int barW,
            int cur, int max, int[] colors, boolean withBorder, boolean withEnds) {
        StringBuffer buffer = new StringBuffer();
        // Index of the last character of the cur part, i.e. the character just before the slash.
        // drawTextCentered receives it, so the text can be lined up on the slash. For "30/120" it
        // is 1.
        int slashPos;
        if (cur == -1 && max == -1) {
            buffer.append("-");
            slashPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append("-");
        } else {
            buffer.append(cur);
            slashPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append(max);
        }
        // Integer scaling followed by a clamp to [1, barW]. With cur 30, max 120 and barW 72 the
        // fill is 30*72/120 = 18 px. With cur above max the result is capped at barW. The "-/-"
        // case gives -1*72/-1 = 72. The lower clamp keeps at least a 1-px stub for very small
        // ratios.
        int fillW = cur * barW / max;
        if (fillW >= barW) {
            fillW = barW;
        }
        if (fillW <= 0) {
            fillW = 1;
        }
        if (cur > 0) {
            GameScreen.drawColorBars(barX, barY, colors, fillW, false);
            // The two 3-px vertical lines cap the fill's left and right edges. The right line sits
            // at barX + fillW - 1, the fill's last column.
            GameScreen.drawLineColored(barX, barY, barX, barY + 2, colors[2]);
            GameScreen.drawLineColored(barX + fillW - 1, barY, fillW + barX - 1, barY + 2, colors[0]);
        }
        GameScreen.drawTextCentered(smallNumberFont, buffer.toString(),
                smallNumberWidths, (barW >> 1) + barX, barY - 2, 33, slashPos);
    }

    /**
     * Draws the item menu: a row of category tabs, one page of items with icon, name and count, a
     * scroll bar over the whole item list, and a hint box at the bottom. The item rows come from
     * GameMenu.pageItems and GameMenu.itemCountTexts, which must already hold the current page.
     */
    public static void drawInventory(int tabIndex, int selectedItem, int page, String[] hints) {
        drawFrame("物品", true);
        // All card frames in this class use the same entry of GameScreen.frameImages, found as a
        // quarter of the array length plus one. frameImages must therefore hold at least that many
        // entries.
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 25, 166,   20);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 47, 166,   96);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 145, 166,   46);

        // Each category tab is 42 px wide, starting at x = 4. Tab 2, for example, covers x 88 to
        // 129. The active tab uses highlightColors.
        for (int tab = 0; tab < GameMenu.ITEM_TYPE_NAMES.length; tab++) {
            if (tab == tabIndex) {
                GameScreen.drawLabelBox(GameMenu.ITEM_TYPE_NAMES[tab], tab * 42 + 4, 25, 42, 20, GameScreen.highlightColors);
            } else {
                GameScreen.drawLabelBox(GameMenu.ITEM_TYPE_NAMES[tab], tab * 42 + 4, 25, 42, 20, GameScreen.textColors);
            }
        }
        GameScreen.drawImageAligned(horMoveSign, 5, 30, 0);
        GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 171, 30, 24);
        // Row height comes from splitting the 96-px list frame evenly across ITEMS_PER_PAGE rows.
        // With 8 rows per page each row would be 12 px.
        int slotH = 96 / GameMenu.ITEMS_PER_PAGE;

        for (int i = 0; i < GameMenu.pageItems.length; i++) {
            if (GameMenu.pageItems[i] != null) {
                GameScreen.drawImageRegion(itemIcons, GameMenu.pageItems[i].iconIndex * 11, 0, 11, 11,
                        GameScreen.getAlignFlags(false, false), 15, i * slotH + 54, 0);
            }
            // selectedItem is an index into the whole list, so subtracting the first index of the
            // page gives the on-screen row. With 8 per page, item 10 on page 1 lands on row 2. A
            // selection that falls on an empty slot draws no cursor.
            if (selectedItem - GameMenu.ITEMS_PER_PAGE * page == i && GameMenu.pageItems[i] != null) {
                GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 7, i * slotH + 54 + 1, 0);
                GameScreen.drawStringColored(GameMenu.pageItems[i].name, 30, i * slotH + 52, 0, GameScreen.highlightColors);
                GameScreen.drawStringColored(GameMenu.itemCountTexts[i], 123, i * slotH + 52, 0, GameScreen.highlightColors);
            } else {
                if (GameMenu.pageItems[i] != null) {
                    GameScreen.drawStringColored(GameMenu.pageItems[i].name, 30, i * slotH + 52, 0, GameScreen.textColors);
                    GameScreen.drawStringColored(GameMenu.itemCountTexts[i], 123, i * slotH + 52, 0, GameScreen.textColors);
                }
            }
        }

        // The scroll bar is sized by the full item list but positioned by selectedItem, so the
        // thumb tracks the selection rather than the page.
        drawScrollBar(GameMenu.itemList.length, selectedItem, 162, 55, 80);
        // A single hint gets the full 46-px box. Several hints are stacked in 23-px strips, which
        // leaves room for two inside the frame.
        if (hints != null) {
            if (hints.length == 1) {
                GameScreen.drawLabelBox(hints[0], 3, 145, 170, 46, GameScreen.plainColors);
            } else {
                for (int i = 0; i < hints.length; i++) {
                    GameScreen.drawLabelBox(hints[i], 3, i * 23 + 145, 170, 23, GameScreen.plainColors);
                }
            }
        }
    }
    /**
     * Draws the task log. Tab 0 shows the description text on a scroll panel. Tab 1 shows a
     * three-row window of task names with a completion mark, a scroll bar and hint text below it.
     * Any other tabIndex draws only the frame, tabs, title and arrows.
     */
    public static void drawQuestLog(int tabIndex, int selectedTask,
            String[] descLines, String[] taskNames, String[] hintLines, String title) {
        //Init
        drawFrame("任务", false);
        int halfW = GameScreen.panelWidth() >> 1; 

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 25, 166,   25
        );

        // Tabs are 52 px wide with equal gaps tabW between them. On a 176-px panel tabW is (176 -
        // 104) / 3 = 24, so tab 0 starts at x 24 and tab 1 at x 100.
        int tabW = (GameScreen.panelWidth() - 104) / 3; 

        for (int tab = 0; tab < GameMenu.STORY_BRANCH_NAMES.length; tab++) {
            if (tab == tabIndex) {
                GameScreen.drawLabelBox(GameMenu.STORY_BRANCH_NAMES[tab], (tabW + 52) * tab + tabW, 25, 52, 25, GameScreen.highlightColors);
            } else {
                GameScreen.drawLabelBox(GameMenu.STORY_BRANCH_NAMES[tab], (tabW + 52) * tab + tabW, 25, 52, 25, GameScreen.textColors);
            }
            GameScreen.drawStringColored(title, tabW + 52 + tabW + 26 + GameScreen.charWidth() + 2, 49, 36, (tab == tabIndex) ? GameScreen.highlightColors : GameScreen.textColors);
        }
        // progressBar is a vertical strip of three equal tiles (top, middle, bottom), so one tile
        // is a third of its height. drawBackPanel takes these sizes to build a panel of any
        // height.
        int progressH = progressBar.getHeight() / 3;
        int progressW = progressBar.getWidth(); 

        GameScreen.drawImageAligned(horMoveSign, halfW - 70, 32, 24);
        GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), halfW + 70, 32, 0);
        if (tabIndex == 0) {
            GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 52, 166,   142 );
            drawBackPanel(halfW, 55, 125, progressW, progressH);
            GameScreen.drawMessageLines(descLines, 10, 47, 156, 140, 0x401C0D, true);
        } else if (tabIndex == 1) {
            GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 52, 166,    90  );
            GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 144, 166,   50 );
            
            drawBackPanel(halfW, 55, 75, progressW, progressH);
            int lineH = GameScreen.fontHeight() + 2;
            // Tasks are shown three at a time, and the window is chosen from the selection.
            // selectedTask 7 gives group 2, so rows 0 to 2 show tasks 6, 7 and 8 with task 7
            // highlighted on row 1.
            int group = selectedTask / 3;
            for (int i = 0; i < 3; i++) {
                if (selectedTask == (group*3 + i)) {
                    GameScreen.drawTextColored(taskNames[(group*3 + i)], 23, i * 23 + 63, 0, 0);
                    GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 8,
                            (lineH + 2) * i + 63 + 3, 0);
                } else {
                    // Unselected rows and the completion mark are only drawn for task indices
                    // below 13, so rows past the last task in the final group stay blank.
                    if ((group*3 + i) < 13) {
                        GameScreen.drawTextColored(taskNames[(group*3 + i)], 23, i * 23 + 63, 0, 0x616161);
                    }
                }
                // A task counts as done when its story flag, found through questFlagIds, equals 2.
                // The confirm image then marks the row.
                if (((group*3 + i) < 13) && (GameState.storyFlags[GameState.questFlagIds[(group*3 + i)]] == 2)) {
                    GameScreen.drawImageAligned(confirmButton, 138, i * 23 + 63, 0);
                }
            }
            
            drawScrollBar(taskNames.length, selectedTask, 153, 68, 60);
            GameScreen.drawTextBlock(hintLines, 6, 144, 161, 50, true);
        }
    }
    /**
     * Draws the skill upgrade screen: the hero's name and level at the top, a list of skills with
     * icons and a plus mark where an upgrade is flagged, an info box, a scroll bar and the current
     * money. The list stops at the first empty name, so skillNames may be padded with empty
     * entries. items must hold an entry for every name drawn.
     */
    public static void drawSkillUpgrade(int selected, String[] skillNames, String[] infoLines,
            boolean[] flags, int count, int scrollPos, Item[] items) {
        //Init
        drawFrame("技能", false);
        int w = GameScreen.panelWidth() - 6; 

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 25, w,   22);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 49, w,   100);

        // The info frame takes whatever height is left below the two upper frames and the bottom
        // margin, which is panelHeight minus 168.
        int infoH = GameScreen.panelHeight() - 25 - 17 - 4 - 100 - 22;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 151, w,   infoH + 5);
        drawRoleTitle(true);
        if (infoLines.length == 1) {
            GameScreen.drawLabelBox(infoLines[0], 3, 151, w, infoH, GameScreen.plainColors);
        } else {
            for (int i = 0; i < infoLines.length; i++) {
                GameScreen.drawLabelBox(infoLines[i], 3, i * 22 + 151, w, 22, GameScreen.plainColors);
            }
        }
        if (count > 0) {
            drawScrollBar(count, scrollPos, GameScreen.panelWidth() - 20, 55, 85);
        }
        for (int i = 0; i < skillNames.length && !MathUtil.isEmpty(skillNames[ i]); i++) {
            if (i == selected) {
                GameScreen.drawStringColored(skillNames[i], 34, i * 22 + 55, 0, GameScreen.highlightColors);
                GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 7, i * 22 + 55 + 2, 0);
            } else {
                GameScreen.drawStringColored(skillNames[i], 34, i * 22 + 55, 0, GameScreen.textColors);
            }
            GameScreen.drawImageRegion(itemIcons, items[i].iconIndex * 11, 0, 11, 11, GameScreen.getAlignFlags(false, false), 17, i * 22 + 55 + 2, 0);
            // flags is indexed by the absolute position GameMenu.pageStart + i, while skillNames
            // and items are indexed by the row. The plus icon is only checked for positions below
            // count.
            if ((GameMenu.pageStart + i) < count && flags[(GameMenu.pageStart + i)]) {
                GameScreen.drawImageAligned(plusIcon, 132, i * 22 + 55 + 2, 0);
            }
        }
        // The money figure is drawn right-aligned against the coin sign near the top right, in the
        // big number font.
        String moneyText = Integer.toString(GameState.party.money);
        int moneyX = GameScreen.panelWidth() - 45;
        GameScreen.drawImageAligned(moneySign, moneyX, 23, 40);
        GameScreen.drawTextWithImageFont(bigNumberFont, moneyText, bigNumberWidths, moneyX + 2, 23, 36);
    }

    /**
     * Draws digit glyphs from a 6x7-px cell sheet at a 5-px step. The start is shifted left by
     * (pos + 1) * 5 + 2, so the character after index pos lands just left of x. For "120/300" with
     * pos 2 the string starts at x - 17 and the slash falls at x - 2. Each value from
     * MathUtil.toDigits selects the sheet cell at value * 6.
     */
    private static void drawNumberText(Image image, String text, int x, int y, int pos) {
        int[] digits = MathUtil.toDigits(text);
        int startX = x - 2 - (pos + 1) * 5;
        for (int i = 0; i < digits.length; i++) {
            GameScreen.drawImageRegion(image, digits[i] * 6, 0, 6, 7, GameScreen.getAlignFlags(false, false), startX + i * 5, y, 20);
        }
    }

    /**
     * Draws the bottom dialog: a 66-px text area across the whole screen, an optional portrait
     * anchored on one side, and an optional name box just above the text area. alignRight puts the
     * portrait on the right edge and the name box at x 0. Otherwise the portrait is at x 0 and the
     * name box ends at the right edge.
     */
    public static void drawDialog(Image icon, String text, int boxW, String[] lines, boolean alignRight) {
        int screenW = GameScreen.screenWidth(); 
        int footerY = GameScreen.screenHeight() - 66; 
        int lineH = GameScreen.fontHeight() + 6;  
        int textY = GameScreen.screenHeight() - 66 - lineH; 

        int iconX = alignRight ? GameScreen.screenWidth() : 0;
        if (icon != null) {
            GameScreen.drawImageAligned(icon, iconX, footerY, 40);
        }

        int textX;
        if (!alignRight) {
            textX = GameScreen.screenWidth() - boxW;
        } else {
            textX = 0;
        }
        if (MathUtil.isNotEmpty(text)) {
            GameScreen.drawCardFrame(panelImage, textX, textY, boxW, lineH); 
            GameScreen.drawLabelBox(text, textX, textY, boxW, lineH, GameScreen.textColors);
        }

        GameScreen.drawDialogFrame(panelImage, 0, footerY, screenW, 66); 
        GameScreen.drawTextBlock(lines, 0, footerY, screenW, 66, false); 
    }

    /**
     * Draws a framed message box. When renderBattle is set it first redraws the battle, or failing
     * that updates and redraws the scene, so the box sits on a fresh frame.
     */
    public static void drawMessage(String text, int x, int y, int w, int h, boolean showBack, boolean renderBattle) {
        // Shift binds looser than subtraction, so this is (x - w) >> 1, which centers a box of
        // width w inside a span of width x. With x 176 and w 150 the box starts at 13. The y value
        // centers the same way and is then lifted by 11 px.
        int bx = x - w >> 1;
        int by = (y - h >> 1) - 11;

        if (renderBattle) {
            if (BattleController.instance != null) {
                BattleController.instance.renderFrame();
            } else if (GameState.scene != null) {
                GameState.scene.updateActors();
                GameState.scene.renderFrame();
            }
        }
        GameScreen.drawFrame(bx, by, w, h, true);
        if (MathUtil.isNotEmpty(text)) {
            GameScreen.drawDialogText(text, bx, by, w, h, GameScreen.textColors, true, 4);
        }
    }
    /**
     * Draws the 150x130 quantity picker: title, "count/total" with up and down arrows, the total
     * price and the party's money, then the confirm and cancel soft-key labels. large centers it
     * on the full screen instead of the menu panel.
     */
    public static void drawQuantity(String title, int price, int count, int total, boolean large) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(count);
        buffer.append("/");
        buffer.append(total);
        buffer.append(" ");
        buffer.append("个");
        String s2 = buffer.toString();

        // The same StringBuffer is cleared and reused for each of the three lines.
        buffer.delete(0, buffer.length());
        buffer.append("总价： ");
        // The total is count * price in int arithmetic, recomputed on each draw from the current
        // count.
        buffer.append(count * price);
        String s3 = buffer.toString();

        buffer.delete(0, buffer.length());
        String s4 = buffer.append("金钱： ").append(GameState.party.money).toString();

        int dx = GameScreen.panelWidth() - 150; 
        int dy = GameScreen.panelHeight() - 130; 
        if (large) {
            dx = GameScreen.screenWidth() - 150; 
            dy = GameScreen.screenHeight() - 130; 
        }
        // Centers the 150x130 box: on a 176-px-wide panel px = (176 - 150) >> 1 = 13.
        int px = dx >> 1;
        int py = dy >> 1;
        int textY = py + 4; 

        GameScreen.drawFrame(px, py, 150, 130, true);
        GameScreen.drawLabelBox(title, px, textY + 0, 150, 23, GameScreen.textColors); 
        GameScreen.drawTextColoredCentered(s2, px, textY + 25, 150, 23, 0xFFFFFF); 
        GameScreen.drawImageAligned(verMoveSign, GameScreen.getAlignFlags(false, true), px + 18, textY + 25 + 11, 3);
        GameScreen.drawImageAligned(verMoveSign, GameScreen.getAlignFlags(false, false), px + 150 - 18, textY + 25 + 11, 3);
        GameScreen.drawTextColored(s3, px + 15, textY + 50 + 11, 6, 0xFFFFFF); 
        GameScreen.drawTextColored(s4, px + 15, textY + 75 + 11, 6, 0xFFFFFF); 

        GameScreen.setColor(0xFFFFFF);
        GameScreen.drawSoftKeyLabelsAt("确定", "取消", px, py, 150, 130, 4);
    }

    /**
     * Draws a stats block under the hero panel, with stat labels in two columns. Left values are
     * hp, the min and max base attack on two 9-px rows, and crit. Right values are current hp,
     * base attack and dodge. The z parameter is not read.
     */
    public static void drawHeroSummary(PlayerCharacter role, boolean z) {
        int w = GameScreen.panelWidth() - 10;
        int h = GameScreen.panelHeight() - 25 - 17 - 2 - 110;
        int statX = (GameScreen.panelWidth() >> 1) + 4;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 137, w,   h);

        for (int i = 0; i < GameMenu.FIGHT_STAT_NAMES.length; i++) {
            GameScreen.drawStringColored(GameMenu.FIGHT_STAT_NAMES[i], 9, i * 16 + 139, 0,
                    GameScreen.plainColors);
            GameScreen.drawStringColored(GameMenu.ENERGY_STAT_NAMES[i], statX, i * 16 + 139, 0,
                    GameScreen.plainColors);
        }

        String s1 = String.valueOf(role.hp);
        GameScreen.drawTextWithImageFont(bigNumberFont, s1, bigNumberWidths, 39, 143, 0);
        String[] ss = new String[2];
        ss[0] = Integer.toString(role.baseAtkMin);
        ss[1] = Integer.toString(role.baseAtkMax);
        for (int i = 0; i < ss.length; i++) {
            GameScreen.drawTextWithImageFont(bigNumberFont, ss[i], bigNumberWidths, 39, i * 9 + 155, 20);
        }
        // Crit and dodge are divided by 100 with integer division, so a stored 1550 shows as 15.
        String s2 = String.valueOf(role.baseCrit / 100);
        GameScreen.drawTextWithImageFont(bigNumberFont, s2, bigNumberWidths, 39, 177, 0);

        statX += 30;
        ss = new String[3];
        ss[0] = Integer.toString(role.currentHp);
        ss[1] = Integer.toString(role.baseAtk);
        ss[2] = Integer.toString(role.baseDodge / 100);
        for (int i = 0; i < ss.length; i++) {
            GameScreen.drawTextWithImageFont(bigNumberFont, ss[i], bigNumberWidths, statX, i * 16 + 144,
                    20);
        }
    }

    /**
     * Draws the full character page. The top card holds the portrait and four stat bars. The left
     * lower card holds the hero title and attack figures. The right lower card holds the faction
     * name and one line per equipment slot, with a placeholder text for empty slots. z switches
     * the faction name to the highlight colors.
     */
    public static void drawStatus(PlayerCharacter role, Item[] items, boolean z) {
        // bigHead holds four portraits side by side, so one portrait is a quarter of the sheet
        // width. The column is picked by the hero's id further down.
        int portraitW = bigHead.getWidth() / 4;
        int height = bigHead.getHeight();
        int w = GameScreen.panelWidth() - 10;
        int h0 = height + 8;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 25, w,   h0);

        int y0 = h0 + 25 + 2;
        int halfW = (w >> 1) - 1;
        int h1 = GameScreen.panelHeight() - 25 - 7 - 2 - h0 + 2;
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, y0, halfW,   h1);

        int y1 = y0 + 25;
        int width = attrNameStr2.getWidth();
        // attrNameStr2 is a four-row label strip with 3 px of extra height. The quarter of the
        // rest is the row pitch used for the attack, crit and dodge values beside it.
        int rowH = (attrNameStr2.getHeight() - 3) >> 2;
        GameScreen.drawImageAligned(attrNameStr2, 10, y1, 0);
        // The title row is picked by level / 15, so levels 0 to 14 use entry 0, 15 to 29 entry 1,
        // and so on. heroTitles must have enough entries for the highest level.
        GameScreen.drawCenteredOutline(GameState.heroTitles[GameMenu.heroIndex][(GameMenu.heroes[GameMenu.heroIndex].level / 15)], 5, y0, halfW, 25, GameScreen.plainColors, 1, false);
        String s1 = Integer.toString(role.baseAtkMin);
        String s2 = Integer.toString(role.baseAtkMax);
        int nx = width + 10 + 20;
        int ny = y1 + 3;
        // The min and max attack values sit on either side of a slash. The min value is drawn with
        // a different anchor value, 24, so its end meets the slash at nx.
        GameScreen.drawTextWithImageFont(bigNumberFont, s1, bigNumberWidths, nx - 3, ny, 24);
        GameScreen.drawTextWithImageFont(bigNumberFont, "/", bigNumberWidths, nx, ny, 0);
        GameScreen.drawTextWithImageFont(bigNumberFont, s2, bigNumberWidths, nx + 8, ny, 0);

        String s3 = Integer.toString(role.baseAtk);
        GameScreen.drawTextWithImageFont(bigNumberFont, s3, bigNumberWidths, 40, ny + rowH, 0);
        String s4 = Integer.toString(role.baseCrit / 100);
        GameScreen.drawTextWithImageFont(bigNumberFont, s4, bigNumberWidths, 40, (rowH << 1) + ny + 2, 0);
        String s5 = Integer.toString(role.baseDodge / 100);
        GameScreen.drawTextWithImageFont(bigNumberFont, s5, bigNumberWidths, 40, rowH * 3 + ny + 2, 0);

        int i11 = halfW + 5 + 2;
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], i11, y0, halfW,   h1);

        GameScreen.drawImageAligned(attIcon, i11 + 3, y0 + 2, 0);                   
        int i12 = i11 + 23;
        int i13 = y0 + 2;
        if (z) {
            GameScreen.drawStringColored(GameState.factionNames[GameState.party.mateIds[GameMenu.heroIndex]], i12, i13, 0, GameScreen.highlightColors);
        } else {
            GameScreen.drawStringColored(GameState.factionNames[GameState.party.mateIds[GameMenu.heroIndex]], i12, i13, 0, GameScreen.textColors);
        }
        int i14 = y0 + 15 + 2;
        // attIcon is a six-row sheet, and its row height sets the spacing of the equipment name
        // lines.
        int i15 = attIcon.getHeight() / 6; 
        int[] whiteColors = {0xFFFFFF, 0};
        int[] grayColors = {0xC0C0C0, 0};
        for (int i16 = 0; i16 < items.length; i16++) {
            if (items[i16] != null) {
                GameScreen.drawStringColored(items[i16].name, i12, i16 * i15 + i14, 0, whiteColors);
            } else {
                GameScreen.drawStringColored("暂无", i12, i16 * i15 + i14, 0, grayColors);
            }
        }
        int i16 = GameMenu.heroes[GameMenu.heroIndex].id * portraitW;
        GameScreen.drawImageRegion(bigHead, i16, 0, portraitW, height, 0, 9, 29, 0);
        drawRoleTitle(true);
        int i17 = portraitW + 9 + 4;
        // Bar spacing is the portrait height minus 45 px, split into three gaps. Each bar then
        // steps down by that gap plus 5 px.
        int i18 = (height - 25 - 20) / 3; 

        for (int i19 = 0; i19 < 4; i19++) {
            GameScreen.drawRectColored(i17, (i18 + 5) * i19 + 54, 74, 5, 0);
        }

        GameScreen.drawImageAligned(attrNameStr, i17 + 74 + 10, 49, 0);     
        drawRatioBar(i17 + 1, 55, 72, role.hp, role.maxHp, barColorsA, true, true);
        drawRatioBar(i17 + 1, i18 + 55 + 5, 72,
                role.currentHp, role.maxHp2, barColorsB, true, true);
        drawRatioBar(i17 + 1, (i18 + 5 << 1) + 55, 72,
                role.currentMp, role.maxMp, barColorsC, true, true);

        // At level 100 and above, the experience bar shows "-/-" with no fill. Below that, rank is
        // shown against expTable[level], so expTable must have an entry for every level under 100.
        if (role.level >= 100) {
            drawSmallRatioBar(i17 + 1, (i18 + 5) * 3 + 55, 72, -1, -1, barColorsD, true, true);
        } else {
            drawSmallRatioBar(i17 + 1, (i18 + 5) * 3 + 55, 72, role.rank, GameState.expTable[role.level], barColorsD, true, true);
        }
    }
    /**
     * Draws battle numbers or a buff icon at (x, y). Kind 0 uses the small battle digits (14x17),
     * kind 1 the big ones (19x26), kind 2 the right half of attDefBuffIcon and kind 3 its left
     * half. For kinds 0 and 1 the digits are centered on x with their bottom edge at y.
     */
    public static void drawNumberRow(short x, int y, int[] digits, int kind) {
        Image image; 
        int xOff; 
        int height;
        int digitW;  
        switch (kind) {
            case 0:
                image = batSmallNumber;
                height = 17;
                // xOff skips the first cell of the digit sheet, so digit d is read from d * digitW
                // + xOff.
                xOff = 14;
                digitW = 14;
                break;
            case 1:
                image = batBigNumber;
                height = 26;
                xOff = 19;
                digitW = 19;
                break;
            default:
                image = null;
                height = 0;
                xOff = 0;
                digitW = 0;
                break;
        }
        switch (kind) {
            case 2:
                GameScreen.drawImageRegion(attDefBuffIcon, attDefBuffIcon.getWidth() >> 1, 0, attDefBuffIcon.getWidth() >> 1, attDefBuffIcon.getHeight(), GameScreen.getAlignFlags(false, false), x, y, 3);
                break;
            case 3:
                GameScreen.drawImageRegion(attDefBuffIcon, 0, 0, attDefBuffIcon.getWidth() >> 1, attDefBuffIcon.getHeight(), GameScreen.getAlignFlags(false, false), x, y, 3);
                break;
            default:
                // Centers the row on x: for 3 digits of width 14 the shift is 1*14 + 1*14/2 = 21,
                // so the 42-px row spans x - 21 to x + 21.
                int startX = x - digits.length / 2 * digitW - (digits.length % 2) * digitW / 2;
                for (int i = 0; i < digits.length; i++) {
                    GameScreen.drawImageRegion(image, digits[i] * digitW + xOff, 0, digitW, height, 0, startX + digitW * i, y - height, 0);
                }
                break;
        }
    }

    /**
     * Draws the up or down scroll arrow centered at the bottom of the panel. The arrow is drawn
     * with one getAlignFlags result when z is set and the other when only z1 is set, and z wins if
     * both are set. It bobs over three pixel offsets as i1 counts. Nothing is drawn while
     * verMoveSign is not loaded.
     */
    private static void drawMoveSign(boolean z, boolean z1, int i1) {
        int cx = GameScreen.panelWidth() >> 1; 
        int cy = GameScreen.panelHeight() - 10;     

        if (verMoveSign != null) {
            if (z) {
                GameScreen.drawImageAligned(verMoveSign, GameScreen.getAlignFlags(false, true), cx, cy + i1 % 3, 3);
            } else if (z1) {
                GameScreen.drawImageAligned(verMoveSign, GameScreen.getAlignFlags(false, false), cx, cy + i1 % 3, 3);
            }
        }
    }

    /**
     * Draws the 125x97 battle option box with each non-empty option centered on its 23-px row, the
     * selected one in yellow, and below them the count followed by a unit label chosen by kind.
     * Kinds outside 0 to 3 get no unit.
     */
    public static void drawBattleList(String[] options, int selected, int count, int kind) {
        int i4 = GameScreen.screenWidth() - 125 >> 1;
        // Vertically centers the box between a 25-px top band and the 66-px bottom band, then
        // lifts it 48 px.
        int i5 = (GameScreen.screenHeight() - 25 - 66 >> 1) + 25 - 48;
        int i6 = i5 + 3;

        GameScreen.drawFrame(i4, i5, 125, 97, true);

        for (int i7 = 0; i7 < options.length; i7++) {
            if (i7 != selected) {
                GameScreen.setColor(0xffffff);
            } else {
                GameScreen.setColor(0xFFF600);
            }                  
            if (!MathUtil.isEmpty(options[i7])) {
                GameScreen.drawTextAligned(options[i7], i4 + 62, i7 * 23 + i6 + 11,
                        3);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(count);
        buffer.append(" ");
        switch (kind) {
            case 0:
                buffer.append("精气");
                break;
            case 1:
                buffer.append("两");
                break;
            case 2:
                buffer.append("个");
                break;
            case 3:
                buffer.append("怒气");
                break;
        }
            GameScreen.setColor(0xFFFFFF);
            String s1 = buffer.toString();
            i4 += 62;
            // The count line is centered 69 px below the first option row, below three 23-px rows.
            i6 += 69;
            GameScreen.drawTextAligned(s1, i4, i6 + 11, 3);
    }

    /**
     * Draws the equipment choice list with a cursor on the selected name, and the stat values in
     * two columns below. values must hold at least seven entries; empty ones are skipped. The
     * first four go in the left column at the irregular offsets in is, the next three in the right
     * column every 15 px.
     */
    public static void drawEquipChoices(String[] names, int selected, String[] values) {
        GameScreen.drawFrame(76, 47, 92, 87, true);

        for (int i3 = 0; i3 < names.length; i3++) {
            if (selected != i3) {
                if (!MathUtil.isEmpty(names[i3])) {
                    GameScreen.drawStringColored(names[i3], 87, i3 * 21 + 49, 0, GameScreen.textColors);
                }
            } else {
                GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 78, i3 * 21 + 51,0 );
                GameScreen.drawStringColored(names[i3], 87, i3 * 21 + 49, 0, GameScreen.highlightColors);
            }
        }

        int[] is = {0, 10, 19, 30};
        for (int i = 0; i < 4; i++) {
            if (!MathUtil.isEmpty(values[i])) {
                GameScreen.drawTextWithImageFont(bigNumberFont, values[i], bigNumberWidths, 65, is[i] + 145, 20);
            }
        }
        for (int i = 4; i < 7; i++) {
            if (!MathUtil.isEmpty(values[i])) {
                GameScreen.drawTextWithImageFont(bigNumberFont, values[i], bigNumberWidths, 150, (i - 4) * 15 + 145, 20);
            }
        }
    }

    /**
     * Draws a help page: the text lines on a scroll panel, clipped to a 150x120 window so that a
     * changing startY scrolls them 30 px per line, a footer string, and the scroll arrows driven
     * by z, z1 and i2.
     */
    public static void drawTipPage(String[] ss, String text, int startY,
            boolean z, boolean z1, int i2) {
        drawFrame("提示", false);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 25, 166,   164);
        int h = progressBar.getHeight() / 3;
        int width = progressBar.getWidth();
        drawBackPanel(GameScreen.panelWidth() >> 1, 32, 140, width, h);
        // The clip stops lines scrolled above or below the window from being drawn over the frame.
        // It must be reset before the footer and arrows are drawn.
        GameScreen.setClip(10, 40, 150, 120); 
        for (int i4 = 0; i4 < ss.length; i4++) {
            GameScreen.drawTextColoredCentered(ss[i4], 12, i4 * 30 + startY - 10, 150, 30, 0);
        }
        GameScreen.resetClip();         
        GameScreen.drawStringColored(text, 162, 180, 40, GameScreen.plainColors);
        drawMoveSign(z, z1, i2);
    }

    /**
     * Draws the upgrade confirmation page with the money line. ss fills 25-px rows in the upper
     * card. ss1 fills the lower card, as one 75-px box or in 35-px strips.
     */
    public static void drawUpgradeConfirm(String[] ss, String[] ss1) {
        drawFrame("技能", true);
        int w = GameScreen.panelWidth() - 10;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 25, w,   75);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 102, w,   75);

        for (int i2 = 0; i2 < ss.length; i2++) {
            GameScreen.drawLabelBox(ss[i2], 5, i2 * 25 + 25, w, 25, GameScreen.plainColors);
        }
        if (ss1.length == 1) {
            GameScreen.drawLabelBox(ss1[0], 5, 102, w, 75, GameScreen.plainColors);
        } else {
            for (int i2 = 0; i2 < ss1.length; i2++) {
                GameScreen.drawLabelBox(ss1[i2], 5, i2 * 35 + 102, w, 35, GameScreen.plainColors);
            }
        }

        GameScreen.drawSoftKeyLabelsAt("确认", "取消", 0, 0, GameScreen.panelWidth(), GameScreen.panelHeight(), 5);
    }

    /**
     * Draws the shop list, one framed name cell and price cell per row every 29 px. A null name
     * leaves its row empty. The current money sits at the top and the hints at the bottom, a
     * single hint taking the whole 50-px area, and the scroll arrows are driven by z and z1.
     */
    public static void drawShop(String[] names, String[] prices, int selected,
            boolean z, boolean z1, String[] hints) {
        drawFrame("商店", false);
        String moneyText = Integer.toString(GameState.party.money);
        int moneyX = GameScreen.panelWidth() - 45;
        GameScreen.drawImageAligned(moneySign, moneyX, 23, 40);
        GameScreen.drawTextWithImageFont(bigNumberFont, moneyText, bigNumberWidths, moneyX + 2, 23, 36);

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 27, 166,   120); 
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 5, 149, 166,   48);

        for (int i3 = 0; i3 < names.length; i3++) {
            if (names[i3] != null) {
                // Selection only changes the text colors. The cell frames are the same for every
                // row.
                boolean isSel = i3 == selected ? true : false;
                GameScreen.drawFrame(9, i3 * 29 + 30, 101, 26, false);
                GameScreen.drawFrame(111, i3 * 29 + 30, 57, 26, false);
                if (isSel) {
                    GameScreen.drawLabelBox(names[i3], 9, i3 * 29 + 30, 101, 26, GameScreen.highlightColors);
                    GameScreen.drawLabelBox(prices[i3], 111, i3 * 29 + 30, 57, 26, GameScreen.highlightColors);
                } else {
                    GameScreen.drawLabelBox(names[i3], 9, i3 * 29 + 30, 101, 26, GameScreen.textColors);
                    GameScreen.drawLabelBox(prices[i3], 111, i3 * 29 + 30, 57, 26, GameScreen.textColors);
                }
            }
        }

        if (hints.length == 1) {
            GameScreen.drawLabelBox(hints[0], 0, 150, 176, 50, GameScreen.plainColors);
        } else {
            for (int i3 = 0; i3 < hints.length; i3++) {
                GameScreen.drawLabelBox(hints[i3], 0, i3 * 25 + 150, 176, 25, GameScreen.plainColors);
            }
        }
        drawMoveSign(z, z1, 3);
    }

    /**
     * Draws the party list. Four row frames are always drawn, then each member's name, level and a
     * label set by firstRun, with the cursor on the selected row. The money is centered on y 200.
     */
    public static void drawParty(PlayerCharacter[] team, int selected) {
        for (int i2 = 0; i2 < 4; i2++) {
            GameScreen.drawFrame(6, i2 * 37 + 39, 75, 29, false);
            GameScreen.drawFrame(116, i2 * 37 + 39, 51, 29, false);
        }
        int[] sel;
        int[] unsel = GameScreen.textColors;
        for (int i2 = 0; i2 < team.length; i2++) {
            if (i2 == selected) {
                sel = GameScreen.highlightColors;
            } else {
                sel = unsel;
            }
            if (i2 == selected) {
                GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), 9, i2 * 37 + 39 + 7, 0);
                GameScreen.drawLabelBox(team[i2].name, 6, i2 * 37 + 39, 75, 29, sel);
                GameScreen.drawLabelBox(team[i2].level + "级", 81, i2 * 37 + 39, 35, 29, sel);
            } else {
                GameScreen.drawLabelBox(team[i2].name, 6, i2 * 37 + 39, 75, 29, sel);
                GameScreen.drawLabelBox(team[i2].level + "级", 81, i2 * 37 + 39, 35, 29, sel);
            }

            if (i2 == selected) {
                if (team[i2].firstRun) {
                    GameScreen.drawLabelBox("参战", 116, i2 * 37 + 39, 51, 29, sel);
                } else {
                    GameScreen.drawLabelBox("出队", 116, i2 * 37 + 39, 51, 29, sel);
                }
            } else {
                if (team[i2].firstRun) {
                    GameScreen.drawLabelBox("参战", 116, i2 * 37 + 39, 51, 29, sel);
                } else {
                    GameScreen.drawLabelBox("出队", 116, i2 * 37 + 39, 51, 29, sel);
                }
            }
        }
        String s1 = Integer.toString(GameState.party.money);
        // Estimates the width of the money line as 5 px per digit plus 2 px plus the coin sign,
        // then centers that width. For 1234 with a 10-px sign the width is 32 and the line starts
        // at (176 - 32) >> 1 + 10 = 82 on a 176-px panel.
        int i2 = s1.length() * 5 + 2 + moneySign.getWidth();
        int i3 = (GameScreen.panelWidth() - i2 >> 1) + moneySign.getWidth();
        GameScreen.drawImageAligned(moneySign, i3, 200, 40);
        GameScreen.drawTextWithImageFont(bigNumberFont, s1, bigNumberWidths, i3 + 2, 200, 36);
    }
    /**
     * Draws the skill list of the current hero, with the hero's face cut from the portrait sheet,
     * the name and level title, the skill rows with icons, a scroll bar and an info box. Like
     * drawSkillUpgrade, the rows stop at the first empty name. team and i1 are not read.
     */
    public static void drawSkillList(PlayerCharacter[] team, int i1,
            int selected, String[] skillNames, String[] infoLines, int count,
            int scrollPos, Item[] items) {
        //init
        drawFrame("技能", true);
        int w = GameScreen.panelWidth() - 6;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 25, w,   46);
        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 73, w,   72);

        // The info frame gets the height left after the two upper frames and margins, which is
        // panelHeight minus 164.
        int h = GameScreen.panelHeight() - 25 - 17 - 4 - 72 - 46;

        GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length>>2) + 1], 3, 147, w,   h);

        drawRoleTitle(true);
        if (infoLines.length == 1) {
            GameScreen.drawLabelBox(infoLines[0], 3, 147, w, h, GameScreen.plainColors);
        } else {
            for (int i7 = 0; i7 < infoLines.length; i7++) {
                GameScreen.drawLabelBox(infoLines[i7], 3, i7 * 22 + 147, w, 22, GameScreen.plainColors);
            }
        }

        if (count > 0) {
            drawScrollBar(count, scrollPos, GameScreen.panelWidth() - 20, 80, 57);
        }

        // Cuts a 42x38 face from bigHead starting 5 px down, at a column picked by the hero id,
        // and outlines it.
        int heroOff = GameMenu.heroes[GameMenu.heroIndex].id * 42;
        GameScreen.drawImageRegion(bigHead, heroOff, 5, 42, 38, 0, 9, 29, 0);
        GameScreen.drawRectColored(9, 29, 42, 38, 0);
        for (int i8 = 0; i8 < skillNames.length && !MathUtil.isEmpty(skillNames[i8]); i8++ ) {
            if (i8 == selected) {
                GameScreen.drawStringColored(skillNames[i8], 34, i8 * 22 + 77, 0, GameScreen.highlightColors);
                GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true,false), 7, i8 * 22 + 77 + 2, 0);
            } else {
                GameScreen.drawStringColored(skillNames[i8], 34, i8 * 22 + 77, 0, GameScreen.textColors);
            }
            GameScreen.drawImageRegion(itemIcons, items[i8].iconIndex * 11, 0, 11, 11, GameScreen.getAlignFlags(false, false), 17, i8 * 22 + 77 + 2, 0);
        }
    }
    /**
     * Draws one equipment slot box with the item's name, or a placeholder text when the slot at
     * idx is empty. When there is an item, its description is split at '|' and to fit the width,
     * then drawn through drawScrollingLines in a 50-px window offset by blinkFrame.
     */
    public static void drawEquipSlots(Item[] items, int idx, int x, int y, int w) {
        String itemName = null;
        if (items[idx] != null) {
            itemName = items[idx].name;
        }

        GameScreen.drawInsetFrame(x, 49, w, attIcon.getHeight());

        if (itemName == null) {
            GameScreen.drawStringColored("暂无装备", x + (w >> 1), 49 + (attIcon.getHeight() >> 1) - 13, 17, GameScreen.plainColors);
        } else {
            GameScreen.drawStringColored(itemName, x + (w >> 1), 53, 17, GameScreen.plainColors);
        }
        if (itemName != null) {
            String[] desc = MathUtil.splitLines(items[idx].description,
                    '|', w - 6, true);

            if (desc.length * GameScreen.fontHeight() > 50) {
                // Scrolls one pixel per call while the description is taller than the 50-px window
                // and blinkTick is above 15. This method never changes blinkTick itself.
                if (blinkTick > 15)  {
                    // The offset is allowed to reach minus (lines - 1) times the font height, so
                    // the last line can scroll into view before the text jumps back to the top.
                    // With 6 lines of 12 px the reset happens below -60.
                    if (--blinkFrame < -(desc.length - 1) * GameScreen.fontHeight()) {
                        blinkFrame = 0; 
                    }
                }
            }
            GameScreen.drawScrollingLines(desc, x + 3, 74, w - 6, 50, blinkFrame, 0, 0, GameScreen.highlightColors);
        }
    }

    /**
     * Draws the five set-bonus stars at caller-given positions. Active stars come from suitIcon
     * and inactive ones from suitBack, and active ones get a highlight rectangle on every fifth
     * tick. activeStars needs 5 entries and starPos 10, one x and y pair per star.
     */
    public static void drawSetBonus(boolean[] activeStars, int[] starPos, int extraX, int extraY, int tick) {
        //draw the group title
        GameScreen.drawInsetFrame(85, 49, 80, attIcon.getHeight());
        GameScreen.drawStringColored(GameState.factionNames[GameState.party.mateIds[GameMenu.heroIndex]], 125, 53, 17, GameScreen.plainColors);
        // Both star sheets hold five equal columns, one per star, so column i is the cell at w *
        // i.
        int w = suitIcon.getWidth() / 5;
        int h = suitIcon.getHeight();
        for (int i = 0; i < 5; i++) {
            if (activeStars[i]) {
                GameScreen.drawImageRegion(suitIcon, w * i, 0, w, h, GameScreen.getAlignFlags(false, false), starPos[i << 1], starPos[(i << 1) + 1], 17);
                if (tick % 5 == 0) {
                    GameScreen.drawRectColored(starPos[i << 1] - (w >> 1), starPos[(i << 1) + 1], w, h, 0xFAB300);
                }
            } else {
                GameScreen.drawImageRegion(suitBack, w * i, 0, w, h, GameScreen.getAlignFlags(false, false), starPos[i << 1], starPos[(i << 1) + 1], 17);
            }
        }
    }

    /**
     * Draws text laid out in blocks, either as rows (vertical) or as columns placed right to left
     * (otherwise). The first block can be set as a large heading through drawX6Text. The
     * background is either cleared to black or the scene is redrawn with black bands clipH tall at
     * the top and bottom.
     */
    public static void drawScrollText(String[][] blocks, boolean vertical, int baseX, int baseY, int totalW, int totalH,
            int colSpacing, int rowSpacing, int clipH, boolean clear, boolean withHead) {
        if (clear) {
            GameScreen.fillScreenWithColor(0);
        } else {
            if (GameState.scene != null) {
                GameState.scene.renderFrame();
                if (clipH > 0) {
                    GameScreen.fillRectColored(0, 0, GameScreen.screenWidth(), clipH, 0);
                    GameScreen.fillRectColored(0, GameScreen.screenHeight() - clipH, GameScreen.screenWidth(), clipH, 0);
                }
                GameScreen.resetClip();
            }
        }
        // Each block gets an equal share of the total height or width. For 4 blocks in 200 px each
        // cell is 50 px. An empty or null blocks array gives 0 and draws nothing.
        int cellH = blocks == null || blocks.length == 0 ? 0 : totalH / blocks.length;
        int cellW = blocks == null || blocks.length == 0 ? 0 : totalW / blocks.length; 

        if (blocks != null) {
            for (int i10 = 0; i10 < blocks.length; i10++) {
                String[] ss1 = blocks[i10];
                // A null block stops the whole draw, so any blocks after it are not drawn either.
                if (ss1 == null) {
                    return;
                }

                int i11 = ss1.length;
                for (int i12 = 0; i12 < ss1.length; i12++) {
                    String s1 = ss1[i12];
                    if (vertical) {
                        if (i10 == 0 && withHead) {
                            // The heading is laid out at 30 px per character (15 * 2) and centered
                            // in the total width. Three characters in 176 px start at (176 - 90)
                            // >> 1 = 43 from baseX, plus 10.
                            GameScreen.drawX6Text(2, s1, (totalW - i11 * 15 * 2 >> 1) + baseX + i12 * 2 * 15 + 10, i10 * cellH + baseY + (cellH >> 1), 3,
                                    GameScreen.plainColors, true);
                        } else {
                            GameScreen.drawStringColored(s1, i12 * colSpacing + baseX, i10 * cellH + baseY + (cellH >> 1),
                                    0, GameScreen.plainColors);
                        }
                    } else {
                        if (i10 == 0 && withHead) {
                            // In column mode block i goes to column (length - i - 1), so block 0
                            // is the rightmost column and later blocks move left.
                            GameScreen.drawX6Text(2, s1, (blocks.length - i10 - 1) * cellW + baseX + (cellW >> 1), (totalH - i11 * 15 * 2 >> 1) + baseY + i12 * 2 * 15 + 10,
                                    0, GameScreen.plainColors, true);
                        } else {
                            GameScreen.drawStringColored(s1, (blocks.length - i10 - 1) * cellW + baseX + (cellW >> 1), i12 * rowSpacing + baseY,
                                    0, GameScreen.plainColors);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads one group of images for a screen, chosen by kind. Some groups also load glyph data
     * through GameScreen.loadFontData. Kinds without a case, such as 1 or 7, load nothing. Each
     * group sets only its own fields, so images from an earlier group stay loaded until released.
     */
    public static void loadResources(int kind) {
        switch (kind) {
            case 0:
                smallCornerA = MathUtil.createImage("/ui_smallUIJiao1.png");
                smallCornerB = MathUtil.createImage("/ui_smallUIJiao2.png");
                horMoveSign = MathUtil.createImage("/ui_horMoveSign.png");
                break;
            case 2:
                GameScreen.loadFontData(0);
                cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
                cornerTopRight = MathUtil.createImage("/ui_jiao2.png");
                verMoveSign = MathUtil.createImage("/ui_verMoveSign.png");
                horMoveSign = MathUtil.createImage("/ui_horMoveSign.png");
                background = MathUtil.createImage("/ui_bg1.png");
                progressBar = MathUtil.createImage("/ui_zhitiao.png");
                scrollBar = MathUtil.createImage("/ui_scrollBar.png");
                confirmButton = MathUtil.createImage("/ui_confirm.png");
                moneySign = MathUtil.createImage("/ui_moneysign.png");
                bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
                break;
            case 3:
                GameScreen.loadFontData(0);
                tabImage = MathUtil.createImage("/ui_paizi.png");
                tabShadow = MathUtil.createImage("/ui_paiziShadow.png");
                tabIcon = MathUtil.createImage("/ui_blueball.png");
                break;
            case 4:
                cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
                cornerTopRight = MathUtil.createImage("/ui_jiao2.png");
                verMoveSign = MathUtil.createImage("/ui_verMoveSign.png");
                horMoveSign = MathUtil.createImage("/ui_horMoveSign.png");
                attIcon = MathUtil.createImage("/ui_atticon.png");
                moneySign = MathUtil.createImage("/ui_moneysign.png");
                bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
                smallNumberFont = MathUtil.createImage("/ui_smallnumber.png");
                itemIcons = MathUtil.createImage("/ui_itemicon.png");
                background = MathUtil.createImage("/ui_bg1.png");
                bigHead = MathUtil.createImage("/ui_bigHead.png");
                scrollBar = MathUtil.createImage("/ui_scrollBar.png");
                attrNameStr = MathUtil.createImage("/ui_attnamestr.png");
                attrNameStr2 = MathUtil.createImage("/ui_attnamestr_2.png");
                GameScreen.loadFontData(1);
                break;
            case 5:
                attIconSelected = MathUtil.createImage("/ui_atticon_sel.png");
                suitBack = MathUtil.createImage("/ui_taozhuangback.png");
                suitIcon = MathUtil.createImage("/ui_taozhuang.png");
                smallCornerA = MathUtil.createImage("/ui_smallUIJiao1.png");
                smallCornerB = MathUtil.createImage("/ui_smallUIJiao2.png");
                break;
            case 6:
                GameScreen.loadFontData(0);
                background = MathUtil.createImage("/ui_bg1.png");
                cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
                cornerTopRight = MathUtil.createImage("/ui_jiao2.png");
                verMoveSign = MathUtil.createImage("/ui_verMoveSign.png");
                horMoveSign = MathUtil.createImage("/ui_horMoveSign.png");
                attIcon = MathUtil.createImage("/ui_atticon.png");
                moneySign = MathUtil.createImage("/ui_moneysign.png");
                bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
                break;
            case 8:
                progressBar = MathUtil.createImage("/ui_zhitiao.png");
                confirmButton = MathUtil.createImage("/ui_confirm.png");
                break;
            case 9:
                GameScreen.loadFontData(0);
                background = MathUtil.createImage("/ui_bg1.png");
                cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
                cornerTopRight = MathUtil.createImage("/ui_jiao2.png");
                verMoveSign = MathUtil.createImage("/ui_verMoveSign.png");
                moneySign = MathUtil.createImage("/ui_moneysign.png");
                bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
                break;
            case 10:
                cornerTopLeft = MathUtil.createImage("/ui_jiao1.png");
                cornerTopRight = MathUtil.createImage("/ui_jiao2.png");
                horMoveSign = MathUtil.createImage("/ui_horMoveSign.png");
                moneySign = MathUtil.createImage("/ui_moneysign.png");
                bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
                GameScreen.loadFontData(0);
                itemIcons = MathUtil.createImage("/ui_itemicon.png");
                background = MathUtil.createImage("/ui_bg1.png");
                scrollBar = MathUtil.createImage("/ui_scrollBar.png");
                plusIcon = MathUtil.createImage("/ui_jiahao.png");
                break;
        }
    }
    /**
     * Sets groups of images to null. Kind 1 clears nearly every menu image and both glyph caches,
     * kind 2 a smaller set with cache 0, and kind 0 only the small corners and arrow. Any draw
     * method that uses a cleared image needs a matching loadResources call before its next use.
     */
    public static void releaseResources(int kind) {
        switch (kind) {
            case 0:
                smallCornerA = smallCornerB = horMoveSign = null;
                break;
            case 1:
                // freeMemory is called both before and after the first batch of fields is set to
                // null, and the second glyph cache is cleared before the rest of the images are
                // set to null.
                GameScreen.freeMemory();
                GameScreen.clearGlyphCache(0);
                cornerTopLeft = cornerTopRight = verMoveSign = horMoveSign = moneySign = itemIcons
                        = background = bigHead = scrollBar = progressBar
                        =  attrNameStr = attrNameStr2
                        = tabImage = tabShadow = tabIcon
                        = suitBack = suitIcon
                        = null;
                GameScreen.freeMemory();
                
                GameScreen.clearGlyphCache(1);
                attIcon = attIconSelected = smallCornerA = smallCornerB
                        = bigNumberFont = smallNumberFont = null;
                break;
            case 2:
                GameScreen.freeMemory();

                GameScreen.clearGlyphCache(0);
                cornerTopLeft = cornerTopRight = verMoveSign = horMoveSign = background
                        = scrollBar = progressBar = confirmButton = moneySign
                        = bigNumberFont = null;
                break;
        }
    }
    /**
     * Maps indices 0 to 3 to portrait resource paths. Any other index returns null.
     */
    public static String portraitPath(int index) {
        String path = null;
        switch (index) {
            case 0:
                path = "/a_rolehead01.png";
                break;
            case 1:
                path = "/a_rolehead02.png";
                break;
            case 2:
                path = "/a_rolehead03.png";
                break;
            case 3:
                path = "/a_rolehead04.png";
                break;
        }
        return path;
    }

    /**
     * A fixed 72-px variant of drawRatioBar that draws its text without slash alignment and with
     * no lower clamp on the fill. The third, seventh and eighth parameters are not read. With cur
     * and max both -1 the fill is -72, but cur > 0 fails, so only "-/-" is drawn.
     */
    private static void drawSmallRatioBar(int barX, int barY, int unused, int cur, int max, int[] colors, boolean withBorder, boolean withEnds) {

        int barW = 72; 
        StringBuffer buffer = new StringBuffer();
        if (cur == -1 && max == -1) {
            buffer.append("-");
            buffer.length();
            buffer.append("/");
            buffer.append("-");
        } else {
            buffer.append(cur);
            buffer.length();
            buffer.append("/");
            buffer.append(max);
        }
        int fillW = cur * barW / max;
        if (fillW >= barW) {
            fillW = barW;
        }
        if (cur > 0) {
            GameScreen.drawColorBars(barX, barY, colors, fillW, false);
            GameScreen.drawLineColored(barX, barY, barX, barY + 2, colors[2]);
            GameScreen.drawLineColored(barX + fillW - 1, barY, fillW + barX - 1, barY + 2, colors[0]);
        }

        GameScreen.drawTextWithImageFont(smallNumberFont, buffer.toString(),
                smallNumberWidths, (barW >> 1) + barX, barY - 2, 33);
    }

    /**
     * Draws a full-screen confirmation with the lines centered as a block and the two soft-key
     * labels.
     */
    public static void drawConfirm(String[] ss) {
        int i1 = 0;
        int lineH = GameScreen.fontHeight() + 5; 
        int totalH = ss.length * lineH; 
        //居中显示   
        int startY = GameScreen.screenHeight() - 30 - totalH >> 1; 
        GameScreen.drawFrame(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight(), true);
        GameScreen.setColor(0xFFFFFF);
        for (; i1 < ss.length; i1++) {
            GameScreen.drawTextAligned(ss[i1], GameScreen.screenWidth() >> 1, lineH * i1 + startY, 17);
        }
        GameScreen.drawSoftKeys("确定", "取消");
    }

    /**
     * Draws a HUD stat block at (x, y) from barFill, whose top rows hold 3-px fill strips and
     * whose lower rows hold 15-px bar backs. stats holds either two values (hp and max) or six
     * (three value and max pairs). With two values one bar is drawn, with six all three. Each fill
     * is scaled to at most 64 px, and the "value/max" text is placed with drawNumberText.
     */
    private static void drawStatBars(int[] stats, int x, int y) {
        int p1 = stats[0];
        int p2 = stats[1];
        int p3 = 0;
        int p4 = 0;
        int p5 = 0;
        int p6 = 0;
        if (stats.length > 2) {
            p3 = stats[2];
            p4 = stats[3];
            p5 = stats[4];
            p6 = stats[5];
        }
        int barW;
        if (stats.length > 2) {
            // Bar back i is read from sheet row (i + 1) * 3 + i * 15 and drawn at the same offset
            // from y, so the three backs sit at y + 3, y + 21 and y + 39.
            for (int i9 = 0; i9 < 3; i9++) {
                GameScreen.drawImageRegion(barFill, 0, (i9 + 1) * 3 + i9 * 15, 82, 15, GameScreen.getAlignFlags(false, false), x, (i9 * 15) + ((i9 + 1) * 3 + y), 20);
            }
        } else {
            GameScreen.drawImageRegion(barFill, 0, 3, 82, 15, GameScreen.getAlignFlags(false, false), x, y + 3, 20);
        }
        if (p1 > 0) {
            //hp bar
            barW = p1 * 64 / p2;
            if (barW > 64) {
                barW = 64;
            }
            GameScreen.drawImageRegion(barFill, 0, 0, barW, 3, GameScreen.getAlignFlags(false, false),
                    x + 15, y + 3 + 6, 20);
        }
        int i8;
        StringBuffer buffer = new StringBuffer();
        i8 = buffer.length();
        buffer.delete(0, i8);
        buffer.append(p1);
        // The index of the last digit of the value is handed to drawNumberText, so the slash lands
        // at x + 41 for every length.
        int pos1 = buffer.length() - 1;
        buffer.append("/");
        buffer.append(p2);

        drawNumberText(barNumberFont, buffer.toString(),
                x + 43, y + 3 + 6 - 8, pos1);

        if (stats.length > 2) {
            int row2 = y + 6 + 15 + 6;
            if (p3 > 0) {
                barW = p3 * 64 / p4;
                if (barW > 64) {
                    barW = 64;
                }
                GameScreen.drawImageRegion(barFill, 0, 18, barW,
                        3, GameScreen.getAlignFlags(false, false), x + 15, row2, 20);
            }
            i8 = buffer.length();
            buffer.delete(0, i8);
            buffer.append(p3);
            int pos2 = buffer.length() - 1;
            buffer.append("/");
            buffer.append(p4);

            drawNumberText(barNumberFont, buffer.toString(), x + 43, row2 - 8, pos2);
            int row3 = y + 9 + 30 + 6;
            if (p5 > 0) {
                barW = p5 * 64 / p6;
                if (barW > 64) {
                    barW = 64;
                }
                GameScreen.drawImageRegion(barFill, 0, 36, barW,
                        3, GameScreen.getAlignFlags(false, false), x + 15, row3, 20);
            }
            i8 = buffer.length();
            buffer.delete(0, i8);
            buffer.append(p5);
            int pos3 = buffer.length() - 1;
            buffer.append("/").append(p6);

            drawNumberText(barNumberFont, buffer.toString(), x + 43, row3 - 8, pos3);
        }
    }

    /**
     * Draws a framed vertical scroll bar with a thumb for position pos out of count. A count of 0
     * returns early, and the division below needs that. The frame is three nested rectangles with
     * end caps from scrollBar.
     */
    private static void drawScrollBar(int count, int pos, int x, int y, int h) {
        if (count == 0) {
            return;
        }
        int width = scrollBar.getWidth(); 
        GameScreen.drawRectColored(x, y, width, h, 0x601500);
        GameScreen.drawRectColored(x + 1, y + 1, width - 2, h - 2, 0xFAB300);
        GameScreen.drawRectColored(x + 2, y + 2, width - 4, h - 4, 0x601500);
        GameScreen.drawImageAligned(scrollBar, x, y + 1, 36);
        GameScreen.drawImageAligned(scrollBar, GameScreen.getAlignFlags(false, true), x, (y + h) - 1, 0);

        // The 6 px of frame are removed and the inner height split by count. The remainder is
        // added to the thumb, so the thumb fills the leftover. With h 80 and count 10 each step is
        // 7 px with remainder 4, so the thumb for pos 3 starts 21 px down and is 11 px tall.
        int itemH = (h - 6) / count; 
        int rem = (h - 6) % count; 
        int ix = x + 3;
        int iy = y + 3;
        GameScreen.drawLineColored(ix, itemH * pos + iy, ix + 3 - 1, itemH * pos + iy, 0x5A3F33);
        GameScreen.fillRectColored(ix, itemH * pos + iy + 1, 3, (itemH + rem) - 2,
                0xFAB300);
        GameScreen.drawLineColored(ix, itemH * pos + iy + itemH + rem - 1,
                ix + 3 - 1, itemH + (iy + itemH * pos) + rem - 1, 0x601500);
    }

    /**
     * Builds a vertical panel from the three tiles of progressBar: the top tile at y, middle tiles
     * repeated below it, and the bottom tile drawn with anchor value 33 at y + h + 10. All tiles
     * are placed at x with anchor value 17.
     */
    private static void drawBackPanel(int x, int y, int h, int w, int tileH) {
        //draw top of the panel
        //top
        int rows = ((h - (tileH << 1)) / tileH) + 1;

        GameScreen.drawImageRegion(progressBar, 0, 0, w, tileH, 0, x, y, 17);
        for (int i7 = 0; i7 < rows; i7++) {
            GameScreen.drawImageRegion(progressBar, 0, tileH, w, tileH, 0, x, y + ((i7 + 1) * tileH), 17);
        }
        GameScreen.drawImageRegion(progressBar, 0, (tileH << 1), w, tileH, 0,
                x, y + h + 10, 33);
    }

    /**
     * Paints the standard menu backdrop. When a scene exists it is rendered and dimmed first, with
     * swapOffset called before and after. Then the background is tiled, three 1-px border rings
     * are drawn inward in three colors, and the title plate and title text go on top. z adds the
     * money line, centered on y 200.
     */
    public static void drawFrame(String title, boolean z) {
        if (GameState.scene != null) {
            GameScreen.swapOffset();
            GameState.scene.renderScene(false);
            GameScreen.resetClip();
            GameScreen.dimScreen();
            GameScreen.swapOffset();
        }
        //bg frame
        GameScreen.fillTiledImage(background, 0, 0, GameScreen.panelWidth(), GameScreen.panelHeight());
        //top
        GameScreen.drawImageAligned(cornerTopLeft, 0, 0, 0);
        // The same top-left corner image is drawn again with the getAlignFlags(true, false) flags
        // at the right edge, so both top corners come from one image.
        GameScreen.drawImageAligned(cornerTopLeft, GameScreen.getAlignFlags(true, false), GameScreen.panelWidth(), 0, 24);
        int height = cornerTopLeft.getHeight();
        int width = cornerTopLeft.getWidth();
        //outmost border
        GameScreen.setColorRgb(96, 21, 0);
        GameScreen.drawLineRaw(0, height, 0, GameScreen.panelHeight());                      //left
        // The right-hand border lines use fixed x values 175, 174 and 173, while the other edges
        // follow panelWidth().
        GameScreen.drawLineRaw(175, height, 175, GameScreen.panelHeight());          //right
        GameScreen.drawLineRaw(width, 0, GameScreen.panelWidth() - width, 0);       //top
        GameScreen.drawLineRaw(1, GameScreen.panelHeight(), GameScreen.panelWidth() - 2, GameScreen.panelHeight());     //bottom
        //2nd outmost border
        GameScreen.setColorRgb(250, 179, 0);
        GameScreen.drawLineRaw(1, height, 1, GameScreen.panelHeight() - 1);
        GameScreen.drawLineRaw(174, height, 174, GameScreen.panelHeight() - 1);
        GameScreen.drawLineRaw(width, 1, GameScreen.panelWidth() - width, 1);
        GameScreen.drawLineRaw(2, GameScreen.panelHeight() - 1, GameScreen.panelWidth() - 2, GameScreen.panelHeight() - 1);
        //3rd outmost border
        GameScreen.setColorRgb(102, 70, 24);
        GameScreen.drawLineRaw(2, height, 2, GameScreen.panelHeight() - 2);
        GameScreen.drawLineRaw(173, height, 173, GameScreen.panelHeight() - 2);
        GameScreen.drawLineRaw(width, 2, GameScreen.panelWidth() - width, 2);
        GameScreen.drawLineRaw(3, GameScreen.panelHeight() - 2, GameScreen.panelWidth() - 3, GameScreen.panelHeight() - 2);

        int centerX = GameScreen.panelWidth() >> 1;
        GameScreen.drawImageAligned(cornerTopRight, centerX, 0, 17);
        if (title != null) {
            GameScreen.drawStringColored(title, centerX, 5, 17, new int[]{0xFFFFFF, 0});
        }

        if (z) {
            String s2 = Integer.toString(GameState.party.money);
            int numW = 2 + s2.length() * 5 + moneySign.getWidth();
            int numX = (GameScreen.panelWidth() - (numW)) >> 1;
            GameScreen.drawImageAligned(moneySign, numX + moneySign.getWidth(), 200, 40);
            GameScreen.drawTextWithImageFont(bigNumberFont, s2, bigNumberWidths, numX + moneySign.getWidth() + 2, 200, 36);
        }
    }

    /**
     * Draws the portrait and stat bars for a combatant in the bottom HUD. Player characters use
     * roleHeads[id] and show three bars. Any other combatant uses roleHeads[4], shows hp only, and
     * its block is moved 9 px lower. Needs the no-argument loadResources to have run.
     */
    public static void drawRoleInfo(Combatant role) {
        Image img;
        if (role instanceof PlayerCharacter) {
            img = roleHeads[role.id];
            // Player ids 0, 2 and 3 draw their portrait with the getAlignFlags(true, false) flags,
            // offset to x -30 and 40 px below the screen bottom. Id 1 and ids 4 and up are drawn
            // plainly at the bottom-left corner.
            if ((role.id != 1) && role.id < 4) {
                GameScreen.drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), GameScreen.getAlignFlags(true, false), -30, GameScreen.screenHeight() + 40, 36);
            } else {
                GameScreen.drawImageAligned(img, 0,  GameScreen.screenHeight(), 36);
            }
        } else {
            GameScreen.drawImageAligned(roleHeads[4], 0, GameScreen.screenHeight(), 36);
        }
        int screenW = GameScreen.screenWidth();
        int top = GameScreen.screenHeight() - 66;
        int centerX = screenW >> 1; 
        int rowY = top + 10; 
        if (role instanceof PlayerCharacter) {
            PlayerCharacter hero = (PlayerCharacter) role;
            int[] stats = {hero.hp, hero.maxHp, hero.currentHp,
                hero.maxHp2, hero.currentMp, hero.maxMp};
            drawStatBars(stats, centerX, rowY);
        } else {
            int[] stats = {role.hp, role.maxHp};
            drawStatBars(stats, centerX, rowY + 9);
        }
    }

    /**
     * Loads the battle HUD images (fonts, role portraits, digit sheets, buff icons, level badges,
     * bar sheet) and reports loading progress 18, 20 and 25 along the way. roleHeads gets six
     * slots, but only 0 to 4 are filled here.
     */
    public static void loadResources() {
        GameState.setLoadingProgress(18);
        bigNumberFont = MathUtil.createImage("/ui_bignumber.png");
        smallNumberFont = MathUtil.createImage("/ui_smallnumber.png");
        roleHeads = new Image[6];
        roleHeads[0] = MathUtil.createImage("/a_rolehead01.png");
        roleHeads[1] = MathUtil.createImage("/a_rolehead05.png");
        roleHeads[2] = MathUtil.createImage("/a_rolehead02.png");
        roleHeads[3] = MathUtil.createImage("/a_rolehead04.png");
        roleHeads[4] = MathUtil.createImage("/ui_81.png");
        barNumberFont = MathUtil.createImage("/ui_15.png");
        verMoveSign = MathUtil.createImage("/ui_verMoveSign.png");
        GameState.setLoadingProgress(20);
        batBigNumber = MathUtil.createImage("/ui_batbignum.png");
        batSmallNumber = MathUtil.createImage("/ui_batsmallnum.png");
        attDefBuffIcon = MathUtil.createImage("/ui_attdefbuficon.png");
        levelBadges = new Image[4];
        levelBadges[0] = MathUtil.createImage("/ui_82.png");
        levelBadges[1] = MathUtil.createImage("/ui_83.png");
        levelBadges[2] = MathUtil.createImage("/ui_84.png");
        levelBadges[3] = MathUtil.createImage("/ui_85.png");
        barFill = MathUtil.createImage("/ui_21.png");
        GameState.setLoadingProgress(25);
    }

    /**
     * Releases the battle HUD images set by the no-argument loadResources, and also clears the tip
     * text and tip lines in GameMenu so the next HUD starts with no tip.
     */
    public static void unloadResources() {
        GameMenu.tipText = "";
        GameMenu.tipLines = new String[0];
        levelBadges = null;
        barFill = null;
        batBigNumber = null;
        batSmallNumber = null;
        attDefBuffIcon = null;
        verMoveSign = null;
        bigNumberFont = null;
        smallNumberFont = null;
        roleHeads = null;
        barNumberFont = null;
    }

    //tooltip
    public static void drawTopTitle() {
        // Draws the top banner and, when GameMenu.tipText is not empty, centers it in the 30-px
        // band.
        int screenW = GameScreen.screenWidth();
        GameScreen.drawBannerFrame(0, 0, screenW, 30, true);
        if (!MathUtil.isEmpty(GameMenu.tipText)) {
            GameScreen.drawLabelBox(GameMenu.tipText, 0, 0, screenW, 30, GameScreen.textColors);
        }
    }

    public static void noop() {}

    /**
     * Draws a bottom-HUD column per party member: the member's level badge and two 53-px ratio
     * bars, with negative values clamped to 0 first. levelBadges is indexed by role id, so it must
     * be loaded (no-argument loadResources) and cover every id. party.mates must hold
     * PlayerCharacter objects.
     */
    private static void drawRoleGrid() {
        int[][] stats = new int[GameState.party.mateCount][];
        Image[] images = new Image[GameState.party.mateCount];
        PlayerCharacter[] roles = (PlayerCharacter[]) GameState.party.mates;
        for (int idx = 0; idx < stats.length; idx++) {
            stats[idx] = new int[6];
            stats[idx][0] = roles[idx].hp;
            stats[idx][1] = roles[idx].maxHp;
            stats[idx][2] = roles[idx].currentHp;
            stats[idx][3] = roles[idx].maxHp2;
            stats[idx][4] = roles[idx].currentMp;
            stats[idx][5] = roles[idx].maxMp;
            images[idx] = levelBadges[roles[idx].id];
        }
        int top = GameScreen.screenHeight() - 66; 
        // Splits the screen between two 17-px margins into three columns. On a 176-px screen each
        // column is 47 px.
        int colW = ((GameScreen.screenWidth() - 17-17) / 3); 
        int rowY = top - 3; 

        // Bar rows start 6 px below the badge, using the height of the first badge for every
        // column.
        int baseY = rowY + images[0].getHeight() + 6;
        for (int i5 = 0; i5 < stats.length; i5++) {
            GameScreen.drawImageRegion(images[i5], 0, 0, images[i5].getWidth(), images[i5].getHeight(), GameScreen.getAlignFlags(false, false),17 + ( colW >> 1) + i5 * colW, rowY, 17);

            int hp = stats[i5][0] > 0 ? stats[i5][0] : 0;
            int maxHp = stats[i5][1] > 0 ? stats[i5][1] : 0;
            int cur = stats[i5][2] > 0 ? stats[i5][2] : 0;
            int maxCur = stats[i5][3] > 0 ?  stats[i5][3] : 0;

            int y1 = baseY + 1;
            // Left edge of the bars for column i: half a column minus 9. On a 176-px screen that
            // is 14 + i * 47.
            int barX = (colW>>1) +17- 17-9 + i5 * colW;
            // A dark 3-px track is filled under each bar first, so the empty part stays visible
            // when drawRatioBar draws only a short fill or none.
            GameScreen.fillRectColored(barX,y1+2, 53, 3, 0x4A4A4A);
            drawRatioBar(barX, y1 + 2, 53, hp, maxHp, barColorsA, true, true);
            GameScreen.fillRectColored(barX,y1+14, 53, 3, 0x4A4A4A);
            drawRatioBar(barX, y1 + 14, 53, cur, maxCur, barColorsB, true, true);
        }
    }
    
    /**
     * Shop screens open by loading group 9 and close by releasing group 1, which clears far more
     * than group 9 loaded.
     */
    public static void beginShop() {
        loadResources(9);
    }
    
    public static void endShop() {
        releaseResources(1);
    }

    /**
     * Highlights row i3 of the six-row slot sheet by drawing the whole attIcon and then the same
     * row from attIconSelected on top of it. i1 and i2 are not read.
     */
    public static void drawSlotCursor(int i1, int i2, int i3) {
        int width = attIcon.getWidth();
        int rowH = attIcon.getHeight() / 6; 
        GameScreen.drawImageAligned(attIcon, 25, 49, 0);
        int y=i3*rowH;
        GameScreen.drawImageRegion(attIconSelected, 0, y, width,rowH , 0,  25, y + 49, 0);
    }
    
    public static void drawRoleTitle(boolean z) {
        // Centers a 43-px name plate. On a 176-px panel nameX is 66, the arrows sit 4 px outside
        // it, and the level figure is right-aligned at nameX + 80.
        int nameX = GameScreen.panelWidth() - 43>>1; 
        GameScreen.drawCenteredOutline(GameMenu.heroes[GameMenu.heroIndex].name, nameX + 1, 29, 43, 13, GameScreen.plainColors, 1, false);
        GameScreen.drawImageAligned(horMoveSign, nameX - 4, 30, 24);
        GameScreen.drawImageAligned(horMoveSign, GameScreen.getAlignFlags(true, false), nameX + 43 + 4, 30, 0);
        Combatant lo = GameMenu.heroes[GameMenu.heroIndex];
        String s1 = Integer.toString(lo.level);
        // Levels below 10 get a leading zero, so 7 prints as "07" and the figure keeps two digits.
        String s2 = lo.level < 10 ? ("0" + s1) : s1;
        GameScreen.drawTextWithImageFont(bigNumberFont, s2, bigNumberWidths, nameX + 80, 32, 24);
        GameScreen.drawStringColored("级", nameX + 85, 28, 0, new int[]{0xFFFFFF, 0});
    }

    /**
     * Draws the bottom battle HUD, with the animated banner only when z is set. The area shows the
     * tip lines centered in 21-px rows, or else the party grid.
     */
    public static void drawTeamMembers(boolean z) {
        int i1 = 0; 
        int screenW = GameScreen.screenWidth();
        int footerY = GameScreen.screenHeight() - 66; 
        if (z) {
            GameScreen.drawBannerWithAnim(0, GameScreen.screenHeight() - 76, screenW, 76, true);
        }
        int listY = footerY + 33; 
        GameScreen.setColor(0xFFFFFF);
        String[] ss = GameMenu.tipLines;
        // Tip lines take priority. The role grid is drawn only when there are no tip lines and the
        // battle cursor is hidden. BattleController.instance must be set on that path.
        if (ss != null) {
            if (ss.length > 0) {
                // With more than one tip line the block moves up 15 px, so two lines sit around
                // the middle of the band.
                int offset = ss.length > 1 ? -15 : 0; 
                for (; i1 < ss.length; i1++) {
                    GameScreen.drawTextAligned(ss[i1], GameScreen.screenWidth() >> 1, i1 * 21 + listY + offset, 3);
                }
            } else if (!BattleController.instance.showCursor) {
                drawRoleGrid();
            }
        } else if (!BattleController.instance.showCursor) {
            drawRoleGrid();
        }
    }
}
