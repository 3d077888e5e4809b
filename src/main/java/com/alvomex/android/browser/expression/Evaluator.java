package com.alvomex.android.browser.expression;

/**
 * This class is the mechanism to evaluate a string expression, subsequently supplying a result.
 */
public final class Evaluator {

    /** Operand. */
    private Operand operand;

    /**
     * Constructor.
     * 
     * @param expression String expression.
     * @param strict Strict flag.
     */
    public Evaluator(String expression, boolean strict) {
        // "mod" is replaced before "div", and both become symbols before parsing, so "7 mod 3" is
        // read as "7%3".
        operand = ExpressionParser.parseOperand(replaceToken("div", '/', replaceToken("mod", '%', expression)),
                strict);
    }

    /**
     * This method is responsible for token string replacement.
     * 
     * @param oldToken Old token.
     * @param newToken New token.
     * @param text String.
     * @return String.
     */
    private static String replaceToken(String oldToken, char newToken, String text) {
        // The length of the replaced word, the number of characters removed at each match.
        int oldTokenLen = oldToken.length();

        int loc = text.indexOf(oldToken);

        if (loc != -1) {
            StringBuffer strBuf = new StringBuffer();

            do {
                strBuf.append(text.substring(0, loc)).append(newToken);
                text = text.substring(loc + oldTokenLen);

                loc = text.indexOf(oldToken);
            } while (loc != -1);

            text = strBuf.append(text).toString();
        }

        return text;
    }

    /**
     * This method pulls the value off of the operand and returns it.
     * 
     * @return long.
     */
    public final long evaluate() {
        // The int result is widened to long.
        return operand.intValue();
    }
}
