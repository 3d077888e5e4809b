package com.alvomex.android.browser.expression;

/**
 * This static class is responsible for parsing expressions to operands.  It creates an operand based on the string.
 */
public final class ExpressionParser {
		
	/**
	 * This method is responsible for creating an operand.  When called, it determines whether it's a string, numeric or compound operand.
	 * 
	 * @param text Text.
	 * @param strict Strict flag.
	 * @return Operand.
	 */
	protected static final Operand parseOperand(String text, boolean strict) {
		// Non-strict mode removes every space and tab, so "1 + 2" becomes "1+2"; strict mode only
		// trims the ends and keeps inner spaces, which quoted strings need.
		if (!strict) {
			// quick check for any space or tab character
			if (((text.indexOf(' ') != -1) || (text.indexOf('\t') != -1))) {
				// contains white space, remove it
				StringBuffer sb = new StringBuffer(text.length());
				char c;
				
				for (int i = 0; i < text.length(); i++) {
					c = text.charAt(i);
					if (!((c == ' ') || (c == '\t'))) {
						sb.append(c);
					}
				}
				
				text = sb.toString();
			}
		} else {
			text = text.trim();
		}
		
		// Outer parens are dropped before the integer parse, so "(5)" parses as 5.
		text = stripEnclosingParens(text);

		try {
			// outside strict mode a quoted string fails the integer parse below
			if (strict) {
				// quoted strings are only recognised in strict mode
				String s = text;
				int length = s.length();
	
				// An empty strict operand is an empty string, which has an int value of 0.
				if (length == 0) {
					return new StringOperand("");							
				} else if ((s.charAt(0) == '\'') && (s.charAt(length - 1) == '\'') && (s.indexOf("'", 1) == (length - 1))) {
					return new StringOperand(s.substring(1, --length));			
				}
			}
			
			// Anything that is not a plain integer, including an unquoted word, throws here and
			// becomes a compound operand.
			return new IntOperand(Integer.valueOf(text));
		} catch (NumberFormatException e) {
			// not an integer, parse it as a compound expression
			
			String sub = text;
			// a leading minus before a non-digit is rewritten to -1*...
			if ((sub.length() >= 2) && (sub.charAt(0) == '-') && (!Character.isDigit(sub.charAt(1)))) {
				// "-(2+3)" becomes "-1*(2+3)" so the arithmetic split sees a multiply; "-5" is
				// left to the integer parse.
				sub = "-1*" + sub.substring(1);
			}
			
			return new CompoundOperand(sub, strict);
		}	
	}
	

	/**
	 * This method is responsible for determining if surrounding parens are required, and if they are not,
	 * they are eliminated from the expression.
	 * 
	 * @param text Text.
	 * @return String.
	 */
	private static String stripEnclosingParens(String text) {
		int parenlev = 0;
		boolean required = false;

		// Any operator at paren depth 0 means the outer parens, if any, do not wrap the whole
		// text, as in "(1)+(2)".
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '(') {
				parenlev++;
			} else if (text.charAt(i) == ')') {
				parenlev--;
			}

			if (parenlev == 0) {
				if (text.charAt(i) == '+') {
					required = true;
					break;
				} else if (text.charAt(i) == '-') {
					required = true;
					break;
				} else if (text.charAt(i) == '*') {
					required = true;
					break;
				} else if (text.charAt(i) == '/') {
					required = true;
					break;
				} else if (text.charAt(i) == '^') {
					required = true;
					break;
				} else if (text.charAt(i) == '%') {
					required = true;
					break;
				} else if (text.charAt(i) == '=') {
					required = true;
					break;
				} else if (text.charAt(i) == '>') {
					required = true;
					break;
				} else if (text.charAt(i) == '<') {
					required = true;
					break;
				} else if (text.startsWith(">=", i)) {
					required = true;
					break;
				} else if (text.startsWith("<=", i)) {
					required = true;
					break;
				} else if (text.startsWith("!=", i)) {
					required = true;
					break;
				} else if (text.startsWith("and", i)) {
					required = true;
					break;
				} else if (text.startsWith("xor", i)) {
					required = true;
					break;
				} else if (text.startsWith("or", i)) {
					required = true;
					break;
				}
			}
		}

		if (!required && text.length() > 0) {
			// One pair is removed per call and the rest is stripped again, so "((5))" becomes "5".
			int closestart = (text.charAt(0) == '(' ? 1 : 0);
			int closeend = (text.charAt(text.length() - 1) == ')' ? 1 : 0);
			int closecount = Math.min(closestart, closeend);

			if ((closecount > 0)) {
				// strip off the parens!
				String sub = text.substring(0, text.length() - closecount);
				sub = sub.substring(closecount);
				text = stripEnclosingParens(sub);
			}
		}
		
		return text;
	}
}
