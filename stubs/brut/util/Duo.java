/*
 * Small replacement for org.apktool:brut.j.util (Duo, a pair), which apktool-lib needs but Maven
 * Central does not serve.
 */
package brut.util;

public class Duo<T1, T2> {
    public final T1 m1;
    public final T2 m2;

    public Duo(T1 t1, T2 t2) {
        m1 = t1;
        m2 = t2;
    }
}
