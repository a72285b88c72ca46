/*
 * Parses a parenthesized filter string into a tree of Operation and Comparison nodes, then
 * flattens the tree into a postfix list so that evaluate can run it on an operand stack instead of
 * recursing. The constructor reads the whole string by recursive descent: parseFilter handles "&",
 * "|" and "!" groups and hands single attribute tests to parseItem. Text left after the outer ')'
 * is rejected. Each node is pushed after its children, so when an Operation runs, its operands'
 * booleans are already on the stack. Values come from a ValueLookup at each evaluate, and the
 * parsed program is reused across calls.
 */
package org.synebex;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * An LDAP filter (RFC 1960, as OSGi uses it), parsed into a tree of ExpressionNodes and flattened
 * into a postfix program that evaluate runs on a stack.
 */
public class Expression {
	/**
	 * Codes index OPERATORS for toString. PRESENT and SUBSTRING both print "=", because the "*"s
	 * rebuilt from the pieces show the difference.
	 */
	static final int EQUAL = 0, APPROX = 1, GREATER = 2, LESS = 3, PRESENT = 4, SUBSTRING = 5;
	private static final String[] OPERATORS = {"=", "~=", ">=", "<=", "=", "="};

	private final ExpressionNode root;
	private final Stack program = new Stack();

	public Expression(String filter) throws ThemeLoadException {
		CharTokenizer tokenizer = new CharTokenizer(new StringReader(filter));
		try {
			root = parseFilter(tokenizer);
			// peekNonWhitespace gives -1 at end of input, so anything else is extra text, as in
			// "(a=1)(b=2)".
			if (tokenizer.peekNonWhitespace() != -1) {
				throw new ThemeLoadException("Text after the filter: " + filter);
			}
		} catch (IOException e) {
			throw new ThemeLoadException(e.toString());
		}
		root.flatten(program);
	}

	public boolean evaluate(ValueLookup lookup) throws ThemeException {
		// Each call gets a fresh operand stack, and the program is only read. When the program
		// ends, the root's Boolean is the one left on top.
		Stack exec = new Stack();
		for (int i = 0; i < program.size(); i++) {
			((ExpressionNode) program.get(i)).evaluate(exec, lookup);
		}
		return (Boolean) exec.pop();
	}

	public String toString() {
		return root.toString();
	}

	private static ExpressionNode parseFilter(CharTokenizer t) throws IOException, ThemeLoadException {
		if (t.nextNonWhitespace() != '(') {
			throw new ThemeLoadException("Missing '(' at line " + t.getLineNumber());
		}
		ExpressionNode node;
		int c = t.peekNonWhitespace();
		// "!" needs exactly one child, and "&" and "|" need at least one. So "(!(a=1)(b=2))" and
		// "(&)" both fail.
		if (c == '&' || c == '|' || c == '!') {
			t.get();
			List<ExpressionNode> operands = new ArrayList<ExpressionNode>();
			while (t.peekNonWhitespace() == '(') {
				operands.add(parseFilter(t));
			}
			if (operands.isEmpty() || (c == '!' && operands.size() != 1)) {
				throw new ThemeLoadException("Wrong operands of '" + (char) c + "'");
			}
			node = new Operation((char) c, operands.toArray(new ExpressionNode[operands.size()]));
		} else {
			node = parseItem(t);
		}
		if (t.nextNonWhitespace() != ')') {
			throw new ThemeLoadException("Missing ')' at line " + t.getLineNumber());
		}
		return node;
	}

	private static ExpressionNode parseItem(CharTokenizer t) throws IOException, ThemeLoadException {
		StringBuilder attribute = new StringBuilder();
		// The attribute runs up to the first operator or parenthesis character. Surrounding spaces
		// are trimmed only when the node is built.
		for (int c = t.peek(); c != -1 && "=<>~()".indexOf(c) < 0; c = t.peek()) {
			attribute.append((char) t.get());
		}
		int c = t.get();
		// The position in "=~><" is the operator code: '=' 0, '~' 1, '>' 2, '<' 3. Each code other
		// than EQUAL must be followed by '=', so ">" alone fails.
		int operator = "=~><".indexOf(c);
		if (attribute.toString().trim().length() == 0 || operator < 0 || (operator > 0 && t.get() != '=')) {
			throw new ThemeLoadException("Bad attribute or operator at line " + t.getLineNumber());
		}
		List<String> pieces = new ArrayList<String>();
		StringBuilder piece = new StringBuilder();
		// Reads the value up to ')' and leaves that ')' for parseFilter. A backslash takes the
		// next character literally. A '*' splits pieces only for "=", so ">=a*b" keeps the '*' as
		// text.
		for (c = t.peek(); c != ')'; c = t.peek()) {
			if (c == -1 || c == '(') {
				throw new ThemeLoadException("Bad value at line " + t.getLineNumber());
			}
			t.get();
			if (c == '\\') {
				c = t.get();
				if (c == -1) {
					throw new ThemeLoadException("Bad escape at line " + t.getLineNumber());
				}
				piece.append((char) c);
			} else if (c == '*' && operator == EQUAL) {
				pieces.add(piece.toString());
				piece = new StringBuilder();
			} else {
				piece.append((char) c);
			}
		}
		pieces.add(piece.toString());
		// "(a=*)" gives pieces ["", ""] and becomes PRESENT. "(a=x*y)" gives ["x", "y"] and
		// becomes SUBSTRING. "(a=**)" gives three empty pieces, which is a SUBSTRING that any
		// string matches.
		if (pieces.size() == 2 && pieces.get(0).length() == 0 && pieces.get(1).length() == 0) {
			operator = PRESENT;
		} else if (pieces.size() > 1) {
			operator = SUBSTRING;
		}
		return new Comparison(attribute.toString().trim(), operator, pieces.toArray(new String[pieces.size()]));
	}

	/**
	 * "&", "|" or "!" over the results of its children, which the program evaluates first.
	 */
	static class Operation extends ExpressionNode {
		private final char operator;

		Operation(char operator, ExpressionNode[] operands) {
			this.operator = operator;
			this.children = operands;
		}

		public void appendTo(StringBuffer destination) {
			destination.append('(').append(operator);
			for (int i = 0; i < children.length; i++) {
				children[i].appendTo(destination);
			}
			destination.append(')');
		}

		public void flatten(Stack instructions) {
			for (int i = 0; i < children.length; i++) {
				children[i].flatten(instructions);
			}
			instructions.push(this);
		}

		public void evaluate(Stack exec, ValueLookup vl) {
			// The result starts true for "&" and false for "|" and "!". A one-child "!" therefore
			// yields false || operand, which is then negated. Every child's value is popped; there
			// is no short-circuit, because all the children have already run.
			boolean result = (operator == '&');
			for (int i = 0; i < children.length; i++) {
				boolean operand = (Boolean) exec.pop();
				result = (operator == '&') ? result && operand : result || operand;
			}
			exec.push(operator == '!' ? !result : result);
		}

		public String toString() {
			StringBuffer text = new StringBuffer();
			appendTo(text);
			return text.toString();
		}
	}

	/**
	 * An attribute compared with a value, tested for presence or matched against a pattern whose
	 * pieces stand between the "*"s.
	 */
	static class Comparison extends ExpressionNode {
		private final String attribute;
		private final int operator;
		private final String[] pieces;

		Comparison(String attribute, int operator, String[] pieces) {
			this.attribute = attribute;
			this.operator = operator;
			this.pieces = pieces;
		}

		public void appendTo(StringBuffer destination) {
			destination.append('(').append(attribute).append(OPERATORS[operator]);
			for (int i = 0; i < pieces.length; i++) {
				// Backslash, '*' and parentheses inside a piece are escaped again, so a literal
				// '*' doesn't read as a wildcard when the text is parsed again.
				destination.append(i > 0 ? "*" : "")
						.append(pieces[i].replaceAll("([\\\\*()])", "\\\\$1"));
			}
			destination.append(')');
		}

		public void flatten(Stack instructions) {
			instructions.push(this);
		}

		public void evaluate(Stack exec, ValueLookup vl) {
			Object value = vl.lookup(attribute);
			exec.push(operator == PRESENT ? value != null : matches(value));
		}

		/**
		 * A Collection or array matches when any element matches, recursively, so an empty one
		 * never matches. For any other non-String value, the operand is built as that value's own
		 * class from the trimmed text. For example, Integer 10 against "(n>=9)" builds Integer 9,
		 * and compareTo gives a positive number, so the test is true. Compared as strings instead,
		 * "10" >= "9" would be false.
		 */
		private boolean matches(Object value) {
			if (value instanceof Collection) {
				for (Object element : (Collection) value) {
					if (matches(element)) {
						return true;
					}
				}
				return false;
			}
			if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					if (matches(Array.get(value, i))) {
						return true;
					}
				}
				return false;
			}
			if (value instanceof String) {
				String text = (String) value;
				switch (operator) {
					case SUBSTRING:
						return matchesPieces(text);
					case APPROX:
						return approx(text).equalsIgnoreCase(approx(pieces[0]));
					default:
						// Strings compare lexicographically for EQUAL, GREATER and LESS.
						return compared(text.compareTo(pieces[0]));
				}
			}
			// A missing attribute, or a substring test on a value that isn't a String, never
			// matches.
			if (value == null || operator == SUBSTRING) {
				return false;
			}
			Object other;
			try {
				if (value instanceof Character) {
					other = pieces[0].length() == 1 ? pieces[0].charAt(0) : null;
				} else {
					other = value.getClass().getConstructor(String.class).newInstance(pieces[0].trim());
				}
			} catch (Exception e) {
				// A class without a String constructor, or text that constructor rejects, makes
				// the test false.
				return false;
			}
			if (value instanceof Comparable && other != null) {
				return compared(((Comparable) value).compareTo(other));
			}
			// A value that isn't Comparable can only pass "=" or "~=", by equals.
			return operator <= APPROX && value.equals(other);
		}

		private boolean compared(int c) {
			// GREATER means value >= operand and LESS means value <= operand; both include
			// equality.
			return operator == GREATER ? c >= 0 : operator == LESS ? c <= 0 : c == 0;
		}

		/**
		 * The first piece must be a prefix, the middle pieces must appear in order without
		 * overlapping, and the last piece must be a suffix. For "ab*cd*ef" against "abxcdyef": the
		 * prefix is found at 0, then "cd" at 3, then "ef" at 6, and the text ends with "ef", so it
		 * matches.
		 */
		private boolean matchesPieces(String text) {
			int index = 0;
			for (int i = 0; i < pieces.length; i++) {
				int found = (i == 0) ? (text.startsWith(pieces[0]) ? 0 : -1) : text.indexOf(pieces[i], index);
				if (found < 0) {
					return false;
				}
				index = found + pieces[i].length();
			}
			return text.endsWith(pieces[pieces.length - 1]);
		}

		private static String approx(String text) {
			// Removes all whitespace, and the caller then compares ignoring case, so "(a~=Foo
			// Bar)" matches "foobar".
			return text.replaceAll("\\s", "");
		}

		public String toString() {
			StringBuffer text = new StringBuffer();
			appendTo(text);
			return text.toString();
		}
	}
}
