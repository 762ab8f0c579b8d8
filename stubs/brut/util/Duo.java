/*
 * Small replacement for org.apktool:brut.j.util (Duo, a pair), which apktool-lib needs but Maven
 * Central does not serve. apktool-lib keys maps by it, hence equals and hashCode.
 */
package brut.util;

public class Duo<T1, T2> {
    public final T1 m1;
    public final T2 m2;

    public Duo(T1 t1, T2 t2) {
        m1 = t1;
        m2 = t2;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Duo)) {
            return false;
        }
        Duo<?, ?> other = (Duo<?, ?>) obj;
        return java.util.Objects.equals(m1, other.m1) && java.util.Objects.equals(m2, other.m2);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(m1, m2);
    }
}
