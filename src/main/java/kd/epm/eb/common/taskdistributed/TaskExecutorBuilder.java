/*
 * Creates splitters and executors by reflection from the class names stored in a TaskType and
 * caches them in one concurrent map keyed by class name, so each class is created at most once per
 * JVM.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.taskdistributed.model.TaskType;

/**
 * 按 TaskType 中的类名加载拆包器和执行器，加载后缓存
 */
public class TaskExecutorBuilder {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>(16);

    private TaskExecutorBuilder() {
    }

    public static TaskSplitter getTaskSplitter(TaskType taskType) {
        return getInstance(taskType.getSplitter(), TaskSplitter.class);
    }

    public static TaskExecutor getTaskExecutor(TaskType taskType) {
        return getInstance(taskType.getExecutor(), TaskExecutor.class);
    }

    private static <T> T getInstance(String className, Class<T> type) {
        // The map is keyed by class name only, so a splitter and an executor with the same class
        // name share one object. If creation fails, a KDBizException is thrown and nothing is
        // cached, so the next call tries again. The class needs an accessible no-argument
        // constructor. If the class does not implement the requested type, type.cast throws
        // ClassCastException after the instance is already cached.
        return type.cast(INSTANCES.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Can't create task class " + name + ": " + e.getMessage());
            }
        }));
    }
}
