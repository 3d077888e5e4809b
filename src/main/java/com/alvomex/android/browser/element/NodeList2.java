/*
 * Vector of TreeNodes, with lookup by key, insert-or-replace by key, move-to-end and release of
 * every element.
 */
package com.alvomex.android.browser.element;

import java.util.Vector;

public final class NodeList2 extends Vector {

	public NodeList2() {
		super(4);
	}

	/**
	 * Gives null for an index out of range instead of throwing.
	 */
	public final TreeNode getChild(int index) {
		Object result = null;
		try {
			result = elementAt(index);
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		return (TreeNode) result;
	}


	/**
	 * A node with the same key is replaced in place, keeping its position; otherwise the new node
	 * is appended.
	 */
	protected final TreeNode replaceOrAdd(TreeNode node) {
		int index;
		TreeNode existing = findByKey(node.key);
		if (existing != null) {
			index = this.indexOf(existing);
			this.setElementAt(node, index);
		}
		else
			this.addElement(node);
		return node;
	}

	/**
	 * Linear scan returning the first node whose key equals name; name must not be null.
	 */
	protected final TreeNode findByKey(String name) {
		int index;
		final int size = this.size();
		for (index = 0; index < size; index++) {
			if (name.equals(((TreeNode) this.elementAt(index)).key))
				break;
		}
		if (index == size)
			index = -1;
		return index == -1 ? null : (TreeNode) this.elementAt(index);
	}

	public final void releaseAll() {
		TreeNode element;
		for (int i = 0, count = size(); i < count; i++) {
			element = (TreeNode) elementAt(i);
			element.release();
		}
		removeAllElements();
	}


	/**
	 * Removes the first equal element, if any, before appending, so the list never holds it twice.
	 */
	protected final void moveToEnd(TreeNode elem) {
		int pos = indexOf(elem);
		if (pos != -1)
			this.removeElementAt(pos);
		this.addElement(elem);
	}

}
