package com.alvomex.android.browser.expression;

/**
 * This static class is to scan expressions for operators.
 */
public final class OperatorScanner {

    /** Tokens searched by containsComparisonOperator. */
    private static final String[] COMPARISON_OPERATORS = { "!=", "=", "<", ">", "<=", ">=" };

    /** Tokens searched by containsLogicalOperator. */
    private static final String[] LOGICAL_OPERATORS = { "and", "or", "not", "xor" };

    /**
     * This method is responsible for scanning the text for a compatible logical operator.
     * 
     * @param text Text.
     * @return True if the text contains a logical operator, false otherwise.
     */
    protected static boolean containsLogicalOperator(String text) {
        boolean contains = false;

        // The tokens searched are the word operators.
        for (int i = 0; i < LOGICAL_OPERATORS.length; i++) {
            // This is a plain substring test, so "or" inside a word such as "for" also counts;
            // inside quotes parseLogical passes it over and CompoundOperand tries the comparison scan.
            if (text.indexOf(LOGICAL_OPERATORS[i]) != -1) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * This method is responsible for scanning the text for a compatible comparison operator.
     * 
     * @param text Text.
     * @return True if the text contains a comparison operator, false otherwise.
     */
    protected static boolean containsComparisonOperator(String text) {
        boolean contains = false;

        // "=" alone also matches any "!=", "<=" or ">=".
        for (int i = 0; i < COMPARISON_OPERATORS.length; i++) {
            if (text.indexOf(COMPARISON_OPERATORS[i]) != -1) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * This method is responsible for cycling through the expression and returning the correct accompanying operator.
     * 
     * @param text Text.
     * @return Operator.
     */
    protected static final Operator parseArithmetic(String text) {
        // The first "+" and the last binary "-" and last "*", "/", "%" at depth 0 are kept, so
        // operators of one level associate to the left; text inside parens is skipped.
        int totlen = text.length();
        int parenlev = 0;
        int plusLoc = -1, minusLoc = -1, multiLoc = -1, divLoc = -1, modLoc = -1;

        for (int i = 0; i < totlen; i++) {
            if (text.charAt(i) == '(') {
                parenlev++;
            } else if (text.charAt(i) == ')') {
                parenlev--;
            } else if (parenlev == 0) {
                if (text.charAt(i) == '+') {
                    if (plusLoc == -1) {
                        plusLoc = i;
                    }
                } else if (text.charAt(i) == '-') {
                    if (i > 0 && "+-*/%".indexOf(text.charAt(i - 1)) == -1) {
                        minusLoc = i;
                    }
                } else if (text.charAt(i) == '*') {
                    multiLoc = i;
                } else if (text.charAt(i) == '/') {
                    divLoc = i;
                } else if (text.charAt(i) == '%') {
                    modLoc = i;
                }
            }
        }

        ArithmeticOperator op;

        // Plus is chosen first, so "1-2+3" splits at "+" into "1-2" and "3".
        if (plusLoc >= 0) {
            op = new ArithmeticOperator(plusLoc, ArithmeticOperator.PLUS_OPERATOR);
        } else if ((minusLoc >= 0) && ((minusLoc != (plusLoc + 1)) && (minusLoc != (multiLoc + 1))
                && (minusLoc != (divLoc + 1)) && (minusLoc != (modLoc + 1)))) {
            op = new ArithmeticOperator(minusLoc, ArithmeticOperator.MINUS_OPERATOR);
        } else if ((multiLoc >= 0) && (multiLoc > divLoc) && (multiLoc > modLoc)) {
            op = new ArithmeticOperator(multiLoc, ArithmeticOperator.MULTIPLY_OPERATOR);
        } else if ((divLoc >= 0) && (divLoc > modLoc)) {
            op = new ArithmeticOperator(divLoc, ArithmeticOperator.DIVIDE_OPERATOR);
        } else if (modLoc >= 0) {
            op = new ArithmeticOperator(modLoc, ArithmeticOperator.MOD_OPERATOR);
        } else {
            // Reached when no operator is found at depth 0; CompoundOperand catches this.
            throw new RuntimeException("Unable to parse expression: " + text);
        }

        return op;
    }

    /**
     * This method is responsible for cycling through the expression and returning the correct accompanying operator.
     * 
     * @param text Text.
     * @return Operator.
     */
    protected static final Operator parseComparison(String text) {
        int totlen = text.length();
        int parenlev = 0;
        int neqLoc = -1, eqLoc = -1, ltLoc = -1, gtLoc = -1, leqLoc = -1, geqLoc = -1;

        for (int i = 0; i < totlen; i++) {
            if (text.charAt(i) == '(') {
                parenlev++;
            } else if (text.charAt(i) == ')') {
                parenlev--;
            } else if (parenlev == 0) {
                // Two-character operators are checked first and the index skips their second
                // character, so "<=" is not also recorded as "<" and "=".
                if (text.startsWith("!=", i)) {
                    if (neqLoc == -1) {
                        neqLoc = i;
                    }

                    i++;
                } else if (text.startsWith("<=", i)) {
                    if (leqLoc == -1) {
                        leqLoc = i;
                    }

                    i++;
                } else if (text.startsWith(">=", i)) {
                    if (geqLoc == -1) {
                        geqLoc = i;
                    }

                    i++;
                } else if (text.charAt(i) == '<') {
                    if (ltLoc == -1) {
                        ltLoc = i;
                    }
                } else if (text.charAt(i) == '>') {
                    if (gtLoc == -1) {
                        gtLoc = i;
                    }
                } else if (text.charAt(i) == '=') {
                    if (eqLoc == -1) {
                        eqLoc = i;
                    }
                }
            }
        }

        Operator op = null;

        // Strict "<" and ">" take priority over "=", then "!=", then "<=" and ">=".
        if (ltLoc >= 0) {
            op = new ComparisonOperator(ltLoc, ComparisonOperator.LESSTHAN_OPERATOR);
        } else if (gtLoc >= 0) {
            op = new ComparisonOperator(gtLoc, ComparisonOperator.GREATERTHAN_OPERATOR);
        } else if (eqLoc >= 0) {
            op = new ComparisonOperator(eqLoc, ComparisonOperator.EQUALS_OPERATOR);
        } else if (neqLoc >= 0) {
            op = new ComparisonOperator(neqLoc, ComparisonOperator.NOTEQUALS_OPERATOR);
        } else if (leqLoc >= 0) {
            op = new ComparisonOperator(leqLoc, ComparisonOperator.LESSTHANOREQUALS_OPERATOR);
        } else if (geqLoc >= 0) {
            op = new ComparisonOperator(geqLoc, ComparisonOperator.GREATERTHANOREQUALS_OPERATOR);
        }

        // Null means no comparison operator was found at depth 0; the caller then tries
        // arithmetic.
        return op;
    }

    /**
     * This method is responsible for cycling through the expression and returning the correct accompanying logical operator.
     * 
     * @param text Text.
     * @return Operator.
     */
    protected static final Operator parseLogical(String text) {
        int totlen = text.length();
        int parenlev = 0;
        int andLoc = -1, orLoc = -1, notLoc = -1, xorLoc = -1;
        boolean quoted = false;

        for (int i = 0; i < totlen; i++) {
            // quoted text is passed over, as text inside parens is
            if (text.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (quoted) {
                continue;
            } else if (text.charAt(i) == '(') {
                parenlev++;
            } else if (text.charAt(i) == ')') {
                parenlev--;
            } else if (parenlev == 0) {
                if (text.startsWith("and", i)) {
                    if (andLoc == -1) {
                        andLoc = i;
                    }

                    i += 2;
                } else if (text.startsWith("or", i)) {
                    if (orLoc == -1) {
                        orLoc = i;
                    }

                    i++;
                } else if (text.startsWith("not", i)) {
                    if (notLoc == -1) {
                        notLoc = i;
                    }

                    i += 2;
                } else if (text.startsWith("xor", i)) {
                    if (xorLoc == -1) {
                        xorLoc = i;
                    }

                    i += 2;
                }
            }
        }

        Operator op = null;

        // Among and, or and xor, the operator found furthest right wins, so the left side holds
        // the rest of the chain.
        if ((andLoc >= 0) && (andLoc > orLoc) && (andLoc > xorLoc)) {
            op = new LogicalOperator(andLoc, LogicalOperator.AND_OPERATOR);
        } else if ((orLoc >= 0) && (orLoc > xorLoc) && (orLoc > andLoc)) {
            op = new LogicalOperator(orLoc, LogicalOperator.OR_OPERATOR);
        } else if ((xorLoc >= 0) && (xorLoc > orLoc) && (xorLoc > andLoc)) {
            op = new LogicalOperator(xorLoc, LogicalOperator.XOR_OPERATOR);
        } else if (notLoc >= 0) {
            op = new LogicalOperator(notLoc, LogicalOperator.NOT_OPERATOR);
        }

        return op;
    }
}
