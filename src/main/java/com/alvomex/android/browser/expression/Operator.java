package com.alvomex.android.browser.expression;

/**
 * This interface is implemented by the arithmetic, comparison and logical operators.
 */
public interface Operator {

    /**
     * This method is responsible for applying the necessary logic and returning the correct integer based on the expression.
     * 
     * @param operands The operands involved in the expression.
     * @return int.
     */
    int apply(Operand[] operands);

    /**
     * This method is responsible for parsing the expression into the correct operands.
     * 
     * @param text The string expression.
     * @return Operand[].
     */
    Operand[] parseOperands(String text);
}
