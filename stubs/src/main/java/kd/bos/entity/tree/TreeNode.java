// Stand-in for the platform's tree node: an id, children and the opened flag.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** This node or the first node with the id in its subtree, depth first; null if none. */
    public TreeNode getTreeNode(String id) {
        if (this.id != null && this.id.equals(id)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
