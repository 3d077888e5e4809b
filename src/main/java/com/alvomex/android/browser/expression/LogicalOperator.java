package com.alvomex.android.browser.expression;

/**
 * This class represents a logical operator such as and, or, not, xor, etc.  This class is a descendent of the ArithmeticOperator class.
 */
public final class LogicalOperator extends ArithmeticOperator {

    /** Logical AND operator. */
    public static final int AND_OPERATOR = 30;

    /** Or operator. */
    public static final int OR_OPERATOR = 31;

    /** Not operator. */
    public static final int NOT_OPERATOR = 32;

    /** Xor operator. */
    public static final int XOR_OPERATOR = 33;

    /**
     * Constructor.
     * 
     * @param index Index.
     * @param type Type.
     */
    protected LogicalOperator(int index, int type) {
        super(index, type);
    }

    /**
     * @see ArithmeticOperator#apply(Operand[])
     */
    @Override
    public final int apply(Operand[] operands) {
        boolean result = false;

        switch (operatorType) {
        case AND_OPERATOR:
            result = (operands[0].intValue() > 0) & (operands[1].intValue() > 0);
            break;
        case OR_OPERATOR:
            result = (operands[0].intValue() > 0) | (operands[1].intValue() > 0);
            break;
        case NOT_OPERATOR:
            // uses the left operand
            result = (operands == null) || (operands[0].intValue() <= 0);
            break;
        case XOR_OPERATOR:
            // Each side is first reduced to a value greater than 0 before the exclusive-or.
            result = (operands[0].intValue() > 0) ^ (operands[1].intValue() > 0);
            break;
        default:
            throw new RuntimeException("Unknown type: " + operatorType);
        }

        return (!result ? 0 : 1);
    }

    /**
     * @see ArithmeticOperator#parseOperands(String)
     */
    @Override
    public final Operand[] parseOperands(String text) {
        Operand[] operands = new Operand[2];

        switch (operatorType) {
        case AND_OPERATOR:
        case XOR_OPERATOR:
            operands[0] = ExpressionParser.parseOperand(text.substring(0, splitIndex), true);
            // 3 for AND_OPERATOR and XOR_OPERATOR
            operands[1] = ExpressionParser.parseOperand(text.substring(3 + splitIndex), true);
            break;
        case OR_OPERATOR:
            operands[0] = ExpressionParser.parseOperand(text.substring(0, splitIndex), true);
            // 2 for OR_OPERATOR
            operands[1] = ExpressionParser.parseOperand(text.substring(2 + splitIndex), true);
            break;
        case NOT_OPERATOR:
            // skips "not(" and the closing paren
            operands[0] = ExpressionParser.parseOperand(text.substring(4 + splitIndex, text.length() - 1), true);
            operands[1] = null;
            break;
        default:
            break;
        }

        return operands;
    }
}
