/*
 * Keeps up to five enemy members, created either as five fresh Enemy slots or from a team record
 * read at a per-team offset in the team data resource. copyFrom and clone rebuild a team with
 * cloned members laid out in a column. removeUnit closes the gap a member leaves and records its
 * sprite key in a static list. resetDeletedNames must run before any removal so that list exists,
 * and flushDeletedNames releases each recorded image and drops the list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EnemyTeam extends Party {
    private static String[] deletedUnitNames;
    public static final int MAX_SQUAD_SIZE = 5;
    public static final int UNIT_SIZE = 20;
    public static final int UNIT_BASE_OFFSET = 20;
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;

    public static final int[] stageSlotOffsets = {0, 0, 5, 5, 10, 10, 15, 15, 20, 20};

    public static short[][] emptyShortGrid = new short[0][0];
    private static int deletedUnitCount = 0;

    public EnemyTeam() {
        // Every slot gets an object, so all five may be read even when fewer members are counted.
        this.mates = new Enemy[MAX_SQUAD_SIZE];

        for (int i = 0; i < this.mates.length; ++i) {
            this.mates[i] = new Enemy();
        }

    }

    /**
     * Reads the team record found at the team's byte offset in the file: id, member count, then
     * that many member ids. All five slots get fresh Enemy objects whatever the count. On a read
     * error the remaining fields keep their defaults.
     */
    public EnemyTeam(int tmp) {
        try {
            DataInputStream stream = MathUtil.openResource("/EnemyTeam.dat");
            stream.skip(GameState.teamOffsets[tmp]);
            this.id = stream.readShort();
            this.mateCount = stream.readShort();
            this.mateIds = new short[this.mateCount];

            for (tmp = 0; tmp < this.mateCount; ++tmp) {
                this.mateIds[tmp] = stream.readShort();
            }

            this.mates = new Enemy[MAX_SQUAD_SIZE];

            for (tmp = 0; tmp < this.mates.length; ++tmp) {
                this.mates[tmp] = new Enemy();
            }

            stream.close();
        } catch (IOException e) {
        }
    }

    public static void resetDeletedNames() {
        deletedUnitNames = new String[MAX_SQUAD_SIZE];
        deletedUnitCount = 0;
    }

    public static void flushDeletedNames() {
        for (int i = 0; i < deletedUnitNames.length; ++i) {
            if (deletedUnitNames[i] != null) {
                GameState.releaseImage(deletedUnitNames[i]);
            }
        }

        deletedUnitNames = null;
    }

    @Override
    public final void copyFrom(Party party2) {
        super.copyFrom(party2);

        // Only the first mateCount slots are replaced, each by a clone placed at x 20 and y 20 +
        // 30 × i, so the third member (i = 2) stands at y 80; the other slots keep their current
        // objects.
        for (int i = 0; i < this.mateCount; ++i) {
            this.mates[i] = (Enemy) party2.mates[i].clone();
            this.mates[i].posX = UNIT_BASE_OFFSET;
            this.mates[i].posY = (short) (UNIT_BASE_OFFSET + 30 * i);
        }

    }

    @Override
    public final Object clone() {
        EnemyTeam team2 = new EnemyTeam();
        team2.copyFrom(this);
        return team2;
    }

    public final void removeUnit(Combatant comb) {
        int index = -1;

        // Matches by identity, and the scan runs to the end, so the last matching slot wins.
        for (int i = 0; i < this.mates.length; ++i) {
            if (this.mates[i] == comb) {
                index = i;
            }
        }

        if (index != -1) {
            // Shifts later members one slot left: with four members and index 1, slots 2 and 3
            // move to 1 and 2, slot 3 is cleared and the count drops to three.
            for (; index < this.mateCount - 1; ++index) {
                this.mates[index] = this.mates[index + 1];
            }

            String key = new StringBuffer().append(comb.sprite.sprite.imageName).append(comb.sprite.sprite.imageIndex).toString();
            // At most five keys fit between calls to resetDeletedNames, which also sets the count
            // back to zero.
            deletedUnitNames[deletedUnitCount++] = key;
            this.mates[this.mateCount - 1] = null;
            --this.mateCount;
            BattleController.instance.mergeActors();
        }

    }
}
