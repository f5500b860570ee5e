/**
 * Holds up to 100 Unit objects in fixed slots and links the used slots into a doubly linked list
 * in insertion order. The list is walked from head through nextIndex, as buildSortedIndices does
 * for TileMap.units. add fills freeSlot, appends it at the tail and scans for the next free slot.
 * remove finds a unit by cellType, unlinks it and frees its slot. Slots of camp 0 and camp 1 units
 * are also listed in static arrays shared by every pool, and init resets those arrays.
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

	private static int campZeroCount = 0;

	private static int campOneCount = 0;

	/**
	 * Slot indices of camp-0 units in the order they were added, stored as bytes; -1 marks unused
	 * entries.
	 */
	private static byte[] campZeroSlots = new byte[ 100 ];

	private static byte[] campOneSlots = new byte[ 100 ];

	/**
	 * Sized at 101 so that even 100 listed units leave room for the zero that ends the list.
	 */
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

			campZeroSlots[ i ] = -1;
			campOneSlots[ i ] = -1;
		}

		freeSlot = 0;

		head = -1;
		tail = -1;

		campZeroCount = 0;
		campOneCount = 0;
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
    
	public final Object getSlot(int idx)
	{
		return this.slots[ idx ];
	}

	/**
	 * Walks the list from head and returns the first unit with this cellType, or null if none
	 * matches.
	 */
	public final Object findById(int cellType)
	{
		int i = head;
		while (i != -1) {
			Unit obj = (Unit) slots[i];
			if (obj.cellType == cellType) {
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
		// Units of other camps join the linked list but no camp list.
		if (((Unit) obj).camp == 0) {
			campZeroSlots[ campZeroCount ] = (byte) freeSlot;
			campZeroCount += 1;
		} else if (((Unit) obj).camp == 1) {
			campOneSlots[ campOneCount ] = (byte) freeSlot;
			campOneCount += 1;
		}

		size += 1;
		if (head == -1) {
			head = freeSlot;
		}
		if (tail != -1) {
			nextIndex[tail] = freeSlot;
		}
		// The new slot becomes the tail and is linked back to the old tail, so iterating from head
		// keeps insertion order.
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

	public final void clear() {slots = new Object[ 100 ];}
	/**
	 * Unlinks the first unit with this cellType and marks its slot free; the object stays in slots
	 * until it is overwritten. An unknown cellType changes nothing.
	 */
	public final void remove(int cellType)
	{
		int idx = this.head;
		while (idx != -1) {
			Unit obj = (Unit) slots[idx];
			if (obj.cellType == cellType) {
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
				// A freed slot becomes freeSlot only when the pool was full; otherwise the current
				// freeSlot is kept.
				if (freeSlot == -1) {
					freeSlot = idx;
				}
				size -= 1;
				if (obj.camp == 0) {
					// Removing slot 7 from the camp entries 3, 7, 9 shifts them to 3, 9, -1 and
					// lowers the count to 2.
					for (int i = 0; i < campZeroSlots.length; i++) {
						if (  campZeroSlots[ i ] != idx ) {
							continue;
						}
						// The shift clears the last entry.
						for (int j = i; j < campZeroCount; j++) {
							campZeroSlots[ j ] = j + 1 < campZeroCount ? campZeroSlots[ j + 1 ] : -1;
						}
						campZeroCount -= 1;
					}
				} else if (obj.camp == 1) {
					for (int i = 0; i < campOneSlots.length; i++) {
						if (  campOneSlots[ i ] != idx ) {
							continue;
						}
						for (int j = i; j < campOneCount; j++) {
							campOneSlots[ j ] = j + 1 < campOneCount ? campOneSlots[ j + 1] : -1;
						}
						campOneCount -= 1;
					}
				}
				return;
			}
			idx = nextIndex[idx];
		}
	}
}
