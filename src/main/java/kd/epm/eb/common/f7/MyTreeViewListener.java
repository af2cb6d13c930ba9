/*
 * Adapts the platform tree folding event to IMyTreeViewListener. It passes the expanded node ids
 * and then the collapsed node ids to changeFoldingStatus. The wrapped listener is fixed at
 * construction.
 */
package kd.epm.eb.common.f7;

import kd.bos.form.control.events.TreeNodeFoldingEvent;
import kd.bos.form.control.events.TreeViewListener;

/**
 * 平台树监听器的代理：把展开、收缩的节点 id 转交给 {@link IMyTreeViewListener}。
 * 由 {@link TreeViewListenerHelper} 按类名加载，平台不支持时不会被加载。
 */
public class MyTreeViewListener implements TreeViewListener {

    private final IMyTreeViewListener listener;

    public MyTreeViewListener(IMyTreeViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void foldingStatusChanged(TreeNodeFoldingEvent e) {
        listener.changeFoldingStatus(e.getExpandNodes(), e.getCollapseNodes());
    }
}
