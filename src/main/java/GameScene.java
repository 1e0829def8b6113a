/*
 * Runs one field level of a MIDP game. loadScene finds the level's record in a packed "/s"
 * resource, readLevelData fills in the strings, actors, cutscene tracks and trigger bytecode, and
 * loadLevel builds the tile map, camera bounds and sprite sheets. run() reloads the images and
 * fires trigger events 0 and 1. It then loops, reading menu keys, firing events 8 and 3, updating
 * actors and drawing through renderFrame until running turns false; at that point it fires event 2
 * and frees everything. Event scripts are bytecode made of short words: updateTriggers and
 * runScript point the shared scriptData/scriptPos cursor at a stream and save the old cursor on an
 * eight-deep stack, while runAction, evalCondition and readScriptValue read operands from it, so
 * each action must read exactly its own operands. startBattle unloads all scene images, runs a
 * battle and reloads them, and the bits of overlayFlags choose which snow, rain, sun, night and
 * black-fill effects drawScene and drawWeather add on top.
 */
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class GameScene {
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final short SCREEN_HALF_WIDTH = 120;
    public static final short SCREEN_HALF_HEIGHT = 20;
    /**
     * Matches the length of the static particle arrays below; drawRain loops to the literal 120
     * rather than to this constant.
     */
    private static final int MAX_PARTICLES = 120;
    public static final byte TILE_SIZE_LARGE = 40;
    public static final byte TILE_SIZE_SMALL = 10;
    public static final int ACTION_NOP = 0;
    public static final int ACTION_SET_FLAG = 1;
    public static final int ACTION_SET_VAR = 2;
    public static final int ACTION_MATH = 3;
    public static final int ACTION_JUMP = 4;
    public static final int ACTION_CALL = 5;
    public static final int ACTION_RETURN = 6;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_FROZEN = 32768;
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_MAX = 5;
    public static final int DIR_NONE = 0;
    public static final int DIR_UP = 1;
    public static final int DIR_DOWN = 2;
    public static final int DIR_LEFT = 3;
    public static final int BYTE_MASK = 255;
    public static final int LAYER_COUNT = 3;
    public static final int FLAG_SOLID = 32768;
    public static final int FLAG_TRIGGER = 16384;
    public static final int FLAG_ANIMATED = 8192;
    public static final int FLAG_HIDDEN = 4096;
    public static final int PRIORITY_LEVELS = 4;
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_RUN = 2;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    static final int MENU_ITEMS = 10;
    static final int MENU_COLUMNS = 3;
    static final int MENU_ROWS = 20;
    private static final int HUD_MARGIN = 25;
    public static final int SPEED_SLOW = 2;
    public static final int SPEED_NORMAL = 3;
    public static final int SPEED_FAST = 4;
    public static final int SPEED_MAX = 5;
    public static final int KEY_NONE = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_FIRE = 5;
    public static final int SOUND_OFF = 0;
    public static final int SOUND_ON = 1;
    public static final int SOUND_MUSIC = 2;
    public static final int SOUND_EFFECT = 3;
    /**
     * Random values rolled by the weather drawers. drawRain lowers shakeTimer by one per frame
     * while it is above 1 and then rolls both again; the snow branch of drawWeather rolls them
     * whenever shakeTimer is 1 or less.
     */
    private static int shakeTimer;
    private static int shakeOffset;
    public static boolean debugMode = false;
    /**
     * drawHud fills the screen with flashColor on each frame where the decremented flashTimer is
     * even, so a timer of 4 gives fills on its second and fourth frames and then stops at 0.
     */
    private static int flashTimer = 0;
    private static int flashColor = 0;
    /**
     * Countdown shown by drawTimer as minutes and seconds, at 12 counts per displayed second;
     * tickTimer lowers it, and drawTimer draws nothing while it is 0 or below.
     */
    private static int playTime = 0;
    /**
     * Particle state shared by snow, which uses the first weatherParticles entries, and rain,
     * which uses all 120. Both effects write the same arrays, and each has its own initialized
     * flag below. Only the snow setup fills snowSpeed.
     */
    private static int[] snowX = new int[120];
    private static int[] snowY = new int[120];
    private static int[] snowSpeed = new int[120];
    private static int[] snowDrift = new int[120];
    private static byte[] snowKind = new byte[120];
    /**
     * Each flag is set by the first call of its effect, which only seeds particles and draws
     * nothing that frame; nothing in this class sets either flag back to false.
     */
    private static boolean rainInitialized = false;
    private static boolean snowInitialized = false;
    /**
     * When false, particles keep their positions but are still drawn each frame.
     */
    static boolean weatherEnabled = true;
    static int weatherLevel = 1;
    static int weatherCount = 0;
    /**
     * Number of snow particles. It indexes the 120-entry arrays, so it must stay at 120 or less.
     */
    static int weatherParticles = 20;
    /**
     * One long per sprite sheet, read from the level data and handed to SpriteSheet.loadAll; the
     * array's length is the sheet count byte.
     */
    public long[] levelTimes;
    /**
     * One map layer index per actor draw group. drawScene draws group i when it reaches layer
     * triggerIndexes[i], drawLayer scans map objects above that layer for overlays, and loadLevel
     * checks layers up to entry 0 to decide on fast drawing.
     */
    public byte[] triggerIndexes;
    public String[] strings;
    /**
     * Indexed by actor typeId, since loadLevel sets actors[i].sprite from it. Entries may be null
     * and are skipped when images are loaded, unloaded or released.
     */
    public SpriteSheet[] sheets;
    /**
     * A negative value means the level has no tile map: loadLevel leaves tileMap null, and the map
     * size and camera maxima stay at Integer.MAX_VALUE.
     */
    public int mapId;
    /**
     * Number of used entries at the front of actors. readLevelData allocates 10 spare slots beyond
     * it, and spawnActor grows actors, drawList and sortedActors together once they are full.
     */
    public int actorCount;
    public Actor[] actors;
    /**
     * Actors that are both onScreen and active, rebuilt by sortActors every frame; visibleCount
     * counts the used entries at the front.
     */
    public int visibleCount;
    public Actor[] drawList;
    /**
     * The idle members of drawList, kept in ascending posY so lower actors are drawn later and
     * cover higher ones.
     */
    public int sortedCount;
    public Actor[] sortedActors;
    /**
     * Loaded by action 34 with effect 3 and dropped by action 35; drawWeather draws them while
     * overlay bit 8 is set.
     */
    private Image sunImgA;
    private Image sunImgB;
    private Image sunImgC;
    /**
     * nightImg is drawn at each window position in GameState.nightWindows[nightIndex]. nightIndex
     * is the level's position in GameState.nightLevels, and a negative index skips the windows.
     */
    private Image nightImg;
    private int nightIndex;
    /**
     * The position updateCamera moves the camera toward; each call recomputes it from focusActor
     * while a focus exists.
     */
    public int targetX;
    public int targetY;
    /**
     * The actor the camera centres on. setFocus keeps the actor it replaces in prevFocusActor so
     * runScript can return to it afterwards.
     */
    public Actor focusActor;
    public Actor prevFocusActor;
    /**
     * Cutscene data, one entry per script. Each track is an actor index (bit 15 disables the
     * track) followed by keyframes of 5 shorts: tick, x, y, flags with the action id in the low
     * byte, and a marker that fires the next scripted action when it is 0 or more.
     */
    public short[][][] scripts;
    public short[][] currentScript;
    /**
     * Action stream for each cutscene, read by runScript starting at position 1. Each keyframe
     * whose marker fires skips one word and then runs the next action code with its operands.
     */
    public short[][] scriptOffsets;
    /**
     * For each trigger table, the event codes that start it; updateTriggers compares every entry
     * with the event it is given.
     */
    public byte[][] jumpTables;
    /**
     * Trigger bytecode for each table: a condition, then an action count, then for each action a
     * length word followed by the action code and its operands.
     */
    public short[][] jumpTargets;
    /**
     * Cursor shared by every reader of script words. Code that switches to another stream must
     * push this cursor first and pop it afterwards, or the interrupted stream resumes at the wrong
     * word.
     */
    public short[] scriptData;
    public int scriptPos;
    public Actor heroActor;
    public Actor shadowActor;
    public int viewWidth;
    public int viewHeight;
    public int cameraX;
    public int cameraY;
    /**
     * Map size in pixels, set by loadLevel. Until then, and for levels without a map, both stay at
     * Integer.MAX_VALUE, so moveActorTo's bounds test cannot deactivate a walker for passing the
     * right or bottom edge.
     */
    public int mapWidth = Integer.MAX_VALUE;
    public int mapHeight = Integer.MAX_VALUE;
    /**
     * Value returned by a kind-1 operand with value 0 in readScriptValue.
     */
    public int varBase = 0;
    /**
     * The run loop tests this once per frame; setting it to false ends the level and starts the
     * cleanup at the end of run.
     */
    public boolean running = true;
    public String name;
    public MapGrid tileMap;
    /**
     * Bitmask of screen effects; action 34 sets bit 1 << effect. Bit 1 fills the view black, 2 is
     * snow, 4 rain, 8 sun, 16 wind and 32 night dimming, and bit 64 lets tryFlight allow flight.
     * overlayOn gates drawWeather and turns false when action 35 clears the last bit.
     */
    private boolean overlayOn = false;
    private int overlayFlags = 0;
    /**
     * Dialog picture state: action 97 sets it, action 98 clears it, and renderFrame draws it last.
     * dialogX stays 0 throughout this class.
     */
    private boolean dialogOpen = false;
    private Image dialogImg = null;
    private boolean dialogCenter = false;
    private int dialogX = 0;
    private int dialogY = 0;
    private boolean dialogLeft = false;
    private boolean dialogRight = false;
    private Actor dialogActor = null;
    private int dialogAction = 0;
    private boolean dialogLoop = false;
    private int dialogPosX = 0;
    private int dialogPosY = 0;
    /**
     * Speed-line effect drawn by drawSpeedFx. Action 99 loads the image, action 100 drops it, and
     * speedFrame counts the frames drawn.
     */
    public boolean speedFx = false;
    public Image speedImg = null;
    public int speedFrame = 0;
    /**
     * Sun shimmer offset. drawWeather moves it by one per frame, bouncing between -3 and 3.
     */
    int sunOffset = 0;
    boolean sunRight = true;
    /**
     * Largest step, in pixels per call on each axis, that updateCamera moves the camera when it
     * follows the target instead of snapping to it.
     */
    public int scrollSpeed = 8;
    /**
     * Clamp range for the camera's top-left corner. loadLevel sets the maxima so the view cannot
     * pass the right or bottom edge of the map.
     */
    public int minCameraX = 0;
    public int maxCameraX = Integer.MAX_VALUE;
    public int minCameraY = 0;
    public int maxCameraY = Integer.MAX_VALUE;
    /**
     * snapCamera makes the next updateCamera jump straight to its target and is then cleared.
     * While followCamera is false, every call snaps.
     */
    public boolean snapCamera = true;
    public boolean followCamera = false;
    /**
     * scriptTick counts the frames of the running cutscene from 0. scriptDone stays false while
     * runScript's loop runs, and drawSkillHints reads it to hide the hints during that time.
     */
    public int scriptTick = -1;
    public boolean scriptDone = true;
    /**
     * Action 36 sets this to stop the action loop in updateTriggers after the current action.
     */
    public boolean scriptWait = true;
    /**
     * Saved cursors for nested script streams. Each pushScript takes one of the 8 slots, so
     * streams can nest at most 8 deep.
     */
    public short[][] scriptStack = new short[8][];
    public int[] scriptStackPos = new int[8];
    public byte scriptStackTop = 0;
    /**
     * Values returned by kind-1 operands 1 to 9 and 30 in readScriptValue; each starts at -1.
     */
    public int varA = -1;
    public int varB = -1;
    public int varC = -1;
    public int varD = -1;
    public int varE = -1;
    public int varF = -1;
    public int varG = -1;
    public int varH = -1;
    public int varI = -1;
    public int varJ = -1;
    /**
     * Hero actors indexed by party mate id. refreshHeroes reads them to build the follow chain, so
     * mate ids must be below 4.
     */
    public Actor[] heroSlots = new Actor[4];
    /**
     * Index into actors of the actor that drawOverlay points at, or -1. findTriggerActor chooses
     * it, and triggerEnabled hides the pointer while action 24 runs a nested cutscene.
     */
    public int triggerActor = -1;
    public boolean triggerEnabled = true;

    /**
     * Teleports an actor, starts the given action on it and marks it active, idle and on screen,
     * saving the old position in prevX/prevY; a null actor is ignored. For the hero with an action
     * id below 8, it also resets Actor.state to 0, restores the hero's direction, facing and
     * terrain state, and rebuilds the party chain. Elsewhere in this class, ids of 8 and up go
     * with state 2: action 25 adds 8 and the end of runScript strips it.
     */
    private void moveActorTo(Actor actor, int action, int x, int y) {
        if (actor != null) {
            actor.active = true;
            actor.idle = true;
            actor.onScreen = true;
            actor.setActionId(action, true);
            actor.prevX = actor.posX;
            actor.prevY = actor.posY;
            actor.posX = x;
            actor.posY = y;
            if (actor == this.heroActor && action < 8) {
                Actor.state = 0;
                actor.direction = Actor.STATE_RETURN;
                actor.facing = 0;
                actor.updateTerrainState();
                this.refreshHeroes();
            }

            // Actors with FLAG_AI_WALK outside 0..mapWidth by 0..mapHeight are deactivated. They
            // still get speed 2, a random velocity and a 64 by 64 attack box centred on them.
            if ((actor.flags & Actor.FLAG_AI_WALK) != 0) {
                if (x < 0 || x > this.mapWidth || y < 0 || y > this.mapHeight) {
                    actor.active = false;
                    actor.idle = false;
                    actor.onScreen = false;
                }

                actor.speed = 2;
                actor.normalSpeed = false;
                actor.randomizeVelocity();
                actor.attackBox[0] = -32;
                actor.attackBox[1] = -32;
                actor.attackBox[2] = 32;
                actor.attackBox[3] = 32;
            }

        }
    }

    /**
     * Draws a horizontal wipe for mode 0; other modes do nothing. Each frame renders the scene,
     * covers 0..pos in black plus two stripes just to its right, flushes, waits 60 ms and moves
     * pos by 25. With viewWidth 240 the limit is 265: opening runs pos 0, 25, ..., 250 (11 frames)
     * and closing runs from 265 down to -10 (12 frames).
     */
    private void playWipe(boolean closing, int mode) {
        if (mode == 0) {
            int limit = this.viewWidth + 25;
            int pos = closing ? limit : 0;
            // Closing clears overlay bit 1 first so that drawWeather's full black fill doesn't
            // cover the wipe. Opening sets the bit at the end, so the view stays black afterwards.
            if (closing) {
                this.overlayFlags &= -2;
            }

            while(pos >= -25 && pos <= limit) {
                this.renderFrame();
                GameScreen.setColor(0);
                GameScreen.fillRectRaw(0, 0, pos, GameScreen.screenHeight());
                GameScreen.fillRectRaw(pos + 6, 0, 18, GameScreen.screenHeight());
                GameScreen.fillRectRaw(pos + 6 + 18 + 16, 0, 8, GameScreen.screenHeight());
                pos = closing ? pos - 25 : pos + 25;
                GameScreen.flush();
                GameState.pause(60L);
            }

            if (!closing) {
                this.overlayOn = true;
                this.overlayFlags |= 1;
            }

        }
    }

    /**
     * Reloads the map images, restarts each actor's current action and loads the sheet images in
     * two halves, reporting loading progress 95, 97 and 98. Any Throwable ends the loading early,
     * but findTriggerActor still runs. run() calls this on entry, and startBattle calls it after a
     * battle has freed the images.
     */
    private void reloadResources() {
        int index = 0;
        try {
            if (this.tileMap != null) {
                this.tileMap.loadImages();
            }

            GameState.showLoading();
            GameState.setLoadingProgress(95);

            for(int i = 0; i < this.actorCount; ++i) {
                this.actors[i].setActionId(this.actors[i].actionId, true);
            }

            // The first loop covers the first half of sheets and the second loop the rest. With 5
            // sheets, entries 0 and 1 load here and entries 2 to 4 load after progress 97.
            for(; index < this.sheets.length >> 1; ++index) {
                if (this.sheets[index] != null) {
                    this.sheets[index].loadImage();
                }
            }

            GameState.setLoadingProgress(97);

            for(int i = this.sheets.length >> 1; i < this.sheets.length; ++i) {
                if (this.sheets[i] != null) {
                    this.sheets[i].loadImage();
                }
            }

            GameState.setLoadingProgress(98);
        } catch (Throwable ignored) {
        }

        this.findTriggerActor();
    }

    /**
     * Draws the sorted actors whose direction equals layer, in posY order; here direction serves
     * as the draw group index. After each actor it walks the map objects above
     * triggerIndexes[layer]: type 2 objects are drawn over the actor and type 0 objects go to
     * consumeTile. Relies on sortActors having run this frame.
     */
    private void drawLayer(int layer) {
        for(int i = 0; i < this.sortedCount; ++i) {
            Actor actor = this.sortedActors[i];
            if (actor != null && actor.direction == layer) {
                actor.drawAt(this.cameraX, this.cameraY);

                for(int tile = this.triggerIndexes[actor.direction] + 1; tile < this.tileMap.objectCount; ++tile) {
                    if (this.tileMap.objects[tile].objectType == 2) {
                        actor.drawOverlay(tile);
                    } else if (this.tileMap.objects[tile].objectType == 0) {
                        actor.consumeTile(tile);
                    }
                }
            }
        }

    }

    // Plays a keyframed cutscene: each track is an actor index followed by 5-short keyframes.
    private void runScript(int index) {
        this.currentScript = this.scripts[index];
        this.scriptTick = 0;
        this.scriptDone = false;
        short[][] tracks = this.currentScript;

        for(int i = 0; i < tracks.length; ++i) {
            // Clears bit 15 of each track's actor index so every track starts enabled; the frame
            // loop skips tracks that have this bit set.
            tracks[i][0] = (short)(tracks[i][0] & -32769);
            Actor actor = this.actors[tracks[i][0]];
            // The first track's actor becomes the camera focus. setFocus saves the old focus, and
            // the end of this method restores it.
            if (i == 0) {
                this.setFocus(actor);
            }

            // Overwrites the first keyframe's x and y with the actor's current position, so the
            // first move starts from wherever the actor stands. The cast to short wraps positions
            // outside -32768..32767.
            tracks[i][2] = (short)actor.posX;
            tracks[i][3] = (short)actor.posY;
            if ((actor.flags & 32) != 0) {
                actor.updateTerrainState();
            }
        }

        // Saves the caller's cursor before switching to this cutscene's action stream; popScript
        // after the loop brings the cursor back.
        this.pushScript();
        this.scriptData = this.scriptOffsets[index];
        this.scriptPos = 1;
        // Deactivates the actors that carry flag 65536 for the length of the cutscene;
        // setWeather(true) after the loop reactivates them.
        this.setWeather(false);
        if (this.shadowActor != null) {
            this.shadowActor.paused = false;
        }

        while(!this.scriptDone) {
            GameState.frameStart();
            short[][] frameTracks = this.currentScript;
            // tick takes the value from before the increment, so the first frame plays tick 0.
            int tick = this.scriptTick++;
            if (this.tileMap != null) {
                this.tileMap.animate();
            }

            for(int t = 0; t < frameTracks.length; ++t) {
                boolean leader = t == 0;
                short[] track = frameTracks[t];
                if ((track[0] & 32768) == 0) {
                    Actor actor = this.actors[track[0]];
                    int current = -1;
                    int next;

                    // Finds current, the last keyframe whose tick is at or before now, and next,
                    // the first keyframe after now. With keys at ticks 0, 10 and 20 (indices 1, 6,
                    // 11), tick 12 gives current 6 and next 11. The first key must be at tick 0,
                    // or current stays -1 on early frames.
                    for(next = 1; next < track.length; next += 5) {
                        if (tick < track[next + 0]) {
                            break;
                        }

                        current = next;
                    }

                    // Past the last keyframe, next becomes -1: the actor holds its position, and
                    // for the leader track the cutscene ends.
                    if (next >= track.length) {
                        next = -1;
                    }

                    // Keyframe flag bits: 16384 deactivates the actor, 32768 clears idle and
                    // otherwise sets idle and onScreen, 8192 sets flagBit1, 4096 sets flagBit2,
                    // and the low byte is the action id.
                    short keyFlags = track[current + 3];
                    if ((keyFlags & 16384) != 0) {
                        actor.active = false;
                    }

                    if ((keyFlags & 32768) != 0) {
                        actor.idle = false;
                    } else {
                        actor.idle = true;
                        actor.onScreen = true;
                    }

                    if ((keyFlags & 8192) != 0) {
                        actor.flagBit1 = true;
                    } else {
                        actor.flagBit1 = false;
                    }

                    if ((keyFlags & 4096) != 0) {
                        actor.flagBit2 = true;
                    } else {
                        actor.flagBit2 = false;
                    }

                    int x = actor.posX;
                    int y = actor.posY;
                    // Each tick covers 1/(ticks left) of the remaining distance, so the actor
                    // lands exactly on the key. From x 100 toward 130 at key tick 10: tick 7 moves
                    // 30/3 to 110, tick 8 moves 20/2 to 120 and tick 9 moves 10/1 to 130. The
                    // divisor is at least 1 because next's tick is later than now.
                    if (next > 0) {
                        x += (track[next + 1] - x) / (track[next + 0] - tick);
                        y += (track[next + 2] - y) / (track[next + 0] - tick);
                    }

                    // The frame inside the action is the number of ticks since the current key
                    // started.
                    actor.setActionFrame(track[current + 3] & 255, tick - track[current + 0]);
                    actor.posX = x;
                    actor.posY = y;
                    // On the exact tick of a key whose marker is 0 or more, one word is skipped
                    // and the next action code in scriptData runs, so the action stream must list
                    // actions in the order their keys fire.
                    if (track[current + 4] >= 0 && tick == track[current + 0]) {
                        ++this.scriptPos;
                        this.runAction(this.scriptData[this.scriptPos++]);
                    }

                    // When the leader track has no later key, the cutscene ends after this frame;
                    // continue skips only the redraw check, and the remaining tracks still update
                    // this frame.
                    if (leader) {
                        if (next < 0) {
                            this.scriptDone = true;
                            continue;
                        }

                        // Keys at most one tick apart mean a jump, so the whole map is marked for
                        // redraw.
                        if (track[next + 0] - track[current + 0] <= 1) {
                            this.tileMap.needsRedraw = true;
                        }
                    }
                }
            }

            this.updateActors();
            this.updateCamera();

            // Actors without FLAG_AI_WALK are on screen when their hit box overlaps the view;
            // walkers keep the value they already have.
            for(int i = 0; i < this.actorCount; ++i) {
                if ((this.actors[i].flags & Actor.FLAG_AI_WALK) == 0) {
                    this.actors[i].onScreen = this.actors[i].posX + this.actors[i].getHitRight() >= this.cameraX && this.actors[i].posX + this.actors[i].getHitLeft() <= this.cameraX + this.viewWidth && this.actors[i].posY + this.actors[i].getHitBottom() >= this.cameraY && this.actors[i].posY + this.actors[i].getHitTop() <= this.cameraY + this.viewHeight;
                }
            }

            short[][] activeTracks = this.currentScript;

            // Visible actors that no track drives still animate. Tracks are matched through
            // animGroup, which holds the actor's index in actors.
            for(int i = 0; i < this.actorCount; ++i) {
                if (this.actors[i].onScreen) {
                    boolean scripted = false;

                    for(int j = 0; j < activeTracks.length; ++j) {
                        if (this.actors[i].animGroup == activeTracks[j][0]) {
                            scripted = true;
                            break;
                        }
                    }

                    if (!scripted) {
                        this.actors[i].advanceFrame();
                    }
                }
            }

            this.renderFrame();
            GameState.frameEnd();
        }

        if (this.shadowActor != null) {
            this.shadowActor.paused = true;
        }

        this.setWeather(true);
        this.popScript();
        // Once the cutscene is over, a change in the hero's terrain state rebuilds the chain. In
        // state 2 the lead slot gets |(actionId - 8) % 8|: action 11 gives 3, and action 3 gives
        // |-5| = 5.
        if (this.heroActor != null && this.heroActor.updateTerrainState()) {
            this.refreshHeroes();
            if (Actor.state == 2 && this.heroSlots[0] != null) {
                this.heroSlots[0].setActionId(Math.abs((this.heroActor.actionId - 8) % 8), true);
            }

            Actor.state = 0;
            this.heroActor.direction = Actor.STATE_RETURN;
            this.heroActor.speed = 8;
        }

        // Restores whatever focus was in place before the most recent setFocus call and settles
        // the camera before the visibility pass that follows.
        this.setFocus(this.prevFocusActor);
        this.updateCamera();

        for(int i = 0; i < this.actorCount; ++i) {
            if ((this.actors[i].flags & Actor.FLAG_AI_WALK) == 0) {
                this.actors[i].onScreen = this.actors[i].posX + this.actors[i].getHitRight() >= this.cameraX && this.actors[i].posX + this.actors[i].getHitLeft() <= this.cameraX + this.viewWidth && this.actors[i].posY + this.actors[i].getHitBottom() >= this.cameraY && this.actors[i].posY + this.actors[i].getHitTop() <= this.cameraY + this.viewHeight;
            }
        }

        // Drops keys pressed during the cutscene so they don't act in the field loop.
        GameScreen.flushKeys();
    }

    /**
     * Moves the cursor forward by amount words. Actions use it to step over operands they don't
     * evaluate; each operand is two words, a kind and a value.
     */
    private void addScriptDelay(int amount) {
        this.scriptPos += amount;
    }

    // Executes one scripted action; its operands are read from the current script data.
    private void runAction(int action) {
        switch(action) {
            // Pause in milliseconds; 0 skips the pause.
            case 0: {
                int delay = this.readScriptValue();
                if (delay != 0) {
                    GameState.pause(delay);
                }

                return;
            }
            // Only a kind-2 target (a story flag slot) is written; any other kind skips the
            // two-word value operand. Setting slot 57 to 1 also resets Actor.state to 0.
            case 1: {
                int kind = this.readScriptInt();
                int slot = this.readScriptInt();
                if (kind == 2) {
                    GameState.storyFlags[slot] = this.readScriptValue();
                    if (slot == 57 && GameState.storyFlags[slot] == 1) {
                        Actor.state = 0;
                    }

                    return;
                }

                this.addScriptDelay(2);
                return;
            }
            // Stores a random number between two operands; other target kinds skip both operands,
            // four words.
            case 2: {
                int kind = this.readScriptInt();
                int slot = this.readScriptInt();
                if (kind == 2) {
                    GameState.storyFlags[slot] = MathUtil.randomInt(this.readScriptValue(), this.readScriptValue());
                    return;
                }

                this.addScriptDelay(4);
                return;
            }
            // Ops 0 to 3 are add, subtract, multiply and divide, and any other op adds; dividing
            // by a right operand of 0 throws ArithmeticException. Other target kinds skip the
            // three operands, six words.
            case 3: {
                int kind = this.readScriptInt();
                int slot = this.readScriptInt();
                if (kind == 2) {
                    int[] vars = GameState.storyFlags;
                    int left = this.readScriptValue();
                    int op = this.readScriptValue();
                    int right = this.readScriptValue();
                    int result;
                    switch(op) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            result = left / right;
                            break;
                        default:
                            result = left + right;
                    }

                    vars[slot] = result;
                    return;
                }

                this.addScriptDelay(6);
                return;
            }
            // If/else. After an ignored word and the condition come two blocks, each made of an
            // ignored word, a count, and count entries of a length word plus an action. The chosen
            // block runs; skipActions steps over the other one, so either way the cursor ends
            // after both blocks.
            case 4: {
                this.readScriptInt();
                if (this.evalCondition()) {
                    this.readScriptInt();
                    int count = this.readScriptInt();

                    for(int i = 0; i < count; ++i) {
                        this.readScriptInt();
                        this.runAction(this.readScriptInt());
                    }

                    this.skipActions();
                } else {
                    this.skipActions();
                    this.readScriptInt();
                    int count = this.readScriptInt();

                    for(int i = 0; i < count; ++i) {
                        this.readScriptInt();
                        this.runAction(this.readScriptInt());
                    }
                }

                return;
            }
            case 5:
                this.setFocus(this.actors[this.readScriptValue()]);
                return;
            case 6:
                this.heroActor = this.actors[this.readScriptValue()];
                this.setFocus(this.heroActor);
                return;
            // Java evaluates arguments left to right, so the operands are read in the order id,
            // action, x, y.
            case 7: {
                int id = this.readScriptValue();
                this.moveActorTo(this.actors[id], this.readScriptValue(), this.readScriptValue(), this.readScriptValue());
                return;
            }
            // Like action 7 but without moving the actor; false is passed to setActionId instead
            // of true.
            case 8: {
                int id = this.readScriptValue();
                this.actors[id].active = true;
                this.actors[id].idle = true;
                this.actors[id].setActionId(this.readScriptValue(), false);
                return;
            }
            // The first word of the target operand is ignored and the second is used as the story
            // flag slot.
            case 9: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                GameState.storyFlags[slot] = this.actors[this.readScriptValue()].actionId;
                return;
            }
            // Moves the actor without changing its action; the old position goes to prevX/prevY.
            case 10: {
                int id = this.readScriptValue();
                this.actors[id].prevX = this.actors[id].posX;
                this.actors[id].prevY = this.actors[id].posY;
                this.actors[id].posX = this.readScriptValue();
                this.actors[id].posY = this.readScriptValue();
                return;
            }
            // Stores the actor's x and y in two story flag slots; each target's kind word is
            // ignored.
            case 11: {
                this.readScriptInt();
                int slotX = this.readScriptInt();
                this.readScriptInt();
                int slotY = this.readScriptInt();
                int id = this.readScriptValue();
                GameState.storyFlags[slotX] = this.actors[id].posX;
                GameState.storyFlags[slotY] = this.actors[id].posY;
                return;
            }
            case 12: {
                int id = this.readScriptValue();
                this.actors[id].setFlag(this.readScriptValue(), this.readScriptValue() != 0);
                return;
            }
            case 13: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                GameState.storyFlags[slot] = this.actors[this.readScriptValue()].hasFlag(this.readScriptValue()) ? 1 : 0;
                return;
            }
            case 14:
                this.actors[this.readScriptValue()].setParam(this.readScriptValue(), this.readScriptValue());
                return;
            case 15: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                GameState.storyFlags[slot] = this.actors[this.readScriptValue()].getParam(this.readScriptValue());
                return;
            }
            // Starts a non-blocking move toward (targetX, targetY) under FLAG_FOLLOW. Each axis
            // speed is |speed| pointing at the target, and an equal coordinate gets the negative
            // direction: x 50 toward 50 gives velX of -speed.
            case 16: {
                int id = this.readScriptValue();
                this.actors[id].flags |= Actor.FLAG_FOLLOW;
                this.actors[id].targetX = this.readScriptValue();
                this.actors[id].targetY = this.readScriptValue();
                this.actors[id].speed = this.readScriptValue();
                if (this.actors[id].posX < this.actors[id].targetX) {
                    this.actors[id].velX = Math.abs(this.actors[id].speed);
                } else {
                    this.actors[id].velX = -Math.abs(this.actors[id].speed);
                }

                if (this.actors[id].posY < this.actors[id].targetY) {
                    this.actors[id].velY = Math.abs(this.actors[id].speed);
                } else {
                    this.actors[id].velY = -Math.abs(this.actors[id].speed);
                }

                return;
            }
            // Same set-up as action 16, then blocks with its own frame loop until the actor's
            // update clears FLAG_FOLLOW. During that loop only this actor runs update; the others
            // only animate.
            case 17: {
                int id = this.readScriptValue();
                this.actors[id].flags |= Actor.FLAG_FOLLOW;
                this.actors[id].targetX = this.readScriptValue();
                this.actors[id].targetY = this.readScriptValue();
                this.actors[id].speed = this.readScriptValue();
                if (this.actors[id].posX < this.actors[id].targetX) {
                    this.actors[id].velX = Math.abs(this.actors[id].speed);
                } else {
                    this.actors[id].velX = -Math.abs(this.actors[id].speed);
                }

                if (this.actors[id].posY < this.actors[id].targetY) {
                    this.actors[id].velY = Math.abs(this.actors[id].speed);
                } else {
                    this.actors[id].velY = -Math.abs(this.actors[id].speed);
                }

                Actor mover = this.actors[id];
                while((mover.flags & Actor.FLAG_FOLLOW) != 0) {
                    GameState.frameStart();
                    mover.update();
                    this.updateActors();
                    this.renderFrame();
                    GameState.frameEnd();
                }

                return;
            }
            // Restarts an action and blocks, rendering frames, until the actor reports animEnded.
            case 18: {
                int id = this.readScriptValue();
                this.actors[id].active = true;
                this.actors[id].idle = true;
                this.actors[id].setActionId(this.readScriptValue(), true);
                Actor animated = this.actors[id];

                while(!animated.animEnded) {
                    GameState.frameStart();
                    this.updateActors();
                    this.renderFrame();
                    GameState.frameEnd();
                }

                return;
            }
            // Actions 19 and 20 both reuse an inactive actor of the template's type or append a
            // copy, then place it with moveActorTo.
            case 19:
                this.spawnActor(this.actors[this.readScriptValue()], this.readScriptValue(), this.readScriptValue(), this.readScriptValue());
                return;
            case 20:
                this.spawnActor(this.actors[this.readScriptValue()], this.readScriptValue(), this.readScriptValue(), this.readScriptValue());
                return;
            case 21:
                this.actors[this.readScriptValue()].setActive(false);
                return;
            // Stores the index of an inactive actor of the same type as the given actor, or -1
            // when none is free.
            case 22: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                Actor found = this.findActor(this.actors[this.readScriptValue()].typeId, true);
                GameState.storyFlags[slot] = found == null ? -1 : found.animGroup;
                return;
            }
            case 23: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                Actor found = this.findActor(this.readScriptValue(), true);
                GameState.storyFlags[slot] = found == null ? -1 : found.animGroup;
                return;
            }
            // Runs a nested cutscene with the trigger pointer hidden; the first operand is read
            // and discarded.
            case 24: {
                this.readScriptValue();
                int script = this.readScriptValue();
                this.triggerEnabled = false;
                this.runScript(script);
                this.triggerEnabled = true;
                return;
            }
            // Changes scene to target at (x, y). In hero state 2 the action id is raised by 8
            // first, matching the 8-and-up ids used with that state.
            case 25: {
                int target = this.readScriptValue();
                int x = this.readScriptValue();
                int y = this.readScriptValue();
                int oldAction = this.readScriptValue();
                if (Actor.state == 2) {
                    System.out.println("11olda=" + oldAction + ",(olda + 8) =" + (oldAction + 8));
                    oldAction += 8;
                    GameState.changeScene(target, x, y, oldAction);
                    return;
                }

                System.out.println("22olda=" + oldAction + ",(olda + 8) =" + (oldAction + 8));
                GameState.changeScene(target, x, y, oldAction);
                return;
            }
            // Shows a dialog after one update and render. Actor id -1 gives an unanchored box; any
            // other id anchors the box at that actor's position on screen.
            case 26: {
                this.updateActors();
                this.renderFrame();
                int id = this.readScriptValue();
                String speaker = this.strings[this.readScriptValue()];
                String text = this.strings[this.readScriptValue()];
                if (id == -1) {
                    GameMenu.showDialog(-1, -1, speaker, text, -1, -1);
                    return;
                }

                GameMenu.showDialog(-1, -1, speaker, text, this.actors[id].posX - this.cameraX, this.actors[id].posY - this.cameraY);
                return;
            }
            // Shows a banner with a string-table text for the given duration after one update and
            // render.
            case 27: {
                this.updateActors();
                this.renderFrame();
                int duration = this.readScriptValue();
                GameMenu.showBanner(this.strings[this.readScriptValue()], duration, false);
                return;
            }
            // Full-screen scrolling text with an optional transition. Both upgrade and unlock
            // hints are switched off, and they are switched back on only on the transition path.
            // Without skipTransition, map object images (except type 3) and sheet images are
            // reloaded with loadImage's second argument 9 instead of 0, and the screen fades out
            // and back in with black bars growing before the text. Afterwards the images are
            // swapped back and the scene fades in again.
            case 28: {
                GameMenu.hasUnlockable = false;
                GameMenu.canUpgradeSkill = false;
                int textMode = this.readScriptValue();
                String text = this.strings[this.readScriptValue()];
                boolean skipTransition = this.readScriptValue() != 0;
                boolean useFont = this.readScriptValue() != 0;
                int barHeight;
                // The bars are 50 pixels tall on screens taller than 240 pixels and 20 pixels
                // otherwise.
                if (GameScreen.screenHeight() > 240) {
                    barHeight = 50;
                } else {
                    barHeight = 20;
                }

                // Sheets whose imageName appears in this list keep their current image through
                // both swaps.
                String[] keptImages = new String[]{"/a_toumingguang.png"};
                if (!skipTransition) {
                    if (GameState.scene.tileMap != null) {
                        int tip = MathUtil.randomInt(0, GameState.loadingTips.length - 1);
                        GameScreen.drawTextColored(GameState.loadingTips[tip], GameScreen.screenWidth() >> 1, GameScreen.screenHeight() / 3, 3, GameScreen.WHITE);
                        GameScreen.flush();

                        for(int i = 0; i < GameState.scene.tileMap.objects.length; ++i) {
                            if (GameState.scene.tileMap.objects[i].objectType != 3) {
                                GameState.unloadImage(GameState.scene.tileMap.objects[i].name, 0);
                                GameState.releaseImage(GameState.scene.tileMap.objects[i].name);
                                GameState.scene.tileMap.objects[i].image = null;
                                GameState.scene.tileMap.objects[i].image = GameState.loadImage(GameState.scene.tileMap.objects[i].name, 9);
                            }
                        }

                        for(int i = 0; i < this.sheets.length; ++i) {
                            if (this.sheets[i] != null && !MathUtil.contains(this.sheets[i].imageName, keptImages)) {
                                GameState.unloadImage(this.sheets[i].imageName, 0);
                                GameState.releaseImage(this.sheets[i].imageName);
                                this.sheets[i].image = null;
                                this.sheets[i].image = GameState.loadImage(this.sheets[i].imageName, 9);
                            }
                        }
                    }

                    MathUtil.releaseMemory(100);
                    if (GameState.scene.tileMap != null) {
                        GameState.scene.tileMap.needsRedraw = true;
                    }

                    // Fade out; pressing confirm ends the fade early.
                    while(true) {
                        GameState.frameStart();
                        if (GameScreen.fadeStep(true, true) || GameScreen.confirmPressed()) {
                            break;
                        }

                        GameState.frameEnd();
                    }

                    // The hero is moved 1000 pixels up and left for this one render and then moved
                    // back; since renderFrame runs updateCamera, this render also works out the
                    // camera from the shifted position when the hero has focus.
                    GameState.scene.heroActor.posX -= 1000;
                    GameState.scene.heroActor.posY -= 1000;
                    GameState.scene.renderFrame();
                    GameState.scene.heroActor.posX += 1000;
                    GameState.scene.heroActor.posY += 1000;
                    boolean revealed = false;

                    while(!revealed) {
                        GameState.frameStart();
                        GameState.scene.renderFrame();
                        GameScreen.dimScreen();
                        if (GameScreen.fadeStep(false, true)) {
                            revealed = true;
                        }

                        GameState.frameEnd();
                    }

                    int step = 0;

                    // Each frame grows the bars by 5 pixels and stops once the height would exceed
                    // barHeight. With barHeight 20 the heights 0, 5, 10, 15 and 20 take 5 frames.
                    // The bottom bar is always drawn barHeight tall, starting at screenHeight -
                    // height.
                    while(true) {
                        GameState.frameStart();
                        GameState.scene.renderFrame();
                        int height = step * 5;
                        if (height > barHeight) {
                            break;
                        }

                        if (height > barHeight) {
                            height = barHeight;
                        }

                        GameScreen.fillRectColored(0, 0, GameScreen.screenWidth(), height, 0);
                        GameScreen.fillRectColored(0, GameScreen.screenHeight() - height, GameScreen.screenWidth(), barHeight, 0);
                        GameScreen.dimScreen();
                        ++step;
                        GameState.frameEnd();
                    }
                }

                // Font set 2 is loaded only for this text and its glyph cache is cleared right
                // after.
                if (useFont) {
                    GameScreen.loadFontData(2);
                }

                GameMenu.showScrollText(text, 5, textMode == 0, barHeight, skipTransition, useFont);
                if (useFont) {
                    GameScreen.getInstance();
                    GameScreen.clearGlyphCache(2);
                }

                // Reverse swap after the text: fade out, reload the images with argument 0, switch
                // the hints back on, render once with the hero shifted as before, then fade the
                // scene in.
                if (!skipTransition) {
                    while(true) {
                        GameState.frameStart();
                        if (GameScreen.fadeStep(true, true)) {
                            break;
                        }

                        GameState.frameEnd();
                    }

                    if (GameState.scene.tileMap != null) {
                        int tip = MathUtil.randomInt(0, GameState.loadingTips.length - 1);
                        GameScreen.drawTextColored(GameState.loadingTips[tip], GameScreen.screenWidth() >> 1, GameScreen.screenHeight() / 5, 3, GameScreen.WHITE);
                        GameScreen.flush();

                        for(int i = 0; i < GameState.scene.tileMap.objects.length; ++i) {
                            if (GameState.scene.tileMap.objects[i].objectType != 3) {
                                GameState.unloadImage(GameState.scene.tileMap.objects[i].name, 9);
                                GameState.releaseImage(GameState.scene.tileMap.objects[i].name);
                                GameState.scene.tileMap.objects[i].image = null;
                                GameState.scene.tileMap.objects[i].image = GameState.loadImage(GameState.scene.tileMap.objects[i].name, 0);
                            }
                        }

                        for(int i = 0; i < this.sheets.length; ++i) {
                            if (this.sheets[i] != null && !MathUtil.contains(this.sheets[i].imageName, keptImages)) {
                                GameState.unloadImage(this.sheets[i].imageName, 9);
                                GameState.releaseImage(this.sheets[i].imageName);
                                this.sheets[i].image = null;
                                this.sheets[i].image = GameState.loadImage(this.sheets[i].imageName, 0);
                            }
                        }
                    }

                    MathUtil.releaseMemory(100);
                    GameMenu.hasUnlockable = true;
                    GameMenu.canUpgradeSkill = true;
                    GameState.scene.heroActor.posX -= 1000;
                    GameState.scene.heroActor.posY -= 1000;
                    if (GameState.scene.tileMap != null) {
                        GameState.scene.tileMap.needsRedraw = true;
                    }

                    GameState.scene.renderFrame();
                    GameState.scene.heroActor.posX += 1000;
                    GameState.scene.heroActor.posY += 1000;

                    while(true) {
                        GameState.frameStart();
                        GameState.scene.renderFrame();
                        if (GameScreen.fadeStep(false, true)) {
                            break;
                        }

                        GameState.frameEnd();
                    }
                }

                MathUtil.releaseMemory(100);
                return;
            }
            case 29:
                this.flashHero(this.readScriptValue());
                return;
            case 30:
                this.flyHero(this.readScriptValue(), this.readScriptValue());
                return;
            // Action 31 plays the wipe with closing set and action 32 with closing cleared.
            case 31:
            case 32:
                this.playWipe(action == 31, this.readScriptValue());
                return;
            case 33:
                GameScreen.setShakeFrames(this.readScriptValue());
                return;
            // Action 34 turns effect n on by setting overlay bit 1 << n and loading what it needs:
            // effect 3 loads three sun images, effect 5 the night image and the level's night
            // index, and effect 4 the wind sprite; it then renders a frame and waits 80 ms. Action
            // 35 drops those resources and clears the bit, and overlayOn goes false once no bits
            // are left.
            case 34:
            case 35: {
                int effect = this.readScriptValue();
                if (action == 34) {
                    if (effect == 3) {
                        this.sunOffset = 0;
                        this.sunImgA = MathUtil.createImage("/sunShine1.png");
                        this.sunImgB = MathUtil.createImage("/sunShine2.png");
                        this.sunImgC = MathUtil.createImage("/sunShine3.png");
                    } else if (effect == 5) {
                        this.nightImg = MathUtil.createImage("/night_window.png");
                        this.nightIndex = MathUtil.indexOf(GameState.level, GameState.nightLevels);
                    }

                    if (effect == 4) {
                        BattleController.windSprite = new Actor("/a_feng", 0, true);
                        BattleController.windSprite.paused = true;
                        BattleController.windSprite.setActionId(0, true);
                    }

                    this.overlayFlags |= 1 << effect;
                    this.overlayOn = true;
                    this.updateActors();
                    this.renderFrame();
                    GameScreen.flush();
                    GameState.pause(80L);
                } else {
                    if (effect == 3) {
                        this.sunOffset = 0;
                        this.sunImgA = null;
                        this.sunImgB = null;
                        this.sunImgC = null;
                    } else if (effect == 5) {
                        this.nightImg = null;
                    }

                    if (effect == 4 && BattleController.windSprite != null) {
                        BattleController.windSprite.release();
                        BattleController.windSprite = null;
                    }

                    this.overlayFlags &= ~(1 << effect);
                    if (this.overlayFlags == 0) {
                        this.overlayOn = false;
                    }
                }

                return;
            }
            // Discards its operand and sets scriptWait, so updateTriggers runs no further actions
            // from this trigger.
            case 36:
                this.readScriptValue();
                this.scriptWait = true;
                return;
            // Choice menu. For a kind-2 target, the first operand is skipped and the next two give
            // the title and the '|'-separated options, and the chosen option is stored. Any other
            // target kind skips all three operands.
            case 37: {
                int kind = this.readScriptInt();
                int slot = this.readScriptInt();
                if (kind == 2) {
                    this.addScriptDelay(2);
                    this.renderFrame();
                    GameScreen.dimScreen();
                    GameScreen.drawConfirmCancel();
                    GameState.storyFlags[slot] = GameMenu.selectOption(this.strings[this.readScriptValue()], MathUtil.splitLines(this.strings[this.readScriptValue()], '|', GameScreen.screenWidth(), false, 0), true);
                    return;
                }

                this.addScriptDelay(6);
                return;
            }
            // Yes/no question stored as 1 or 0; other target kinds skip the text operand.
            case 38: {
                int kind = this.readScriptInt();
                int slot = this.readScriptInt();
                if (kind == 2) {
                    GameState.storyFlags[slot] = GameMenu.confirmDialog(this.strings[this.readScriptValue()]) ? 1 : 0;
                    return;
                }

                this.addScriptDelay(2);
                return;
            }
            case 39:
                GameState.saveGame();
                return;
            // Plays a music track only when music is enabled; a second operand of 0 means loop.
            case 40: {
                int track = this.readScriptValue();
                boolean loop = this.readScriptValue() == 0;
                if (GameState.musicEnabled) {
                    MathUtil.playMusic(track, loop);
                }

                return;
            }
            // Actions 41, 42, 69 and 77 only consume their operands, which keeps the cursor
            // aligned.
            case 41:
                this.readScriptValue();
                return;
            case 42:
                this.readScriptInt();
                this.readScriptInt();
                this.readScriptValue();
                this.readScriptValue();
                return;
            case 43:
                GameMIDlet.openUrl(this.strings[this.readScriptValue()], false);
                return;
            case 44:
                GameMenu.showTitleMenu();
                return;
            // Actions 45 to 47 throw; 46 and 47 first read their operand.
            case 45:
                throw new IllegalArgumentException("Prohibit use ACTION_LOAD_GAME action");
            case 46:
            case 47:
                this.readScriptValue();
                throw new IllegalArgumentException("Prohibit use ACTION_SHOW_HELP|ACTION_SHOW_ABOUT  action");
            case 48:
                GameState.destroy();
                return;
            case 49:
                GameState.quit(true);
                return;
            // Shows scrolling lines in mode 3, then switches to scene 0.
            case 50:
                GameMenu.showScrollingLines(this.strings[this.readScriptValue()], 3);
                GameState.changeScene(0, -1, -1, -1);
                return;
            // Counts the item in the bag plus every equipped copy with the same itemId across the
            // party (equipment is matched by id alone, whatever the kind), and stores 1 when the
            // total reaches the last operand.
            case 51: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                int kind = this.readScriptValue();
                int itemId = this.readScriptValue();
                int count = GameState.party.getItemCount(kind, itemId);

                for(int i = 0; i < GameState.party.partySize; ++i) {
                    Item[] equips = ((PlayerCharacter)GameState.party.mates[i]).equipment();

                    for(int j = 0; j < equips.length; ++j) {
                        if (equips[j] != null && equips[j].itemId == itemId) {
                            ++count;
                        }
                    }
                }

                GameState.storyFlags[slot] = count >= this.readScriptValue() ? 1 : 0;
                return;
            }
            // Adds or, for a negative amount, removes bag items (kind 0), stock items (kind 1) or
            // money (kind 2), storing 1 on success. A money shortage shows a banner, offers
            // feature 2 when payments are on, and leaves the money unchanged. Any other kind
            // throws.
            case 52: {
                int kind = this.readScriptValue();
                int itemId = this.readScriptValue();
                int amount = this.readScriptValue();
                this.readScriptInt();
                int slot = this.readScriptInt();
                boolean done = true;
                switch(kind) {
                    case 0:
                        if (amount < 0) {
                            done = GameState.party.useBagItem(itemId, -amount);
                        } else {
                            GameState.party.addItem((short)itemId, (short)0, amount);
                        }
                        break;
                    case 1:
                        if (amount < 0) {
                            done = GameState.party.removeItem(itemId, -amount);
                        } else {
                            GameState.party.addItemStock(itemId, amount);
                        }
                        break;
                    case 2:
                        if (amount < 0 && GameState.party.money < -amount) {
                            GameMenu.showBanner("金钱不足", 20, false);
                            if (GameState.paymentEnabled) {
                                GameMenu.tryUnlockFeature(2);
                            }

                            done = false;
                        } else {
                            GameState.party.money += amount;
                            done = true;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("ACTION_ADD_ITEM action error. type = " + kind);
                }

                GameState.storyFlags[slot] = done ? 1 : 0;
                return;
            }
            // Removes the whole current count of an item, as reported by getItemCount. For kind 2
            // that count is taken from the money, unless the count is negative and larger than the
            // money, in which case the shortage banner is shown instead.
            case 53: {
                int kind = this.readScriptValue();
                int itemId = this.readScriptValue();
                int count = GameState.party.getItemCount(kind, itemId);
                switch(kind) {
                    case 0:
                        GameState.party.useBagItem(itemId, count);
                        break;
                    case 1:
                        GameState.party.removeItem(itemId, count);
                        break;
                    case 2:
                        if (count < 0 && GameState.party.money < -count) {
                            GameMenu.showBanner("金钱不足", 20, false);
                            if (GameState.paymentEnabled) {
                                GameMenu.tryUnlockFeature(2);
                            }
                        } else {
                            GameState.party.money -= count;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("ACTION_ADD_ITEM action error. type = " + kind);
                }

                return;
            }
            case 54: {
                int mate = this.readScriptValue();
                int amount = this.readScriptValue();
                int exp = GameState.expScale * amount;
                // exp is expScale times amount. For a single mate, a result of 0 or less resets
                // that mate's rank to 0 instead. Mate -1 means every party member whose
                // needsRefresh is set.
                if (exp <= 0 && mate != -1) {
                    GameState.party.mates[mate].rank = 0;
                    return;
                }

                switch(mate) {
                    case -1:
                        for(int i = 0; i < GameState.party.partySize; ++i) {
                            if (GameState.party.mates[i].needsRefresh) {
                                ((PlayerCharacter)GameState.party.mates[i]).gainExp(exp);
                            }
                        }

                        return;
                    default:
                        if (GameState.party.mates[mate].needsRefresh) {
                            ((PlayerCharacter)GameState.party.mates[mate]).gainExp(exp);
                        }

                        return;
                }
            }
            // The target operand is ignored; the mate learns the given skill id.
            case 55:
                this.readScriptInt();
                this.readScriptInt();
                ((PlayerCharacter)GameState.party.mates[this.readScriptValue()]).learnSkill((short)this.readScriptValue());
                return;
            // Discards both operands and shows a fixed message.
            case 56:
                this.readScriptValue();
                this.readScriptValue();
                GameMenu.showDialogText("没有此功能！", 3, 20, false);
                return;
            // Runs a battle and stores 1 unless the result was 1; the third operand is ignored.
            // Afterwards every mate is marked needsRefresh and reset for the field.
            case 57: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                int team = this.readScriptValue();
                boolean canEscape = this.readScriptValue() == 1;
                this.readScriptValue();
                GameState.storyFlags[slot] = this.startBattle(team, canEscape, false) ? 1 : 0;

                for(int i = 0; i < GameState.party.mateCount; ++i) {
                    GameState.party.mates[i].needsRefresh = true;
                    ((PlayerCharacter)GameState.party.mates[i]).resetForBattle();
                }

                return;
            }
            case 58:
                GameState.checkpointId = this.readScriptValue();
                return;
            case 59:
                GameState.checkpointName = this.strings[this.readScriptValue()];
                return;
            case 60:
                for(int i = 0; i < GameState.party.mateCount; ++i) {
                    GameState.party.mates[i].needsRefresh = true;
                    ((PlayerCharacter)GameState.party.mates[i]).resetForBattle();
                }

                return;
            // Actions 61 and 62 change the party and then rebuild the hero follow chain to match
            // it.
            case 61:
                GameState.party.joinParty((short)this.readScriptValue());
                this.refreshHeroes();
                return;
            case 62:
                GameState.party.leaveParty((short)this.readScriptValue());
                this.refreshHeroes();
                return;
            // Actions 63 and 64 store 1 when the purchase or flight check allows it, and 0
            // otherwise.
            case 63: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                GameState.storyFlags[slot] = tryUnlockSkill() ? 1 : 0;
                return;
            }
            case 64: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                GameState.storyFlags[slot] = tryFlight(true) ? 1 : 0;
                return;
            }
            case 65:
                if (this.readScriptValue() == 0) {
                    this.setWeather(false);
                    return;
                }

                this.setWeather(true);
                return;
            // Adds money. A negative amount larger than the current money stores 0 and changes
            // nothing: with money 30, amount -50 stores 0, while -20 leaves 10 and stores 1.
            case 66: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                int amount = this.readScriptValue();
                if (amount < 0) {
                    if (GameState.party.money < Math.abs(amount)) {
                        GameState.storyFlags[slot] = 0;
                    } else {
                        GameState.party.money += amount;
                        GameState.storyFlags[slot] = 1;
                    }
                } else {
                    GameState.party.money += amount;
                    GameState.storyFlags[slot] = 1;
                }

                return;
            }
            case 67:
                GameMenu.showShop(this.readScriptValue(), this.readScriptValue());
                return;
            case 69:
                this.readScriptValue();
                return;
            // Saves, then resumes or stops music according to the music setting.
            case 70:
                GameState.saveGame();
                if (GameState.musicEnabled) {
                    MathUtil.resumeMusic();
                } else {
                    MathUtil.stopMusic();
                }

                return;
            case 71: {
                this.readScriptInt();
                int slot = this.readScriptInt();
                int cost = this.readScriptValue();
                int exp = this.readScriptValue();
                int team = this.readScriptValue();
                GameState.storyFlags[slot] = this.buyLevel(cost, exp, team) ? 1 : 0;
                return;
            }
            // Reads all its operands and then throws.
            case 72:
                this.readScriptInt();
                this.readScriptInt();
                this.readScriptValue();
                this.readScriptValue();
                throw new IllegalArgumentException("ACTION_BUY_SMS action error. not use.");
            case 74: {
                int mode = this.readScriptValue();
                String text = this.strings[this.readScriptValue()];
                this.readScriptValue();
                GameMenu.showScrollingLines(text, mode);
                return;
            }
            case 77:
                this.readScriptValue();
                return;
            // Both operands are discarded. Stops the hero and up to two actors down its follow
            // chain, zeroing their velocity, and clears held keys.
            case 83:
                this.readScriptValue();
                this.readScriptValue();
                if (this.heroActor != null) {
                    this.heroActor.stopMotion();
                    this.heroActor.velX = 0;
                    this.heroActor.velY = 0;
                    if (this.heroActor.followTarget != null) {
                        this.heroActor.followTarget.stopMotion();
                        this.heroActor.followTarget.velX = 0;
                        this.heroActor.followTarget.velY = 0;
                        if (this.heroActor.followTarget.followTarget != null) {
                            this.heroActor.followTarget.followTarget.stopMotion();
                            this.heroActor.followTarget.followTarget.velX = 0;
                            this.heroActor.followTarget.followTarget.velY = 0;
                        }
                    }

                    GameScreen.resetKeys();
                }

                return;
            case 84:
                // The operand is read and discarded.
                this.readScriptValue();

                for(int i = 0; i < this.actorCount; ++i) {
                    // Every actor with FLAG_AI_WALK is reactivated and has param 0 reset to 0.
                    if ((this.actors[i].flags & Actor.FLAG_AI_WALK) != 0) {
                        this.actors[i].active = true;
                        this.actors[i].idle = true;
                        this.actors[i].params[0] = 0;
                    }
                }

                return;
            // Resets progress and shows the message, which also switches to scene 0.
            case 85:
                GameState.resetProgress();
                showMessage(this.strings[this.readScriptValue()]);
                return;
            // Value 1 sets hero speed 8 with hit box (-8, -15) to (7, 0); any other value sets
            // speed 6 with the smaller box (-1, -6) to (1, -5).
            case 92:
                if (this.readScriptValue() == 1) {
                    this.heroActor.speed = 8;
                    this.heroActor.hitBox[0] = -8;
                    this.heroActor.hitBox[1] = -15;
                    this.heroActor.hitBox[2] = 7;
                    this.heroActor.hitBox[3] = 0;
                } else {
                    this.heroActor.speed = 6;
                    this.heroActor.hitBox[0] = -1;
                    this.heroActor.hitBox[1] = -6;
                    this.heroActor.hitBox[2] = 1;
                    this.heroActor.hitBox[3] = -5;
                }

                return;
            // Mode 0 shows a story scroll and mode 1 intro text; other modes only consume the
            // operands.
            case 93: {
                String text = GameState.scene.strings[this.readScriptValue()];
                int mode = this.readScriptValue();
                if (mode == 0) {
                    GameMenu.showStoryScroll(text);
                } else if (mode == 1) {
                    GameMenu.showIntroText(text);
                }

                return;
            }
            // Checks the first party member with the given id; when no member matches, 0 is
            // stored.
            case 94: {
                int mateId = this.readScriptValue();
                int minLevel = this.readScriptValue();
                this.readScriptInt();
                int slot = this.readScriptInt();
                boolean reached = false;

                for(int i = 0; i < GameState.party.mateCount; ++i) {
                    PlayerCharacter mate = (PlayerCharacter)GameState.party.mates[i];
                    if (mate.id == mateId) {
                        reached = mate.level >= minLevel;
                        break;
                    }
                }

                GameState.storyFlags[slot] = reached ? 1 : 0;
                return;
            }
            // Only feature 0 writes the slot. With payments off it stores the result of offering
            // feature 6; with payments on it stores 1 without asking.
            case 95: {
                int feature = this.readScriptValue();
                this.readScriptInt();
                int slot = this.readScriptInt();
                if (feature == 0) {
                    if (!GameState.paymentEnabled) {
                        GameState.storyFlags[slot] = GameMenu.tryUnlockFeature(6) ? 1 : 0;
                    } else {
                        GameState.storyFlags[slot] = 1;
                    }
                }

                return;
            }
            // Dialog with an explicit position taken from the first two operands and no actor
            // anchor.
            case 96:
                this.updateActors();
                this.renderFrame();
                GameMenu.showDialog(this.readScriptValue(), this.readScriptValue(), this.strings[this.readScriptValue()], this.strings[this.readScriptValue()], -1, -1);
                return;
            // Opens a picture dialog from 14 operands read in order. The image is placed at the
            // top, bottom or middle, or at offsetY. Middle is (screenHeight - height) >> 1, for
            // example (320 - 100) >> 1 = 110. The actor's y is offset by that top, so dialogPosY
            // is relative to the picture.
            case 97: {
                this.dialogOpen = true;
                String imageName = this.strings[this.readScriptValue()];
                this.dialogImg = MathUtil.createImage("/" + imageName + ".png");
                this.dialogCenter = this.readScriptValue() == 1;
                boolean alignTop = this.readScriptValue() == 1;
                boolean alignBottom = this.readScriptValue() == 1;
                boolean alignMiddle = this.readScriptValue() == 1;
                int offsetY = this.readScriptValue();
                this.dialogLeft = this.readScriptValue() == 1;
                this.dialogRight = this.readScriptValue() == 1;
                String actorName = this.strings[this.readScriptValue()];
                this.dialogActor = new Actor("/" + actorName, 0, true);
                this.dialogAction = this.readScriptValue();
                this.dialogLoop = this.readScriptValue() == 1;
                this.dialogPosX = this.readScriptValue();
                this.dialogPosY = this.readScriptValue();
                this.dialogActor.setActionId(this.dialogAction, true);
                this.dialogActor.playForward = this.dialogLoop;
                if (alignTop) {
                    this.dialogY = 0;
                } else if (alignBottom) {
                    this.dialogY = GameScreen.screenHeight() - this.dialogImg.getHeight();
                } else if (alignMiddle) {
                    this.dialogY = GameScreen.screenHeight() - this.dialogImg.getHeight() >> 1;
                } else {
                    this.dialogY = offsetY;
                }

                this.dialogPosY += this.dialogY;
                this.dialogActor.posX = this.dialogPosX;
                this.dialogActor.posY = this.dialogPosY;
                return;
            }
            // Closes the picture dialog and releases its actor; it must follow an action 97, since
            // dialogActor is used without a null check.
            case 98:
                this.dialogOpen = false;
                this.readScriptValue();
                this.dialogImg = null;
                this.dialogActor.release();
                MathUtil.releaseMemory(100);
                return;
            case 99:
                this.speedFx = true;
                this.speedImg = MathUtil.createImage("/speedImg.png");
                return;
            case 100:
                this.speedFx = false;
                this.speedImg = null;
                this.speedFrame = 0;
                MathUtil.releaseMemory(100);
                return;
            case 101:
                this.findTriggerActor();
                return;
            // Plays a centred blood animation over the scene. The loop stops when the animation
            // ends or after frameTotalTime + 5 frames; a total of 10 allows at most 15 frames.
            case 102: {
                Actor blood = new Actor("/a_bloodKill", 0, true);
                blood.posX = GameScreen.screenWidth() >> 1;
                blood.posY = GameScreen.screenHeight() >> 1;
                blood.paused = true;
                blood.setActionId(0, false);
                int frames = blood.frameTotalTime();

                while(frames > -5 && !blood.animEnded) {
                    GameState.frameStart();
                    --frames;
                    this.renderFrame();
                    blood.drawAt(0, 0);
                    blood.advanceFrame();
                    GameState.frameEnd();
                }

                MathUtil.releaseMemory(50);
                return;
            }
            // Raises a mate by the given number of levels, recalculates stats and restores HP.
            case 103: {
                int mate = this.readScriptValue();
                int levels = this.readScriptValue();
                ((PlayerCharacter)GameState.party.mates[mate]).applyLevelUp(levels);
                ((PlayerCharacter)GameState.party.mates[mate]).recalcStats(0);
                ((PlayerCharacter)GameState.party.mates[mate]).restoreHp();
                return;
            }
            case 104:
                ((PlayerCharacter)GameState.party.mates[this.readScriptValue()]).forgetSkill((short)this.readScriptValue());
                return;
            case 105:
                GameMenu.craftMenu(true);
                return;
            // Unlock states for these ids sit after the tip levels, so the index is offset by
            // tipLevels.length. Only an entry still at 0 or below is set and refreshed.
            case 106: {
                int index = this.readScriptValue() + GameState.tipLevels.length;
                if (GameMenu.unlockStates[index] <= 0) {
                    GameMenu.unlockStates[index] = 1;
                    GameMenu.refreshUnlocks((PlayerCharacter)GameState.party.mates[0]);
                }

                return;
            }
            // Mode 0 equips itemId in the slot mapped by slotOrder, but only if that id is in the
            // bag. Mode 1 removes whatever is currently in that slot; other cases change nothing.
            case 107: {
                int mateIndex = this.readScriptValue();
                int mode = this.readScriptValue();
                int itemId = this.readScriptValue();
                int slot = this.readScriptValue();
                PlayerCharacter mate = (PlayerCharacter)GameState.party.mates[mateIndex];
                Item current = GameMenu.getEquipItem(mate, PlayerCharacter.slotOrder[slot]);
                Item replacement = null;

                for(int i = 0; i < GameState.party.bagIds.length; ++i) {
                    if (GameState.party.bagIds[i] == itemId) {
                        replacement = GameDataTables.loadRecord(0, itemId);
                        break;
                    }
                }

                if (mode == 0 && replacement != null) {
                    mate.replaceEquip(PlayerCharacter.slotOrder[slot], current, replacement);
                } else if (mode == 1 && current != null) {
                    mate.replaceEquip(PlayerCharacter.slotOrder[slot], current, null);
                }

                return;
            }
            // Rebuilds GameMenu.heroes from the party, then stores 1 when the mate's slot holds
            // itemId, and 0 when it holds another item or nothing.
            case 108: {
                int mateIndex = this.readScriptValue();
                int slot = this.readScriptValue();
                int itemId = this.readScriptValue();
                this.readScriptInt();
                int result = this.readScriptInt();
                GameMenu.heroes = new PlayerCharacter[GameState.party.partySize];

                for(int i = 0; i < GameMenu.heroes.length; ++i) {
                    GameMenu.heroes[i] = null;
                    GameMenu.heroes[i] = (PlayerCharacter)GameState.party.mates[i];
                }

                Item equipped = GameMenu.heroes[mateIndex].getEquipInSlot(slot);
                if (equipped != null) {
                    GameState.storyFlags[result] = equipped.itemId == itemId ? 1 : 0;
                } else {
                    GameState.storyFlags[result] = 0;
                }

                return;
            }
            case 109:
                GameState.resetParty();
                return;
            // Codes without a case, such as 68 and 73, read no operands.
            default:
                return;
        }
    }

    /**
     * Three frames of a hit flash: each draws a 40-pixel band of random red lines across the
     * middle of the view, then the actor's frame beside it, jiggling 2 pixels each pass, followed
     * by an 800 ms pause. With flagBit1 set the actor starts at the right edge and shifts -2, +2,
     * -2. The scene is not re-rendered between frames.
     */
    private void flashHero(int index) {
        boolean facingRight = this.actors[index].flagBit1;
        int x = facingRight ? this.viewWidth - this.actors[index].hitBox[0] : 0 - this.actors[index].hitBox[2];
        int halfHeight = this.viewHeight / 2;
        int y = (this.actors[index].hitBox[3] - this.actors[index].hitBox[1]) / 2 + halfHeight;

        for(int pass = 0; pass < 3; ++pass) {
            GameState.frameStart();
            int lineY = (this.viewHeight - 40) / 2;
            int lineHeight;

            // Line heights are random from 1 to 5 and the last one is cut to the band's bottom.
            // With viewHeight 320 the band covers 140 to 180.
            for(int remaining = 40; remaining > 0; remaining -= lineHeight) {
                GameScreen.setColorRgb(MathUtil.randomInt(100, 255), 0, 0);
                lineHeight = MathUtil.randomInt(1, 5);
                if (lineY + lineHeight > (this.viewHeight - 40) / 2 + 40) {
                    lineHeight = (this.viewHeight - 40) / 2 + 40 - lineY;
                }

                GameScreen.fillRectRaw(0, lineY, this.viewWidth, lineHeight);
                lineY += lineHeight;
            }

            x += ((pass & 1) == 0 ? 1 : -1) * ((facingRight ? -1 : 1) * 2);
            this.actors[index].sprite.drawFrame(x, y, this.actors[index].flagBit1, this.actors[index].flagBit2, this.actors[index].frameId);
            this.actors[index].advanceFrame();
            GameState.frameEnd();
        }

        GameState.pause(800L);
    }

    /**
     * Reuses the last inactive actor of the template's type; if there is none, appends a copy with
     * animGroup set to its new index. Either way moveActorTo then places it and starts the action.
     */
    private Actor spawnActor(Actor template, int action, int x, int y) {
        Actor spawned = this.findActor(template.typeId, true);
        if (spawned == null) {
            spawned = template.duplicate();
            // A full actors array grows by 10 slots.
            if (this.actors.length == this.actorCount) {
                Actor[] grown = new Actor[this.actorCount + 10];

                for(int i = 0; i < this.actors.length; ++i) {
                    grown[i] = this.actors[i];
                }

                this.actors = null;
                this.actors = grown;
                // sortActors refills these from actors each frame, so they only need the room.
                this.drawList = new Actor[grown.length];
                this.sortedActors = new Actor[grown.length];
            }

            spawned.animGroup = (short)this.actorCount;
            this.actors[this.actorCount] = spawned;
            ++this.actorCount;
        }

        this.moveActorTo(spawned, action, x, y);
        return spawned;
    }

    private void setFocus(Actor actor) {
        this.prevFocusActor = this.focusActor;
        this.focusActor = actor;
    }

    // Finds the last inactive actor of the given type.
    private Actor findActor(int typeId, boolean reuse) {
        Actor found = null;

        for(int i = this.actorCount - 1; i >= 0; --i) {
            if (this.actors[i] != null && this.actors[i].typeId == typeId && !this.actors[i].active) {
                found = this.actors[i];
                break;
            }
        }

        return found;
    }

    /**
     * Builds the map and camera limits, then loads the sprite sheets and binds one to each actor
     * by typeId. A 30-column map with 16-pixel tiles is 480 wide, so with a 240-wide view
     * maxCameraX is 240. Also resets Actor.STATE_NORMAL, rebuilds the hero chain and refreshes the
     * unlock and upgrade menus, reporting progress 84 to 92.
     */
    private void loadLevel() throws IOException {
        if (this.mapId >= 0) {
            this.tileMap = MapGrid.load(this.mapId, this.viewWidth, this.viewHeight);
            this.mapWidth = this.tileMap.tileWidth * this.tileMap.cols;
            this.mapHeight = this.tileMap.tileHeight * this.tileMap.rows;
            this.maxCameraX = Math.max(0, this.mapWidth - this.viewWidth);
            this.maxCameraY = Math.max(0, this.mapHeight - this.viewHeight);
            // fastDraw is set only when every map object from 0 up to the first group's layer (or
            // up to the last object when there are no groups) is of type 2 or 3.
            int lastLayer = this.triggerIndexes.length > 0 ? this.triggerIndexes[0] : this.tileMap.objectCount - 1;
            boolean fast = true;

            for(int i = 0; i <= lastLayer; ++i) {
                if (this.tileMap.objects[i].objectType != 2 && this.tileMap.objects[i].objectType != 3) {
                    fast = false;
                    break;
                }
            }

            this.tileMap.fastDraw = fast;
        }

        GameState.setLoadingProgress(84);
        this.sheets = SpriteSheet.loadAll(this.levelTimes);
        GameState.setLoadingProgress(85);
        Actor.STATE_NORMAL = 0;

        for(int i = 0; i < this.actorCount; ++i) {
            this.actors[i].sprite = this.sheets[this.actors[i].typeId];
            this.actors[i].initSpecial();
        }

        this.refreshHeroes();
        GameState.setLoadingProgress(90);
        GameMenu.refreshUnlocks((PlayerCharacter)GameState.party.mates[0]);
        GameMenu.updateUpgradeBadge();
        GameState.setLoadingProgress(92);
    }

    /**
     * Draws the map and actor groups, then the level name, skill hints and night effect. With
     * fastDraw, all map layers are drawn in one call and each group follows on top. Otherwise
     * every map layer is drawn first and groups are drawn inside a loop over layers, group i when
     * its entry equals the layer. Without groups, group 0 is drawn after the map. Whenever the
     * group loop reaches its last group, the pointer, wind update and hints are drawn just before
     * it.
     */
    private void drawScene() {
        if (this.tileMap != null && this.tileMap.fastDraw) {
            this.tileMap.drawLayers(0, this.tileMap.objectCount - 1);
            if (this.triggerIndexes.length == 0) {
                this.drawLayer(0);
            }

            for(int i = 0; i < this.triggerIndexes.length; ++i) {
                if (i == this.triggerIndexes.length - 1) {
                    this.drawOverlay();
                    if ((this.overlayFlags & 16) != 0) {
                        BattleController.updateWind();
                    }

                    drawSkillHints();
                }

                this.drawLayer(i);
            }
        } else if (this.tileMap != null) {
            for(int layer = 0; layer < this.tileMap.objectCount; ++layer) {
                this.tileMap.drawLayer(layer);
            }

            for(int layer = 0; layer < this.tileMap.objectCount; ++layer) {
                for(int i = 0; i < this.triggerIndexes.length; ++i) {
                    if (i == this.triggerIndexes.length - 1) {
                        this.drawOverlay();
                        if ((this.overlayFlags & 16) != 0) {
                            BattleController.updateWind();
                        }

                        drawSkillHints();
                    }

                    if (this.triggerIndexes[i] == layer) {
                        this.drawLayer(i);
                    }
                }
            }

            if (this.triggerIndexes.length == 0) {
                this.drawLayer(0);
            }
        }

        // The level name is drawn at (50, 2) every frame, and drawSkillHints runs again here after
        // the map.
        GameScreen.drawStringColored(GameState.scene.name, 50, 2, 0, GameScreen.plainColors);
        drawSkillHints();
        if ((this.overlayFlags & 32) != 0) {
            GameScreen.dimScreen();
            if (this.nightIndex >= 0) {
                // Window positions are stored as x, y pairs.
                for(int i = 0; i < GameState.nightWindows[this.nightIndex].length; ++i) {
                    // With entries [100, 40, 300, 60], camera (20, 10) draws windows at (80, 30)
                    // and (280, 50).
                    int x = GameState.nightWindows[this.nightIndex][i] - this.cameraX;
                    ++i;
                    GameScreen.drawImageAligned(this.nightImg, x, GameState.nightWindows[this.nightIndex][i] - this.cameraY, 0);
                }
            }
        }

    }

    /**
     * Points from the hero to the trigger actor while triggers are enabled and the index is in
     * range, then resets the clip to the whole screen.
     */
    private void drawOverlay() {
        if (this.triggerEnabled && this.triggerActor >= 0 && this.triggerActor < this.actors.length && this.heroActor != null) {
            GameMenu.drawPointer(this.actors[this.triggerActor], this.heroActor);
        }

        GameScreen.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    }

    /**
     * Draws the timer, then the flash fill on frames where the decremented flashTimer is even.
     */
    private static void drawHud() {
        drawTimer();
        if (flashTimer > 0 && (--flashTimer & 1) == 0) {
            GameScreen.fillScreenWithColor(flashColor);
        }

    }

    public static void clearHud() {
    }

    /**
     * The display shows playTime / 12 + 1 seconds, so playTime 1500 gives 126 seconds, shown as
     * "2:06"; seconds below 10 get a leading zero. Digits are drawn with the image font at the
     * right edge.
     */
    public static void drawTimer() {
        if (playTime > 0) {
            Image digits = GameState.cachedImage("/ui_bignumber.png");
            int seconds = playTime / 12 + 1;
            int minutes = seconds / 60;
            int rest = seconds % 60;
            StringBuffer buffer = new StringBuffer();
            buffer.append(minutes);
            buffer.append(":");
            if (rest < 10) {
                buffer.append("0");
            }

            GameScreen.drawTextWithImageFont(digits, buffer.append(rest).toString(), UiPainter.bigNumberWidths, GameScreen.screenWidth() - 5, 5, 24);
        }

    }

    /**
     * Java division truncates toward zero, so from 0 the counter steps down through -1 to -11 and
     * is reset to 0 when it reaches -12; drawTimer shows nothing for any of these values.
     */
    public static void tickTimer() {
        if (--playTime / 12 + 1 <= 0) {
            playTime = 0;
        }

    }

    /**
     * Draws the overlay effects while overlayOn is set, in the order snow, rain, sun, black fill.
     * The black fill is drawn last and covers the view, but renderFrame draws the HUD and dialog
     * after it.
     */
    private void drawWeather() {
        if (this.overlayOn) {
            if ((this.overlayFlags & 2) != 0) {
                Random random = new Random();
                if (!snowInitialized) {
                    for(int i = 0; i < weatherParticles; ++i) {
                        snowX[i] = i * 8;
                        // nextInt() % 100 lies between -99 and 99, so a flake can start up to a
                        // view height above the camera; kinds come out from -5 to 5.
                        snowY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
                        snowSpeed[i] = random.nextInt() % 6 + 10;
                        snowDrift[i] = Math.abs(random.nextInt() % 5 + 3);
                        snowKind[i] = (byte)(random.nextInt() % 6);
                    }

                    snowInitialized = true;
                } else {
                    GameScreen.setColorRgb(167, 167, 167);
                    if (weatherEnabled && shakeTimer <= 1) {
                        shakeTimer = random.nextInt() % 80 + 20;
                        shakeOffset = Math.abs(random.nextInt() % 5);
                    }

                    for(int i = 0; i < weatherParticles; ++i) {
                        if (weatherEnabled) {
                            // Kind 0 moves 5 down and 3 left and is drawn as a short diagonal; any
                            // other kind moves 7 down and 5 left and is drawn as a 13-pixel
                            // streak.
                            if (snowKind[i] == 0) {
                                snowY[i] += 5;
                                snowX[i] -= 3;
                            } else {
                                snowY[i] += 7;
                                snowX[i] -= 5;
                            }

                            // Wraps a particle back into the view on each axis. With viewHeight
                            // 320 and cameraY 100, y 425 gives (425 - 100 + 320) % 320 + 100 =
                            // 105. Adding the view size keeps the left side of % non-negative for
                            // particles less than one view above the camera.
                            snowY[i] = (snowY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
                            snowX[i] = (snowX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
                            // Drift takes a random walk of +1 or -1 and is held between 0 and 5,
                            // with a value above 5 set to 4.
                            int roll = random.nextInt() % 10;
                            if (roll > 8) {
                                snowDrift[i]++;
                            }

                            if (roll < 2) {
                                snowDrift[i]--;
                            }

                            if (snowDrift[i] < 0) {
                                snowDrift[i] = 0;
                            }

                            if (snowDrift[i] > 5) {
                                snowDrift[i] = 4;
                            }
                        }

                        if (snowKind[i] == 0) {
                            GameScreen.drawLineRaw(snowX[i] - this.cameraX, snowY[i] - this.cameraY, snowX[i] - this.cameraX - 1, snowY[i] - this.cameraY + 1);
                        } else {
                            GameScreen.drawLineRaw(snowX[i] - this.cameraX, snowY[i] - this.cameraY, snowX[i] - this.cameraX - 7, snowY[i] - this.cameraY + 13);
                        }
                    }
                }
            }

            if ((this.overlayFlags & 4) != 0) {
                this.drawRain();
            }

            // The offset rises to 3, falls to -3 and rises again; the three images move against
            // each other around their fixed spots.
            if ((this.overlayFlags & 8) != 0) {
                int offset;
                if (this.sunRight) {
                    offset = this.sunOffset + 1;
                    this.sunOffset = offset;
                } else {
                    offset = this.sunOffset - 1;
                    this.sunOffset = offset;
                }

                this.sunOffset = offset;
                if (this.sunOffset > 2) {
                    this.sunRight = false;
                } else if (this.sunOffset < -2) {
                    this.sunRight = true;
                }

                GameScreen.drawImageAligned(this.sunImgA, this.sunOffset - 5 + 1, 45 - this.sunOffset, 0);
                GameScreen.drawImageAligned(this.sunImgB, -5 - this.sunOffset, this.sunOffset + 25, 0);
                GameScreen.drawImageAligned(this.sunImgC, this.sunOffset - 5, 0 - this.sunOffset - 1, 0);
            }

            if ((this.overlayFlags & 1) != 0) {
                GameScreen.setColor(0);
                GameScreen.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
            }

        }
    }

    /**
     * Rain particles live in world coordinates. The first call seeds all 120 and draws nothing.
     * Later calls move each particle right by its drift of -1, 0 or 1 and down by 1, wrap it into
     * the view, and draw a dot for kind 0 or a one-pixel line for any other kind.
     */
    private void drawRain() {
        int i = 0;
        Random random = new Random();
        if (!rainInitialized) {
            for(; i < 120; ++i) {
                snowX[i] = random.nextInt() % 100 * this.viewWidth / 100 + this.cameraX;
                snowY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
                snowDrift[i] = random.nextInt() % 2;
                snowKind[i] = (byte)(random.nextInt() % 2);
            }

            rainInitialized = true;
        } else {
            GameScreen.setColorRgb(255, 255, 255);
            if (weatherEnabled) {
                if (shakeTimer > 1) {
                    --shakeTimer;
                } else {
                    // shakeOffset is rolled again until it is nonzero, so it ends as -1 or 1.
                    shakeTimer = random.nextInt() % 8 + 20;
                    shakeOffset = random.nextInt() % 2;

                    while(shakeOffset == 0) {
                        shakeOffset = random.nextInt() % 2;
                    }
                }
            }

            for(; i < 120; ++i) {
                if (weatherEnabled) {
                    snowX[i] += snowDrift[i];
                    snowY[i]++;
                    snowX[i] = (snowX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
                    snowY[i] = (snowY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
                }

                if (snowKind[i] != 0) {
                    GameScreen.drawLineRaw(snowX[i] - this.cameraX, snowY[i] - this.cameraY, snowX[i] - this.cameraX, snowY[i] - this.cameraY);
                } else {
                    GameScreen.drawDot(snowX[i] - this.cameraX, snowY[i] - this.cameraY);
                }
            }
        }

    }

    /**
     * Shown only on field levels other than level 0, outside battle and when no cutscene is
     * running. The left side shows a plain skill label, or a badge with the count while upgrades
     * are available; the right side does the same for unlocks.
     */
    private static void drawSkillHints() {
        if (GameState.scene != null && GameState.level != 0 && BattleController.instance == null && GameState.scene.scriptDone) {
            if (!GameMenu.canUpgradeSkill || GameMenu.upgradeCount <= 0) {
                GameScreen.drawStringColored("技能", 7, 30, 0, GameScreen.plainColors);
            }

            if (GameMenu.unlockCount <= 0) {
                GameScreen.drawStringColored("提示", GameScreen.screenWidth() - 5, 30, 24, GameScreen.plainColors);
            }

            if (GameMenu.canUpgradeSkill && GameMenu.upgradeCount > 0) {
                GameMenu.upgradeBadge.drawAt(0, 0);
                GameMenu.upgradeBadge.advanceFrame();
                GameScreen.drawStringColored(String.valueOf(GameMenu.upgradeCount), 32, 60, 36, GameScreen.plainColors);
                GameScreen.drawStringColored("技能", 7, 65, 0, GameScreen.plainColors);
            }

            if (GameMenu.hasUnlockable && GameMenu.unlockCount > 0) {
                GameMenu.unlockBadge.drawAt(0, 0);
                GameMenu.unlockBadge.advanceFrame();
                GameScreen.drawStringColored(String.valueOf(GameMenu.unlockCount), GameScreen.screenWidth() - 7, 60, 40, GameScreen.plainColors);
                GameScreen.drawStringColored("提示", GameScreen.screenWidth() - 5, 65, 24, GameScreen.plainColors);
            }
        }

    }

    /**
     * Moves the camera toward the position that centres the focus, by at most scrollSpeed per axis
     * and without overshooting: with speed 8, camera 100 and target 113, it goes to 108 and then
     * 113. A snap replaces the step, and clamping to the min/max bounds comes last. The tile map
     * is then told the final view position.
     */
    private void updateCamera() {
        if (this.focusActor != null) {
            this.targetX = this.focusActor.posX - (this.viewWidth >> 1);
            this.targetY = this.focusActor.posY - (this.viewHeight >> 1);
        }

        if (this.cameraX < this.targetX) {
            this.cameraX += this.scrollSpeed;
            if (this.cameraX > this.targetX) {
                this.cameraX = this.targetX;
            }
        }

        if (this.cameraX > this.targetX) {
            this.cameraX -= this.scrollSpeed;
            if (this.cameraX < this.targetX) {
                this.cameraX = this.targetX;
            }
        }

        if (this.cameraY < this.targetY) {
            this.cameraY += this.scrollSpeed;
            if (this.cameraY > this.targetY) {
                this.cameraY = this.targetY;
            }
        }

        if (this.cameraY > this.targetY) {
            this.cameraY -= this.scrollSpeed;
            if (this.cameraY < this.targetY) {
                this.cameraY = this.targetY;
            }
        }

        if (this.snapCamera || !this.followCamera) {
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
            this.snapCamera = false;
        }

        int x = this.cameraX;
        int y = this.cameraY;
        this.cameraX = MathUtil.clamp(x, this.minCameraX, this.maxCameraX);
        this.cameraY = MathUtil.clamp(y, this.minCameraY, this.maxCameraY);
        if (this.tileMap != null) {
            MapGrid grid = this.tileMap;
            int newX = this.cameraX;
            int newY = this.cameraY;
            // A jump larger than one tile forces a full map redraw.
            if (Math.abs(newX - grid.viewX) > grid.tileWidth) {
                grid.needsRedraw = true;
            }

            if (Math.abs(newY - grid.viewY) > grid.tileHeight) {
                grid.needsRedraw = true;
            }

            grid.viewX = newX;
            grid.viewY = newY;
        }

    }

    // Collects visible actors and insertion-sorts them by y for drawing.
    private void sortActors() {
        this.visibleCount = 0;

        for(int i = 0; i < this.actorCount; ++i) {
            Actor actor = this.actors[i];
            if (actor != null && actor.onScreen && actor.active) {
                this.drawList[this.visibleCount++] = actor;
            }
        }

        this.sortedCount = 0;

        for(int i = 0; i < this.visibleCount; ++i) {
            Actor actor = this.drawList[i];
            if (actor.onScreen && actor.idle) {
                int pos;
                // Insertion point: the first sorted actor whose posY is not below the new one.
                // Inserting y 30 into [10, 30, 50] gives [10, 30new, 30, 50], so among equal y the
                // later drawList entry is drawn first.
                for(pos = 0; pos < this.sortedCount && this.sortedActors[pos].posY < actor.posY; ++pos) {
                }

                for(int j = this.sortedCount; j > pos; --j) {
                    this.sortedActors[j] = this.sortedActors[j - 1];
                }

                this.sortedActors[pos] = actor;
                ++this.sortedCount;
            }
        }

    }

    /**
     * pushScript and popScript must pair up; see the stack fields for the nesting limit.
     */
    private void pushScript() {
        this.scriptStack[this.scriptStackTop] = this.scriptData;
        this.scriptStackPos[this.scriptStackTop] = this.scriptPos;
        ++this.scriptStackTop;
    }

    private void popScript() {
        --this.scriptStackTop;
        this.scriptData = this.scriptStack[this.scriptStackTop];
        this.scriptPos = this.scriptStackPos[this.scriptStackTop];
    }

    // Condition kinds: 0 = comparison, 1 = all sub-conditions, otherwise any sub-condition.
    private boolean evalCondition() {
        boolean result = false;
        int kind = this.readScriptInt();
        // A comparison takes 6 words: kind, a two-word left operand, op, and a two-word right
        // operand. Ops 0 to 5 are ==, !=, <, >, <= and >=; any other op gives false but still
        // consumes its words.
        if (kind == 0) {
            int left = this.readScriptValue();
            int op = this.readScriptInt();
            int right = this.readScriptValue();
            switch(op) {
                case 0:
                    result = left == right;
                    break;
                case 1:
                    result = left != right;
                    break;
                case 2:
                    result = left < right;
                    break;
                case 3:
                    result = left > right;
                    break;
                case 4:
                    result = left <= right;
                    break;
                case 5:
                    result = left >= right;
            }
        } else {
            // Every sub-condition is evaluated even after the result is known, because evaluating
            // one is what moves the cursor past it; stopping early would leave the cursor inside
            // the list.
            int count;
            if (kind == 1) {
                count = this.readScriptInt();
                result = true;

                for(int i = 0; i < count; ++i) {
                    if (!this.evalCondition()) {
                        result = false;
                    }
                }
            } else {
                count = this.readScriptInt();
                result = false;

                for(int i = 0; i < count; ++i) {
                    if (this.evalCondition()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private int readScriptInt() {
        return this.scriptData[this.scriptPos++];
    }

    // Operand kinds: 1 = scene or input value, 2 = script variable, otherwise a literal.
    private int readScriptValue() {
        int kind = this.readScriptInt();
        int value = this.readScriptInt();
        switch(kind) {
            case 1:
                switch(value) {
                    case 0:
                        value = this.varBase;
                        break;
                    case 1:
                        value = this.varA;
                        break;
                    case 2:
                        value = this.varB;
                        break;
                    case 3:
                        value = this.varC;
                        break;
                    case 4:
                        value = this.varD;
                        break;
                    case 5:
                        value = this.varE;
                        break;
                    case 6:
                        value = this.varF;
                        break;
                    case 7:
                        value = this.varG;
                        break;
                    case 8:
                        value = this.varH;
                        break;
                    case 9:
                        value = this.varI;
                        break;
                    // Values 10 to 23 test one key bit, number value - 10: 10 tests bit 1 and 23
                    // tests bit 8192. The result is 1 when GameScreen reports that key pressed and
                    // 0 otherwise.
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        value -= 10;
                        if (GameScreen.isKeyPressed(1 << value)) {
                            value = 1;
                        } else {
                            value = 0;
                        }
                        break;
                    case 24:
                        value = GameScreen.screenWidth();
                        break;
                    case 25:
                        value = GameScreen.screenHeight();
                        break;
                    // Values 26 to 29 read as 0, and values from 31 up fall through unchanged as
                    // literals.
                    case 26:
                        value = 0;
                        break;
                    case 27:
                        value = 0;
                        break;
                    case 28:
                        value = 0;
                        break;
                    case 29:
                        value = 0;
                        break;
                    case 30:
                        value = this.varJ;
                }
                break;
            case 2:
                // The value word is used as an index into GameState.storyFlags.
                value = GameState.storyFlags[value];
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Steps over an action block without running it, reading the word before each action as the
     * size of the action in bytes and halving it into words. An action 21 entry is its code plus
     * one two-word operand, three words, so its length word must be 6 for the skip of 3 to land on
     * the next entry.
     */
    private void skipActions() {
        this.readScriptInt();
        int count = this.readScriptInt();

        for(int i = 0; i < count; ++i) {
            this.addScriptDelay(this.readScriptInt() >> 1);
        }

    }

    /**
     * Returns true at once when everything is already unlocked. Otherwise it offers purchase 8; on
     * success it saves the unlock, shows a banner and plays sound 7, and on refusal it shows a
     * banner and returns false.
     */
    public static boolean tryUnlockSkill() {
        boolean unlocked = true;
        if (!GameState.unlockAll) {
            if (GameMenu.confirmPurchase(8)) {
                GameState.unlockAll = true;
                GameMenu.showBanner("恭喜领悟妙手空空", 15, false);
                GameState.saveUnlocks();
                GameState.playSound(7);
            } else {
                GameMenu.showBanner("有些东西错过就不再", 15, false);
                unlocked = false;
            }
        }

        return unlocked;
    }

    /**
     * Picks the first actor with flag 131072 whose option check passes and enables the pointer;
     * when no actor matches, triggerActor becomes -1 and the pointer stays hidden. The scan covers
     * the spare null slots too.
     */
    private void findTriggerActor() {
        this.triggerEnabled = false;

        for(int i = 0; i < this.actors.length; ++i) {
            Actor actor = this.actors[i];
            if (actor != null && (actor.flags & 131072) != 0 && actor.checkOptionMatch()) {
                this.triggerActor = i;
                this.triggerEnabled = true;
                return;
            }
        }

        this.triggerActor = -1;
    }

    /**
     * Opens "/s" + index / 10, reads a count and that many int offsets, and skips by entry index %
     * 10 - 1, counted from the end of the table. Index 23 uses file /s2 and its third entry; an
     * index ending in 0 matches no entry, so the offset stays 0 and the first record is read. Any
     * failure is swallowed and the partly filled scene is returned.
     */
    public static GameScene loadScene(int index, int viewWidth, int viewHeight) {
        GameState.showLoading();
        GameState.setLoadingProgress(15);
        GameScene scene = new GameScene();

        try {
            int file = index / 10;
            DataInputStream stream = MathUtil.openResource("/s" + file);
            GameState.setLoadingProgress(17);
            int count = stream.readUnsignedShort();
            GameState.setLoadingProgress(18);
            int offset = 0;

            for(int i = 0; i < count; ++i) {
                int value = stream.readInt();
                if (i == index % 10 - 1) {
                    offset = value;
                }
            }

            stream.skipBytes(offset);
            GameState.setLoadingProgress(20);
            scene.readLevelData(stream);
            // The view size must be set before loadLevel, which derives the map and camera bounds
            // from it.
            scene.viewWidth = viewWidth;
            scene.viewHeight = viewHeight;
            stream.close();
            scene.loadLevel();
        } catch (Throwable ignored) {
        }

        return scene;
    }

    /**
     * Reads the level record in this order: UTF name, short map id, byte-counted longs,
     * byte-counted trigger layers, short-counted UTF strings, short-counted actors, short-counted
     * scripts, one action stream per script, then short-counted trigger tables. Progress moves
     * from 25 to 55.
     */
    private void readLevelData(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.mapId = stream.readShort();
        byte sheetCount = stream.readByte();
        // Counts read with readByte are signed, so a count above 127 is negative and the array
        // allocation throws.
        this.levelTimes = new long[sheetCount];

        for(int i = 0; i < sheetCount; ++i) {
            this.levelTimes[i] = stream.readLong();
        }

        GameState.setLoadingProgress(25);
        byte triggerCount = stream.readByte();
        this.triggerIndexes = new byte[triggerCount];

        for(int i = 0; i < triggerCount; ++i) {
            this.triggerIndexes[i] = stream.readByte();
        }

        GameState.setLoadingProgress(30);
        short stringCount = stream.readShort();
        this.strings = new String[stringCount];

        for(int i = 0; i < stringCount; ++i) {
            this.strings[i] = stream.readUTF();
        }

        GameState.setLoadingProgress(35);
        short actorTotal = stream.readShort();
        this.actorCount = actorTotal;
        // Ten spare slots let spawnActor add actors before it has to grow the arrays.
        this.actors = new Actor[actorTotal + 10];
        this.drawList = new Actor[actorTotal + 10];
        this.sortedActors = new Actor[actorTotal + 10];

        for(int i = 0; i < actorTotal; ++i) {
            this.actors[i] = new Actor(this);
            this.actors[i].loadFromStream(stream);
            this.actors[i].animGroup = (short)i;
        }

        GameState.setLoadingProgress(40);
        short scriptCount = stream.readShort();
        this.scripts = new short[scriptCount][][];

        for(int i = 0; i < scriptCount; ++i) {
            byte trackCount = stream.readByte();
            this.scripts[i] = new short[trackCount][];

            for(int j = 0; j < trackCount; ++j) {
                // Lengths are stored in bytes and halved into shorts, so a stored 20 gives 10
                // shorts.
                int length = stream.readShort() >> 1;
                this.scripts[i][j] = new short[length];

                for(int k = 0; k < length; ++k) {
                    this.scripts[i][j][k] = stream.readShort();
                }
            }
        }

        this.scriptOffsets = new short[scriptCount][];

        for(int i = 0; i < scriptCount; ++i) {
            int length = stream.readShort() >> 1;
            this.scriptOffsets[i] = new short[length];

            for(int j = 0; j < length; ++j) {
                this.scriptOffsets[i][j] = stream.readShort();
            }
        }

        GameState.setLoadingProgress(45);
        short tableCount = stream.readShort();
        this.jumpTables = new byte[tableCount][];
        this.jumpTargets = new short[tableCount][];

        for(int i = 0; i < tableCount; ++i) {
            byte entryCount = stream.readByte();
            this.jumpTables[i] = new byte[entryCount];

            for(int j = 0; j < entryCount; ++j) {
                this.jumpTables[i][j] = stream.readByte();
            }

            int length = stream.readShort() >> 1;
            this.jumpTargets[i] = new short[length];

            for(int j = 0; j < length; ++j) {
                this.jumpTargets[i][j] = stream.readShort();
            }
        }

        GameState.setLoadingProgress(55);
    }

    /**
     * Offers a paid challenge worth exp * expScale experience. Only if the player confirms and
     * spendMoney succeeds does each party member's rank grow by that amount, after which a battle
     * with escape allowed runs. The result is true whenever the purchase went through, whatever
     * the battle's outcome. The && means no money is spent when the player declines.
     */
    private boolean buyLevel(int cost, int exp, int team) {
        boolean bought = false;
        int gained = exp * GameState.expScale;
        StringBuffer question = new StringBuffer("花费");
        question.append(cost).append("银挑战，胜利后可获得").append(gained).append("点经验，是否挑战？");
        if (GameMenu.confirmDialog(question.toString()) && GameState.party.spendMoney(cost)) {
            for(int i = 0; i < GameState.party.partySize; ++i) {
                GameState.party.mates[i].rank += gained;
            }

            this.startBattle(team, true, false);
            StringBuffer notice = new StringBuffer();
            notice.append("全体获取").append(gained).append("经验");
            GameMenu.showDialogText(notice.toString(), 3, 20, false);
            bought = true;
        }

        return bought;
    }

    /**
     * Shows scrolling lines in mode 2, then switches to scene 0.
     */
    public static void showMessage(String text) {
        GameMenu.showScrollingLines(text, 2);
        GameState.changeScene(0, -1, -1, -1);
    }

    /**
     * Flight is allowed when unlockFlag3 is set or overlay bit 64 is on. Otherwise, with
     * offerPurchase, feature 3 is offered; without it, one of two banners is shown depending on
     * paymentEnabled and false is returned.
     */
    public static boolean tryFlight(boolean offerPurchase) {
        boolean allowed = true;
        if (!GameState.unlockFlag3 && (GameState.scene.overlayFlags & 64) == 0) {
            if (offerPurchase) {
                if (GameMenu.tryUnlockFeature(3)) {
                    GameMenu.showBanner("恭喜领悟飞行技能", 15, false);
                    GameState.playSound(7);
                } else {
                    GameMenu.showBanner("脚踏实地也很好", 15, false);
                    allowed = false;
                }
            } else {
                if (GameState.paymentEnabled) {
                    GameMenu.showBanner("打开系统菜单，购买飞行技能。", 15, false);
                } else {
                    GameMenu.showBanner("由于剧情需要，该功能暂时关闭", 15, false);
                }

                allowed = false;
            }
        }

        return allowed;
    }

    /**
     * Sets active on every actor carrying flag 65536; runScript turns them off for a cutscene and
     * back on afterwards.
     */
    private void setWeather(boolean active) {
        for(int i = 0; i < this.actorCount; ++i) {
            if ((this.actors[i].flags & 65536) != 0) {
                this.actors[i].active = active;
            }
        }

    }

    /**
     * Restarts the actor's current action and draws it centred on a black view until the animation
     * ends, then flashes for 7 frames.
     */
    private void flyHero(int index, int colorMode) {
        int centerX = this.viewWidth / 2;
        int centerY = this.viewHeight / 2;
        this.actors[index].setActionId(this.actors[index].actionId, true);

        while(!this.actors[index].animEnded) {
            GameState.frameStart();
            GameScreen.setColor(0);
            GameScreen.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
            this.actors[index].sprite.drawFrame(centerX, centerY, this.actors[index].flagBit1, this.actors[index].flagBit2, this.actors[index].frameId);
            this.actors[index].advanceFrame();
            GameState.frameEnd();
        }

        this.flashScreen(7, colorMode);
    }

    /**
     * Odd frames use colour 16777215 for mode 0, 16711680 for mode 1 and 0 otherwise, and even
     * frames use 0. Seven frames give three coloured frames, at i = 1, 3 and 5.
     */
    private void flashScreen(int frames, int colorMode) {
        for(int i = 0; i < frames; ++i) {
            GameState.frameStart();
            int color;
            if ((i & 1) != 0) {
                if (colorMode == 0) {
                    color = 16777215;
                } else if (colorMode == 1) {
                    color = 16711680;
                } else {
                    color = 0;
                }
            } else {
                color = 0;
            }

            GameScreen.setColor(color);
            GameScreen.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
            GameState.frameEnd();
        }

    }

    /**
     * All scene images are unloaded before the battle and reloaded by reloadResources afterwards.
     * Returns true for any battleResult other than 1.
     */
    public final boolean startBattle(int teamId, boolean canEscape, boolean autoSkip) {
        boolean won = false;
        // Frees the map and sheet images before loading battle data; reloadResources brings them
        // back once the battle is over.
        this.flashScreen(5, 0);
        GameState.showLoading();
        GameState.setLoadingProgress(3);
        if (this.tileMap != null) {
            this.tileMap.unloadImages();
        }

        for(int i = 0; i < this.sheets.length; ++i) {
            if (this.sheets[i] != null) {
                this.sheets[i].unloadImage();
            }
        }

        GameState.setLoadingProgress(5);
        GameState.collectGarbage();
        GameState.setLoadingProgress(10);
        EnemyTeam.resetDeletedNames();
        GameState.setLoadingProgress(15);
        if (GameState.musicEnabled) {
            MathUtil.playMusic(2, true);
        }

        UiPainter.loadResources();
        GameMenu.saveHeroList();
        GameState.setLoadingProgress(30);
        // Each distinct enemy id is loaded once, and every team slot gets its own clone, so
        // repeated ids don't share state.
        EnemyTeam team = new EnemyTeam(teamId);
        Enemy[] enemies = GameState.loadEnemies(MathUtil.uniqueIds(team.mateIds, true));
        GameState.setLoadingProgress(45);
        System.out.println("et.mateid.length=" + team.mateIds.length + ",et.mates.length=" + team.mates.length);

        for(int i = 0; i < team.mateIds.length; ++i) {
            team.mates[i] = (Enemy)enemies[team.mateIds[i]].clone();
        }

        GameState.setLoadingProgress(50);
        BattleController.canEscape = canEscape;
        BattleController.autoSkip = autoSkip;
        BattleController battle = new BattleController(team);
        // A script's battle (actions 57 and 71) is a story battle; a patrol's (autoSkip) is not.
        battle.storyBattle = !autoSkip;
        GameState.setLoadingProgress(60);

        // A failure while loading battle assets is ignored and the battle still runs.
        try {
            battle.loadBattleAssets();
        } catch (Throwable ignored) {
        }

        GameState.setLoadingProgress(100);
        GameState.hideLoading();
        battle.runBattle();
        GameState.showLoading();
        GameState.setLoadingProgress(6);
        battle.releaseAssets();
        GameState.setLoadingProgress(30);
        // The result is read before BattleController.instance is cleared.
        int result = battle.battleResult;
        BattleController.instance = null;
        BattleController.currentScript = null;
        BattleController.nextScript = null;
        GameState.setLoadingProgress(36);
        UiPainter.unloadResources();
        GameState.setLoadingProgress(45);
        GameMenu.restoreHeroList();
        GameState.setLoadingProgress(58);
        EnemyTeam.flushDeletedNames();
        GameState.setLoadingProgress(65);
        GameState.setLoadingProgress(80);
        this.reloadResources();
        GameState.setLoadingProgress(99);
        if (GameState.musicEnabled) {
            MathUtil.playMusic(1, true);
        }

        GameState.setLoadingProgress(100);
        GameState.hideLoading();
        if (result != 1) {
            won = true;
        }

        return won;
    }

    /**
     * For each table entry equal to event: pushes the cursor, starts the table's bytecode at 0,
     * clears scriptWait and evaluates the condition. When it holds, input is blocked while up to
     * count actions run, stopping early if one sets scriptWait. Each action skips its length word.
     * The cursor is then popped and hero speed set to 11 in state 2 and 8 otherwise. An event
     * listed twice in a table runs that table twice.
     */
    public final void updateTriggers(int event) {
        if (this.jumpTables != null) {
            for(int table = 0; table < this.jumpTables.length; ++table) {
                for(int entry = 0; entry < this.jumpTables[table].length; ++entry) {
                    if (event == this.jumpTables[table][entry]) {
                        this.pushScript();
                        this.scriptData = this.jumpTargets[table];
                        this.scriptPos = 0;
                        this.scriptWait = false;
                        if (this.evalCondition()) {
                            GameScreen.acceptInput = false;
                            short count = this.scriptData[this.scriptPos++];

                            for(int i = 0; i < count && !this.scriptWait; ++i) {
                                ++this.scriptPos;
                                this.runAction(this.scriptData[this.scriptPos++]);
                            }

                            GameScreen.acceptInput = true;
                        }

                        this.popScript();
                        if (this.heroActor != null && Actor.state != 2) {
                            this.heroActor.speed = 8;
                        } else if (this.heroActor != null && Actor.state == 2) {
                            this.heroActor.speed = 11;
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws one full frame in a fixed order: camera, sort, scene, weather, system overlay, HUD,
     * speed lines, and the picture dialog on top (over a black screen when centred).
     */
    public final void renderFrame() {
        this.updateCamera();
        this.sortActors();
        this.drawScene();
        this.drawWeather();
        GameScreen.drawSysAtt();
        drawHud();
        this.drawSpeedFx();
        if (this.dialogOpen) {
            if (this.dialogCenter) {
                GameScreen.fillScreenWithColor(0);
            }

            GameScreen.drawImageAligned(this.dialogImg, GameScreen.getAlignFlags(this.dialogLeft, this.dialogRight), this.dialogX, this.dialogY, 20);
            this.dialogActor.drawAt(0, 0);
            this.dialogActor.advanceFrame();
        }

    }

    /**
     * Same as renderFrame without the speed lines and dialog, with the system overlay optional.
     */
    public final void renderScene(boolean withEffects) {
        this.updateCamera();
        this.sortActors();
        this.drawScene();
        this.drawWeather();
        if (withEffects) {
            GameScreen.drawSysAtt();
        }

        drawHud();
    }

    /**
     * Draws the speed image in the four corners, shifting it 3 pixels outward on even frames.
     * During a battle the effect switches itself off after 6 frames; when off, the image is
     * dropped.
     */
    public final void drawSpeedFx() {
        if (!this.speedFx) {
            this.speedImg = null;
        } else {
            ++this.speedFrame;
            if (BattleController.instance != null) {
                this.speedFx = this.speedFrame <= 6;
            }

            int shake = this.speedFrame % 2 == 0 ? 3 : 0;
            GameScreen.drawImageRegion(this.speedImg, 0, 0, this.speedImg.getWidth(), this.speedImg.getHeight(), GameScreen.getAlignFlags(true, false), 0 - shake, 0 - shake, 20);
            GameScreen.drawImageAligned(this.speedImg, GameScreen.screenWidth() + shake, 0 - shake, 24);
            GameScreen.drawImageRegion(this.speedImg, 0, 0, this.speedImg.getWidth(), this.speedImg.getHeight(), GameScreen.getAlignFlags(true, true), 0 - shake, GameScreen.screenHeight() + shake, 36);
            GameScreen.drawImageRegion(this.speedImg, 0, 0, this.speedImg.getWidth(), this.speedImg.getHeight(), GameScreen.getAlignFlags(false, true), GameScreen.screenWidth() + shake, GameScreen.screenHeight() + shake, 40);
        }
    }

    /**
     * Animates the map tiles and steps the animation of every active actor, from the last index
     * down, without moving them.
     */
    public final void updateActors() {
        if (this.tileMap != null) {
            this.tileMap.animate();
        }

        for(int i = this.actorCount - 1; i >= 0; --i) {
            Actor actor = this.actors[i];
            if (actor.active) {
                actor.advanceFrame();
            }
        }

    }

    // Rebuilds the hero chain: the first party member leads, the others follow in order.
    public final void refreshHeroes() {
        short[] order = new short[GameState.party.partySize];
        MathUtil.copyArray(GameState.party.mateIds, 0, order, 0, order.length);

        // Old follow links are cleared first so heroes who left the party don't keep following.
        // Missing slots are skipped: with order [2, 0], slot 2 leads and slot 0 follows it.
        for(int i = 0; i < this.heroSlots.length; ++i) {
            if (this.heroSlots[i] != null) {
                this.heroSlots[i].followTarget = null;
            }
        }

        Actor previous = null;

        for(int i = 0; i < order.length; ++i) {
            if (this.heroSlots[order[i]] != null) {
                if (i == 0) {
                    this.heroActor = this.heroSlots[order[i]];
                    this.heroActor.followTarget = null;
                    this.focusActor = this.heroActor;
                    previous = this.heroActor;
                } else {
                    this.heroSlots[order[i]].followActor(previous);
                    previous = this.heroSlots[order[i]];
                }

                previous.active = true;
                previous.onScreen = true;
            }
        }

    }

    /**
     * Plays the level until running becomes false, then frees it. On entry it reloads images,
     * applies any pending hero action, fires event 0, draws one frame, starts music 0 on level 0
     * and 1 elsewhere, and fires event 1. Each frame handles at most one menu or skill input,
     * fires 8 on navigation keys and 3 every frame, and updates and renders actors. On exit it
     * fires event 2 and releases everything in stages, reporting progress 0 to 12.
     */
    public final void run() {
        int slot = 0;
        this.reloadResources();
        GameState.setLoadingProgress(100);
        GameState.hideLoading();
        if (this.heroActor != null) {
            if (GameState.pendingAction != -1) {
                this.heroActor.setActionId(GameState.pendingAction, true);
                GameState.pendingAction = -1;
            }

            // In hero state 2 the hero gets facing 8 and the attack direction in place of a
            // terrain check.
            if (Actor.state == 2) {
                this.heroActor.facing = 8;
                this.heroActor.direction = Actor.STATE_ATTACK;
            } else {
                this.heroActor.updateTerrainState();
            }
        }

        this.updateTriggers(0);
        GameState.frameStart();
        this.renderFrame();
        GameState.frameEnd();
        if (GameState.musicEnabled) {
            if (GameState.level == 0) {
                MathUtil.playMusic(0, true);
            } else {
                MathUtil.playMusic(1, true);
            }
        }

        this.updateTriggers(1);
        GameMenu.heroes = new PlayerCharacter[GameState.party.partySize];

        for(int i = 0; i < GameMenu.heroes.length; ++i) {
            GameMenu.heroes[i] = null;
            GameMenu.heroes[i] = (PlayerCharacter)GameState.party.mates[i];
            // While story flag 0 is 29 or below, a party member with one fixed name is shown under
            // another fixed display name.
            if (GameState.storyFlags[0] <= 29 && GameMenu.heroes[i].name.equals("小洁")) {
                GameMenu.heroes[i].name = "红衣女";
            }
        }

        while(this.running) {
            GameState.frameStart();
            // While the screen needs layout, the frame only waits 100 ms; rendering still runs.
            if (GameScreen.needsLayout) {
                GameState.pause(100L);
            } else {
                if (this.tileMap != null) {
                    this.tileMap.animate();
                }

                // The input checks form one else-if chain, so at most one menu or action opens per
                // frame. The two 50 by 50 touch areas at y 30 sit where drawSkillHints draws its
                // left and right labels.
                if (GameScreen.isKeyPressed(4096)) {
                    GameMenu.showSystemMenu(this);
                    GameScreen.resetKeys();
                } else if (GameScreen.isKeyPressed(8192)) {
                    GameMenu.showHeroMenu();
                    GameScreen.resetKeys();
                } else if (GameScreen.isKeyPressed(32)) {
                    GameScreen.enterSubmenu();
                    UiPainter.loadResources(2);
                    GameMenu.hasQuit = false;
                    GameMenu.showQuestLog();
                    UiPainter.releaseResources(2);
                    GameScreen.resetKeys();
                    GameScreen.leaveSubmenu();
                } else if (GameScreen.isKeyPressed(8)) {
                    this.heroActor.handleSkillUse(false);
                    GameScreen.resetKeys();
                } else if (GameScreen.isKeyPressed(2)) {
                    GameMenu.refreshUnlocks((PlayerCharacter)GameState.party.mates[0]);
                    GameMenu.showUnlockPages();
                } else if (GameScreen.isKeyPressed(128)) {
                    GameMenu.menuActive = false;
                    GameMenu.showSkillUpgrade();
                    GameMenu.menuActive = true;
                } else if (GameScreen.leftSoftHeld) {
                    this.heroActor.handleSkillUse(false);
                    GameScreen.resetKeys();
                } else if (GameScreen.rightSoftHeld) {
                    GameScreen.enterSubmenu();
                    UiPainter.loadResources(2);
                    GameMenu.hasQuit = false;
                    GameMenu.showQuestLog();
                    UiPainter.releaseResources(2);
                    GameScreen.resetKeys();
                    GameScreen.leaveSubmenu();
                } else if (GameScreen.isPointerInArea(0, 30, 50, 50)) {
                    GameMenu.menuActive = false;
                    GameMenu.showSkillUpgrade();
                    GameMenu.menuActive = true;
                } else if (GameScreen.isPointerInArea(GameScreen.screenWidth() - 50, 30, 50, 50)) {
                    GameMenu.refreshUnlocks((PlayerCharacter)GameState.party.mates[0]);
                    GameMenu.showUnlockPages();
                }

                if (GameScreen.isAnyNavKey()) {
                    this.updateTriggers(8);
                }

                this.updateTriggers(3);

                // Active actors are processed from the last index down: movement, AI, then
                // animation.
                for(int i = this.actorCount - 1; i >= 0; --i) {
                    Actor actor = this.actors[i];
                    if (actor.active) {
                        actor.update();
                        actor.updateAI();
                        actor.advanceFrame();
                    }
                }

                // Actors with flag 512 get a second movement and AI step in the same frame,
                // without a second animation step.
                for(int i = this.actorCount - 1; i >= 0; --i) {
                    Actor actor = this.actors[i];
                    if ((actor.flags & 512) != 0 && actor.active) {
                        actor.update();
                        actor.updateAI();
                    }
                }
            }

            this.renderFrame();
            GameState.frameEnd();
        }

        // Event 2 runs while the level data still exists, before anything is freed.
        this.updateTriggers(2);
        if (this.tileMap != null) {
            this.tileMap.release();
            this.tileMap = null;
        }

        this.levelTimes = null;
        this.triggerIndexes = null;
        GameState.showLoading();
        GameState.setLoadingProgress(0);
        if (this.strings != null) {
            for(int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = null;
            }

            this.strings = null;
        }

        GameState.setLoadingProgress(1);
        if (this.sheets != null) {
            // The first half of sheets is released here and the rest after the scripts, with
            // progress steps in between.
            for(int i = 0; i < this.sheets.length >> 1; ++i) {
                if (this.sheets[i] != null) {
                    this.sheets[i].release();
                }

                this.sheets[i] = null;
            }

            GameState.setLoadingProgress(2);
        }

        if (this.actors != null) {
            // Actors are freed in four ranges, [0, n/4), [n/4-1, n/2), [n/2-1, 3n/4) and [3n/4-1,
            // n). Each boundary index lies in two ranges, but the first pass sets it to null, so
            // the null check keeps it from being released twice. With n = 40 the ranges are 0-9,
            // 9-19, 19-29 and 29-39.
            for(int i = 0; i < this.actors.length >> 2; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].release();
                }

                this.actors[i] = null;
            }

            GameState.setLoadingProgress(3);

            for(int i = (this.actors.length >> 2) - 1; i < this.actors.length >> 1; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].release();
                }

                this.actors[i] = null;
            }

            GameState.setLoadingProgress(4);
        }

        if (this.scripts != null) {
            for(int i = 0; i < this.scripts.length; ++i) {
                if (this.scripts[i] != null) {
                    for(int j = 0; j < this.scripts[i].length; ++j) {
                        this.scripts[i][j] = null;
                    }

                    this.scripts[i] = null;
                }
            }

            this.scripts = null;
        }

        if (this.sheets != null) {
            GameState.setLoadingProgress(5);

            for(int i = this.sheets.length >> 1; i < this.sheets.length; ++i) {
                if (this.sheets[i] != null) {
                    this.sheets[i].release();
                }

                this.sheets[i] = null;
            }

            this.sheets = null;
        }

        GameState.setLoadingProgress(6);
        if (this.currentScript != null) {
            for(int i = 0; i < this.currentScript.length; ++i) {
                this.currentScript[i] = null;
            }

            this.currentScript = null;
        }

        if (this.sortedActors != null) {
            for(int i = 0; i < this.sortedActors.length; ++i) {
                if (this.sortedActors[i] != null) {
                    this.sortedActors[i].release();
                }

                this.sortedActors[i] = null;
            }

            this.sortedActors = null;
        }

        GameState.setLoadingProgress(7);
        if (this.drawList != null) {
            for(int i = 0; i < this.drawList.length; ++i) {
                if (this.drawList[i] != null) {
                    this.drawList[i].release();
                }

                this.drawList[i] = null;
            }

            this.drawList = null;
        }

        GameState.setLoadingProgress(8);
        if (this.scriptOffsets != null) {
            for(int i = 0; i < this.scriptOffsets.length; ++i) {
                this.scriptOffsets[i] = null;
            }
        }

        GameState.setLoadingProgress(9);
        if (this.jumpTables != null) {
            for(int i = 0; i < this.jumpTables.length; ++i) {
                this.jumpTables[i] = null;
            }

            this.jumpTables = null;
        }

        if (this.jumpTargets != null) {
            for(int i = 0; i < this.jumpTargets.length; ++i) {
                this.jumpTargets[i] = null;
            }

            this.jumpTargets = null;
        }

        GameState.setLoadingProgress(10);
        this.scriptData = null;
        if (this.scriptStack != null) {
            for(int i = 0; i < this.scriptStack.length; ++i) {
                this.scriptStack[i] = null;
            }

            this.scriptStack = null;
        }

        this.scriptStackPos = null;
        GameState.setLoadingProgress(11);
        if (this.actors != null) {
            for(int i = (this.actors.length >> 1) - 1; i < this.actors.length * 3 / 4; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].release();
                }

                this.actors[i] = null;
            }

            GameState.setLoadingProgress(12);

            for(int i = this.actors.length * 3 / 4 - 1; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].release();
                }

                this.actors[i] = null;
            }

            this.actors = null;
        }

        this.heroActor = null;

        for(; slot < this.heroSlots.length; ++slot) {
            this.heroSlots[slot] = null;
        }

        this.heroSlots = null;
        GameState.collectGarbage();
        MathUtil.releaseMemory(10);
    }
}
