/*
 * The API level from the opcodes drives the lexer, parser and tree walker alike, and errors
 * counted by the lexer and parser, then by the walker, each become an IOException naming the file.
 */
package ru.solranor.smali;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.c.b.e.d_2;
import org.c.b.g_2;
import org.jf.dexlib2.writer.builder.DexBuilder;
import org.jf.smali.smaliFlexLexer;
import org.jf.smali.smaliParser;
import org.jf.smali.smaliTreeWalker;

/**
 * Stands in for the smali file reader (ru.solranor.smali.SmaliReader): assembles one .smali file
 * into a class definition with the lexer, parser and tree walker of org.smali:smali.
 */
public class SmaliReader {

    public static d_2 read(String path, g_2 opcodes) throws IOException {
        int api = opcodes.opcodes.api;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            smaliFlexLexer lexer = new smaliFlexLexer(reader, api);
            lexer.setSourceFile(new File(path));
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            smaliParser parser = new smaliParser(tokens);
            parser.setApiLevel(api);
            smaliParser.smali_file_return result = parser.smali_file();
            if (parser.getNumberOfSyntaxErrors() > 0 || lexer.getNumberOfSyntaxErrors() > 0) {
                throw new IOException("Syntax errors in " + path);
            }
            CommonTreeNodeStream treeStream = new CommonTreeNodeStream(result.getTree());
            treeStream.setTokenStream(tokens);
            smaliTreeWalker walker = new smaliTreeWalker(treeStream);
            walker.setApiLevel(api);
            walker.setDexBuilder(new DexBuilder(opcodes.opcodes));
            d_2 classDef = new d_2(walker.smali_file());
            if (walker.getNumberOfSyntaxErrors() > 0) {
                throw new IOException("Errors in " + path);
            }
            return classDef;
        } catch (RecognitionException e) {
            throw new IOException(e);
        }
    }
}
