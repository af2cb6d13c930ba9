/*
 * Mutable key-value pair. Equality is identity, since equals is not overridden.
 */
package kd.epm.eb.common.utils;

/**
 * 二元组
 */
public class Tuple<K, V> {

    public K key;
    public V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
