package com.alvomex.android.browser.expression;

/**
 * This class is the basis that gives this library the ability to form complex expression/operand evaluations.  This class implements
 * the Operand interface.
 */
public final class CompoundOperand implements Operand {

    /** Operator. */
    private Operator operator;

    /** Operand. */
    private Operand[] operands;

    /** Represents the text. */
    private String text;

    /**
     * Constructor.
     * 
     * @param expression The expression to be evaluated.
     * @param strict The strict flag.
     */
    protected CompoundOperand(String expression, boolean strict) {
        try {
            // Logical operators are tried first, so they bind most loosely; then comparison, then
            // arithmetic. A scan that finds no operator at depth 0 (a word only inside quotes or
            // parens) returns null, and the next scan is tried.
            if (OperatorScanner.containsLogicalOperator(expression)) {
                operator = OperatorScanner.parseLogical(expression);
            }

            if ((operator == null) && OperatorScanner.containsComparisonOperator(expression)) {
                operator = OperatorScanner.parseComparison(expression);
            }

            if (operator == null) {
                operator = OperatorScanner.parseArithmetic(expression);
            }

            operands = operator.parseOperands(expression);
        } catch (Exception e) {
            if (strict) {
                // not compat with the operator scanner, the expression is therefore kept as a string
                // only in strict mode.
                text = expression;
            }
        }
    }

    /**
     * This method is responsible for returning the correct integer value for the expression being parsed.
     * 
     * @return int.
     */
    @Override
    public final int intValue() {
        int result;

        if (operator != null) {
            result = operator.apply(operands);
        } else {
            // no operator, true if the text is non-empty
            result = ((text != null) && (!text.equals("")) ? 1 : 0);
        }

        return result;
    }

    /**
     * This method is responsible for returning the correct string value for the expression being parsed.
     * 
     * @return String.
     */
    @Override
    public final String stringValue() {
        // a parsed expression gives its value's decimal text, as an int operand does
        return (text != null ? text : String.valueOf(intValue()));
    }

    /**
     * This method is responsible for returning the operand value type.
     * 
     * @return Value type.
     */
    @Override
    public final int valueType() {
        // Parsed expressions report UNKNOWN_TYPE, so comparisons treat them as numbers.
        int type = UNKNOWN_TYPE;

        if (text != null) {
            type = STRING_TYPE;
        }

        return type;
    }
}
