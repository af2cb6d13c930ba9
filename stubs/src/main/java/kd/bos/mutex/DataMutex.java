// Stand-in for the platform's data mutex: a lock on a key of an entity and operation.
package kd.bos.mutex;

import java.io.Closeable;

public interface DataMutex extends Closeable {

    /** Takes the lock; false when another mutex holds it. The group and the strict flag do not change that. */
    boolean require(String key, String group, String entity, String op, boolean strict);

    /** Gives the lock back; false when this mutex did not hold it. */
    boolean release(String key, String entity, String op);
}
