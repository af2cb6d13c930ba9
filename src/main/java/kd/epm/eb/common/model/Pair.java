/*
 * Mutable, serializable key-value pair, usable wherever a Map.Entry is expected.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 键值对
 */
public class Pair<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @Override
    public V getValue() {
        return value;
    }

    /**
     * Follows the Map.Entry contract by returning the previous value; for example, a pair holding
     * 5 returns 5 when set to 7.
     */
    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
