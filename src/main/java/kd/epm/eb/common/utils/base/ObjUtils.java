package kd.epm.eb.common.utils.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 对象工具类
 */
public class ObjUtils {
	
	/**
	 * 获取 Integer 的值
	 * @param object - 可能的 Integer 、 String 或 Number 对象
	 * @return 该对象的 Integer 的值，代表该对象的 Integer 的值； 如果 对象为 null 或对象值为无效，则返回 null
	 */
	public static Integer getInteger(Object object) {
        if(object == null) {
            return null;
        }
        
        if(object instanceof Integer) {
            return (Integer)object;
        }
        
        String objectString = null;
        
        // A Number of another type goes through its text form, e.g. Long 42 becomes "42" and then
        // Integer 42.
        if(object instanceof Number) {
            objectString = object.toString();
        } else if(object instanceof String) {
            objectString = (String) object;
        }
        
        // Types other than Number and String leave objectString null, which isCreatable rejects,
        // so they give null rather than an exception.
        if(!NumberUtils.isCreatable(objectString)) {
            return null;
        }
        
        // isCreatable also accepts "2.0", "1e3" or "0x1F", which Integer.valueOf rejects.
        try {
            return Integer.valueOf(objectString);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * 获取 Long 的值
     * @param object - 可能的 Long 、 String 或 Number 对象
     * @return 该对象的 Long 的值，代表该对象的 Long 的值； 如果 对象为 null 或对象值为无效，则返回 null
     */
    public static Long getLong(Object object) {
        if(object == null) {
            return null;
        }
        
        if(object instanceof Long) {
            return (Long)object;
        }
        
        String objectString = null;
        
        if(object instanceof Number) {
            objectString = object.toString();
        } else if(object instanceof String) {
            objectString = (String) object;
        }
        
        // Same rule as getInteger: anything but a Number or String yields null.
        if(!NumberUtils.isCreatable(objectString)) {
            return null;
        }
        
        try {
            return Long.valueOf(objectString);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * 获得传入对象的字符串
     * @param object - 可能是 Object 对象
     * @return 如果对象本身就是 String，直接返回；其它情况返回对应 toString()；若 对象 为 null，返回null
     */
    @Deprecated
    public static String getString(Object object) {
        if(object == null) {
            return null;
        }
        
        if(object instanceof String) {
            return (String) object;
        }
        
        return object.toString();
    }
    
    /**
     * 克隆对象
     * 
     * 使用前，请检查：
     * 1. 传入的 对象 是否已经实现 java.io.Serializable 接口；
     * 2. 传入的 对象的类型转换是否有效？
     * 
     * 否则，可能会抛出异常
     * 
     * 参考：
     * @see org.apache.commons.lang3.SerializationUtils 是apache官方工具类，可用来克隆 Serializable 对象
     * 
     * @param object - java.lang.Object 任意 Object 对象
     * @return <T> 任意类型的泛型
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T deepClone(T object) {
        if(object == null) {
            return null;
        }

        ByteArrayOutputStream byteOut = null;
        ObjectOutputStream objectOut = null;
        ByteArrayInputStream byteIn = null;
        ObjectInputStream objectIn = null;

        try{
            byteOut = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(object);

            byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            objectIn = new ObjectInputStream(byteIn);
            // The copy comes from writing the whole object graph to a byte array and reading it
            // back, so every reachable field must be Serializable. The cast is unchecked, so a
            // wrong T fails only where the caller assigns the result.
            return (T) objectIn.readObject();
        } catch (Throwable throwable) {
            // Any failure, checked or not, including NotSerializableException, reaches the caller
            // wrapped in a RuntimeException.
            throw new RuntimeException(throwable);
        } finally {
            // Runs on success and on failure alike. The object streams are closed before the byte
            // streams they wrap, and streams never opened are still null and are skipped.
            ObjUtils.close(objectIn, byteIn, objectOut, byteOut);
        }
    }
    
    /**
     * 关闭
     * @param obj - 可能的 AutoCloseable 类型的对象列表
     */
    public static void close(AutoCloseable... obj) {
        if(obj == null || obj.length == 0) {
            return;
        }
        
        for(AutoCloseable closeable : obj) {
            if(closeable == null) {
                continue;
            }
            // Each close is tried on its own and its failure is swallowed, so one failing resource
            // never stops the rest from being closed.
            try {
                closeable.close();
            } catch (Throwable ignored) {
                LambdaUtils.doNothing();
            }
        }
    }
    
    /**
     * 传入的数据是否为String类型
     * @param objs - 需要判断的对象列表
     * @return boolean - 传入的数据对象列表都是 String 类型，则返回 true；否则 false
     */
    public static boolean isString(Object... objs) {
        if(objs == null || objs.length == 0) {
            return false;
        }
        for(Object t : objs) {
            if(!(t instanceof String)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 封装为 Object 集合
     * @param objects - 需要转换的对象列表
     * @return Object 对象列表
     */
    public static Object[] getObjectArray(Object... objects) {
        // Varargs hand back their own array, so passing one Object[] returns that same array, not
        // a copy.
        return objects;
    }
    
    /**
     * objects 的 Long 不能为 null 或 0
     * @param objects - 传入参数，可能的 Long 对象列表
     * @return 所有元素都不为 null 或 0 则返回 true；否则返回 false
     */
    public static boolean notNullOrZero(Long... objects) {
        // An empty or null list counts as failing, so nullOrZero returns true for it.
        if(objects == null || objects.length == 0) {
            return false;
        }
        
        for(Long l : objects) {
            if(l == null || l == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * <pre>
     * a. 如果需要对传入的 objects ( 列表 ) 检查，判断是否有 "或" 出现 为 null 或 0 的情况，可以用本方法
     * b. 如果需要对传入的 objects ( 列表 ) 检查，判断是否都不为 null 或 0 的情况，可以用 $ #notNullOrZero(Long...) 方法
     * 
     * 本方法逻辑：$ !notNullOrZero(objects)
     * </pre>
     * 
     * @see #notNullOrZero(Long...)
     * @see #notNull(Object...)
     * 
     * @param objects - 传入参数，可能的 Long 对象列表
     * @return 返回值 boolean 指示对象列表中是否有 至少一个元素 为 null 或 0 ，若有，则返回 true；若所有都不为 null 或 0，则返回  false 
     */
    public static boolean nullOrZero(Long... objects) {
        return !notNullOrZero(objects);
    }
    
    /**
     * object 不能为 null
     * @param objects - 传入参数列表
     * @return object 对象列表 是否都不为 null，当为 true 时，表示所有 对象都不为 null； false 至少有有一个
     */
    public static boolean notNull(Object... objects) {
        // Calling with no arguments returns false, not true.
        if(objects == null || objects.length == 0) {
            return false;
        }
        for(Object t : objects) {
            if(t == null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 获得传入对象的字符串
     * @param objects - 可能是 Object 对象的列表
     * @return 如果对象本身就是 String，直接返回；其它情况返回对应 toString()；若 对象 为 null，返回null
     */
    public static String[] getStringArray(Object... objects) {
        if(objects == null) {
            return null;
        }
        
        // Null input stays null, while an empty list gives a new empty array. Null elements become
        // null entries.
        if(objects.length == 0) {
            return new String[0];
        }
        
        String[] r = new String[objects.length];
        for(int i = 0; i < objects.length; i++) {
            r[i] = ObjUtils.getString(objects[i]);
        }
        return r;
    }
    
}
