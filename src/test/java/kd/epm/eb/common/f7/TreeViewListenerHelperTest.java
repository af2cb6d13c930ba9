/*
 * Checks that folding events sent through TreeViewListenerHelper reach a registered listener, and
 * that the listener keeps the open node ids in its form's page cache. synOpenIds later uses that
 * cache to mark the same nodes opened on a freshly built tree. Opening 1, 11 and 2 and then
 * closing 2 leaves {1, 11}, so on reload only n1 and n11 come back open. Closing those two empties
 * the set, and the cache entry then disappears.
 */
package kd.epm.eb.common.f7;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

class TreeViewListenerHelperTest {

    /** A member-tree plug-in of another module remembering which nodes are open. */
    static class MemberTreePlugin implements IMyTreeViewListener {
        final IFormView view = new FormView("membertree", new FormShowParameter());

        @Override
        public void changeFoldingStatus(List<String> changeOpenIds, List<String> changeCloseIds) {
            String cached = view.getPageCache().get(OPEN_IDS);
            // The open set is stored as a Base64-serialized Set; on the first event nothing is
            // cached yet, so an empty set is used as the starting point.
            Set<String> openIds = cached == null ? new HashSet<>() : SerializationUtils.deSerializeFromBase64(cached);
            changeFoldingStatusCache(view.getPageCache(), changeOpenIds, changeCloseIds, openIds);
        }
    }

    @Test
    void foldingIsRememberedAndNodesReopenOnReload() {
        MemberTreePlugin plugin = new MemberTreePlugin();
        TreeView tree = new TreeView();
        TreeViewListenerHelper.addListener(tree, plugin);
        // The close list is null here and the open list is empty on the next call, so the helper
        // must accept both null and empty lists.
        TreeViewListenerHelper.notifyFoldingStatus(tree, asList("1", "11", "2"), null);
        TreeViewListenerHelper.notifyFoldingStatus(tree, Collections.emptyList(), asList("2"));

        TreeNode root = new TreeNode(null, "0", "root");
        TreeNode n1 = new TreeNode("0", "1", "a");
        TreeNode n11 = new TreeNode("1", "11", "a1");
        TreeNode n2 = new TreeNode("0", "2", "b");
        root.addChild(n1);
        root.addChild(n2);
        n1.addChild(n11);
        plugin.synOpenIds(plugin.view.getPageCache(), root);
        // Only ids still in the cached set, 1 and 11, are opened; n2 was closed by the second
        // event.
        assertEquals(asList(true, true, false), asList(n1.isIsOpened(), n11.isIsOpened(), n2.isIsOpened()));

        TreeViewListenerHelper.notifyFoldingStatus(tree, null, asList("1", "11"));
        // Closing the last open ids removes the OPEN_IDS entry altogether rather than leaving an
        // empty set behind.
        assertNull(plugin.view.getPageCache().get(IMyTreeViewListener.OPEN_IDS));
    }
}
