import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The skill upgrade (key 1 on the field): a skill without an upgrade is refused; 旋风斩 upgrades
 * at level 2 once the story allows it, refused with 金钱不足 while the money is short of its cost,
 * then the upgrade replaces it and the cost is paid.
 */
public class SkillUpgradeTest {
    private static final int WHIRL = 2, WHIRL_II = 8;

    @Test
    public void anUpgradeIsPaidForOrRefused() {
        GameDriver.startNewGame();
        final Player party = GameState.party;
        final PlayerCharacter hero = (PlayerCharacter) party.mates[0];
        final int cost = GameDataTables.loadRecord(2, WHIRL).upgradeCost;
        // as the elder's talk (story variable 83) and a won battle's level-up (recalcStats(1)) do
        GameState.storyFlags[83] = 1;
        hero.recalcStats(1);
        party.money = cost - 1;
        final short[] skills = hero.extraData.clone();
        assertEquals(WHIRL, skills[1]);

        // 劈砍 (the first) has no upgrade: a message that goes by itself, nothing changed
        GameDriver.press('1');
        GameDriver.waitIn("GameMenu.showSkillUpgrade");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the message gone");
        assertArrayEquals(skills, hero.extraData);

        // 旋风斩 (the second): its notice, then the confirmation; short of money, 金钱不足 goes by
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.readText();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the message gone");
        assertArrayEquals(skills, hero.extraData);
        assertEquals(cost - 1, party.money);
        assertTrue(GameDriver.in("GameMenu.showSkillUpgrade"));

        party.money = cost;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> hero.extraData[1] == WHIRL_II, "the upgrade");
        assertEquals(0, party.money);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.readText();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showSkillUpgrade"), "the field");
    }

    /** A skill record (mode 2) with a byte array keeps it; its animation ids go to the slot after it. */
    @Test
    public void aSkillRecordKeepsItsByteArrays() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(0);
        out.writeUTF("name");
        out.writeUTF("description");
        out.writeShort(0);
        out.write(new byte[] {0, 0, 0, 0, 0}); // no header bytes, shorts, ints, booleans, strings
        out.write(new byte[] {1, 2, 1, 2});    // one byte array: {1, 2}
        out.write(new byte[] {0, 0});          // no short arrays, no plain bytes
        out.write(new byte[] {1, 9, 0});       // the animation ids {9}, the skipped byte
        for (int i = 0; i < 4; i++) {
            out.writeUTF("");
        }
        final File table = new File(new File(SkillUpgradeTest.class.getResource("/").toURI()), "skill-test.dat");
        Files.write(table.toPath(), bytes.toByteArray());
        GameDataTables.loadTable("/skill-test.dat", 2);
        assertArrayEquals(new byte[] {1, 2}, GameDataTables.mode2ByteGrids[0][0]);
        assertArrayEquals(new byte[] {9}, GameDataTables.mode2ByteGrids[0][1]);
        GameDataTables.loadTable("/skill.dat", 2);
    }
}
