package com.alvomex.android.browser.expression;

/**
 * This class represents the integer operand.
 */
public final class IntOperand implements Operand {
		
	/** Represents the finite value. */
	private int value;
	
	/**
	 * Constructor.
	 *  
	 * @param val Value.
	 */
	protected IntOperand(int val) {
		value = val;
	}
	
	/**
	 * This method is responsible for returning the correct integer value for the expression being parsed.
	 * 
	 * @return int.
	 */
	@Override
	public final int intValue() {
		return value;
	}
	
	/**
	 * This method is responsible for returning the correct string value for the expression being parsed.
	 * 
	 * @return String.
	 */
	@Override
	public final String stringValue() {
		// This decimal string is used when an int is compared against a string operand.
		return String.valueOf(value);
	}
	
	/**
	 * This method is responsible for returning the operand value type.
	 * 
	 * @return Value type.
	 */
	@Override
	public final int valueType() {
		// INT_TYPE tells ComparisonOperator to compare numerically unless the other side is a
		// string.
		return INT_TYPE;
	}
}
