/*
 * Least-recently-used cache on a singly linked chain: a hit through get or put moves its node to
 * the head, new nodes go in at the head, and overflow cuts the tail, so the head is always the
 * newest entry and the tail the oldest. Every lookup walks the chain, so its cost grows with
 * capacity.
 */
package app.render;

/**
 * Int-keyed cache that keeps at most capacity entries and drops the least recently used one.
 * Entries are {@link ListNode}s in a chain, most recently used first.
 */
public final class LruCache {
	private ListNode head;

	private int size;

	private int capacity;

	public LruCache(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Returns the value stored under key, or null, and makes it the most recently used.
	 */
	public final Object get(int key) {
		ListNode node = touch(key);
		return node == null ? null : node.value;
	}

	/**
	 * Stores value under key as the most recently used entry; past capacity the least recently
	 * used entry is dropped.
	 */
	public final void put(int key, Object value) {
		ListNode node = touch(key);
		if (node != null) {
			node.value = value;
			return;
		}
		node = new ListNode(value, key);
		node.next = this.head;
		this.head = node;
		this.size++;
		if (this.size > this.capacity) {
			// Cuts the chain after the first capacity nodes.
			ListNode last = this.head;
			// With capacity 3, adding a fourth node walks to the third and cuts everything after
			// it. With capacity 1 the loop does not run and only the new head stays.
			for (int i = 1; i < this.capacity && last.next != null; i++)
				last = last.next;
			last.next = null;
			this.size = this.capacity;
		}
	}

	/**
	 * Finds the node of key and makes it the most recently used; null when key is not stored.
	 */
	private ListNode touch(int key) {
		ListNode prev = null;
		for (ListNode node = this.head; node != null; node = node.next) {
			if (node.key == key) {
				// A null prev means the node is already the head, so nothing moves.
				if (prev != null) {
					prev.next = node.next;
					node.next = this.head;
					this.head = node;
				}
				return node;
			}
			prev = node;
		}
		return null;
	}

	/**
	 * Tells whether key is stored, without changing the order.
	 */
	public final boolean contains(int key) {
		for (ListNode node = this.head; node != null; node = node.next) {
			if (node.key == key)
				return true;
		}
		return false;
	}

	public final void clear() {
		// Dropping the head lets go of the whole chain.
		this.head = null;
		this.size = 0;
	}
}
