/*
 * Style node that stores attributes parsed from a "name:value;name:value" string and reads typed
 * values back. getString, getLong and getInt look in rootStyle, which is the node itself unless
 * setRoot or copy points it elsewhere, so a derived style reads its root's values.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

import com.alvomex.android.browser.element.Attribute;
import com.alvomex.android.browser.element.ElementNode;

public class StyleContext extends ElementNode {
	private StyleContext rootStyle = this;

	protected StyleContext(ExeDocument owner, String key) {
		super(owner, key);
	}

	protected final void setRoot(StyleContext root) {
		this.rootStyle = root;
	}

	protected void parseStyleString(String value) {
		final Vector styles = new Vector(4);
		int index;
		// Splits on every ';', so "color:red;size:12" gives color=red and size=12. A trailing ';'
		// leaves an empty last piece, which has no ':' and is skipped below.
		while ((index = value.indexOf(';')) != -1) {
			styles.addElement(value.substring(0, index));
			value = value.substring(index + 1);
		}
		styles.addElement(value);

		for (int i = 0; i < styles.size(); i++) {
			final String style = (String) styles.elementAt(i);
			// Splits at the first ':' only, so "a:b:c" sets a to "b:c". Nothing is trimmed, so "a:
			// b" stores " b".
			index = style.indexOf(':');
			if (index != -1) {
				final String name = style.substring(0, index);
				final String val = style.substring(index + 1);
				setAttribute(name, val);
			}
		}
	}

	/**
	 * A string containing "{$" is resolved as an expression and mapped to a resource id by the
	 * owning document. Any other string parses as a plain integer, and an unparseable one returns
	 * -1.
	 */
	public final int evaluateInt(String str, Playable element) {
		int val = -1;
		if (str.indexOf("{$") != -1) {
			val = owner.findResId(resolveExpression(str, element, null));
		} else {
			try {
				val = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return val;
	}

	public final String getString(String key) {
		return rootStyle.getAttribute(key);
	}

	public final long getLong(String key) {
		return rootStyle.getColorAttribute(key);
	}

	public final int getInt(String key) {
		return rootStyle.getIntAttribute(key);
	}

	public final StyleContext copy() {
		final StyleContext style = new StyleContext(owner, this.key);
		// A self-rooted style yields a self-rooted copy; otherwise the copy shares the same root.
		// Attributes are re-set from their text, and the parent is shared.
		if (this.rootStyle == this) {
			style.rootStyle = style;
		} else {
			style.rootStyle = this.rootStyle;
		}
		for (int i = 0, n = this.attributes.size(); i < n; i++) {
			final Attribute attribute = (Attribute) this.attributes.get(i);
			style.setAttribute(attribute.key, attribute.getText());
		}
		style.parent = this.parent;
		return style;
	}
}
