package ru.solranor.apktoom.storage;

import com.g.a.b.c_2;

import java.util.regex.Pattern;

/**
 * The editor's lexer task for Java source (the java view of a smali file, and .java files):
 * colours comments, literals, keywords, annotations, type names and operators.
 */
public class JavaLexTask extends RegexLexTask {

	private static final Pattern JAVA = Pattern.compile(
		"(//[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|\\z))"
		+ "|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')"
		+ "|(\\b(?:abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|double|else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof|int|interface|long|native|new|package|private|protected|public|return|short|static|strictfp|super|switch|synchronized|this|throw|throws|transient|try|void|volatile|while|var|true|false|null)\\b)"
		+ "|(@[A-Za-z_$][\\w$.]*)"
		+ "|(\\b[A-Z][\\w$]*\\b)"
		+ "|(\\b0[xX][0-9a-fA-F_]+[lL]?\\b|\\b\\d[\\d_]*(?:\\.\\d+)?(?:[eE][-+]?\\d+)?[lLfFdD]?\\b)"
		+ "|([-+*/%=!<>&|^~?:]+)"
		+ "|([{}()\\[\\];,.])");

	public JavaLexTask() {
		super(JAVA, c_2.a_2.COMMENT, c_2.a_2.STRING, c_2.a_2.KEYWORD, c_2.a_2.DECLARATION, c_2.a_2.TYPE,
			c_2.a_2.NUMBER, c_2.a_2.OPERATOR, c_2.a_2.PUNCTUATION);
	}

}
