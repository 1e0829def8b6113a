/*
 * Models an enemy combatant: readFrom fills stats, drop arrays, skill weights and one resistance
 * from a data stream, and copyFrom, used by clone, deep-copies them into a fresh instance with
 * rank scaled by gainMultiplier. In battle, takeTurn rolls encounterChance and then walks
 * dropWeights to pick a skill record from extraData into BattleController.currentScript.
 * rollTransform turns the level gap and remaining hp into a 0, 1 or 2 result. setAnim and
 * checkDeath drive the sprite and the effect sprite.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A battle opponent with weighted skill choice, drop tables and a level-based result from
 * rollTransform.
 */
public final class Enemy extends Combatant {

    public static final short[][] statTable = {{95, 165}, {75, 210}, {55, 255}, {150, 182}, {140, 232}};
    public static final int actionCode5 = 5;
    public static final int actionCode6 = 6;
    public static final int actionCode7 = 7;
    public static final int actionCode8 = 8;
    public static final int actionCode9 = 9;
    public static final int actionCode10 = 10;
    public static final int actionCode11 = 11;
    public static final int actionCode12 = 12;
    public static final int actionCode13 = 13;
    public short[] rareDropIds = new short[0];
    public short[] rareDropRates = new short[0];
    public short[] commonDropIds = new short[0];
    public short[] commonDropRates = new short[0];
    /**
     * Percent weights read by takeTurn, entry i selecting extraData[i], so extraData must be at
     * least as long.
     */
    public short[] dropWeights = new short[0];
    public int baseValue = 0;

    /**
     * Percent chance per turn (a 0–99 roll below it) that takeTurn tries a skill; readFrom
     * overwrites the default 20.
     */
    public int encounterChance = 20;
    /**
     * -1 makes rollTransform return 1 at once; a positive value multiplies rank in copyFrom.
     */
    public short gainMultiplier = -1;

    @Override
    public final void setAnim(int frameIndex) {
        // Cases 0 and 1 place the sprite at this combatant's posX/posY, while the other cases keep
        // the sprite's own current position. Frames 3 and 13 both show 3, frames 5, 8, 11 and 12
        // show 0 with the second flag set, and 6 is handled as 0.
        switch (frameIndex) {
            case 0:
                effectSprite.idle = true;
                sprite.place(frameIndex, false, false, true, posX, posY);
                break;
            case 1:
                sprite.place(frameIndex, true, false, false, posX, posY);
                break;
            case 3:
            case 13:
                sprite.place(3, false, false, false, sprite.posX, sprite.posY);
                break;
            case 5:
            case 8:
            case 11:
            case 12:
                sprite.place(0, true, false, false, sprite.posX, sprite.posY);
                break;
            case 6:
                setAnim(0);
                break;
            default:
                sprite.place(frameIndex, false, false, false, sprite.posX, sprite.posY);
        }
    }

    @Override
    public final boolean takeTurn(BattleController battleController) {
        // Always returns true; actionMode ends as 1 only when a skill record was loaded. Example:
        // encounterChance 20 gives a 20 in 100 chance.
        int random = MathUtil.randomInt(0, 99);
        // 按概率决定是否使用技能
        if (random < encounterChance) {
            battleController.actionMode = 1;
            int roll, i;

            // Example: weights {30, 50} and roll 45: 45 is not below 30, so roll becomes 15, which
            // is below 50 and picks extraData[1]. If the weights sum below 100, a high roll runs
            // past the end and the turn falls back to mode 0.
            roll = MathUtil.randomInt(0, 99);

            // 按权重选择技能
            for (i = 0; i < dropWeights.length; ++i) {
                if (roll < dropWeights[i]) {
                    BattleController.currentScript = GameDataTables.loadRecord(2, extraData[i]);
                    break;
                }

                roll -= dropWeights[i];
            }
            if (i >= dropWeights.length) {
                battleController.actionMode = 0;
            }
        } else {
            battleController.actionMode = 0;
        }

        return true;
    }

    @Override
    public final Object clone() {
        Enemy enemy = new Enemy();
        enemy.copyFrom(this);
        return enemy;
    }

    @Override
    public final int calcSkillDamage(Item item) {
        return 0;
    }

    @Override
    public final void checkDeath() {
        super.checkDeath();
        // needsRefresh false is the state PlayerCharacter reports as death, so the effect sprite
        // plays frame 1 here and the body sprite stops idling.
        if (!this.needsRefresh) {
            effectSprite.place(1, true, true, false, posX, posY);
            this.sprite.idle = false;
        }

    }

    @Override
    public final void copyFrom(Combatant other) {
        // Each drop array gets a new array of the source's length, so the copy shares none of
        // them; resistances, by contrast, are written into this instance's existing array, up to
        // its own length.
        super.copyFrom(other);
        Enemy enemy = (Enemy) other;
        this.rareDropIds = new short[enemy.rareDropIds.length];
        MathUtil.copyArray(enemy.rareDropIds, 0, this.rareDropIds, 0, this.rareDropIds.length);
        this.rareDropRates = new short[enemy.rareDropRates.length];
        MathUtil.copyArray(enemy.rareDropRates, 0, this.rareDropRates, 0, this.rareDropRates.length);
        this.commonDropIds = new short[enemy.commonDropIds.length];
        MathUtil.copyArray(enemy.commonDropIds, 0, this.commonDropIds, 0, this.commonDropIds.length);
        this.commonDropRates = new short[enemy.commonDropRates.length];
        MathUtil.copyArray(enemy.commonDropRates, 0, this.commonDropRates, 0, this.commonDropRates.length);
        this.dropWeights = new short[enemy.dropWeights.length];
        MathUtil.copyArray(enemy.dropWeights, 0, this.dropWeights, 0, this.dropWeights.length);
        MathUtil.copyArray(enemy.resistances, 0, this.resistances, 0, this.resistances.length);
        this.defenseType = enemy.defenseType;
        this.gainMultiplier = enemy.gainMultiplier;
        this.baseValue = enemy.baseValue;
        this.rank = enemy.rank;
        // Example: source rank 40 with gainMultiplier 3 gives 120; a value of 0 or below leaves
        // the rank as is.
        if (this.gainMultiplier > 0) {
            this.rank *= this.gainMultiplier;
        }

        this.encounterChance = enemy.encounterChance;
        this.frameIndex = enemy.frameIndex;
        // Actor.copy gives the clone its own sprite; a source without one leaves this null.
        if (enemy.sprite != null) {
            Actor original = enemy.sprite;
            this.sprite = Actor.copy(enemy.sprite);
        } else {
            this.sprite = null;
        }

    }

    @Override
    public final int rollTransform(Combatant myself) {
        // Returns 1 when gainMultiplier is -1, 0 when the level gap is below -5 or the roll
        // passes, and 2 otherwise. value is on a 0–10000 scale against a 0–9999 roll.
        if (this.gainMultiplier == -1) {
            return 1;
        } else {
            int level_diff = this.level - myself.level;
            if (level_diff < -5) {
                return 0;
            } else if (level_diff >= maxSp) {
                return 2;
            } else {
                // 等级差越小，成功率越高
                int value = level_diff < baseCritRate ? 100
                        : (maxSp - level_diff) * 100
                        / (maxSp - baseCritRate);
                //当前hp生命
                int hpPercent = this.hp * 100 / this.maxHp;

                // Example: maxSp 10, baseCritRate 4 and level_diff 7 give value 300 / 6 = 50. With
                // hp 30 of 100, baseHitRate 20 and baseDodgeRate 60, the factor is 30 * 100 / 40 =
                // 75, so value is 3750 and any rand up to 3750 returns 0. Below baseHitRate the
                // factor is a flat 100. maxHp must be nonzero here.
                if (hpPercent < baseHitRate) {
                    value = value * 100;
                } else if (hpPercent >= baseDodgeRate) {
                    return 2;
                } else {
                    // 剩余生命越少，成功率越高
                    value = value * (MathUtil.clamp(
                            baseDodgeRate - hpPercent, 0, baseDodgeRate - baseHitRate)
                            * 100 / (baseDodgeRate - baseHitRate));
                }

                int rand = MathUtil.randomInt(0, 9999);
                return rand <= value ? 0 : 2;
            }
        }
    }

    @Override
    public final void drawInfo(Combatant other) {
        UiPainter.drawRoleInfo(other);
    }

    @Override
    public final void readFrom(DataInputStream dis) throws IOException {
        // Stream order after the inherited fields: baseValue, encounterChance, five count-prefixed
        // short arrays (rare ids, rare rates, common ids, common rates, dropWeights), then
        // defenseType, its resistance and gainMultiplier.
        super.readFrom(dis);
        // level is taken from kind as read by super.readFrom.
        this.level = this.kind;
        this.baseValue = dis.readShort();
        this.encounterChance = dis.readShort();
        this.rareDropIds = new short[dis.readShort()];

        int i;
        for (i = 0; i < this.rareDropIds.length; ++i) {
            this.rareDropIds[i] = dis.readShort();
        }

        this.rareDropRates = new short[dis.readShort()];

        for (i = 0; i < this.rareDropRates.length; ++i) {
            this.rareDropRates[i] = dis.readShort();
        }

        this.commonDropIds = new short[dis.readShort()];

        for (i = 0; i < this.commonDropIds.length; ++i) {
            this.commonDropIds[i] = dis.readShort();
        }

        this.commonDropRates = new short[dis.readShort()];

        for (i = 0; i < this.commonDropRates.length; ++i) {
            this.commonDropRates[i] = dis.readShort();
        }

        this.dropWeights = new short[dis.readShort()];

        for (i = 0; i < this.dropWeights.length; ++i) {
            this.dropWeights[i] = dis.readShort();
        }

        // Every resistance is cleared so only the one at defenseType is nonzero; resistances must
        // already be longer than defenseType.
        for (i = 0; i < this.resistances.length; ++i) {
            this.resistances[i] = 0;
        }

        this.defenseType = dis.readShort();
        this.resistances[this.defenseType] = dis.readShort();
        this.gainMultiplier = dis.readShort();
    }

    @Override
    public final void init() {
        this.saveBaseStats();
        super.init();
    }
}
