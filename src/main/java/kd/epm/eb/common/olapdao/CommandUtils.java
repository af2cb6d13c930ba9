/*
 * Applies options to OLAP command objects by reflection: member filters on select and computing
 * commands, and an ignore-zero-value flag on save and computing commands. The filter class is
 * loaded by name, and its create and addFilter methods and the command's addOrFilter are invoked
 * reflectively. Before the flag is set, the code checks that the command's class has
 * setIgnoreZeroValue(boolean).
 */
package kd.epm.eb.common.olapdao;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;

import org.apache.commons.lang3.reflect.MethodUtils;

public class CommandUtils {

    public static final Log log = LogFactory.getLog(CommandUtils.class);

    /**
     * 设置命令条件
     */
    public static void setCommandFilterItem(SelectCommandInfo commandInfo, List<String> filterDims, List<String[]> filterMembers) {

        if (commandInfo == null || CollectionUtils.isEmpty(filterDims) || CollectionUtils.isEmpty(filterMembers)) {
            return;
        }

        Class<?> clazz = getCommandFilterItemClass();
        if (clazz != null) {
            // Each member row needs one entry per filter dimension; rows of any other length are
            // skipped without notice. For example, dims [D1,D2] with rows [[a,b],[c]] add one
            // filter item built from [a,b] and ignore [c].
            for (String[] filter : filterMembers) {
                if (filter.length == filterDims.size()) {
                    $setCommandFilterItem(clazz, commandInfo, filterDims, filter);
                }
            }
        }
    }


    /**
     * 设置命令条件
     */
    public static void setCommandFilterItem(ComputingCommandInfo commandInfo, List<String> filterDims, List<String[]> filterMembers) {

        if (commandInfo == null || CollectionUtils.isEmpty(filterDims) || CollectionUtils.isEmpty(filterMembers)) {
            return;
        }

        Class<?> clazz = getCommandFilterItemClass();
        for (String[] filter : filterMembers) {
            if (filter.length == filterDims.size()) {
                $setCommandFilterItem(clazz, commandInfo, filterDims, filter);
            }
        }
    }


    /**
     * Never returns null: a failed class lookup is logged and rethrown as an unchecked exception,
     * which aborts the caller.
     */
    private static Class<?> getCommandFilterItemClass() {
        Class<?> clazz;
        try {
             clazz = Class.forName("kd.bos.olap.dataSources.AndDimensionFilterItemCollection");
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new RuntimeException(ex);
        }
        return clazz;
    }

    private static void $setCommandFilterItem(Class<?> clazz, CommandInfo commandInfo, List<String> filterDims, String[] filterMember) {

        try {
            // One filter item is created per member row. Pairs are added in filterDims order,
            // filterDims[i] with filterMember[i], and the finished item is passed to the command's
            // addOrFilter. Any reflective failure is logged and rethrown unchecked.
            Object itemFilter = MethodUtils.invokeStaticMethod(clazz, "create");
            int dimCount = filterDims.size();
            for (int i = 0; i < dimCount; i++) {
                MethodUtils.invokeMethod(itemFilter, "addFilter", filterDims.get(i), filterMember[i]);
            }
            MethodUtils.invokeMethod(commandInfo, "addOrFilter", itemFilter);

        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new RuntimeException(ex);
        }

    }

    public static void setIgnoreZeroValue(SaveCommandInfo commandInfo, boolean ignoreZeroValue) {
        $setIgnoreZeroValue(commandInfo, ignoreZeroValue);
    }

    public static void setIgnoreZeroValue(ComputingCommandInfo commandInfo, boolean ignoreZeroValue) {
        $setIgnoreZeroValue(commandInfo, ignoreZeroValue);
    }

    public static void $setIgnoreZeroValue(CommandInfo commandInfo, boolean ignoreZeroValue) {

        // Only true is ever applied; passing false leaves the command unchanged rather than
        // clearing the flag.
        if (!ignoreZeroValue) {
            return;
        }
        // 无“setIgnoreZeroValue(boolean)”方法时忽略
        if (commandInfo != null && kd.epm.eb.common.utils.base.MethodUtils.hasMatchingMethod(commandInfo.getClass(), "setIgnoreZeroValue", boolean.class)) {
            try {
                // Errors from the reflective call are logged and swallowed, so the command goes on
                // being used without the flag.
                MethodUtils.invokeMethod(commandInfo, "setIgnoreZeroValue", ignoreZeroValue);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
    }

}
