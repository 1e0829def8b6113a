/*
 * Holds one battle participant's stats, status and sprites, and works out attacks, skills and
 * items used on it. Raw stats come from readFrom, saveBaseStats copies them into base values, init
 * copies base values into current ones, and tickStatus puts buffs back to base when their turns
 * run out. An acting combatant first fills attackPower, effectType, critFlag and buffIndex through
 * rollStats, prepareSkill or classifySkill. The target then settles the action with attemptAttack,
 * applyHit or applySkill, which set actionResult and damageDealt. playHitResult reads those two
 * fields to animate, show numbers and change hp, and render draws everything each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Combatant
{
  public static final int stateStrike = 2;
  public static final int stateSkill = 3;
  public static final int stateIdle = 0;
  public static final int stateMove = 1;
  public static final int stateAttack = 2;
  public static final int stateHurt = 3;
  public static final int rangeLimit = 10;
  public static final int modeNone = 0;
  public static final int modeFirst = 1;
  public static final int modeSecond = 2;
  public static final int modeThird = 3;
  public static final int modeFourth = 4;
  public static final int modeFifth = 5;
  public static final int facingLeft = 0;
  public static final int facingRight = 1;
  public static final int facingDown = 2;
  public static final int skillSlots = 12;
  public static final int flagOff = 0;
  public static final int flagOn = 1;
  public static final int dirNone = 0;
  public static final int dirUp = 1;
  public static final int sizeSmall = 3;
  public static final int minIndex = 0;
  public static final int flagEscape = 256;
  public static final int initZero = 0;
  public static final int flagHeal = 16;
  public static final int flagSlow = 32;
  public static final int flagDamage = 8;
  public static final int flagDirect = 16;
  public static final int flagMagic = 32;
  public static final int flagPoison = 64;
  public static final int flagPurify = 128;
  public static final int maskDefault = 14;
  public static final int maskAll = 54;
  public static final int typeNone = 0;
  public static final int typeFire = 1;
  public static final int elemNone = 0;
  public static final int elemWater = 1;
  public static final int elemWood = 2;
  public static final int elemMetal = 3;
  public static final int elemEarth = 4;
  public static final int elemFire2 = 5;
  private static final int phaseNone = 0;
  private static final int phaseStart = 1;
  private static final int phaseMid = 2;
  private static final int phaseFour = 4;
  private static final int phaseEight = 8;
  private static final int phaseSixteen = 16;
  private static final int phaseThirtyTwo = 32;
  private static final int phaseSixtyFour = 64;
  public static final int flagCharm = 128;
  private static final int flagSilence = 256;
  public static final int chanceBase = 50;
  public static final int targetSelf = 0;
  public static final int targetAlly = 1;
  public static final int targetEnemy = 2;
  public static final int targetAll = 3;
  public static final int targetRow = 4;
  public static final int targetColumn = 5;
  public static final int rangeNear = 0;
  public static final int rangeMid = 1;
  public static final int rangeFar = 2;
  public static final int rangeFour = 4;
  private static final int stepOne = 1;
  private static final int stepTen = 10;
  public static final int kindZero = 0;
  public static final int kindOne = 1;
  public static final int kindTwo = 2;
  public static final int kindThree = 3;
  public static final int kindFour = 4;
  public static final int kindFourAlt = 4;
  public static final int kindOneAlt = 1;
  private static final int flagConfuse = 512;
  private static final int flagStun = 1024;
  public static final int sideNone = 0;
  public static final int sideLeft = 1;
  public static final int sideRight = 2;
  public static final int effectNone = 0;
  public static final int effectOne = 1;
  public static final int effectTwo = 2;
  public static final int effectThree = 3;
  public static final int effectFour = 4;
  public static final int effectFive = 5;
  public static final int effectSix = 6;
  private static final int zeroCode = 0;
  public static final int codeFive = 5;
  public static final int codeSix = 6;
  public static final int codeSeven = 7;
  public static final int codeEight = 8;
  public static final int codeNine = 9;
  public static final int codeTen = 10;
  public static final int codeEleven = 11;
  public static final int codeTwelve = 12;
  public static final int codeThirteen = 13;
  public static int maxSp = 15;
  public static int baseCritRate = 5;
  public static int baseDodgeRate = 50;
  public static int baseHitRate = 20;
  /**
   * Vertical offsets for the single floating number, one per render tick; from the eighth tick on,
   * the clamp holds the last entry, -10.
   */
  public static final int[] jumpOffsets = new int[] { 0, -10, -15, -10, -8, -10, -11, -10 };
  /**
   * Vertical offsets for each per-hit number; render draws a hit only while its tick is below 9,
   * so each hit number is drawn nine times.
   */
  public static final int[] fallOffsets = new int[] { 0, -6, -13, -20, -35, -45, -55, -66, -65, -67 };
  /**
   * Frame list shown instead of digits for a miss or dodge; every value lies above the 0-12 range
   * that toDigitFrames produces.
   */
  private static final int[] hitFrameSet = new int[] { 13, 14, 15, 16 };
  public static int defaultFrame = 14;
  /**
   * Per-hit frame lists, reached through dodgeOrder, filled by showDamageNumber or by
   * playHitResult for a miss.
   */
  public int[][] frameLists;
  public boolean dirty = false;
  public String name = "";
  public String description = "";
  public int id = -1;
  /**
   * Raw values from readFrom; saveBaseStats copies them into the base* fields, though not always
   * into the field of the matching name.
   */
  public int rawAtkMin = 0;
  public int rawAtkMax = 0;
  public int rawHitBase = 0;
  public int rawDodgeBase = 0;
  public int rawCritBase = 0;
  public int rawHpBase = 0;
  public int rawMpBase = 0;
  public int rawDefBase = 0;
  public int rawSpeedBase = 0;
  /**
   * 3x3 at construction, but readFrom replaces it with whatever size the stream gives.
   */
  public short[][] baseResist;
  public short[] extraData = new short[0];
  public int level = 0;
  public int actionSpeed = 15;
  public int rank = 0;
  public int rewardMeta = 0;
  public boolean turnDone = false;
  public boolean canAct = true;
  public boolean needsRefresh = true;
  public int critBonus = 0;
  public int growthA = 0;
  public int growthB = 0;
  /**
   * Rows are status slots (0 freeze, 1 burn, 2 confuse, as in setStatus). Column 0 is read as the
   * target's resistance, column 1 as the attacker's chance to inflict, and column 2 as the number
   * of turns.
   */
  public int[][] statBuffs = new int[3][3];
  public int curAtkMin = 0;
  public int curAtkMax = 0;
  public int curAtk = 0;
  public int dodgeRate = 0;
  public int critRate = 0;
  public int hp = 0;
  public int hitRate = 0;
  /**
   * Percentage cut from incoming damage; attemptAttack and applyHit recompute it whenever
   * defDivisor is positive.
   */
  public int defReduce = 0;
  public int defDivisor = 0;
  public int baseAtkMin = 0;
  public int baseAtkMax = 0;
  public int baseAtk = 0;
  public int baseDodge = 0;
  public int baseCrit = 0;
  public int maxHp = 0;
  public int baseHit = 0;
  public int baseDef = 0;
  public int baseSpeed = 0;
  public int[][] baseBuffs = new int[3][3];
  public int kind = 0;
  /**
   * -1 means no status; otherwise 0 to 2, the same slots as setStatus and the rows of statBuffs.
   */
  public int statusSlot = -1;
  public int statusTurns = 0;
  public String path = "";
  public short posX = 20;
  public short posY = 20;
  public boolean showsHit = false;
  public String iconName = "";
  public int exp = 0;
  public int gold = 0;
  public int buffTurns = 0;
  public int debuffTurns = 0;
  public boolean isBoss = false;
  public boolean isMoving = false;
  public int frameIndex = -1;
  public Actor sprite = null;
  public int width = 20;
  public int height = 40;
  public int frame = 0;
  public boolean stateFrozen = false;
  public boolean stateBurning = false;
  public boolean stateConfused = false;
  public int lastSkill = -1;
  public Item moveSkill = null;
  public Item useSkill = null;
  public Actor effectSprite = null;
  public Actor frozenSprite = null;
  public Actor burnSprite = null;
  public Actor confuseSprite = null;
  public Actor shadowSprite = null;
  public Actor hpBarSprite = null;
  public boolean onEnemySide = false;
  /**
   * Outcome code read by playHitResult: 1 missed, 2 dodged, 8 hp change, 16, 32, 64, 128 capture,
   * 256 escape, 512 cure, 1024 mood restore.
   */
  public int actionResult = 0;
  public int damageDealt = 0;
  public boolean critHit = false;
  public int attackPower = 0;
  public int effectType = 0;
  public int buffIndex = -1;
  public boolean critFlag = false;
  public int defenseType = 0;
  public int mpCost = 0;
  public int[] resistances = new int[6];
  public boolean attacking = false;
  public boolean hitMarked = false;
  /**
   * Per-hit arrays, all sized to the attacker's hit-frame count; render reads them only while
   * hitMarked is set, and resetAttack drops them.
   */
  public int[] dodgeOrder = null;
  public int[] effectFrames = new int[] { 13, 14, 15, 16, 17 };
  public int effectLayer = 0;
  public int[] hitTicks = null;
  public boolean[] hitFlags = null;
  public int effectTick = 0;

  public Combatant()
  {
    this.baseResist = new short[3][3];
  }

  public abstract void setAnim(int anim);

  public final void applySkill(Combatant user, Item item)
  {
    // user.effectType must already come from classifySkill, so the item's main effect picks the
    // branch.
    this.actionResult = user.effectType;
    if (item.revives)
      this.needsRefresh = true;
    switch (this.actionResult)
    {
    case 8:
      // Whatever damageDealt holds after useEnergyItem is added straight to currentHp; the base
      // useEnergyItem does nothing.
      if ((this instanceof PlayerCharacter) && ((item.energyPercent != 0) || (item.energyFlat != 0)))
      {
        useEnergyItem(item);
        ((PlayerCharacter)this).currentHp += this.damageDealt;
      }
      if ((this instanceof PlayerCharacter) && ((item.moodPercent != 0) || (item.moodFlat != 0)))
      {
        PlayerCharacter player = (PlayerCharacter)this;
        player.useMoodItem(item);
        player.currentMp += this.damageDealt;
        // Code 1024 makes playHitResult show the number without touching hp; an hp part below
        // changes it back to 8.
        this.actionResult = 1024;
      }
      if ((item.hpPercent == 0) && (item.hpFlat == 0))
        break;
      // An hp heal is added to hp by playHitResult, after a mood restore too.
      this.actionResult = 8;
      // Percent and flat parts are clamped one after the other. Example: hp 30, maxHp 100, 50% and
      // +40 gives 30+50=80, then 80+40=120 clamped to 100, so damageDealt is 70.
      this.damageDealt = MathUtil.clamp(MathUtil.clamp(this.hp + this.maxHp * item.hpPercent / 100, 0, this.maxHp) + item.hpFlat, 0, this.maxHp) - this.hp;
      // stepCounter sums the healing across calls; this method never resets it.
      BattleController.stepCounter += this.damageDealt;
      new StringBuffer("使用").append(item.name).append("治疗").append(BattleController.stepCounter).append("点伤害").toString();
      GameMenu.leaveBattle();
      break;
    case 16:
      useEnergyItem(item);
      break;
    case 256:
      // Escaping ends the turn and the battle at once and sets battleResult 2.
      BattleController.instance.turnEnded = true;
      BattleController.instance.battleOver = true;
      BattleController.instance.battleResult = 2;
      new StringBuffer().append(this.name).append("准备逃跑").toString();
      GameMenu.leaveBattle();
      break;
    case 512:
      // Index order matches statusSlot: 0 freeze, 1 burn, 2 confuse.
      boolean[] cures = { item.curesFreeze, item.curesBurn, item.curesConfuse };
      // Nothing happens when no status is set or the item does not cure the current one.
      if ((this.statusSlot == -1) || (!(cures[this.statusSlot])))
        break;
      if (this.statusSlot == 0)
      {
        new StringBuffer("移除").append(this.name).append("的冰冻效果").toString();
        GameMenu.leaveBattle();
      }
      else if (this.statusSlot == 1)
      {
        new StringBuffer("移除").append(this.name).append("的灼烧效果").toString();
        GameMenu.leaveBattle();
      }
      else
      {
        new StringBuffer("移除").append(this.name).append("的混乱效果").toString();
        GameMenu.leaveBattle();
      }
      // Clearing statusTurns to -1 as well keeps tickStatus from bringing back a stale count.
      this.statusSlot = -1;
      this.statusTurns = -1;
      this.stateFrozen = false;
      this.stateBurning = false;
      this.stateConfused = false;
      break;
    }
  }

  public final void lungeAt(Combatant[] targets)
  {
    if (targets.length > 0)
    {
      // Distances are kept in fixed point with 10 fractional bits
      int distX = (targets[0].posX - this.posX + 10 > 0 ? 1 : -1) * (Math.abs(targets[0].posX - this.posX + 10) - this.width / 2 - targets[0].width / 2) << 10;
      int distY = (targets[0].posY - this.posY) << 10;
      // Each step covers half the distance and the clamps stop at the target. Example: offset 70
      // px gives steps 0, 35, 70, 70 over four frames.
      int stepX = distX >> 1;
      int stepY = distY >> 1;
      for (int step = 0; step < 4; ++step)
      {
        int offX = distX > 0 ? MathUtil.clamp(stepX * step, 0, distX) : MathUtil.clamp(stepX * step, distX, 0);
        int offY = distY > 0 ? MathUtil.clamp(stepY * step, 0, distY) : MathUtil.clamp(stepY * step, distY, 0);
        int x = (offX >> 10) + this.posX;
        int y = (offY >> 10) + this.posY;
        this.sprite.posX = x;
        // The sprite is placed one pixel below the computed y.
        this.sprite.posY = (y + 1);
        BattleController.instance.waitFrames(1);
      }
    }
  }

  public abstract boolean takeTurn(BattleController battle);

  public final Combatant[] pickTargets(BattleController battle, int count, boolean random, Party party, boolean filter)
  {
    // Random picks are j consecutive mates from a random start, wrapping round. Example: 5 mates,
    // count 3, start 3 gives indices 3, 4, 0. A count above the party size is cut down to it.
    Vector mates = party.listMates(filter);
    int i = mates.size();
    int j = Math.min(count, i);
    Combatant[] targets;
    if (random)
    {
      targets = new Combatant[j];
      int k = MathUtil.randomInt(0, i - 1);
      for (int n = 0; n < targets.length; ++n)
        targets[n] = (Combatant)mates.elementAt((k + n) % i);
    }
    else
    {
      // Otherwise the menu lets the player choose up to j targets.
      targets = GameMenu.selectTargets(battle, this, mates, j, party);
    }
    return targets;
  }

  public final void playHitResult(int layer)
  {
    switch (this.actionResult)
    {
    // Miss and dodge look the same. During a player attack in actionMode 0, one row per hit frame
    // is set up, each showing hitFrameSet and waiting for render to mark it; otherwise a single
    // row is shown.
    case 1:
    case 2:
      if ((BattleController.instance.playerTurn) && (BattleController.instance.actionMode == 0))
      {
        int j;
        if (BattleController.instance.roundActive)
          j = GameState.roundHitFrames[(BattleController.instance.roundIndex - 1)].length;
        else
          j = GameState.actorHitFrames[BattleController.instance.activeActor.id].length;
        this.dodgeOrder = new int[j];
        this.frameLists = new int[j][];
        this.hitFlags = new boolean[j];
        this.hitTicks = new int[j];
        for (int k = 0; k < j; ++k)
        {
          this.dodgeOrder[k] = k;
          this.frameLists[k] = hitFrameSet;
        }
      }
      else
      {
        this.effectFrames = hitFrameSet;
      }
      this.effectLayer = layer;
      this.attacking = true;
      this.effectTick = 0;
      new StringBuffer().append(this.name).append("闪避了攻击").toString();
      GameMenu.leaveBattle();
      setAnim(2);
      break;
    // Negative values play animation 1 with effect 6 and positive values play animation 0 with
    // effect 9; zero plays neither, but the number is still shown.
    case 8:
      showDamageNumber(this.damageDealt, layer);
      if (this.damageDealt < 0)
      {
        setAnim(1);
        switch (BattleController.instance.actionMode)
        {
        case 0:
          this.effectSprite.place(6, true, true, false, this.sprite.posX, this.sprite.posY);
          new StringBuffer().append(this.name).append("受到").append(Math.abs(this.damageDealt)).append("点伤害").toString();
          GameMenu.leaveBattle();
          break;
        }
      }
      else if (this.damageDealt > 0)
      {
        setAnim(0);
        switch (BattleController.instance.actionMode)
        {
        case 0:
          this.effectSprite.place(9, true, true, false, this.sprite.posX, this.sprite.posY);
          new StringBuffer().append(this.name).append("受到").append(this.damageDealt).append("点伤害").toString();
          GameMenu.leaveBattle();
          break;
        }
      }
      // hp is not clamped here, so a large hit can leave it negative until checkDeath sets it to
      // 0.
      this.hp += this.damageDealt;
      break;
    case 16:
      setAnim(0);
      showDamageNumber(this.damageDealt, layer);
      this.effectSprite.place(9, true, true, false, this.sprite.posX, this.sprite.posY);
      if ((this instanceof PlayerCharacter))
        ((PlayerCharacter)this).currentHp += this.damageDealt;
      break;
    // Codes 32 and 64 only display the change; applyHit has already altered the attack stats.
    case 32:
      setAnim(0);
      showDamageNumber(this.damageDealt, layer);
      this.effectSprite.place(9, true, true, false, this.sprite.posX, this.sprite.posY);
      break;
    case 64:
      setAnim(0);
      showDamageNumber(this.damageDealt, layer);
      this.effectSprite.place(9, true, true, false, this.sprite.posX, this.sprite.posY);
      break;
    case 1024:
      showDamageNumber(this.damageDealt, layer);
      setAnim(0);
      break;
    default:
      break;
    }
  }

  /**
   * Category 0 is a damaging skill and category 1 a support skill; attackPower and effectType must
   * first be filled by the attacker's prepareSkill.
   */
  public final void applyHit(Combatant attacker, Item item)
  {
    this.damageDealt = 0;
    switch (item.category)
    {
    case 0:
      if (this.defDivisor > 0)
        this.defReduce = (this.baseDef + this.curAtk / this.defDivisor);
      // Damage = power x (100 - resistance) x (100 - defReduce) / 10000. Example: power 50,
      // resistance 20, defReduce 10 gives 4000 x 90 / 10000 = 36, stored as -36.
      this.attackPower = ((100 - this.resistances[item.slotLevel]) * attacker.attackPower);
      this.damageDealt = (this.attackPower * (100 - this.defReduce));
      this.damageDealt /= 10000;
      // Any result of 1 or less is raised to 2, so a damaging skill always removes at least 2 hp.
      if (this.damageDealt <= 1)
        this.damageDealt = 2;
      this.damageDealt *= -1;
      BattleController.skillStep += Math.abs(this.damageDealt);
      new StringBuffer().append(attacker.name).append("造成了").append(BattleController.skillStep).append("点伤害").toString();
      GameMenu.leaveBattle();
      attacker.hitRate = 100;
      this.actionResult = attacker.effectType;
      this.critHit = attacker.critFlag;
      if (attacker.buffIndex != -1)
      {
        // The chance to inflict is 100 minus the target's resistance for that slot.
        int chance = 100 - this.statBuffs[attacker.buffIndex][0];
        if (MathUtil.randomInt(0, 99) < chance)
        {
          this.statusSlot = attacker.buffIndex;
          this.statusTurns = item.statusTurns;
        }
        // Runs even when the roll fails, which just sets the flags again for whatever statusSlot
        // already holds.
        setStatus(this.statusSlot);
      }
      if (item.atkPercent != 0)
      {
        this.curAtk = (this.baseAtk * (item.atkPercent + 100) / 100);
        // With buffTurns 1, the next tickStatus brings curAtk back to baseAtk.
        this.buffTurns = 1;
      }
      break;
    case 1:
      this.actionResult = attacker.effectType;
      if (item.revives)
        this.needsRefresh = true;
      switch (this.actionResult)
      {
      case 8:
        // Heal = percent of maxHp plus flat, capped at the missing hp. Example: maxHp 200, hp 150,
        // 10% plus 30 gives 50, capped at 50.
        this.damageDealt = (this.maxHp * item.healPercent / 100 + item.healFlat);
        this.damageDealt = MathUtil.clamp(this.damageDealt, 0, this.maxHp - this.hp);
        BattleController.skillStep += this.damageDealt;
        new StringBuffer().append(attacker.name).append("治疗了").append(BattleController.skillStep).append("点伤害").toString();
        GameMenu.leaveBattle();
        break;
      case 16:
        this.damageDealt = calcSkillDamage(item);
        break;
      case 32:
        int i = this.curAtk;
        this.curAtk = (this.baseAtk * (item.buffPercent + 100) / 100 + item.buffFlat);
        this.buffTurns = item.buffTurns;
        // damageDealt carries the change in curAtk so playHitResult can show it.
        this.damageDealt = (this.curAtk - i);
        break;
      case 64:
        int j = this.curAtkMax;
        this.curAtkMin = (this.baseAtkMin * (item.buffPercent + 100) / 100 + item.buffFlat);
        this.curAtkMax = (this.baseAtkMax * (item.buffPercent + 100) / 100 + item.buffFlat);
        this.debuffTurns = item.buffTurns;
        this.damageDealt = (this.curAtkMax - j);
        break;
      case 128:
        // The result here is a code from rollTransform, not an amount; tryTransform reads it.
        this.damageDealt = rollTransform(attacker);
        break;
      }
      break;
    }
  }

  public final void retreatFrom(Combatant[] targets)
  {
    if (targets.length > 0)
    {
      // Slides the sprite 60 px left per frame until it is at or beyond -150.
      while (this.sprite.posX > -150)
      {
        this.sprite.posX -= 60;
        BattleController.instance.waitFrames(1);
      }
    }
  }

  public void rollStats()
  {
    // Uniform roll between curAtkMin and curAtkMax inclusive.
    this.attackPower = (this.curAtkMin + MathUtil.randomInt(0, this.curAtkMax - this.curAtkMin));
    this.effectType = 8;
    this.critFlag = false;
    // critRate counts hundredths of a percent: 500 means a 5% chance. A critical hit adds
    // curAtkMax on top.
    if (MathUtil.randomInt(0, 9999) < this.critRate)
    {
      this.attackPower += this.curAtkMax;
      this.critFlag = true;
    }
    this.buffIndex = -1;
    // Picks the first status slot with a nonzero inflict chance; -1 means the attack carries no
    // status.
    for (int i = 0; i < 3; ++i)
    {
      if (this.statBuffs[i][1] == 0)
        continue;
      this.buffIndex = i;
      break;
    }
  }

  public void applySkillCost(Item item)
  {
  }

  @Override
  public abstract Object clone();

  public abstract int calcSkillDamage(Item item);

  public void saveBaseStats()
  {
    this.baseAtkMin = this.rawAtkMin;
    this.baseAtkMax = this.rawAtkMax;
    // rawHitBase goes to baseAtk and rawMpBase to baseHit, whatever the names suggest.
    this.baseAtk = this.rawHitBase;
    this.baseDodge = this.rawDodgeBase;
    this.baseCrit = this.rawCritBase;
    this.maxHp = this.rawHpBase;
    this.baseHit = this.rawMpBase;
    this.baseDef = this.rawDefBase;
    this.baseSpeed = this.rawSpeedBase;
    // Reads a fixed 3x3 block, so baseResist must be at least 3x3 here.
    for (int i = 0; i < 3; ++i)
      for (int j = 0; j < 3; ++j)
        this.baseBuffs[i][j] = this.baseResist[i][j];
  }

  public void checkDeath()
  {
    // Clamps hp at 0 and clears every status; needsRefresh false marks the combatant as down.
    if (this.hp <= 0)
    {
      this.hp = 0;
      this.needsRefresh = false;
      this.statusSlot = -1;
      this.statusTurns = -1;
      this.stateFrozen = false;
      this.stateBurning = false;
      this.stateConfused = false;
    }
  }

  public void onTurnEnd()
  {
  }

  /**
   * Copies definition data and base stats but no current battle values such as hp or buffs.
   */
  public void copyFrom(Combatant other)
  {
    this.name = other.name;
    this.description = other.description;
    this.id = other.id;
    this.rawAtkMin = other.rawAtkMin;
    this.rawAtkMax = other.rawAtkMax;
    this.rawHitBase = other.rawHitBase;
    this.rawDodgeBase = other.rawDodgeBase;
    this.rawCritBase = other.rawCritBase;
    this.rawHpBase = other.rawHpBase;
    this.rawMpBase = other.rawMpBase;
    this.rawDefBase = other.rawDefBase;
    this.rawSpeedBase = other.rawSpeedBase;
    // Loops over this object's dimensions, so other.baseResist must be at least as large.
    for (int i = 0; i < this.baseResist.length; ++i)
      for (int j = 0; j < this.baseResist[i].length; ++j)
        this.baseResist[i][j] = other.baseResist[i][j];
    this.level = other.level;
    this.rank = other.rank;
    this.baseAtkMin = other.baseAtkMin;
    this.baseAtkMax = other.baseAtkMax;
    this.baseAtk = other.baseAtk;
    this.baseDodge = other.baseDodge;
    this.baseCrit = other.baseCrit;
    this.maxHp = other.maxHp;
    this.baseHit = other.baseHit;
    this.baseDef = other.baseDef;
    this.baseSpeed = other.baseSpeed;
    for (int i = 0; i < this.baseBuffs.length; ++i)
      for (int j = 0; j < this.baseBuffs[i].length; ++j)
        this.baseBuffs[i][j] = other.baseBuffs[i][j];
    this.path = other.path;
    this.iconName = new String(other.iconName);
    this.exp = other.exp;
    this.gold = other.gold;
    this.width = other.width;
    this.height = other.height;
    // A fresh array is made so the two combatants do not share extraData.
    this.extraData = new short[other.extraData.length];
    MathUtil.copyArray(other.extraData, 0, this.extraData, 0, this.extraData.length);
    if (other.sprite != null)
    {
      Actor original = other.sprite;
      // Each copy gets its own sprite, so animation state does not leak between them.
      this.sprite = Actor.copy(other.sprite);
    }
    else
    {
      this.sprite = other.sprite;
    }
  }

  public void useEnergyItem(Item item)
  {
  }

  public abstract int rollTransform(Combatant target);

  public final void render()
  {
    if ((this.sprite.active) && (this.sprite.idle))
    {
      this.sprite.drawAt(0, 0);
      if ((this instanceof Enemy))
      {
        // Small health bar above the enemy
        int barY = this.sprite.posY - this.height;
        // Enemy bar is 20 px wide over a 22x3 backdrop, with the filled length hp*20/maxHp.
        // Example: hp 37 of 100 fills 7 px.
        GameScreen.drawRectColored(this.sprite.posX - 10 - 1, barY, 22, 3, 0);
        GameScreen.drawLineColored(this.sprite.posX - 10, barY + 1, this.sprite.posX - 10 + 20 - 1, barY + 1, 2039583);
        if (this.hp * 20 / this.maxHp > 0 && this.hp > 0)
          GameScreen.drawLineColored(this.sprite.posX - 10, barY + 1, this.sprite.posX - 10 + this.hp * 20 / this.maxHp - 1, barY + 1, 16711680);
        else if (this.hp > 0 && this.hp * 20 / this.maxHp == 0)
          GameScreen.drawLineColored(this.sprite.posX - 10, barY + 1, this.sprite.posX - 10 + 1, barY + 1, 16711680);
      }
    }
    if (this.showsHit)
    {
      this.hpBarSprite.active = true;
      this.hpBarSprite.idle = true;
      this.hpBarSprite.playForward = true;
      this.hpBarSprite.drawAt(0, 0);
      this.hpBarSprite.advanceFrame();
    }
    else
    {
      this.hpBarSprite.active = false;
      this.hpBarSprite.idle = false;
    }
    if (this.shadowSprite != null)
    {
      if (this.shadowSprite.active)
      {
        this.shadowSprite.posX = this.posX;
        this.shadowSprite.posY = this.posY;
        this.shadowSprite.drawAt(0, 0);
        this.shadowSprite.advanceFrame();
      }
    }
    // During a player attack in actionMode 0, hit numbers are synced to the attacker's animation:
    // each time its sprite frame equals entry n of the hit-frame table, hit n starts to fall.
    if ((BattleController.instance.playerTurn) && (BattleController.instance.actionMode == 0) && (this.attacking))
    {
      if ((BattleController.instance.activeActor != null) && ((BattleController.instance.activeActor.sprite.actionId == 3) || (BattleController.instance.multiRound)))
      {
        int actorId = BattleController.instance.activeActor.id;
        int hit;
        // This uses roundStart to choose the table, while showDamageNumber sizes the arrays with
        // roundActive.
        if (BattleController.instance.roundStart)
          hit = MathUtil.indexOf(BattleController.instance.activeActor.sprite.frameIndex, GameState.roundHitFrames[(BattleController.instance.roundIndex - 1)]);
        else
          hit = MathUtil.indexOf(BattleController.instance.activeActor.sprite.frameIndex, GameState.actorHitFrames[actorId]);
        if (hit >= 0)
        {
          // hitFlags is sized by showDamageNumber or playHitResult, which must run before render
          // reaches this point.
          this.hitFlags[hit] = true;
          this.hitMarked = true;
          this.effectSprite.frameIndex = 0;
          this.effectSprite.paused = false;
          this.effectSprite.playForward = true;
          this.effectSprite.animEnded = false;
          if ((this instanceof Enemy))
            setAnim(1);
        }
        if ((this.hitMarked) && (this.effectSprite.active) && (!(this.effectSprite.animEnded)))
        {
          this.effectSprite.posX = this.posX;
          this.effectSprite.posY = this.posY;
          if ((this instanceof Enemy))
          {
            this.effectSprite.drawAt(0, 0);
            this.effectSprite.advanceFrame();
          }
        }
      }
    }
    else
    {
      // Otherwise one number rises along jumpOffsets and stays at the last offset until
      // resetAttack clears attacking.
      if ((this.effectSprite.active) && (!(this.effectSprite.animEnded)))
      {
        this.effectSprite.posX = this.posX;
        this.effectSprite.posY = this.posY;
        this.effectSprite.drawAt(0, 0);
        this.effectSprite.advanceFrame();
      }
      if (this.attacking)
      {
        int y = this.posY - this.height + jumpOffsets[MathUtil.clamp(this.effectTick, 0, jumpOffsets.length - 1)];
        UiPainter.drawNumberRow(this.posX, y, this.effectFrames, this.effectLayer);
        ++this.effectTick;
      }
    }
    if (this.hitMarked)
      for (int n = 0; n < this.dodgeOrder.length; ++n)
        if ((this.hitFlags[n]) && (this.hitTicks[n] < fallOffsets.length - 1))
        {
          int y = this.posY - this.height + fallOffsets[MathUtil.clamp(this.hitTicks[n], 0, fallOffsets.length - 1)];
          UiPainter.drawNumberRow(this.posX, y, this.frameLists[this.dodgeOrder[n]], this.effectLayer);
          ++this.hitTicks[n];
        }
    // Only one status overlay is drawn, in the order freeze, burn, confuse; setStatus keeps at
    // most one flag set anyway.
    if ((this.stateFrozen) && (this.frozenSprite.active))
    {
      this.frozenSprite.drawAt(0, 0);
      this.frozenSprite.advanceFrame();
    }
    else if ((this.stateBurning) && (this.burnSprite.active))
    {
      this.burnSprite.drawAt(0, 0);
      this.burnSprite.advanceFrame();
    }
    else if ((this.stateConfused) && (this.confuseSprite.active))
    {
      this.confuseSprite.drawAt(0, 0);
      this.confuseSprite.advanceFrame();
    }
    this.sprite.advanceFrame();
  }

  /**
   * Must run after the numbers finish, since render reads the per-hit arrays only while hitMarked
   * is set.
   */
  public final void resetAttack()
  {
    this.attacking = false;
    this.effectTick = 0;
    this.hitMarked = false;
    this.dodgeOrder = null;
    this.hitTicks = null;
    this.hitFlags = null;
    this.effectSprite.paused = true;
    this.effectSprite.playForward = false;
  }

  public final void tickStatus()
  {
    // A status is cleared once statusTurns falls below 0. Example: statusTurns 2 becomes 1, 0,
    // then -1, so the third call clears it.
    --this.statusTurns;
    if (this.statusTurns < 0)
    {
      this.stateFrozen = false;
      this.stateBurning = false;
      this.stateConfused = false;
      this.statusSlot = -1;
      this.statusTurns = -1;
    }
    --this.buffTurns;
    // Buff counters keep counting down past 0; once at or below it, every later call resets the
    // stat to its base.
    if (this.buffTurns <= 0)
      this.curAtk = this.baseAtk;
    --this.debuffTurns;
    if (this.debuffTurns <= 0)
    {
      this.curAtkMin = this.baseAtkMin;
      this.curAtkMax = this.baseAtkMax;
    }
  }

  public final void clearTurn()
  {
    this.turnDone = false;
  }

  public final void normalAttack()
  {
    GameMenu.setTip(new StringBuffer().append(this.name).append("普通攻击").toString());
    setAnim(12);
    // Burn and confuse overlays are hidden during the lunge and turned back on by
    // reshowStatusSprite; freeze stays visible.
    if (this.stateBurning)
      this.burnSprite.active = false;
    else if (this.stateConfused)
      this.confuseSprite.active = false;
    lungeAt(BattleController.instance.targets);
  }

  public static void reshowStatusSprite(Combatant target)
  {
    if (target.stateBurning)
      target.burnSprite.active = true;
    else if (target.stateConfused)
      target.confuseSprite.active = true;
  }

  private void setStatus(int status)
  {
    this.stateFrozen = false;
    this.stateBurning = false;
    this.stateConfused = false;
    // Any value other than 0-2, such as -1, leaves all three flags cleared.
    switch (status)
    {
    case 0:
      this.stateFrozen = true;
      break;
    case 1:
      this.stateBurning = true;
      break;
    case 2:
      this.stateConfused = true;
    }
  }

  public final void tryTransform()
  {
    // For a capture, damageDealt holds the result code from rollTransform rather than an amount: 0
    // is success, 1 cannot capture and 2 failed.
    if (this.actionResult == 128)
      switch (this.damageDealt)
      {
      case 0:
        // A capture removes the enemy from battle through checkDeath and then adds to the party
        // through addItem using the enemy's gainMultiplier.
        this.hp = 0;
        checkDeath();
        if ((this instanceof Enemy))
          GameState.party.addItem(((Enemy)this).gainMultiplier, (short)0, 1);
        BattleController.instance.waitFrames(2);
        GameMenu.showDialogText("收化成功", 3, 30, true);
        break;
      case 1:
        setAnim(0);
        GameMenu.showDialogText("无法收化", 3, 30, true);
        break;
      case 2:
        setAnim(0);
        GameMenu.showDialogText("收化失败", 3, 30, true);
      }
  }

  public abstract void drawInfo(Combatant target);

  public void prepareSkill(Item item)
  {
    switch (item.category)
    {
    case 0:
      switch (item.powerSource)
      {
      case 0:
        // powerSource 0 rolls in the attack range; 1 uses maxHp as the base power.
        this.attackPower = (this.curAtkMin + MathUtil.randomInt(0, this.curAtkMax - this.curAtkMin));
        break;
      case 1:
        this.attackPower = this.maxHp;
      }
      this.effectType = 8;
      this.critFlag = false;
      if (MathUtil.randomInt(0, 9999) < this.critRate)
      {
        this.attackPower += this.curAtkMax;
        this.critFlag = true;
      }
      // One truncation at the end: power x (100 + percent) + flat x 100, all divided by 100.
      // Example: 40, 50% and flat 5 gives (6000 + 500) / 100 = 65.
      this.attackPower *= (100 + item.powerPercent);
      this.attackPower += item.powerFlat * 100;
      this.attackPower /= 100;
      // statusEffect 0 becomes -1 (no status); 1 to 3 map to slots 0 to 2.
      this.buffIndex = (item.statusEffect - 1);
      break;
    case 1:
      // Precedence is capture, then heal (8), then other effect (16), then hitStyle's 64 or 32; if
      // none apply, the code stays 0.
      this.effectType = 0;
      if (item.captures)
      {
        this.effectType = 128;
      }
      else
      {
        switch (item.hitStyle)
        {
        case 1:
          this.effectType = 64;
          break;
        case 2:
          this.effectType = 32;
        }
        if ((item.healFlat == 0) && (item.healPercent == 0))
        {
          if ((item.effectPercent == 0) && (item.effectFlat == 0))
            break;
          this.effectType = 16;
        }
        else
        {
          this.effectType = 8;
        }
      }
    }
  }

  // Maps '0'-'9' to frames 0-9, '/' to 10, '+' to 11 and '-' to 12
  private static int[] toDigitFrames(String text)
  {
    // Any other character leaves its entry at 0, the same frame as '0'.
    int[] frames = new int[text.length()];
    for (int i = 0; i < frames.length; ++i)
      switch (text.charAt(i))
      {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // Subtracting the code of '0' turns the character into its digit value.
        frames[i] = (text.charAt(i) - 48);
        break;
      case '+':
        frames[i] = 11;
        break;
      case '-':
        frames[i] = 12;
        break;
      case '/':
        frames[i] = 10;
      }
    return frames;
  }

  public final void classifySkill(Item item)
  {
    // Precedence is escape, then hp or mood, then energy, then cure; an item with none of these
    // keeps 0, which applySkill ignores.
    this.effectType = 0;
    if (item.escapes)
      this.effectType = 256;
    else if ((item.hpFlat != 0) || (item.hpPercent != 0) || (item.moodPercent != 0) || (item.moodFlat != 0))
      this.effectType = 8;
    else if ((item.energyPercent != 0) || (item.energyFlat != 0))
      this.effectType = 16;
    else if ((item.curesConfuse) || (item.curesBurn) || (item.curesFreeze))
      this.effectType = 512;
  }

  /**
   * Field order must match the stream exactly; the early stats are ints, while mp, defence and
   * speed are shorts.
   */
  public void readFrom(DataInputStream in)
    throws IOException
  {
    this.name = in.readUTF();
    this.description = in.readUTF();
    this.id = in.readShort();
    // This short and the one after rawHpBase are read and dropped to keep the stream in step.
    in.readShort();
    this.rawAtkMin = in.readInt();
    this.rawAtkMax = in.readInt();
    this.rawHitBase = in.readInt();
    this.rawDodgeBase = in.readInt();
    this.rawCritBase = in.readInt();
    this.rawHpBase = in.readInt();
    in.readShort();
    this.rawMpBase = in.readShort();
    this.rawDefBase = in.readShort();
    this.rawSpeedBase = in.readShort();
    // The resistance table's dimensions come from the stream, replacing the default 3x3; a
    // negative count throws NegativeArraySizeException.
    int rows = in.readShort();
    int cols = in.readShort();
    this.baseResist = new short[rows][cols];
    for (int k = 0; k < this.baseResist.length; ++k)
      for (int n = 0; n < this.baseResist[k].length; ++n)
        this.baseResist[k][n] = in.readShort();
    this.kind = in.readShort();
    // Read unsigned, so rank runs from 0 to 65535.
    this.rank = in.readUnsignedShort();
    this.path = in.readUTF();
    this.frameIndex = in.readShort();
    this.iconName = in.readUTF();
    this.gold = in.readShort();
    this.exp = in.readShort();
    this.width = in.readShort();
    this.height = in.readShort();
    int count = in.readShort();
    this.extraData = new short[count];
    for (int i = 0; i < this.extraData.length; ++i)
      this.extraData[i] = in.readShort();
  }

  public final void attemptAttack(Combatant attacker)
  {
    this.damageDealt = 0;
    // Hit chance in percent is baseHit plus a third of the level gap. Example: baseHit 80, levels
    // 10 against 4 gives 82.
    attacker.hitRate = (attacker.baseHit + (attacker.level - this.level) / 3);
    if (MathUtil.randomInt(0, 99) < attacker.hitRate)
    {
      // dodgeRate counts hundredths of a percent, like critRate.
      if (MathUtil.randomInt(0, 9999) >= this.dodgeRate)
      {
        this.actionResult = 8;
        if (this.defDivisor > 0)
          this.defReduce = (this.baseDef + this.curAtk / this.defDivisor);
        // Overwrites attacker.attackPower with the resistance-scaled value, so the rolled power
        // does not survive this call.
        attacker.attackPower = ((100 - this.resistances[attacker.defenseType]) * attacker.attackPower);
        this.damageDealt = (attacker.attackPower * (100 - this.defReduce));
        this.damageDealt /= 10000;
        // Unlike applyHit, only 0 or less is raised to 2, so a result of exactly 1 stays 1.
        if (this.damageDealt <= 0)
          this.damageDealt = 2;
        this.damageDealt *= -1;
        if (BattleController.instance.roundPending)
          this.damageDealt += this.damageDealt * GameState.roundDamageBonus[(BattleController.instance.roundIndex - 1)] / 100;
        this.critHit = attacker.critFlag;
        if (attacker.buffIndex != -1)
        {
          // The chance is the attacker's inflict chance minus the target's resistance for that
          // slot; the number of turns comes from the attacker's column 2.
          int chance = attacker.statBuffs[attacker.buffIndex][1] - this.statBuffs[attacker.buffIndex][0];
          if (MathUtil.randomInt(0, 99) < chance)
          {
            this.statusSlot = attacker.buffIndex;
            this.statusTurns = attacker.statBuffs[attacker.buffIndex][2];
          }
          setStatus(this.statusSlot);
        }
      }
      else
      {
        this.actionResult = 2;
      }
    }
    else
    {
      this.actionResult = 1;
    }
  }

  public void init()
  {
    this.curAtkMin = this.baseAtkMin;
    this.curAtkMax = this.baseAtkMax;
    this.curAtk = this.baseAtk;
    this.dodgeRate = this.baseDodge;
    this.critRate = this.baseCrit;
    this.hp = this.maxHp;
    this.hitRate = this.baseHit;
    // Defence cut starts at baseDef, and defDivisor is taken from baseSpeed.
    this.defReduce = this.baseDef;
    this.defDivisor = this.baseSpeed;
    for (int i = 0; i < this.statBuffs.length; ++i)
      for (int j = 0; j < this.statBuffs[i].length; ++j)
        this.statBuffs[i] = this.baseBuffs[i];
  }

  @Override
  public String toString()
  {
    return this.name;
  }

  public final void showDamageNumber(int amount, int layer)
  {
    // Zero is shown with a plus sign.
    StringBuffer text = new StringBuffer().append(amount >= 0 ? "+" : "-").append(Math.abs(amount));
    if ((BattleController.instance.playerTurn) && (BattleController.instance.actionMode == 0))
    {
      int i;
      if (BattleController.instance.roundActive)
        i = GameState.roundHitFrames[(BattleController.instance.roundIndex - 1)].length;
      else
        i = GameState.actorHitFrames[BattleController.instance.activeActor.id].length;
      this.hitTicks = new int[i];
      this.dodgeOrder = new int[i];
      this.frameLists = new int[i][];
      this.hitFlags = new boolean[i];
      StringBuffer partText = new StringBuffer();
      // The amount is split into one piece per hit frame, and each piece gets its own sign and
      // digit frames.
      int[] parts = MathUtil.splitValue(Math.abs(amount), i);
      for (int j = 0; j < i; ++j)
      {
        this.dodgeOrder[j] = j;
        partText.append(amount >= 0 ? "+" : "-").append(parts[j]);
        this.frameLists[j] = toDigitFrames(partText.toString());
        partText.delete(0, partText.length());
      }
    }
    else
    {
      this.effectFrames = toDigitFrames(text.toString());
    }
    this.effectLayer = layer;
    this.attacking = true;
    this.effectTick = 0;
  }
}
