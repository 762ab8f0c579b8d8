package com.dexbuild.core.command.compiler;

import com.android.dx.command.dexer.Main;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the dx compiler front end (com.dexbuild.core.command.compiler.DexCompiler), jar
 * or class files to dex; hands on to dx's Main and Main.Arguments of
 * com.jakewharton.android.repackaged:dalvik-dx. run returns dx's exit status, 0 on success.
 */
public class DexCompiler {

    public static int run(Options options) throws IOException {
        return Main.run(options);
    }

    /** dx's command line arguments: the "--" flags first, then the input files. */
    public static class Options extends Main.Arguments {

        public void parse(String[] args) {
            int flags = 0;
            while (flags < args.length && args[flags].startsWith("--") && !args[flags].equals("--")) {
                flags++;
            }
            parseFlags(Arrays.copyOfRange(args, 0, flags));
            fileNames = Arrays.copyOfRange(args, flags < args.length && args[flags].equals("--") ? flags + 1 : flags, args.length);
        }
    }
}
