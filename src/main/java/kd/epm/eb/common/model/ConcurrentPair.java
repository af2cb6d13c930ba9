/*
 * Pair whose accessors all lock on the pair instance, so each single read or write sees a
 * consistent value across threads; a read followed by a write still takes two separate locks.
 */
package kd.epm.eb.common.model;

/**
 * 多线程读写的键值对：读写都加锁
 */
public class ConcurrentPair<K, V> extends Pair<K, V> {

    private static final long serialVersionUID = 1L;

    public ConcurrentPair(K key, V value) {
        super(key, value);
    }

    @Override
    public synchronized K getKey() {
        return super.getKey();
    }

    @Override
    public synchronized void setKey(K key) {
        super.setKey(key);
    }

    @Override
    public synchronized V getValue() {
        return super.getValue();
    }

    @Override
    public synchronized V setValue(V value) {
        return super.setValue(value);
    }
}
