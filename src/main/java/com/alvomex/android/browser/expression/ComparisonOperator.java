/*
 * Compares two operands and yields 1 for true or 0 for false. OperatorScanner.parseComparison
 * builds an instance holding the operator's position, CompoundOperand then calls parseOperands on
 * the same text to split it into two strict-mode operands, and apply later evaluates them. When
 * either side has string type the two stringValue results are compared, otherwise the intValue
 * results; any exception thrown while evaluating counts as false.
 */
package com.alvomex.android.browser.expression;

/**
 * This class acts as a comparison operator.  ex. &lt;, &gt;, =, !=, etc.  This class is a descendent of the ArithmeticOperator class.
 */
public final class ComparisonOperator extends ArithmeticOperator {

    /** &lt; operator. */
    public static final int LESSTHAN_OPERATOR = 15;

    /** &gt; operator. */
    public static final int GREATERTHAN_OPERATOR = 16;

    /** = operator. */
    public static final int EQUALS_OPERATOR = 17;

    /** != operator. */
    public static final int NOTEQUALS_OPERATOR = 18;

    /** &lt;= operator. */
    public static final int LESSTHANOREQUALS_OPERATOR = 19;

    /** &gt;= operator. */
    public static final int GREATERTHANOREQUALS_OPERATOR = 20;

    /**
     * Constructor.
     * 
     * @param index Index.
     * @param type Type.
     */
    protected ComparisonOperator(int index, int type) {
        // The index is where the operator's first character sits in the text later given to
        // parseOperands; the type is one of the six constants above.
        super(index, type);
    }

    /**
     * @see ArithmeticOperator#apply(Operand[])
     */
    @Override
    public final int apply(Operand[] operands) {
        boolean success = false;

        try {
            // One string side is enough to switch to text comparison: an int side then gives its
            // decimal text, so 'abc' = 5 compares "abc" with "5". The order is by character code,
            // so '10' < '9' is true because '1' precedes '9'.
            if ((operands[0].valueType() == Operand.STRING_TYPE)
                    || (operands[1].valueType() == Operand.STRING_TYPE)) {
                switch (operatorType) {
                case LESSTHAN_OPERATOR:
                    success = (operands[0].stringValue().compareTo(operands[1].stringValue()) < 0);
                    break;
                case GREATERTHAN_OPERATOR:
                    success = (operands[0].stringValue().compareTo(operands[1].stringValue()) > 0);
                    break;
                case EQUALS_OPERATOR:
                    success = operands[0].stringValue().equals(operands[1].stringValue());
                    break;
                case NOTEQUALS_OPERATOR:
                    success = !operands[0].stringValue().equals(operands[1].stringValue());
                    break;
                case LESSTHANOREQUALS_OPERATOR:
                    success = (operands[0].stringValue().compareTo(operands[1].stringValue()) <= 0);
                    break;
                case GREATERTHANOREQUALS_OPERATOR:
                    success = (operands[0].stringValue().compareTo(operands[1].stringValue()) >= 0);
                    break;
                default:
                    throw new RuntimeException("Unknown type: " + operatorType);
                }
            } else {
                // Neither side is a string here, so a CompoundOperand side such as 2+3 is
                // evaluated now by its own operator before the comparison.
                switch (operatorType) {
                case LESSTHAN_OPERATOR:
                    success = (operands[0].intValue() < operands[1].intValue());
                    break;
                case GREATERTHAN_OPERATOR:
                    success = (operands[0].intValue() > operands[1].intValue());
                    break;
                case EQUALS_OPERATOR:
                    success = (operands[0].intValue() == operands[1].intValue());
                    break;
                case NOTEQUALS_OPERATOR:
                    success = (operands[0].intValue() != operands[1].intValue());
                    break;
                case LESSTHANOREQUALS_OPERATOR:
                    success = (operands[0].intValue() <= operands[1].intValue());
                    break;
                case GREATERTHANOREQUALS_OPERATOR:
                    success = (operands[0].intValue() >= operands[1].intValue());
                    break;
                default:
                    throw new RuntimeException("Unknown type: " + operatorType);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a division by zero in a side, is logged and counts as false.
            e.printStackTrace();
            success = false;
        }

        // True maps to 1, so a logical operator above this one, which tests intValue() > 0, reads
        // the result as true.
        return (!success ? 0 : 1);
    }

    /**
     * @see ArithmeticOperator#parseOperands(String)
     */
    @Override
    public final Operand[] parseOperands(String text) {
        Operand[] operands = new Operand[2];
        // A two-character operator sets the length to skip.
        boolean twoCharacters = ((operatorType != NOTEQUALS_OPERATOR)
                && (operatorType != GREATERTHANOREQUALS_OPERATOR)
                && (operatorType != LESSTHANOREQUALS_OPERATOR) ? false : true);
        int operatorLength = (operatorType == EQUALS_OPERATOR ? 1 : (!twoCharacters ? 1 : 2));

        operands[0] = ExpressionParser.parseOperand(text.substring(0, splitIndex), true);
        // The right side starts after the operator: for x!=3 the split index is 1 and the length
        // is 2, so the right text begins at index 3 and holds "3".
        operands[1] = ExpressionParser.parseOperand(text.substring(operatorLength + splitIndex), true);

        return operands;
    }
}
