/*
 * Holds a party member: readFrom loads the fixed definition (growth rates, gender, resistances,
 * title), while loadState and save move progress (equipment, skills, level, rank as experience,
 * bonuses, hp and pools) in matching order. recalcStats rebuilds the derived stats by layering
 * level growth, saved base values, each equipped item, each effectType 2 skill and the private
 * bonuses, then copies the results into the battle fields. Skills live as record ids in extraData,
 * changed by learnSkill, forgetSkill and learnLevelSkill. Equipment lives in the parallel
 * equipIds/equipLevels arrays, where -1 means empty; gainExp, canUse and the battle overrides
 * build on these.
 */
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PlayerCharacter extends Combatant {

    public static final short[][] statTable = {{290, 180}, {310, 220}, {330, 260}};

    /**
     * Only five slots are viewed by equipment and getAccessories, while readFrom allocates six
     * equipIds; recalcStats and save cover every entry.
     */
    public static final int slotCount = 5;
    /**
     * Maps a display slot to an equipIds index, so display slot 0 reads equipIds[2]. equipment and
     * getEquipInSlot go through it; getAccessories, replaceEquip and recalcStats index equipIds
     * directly.
     */
    public static int[] slotOrder = {2, 1, 0, 3, 4};
    /**
     * baseAttack, baseDefense and baseSpeed2 become maxHp2, maxMp and speedCap in saveBaseStats;
     * readFrom forces baseDefense to 300 when hardMode is set.
     */
    public int baseAttack;
    public int baseDefense;
    public int gender;
    public int baseSpeed2;
    /**
     * Per-level growths added by applyLevelUp, which pairs each with the raw stat it feeds.
     */
    public int attackGrowth;
    public int hpGrowth;
    public int mpGrowth;
    public int defenseGrowth;
    public int speedGrowth;
    public int luckGrowth;
    public int spiritGrowth;

    /**
     * recalcStats and applySkillCost keep these within 0..maxHp2 and 0..maxMp; onTurnEnd clamps
     * currentMp.
     */
    public int currentHp;
    public int currentMp;
    public int savedSpeed;

    public int maxHp2;
    public int maxMp;
    public int speedCap;
    public int turnCounter;
    public int stance;
    public Image[] items = new Image[0];
    public int[] itemCounts = new int[0];
    public String title = "";
    public boolean locked;
    public short[] extraShorts = new short[0];
    public boolean firstRun;
    /**
     * -1 marks an empty slot; equipLevels holds the level of the item at the same index.
     */
    public short[] equipIds = new short[0];
    public short[] equipLevels = new short[0];
    /**
     * Saved and loaded with progress and added in recalcStats: bonusAttack to baseAtkMin,
     * bonusDefense to baseAtkMax, bonusSpeed to baseAtk, bonusLuck to baseCrit, bonusSpirit to
     * baseDodge, bonusHp to maxHp and bonusMp to maxHp2.
     */
    private short bonusAttack;
    private short bonusDefense;
    private short bonusSpeed;
    private short bonusLuck;
    private short bonusHp;
    private short bonusMp;
    private short bonusSpirit;
    /**
     * 不能使用的原因
     */
    public String refuseReason = "";

    /**
     * -1 matches the empty-slot marker in equipIds.
     */
    public static short getItemId(Item item) {
        return item == null ? (short) -1 : item.itemId;
    }

    /**
     * A flag is set only when both level fields are non-empty, storyFlags[83] is 1 and level reaches
     * the parsed levelReqText. levelReqText must parse as an int or parseInt throws.
     */
    public static boolean[] upgradable(Item[] itemList, PlayerCharacter character) {
        // Entries default to false; every itemList element must be non-null.
        boolean[] returnFlags = new boolean[itemList.length];

        for (int i = 0; i < itemList.length; ++i) {
            if (itemList[i].upgradeSkillId != null && itemList[i].upgradeLevel != null
                    && !itemList[i].upgradeSkillId.equals("") && !itemList[i].upgradeLevel.equals("")
                    && GameState.storyFlags[83] == 1 && character.level >= Integer.parseInt(itemList[i].upgradeLevel)) {
                returnFlags[i] = true;
            }
        }
        return returnFlags;
    }

    /**
     * 0 is the level stored for an empty slot.
     */
    private static short getSlotLevel(Item equipItem) {
        return equipItem == null ? (short) 0 : (short) equipItem.slotLevel;
    }

    /**
     * Adds each growth times the level difference to one raw stat, in the pairing written here,
     * then sets level. Example: going from level 3 to 5 with hpGrowth 4 adds 8 to rawAtkMin; a
     * lower target subtracts.
     */
    public final void applyLevelUp(int targetLevel) {
        //升级影响基础属性
        rawAtkMin += hpGrowth * (targetLevel - level);
        rawAtkMax += mpGrowth * (targetLevel - level);
        rawHitBase += defenseGrowth * (targetLevel - level);
        rawDodgeBase += speedGrowth * (targetLevel - level);
        rawCritBase += luckGrowth * (targetLevel - level);
        rawHpBase += spiritGrowth * (targetLevel - level);
        baseAttack += (targetLevel - level) * attackGrowth;
        level = targetLevel;
    }

    /**
     * A levelDelta of 0 only rebuilds. The level change runs first, so the maxHp2, maxMp and
     * speedCap copied by saveBaseStats already include the growth.
     */
    public final void recalcStats(int levelDelta) {
        if (levelDelta != 0) {
            applyLevelUp(level + levelDelta);
        }

        saveBaseStats();
        // baseSpeed divides here and after each item, so it must be nonzero.
        baseDef += baseAtk / baseSpeed;
        // defenseType and resistances are cleared so that only equipment (and slot 0's level) set
        // them.
        defenseType = 0;

        int i;
        for (i = 0; i < resistances.length; ++i) {
            resistances[i] = 0;
        }

        int j;
        for (i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] != -1) {
                Item equip = GameDataTables.loadRecord(0, equipIds[i]);
                maxHp2 += equip.hpAdd;
                this.maxHp += equip.combatHpAdd;
                baseAtkMin += equip.minAtkAdd;
                baseAtkMax += equip.maxAtkAdd;
                baseAtk += equip.atkAdd;
                baseCrit += equip.critAdd;
                baseDodge += equip.dodgeAdd;
                baseHit += equip.hitAdd;
                // Example for the step after this: baseAtk 95 plus atkAdd 10 is 105; with
                // baseSpeed 10, baseDef gains 105/10 - 95/10 = 10 - 9 = 1.
                baseDef += equip.defAdd;
                // The share of baseAtk in baseDef follows what this piece added to baseAtk.
                baseDef += baseAtk / baseSpeed - (baseAtk - equip.atkAdd) / baseSpeed;
                // Category 0 raises column 1 of baseBuffs row buffIndex-1 by buffValue, with
                // buffIndex 0 meaning none. Every other category adds buffDeltas to column 0 of
                // each row and resistDeltas to each resistance, so both arrays must be at least
                // that long.
                switch (equip.category) {
                    case 0:
                        if (equip.buffIndex != 0) {
                            j = baseBuffs[equip.buffIndex - 1][1];
                            baseBuffs[equip.buffIndex - 1][1] = j + equip.buffValue;
                        }
                        break;
                    default:
                        for (j = 0; j < baseBuffs.length; ++j) {
                            baseBuffs[j][0] += equip.buffDeltas[j];
                        }

                        for (j = 0; j < resistances.length; ++j) {
                            resistances[j] += equip.resistDeltas[j];
                        }
                }

                // Index 0 of equipIds gives defenseType its level; rollStats applies the same
                // rule.
                if (i == 0) {
                    defenseType = equipLevels[i];
                }
            }
        }

        for (i = 0; i < extraData.length; ++i) {
            Item skill = GameDataTables.loadRecord(2, extraData[i]);
            // Only effectType 2 records change stats here; the rest are what skillList lists.
            // Example: maxHp 200, combatHpAdd 20, combatHpPercent 10 gives 220 * 110 / 100 = 242.
            if (skill.effectType == 2) {
                this.maxHp += skill.combatHpAdd;
                maxHp2 += skill.hpAdd;
                this.maxHp = this.maxHp * (skill.combatHpPercent + 100) / 100;
                maxHp2 = maxHp2 * (skill.maxHpPercent + 100) / 100;
                baseAtkMin += skill.minAtkAdd;
                baseAtkMax += skill.maxAtkAdd;
                baseAtkMin = baseAtkMin * (skill.atkPercent + 100) / 100;
                baseAtkMax = baseAtkMax * (skill.atkPercent + 100) / 100;
                baseAtk += skill.atkAdd;
                baseAtk = baseAtk * (skill.baseAtkPercent + 100) / 100;
                baseCrit += skill.critAdd;
                baseDodge += skill.dodgeAdd;
                baseHit += skill.hitAdd;
            }
        }

        // Bonuses come after the skill percentages, so they are added unscaled.
        baseAtkMin += bonusAttack;
        baseAtkMax += bonusDefense;
        baseAtk += bonusSpeed;
        baseCrit += bonusLuck;
        baseDodge += bonusSpirit;
        this.maxHp += bonusHp;
        maxHp2 += bonusMp;
        // The cur* and rate fields used in battle take the rebuilt base values.
        curAtkMin = baseAtkMin;
        curAtkMax = baseAtkMax;
        critRate = baseCrit;
        curAtk = baseAtk;
        dodgeRate = baseDodge;
        // hp is clamped after maxHp changes, so a lower maximum cuts hp down.
        this.hp = MathUtil.clamp(this.hp, 0, this.maxHp);
        currentHp = MathUtil.clamp(currentHp, 0, maxHp2);
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
        hitRate = baseHit;
        defReduce = baseDef;
        defDivisor = baseSpeed;

        for (i = 0; i < statBuffs.length; ++i) {
            for (j = 0; j < statBuffs[i].length; ++j) {
                statBuffs[i] = baseBuffs[i];
            }
        }

    }

    /**
     * slot is a display slot mapped through slotOrder; returns null for an empty slot, else the
     * record with slotLevel set from equipLevels.
     */
    public final Item getEquipInSlot(int slot) {
        Item item;
        if (equipIds[slotOrder[slot]] == -1) {
            item = null;
        } else {
            item = GameDataTables.loadRecord(0, equipIds[slotOrder[slot]]);
            item.slotLevel = (byte) equipLevels[slotOrder[slot]];
        }

        return item;
    }

    @Override
    public final void setAnim(int frameIndex) {
        // Frame 0 with needsRefresh set places frame 0 and then, below a third of maxHp (hp under
        // 100 of 300), places frame 6. Without needsRefresh it places frame 7, the frame
        // checkDeath uses on death. Frames 3 and 13 go through the same call as the default.
        switch (frameIndex) {
            case 0:
                if (needsRefresh) {
                    sprite.place(frameIndex, false, false, true, posX, posY);
                    if (hp < maxHp / 3) {
                        sprite.place(6, false, false, true, posX, posY);
                    }
                } else {
                    sprite.place(7, false, false, true, posX, posY);
                }
                break;
            case 3:
            case 13:
                sprite.place(frameIndex, false, false, false, sprite.posX, sprite.posY);
                break;
            default:
                sprite.place(frameIndex, false, false, false, sprite.posX, sprite.posY);
        }

    }

    /**
     * rank acts as the experience counter, reduced by expTable[level] per level gained. Example:
     * threshold 100 and rank 250 gain a level with 150 left, then the next level's threshold is
     * tested. Nothing happens once level reaches expTable.length.
     */
    public final void gainExp(int amount) {
        if (level < GameState.expTable.length) {
            rank += GameState.expScale * amount;
            StringBuffer sb = new StringBuffer();
            // While storyFlags[0] is 29 or less, this name is displayed as "红衣女"; canUse uses the
            // same switch.
            if (GameState.storyFlags[0] <= 29 && name.equals("小洁")) {
                sb.append("红衣女");
            } else {
                sb.append(name);
            }

            sb.append("经验增长");
            sb.append(amount);
            sb.append("*");
            sb.append(GameState.expScale);
            GameMenu.showDialogText(sb.toString(), 3, 30, true);

            while (true) {
                if (rank < GameState.expTable[level]) {
                    return;
                }

                // At levelCap outside hardMode no level is gained; when confirmPurchase(7) returns
                // true, the loop runs again on the same level.
                if (level >= GameState.levelCap && !GameState.hardMode) {
                    // declined or short of money: the experience waits above the cap
                    if (!GameMenu.confirmPurchase(7)) {
                        return;
                    }
                } else {
                    rank -= GameState.expTable[level];
                    this.recalcStats(1);
                    this.learnLevelSkill();
                    this.restoreHp();
                    sb.delete(0, sb.length());
                    sb.append("升到");
                    sb.append(level);
                    sb.append("级");
                    GameMenu.showDialogText(sb.toString(), 3, 30, true);
                    GameMenu.updateUpgradeBadge();
                }

                // Stops before expTable[level] would be read past the end.
                if (level >= GameState.expTable.length) {
                    return;
                }
            }
        }
    }

    /**
     * slot indexes equipIds directly, not through slotOrder. A null newItem empties the slot (-1,
     * level 0); the party gets the new and old id and level for its swap, then stats are rebuilt.
     */
    public final void replaceEquip(int slot, Item oldItem, Item newItem) {
        equipIds[slot] = getItemId(newItem);
        equipLevels[slot] = getSlotLevel(newItem);
        GameState.party.replaceItem(getItemId(newItem), getSlotLevel(newItem),
                getItemId(oldItem), getSlotLevel(oldItem));
        this.recalcStats(0);
    }

    @Override
    public final boolean takeTurn(BattleController battleController) {
        // Confused is tested before frozen; both return true without a menu, setting lastSkill and
        // actionMode to 0 or -1.
        if (stateConfused) {
            lastSkill = 0;
            battleController.actionMode = 0;
            return true;
        } else if (stateFrozen) {
            lastSkill = -1;
            battleController.actionMode = -1;
            return true;
        } else {
            return GameMenu.selectBattleCommand(this, battleController);
        }
    }

    /**
     * Checks run in order, and the first failure sets refuseReason and returns false; on success
     * refuseReason keeps its last value. partyOnlyId and rosterOnlyId are 1-based, compared with
     * id + 1, with 0 meaning no restriction.
     */
    public final boolean canUse(Item item, int mode) {
        boolean flag = false;
        if (!this.needsRefresh && !item.targetOption) {
            this.refuseReason = "角色已经死亡";
        } else if (item.partyOnlyId != 0 && this.id + 1 != item.partyOnlyId) {
            this.refuseReason = (new StringBuffer()).append(GameState.party.mates[item.partyOnlyId - 1].name).append("专用").toString();
        } else if (item.rosterOnlyId != 0 && this.id + 1 != item.rosterOnlyId) {
            // The two names swap by storyFlags[0], matching the displayed name in gainExp.
            if (GameState.storyFlags[0] <= 29 && GameState.allMates[item.rosterOnlyId - 1].name.equals("小洁")) {
                this.refuseReason = "红衣女专属";
            } else if (GameState.storyFlags[0] > 29 && GameState.allMates[item.rosterOnlyId - 1].name.equals("红衣女")) {
                this.refuseReason = "小洁专属";
            } else {
                this.refuseReason = (new StringBuffer()).append(GameState.allMates[item.rosterOnlyId - 1].name).append("专属").toString();
            }
        } else if ((item.genderReq != 3 || item.genderReq == 0) && this.gender == 3 && mode == 0) {
            this.refuseReason = "人类专用";
        } else if (item.genderReq != 0 && this.gender != item.genderReq
                && this.gender != 3 && mode == 0) {
            this.refuseReason = "性别不对";
        } else if (this.level < item.minLevel) {
            this.refuseReason = "使用级别不够";
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * A record whose replacesId is already owned overwrites that entry in place and returns the
     * upgrade message, before the duplicate test. An id already owned returns null; otherwise the
     * id is appended and the learn message returned.
     */
    public final String learnSkill(short id) {
        StringBuffer sb = new StringBuffer();
        Item item = GameDataTables.loadRecord(2, id);
        if (item.replacesId >= 0) {
            for (int i = 0; i < extraData.length; ++i) {
                if (item.replacesId == extraData[i]) {
                    extraData[i] = id;
                    return sb.append(item.name).append("提升").toString();
                }
            }
        }

        int index;
        for (index = 0; index < extraData.length; ++index) {
            if (id == extraData[index]) {
                return null;
            }
        }

        short[] grown = new short[extraData.length + 1];
        MathUtil.copyArray(extraData, 0, grown, 0, extraData.length);
        grown[extraData.length] = id;
        extraData = grown;
        sb.append("学会").append(item.name);
        // effectType 2 skills change stats in recalcStats, so stats are rebuilt to include the new
        // one.
        if (item.effectType == 2) {
            this.recalcStats(0);
        }

        return sb.toString();
    }

    @Override
    public final void rollStats() {
        super.rollStats();
        defenseType = 0;
        // Same rule as recalcStats: a filled slot 0 sets defenseType from its level.
        if (equipIds[0] != -1) {
            defenseType = equipLevels[0];
        }

    }

    @Override
    public final void applySkillCost(Item item) {
        // Each pool moves by a percent of its maximum plus a flat amount. Example:
        // spiritCostPercent -10 with maxHp2 200 and spiritCost -5 moves currentHp by -25. hp is
        // clamped to at least 1, so this never takes hp to 0.
        currentHp += item.spiritCostPercent * maxHp2 / 100 + item.spiritCost;
        currentMp += item.rageCostPercent * maxMp / 100 + item.rageCost;
        this.hp += item.hpCostPercent * this.maxHp / 100 + item.hpCost;
        this.hp = MathUtil.clamp(this.hp, 1, this.maxHp);
        currentHp = MathUtil.clamp(currentHp, 0, maxHp2);
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
    }

    public final void forgetSkill(short skillId) {
        // Ids of 0 or less are ignored. Only the first match is removed; later ids move down one
        // place and the array shrinks by one, and an unknown id leaves extraData unchanged.
        if (skillId > 0) {
            for (int i = 0; i < extraData.length; ++i) {
                if (skillId == extraData[i]) {
                    while (i < extraData.length - 1) {
                        extraData[i] = extraData[i + 1];
                        ++i;
                    }

                    short[] shrunk = new short[extraData.length - 1];
                    MathUtil.copyArray(extraData, 0, shrunk, 0, shrunk.length);
                    extraData = null;
                    extraData = shrunk;
                    break;
                }
            }
        }

    }

    @Override
    public final Object clone() {
        return new PlayerCharacter();
    }

    @Override
    public final int calcSkillDamage(Item item) {
        // Example: maxHp2 200, effectPercent 25 and effectFlat 10 give 60.
        return maxHp2 * item.effectPercent / 100 + item.effectFlat;
    }

    public final void save(DataOutputStream dos) throws IOException {
        // The layout must match loadState read for read. Counts and level go out as single bytes
        // and are read back signed, so values above 127 return negative.
        dos.writeByte(equipIds.length);

        int i;
        for (i = 0; i < equipIds.length; ++i) {
            dos.writeShort(equipIds[i]);
            dos.writeShort(equipLevels[i]);
        }

        dos.writeByte(extraData.length);

        for (i = 0; i < extraData.length; ++i) {
            dos.writeShort(extraData[i]);
        }

        System.out.println(new StringBuffer().append(name)
                .append(" 写入等级是 ").append(level).toString());
        dos.writeByte(level);
        dos.writeShort(currentMp);
        dos.writeInt(rank);
        dos.writeShort(bonusAttack);
        dos.writeShort(bonusDefense);
        dos.writeShort(bonusSpeed);
        dos.writeShort(bonusLuck);
        dos.writeShort(bonusHp);
        dos.writeShort(bonusMp);
        dos.writeShort(bonusSpirit);
        dos.writeShort(hp);
        dos.writeShort(currentHp);
        dos.writeByte(stance);
        dos.writeBoolean(firstRun);
    }

    /**
     * Calls the inherited init directly, since this class's init only resets turnCounter, then
     * fills currentHp and restores savedSpeed from speedCap.
     */
    public final void resetForBattle() {
        super.init();
        currentHp = maxHp2;
        savedSpeed = speedCap;
        turnCounter = 0;
    }

    @Override
    public final void saveBaseStats() {
        // maxHp2, maxMp and speedCap restart from the level-grown base values, which recalcStats
        // then adds to.
        super.saveBaseStats();
        maxHp2 = baseAttack;
        maxMp = baseDefense;
        speedCap = baseSpeed2;
    }

    /**
     * Like resetForBattle, but leaves savedSpeed and turnCounter alone.
     */
    public final void restoreHp() {
        super.init();
        currentHp = maxHp2;
    }

    /**
     * Display order via slotOrder, so entry 0 is equipIds[2]; empty slots are null.
     */
    public final Item[] equipment() {
        Item[] rt = new Item[PlayerCharacter.slotCount];

        for (int i = 0; i < PlayerCharacter.slotCount; i++) {
            if (equipIds[slotOrder[i]] == -1) {
                rt[i] = null;
            } else {
                rt[i] = GameDataTables.loadRecord(0, equipIds[slotOrder[i]]);
                rt[i].slotLevel = (byte) equipLevels[slotOrder[i]];
            }
        }

        return rt;
    }

    public final Item[] getAccessories() {
        Item[] rt = new Item[3];

        // Raw indices 2 to 4, not display slots; entry 0 of the result is equipIds[2].
        for (int i = 2; i < PlayerCharacter.slotCount; i++) {
            if (equipIds[i] == -1) {
                rt[i - 2] = null;
            } else {
                rt[i - 2] = GameDataTables.loadRecord(0, equipIds[i]);
                rt[i - 2].slotLevel = (byte) equipLevels[i];
            }
        }

        return rt;
    }

    /**
     * Keeps records that are not effectType 2, in extraData order.
     */
    public final Item[] skillList() {
        Vector consumableList = new Vector();

        for (int i = 0; i < this.extraData.length; ++i) {
            Item skill = GameDataTables.loadRecord(2, this.extraData[i]);
            if (skill.effectType != 2) {
                consumableList.addElement(skill);
            }
        }

        Item[] result = new Item[consumableList.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (Item) consumableList.elementAt(i);
        }

        return result;
    }

    /**
     * Unlike skillList, this skips records that load as null.
     */
    public final Vector usableSkills() {
        Item[] itemsTmp = new Item[this.extraData.length];

        int i;
        for (i = 0; i < itemsTmp.length; ++i) {
            itemsTmp[i] = GameDataTables.loadRecord(2, this.extraData[i]);
        }

        Vector rt = new Vector();

        for (i = 0; i < itemsTmp.length; ++i) {
            if (itemsTmp[i] != null && itemsTmp[i].effectType != 2) {
                rt.addElement(itemsTmp[i]);
            }
        }

        return rt;
    }

    @Override
    public final void checkDeath() {
        super.checkDeath();
        if (!this.needsRefresh) {
            GameMenu.setTip(new StringBuffer().append(this.name).append("死亡").toString());
            this.setAnim(7);
            // On death the tip and frame 7 are shown, then the battle waits two frames; otherwise
            // frame 0 is set, which may show the low-hp frame.
            BattleController.instance.waitFrames(2);
        } else {
            this.setAnim(0);
        }

    }

    public final void learnLevelSkill() {
        // Only the first row for the current level is used, and the loop stops there even when
        // that skill is already known; a null result from learnSkill shows no dialog.
        for (int i = 0; i < GameState.skillUnlocks[this.id].length; ++i) {
            if (GameState.skillUnlocks[this.id][i][0] == this.level) {
                short skillId = GameState.skillUnlocks[this.id][i][1];
                if (MathUtil.indexOf(skillId, this.extraData) < 0) {
                    String message = this.learnSkill(skillId);
                    if (message != null) {
                        GameMenu.showDialogText(message, 3, 30, true);
                    }
                }
                break;
            }
        }

    }

    @Override
    public final void onTurnEnd() {
        // Each turn end adds 10 to currentMp, capped at maxMp.
        currentMp += 10;
        currentMp = MathUtil.clamp(currentMp, 0, this.maxMp);
    }

    @Override
    public final void copyFrom(Combatant other) {
    }

    @Override
    public final void useEnergyItem(Item item) {
        // Example: currentHp 50, maxHp2 200, energyPercent 20 and energyFlat 30 give 50 + 40 = 90,
        // then 120, so damageDealt is 70, which is also added to BattleController.stepCounter.
        // Each clamp keeps the result within 0..maxHp2.
        this.damageDealt = MathUtil.clamp(
                MathUtil.clamp(currentHp + maxHp2 * item.energyPercent / 100, 0, maxHp2)
                        + item.energyFlat, 0, maxHp2) - currentHp;
        BattleController.stepCounter += this.damageDealt;
        (new StringBuffer("使用")).append(item.name).append("回复")
                .append(BattleController.stepCounter).append("点精气").toString();
        GameMenu.leaveBattle();
    }

    @Override
    public final int rollTransform(Combatant other) {
        // Always 2, whatever the other combatant.
        return 2;
    }

    public final void useMoodItem(Item item) {
        // Same calculation as useEnergyItem, applied to currentMp against maxMp.
        this.damageDealt = MathUtil.clamp(
                MathUtil.clamp(currentMp + this.maxMp * item.moodPercent / 100, 0, this.maxMp)
                        + item.moodFlat, 0, this.maxMp) - currentMp;
        BattleController.stepCounter += this.damageDealt;
        (new StringBuffer("使用")).append(item.name).append("回复")
                .append(BattleController.stepCounter).append("点怒气").toString();
        GameMenu.leaveBattle();
    }

    @Override
    public final void drawInfo(Combatant target) {
        UiPainter.drawRoleInfo(target);
    }

    @Override
    public final void prepareSkill(Item item) {
        super.prepareSkill(item);
        // effectType 0 items set defenseType from their slotLevel after the inherited preparation.
        if (item.effectType == 0) {
            this.defenseType = item.slotLevel;
        }

    }

    @Override
    public final void readFrom(DataInputStream dis) throws IOException {
        // Stream order after the inherited fields: baseAttack, baseDefense, gender, baseSpeed2,
        // attackGrowth, one ignored short, six growths, a count of shorts to skip, a resistance
        // count with its values, and the title.
        super.readFrom(dis);
        this.baseAttack = dis.readShort();
        this.baseDefense = dis.readShort();
        if (GameState.hardMode) {
            this.baseDefense = 300;
        }

        // Gender is stored one higher than in the stream; id 1 is always 3.
        this.gender = dis.readShort() + 1;
        if (this.id == 1) {
            this.gender = 3;
        }

        this.baseSpeed2 = dis.readShort();
        this.attackGrowth = dis.readShort();
        dis.readShort();
        this.hpGrowth = dis.readShort();
        this.mpGrowth = dis.readShort();
        this.defenseGrowth = dis.readShort();
        this.speedGrowth = dis.readShort();
        this.luckGrowth = dis.readShort();
        this.spiritGrowth = dis.readShort();
        short skippedCount = dis.readShort();

        int i;
        // 跳过不使用的数据
        for (i = 0; i < skippedCount; ++i) {
            dis.readShort();
        }

        // Six empty slots; loadState fills them and relies on equipLevels having this length.
        this.equipIds = new short[6];

        for (i = 0; i < this.equipIds.length; ++i) {
            this.equipIds[i] = -1;
        }

        this.equipLevels = new short[this.equipIds.length];

        for (i = 0; i < this.equipLevels.length; ++i) {
            this.equipLevels[i] = 0;
        }

        // Index 0 is fixed at 0, so a count of n gives n + 1 entries.
        this.resistances = new int[dis.readShort() + 1];
        this.resistances[0] = 0;

        for (i = 1; i < this.resistances.length; ++i) {
            this.resistances[i] = dis.readShort();
        }

        this.title = dis.readUTF();
    }

    @Override
    public final void init() {
        // Only turnCounter is reset; the inherited init is not called here.
        this.turnCounter = 0;
    }

    public final void loadState(DataInputStream dis) throws IOException {
        // equipLevels is not reallocated, so equipCount must not exceed its current length.
        byte equipCount = dis.readByte();
        this.equipIds = new short[equipCount];

        int i;
        for (i = 0; i < equipCount; ++i) {
            this.equipIds[i] = dis.readShort();
            this.equipLevels[i] = dis.readShort();
        }

        byte skillCount = dis.readByte();
        this.extraData = new short[skillCount];

        for (i = 0; i < skillCount; ++i) {
            this.extraData[i] = dis.readShort();
        }

        // level is set to kind first, so recalcStats levels up by the saved level minus kind.
        // Example: kind 1 and saved level 12 give recalcStats(11).
        this.applyLevelUp(this.kind);
        byte targetLevel = dis.readByte();
        short savedMp = dis.readShort();
        this.rank = dis.readInt();
        // needsRefresh is set before the rebuild and cleared again below when the saved hp is 0 or
        // less.
        this.needsRefresh = true;
        this.bonusAttack = dis.readShort();
        this.bonusDefense = dis.readShort();
        this.bonusSpeed = dis.readShort();
        this.bonusLuck = dis.readShort();
        this.bonusHp = dis.readShort();
        this.bonusMp = dis.readShort();
        this.bonusSpirit = dis.readShort();
        this.recalcStats(targetLevel - this.kind);
        // restoreHp fills the pools from the rebuilt maxima, then the saved hp, currentHp and
        // currentMp overwrite them unclamped.
        this.restoreHp();

        this.hp = (dis.readShort());
        this.currentHp = (dis.readShort());
        this.currentMp = (savedMp);
        this.stance = (dis.readByte());
        this.firstRun = (dis.readBoolean());
        // Character id 0 always loads with firstRun true.
        if (this.id == 0) {
            this.firstRun = true;
        }

        if (this.hp <= 0) {
            this.needsRefresh = false;
        }

    }

    /**
     * Keeps party items that pass canUse in mode 0. Each check overwrites refuseReason. Category
     * 2 also requires targetType to equal target.
     */
    public final Item[] listEquippable(int category, int target) {
        Item[] items = GameState.party.listEquips(new int[]{category}, -1);
        Vector lists = new Vector();

        for (int i = 0; i < items.length; i++) {
            if (this.canUse(items[i], 0) && (category != 2 || target == items[i].slot)) {
                lists.addElement(items[i]);
            }
        }

        Item[] rt = new Item[lists.size()];

        for (int i = 0; i < rt.length; i++) {
            rt[i] = (Item) lists.elementAt(i);
        }

        return rt;
    }
}
