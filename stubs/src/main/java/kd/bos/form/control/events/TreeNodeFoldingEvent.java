// Stand-in for the platform's tree folding event: the ids of the expanded and the collapsed nodes.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TreeNodeFoldingEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<String> expandNodes;
    private final List<String> collapseNodes;

    public TreeNodeFoldingEvent(Object source, List<String> expandNodes, List<String> collapseNodes) {
        super(source);
        this.expandNodes = expandNodes;
        this.collapseNodes = collapseNodes;
    }

    public List<String> getExpandNodes() {
        return expandNodes;
    }

    public List<String> getCollapseNodes() {
        return collapseNodes;
    }
}
