package ru.solranor.apktoom.storage;

import com.g.a.b.c_2;
import com.g.a.b.i;
import com.g.a.b.l;
import com.g.a.b.r;

import java.util.List;

import org.a.a.a.d.d_2;

/**
 * A lexer task of the editor over a grammar's lexer T: colours the text with the spans that
 * collectTokens makes of T's tokens and, when there is a project item to report into, parses it
 * too, so the item holds its syntax errors and isAllowed marks them.
 */
public abstract class GrammarLexTask<T extends org.a.a.a.r> extends l {

	/** The names of the lexer's token types, by type. */
	protected final String[] tokenNames;

	protected GrammarLexTask(String[] tokenNames) {
		this.tokenNames = tokenNames;
	}

	@Override
	public void tokenize(CharSequence text, List<r<c_2.a_2>> spans) {
		T lexer = createParser();
		lexer.a(new org.a.a.a.c_2(text.toString()));
		collectTokens(spans, lexer);
		if (hasService() && !finished) {
			appendNode(new org.a.a.a.c_2(text.toString()));
		}
	}

	/**
	 * Where the caret that was at caret in the source lands after a token (source chars start to
	 * end) was written out, the output being length chars long: current if the token does not
	 * hold the caret.
	 */
	protected static int caretAfterToken(int length, int start, int end, int caret, int current) {
		if (caret >= start && caret <= end + 1) {
			return Math.max(0, length - (end + 1 - caret));
		}
		return current;
	}

	/**
	 * Writes the document read by source again into writer, each nesting level indent wider;
	 * returns where the caret at caret lands. (The formatter's hook: nothing in the app calls it
	 * yet.)
	 */
	protected abstract int parseXml(i writer, T source, int indent, int caret);

	/** Parses the tokens of reader into the document tree. */
	protected abstract void parseDocument(T reader);

	/** Adds one span (start, kind) for each token of parser. */
	protected abstract void collectTokens(List<r<c_2.a_2>> target, T parser);

	/** Parses the text of input. */
	protected abstract void appendNode(org.a.a.a.c_2 input);

	/** Whether the text's whitespace is kept as written (no caller asks yet). */
	public abstract boolean isWhitespacePreserved();

	/** Whether there is a project item that the parse reports into. */
	protected abstract boolean hasService();

	/** The tree of the last parse, null when there is none. */
	protected abstract d_2 getDocument();

	/** A new lexer of the grammar, reporting into the project item if there is one. */
	protected abstract T createParser();

}
