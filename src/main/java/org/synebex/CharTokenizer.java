/*
 * Character reader with one character of lookahead and a line counter. peek caches the next
 * character, get hands back the cached one or reads a fresh one, and readChar adds one to
 * lineNumber for each '\n' read. The counter starts at 1 with the Reader constructor and at 0 with
 * the empty one.
 */
package org.synebex;

import java.io.IOException;
import java.io.Reader;

/**
 * Simple tokenizer.
 * 
 */
public class CharTokenizer {
	Reader reader = null;

	int peeked = 0;

	int lineNumber;

	public CharTokenizer() {
	}

	public CharTokenizer(Reader in) {
		setReader(in);
		lineNumber = 1;
	}

	public int peek() throws IOException {
		if (peeked == 0) {
			peeked = readChar();
		}
		return peeked;
	}

	void skipWhitespace() throws IOException {
		// At end of stream peek returns -1, which indexOf never matches, so the loop stops.
		while (" \t\n\r".indexOf(peek()) >= 0) {
			get();
		}
	}

	public int nextNonWhitespace() throws IOException {
		skipWhitespace();
		return get();
	}

	public int peekNonWhitespace() throws IOException {
		skipWhitespace();
		return peek();
	}

	public int getLineNumber() {
		return lineNumber;
	}

	int readChar() throws IOException {
		int c = reader.read();
		if (c == '\n') {
			++lineNumber;
		}
		return c;
	}

	public int get() throws IOException {
		if (peeked == 0) {
			return readChar();
		}
		int result = peeked;
		peeked = 0;
		return result;
	}

	public void setReader(Reader re) {
		this.reader = re;
	}
}
