// Stand-in for the platform's tree control: when folding notification is on, the expanded and
// collapsed node ids handed to notifyFoldingStatus reach the registered tree-view listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeFoldingEvent;
import kd.bos.form.control.events.TreeViewListener;

public class TreeView extends Control {

    private boolean notifyFoldingStatus;
    private final List<TreeViewListener> treeViewListeners = new ArrayList<>();

    public void setNotifyFoldingStatus(boolean notifyFoldingStatus) {
        this.notifyFoldingStatus = notifyFoldingStatus;
    }

    public void notifyFoldingStatus(List<String> expandNodes, List<String> collapseNodes) {
        if (!notifyFoldingStatus) {
            return;
        }
        TreeNodeFoldingEvent e = new TreeNodeFoldingEvent(this, expandNodes, collapseNodes);
        for (TreeViewListener listener : treeViewListeners) {
            listener.foldingStatusChanged(e);
        }
    }

    public void addTreeViewListener(TreeViewListener listener) {
        treeViewListeners.add(listener);
    }
}
