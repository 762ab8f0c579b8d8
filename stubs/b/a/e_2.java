package b.a;

import java.io.InputStream;

import japa.parser.JavaParser;
import japa.parser.ParseException;

/**
 * Stands in for JavaParser 1.0.x's JavaParser (the obfuscated b.a.e_2); hands on to
 * com.google.code.javaparser:javaparser. a(in) = parse, as a b.a.a.c_2.
 */
public final class e_2 {

    public static b.a.a.c_2 a(InputStream in) throws f {
        try {
            return new b.a.a.c_2(JavaParser.parse(in));
        } catch (ParseException e) {
            throw new f(e);
        }
    }
}
