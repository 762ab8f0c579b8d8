package jadx.core.d;

import java.util.Map;

/**
 * Stands in for a map helper of the jadx utilities (the obfuscated jadx.core.d.j):
 * a(map, key, factory) gives the value of the key, first putting the one the factory makes when
 * the key has none (computeIfAbsent).
 */
public class j {

    public static <K, V> V a(Map<K, V> map, K key, e_2<K, V> factory) {
        V value = map.get(key);
        if (value == null) {
            value = factory.a(key);
            map.put(key, value);
        }
        return value;
    }
}
