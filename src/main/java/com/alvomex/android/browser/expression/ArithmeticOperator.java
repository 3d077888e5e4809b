package com.alvomex.android.browser.expression;

/**
 * This class acts as the arithmetic operator (+, -, *, / and %) and is the base of the comparison and logical operators.
 */
public class ArithmeticOperator implements Operator {

    /** + operator. */
    public static final int PLUS_OPERATOR = 1;

    /** - operator. */
    public static final int MINUS_OPERATOR = 2;

    /** * operator. */
    public static final int MULTIPLY_OPERATOR = 3;

    /** / operator. */
    public static final int DIVIDE_OPERATOR = 4;

    /** % operator. */
    public static final int MOD_OPERATOR = 0;

    /** Represents the operator type. */
    protected int operatorType;

    /** Represents the split index. */
    protected int splitIndex;

    /**
     * Constructor.
     * 
     * @param index The index.
     * @param type The type.
     */
    protected ArithmeticOperator(int index, int type) {
        operatorType = type;
        splitIndex = index;
    }

    /**
     * This method is responsible for applying the necessary logic and returning the correct integer based on the expression.
     * 
     * @param operands The operands involved in the expression.
     * @return int.
     */
    @Override
    public int apply(Operand[] operands) {
        int result = 0;

        switch (operatorType) {
        // MOD_OPERATOR is 0, and subclasses reuse this field with other codes, so unknown codes
        // reach the default branch.
        case MOD_OPERATOR:
            result = operands[0].intValue() % operands[1].intValue();
            break;
        case PLUS_OPERATOR:
            result = operands[0].intValue() + operands[1].intValue();
            break;
        case MINUS_OPERATOR:
            result = operands[0].intValue() - operands[1].intValue();
            break;
        case MULTIPLY_OPERATOR:
            result = operands[0].intValue() * operands[1].intValue();
            break;
        case DIVIDE_OPERATOR:
            // A zero divisor, or zero on the right side of "%", throws ArithmeticException.
            result = operands[0].intValue() / operands[1].intValue();
            break;
        default:
            throw new RuntimeException("Unknown type: " + operatorType);
        }

        return result;
    }

    /**
     * This method is responsible for parsing the expression into the correct operands.
     * 
     * @param text The string expression.
     * @return Operand[].
     */
    @Override
    public Operand[] parseOperands(String text) {
        // The operator character at splitIndex is excluded from both sides; each side is parsed
        // non-strictly and may recurse.
        Operand leftOperand = ExpressionParser.parseOperand(text.substring(0, splitIndex), false);
        Operand rightOperand = ExpressionParser.parseOperand(text.substring(splitIndex + 1), false);

        return new Operand[] { leftOperand, rightOperand };
    }
}
