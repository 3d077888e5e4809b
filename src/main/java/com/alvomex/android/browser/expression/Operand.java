package com.alvomex.android.browser.expression;

/**
 * This interface represents an operand of an expression.
 */
public interface Operand {

    /** Int type. */
    int INT_TYPE = 1;

    /** String type. */
    int STRING_TYPE = 2;

    /** Unknown type. */
    int UNKNOWN_TYPE = 0;

    /**
     * This method is responsible for returning an integer value.
     * 
     * @return Integer value.
     */
    int intValue();

    /**
     * This method is responsible for returning a string value.
     * 
     * @return String value.
     */
    String stringValue();

    /**
     * This method is responsible for returning the operand value type.
     * 
     * @return Value type.
     */
    int valueType();
}
