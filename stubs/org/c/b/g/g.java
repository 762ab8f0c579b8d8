package org.c.b.g;

import java.util.Collection;

import org.jf.dexlib2.util.MethodUtil;

/**
 * Stands in for dexlib2's MethodUtil (the obfuscated org.c.b.g.g); hands on to org.smali:dexlib2.
 * a(parameterTypes, isStatic) = getParameterRegisterCount.
 */
public class g {

    public static int a(Collection<? extends CharSequence> parameterTypes, boolean isStatic) {
        return MethodUtil.getParameterRegisterCount(parameterTypes, isStatic);
    }
}
