/**
 * One record of the item tables: an equipment piece (mode 0), an item (mode 1) or a skill
 * (mode 2). GameDataTables.loadRecord copies the record's sections into the slot fields (hdrA..,
 * shortA.., dataA..) and nameSlots gives them the names the game reads; category is the record's
 * kind. Percentages are bytes and flat amounts shorts; a value a kind does not store stays 0,
 * false or null.
 */
public class Item {
    public String name;
    public String description;
    public short typeId;
    public byte category;
    public byte iconIndex;
    public short price;
    public short sellPrice;

    /** Set by the party lists: the stack count. */
    public short count;

    // Equipment.
    /**
     * The attack element (a resistances index) of a piece or an attack skill. A worn piece takes it
     * from equipLevels and a bag piece from bagTypes; an ornament's bag type is its record's value.
     */
    public byte slotLevel;
    /** Category 2: the ornament slot 0..2. */
    public byte slot;
    public byte minLevel;
    public byte partyOnlyId;
    public byte rosterOnlyId;
    public byte genderReq;
    public byte buffIndex;
    public byte buffValue;
    public short[] buffDeltas;
    public short[] resistDeltas;
    public short hpAdd;
    public short combatHpAdd;
    public short minAtkAdd;
    public short maxAtkAdd;
    public short atkAdd;
    public short critAdd;
    public short dodgeAdd;
    public short hitAdd;
    public short defAdd;

    // Items, and the targeting that skills share.
    public byte targetRange;
    public byte targetCount;
    public boolean targetOption;
    public boolean revives;
    public byte hpPercent;
    public short hpFlat;
    public byte energyPercent;
    public short energyFlat;
    public byte moodPercent;
    public short moodFlat;
    public short skillId;
    public byte learnerId;
    public boolean curesFreeze;
    public boolean curesBurn;
    public boolean curesConfuse;
    public boolean escapes;
    public byte subType;
    /** No record kind stores these three; nameSlots sets consumesTurn for every item. */
    public boolean consumesTurn;
    public boolean specialOnly;
    public boolean normalOnly;

    // Skills.
    /** 2 is passive; an active skill with 0 makes slotLevel the user's attack element. */
    public byte effectType;
    public byte costType;
    public byte spiritCostPercent;
    public short spiritCost;
    public byte rageCostPercent;
    public short rageCost;
    public byte hpCostPercent;
    public short hpCost;
    public short replacesId;
    public int upgradeCost;
    public String upgradeSkillId;
    public String upgradeLevel;
    public boolean blackBackground;
    public boolean hideOwnSide;
    public boolean hideOtherSide;
    public boolean centerStage;
    public boolean speedLines;
    public byte effectPhase;
    public short hitDelay;
    public byte flashType;
    public byte shakeMode;
    public byte[] animIds;
    public byte powerSource;
    public byte powerPercent;
    public short powerFlat;
    public byte statusEffect;
    public short statusTurns;
    public byte atkPercent;
    public byte healPercent;
    public short healFlat;
    public byte effectPercent;
    public short effectFlat;
    public byte buffPercent;
    public short buffFlat;
    public byte buffTurns;
    public boolean captures;
    public byte hitStyle;
    public byte combatHpPercent;
    public byte maxHpPercent;
    public byte baseAtkPercent;

    // The record's sections as loadRecord copies them.
    public byte kind;
    public short itemId;
    public byte hdrA, hdrB, hdrC, hdrD, hdrE, hdrF, hdrG, hdrH, hdrI, hdrJ, hdrK, hdrL, hdrM, hdrN, hdrO,
            hdrP, hdrQ, hdrR, hdrS, hdrT;
    public short shortA, shortB, shortC, shortD, shortE, shortF, shortG, shortH, shortI, shortJ, shortK,
            shortL, shortM, shortN, shortO, shortP, shortQ, shortR, shortS, shortT, shortU, shortV,
            shortW, shortX, shortY, shortZ, shortAa, shortAb, shortAc, shortAd, shortAe;
    public int intA;
    public boolean flagA, flagB, flagC, flagD, flagE, flagF, flagG, flagH, flagI, flagJ, flagK, flagL,
            flagM;
    public String textA, textB, textC, textD, textE, path;
    public short[] gridA, gridB, gridC, gridD;
    public byte dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI, dataJ, dataK, dataL,
            dataM, dataN, dataO, dataP;
    public byte[] extraBytes;
    public String[] extraTexts;

    /**
     * Names the slots. A slot means the same value in every kind that stores it, except hdrA and
     * dataA (equipment: buffValue and buffIndex; skills: powerPercent and statusEffect) and
     * atkPercent, which an attack skill keeps in hdrL and a passive one in hdrS. Slots that no
     * reader uses (shortE, shortL, shortR to shortU, gridA, gridD, a skill's gridB, textA to textC,
     * path, dataF, flagG, extraTexts) are not named.
     */
    public void nameSlots(int mode) {
        typeId = itemId;
        category = kind;
        iconIndex = hdrC;
        minLevel = hdrB;
        slot = hdrD;
        targetCount = hdrE;
        hpPercent = hdrF;
        energyPercent = hdrG;
        moodPercent = hdrH;
        spiritCostPercent = hdrI;
        rageCostPercent = hdrJ;
        hpCostPercent = hdrK;
        healPercent = hdrM;
        effectPercent = hdrN;
        buffPercent = hdrO;
        buffTurns = hdrP;
        combatHpPercent = hdrQ;
        maxHpPercent = hdrR;
        baseAtkPercent = hdrT;
        price = shortA;
        sellPrice = shortB;
        minAtkAdd = shortC;
        maxAtkAdd = shortD;
        critAdd = shortF;
        combatHpAdd = shortG;
        defAdd = shortH;
        hpAdd = shortI;
        atkAdd = shortJ;
        dodgeAdd = shortK;
        hitAdd = shortM;
        skillId = shortN;
        hpFlat = shortO;
        energyFlat = shortP;
        moodFlat = shortQ;
        spiritCost = shortV;
        rageCost = shortW;
        hpCost = shortX;
        powerFlat = shortY;
        statusTurns = shortZ;
        hitDelay = shortAa;
        replacesId = shortAb;
        healFlat = shortAc;
        effectFlat = shortAd;
        buffFlat = shortAe;
        upgradeCost = intA;
        targetOption = flagA;
        revives = flagB;
        curesFreeze = flagC;
        curesBurn = flagD;
        curesConfuse = flagE;
        escapes = flagF;
        blackBackground = flagH;
        hideOwnSide = flagI;
        hideOtherSide = flagJ;
        centerStage = flagK;
        speedLines = flagL;
        captures = flagM;
        upgradeSkillId = textD;
        upgradeLevel = textE;
        partyOnlyId = dataB;
        slotLevel = dataC;
        rosterOnlyId = dataD;
        genderReq = dataE;
        targetRange = dataG;
        learnerId = dataH;
        subType = dataI;
        powerSource = dataJ;
        effectType = dataK;
        costType = dataL;
        effectPhase = dataM;
        flashType = dataN;
        shakeMode = dataO;
        hitStyle = dataP;
        animIds = extraBytes;
        // No record stores it: an item used in battle ends its user's turn, as an attack or a
        // skill does (only the battle shop leaves the turn unused).
        consumesTurn = mode == 1;

        if (mode == 0) {
            buffValue = hdrA;
            buffIndex = dataA;
            buffDeltas = gridB;
            resistDeltas = gridC;
        } else if (mode == 2) {
            powerPercent = hdrA;
            statusEffect = dataA;
            atkPercent = kind == 2 ? hdrS : hdrL;
        }
    }

    /**
     * The seven stats the equip screen compares, in the order of its stat panel: hp, minimum and
     * maximum attack, crit, spirit, defence and dodge. Crit and dodge are divided by 100 as the
     * panel shows them.
     */
    public static int[] stats(Item item) {
        return new int[] { item.combatHpAdd, item.minAtkAdd, item.maxAtkAdd, item.critAdd / 100,
                item.hpAdd, item.atkAdd, item.dodgeAdd / 100 };
    }
}
