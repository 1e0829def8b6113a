/*
 * Static menu and screen layer of the game: the title screen, pause menu, character menu tabs
 * (status, equipment, items, battle party, quests), shops, forge, battle command selection and
 * several timed text and cutscene displays. Each screen is a blocking loop bracketed by
 * GameState.frameStart/frameEnd that polls GameScreen key state and draws through GameScreen and
 * UiPainter every frame. List screens share one static paging window: setPaging initialises it,
 * updatePage slides it after cycleIndex in the same frame, and sliceNames/sliceItemNames copy the
 * visible rows and set cursorOffset. Character screens rebuild the static heroes array from
 * party.mates and move heroIndex. saveSceneImages/restoreSceneImages bracket menus that load their
 * own resources, and saveHeroList must be paired with restoreHeroList.
 */
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;
import me.gall.verdandi.IDevice;

public final class GameMenu {
	private static final byte FLAG_1 = 1;
	private static final byte FLAG_2 = 2;
	private static final byte FLAG_4 = 4;
	private static final byte FLAG_8 = 8;
	private static final byte FLAG_16 = 16;
	private static final short ACTION_0 = 0;
	private static final short ACTION_1 = 1;
	private static final short ACTION_2 = 2;
	private static final short ACTION_3 = 3;
	private static final short ACTION_4 = 4;
	/**
	 * Current inventory list for the items tab, filled by loadShopList and paged by loadPage;
	 * showHeroMenu sets it back to null when the tab closes.
	 */
	public static Item[] itemList;
	/**
	 * Per-entry counts stored by loadShopList next to itemList; the sell dialog reads
	 * itemIndexList[cursor] as the most that can be sold.
	 */
	private static short[] itemIndexList;
	/**
	 * Count labels for the pageItems slots, rebuilt by loadPage; slots whose pageItems entry is
	 * null keep a null label.
	 */
	public static String[] itemCountTexts;
	/**
	 * Mode last passed to loadShopList (0 items, 1 equipment, 2 and 3 two category-3 subsets); the
	 * items tab picks its action menu and trade call from it.
	 */
	private static int listMode;
	/**
	 * Full mate array stashed by saveHeroList, together with the two counts below, until
	 * restoreHeroList puts them back; restoreHeroList then sets the counts to -1 and this to null.
	 */
	private static Combatant[] savedHeroes;
	private static int savedPartySize;
	private static int savedHeroTotal;
	/**
	 * Sparkle state for showStoryScroll, one row of five shorts per particle: x, y, kind (a
	 * PARTICLE_TABLE row), horizontal drift and a word of flag bits.
	 */
	private static short[][] particles;
	private static final int MENU_ID_6 = 6;
	private static final int MENU_ID_7 = 7;
	private static final int MENU_ID_8 = 8;
	private static final int MENU_ID_9 = 9;
	private static final int MENU_ID_10 = 10;
	public static final String MENU_ABOUT = "游戏关于";
	public static final String MENU_HELP = "游戏帮助";
	public static final String LABEL_SEND = "发送";
	public static final String LABEL_CANCEL = "取消";
	public static final String LABEL_OK = "确定";
	public static final String LABEL_BACK = "返回";
	public static final int OPTION_0 = 0;
	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;
	public static final int OPTION_3 = 3;
	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_4 = 4;
	public static final int LIMIT_999 = 999;
	public static final int ACT_0 = 0;
	public static final int ACT_1 = 1;
	public static final int ACT_2 = 2;
	public static final int ACT_3 = 3;
	public static final int ACT_4 = 4;
	public static final int ACT_5 = 5;
	public static final int ACT_6 = 6;
	public static final int ACT_7 = 7;
	public static final int ACT_8 = 8;
	public static final int ACT_9 = 9;
	public static final int ACT_10 = 10;
	public static final int ACT_11 = 11;
	public static final int ACT_12 = 12;
	private static final int STATE_0 = 0;
	private static final int STATE_1 = 1;
	private static final int STATE_2 = 2;
	private static final int STATE_3 = 3;
	private static final int STATE_4 = 4;
	private static final int STATE_5 = 5;
	public static final String LABEL_LEVEL = "级";
	public static final String MSG_INVENTORY_FULL = "物品已满无法购买";
	public static final String LABEL_SPIRIT = "精气";
	public static final String LABEL_ANGER = "怒气";
	public static final String LABEL_CONSUME = "消耗";
	public static final String LABEL_QI = "气";
	public static final String LABEL_RAGE = "怒";
	public static final String LABEL_LEAVE_PARTY = "出队";
	public static final String LABEL_FIGHT = "参战";
	public static final String LABEL_QUEST = "任务";
	public static final int VALUE_ONE = 1;
	public static final int VALUE_ZERO = 0;
	public static final int VALUE_ONE_ALT = 1;
	public static final int MAX_HP_100 = 100;
	public static final int SIZE_25 = 25;
	public static final int SIZE_20 = 20;
	public static final int WIDTH_66 = 66;
	public static final int HEIGHT_66 = 66;
	public static final int OFFSET_ZERO = 0;
	public static final int OFFSET_25 = 25;
	public static final int CHOICE_NO = 0;
	public static final int CHOICE_YES = 1;
	private static final int SUB_0 = 0;
	private static final int SUB_1 = 1;
	public static final int SORT_0 = 0;
	public static final int SORT_1 = 1;
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final String UNIT_SUFFIX = "个";
	public static final String MSG_EQUIP_REPLACED = "装备已替换";
	public static final String LABEL_TOTAL = "总价： ";
	public static final String LABEL_MONEY = "金钱： ";
	public static final String UNIT_TWO = "两";
	public static final String MSG_NO_ITEMS = "这里没有物品";
	private static final String MSG_NOT_SELECTED = "未选中";
	private static final String MSG_SELL_OK = "出售成功";
	private static final String MSG_BUY_OK = "购买成功";
	public static final int SEL_0 = 0;
	public static final int SEL_1 = 1;
	public static final int SEL_2 = 2;
	public static final int SEL_B_0 = 0;
	public static final int SEL_B_1 = 1;
	public static final int SEL_B_2 = 2;
	public static final int PAGE_0 = 0;
	public static final int PAGE_3 = 3;
	public static final int PAGE_1 = 1;
	public static final int PAGE_2 = 2;
	private static final int TAB_3 = 3;
	private static final int TAB_COUNT_3 = 3;
	private static final int TAB_COUNT_4 = 4;
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	private static final int TYPE_COUNT_4 = 4;
	public static final int OPT_0 = 0;
	public static final int OPT_1 = 1;
	public static final int OPT_2 = 2;
	public static final String[] MAIN_MENU_ITEMS = { "新游戏", "继续游戏", "游戏帮助", "游戏关于", "游戏设置", "退出游戏", "X6俱乐部", "更多游戏", "QQ游戏中心", "精品游戏", "更多精彩", "QQ游戏积分", "QQ游戏论坛" };
	/**
	 * Main-menu entries in display order, each an index into MAIN_MENU_ITEMS and into the rows of
	 * the menu sprite sheet; showTitleMenu may grow it by one entry, so it is not final.
	 */
	public static int[] MENU_ORDER = { 0, 1, 2, 3, 4, 5 };
	private static final String[] SYSTEM_MENU_ITEMS = { "三倍经验", "购买金钱", "继续游戏", "保存记录", "读取记录", "游戏设置", "退出游戏", "剧情提示", "飞行技能", "连升三级", "QQ积分" };
	/**
	 * Display order of the pause menu; showSystemMenu switches on the value stored here, not on
	 * the row number, so rows can be reordered without touching the switch.
	 */
	private static final int[] SYSTEM_MENU_ORDER = { 0, 9, 7, 8, 2, 3, 4, 5, 6 };
	/**
	 * Row labels of the equipment tab; entry 0 labels the set overview row and entries 1 to 5 the
	 * equipment slots, so the row index equals the cursor value.
	 */
	public static final String[] EQUIP_SLOT_NAMES = { "套装", "头盔", "铠甲", "武器", "饰品", "靴子" };
	/**
	 * Category labels of the items tab, one per loadShopList mode 0 to 3.
	 */
	public static final String[] ITEM_TYPE_NAMES = { "药品", "装备", "宝石", "其他" };
	/**
	 * Action menus of the items tab here and below: entry 0 is the use (or forge) action and entry
	 * 1 the sell action, matching the two cases of the action switch.
	 */
	public static String[] CRAFT_MENU_ITEMS = { "锻造武器", "出售宝石" };
	public static final String[] STORY_BRANCH_NAMES = { "主线", "支线" };
	public static final String[] FIGHT_STAT_NAMES = { "生命", "攻击", "暴击" };
	public static final String[] ENERGY_STAT_NAMES = { "精气", "防御", "闪避" };
	public static String[] ITEM_ACTIONS = { "使用药品", "出售药品" };
	public static String[] EQUIP_ACTIONS = { "使用装备", "出售装备" };
	/**
	 * Titles of battle commands 0 to 4, copied into tipText when a command's list opens.
	 */
	public static final String[] BATTLE_COMMAND_NAMES = { "普通攻击", "必杀技", "使用药品", "使用技能", "战斗商店" };
	public static final String[] ITEM_CATEGORY_NAMES = { "装备", "魔魂", "仙石" };
	public static final String[] SHOP_MENU_NAMES = { "购买商品", "退出商店" };
	private static int selectedMenu = 0;
	/**
	 * Party view shared by the character screens; showHeroMenu, showSkillUpgrade and
	 * updateUpgradeBadge rebuild it from the first partySize entries of party.mates, and heroIndex
	 * selects within it.
	 */
	public static PlayerCharacter[] heroes = new PlayerCharacter[0];
	public static int heroIndex = 0;
	/**
	 * Filenames and sheet indexes of effect images dropped by saveSceneImages, used by
	 * restoreSceneImages to reload each image into the same sheet slot.
	 */
	public static String[] savedImageFiles = null;
	public static int[] savedImageIndexes = null;
	/**
	 * Effect sprite files whose images are freed while a full-screen menu is open.
	 */
	public static String[] EFFECT_IMAGES = { "/f_effect.png", "/a_kill.png", "/a_baoqi.png", "/a_blood.png", "/a_water.png" };
	private static final String[] TAB_NAMES = { "状态", "装备", "物品", "战斗", "任务" };
	public static int ITEMS_PER_PAGE = 4;
	/**
	 * Window of up to ITEMS_PER_PAGE inventory entries for the current page, filled by loadPage;
	 * its length is fixed at four regardless of ITEMS_PER_PAGE.
	 */
	public static Item[] pageItems = new Item[4];
	/**
	 * Set by updateUpgradeBadge: whether any party skill can be upgraded now, how many, and the
	 * corner badge actor that exists while any can.
	 */
	public static boolean canUpgradeSkill = false;
	public static Actor upgradeBadge = null;
	public static int upgradeCount = 0;
	/**
	 * Set by refreshUnlocks: whether any tip page is unlocked, the badge actor, how many tips are
	 * unread and the unlocked tip indexes in ascending order.
	 */
	public static boolean hasUnlockable = false;
	public static Actor unlockBadge = null;
	public static Actor[] badges = new Actor[10];
	public static int unlockCount = 0;
	public static int[] unlockIndexes = null;
	/**
	 * Per-tip state: 0 locked, 1 unlocked but unread, 2 read; refreshUnlocks only raises values
	 * below 2 to 1, and showUnlockPages writes 2.
	 */
	public static byte[] unlockStates = new byte[GameState.tipCount];
	public static final String[] EMPTY_LINES = null;
	/**
	 * Mirrors the highlighted battle command after each frame of selectBattleCommand and is reset
	 * to 0 on entry.
	 */
	public static int lastKey = 0;
	public static int selectedCraftIndex = -1;
	public static boolean pageWrap = true;
	public static int scrollOffset = 0;
	/**
	 * Navigation for the six battle commands; the row is the current command and each entry is
	 * another command 0 to 5, matching the cases of the confirm switch in selectBattleCommand.
	 */
	private static final byte[][] COMMAND_NAV_TABLE = { { 4, 3, 2, 1 }, { 4, 0, 2, 3 }, { 0, 3, 5, 1 }, { 4, 1, 2, 0 }, { 5, 3, 0, 1 }, { 2, 3, 4, 1 } };
	/**
	 * Title and wrapped description lines shown by the battle screen while a command list is open;
	 * setTipLines replaces tipLines and the cleanup helpers empty it.
	 */
	public static String tipText = "";
	public static String[] tipLines = new String[0];
	/**
	 * Class-wide flag guarding the fade-in and intro loops of showTitleMenu, cleared by the pause
	 * menu's quit option; methods that declare a local running shadow it.
	 */
	public static boolean running = true;
	/**
	 * Cleared while a full-screen menu (character menu, forge, shop, quest log) is open and set
	 * again on leaving.
	 */
	public static boolean menuActive = true;
	/**
	 * When true, showQuestLog leaves menuActive false on return; showHeroMenu sets it before
	 * opening the quest tab from inside the character menu.
	 */
	public static boolean hasQuit = false;
	/**
	 * Holds GameScreen.textColors for the duration of showDialog and null otherwise.
	 */
	public static int[] cachedList = null;
	/**
	 * Shared paging window: pageStart..pageEnd are the visible rows, pageIndex the page computed
	 * from the cursor, cursorOffset the cursor row inside the window. Only one list can use it at
	 * a time, so nested lists call setPaging again.
	 */
	public static int pageStart = 0;
	public static int pageEnd = 0;
	private static int pageSize = 0;
	public static int cursorOffset = 0;
	public static int pageIndex = 0;
	public static int pageCount = 0;
	public static int totalItems = 0;
	/**
	 * Number of sparkles in showStoryScroll; minX is the left bound below which, allowing 20 px, a
	 * sparkle is respawned.
	 */
	private static short particleCount = 15;
	private static short minX = 0;
	private static short maxX = 0;
	/**
	 * Source rectangles in /ui_lizi.png, one row per sparkle kind: x, y, width, height, passed as
	 * the region arguments of drawImageRegion.
	 */
	private static final byte[][] PARTICLE_TABLE = 
		{ 
		{ 20, 10, 10, 10 }, 
		{ 30, 20, 10, 10 }, 
		{ 20, 30, 20, 10 }, 
		{ 0, 30, 20, 10 }, 
		{ 40, 20, 20, 20 }, 
		{ 30, 0, 30, 20 } 
		};
	/**
	 * Left-column labels of forge rows 0 to 2; row 3 is the forge button.
	 */
	public static final String[] CRAFT_TAB_NAMES = { "装备", "玄石", "矿石" };

	/**
	 * Blocks until confirm and returns the highlighted index. Only up and down move the cursor,
	 * the index is clamped at both ends rather than wrapped, and there is no way to back out.
	 */
	public static int selectOption(String title, String[] options, boolean allowWrap) {
		boolean done = false;
		int index = 0;

		while (!done) {
			GameState.frameStart();

			if (GameScreen.isKeyPressed(17)) {
				index = cycleIndex(index, options.length, false);
			} else if (GameScreen.confirmPressed()) {
				done = true;
			}

			GameScreen.drawMenu(title, options, index, true);

			GameState.frameEnd();
		}

		return index;
	}

	/**
	 * Lets the player pick one hero by name; returns the hero under the cursor on confirm and null
	 * on back, with the cursor clamped at both ends.
	 */
	private static PlayerCharacter selectHero(PlayerCharacter[] heroList) {
		PlayerCharacter chosen = null;
		String[] names = new String[heroList.length];

		for (int i = 0; i < names.length; i++) {
			names[i] = heroList[i].name;
		}

		int index = 0;

		while (true) {
			GameState.frameStart();

			if (GameScreen.confirmPressed()) {
				chosen = heroList[index];
				break;
			}

			if (GameScreen.backPressed()) {
				break;
			}

			if (GameScreen.isKeyPressed(17)) {
				index = cycleIndex(index, names.length, false);
			}

			GameScreen.drawMenu("\u9009\u62e9\u4eba\u7269", names, index,
					false);

			GameState.frameEnd();
		}

		return chosen;
	}

	/**
	 * Picks one material for a forge row from a list with a leading "none" entry, so list index i
	 * stands for materials[i - 1]. Returns -1 for none, the chosen material's typeId on confirm,
	 * or current unchanged on back. The list uses the shared paging with four rows, and tab picks
	 * which of the three left rows is highlighted while choosing.
	 */
	private static short selectCraftMaterial(Item[] materials, int current,
			String[] labels, int tab) {
		// itemNames is one longer than materials: slot 0 receives the "none" label below and slot
		// i is materials[i - 1].
		String[] itemNames = new String[materials.length + 1];
		for (int i = 1; i <= materials.length; i++)
			itemNames[i] = materials[i - 1].name;

		// Labels for the first page before any key press: slot 0 is "none" and slots 1 to 3 take
		// the first three materials; missing ones stay null and are skipped when drawing.
		String[] slotNames = new String[4];
		for (int i = 1; i < slotNames.length; i++)
			if (i - 1 < materials.length)
				slotNames[i] = materials[i - 1].name;

		itemNames[0] = "\u65e0";
		String[] descLines = MathUtil.wrapText("\u9009\u62e9\u5408\u9002\u7684\u7269\u54c1|\u624d\u80fd\u953b\u9020\u5347\u7ea7", '|',
				170);

		slotNames[0] = "\u65e0";
		int index = 0;
		// Four visible rows; e.g. 5 materials give 6 entries, pageEnd 3 and pageCount 2.
		setPaging(4, itemNames.length);

		while (true) {
			GameState.frameStart();

			if (GameScreen.confirmPressed())
				break;

			if (GameScreen.isKeyPressed(17)) {
				index = cycleIndex(index, itemNames.length, false);
				// updatePage must run in the same frame as cycleIndex because it re-reads the up
				// and down keys to decide which way the window moves.
				updatePage(index);
				int page = pageIndex;
				// Rebuilds the four visible labels from pageIndex rather than from
				// pageStart..pageEnd. With 6 entries and the cursor on 5, pageIndex is 1 and the
				// rows show entries 4 and 5 followed by two nulls.
				slotNames = new String[4];
				for (int i = 0; i < 4; i++)
					if (pageSize * page + i < itemNames.length)
						slotNames[i] = itemNames[pageSize * page + i];

				// The description follows the cursor: entry 0 shows the generic prompt, any other
				// entry the material's own description wrapped at 170 px.
				if (index == 0) {
					descLines = MathUtil
							.wrapText("\u9009\u62e9\u5408\u9002\u7684\u7269\u54c1|\u624d\u80fd\u953b\u9020\u5347\u7ea7", '|', 170);
				} else
					descLines = MathUtil
							.wrapText(materials[index - 1].description, '|', 170);
			} else if (GameScreen.backPressed()) {
				return (short) current;
			}

			// The left half repeats drawCraftMenu's layout so the row being edited stays visible;
			// the scrolling list is drawn on the right.
			UiPainter.drawFrame("\u953b\u9020", true);

			int width = GameScreen.panelWidth() - 10;
			// The second card fills the panel below the 110 px top card after removing the 25 px
			// top offset and 19 px of bottom margin.
			int height = GameScreen.panelHeight() - 25 - 17 - 2 - 110;
			GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1],
					5, 25, width, 110);
			GameScreen.drawCardFrame(
					GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1], 5, 137,
					width, height);

			// Centres a 60 px button: (panel width - 60) / 2.
			int btnX = GameScreen.panelWidth() - 60 >> 1;
			for (int i = 0; i < 3; i++) {
				if (i == tab) {
					GameScreen.drawLabelBox(CRAFT_TAB_NAMES[i], 5, i * 30 + 27,
							60, 28, GameScreen.highlightColors);
				} else {
					GameScreen.drawLabelBox(CRAFT_TAB_NAMES[i], 5, i * 30 + 27,
							60, 28, GameScreen.textColors);
				}

			}

			for (int i = 0; i < 3; i++) {
				GameScreen.drawFrame(60, i * 30 + 27, 100, 28, false);
			}

			GameScreen.drawFrame(btnX, 117, 60, 28, false);

			if (tab == 3) {
				GameScreen.drawLabelBox("\u953b\u9020", btnX, 117, 60, 28,
						GameScreen.highlightColors);
			} else {
				GameScreen.drawLabelBox("\u953b\u9020", btnX, 117, 60, 28,
						GameScreen.textColors);
			}

			for (int i = 0; i < 3; i++) {
				if (i == tab) {
					GameScreen.drawLabelBox(labels[i], 60, i * 30 + 27, 100,
							28, GameScreen.highlightColors);
				} else {
					GameScreen.drawLabelBox(labels[i], 60, i * 30 + 27, 100,
							28, GameScreen.textColors);
				}

			}

			int listX = GameScreen.panelWidth() - 100 - 10;

			GameScreen.drawFrame(listX, 30, 100, 100, true);

			for (int i = 0; i < slotNames.length; i++) {
				if (slotNames[i] == null)
					continue;
				// Visible row i is entry pageIndex * pageSize + i, so the highlight lands on the
				// absolute cursor position.
				if (pageIndex * pageSize + i == index) {
					GameScreen.drawLabelBox(slotNames[i], listX, i * 25 + 30,
							100, 25, GameScreen.highlightColors);
				} else {
					GameScreen.drawLabelBox(slotNames[i], listX, i * 25 + 30,
							100, 25, GameScreen.textColors);
				}

			}

			int textWidth = GameScreen.panelWidth() - 10;
			int textHeight = GameScreen.panelHeight() - 154;
			int[] plainColors = GameScreen.plainColors;
			GameScreen.drawTextBlock(descLines, 5, 137, textWidth, textHeight, true);

			GameState.frameEnd();
		}

		// Undoes the one-entry shift of the "none" row to index back into materials.
		short result;
		if (index == 0) {
			result = -1;
		} else {
			index--;
			result = materials[index].typeId;
		}

		return result;
	}

	/**
	 * Modal speech box that pages through text two wrapped lines at a time while the scene keeps
	 * updating and rendering behind it. Any key or pointer event moves on by two lines and the box
	 * closes once the offset passes the last line: five lines show 0-1, 2-3, then 4 with a blank,
	 * and the third press closes it. iconIndex -1 means no portrait.
	 */
	public static void showDialog(int iconIndex, int slot, String title,
			String text, int width, int height) {
		boolean hasIcon = false;
		if (iconIndex != -1) {
			hasIcon = true;
		}

		// The text is split on '|' and wrapped to the screen width minus 30 px.
		String[] lines = MathUtil.splitLines(text, '|',
				GameScreen.screenWidth() - 30, false, 0);
		String[] visible = new String[2];
		int scroll = 0;

		for (int i = 0; i < 2; i++) {
			if (i + 0 >= lines.length) {
				visible[i] = "";
			} else {
				visible[i] = lines[i + 0];
			}

		}

		// Corner images used by drawDialog are loaded into UiPainter's shared fields before the
		// loop starts.
		UiPainter.smallCornerA = GameState.cachedImage("/ui_smallUIJiao1.png");
		UiPainter.smallCornerB = GameState.cachedImage("/ui_smallUIJiao2.png");
		UiPainter.cornerTopLeft = GameState.cachedImage("/ui_jiao1.png");
		UiPainter.spareIcon = GameState.cachedImage("/ui_jiao11.png");

		// The portrait array is created per call, so the portrait for iconIndex is loaded on each
		// call; iconIndex must be below 4.
		Image[] icons = new Image[4];
		if (iconIndex >= 0 && icons[iconIndex] == null) {
			icons[iconIndex] = MathUtil.createImage(UiPainter.portraitPath(iconIndex));
		}

		boolean running = true;
		GameScreen.charWidth();
		int titleWidth = GameScreen.getStringWidth(title) + 10;
		int[] oldTextColors = GameScreen.textColors;
		// cachedList holds the text colours while the dialog runs and is cleared after the loop.
		cachedList = GameScreen.textColors;

		while (running) {
			GameState.frameStart();

			if (GameScreen.isAnyKeyPressed() || GameScreen.isPointerValid()) {
				scroll += 2;

				for (int i = 0; i < 2; i++) {
					if (i + scroll >= lines.length) {
						visible[i] = "";
					} else {
						visible[i] = lines[i + scroll];
					}

				}

				// The closing test runs after the page has advanced, so the last page stays up
				// until one more press.
				if (scroll >= lines.length) {
					running = false;
				}
			}

			if (GameState.scene != null) {
				GameState.scene.updateActors();
			}

			if (GameState.scene != null) {
				GameState.scene.renderFrame();
			}

			UiPainter.drawDialog(iconIndex >= 0 ? icons[iconIndex]
					: null, title, titleWidth, visible, hasIcon);

			GameState.frameEnd();
		}

		cachedList = null;
	}

	/**
	 * Draws the forge screen: three material rows (equipment, stone, ore) with their current
	 * labels, the forge button below them, descLines in the lower card and the two soft keys.
	 * selected 0 to 2 highlights a row and 3 the button, matching craftMenu's four-way cursor.
	 */
	private static void drawCraftMenu(int selected, String[] labels, String[] descLines) {
		UiPainter.drawFrame("\u953b\u9020", true);

		int width = GameScreen.panelWidth() - 10;
		int height = GameScreen.panelHeight() - 25 - 17 - 2 - 110;
		GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1],
				5, 25, width, 110);
		GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1],
				5, 137, width, height);

		// Centres the 60 px forge button: (panel width - 60) / 2.
		int btnX = GameScreen.panelWidth() - 60 >> 1;
		for (int i = 0; i < 3; i++) {
			if (i == selected) {
				GameScreen.drawLabelBox(CRAFT_TAB_NAMES[i], 5, i * 30 + 27, 60, 28,
						GameScreen.highlightColors);
			} else {
				GameScreen.drawLabelBox(CRAFT_TAB_NAMES[i], 5, i * 30 + 27, 60, 28,
						GameScreen.textColors);
			}

		}

		for (int i = 0; i < 3; i++) {
			GameScreen.drawFrame(60, i * 30 + 27, 100, 28, false);
		}

		GameScreen.drawFrame(btnX, 117, 60, 28, false);

		if (selected == 3) {
			GameScreen.drawLabelBox("\u953b\u9020", btnX, 117, 60, 28, GameScreen.highlightColors);
		} else {
			GameScreen.drawLabelBox("\u953b\u9020", btnX, 117, 60, 28, GameScreen.textColors);
		}

		for (int i = 0; i < 3; i++) {
			if (i == selected) {
				GameScreen.drawLabelBox(labels[i], 60, i * 30 + 27, 100, 28, GameScreen.highlightColors);
			} else {
				GameScreen.drawLabelBox(labels[i], 60, i * 30 + 27, 100, 28, GameScreen.textColors);
			}

		}

		int[] plainColors = GameScreen.plainColors;
		GameScreen.drawTextBlock(descLines, 5, 137, width, height, true);
		GameScreen.drawSoftKeys("\u953b\u9020", "\u8fd4\u56de");
	}

	/**
	 * Draws an edge arrow pointing toward `from` when it is far from `to`. Nothing is drawn while
	 * both axis distances are under half the screen. The arrow sits three quarters of the way from
	 * `to` toward `from`, shifted into screen space by the scene camera and clamped so the sprite
	 * stays inside the screen.
	 */
	public static void drawPointer(Actor from, Actor to) {
		int fromX = from.posX;
		int fromY = from.posY;
		int toX = to.posX;
		int toY = to.posY;
		int dx = fromX - toX;
		int dy = fromY - toY;
		// The direction index selects one of eight entries in the flip and frame tables below, so
		// directionIndex must return 0 to 7.
		int angle = MathUtil.directionIndex(MathUtil.angle(fromX, fromY, toX, toY));
		Image arrow = GameState.cachedImage("/u_43.png");
		// The sheet holds three arrow frames side by side; each is a third of the image width.
		int arrowW = arrow.getWidth() / 3;
		int arrowH = arrow.getHeight();
		int screenW = GameScreen.screenWidth();
		int screenH = GameScreen.screenHeight();

		if (Math.abs(dx) < screenW / 2 && Math.abs(dy) < screenH / 2) {
			return;
		}

		// Example: `from` 400 px right of `to`, `to` at x 100 and camera at 0 give px = 300 + 100
		// = 400, which is then clamped to at most the screen width minus one arrow width.
		int px = dx * 3 / 4 + to.posX - GameState.scene.cameraX;
		int py = dy * 3 / 4 + to.posY - GameState.scene.cameraY;
		int clampX = MathUtil.clamp(px, arrowW, screenW - arrowW);
		int clampY = MathUtil.clamp(py, arrowH, screenH - arrowH);
		// Eight directions come from three frames plus mirroring: each pair is the horizontal and
		// vertical flip for getAlignFlags, and frameIndex picks which third of the sheet to draw.
		boolean[][] flips = {
				{ true, false }, { true, false }, { false, false },
				{ false, false }, { false, false }, { false, true },
				{ false, true }, { true, true } };
		int[] frameIndex = { 1, 2, 0, 2, 1, 2, 0, 2 };
		GameScreen.drawImageRegion(arrow, frameIndex[angle] * arrowW, 0, arrowW,
				arrowH, GameScreen.getAlignFlags(flips[angle][0], flips[angle][1]), clampX
						- arrowW / 2, clampY - arrowH / 2, 0);
	}

	/**
	 * Reopens the battle command menu with the command sprite on `direction` and clears the list
	 * title.
	 */
	private static void setBattleMode(BattleController battle, int direction) {
		battle.menuOpen = true;
		if (battle.flashSprite != null) {
			BattleController.showCommandSprite(battle.flashSprite, direction, 2);
		}

		tipText = null;
	}

	/**
	 * Shows text as a message box one wrapped line at a time. Each line can slide in over
	 * `duration` eased steps, and the box moves on with confirm, back or pointer, or on its own
	 * when pause is positive. Empty text returns at once, and with animations disabled the slide
	 * is skipped.
	 */
	public static void showDialogText(String text, int duration, int pause,
			boolean repeat) {
		if (MathUtil.isEmpty(text)) {
			return;
		}

		if (!GameState.animationsEnabled) {
			// duration -1 leaves xs and ys empty, so every slide loop below runs zero frames.
			duration = -1;
		}

		int width = GameScreen.screenWidth();
		int height = GameScreen.screenHeight();
		if (GameScreen.hasOffset()) {
			width = GameScreen.panelWidth();
			height = GameScreen.panelHeight();
		}

		// Final box x and height; the slide interpolates x from 0 to boxX and y from 0 to lineH.
		int boxX = width + 0;
		int textW = boxX - 10;
		int lineH = GameScreen.fontHeight() + 10;
		int[] xs = new int[0];
		int[] ys = new int[0];

		if (duration > 0) {
			xs = MathUtil.easeSteps(duration, 0, boxX, false);
			ys = MathUtil.easeSteps(duration, 0, lineH, false);
		}

		// Lines are split on '|' and wrapped to the box width; lines[0] is read below, so the
		// split must yield at least one line.
		String[] lines = MathUtil.splitLines(text, '|', textW, false, 0);

		for (int i = 0; i < xs.length; i++) {
			GameState.frameStart();
			UiPainter.drawMessage(lines[0], width, height, xs[i], ys[i], false,
					repeat);
			GameState.frameEnd();
		}

		boolean running = true;
		int lineIndex = 0;
		int countdown = pause;

		while (running) {
			GameState.frameStart();
			UiPainter.drawMessage(lines[lineIndex], width, height, boxX, lineH,
					false, repeat);
			boolean advance = false;

			if (GameScreen.confirmPressed() || GameScreen.backPressed()
					|| GameScreen.isPointerValid()) {
				advance = true;
			}

			int nextCountdown;
			// Auto-advance trace for pause 20: the countdown goes 20, 19, ... and is -1 on the
			// 22nd frame, which advances; after an advance it restarts at pause for the next line.
			// A pause of 0 or less waits for input only.
			if (pause > 0) {
				nextCountdown = countdown - 1;
				// the timeout fires once the countdown has already gone below zero
				if (countdown < 0) {
					advance = true;
				}
			} else {
				nextCountdown = countdown;
			}

			if (advance) {
				lineIndex++;
				// Past the last line the loop ends without sliding anything in.
				if (lineIndex >= lines.length) {
					countdown = nextCountdown;
					running = false;
				} else {
					countdown = pause;
				}
			} else {
				countdown = nextCountdown;
			}

			GameState.frameEnd();

			// The slide animation only plays when a new line was reached this frame.
			if (!advance || !running) {
				continue;
			}

			for (int i = 0; i < xs.length; i++) {
				GameState.frameStart();
				UiPainter.drawMessage(lines[lineIndex], width, height, xs[i], ys[i],
						false, repeat);
				GameState.frameEnd();
			}
		}
	}

	/**
	 * Reveals text one character at a time in a centred box, then waits on the complete text for
	 * confirm or back. vertical true wraps to the screen width minus 70 and lays lines out as
	 * rows; false wraps to the screen height minus the margins and 50 px and swaps box width and
	 * height, so each line becomes a column. Text with no characters returns at once.
	 */
	public static void showScrollText(String text, int lineCount,
			boolean vertical, int margin, boolean wide, boolean repeat) {
		String[] lines;

		if (vertical) {
			lines = MathUtil.splitLines(text, '|', GameScreen.screenWidth() - 70, false,
					0);
		} else {
			lines = MathUtil.splitLines(text, '|', GameScreen.screenHeight() - margin * 2 - 50,
					false, 0);
		}
		// A cell is one character width plus 1 px by one font height plus 2 px; the box size comes
		// from the longest line and the line count.
		int charW = GameScreen.charWidth() + 1;
		int lineH = GameScreen.fontHeight() + 2;

		int maxW = 0;
		int totalChars = 0;

		for (int i = 0; i < lines.length; i++) {
			totalChars = lines[i].length() + totalChars;
			maxW = Math.max(maxW, lines[i].length() * charW);
		}

		int boxW;
		int boxH;
		int boxStep;
		int cellStep;

		// Column layout trace: 3 lines at font height 14 give lineH 16 and boxW 48; a longest line
		// of 10 characters at charW 13 gives boxH 130.
		if (!vertical) {
			boxW = lineH * lines.length;
			boxH = maxW;
			boxStep = lineH;
			cellStep = charW;
		} else {
			boxW = maxW;
			boxH = lineH * lines.length;
			boxStep = charW;
			cellStep = lineH;
		}

		// The box is centred on the screen.
		int boxX = GameScreen.screenWidth() - boxW >> 1;
		int boxY = GameScreen.screenHeight() - boxH >> 1;
		int step = 1;

		// Each pass builds a jagged array holding the first `shown` characters in reading order;
		// later cells stay null and are not drawn.
		for (int shown = 1; shown <= totalChars; shown++) {
			String[][] partial = new String[lines.length][];
			int count = 0;

			if (shown != 0) {
				for (int i = 0; i < partial.length; i++) {
					partial[i] = new String[lines[i].length()];

					for (int j = 0; j < partial[i].length; j++) {
						char c = lines[i].charAt(j);
						partial[i][j] = String.valueOf(c);
						count++;

						if (count >= shown) {
							break;
						}
					}

					if (count >= shown) {
						break;
					}
				}
			}

			// Each character gets a budget of 5, reduced by step each frame. step starts at 1, so
			// the first character stays two frames; after that step is 5, or 10 while a key is
			// held, and each character stays one frame. On the last character the loop runs until
			// confirm or back.
			int duration = 5;

			while (duration > 0 || shown == totalChars) {
				GameState.frameStart();
				UiPainter.drawScrollText(partial, vertical, boxX, boxY, boxW, boxH,
						boxStep, cellStep, margin, wide, repeat);
				duration -= step;

				if (shown == totalChars
						&& (GameScreen.confirmPressed() || GameScreen.backPressed())) {
					break;
				}

				step = GameScreen.isAnyKeyHeld() ? 10 : 5;

				GameState.frameEnd();
			}
		}
	}

	/**
	 * Rebuilds unlockIndexes for `hero`. Tips below tipLevels.length unlock by level; later tips
	 * are listed whenever their state is already above 0. Newly reached level tips are marked 1
	 * and counted as unread along with any listed tip still at 1. When anything is listed the
	 * unlock badge is created once.
	 */
	public static void refreshUnlocks(PlayerCharacter hero) {
		hasUnlockable = false;
		unlockCount = 0;
		unlockIndexes = null;
		Vector vector = new Vector();

		for (int i = 0; i < GameState.tipCount; i++) {
			if (i < GameState.tipLevels.length) {
				// These two story checks don't depend on i, so when either holds no level tip is
				// listed in this pass: at level 50 while storyFlags[83] is 0 or less, or whenever
				// storyFlags[57] is 1.
				if (hero.level == 50
						&& GameState.storyFlags[83] <= 0) {
					continue;
				}

				if (GameState.storyFlags[57] == 1) {
					continue;
				}

				// Example: tipLevels[i] 10 and hero level 12 list tip i; a state of 0 becomes 1
				// and counts as unread, while a state of 2 stays read.
				if (hero.level >= GameState.tipLevels[i]) {
					vector.addElement(String.valueOf(i));

					if (unlockStates[i] < 2) {
						unlockStates[i] = 1;
						unlockCount++;
					}
				}

				continue;
			}

			if (unlockStates[i] > 0) {
				vector.addElement(String.valueOf(i));

				if (unlockStates[i] == 1) {
					unlockCount++;
				}
			}
		}

		if (!vector.isEmpty()) {
			unlockIndexes = new int[vector.size()];

			for (int i = 0; i < unlockIndexes.length; i++) {
				// The indexes pass through the Vector as strings and are parsed back, keeping
				// ascending order.
				unlockIndexes[i] = Integer.parseInt(String.valueOf(vector
						.elementAt(i)));
			}

			hasUnlockable = true;
			// The badge is made once: copied from upgradeBadge when that exists, otherwise loaded,
			// then switched to action 1 and placed 40 px from the right edge at y 28.
			if (unlockBadge == null) {
				if (upgradeBadge != null) {
					unlockBadge = upgradeBadge.duplicate();
				} else {
					unlockBadge = new Actor("/a_jiaobiao", 0, true);
				}

				unlockBadge.setActionId(1, true);
				unlockBadge.posX = GameScreen.screenWidth() - 40;
				unlockBadge.posY = 28;
				unlockBadge.playForward = true;
			} else if (!hasUnlockable) {
				unlockBadge = null;
			}
		}
	}

	/**
	 * Pause menu over the frozen scene. Rows come from SYSTEM_MENU_ORDER and confirm dispatches on
	 * the underlying SYSTEM_MENU_ITEMS index. Save, money purchase and settings return to the
	 * menu; continue, quest hint, flight skill, a successful load and quit close it. Resources 0
	 * are loaded on entry and released on exit.
	 */
	public static void showSystemMenu(GameScene scene) {
		GameScreen.fontHeight();
		GameScreen.charWidth();
		String[] options = new String[SYSTEM_MENU_ORDER.length];

		for (int i = 0; i < options.length; i++) {
			options[i] = SYSTEM_MENU_ITEMS[SYSTEM_MENU_ORDER[i]];
		}

		UiPainter.loadResources(0);
		// This local shadows the class field; the quit case writes GameMenu.running explicitly to
		// reach the field.
		boolean running = true;
		int index = 0;

		while (running) {
			GameState.frameStart();

			scene.renderFrame();
			GameScreen.resetClip();
			GameScreen.dimScreen();
			GameScreen.drawOptionMenuFull(null, options, index, true, false);

			if (GameScreen.isKeyPressed(17)) {
				// Wraps at both ends, unlike most lists in this class.
				index = cycleIndex(index, options.length, true);
			} else if (GameScreen.confirmPressed()) {
				switch (SYSTEM_MENU_ORDER[index]) {
				case 0:
					// The boost opens only while expScale is below 3 and storyFlags[83] is 1,
					// and only after the paid unlock succeeds.
					if (GameState.expScale < 3) {
						if (GameState.storyFlags[83] != 1) {
							showDialogText("\u6682\u65f6\u4e0d\u80fd\u5f00\u542f",
									3, -1, false);
						} else {
							if (tryUnlockFeature(1)) {
								GameState.startExpBoost();
							}
						}
					} else {
						showDialogText("\u4e09\u500d\u7ecf\u9a8c\u5df2\u7ecf\u5f00\u542f", 3,
								-1, false);
					}
					break;
				case 3:
					// accessRecord(true) saves; the load case below passes false and only closes
					// the menu when it returns true.
					GameState.accessRecord(true);
					break;
				case 7:
					showDialog(-1, -1, "\u4efb\u52a1", GameState.questHint,
							GameScreen.screenWidth() >> 1,
							GameScreen.screenHeight() >> 1);
					running = false;
					break;
				case 8:
					// The skill option hands over to the hero actor and closes the menu.
					scene.heroActor.handleSkillUse(true);
					running = false;
					break;
				case 2:
					running = false;
					break;
				case 1:
					// Buying money goes through paid feature 2; key state is reset once the
					// payment flow returns.
					tryUnlockFeature(2);
					GameScreen.resetKeys();
					break;
				case 5:
					GameState.showSettings();
					break;
				case 4:
					if (GameState.accessRecord(false)) {
						GameState.applyLoadedRecord();
						running = false;
					}
					break;
				case 6:
					// Quit moves to scene 0 and clears the class-wide running flag, so
					// showTitleMenu's fade-in and intro loops are skipped while it stays false.
					GameState.changeScene(0, -1, -1, -1);
					GameMenu.running = false;
					running = false;
					break;
				case 9:
					// The three-level boost is refused when any active mate is level 97 or more
					// (reason 1) or storyFlags[83] is not 1 (reason 2, checked last so it wins).
					// Otherwise feature 4 must be paid, after which each mate gets three rounds of
					// recalcStats(1) and learnLevelSkill with the upgrade badge recounted each
					// round.
					int blockReason = -1;
					boolean canLevel = true;

					for (int i = 0; i < GameState.party.mateCount; i++) {
						if (GameState.party.mates[i].level >= 97) {
							blockReason = 1;
							canLevel = false;
						}
					}

					if (GameState.storyFlags[83] != 1) {
						blockReason = 2;
						canLevel = false;
					}

					if (canLevel) {
						if (tryUnlockFeature(4)) {
							for (int i = 0; i < GameState.party.mateCount; i++) {
								PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[i];

								for (int j = 0; j < 3; j++) {
									hero.recalcStats(1);
									hero.learnLevelSkill();
									updateUpgradeBadge();
								}

								// Each hero is flagged for refresh and reset after its three
								// levels, then a per-hero message is shown.
								hero.needsRefresh = true;
								hero.resetForBattle();
								showDialogText(hero.name + "\u7b49\u7ea7\u63d0\u53473\u7ea7", -1, -1, false);
							}
						}
					} else {
						switch (blockReason) {
						case 0:
							showDialogText("没有开启等级限制|暂时不能连升三级", -1, -1, false);
							break;
						case 1:
							showDialogText("由于剧情需要|现在不可购买", -1, -1, false);
							break;
						case 2:
							showDialogText("由于剧情需要|暂时不可购买", -1, -1, false);
							break;
						}
					}

					// Tips unlock by level, so the list is rebuilt from the lead mate after any
					// attempt.
					refreshUnlocks((PlayerCharacter) GameState.party.mates[0]);
					break;
				}
			} else if (GameScreen.backPressed()) {
				running = false;
			}

			GameState.frameEnd();
		}

		UiPainter.releaseResources(0);
	}

	/**
	 * Quantity picker for one purchase between 1 and max. Up and down, with key repeat, change the
	 * amount and go through wrapIndex at both ends. Confirm buys through tradeEquip when kind is 0
	 * or tradeItem when kind is 1, with direction 1 (the sell path passes 0), and returns true;
	 * back returns false. silent is passed on to drawQuantity.
	 */
	private static boolean buyItem(int max, int kind, Item item,
			boolean silent) {
		boolean bought = true;
		int quantity = 1;

		while (true) {
			GameState.frameStart();
			if (GameScreen.backPressed()) {
				return false;
			}

			if (GameScreen.isKeyPressedOrRepeated(17)) {
				if (GameScreen.isKeyPressedOrRepeated(1)) {
					quantity--;
				}
				if (GameScreen.isKeyPressedOrRepeated(16)) {
					quantity++;
				}

				quantity = MathUtil.wrapIndex(quantity, 1, max);
			} else if (GameScreen.confirmPressed()) {
				boolean purchased;

				if (kind == 0) {
					purchased = GameState.party.tradeEquip(item, quantity, 1);
				} else if (kind == 1) {
					purchased = GameState.party.tradeItem(item, quantity, 1);
				} else {
					purchased = false;
				}

				if (purchased) {
					showDialogText("\u8d2d\u4e70\u6210\u529f", 3, 20, false);
				}

				return bought;
			}

			UiPainter.drawQuantity(item.name, item.price, quantity, max,
					silent);
			GameState.frameEnd();
		}
	}

	/**
	 * Runs the command menu for one actor. Returns true once an action is committed to
	 * battle.actionMode (0 attack, 1 skill, 2 item, 3 for command 1, 4 for command 5) and false on
	 * back. Failed actions fall back into the menu on the same command.
	 */
	public static boolean selectBattleCommand(PlayerCharacter actor, BattleController battle) {
		// lastKey starts at 0, the same command the sprite is placed on just below.
		lastKey = 0;
		BattleController.resetInput();
		setBattleMode(battle, 0);
		byte command = 0;

		while (true) {
			GameState.frameStart();
			battle.renderFrame();
			byte next;

			if (!GameScreen.confirmPressed()) {
				if (GameScreen.backPressed()) {
					cleanupBattle(battle);
					battle.waitingInput = false;
					return false;
				}

				// Mask 85 is the sum of the four direction masks 1, 4, 16 and 64 tested below.
				if (GameScreen.isKeyPressed(85)) {
					// each row lists the command reached by up, left, down, right
					if (GameScreen.isKeyPressed(1)) {
						next = COMMAND_NAV_TABLE[command][0];
					} else if (GameScreen.isKeyPressed(64)) {
						next = COMMAND_NAV_TABLE[command][1];
					} else if (GameScreen.isKeyPressed(16)) {
						next = COMMAND_NAV_TABLE[command][2];
					} else if (GameScreen.isKeyPressed(4)) {
						next = COMMAND_NAV_TABLE[command][3];
					} else {
						next = command;
					}

					// The command sprite only moves when the highlight actually changes.
					if (command != next && battle.flashSprite != null) {
						BattleController.showCommandSprite(battle.flashSprite, next, 2);
					}
				} else {
					next = command;
				}
			} else {
				// The choice is recorded on the actor and the actor becomes the battle's active
				// one before any list is built; itemCost mode 0 reads
				// BattleController.instance.activeActor.
				actor.lastSkill = command;
				battle.activeActor = actor;

				switch (command) {
				case 0:
					cleanupBattle(battle);
					battle.waitingInput = false;
					// Plain attack: if no target is chosen the menu reopens on the same command.
					if (battle.collectTargets(actor)) {
						battle.actionMode = 0;
						return true;
					}

					setBattleMode(battle, command);
					next = command;
					break;
				case 1:
					// Command 1 needs no list: it closes the menu and commits actionMode 3.
					cleanupBattle(battle);
					battle.actionMode = 3;
					battle.waitingInput = false;
					return true;
				case 2: {
					// Usable items are the party items of categories 0 and 2, listed once per
					// command; an empty list shows a message and keeps the menu.
					Item[] items = GameState.party.listItems(new int[] { 0, 2 }, null);
					if (items.length == 0) {
						showDialogText("\u7269\u54c1\u5217\u8868\u4e3a\u7a7a", 3, 10, false);
						next = command;
						break;
					}

					tipText = BATTLE_COMMAND_NAMES[command];
					prepareBattle(battle);
					boolean finished = false;

					// The outer loop rebuilds the list with the cursor at 0 whenever target
					// selection fails; back sets finished and returns to the command menu.
					while (!finished) {
						int cursor = 0;
						String[] names = namesOf(items);
						int cost = itemCost(items[0], 1);
						setTipLines(items[0].description);
						setPaging(3, items.length);

						while (true) {
							GameState.frameStart();

							if (GameScreen.confirmPressed()) {
								BattleController.nextScript = items[cursor];

								// specialOnly items need BattleController.autoSkip and normalOnly
								// items need canEscape; otherwise a message appears and the list
								// stays open.
								if (BattleController.nextScript.specialOnly && !BattleController.autoSkip) {
									showDialogText("\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528", 3, -1, false);
								} else if (BattleController.nextScript.normalOnly && !BattleController.canEscape) {
									showDialogText("\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528", 3, -1, false);
								} else {
									// The list is hidden and the battle paused for target
									// selection; success commits actionMode 2 with the item in
									// nextScript.
									cleanupBattleFlags(battle);
									battle.waitingInput = false;
									if (battle.findTargetsForScript()) {
										battle.actionMode = 2;
										return true;
									}

									tipText = BATTLE_COMMAND_NAMES[command];
									BattleController.resetInput();
									// Target selection failed: the list is shown again and the
									// inner loop breaks so the outer loop rebuilds it.
									setBattleState(battle);
									break;
								}
							} else if (GameScreen.backPressed()) {
								endBattleTurn(battle, command);
								finished = true;
								break;
							} else if (GameScreen.isKeyPressed(17)) {
								cursor = cycleIndex(cursor, items.length, false);
								updatePage(cursor);
								setTipLines(items[cursor].description);
								cost = itemCost(items[cursor], 1);
							}

							battle.renderFrame();
							// The number beside each row is the item count (itemCost mode 1); the
							// last argument selects the list style.
							UiPainter.drawBattleList(sliceNames(cursor, names), cursorOffset, cost, 2);
							GameState.frameEnd();
						}
					}

					next = command;
					break;
				}
				case 3: {
					// Skills come from the actor's usable list as Item records; an empty list
					// shows a message and keeps the menu.
					Vector skills = actor.usableSkills();
					if (skills.size() == 0) {
						showDialogText("\u6280\u80fd\u5217\u8868\u4e3a\u7a7a", 3, 10, false);
						next = command;
						break;
					}

					boolean finished = false;
					tipText = BATTLE_COMMAND_NAMES[command];
					prepareBattle(battle);

					while (!finished) {
						int cursor = 0;
						Item[] list = new Item[skills.size()];
						for (int i = 0; i < list.length; i++) {
							list[i] = (Item) skills.elementAt(i);
						}

						String[] names = namesOf(list);
						int cost = itemCost(list[0], 0);
						setTipLines(list[0].description);
						setPaging(3, list.length);

						while (true) {
							GameState.frameStart();

							if (GameScreen.confirmPressed()) {
								PlayerCharacter user = actor;
								Item skill = list[cursor];

								// Cost fields are added to the current pools, so a negative total
								// means the actor can't pay. Example: 30 current, spiritCost -20
								// and spiritCostPercent -10 of maxHp2 200 give 30 - 20 - 20 = -10,
								// refused with the first message. The three pools are checked in
								// order and only the first shortfall is reported.
								if (user.currentHp + skill.spiritCost + skill.spiritCostPercent * user.maxHp2 / 100 < 0
										|| user.currentMp + skill.rageCost + skill.rageCostPercent * user.maxMp / 100 < 0
										|| user.hp + skill.hpCost + skill.hpCostPercent * user.maxHp / 100 < 0) {
									if (user.currentHp + skill.spiritCost + skill.spiritCostPercent * user.maxHp2 / 100 < 0) {
										showDialogText("\u7cbe\u6c14\u4e0d\u8db3", 3, -1, false);
									} else if (user.currentMp + skill.rageCost + skill.rageCostPercent * user.maxMp / 100 < 0) {
										showDialogText("\u6012\u6c14\u4e0d\u8db3", 3, -1, false);
									} else {
										int remaining = user.hp + skill.hpCost;
										byte percent = skill.hpCostPercent;
										if (user.maxHp * percent / 100 + remaining < 0) {
											showDialogText("\u8840\u91cf\u4e0d\u591f", 3, -1, false);
										}
									}
								} else {
									BattleController.currentScript = skill;

									// In a story battle, for one particular actor name, the
									// skill's typeId is looked up in comboSkillIds; a hit makes
									// the battle multi-round with the matching round count, a miss
									// turns multi-round off.
									if (battle.storyBattle && user.name.equals("\u6c5f\u6f2b\u5929")) {
										int position = MathUtil.indexOf(BattleController.currentScript.typeId, GameState.comboSkillIds);
										if (position >= 0) {
											battle.multiRound = true;
											battle.roundLimit = GameState.comboSkillRounds[position];
										} else {
											battle.multiRound = false;
										}
									}

									cleanupBattleFlags(battle);
									battle.waitingInput = false;
									// Success commits actionMode 1 with the skill in
									// currentScript.
									if (battle.findTargetsForSkill()) {
										battle.actionMode = 1;
										return true;
									}

									BattleController.resetInput();
									tipText = BATTLE_COMMAND_NAMES[command];
									setBattleState(battle);
									setTipLines((String) null);
									break;
								}
							} else if (GameScreen.backPressed()) {
								finished = true;
								endBattleTurn(battle, command);
								setTipLines((String) null);
								break;
							} else if (GameScreen.isKeyPressed(17)) {
								cursor = cycleIndex(cursor, list.length, false);
								updatePage(cursor);
								setTipLines(list[cursor].description);
								cost = itemCost(list[cursor], 0);
							}

							battle.renderFrame();
							String[] pageNames = sliceNames(cursor, names);
							// costType 0 and other cost types are drawn in different list styles.
							if (list[cursor].costType == 0) {
								UiPainter.drawBattleList(pageNames, cursorOffset, cost, 0);
							} else {
								UiPainter.drawBattleList(pageNames, cursorOffset, cost, 3);
							}
							GameState.frameEnd();
						}
					}

					next = command;
					break;
				}
				case 4: {
					tipText = BATTLE_COMMAND_NAMES[command];
					prepareBattle(battle);
					// Battle shop: stock ids load records from table 1; the stock must be
					// non-empty because entry 0 seeds the cost and description.
					short[] stock = GameState.battleShopItems;
					Item[] goods = new Item[stock.length];
					for (int i = 0; i < stock.length; i++) {
						goods[i] = GameDataTables.loadRecord(1, stock[i]);
					}

					int cursor = 0;
					String[] names = namesOf(goods);
					int cost = itemCost(goods[0], 2);
					setTipLines(goods[0].description);
					setPaging(3, goods.length);

					while (true) {
						GameState.frameStart();

						if (GameScreen.confirmPressed()) {
							Item good = goods[cursor];
							// buyableCount 0 means no more of this item fits; otherwise buyItem
							// offers 1 to buyable.
							int buyable = GameState.party.buyableCount(good.typeId, 1);
							if (buyable == 0) {
								showDialogText("\u7269\u54c1\u5df2\u6ee1\u65e0\u6cd5\u8d2d\u4e70", 3, 10, true);
							} else {
								buyItem(buyable, 1, good, true);
							}
						} else {
							// Back is the only way out of the shop; the break leaves the shop loop
							// and the following one leaves the switch.
							if (GameScreen.backPressed()) {
								endBattleTurn(battle, command);
								next = command;
								break;
							}

							if (GameScreen.isKeyPressed(17)) {
								cursor = cycleIndex(cursor, goods.length, false);
								updatePage(cursor);
								setTipLines(goods[cursor].description);
								cost = itemCost(goods[cursor], 2);
							}
						}

						battle.renderFrame();
						UiPainter.drawBattleList(sliceNames(cursor, names), cursorOffset, cost, 1);
						GameState.frameEnd();
					}
					break;
				}
				case 5:
					// Command 5 needs a battle that allows escape and payments enabled; paid
					// feature 5 then commits actionMode 4.
					if (BattleController.canEscape) {
						if (!GameState.paymentEnabled) {
							showDialogText("\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528", 3, 10, false);
							next = command;
							break;
						}

						if (tryUnlockFeature(5)) {
							cleanupBattle(battle);
							battle.waitingInput = false;
							battle.actionMode = 4;
							return true;
						}

						next = command;
						break;
					}

					showDialogText("\u6b64\u6218\u6597\u65e0\u6cd5\u4f7f\u7528", 3, 10, false);
					next = command;
					break;
				default:
					next = command;
					break;
				}
			}

			// lastKey and command take the new highlight after every frame, including when a
			// failed action left it on the same command.
			lastKey = next;
			GameState.frameEnd();
			command = next;
		}
	}

	/**
	 * Applies a used item to one hero and returns whether it took effect, so the caller removes a
	 * unit only then. Category 0 restores three pools, category 1 teaches a skill, and any other
	 * category prints a console message and returns false.
	 */
	private static boolean applyItemEffect(PlayerCharacter hero, Item item) {
		boolean applied = false;

		switch (item.category) {
		case 0:
			hero.needsRefresh = true;
			int oldHp = hero.hp;
			// Each pool gains a percent of its maximum plus a flat amount and is clamped to
			// 0..max. Example: maxHp 500, 20% and 50 flat on hp 400 give 550, clamped to 500, and
			// the message reports +100.
			hero.hp = hero.maxHp * item.hpPercent / 100 + item.hpFlat
					+ hero.hp;
			hero.hp = MathUtil.clamp(hero.hp, 0, hero.maxHp);

			// currentHp is bounded by maxHp2 and currentMp by maxMp; these are the same pools the
			// skill cost checks in selectBattleCommand read.
			int oldSp = hero.currentHp;
			hero.currentHp = hero.maxHp2 * item.energyPercent / 100 + item.energyFlat
					+ hero.currentHp;
			hero.currentHp = MathUtil
					.clamp(hero.currentHp, 0, hero.maxHp2);

			int oldMp = hero.currentMp;
			hero.currentMp = hero.maxMp * item.moodPercent / 100 + item.moodFlat
					+ hero.currentMp;
			hero.currentMp = MathUtil.clamp(hero.currentMp, 0,
					hero.maxMp);

			StringBuffer buffer = new StringBuffer();
			buffer.append(hero.name).append("\u72b6\u6001\u6062\u590d");

			// Only pools that actually rose are listed, each on its own '|' separated line.
			if (hero.hp - oldHp > 0) {
				buffer.append("|\u751f\u547d +").append(hero.hp - oldHp);
			}

			if (hero.currentHp - oldSp > 0) {
				buffer.append("|\u7cbe\u6c14 +").append(hero.currentHp - oldSp);
			}

			if (hero.currentMp - oldMp > 0) {
				buffer.append("|\u6012\u6c14 +").append(hero.currentMp - oldMp);
			}

			showDialogText(buffer.toString(), 3, 20, false);
			applied = true;
			break;
		case 1:
			// A skill item is refused when the skill is already in extraData, or when learnerId is
			// non-zero and learnerId - 1 isn't this hero's id; learnerId 0 lets any hero learn it.
			if (MathUtil.indexOf(item.skillId, hero.extraData) >= 0) {
				showDialogText("\u6280\u80fd\u5df2\u7ecf\u5b66\u8fc7", 3, 20,
						false);
			} else if (item.learnerId != 0
					&& item.learnerId - 1 != hero.id) {
				showDialogText(hero.name + "\u4e0d\u80fd\u9886\u609f", 3, 20, false);
			} else {
				// learnSkill returns the text to show, or null when the skill can't be learned.
				String learned = hero.learnSkill(item.skillId);

				if (learned == null) {
					showDialogText("\u65e0\u6cd5\u5b66\u4e60\u8be5\u6280\u80fd", 3, 20, false);
				} else {
					showDialogText(learned, 3, 20, false);
					applied = true;
				}
			}
			break;
		default:
			System.out
					.println("\u7269\u54c1\u7c7b\u578b\u4e0d\u5bf9\uff0c\u8bf7\u68c0\u67e5\uff0citem.datatype="
							+ item.category);
			break;
		}

		return applied;
	}

	/**
	 * Copies the window names[pageStart..pageEnd] into an array of pageSize and sets cursorOffset
	 * to the row of `selected` in it, or 0 when it lies outside. Example: window 2..4, pageSize 3,
	 * selected 3 give names 2, 3, 4 and cursorOffset 1. Rows past pageEnd stay null.
	 */
	private static String[] sliceNames(int selected, String[] names) {
		int start = 0;
		cursorOffset = 0;
		String[] page = new String[pageSize];

		for (int i = pageStart; i <= pageEnd; i++, start++) {
			if (i == selected) {
				cursorOffset = start;
			}

			page[start] = names[i];
		}

		return page;
	}

	/**
	 * Same windowing as sliceNames, reading each item's name.
	 */
	private static String[] sliceItemNames(int selected, Item[] items) {
		int start = 0;
		cursorOffset = 0;
		String[] page = new String[pageSize];

		for (int i = pageStart; i <= pageEnd; i++, start++) {
			if (i == selected) {
				cursorOffset = start;
			}

			page[start] = items[i].name;
		}

		return page;
	}

	/**
	 * Builds one label per stat for the change from `before` to `after`: "+n" or "-n" with n the
	 * absolute change, or null when unchanged. A null item counts as all zero stats, so comparing
	 * an empty slot with a new item lists each non-zero stat of the new item. Example: 10 before
	 * and 15 after give "+5".
	 */
	private static String[] describeStatDiff(Item before, Item after) {
		int[] oldStats = new int[7];

		if (before == null) {
			for (int i = 0; i < oldStats.length; i++) {
				oldStats[i] = 0;
			}
		} else {
			oldStats = Item.stats(before);
		}

		// Sized from the old stats; when `after` is present the array is replaced by its own
		// stats.
		int[] newStats = new int[oldStats.length];

		if (after == null) {
			for (int i = 0; i < newStats.length; i++) {
				newStats[i] = 0;
			}
		} else {
			newStats = Item.stats(after);
		}

		String[] diffs = new String[newStats.length];

		for (int index = 0; index < diffs.length; index++) {
			if (newStats[index] - oldStats[index] != 0) {
				int newVal = newStats[index];
				int oldVal = oldStats[index];
				StringBuffer buffer = new StringBuffer();
				int delta = newVal - oldVal;

				if (delta > 0) {
					buffer.append("+").append(Math.abs(delta));
				} else {
					buffer.append("-").append(Math.abs(delta));
				}

				diffs[index] = buffer.toString();
			} else {
				diffs[index] = null;
			}
		}

		return diffs;
	}

	/**
	 * Labels for the three forge rows: "none" for -1, otherwise column 0 of mode0Strings for the
	 * equipment and of mode1Strings for stone and ore; craftMenu reads column 1 of the same rows
	 * as descriptions.
	 */
	private static String[] craftComponentNames(short equip, short stone, short ore) {
		String[] names = new String[3];

		for (int i = 0; i < names.length; i++) {
			names[i] = "\u65e0";
		}

		if (equip != -1) {
			names[0] = GameDataTables.mode0Strings[equip][0];
		}

		if (stone != -1) {
			names[1] = GameDataTables.mode1Strings[stone][0];
		}

		if (ore != -1) {
			names[2] = GameDataTables.mode1Strings[ore][0];
		}

		return names;
	}

	private static String[] namesOf(Item[] items) {
		String[] names = new String[items.length];

		for (int i = 0; i < names.length; i++) {
			names[i] = items[i].name;
		}

		return names;
	}

	/**
	 * Lets the player move a window of up to maxCount consecutive targets around the candidate
	 * list, wrapping past the end. Example: five candidates and maxCount 2 with the start at 4
	 * highlight candidates 4 and 0. Confirm returns the highlighted targets; back clears every
	 * highlight, puts it back on self and returns an empty array.
	 */
	public static Combatant[] selectTargets(BattleController battle,
			Combatant self, Vector candidates, int maxCount, Party team) {
		self.showsHit = false;
		Combatant[] targets = new Combatant[candidates.size()];
		int startIndex = 0;

		for (int i = 0; i < targets.length; i++) {
			targets[i] = (Combatant) candidates.elementAt(i);

			// For the player's team the window starts on self's own entry; otherwise it starts at
			// 0.
			if (self.id == targets[i].id && team instanceof Player) {
				startIndex = i;
			}
		}

		int min = Math.min(maxCount, targets.length);
		Combatant[] chosen = new Combatant[min];

		// The camera starts on self for the player's team and on the first window member
		// otherwise, then follows the window start.
		if (team instanceof Player) {
			battle.focus(self);
		} else {
			battle.focus(targets[startIndex]);
		}

		tipText = null;

		while (true) {
			GameState.frameStart();

			// showsHit marks highlighted combatants: window members are set and everyone else
			// cleared each frame.
			for (int i = 0; i < targets.length; i++) {
				if (i < min) {
					chosen[i] = targets[(i + startIndex) % targets.length];
					chosen[i].showsHit = true;
				} else {
					targets[(i + startIndex) % targets.length].showsHit = false;
				}
			}

			battle.renderFrame();

			if (GameScreen.isKeyPressed(17)) {
				// The window start wraps in both directions.
				startIndex = cycleIndex(startIndex, targets.length, true);
				battle.focus(targets[startIndex]);
			} else {
				if (GameScreen.confirmPressed()) {
					return chosen;
				}

				if (GameScreen.backPressed()) {
					for (int i = 0; i < targets.length; i++) {
						targets[i].showsHit = false;
					}

					self.showsHit = true;
					battle.focus(self);
					chosen = new Combatant[0];
					return chosen;
				}
			}

			GameState.frameEnd();
		}
	}

	/**
	 * Lists equipment for one slot type behind a leading null row that stands for unequip. Modes 0
	 * and 1 query listEquippable(mode, 0); higher modes query (2, mode - 2), e.g. mode 4 asks for
	 * (2, 2).
	 */
	private static Item[] listEquipOptions(PlayerCharacter hero, int mode) {
		int typeA;

		switch (mode) {
		case 0:
		case 1:
			typeA = mode;
			break;
		default:
			typeA = 2;
		}

		int typeB;

		switch (mode) {
		case 0:
		case 1:
			typeB = 0;
			break;
		default:
			typeB = mode - 2;
		}

		Item[] skills = hero.listEquippable(typeA, typeB);
		Item[] result = new Item[skills.length + 1];

		for (int i = 0; i < skills.length; i++) {
			result[i + 1] = skills[i];
		}

		result[0] = null;
		return result;
	}

	/**
	 * Yes/no prompt: blocks until confirm (true) or back (false).
	 */
	public static boolean confirmDialog(String text) {
		String[] lines = MathUtil.splitLines(text, '|',
				GameScreen.screenWidth() - 28, false, 0);
		boolean confirmed = false;
		boolean done = false;

		while (!done) {
			GameState.frameStart();
			UiPainter.drawConfirm(lines);

			if (GameScreen.confirmPressed()) {
				confirmed = true;
				done = true;
			} else if (GameScreen.backPressed()) {
				confirmed = false;
				done = true;
			}

			GameState.frameEnd();
		}

		return confirmed;
	}

	/**
	 * Fills itemList and itemIndexList for one inventory category. 0: item categories 0 and 2 with
	 * itemCounts; 1: equipment kinds 0, 1 and 2 with bagCounts; 2 and 3: category 3 split by
	 * subtype into {1, 2} and {0, 3}. Any other mode leaves both lists as they were.
	 */
	private static void loadShopList(int mode) {
		listMode = mode;

		if (mode == 0) {
			itemList = GameState.party.listItems(
					new int[] { 0, 2 }, null);
			itemIndexList = GameState.party.itemCounts;
		} else if (listMode == 1) {
			itemList = GameState.party.listEquips(
					new int[] { 0, 1, 2 }, -1);
			itemIndexList = GameState.party.bagCounts;
		} else if (listMode == 2) {
			itemList = GameState.party.listItems(
					new int[] { 3 }, new short[] { 1, 2 });
			itemIndexList = GameState.party.itemCounts;
		} else if (listMode == 3) {
			itemList = GameState.party.listItems(
					new int[] { 3 }, new short[] { 0, 3 });
			itemIndexList = GameState.party.itemCounts;
		}
	}

	/**
	 * Builds 13 quest rows, one per questFlagIds entry: kind 1 gives numbered titles and kind 2
	 * descriptions. States 1 and 2 show the quest; state 0 or any other value shows a numbered
	 * "???" title or the no-quest text. Example: quest 0 in state 1 gives "1." followed by its
	 * name. Other kinds leave every row null.
	 */
	private static String[] buildTaskLines(int kind) {
		String[] lines = new String[13];

		for (int i = 0; i < lines.length; i++) {
			if (GameState.storyFlags[GameState.questFlagIds[i]] == 0) {
				if (kind == 1) {
					lines[i] = new StringBuffer()
							.append(i + 1).append(".???").toString();
				} else if (kind == 2) {
					lines[i] = "\u6ca1\u6709\u63a5\u4efb\u52a1";
				}
			} else if (GameState.storyFlags[GameState.questFlagIds[i]] == 1) {
				if (kind == 1) {
					lines[i] = new StringBuffer()
							.append(i + 1).append(".")
							.append(GameState.questNames[i]).toString();
				} else if (kind == 2) {
					lines[i] = GameState.questDescriptions[i];
				}
			} else if (GameState.storyFlags[GameState.questFlagIds[i]] == 2) {
				if (kind == 1) {
					lines[i] = new StringBuffer()
							.append(i + 1).append(".")
							.append(GameState.questNames[i]).toString();
				} else if (kind == 2) {
					lines[i] = GameState.questDescriptions[i];
				}
			} else if (kind == 1) {
				lines[i] = new StringBuffer()
						.append(i + 1).append(".???").toString();
			} else if (kind == 2) {
				lines[i] = "\u6ca1\u6709\u63a5\u4efb\u52a1";
			}
		}

		return lines;
	}

	/**
	 * Runs the payment request for a feature and records it with price 0 when it succeeds,
	 * returning the payment result; the corner images are loaded first for the payment screen.
	 */
	public static boolean tryUnlockFeature(int feature) {
		UiPainter.cornerTopLeft = GameState.cachedImage("/ui_jiao1.png");
		UiPainter.spareIcon = GameState.cachedImage("/ui_jiao11.png");
		boolean unlocked = MathUtil.requestPayment(feature);

		if (unlocked) {
			GameState.recordPurchase(feature, 0);
		}

		return unlocked;
	}

	/**
	 * Asks to spend in-game money on feature 7 (4000) or 8, 9 and 10 (2000 each) and returns true
	 * when confirmed with enough money, recording the purchase with its price. Back returns false.
	 * Without enough money and with payments disabled it shows a message and returns false.
	 */
	public static boolean confirmPurchase(int feature) {
		boolean confirmed = false;
		int price;
		String[] lines;

		switch (feature) {
		case 7:
			lines = MathUtil.wrapText("\u6253\u5f00\u89d2\u8272\u768450\u7ea7\u9650\u5236|\u9700\u82b1\u8d394000\u91d1|\u9644\u8d60\u7279\u836f\u5927\u793c\u5305|\u662f\u5426\u5f00\u542f?",
					'|', GameScreen.screenWidth() - 30);
			price = 4000;
			break;
		case 8:
			lines = MathUtil.wrapText("\u5b66\u4f1a\u5999\u624b\u7a7a\u7a7a|\u9700\u82b1\u8d392000\u91d1|\u662f\u5426\u5b66\u4e60?",
					'|', GameScreen.screenWidth() - 30);
			price = 2000;
			break;
		case 9:
			lines = MathUtil.wrapText("\u590d\u6d3b\u5168\u90e8\u961f\u53cb|\u9700\u82b1\u8d392000\u91d1|\u662f\u5426\u590d\u6d3b?",
					'|', GameScreen.screenWidth() - 30);
			price = 2000;
			break;
		case 10:
			lines = MathUtil.wrapText("\u8d2d\u4e70\u795e\u5175|\u9700\u82b1\u8d392000\u91d1|\u662f\u5426\u8d2d\u4e70?",
					'|', GameScreen.screenWidth() - 30);
			price = 2000;
			break;
		default:
			price = 0;
			lines = null;
		}

		while (true) {
			GameState.frameStart();
			boolean finished = false;

			if (GameScreen.confirmPressed()) {
				if (GameState.party.money >= price) {
					confirmed = true;
					finished = true;
				} else if (GameState.paymentEnabled) {
					// after topping up, the dialog stays open for another try
					if (confirmDialog("\u94f6\u4e24\u4e0d\u8db3|\u662f\u5426\u8d2d\u4e70\uff1f")) {
						tryUnlockFeature(2);
					}
				} else {
					showDialogText("\u94f6\u4e24\u4e0d\u8db3", 3, 20, false);
					finished = true;
				}
			} else if (GameScreen.backPressed()) {
				finished = true;
			}

			if (finished) {
				if (confirmed) {
					GameState.recordPurchase(feature, price);
				}

				return confirmed;
			}

			GameScreen.fillScreenWithColor(0);
			int width = GameScreen.screenWidth() - 30;
			int height = GameScreen.screenHeight() - 50;
			int[] plainColors = GameScreen.plainColors;
			GameScreen.drawTextBlock(lines, 15, 15, width, height, true);
			GameScreen.drawSoftKeys("\u786e\u5b9a", "\u53d6\u6d88");
			GameState.frameEnd();
		}
	}

	/**
	 * Slides the shared window by one row when the cursor has just left it and recomputes
	 * pageIndex from the cursor. It re-reads up (1) and down (16), so it only does anything in the
	 * frame of the key press. Example: pageSize 3, window 0..2, moving down to 3 shifts the window
	 * to 1..3 and sets pageIndex 1.
	 */
	private static void updatePage(int index) {
		if (GameScreen.isKeyPressed(1)) {
			if (index < pageStart) {
				pageStart--;
				pageEnd--;
			}

			// An index below 0 selects the last page, and on a down press an index at or past
			// totalItems selects the first.
			if (index < 0) {
				pageIndex = pageCount - 1;
			} else {
				pageIndex = index / pageSize;
			}
		}

		if (GameScreen.isKeyPressed(16)) {
			if (index > pageEnd) {
				pageStart++;
				pageEnd++;
			}

			if (index >= totalItems) {
				pageIndex = 0;
			} else {
				pageIndex = index / pageSize;
			}
		}
	}

	/**
	 * Respawns a sparkle above the screen: x anywhere across the width, y between minus the screen
	 * height and 0, a kind from randomInt(5) on 320 px tall screens or randomInt(4) otherwise that
	 * indexes PARTICLE_TABLE, and a drift between -1 and 1.
	 */
	private static void resetParticle(int index) {
		particles[index][0] = (short) MathUtil.randomInt(0,
				GameScreen.screenWidth());
		particles[index][1] = (short) MathUtil.randomInt(-GameScreen
				.screenHeight(), 0);
		particles[index][2] = (short) MathUtil
				.randomInt(GameScreen.screenHeight() == 320 ? 5 : 4);
		particles[index][3] = (short) MathUtil.randomInt(-1, 1);
	}

	/**
	 * Moves a list index on up (mask 1) or down (mask 16); pressing both cancels out. The result
	 * is wrapped or clamped to 0..count-1: with count 4 and index 3, down gives 0 when wrapping
	 * and stays 3 when clamping. Callers gate it on mask 17, the sum of the two masks.
	 */
	public static int cycleIndex(int index, int count, boolean wrap) {
		if (GameScreen.isKeyPressed(1)) {
			index--;
		}

		if (GameScreen.isKeyPressed(16)) {
			index++;
		}

		return wrap ? MathUtil.wrapIndex(index, 0, count - 1)
				: MathUtil.clamp(index, 0, count - 1);
	}

	/**
	 * Number shown beside a list entry. Mode 0 gives a skill's absolute cost for the active actor:
	 * percent of maxHp2 plus spiritCost for costType 0, percent of maxMp plus rageCost for
	 * costType 1. Mode 1 gives the item count, mode 2 the price, anything else -1. Example: maxHp2
	 * 200, -10% and -20 give |-20 - 20| = 40.
	 */
	private static int itemCost(Item item, int mode) {
		if (mode == 0) {
			PlayerCharacter actor = (PlayerCharacter) BattleController.instance.activeActor;
			switch (item.costType) {
			case 0:
				return Math.abs(actor.maxHp2 * item.spiritCostPercent / 100 + item.spiritCost);
			case 1:
				return Math.abs(actor.maxMp * item.rageCostPercent / 100 + item.rageCost);
			default:
				break;
			}
		} else {
			if (mode == 1) {
				return item.count;
			}

			if (mode == 2) {
				return item.price;
			}
		}

		return -1;
	}

	/**
	 * Loads the equipment record for a hero's slot and stamps it with the slot's level; returns
	 * null when equipIds holds -1.
	 */
	public static Item getEquipItem(PlayerCharacter hero, int slot) {
		Item item = null;

		if (hero.equipIds[slot] != -1) {
			item = GameDataTables.loadRecord(0, hero.equipIds[slot]);
			item.slotLevel = (byte) hero.equipLevels[slot];
		}

		return item;
	}

	/**
	 * Forge lookup: the first recipe whose first three entries equal (equip, stone, ore) gives its
	 * fourth entry; no match gives -1.
	 */
	private static short findCraftResult(short equip, short stone, short ore) {
		short result;

		for (int i = 0; i < GameState.craftRecipes.length; i++) {
			short[] recipe = GameState.craftRecipes[i];

			if (equip == recipe[0] && stone == recipe[1]
					&& ore == recipe[2]) {
				result = recipe[3];
				return result;
			}
		}

		result = -1;
		return result;
	}

	/**
	 * Leaves a command's list: pauses the battle, clears the tip lines and reopens the command
	 * menu on `direction`.
	 */
	private static void endBattleTurn(BattleController battle, int direction) {
		cleanupBattleFlags(battle);
		setBattleMode(battle, direction);
	}

	/**
	 * Shows a banner over the live scene that opens out from the middle. It closes on a key or
	 * pointer event; with repeat, events are ignored until more than `duration` frames have
	 * passed.
	 */
	public static void showBanner(String text, int duration, boolean repeat) {
		int width = GameScreen.screenWidth();
		GameScreen.screenHeight();
		String[] lines = MathUtil.wrapText(text, '|', width - 30);
		int lineH = GameScreen.fontHeight();
		// Vertical centre of the area above a 30 px strip at the bottom.
		int startY = GameScreen.screenHeight() - 30 >> 1;
		int bannerH = lineH * lines.length + 8;
		int bannerY = startY - bannerH / 2;
		boolean done = false;
		int frameIndex = GameScreen.frameImages.length >> 1;
		int[] plainColors = { 16777215, 16777215 };
		int y = startY + 0;
		int flipDuration = 0;
		int h = 0;

		while (!done) {
			GameState.frameStart();
			flipDuration++;

			if (repeat) {
				if (flipDuration > duration
						&& (GameScreen.isAnyKeyPressed() || GameScreen.isPointerValid())) {
					done = true;
				}
			} else {
				if (GameScreen.isAnyKeyPressed() || GameScreen.isPointerValid()) {
					done = true;
				}
			}

			if (GameState.scene != null) {
				GameState.scene.updateActors();
			}

			if (GameState.scene != null) {
				GameState.scene.renderFrame();
			}

			GameScreen.drawLineColored(0, y, width + 0, y, 16382208);
			GameScreen.drawLineColored(0, y + 1, width + 0, y + 1, 10228227);
			GameScreen.drawCardFrame(GameScreen.frameImages[frameIndex], 0, y + 2, width, h - 4);
			GameScreen.setClip(0, y + 3, width, h - 6);
			GameScreen.drawTextBlock(lines, 0, bannerY, width, bannerH, true);
			GameScreen.resetClip();
			GameScreen
					.drawLineColored(0, y + h - 2, width + 0, y + h - 2, 10228227);
			GameScreen
					.drawLineColored(0, y + h - 1, width + 0, h + y - 1, 16382208);
			// Growth for the next frame: the top rises 5 px per frame to bannerY and the height
			// grows 10 px per frame to bannerH + 2. Example: two 16 px lines give bannerH 40; on a
			// 320 px screen startY is 145 and bannerY 125, so frame 1 gives y 140 and h 10, frame
			// 4 y 125 and h 40, frame 5 h 42.
			y = MathUtil.clamp(startY - flipDuration * 5,
					bannerY, 300);
			h = MathUtil.clamp(flipDuration * 5 * 2, 0,
					bannerH + 2);
			GameState.frameEnd();
		}
	}

	/**
	 * Row 0 is the fixed unequip label, pairing with the null first entry from listEquipOptions.
	 */
	private static String[] unequipNames(Item[] items) {
		String[] names = new String[items.length];

		for (int i = 1; i < items.length; i++) {
			names[i] = items[i].name;
		}

		names[0] = "\u5378\u4e0b";
		return names;
	}

	/**
	 * Cost label per skill: the absolute cost as in itemCost mode 0 for the given hero, followed
	 * by the qi or rage suffix; other cost types give an empty string. The buffer is emptied after
	 * each entry.
	 */
	private static String[] statLabels(Item[] items, PlayerCharacter hero) {
		String[] labels = new String[items.length];
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < items.length; i++) {
			switch (items[i].costType) {
			case 0:
				buffer.append(Math.abs(hero.maxHp2 * items[i].spiritCostPercent
						/ 100 + items[i].spiritCost)).append("气");
				break;
			case 1:
				buffer.append(Math.abs(hero.maxMp * items[i].rageCostPercent
						/ 100 + items[i].rageCost)).append("怒");
				break;
			}

			labels[i] = buffer.toString();
			buffer.delete(0, buffer.length());
		}

		return labels;
	}

	/**
	 * Left/right counterpart of cycleIndex: mask 64 decrements and mask 4 increments, and callers
	 * gate it on mask 68, their sum. With count 0 the index comes back untouched. The items tab
	 * also passes cursor - 1 or cursor + 1 to get wrapping for up and down.
	 */
	private static int cycleIndexSoft(int index, int count, boolean wrap) {
		if (count != 0) {
			if (GameScreen.isKeyPressed(64)) {
				index--;
			}

			if (GameScreen.isKeyPressed(4)) {
				index++;
			}

			index = wrap ? MathUtil.wrapIndex(index, 0, count - 1)
					: MathUtil.clamp(index, 0, count - 1);
		}

		return index;
	}

	/**
	 * Draws the bottom 100 rows of the screen as one-pixel slices of `image`, anchored to the
	 * screen bottom, each slice shifted vertically by a sine of its row and GameState.frameTime()
	 * so the water ripples.
	 */
	private static void drawWaves(Image image) {
		int width = image.getWidth();
		int baseY = GameScreen.screenHeight() - image.getHeight();

		GameScreen.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());

		for (int i = 0; i < 100; i++) {
			int offset = (int) ((i + 20) * 12 * Math.sin(12.0 * (100 - i)
					/ (i + 1) + GameState.frameTime()) / 100.0 * 1.0);

			// Keeps the shifted source row inside rows 0..99: row 0 with offset -3 uses offset 0,
			// and row 99 with offset 2 uses offset 0.
			if (i + offset < 0) {
				offset = -i;
			} else if (i + offset >= 100) {
				offset = 100 - i - 1;
			}

			GameScreen.setClip(0, baseY + 0 + i, width, 1);
			GameScreen.drawImageAligned(image, 0, baseY + 0 + 0 - offset, 20);
		}

		GameScreen.resetClip();
	}

	/**
	 * Hides the command menu and its flashing sprite and clears the tip lines.
	 */
	private static void cleanupBattle(BattleController battle) {
		battle.menuOpen = false;
		if (battle.flashSprite != null) {
			battle.flashSprite.active = false;
		}

		setTipLines((String) null);
	}

	/**
	 * Prepares a command list: menu hidden as above, then the list shown (inMenu) with the battle
	 * unpaused.
	 */
	private static void prepareBattle(BattleController battle) {
		cleanupBattle(battle);
		setBattleState(battle);
	}

	private static void setBattleState(BattleController battle) {
		battle.inMenu = true;
		battle.paused = false;
	}

	public static void setTip(String text) {
		tipText = text;
	}

	/**
	 * Forge screen with four rows: equipment, stone, ore and the forge button. Confirm on a row
	 * opens selectCraftMaterial and keeps the chosen id in slotA, slotB or slotC (-1 for none);
	 * confirm on the button forges. fromMap loads resources 6 and draws the map scene once behind
	 * the menu; from the items tab the resources loaded there are used. menuActive is false
	 * throughout.
	 */
	public static void craftMenu(boolean fromMap) {
		menuActive = false;

		if (fromMap) {
			UiPainter.loadResources(6);
			GameState.scene.renderScene(true);
			GameScreen.resetClip();
			GameScreen.flush();
			GameScreen.enterSubmenu();
		}

		boolean running = true;
		int selectedTab = 0;
		short slotA = -1;
		short slotB = -1;
		short slotC = -1;
		String[] labels = craftComponentNames((short) -1, (short) -1, (short) -1);
		String[] descLines = MathUtil.wrapText("请选择合适的装备", '|', 170);

		while (running) {
			GameState.frameStart();

			if (GameScreen.confirmPressed()) {
				switch (selectedTab) {
				case 0: {
					// Only equipment whose typeId is the first entry of some recipe is offered.
					Item[] equips = GameState.party.listEquips(new int[] { 0 }, -1);
					short[] recipeKeys = new short[GameState.craftRecipes.length];

					for (int i = 0; i < recipeKeys.length; i++) {
						recipeKeys[i] = GameState.craftRecipes[i][0];
					}

					Vector usable = new Vector();

					for (int i = 0; i < equips.length; i++) {
						if (MathUtil.indexOf(equips[i].typeId, recipeKeys) != -1) {
							usable.addElement(equips[i]);
						}
					}

					Item[] usableItems = new Item[usable.size()];
					if (usable.size() > 0) {
						for (int i = 0; i < usable.size(); i++) {
							usableItems[i] = (Item) usable.elementAt(i);
						}
					}

					slotA = selectCraftMaterial(usableItems, slotA, labels,
							selectedTab);

					String tip = "请选择合适的装备";
					if (slotA != -1) {
						// A chosen piece's description comes from column 1 of its table row.
						tip = GameDataTables.mode0Strings[slotA][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 1: {
					slotB = selectCraftMaterial(GameState.party
							.listItems(new int[] { 3 }, new short[] { 2 }), slotB, labels,
							selectedTab);

					String tip = "请选择合适的玄石";
					if (slotB != -1) {
						tip = GameDataTables.mode1Strings[slotB][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 2: {
					slotC = selectCraftMaterial(GameState.party
							.listItems(new int[] { 3 }, new short[] { 1 }), slotC, labels,
							selectedTab);

					String tip = "请选择合适的矿石";
					if (slotC != -1) {
						tip = GameDataTables.mode1Strings[slotC][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 3:
					// Forging needs all three slots; the first empty one is reported and nothing
					// is consumed.
					if (slotA == -1) {
						showDialogText("还没选装备呢", 2, 20,
								false);
					} else if (slotB == -1) {
						showDialogText("还没选玄石呢", 2, 20,
								false);
					} else if (slotC == -1) {
						showDialogText("还没选矿石呢", 2, 20,
								false);
					} else {
						short result = findCraftResult(slotA, slotB, slotC);
						StringBuffer buffer = new StringBuffer();
						showDialogText("锻造中...", 3, 20, false);
						buffer.delete(0, buffer.length());

						// On a recipe hit one of each input is consumed (kind 0 for the equipment,
						// 1 for stone and ore) and one result added; a miss consumes nothing.
						// Either way all three slots are cleared.
						if (result != -1) {
							GameState.party.consume(0, slotA, 1);
							GameState.party.consume(1, slotB, 1);
							GameState.party.consume(1, slotC, 1);

							buffer.append("\u953b\u9020\u6210\u529f|")
									.append("获得")
									.append(GameDataTables.mode0Strings[result][0]);
							GameState.party.addItem(result, (short) 0, 1);
							showDialogText(buffer.toString(), 3, -1, false);
						} else {
							buffer.append("\u953b\u9020\u5931\u8d25");
							showDialogText(buffer.toString(), 3, -1, false);
						}

						slotA = -1;
						slotB = -1;
						slotC = -1;
						craftComponentNames((short) -1, (short) -1, (short) -1);

						descLines = MathUtil.wrapText("选择合适的物品，才能进行锻造。", '|', 170);
					}
					break;
				}

				// Row labels are rebuilt after every confirm, including after forging cleared the
				// slots.
				labels = craftComponentNames(slotA, slotB, slotC);
			} else if (GameScreen.isKeyPressed(17)) {
				// Up and down move among the four rows with wrap, and the description follows the
				// new row.
				selectedTab = cycleIndex(selectedTab, 4, true);
				switch (selectedTab) {
				case 0: {
					String tip = "请选择合适的装备";
					if (slotA != -1) {
						tip = GameDataTables.mode0Strings[slotA][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 1: {
					String tip = "请选择合适的玄石";
					if (slotB != -1) {
						tip = GameDataTables.mode1Strings[slotB][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 2: {
					String tip = "请选择合适的矿石";
					if (slotC != -1) {
						tip = GameDataTables.mode1Strings[slotC][1];
					}

					descLines = MathUtil.wrapText(tip, '|', 170);
					break;
				}
				case 3:
					descLines = MathUtil.wrapText("开始锻造升级吧", '|', 170);
					break;
				}
			} else if (GameScreen.backPressed()) {
				running = false;
			}

			drawCraftMenu(selectedTab, labels, descLines);
			GameState.frameEnd();
		}

		// releaseResources(1) is the shared release used after each full-screen menu in this
		// class.
		if (fromMap) {
			UiPainter.releaseResources(1);
			GameScreen.leaveSubmenu();
		}

		menuActive = true;
	}

	/**
	 * Hands control to the battle: paused, list hidden and tip lines cleared.
	 */
	private static void cleanupBattleFlags(BattleController battle) {
		battle.paused = true;
		battle.inMenu = false;
		setTipLines((String) null);
	}

	/**
	 * Null or empty text clears the lines; otherwise the text is split on '|' and wrapped to the
	 * screen width minus 40.
	 */
	public static void setTipLines(String text) {
		if (text == null || text.equals("")) {
			tipLines = new String[0];
		} else {
			tipLines = MathUtil.splitLines(text, '|', GameScreen.screenWidth()
					- 40, false, 0);
		}
	}

	/**
	 * Scrolls text up through a band in the middle of a black screen by `speed` px per frame until
	 * it has passed, with no way to skip. The band leaves 61/200 of the height above and below.
	 * Example: height 320 gives top 97 and a 126 px band; ten lines at font height 15 add 200 px,
	 * so speed 2 runs 326 / 2 = 163 steps plus one frame.
	 */
	public static void showScrollingLines(String text, int speed) {
		String[] lines = MathUtil.splitLines(text, '|', GameScreen.screenWidth()
				- 25, false, 0);
		int top = GameScreen.screenHeight() * 61 / 200;
		int steps = (GameScreen.screenHeight() - top * 2 + lines.length
				* (GameScreen.fontHeight() + 5)) / speed;
		boolean done = false;
		int index = 0;

		while (!done) {
			GameState.frameStart();
			if (index >= steps) {
				done = true;
			}

			int step = MathUtil.clamp(index, 0, steps);
			GameScreen.fillScreenWithColor(0);
			int width = GameScreen.screenWidth();
			int height = GameScreen.screenHeight() - top * 2;
			// At step 0 the first line sits at the band's bottom edge; each step lifts all lines
			// by speed.
			int baseY = top + height - speed * step;
			GameScreen.setClip(0, top, width, height);

			for (int i = 0; i < lines.length; i++) {
				GameScreen.setColor(16777215);
				GameScreen.drawTextAligned(lines[i], 12, (GameScreen.fontHeight() + 5) * i
						+ baseY, 36);
			}

			GameScreen.resetClip();
			index = step + 1;
			GameState.frameEnd();
		}
	}

	/**
	 * Asks the running battle to end: unpauses it and sets leaving.
	 */
	public static void leaveBattle() {
		BattleController.instance.paused = false;
		BattleController.instance.leaving = true;
	}

	/**
	 * Swaps party.mates for the fighting (firstRun) members only, stashing the full list until
	 * restoreHeroList. countPartyMembers reads party.mates, so both counts must be taken before
	 * members is nulled. Calling this twice without a restore loses the first stash.
	 */
	public static void saveHeroList() {
		int count = 0;
		savedPartySize = GameState.party.mateCount;
		savedHeroTotal = GameState.party.partySize;
		GameState.party.mateCount = countPartyMembers();
		GameState.party.partySize = countPartyMembers();
		savedHeroes = null;
		savedHeroes = GameState.party.mates;
		GameState.party.mates = null;
		Vector vector = new Vector();
		// Only its length is used, as the bound for scanning the stash.
		PlayerCharacter[] allHeroes = new PlayerCharacter[savedHeroTotal];

		for (int i = 0; i < allHeroes.length; i++) {
			PlayerCharacter hero = (PlayerCharacter) savedHeroes[i];

			if (hero.firstRun) {
				vector.addElement(hero);
			}
		}

		PlayerCharacter[] partyHeroes = new PlayerCharacter[vector
				.size()];

		for (; count < vector.size(); count++) {
			partyHeroes[count] = (PlayerCharacter) vector
					.elementAt(count);
		}

		GameState.party.mates = partyHeroes;
	}

	/**
	 * Puts back what saveHeroList stashed and marks the saved counts with -1.
	 */
	public static void restoreHeroList() {
		GameState.party.mateCount = savedPartySize;
		GameState.party.partySize = savedHeroTotal;
		savedPartySize = -1;
		savedHeroTotal = -1;
		GameState.party.mates = null;
		GameState.party.mates = savedHeroes;
		savedHeroes = null;
	}

	/**
	 * Title screen in three phases: a fade-in over the water background, an intro in which the
	 * figures slide in and the logo is revealed, and the menu loop. The first two phases test the
	 * class-wide running flag. The menu shows the sprite row for MENU_ORDER[selected], moves with
	 * left/right and wraps, and the method returns 0 once an option ends the loop.
	 */
	public static int showTitleMenu() {
		GameScreen.fontHeight();
		GameScreen.charWidth();
		int selected = 0;

		if (GameState.musicEnabled) {
			MathUtil.playMusic(0, true);
		}

		// With the portal enabled and neither 6 nor 7 in MENU_ORDER, the order grows by one: the
		// last slot becomes 5 (exit) and the one before it 6, or 7 for three channel ids. Example:
		// {0,1,2,3,4,5} becomes {0,1,2,3,4,6,5}. The containment test keeps later calls from
		// growing it again.
		if (GameMIDlet.isPortalEnabled() && !MathUtil.contains(6, MENU_ORDER)
				&& !MathUtil.contains(7, MENU_ORDER)) {
			int[] grown = new int[MENU_ORDER.length + 1];
			MathUtil.copyArray(MENU_ORDER, 0, grown, 0,
					MENU_ORDER.length);
			MENU_ORDER = grown;
			// grown and MENU_ORDER are the same array after the assignment above, so both writes
			// land in it.
			grown[MENU_ORDER.length - 2] = 6;
			MENU_ORDER[MENU_ORDER.length - 1] = 5;

			if (GameMIDlet.isChannel("190") || GameMIDlet.isChannel("130")
					|| GameMIDlet.isChannel("144")) {
				MENU_ORDER[MENU_ORDER.length - 2] = 7;
			}
		}

		Image bigWord = MathUtil.createImage("/bigMenuBigWord.png");
		Image menuSheet = MathUtil.createImage("/ui_menu.png");
		// The menu sheet stacks 13 equal rows, one per MAIN_MENU_ITEMS entry.
		int rowH = menuSheet.getHeight() / 13;
		Image back = MathUtil.createImage("/bigMenuBack.png");
		Image people1 = MathUtil.createImage("/bigMenuPeople1.png");
		Image people2 = MathUtil.createImage("/bigMenuPeople2.png");
		Image water = MathUtil.createImage("/bigMenuWater.png");
		Image blood1 = MathUtil.createImage("/bigMenuBlood1.png");
		Image blood2 = MathUtil.createImage("/bigMenuBlood2.png");
		Image smallWord = MathUtil.createImage("/bigMenuSmallWord.png");
		Image stone = MathUtil.createImage("/bigMenuStone.png");
		Actor hehua = new Actor("/a_hehua", 0, true);
		Image wordBack = MathUtil.createImage("/bigMenuWordBack.png");
		GameScreen.screenHeight();
		water.getHeight();
		int stoneX = GameScreen.screenWidth();
		int stoneY = GameScreen.screenHeight();
		hehua.posX = -3;
		hehua.posY = GameScreen.screenHeight();
		hehua.playForward = true;
		hehua.paused = false;

		while (running) {
			GameState.frameStart();
			GameScreen.drawImageAligned(back, 0, 0, 0);
			drawWaves(water);
			hehua.drawAt(0, 0);
			hehua.advanceFrame();

			if (GameScreen.screenWidth() > 176) {
				GameScreen.drawImageAligned(stone, stoneX, stoneY, 40);
			}

			// The fade-in ends when fadeStep reports completion.
			if (GameScreen.fadeStep(false, true)) {
				break;
			}

			GameState.frameEnd();
		}

		int titleLeft = (GameScreen.screenWidth() >> 1) - 50;
		int titleRight = (GameScreen.screenWidth() >> 1) + 30;
		// people1 starts a whole number of 45 px steps right of titleLeft and moves 45 px per
		// frame; people2Steps counts the frames people2 needs to reach titleRight. Example on a
		// 240 px screen: titleLeft 70 gives 4 steps from x 250, and titleRight 150 gives 4 more,
		// so the first blood image appears on frame 19.
		int people1X = titleLeft
				+ ((GameScreen.screenWidth() - titleLeft) / 45 + 1) * 45;
		int people2Shift = 0;
		int people1Steps = (GameScreen.screenWidth() - titleLeft) / 45 + 1;
		int people2Steps = titleRight / 45 + 1;
		int centerX = GameScreen.screenWidth() >> 1;
		int wordY = GameScreen.screenHeight() - 45 - bigWord.getHeight();
		int wordW = bigWord.getWidth();
		int wordH = bigWord.getHeight();
		int blood1X = centerX - (bigWord.getWidth() >> 1)
				- 20;
		int blood1Y = (wordH >> 1) + wordY - 20;
		int blood2X = (bigWord.getWidth() >> 1)
				+ centerX - 85;
		int blood2Y = wordY + wordH / 5;
		int smallWordY = wordY + 90;
		int wordX = centerX - (wordW >> 1);
		int revealW = 0;
		// Extra delay before the small logo: one frame per 40 px of the big logo's width, plus
		// one.
		int smallWordStep = bigWord.getWidth() / 40 + 1;
		int frame = 0;

		while (running) {
			GameState.frameStart();
			frame++;
			GameScreen.drawImageAligned(back, 0, 0, 0);
			drawWaves(water);
			hehua.drawAt(0, 0);
			hehua.advanceFrame();
			people1X -= 45;

			if (people1X <= titleLeft) {
				people1X = titleLeft;
			}

			GameScreen.drawImageAligned(people1, people1X, -15, 0);

			if (frame > people1Steps + 5) {
				people2Shift += 45;

				if (people2Shift >= titleRight) {
					people2Shift = titleRight;
				}

				GameScreen.drawImageAligned(people2, people2Shift, 5, 24);
			}

			if (GameScreen.screenWidth() > 176) {
				GameScreen.drawImageAligned(stone, stoneX, stoneY, 40);
			}

			if (frame > people1Steps + people2Steps + 10) {
				GameScreen.drawImageAligned(blood1, blood1X, blood1Y, 0);
			}

			if (frame > people1Steps + people2Steps + 15) {
				GameScreen.drawImageAligned(blood2, blood2X, blood2Y, 0);
			}

			// The big logo is revealed left to right by a clip that widens 40 px per frame.
			if (frame > people1Steps + people2Steps + 20) {
				revealW += 40;

				if (revealW > wordW) {
					revealW = wordW;
				}

				GameScreen.setClip(wordX, wordY, revealW, wordH);
				GameScreen.drawImageAligned(bigWord, centerX, wordY, 17);
				GameScreen.resetClip();
			}

			if (frame > people1Steps + people2Steps + 25
					+ smallWordStep) {
				GameScreen.drawImageAligned(smallWord, centerX, smallWordY, 17);
			}

			// The intro ends 8 frames after the small logo appears.
			if (frame > people1Steps + people2Steps + 25
					+ smallWordStep + 8) {
				break;
			}

			GameState.frameEnd();
		}

		boolean inMenu = true;

		while (inMenu) {
			GameState.frameStart();
			GameScreen.drawImageAligned(back, 0, 0, 0);
			drawWaves(water);
			GameScreen.drawImageAligned(people1, titleLeft, -15, 0);
			GameScreen.drawImageAligned(people2, titleRight, 5, 24);
			hehua.drawAt(0, 0);
			hehua.advanceFrame();

			if (GameScreen.screenWidth() > 176) {
				GameScreen.drawImageAligned(stone, stoneX, stoneY, 40);
			}

			GameScreen.drawImageAligned(blood1, blood1X, blood1Y, 0);
			GameScreen.drawImageAligned(blood2, blood2X, blood2Y, 0);
			GameScreen.drawImageAligned(bigWord, centerX, wordY, 17);
			GameScreen.drawImageAligned(smallWord, centerX, smallWordY, 17);

			if (GameScreen.screenWidth() > 176) {
				GameScreen.drawImageAligned(wordBack, GameScreen.screenWidth() >> 1,
						GameScreen.screenHeight() - 10, 33);
			}

			GameScreen.drawImageRegion(menuSheet, 0, MENU_ORDER[selected]
					* rowH, menuSheet.getWidth(), rowH, GameScreen.getAlignFlags(false,
					false), GameScreen.screenWidth() >> 1, GameScreen
					.screenHeight() - 21, 33);

			// Confirm dispatches on the entry id, not the row.
			if (GameScreen.confirmPressed()) {
				switch (MENU_ORDER[selected]) {
				case 0:
					GameState.currentSlot = -1;
					// A new game starts, then the screen fades over black before the menu loop
					// ends.
					GameState.startNewGame();
					while (true) {
						GameState.frameStart();
						GameScreen.fillScreenWithColor(0);
						if (GameScreen.fadeStep(true, true)) {
							break;
						}

						GameState.frameEnd();
					}
					inMenu = false;
					break;
				case 1:
					if (GameState.continueGame()) {
						inMenu = false;
					}
					break;
				case 2:
					int helpW = GameScreen.screenWidth();
					int helpW2 = GameScreen.screenWidth();
					int helpY = GameScreen.screenHeight() - 25 - 30;
					String[] helpLines = MathUtil.splitLines("\u3010\u63cf\u8ff0\u3011|\u6740\u624b\u7684\u4e16\u754c\uff0c\u662f\u5426\u771f\u7684\u65e0\u540d\u65e0\u60c5\u65e0\u5fc3\u3002\u51b7\u5251\u4e00\u6325\uff0c\u6c5f\u6e56\u4e0a\u7684\u98ce\u96e8\u6069\u6028\uff0c\u4eba\u6027\u4e2d\u7684\u6b32\u671b\u5584\u6076\uff0c\u90fd\u53ef\u4ee5\u4f5c\u51fa\u5ba1\u5224\u3002\u6211\u662f\u6740\u624b\uff0c\u6211\u613f\u610f\u4e3a\u5979\uff0c\u6740\u6b7b\u4efb\u4f55\u4e0d\u53ef\u80fd\u6740\u6b7b\u7684\u4eba\uff1b\u6211\u662f\u6709\u8840\u6709\u8089\u7684\u4eba\uff0c\u6211\u7684\u6740\u624b\u751f\u6daf\uff0c\u7ec8\u7a76\uff0c\u4f1a\u9762\u4e34\u600e\u6837\u7684\u7ed3\u5c40\uff1f|\u3010\u89c4\u5219\u3011|\u611f\u53d7\u5267\u60c5\uff0c\u5347\u7ea7\u88c5\u5907\uff0c\u5bfb\u627e\u5173\u952e\u4eba\u7269\uff0c\u5b8c\u6210\u6240\u6709\u4efb\u52a1\u4ece\u800c\u5b8c\u6210\u6574\u4e2a\u6e38\u620f\u3002|\u3010\u64cd\u4f5c\u3011|\u65b9\u5411\u952e\u4e0a\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\ufffd\ufffd\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|\u4f7f\u7528\u7edd\u5c18\u6280\u80fd\u89e6\u53d1\u8fde\u51fb\u65f6\uff0c2,4,6,8\u5206\u522b\u5bf9\u5e94\u624b\u673a\u7684\u4e0a\uff0c\u4e0b\uff0c\u5de6\uff0c\u53f3\u56db\u4e2a\u65b9\u5411\u952e|\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|7\u952e\u6216\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u67e5\u770b\u4efb\u52a1|9\u952e\u6216\u70b9\u51fb\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c|\u70b9\u51fb\u5c4f\u5e55\u5de6\u4e0a\u65b9\u7684\u201c\u6280\u80fd\u201d\uff1a\u67e5\u770b\u6280\u80fd\u6216\u5347\u7ea7|\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0a\u65b9\u7684\u201c\u63d0\u793a\u201d\uff1a\u67e5\u770b\u6e38\u620f\u63d0\u793a|  ", '|',
							GameScreen.screenWidth() - 26, false, 0);

					String[] versionLines = MathUtil.splitLines("\u9879\u76ee\u53f7\uff1aP50|\u7248\u672c\uff1a1.0.0|\u673a\u578b\uff1aNokia/N5800|\u6e20\u9053\uff1aMM|\u4ed8\u8d39\uff1amsgcost|\u65f6\u95f4\uff1a2013.03.16 21:55:36|ProGuard\uff1afalse|KZip\uff1atrue|SendMsg\uff1atrue|Debug\uff1afalse|PngEnc\uff1afalse|Title\uff1atrue|Lib\uff1aproject_libraries/XSMS.jar:project_libraries/verdandi-api.jar|Lang\uff1aCN|JavaConf\uff1aCLDC/1.1|Screen\uff1a360x580|ResPath\uff1a360|Icon\uff1a56x56|x6_phoneId\uff1a15", '|',
							GameScreen.screenWidth() - 26, false, 0);

					int lineStep = GameScreen.fontHeight() + 7;
					int scrollBase = 25;
					boolean scrolling = true;
					// entering this key sequence swaps the help text for the build info
					int[] keyMasks = { 1, 1, 16, 16, 64, 4, 64, 4, 128, 2, 128, 2 };
					int maskIndex = 0;
					int holdTicks = 0;

					while (scrolling) {
						GameState.frameStart();
						int newBase;
						// Holding up or down scrolls 10 px per frame between a top base of 25 and
						// a bottom where the last five lines are in view; five lines or fewer
						// don't scroll. Example: lineStep 22 and 20 lines give a lowest base of
						// -440 + 25 + 110 = -305.
						if (GameScreen.isKeyHeld(1)) {
							if (scrollBase + 10 < 25) {
								newBase = scrollBase + 10;
							} else {
								newBase = 25;
							}
						} else if (GameScreen.isKeyHeld(16) && helpLines.length > 5) {
							newBase = -lineStep * helpLines.length + 25 + lineStep * 5;
							if (scrollBase - 10 > newBase) {
								newBase = scrollBase - 10;
							}
						} else {
							newBase = scrollBase;
						}

						if (GameScreen.backPressed()) {
							scrolling = false;
						}

						// Each expected key advances through keyMasks; the 12th frame in a row
						// without it starts over. Completing the sequence jumps to the top and
						// shows the second text.
						if (GameScreen.isKeyPressed(keyMasks[maskIndex])) {
							maskIndex++;
							if (maskIndex > keyMasks.length - 1) {
								newBase = 25;
								helpLines = versionLines;
								holdTicks = 0;
								maskIndex = 0;
							} else {
								holdTicks = 0;
							}
						} else {
							int nextTicks = holdTicks + 1;
							if (holdTicks > 10) {
								maskIndex = 0;
								holdTicks = 0;
							} else {
								holdTicks = nextTicks;
							}
						}

						GameScreen.setColor(0);
						GameScreen.fillRectRaw(0, 0,
								GameScreen.screenWidth(),
								GameScreen.screenHeight());
						GameScreen.setColor(65535);
						GameScreen.drawTitleCentered("游戏帮助", 0, 0,
								helpW, 25);
						GameScreen.setColor(16777215);
						GameScreen.setClip(0, 25, helpW2,
								helpY);

						for (int i = 0; i < helpLines.length; i++) {
							int lineY = i * lineStep + newBase;
							// Lines are only drawn when their y is on screen; the clip then trims
							// them to the area under the title.
							if (lineY > 0
									&& lineY < GameScreen.screenHeight()) {
								GameScreen.drawTextAligned(helpLines[i], 13, lineY, 20);
							}
						}

						GameScreen.resetClip();
						GameScreen.setColor(16777215);
						GameScreen.drawSoftKeys(null, "\u8fd4\u56de");
						GameState.frameEnd();
						scrollBase = newBase;
					}
					break;
				case 3:
					// When the device API is unavailable the stack trace is printed and the menu
					// stays.
					try {
						IDevice device = APIBridge.dL();
						GameMIDlet.onAbout();
						device.dM();
					} catch (APINotAvailableException e1) {
						e1.printStackTrace();
					}
					break;
				case 4:
					GameState.showSettings();
					break;
				case 5:
					// Exit tears down game state and quits the MIDlet.
					GameState.destroy();
					GameMIDlet.quit();
					inMenu = false;
					break;
				case 6:
				case 7:
				case 8:
					// Keys are reset around the URL call; a true result ends the menu loop.
					GameScreen.resetKeys();

					if (GameMIDlet.openPromoUrl(MENU_ORDER[selected], false)) {
						inMenu = false;
					}

					GameScreen.resetKeys();
					break;
				case 10:
					break;
				}

			} else if (GameScreen.isKeyPressed(64)) {
				selected = MathUtil.wrapIndex(selected - 1,
						0, MENU_ORDER.length - 1);
			} else if (GameScreen.isKeyPressed(4)) {
				selected = MathUtil.wrapIndex(selected + 1,
						0, MENU_ORDER.length - 1);
			} else {
				GameScreen.backPressed();
			}

			GameState.frameEnd();
		}

		return 0;
	}

	/**
	 * Switches heroIndex with left/right, wrapping over heroes.
	 */
	private static void nextHero() {
		heroIndex = cycleIndexSoft(heroIndex, heroes.length, true);
	}

	/**
	 * Counts fighting (firstRun) members among the first partySize entries of party.mates.
	 */
	private static int countPartyMembers() {
		int count = 0;
		PlayerCharacter[] party = new PlayerCharacter[GameState.party.partySize];

		for (int i = 0; i < party.length; i++) {
			party[i] = (PlayerCharacter) GameState.party.mates[i];
		}

		int result = 0;

		for (; count < party.length; count++) {
			if (party[count].firstRun) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Character menu: five tabs (status, equipment, items, battle party, quests) slide in over the
	 * dimmed scene, left/right move between them and confirm opens the tab's own loop. Effect
	 * images are dropped first and restored on exit, and each tab's resources load the first time
	 * it is reached. Confirm is ignored until the first tab's resources load, which happens once
	 * the fifth tab has settled. Each sub-screen starts at heroIndex 0.
	 */
	public static void showHeroMenu() {
		menuActive = false;
		GameScreen.fontHeight();
		GameScreen.charWidth();
		saveSceneImages();
		UiPainter.loadResources(3);
		heroes = new PlayerCharacter[GameState.party.partySize];

		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = null;
			heroes[i] = (PlayerCharacter) GameState.party.mates[i];

			// While storyFlags[0] is at most 29 one hero's name is replaced; this writes the
			// PlayerCharacter's own name field.
			if (GameState.storyFlags[0] <= 29
					&& heroes[i].name.equals("\u5c0f\u6d01")) {
				heroes[i].name = "\u7ea2\u8863\u5973";
			}
		}

		GameScreen.resetClip();
		GameScreen.flush();
		int tick = 0;
		int[] slideX = { 18, 53, 88, 123, 158 };
		int[] slideTime = new int[5];
		int screenW = GameScreen.screenWidth();
		int[] slideFrames = new int[5];
		boolean[] revealed = new boolean[5];
		boolean[] played = new boolean[5];
		int tab = 0;
		boolean exit = false;

		while (!exit) {
			GameState.frameStart();
			tick++;
			int step = tick;

			// later tabs start sliding in one frame after the previous one
			for (int i = 0; i < slideTime.length; i++) {
				// slideTime[i] grows by 50 × (tick - i) per frame, so a later tab first drifts off
				// to the right and then comes in faster and faster. Example for tab 0 on a 240 px
				// screen: tick 1 gives 50 (x 190), tick 2 gives 150 (x 90), past its rest at 98,
				// so it is marked revealed and drawn 5 px left for that one frame.
				slideTime[i] = step * 50 + slideTime[i];
				step--;

				if (!revealed[i]
						&& screenW - slideTime[i] < slideX[i] + 80) {
					slideFrames[i] = 5;
					revealed[i] = true;
				} else {
					slideFrames[i] = 0;
				}
			}

			if (GameState.scene != null) {
				GameState.scene.renderScene(false);
				GameScreen.resetClip();
				GameScreen.dimScreen();
			}

			int width = GameScreen.screenWidth();

			for (int i = 0; i < TAB_NAMES.length; i++) {
				// A tab still sliding is drawn at width - slideTime[i]; once it arrives it rests
				// at slideX[i] + 80.
				if (width - slideTime[i] > slideX[i] + 80) {
					GameScreen.drawImageAligned(UiPainter.tabImage, width - slideTime[i],
							280, 24);
					GameScreen.drawImageAligned(UiPainter.tabImage,
							GameScreen.getAlignFlags(true, false), width
									- slideTime[i], 280, 0);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[i].charAt(0)),
							width - slideTime[i], 291, 17,
							GameScreen.highlightColors);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[i].charAt(1)),
							width - slideTime[i], 306, 17,
							GameScreen.highlightColors);
				} else if (i == tab && slideTime[4] > 0) {
					// The current tab is drawn raised, with a shadow and icon, but only after the
					// last tab has started moving in.
					GameScreen.drawImageAligned(UiPainter.tabShadow, slideX[i] + 80 + 2,
							272, 24);
					GameScreen.drawImageAligned(UiPainter.tabShadow,
							GameScreen.getAlignFlags(true, false), slideX[i]
									+ 80 + 2, 272, 0);
					GameScreen.drawImageAligned(UiPainter.tabImage, slideX[i] + 80,
							270, 24);
					GameScreen.drawImageAligned(UiPainter.tabImage,
							GameScreen.getAlignFlags(true, false), slideX[i]
									+ 80, 270, 0);
					GameScreen.drawImageAligned(UiPainter.tabIcon, slideX[i] + 80,
							273, 17);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[tab].charAt(0)),
							slideX[i] + 80, 281, 17,
							GameScreen.textColors);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[tab]
							.charAt(1)), slideX[i] + 80,
							297, 17,
							GameScreen.textColors);
				} else {
					GameScreen.drawImageAligned(UiPainter.tabImage, slideX[i] + 80
							- slideFrames[i], 280, 24);
					GameScreen.drawImageAligned(UiPainter.tabImage,
							GameScreen.getAlignFlags(true, false), slideX[i] + 80
									- slideFrames[i], 280, 0);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[i].charAt(0)),
							slideX[i] + 80 - slideFrames[i],
							291, 17, GameScreen.highlightColors);
					GameScreen.drawStringColored(String.valueOf(TAB_NAMES[i].charAt(1)),
							slideX[i] + 80 - slideFrames[i],
							306, 17, GameScreen.highlightColors);
				}
			}

			// Resources tab + 4 load once per tab through played[], which also gates confirm via
			// played[0].
			if (GameScreen.isKeyPressed(4)) {
				tab = MathUtil.wrapIndex(tab + 1, 0, 4);

				if (!played[tab]) {
					UiPainter.loadResources(tab + 4);
					played[tab] = true;
				}
			} else if (GameScreen.isKeyPressed(64)) {
				tab = MathUtil.wrapIndex(tab - 1, 0, 4);

				if (!played[tab]) {
					UiPainter.loadResources(tab + 4);
					played[tab] = true;
				}
			} else if (GameScreen.confirmPressed() && played[0]) {
				selectedMenu = tab;
				GameScreen.enterSubmenu();
				heroIndex = 0;
				Item[] equips;
				boolean hasEquipRow;

				switch (selectedMenu) {
				case 0:
					// Status tab: back leaves, left/right switch hero and recompute the set bonus,
					// confirm opens the hero's skill list when extraData is non-empty.
					equips = heroes[heroIndex].equipment();
					hasEquipRow = computeEquipmentSlots();

					while (true) {
						GameState.frameStart();

						if (GameScreen.backPressed()) {
							break;
						}

						if (GameScreen.confirmPressed()) {
							if (heroes[heroIndex].extraData.length > 0) {
								int cursor = 0;
								PlayerCharacter hero = heroes[heroIndex];
								Item[] skills = hero.skillList();
								String[] costs = statLabels(skills, hero);
								setPaging(3, skills.length);
								boolean active = true;

								while (active) {
									GameState.frameStart();

									if (!GameScreen.backPressed() && !GameScreen.confirmPressed()) {
										if (GameScreen.isKeyPressed(17)) {
											cursor = cycleIndex(cursor, skills.length, false);
											updatePage(cursor);
										} else if (GameScreen.isKeyPressed(68)) {
											int savedHero = heroIndex;
											nextHero();
											PlayerCharacter nextHero = heroes[heroIndex];
											skills = nextHero.skillList();

											if (skills.length > 0) {
												cursor = 0;
												costs = statLabels(skills, nextHero);
												setPaging(3, skills.length);
											} else {
												heroIndex = savedHero;
												skills = heroes[heroIndex].skillList();
											}
										}
									} else {
										active = false;
									}

									String[] pageNames = sliceItemNames(cursor, skills);
									sliceNames(cursor, costs);
									String[] descLines = MathUtil.splitLines(skills[cursor].description, '|', 170, false, 0);
									PlayerCharacter[] heroList = heroes;
									int heroIdx = heroIndex;
									int cursorPos = cursorOffset;
									boolean[] arrows = { true, false };

									if (skills != null && skills.length >= 2) {
										if (cursor == skills.length - 1) {
											arrows[0] = false;
											arrows[1] = true;
										}
									} else {
										arrows[0] = false;
										arrows[1] = false;
									}

									UiPainter.drawSkillList(heroList, heroIdx, cursorPos, pageNames, descLines, skills.length, cursor, skills);
									GameState.frameEnd();
								}
							} else {
								showDialogText("暂无技能", 2, 20, false);
							}

						} else if (GameScreen.isKeyPressed(68)) {
							nextHero();
							hasEquipRow = computeEquipmentSlots();
							equips = heroes[heroIndex].equipment();
						}

						UiPainter.drawFrame("状态", false);
						UiPainter.drawStatus(heroes[heroIndex], equips, hasEquipRow);
						GameState.frameEnd();
					}
					break;
				// Equipment tab: row 0 is the set overview, rows 1 and up the slots in equipment()
				// order. Confirm on a slot opens its option list, where each replacement
				// recomputes the set bonus and refreshes the list in place.
				case 1: {
					boolean leaving = false;
					int slot = 0;
					equips = heroes[heroIndex].equipment();
					boolean[] flags = computeEquipmentSlotsFlags();
					computeEquipmentSlots();
					int panelW = GameScreen.panelWidth() - 10;
					// Ten values read by drawSetBonus along with the five set flags.
					int[] slotPositions = { 125, 71, 125, 91, 105, 91, 145, 91, 125, 111 };
					int flashTick = 0;

					while (!leaving) {
						GameState.frameStart();
						flashTick++;
						UiPainter.blinkTick++;

						if (GameScreen.backPressed()) {
							leaving = true;
						} else if (GameScreen.confirmPressed()) {
							if (slot > 0) {
								int slotIndex = slot - 1;
								boolean choosing = true;
								int choice = 0;
								PlayerCharacter hero = heroes[heroIndex];
								Item[] current = hero.equipment();
								// The slot type comes from PlayerCharacter.slotOrder; option 0 is
								// the null unequip row, so the first comparison is against
								// nothing.
								Item[] options = listEquipOptions(hero, PlayerCharacter.slotOrder[slotIndex]);
								String[] optionNames = unequipNames(options);
								setPaging(4, options.length);
								Item equipped = getEquipItem(hero, PlayerCharacter.slotOrder[slotIndex]);
								Item candidate = options[0];
								String[] diffs = describeStatDiff(equipped, candidate);
								int boxW = GameScreen.panelWidth() - 10;

								while (choosing) {
									GameState.frameStart();

									if (GameScreen.backPressed()) {
										choosing = false;
									} else if (GameScreen.isKeyPressed(17)) {
										choice = cycleIndex(choice, optionNames.length, false);
										updatePage(choice);
										candidate = options[choice];
										diffs = describeStatDiff(equipped, candidate);
									} else if (GameScreen.confirmPressed()) {
										// Unequipping an empty slot is refused; anything else goes
										// through replaceEquip with the old and new piece.
										if (equipped == null && choice == 0) {
											showDialogText("无法卸下", 3, 20, false);
										} else {
											hero.replaceEquip(PlayerCharacter.slotOrder[slotIndex], equipped, candidate);
											computeEquipmentSlots();
											showDialogText("装备已替换", 3, 20, false);
											choice = 0;
											options = listEquipOptions(hero, PlayerCharacter.slotOrder[slotIndex]);
											optionNames = unequipNames(options);
											setPaging(4, options.length);
											candidate = options[0];
											equipped = getEquipItem(hero, PlayerCharacter.slotOrder[slotIndex]);
											diffs = describeStatDiff(equipped, candidate);
										}
									}

									UiPainter.drawFrame("\u88c5\u5907", true);
									GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1], 5, 25, boxW, 110);
									UiPainter.drawRoleTitle(true);
									UiPainter.drawSlotCursor(25, 49, slotIndex + 1);

									for (int i = 0; i < EQUIP_SLOT_NAMES.length; i++) {
										if (i == slotIndex + 1) {
											GameScreen.drawStringColored(EQUIP_SLOT_NAMES[i], 43, i * 14 + 49, 0, GameScreen.highlightColors);
										} else {
											GameScreen.drawStringColored(EQUIP_SLOT_NAMES[i], 43, i * 14 + 49, 0, GameScreen.textColors);
										}
									}

									UiPainter.drawEquipSlots(current, slotIndex, 85, 49, 80);
									UiPainter.drawHeroSummary(heroes[heroIndex], true);
									String[] pageNames = sliceNames(choice, optionNames);
									PlayerCharacter[] heroList = heroes;
									int heroIdx = heroIndex;
									UiPainter.drawEquipChoices(pageNames, cursorOffset, diffs);
									GameState.frameEnd();
								}
							}

							// When the option list closes, the set flags and piece list are
							// refreshed and the blink animation restarts.
							flags = computeEquipmentSlotsFlags();
							equips = heroes[heroIndex].equipment();
							UiPainter.blinkTick = 0;
							UiPainter.blinkFrame = 0;
						} else if (GameScreen.isKeyPressed(68)) {
							nextHero();
							slot = 0;
							flags = computeEquipmentSlotsFlags();
							equips = heroes[heroIndex].equipment();
							computeEquipmentSlots();
							UiPainter.blinkTick = 0;
							UiPainter.blinkFrame = 0;
						} else if (GameScreen.isKeyPressed(17)) {
							// One extra row for the set overview at 0; the cursor wraps.
							slot = cycleIndex(slot, equips.length + 1, true);
							UiPainter.blinkTick = 0;
							UiPainter.blinkFrame = 0;
						}

						UiPainter.drawFrame("\u88c5\u5907", true);
						GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1], 5, 25, panelW, 110);
						UiPainter.drawRoleTitle(true);
						UiPainter.drawSlotCursor(25, 49, slot);

						for (int i = 0; i < EQUIP_SLOT_NAMES.length; i++) {
							if (i == slot) {
								GameScreen.drawStringColored(EQUIP_SLOT_NAMES[i], 43, i * 14 + 49, 0, GameScreen.highlightColors);
							} else {
								GameScreen.drawStringColored(EQUIP_SLOT_NAMES[i], 43, i * 14 + 49, 0, GameScreen.textColors);
							}
						}

						if (slot == 0) {
							UiPainter.drawSetBonus(flags, slotPositions, 85, 49, flashTick);
						} else {
							UiPainter.drawEquipSlots(equips, slot - 1, 77, 49, 90);
						}

						UiPainter.drawHeroSummary(heroes[heroIndex], true);
						GameState.frameEnd();
					}
					break;
				}
				// Items tab: left/right cycle four categories (the category is also the
				// loadShopList mode), up/down move the cursor with wrap, and pages of
				// ITEMS_PER_PAGE load when the page changes. Confirm opens an action menu except
				// in category 3.
				case 2: {
					int category = 0;
					int cursor = 0;
					boolean browsing = true;
					int page = 0;
					loadShopList(0);
					int loadedPage = loadPage(0, -1);
					String[] descLines = null;

					if (itemList.length > 0) {
						descLines = MathUtil.splitLines(itemList[0].description, '|', 170, false, 0);
					}

					while (browsing) {
						GameState.frameStart();

						if (GameScreen.backPressed()) {
							browsing = false;
						} else if (GameScreen.isKeyPressed(68)) {
							category = cycleIndexSoft(category, ITEM_TYPE_NAMES.length, true);
							loadShopList(category);
							cursor = 0;
							page = 0;
							loadedPage = loadPage(0, -1);

							if (itemList.length > 0) {
								descLines = MathUtil.splitLines(itemList[0].description, '|', 170, false, 0);
							} else {
								descLines = null;
							}
						} else if (GameScreen.isKeyPressed(1)) {
							cursor = cycleIndexSoft(cursor - 1, itemList.length, true);
							page = cursor / ITEMS_PER_PAGE;
							loadedPage = loadPage(page, loadedPage);

							if (itemList.length > 0) {
								descLines = MathUtil.splitLines(itemList[cursor].description, '|', 170, false, 0);
							} else {
								descLines = null;
							}
						} else if (GameScreen.isKeyPressed(16)) {
							cursor = cycleIndexSoft(cursor + 1, itemList.length, true);
							page = cursor / ITEMS_PER_PAGE;
							loadedPage = loadPage(page, loadedPage);

							if (itemList.length > 0) {
								descLines = MathUtil.splitLines(itemList[cursor].description, '|', 170, false, 0);
							} else {
								descLines = null;
							}
						} else if (GameScreen.confirmPressed() && category != 3) {
							if (itemList.length > 0) {
								int mode = listMode;
								String[] actions;

								// Items get use and sell, equipment use and sell, mode 2 forge and
								// sell; category 3 never reaches here because confirm is ignored
								// for it.
								if (mode == 0) {
									actions = ITEM_ACTIONS;
								} else if (mode == 1) {
									actions = EQUIP_ACTIONS;
								} else if (mode == 2) {
									actions = CRAFT_MENU_ITEMS;
								} else {
									actions = null;
								}

								int actionIndex = 0;
								boolean changed = false;

								actionLoop: while (true) {
									GameState.frameStart();

									if (GameScreen.backPressed()) {
										changed = false;
										break;
									}

									if (GameScreen.isKeyPressed(17)) {
										actionIndex = cycleIndex(actionIndex, actions.length, true);
									} else if (GameScreen.confirmPressed()) {
										switch (actionIndex) {
										case 0: {
											Item item = itemList[cursor];

											// Equipment use: pick a hero; if that hero canUse the
											// piece it replaces what the hero wears there and the
											// list reloads. Back from hero selection cancels; a
											// refusal shows refuseReason and stays in the action
											// menu.
											if (listMode == 1) {
												if (item.category != 1 && item.category != 0) {
													if (item.category == 2) {
														PlayerCharacter target = selectHero(heroes);

														if (target == null) {
															changed = false;
															break actionLoop;
														}

														if (target.canUse(item, 0)) {
															// Category 2 pieces go to an accessory by item.slot,
															// passed to replaceEquip as slot item.slot + 2.
															Item[] ornaments = target.getAccessories();
															target.replaceEquip(item.slot + 2, ornaments[item.slot], item);
															showDialogText("装备成功", 3, 20, false);
															changed = true;
															break actionLoop;
														}

														showDialogText(target.refuseReason, 3, 20, false);
													}
												} else {
													PlayerCharacter target = selectHero(heroes);

													if (target == null) {
														changed = false;
														break actionLoop;
													}

													if (target.canUse(item, 0)) {
														int[] slotTypes = PlayerCharacter.slotOrder;
														int slotIndex = 0;
														byte itemCategory = item.category;
														byte itemSlot = item.slot;

														// Index into PlayerCharacter.slotOrder for the worn
														// piece: category 0 uses 2 and category 1 uses 1.
														switch (itemCategory) {
														case 0:
															slotIndex = 2;
															break;
														case 1:
															slotIndex = 1;
															break;
														case 2:
															switch (itemSlot) {
															case 0:
																slotIndex = 0;
																break;
															case 1:
																slotIndex = 3;
																break;
															case 2:
																slotIndex = 4;
																break;
															}
															break;
														}

														Item old = getEquipItem(target, slotTypes[slotIndex]);
														target.replaceEquip(item.category, old, itemList[cursor]);
														showDialogText("装备已替换", 3, 20, false);
														changed = true;
														break actionLoop;
													}

													showDialogText(target.refuseReason, 3, 20, false);
												}
											} else {
												if (listMode == 0) {
													Item usable = itemList[cursor];
													boolean useItem;

													// Not usable from this menu: category 3 with subtype
													// 0 or 3, category 0 with targetRange 3 or more, and
													// category 2.
													if (usable.category == 3 && (usable.subType == 3 || usable.subType == 0)) {
														showDialogText("不能主动使用", 3, 20, false);
														useItem = false;
													} else if (usable.category == 0 && usable.targetRange >= 3) {
														showDialogText("使用范围不对", 3, 20, false);
														useItem = false;
													} else if (usable.category == 2) {
														showDialogText("状态无需恢复", 3, 20, false);
														useItem = false;
													} else {
														useItem = true;
													}

													boolean used = false;

													if (useItem) {
														// Range 2 applies the item to each hero that canUse
														// it and counts as used when at least one can; range
														// 0 asks for one hero and asks again after each
														// refusal until one accepts or back is pressed.
														if (usable.category == 0 && usable.targetRange == 2) {
															boolean[] canUse = new boolean[heroes.length];
															boolean anyUsable = false;

															for (int i = 0; i < heroes.length; i++) {
																if (heroes[i].canUse(usable, 1)) {
																	canUse[i] = true;
																	anyUsable = true;
																} else {
																	canUse[i] = false;
																}
															}

															if (anyUsable) {
																for (int i = 0; i < heroes.length; i++) {
																	if (canUse[i]) {
																		applyItemEffect(heroes[i], usable);
																	}
																}

																used = true;
															} else {
																showDialogText("无法使用", 3, 20, false);
															}
														} else if (usable.targetRange == 0) {
															while (true) {
																PlayerCharacter target = selectHero(heroes);

																if (target == null) {
																	break;
																}

																if (target.canUse(usable, 1)) {
																	used = applyItemEffect(target, usable);
																	break;
																} else {
																	showDialogText(target.refuseReason, 3, 20, false);
																}
															}
														}
													}

													// One unit is removed only when the effect was
													// applied.
													if (used) {
														GameState.party.removeItem(itemList[cursor].typeId, 1);
														changed = true;
														break actionLoop;
													}

													changed = false;
													break actionLoop;
												}

												if (listMode == 2) {
													craftMenu(false);
													// the forge may have spent the listed materials
													changed = true;
													break actionLoop;
												}
											}

											changed = false;
											break actionLoop;
										}
										case 1: {
											// The sell amount is clamped to 1..the row's count
											// entry; items with a sell price of 0 or less are
											// refused first.
											short maxCount = itemIndexList[cursor];
											int count = 1;

											if (itemList[cursor].sellPrice <= 0) {
												showDialogText("不能出售,价格为0", 3, 20, false);
												changed = false;
												break actionLoop;
											}

											while (true) {
												GameState.frameStart();

												if (GameScreen.backPressed()) {
													changed = false;
													break;
												}

												if (GameScreen.isKeyPressed(17)) {
													if (GameScreen.isKeyPressed(1)) {
														count--;
													}

													if (GameScreen.isKeyPressed(16)) {
														count++;
													}

													count = MathUtil.clamp(count, 1, maxCount);
												} else if (GameScreen.confirmPressed()) {
													// Direction 0 sells: equipment through tradeEquip,
													// items and materials through tradeItem.
													if (listMode == 1) {
														GameState.party.tradeEquip(itemList[cursor], count, 0);
													} else if (listMode == 0 || listMode == 2) {
														GameState.party.tradeItem(itemList[cursor], count, 0);
													}

													showDialogText("出售成功", 3, 20, false);
													changed = true;
													break;
												}

												UiPainter.drawQuantity(itemList[cursor].name, itemList[cursor].sellPrice, count, maxCount, false);
												GameState.frameEnd();
											}
											break actionLoop;
										}
										default:
											break;
										}
									}

									GameScreen.drawMenu(null, actions, actionIndex, false);
									GameState.frameEnd();
								}

								// After any change the list reloads, the cursor is clamped into
								// the new length and passing -1 forces the page to reload.
								if (changed) {
									loadShopList(category);
									cursor = cycleIndexSoft(cursor, itemList.length, false);
									page = cursor / ITEMS_PER_PAGE;
									loadedPage = loadPage(page, -1);
								}
							}

							if (itemList.length > 0) {
								descLines = MathUtil.splitLines(itemList[cursor].description, '|', 170, false, 0);
							} else {
								descLines = null;
							}
						}

						String[] counts = itemCountTexts;
						UiPainter.drawInventory(category, cursor, page, descLines);
						GameState.frameEnd();
					}

					// The inventory statics are cleared when the tab closes.
					itemList = null;
					itemIndexList = null;
					itemCountTexts = null;
					break;
				}
				// Party tab: confirm toggles firstRun, which marks who fights. Row 0 can't be
				// toggled, a fourth fighter is refused, and a fighter can only leave while another
				// fighter has hp above 0 and needsRefresh set. Example: fighters at rows 0 and 1
				// with row 0 at hp 0, so row 1 can't leave.
				case 3: {
					int cursor = 0;
					PlayerCharacter[] members = new PlayerCharacter[GameState.party.partySize];

					for (int i = 0; i < members.length; i++) {
						members[i] = (PlayerCharacter) GameState.party.mates[i];
					}

					GameScreen.fontHeight();

					while (true) {
						GameState.frameStart();

						if (GameScreen.backPressed()) {
							break;
						}

						if (GameScreen.isKeyPressed(17)) {
							cursor = cycleIndex(cursor, members.length, true);
						} else if (GameScreen.confirmPressed()) {
							if (cursor == 0) {
								showDialogText("主角必须参战", 3, -1, false);
							} else if (countPartyMembers() == 3 && !members[cursor].firstRun) {
								showDialogText("最多3人出战", 3, -1, false);
							} else {
								boolean otherFighterAlive = false;

								for (int i = 0; i < members.length; i++) {
									if (members[i].firstRun && members[i].hp > 0 && members[i].needsRefresh && i != cursor) {
										otherFighterAlive = true;
									}
								}

								if (otherFighterAlive || !members[cursor].firstRun) {
									members[cursor].firstRun = !members[cursor].firstRun;
								} else {
									showDialogText("\u961f\u53cb\u5df2\u6b7b\u4ea1,\u65e0\u6cd5\u51fa\u961f",
											3, -1, false);
								}
							}
						}

						UiPainter.drawFrame("\u6218\u6597", false);
						GameScreen.drawCardFrame(GameScreen.frameImages[(GameScreen.frameImages.length >> 2) + 1], 5, 30, 166, 160);
						UiPainter.drawParty(members, cursor);
						GameState.frameEnd();
					}
					break;
				}
				case 4:
					// Makes showQuestLog leave menuActive false on return, since the character
					// menu is still open.
					hasQuit = true;
					showQuestLog();
					break;
				}

				// Keys are flushed after any tab so the key that closed it isn't also read by the
				// tab bar.
				GameScreen.leaveSubmenu();
				GameScreen.flushKeys();
				GameScreen.resetKeys();
			} else if (GameScreen.backPressed()) {
				exit = true;
			}

			GameState.frameEnd();

			// Deferred first load: once the fifth tab has settled (revealed, no nudge this frame)
			// resources 4 load and confirm becomes available.
			if (!played[0] && revealed[4]
					&& slideFrames[4] == 0) {
				UiPainter.loadResources(4);
				played[0] = true;
			}
		}

		// On exit heroes is dropped and the effect images reloaded.
		UiPainter.releaseResources(1);
		heroes = null;
		restoreSceneImages();
		menuActive = true;
	}

	/**
	 * Frees effect sprites while a menu is open: scene sheets whose image name is in EFFECT_IMAGES
	 * drop their image and have their index and name recorded (room for six), and cached copies
	 * keyed by the name plus "0" are released.
	 */
	private static void saveSceneImages() {
		int i1 = 0;
		savedImageFiles = null;
		savedImageIndexes = null;
		savedImageFiles = new String[6];
		savedImageIndexes = new int[6];
		int saved = 0;

		for (int i = 0; i < GameState.scene.sheets.length; i++) {
			if (GameState.scene.sheets[i] == null) {
				continue;
			}

			if (MathUtil.contains(GameState.scene.sheets[i].imageName, EFFECT_IMAGES)) {
				savedImageIndexes[saved] = i;
				savedImageFiles[saved] = GameState.scene.sheets[i].imageName;
				GameState.scene.sheets[i].image = null;
				System.out.println("i=" + i + ",World.scene.anims[i].imageFile="
						+ GameState.scene.sheets[i].imageName);
				saved++;
			}
		}

		for (; i1 < EFFECT_IMAGES.length; i1++) {
			if (GameState.imageCache.containsKey(EFFECT_IMAGES[i1] + "0")) {
				GameState.releaseImage(EFFECT_IMAGES[i1] + "0");
			}
		}
	}

	/**
	 * Reloads each recorded image into its original sheet; does nothing when nothing was recorded.
	 */
	private static void restoreSceneImages() {
		if (savedImageFiles != null) {
			for (int i = 0; i < savedImageFiles.length; i++) {
				if (savedImageFiles[i] == null) {
					continue;
				}

				GameState.scene.sheets[savedImageIndexes[i]].image = MathUtil
						.createImage(savedImageFiles[i]);
			}

		}
	}

	/**
	 * Checks the current hero's first five pieces against that hero's set: piece 2 against
	 * setWeaponIds, the others against setArmorIds, both keyed by party.mateIds[heroIndex].
	 * Returns true only when all five match. It also stores the set bonus id in equipIds[5] and
	 * recalculates stats.
	 */
	private static boolean computeEquipmentSlots() {
		boolean result = true;
		Item[] equips = heroes[heroIndex].equipment();
		// Starting at -3, matched reaches 0 only at three matching pieces; 3, 4 and 5 pieces
		// select setBonusIds columns 0, 1 and 2. Example: four matches give matched 1.
		int matched = -3;
		boolean allOk = true;

		for (int i = 0; i < 5; i++) {

			if (equips[i] == null) {
				allOk = false;
			} else if (i == 2) {
				if (MathUtil.indexOf(equips[i].typeId,
						GameState.setWeaponIds[GameState.party.mateIds[heroIndex]]) < 0) {
					allOk = false;
				} else {
					matched++;
				}
			} else if (MathUtil.indexOf(equips[i].typeId,
					GameState.setArmorIds[GameState.party.mateIds[heroIndex]]) < 0) {
				allOk = false;
			} else {
				matched++;
			}
		}

		if (matched != 2) {
			result = allOk;
		}

		// Below three matches null is passed to getItemId for slot 5.
		Item item = matched >= 0 ? GameDataTables.loadRecord(0,
				GameState.setBonusIds[GameState.party.mateIds[heroIndex]][matched]) : null;
		heroes[heroIndex].equipIds[5] = PlayerCharacter.getItemId(item);
		heroes[heroIndex].recalcStats(0);
		return result;
	}

	/**
	 * Same set test per slot, for drawing: flags[i] is true where piece i belongs to the hero's
	 * set.
	 */
	private static boolean[] computeEquipmentSlotsFlags() {
		boolean[] flags = new boolean[5];
		Item[] equips = heroes[heroIndex].equipment();

		for (int i = 0; i < 5; i++) {
			if (equips[i] != null) {
				if (i == 2) {
					if (MathUtil.indexOf(equips[i].typeId, GameState.setWeaponIds[GameState.party.mateIds[heroIndex]]) >= 0) {
						flags[i] = true;
						continue;
					}
					flags[i] = false;
					continue;
				} else if (MathUtil.indexOf(equips[i].typeId, GameState.setArmorIds[GameState.party.mateIds[heroIndex]]) >= 0) {
					flags[i] = true;
					continue;
				}
			}
			flags[i] = false;
		}

		return flags;
	}

	/**
	 * Skill upgrade screen: lists the current hero's skills with an upgradable flag each. Confirm
	 * on an upgradable skill asks to pay upgradeCost in money and then learns the skill named by
	 * upgradeSkillId; left/right only switch to heroes that have skills. The first hero needs at
	 * least one skill because entry 0 seeds the description.
	 */
	public static void showSkillUpgrade() {
		heroes = new PlayerCharacter[GameState.party.partySize];

		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = null;
			heroes[i] = (PlayerCharacter) GameState.party.mates[i];

			if (GameState.storyFlags[0] <= 29 && heroes[i].name.equals("\u5c0f\u6d01")) {
				heroes[i].name = "\u7ea2\u8863\u5973";
			}
		}

		saveSceneImages();
		UiPainter.loadResources(10);
		GameScreen.enterSubmenu();
		heroIndex = 0;
		PlayerCharacter hero = heroes[heroIndex];
		Item[] skills = hero.skillList();
		boolean[] upgradable = PlayerCharacter.upgradable(skills, hero);
		setPaging(4, skills.length);
		String[] skillNames = sliceItemNames(0, skills);
		String[] descLines = MathUtil.splitLines(skills[0].description, '|', 170, false, 0);
		boolean running = true;
		int cursor = 0;

		while (running) {
			GameState.frameStart();

			if (GameScreen.confirmPressed()) {
				if (upgradable[cursor]) {
					showDialogText("此技能可以升级", 3, -1, false);
					Item skill = skills[cursor];
					// upgradeSkillId is a numeric string; the target record from table 2 supplies
					// the name and description for the prompt.
					int skillId = Integer.parseInt(skill.upgradeSkillId);
					Item target = GameDataTables.loadRecord(2, skillId);
					String cost = String.valueOf(skill.upgradeCost);
					String[] confirmLines = MathUtil.wrapText("\u5347\u7ea7\u201c" + target.name + "\u201d\u6280\u80fd,\u9700\u8981\u82b1\u8d39" + cost + "\u94f6\u3002\u786e\u8ba4\u5347\u7ea7\u5417\uff1f", '|', 160);
					String[] targetDesc = MathUtil.wrapText(target.description, '|', 160);
					boolean cancelled = false;

					// Confirmation loop: back sets cancelled and falls through to the refresh;
					// short money shows a message and, with payments enabled, opens the money
					// purchase between leaving and re-entering the submenu, then asks again;
					// enough money learns the skill, recounts the badge and deducts the cost.
					while (true) {
						if (!cancelled) {
							GameState.frameStart();

							if (!GameScreen.confirmPressed()) {
								if (GameScreen.backPressed()) {
									cancelled = true;
								}

								UiPainter.drawUpgradeConfirm(confirmLines, targetDesc);
								GameState.frameEnd();
								continue;
							}

							if (GameState.party.money < skill.upgradeCost) {
								showDialogText("金钱不足", 3, 20, false);
								GameScreen.leaveSubmenu();
								if (GameState.paymentEnabled) {
									tryUnlockFeature(2);
								}

								GameScreen.enterSubmenu();
								UiPainter.drawUpgradeConfirm(confirmLines, targetDesc);
								GameState.frameEnd();
								continue;
							}

							String learned = hero.learnSkill((short) skillId);
							updateUpgradeBadge();
							GameState.party.money -= skill.upgradeCost;
							showDialogText(learned, 3, -1, false);
						}

						// Whether cancelled or upgraded, the list and flags are rebuilt and the
						// cursor returns to 0.
						skills = hero.skillList();
						upgradable = PlayerCharacter.upgradable(skills, hero);
						setPaging(4, skills.length);

						if (upgradeCount == 0) {
							canUpgradeSkill = false;
						}

						cursor = 0;
						break;
					}
				} else {
					showDialogText("此技能暂时不能升级", 3, 20, false);
				}

				skillNames = sliceItemNames(cursor, skills);
				descLines = MathUtil.splitLines(skills[cursor].description, '|', 170, false, 0);
			} else if (GameScreen.backPressed()) {
				// The badge is recounted on exit.
				updateUpgradeBadge();
				running = false;
			} else if (GameScreen.isKeyPressed(68)) {
				int savedHero = heroIndex;
				nextHero();
				hero = heroes[heroIndex];
				skills = hero.skillList();

				if (skills.length > 0) {
					upgradable = PlayerCharacter.upgradable(skills, hero);
					setPaging(4, skills.length);
					cursor = 0;
				} else {
					heroIndex = savedHero;
					hero = heroes[heroIndex];
					skills = hero.skillList();
				}

				skillNames = sliceItemNames(cursor, skills);
				descLines = MathUtil.splitLines(skills[cursor].description, '|', 170, false, 0);
			} else if (GameScreen.isKeyPressed(17)) {
				cursor = cycleIndex(cursor, skills.length, false);
				updatePage(cursor);
				skillNames = sliceItemNames(cursor, skills);
				descLines = MathUtil.splitLines(skills[cursor].description, '|', 170, false, 0);
			}

			PlayerCharacter[] heroList = heroes;
			int heroIdx = heroIndex;
			UiPainter.drawSkillUpgrade(cursorOffset, skillNames, descLines, upgradable, skills.length, cursor, skills);
			GameState.frameEnd();
		}

		GameScreen.leaveSubmenu();
		UiPainter.releaseResources(1);
		restoreSceneImages();
	}

	/**
	 * Rebuilds heroes from the party and counts skills that can be upgraded now: upgradeLevel and
	 * upgradeSkillId both non-empty, storyFlags[83] equal to 1 and hero level at least
	 * upgradeLevel. Example: upgradeLevel "20" at level 22 counts. The badge is created when first
	 * needed, copied from the unlock badge when one exists, placed top left with action 0, and
	 * dropped when nothing qualifies.
	 */
	public static void updateUpgradeBadge() {
		heroes = new PlayerCharacter[GameState.party.partySize];

		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = null;
			heroes[i] = (PlayerCharacter) GameState.party.mates[i];

			if (GameState.storyFlags[0] <= 29 && heroes[i].name.equals("\u5c0f\u6d01")) {
				heroes[i].name = "\u7ea2\u8863\u5973";
			}
		}

		canUpgradeSkill = false;
		upgradeCount = 0;

		for (int i = 0; i < heroes.length; i++) {
			PlayerCharacter hero = heroes[i];
			Item[] skills = hero.skillList();

			if (skills.length > 0) {
				for (int j = 0; j < skills.length; j++) {
					if (skills[j].upgradeLevel == null || skills[j].upgradeSkillId == null
							|| skills[j].upgradeSkillId.equals("")
							|| skills[j].upgradeLevel.equals("")) {
						continue;
					}

					if (GameState.storyFlags[83] != 1) {
						continue;
					}

					if (hero.level >= Integer.parseInt(skills[j].upgradeLevel)) {
						canUpgradeSkill = true;
						upgradeCount++;
					}
				}
			}
		}

		if (canUpgradeSkill && upgradeBadge == null) {
			if (unlockBadge != null) {
				upgradeBadge = unlockBadge.duplicate();
			} else {
				upgradeBadge = new Actor("/a_jiaobiao", 0,
						true);
			}

			upgradeBadge.setActionId(0, true);
			upgradeBadge.posX = 7;
			upgradeBadge.posY = 28;
			upgradeBadge.playForward = true;
		} else if (!canUpgradeSkill) {
			upgradeBadge = null;
		}
	}

	/**
	 * Reads unlocked tip pages when any exist. It opens on the first unread page (state 1), or
	 * page 0 when all are read, and marks each page read as it is shown. Confirm moves to the next
	 * page and closes after the last, holding left/right flips pages with wrap, and back closes.
	 * The unlock list is rebuilt on exit.
	 */
	public static void showUnlockPages() {
		if (hasUnlockable) {
			if (unlockCount > 0) {
				unlockCount--;
			}

			int index = 0;

			while (true) {
				if (index >= unlockIndexes.length) {
					index = 0;
					break;
				}

				if (unlockStates[unlockIndexes[index]] == 1) {
					break;
				}

				index++;
			}

			saveSceneImages();
			UiPainter.loadResources(2);
			GameScreen.enterSubmenu();
			String[] pageLines;

			// Indexes below tipLevels.length are level tips; the rest read extraTipTexts shifted
			// down by tipLevels.length.
			if (unlockIndexes[index] < GameState.tipLevels.length) {
				pageLines = MathUtil.wrapText(GameState.tipTexts[unlockIndexes[index]],
						'|', 150);
			} else {
				pageLines = MathUtil.wrapText(GameState.extraTipTexts[unlockIndexes[index]
						- GameState.tipLevels.length], '|', 150);
			}

			String pageNo = new StringBuffer().append(index + 1)
					.append("/").append(unlockIndexes.length).toString();
			unlockStates[unlockIndexes[index]] = 2;
			// 30 px per line; pages over 120 px can scroll, with offsetY between 50 and 100 -
			// lineTotal. Example: six lines give 180 and a lowest offset of -80. The two scroll
			// flags swap whenever either limit is reached.
			int lineTotal = pageLines.length * 30;
			boolean scrollDown;
			int frame;
			boolean scrollUp;
			int offsetY;

			if (lineTotal > 120) {
				scrollDown = false;
				frame = 0;
				scrollUp = true;
				offsetY = 50;
			} else {
				scrollDown = false;
				frame = 0;
				scrollUp = false;
				offsetY = 50;
			}

			while (true) {
				GameState.frameStart();
				frame++;

				if (GameScreen.confirmPressed() || GameScreen.isKeyHeld(68)) {
					if (GameScreen.confirmPressed()) {
						index++;
					} else {
						index = cycleIndexSoft(index, unlockIndexes.length, true);
					}

					if (index >= unlockIndexes.length) {
						break;
					}

					if (unlockStates[unlockIndexes[index]] == 1) {
						unlockCount--;
					}

					unlockStates[unlockIndexes[index]] = 2;

					if (unlockIndexes[index] < GameState.tipLevels.length) {
						pageLines = MathUtil.wrapText(GameState.tipTexts[unlockIndexes[index]],
								'|', 150);
					} else {
						pageLines = MathUtil.wrapText(GameState.extraTipTexts[unlockIndexes[index]
								- GameState.tipLevels.length], '|', 150);
					}

					pageNo = new StringBuffer().append(index + 1)
							.append("/").append(unlockIndexes.length)
							.toString();
					lineTotal = pageLines.length * 30;

					if (lineTotal > 120) {
						scrollDown = false;
						scrollUp = true;
						offsetY = 50;
					} else {
						scrollDown = false;
						scrollUp = false;
						offsetY = 50;
					}
				} else {
					if (GameScreen.backPressed()) {
						unlockStates[unlockIndexes[index]] = 2;
						unlockCount--;
						break;
					}

					// Holding up moves toward 50 and holding down toward the lower limit, 8 px per
					// frame.
					if (GameScreen.isKeyHeld(17) && (scrollUp || scrollDown)) {
						if (GameScreen.isKeyHeld(1)) {
							offsetY += 8;
						} else {
							offsetY -= 8;
						}

						if (offsetY < 100 - lineTotal) {
							offsetY = 100 - lineTotal;
						}

						if (offsetY > 50) {
							offsetY = 50;
						}

						if (offsetY == 100 - lineTotal) {
							scrollDown = true;
							scrollUp = false;
						} else if (offsetY == 50) {
							scrollDown = false;
							scrollUp = true;
						}
					}
				}

				UiPainter.drawTipPage(pageLines, pageNo, offsetY, scrollUp, scrollDown,
						frame);
				GameState.frameEnd();
			}

			GameScreen.leaveSubmenu();
			UiPainter.releaseResources(1);
			restoreSceneImages();
			refreshUnlocks((PlayerCharacter) GameState.party.mates[0]);
		}
	}

	/**
	 * Quest log: passes the hint lines, the 13 quest titles, the selected quest's wrapped
	 * description and the count of quests in state 1 or 2 to drawQuestLog. Left/right switch
	 * between two tabs, up/down pick a quest only on tab 1, and confirm or back close.
	 */
	public static void showQuestLog() {
		menuActive = false;
		String[] helpLines = MathUtil.splitLines(GameState.questHint, '|', 156,
				false, 0);
		String[] row1 = buildTaskLines(1);
		String[] row2 = buildTaskLines(2);
		int count = 0;

		for (int i = 0; i < 13; i++) {
			if (GameState.storyFlags[GameState.questFlagIds[i]] == 1
					|| GameState.storyFlags[GameState.questFlagIds[i]] == 2) {
				count++;
			}
		}

		String countText = String.valueOf(count);
		String[] rowLines = MathUtil.splitLines(row2[0], '|', 166, false, 0);
		boolean running = true;
		int cursor = 0;
		int tab = 0;

		while (running) {
			GameState.frameStart();

			if (GameScreen.backPressed() || GameScreen.confirmPressed()) {
				running = false;
			} else if (GameScreen.isKeyPressed(17) && tab == 1) {
				cursor = cycleIndex(cursor, 13, false);
				rowLines = MathUtil.splitLines(row2[cursor], '|', 166,
						false, 0);
			} else if (GameScreen.isKeyPressed(68)) {
				tab = cycleIndexSoft(tab, 2, true);
			} else {
				GameScreen.confirmPressed();
			}

			UiPainter.drawQuestLog(tab, cursor, helpLines, row1, rowLines, countText);
			GameState.frameEnd();
		}

		if (hasQuit) {
			menuActive = false;
		} else {
			menuActive = true;
		}
	}

	/**
	 * Banner that can't be dismissed during its first 5 frames.
	 */
	public static void showTimedBanner(String text, int speed) {
		showBanner(text, 5, true);
	}

	/**
	 * Sets tipText to the target's name, using the same early-story name replacement as the hero
	 * menu without changing the combatant; a null target leaves tipText unchanged.
	 */
	public static void setNameTip(Combatant target) {
		if (target != null) {
			if (target instanceof PlayerCharacter) {
				if (GameState.storyFlags[0] <= 29 && target.name.equals("\u5c0f\u6d01")) {
					tipText = "\u7ea2\u8863\u5973";
				} else {
					tipText = target.name;
				}
			} else {
				tipText = target.name;
			}

		}
	}

	/**
	 * Intro cutscene over /cg_2.png: after 10 idle frames an image band opens, the text scrolls up
	 * 2 px per frame, the screen fades and pauses 500 ms, then the image stays with a soft key
	 * until back is pressed. Layout values are set for 176, 240, 320 and 360 px wide screens;
	 * other widths get zeros.
	 */
	public static void showIntroText(String text) {
		int width = GameScreen.screenWidth();
		GameScreen.screenHeight();
		String[] lines = MathUtil.wrapText(text, '|', width - 30);
		Image image = MathUtil.createImage("/cg_2.png");
		int top;
		int pad;
		int textTop;
		int lineBox;
		int margin;
		
		if (GameScreen.screenWidth() == 176) {
			top = 60;
			pad = 5;
			textTop = 75;
			margin = 2;
			lineBox = 85;
		} else if (GameScreen.screenWidth() == 240) {
			top = 100;
			pad = 30;
			textTop = 110;
			margin = 20;
			lineBox = 150;
		} else if (GameScreen.screenWidth() == 320) {
			top = 45;
			pad = 5;
			textTop = 120;
			margin = 10;
			lineBox = 53;
		} else if (GameScreen.screenWidth() == 360) {
			top = 80;
			pad = 5;
			textTop = 200;
			margin = 15;
			lineBox = 90;
		} else {
			top = 0;
			pad = 0;
			textTop = 0;
			margin = 0;
			lineBox = 0;
		}

		int textY = pad + top;
		int textW = width - 30;
		int textH = (GameScreen.fontHeight() + 2) * lines.length;
		// Phase lengths: ticks 1 to boxY + 1 widen the band by 2 px per frame, then about
		// scrollMid + 2 frames scroll the text. Example at 240 px: boxY = (150 - 20) / 2 = 65, so
		// the band grows for 66 frames.
		int boxY = (lineBox - margin) / 2;
		int scrollMid = (top + textH) / 2;
		boolean done = false;
		int tick = -10;

		while (!done) {
			GameState.frameStart();
			GameScreen.fillScreenWithColor(0);
			GameScreen.setClip(0, margin, width, textTop);
			GameScreen.drawImageAligned(image, 0, 0, 0);
			GameScreen.drawLineColored(0, margin, width, margin, 16382208);
			GameScreen.drawLineColored(0, margin + 1, width, margin
					+ 1, 10228227);
			GameScreen.drawLineColored(0, margin + textTop - 2,
					width, margin + textTop - 2,
					10228227);
			GameScreen.drawLineColored(0, margin + textTop - 1,
					width, margin + textTop - 1,
					16382208);
			GameScreen.resetClip();

			if (tick > 0 && tick < boxY + 2) {
				margin += 2;
			} else if (tick > 0 && tick < boxY + 2 + scrollMid + 2) {
				GameScreen.setClip(0, pad, width, top);
				int[] plainColors = GameScreen.plainColors;
				GameScreen.drawTextBlock(lines, 15, textY, textW, textH, true);
				GameScreen.resetClip();
				textY -= 2;
			} else if (tick > boxY + 2 + scrollMid + 2 && GameScreen.fadeStep(true, true)) {
				GameState.pause(500L);
				done = true;
			}

			tick++;
			GameState.frameEnd();
		}
		
		while (true) {
			GameState.frameStart();
			GameScreen.drawImageAligned(image, 0, 0, 0);
			GameScreen.drawSoftKeys(null, "继续");
			if (GameScreen.backPressed()) {
				return;
			}
			GameState.frameEnd();
		}
	}

	/**
	 * Story cutscene over /cg_1.png with falling sparkles: a band opens around 3/10 of the height,
	 * the text scrolls up inside a lower window, then a soft key waits for back, which clears
	 * particles and returns.
	 */
	public static void showStoryScroll(String text) {
		int width = GameScreen.screenWidth();
		int height = GameScreen.screenHeight();
		String[] lines = MathUtil.wrapText(text, '|', width
				- 30);
		Image bg = MathUtil.createImage("/cg_1.png");
		Image sparkle = MathUtil.createImage("/ui_lizi.png");
		int initialY = height * 3 / 10;
		int boxY = initialY + 0;
		int boxH = 0;
		int panelH = height * 4 / 10;
		int bgY = initialY - panelH / 2;
		bg.getHeight();
		bg.getHeight();
		// The band moves up 2 px and grows 4 px per frame for delayFrames + 1 frames. Example at
		// height 320: initialY 96, panelH 128 and delayFrames 32, so the band ends at y 30 with
		// 132 px, and the background is drawn from y 32.
		int delayFrames = panelH / 2 / 2;
		int textBase = height * 6 / 10 + 10;
		int textH = panelH - 20;
		int textW = width - 30;
		int textY = textBase + textH;
		int textBlockH = (GameScreen.fontHeight() + 2) * lines.length;
		int scrollMid = (textH + textBlockH) / 2;
		int[] dims = { particleCount, 5 };
		// A particleCount × 5 matrix of shorts, one row per sparkle.
		particles = (short[][]) Array.newInstance(short.class, dims);

		for (int i = 0; i < particles.length; i++) {
			resetParticle(i);
		}

		int tick = 0;

		while (true) {
			GameState.frameStart();
			GameScreen.fillScreenWithColor(0);
			GameScreen.setClip(0, boxY, width, boxH);
			GameScreen.drawImageAligned(bg, 0, bgY, 0);
			GameScreen.drawLineColored(0, boxY, width, boxY, 16382208);
			GameScreen.drawLineColored(0, boxY + 1, width, boxY
					+ 1, 10228227);
			GameScreen.drawLineColored(0, boxY + boxH - 2, width,
					boxY + boxH - 2, 10228227);
			GameScreen.drawLineColored(0, boxY + boxH - 1,
					width, boxY + boxH - 1,
					16382208);

			for (int i = 0; i < particles.length; i++) {
				// Each frame a sparkle may reverse its drift, with odds of 1 in (30 - kind), or
				// else toggle flag bits in entry 4 with odds of 1 in 50; it then moves sideways by
				// drift times 1 to 4 px and falls.
				if (MathUtil.randomInt(30 - particles[i][2]) == 0) {
					if ((particles[i][4] & 8) != 0) {
						particles[i][4] &= 8;
						particles[i][4] |= 16;
					} else {
						particles[i][4] &= 16;
						particles[i][4] |= 8;
					}

					particles[i][3] *= -1;
				} else if (MathUtil.randomInt(50) == 0) {
					if ((particles[i][4] & 2) != 0) {
						particles[i][4] &= 2;
						particles[i][4] |= 4;
					} else {
						particles[i][4] &= 4;
						particles[i][4] |= 2;
					}
				}

				particles[i][0] += particles[i][3]
						* MathUtil.randomInt(1, 4);
				particles[i][1] += MathUtil.randomInt(2, 2);

				// A sparkle is drawn while it is no more than 20 px left of minX and its y + 20
				// stays within half the screen height plus 30; otherwise it respawns above the
				// screen.
				if (particles[i][0] + 20 >= minX && particles[i][1] + 20 <= (GameScreen.screenHeight() >> 1) + 30) {
					GameScreen.drawImageRegion(sparkle, PARTICLE_TABLE[particles[i][2]][0], PARTICLE_TABLE[particles[i][2]][1], PARTICLE_TABLE[particles[i][2]][2], PARTICLE_TABLE[particles[i][2]][3], GameScreen.getAlignFlags(false, false), particles[i][0], particles[i][1], 20);
				} else {
					resetParticle(i);
				}
			}

			GameScreen.resetClip();

			if (tick <= delayFrames) {
				boxY -= 2;
				boxH += 4;
			} else if (tick >= delayFrames + 2 && tick < delayFrames + 2 + scrollMid) {
				GameScreen.setClip(15, textBase, textW, textH);
				int[] plainColors = GameScreen.plainColors;
				GameScreen.drawTextBlock(lines, 15, textY, textW, textBlockH, true);
				GameScreen.resetClip();
				textY -= 2;
				if (GameScreen.isKeyPressed(1)) {
					textY -= 2;
				}
			} else if (tick >= delayFrames + 2 + scrollMid + 2) {
				GameScreen.drawSoftKeys(null, "继续");
				if (GameScreen.backPressed()) {
					particles = null;
					return;
				}
			}

			tick++;
			GameState.frameEnd();
		}
	}

	/**
	 * Fills pageItems with up to ITEMS_PER_PAGE entries of itemList for `page` and rebuilds their
	 * count labels, skipping the work when page equals loaded, and returns the page now loaded.
	 * Example: 10 items and page 2 give items 8 and 9 with the last two slots null. Passing -1 as
	 * loaded forces a reload.
	 */
	private static int loadPage(int page, int loaded) {
		int result = 0;

		if (page != loaded) {
			for (int i = 0; i < ITEMS_PER_PAGE; i++) {
				pageItems[i] = null;
			}

			int count = itemList.length
					- ITEMS_PER_PAGE * page <= ITEMS_PER_PAGE ? itemList.length
					- ITEMS_PER_PAGE * page : ITEMS_PER_PAGE;

			for (int i = 0; i < count; i++) {
				pageItems[i] = itemList[ITEMS_PER_PAGE * page + i];
			}

			itemCountTexts = new String[pageItems.length];

			for (; result < itemCountTexts.length; result++) {
				if (pageItems[result] != null) {
					itemCountTexts[result] = new StringBuffer().append(
							Integer.toString(pageItems[result].count)).append("\u4e2a").toString();
				}
			}
		} else {
			page = loaded;
		}

		return page;
	}

	/**
	 * Shop: a two-option menu (buy, leave) over the scene. Buy lists shopStock[index], loading
	 * records from table 0 when mode is 0 or table 1 when mode is 1, and passes the same mode to
	 * buyableCount and buyItem. The list uses the shared paging with four rows and a clamped
	 * cursor, drawn in a panel centred by translating the graphics origin, which is reset to 0, 0
	 * afterwards.
	 */
	public static void showShop(int mode, int index) {
		menuActive = false;
		boolean running = true;
		int selected = 0;
		while (running) {
			GameState.frameStart();

			if (GameState.scene != null) {
				GameState.scene.renderFrame();
				GameScreen.resetClip();
			}

			GameScreen.drawMenu("\u5546\u5e97", SHOP_MENU_NAMES, selected, true);
			GameScreen.dimScreen();

			if (GameScreen.confirmPressed()) {
				switch (selected) {
				case 0:
					short[] ids = GameState.shopStock[index];
					GameScreen.translate(
							GameScreen.screenWidth() - GameScreen.panelWidth() >> 1,
							GameScreen.screenHeight() - GameScreen.panelHeight() >> 1);
					UiPainter.beginShop();
					Item[] items = new Item[ids.length];

					for (int i = 0; i < ids.length; i++) {
						switch (mode) {
						case 0:
							items[i] = GameDataTables.loadRecord(0, ids[i]);
							break;
						case 1:
							items[i] = GameDataTables.loadRecord(1, ids[i]);
							break;
						}
					}

					String[] prices = new String[items.length];

					for (int i = 0; i < items.length; i++) {
						prices[i] = Integer.toString(items[i].price);
					}

					setPaging(4, items.length);
					int cursor = 0;
					boolean shopping = true;

					while (shopping) {
						GameState.frameStart();

						if (GameScreen.confirmPressed()) {
							int buyable = GameState.party
									.buyableCount(items[cursor].typeId,
											mode);

							if (buyable == 0) {
								showDialogText("\u7269\u54c1\u5df2\u6ee1\u65e0\u6cd5\u8d2d\u4e70", 3, 20, false);
							} else {
								buyItem(buyable, mode, items[cursor], false);
							}
						} else if (GameScreen.backPressed()) {
							shopping = false;
						} else if (GameScreen.isKeyPressed(17)) {
							cursor = cycleIndex(cursor, items.length, false);
							updatePage(cursor);
						}

						// Arrows to more rows: none before the first entry or after the last, and
						// none for an empty stock.
						boolean canPrev = cursor != 0;
						boolean canNext = cursor != items.length - 1;
						String[] descLines = null;
						String[] slotNames = new String[0];
						String[] priceSlots = new String[0];

						if (items.length <= 0) {
							canPrev = false;
							canNext = false;
						} else {
							slotNames = sliceItemNames(cursor, items);
							priceSlots = sliceNames(cursor, prices);
							descLines = MathUtil.wrapText(items[cursor].description, '|', 160);
						}

						UiPainter.drawShop(slotNames, priceSlots, cursorOffset, canNext, canPrev, descLines);
						GameState.frameEnd();
					}

					UiPainter.endShop();
					GameScreen.translate(0, 0);
					break;
				case 1:
					running = false;
					break;
				}
			} else if (GameScreen.backPressed()) {
				running = false;
			} else {
				selected = GameScreen.isKeyPressed(17) ? cycleIndex(selected, SHOP_MENU_NAMES.length, true) : selected;
			}

			GameState.frameEnd();
		}

		menuActive = true;
	}

	/**
	 * Starts a list at the top: window 0..min(total, size) - 1, cursor row 0, page 0. Example: 5
	 * items at size 4 give pageEnd 3 and pageCount 2; an empty list gives pageEnd -1, so slices
	 * copy nothing.
	 */
	private static void setPaging(int pageSizeIn, int total) {
		pageStart = 0;
		pageEnd = total < pageSizeIn ? total - 1 : pageSizeIn - 1;
		cursorOffset = 0;
		pageSize = pageSizeIn;
		pageIndex = 0;
		pageCount = total / pageSizeIn + 1;
		totalItems = total;
	}
}
