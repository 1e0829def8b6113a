/*
 * Runs as the MIDlet entry point and gives the game static access to its single instance: the
 * constructor stores it in app, and the static helpers read it for the display, JAD properties and
 * platform requests. startApp shows GameScreen and starts the main loop thread only when GameState
 * is not already running, and destroyApp tears both down. openUrl hands a URL to the platform on a
 * separate thread and polls a shared volatile status until that thread reports back. The
 * Channel-ID and X6GAME properties pick which URL and prompt text each build offers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   /**
    * Set by the constructor; every static helper reads it, and shutdown sets it back to null.
    */
   private static GameMIDlet app;

   public GameMIDlet() {
      app = this;
   }

   /**
    * Slots 6 and 8 have one fixed URL, slot 7 picks one by the Channel-ID property, and any other
    * slot leaves promoUrl null for openUrl.
    */
   public static boolean openPromoUrl(int slot, boolean closeGame) {
      String promoUrl = null;
      switch(slot) {
      case 6:
         promoUrl = "http://wap.nova.example";
         break;
      case 7:
         if(isChannel("130")) {
            promoUrl = "http://155.cn/com.php?id=17";
         } else if(isChannel("190")) {
            promoUrl = "http://g.uc.cn/ucgame/wap/provider?id=nova&ch=nova";
         } else if(isChannel("144")) {
            promoUrl = "http://wap.sjxyx.com/changshang/nova.asp";
         } else {
            promoUrl = "http://yx.d.cn/wml/pdcs.jw?act=index&id=50";
         }
         break;
      case 8:
         promoUrl = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=Nokia&series=N5800";
      }

      return openUrl(promoUrl, false);
   }

   /**
    * Returns whether the game was ended: true when closeGame was passed or when platformRequest
    * answered that the MIDlet must exit first. The calling thread blocks, checking every 500 ms,
    * until run moves runStatus away from -1.
    */
   public static boolean openUrl(String target, boolean closeGame) {
      if(closeGame) {
         GameState.destroy();
      }

      GameMIDlet instance = app;
      instance.url = target;
      // Set before the thread starts so the wait loop below cannot see a 0 or 1 left from an
      // earlier request.
      instance.runStatus = -1;
      (new Thread(instance)).start();

      // wait until run() has handed the URL to the platform
      while(instance.runStatus == -1) {
         MathUtil.delay(500);
      }

      if(instance.runStatus == 1) {
         closeGame = true;
      }

      if(closeGame) {
         GameState.destroy();
      }

      return closeGame;
   }

   public static GameMIDlet getInstance() {
      return app;
   }

   public static Display getDisplay() {
      return Display.getDisplay(app);
   }

   /** Ends the MIDlet; later calls change nothing. */
   public static void shutdown() {
      if(app != null) {
         app.destroyApp(true);
         app = null;
      }
   }

   /** The title menu's exit: with X6GAME=TRUE the portal prompt first, then the MIDlet ends. */
   public static void quit() {
      promptExitToPortal();
      shutdown();
   }

   /** The title menu's About entry: the suite's name, version and vendor until back is pressed. */
   public static void onAbout() {
      // Joins the three JAD values with '|' so splitLines breaks them into separate lines, each
      // fitted to the screen width minus 20 pixels.
      String[] lines = MathUtil.splitLines(getProperty("MIDlet-Name") + "|" + getProperty("MIDlet-Version") + "|" + getProperty("MIDlet-Vendor"), '|', GameScreen.screenWidth() - 20, false, 0);
      for(boolean open = true; open; GameState.frameEnd()) {
         GameState.frameStart();
         GameScreen.fillScreenWithColor(0);
         GameScreen.setColor(16777215);
         for(int line = 0; line < lines.length; ++line) {
            GameScreen.drawTextAligned(lines[line], GameScreen.screenWidth() >> 1, 8 + line * (GameScreen.fontHeight() + 4), 17);
         }
         GameScreen.drawSoftKeys(null, "返回");
         open = !GameScreen.backPressed();
      }
   }

   public static void promptExitToPortal() {
      if(isPortalEnabled()) {
         if(isChannel("190")) {
            showPrompt("是否跳转至UCWEB游戏中心", "http://g.uc.cn/ucgame/wap/provider?id=nova&ch=nova");
         } else if(isChannel("130")) {
            showPrompt("是否跳转“更多游戏”", "http://155.cn/com.php?id=17");
         } else if(isChannel("144")) {
            showPrompt("是否跳转“更多游戏”", "http://wap.sjxyx.com/changshang/nova.asp");
         } else {
            showPrompt("是否跳转“Nova乐园”", "http://wap.nova.example");
         }
      }

   }

   public static boolean isPortalEnabled() {
      return checkProperty("X6GAME", "TRUE");
   }

   private static void showPrompt(String message, String target) {
      for(boolean running = true; running; GameState.frameEnd()) {
         GameState.frameStart();
         GameScreen.fillScreenWithColor(0);
         GameScreen.setColor(16777215);
         String[] lines = MathUtil.splitLines(message, '|', GameScreen.screenWidth() - 20, false, 0);

         for(int line = 0; line < lines.length; ++line) {
            GameScreen.drawTextAligned(lines[line], GameScreen.screenWidth() >> 1, 8 + line * (GameScreen.fontHeight() + 4), 17);
         }

         GameScreen.drawSoftKeys("是", "否");
         // Both answers end the game. 是 (left soft or fire) first opens the URL; 否 (right soft) only
         // destroys.
         if(GameScreen.confirmPressed()) {
            openUrl(target, true);
            running = false;
         } else if(GameScreen.backPressed()) {
            GameState.destroy();
            running = false;
         }
      }

   }

   public static boolean isChannel(String channelId) {
      return checkProperty("Channel-ID", channelId);
   }

   public static String getProperty(String key) {
      return app.getAppProperty(key);
   }

   /**
    * The property must exist, be non-blank and equal the trimmed expected value; the property
    * itself is not trimmed, so a value of "TRUE " does not match "TRUE".
    */
   private static boolean checkProperty(String key, String expected) {
      String value = getProperty(key);
      return value != null && !"".equals(value.trim()) && value.equals(expected.trim());
   }

   @Override
   public final void startApp() {
      // A resume after pauseApp also calls startApp; this check keeps a second main loop thread
      // from starting.
      if(!GameState.isRunning()) {
         Display.getDisplay(app).setCurrent(GameScreen.getInstance());
         (new Thread(GameState.getMainLoop())).start();
      }

   }

   @Override
   public final void pauseApp() {
      GameScreen.getInstance().hideNotify();
   }

   @Override
   public final void destroyApp(boolean unconditional) {
      // Detaches the display, frees game resources and drops the screen singleton before telling
      // the application manager the MIDlet is destroyed.
      Display.getDisplay(app).setCurrent(null);
      GameState.releaseAll();
      GameScreen.resetInstance();
      notifyDestroyed();
   }

   private String url;
   /**
    * -1 while a request is pending, 0 when platformRequest returned false, 1 when it returned
    * true; volatile so the thread polling in openUrl sees the write made by run.
    */
   private volatile int runStatus;

   @Override
   public void run() {
      this.runStatus = -1;
      boolean mustExit = false;

      try {
         System.out.println("[URL] = " + this.url);
         // platformRequest returns true when the platform cannot open the URL until this MIDlet
         // exits.
         mustExit = app.platformRequest(this.url);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // Reached even when the platform call threw, so openUrl always stops waiting; 1 when the
      // platform must end the MIDlet before it opens the URL.
      this.runStatus = mustExit ? 1 : 0;
   }
}
