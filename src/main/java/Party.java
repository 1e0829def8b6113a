/*
 * Manages a battle group of Combatant members. A subclass fills mates from the ids that load
 * reads. initSprites must run before applyFormation, clearFlags or releaseSprites, because those
 * methods use the sprites it creates. During turns, pickMate, findReadyFrozen, findReadyConfused
 * and findFirstActive each scan only the first mateCount entries, choosing members by their
 * needsRefresh, turnDone and status flags.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Party {
	public int id;
	public int mateCount;
	
	public Combatant mates[];
	public static final int LEVEL_BONUS[] = {
		0, 0
	};
	public short mateIds[];
	
	
	

public Party()
{
	id = -1;

	mates = new Combatant[0];
	mateIds = new short[0];
	mateCount = 0;
}

/**
 * Moves member i, with its body, effect and optional shadow sprites, to map point map[indices[i]],
 * and puts the HP bar height units above it. For a Player, indices [0,1,2,3] are placed as
 * [3,0,1,2] and then copied back, so the caller's array ends unchanged. mates needs at least
 * indices.length entries.
 */
public final void applyFormation(short map[][], byte indices[])
{
	byte formation[] = null;
	// the player's formation is rotated by one slot while placing and restored afterwards
	if(this instanceof Player)
	{
		formation = new byte[indices.length];
		MathUtil.copyArray(indices, 0, formation, 0, indices.length);
		byte last = indices[indices.length - 1];
		MathUtil.copyArray(indices, 0, indices, 1, indices.length - 1);
		indices[0] = last;
	}
	for(int i = 0; i < indices.length; i++)
	{
		Combatant combatant = mates[i];
		combatant.sprite.posX = map[indices[i]][0];
		combatant.sprite.posY = map[indices[i]][1];
		combatant.posX = map[indices[i]][0];
		combatant.posY = map[indices[i]][1];
		combatant.hpBarSprite.posX = combatant.posX;
		combatant.hpBarSprite.posY = combatant.posY - combatant.height;
		combatant.effectSprite.posX = combatant.posX;
		combatant.effectSprite.posY = combatant.posY;
		if(combatant.shadowSprite != null)
		{
			combatant.shadowSprite.posX = combatant.posX;
			combatant.shadowSprite.posY = combatant.posY;
		}
	}

	if(this instanceof Player)
		MathUtil.copyArray(formation, 0, indices, 0, indices.length);
}

/**
 * Releases and nulls each sprite that initSprites made for the counted members, so initSprites
 * must have run first.
 */
public void releaseSprites()
{
	for(int i = 0; i < mateCount; i++)
	{
		mates[i].sprite.release();
		mates[i].hpBarSprite.release();
		mates[i].effectSprite.release();
		mates[i].sprite = null; 
		mates[i].hpBarSprite = null;
		mates[i].effectSprite = null;
		mates[i].shadowSprite.release();
		mates[i].shadowSprite = null;
		mates[i].frozenSprite.release();
		mates[i].burnSprite.release();
		mates[i].confuseSprite.release();
		mates[i].frozenSprite = null;
		mates[i].burnSprite = null;
		mates[i].confuseSprite = null;
	}

}

/**
 * Keeps members that have needsRefresh and turnDone set and are neither frozen nor confused, lets
 * the battle's selectTarget pick one of them, and returns null when none qualify.
 */
public Combatant pickMate(BattleController battle)
{
	 
	Vector vector = new Vector();
	for(int i = 0; i < mateCount; i++)
		if(mates[i].needsRefresh && mates[i].turnDone && !mates[i].stateFrozen && !mates[i].stateConfused) 
			vector.addElement(mates[i]);

	return vector.size() != 0 ? battle.selectTarget(vector, false) : null;
}

public void clearFlags()
{
	for(int i = 0; i < mateCount; i++)
	{
		mates[i].debuffTurns = -1;
		mates[i].buffTurns = -1;
		mates[i].statusSlot = -1;
		mates[i].effectSprite.active = false;
		if(mates[i].shadowSprite != null)
			mates[i].shadowSprite.active = false;
		mates[i].stateFrozen = false;
		mates[i].stateBurning = false;
		mates[i].stateConfused = false;
	}

}

/**
 * Builds the body sprite only when it is absent, so an existing one is kept, while the HP bar and
 * the four overlay sprites are always fresh duplicates of the battle's templates.
 */
public void initSprites(BattleController battle)
{
	for(int i = 0; i < mateCount; i++)
	{
		Combatant combatant = mates[i];
		if(combatant.sprite == null)
			combatant.sprite = new Actor(combatant.path, combatant.frameIndex, true);
		combatant.hpBarSprite = battle.pointerSprite.duplicate();
		combatant.effectSprite = battle.hitEffect.duplicate();
		combatant.frozenSprite = battle.hitEffect.duplicate();
		combatant.burnSprite = battle.hitEffect.duplicate();
		combatant.confuseSprite = battle.hitEffect.duplicate();
		combatant.shadowSprite = battle.effectSprites[0].duplicate();




	}

}

public Combatant findReadyFrozen()
{
	// This returns the first ready frozen member; findReadyConfused does the same for confused ones.
	for(int i = 0; i < mateCount; i++)
		if(mates[i].needsRefresh && mates[i].turnDone && mates[i].stateFrozen)
			return mates[i];

	return null;
}

/**
 * Reads a short id, a short member count and that many short ids, and leaves mates as it was.
 */
public void load(DataInputStream dis)
		throws IOException
		{
	id = dis.readShort();
	mateCount = dis.readShort();
	mateIds = new short[mateCount];
	for(int i = 0; i < mateCount; i++)
		mateIds[i] = dis.readShort();

		}

public void copyFrom(Party party)
{
	mateCount = party.mateCount;
	id = party.id;
}

public Combatant findReadyConfused()
{
	for(int i = 0; i < mateCount; i++)
		if(mates[i].needsRefresh && mates[i].turnDone && mates[i].stateConfused)
			return mates[i];

	return null;
}

public Combatant findFirstActive()
{
	Vector members = listMates(false);
	for(int i = 0; i < members.size(); i++)
	{
		Combatant combatant = (Combatant)members.elementAt(i);
		if(combatant.turnDone)
			return combatant;
	}

	return null;
}

public void resetRewards(){}

/**
 * With allMembers true, returns the first mateCount members; otherwise returns only those marked
 * needsRefresh, in order.
 */
public Vector listMates(boolean allMembers)
{
	Vector vector = new Vector();
	for(int i = 0; i < mateCount; i++)
		if(allMembers)
			vector.addElement(mates[i]);
		else
		if(mates[i].needsRefresh)
			vector.addElement(mates[i]);

	return vector;
}

}
