import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's central state, all static (its debug strings call it World): the main loop and the
 * frame bracket, the loading screen, the image cache, the scene, party and story variables, the
 * settings, the saves in RMS, the purchase flags and the data tables that the other classes index.
 */
public final class GameState {

   /* ---------------- data tables (ids are record indexes of the data files) ---------------- */

   /** Scene 0 is the title scene; a new game starts in this scene with the scene's own hero place. */
   private static final int FIRST_LEVEL = 1;
   /** Story variables: 0 main story, 57 and 83 story gates, 100..112 quests. */
   private static final int VAR_COUNT = 200;

   /** Experience a character needs to leave each level; levels end at its length. */
   public static final int[] expTable = new int[100];
   static {
      for(int i = 0; i < expTable.length; ++i) {
         expTable[i] = 100 * (i + 1);
      }
   }

   /** Per character id, rows {level, skill id}: the skill learned on reaching that level. */
   public static final short[][][] skillUnlocks = {
      {{3, 2}, {6, 3}},
      {{3, 4}, {5, 5}},
      {{3, 4}, {5, 5}},
      {{3, 4}, {5, 5}}
   };

   /** Tips unlocked by the hero's level; the extra tips are unlocked by script action 106. */
   public static final int[] tipLevels = {1, 5};
   public static final String[] tipTexts = {
      "左软键打开系统菜单，|可以保存和读取记录。",
      "右软键打开角色菜单，|可以查看状态、更换装备。"
   };
   public static final String[] extraTipTexts = {
      "铁匠铺可以用玄石和矿石|把装备锻造得更好。",
      "宝箱被锁上时，|学会妙手空空才能打开。"
   };
   public static final int tipCount = tipLevels.length + extraTipTexts.length;

   /** The story variable of each of the 13 quests: 0 hidden, 1 taken, 2 done. */
   public static final int[] questFlagIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112};
   public static final String[] questNames = {
      "初入江湖", "村口问路", "寻找药材", "铁匠委托", "山道除害", "送信", "夜探古宅",
      "寻人", "护送商队", "旧友重逢", "追查线索", "决战前夕", "了结恩怨"
   };
   public static final String[] questDescriptions = {
      "离开村子，踏上江湖之路。", "向村口的老人打听去路。", "为药铺找来两份药材。",
      "替铁匠取回一块玄石。", "赶走山道上的野兽。", "把书信送到镇上。", "夜里去古宅看个究竟。",
      "找到走失的孩子。", "护送商队平安过山。", "与旧友在客栈相见。", "顺着线索找到幕后之人。",
      "做好一切准备。", "与仇人做个了断。"
   };
   public static final String questHint = "按7键查看任务。|和村里的人谈谈，|他们会告诉你该去哪里。";

   /** Forge rows: equipment id, stone id, ore id, resulting equipment id. */
   public static final short[][] craftRecipes = {
      {11, 2, 3, 0},
      {0, 4, 5, 1}
   };
   /** Goods by shop index: shop 0 sells equipment, shop 1 items. */
   public static final short[][] shopStock = {
      {11, 0, 1, 2, 3, 8, 9, 10},
      {0, 1, 6, 7, 8, 2, 3, 4, 5}
   };
   /** Items sold by the battle shop. */
   public static final short[] battleShopItems = {0, 1, 6, 8};

   /** The starting item list and bag of a new party (Player.load keeps them; newParty makes them anew). */
   public static short[] initialItemIds;
   public static short[] initialItemCounts;
   public static short[] initialBagIds;
   public static short[] initialBagCounts;
   public static short[] initialBagTypes;

   /** Per character id: the set's weapons, the set's other pieces, and the bonus for 3, 4, 5 pieces. */
   public static final short[][] setWeaponIds = {{1, 7}, {1, 7}, {1, 7}, {1, 7}};
   public static final short[][] setArmorIds = {{3, 8, 9, 10}, {3, 8, 9, 10}, {3, 8, 9, 10}, {3, 8, 9, 10}};
   public static final short[][] setBonusIds = {{4, 5, 6}, {4, 5, 6}, {4, 5, 6}, {4, 5, 6}};

   /** Per party place, one title per 15 levels. */
   private static final String[] TITLES = {"初出茅庐", "小有名气", "江湖好手", "一方豪侠", "名震武林", "一代宗师", "武林至尊"};
   public static final String[][] heroTitles = {TITLES, TITLES, TITLES, TITLES};
   /** Per character id. */
   public static final String[] factionNames = {"天剑门", "百花谷", "青城派", "神机营"};

   public static final String[] loadingTips = {
      "提示：靠近他人按确定键可以对话。",
      "提示：战斗前记得保存记录。",
      "提示：升级后可以在技能菜单里学习新技能。"
   };

   /** Levels with the night effect, and per such level its window positions as x, y pairs. */
   public static final int[] nightLevels = {2};
   public static final int[][] nightWindows = {{40, 60, 120, 60}};

   /** Per level its battle stage; per stage its background and setting. Stage 0 has wind. */
   public static final int[] levelStages = {1, 1, 0};
   public static final String[] stageBackgrounds = {"/bg_battle0.png", "/bg_battle1.png"};
   public static final int[] stageSettings = {0, 1};
   /** Byte offset of each enemy team in /EnemyTeam.dat. */
   public static final int[] teamOffsets = {0, 8, 16};

   /** Combo rounds: the key window in frames, the hero's action, the hit frames and the damage bonus %. */
   public static final int[] comboWindows = {12, 10, 8, 6, 5};
   public static final int[] comboAnims = {13, 14, 15, 13, 14, 15};
   public static final int[][] roundHitFrames = {{1}, {1}, {1}, {1}, {1}};
   public static final int[] roundDamageBonus = {10, 20, 30, 40, 50};
   /** The frames of a normal attack that hit, per character id. */
   public static final int[][] actorHitFrames = {{1}, {1}, {1}, {1}};
   /** The skills that start a combo, and each one's number of rounds. */
   public static final short[] comboSkillIds = {2, 3};
   public static final int[] comboSkillRounds = {3, 5};

   /** Gold purchase 7 gives these items; SMS purchase 2 gives this money; purchase 10 this weapon. */
   private static final short[] GIFT_ITEM_IDS = {0, 1};
   private static final int[] GIFT_ITEM_COUNTS = {5, 5};
   private static final int BOUGHT_MONEY = 10000;
   private static final short DIVINE_WEAPON = 7;

   /* ---------------- world state ---------------- */

   public static GameScene scene;
   public static Player party;
   /** Every character by id, read from /role.dat. */
   public static PlayerCharacter[] allMates;
   public static int[] storyFlags = new int[VAR_COUNT];
   /** Per level, one bit per opened chest. */
   public static int[] chestOpened = new int[levelStages.length];
   public static int level = 0;
   /** The hero's action to set when the next scene starts, -1 for none. */
   public static int pendingAction = -1;
   private static int nextLevel = 0;
   private static int nextX = -1;
   private static int nextY = -1;
   /** The save slot of the running game, -1 before it is first saved or loaded. */
   public static int currentSlot = -1;
   public static int checkpointId;
   public static String checkpointName;

   /* ---------------- settings and purchases ---------------- */

   public static boolean musicEnabled = true;
   public static boolean effectsEnabled = true;
   public static boolean animationsEnabled = true;
   /** Purchases 6 (payment offers, activation) and 3 (flight): set only from the billing counts by GameConfig.applyFlags. */
   public static boolean paymentEnabled = false;
   public static boolean unlockFlag3 = false;
   /** The steal skill (gold purchase 8), kept apart from the saves. */
   public static boolean unlockAll = false;
   /** Experience multiplier: 1, or 3 after the triple-experience purchase. */
   public static int expScale = 1;
   /** Characters stop at this level until gold purchase 7 lifts it. */
   public static int levelCap = 50;
   public static boolean hardMode = false;

   /* ---------------- main loop and frames ---------------- */

   /** 12 frames a second, the rate GameScene's timer counts. */
   private static final long FRAME_PERIOD = 83L;
   private static boolean running;
   private static long frameStartTime;
   private static int frameCount;

   public static boolean isRunning() {
      return running;
   }

   /**
    * The game thread: loads what the game needs once, then runs one scene after another until
    * destroy, and ends the MIDlet.
    */
   public static Runnable getMainLoop() {
      running = true;
      return new Runnable() {
         public void run() {
            GameScreen.loadFontData(0);
            showLoading();
            setLoadingProgress(0);
            GameDataTables.loadTable("/equip.dat", 0);
            GameDataTables.loadTable("/item.dat", 1);
            GameDataTables.loadTable("/skill.dat", 2);
            setLoadingProgress(40);
            readSettings();
            new GameMessage().bh();
            setLoadingProgress(60);
            resetProgress();
            setLoadingProgress(100);

            while(running) {
               level = nextLevel;
               scene = GameScene.loadScene(level, GameScreen.screenWidth(), GameScreen.screenHeight());
               if (scene.heroActor != null) {
                  if (nextX != -1) {
                     scene.heroActor.posX = nextX;
                  }
                  if (nextY != -1) {
                     scene.heroActor.posY = nextY;
                  }
                  // the companions line up behind the hero where it now stands
                  scene.refreshHeroes();
               }
               scene.run();
               scene = null;
               collectGarbage();
            }

            GameMIDlet.shutdown();
         }
      };
   }

   /** Stores the next scene (-1 keeps the scene's own hero place or action) and ends the running one. */
   public static void changeScene(int nextScene, int x, int y, int action) {
      nextLevel = nextScene;
      nextX = x;
      nextY = y;
      pendingAction = action;
      if (scene != null) {
         scene.running = false;
      }
   }

   /** Ends the game: the running scene stops and the main loop ends the MIDlet. Later calls change nothing. */
   public static void destroy() {
      running = false;
      if (scene != null) {
         scene.running = false;
      }
   }

   /** Leaves the game; with askPortal, GameMIDlet first offers its portal (X6GAME=TRUE). */
   public static void quit(boolean askPortal) {
      if (askPortal) {
         GameMIDlet.promptExitToPortal();
      }
      destroy();
   }

   public static void releaseAll() {
      imageCache.clear();
      hideLoading();
      MathUtil.stopMusic();
   }

   public static void pause(long ms) {
      if (ms > 0) {
         try {
            Thread.sleep(ms);
         } catch (InterruptedException e) {
            // the wait is only shorter
         }
      }
   }

   public static void collectGarbage() {
      System.gc();
   }

   /** Starts a frame: reads the keys. */
   public static void frameStart() {
      frameStartTime = System.currentTimeMillis();
      ++frameCount;
      GameScreen.updateKeys();
   }

   /**
    * Shows the frame and waits out the rest of the frame period. Without a frameStart since the
    * last frameEnd, the period counts from that frameEnd.
    */
   public static void frameEnd() {
      GameScreen.flush();
      GameScreen.flushKeys();
      pause(frameStartTime + FRAME_PERIOD - System.currentTimeMillis());
      frameStartTime = System.currentTimeMillis();
   }

   public static int frameTime() {
      return frameCount;
   }

   /* ---------------- loading screen ---------------- */

   public static Image loadingImage;
   public static Image loadingLogo;
   private static String loadingTip;

   public static void showLoading() {
      if (loadingImage == null) {
         loadingImage = MathUtil.createImage("/loading.png");
         loadingLogo = MathUtil.createImage("/logo.png");
         loadingTip = loadingTips[MathUtil.randomInt(loadingTips.length - 1)];
      }
   }

   public static void hideLoading() {
      loadingImage = null;
      loadingLogo = null;
   }

   /** Draws the loading bar at once while the loading screen is shown. */
   public static void setLoadingProgress(int percent) {
      if (loadingImage != null) {
         GameScreen.drawLoadingBar(percent, loadingTip);
         GameScreen.flush();
      }
   }

   /* ---------------- image cache ---------------- */

   /** Images by path + mode, and palette-swapped images by "#" + palette id + "_" + palette index. */
   public static Hashtable imageCache = new Hashtable();

   /** The image of a path in a mode; every mode holds the file's own pixels under its own key. */
   public static Image loadImage(String path, int mode) {
      String key = path + mode;
      Image image = (Image)imageCache.get(key);
      if (image == null) {
         image = MathUtil.createImage(path);
         imageCache.put(key, image);
      }
      return image;
   }

   /** The image of a path with every colour of from replaced by the colour at the same index of to. */
   public static Image loadPalettedImage(String path, byte paletteIndex, int paletteId, int[] from, int[] to) {
      String key = paletteKey(paletteIndex, paletteId);
      Image image = (Image)imageCache.get(key);
      if (image == null) {
         Image plain = MathUtil.createImage(path);
         int width = plain.getWidth();
         int height = plain.getHeight();
         int[] argb = new int[width * height];
         plain.getRGB(argb, 0, width, 0, 0, width, height);
         for(int i = 0; i < argb.length; ++i) {
            for(int k = 0; k < from.length; ++k) {
               if ((argb[i] & 0xFFFFFF) == (from[k] & 0xFFFFFF)) {
                  argb[i] = argb[i] & 0xFF000000 | to[k] & 0xFFFFFF;
                  break;
               }
            }
         }
         image = MathUtil.createRgbImage(argb, width, height, true);
         imageCache.put(key, image);
      }
      return image;
   }

   public static void unloadImage(String path, int mode) {
      imageCache.remove(path + mode);
   }

   public static void unloadPalettedImage(byte paletteIndex, int paletteId, int[] from, int[] to) {
      imageCache.remove(paletteKey(paletteIndex, paletteId));
   }

   private static String paletteKey(byte paletteIndex, int paletteId) {
      return "#" + paletteId + "_" + paletteIndex;
   }

   public static void releaseImage(String key) {
      imageCache.remove(key);
   }

   public static Image cachedImage(String path) {
      return loadImage(path, 0);
   }

   /* ---------------- games, characters, enemies ---------------- */

   /** A fresh story, party and cast, then the first field scene. */
   public static void startNewGame() {
      resetProgress();
      changeScene(FIRST_LEVEL, -1, -1, -1);
   }

   public static boolean continueGame() {
      boolean found = accessRecord(false);
      if (found) {
         applyLoadedRecord();
      }
      return found;
   }

   /** Forgets the story: variables, chests, tips, checkpoint, bought levels, and the party and characters. */
   public static void resetProgress() {
      storyFlags = new int[VAR_COUNT];
      chestOpened = new int[levelStages.length];
      GameMenu.unlockStates = new byte[tipCount];
      checkpointId = 0;
      checkpointName = null;
      expScale = 1;
      levelCap = 50;
      Actor.state = 0;
      loadMates();
      party = newParty();
   }

   /** The party drops its companions and goes back to its starting items with no money. */
   public static void resetParty() {
      party.restoreBackup();
      scene.refreshHeroes();
   }

   private static void loadMates() {
      try {
         DataInputStream in = MathUtil.openResource("/role.dat");
         allMates = new PlayerCharacter[in.readShort()];
         for(int i = 0; i < allMates.length; ++i) {
            allMates[i] = new PlayerCharacter();
            allMates[i].readFrom(in);
            // to the record's starting level, as loadState does
            allMates[i].applyLevelUp(allMates[i].kind);
            allMates[i].recalcStats(0);
            allMates[i].restoreHp();
         }
         in.close();
      } catch (IOException e) {
         MathUtil.logError("/role.dat", e);
      }
   }

   private static Player newParty() {
      // two of each kind the bag menu lists; its medicine list (the battle's too) stays as it was
      initialItemIds = new short[] {0, 1, 2, 3, 10, 11};
      initialItemCounts = new short[] {3, 2, 1, 1, 1, 1};
      initialBagIds = new short[] {11, 2, 0, 3, 8, 9};
      initialBagCounts = new short[] {1, 1, 1, 1, 1, 1};
      initialBagTypes = new short[] {0, 0, 0, 0, 0, 0};
      Player team = new Player();
      try {
         DataInputStream in = MathUtil.openResource("/team.dat");
         team.load(in);
         in.close();
      } catch (IOException e) {
         MathUtil.logError("/team.dat", e);
      }
      return team;
   }

   /** The enemies of /enemy.dat by id; only the listed ids are kept. */
   public static Enemy[] loadEnemies(short[] ids) {
      Enemy[] enemies = null;
      try {
         DataInputStream in = MathUtil.openResource("/enemy.dat");
         enemies = new Enemy[in.readShort()];
         for(int i = 0; i < enemies.length; ++i) {
            Enemy enemy = new Enemy();
            enemy.readFrom(in);
            if (MathUtil.indexOf(i, ids) >= 0) {
               enemies[i] = enemy;
            }
         }
         in.close();
      } catch (IOException e) {
         MathUtil.logError("/enemy.dat", e);
      }
      return enemies;
   }

   /* ---------------- settings ---------------- */

   /** The settings screen: up/down choose, confirm switches, back keeps the settings in RMS. */
   public static void showSettings() {
      int selected = 0;
      boolean open = true;
      while(open) {
         frameStart();
         if (GameScreen.isKeyPressed(1)) {
            selected = MathUtil.wrapIndex(selected - 1, 0, 2);
         } else if (GameScreen.isKeyPressed(16)) {
            selected = MathUtil.wrapIndex(selected + 1, 0, 2);
         } else if (GameScreen.confirmPressed()) {
            if (selected == 0) {
               musicEnabled = !musicEnabled;
               if (musicEnabled) {
                  MathUtil.resumeMusic();
               } else {
                  MathUtil.stopMusic();
               }
            } else if (selected == 1) {
               effectsEnabled = !effectsEnabled;
            } else {
               animationsEnabled = !animationsEnabled;
            }
         } else if (GameScreen.backPressed()) {
            open = false;
         }

         String[] items = {"音乐：" + (musicEnabled ? "开" : "关"), "特效：" + (effectsEnabled ? "开" : "关"),
               "动画：" + (animationsEnabled ? "开" : "关")};
         GameScreen.fillScreenWithColor(0);
         GameScreen.drawMenu("游戏设置", items, selected, true);
         GameScreen.drawSoftKeys("切换", "返回");
         frameEnd();
      }
      writeStore(1);
   }

   public static void playSound(int id) {
      if (musicEnabled) {
         MathUtil.playSound(id);
      }
   }

   /* ---------------- saves in RMS ---------------- */

   /** Record 1 of each: the game, the settings, the permanent unlocks. */
   private static final String[] STORE_NAMES = {"p50_save", "p50_set", "p50_unlock"};
   private static DataInputStream loadedRecord;

   /**
    * Saves the game, or reads the saved game through for applyLoadedRecord; false, with a message,
    * when that fails or there is none.
    */
   public static boolean accessRecord(boolean save) {
      if (save) {
         currentSlot = 0;
         boolean saved = writeStore(0);
         GameMenu.showDialogText(saved ? "保存成功" : "保存失败", -1, 15, false);
         return saved;
      }
      loadedRecord = readStore(0);
      if (loadedRecord != null && readRecord(false)) {
         return true;
      }
      GameMenu.showDialogText("没有存档", -1, 15, false);
      return false;
   }

   /** The scripts' save, without a message. */
   public static void saveGame() {
      currentSlot = 0;
      writeStore(0);
   }

   /** Restores the game that accessRecord(false) read and goes to its scene. */
   public static void applyLoadedRecord() {
      readRecord(true);
   }

   /**
    * Reads loadedRecord from its start. Only with apply does the game take it; otherwise, and
    * whenever it does not read through, the party and the characters stay as they were.
    */
   private static boolean readRecord(boolean apply) {
      DataInputStream in = loadedRecord;
      PlayerCharacter[] mates = allMates;
      Player team = party;
      boolean read = false;
      try {
         in.reset();
         int savedLevel = in.readShort();
         int x = in.readShort();
         int y = in.readShort();
         int action = in.readShort();
         int flight = in.readByte();
         int[] flags = readInts(in);
         int[] chests = readInts(in);
         byte[] tips = new byte[in.readShort()];
         in.readFully(tips);
         int checkpoint = in.readInt();
         String name = in.readUTF();
         int scale = in.readByte();
         int cap = in.readByte();
         loadMates();
         party = newParty();
         party.loadFull(in);
         read = true;
         if (apply) {
            Actor.state = flight;
            storyFlags = flags;
            chestOpened = chests;
            GameMenu.unlockStates = tips;
            checkpointId = checkpoint;
            checkpointName = name;
            expScale = scale;
            levelCap = cap;
            currentSlot = 0;
            changeScene(savedLevel, x, y, action);
            return true;
         }
      } catch (Exception e) {
         MathUtil.logError(STORE_NAMES[0], e);
      }
      allMates = mates;
      party = team;
      return read;
   }

   public static void saveUnlocks() {
      writeStore(2);
   }

   private static void readSettings() {
      try {
         DataInputStream in = readStore(1);
         if (in != null) {
            musicEnabled = in.readBoolean();
            effectsEnabled = in.readBoolean();
            animationsEnabled = in.readBoolean();
         }
         in = readStore(2);
         if (in != null) {
            unlockAll = in.readBoolean();
         }
      } catch (IOException e) {
         MathUtil.logError("readSettings", e);
      }
   }

   private static DataInputStream readStore(int store) {
      try {
         RecordStore records = RecordStore.openRecordStore(STORE_NAMES[store], false);
         byte[] data = records.getRecord(1);
         records.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         // no such store or record yet
         return null;
      }
   }

   private static boolean writeStore(int store) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         switch(store) {
         case 0:
            Actor hero = scene.heroActor;
            out.writeShort(level);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeShort(hero.actionId);
            out.writeByte(Actor.state);
            writeInts(out, storyFlags);
            writeInts(out, chestOpened);
            out.writeShort(GameMenu.unlockStates.length);
            out.write(GameMenu.unlockStates);
            out.writeInt(checkpointId);
            out.writeUTF(checkpointName == null ? "" : checkpointName);
            out.writeByte(expScale);
            out.writeByte(levelCap);
            party.save(out);
            break;
         case 1:
            out.writeBoolean(musicEnabled);
            out.writeBoolean(effectsEnabled);
            out.writeBoolean(animationsEnabled);
            break;
         default:
            out.writeBoolean(unlockAll);
         }

         byte[] data = bytes.toByteArray();
         RecordStore records = RecordStore.openRecordStore(STORE_NAMES[store], true);
         if (records.getNumRecords() == 0) {
            records.addRecord(data, 0, data.length);
         } else {
            records.setRecord(1, data, 0, data.length);
         }
         records.closeRecordStore();
         return true;
      } catch (Exception e) {
         MathUtil.logError(STORE_NAMES[store], e);
         return false;
      }
   }

   private static void writeInts(DataOutputStream out, int[] values) throws IOException {
      out.writeShort(values.length);
      for(int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
   }

   private static int[] readInts(DataInputStream in) throws IOException {
      int[] values = new int[in.readShort()];
      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readInt();
      }
      return values;
   }

   /* ---------------- purchases ---------------- */

   /**
    * A purchase that went through: the price leaves party.money and the feature takes effect. The
    * callers apply 1, 4, 5, 8 and 9 themselves; 3 and 6 arrive with the billing counts, through
    * GameConfig.applyFlags.
    */
   public static void recordPurchase(int feature, int price) {
      party.money -= price;
      switch(feature) {
      case 2:
         party.money += BOUGHT_MONEY;
         break;
      case 7:
         levelCap = expTable.length;
         for(int i = 0; i < GIFT_ITEM_IDS.length; ++i) {
            party.addItemStock(GIFT_ITEM_IDS[i], GIFT_ITEM_COUNTS[i]);
         }
         break;
      case 10:
         party.addItem(DIVINE_WEAPON, (short)0, 1);
      }
   }

   public static void startExpBoost() {
      expScale = 3;
   }

   /** The paid revive in battle has happened. */
   public static void onRevive() {
      playSound(7);
   }
}
