/*
 * Holds one tree search built by SearchF7Helper.getSearchFilter: the selected fields, the base
 * filters, an optional longnumber bound kept apart from them, the sort, the raw search text and
 * whether the search runs downward.
 */
package kd.epm.eb.common.member.f7;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchQuery {
    public String fields;
    public List<QFilter> filters;
    /**
     * Null when there is no current member; searchMember appends it to the filters only when set.
     */
    public QFilter direction;
    public String orderBy;

    public String searchText;
    public boolean hasDown;

    public SearchQuery(String fields,List<QFilter> filters,QFilter direction,String orderBy,String searchText, boolean hasDown){
        this.fields = fields;
        this.filters = filters;
        this.direction = direction;
        this.orderBy = orderBy;
        this.searchText = searchText;
        this.hasDown = hasDown;
    }

    public String getFields() {
        return fields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter getDirection() {
        return direction;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isHasDown() {
        return hasDown;
    }
}
