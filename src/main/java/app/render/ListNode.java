/*
 * A linked node with a value and an int key; equals compares keys only.
 */
package app.render;

final class ListNode {
	ListNode next;

	Object value;

	int key;

	public ListNode(Object value, int key) {
		this.value = value;
		this.key = key;
	}

	public final boolean equals(Object o) {
		return (!(o instanceof ListNode)) ? false : ((ListNode) o).key == this.key;
	}
}
