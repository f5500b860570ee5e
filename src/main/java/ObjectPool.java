/**
 * A fixed pool of 100 slots holding Units, linked in insertion order through prevIndex and
 * nextIndex. The static per-camp index lists are shared by all pools and reset by each new pool.
 */
public final class ObjectPool
{
	/**
	 * 槽数组
	 */
	private Object[] slots;

	/**
	 * 上个索引数组
	 */
	private int[] prevIndex;

	/**
	 * 下个索引数组
	 */
	int[] nextIndex;

	/**
	 * 槽当前状态
	 */
	private int[] slotState;

	/**
	 * 空闲槽
	 */
	private int freeSlot;

	/**
	 * 头索引
	 */
	int head;

	/**
	 * 尾索引
	 */
	private int tail;

	/**
	 * 已用槽数量
	 */
	int size;

	private static int typeZeroCount = 0;

	private static int typeOneCount = 0;

	private static byte[] typeZeroSlots = new byte[ 100 ];

	private static byte[] typeOneSlots = new byte[ 100 ];

	static int[] sortedIndices;
    
	public ObjectPool()
	{
		slots = new Object[ 100 ];
		init();
	}

	private void init()
	{
		size = 0;

		prevIndex = new int[ 100 ];
		nextIndex = new int[ 100 ];

		slotState = new int[ 100 ];
		for (int i = 0; i < 100; i++) {
			prevIndex[i] = -1;
			nextIndex[i] = -1;
			slotState[ i ] = -1;

			typeZeroSlots[ i ] = -1;
			typeOneSlots[ i ] = -1;
		}

		freeSlot = 0;

		head = -1;
		tail = -1;

		typeZeroCount = 0;
		typeOneCount = 0;
	}
    
	/**
	 * Lists the cellTypes of camp-1 units still present, with kind 0 first and the others after;
	 * a 0 after them ends the list.
	 */
	public static void buildSortedIndices()
	{
		sortedIndices = new int[ 101 ];

		int siegeIdx = 0;
		int[] siegeIndices = new int[ 100 ];
		int heroIdx = 0;
		int[] heroIndices = new int[ 100 ];

		for (int i = TileMap.units.head; i != -1; i = TileMap.units.nextIndex[ i ]) {
			Unit unit = (Unit) TileMap.units.getSlot(i);
			if ((unit.camp == 1) && (!unit.removed)) {
				if (unit.kind == 0) {
					siegeIndices[ siegeIdx++ ] = unit.cellType;
				} else {
					heroIndices[ heroIdx++ ] = unit.cellType;
				}
			}
		}
		System.arraycopy(siegeIndices, 0, sortedIndices, 0, siegeIdx);
		System.arraycopy(heroIndices, 0, sortedIndices, siegeIdx, heroIdx);
    }
    
	/**
	 * Returns whatever the slot holds, even after removal, since remove never clears it.
	 */
	public final Object getSlot(int idx)
	{
		if (this.slots[ idx ]!=null) 
                {
                return this.slots[ idx ];
		}
		return null;
	}

	public final Object findById(int f)
	{
		int i = head;
		while (i != -1) {
			Unit obj = (Unit) slots[i];
			if (obj.cellType == f) {
				return obj;
			}
			i = nextIndex[i];
		}
		return null;
	}

	/**
	 * A full pool drops the object silently. The next free slot is found by a linear scan; if none
	 * is left, freeSlot is -1 until a unit is removed.
	 */
	public final void add(Object obj)
	{
		if (freeSlot == -1) {
			return;
		}
		slots[ freeSlot ] = obj;
		if (((Unit) obj).camp == 0) {
			// The slot number is stored as a byte, which works for indices below 100.
			typeZeroSlots[ typeZeroCount ] = (byte) freeSlot;
			typeZeroCount += 1;
		} else if (((Unit) obj).camp == 1) {
			typeOneSlots[ typeOneCount ] = (byte) freeSlot;
			typeOneCount += 1;
		}

		size += 1;
		if (head == -1) {
			head = freeSlot;
		}
		if (tail != -1) {
			nextIndex[tail] = freeSlot;
		}
		prevIndex[freeSlot] = tail;
		nextIndex[freeSlot] = -1;
		tail = freeSlot;
		slotState[freeSlot] = 1;
		freeSlot = -1;
		for (int i = 0; i < 100; i++) {
			if (slotState[ i ] != -1) {
				continue;
			}
			freeSlot = i;
			return;
		}
	}

	/**
	 * Only replaces the storage array; links, states and size are kept, so iterating afterwards
	 * hits null slots.
	 */
	public final void clear() {slots = null;slots = new Object[ 100 ];}
	/**
	 * Removes the first unit with this cellType; units are compared by cellType, not by reference.
	 */
	public final void remove(int f)
	{
		int idx = this.head;
		while (idx != -1) {
			Unit obj = (Unit) slots[idx];
			if (obj.cellType == f) {
				if (prevIndex[idx] != -1) {
					nextIndex[prevIndex[idx]] = nextIndex[idx];
				} else {
					head = nextIndex[idx];
				}
				if (idx == tail) {
					tail = prevIndex[idx];
				}
				if (nextIndex[idx] == -1) {
					tail = prevIndex[idx];
				} else {
					prevIndex[nextIndex[idx]] = prevIndex[idx];
				}
				if (idx == head) {
					head = nextIndex[idx];
				}
				
				slotState[idx] = -1;
				if (freeSlot == -1) {
					freeSlot = idx;
				}
				size -= 1;
				if (obj.camp == 0) {
					for (int i = 0; i < typeZeroSlots.length; i++) {
						if (  typeZeroSlots[ i ] != idx ) {
							continue;
						}
						// The shift clears the last entry.
						for (int j = i; j < typeZeroCount; j++) {
							typeZeroSlots[ j ] = j + 1 < typeZeroCount ? typeZeroSlots[ j + 1 ] : -1;
						}
						typeZeroCount -= 1;
					}
				} else if (obj.camp == 1) {
					for (int i = 0; i < typeOneSlots.length; i++) {
						if (  typeOneSlots[ i ] != idx ) {
							continue;
						}
						for (int j = i; j < typeOneCount; j++) {
							typeOneSlots[ j ] = j + 1 < typeOneCount ? typeOneSlots[ j + 1] : -1;
						}
						typeOneCount -= 1;
					}
				}
				return;
			}
			idx = nextIndex[idx];
		}
	}
}
