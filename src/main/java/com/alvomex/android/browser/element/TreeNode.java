/*
 * Base of keyed tree nodes: a public key, a release hook and empty default text.
 */
package com.alvomex.android.browser.element;

public abstract class TreeNode 
{
	public String key;
	
	public abstract void release();

	public String getText()
	{
		return "";
	};
	
}
