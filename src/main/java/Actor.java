/*
 * Models one map entity (the hero, a party follower, a chest, a patrolling enemy, a blocking
 * object or a scenery sprite) and runs its movement, animation and collision. An actor is read by
 * loadFromStream, set up by initSpecial, and then each frame updateAI picks a velocity and action,
 * update moves it and advanceFrame steps its animation. Collisions read the cell kinds in
 * world.tileMap.collision and compare hit and attack boxes, and interactions are reported by
 * writing identities into world.varA to varF before calling world.updateTriggers with an event
 * code. The static fields (follower mode, tap-to-walk path and its direction flags, chest counter)
 * are shared by every actor. Followers replay their leader's positions from a four-slot ring
 * buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each instance holds its own position, boxes, animation cursor and parameters, while the path,
 * follower mode and chest counter are class-wide.
 */
public final class Actor {

	// movement mode shared by the party followers
	public static int state = 0;

	// STATE_NORMAL also counts the chests handed an index in initSpecial
	public static int STATE_NORMAL = 0, STATE_RETURN = 1, STATE_ATTACK = 2;

	/**
	 * Scene whose tile map, hero, trigger variables and hero slots the methods read; the
	 * image-only constructor leaves it null.
	 */
	public GameScene world;
	/**
	 * Directions picked from the tap-to-walk path; updateAI treats each one like a held arrow key
	 * and clears all four every time the path is stepped or reset.
	 */
	private static boolean backUp = false;
	private static boolean backDown = false;
	private static boolean backLeft = false;
	private static boolean backRight = false;
	public static final int KIND_NONE = 0;
	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	/**
	 * Bits of flags; hasFlag and setFlag address them by bit number, so index 5 is FLAG_SLOT (32)
	 * and index 12 is FLAG_CHEST (4096).
	 */
	public static final int FLAG_SLOT = 32;
	public static final int FLAG_BIT_64 = 64;
	public static final int FLAG_BIT_128 = 128;
	public static final int FLAG_TRIGGER = 256;
	public static final int FLAG_BIT_512 = 512;
	public static final int FLAG_FOLLOW = 1024;
	public static final int FLAG_AI_WALK = 2048;
	public static final int FLAG_CHEST = 4096;
	public static final int FLAG_BIT_8192 = 8192;
	public static final int FLAG_PLAYER_LINK = 16384;
	public static final int FLAG_BIT_32768 = 32768;
	public static final int FLAG_BIT_65536 = 65536;
	public static final int FLAG_BIT_131072 = 131072;
	public static final int MODE_NONE = 0, MODE_ONE = 1, MODE_TWO = 2;
	/**
	 * Read as an unsigned byte; type 51 gets FLAG_BIT_131072 in initSpecial and type 55 toggles
	 * its action on level 23.
	 */
	public short typeId;
	/**
	 * Reported to triggers as varB alongside typeId and actionId.
	 */
	public short animGroup;
	/**
	 * Row index into sprite.frames; walking uses rows 4 to 7 (up, down, left, right) and flying
	 * uses rows 8 to 11, so the block of eight and the value modulo four both carry meaning.
	 */
	public int actionId;
	public int direction;
	/**
	 * Position before the last move in update; restorePosition returns to it and corner sliding
	 * measures movement against it.
	 */
	public int prevX;
	public int prevY;
	public int posX;
	public int posY;
	/**
	 * Destination for FLAG_FOLLOW movement; update snaps to it and stops once within one step.
	 */
	public int targetX;
	public int targetY;
	public int velX;
	public int velY;
	public int speed;
	/**
	 * Cleared by setActive(false), which fires trigger event 11.
	 */
	public boolean active;
	/**
	 * For patrolling enemies true means patrolling and false means resting after a battle; for
	 * followers it marks that the trail has been started.
	 */
	public boolean idle;
	/**
	 * When set, the actor deactivates as soon as its animation reaches the end of its row.
	 */
	public boolean paused;
	public boolean flagBit1;
	public boolean flagBit2;
	/**
	 * Screen-space actor: drawAt ignores the camera offset and update tests visibility against the
	 * view size alone.
	 */
	public boolean mirrored;
	public boolean onScreen;
	public SpriteSheet sprite;
	public int prevActionId;
	public int frameIndex;
	public int frameId;
	public int frameTimer;
	/**
	 * Raw flag word from the stream; bits 0 to 3, 6 and 7 were copied into the boolean fields at
	 * load and are not kept in step afterwards.
	 */
	public int flags;
	public boolean playForward; // loop the action instead of holding its last frame
	/**
	 * Set when the frame index runs past the end of the current row and cleared by setActionId.
	 */
	public boolean animEnded;
	/**
	 * False while a patrolling enemy walks slowly (speed 2) and true while it chases (speed 6);
	 * each switch rescales attackBox.
	 */
	public boolean normalSpeed;
	/**
	 * Patrol axis chosen by randomizeVelocity; updateAI bounces only velX when true and only velY
	 * when false.
	 */
	private boolean horizontal;
	public static final int DIR_DOWN = 0;
	public static final int DIR_LEFT = 1;
	public static final int DIR_RIGHT = 2;
	public static final int DIR_UP = 3;
	public static final int DIR_EXTRA_4 = 4;
	public static final int DIR_EXTRA_5 = 5;
	public static final int DIR_EXTRA_6 = 6;
	public int comboAnim;
	/**
	 * Terrain kind taken from collision cells 4 to 7 or 8 and above as twice the kind offset; the
	 * value 8 means flying and turns off wall collision.
	 */
	public int facing;
	/**
	 * Patrol bounds around the spot where randomizeVelocity was last called; a single value on the
	 * axis not patrolled.
	 */
	private int rangeMinX;
	private int rangeMinY;
	private int rangeMaxX;
	private int rangeMaxY;
	/**
	 * Corners as offsets from the position: left, top, right, bottom.
	 */
	public short[] hitBox;
	/**
	 * Same layout as hitBox; for patrolling enemies it is the distance at which they notice and
	 * chase the hero.
	 */
	public short[] attackBox;
	/**
	 * Per-type values from the stream; chests use [0] and [2] as item ids, [1] as a lock and [3]
	 * as money, patrolling enemies use [1] to [3] to choose a battle.
	 */
	public short[] params;
	/**
	 * Counts ticks for the post-battle rest of patrolling enemies and for the direction changes of
	 * FLAG_BIT_8192 wanderers.
	 */
	private int idleTimer;
	public static final int SIZE_FOUR = 4;
	/**
	 * Walking actions 4 to 7 and flying actions 8 to 11, in the order up, down, left, right.
	 */
	public static final int ACTION_3 = 3;
	public static final int ACTION_4 = 4;
	public static final int ACTION_5 = 5;
	public static final int ACTION_6 = 6;
	public static final int ACTION_7 = 7;
	public static final int ACTION_8 = 8;
	public static final int ACTION_9 = 9;
	public static final int ACTION_10 = 10;
	public static final int ACTION_11 = 11;
	public Actor followTarget;
	/**
	 * Ring of four leader snapshots: x, y, direction, facing, action and playForward as 0 or 1.
	 */
	public int[][] history;
	/**
	 * Slot last written; chests reuse this field to hold their bit index in GameState.chestOpened.
	 */
	private int historyWrite;
	private int historyRead;
	private int historyCount;
	private static final int MAX_TRAIL = 200;
	/**
	 * Tile path from MathUtil.findPath, walked from its end toward index 0, with pathIndex
	 * pointing at the step being walked to.
	 */
	public static Vector pathHistory;
	public static int pathIndex = -1;
	/**
	 * Bit masks for the first four booleans in the flag word read by loadFromStream.
	 */
	private static final int FLAG_PRIVATE_1 = 1;
	private static final int FLAG_PRIVATE_2 = 2;
	private static final int FLAG_PRIVATE_4 = 4;
	private static final int FLAG_PRIVATE_8 = 8;
	public static final int FLAG_PRIVATE_8_PUBLIC = 8;

	/**
	 * Gives empty box and parameter arrays so copy, getParam and setParam work before anything is
	 * loaded.
	 */
	private Actor() {
		playForward = true;
		idle = true;
		onScreen = true;
		mirrored = false;
		hitBox = new short[0];
		attackBox = new short[0];
		params = new short[0];
		followTarget = null;
		history = null;
		historyWrite = 0;
		historyRead = 0;
		historyCount = 0;
		idleTimer = 0;
		normalSpeed = true;
		horizontal = true;
	}

	public Actor(GameScene world) {
		this();
		this.world = world;
	}

	/**
	 * Stand-alone sprite actor with no scene; it starts inactive and not idle.
	 */
	public Actor(String imageFile, int paletteIndex, boolean unusedFlag) {
		this();
		this.sprite = new SpriteSheet(imageFile, paletteIndex, true);
		this.active = false;
		this.idle = false;
	}

	/**
	 * Copies the scalar state and shares the sprite, but gives the copy its own box and parameter
	 * arrays so edits to one actor do not reach the other. Follower history, follow target,
	 * destination, patrol range, previous position and animGroup are left at constructor defaults.
	 */
	public static Actor copy(Actor src) {
		Actor result = new Actor();
		result.world = src.world;
		result.typeId = src.typeId;
		result.sprite = src.sprite;
		result.actionId = src.actionId;
		result.prevActionId = src.prevActionId;
		result.frameIndex = src.frameIndex;
		result.frameId = src.frameId;
		result.frameTimer = src.frameTimer;
		result.playForward = src.playForward;
		result.animEnded = src.animEnded;
		result.direction = src.direction;
		result.facing = src.facing;
		result.flags = src.flags;
		result.flagBit1 = src.flagBit1;
		result.flagBit2 = src.flagBit2;
		result.idle = src.idle;
		result.active = src.active;
		result.onScreen = src.onScreen;
		result.paused = src.paused;
		result.mirrored = src.mirrored;
		result.posX = src.posX;
		result.posY = src.posY;
		result.velX = src.velX;
		result.velY = src.velY;
		result.speed = src.speed;
		result.hitBox = new short[src.hitBox.length];
		MathUtil.copyArray(src.hitBox, 0, result.hitBox, 0, src.hitBox.length);
		result.attackBox = new short[src.attackBox.length];
		MathUtil.copyArray(src.attackBox, 0, result.attackBox, 0, src.attackBox.length);
		result.params = new short[src.params.length];
		MathUtil.copyArray(src.params, 0, result.params, 0, src.params.length);
		return result;
	}

	/**
	 * Compares both hit boxes in map coordinates; with crossFacingOk false a hit also requires
	 * equal facing values, so actors on different terrain kinds pass each other.
	 */
	private boolean hitsActor(Actor other, boolean crossFacingOk) {
		boolean overlap;
		if (other == null) {
			overlap = false;
		} else {
			overlap = MathUtil.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1],
					this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.hitBox[0],
					other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
			if (!crossFacingOk) {
				overlap = this.facing == other.facing && overlap;
			}

		}
		return overlap;
	}

	/**
	 * Pushes the actor out of blocking tiles after a move and returns true when any side was
	 * pushed. A first scan copies the facing of the first cell of kind 4 to 7 under the box, a
	 * second scan pushes each box edge back against its velocity, and a final step slides the
	 * actor round a corner using the speed not spent on the blocked axis.
	 */
	private boolean resolveWallCollision() {
		if (this.facing == 8) {
			return false;
		} else {
			int l = this.posX + this.hitBox[0];
			int r = this.posX + this.hitBox[2];
			int t = this.posY + this.hitBox[1];
			int b = this.posY + this.hitBox[3];
			// Box edges in tile units, clamped so a box partly outside the map still indexes valid
			// cells.
			int sl = l / this.world.tileMap.tileWidth;
			int st = t / this.world.tileMap.tileHeight;
			int sr = r / this.world.tileMap.tileWidth;
			int sb = b / this.world.tileMap.tileHeight;
			sl = MathUtil.clamp(sl, 0, this.world.tileMap.cols - 1);
			sr = MathUtil.clamp(sr, 0, this.world.tileMap.cols - 1);
			st = MathUtil.clamp(st, 0, this.world.tileMap.rows - 1);
			sb = MathUtil.clamp(sb, 0, this.world.tileMap.rows - 1);

			boolean found = false;
			for (int x = sl; x <= sr; ++x) {
				for (int y = st; y <= sb; ++y) {
					byte cell = this.world.tileMap.collision.cells[x + y * this.world.tileMap.cols];
					if (cell >= 4 && cell < 8) {
						// Shift binds looser than subtraction, so cell 5 gives facing (5 - 4) << 1
						// = 2.
						this.facing = cell - 4 << 1;
						found = true;
						break;
					}
				}

				if (found) {
					break;
				}
			}
			int hitSides = 0;
			for (int x = sl; x <= sr; ++x) {
				for (int y = st; y <= sb; ++y) {
					byte cell = this.world.tileMap.collision.cells[x + y * this.world.tileMap.cols];
					// Kind 0 blocks everything, kind 9 blocks only facing 0 and kind 8 blocks only
					// facing 2.
					if (cell == 0
							|| (this.facing == 0 && cell == 9)
							|| (this.facing == 2 && cell == 8)) {

						if (x == sl && this.velX < 0) {
							// With 16-pixel tiles, x = 3 and hitBox[0] = -8, posX becomes 64 + 8 =
							// 72, putting the left edge on the first pixel of the next tile.
							this.posX = (x + 1) * this.world.tileMap.tileWidth - this.hitBox[0];
							// Side bits record which edges were pushed: 4 left, 8 right, 1 top, 2
							// bottom.
							hitSides |= 4;
						}

						if (x == sr && this.velX > 0) {
							// Minus one leaves the right edge on the last pixel before tile x.
							this.posX = x * this.world.tileMap.tileWidth - this.hitBox[2] - 1;
							hitSides |= 8;
						}

						if (y == st && this.velY < 0) {
							this.posY = (y + 1) * this.world.tileMap.tileHeight - this.hitBox[1];
							hitSides |= 1;
						}

						if (y == sb && this.velY > 0) {
							this.posY = y * this.world.tileMap.tileHeight - this.hitBox[3] - 1;
							hitSides |= 2;
						}
					}
				}
			}

			// slide around a blocked corner when the neighbouring corner is free
			byte corner;
			// Only the first pushed side in the order left, right, top, bottom gets a slide,
			// because each branch returns.
			if ((hitSides & 4) != 0) {
				corner = this.world.tileMap.collision.cells[sl + st * this.world.tileMap.cols];
				// A cell counts as passable here when it is -1 or a kind that matches the current
				// facing.
				if (corner == -1
						|| (this.facing == 0 && corner == 8)
						|| (this.facing == 2 && corner == 9)
						|| (this.facing == 0 && corner == 4)
						|| (this.facing == 2 && corner == 5)) {
					// Slides by the speed left after the actual horizontal progress; speed 8 with
					// 3 pixels gained since prevX moves up 5, clamped so the box does not leave
					// the blocked row.
					this.posY -= this.speed - Math.abs(this.posX - this.prevX);
					this.posY = Math.max((st + 1) * this.world.tileMap.tileHeight - this.hitBox[3] - 1, this.posY);
					return true;
				}

				corner = this.world.tileMap.collision.cells[sl + sb * this.world.tileMap.cols];
				if (corner == -1
						|| (this.facing == 0 && corner == 8)
						|| (this.facing == 2 && corner == 9)
						|| (this.facing == 0 && corner == 4)
						|| (this.facing == 2 && corner == 5)) {
					this.posY += this.speed - Math.abs(this.posX - this.prevX);
					this.posY = Math.min(sb * this.world.tileMap.tileHeight - this.hitBox[1] + 1, this.posY);
				}
				return true;
			}

			if ((hitSides & 8) != 0) {
				corner = this.world.tileMap.collision.cells[sr + st * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					this.posY -= this.speed - Math.abs(this.posX - this.prevX);
					this.posY = Math.max((st + 1) * this.world.tileMap.tileHeight - this.hitBox[3] - 1, this.posY);
					return true;
				}

				corner = this.world.tileMap.collision.cells[sr + sb * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					this.posY += this.speed - Math.abs(this.posX - this.prevX);
					this.posY = Math.min(sb * this.world.tileMap.tileHeight - this.hitBox[1] + 1, this.posY);
				}
				return true;
			}

			if ((hitSides & 1) != 0) {
				corner = this.world.tileMap.collision.cells[sl + st * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					// Horizontal counterpart for a blocked top edge, using the vertical progress
					// since prevY.
					this.posX -= this.speed - Math.abs(this.posY - this.prevY);
					this.posX = Math.max(this.posX, (sl + 1) * this.world.tileMap.tileWidth - this.hitBox[2] - 1);
					return true;
				}

				corner = this.world.tileMap.collision.cells[sr + st * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					this.posX += this.speed - Math.abs(this.posY - this.prevY);
					this.posX = Math.min(this.posX, sr * this.world.tileMap.tileWidth - this.hitBox[0] + 1);
				}
				return true;
			}

			if ((hitSides & 2) != 0) {
				corner = this.world.tileMap.collision.cells[sl + sb * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					this.posX -= this.speed - Math.abs(this.posY - this.prevY);
					this.posX = Math.max(this.posX, (sl + 1) * this.world.tileMap.tileWidth - this.hitBox[2] - 1);
					return true;
				}

				corner = this.world.tileMap.collision.cells[sr + sb * this.world.tileMap.cols];
				if (corner == -1 || this.facing == 0 && corner == 8
						|| this.facing == 2 && corner == 9
						|| this.facing == 0 && corner == 4
						|| this.facing == 2 && corner == 5) {
					this.posX += this.speed - Math.abs(this.posY - this.prevY);
					this.posX = Math.min(this.posX, sr * this.world.tileMap.tileWidth - this.hitBox[0] + 1);
				}
				return true;
			}

			return false;
		}
	}

	/**
	 * Tests this actor's attackBox against the other's hitBox, so it can reach further than body
	 * contact.
	 */
	private boolean attackHitsActor(Actor other, boolean crossFacingOk) {
		boolean overlap;
		if (other == null) {
			overlap = false;
		} else {
			overlap = MathUtil.rectsOverlap(this.posX + this.attackBox[0], this.posY + this.attackBox[1],
					this.posX + this.attackBox[2], this.posY + this.attackBox[3], other.posX + other.hitBox[0],
					other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
			if (!crossFacingOk) {
				overlap = this.facing == other.facing && overlap;
			}

		}
		return overlap;
	}

	/**
	 * Shows the scene's shadow actor 35 pixels above this actor; an already active shadow is left
	 * alone so touching on consecutive frames does not restart its animation.
	 */
	private void summonEffect(int kind) {
		if (!this.world.shadowActor.active) {
			this.world.shadowActor.setActionId(0, true);
			this.world.shadowActor.active = true;
			this.world.shadowActor.idle = true;
			this.world.shadowActor.playForward = true;
			this.world.shadowActor.posX = this.posX;
			this.world.shadowActor.posY = this.posY - 35;
		}

	}

	// replays the leader's recorded positions a few updates behind it
	private void followTrail() {
		// The first calls only fill the ring; followActor filled slot 0 and set the count to 1, so
		// slots 1 to 3 fill before replay starts.
		if (this.historyCount < 4) {
			this.historyWrite = (this.historyWrite + 1) % 4;
			this.history[this.historyWrite][0] = this.followTarget.posX;
			this.history[this.historyWrite][1] = this.followTarget.posY;
			this.history[this.historyWrite][2] = this.followTarget.direction;
			this.history[this.historyWrite][3] = this.followTarget.facing;
			// Actions are stored modulo 8, so flying rows 8 to 11 are replayed as rows 0 to 3.
			this.history[this.historyWrite][4] = this.followTarget.actionId % 8;
			this.history[this.historyWrite][5] = this.followTarget.playForward ? 1 : 0;
			++this.historyCount;
		} else {
			// Replays the oldest snapshot; while the leader moves, that slot is refilled with the
			// leader's current state and the read index advances, keeping the follower four
			// snapshots behind.
			this.posX = this.history[this.historyRead][0];
			this.posY = this.history[this.historyRead][1];
			this.direction = this.history[this.historyRead][2];
			this.facing = this.history[this.historyRead][3];
			this.actionId = this.history[this.historyRead][4];
			this.playForward = this.history[this.historyRead][5] == 1;
			this.setActionId(this.actionId, false);
			this.velX = this.followTarget.velX;
			this.velY = this.followTarget.velY;
			// When the leader stands still the read index stays put, so the follower keeps its
			// place and the lag survives the stop.
			if (this.followTarget.velX == 0 && this.followTarget.velY == 0) {
				this.velX = 0;
				this.velY = 0;
			} else {
				this.historyWrite = this.historyRead;
				this.history[this.historyWrite][0] = this.followTarget.posX;
				this.history[this.historyWrite][1] = this.followTarget.posY;
				this.history[this.historyWrite][2] = this.followTarget.direction;
				this.history[this.historyWrite][3] = this.followTarget.facing;
				this.history[this.historyWrite][4] = this.followTarget.actionId % 8;
				this.history[this.historyWrite][5] = this.followTarget.playForward ? 1 : 0;
				this.historyRead = (this.historyRead + 1) % 4;
			}
		}

	}

	/**
	 * Toggles flight through GameScene.tryFlight. On the ground (state 0) it starts flying; while
	 * flying it lands only when no FLAG_BIT_512 blocker overlaps and the ground under the box is a
	 * walkable kind, as reported by updateTerrainState.
	 */
	public final void handleSkillUse(boolean allowed) {
		if (GameScene.tryFlight(allowed)) {
			// A lead party member with this fixed name gets a banner instead of flight.
			if (GameState.party.mates[0].name.equals("左凌")) {
				GameMenu.showBanner("左凌没有飞行技能", 30, true);
			} else if (state == 0) {
				state = 2;
				// Facing 8 disables resolveWallCollision and makes updateAI pick the flying
				// actions 8 to 11.
				this.facing = 8;
				this.direction = STATE_ATTACK;
				this.speed = 11;
				this.world.heroSlots[0].setActionId(this.actionId + 8, false);
			} else {
				Actor[] actors = GameState.scene.sortedActors;
				if (actors != null) {
					for (int i = 0; i < actors.length; ++i) {
						Actor other = actors[i];
						if (other != null && (other.flags & FLAG_BIT_512) != 0 && this.hitsActor(other, true)) {
							return;
						}
					}
				}

				if (this.updateTerrainState()) {
					state = 0;
					this.direction = STATE_RETURN;
					this.speed = 8;
					// Maps a flying action back to its ground row; action 9 gives |(9 - 8) % 8| =
					// 1.
					this.world.heroSlots[0].setActionId(Math.abs((this.actionId - 8) % 8), true);
					this.world.refreshHeroes();
				}
			}

		}
	}

	/**
	 * Record layout: a short byte count of everything after it (28 fixed bytes plus 2 per
	 * parameter), type, action, direction, an int flag word, one skipped byte, x, y, hit box,
	 * attack box, then the parameters. A count of 36 gives (36 - 28) / 2 = 4 parameters.
	 */
	public final void loadFromStream(DataInputStream stream) throws IOException {
		int paramCount = (stream.readShort() - 28) / 2;
		this.typeId = (short) stream.readUnsignedByte();
		this.actionId = stream.readUnsignedByte();
		this.direction = stream.readByte();
		this.flags = stream.readInt();
		this.flagBit1 = (this.flags & FLAG_PRIVATE_1) != 0;
		this.flagBit2 = (this.flags & FLAG_PRIVATE_2) != 0;
		this.active = (this.flags & FLAG_PRIVATE_4) != 0;
		this.idle = (this.flags & FLAG_PRIVATE_8) != 0;
		this.paused = (this.flags & FLAG_BIT_64) != 0;
		this.mirrored = (this.flags & FLAG_BIT_128) != 0;
		stream.skipBytes(1);
		this.posX = stream.readShort();
		this.posY = stream.readShort();
		// boxes are stored as offset plus size and kept as two corners
		this.hitBox = new short[SIZE_FOUR];
		this.hitBox[0] = stream.readShort();
		this.hitBox[1] = stream.readShort();
		this.hitBox[2] = stream.readShort();
		// Boxes are stored as offset and size; offsets -8, -9 with size 15, 15 become corners -8,
		// -9, 7, 6.
		this.hitBox[2] = (short) (this.hitBox[0] + this.hitBox[2]);
		this.hitBox[3] = stream.readShort();
		this.hitBox[3] = (short) (this.hitBox[1] + this.hitBox[3]);
		this.attackBox = new short[SIZE_FOUR];
		this.attackBox[0] = stream.readShort();
		this.attackBox[1] = stream.readShort();
		this.attackBox[2] = stream.readShort();
		this.attackBox[2] = (short) (this.attackBox[0] + this.attackBox[2]);
		this.attackBox[3] = stream.readShort();
		this.attackBox[3] = (short) (this.attackBox[1] + this.attackBox[3]);
		// With no parameters the empty array from the constructor stays, so getParam returns -1
		// for every index.
		if (paramCount != 0) {
			this.params = new short[paramCount];

			for (int i = 0; i < paramCount; ++i) {
				this.params[i] = stream.readShort();
			}
		}

	}

	/**
	 * Drops the tap-to-walk path and all four direction flags; called when the path ends, when any
	 * key is pressed and when the actor is stopped.
	 */
	private static void resetPathHistory() {
		pathHistory = null;
		pathIndex = -1;
		backUp = false;
		backDown = false;
		backLeft = false;
		backRight = false;
	}

	/**
	 * Indices past the end are ignored and the value is cut to a short.
	 */
	public final void setParam(int index, int value) {
		if (index < this.params.length) {
			this.params[index] = (short) value;
		}
	}

	/**
	 * Starts an action and places the actor, making it active and idle in one call.
	 */
	public final void place(int action, boolean force, boolean paused, boolean playForward, int x, int y) {
		this.setActionId(action, force);
		this.paused = paused;
		this.playForward = playForward;
		this.posX = x;
		this.posY = y;
		this.active = true;
		this.idle = true;
	}

	/**
	 * Only deactivation is reported, as trigger event 11 with the actor's identity in varA to
	 * varC.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		if (!active && this.world != null) {
			this.world.varA = this.typeId;
			this.world.varB = this.animGroup;
			this.world.varC = this.actionId;
			this.world.updateTriggers(11);
		}

	}

	/**
	 * Indices 0 to 3, 6 and 7 read the boolean fields; any other index tests that bit of flags, so
	 * hasFlag(12) tests FLAG_CHEST.
	 */
	public final boolean hasFlag(int flag) {
		boolean result = true;
		if (flag == 0) {
			result = this.flagBit1;
		} else if (flag == 1) {
			result = this.flagBit2;
		} else if (flag == 2) {
			result = this.active;
		} else if (flag == 3) {
			result = this.idle;
		} else if (flag == 6) {
			result = this.paused;
		} else if (flag == 7) {
			result = this.mirrored;
		} else if ((this.flags & 1 << flag) == 0) {
			result = false;
		}

		return result;
	}

	public final Actor duplicate() {
		return copy(this);
	}

	/**
	 * Each call is one tick. A frame entry packs its duration in the top six bits and its frame
	 * number in the low ten, so 0x0C05 shows frame 5 for 3 ticks. At the end of the row it sets
	 * animEnded, fires trigger event 9 for FLAG_TRIGGER actors, deactivates paused actors and then
	 * loops or holds the last frame.
	 */
	public final void advanceFrame() {
		this.frameTimer++;
		// An action or frame index outside the sprite's table leaves the frame unchanged while the
		// timer keeps counting.
		if (this.sprite != null && this.sprite.frames.length > this.actionId
				&& this.sprite.frames[this.actionId].length > this.frameIndex) {
			// the upper six bits of a frame entry hold its duration, the lower ten bits the frame number
			if (this.frameTimer >= (('\uffff' & this.sprite.frames[this.actionId][this.frameIndex]) >> 10)) {
				++this.frameIndex;
				if (this.frameIndex >= this.sprite.frames[this.actionId].length) {
					this.animEnded = true;
					if ((this.flags & FLAG_TRIGGER) != 0 && this.world != null) {
						this.world.varA = this.typeId;
						this.world.varB = this.animGroup;
						this.world.varC = this.actionId;
						this.world.updateTriggers(9);
					}

					if (this.paused && this.animEnded) {
						this.setActive(false);
					}

					if (this.playForward) {
						this.frameIndex = 0;
					} else {
						// Holding steps back to the last index, so each time that frame's duration
						// elapses again the row end is reached once more and event 9 repeats.
						--this.frameIndex;
					}
				}
				this.frameId = this.sprite.frames[this.actionId][this.frameIndex] & 1023;
				this.frameTimer = 0;
			}
		}

	}

	/**
	 * Returns false as soon as any cell under the hit box is kind 0. Otherwise it classifies the
	 * last cell scanned (bottom-right): kind 8 or more and kind 4 to 7 both set facing to twice
	 * the offset and return true, so kind 9 gives facing 2, while -1 and kinds 1 to 3 return
	 * false. A scene without a collision map counts as kind 8, giving facing 0 and true.
	 */
	public final boolean updateTerrainState() {
		int kind;
		if (this.world.tileMap != null && this.world.tileMap.collision != null) {
			int l = this.posX + this.hitBox[0];
			int r = this.posX + this.hitBox[2];
			int t = this.posY + this.hitBox[1];
			int b = this.posY + this.hitBox[3];
			int left = l / this.world.tileMap.tileWidth;
			int top = t / this.world.tileMap.tileHeight;
			int right = r / this.world.tileMap.tileWidth;
			int bottom = b / this.world.tileMap.tileHeight;
			kind = -1;
			left = MathUtil.clamp(left, 0, this.world.tileMap.cols - 1);
			right = MathUtil.clamp(right, 0, this.world.tileMap.cols - 1);
			top = MathUtil.clamp(top, 0, this.world.tileMap.rows - 1);
			bottom = MathUtil.clamp(bottom, 0, this.world.tileMap.rows - 1);

			for (int i = left; i <= right; ++i) {
				for (int j = top; j <= bottom; ++j) {
					kind = this.world.tileMap.collision.cells[i + j * this.world.tileMap.cols];
					if (kind == 0) {
						return false;
					}
				}
			}
		} else {
			kind = 8;
		}

		boolean special;
		if (kind >= 8) {
			kind -= 8;
			this.facing = kind * 2;
			special = true;
		} else if (kind >= 4) {
			kind -= 4;
			this.facing = kind * 2;
			special = true;
		} else {
			special = false;
		}

		return special;
	}

	/**
	 * Sprite bounds for the current action, not the current frame, read from the sprite's
	 * per-action tables; drawOverlay, consumeTile and the visibility test use them.
	 */
	public final int getHitLeft() {
		int action = this.actionId;
		short[] minX = this.sprite.frameMinX;
		int value = this.sprite.frameMinX[this.actionId];
		return value;
	}

	public final int getHitRight() {
		int value = this.sprite.frameMaxX[this.actionId];
		return value;
	}

	public final int getHitTop() {
		int value = this.sprite.frameMinY[this.actionId];
		return value;
	}

	public final int getHitBottom() {
		int value = this.sprite.frameMaxY[this.actionId];
		return value;
	}

	// text "(a)[b][c]..." matches when the story variable fits any of the bracketed options
	public final boolean checkOptionMatch() {
		// The story value comes from storyFlags[params[1]] and the text from
		// world.strings[params[0]]; text not starting with "(" never matches.
		boolean matched = false;
		int value = GameState.storyFlags[this.params[1]];
		String text = this.world.strings[this.params[0]].trim();
		if (text.startsWith("(")) {
			String option = new String(text.substring(1, text.indexOf(")")));
			int bits = MathUtil.parseBits(option);
			if (!MathUtil.optionMatches(value, bits)) {
				// Skips "(", the option, ")" and "["; for "(1)[3][5]" the parts read are "3" (from
				// index 4) and then "5" (from index 7), each step advancing past the part and
				// "][".
				int start = option.length() + 3;
				int end = 0;
				String part;
				for (; start < text.length(); start += part.length() + 2) {
					for (int i = start; i < text.length(); ++i) {
						if (text.charAt(i) == ']') {
							end = i;
							break;
						}
					}

					part = new String(text.substring(start, end));
					bits = MathUtil.parseBits(part);
					if (MathUtil.optionMatches(value, bits)) {
						return true;
					}
				}
				return matched;
			}
			matched = true;
		}

		return matched;
	}

	/**
	 * Afterwards the sprite and arrays are null, so the actor must not be drawn, updated or loaded
	 * into again without new arrays.
	 */
	public final void release() {
		if (this.sprite != null) {
			this.sprite.release();
			this.sprite = null;
		}

		this.hitBox = null;
		this.attackBox = null;
		this.params = null;
	}

	/**
	 * The frame index wraps, so frame 6 on a four-frame row becomes 2.
	 */
	public final void setActionFrame(int action, int frame) {
		this.setActionId(action, true);
		this.frameIndex = frame % this.sprite.frames[this.actionId].length;
		this.frameId = this.sprite.frames[this.actionId][this.frameIndex] & 1023;
		this.frameTimer = 0;
	}

	/**
	 * Uses the same index mapping as hasFlag; index 2 goes through setActive and fires event 11 on
	 * false, and index 3 set to false fires event 10.
	 */
	public final void setFlag(int flag, boolean value) {
		if (flag == 0) {
			this.flagBit1 = value;
		} else if (flag == 1) {
			this.flagBit2 = value;
		} else if (flag == 2) {
			this.setActive(value);
		} else if (flag == 3) {
			this.idle = value;
			if (!value && this.world != null) {
				this.world.varA = this.typeId;
				this.world.varB = this.animGroup;
				this.world.varC = this.actionId;
				this.world.updateTriggers(10);
			}
		} else if (flag == 6) {
			this.paused = value;
		} else if (flag == 7) {
			this.mirrored = value;
		} else if (value) {
			this.flags |= 1 << flag;
		} else {
			this.flags &= ~(1 << flag);
		}
	}

	/**
	 * Seeds ring slot 0 with the target's state, unreduced action included, and puts the follower
	 * on the target so the trail starts from a shared point.
	 */
	public final void followActor(Actor target) {
		if (target != null) {
			this.followTarget = target;
			this.history = new int[4][6];
			this.history[0][0] = target.posX;
			this.history[0][1] = target.posY;
			this.history[0][2] = target.direction;
			this.history[0][3] = target.facing;
			this.history[0][4] = target.actionId;
			if (GameState.scene != null && GameState.scene.heroActor != null) {
				System.out.println("followActor.imageFile=" + target.sprite.imageName + ",followActor.actionIDNow="
						+ target.actionId + "World.scene.player.actionNOW=" + GameState.scene.heroActor.actionId);
			}

			this.playForward = target.playForward;
			this.historyWrite = 0;
			this.historyCount = 1;
			this.posX = target.posX;
			this.posY = target.posY;
			this.historyRead = 0;
			this.direction = target.direction;
			this.facing = target.facing;
		}

	}

	// redraws map tiles of the given layer that should cover this actor
	public final void drawOverlay(int layer) {
		// Uses the sprite bounds of the current action, so the whole drawn image is checked rather
		// than just the hit box.
		int left = this.posX + this.getHitLeft();
		int right = this.posX + this.getHitRight();
		int top = this.posY + this.getHitTop();
		int bottom = this.posY + this.getHitBottom();
		int startCol = left / this.world.tileMap.tileWidth;
		int startRow = top / this.world.tileMap.tileHeight;
		int endCol = right / this.world.tileMap.tileWidth;
		int endRow = bottom / this.world.tileMap.tileHeight;
		startCol = MathUtil.clamp(startCol, 0, this.world.tileMap.cols - 1);
		endCol = MathUtil.clamp(endCol, 0, this.world.tileMap.cols - 1);
		startRow = MathUtil.clamp(startRow, 0, this.world.tileMap.rows - 1);
		endRow = MathUtil.clamp(endRow, 0, this.world.tileMap.rows - 1);

		for (int col = startCol; col <= endCol; ++col) {
			for (int row = startRow; row <= endRow; ++row) {
				int index = col + row * this.world.tileMap.cols;
				// Layer entries are tile ids with -1 for empty; low 12 bits are the tile index,
				// 0x4000 flips horizontally and 0x2000 vertically.
				if (index <= this.world.tileMap.objects[layer].flags.length - 1) {
					short tile = this.world.tileMap.objects[layer].flags[index];
					if (tile != -1) {
						byte done = 0;

						int lastRow;
						// Walks down the column to find where the run of non-empty entries ends;
						// entries at rows 5 and 6 and -1 at row 7 give lastRow 7, and with
						// 16-pixel tiles the tile is redrawn over the actor only when 112 >= posY.
						for (lastRow = row; done == 0; index += this.world.tileMap.cols) {
							if (this.world.tileMap.objects[layer].flags[index] == -1) {
								done = 1;
							} else {
								++lastRow;
								if (lastRow >= this.world.tileMap.rows) {
									done = 1;
								}
							}
						}

						if (lastRow * this.world.tileMap.tileHeight >= this.posY) {
							MapObject mapLayer = this.world.tileMap.objects[layer];
							int drawX = col * this.world.tileMap.tileWidth - this.world.tileMap.viewX;
							int drawY = row * this.world.tileMap.tileHeight - this.world.tileMap.viewY;
							GameScreen.saveClip();
							boolean flipX = (tile & 0x4000) != 0;
							boolean flipY = (tile & 8192) != 0;
							int transform = GameScreen.getAlignFlags(flipX, flipY);
							int tileIndex = tile & 4095;
							// Locates the tile in its sheet; a 128-pixel sheet of 16-pixel tiles
							// holds 8 per row, so index 19 sits at row 2, column 3.
							int tilesPerRow = mapLayer.image.getWidth() / mapLayer.map.tileWidth;
							int tileRow = tileIndex / tilesPerRow;
							int tileCol = tileIndex % tilesPerRow;
							// Offsets the whole sheet so that, within the one-tile clip, only the
							// wanted tile appears.
							int imageX = drawX - mapLayer.map.tileWidth * tileCol;
							int imageY = drawY - mapLayer.map.tileHeight * tileRow;
							if (transform == 0) {
								GameScreen.setClip(drawX, drawY, mapLayer.map.tileWidth, mapLayer.map.tileHeight);
								GameScreen.drawImageAligned(mapLayer.image, imageX, imageY, 0);
							} else {
								GameScreen.drawImageRegion(mapLayer.image, tileCol * mapLayer.map.tileWidth,
										tileRow * mapLayer.map.tileHeight, mapLayer.map.tileWidth, mapLayer.map.tileHeight,
										transform, drawX, drawY, 0);
							}

							GameScreen.restoreClip();

							// Objects of type 0 from this layer upward that overlap the redrawn
							// tile are redrawn too, so they stay above it.
							for (int i = layer; i < this.world.tileMap.objectCount; ++i) {
								int objX = this.world.tileMap.objects[i].x;
								int objY = this.world.tileMap.objects[i].y;
								if (this.world.tileMap.objects[i].image != null
										&& this.world.tileMap.objects[i].objectType == 0) {
									int objWidth = this.world.tileMap.objects[i].image.getWidth();
									int objHeight = this.world.tileMap.objects[i].image.getHeight();
									if (MathUtil.rectsOverlap(col * this.world.tileMap.tileWidth,
											row * this.world.tileMap.tileHeight,
											col * this.world.tileMap.tileWidth + this.world.tileMap.tileWidth,
											row * this.world.tileMap.tileHeight + this.world.tileMap.tileHeight,
											objX, objY, objX + objWidth, objY + objHeight)) {
										this.world.tileMap.redrawObject(i);
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Without force, repeating the current action is a no-op, which lets updateAI ask for the
	 * walking action every frame without restarting it. The replaced action is kept in
	 * prevActionId.
	 */
	public final void setActionId(int action, boolean force) {
		if (force || this.actionId != action) {
			this.prevActionId = this.actionId;
			this.actionId = action;
			this.frameIndex = 0;
			this.frameId = this.sprite.frames[this.actionId][0] & 1023;
			this.frameTimer = 0;
			this.animEnded = false;
		}

	}

	/**
	 * The offset is the camera position and is skipped for mirrored actors, whose coordinates are
	 * already on screen.
	 */
	public final void drawAt(int offsetX, int offsetY) {
		int x = this.posX;
		int y = this.posY;
		if (!this.mirrored) {
			x = this.posX - offsetX;
			y = this.posY - offsetY;
		}

		this.sprite.drawFrame(x, y, this.flagBit1, this.flagBit2, this.frameId);
	}

	/**
	 * Sums the duration bits of the current row; three frames of 3 ticks give 9.
	 */
	public final int frameTotalTime() {
		int total = 0;

		for (int i = 0; i < this.sprite.frames[this.actionId].length; ++i) {
			total += (this.sprite.frames[this.actionId][i] & '\uffff') >> 10;
		}

		return total;
	}

	/**
	 * Redraws object layer clipped to the actor's sprite bounds when the two overlap and the
	 * object's bottom edge is below posY, so the object covers the actor.
	 */
	public final void consumeTile(int layer) {
		int left = this.posX + this.getHitLeft();
		int right = this.posX + this.getHitRight();
		int top = this.posY + this.getHitTop();
		int bottom = this.posY + this.getHitBottom();
		int objX = this.world.tileMap.objects[layer].x;
		int objY = this.world.tileMap.objects[layer].y;
		int objWidth = this.world.tileMap.objects[layer].image.getWidth();
		int objHeight = this.world.tileMap.objects[layer].image.getHeight();
		if (objY + objHeight > this.posY
				&& MathUtil.rectsOverlap(left, top, right, bottom, objX, objY, objX + objWidth, objY + objHeight)) {
			GameScreen.setClip(left - this.world.tileMap.viewX, top - this.world.tileMap.viewY,
					right - left, bottom - top);
			this.world.tileMap.redrawObject(layer);
			GameScreen.resetClip();
		}

	}

	/**
	 * Out-of-range indices read as -1.
	 */
	public final short getParam(int index) {
		return index >= this.params.length ? -1 : this.params[index];
	}

	public final void update() {
		if (this.followTarget != null) {
			// Followers take their placement from the leader according to the shared mode and
			// never integrate their own velocity.
			switch (state) {
				case 0:
					if (!this.idle) {
						this.idle = true;
						this.followActor(this.followTarget);
						// Restarting the trail after a flight also restarts the leader's action
						// modulo 16.
						this.setActionId(this.followTarget.actionId % 16, true);
					}

					this.followTrail();
					break;
				case 1:
					this.idle = true;
					this.followTrail();
					break;
				case 2:
					this.posX = this.followTarget.posX;
					this.posY = this.followTarget.posY;
					if (this.idle) {
						this.direction = this.followTarget.direction;
						this.facing = this.followTarget.facing;
						this.idle = false;
					}
				default:
					break;
			}
			this.onScreen = true;
		} else {
			// Saves the pre-move position that restorePosition and corner sliding rely on.
			this.prevX = this.posX;
			this.prevY = this.posY;
			this.posX += this.velX;
			this.posY += this.velY;
			if (this == this.world.heroActor) {
				// Keeps the hero's box inside the map; with hitBox[0] = -8 the smallest posX is 8.
				this.posX = MathUtil.clamp(this.posX, 0 - this.hitBox[0], this.world.mapWidth - this.hitBox[2]);
				this.posY = MathUtil.clamp(this.posY, 0 - this.hitBox[1], this.world.mapHeight - this.hitBox[3]);
			}

			if ((this.flags & FLAG_FOLLOW) != 0) {
				// Snaps each axis once it is within one step; at posX 103 after a move of 8 toward
				// 100 the gap of 3 snaps it to 100, and arrival clears velocity and FLAG_FOLLOW.
				if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
					this.posX = this.targetX;
				}

				if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
					this.posY = this.targetY;
				}

				if (this.posX == this.targetX && this.posY == this.targetY) {
					this.velX = 0;
					this.velY = 0;
					this.flags &= ~FLAG_FOLLOW;
				}
			}

			if (this.mirrored) {
				this.onScreen = this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.world.viewWidth
						&& this.posY + this.hitBox[3] >= 0 && this.posY + this.hitBox[1] <= this.world.viewHeight;
			} else {
				this.onScreen = this.posX + this.getHitRight() >= this.world.cameraX
						&& this.posX + this.getHitLeft() <= this.world.cameraX + this.world.viewWidth
						&& this.posY + this.getHitBottom() >= this.world.cameraY
						&& this.posY + this.getHitTop() <= this.world.cameraY + this.world.viewHeight;
			}

		}
	}

	/**
	 * Undoes the last move of update; blocking objects use it to stop the hero and followers.
	 */
	public final void restorePosition() {
		this.posX = this.prevX;
		this.posY = this.prevY;
	}

	// Stands the actor still, as updateAI does when no direction is held, and drops a tap-to-walk
	// path. The callers zero the velocity themselves.
	public final void stopMotion() {
		resetPathHistory();
		// Maps a walking action to its standing row; 7 becomes 0 + 3 = 3, while flying actions 8
		// to 11 map to themselves.
		this.setActionId((this.actionId >> 3 << 3) + this.actionId % 4, false);
	}

	/**
	 * Per-type setup after loading; it runs updateTerrainState so facing matches the ground under
	 * the actor before any collision test.
	 */
	public final void initSpecial() {
		if ((this.flags & FLAG_SLOT) != 0) {
			// Slot actors register in heroSlots at index params[0] and get a fixed 15 by 15 box
			// and speed 8.
			this.world.heroSlots[this.params[0]] = this;
			this.speed = 8;
			this.hitBox[0] = -8;
			this.hitBox[1] = -9;
			this.hitBox[2] = 7;
			this.hitBox[3] = 6;
		}

		this.updateTerrainState();
		if ((this.flags & FLAG_AI_WALK) != 0) {
			this.speed = 2;
			this.normalSpeed = false;
			this.randomizeVelocity();
			// A patrolling enemy notices the hero within 32 pixels each way of its position.
			this.attackBox[0] = -32;
			this.attackBox[1] = -32;
			this.attackBox[2] = 32;
			this.attackBox[3] = 32;
		} else if ((this.flags & FLAG_CHEST) != 0) {
			// The class-wide counter numbers chests in load order; the third chest gets bit 2 and
			// shows its opened action when that bit of chestOpened for the level is set.
			boolean opened = (GameState.chestOpened[GameState.level] & 1 << STATE_NORMAL) != 0;
			this.actionId += opened ? 1 : 0;
			this.historyWrite = STATE_NORMAL;
			STATE_NORMAL++;
		} else if ((this.flags & FLAG_PLAYER_LINK) != 0) {
			// The linked actor becomes the scene's shadow effect; being paused, it deactivates
			// when its animation ends.
			this.world.shadowActor = this;
			this.paused = true;
		}

		if (this.typeId == 51) {
			this.flags |= FLAG_BIT_131072;
		} else {
			this.flags &= ~FLAG_BIT_131072;
		}

	}

	public final void updateAI() {
		// The hero branch corrects last frame's move, then takes its new velocity from keys or the
		// tap path; non-hero actors run their type behaviour and fire contact triggers.
		if (this == this.world.heroActor) {
			// Runs before the velocity is cleared, since it pushes back against the velocity used
			// for the move just made.
			if (this.resolveWallCollision()) {
				GameScene.clearHud();
			}
			this.velX = 0;
			this.velY = 0;
			GameScene.tickTimer();
			if (pathHistory != null) {
				int col = this.posX / this.world.tileMap.tileWidth;
				int row = this.posY / this.world.tileMap.tileHeight;
				int[] step = (int[]) pathHistory.elementAt(pathIndex);
				int stepCol = step[0];
				int stepRow = step[1];
				// Reaching the current step's tile moves pathIndex one step toward index 0 and
				// aims at the next entry.
				if (col == stepCol && row == stepRow && --pathIndex >= 0) {
					int[] next = (int[]) pathHistory.elementAt(pathIndex);
					stepCol = next[0];
					stepRow = next[1];
				}

				backUp = false;
				backDown = false;
				backLeft = false;
				backRight = false;
				if (pathIndex >= 0) {
					// The step's offset from the hero's tile picks a direction; hero in column 5
					// with the step in column 4 on the same row sets backLeft.
					if (col - 1 == stepCol && row == stepRow) {
						backLeft = true;
					} else if (col + 1 == stepCol && row == stepRow) {
						backRight = true;
					} else if (col == stepCol && row - 1 == stepRow) {
						backUp = true;
					} else if (col == stepCol && row + 1 == stepRow) {
						backDown = true;
					}
				} else {
					resetPathHistory();
				}
			}

			// Any key press cancels the tap path, so manual input always wins.
			if (GameScreen.isAnyNavKey() || GameScreen.isAnyKeyPressed()) {
				resetPathHistory();
			}

			// Direction priority is up (key 1), down (16), left (64), right (4); with none held
			// the standing row is chosen.
			if (!GameScreen.isKeyPressed(1) && !GameScreen.isKeyHeld(1) && !backUp) {
				if (!GameScreen.isKeyPressed(16) && !GameScreen.isKeyHeld(16) && !backDown) {
					if (!GameScreen.isKeyPressed(64) && !GameScreen.isKeyHeld(64) && !backLeft) {
						if (!GameScreen.isKeyPressed(4) && !GameScreen.isKeyHeld(4) && !backRight) {
							this.setActionId((this.actionId >> 3 << 3) + this.actionId % 4, false);
						} else {
							this.velY = 0;
							this.velX = this.speed;
							this.playForward = true;
							if (this.facing == 8) {
								this.setActionId(ACTION_11, false);
							} else {
								this.setActionId(ACTION_7, false);
							}
						}
					} else {
						this.velY = 0;
						this.velX = -this.speed;
						this.playForward = true;
						if (this.facing == 8) {
							this.setActionId(ACTION_10, false);
						} else {
							this.setActionId(ACTION_6, false);
						}
					}
				} else {
					this.velX = 0;
					this.velY = this.speed;
					this.playForward = true;
					if (this.facing == 8) {
						this.setActionId(ACTION_9, false);
					} else {
						this.setActionId(ACTION_5, false);
					}
				}
			} else {
				this.velX = 0;
				this.velY = -this.speed;
				this.playForward = true;
				if (this.facing == 8) {
					this.setActionId(ACTION_8, false);
				} else {
					this.setActionId(ACTION_4, false);
				}
			}

			if (GameScreen.isPointerValid()) {
				int col = this.posX / this.world.tileMap.tileWidth;
				int row = this.posY / this.world.tileMap.tileHeight;
				int targetCol = (GameScreen.getPointerX() + this.world.cameraX) / this.world.tileMap.tileWidth;
				int targetRow = (GameScreen.getPointerY() + this.world.cameraY) / this.world.tileMap.tileHeight;
				MathUtil.prepareSearch(col, row, targetCol, targetRow);
				pathHistory = MathUtil.findPath(targetCol, targetRow);
				// Paths of two entries or fewer are dropped; walking starts at the entry before
				// the last one.
				if (pathHistory != null && pathHistory.size() > 2) {
					pathIndex = pathHistory.size() - 1 - 1;
				} else {
					resetPathHistory();
				}
			}
		} else {
			// Contact with the hero fires event 4 and attack-box reach fires event 5, both with
			// this actor's identity in varA to varC.
			if (this.hitsActor(this.world.heroActor, true)) {
				this.world.varA = this.typeId;
				this.world.varB = this.animGroup;
				this.world.varC = this.actionId;
				this.world.updateTriggers(4);
			}

			if (this.attackHitsActor(this.world.heroActor, true)) {
				this.world.varA = this.typeId;
				this.world.varB = this.animGroup;
				this.world.varC = this.actionId;
				this.world.updateTriggers(5);
			}

			Actor other;
			if ((this.flags & FLAG_TRIGGER) != 0) {
				// FLAG_TRIGGER actors also test each other visible, active FLAG_TRIGGER actor,
				// passing the other's identity in varD to varF with events 6 and 7.
				for (int i = 0; i < this.world.visibleCount; ++i) {
					other = this.world.drawList[i];
					if (other != null && other.active && (other.flags & FLAG_TRIGGER) != 0 && other != this) {
						if (this.hitsActor(other, true)) {
							this.world.varA = this.typeId;
							this.world.varB = this.animGroup;
							this.world.varC = this.actionId;
							this.world.varD = other.typeId;
							this.world.varE = other.animGroup;
							this.world.varF = other.actionId;
							this.world.updateTriggers(6);
						}

						if (this.attackHitsActor(other, true)) {
							this.world.varA = this.typeId;
							this.world.varB = this.animGroup;
							this.world.varC = this.actionId;
							this.world.varD = other.typeId;
							this.world.varE = other.animGroup;
							this.world.varF = other.actionId;
							this.world.updateTriggers(7);
						}
					}
				}
			}

			if ((this.flags & FLAG_AI_WALK) != 0) {
				// After a battle the enemy stands still; after 200 ticks it resumes patrol only
				// when params[0] is 1.
				if (!this.idle) {
					this.velX = 0;
					this.velY = 0;
					++this.idleTimer;
					if (this.idleTimer >= 200) {
						if (this.params[0] == 1) {
							this.idle = true;
						}
					}
				} else {
					if (!this.normalSpeed) {
						// Clamping to the patrol range is what produces the exact range values
						// that the bounce test below looks for.
						this.posX = MathUtil.clamp(this.posX, this.rangeMinX, this.rangeMaxX);
						this.posY = MathUtil.clamp(this.posY, this.rangeMinY, this.rangeMaxY);
					}

					this.resolveWallCollision();
					// Body contact needs equal facing, so a hero on other terrain is not attacked.
					if (this.idle && this.hitsActor(this.world.heroActor, false)) {
						this.idleTimer = 0;
						this.idle = false;

						System.out
								.println("World.vars[Const.VAR_主线剧情]=" + GameState.storyFlags[0] + ",parameters[2]="
										+ this.params[2]);
						System.out.println("parameters[1];=" + this.params[1] + ",parameters[3];="
								+ this.params[3]);
						short enemyId;
						// Story progress picks the enemy: storyFlags[0] at or below params[2] uses
						// params[1], otherwise params[3].
						if (GameState.storyFlags[0] <= this.params[2]) {
							enemyId = this.params[1];
						} else {
							enemyId = this.params[3];
						}

						System.out.println("enemyID=" + enemyId);
						if (!this.world.startBattle(enemyId, true, true)) {
							GameScene.showMessage("杀手怎可以有任何失手|请加强修行重新来过|谢谢游戏");
						}
					} else if (this.attackHitsActor(this.world.heroActor, false)) {
						if (!this.normalSpeed) {
							this.normalSpeed = true;
							// Entering the chase widens the box by 3/2, so -32..32 becomes
							// -48..48, and returning to patrol scales it by 2/3 back to -32..32.
							this.attackBox[0] *= 3;
							this.attackBox[1] *= 3;
							this.attackBox[2] *= 3;
							this.attackBox[3] *= 3;
							this.attackBox[0] /= 2;
							this.attackBox[1] /= 2;
							this.attackBox[2] /= 2;
							this.attackBox[3] /= 2;
							this.speed = 6;
						}

						// chase the hero, splitting the speed over both axes
						int dx = this.posX - this.world.heroActor.posX;
						int dy = this.posY - this.world.heroActor.posY;
						int absX = Math.abs(dx);
						int absY = Math.abs(dy);
						int speedX = this.speed;
						int speedY = this.speed;
						if (absX != 0 || absY != 0) {
							// Splits the speed by distance share; dx 30, dy 10 and speed 6 give 4
							// on x and 2 on y, with signs pointing toward the hero.
							speedX = this.speed * absX / (absX + absY);
							speedY = this.speed - speedX;
						}

						this.velX = (dx > 0 ? -1 : 1) * speedX;
						this.velY = (dy > 0 ? -1 : 1) * speedY;
					} else {
						if (this.normalSpeed) {
							this.normalSpeed = false;
							this.attackBox[0] *= 2;
							this.attackBox[1] *= 2;
							this.attackBox[2] *= 2;
							this.attackBox[3] *= 2;
							this.attackBox[0] /= 3;
							this.attackBox[1] /= 3;
							this.attackBox[2] /= 3;
							this.attackBox[3] /= 3;
							this.speed = 2;
							this.randomizeVelocity();
						}

						// Reverses at a range end; leaving the chase calls randomizeVelocity,
						// which centres a new range on the current spot.
						if (this.horizontal) {
							if (this.posX == this.rangeMinX || this.posX == this.rangeMaxX) {
								this.velX *= -1;
							}
						} else if (this.posY == this.rangeMinY || this.posY == this.rangeMaxY) {
							this.velY *= -1;
						}
					}
				}
			} else if ((this.flags & FLAG_BIT_512) != 0) {
				// Blocking objects push back the hero and up to two actors chained by followTarget
				// from the hero by restoring their previous positions.
				if (this.hitsActor(this.world.heroActor, false)) {
					this.world.heroActor.restorePosition();
				}

				if (this.world.heroActor.followTarget != null) {
					if (this.hitsActor(this.world.heroActor.followTarget, false)) {
						this.world.heroActor.followTarget.restorePosition();
					}

					if (this.world.heroActor.followTarget.followTarget != null
							&& this.hitsActor(this.world.heroActor.followTarget.followTarget, false)) {
						this.world.heroActor.followTarget.followTarget.restorePosition();
					}
				}
			} else if ((this.flags & FLAG_CHEST) != 0) {
				// Touching a chest shows the effect above the hero; key 256 opens it.
				if (this.hitsActor(this.world.heroActor, true)) {
					this.world.heroActor.summonEffect(0);
					if (GameScreen.isKeyPressed(256)) {
						// Even actions are closed; an opened chest was moved to the odd action
						// after it.
						if (this.actionId != 0 && this.actionId != 2) {
							GameMenu.showBanner("宝箱被打开过", 15, false);
						} else if (this.params[1] != 0 && !GameState.unlockAll) {
							GameMenu.showBanner("宝箱被锁上了", 15, false);
							GameScene.tryUnlockSkill();
						} else {
							StringBuffer buffer = new StringBuffer();
							// Any content marks the chest's bit in chestOpened and switches it to
							// the opened action.
							if (this.params[0] != -1 || this.params[2] != -1 || this.params[3] != 0) {
								this.setActionId(this.actionId + 1, false);
								GameState.chestOpened[GameState.level] |= 1 << this.historyWrite;
							}

							if (this.params[0] != -1) {
								GameState.party.addOneItem(this.params[0]);
								buffer.append("获得：" + GameDataTables.mode1Strings[this.params[0]][0] + "|");
							}

							if (this.params[2] != -1) {
								GameState.party.addItem(this.params[2], (short) 0, 1);
								buffer.append("获得：" + GameDataTables.mode0Strings[this.params[2]][0] + "|");
							}

							if (this.params[3] != 0) {
								GameState.party.money += this.params[3];
								buffer.append("获得：" + this.params[3] + "银");
							}

							if (this.params[0] == -1 && this.params[2] == -1
									&& this.params[3] == 0) {
								GameMenu.showBanner("宝箱是空的", 15, false);
							} else {
								// Contents are cleared after granting, so reopening yields
								// nothing.
								this.params[0] = -1;
								this.params[2] = -1;
								this.params[3] = 0;
								GameMenu.showTimedBanner(buffer.toString(), 5);
							}
						}
					}
				}
			} else if ((this.flags & FLAG_BIT_8192) != 0) {
				// Wanders with speed 4, picking a new direction every 6 ticks, but only with a
				// positive params[0] and more than four action rows.
				if (this.params.length > 0 && this.params[0] > 0
						&& this.sprite.frames.length > 4) {
					++this.idleTimer;
					if (this.idleTimer > 5) {
						this.idleTimer = 0;
						this.speed = 4;
						this.randomizeVelocity();
					}

					this.resolveWallCollision();
				}

				if (this.hitsActor(this.world.heroActor, true)) {
					this.summonEffect(0);
				}
			} else if ((this.flags & FLAG_BIT_32768) == 0) {
				int flagsCopy = this.flags;
			}

			// On level 23, type 55 moves to the odd action after its current one while touched and
			// returns to its previous action when contact ends.
			if (this.typeId == 55 && GameState.level == 23) {
				if (this.hitsActor(this.world.heroActor, true) && this.actionId % 2 == 0) {
					this.setActionId(this.actionId + 1, true);
				} else if (!this.hitsActor(this.world.heroActor, true) && this.actionId % 2 == 1) {
					this.setActionId(this.prevActionId, true);
				}
			}
		}

	}

	/**
	 * Picks a patrol axis and centres a range on the current position using an offset from
	 * MathUtil.randomInt(16, 24); posX 100 with offset 20 gives 80 to 120. The velocity is speed
	 * on that axis with a random sign and 0 on the other.
	 */
	public final void randomizeVelocity() {
		this.horizontal = MathUtil.randomInt(0, 1) == 0;
		int offset = MathUtil.randomInt(16, 24);
		if (this.horizontal) {
			this.rangeMinX = this.posX - offset;
			this.rangeMaxX = offset + this.posX;
			this.rangeMaxY = this.posY;
			this.rangeMinY = this.posY;
			int sign = MathUtil.randomInt(0, 1) != 0 ? -1 : 1;
			this.velX = this.speed * sign;
			this.velY = 0;
		} else {
			this.rangeMinY = this.posY - offset;
			this.rangeMaxY = offset + this.posY;
			this.rangeMaxX = this.posX;
			this.rangeMinX = this.posX;
			int sign = MathUtil.randomInt(0, 1) != 0 ? -1 : 1;
			this.velY = this.speed * sign;
			this.velX = 0;
		}

	}

}
