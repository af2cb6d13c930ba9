/*
 * Mutable bean for one multi-dimension permission group: id, name, short-number string and the
 * dimensions as BasedataPojo. getDimNums projects dimGroup to numbers in list order, so whoever
 * fills the list sets the dimension order.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 多维度数据权限组（eb_permdimgroup 的一行）：维度按体系维度顺序
 */
public class PermDimGroup {

    private Long id;
    private String name;
    private String dimShortNumStr;
    /**
     * Final but exposed directly; callers add dimensions through getDimGroup().
     */
    private final List<BasedataPojo> dimGroup = new ArrayList<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 维度简码字符串，如 !AC!!EN!
     */
    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public List<String> getDimNums() {
        // Builds a new list on each call; an empty group gives an empty list.
        List<String> dimNums = new ArrayList<>(dimGroup.size());
        for (BasedataPojo dim : dimGroup) {
            dimNums.add(dim.getNumber());
        }
        return dimNums;
    }
}
