package com.alvomex.android.browser.expression;

/**
 * This class represents the string operand.
 */
public final class StringOperand implements Operand {
		
	/** String value. */
	private String value;
	
	/**
	 * Constructor.
	 *  
	 * @param val String value.
	 */
	protected StringOperand(String val) {
		value = val;
	}
	
	/**
	 * This method is responsible for returning the correct integer value for the expression being parsed.
	 * 
	 * @return int.
	 */
	@Override
	public final int intValue() {
		// A string is true (1) when non-empty and false (0) when null or empty, so "'a' and 1" can
		// be evaluated.
		return ((value != null) && (!value.equals("")) ? 1 : 0);
	}
	
	/**
	 * This method is responsible for returning the correct string value for the expression being parsed.
	 * 
	 * @return String.
	 */
	@Override
	public final String stringValue() {
		// String comparisons use this value as it is, with no trimming or case folding.
		return value;
	}
	
	/**
	 * This method is responsible for returning the operand value type.
	 * 
	 * @return Value type.
	 */
	@Override
	public final int valueType() {
		return STRING_TYPE;
	}
}
