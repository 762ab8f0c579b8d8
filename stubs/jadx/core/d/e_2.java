package jadx.core.d;

/**
 * Stands in for a small function interface of the jadx utilities (the obfuscated jadx.core.d.e_2):
 * a(key) makes the value for a key.
 */
public interface e_2<K, V> {

    V a(K key);
}
