/*
 * Named tree node holding a string value that is read as text or as an int, with Integer.MAX_VALUE
 * standing for text that does not parse.
 */
package com.alvomex.android.browser.element;

public final class Attribute extends TreeNode {

	protected String value = "";


	public Attribute(String pName){
		key = pName;
	}
	

	public final int getIntValue()
	{
		try{
			return Integer.parseInt(value);
		}  catch (NumberFormatException nfe){}
		return Integer.MAX_VALUE; 
	}
	
	@Override
	public final String getText()
	{
		return value;
	};
	
	@Override
	public final void release()
	{
			value= null;
			key = null;
	}
}
