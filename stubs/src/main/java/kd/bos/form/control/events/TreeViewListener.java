// Stand-in for the platform's tree-view listener: told which nodes were expanded and collapsed.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeViewListener extends EventListener {

    void foldingStatusChanged(TreeNodeFoldingEvent e);
}
