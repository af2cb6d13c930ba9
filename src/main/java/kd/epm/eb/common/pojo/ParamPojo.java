/*
 * Wraps a varargs array of mixed values and reads them back by position.
 */
package kd.epm.eb.common.pojo;

/**
 * ClassName: ParamPojo
 * description: 参数池
 */
public class ParamPojo {

    private final Object[] objectArray;

    public ParamPojo(Object... objectArray) {
        this.objectArray = objectArray;
    }

    public <R> R get(int indexInt) {
        // A null or empty array, or a negative or too-large index, yields null instead of
        // throwing; new ParamPojo(a, b).get(2) returns null.
        if (null == objectArray || objectArray.length == 0 || indexInt < 0 || objectArray.length <= indexInt) {
            return null;
        }
        // The cast is unchecked, so a wrong expected type fails with ClassCastException where the
        // caller assigns the result, not here.
        return (R)objectArray[indexInt];
    }
}
