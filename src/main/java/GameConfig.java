/**
 * Supplies fixed settings and two resettable defaults to the message hooks, and turns a counts
 * array into two GameState switches.
 */
public final class GameConfig {

  static int defaultLevel = 1;

  static int defaultMode = 2;

  static long time = 0L;

  /**
   * Parallel tables read by the same index; slot 0 holds -1 in both.
   */
  static int[] typeIdTable = { -1, 2, 1, 3, 2, 3, 4 };
  static int[] typeCodeTable = { -1, 13, 6, 10, 15, 10, 1 };

  /**
   * The array needs at least seven entries, since index 6 is read.
   */
  static void applyFlags(int[] counts) {
  	// 由计数数组的第 3、6 项决定两个开关。

	  GameState.unlockFlag3   = counts[3] != 0;

	  GameState.paymentEnabled       = counts[6] != 0;

  }

  static String[] buttonLabels()   { return new String[] { "确认", "取消" }; }

  static String recordStoreName()   { return "p50_record_SMS_RS"; }

  static String emptyPrefix()   { return ""; }

  static String emptySuffix()   { return ""; }

  static String payPrefix()   {
    return "X875 ";
  }

  // 渠道编号，从 MIDlet 属性 "Channel-ID" 读取。
  static String getChannelId() {
    return GameMIDlet.getProperty("Channel-ID");
  }

  static String getPaymentCode() {
    return "10600000";
  }

  static int getLevelCount() { return 53; }

  static int getGameId() {
    return MathUtil.gameId;
  }

  static int getDefaultValue() { return 0; }

  static int getColorA() { return 0xFFFFFF; }

  static int getColorB() { return 0xFFFFFF; }

  static int getColorC() { return 0xFFFFFF; }

  // 恢复默认值。
  static void resetDefaults() {
    // Same values as the field initializers, so a reset returns both to their start-up state.
    defaultLevel = 1;
    defaultMode = 2;
  }

  static int getVersion() { return 100; }
}
