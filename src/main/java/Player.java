/*
 * Tracks the player's money, two inventories and party roster. The item list keeps ids and counts
 * in parallel arrays. The bag list keeps ids, counts and types, and an entry is keyed by both id
 * and type. Both lists grow or shrink by a whole array copy whenever an entry is added or removed.
 * Members are listed in mateIds and resolved from GameState.allMates into mates; the first
 * mateCount of them fight, and mateCount never exceeds partySize. save and loadFull share one
 * stream layout. load snapshots the starting inventory, which restoreBackup later restores. For
 * each fight, resetRewards runs first and then applyReward runs once per defeated enemy.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Player extends Party {
	public int money;
	/**
	 * Bag entry ids; bagCounts and bagTypes run parallel to this array, index for index.
	 */
	public short[] bagIds;
	public short[] itemIds;
	public int experience;
	public short[] bagCounts;
	public short[] itemCounts;
	private short[] backupItemIds;
	/**
	 * Accumulated rare-drop ids for the current fight; rewardCounts holds the common-drop ids in
	 * the same way.
	 */
	public int[] rewardIds;
	private short[] backupItemCounts;
	private short[] backupBagIds;
	private short[] backupBagCounts;
	private short[] backupBagTypes;
	public int[] rewardCounts;
	public int averageLevel;
	public int rank;
	/**
	 * Number of members who have joined, while mateCount from Party counts only those who fight.
	 */
	public int partySize;
	public short[] bagTypes;
	/**
	 * A static field, so it hides Party.LEVEL_BONUS; which table is read depends on the type of
	 * the reference used.
	 */
	public static final int LEVEL_BONUS[] = {
		0, 0, 5, 5, 10, 10
	};
	private static final int SLOT_COUNT = 4;

	public static final int MATE_POS_X = 120;
	public static final int MATE_POS_Y = 20;
	public static final int MAX_VALUE = 999;
	public static final int SPECIAL_ID = 3;
	 
	/**
	 * Ignores an id that is already a member. The newcomer goes into mates[partySize], so mates
	 * has only SLOT_COUNT slots to fill. mateIds is rebuilt one entry longer, and every member is
	 * re-read from allMates with firstRun set. A locked joiner also raises mateCount through
	 * adjustLeaderCount: with partySize 2 and mateCount 2, both become 3.
	 */
	public void joinParty(short id)
	{
		for(int i = 0; i < partySize; i++)
			if(mateIds[i] == id)
				return;


		//编号为3的角色不能够升级技能
       if(id == SPECIAL_ID)
    	   GameMenu.canUpgradeSkill = false; 
       else 
       {
    	   GameMenu.canUpgradeSkill =true ;
       }
		
		
		System.out.println((new StringBuilder()).append("existcount=").append(partySize).append(",id=").append(id).toString());
		mates[partySize] = GameState.allMates[id];
		System.out.println((new StringBuilder()).append("World.mates[id].name=").append(GameState.allMates[id].name).append(",mates[existcount].name=").append(mates[partySize].name).toString());
		partySize++;
		short newPartyIds[] = new short[partySize];
		MathUtil.copyArray(mateIds, 0, newPartyIds, 0, partySize - 1);
		newPartyIds[partySize - 1] = id;
		mateIds = null;
		mateIds = newPartyIds;
		for(int k = 0; k < mateIds.length; k++)
		{
			GameState.allMates[mateIds[k]].firstRun = true;
			mates[k] = GameState.allMates[mateIds[k]];
		}

		if(GameState.allMates[id].locked)
			adjustLeaderCount(mateCount, id);
		
		GameMenu.updateUpgradeBadge();
	}

	/**
	 * Starts with 2000 money and no items, and fills all SLOT_COUNT slots with blank
	 * PlayerCharacter objects so that later index writes have somewhere to go.
	 */
	public Player()
			{
		rewardIds = new int[0];
		rewardCounts = new int[0];
		experience = 0;
		rank = 1;
		averageLevel = 1;
		itemIds = new short[0];
		itemCounts = new short[0];
		bagIds = new short[0];
		bagCounts = new short[0];
		bagTypes = new short[0];
		money = 2000;
		partySize = 0;
		backupItemIds = new short[0];
		backupItemCounts = new short[0];
		backupBagIds = new short[0];
		backupBagCounts = new short[0];
		backupBagTypes = new short[0];
		mates = new PlayerCharacter[SLOT_COUNT];
		for(int i = 0; i < mates.length; i++)
			mates[i] = new PlayerCharacter();

			}

	/**
	 * Acts only on the first entry that matches itemId. If that entry holds fewer than quantity,
	 * it returns false and changes nothing. Example: ids [5,7,9] with counts [2,1,4], after
	 * removeItem(7,1), become ids [5,9] with counts [2,4], and the call returns true. An id that
	 * is not held returns false.
	 */
	public boolean removeItem(int itemId, int quantity)
	{
		boolean flag = false;
		for(int i = 0; i < itemIds.length; i++)
		{
			if(itemId != itemIds[i])
				continue;
			if(itemCounts[i] < quantity)
				break;
			itemCounts[i] -= quantity;
			flag = true;
			if(itemCounts[i] < 0)
				flag = false;
			if(itemCounts[i] <= 0)
			{
				for(int j = i; j < itemIds.length - 1; j++)
				{
					itemIds[j] = itemIds[j + 1];
					itemCounts[j] = itemCounts[j + 1];
				}

				short qtyList[] = new short[itemIds.length - 1];
				short idList[] = new short[qtyList.length];
				MathUtil.copyArray(itemCounts, 0, qtyList, 0, qtyList.length);
				MathUtil.copyArray(itemIds, 0, idList, 0, qtyList.length);
				itemCounts = qtyList;
				itemIds = idList;
			}
			break;
		}

		return flag;
	}

	/**
	 * Direction 1 buys: it charges price times quantity through spendMoney and adds the items to
	 * the bag, using slotLevel as the bag type. Any other direction credits sellPrice times
	 * quantity and takes the items out of the bag. Only a failed purchase returns false.
	 */
	public boolean tradeEquip(Item item, int quantity, int direction)
	{
		boolean success = true;
		if(direction == 1)
		{
			if(spendMoney(item.price * quantity))
				addItem(item.itemId, (short)item.slotLevel, quantity);
			else
				success = false;
		}
		else
		{
			money += item.sellPrice * quantity;
			useBagItem(item.itemId, (short)item.slotLevel, quantity);
		}
		return success;
	}

	// The same trade for the item list: direction 1 buys, any other value sells.
	public boolean tradeItem(Item item, int quantity, int direction)
	{
		boolean success = true;
		if(direction == 1)
		{
			if(spendMoney(item.price * quantity))
				addItemStock(item.itemId, quantity);
			else
				success = false;
		}
		else
		{
			money += item.sellPrice * quantity;
			removeItem(item.itemId, quantity);
		}
		return success;
	}

	/**
	 * Each skipped block is a short count followed by that many shorts, hence the count times 2
	 * bytes. The backup arrays are separate copies, so later inventory edits leave them as they
	 * were. Only the first member, from mateIds[0], is placed in the party and in battle.
	 */
	@Override
	public void load(DataInputStream dis)
			throws IOException
	{
		super.load(dis);
		rank = dis.readShort();
		// the record's own item lists are skipped; the starting lists come from GameState
		dis.skip(dis.readShort() * 2);
		dis.skip(dis.readShort() * 2);
		itemIds = GameState.initialItemIds;
		backupItemIds = new short[itemIds.length];
		MathUtil.copyArray(itemIds, 0, backupItemIds, 0, itemIds.length);
		itemCounts = GameState.initialItemCounts;
		backupItemCounts = new short[itemCounts.length];
		MathUtil.copyArray(itemCounts, 0, backupItemCounts, 0, itemCounts.length);
		dis.skip(dis.readShort() * 2);
		dis.skip(dis.readShort() * 2);
		bagIds = GameState.initialBagIds;
		backupBagIds = new short[bagIds.length];
		MathUtil.copyArray(bagIds, 0, backupBagIds, 0, bagIds.length);
		bagCounts = GameState.initialBagCounts;
		backupBagCounts = new short[bagCounts.length];
		MathUtil.copyArray(bagCounts, 0, backupBagCounts, 0, bagCounts.length);
		bagTypes = GameState.initialBagTypes;
		backupBagTypes = new short[bagCounts.length];
		MathUtil.copyArray(bagTypes, 0, backupBagTypes, 0, bagTypes.length);
		
		partySize = 1;
		mateCount = 1;
		
		for(int i = 0; i < partySize; i++)
		{
			mates[i] = GameState.allMates[mateIds[i]];
			if(i == 0)
				((PlayerCharacter)mates[i]).firstRun = true;
		}

	}

	/**
	 * Nothing happens for a non-positive quantity or a -1 id or type. When the item's mode0Headers
	 * row starts with 2, the type comes from the mode0Bytes table, not from the caller. A matching
	 * id and type pair has its count raised and capped at 99; otherwise a new entry is appended,
	 * so adding 150 of a new item stores 99.
	 */
	public void addItem(short itemId, short bagType, int quantity)
	{
		if(quantity <= 0 || itemId == -1 || bagType == -1)
			return;
		if(GameDataTables.mode0Headers[itemId][0] == 2)
			bagType = (short)GameDataTables.mode0Bytes[itemId][1];
		for(int k = 0; k < bagIds.length; k++)
			if(itemId == bagIds[k] && bagType == bagTypes[k])
			{
				bagCounts[k] += quantity;


				bagCounts[k] = (short)MathUtil.clamp(bagCounts[k], 0, 99);
				return;
			}

		short qtyList[] = new short[bagIds.length + 1];
		short quantities[] = new short[bagCounts.length + 1];
		short quantities1[] = new short[bagTypes.length + 1];
		MathUtil.copyArray(bagCounts, 0, quantities, 0, bagCounts.length);
		quantities[qtyList.length - 1] = (short)quantity;
		quantities[qtyList.length - 1] = (short)MathUtil.clamp(quantities[qtyList.length - 1], 0, 99);


		MathUtil.copyArray(bagIds, 0, qtyList, 0, bagIds.length);
		MathUtil.copyArray(bagTypes, 0, quantities1, 0, bagTypes.length);
		qtyList[qtyList.length - 1] = itemId;
		quantities1[qtyList.length - 1] = bagType;
		bagIds = qtyList;
		bagCounts = quantities;
		bagTypes = quantities1;
	}

	/**
	 * Takes one of the old item out, matched by id and type, before adding one of the new item.
	 */
	public void replaceItem(short oldItemId, short oldBagType, short newItemId, short newBagType)
	{
		useBagItem(oldItemId, oldBagType, 1);
		addItem(newItemId, newBagType, 1);
	}

	/**
	 * Reads in the order save writes: the item pairs, the bag triples, an int for money, a byte
	 * for partySize, a byte for mateCount and partySize byte ids, then the state of every mate.
	 * mateCount is capped at partySize, so a stream with partySize 2 and mateCount 3 loads 2.
	 */
	public void loadFull(DataInputStream dis)
			throws IOException
			{
		int k = dis.readShort();
		itemIds = new short[k];
		itemCounts = new short[k];
		for(int i = 0; i < itemIds.length; i++)
		{
			itemIds[i] = dis.readShort();
			itemCounts[i] = dis.readShort();
		}

		k = dis.readShort();
		bagIds = new short[k];
		bagCounts = new short[k];
		bagTypes = new short[k];
		for(int j = 0; j < bagIds.length; j++)
		{
			bagIds[j] = dis.readShort();
			bagCounts[j] = dis.readShort();
			bagTypes[j] = dis.readShort();
		}

		money = dis.readInt();
		partySize = dis.readByte();
		mateCount = dis.readByte();
		mateCount = mateCount >= partySize ? partySize : mateCount;
		mateIds = new short[partySize];
		for(int l = 0; l < partySize; l++)
		{
			mateIds[l] = (short)dis.readByte();
			mates[l] = GameState.allMates[mateIds[l]];
		}

		for(int i1 = 0; i1 < GameState.allMates.length; i1++)
			GameState.allMates[i1].loadState(dis);

			}


	/**
	 * An existing entry is capped at MAX_VALUE (999), while a new entry is capped at 99 when it is
	 * created. Example: adding 150 to an existing count of 900 gives 999, and adding 150 of a new
	 * item gives 99.
	 */
	public void addItemStock(int itemId, int quantity)
	{
		if(quantity <= 0)
			return;
		for(int i = 0; i < itemIds.length; i++)
			if(itemId == itemIds[i])
			{
				itemCounts[i] += quantity;
				itemCounts[i] = (short)MathUtil.clamp(itemCounts[i], 0, MAX_VALUE);

				return;
			}

		short qtyList[] = new short[itemIds.length + 1];
		short quantities[] = new short[qtyList.length];
		MathUtil.copyArray(itemCounts, 0, quantities, 0, itemCounts.length);
		quantities[qtyList.length - 1] = (short)quantity;
		quantities[qtyList.length - 1] = (short)MathUtil.clamp(quantities[qtyList.length - 1], 0, 99);
		MathUtil.copyArray(itemIds, 0, qtyList, 0, itemIds.length);
		qtyList[qtyList.length - 1] = (short)itemId;
		itemIds = qtyList;
		itemCounts = quantities;
	}

	/**
	 * The layout must stay in step with loadFull. Member ids are written as single bytes, so they
	 * must fit in a byte.
	 */
	public void save(DataOutputStream dos)
			throws IOException
	{
		dos.writeShort(itemIds.length);
		for(int i = 0; i < itemIds.length; i++)
		{
			dos.writeShort(itemIds[i]);
			dos.writeShort(itemCounts[i]);
		}

		dos.writeShort(bagIds.length);
		for(int j = 0; j < bagIds.length; j++)
		{
			dos.writeShort(bagIds[j]);
			dos.writeShort(bagCounts[j]);
			dos.writeShort(bagTypes[j]);
		}

		dos.writeInt(money);
		dos.writeByte(partySize);
		dos.writeByte(mateCount);
		for(int k = 0; k < partySize; k++)
			dos.writeByte(mateIds[k]);

		for(int k = 0; k < GameState.allMates.length; k++)
			GameState.allMates[k].save(dos);

	}

	//重置战斗奖励并计算出战角色的平均等级
	@Override
	public void resetRewards()
	{
		rewardIds = new int[0];
		rewardCounts = new int[0];
		experience = 0;
		averageLevel = 0;
		for(int i = 0; i < mateCount; i++)
			averageLevel += mates[i].level;

		averageLevel /= mateCount;
	}

	/**
	 * A drop is awarded when randomInt(0,99) falls below its rate. A hit at rate 100 lets the scan
	 * go on, but the first hit at any other rate ends the scan. Experience is base +
	 * base*(enemyLevel - averageLevel)*33/100, clamped to [0, base]; base 100 with levels 5
	 * against 8 gives 100 - 99 = 1. A result of 0 is replaced by randomInt(2,10).
	 */
	public void applyReward(Enemy enemy)
	{
		int[] list = new int[rewardIds.length + enemy.rareDropIds.length];
		MathUtil.copyArray(rewardIds, 0, list, 0, rewardIds.length);
		int count = 0;
		for(int i = 0; i < enemy.rareDropIds.length; i++)
		{
			if(MathUtil.randomInt(0, 99) < enemy.rareDropRates[i])
			{
				list[rewardIds.length + count] = enemy.rareDropIds[i];
				count++;
				if(enemy.rareDropRates[i] != 100)
					break;
			}
		}

		int oldLen = rewardIds.length;
		rewardIds = null;
		rewardIds = new int[oldLen + count];
		MathUtil.copyArray(list, 0, rewardIds, 0, rewardIds.length);
		list = new int[rewardCounts.length + enemy.commonDropIds.length];
		MathUtil.copyArray(rewardCounts, 0, list, 0, rewardCounts.length);
		count = 0;
		for(int j = 0; j < enemy.commonDropIds.length; j++)
		{
			if(MathUtil.randomInt(0, 99) < enemy.commonDropRates[j])
			{
				list[rewardCounts.length + count] = enemy.commonDropIds[j];
				count++;
				if(enemy.commonDropRates[j] != 100)
					break;
			}
		}

		int oldLen2 = rewardCounts.length;
		rewardCounts = null;
		rewardCounts = new int[oldLen2 + count];
		MathUtil.copyArray(list, 0, rewardCounts, 0, rewardCounts.length);
		int exp = enemy.baseValue + enemy.baseValue * (enemy.level - averageLevel) * 33 / 100;
		exp = MathUtil.clamp(exp, 0, enemy.baseValue * 1);
		if(exp == 0)
			exp = MathUtil.randomInt(2, 10);
		experience += exp;
		for(int k = 0; k < partySize; k++)
		{

			if(((PlayerCharacter)mates[k]).needsRefresh)
			{
				// For each member marked needsRefresh, the share is rank + delta*rank*20/100,
				// clamped to [0, rank], then divided by partySize. With rank 50, delta -2 and
				// three members: 50 - 20 = 30, so each gets 10. A total of zero or less becomes
				// randomInt(1,5), and members at level 99 or above, like members not marked
				// needsRefresh, get 0.
				int delta = enemy.level - ((PlayerCharacter)mates[k]).level;
				int expShare = enemy.rank + delta * enemy.rank * 20 / 100;
				expShare = MathUtil.clamp(expShare, 0, enemy.rank);
				((PlayerCharacter)mates[k]).turnCounter += expShare / partySize;
				if(((PlayerCharacter)mates[k]).turnCounter <= 0)
					((PlayerCharacter)mates[k]).turnCounter = MathUtil.randomInt(1, 5);
				if(((PlayerCharacter)mates[k]).level >= 99)

				{

					((PlayerCharacter)mates[k]).turnCounter = 0;
				}

			}
			else
			{
				((PlayerCharacter)mates[k]).turnCounter = 0;
			}
		}

	}

	/**
	 * Raises mateCount only when mateId is already in mateIds and leaderCount still equals
	 * mateCount.
	 */
	private void adjustLeaderCount(int leaderCount, int mateId)
	{
		int found = -1;
		for(int i = 0; i < partySize; i++)
		{
			if(mateIds[i] != mateId)
				continue;
			found = i;
			break;
		}

		if(found != -1 && leaderCount == mateCount)
			mateCount++;
	}

	/**
	 * leaveParty does nothing for an id that is not present, so all three calls can be made safely
	 * whatever the roster. The inventory gets fresh copies of the backups, so the backups
	 * themselves are never edited.
	 */
	public void restoreBackup()
	{
		leaveParty((short)1);
		leaveParty((short)2);
		leaveParty((short)3);
		money = 0;
		itemIds = new short[backupItemIds.length];
		MathUtil.copyArray(backupItemIds, 0, itemIds, 0, backupItemIds.length);
		itemCounts = new short[backupItemCounts.length];
		MathUtil.copyArray(backupItemCounts, 0, itemCounts, 0, backupItemCounts.length);
		bagIds = new short[backupBagIds.length];
		MathUtil.copyArray(backupBagIds, 0, bagIds, 0, backupBagIds.length);
		bagCounts = new short[backupBagCounts.length];
		MathUtil.copyArray(backupBagCounts, 0, bagCounts, 0, backupBagCounts.length);
		bagTypes = new short[backupBagTypes.length];
		MathUtil.copyArray(backupBagTypes, 0, bagTypes, 0, backupBagTypes.length);
	}



/**
 * The copy carries only what copyFrom copies, and money, partySize, mateIds and the rewards keep
 * their constructor values.
 */
@Override
public Object clone() {
	Player party = new Player();
	party.copyFrom(this);
	return party;
}

/**
 * The mates slots past the new partySize keep their old references. The upgrade badge is refreshed
 * even when the id was not found.
 */
public void leaveParty(short id)
{
	for(int i = 0; i < partySize; i++)
		if(mateIds[i] == id)
		{
			partySize--;
			if(((PlayerCharacter)mates[i]).locked)
				mateCount--;
			((PlayerCharacter)mates[i]).firstRun = false;
			for(int j = i; j < partySize; j++)
				mateIds[j] = mateIds[j + 1];
			
			short ids[] = new short[partySize];
			MathUtil.copyArray(mateIds, 0, ids, 0, partySize);
			mateIds = ids;
			for(int j = 0; j < mateIds.length; j++)
				mates[j] = GameState.allMates[mateIds[j]];

				break;
		}
	
	GameMenu.updateUpgradeBadge();

}

public void addOneItem(int itemId)
{
	addItemStock(itemId, 1);
}

/**
 * Deducts only when money covers the amount. Otherwise a dialog shows the amount, and when
 * payments are enabled the screen offset is reset around the tryUnlockFeature(2) call.
 */
public boolean spendMoney(int amount)
{
	boolean funds = false;
	if(amount <= money)
	{
		money -= amount;
		funds = true;
	}
	else
	{
		GameMenu.showDialogText((new StringBuilder()).append("银两不足").append(amount).toString(), -1, 15, false);
		if(GameState.paymentEnabled)
		{
			GameScreen.translate(0, 0);
			GameMenu.tryUnlockFeature(2);
			GameScreen.swapOffset();
		}
	}
	return funds;
}

/**
 * Each entry is loaded from record table 1 and given its held count. A null resourceType returns
 * every item; otherwise the category must be in resourceType and, when mode0Ids is given, the
 * subType must be in mode0Ids.
 */
public Item[] listItems(int resourceType[], short mode0Ids[])
{
	Vector vector = new Vector();
	for(int k = 0; k < itemIds.length; k++)
	{
		Item item = GameDataTables.loadRecord(1, itemIds[k]);
		item.count = itemCounts[k];
		if(resourceType == null)
			vector.addElement(item);
		else
		if (MathUtil.contains(item.category, resourceType))
			if(mode0Ids == null)

				vector.addElement(item);
			else
			if (MathUtil.indexOf((short)item.subType, mode0Ids) >= 0)
				vector.addElement(item);
	}

	Item items[] = new Item[vector.size()];
	for(int mode = 0; mode < items.length; mode++)
		items[mode] = (Item)vector.elementAt(mode);

	return items;
}

/**
 * Runs the base setup first, because flagBit1 can only be set on sprites that already exist.
 */
@Override
public void initSprites(BattleController battle)
{
	super.initSprites(battle);
	for(int i = 0; i < mateCount; i++)
	{
		mates[i].effectSprite.flagBit1 = true;
		if(mates[i].shadowSprite != null)
			mates[i].shadowSprite.flagBit1 = true;
	}

}

/**
 * party must be a Player or the cast throws ClassCastException. The inventory arrays are copied
 * element by element, and the first mateCount members are cloned and stacked at x 120, y 20 + 30k
 * (20, 50, 80).
 */
@Override
public void copyFrom(Party party) {
	super.copyFrom(party);
	Player player = (Player)party;
	averageLevel = player.averageLevel;
	rank = player.rank;
	itemIds = new short[player.itemIds.length];
	MathUtil.copyArray(player.itemIds, 0, itemIds, 0, player.itemIds.length);
	itemCounts = new short[player.itemCounts.length];
	MathUtil.copyArray(player.itemCounts, 0, itemCounts, 0, player.itemCounts.length);
	bagIds = new short[player.bagIds.length];
	MathUtil.copyArray(player.bagIds, 0, bagIds, 0, player.bagIds.length);
	bagTypes = new short[player.bagTypes.length];
	MathUtil.copyArray(player.bagTypes, 0, bagTypes, 0, player.bagTypes.length);
	bagCounts = new short[player.bagCounts.length];
	MathUtil.copyArray(player.bagCounts, 0, bagCounts, 0, player.bagCounts.length);
	for(int k = 0; k < mateCount; k++)
	{
		mates[k] = (PlayerCharacter)player.mates[k].clone();
		mates[k].posX = 120;
		mates[k].posY = (short)(k * 30 + 20);
	}

}


/**
 * resourceType must not be null. An entry is added once for each matching value, so a value listed
 * twice in resourceType adds the item twice.
 */
public Item[] listEquips(int resourceType[], int indexOffset)
{
Vector vector = new Vector();
for(int j = 0; j < bagIds.length; j++)
{
	Item item = GameDataTables.loadRecord(0, bagIds[j]);
	item.slotLevel = (byte)bagTypes[j];
	item.count = bagCounts[j];
	for(int k2 = 0; k2 < resourceType.length; k2++)
		if(resourceType[k2] == item.category)
			vector.addElement(item);
}

Item items[] = new Item[vector.size()];
for(int i1 = 0; i1 < items.length; i1++)
	items[i1] = (Item)vector.elementAt(i1);

return items;
}

/**
 * A type of -1 matches any type. The first matching bag entry decides the result, and a count
 * below quantity returns false. When no bag entry matches, the search moves to the equipment of
 * GameState.party's members: the first equipped copy is taken off with replaceEquip, and the
 * removal is tried again with any type.
 */
private boolean useBagItem(short itemId, short bagType, int quantity)
{
	boolean flag = false;
	for(int k2 = 0; k2 < bagIds.length; k2++)
	{
		if(itemId != bagIds[k2] || bagType != -1 && bagType != bagTypes[k2])
			continue;
		if(bagCounts[k2] >= quantity)
		{
			bagCounts[k2] -= quantity;
			flag = true;
			if(bagCounts[k2] < 0)
				flag = false;
			if(bagCounts[k2] <= 0)
			{
				for(int k3 = k2; k3 < bagIds.length - 1; k3++)
				{
					bagIds[k3] = bagIds[k3 + 1];
					bagTypes[k3] = bagTypes[k3 + 1];
					bagCounts[k3] = bagCounts[k3 + 1];
				}

				short quantities[] = new short[bagIds.length - 1];
				short quantities1[] = new short[quantities.length];
				short types[] = new short[quantities.length];
				MathUtil.copyArray(bagCounts, 0, quantities1, 0, quantities1.length);
				MathUtil.copyArray(bagIds, 0, quantities, 0, quantities.length);
				MathUtil.copyArray(bagTypes, 0, types, 0, quantities.length);
				bagIds = quantities;
				bagCounts = quantities1;
				bagTypes = types;
			}
		}
		return flag;
	}

	// fallback: unequip and retry
	for(int eq = 0; eq < GameState.party.partySize; eq++)
	{
		Item equipped[] = ((PlayerCharacter)GameState.party.mates[eq]).equipment();
		for(int l2 = 0; l2 < equipped.length; l2++)
		{
			if(equipped[l2] == null || equipped[l2].itemId != itemId)
				continue;
			((PlayerCharacter)GameState.party.mates[eq]).replaceEquip(PlayerCharacter.slotOrder[l2], equipped[l2], null);
			return useBagItem(itemId, quantity);
		}
	}

	return flag;
}

public boolean useBagItem(int itemId, int quantity)
{
	return useBagItem((short) itemId, (short) -1, quantity);
}

//将物品数量减一,数量为零时移除该物品
public void consume(int itemSlot, int itemId, int reserved)
{
	switch(itemSlot)
	{
	case 0:
		for(int i = 0; i < bagIds.length; i++)
		{
			if(itemId == bagIds[i])
			{
				bagCounts[i]--;
				if(bagCounts[i] <= 0)
				{
					for(; i < bagIds.length - 1; i++)
					{
						bagIds[i] = bagIds[i + 1];
						bagTypes[i] = bagTypes[i + 1];
						bagCounts[i] = bagCounts[i + 1];
					}

					short ids[] = new short[bagIds.length - 1];
					short counts[] = new short[ids.length];
					short types[] = new short[ids.length];
					MathUtil.copyArray(bagCounts, 0, counts, 0, counts.length);
					MathUtil.copyArray(bagIds, 0, ids, 0, ids.length);
					MathUtil.copyArray(bagTypes, 0, types, 0, types.length);
					bagIds = ids;
					bagCounts = counts;
					bagTypes = types;
				}
				break;
			}
		}
		break;
	case 1:
		for(int k = 0; k < itemIds.length; k++)
		{
			if(itemId == itemIds[k])
			{
				itemCounts[k]--;
				if(itemCounts[k] <= 0)
				{
					for(; k < itemIds.length - 1; k++)
					{
						itemIds[k] = itemIds[k + 1];
						itemCounts[k] = itemCounts[k + 1];
					}

					short ids[] = new short[itemIds.length - 1];
					short counts[] = new short[ids.length];
					MathUtil.copyArray(itemCounts, 0, counts, 0, counts.length);
					MathUtil.copyArray(itemIds, 0, ids, 0, ids.length);
					itemCounts = counts;
					itemIds = ids;
				}
				break;
			}
		}
		break;
	default:
		break;
	}
}
	
//返回999减去该物品当前的数量
public int buyableCount(int itemId, int itemSlot)
{
	switch(itemSlot)
	{
	default:
		break;
	case 0:
		//如果是背包物品
		for(int i = 0; i < bagIds.length; i++)
			if(itemId == bagIds[i])
				return MAX_VALUE - bagCounts[i];

		break;
	case 1:
		for(int k = 0; k < itemIds.length; k++) 
			if(itemId == itemIds[k])
				return MAX_VALUE - itemCounts[k];

		break;
	}
	return MAX_VALUE;
}

//获得物品的数量
public int getItemCount(int itemSlot, int itemId)
{
	// Slot 2 with id -1 returns the money of GameState.party, not this object's money. Any other
	// miss returns 0.
	if(itemSlot == 0)
	{
		for(int i = 0; i < bagIds.length; i++)
			if(bagIds[i] == itemId)
				return bagCounts[i];

	}
	else
	if(itemSlot == 1)
	{
		for(int k = 0; k < itemIds.length; k++) {
			if(itemIds[k] == itemId)
				return itemCounts[k];
		}
	}
	else
	if(itemSlot == 2 && itemId == -1)
		return GameState.party.money;
	return 0;
}

}
