// Stand-in for the OLAP client's metadata command: create, alter or drop cubes and the members owned by "cube.dimension".
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

public class MetadataCommandInfo extends CommandInfo {

    private final List<MetadataItem> items = new ArrayList<>();
    CommandTypes action;
    MetadataTypes metadataType;
    String ownerUniqueName;
    String name;
    String newName;
    boolean allowDropMemberWhenRowReferenced;

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public void setAllowDropMemberWhenRowReferenced(boolean allowDropMemberWhenRowReferenced) {
        this.allowDropMemberWhenRowReferenced = allowDropMemberWhenRowReferenced;
    }

    @Override
    public String toString() {
        return String.valueOf(action).toUpperCase() + " " + metadataType + (ownerUniqueName == null ? "" : " IN " + ownerUniqueName)
                + (name == null ? "" : " " + name) + (newName == null ? "" : " TO " + newName) + (items.isEmpty() ? "" : " " + items)
                + extText();
    }
}
