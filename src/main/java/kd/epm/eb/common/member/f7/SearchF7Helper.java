/*
 * Finds the next member in the picker tree whose number, display number or name contains the
 * search text, stepping forward or backward from the current member in longnumber order.
 * getSearchFilter gathers the picker's filters, the permission and select-range limits, the text
 * match and the direction into a SearchQuery, and searchMember runs it and maps the first row to a
 * Member.
 */
package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * f7查询辅助类
 */
public class SearchF7Helper {

    public static Member searchMember(String entityNumberString, String searchTextString, boolean searchDownBoolean, MemberF7Parameter f7Param, String currentMemberLongNumberString) {
        return searchMember(entityNumberString, getSearchFilter(searchTextString, searchDownBoolean, f7Param, currentMemberLongNumberString));
    }

    public static Member searchMember(String entityNumberString, SearchQuery searchQuery) {
        if (searchQuery == null) {
            return null;
        }
        // The list is copied so adding the direction does not change the SearchQuery's own
        // filters.
        List<QFilter> filters = new ArrayList<>(searchQuery.getFilters());
        if (searchQuery.getDirection() != null) {
            filters.add(searchQuery.getDirection());
        }
        // The last argument limits the result to one row, so with the order from getSearchFilter
        // the nearest match in the chosen direction is returned, or null if none.
        try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
                entityNumberString,
                searchQuery.getFields(),
                filters.toArray(new QFilter[0]),
                searchQuery.getOrderBy(),1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Member member = new Member(row.getLong("id"),row.getString("name"),row.getString("number"));
                member.setLongNumber(row.getString("longnumber"));
                return member;
            }
        }
        return null;
    }


    public static SearchQuery getSearchFilter(String searchTextString, boolean searchDownBoolean, MemberF7Parameter f7Param, String currentMemberLongNumberString) {
        QFBuilder builder = new QFBuilder();

        builder.add(f7Param.filters().toList());
        QFilter direction = null;

        // 校验权限时，权限成员为空则不进行查询
        if (f7Param.isVerifyPermission()) {
            // A null permission set means no restriction; an empty one means nothing may be seen,
            // so null is returned and searchMember returns null too.
            Set<Long> _permissionIds = f7Param.getPermissionIds();
            if (_permissionIds != null) {
                if (_permissionIds.isEmpty()) {
                    return null;
                }
                // View pickers filter on memberid, the dimension member ID, and other pickers on
                // id.
                if (f7Param.isView()) {
                    builder.add("memberid", "in", _permissionIds);
                } else {
                    builder.add("id", "in", _permissionIds);
                }
            }
        }

        // The select range narrows the search only when the parameter says it affects the left
        // tree search.
        if (CollectionUtils.isNotEmpty(f7Param.getSelectRangeIds()) && f7Param.isSelectRangeAffectLeftTreeSearch()) {
            if (f7Param.isView()) {
                builder.add("memberid", "in", f7Param.getSelectRangeIds());
            } else {
                builder.add("id", "in", f7Param.getSelectRangeIds());
            }
        }


        String _searchText = "%" + searchTextString + "%";

        builder.add(new QFilter("number", "like", _searchText).or("shownumber", "like", _searchText).or("name", "like", _searchText));
        if (!f7Param.isShowLeaf()) {
            builder.add("isleaf", "=", "0");
        }
        // Searching up flips both the bound and the order: with current member A!B, down takes the
        // smallest longnumber above A!B and up the largest below it; without a current member
        // there is no bound and the lowest longnumber comes first.
        String orderString = "longnumber";
        if (StringUtils.isNotEmpty(currentMemberLongNumberString)) {
            if (searchDownBoolean) {
                direction = new QFilter("longnumber", ">", currentMemberLongNumberString);
            } else {
                direction = new QFilter("longnumber", "<", currentMemberLongNumberString);
                orderString = "longnumber" + " desc";
            }
        }

        String fields = "id,name,number,longnumber";
        if (f7Param.isView()) {
            fields = "memberid as id,name,number,longnumber";
        }

        return new SearchQuery(fields, builder.toList(), direction, orderString, searchTextString, searchDownBoolean);
    }
}
