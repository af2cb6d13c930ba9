/*
 * Checks at run time, by reflection, whether the platform TreeView offers folding-status
 * notification and its listener type. If it does, the helper connects an IMyTreeViewListener to a
 * tree through an adapter class loaded by name. isSupportLimit probes once and caches the answer.
 * addListener consults it, turns notification on, builds the adapter and registers it through
 * addTreeViewListener. The other two methods call their TreeView methods reflectively. Every
 * reflective failure is swallowed, so where the methods are absent these calls do nothing.
 */
package kd.epm.eb.common.f7;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/***
 * 树控件监听助手，
 * 主要扩展了bos监听树状态的功能，
 * 不支持时则自动跳过加载
 */
public class TreeViewListenerHelper {
    private static final Log log = LogFactory.getLog(TreeViewListenerHelper.class);
    /**
     * 是否支持限制功能
     */
    private static Boolean supportLimit = null;

    /**
     * 侦测是否支持限制功能
     */
    public static synchronized boolean isSupportLimit() {
        // The probe result is cached in a static field. Synchronized, so a concurrent first
        // caller never reads the temporary false.
        if (supportLimit == null) {
            // getMethod and Class.forName throw rather than return null when a lookup fails, so
            // the result is true only when all three lookups succeed; any failure lands in the
            // catch.
            try {
                supportLimit = false;
                supportLimit = TreeView.class.getMethod("setNotifyFoldingStatus", boolean.class) != null
                    && TreeView.class.getMethod("notifyFoldingStatus", List.class, List.class) != null
                    && Class.forName("kd.bos.form.control.events.TreeViewListener") != null;
            } catch (Throwable e) {
                supportLimit = false;
            }
        }
        // Once set, the cached value stays fixed for the life of the class; nothing resets it.
        return supportLimit;
    }

    /**
     * 添加监听器，
     *
     * @param treeview 树
     * @param listener 扩展监听器，不支持时无效，不会产生致命错误。
     */
    public static void addListener(TreeView treeview, IMyTreeViewListener listener) {
        // When unsupported, the tree is left untouched and the listener is dropped without error.
        if (!isSupportLimit()) {
            return;
        }
        // Notification is switched on before the adapter lookup, so it stays on even if a later
        // step throws.
        try {
            // 设置通知状态
            setNotifyFoldingStatus(treeview, true);
            // 获取监听器
            Class listenerCls = Class.forName("kd.bos.form.control.events.TreeViewListener");
            // 获取增加监听器的方法
            Method method = TreeView.class.getMethod("addTreeViewListener", listenerCls);
            // 获取代理的类
            Class myClass = Class.forName("kd.epm.eb.common.f7.MyTreeViewListener");
            // The adapter needs a public constructor taking exactly IMyTreeViewListener, since
            // getConstructor finds only public ones.
            Constructor constructor = myClass.getConstructor(IMyTreeViewListener.class);
            // 创建代理对象
            Object instance = constructor.newInstance(listener);
            // 添加代理
            method.invoke(treeview, instance);
        } catch (Throwable e) {
        }
    }

    /**
     * TreeView.notifyFoldingStatus
     *
     * @param treeview    树目标控件
     * @param expandNodes 展开的节点
     * @param collapseNodes 收缩的节点
     */
    public static void notifyFoldingStatus(TreeView treeview, List<String> expandNodes, List<String> collapseNodes) {
        // Unlike addListener, this does not check isSupportLimit and looks the method up on every
        // call; an absent method falls into the catch.
        try {
            Method method = TreeView.class.getMethod("notifyFoldingStatus", List.class, List.class);
            method.invoke(treeview, expandNodes, collapseNodes);
        } catch (Throwable e) {
        }
    }

    /**
     * TreeView.setNotifyFoldingStatus
     *
     * @param treeview           树目标控件
     * @param notifyFoldingStatus 是否通知树展开折叠事件
     */
    public static void setNotifyFoldingStatus(TreeView treeview, boolean notifyFoldingStatus) {
        // Called by addListener with true before registering the adapter; errors are ignored in
        // the same way.
        try {
            Method method = TreeView.class.getMethod("setNotifyFoldingStatus", boolean.class);
            method.invoke(treeview, notifyFoldingStatus);
        } catch (Throwable e) {
        }
    }
}
