package org.c.b;

import org.jf.dexlib2.Opcodes;

/**
 * Stands in for dexlib2's Opcodes (the obfuscated org.c.b.g_2), the opcode set of one API level;
 * hands on to org.smali:dexlib2. a(api) = Opcodes.forApi.
 */
public class g_2 {

    public final Opcodes opcodes;

    private g_2(Opcodes opcodes) {
        this.opcodes = opcodes;
    }

    public static g_2 a(int api) {
        return new g_2(Opcodes.forApi(api));
    }
}
