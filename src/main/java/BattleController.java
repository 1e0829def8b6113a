/*
 * Runs one turn-based battle between the player's party and an enemy team, drawing every frame
 * itself while it waits. runBattle places both sides, merges them into allActors, then repeats
 * rounds in which player characters act first and enemies after. Each chosen actor's actionMode
 * selects an attack, skill, item, buff, wipe-out or lost-turn sequence, and endTurn then removes
 * fallen enemies, applies poison and checks for victory or defeat. Every pause goes through
 * waitFrames, which calls renderFrame and also runs the key-prompt combo for multi-round skills.
 * loadBattleAssets creates the images renderFrame draws, and releaseAssets drops them along with
 * both parties.
 */
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * Holds one battle's state in instance fields and shares the running controller through the static
 * instance field, which runActorTurn and runSkill read as well as this.
 */
public final class BattleController {
    private static final String effectImagePath = "/f_effect";
    private static final String xzImagePath = "/a_xz";
    private static final String pointerImagePath = "/ui_point";
    /**
     * Matches the length of the effectSprites array that loadBattleAssets allocates.
     */
    private static final int effectSpriteCount = 116;
    public static final int targetSelf = 0;
    public static final int targetAlly = 1;
    public static final int targetEnemy = 2;
    private static final int hitStepLimit = 10;
    private static final int phaseIdle = 0;
    private static final int phaseMove = 1;
    private static final int phaseAttack = 2;
    private static final int phaseReturn = 3;
    private static final int stateReady = 0;
    private static final int stateActing = 1;
    private static final int stateDone = 2;
    private static final int slotHead = 0;
    private static final int slotBody = 1;
    private static final int slotArm = 2;
    private static final int slotLeg = 3;
    public static final int effectNone = 0;
    public static final int effectFire = 1;
    public static final int effectIce = 2;
    public static final int effectWind = 3;
    public static final int invalidTarget = -2;
    public static final int noTarget = -1;
    public static final int frameStart = 0;
    public static final int frameOne = 1;
    public static final int frameTwo = 2;
    public static final int frameThree = 3;
    public static final int frameFour = 4;
    public static final int maxGauge = 50;
    public static final int kindFour = 4;
    public static final int statusZero = 0;
    public static final int statusOne = 1;
    public static final int dirUp = 0;
    public static final int dirRight = 1;
    public static final int dirDown = 2;
    public static final int dirLeft = 3;
    public static final int dirBack = 4;
    public static final int dirForward = 5;
    public static final int actionFour = 4;
    public static final int actionFive = 5;
    public static final int actionSix = 6;
    private static final int zeroMode = 0;
    public static final int modeIdle = 0;
    public static final int modeMove = 1;
    public static final int modeAttack = 2;
    public static final int modeGuard = 3;
    public static final int actionCode6 = 6;
    public static final int actionCode7 = 7;
    public static final int actionCode8 = 8;
    public static final int actionCode9 = 9;
    public static final int actionCode10 = 10;
    public static final int actionCode11 = 11;
    public static final int actionCode12 = 12;
    public static final int actionCode13 = 13;
    public static final int actionCode14 = 14;
    public static final int actionCode15 = 15;
    public static final int actionCode16 = 16;
    public static final int actionCode17 = 17;
    public static final int actionCode18 = 18;
    public static final int actionCode19 = 19;
    public static final int actionCode20 = 20;
    public static final int actionCode21 = 21;
    public static final int actionCode22 = 22;
    public static final int actionCode23 = 23;
    /**
     * Filled by loadBattleAssets from GameState.stageSettings, using the stage of the current
     * level.
     */
    public static int stageSetting;
    /**
     * Set by the one-argument constructor, so it points at the most recently built controller.
     */
    public static BattleController instance;
    /**
     * Enemy team ids whose sprites get flagBit1 set in loadBattleAssets; any other team id leaves
     * the flag alone.
     */
    private static final int[] stageIds = new int[] { 74, 81 };
    /**
     * Skill item for actionMode 1, read by playCastAnim, applySkillEffects, runSkill,
     * applyScriptFlags and findTargetsForSkill; it must be non-null before any of these run.
     */
    public static Item currentScript = null;
    /**
     * Item for actionMode 2, read by applyNextScript, findTargetsForScript and the item branch of
     * runBattle, which also consumes one unit of it.
     */
    public static Item nextScript = null;
    /**
     * Created only on stage 0 by loadBattleAssets; updateWind does nothing while it is null.
     */
    public static Actor windSprite = null;
    /**
     * Read by checkBattleEnd when no party member has needsRefresh set: true offers the revive
     * prompt, false ends the battle as a loss straight away.
     */
    public static boolean canEscape = true;
    public static boolean autoSkip = true;
    /**
     * Formation slots per party size, indexed by mateCount - 1; for example two members take slots
     * 0 and 2 of PlayerCharacter.statTable, leaving the middle slot 1 empty.
     */
    private static final byte[][] playerLayouts = new byte[][] { { 1 }, { 0, 2 }, { 0, 1, 2 } };
    /**
     * Same scheme for enemies with up to five members; four enemies take slots 0, 2, 3 and 4.
     */
    private static final byte[][] enemyLayouts = new byte[][] { { 1 }, { 0, 2 }, { 0, 1, 2 }, { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };
    /**
     * Extra frames runActorTurn waits after an attack animation: runActorTurn sets it to 0 on the
     * player's turn and 2 on the enemies'.
     */
    private static int afterDelay = 2;
    /**
     * Reset to 0 by applySkillEffects before the targets take the hit.
     */
    public static int skillStep = 0;
    // key masks matching the combo prompt shown by the button sprite
    public static final int[] keyMasks = new int[] { 1, 64, 4, 16 };
    public static int stepCounter = 0;
    /**
     * waitFrames resets it and renderFrame increments it, but only when pauseRender is false, so
     * frames drawn in pause mode do not count toward a wait.
     */
    public static int frameCounter = 0;
    // per-frame offsets of the screen shake
    public static final int[] shakeOffsets = new int[] { 15, 0, -9, 0, 6, 0, -3 };
    public static Image pauseImage = null;
    /**
     * Shows the combo prompt; runActorTurn picks its action and waitFrames draws it while
     * roundSignal is set.
     */
    public Actor buttonSprite;
    private Image backgroundImage = null;
    private Image numberImage = null;
    private Image comboImage = null;
    /**
     * Width of one cell in the ten-cell digit strip numberImage; waitFrames uses it to cut out the
     * round number.
     */
    private int digitWidth = 0;
    private int digitHeight = 0;
    /**
     * Ends the outer round loop of runBattle; set by checkBattleEnd.
     */
    public boolean battleOver = false;
    /**
     * Ends the current round's actor loop; set when no enemy is left to act or when checkBattleEnd
     * decides the battle.
     */
    public boolean turnEnded = false;
    /**
     * Passed to pickTargets; runBattle clears it only for a player character chosen by pickMate
     * and sets it in every other case.
     */
    private boolean fromEnemySide = false;
    /**
     * Selects the branch in runBattle: -1 loses the action, 0 attacks, 1 uses currentScript, 2
     * uses nextScript, 3 raises curAtk, 4 zeroes every opponent's hp; other values do nothing.
     */
    public int actionMode = -1;
    public Combatant activeActor = null;
    public Combatant[] targets = null;
    /**
     * Acting side and opposing side for targeting; runBattle swaps them for confused actors so
     * their attacks land on their own team.
     */
    private Party sideA = null;
    private Party sideB = null;
    public boolean playerTurn = false;
    public Item[] skillList = new Item[0];
    public Actor hitEffect = null;
    public Actor[] effectSprites = null;
    public Actor flashSprite = null;
    public Actor pointerSprite = null;
    /**
     * renderFrame sorts this array in place by sprite posY every frame, so an index here follows
     * screen depth rather than party order.
     */
    private Combatant[] allActors = new Combatant[0];
    private Combatant selectedTarget = null;
    /**
     * Read by showBattleResult, which shows text for 0, 1 and 2; checkBattleEnd sets only 0 and 1,
     * and -1 shows nothing.
     */
    public int battleResult = -1;
    /**
     * Collects the itemId of each skill used in the current round; runBattle clears it when the
     * round ends.
     */
    private Vector actionLog = new Vector();
    /**
     * Enables the combo path in playCastAnim and runSkill; resetRound clears it when the combo
     * ends.
     */
    public boolean multiRound = false;
    /**
     * Set by runSkill before the first round and by waitFrames when the prompt key is pressed in
     * time; the runSkill loop plays another round only while it is true.
     */
    public boolean roundPending = false;
    /**
     * Last combo round; runSkill stops once roundIndex goes past it, and runActorTurn shows no
     * prompt once roundIndex reaches it.
     */
    public int roundLimit = -1;
    public int roundIndex = -1;
    /**
     * Frames left to answer the prompt, loaded from GameState.comboWindows and counted down in
     * waitFrames; a press is accepted only while it is 0 or more.
     */
    public int roundTimer = -1;
    public boolean roundActive = false;
    /**
     * Set while the prompt is on screen; waitFrames counts the timer down and draws buttonSprite
     * only then.
     */
    public boolean roundSignal = false;
    /**
     * Index of the shown prompt; waitFrames reads keyMasks at this index to test the key.
     */
    public int roundEffect = -1;
    /**
     * Set by waitFrames on a correct press so runActorTurn skips the rest of its wait and moves
     * straight to the next round.
     */
    public boolean skipRound = false;
    /**
     * Tells runActorTurn to play sprite.comboAnim instead of animation 3.
     */
    public boolean roundStart = false;
    boolean firstTurn = true;
    int particleTick = 0;
    int animFrame = 0;
    int animState = 0;
    /**
     * 0 draws no flash; 1 fills the screen with flashColor every flashInterval frames until
     * particleTick reaches flashDuration.
     */
    int flashMode = 0;
    int flashColor = 16711680;
    int flashDuration = 0;
    int flashInterval = 2;
    boolean effectActive = false;
    boolean effectLoop = false;
    int effectTick = 0;
    int effectFrame = 0;
    public boolean showCursor = false;
    boolean extraDrawFlag = false;
    boolean extraHideFlag = false;
    boolean showOverlay = false;
    boolean debugDraw = false;
    boolean pauseRender = false;
    boolean cursorPending = false;
    public boolean menuOpen = false;
    public boolean inMenu = false;
    public boolean paused = false;
    public boolean leaving = false;
    public boolean waitingInput = false;
    public boolean storyBattle = false;
    private Player players;
    private EnemyTeam enemies;
    public BattleController() {}
    /**
     * Takes the party from GameState.party, so that must be set before construction; this is the
     * only constructor that fills players, enemies and instance.
     */
    public BattleController(EnemyTeam enemyTeam) {
        this.players = GameState.party;
        this.enemies = enemyTeam;
        BattleController.instance = this;
    }

    /**
     * Mode 1 reads params as color, duration in frames and interval. For duration 3 and interval
     * 2, renderFrame fills on ticks 0 and 2 and stops when the tick reaches 3. Any other mode
     * ignores params, so runBattle and renderFrame pass null to switch the flash off.
     */
    private void startFlash(int mode, int[] params) {
        this.flashMode = mode;
        switch (mode) {
            default: {
                break;
            }

            case 1: {
                this.flashColor = params[0];
                this.particleTick = 0;
                this.flashDuration = params[1];
                this.flashInterval = params[2];
            }
        }
    }

    /**
     * Centers the sprite horizontally at a fixed height of 170 and starts actionId, setting
     * active, idle and playForward together.
     */
    public static void showCommandSprite(Actor sprite, int actionId, int extra) {
        boolean enabled = true;
        sprite.posX = GameScreen.screenWidth() >> 1;
        sprite.posY = 170;
        sprite.setActionId(actionId, true);
        sprite.active = enabled;
        sprite.idle = enabled;
        sprite.playForward = enabled;
    }

    /**
     * Moves only the sprites of a combatant to formation slot 1 of its side, 10 pixels inward
     * toward the opposite side, and drags effect and shadow sprites with it. The logical posX and
     * posY stay unchanged, which is what lets runSkill put every sprite back afterwards.
     */
    private static void alignActor(Combatant combatant) {
        if((combatant instanceof Enemy)) {
            combatant.sprite.posX = Enemy.statTable[1][0] + 10;
            combatant.sprite.posY = Enemy.statTable[1][1];
            combatant.effectSprite.posX = combatant.sprite.posX;
            combatant.effectSprite.posY = combatant.sprite.posY;
            if(combatant.shadowSprite != null) {
                combatant.shadowSprite.posX = combatant.sprite.posX;
                combatant.shadowSprite.posY = combatant.sprite.posY;
            }
        }
        else {
            combatant.sprite.posX = PlayerCharacter.statTable[1][0] - 10;
            combatant.sprite.posY = PlayerCharacter.statTable[1][1];
            combatant.effectSprite.posX = combatant.sprite.posX;
            combatant.effectSprite.posY = combatant.sprite.posY;
            if(combatant.shadowSprite != null) {
                combatant.shadowSprite.posX = combatant.sprite.posX;
                combatant.shadowSprite.posY = combatant.sprite.posY;
            }
        }
    }

    /**
     * Opens an item use: clears target markers, waits one frame so they disappear, then starts
     * animation 5 and effect 8 on the user.
     */
    private void playAttackStart() {
        int i;
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].showsHit = false;
        }

        this.waitFrames(1);
        this.activeActor.setAnim(5);
        this.activeActor.effectSprite.place(8, true, true, false, this.activeActor.sprite.posX, this.activeActor.sprite.posY);
    }

    private void applyNextScript() {
        int i;
        // The user classifies the item before any target applies it, so targets see the result of
        // classifySkill.
        this.activeActor.classifySkill(BattleController.nextScript);
        // stepCounter restarts at 0 for every item use, before the targets apply it.
        BattleController.stepCounter = 0;
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].applySkill(this.activeActor, BattleController.nextScript);
        }
    }

    /**
     * Plays effect 8 on every target, lets them react, then restores all actors to idle, animation
     * 0 and their logical positions. targets must not be empty, since the wait length comes from
     * targets[0].
     */
    private void playResultAnim() {
        int effectFrames;
        int i;
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].effectSprite.place(8, true, true, false, this.targets[i].sprite.posX, this.targets[i].sprite.posY);
        }

        // Only the first target's effect length sets the wait, so all targets are expected to
        // share that effect.
        effectFrames = this.targets[0].effectSprite.frameTotalTime();
        for(i = 0; true; ++i) {
            if(i >= this.targets.length) {
                break;
            }

            this.targets[i].playHitResult(((this.activeActor.critFlag) ? 1 : 0));
        }

        // Three extra frames let the hit reactions finish before resetAttack; for a 12-frame
        // effect this waits 15 frames.
        this.waitFrames(effectFrames + 3);
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].resetAttack();
        }

        this.clearEffect();
        this.waitFrames(1);
        for(i = 0; i < this.allActors.length; ++i) {
            this.allActors[i].sprite.idle = true;
            this.allActors[i].setAnim(0);
            this.allActors[i].sprite.posX = this.allActors[i].posX;
            this.allActors[i].sprite.posY = this.allActors[i].posY;
        }

        this.waitFrames(1);
    }

    public static void resetInput() {}
    /**
     * Called from renderFrame each frame on stage 0. While inactive it may start the wind at a
     * random spot, x between 50 and width - 100 and y up to (height - 66) / 2, for example 127 on
     * a 320-pixel screen; while active it draws and advances one frame.
     */
    public static void updateWind() {
        if(BattleController.windSprite != null) {
            if(!BattleController.windSprite.active) {
                if(MathUtil.randomInt(15) <= 0) {
                    BattleController.windSprite.active = true;
                    BattleController.windSprite.setActionId(0, true);
                    BattleController.windSprite.posX = MathUtil.randomInt(50, GameScreen.screenWidth() - 100);
                    BattleController.windSprite.posY = MathUtil.randomInt(0, (GameScreen.screenHeight() - 66) / 2);
                }
            }
            else {
                BattleController.windSprite.drawAt(0, 0);
                BattleController.windSprite.advanceFrame();
            }
        }
    }

    /**
     * Waits five frames, then shows a dialog for results 0 to 2 and returns at once for any other
     * value. Lines of the victory text are joined with "|", one line per reward, and the rewards
     * are added to the party as they are listed.
     */
    private void showBattleResult() {
        StringBuffer text;
        int i;
        this.waitFrames(5);
        switch(this.battleResult) {
            default: {
                return;
            }

            case 0: {
                text = new StringBuffer();
                text.append("战斗胜利");
                text.append("|");
                text.append("拾取");
                text.append(this.players.experience);
                // The experience total is both printed and added to money.
                this.players.money += this.players.experience;
                text.append("两");
                i = 0;
                while(true) {
                    if(i >= this.players.rewardCounts.length) {
                        break;
                    }

                    text.append("|");
                    text.append("拾取");
                    // rewardCounts holds item ids for mode0Strings, each given once through
                    // addItem; rewardIds is looked up in mode1Strings and given through
                    // addOneItem.
                    text.append(GameDataTables.mode0Strings[this.players.rewardCounts[i]][0]);
                    this.players.addItem(((short)this.players.rewardCounts[i]), ((short)0), 1);
                    ++i;
                }

                for(i = 0; i < this.players.rewardIds.length; ++i) {
                    text.append("|");
                    text.append("拾取");
                    text.append(GameDataTables.mode1Strings[this.players.rewardIds[i]][0]);
                    this.players.addOneItem(this.players.rewardIds[i]);
                }

                GameMenu.showDialogText(text.toString(), 3, 20, true);
                i = 0;
                while(true) {
                    if(i >= this.players.mateCount) {
                        break;
                    }

                    // Only mates with needsRefresh set gain experience, and each gains its own
                    // turnCounter.
                    PlayerCharacter mate = ((PlayerCharacter)this.players.mates[i]);
                    if(mate.needsRefresh) {
                        mate.gainExp(mate.turnCounter);
                    }

                    ++i;
                }

                // Unlock checks always use the first mate.
                GameMenu.refreshUnlocks(((PlayerCharacter)this.players.mates[0]));
                break;
            }

            case 1: {
                GameMenu.showDialogText("战斗失败", 3, 20, true);
                break;
            }

            case 2: {
                GameMenu.showDialogText("逃脱战斗", 3, 20, true);
                break;
            }
        }
    }

    /**
     * The actor rolls its attack before each target reacts to it.
     */
    private void resolveAttack() {
        int i;
        this.activeActor.rollStats();
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].attemptAttack(this.activeActor);
        }
    }

    /**
     * Plays an attack animation, starts every target's reaction at once, waits hitFrames and then,
     * unless a combo press skipped it, waits actorFrames - hitFrames + afterDelay more before
     * returning everyone to animation 0. In a combo it also shows the next prompt, or ends the
     * combo after the last round.
     */
    private void runActorTurn() {
        int i;
        int actorFrames;
        int hitFrames;
        if(!this.roundStart) {
            this.activeActor.setAnim(3);
        }
        else {
            this.activeActor.setAnim(this.activeActor.sprite.comboAnim);
        }

        // Cleared before any wait here, so only a press during this call's waits can skip its
        // remainder.
        BattleController.instance.skipRound = false;
        actorFrames = this.activeActor.sprite.frameTotalTime();
        if(this.playerTurn) {
            BattleController.afterDelay = 0;
        }
        else {
            BattleController.afterDelay = 2;
        }

        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].playHitResult(((this.activeActor.critFlag) ? 1 : 0));
        }

        hitFrames = this.activeActor.sprite.frameTotalTime();
        // A critical hit flashes with color 16711680 for 3 frames on every second frame, which
        // gives two filled frames.
        if(this.activeActor.critFlag) {
            int[] flashParams = new int[3];
            flashParams[0] = 16711680;
            flashParams[1] = 3;
            flashParams[2] = 2;
            this.startFlash(1, flashParams);
        }

        this.waitFrames(hitFrames);
        // Retreat happens only on the player's plain attack by the actor whose id is 1.
        if(this.playerTurn && this.actionMode == 0 && this.activeActor.id == 1) {
            this.activeActor.retreatFrom(this.targets);
        }

        // runSkill increments roundIndex before calling here, so it is at least 1 and the window
        // comes from comboWindows[roundIndex - 1]; round 1 uses comboWindows[0]. waitFrames
        // returns early when the right key is pressed.
        if(this.multiRound && this.roundIndex < this.roundLimit) {
            BattleController.instance.roundSignal = true;
            int prompt = MathUtil.randomInt(3);
            this.buttonSprite.setActionId(prompt, true);
            this.buttonSprite.posX = GameScreen.screenWidth() >> 1;
            this.buttonSprite.posY = GameScreen.screenHeight() >> 1;
            this.roundEffect = prompt;
            this.roundTimer = GameState.comboWindows[BattleController.instance.roundIndex - 1];
            this.waitFrames(GameState.comboWindows[BattleController.instance.roundIndex - 1]);
        }
        else if(this.multiRound && this.roundIndex >= this.roundLimit) {
            this.resetRound();
        }

        // After a correct press the attacker keeps its animation and only the targets reset, so
        // the next round starts at once.
        if(BattleController.instance.skipRound) {
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].setAnim(0);
                this.targets[i].resetAttack();
            }
        }
        else {
            this.waitFrames(actorFrames - hitFrames + BattleController.afterDelay);
            this.activeActor.setAnim(0);
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].setAnim(0);
                this.targets[i].resetAttack();
            }
        }
    }

    /**
     * If any party member has needsRefresh set, the battle ends in victory only when the enemy
     * team is empty. If none has it and canEscape is true, a true answer from confirmPurchase(9)
     * revives every mate and continues (or wins if no enemies remain), and a false answer is a
     * loss.
     */
    private void checkBattleEnd() {
        boolean anyAlive = false;
        int i;
        for(i = 0; i < this.players.mateCount; ++i) {
            if(this.players.mates[i].needsRefresh) {
                anyAlive = true;
                break;
            }
        }

        if(!anyAlive) {
            if(BattleController.canEscape) {
                if(GameMenu.confirmPurchase(9)) {
                    for(i = 0; i < this.players.mateCount; ++i) {
                        this.players.mates[i].needsRefresh = true;
                        ((PlayerCharacter)this.players.mates[i]).resetForBattle();
                        this.players.mates[i].setAnim(0);
                    }

                    GameState.onRevive();
                    if(this.enemies.mateCount <= 0) {
                        this.battleResult = 0;
                        this.turnEnded = true;
                        this.battleOver = true;
                    }
                }
                else {
                    this.battleResult = 1;
                    this.turnEnded = true;
                    this.battleOver = true;
                }
            }
            else {
                this.battleResult = 1;
                this.turnEnded = true;
                this.battleOver = true;
            }
        }
        else if(this.enemies.mateCount <= 0) {
            this.battleResult = 0;
            this.turnEnded = true;
            this.battleOver = true;
        }
    }

    /**
     * Shows a tip for the actor's status, in the order frozen, confused, burning, then renders
     * frames without waitFrames, so no combo handling runs here. With no status it returns after
     * one frame; with a status it returns on the twelfth pass, when waited reaches 11.
     */
    private void showStatusText() {
        int waited = 0;
        int i;
        for(i = 0; i < this.allActors.length; ++i) {
            this.allActors[i].showsHit = false;
        }

        this.showCursor = false;
        if(this.activeActor.stateFrozen) {
            GameMenu.setTip(new StringBuffer().append(this.activeActor.name).append("限制行动").toString());
            System.out.println(new StringBuffer("actRole.posx=").append(this.activeActor.posX).append(",actRole.posy - 10=")
                    .append(this.activeActor.posY - 10).toString());
        }
        else if(this.activeActor.stateConfused) {
            GameMenu.setTip(new StringBuffer().append(this.activeActor.name).append("处于混乱").toString());
        }
        else if(this.activeActor.stateBurning) {
            GameMenu.setTip(new StringBuffer().append(this.activeActor.name).append("中毒了").toString());
        }

        StringBuffer statusText = new StringBuffer();
        // Only a frozen actor gets the remaining-turns line drawn beside it.
        if(this.activeActor.stateFrozen) {
            statusText.append("定身还有");
            statusText.append(this.activeActor.statusTurns);
            statusText.append("回合");
        }

        int textStyle;
        if(this.activeActor instanceof PlayerCharacter) {
            textStyle = 24;
        }
        else {
            textStyle = 0;
        }

        while(true) {
            GameState.frameStart();
            instance.renderFrame();
            if(this.activeActor.stateFrozen) {
                GameScreen.drawStringColored(statusText.toString(), this.activeActor.posX + 10, this.activeActor.posY - 10, textStyle, GameScreen.plainColors);
            }

            // The return comes before frameEnd, so the last rendered frame of this loop is closed
            // by whatever runs next.
            if(this.activeActor.stateFrozen && waited > 10 || this.activeActor.stateConfused && waited > 10 || this.activeActor.stateBurning && waited > 10
                    || !this.activeActor.stateFrozen && !this.activeActor.stateConfused && !this.activeActor.stateBurning) {
                return;
            }

            ++waited;
            GameState.frameEnd();
        }
    }

    /**
     * Applies the staging flags of currentScript: black background, clearing sprite.idle on one
     * side except the actor or the targets, centering actor and targets at formation slot 1, and
     * speed lines. runSkill undoes the idle and position changes and the background state after
     * the effect.
     */
    private void applyScriptFlags() {
        int i;
        if(BattleController.currentScript.blackBackground) {
            this.setAnimState(1);
        }

        if(BattleController.currentScript.hideOwnSide) {
            i = 0;
            while(i < this.sideA.mateCount) {
                this.sideA.mates[i].sprite.idle = false;
                ++i;
            }

            // The actor's idle is set again after the loop, because the actor is also a member of
            // sideA.
            this.activeActor.sprite.idle = true;
        }

        if(BattleController.currentScript.hideOtherSide) {
            i = 0;
            while(i < this.sideB.mateCount) {
                this.sideB.mates[i].sprite.idle = false;
                ++i;
            }

            i = 0;
            while(i < this.targets.length) {
                this.targets[i].sprite.idle = true;
                ++i;
            }
        }

        if(BattleController.currentScript.centerStage) {
            i = 0;
            while(i < this.allActors.length) {
                this.allActors[i].sprite.idle = false;
                ++i;
            }

            // centerStage clears idle on every actor and sets it back only on the actor and the
            // targets, which alignActor then moves to slot 1.
            this.activeActor.sprite.idle = true;
            BattleController.alignActor(this.activeActor);
            this.setAnimState(1);
            i = 0;
            while(i < this.targets.length) {
                this.targets[i].sprite.idle = true;
                BattleController.alignActor(this.targets[i]);
                ++i;
            }
        }

        if(BattleController.currentScript.speedLines) {
            GameState.scene.speedFx = true;
            // The image is loaded on every use of a skill with speedLines set.
            GameState.scene.speedImg = MathUtil.createImage("/speedImg.png");
            GameState.scene.speedFrame = 0;
        }

        byte effectType = BattleController.currentScript.effectType;
        this.effectActive = true;
        this.effectTick = 0;
        this.effectLoop = true;
        this.effectFrame = 0;
        switch(effectType) {
            default: {
                break;
            }

            case 0: {
                this.clearEffect();
                break;
            }
        }

        this.clearEffect();
    }

    /**
     * On a combo skill it starts animation 12 and lunges at the targets. Otherwise it plays
     * animation 8 with effect 9 in two halves, applying the script flags between them when
     * effectPhase is 2. Integer halves drop a frame on odd lengths: 15 frames wait 7 and then 7.
     */
    private void playCastAnim() {
        int i;
        for(i = 0; i < this.targets.length; ++i) {
            this.targets[i].showsHit = false;
        }

        this.waitFrames(1);
        if(this.multiRound) {
            this.activeActor.setAnim(12);
            this.activeActor.lungeAt(BattleController.instance.targets);
        }
        else {
            this.activeActor.setAnim(8);
            this.activeActor.effectSprite.place(9, true, true, false, this.activeActor.sprite.posX, this.activeActor.sprite.posY);
            this.waitFrames(this.activeActor.sprite.frameTotalTime() / 2);
            if(BattleController.currentScript.effectPhase == 2) {
                this.applyScriptFlags();
            }

            this.waitFrames(this.activeActor.sprite.frameTotalTime() / 2);
            this.activeActor.setAnim(0);
            this.waitFrames(1);
        }
    }

    /**
     * Combo skills deal damage per round through resolveAttack, so the single hit is applied only
     * outside a combo. skillStep is reset so each target's hit count starts from 0.
     */
    private void applySkillEffects() {
        int i;
        if(!BattleController.instance.multiRound) {
            this.activeActor.prepareSkill(BattleController.currentScript);
            BattleController.skillStep = 0;
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].applyHit(this.activeActor, BattleController.currentScript);
            }
        }
    }

    /**
     * A combo skill plays rounds of plain attacks while the player keeps answering prompts.
     * Otherwise it plays animIds[0] on each target's shadowSprite, applies the flags when
     * effectPhase is 1, adds flash and shake, shows hit reactions, and then restores every actor
     * and places status sprites.
     */
    private void runSkill() {
        int effectFrames;
        int i;
        if(this.multiRound) {
            this.roundActive = true;
            this.roundPending = true;
            // The first round uses comboAnims[0]; waitFrames moves to comboAnims[roundIndex] after
            // each correct press.
            this.activeActor.sprite.comboAnim = GameState.comboAnims[0];
            this.roundIndex = 0;
            if(this.multiRound) {
                while(true) {
                    if(!this.roundPending) {
                        return;
                    }

                    // With roundLimit 3 and every prompt answered, rounds 1 to 3 play and round
                    // 3's runActorTurn calls resetRound, which ends the loop. A missed prompt
                    // leaves roundPending false and ends it sooner.
                    ++this.roundIndex;
                    if(this.roundIndex > this.roundLimit) {
                        this.resetRound();
                        return;
                    }

                    // Each round is played as a plain attack. roundStart tells runActorTurn to use
                    // the animation stored in sprite.comboAnim.
                    this.actionMode = 0;
                    this.resolveAttack();
                    this.roundStart = true;
                    this.skipRound = false;
                    this.roundPending = false;
                    this.roundSignal = false;
                    this.runActorTurn();
                    this.roundStart = false;
                }
            }
        }
        else {
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].shadowSprite.place(BattleController.currentScript.animIds[0], true, true, false, this.targets[i].sprite.posX, this.targets[i].sprite.posY);
            }

            // The effect length comes from the first target's shadowSprite, so targets must not be
            // empty here.
            effectFrames = this.targets[0].shadowSprite.frameTotalTime();
            this.waitFrames(BattleController.currentScript.hitDelay);
            if(BattleController.currentScript.effectPhase == 1) {
                this.applyScriptFlags();
            }

            switch(BattleController.currentScript.flashType) {
                case 1: {
                    int[] redFlash = new int[3];
                    redFlash[0] = 16711680;
                    // The flash covers the part of the effect after hitDelay; a 20-frame effect
                    // with hitDelay 6 flashes for 14 frames.
                    redFlash[1] = effectFrames - BattleController.currentScript.hitDelay;
                    redFlash[2] = 2;
                    this.startFlash(1, redFlash);
                    break;
                }

                case 2: {
                    int[] whiteFlash = new int[3];
                    whiteFlash[0] = GameScreen.WHITE;
                    whiteFlash[1] = effectFrames - BattleController.currentScript.hitDelay;
                    whiteFlash[2] = 2;
                    this.startFlash(1, whiteFlash);
                    break;
                }
            }

            if(BattleController.currentScript.shakeMode != 0) {
                this.setAnimState(BattleController.currentScript.shakeMode);
            }

            for(i = 0; i < this.targets.length; ++i) {
                // Category 1 skills with hitStyle 1 or 2 play reactions 2 or 3; any other non-zero
                // hitStyle plays no reaction for that target.
                if(BattleController.currentScript.category == 1 && BattleController.currentScript.hitStyle != 0) {
                    if(BattleController.currentScript.hitStyle == 1) {
                        this.targets[i].playHitResult(2);
                    }
                    else if(BattleController.currentScript.hitStyle == 2) {
                        this.targets[i].playHitResult(3);
                    }
                    else {
                        continue;
                    }
                }
                else {
                    this.targets[i].playHitResult(((this.activeActor.critFlag) ? 1 : 0));
                }
            }

            // Waits the rest of the effect plus two frames, so with 20 frames and hitDelay 6 this
            // adds 16 frames to the 6 already waited.
            this.waitFrames(effectFrames + 2 - BattleController.currentScript.hitDelay);
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].resetAttack();
                this.targets[i].tryTransform();
            }

            this.clearEffect();
            // Sets idle on every actor and restores sprite positions from the logical posX and
            // posY, undoing applyScriptFlags and alignActor.
            for(i = 0; i < this.allActors.length; ++i) {
                this.allActors[i].sprite.idle = true;
                this.allActors[i].setAnim(0);
                this.allActors[i].sprite.posX = this.allActors[i].posX;
                this.allActors[i].sprite.posY = this.allActors[i].posY;
            }

            this.setAnimState(0);
            // One status sprite per target, chosen in the order frozen, confused, burning.
            for(i = 0; i < this.targets.length; ++i) {
                if(this.targets[i].stateFrozen) {
                    this.targets[i].frozenSprite.place(4, true, false, true, this.targets[i].posX, this.targets[i].posY);
                }
                else if(this.targets[i].stateConfused) {
                    this.targets[i].confuseSprite.place(3, true, false, true, this.targets[i].posX, this.targets[i].posY);
                }
                else if(this.targets[i].stateBurning) {
                    System.out.println("中毒了。。");
                    this.targets[i].burnSprite.place(2, true, false, true, this.targets[i].posX, this.targets[i].posY);
                }
            }

            this.waitFrames(1);
        }
    }

    /**
     * Returns every combo field to its inactive value, so a later skill plays as a single hit
     * unless multiRound is set again.
     */
    private void resetRound() {
        this.multiRound = false;
        this.roundLimit = -1;
        this.roundIndex = -1;
        this.roundTimer = -1;
        this.roundPending = false;
        this.roundActive = false;
        this.roundStart = false;
        this.roundEffect = -1;
        this.activeActor.setAnim(0);
    }

    private void clearEffect() {
        this.effectActive = false;
        this.effectTick = 0;
        this.effectLoop = false;
        this.effectFrame = 0;
    }

    /**
     * Settles one action. Unless actionResult is 128 it runs death checks, waits 6 frames if any
     * target fell and rewards the party for fallen enemies. It then removes fallen enemies from
     * their team and refreshes the status sprites of survivors. With applyPoison it deals poison
     * damage and calls clearTurn, and it always finishes with checkBattleEnd.
     */
    private void endTurn(boolean applyPoison) {
        int i;
        if(this.activeActor.actionResult != 128) {
            boolean anyDown = false;
            for(i = 0; i < this.targets.length; ++i) {
                this.targets[i].checkDeath();
                if(!this.targets[i].needsRefresh) {
                    anyDown = true;
                }
            }

            if(anyDown) {
                this.waitFrames(6);
            }

            i = 0;
            while(i < this.targets.length) {
                if(!this.targets[i].needsRefresh && this.targets[i] instanceof Enemy) {
                    this.players.applyReward(((Enemy)this.targets[i]));
                }

                ++i;
            }
        }

        Combatant.reshowStatusSprite(this.activeActor);
        for(i = 0; i < this.targets.length; ++i) {
            if(!this.targets[i].needsRefresh) {
                // Fallen player characters stay in their party, where checkBattleEnd can find
                // them.
                if(!(this.targets[i] instanceof Enemy)) {
                    continue;
                }

                this.enemies.removeUnit(this.targets[i]);
            }
            else {
                Combatant.reshowStatusSprite(this.targets[i]);
            }
        }

        if(applyPoison) {
            if(this.activeActor.stateBurning) {
                GameMenu.setTip(new StringBuffer().append(this.activeActor.name).append("中毒受伤").toString());
                // Poison takes a tenth of maxHp, capped at the current hp: maxHp 250 deals 25, but
                // with hp 10 left it deals 10. A maxHp below 10 rounds to 0, and then no number is
                // shown.
                int damage = Math.min(this.activeActor.hp, this.activeActor.maxHp * 10 / 100);
                this.activeActor.hp -= damage;
                this.waitFrames(this.activeActor.burnSprite.frameTotalTime() + 2);
                if(damage > 0) {
                    this.activeActor.showDamageNumber(-damage, 0);
                    this.waitFrames(10);
                    this.activeActor.resetAttack();
                    this.activeActor.checkDeath();
                    if(!this.activeActor.needsRefresh && (this.activeActor instanceof Enemy)) {
                        this.players.applyReward(((Enemy)this.activeActor));
                        this.enemies.removeUnit(this.activeActor);
                    }
                }
            }

            this.activeActor.clearTurn();
        }

        this.checkBattleEnd();
    }

    /**
     * Every state change restarts animFrame, so a new shake always begins at shakeOffsets[0].
     */
    private void setAnimState(int state) {
        this.animState = state;
        this.animFrame = 0;
    }

    /**
     * Highlights one candidate at a time; key 17 cycles and confirm asks the candidate's takeTurn,
     * returning it only when that answers true. There is no other exit from the loop, and
     * candidates must not be empty because the first pass reads choices[0].
     */
    public final Combatant selectTarget(Vector candidates, boolean option) {
        int i;
        Combatant[] choices = new Combatant[candidates.size()];
        for(i = 0; i < choices.length; ++i) {
            choices[i] = ((Combatant)candidates.elementAt(i));
        }

        GameMenu.setTip(null);
        this.showCursor = true;
        int index = 0;
        while(true) {
            GameState.frameStart();
            for(i = 0; i < choices.length; ++i) {
                choices[i].showsHit = false;
            }

            choices[index].showsHit = true;
            this.selectedTarget = choices[index];
            this.renderFrame();
            if(GameScreen.isKeyPressed(17)) {
                // move to the next candidate
                index = GameMenu.cycleIndex(index, choices.length, true);
            }
            else if(GameScreen.confirmPressed() && choices[index].takeTurn(this)) {
                return choices[index];
            }

            GameState.frameEnd();
        }
    }

    /**
     * Picks one target from sideB and focuses the first one found; returns false with an empty
     * targets array when none is found.
     */
    public final boolean collectTargets(Combatant actor) {
        boolean found = false;
        this.targets = actor.pickTargets(this, 1, this.fromEnemySide, this.sideB, false);
        if(this.targets.length != 0) {
            this.selectedTarget = this.targets[0];
            found = true;
        }
        
        return found;
    }

    /**
     * Maps nextScript.targetRange to a side and count: 0 to 2 use sideA and 3 to 5 use sideB, as
     * one target, targetCount targets or the whole party. Any other value passes count 1 and a
     * null party to pickTargets.
     */
    public final boolean findTargetsForScript() {
        boolean found;
        Party party = null;
        int count;
        switch(BattleController.nextScript.targetRange) {
            case 0:
                count = 1;
                party = this.sideA;
                break;
            case 1:
                party = this.sideA;
                count = BattleController.nextScript.targetCount;
                break;
            case 2:
                count = this.sideA.mateCount;
                party = this.sideA;
                break;
            case 3:
                party = this.sideB;
                count = 1;
                break;
            case 4:
                party = this.sideB;
                count = BattleController.nextScript.targetCount;
                break;
            case 5:
                count = this.sideB.mateCount;
                party = this.sideB;
                break;
            default:
                count = 1;
        }

        this.targets = this.activeActor.pickTargets(this, count, this.fromEnemySide, party, BattleController.nextScript.targetOption);
        if(this.targets.length == 0) {
            found = false;
        }else {
            found = true;
        }

        return found;
    }

    /**
     * Draws one battle frame: background by animState, flash, actors sorted back to front, then
     * the UI layers. In pause mode it draws only pauseImage under the title and timers, and
     * frameCounter does not advance.
     */
    public final void renderFrame() {
        int i;
        int j;
        if(this.pauseRender) {
            GameScreen.drawImageAligned(BattleController.pauseImage, 0, 0, 0);
        }
        else {
            switch(this.animState) {
                default: {
                    break;
                }

                case 0: {
                    GameScreen.fillScreenWithColor(0);
                    GameScreen.drawImageAligned(this.backgroundImage, 0, 0, 0);
                    BattleController.updateWind();
                    break;
                }

                case 1: {
                    GameScreen.fillScreenWithColor(0);
                    break;
                }

                case 2: 
                case 3: 
                case 4: {
                    // bit 0 shakes horizontally, bit 1 vertically
                    int shakeAxes = this.animState - 1;
                    int offsetX;
                    int offsetY;
                    // State 2 shakes only x, 3 only y and 4 both.
                    if((shakeAxes & 1) != 0) {
                        offsetX = BattleController.shakeOffsets[this.animFrame];
                    }
                    else {
                        offsetX = 0;
                    }

                    if((shakeAxes & 2) != 0) {
                        offsetY = BattleController.shakeOffsets[this.animFrame] + 0;
                    }
                    else {
                        offsetY = 0;
                    }

                    GameScreen.fillScreenWithColor(0);
                    GameScreen.drawImageAligned(this.backgroundImage, offsetX, offsetY, 0);
                    ++this.animFrame;
                    // After the seventh entry the background returns to state 0.
                    if(this.animFrame >= shakeOffsets.length) {
                        this.setAnimState(0);
                        this.animFrame = 0;
                    }
                }
            }

            switch(this.flashMode) {
                default: {
                    break;
                }

                case 1: {
                    if(this.particleTick % this.flashInterval == 0) {
                        GameScreen.fillScreenWithColor(this.flashColor);
                    }

                    ++this.particleTick;
                    if(this.particleTick >= this.flashDuration) {
                        this.particleTick = 0;
                        this.startFlash(0, null);
                    }
                }
            }

            // draw from back to front by vertical position
            for(i = 0; i < this.allActors.length - 1; ++i) {
                // The sort swaps entries in place, so allActors stays ordered by depth between
                // frames.
                for(j = i + 1; j < this.allActors.length; ++j) {
                    if(this.allActors[i].sprite.posY > this.allActors[j].sprite.posY) {
                        Combatant swap = this.allActors[i];
                        this.allActors[i] = this.allActors[j];
                        this.allActors[j] = swap;
                    }
                }
            }
            for(i = 0; i < this.allActors.length; ++i) {
                this.allActors[i].render();
            }

            GameState.scene.drawSpeedFx();
            UiPainter.drawTeamMembers(true);
            ++BattleController.frameCounter;
        }

        UiPainter.drawTopTitle();
        // While the cursor is shown it draws the selected target's info and three lines across the
        // bottom of the screen.
        if(this.showCursor) {
            this.cursorPending = false;
            GameMenu.setTipLines(null);
            if(this.selectedTarget != null) {
                GameMenu.setNameTip(this.selectedTarget);
                this.selectedTarget.drawInfo(this.selectedTarget);
                int width = GameScreen.screenWidth();
                int height = GameScreen.screenHeight();
                GameScreen.drawLineColored(0, height - 3, width + 0, height - 3, 5442819);
                GameScreen.drawLineColored(0, height - 2, width + 0, height - 2, 16769149);
                GameScreen.drawLineColored(0, height - 1, width + 0, height - 1, 0);
            }
        }

        if(this.showOverlay) {
            UiPainter.noop();
        }

        if(this.cursorPending) {
            UiPainter.drawTeamMembers(false);
        }

        if(this.flashSprite != null) {
            if(this.flashSprite.active) {
                if(this.flashSprite.idle) {
                    this.flashSprite.drawAt(0, 0);
                    this.flashSprite.advanceFrame();
                }
            }
        }

        // Timers are ticked and drawn after everything else, pause mode included.
        GameScene.tickTimer();
        GameScene.drawTimer();
    }

    /**
     * Loads the stage background, the combo images and every sprite, reporting progress from 70 to
     * 90. Only slot 0 of effectSprites is filled here, and the wind sprite is made only on stage
     * 0.
     */
    public final void loadBattleAssets() {
        this.backgroundImage = MathUtil.createImage(GameState.stageBackgrounds[GameState.levelStages[GameState.level]]);
        this.numberImage = MathUtil.createImage("/lianji_shuzi.png");
        this.comboImage = MathUtil.createImage("/lianji_zhan.png");
        // The strip holds ten equal cells; a 200-pixel-wide image gives 20-pixel cells, and round
        // 3 is cut from x 40.
        this.digitWidth = this.numberImage.getWidth() / 10;
        this.digitHeight = this.numberImage.getHeight();
        GameState.setLoadingProgress(70);
        BattleController.stageSetting = GameState.stageSettings[GameState.levelStages[GameState.level]];
        this.effectSprites = new Actor[116];
        this.effectSprites[0] = new Actor("/f_effect", 0, true);
        this.hitEffect = new Actor("/f_effect", 0, true);
        GameState.setLoadingProgress(75);
        this.flashSprite = new Actor("/a_xz", 0, true);
        this.buttonSprite = new Actor("/a_button", 0, true);
        if(GameState.levelStages[GameState.level] == 0) {
            BattleController.windSprite = new Actor("/a_feng", 0, true);
            BattleController.windSprite.paused = true;
            BattleController.windSprite.setActionId(0, true);
        }

        GameState.setLoadingProgress(80);
        this.pointerSprite = new Actor("/ui_point", 0, true);
        GameState.setLoadingProgress(85);
        this.players.initSprites(this);
        GameState.setLoadingProgress(90);
        this.enemies.initSprites(this);
        if(MathUtil.contains(this.enemies.id, BattleController.stageIds)) {
            int i;
            for(i = 0; i < this.enemies.mateCount; ++i) {
                this.enemies.mates[i].sprite.flagBit1 = true;
            }
        }
    }

    public final void runBattle() {
        int i;
        GameMenu.setTip("<开始战斗>");
        // Layouts are indexed by mateCount - 1, so the party needs 1 to 3 members and the enemy
        // team 1 to 5.
        this.players.applyFormation(PlayerCharacter.statTable, BattleController.playerLayouts[this.players.mateCount - 1]);
        this.players.resetRewards();
        this.enemies.applyFormation(Enemy.statTable, BattleController.enemyLayouts[this.enemies.mateCount - 1]);
        this.players.clearFlags();
        this.enemies.clearFlags();
        this.players.rewardCounts = new int[0];
        this.players.rewardIds = new int[0];
        this.players.experience = 0;
        // allActors is rebuilt after both formations are applied and before any actor is
        // initialized.
        this.mergeActors();
        i = 0;
        while(true) {
            if(i >= this.allActors.length) {
                break;
            }

            this.allActors[i].init();
            ++i;
        }

        this.firstTurn = true;
        this.setAnimState(0);
        this.startFlash(0, null);
        this.showCursor = true;
        GameScreen.resetKeys();
        for(i = 0; i < this.allActors.length; ++i) {
            this.allActors[i].setAnim(0);
        }

        while(!this.battleOver) {
            i = 0;
            while(i < this.allActors.length) {
                // turnDone is set on every actor at the start of each round; the lost-action
                // branch clears it again.
                this.allActors[i].turnDone = true;
                this.allActors[i].showsHit = false;
                ++i;
            }

            this.playerTurn = true;
            this.turnEnded = false;
            this.showCursor = true;
            // Player statuses tick once per round before any player acts; enemy statuses tick once
            // when the turn passes to them.
            for(i = 0; i < this.players.mateCount; ++i) {
                this.players.mates[i].tickStatus();
            }

            while(!this.turnEnded) {
                boolean actorChosen = false;
                while(!actorChosen) {
                    // Player characters act first, in the order pickMate offers them. findReadyFrozen
                    // gives an actor with mode -1, which loses its action. findReadyConfused swaps the
                    // sides before picking targets, and falls back to mode -1 when the only target
                    // is the actor itself. When none remain, the turn passes to the enemies and
                    // their statuses tick once.
                    if(this.playerTurn) {
                        this.sideA = this.players;
                        this.sideB = this.enemies;
                        this.fromEnemySide = false;
                        this.activeActor = this.players.pickMate(this);
                        if(this.activeActor != null) {
                            actorChosen = true;
                            continue;
                        }

                        this.activeActor = this.players.findReadyFrozen();
                        if(this.activeActor != null) {
                            this.fromEnemySide = true;
                            this.actionMode = -1;
                            actorChosen = true;
                            continue;
                        }

                        this.activeActor = this.players.findReadyConfused();
                        if(this.activeActor != null) {
                            this.sideA = this.enemies;
                            this.sideB = this.players;
                            this.fromEnemySide = true;
                            this.targets = this.activeActor.pickTargets(this, 1, this.fromEnemySide, this.sideB, false);
                            if(this.targets.length != 0 && (this.targets.length != 1 || this.targets[0] != this.activeActor)) {
                                this.actionMode = 0;
                                actorChosen = true;
                                continue;
                            }

                            this.actionMode = -1;
                            actorChosen = true;
                            continue;
                        }

                        this.playerTurn = false;
                        for(i = 0; i < this.enemies.mateCount; ++i) {
                            this.enemies.mates[i].tickStatus();
                        }

                        continue;
                    }

                    // Enemies act in the order findFirstActive returns them. A frozen enemy loses
                    // its action. A confused one attacks a single member of its own team with no
                    // self-only fallback. Any other enemy runs takeTurn, and the actionMode it
                    // leaves decides the targeting.
                    this.sideA = this.enemies;
                    this.sideB = this.players;
                    this.activeActor = this.enemies.findFirstActive();
                    if(this.activeActor != null) {
                        if(this.activeActor.stateFrozen) {
                            this.fromEnemySide = true;
                            this.actionMode = -1;
                            actorChosen = true;
                            continue;
                        }

                        if(this.activeActor.stateConfused) {
                            this.fromEnemySide = true;
                            this.sideA = this.players;
                            this.sideB = this.enemies;
                            this.actionMode = 0;
                            this.targets = this.activeActor.pickTargets(this, 1, this.fromEnemySide, this.sideB, false);
                            actorChosen = true;
                            continue;
                        }

                        GameMenu.setTip(new StringBuffer().append(this.activeActor.name).append("行动中").toString());
                        this.waitFrames(2);
                        this.fromEnemySide = true;
                        this.activeActor.takeTurn(this);
                        switch(this.actionMode) {
                            case 0: {
                                this.targets = this.activeActor.pickTargets(this, 1, this.fromEnemySide, this.sideB, false);
                                break;
                            }

                            case 1: {
                                this.findTargetsForSkill();
                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        actorChosen = true;
                        continue;
                    }

                    // No enemy left to act ends this round.
                    this.turnEnded = true;
                    actorChosen = true;
                }

                if(this.turnEnded) {
                    break;
                }

                GameMenu.leaveBattle();
                switch(this.actionMode) {
                    // Each lost action counts statusTurns down, and at 0 or below every status is
                    // lifted; with statusTurns 2 the actor loses two actions and then acts freely.
                    case -1: {
                        this.showStatusText();
                        this.activeActor.turnDone = false;
                        --this.activeActor.statusTurns;
                        if(this.activeActor.statusTurns <= 0) {
                            this.activeActor.stateFrozen = false;
                            this.activeActor.stateBurning = false;
                            this.activeActor.stateConfused = false;
                            this.activeActor.statusSlot = -1;
                            this.activeActor.statusTurns = -1;
                        }

                        break;
                    }

                    case 0: {
                        this.showStatusText();
                        this.activeActor.normalAttack();
                        this.resolveAttack();
                        this.runActorTurn();
                        this.endTurn(true);
                        break;
                    }

                    case 1: {
                        this.playCastAnim();
                        // Skill damage is applied before runSkill animates it, so hp already
                        // reflects the hit while the effect plays.
                        this.applySkillEffects();
                        this.runSkill();
                        this.activeActor.applySkillCost(BattleController.currentScript);
                        this.endTurn(true);
                        short itemId = BattleController.currentScript.itemId;
                        this.actionLog.addElement(new Integer(itemId));
                        break;
                    }

                    case 2: {
                        this.playAttackStart();
                        this.applyNextScript();
                        this.playResultAnim();
                        // One unit of the item is taken from the party, and consumesTurn decides
                        // whether poison and clearTurn run in endTurn.
                        this.players.consume(1, BattleController.nextScript.itemId, 1);
                        this.endTurn(BattleController.nextScript.consumesTurn);
                        break;
                    }

                    case 3: {
                        // Integer math: baseAtk 40 gives 60 and 41 gives 61. This branch skips
                        // endTurn, so no death or end-of-battle check follows it.
                        this.activeActor.curAtk = this.activeActor.baseAtk * 150 / 100;
                        this.activeActor.buffTurns = 1;
                        this.activeActor.showsHit = false;
                        this.activeActor.effectSprite.place(8, true, true, false, this.activeActor.sprite.posX, this.activeActor.sprite.posY);
                        GameMenu.setTip("提升50%防御");
                        this.waitFrames(this.activeActor.effectSprite.frameTotalTime() + 10);
                        this.activeActor.clearTurn();
                        break;
                    }

                    case 4: {
                        this.waitFrames(1);
                        // Picks every opposing member with fromEnemySide set and zeroes their hp;
                        // endTurn(false) then runs the death checks but no poison or clearTurn.
                        this.targets = this.activeActor.pickTargets(this, this.sideB.mateCount, true, this.sideB, false);
                        GameMenu.setTip("凌风破空");
                        i = 0;
                        while(i < this.targets.length) {
                            this.targets[i].showsHit = false;
                            this.targets[i].hp = 0;
                            ++i;
                        }

                        int[] flashParams = new int[3];
                        flashParams[0] = 16711680;
                        flashParams[1] = 10;
                        flashParams[2] = 2;
                        // A 10-frame flash on every second frame gives five filled frames.
                        this.startFlash(1, flashParams);
                        this.waitFrames(10);
                        System.out.println(new StringBuffer("actRole.ee_type=").append(this.activeActor.actionResult).toString());
                        this.endTurn(false);
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Only an actor whose turnDone is false here, as the lost-action branch leaves it,
                // and whose needsRefresh is set gets onTurnEnd.
                if(this.activeActor != null && this.activeActor.needsRefresh && !this.activeActor.turnDone) {
                    this.activeActor.onTurnEnd();
                }
            }

            this.actionLog.removeAllElements();
        }

        this.showBattleResult();
    }

    /**
     * Puts player characters first and enemies after, marking each with its side; renderFrame
     * reorders the array by depth afterwards.
     */
    public final void mergeActors() {
        int slot;
        int i;
        this.allActors = new Combatant[this.players.mateCount + this.enemies.mateCount];
        slot = 0;
        i = 0;
        while(i < this.players.mateCount) {
            this.players.mates[i].onEnemySide = false;
            this.allActors[slot] = this.players.mates[i];
            ++i;
            ++slot;
        }

        i = 0;
        while(i < this.enemies.mateCount) {
            this.enemies.mates[i].onEnemySide = true;
            this.allActors[slot] = this.enemies.mates[i];
            ++i;
            ++slot;
        }
    }

    /**
     * Releases and nulls each sprite, reporting progress from 10 to 25. Because players and
     * enemies become null too, this controller cannot run another battle afterwards.
     */
    public final void releaseAssets() {
        int i;
        this.backgroundImage = null;
        this.numberImage = null;
        if(this.hitEffect != null) {
            this.hitEffect.release();
            this.hitEffect = null;
        }

        GameState.setLoadingProgress(10);
        if(this.effectSprites != null) {
            i = 0;
            // The effect sprites are released in two halves with a progress report between them;
            // each null check skips entries already cleared.
            while(i < this.effectSprites.length >> 1) {
                if(this.effectSprites[i] != null) {
                    this.effectSprites[i].release();
                    this.effectSprites[i] = null;
                }

                ++i;
            }

            GameState.setLoadingProgress(12);
            i = (this.effectSprites.length >> 1) - 1;
            while(true) {
                if(i >= this.effectSprites.length) {
                    break;
                }

                if(this.effectSprites[i] != null) {
                    this.effectSprites[i].release();
                    this.effectSprites[i] = null;
                }

                ++i;
            }

            this.effectSprites = null;
        }

        GameState.setLoadingProgress(15);
        if(this.flashSprite != null) {
            this.flashSprite.release();
            this.flashSprite = null;
        }

        if(this.buttonSprite != null) {
            this.buttonSprite.release();
            this.buttonSprite = null;
        }

        if(BattleController.windSprite != null) {
            BattleController.windSprite.release();
            BattleController.windSprite = null;
        }

        GameState.setLoadingProgress(20);
        if(this.pointerSprite != null) {
            this.pointerSprite.release();
            this.pointerSprite = null;
        }

        if(this.players != null) {
            this.players.releaseSprites();
            this.players = null;
        }

        GameState.setLoadingProgress(25);
        if(this.enemies != null) {
            this.enemies.releaseSprites();
            this.enemies = null;
        }
    }

    /**
     * Same range table as findTargetsForScript but driven by currentScript; the enemy skill branch
     * in runBattle uses it.
     */
    public final boolean findTargetsForSkill() {
        boolean found;
        Party party = null;
        int count;
        switch(BattleController.currentScript.targetRange) {
            case 0:
                count = 1;
                party = this.sideA;
                break;
            case 1:
                party = this.sideA;
                count = BattleController.currentScript.targetCount;
                break;
            case 2:
                count = this.sideA.mateCount;
                party = this.sideA;
                break;
            case 3:
                party = this.sideB;
                count = 1;
                break;
            case 4:
                party = this.sideB;
                count = BattleController.currentScript.targetCount;
                break;
            case 5:
                count = this.sideB.mateCount;
                party = this.sideB;
                break;
            default:
                count = 1;
        }

        this.targets = this.activeActor.pickTargets(this, count, this.fromEnemySide, party, BattleController.currentScript.targetOption);
        if(this.targets.length == 0) {
            found = false;
        }else {
            found = true;
        }

        return found;
    }

    public final void focus(Combatant target) {
        this.selectedTarget = target;
    }

    /**
     * Renders frames until renderFrame has advanced frameCounter to frames, so 0 or less returns
     * without drawing. During a combo it also draws the round number, counts down the prompt and
     * returns early on a correct key press.
     */
    public final void waitFrames(int frames) {
        BattleController.frameCounter = 0;
        while(BattleController.frameCounter < frames) {
            GameState.frameStart();
            this.renderFrame();
            if(this.roundActive) {
                if(this.roundActive && this.roundIndex > 0) {
                    // roundIndex 1 cuts the first cell of the digit strip.
                    GameScreen.drawImageRegion(this.numberImage, this.digitWidth * (this.roundIndex - 1), 0, this.digitWidth, this.digitHeight, GameScreen.getAlignFlags(false, false), GameScreen.screenWidth() - 55, 55, 24);
                    GameScreen.drawImageAligned(this.comboImage, GameScreen.screenWidth() - 60, 40, 0);
                }

                if(this.roundSignal) {
                    --this.roundTimer;
                    // Reads as (timer expired and no pending press) or not the player's turn, so a
                    // combo on the enemies' turn ends on its first prompt frame.
                    if(this.roundTimer < 0 && !this.roundPending || !this.playerTurn) {
                        this.resetRound();
                    }
                    else if(this.roundIndex < this.roundLimit) {
                        this.buttonSprite.drawAt(0, 0);
                        this.buttonSprite.advanceFrame();
                    }
                }
            }

            // A correct press counts only while the timer is 0 or more and skipRound is not yet
            // set, so one prompt yields at most one extra round.
            if(this.roundActive && this.playerTurn && this.roundSignal && GameScreen.isKeyPressed(BattleController.keyMasks[this.roundEffect]) && !this.skipRound && this.roundTimer >= 0) {
                this.skipRound = true;
                this.roundPending = true;
                this.activeActor.sprite.comboAnim = GameState.comboAnims[this.roundIndex];
                // Returning skips frameEnd for this frame and leaves the rest of the wait
                // unplayed.
                return;
            }

            GameState.frameEnd();
        }
    }
}
