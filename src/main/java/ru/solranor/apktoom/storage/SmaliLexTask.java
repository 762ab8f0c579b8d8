package ru.solranor.apktoom.storage;

import com.g.a.b.c_2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.c.b.g_2;

import ru.solranor.apktoom.service.FileItem;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.smali.SmaliReader;

/**
 * The editor's lexer task for smali: colours directives, instructions, access flags, registers,
 * types, labels, literals and comments. With a project item, the faults it holds (from the
 * project's check of the file) are marked in the text. It keeps the text it last lexed, so the
 * java view can assemble the class being edited (assembleClass).
 */
public class SmaliLexTask extends RegexLexTask {

	// API level whose opcodes the assembler accepts
	private static final int API = 28;

	private static final Pattern SMALI = Pattern.compile(
		"(#[^\\n]*)"
		+ "|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')"
		+ "|((?<![\\w$/])\\.(?:restart local|end [a-z-]+|[a-z][a-z-]*))"
		+ "|((?<=^[ \\t]{0,99})[a-z][a-z0-9-]*(?:/[a-z0-9-]+)*(?=[ \\t]|$))"
		+ "|(\\b(?:public|private|protected|static|final|synchronized|declared-synchronized|bridge|varargs|native|abstract|strictfp|synthetic|constructor|interface|enum|annotation|volatile|transient|system|build|runtime)\\b)"
		+ "|(\\b[vp]\\d+\\b)"
		+ "|((?<=^|[\\s(),;:\\[{>ZBSCIJFD])\\[*L[^;\\s()]+;|\\[+[ZBSCIJFD])"
		+ "|((?<=[\\s{,]|^):[\\w$]+)"
		+ "|(-?\\b0x[0-9a-fA-F]+[LlSsTt]?\\b|-?\\b\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?[LlSsTtFfDd]?\\b)"
		+ "|(->|=|\\.\\.)"
		+ "|([{}(),])",
		Pattern.MULTILINE);

	private final FileItem item;
	private volatile String text;

	public SmaliLexTask(FileItem item) {
		super(SMALI, c_2.a_2.COMMENT, c_2.a_2.STRING, c_2.a_2.DECLARATION, c_2.a_2.KEYWORD, c_2.a_2.KEYWORD,
			c_2.a_2.REGISTER, c_2.a_2.TYPE, c_2.a_2.TAG, c_2.a_2.NUMBER, c_2.a_2.OPERATOR, c_2.a_2.PUNCTUATION);
		this.item = item;
	}

	@Override
	public void tokenize(CharSequence text, List<com.g.a.b.r<c_2.a_2>> spans) {
		this.text = text.toString();
		super.tokenize(text, spans);
	}

	@Override
	public boolean isWordChar(char ch) {
		return super.isWordChar(ch) || ch == '$';
	}

	@Override
	public boolean isAllowed(int index) {
		return item != null && item.containsLine(index);
	}

	/**
	 * Assembles the text last lexed into a class; a syntax error throws.
	 */
	public org.c.b.e.d_2 assembleClass() throws IOException {
		String source = text;
		if (source == null) throw new IOException("nothing lexed yet");
		File tmp = File.createTempFile("edit", ".smali");
		try {
			ResourceUtils.writeFileUtf8(tmp, source);
			return SmaliReader.read(tmp.getAbsolutePath(), getOpcodes());
		} finally {
			tmp.delete();
		}
	}

	public g_2 getOpcodes() {
		return g_2.a(API);
	}

}
