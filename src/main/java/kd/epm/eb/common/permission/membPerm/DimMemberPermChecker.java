/*
 * Decides whether a set of dimension members (one per dimension number) is allowed by the member
 * permissions loaded in the parent handler. Each check first builds a list of alternative ways to
 * cover the requested dimensions: combinations of multi-dimension groups plus single-controlled
 * dimensions. The request passes if any one alternative passes in full. Group checks read
 * multi-dimension row records, and single-dimension checks read per-dimension permission tables.
 * Every boolean outcome is memoised in a size-bounded per-instance cache keyed by member numbers,
 * member flag and view id.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.PermValObj;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cost.TimeCountBuilder;
import kd.epm.eb.common.model.ConcurrentPair;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * Description 成员维度权限检查器
 */
public class DimMemberPermChecker extends DimMemberPermHandler {

    /**
     * When true, the first computed match list is reused for every later dimension set, whatever
     * dimensions that call requests.
     */
    private volatile boolean fixDimGroup = false;
    /**
     * Match list computed once while fixDimGroup is on; turning the flag off and on again does not
     * clear it.
     */
    private volatile List<Pair<List<PermDimGroup>, List<String>>> fixDimMatchInfo;
    /**
     * Match lists keyed by the requested dimension numbers, joined with commas in getDimensionNums
     * order, for example "A,C," for a request of {C, A}.
     */
    private volatile Map<String,List<Pair<List<PermDimGroup>, List<String>>>> allMatchInfo;
    /**
     * Cached check outcomes; each value pairs the nanoTime of its last use (the eviction order)
     * with the boolean result.
     */
    private volatile Map<String, ConcurrentPair<Long,Boolean>> checkResultMap;
    /**
     * When the cache grows past MAX_CACHE_COUNT entries, the DEl_CACHE_COUNT least recently used
     * entries are dropped in one pass.
     */
    private static final int MAX_CACHE_COUNT = 20000;
    private static final int DEl_CACHE_COUNT = 10000;


    /**
     * 检查是否含有这些维度的所有权限
     */
    protected boolean checkSingleDimPerm(Collection<String> singleDim2Check, Map<String, PermMemberItem> memberGroupItem) {
        // Requires every listed dimension that has an item in memberGroupItem to pass; a listed
        // dimension without an item is skipped, so an empty or unmatched list yields true.
        for(String dimNum : singleDim2Check){
            PermMemberItem permMemberItem = memberGroupItem.get(dimNum);
            if(permMemberItem == null){
                continue;
            }
            // Only a member whose view-or-dimension is a view contributes its id; property items
            // and plain dimensions start from 0 before the view-control adjustment.
            Long viewId = 0L;
            if(permMemberItem.isMember() && permMemberItem.getMember().getViewOrDim() instanceof AbstractView){
                viewId = permMemberItem.getMember().getViewOrDim().getId();
            }
            viewId = DimMembPermUtil.getViewId(DimMembPermUtil.isViewControl(getModelCacheHelper().getModelobj().getId(), dimNum), viewId);
            // Key example: dimension "Entity", member number "E01", a member item, view id 0 gives
            // "Entity-E01!1!0", which also separates a member from a property that shares the
            // number.
            String cacheKey = dimNum + "-" + permMemberItem.getNumber() + "!" + (permMemberItem.isMember() ? 1 : 0) + "!" + viewId;
            // The loader runs only on a cache miss, and a false outcome for any dimension ends the
            // whole check at once.
            if(!getOrLoadPermOnCache(cacheKey, () -> {
                Map<Long, List<Map<Long, SinglePermInfo>>> singleDimUPermInfos = getSingleDimMemberUPermInfo().get(dimNum);
                if(singleDimUPermInfos != null){
                    // One PermValObj spans all entries of the dimension table, so permission types
                    // granted by different entries add up before hasAllPerm is tested.
                    PermValObj permValObj = new PermValObj(getPermTypes());
                    for(Map.Entry<Long, List<Map<Long, SinglePermInfo>>> entry : singleDimUPermInfos.entrySet()) {
                        List<Map<Long, SinglePermInfo>> permInfo = entry.getValue();
                        checkSingleDimMemberPerm(dimNum, permInfo, permMemberItem, permValObj);
                        if (permValObj.hasAllPerm()) {
                            return true;
                        }
                    }
                }
                // Also reached when the dimension has no single-dimension permission table at all.
                return false;
            })){
                return false;
            }
        }
        return true;
    }

    protected void checkSingleDimMemberPerm(String dimNum, List<Map<Long, SinglePermInfo>> singlePermInfo, PermMemberItem memberItem, PermValObj permValObj){
        if(singlePermInfo == null || memberItem == null){
            return;
        }
        // Position i in the permission-info list matches position i in the permission types, and
        // only positions that exist in both lists are checked.
        for(int i = 0; i < permValObj.getPermTypes().size() && i < singlePermInfo.size(); i++){
            Map<Long, SinglePermInfo> permInfoMap = singlePermInfo.get(i);
            if(permInfoMap == null){
                continue;
            }
            DimMembPermType permType = permValObj.getPermTypes().get(i);
            // A non-member item (for example a property value) is granted a type when any
            // permission entry lists its id among its property ids; member sequences are not
            // consulted.
            if(!memberItem.isMember()){
                for(SinglePermInfo permInfo : permInfoMap.values()) {
                    if (permInfo.getPermPropIds() != null && permInfo.getPermPropIds().contains(memberItem.getId())) {
                        permValObj.updateVal(permType);
                        break;
                    }
                }
                continue;
            }
            // Tables are keyed by view id, so the member's view (or 0) is adjusted by view control
            // exactly as when the cache key was built.
            Long viewId = memberItem.getMember().getViewOrDim() instanceof AbstractView ? memberItem.getMember().getViewOrDim().getId() : Long.valueOf(0);
            Long checkViewId = DimMembPermUtil.getViewId(DimMembPermUtil.isViewControl(getModelCacheHelper().getModelobj().getId(),
                    dimNum), viewId);
            SinglePermInfo permInfo = permInfoMap.get(checkViewId);
            // A member is granted this type when its global sequence position is set in that
            // view's member permission values.
            if(permInfo != null && permInfo.getMemberPermVal() != null && permInfo.getMemberPermVal().get(memberItem.getMember().getGlobalSeq())){
                permValObj.updateVal(permType);
            }
        }
    }

    public List<Pair<List<PermDimGroup>, List<String>>> getMatchInfo(Set<String> toCheckDimNums) {
        // Lazy fill without a lock: the first caller's dimension set decides the fixed list.
        if(fixDimGroup){
            if(fixDimMatchInfo == null){
                fixDimMatchInfo = loadMatchInfo(toCheckDimNums);
            }
            return fixDimMatchInfo;
        }
        // Dimensions not in getDimensionNums are left out of the key, so they never change which
        // cached list is used.
        StringBuilder dimNumStrBuilder = new StringBuilder();
        for(String dimNum : getDimensionNums()){
            if(toCheckDimNums.contains(dimNum)) {
                dimNumStrBuilder.append(dimNum).append(',');
            }
        }
        String dimNumStr = dimNumStrBuilder.toString();
        Map<String,List<Pair<List<PermDimGroup>, List<String>>>> allMatchInfo = getAllMatchInfo();
        // A miss computes and stores the list; a later identical dimension set reuses it without
        // recomputing.
        List<Pair<List<PermDimGroup>, List<String>>> result = allMatchInfo.get(dimNumStr);
        if(result == null){
            result = loadMatchInfo(toCheckDimNums);
            allMatchInfo.put(dimNumStr, result);
        }
        return result;
    }

    private List<Pair<List<PermDimGroup>, List<String>>> loadMatchInfo(Set<String> toCheckDimNums) {
        // Result order is the combined group alternative, then its subset alternatives, then
        // single-group "covers everything" alternatives, and last a group-free alternative.
        List<Pair<List<PermDimGroup>, List<String>>> result = new LinkedList<>();
        List<Pair<List<PermDimGroup>, List<String>>> matchMoreResult = new LinkedList<>();
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        Set<String> matchSingleDim = getMatchSingleDim();
        // With no single-dimension set the method returns an empty list, which check and checkPerm
        // treat as granted.
        if(matchSingleDim != null) {
            if (matchDimGroup != null) {
                List<PermDimGroup> matchGroup = new LinkedList<>();
                for(PermDimGroup permDimGroup : matchDimGroup){
                    // The code is 2 when the group covers every requested dimension, 1 when all of
                    // the group's dimensions are requested but more are requested, and 0
                    // otherwise.
                    int checkResult = checkGroupContains(toCheckDimNums, permDimGroup);

                    if(checkResult == 2){ //匹配多了
                        List<PermDimGroup> matchGroup1 = new LinkedList<>();
                        matchGroup1.add(permDimGroup);
                        matchMoreResult.add(new Pair<>(matchGroup1, new LinkedList<>())); // 匹配多了，直接按这个匹配
                        continue;
                    }
                    // Only groups fully inside the request join the combined alternative; partly
                    // overlapping groups are ignored.
                    if(checkResult == 1){
                        matchGroup.add(permDimGroup);
                    }
                }
                if(matchGroup.size() > 0){
                    Set<String> allDimNumOnGroup = new HashSet<>(16);
                    matchGroup.forEach(group -> allDimNumOnGroup.addAll(group.getDimNums()));
                    // Requested single-controlled dimensions not covered by any chosen group are
                    // checked one by one alongside the groups.
                    List<String> matchDim = toCheckDimNums.stream().filter(dimNum -> matchSingleDim.contains(dimNum)
                            && !allDimNumOnGroup.contains(dimNum)).collect(Collectors.toList());
                    result.add(new Pair<>(matchGroup, matchDim));
                }
            }
            // At this point result holds at most the single combined alternative, and its
            // signature is recorded so the full group set is not added twice.
            if(result.size() > 0){
                Set<String> existStr = new HashSet<>(16);
                result.forEach(matchInfo -> existStr.add(buildMatchInfoStr(matchInfo.getKey())));
                List<Pair<List<PermDimGroup>, List<String>>> otherResult = new LinkedList<>();
                // Subset alternatives start from every requested single-controlled dimension, so
                // dimensions of left-out groups fall back to single-dimension checks.
                Set<String> allToCheckDimNums = matchSingleDim.stream().filter(toCheckDimNums::contains).collect(Collectors.toSet());
                result.forEach(matchInfo -> {
                    if(matchInfo.getKey() != null){
                        List<List<PermDimGroup>> newGroups = new LinkedList<>();
                        // For groups G1, G2 this yields [G1], [G2], [G1, G2]; the last matches the
                        // recorded signature and is skipped.
                        selectAllGroup(matchInfo.getKey(), newGroups);
                        //newGroups除去 result中存在的值
                        newGroups.forEach(newGroupList -> {
                            if(existStr.add(buildMatchInfoStr(newGroupList))){
                                Set<String> _toCheckDimNums = new HashSet<>(allToCheckDimNums);
                                // Removes every dimension covered by this subset, e.g. with {A, B,
                                // C} requested and a subset covering A and B, only C stays as a
                                // single dimension.
                                newGroupList.forEach(group -> group.getDimNums().forEach(_toCheckDimNums::remove));
                                otherResult.add(new Pair<>(newGroupList, new LinkedList<>(_toCheckDimNums)));
                            }
                        });
                    }
                });
                result.addAll(otherResult);
            }
            result.addAll(matchMoreResult);
            List<String> singleDimNums = matchSingleDim.stream().filter(toCheckDimNums::contains).collect(Collectors.toList());
            // The final alternative has no groups; when no requested dimension is
            // single-controlled its dimension list is empty, and checkPerm then grants it.
            result.add(new Pair<>(null, singleDimNums));
        }
        return result;
    }

    /**
     * 选择所有的组合
     */
    private void selectAllGroup(List<PermDimGroup> sourceGroup, List<List<PermDimGroup>> resultGroup){
        // Builds every non-empty subset in source order: each group is added alone and appended to
        // a copy of each subset existing before it, so n groups give 2^n - 1 lists.
        for(PermDimGroup currentGroup : sourceGroup) {
            int endIndex = resultGroup.size();
            List<PermDimGroup> newGroupList = new LinkedList<>();
            newGroupList.add(currentGroup);
            resultGroup.add(newGroupList);
            for(int j = 0; j < endIndex; j++){
                newGroupList =  new LinkedList<>(resultGroup.get(j));
                newGroupList.add(currentGroup);
                resultGroup.add(newGroupList);
            }
        }
    }

    /**
     * The signature keeps list order, so [G1, G2] and [G2, G1] differ; selectAllGroup keeps source
     * order, which lets the full set match the combined alternative.
     */
    private String buildMatchInfoStr(List<PermDimGroup> matchGroupInfo){
        StringBuilder sb = new StringBuilder();
        if(matchGroupInfo != null) {
            matchGroupInfo.forEach(dimGroup -> sb.append(dimGroup.getDimShortNumStr()).append('!'));
        }
        return sb.toString();
    }

    private boolean checkGroupPerm(PermDimGroup permDimGroup, Map<String, PermMemberItem> memberGroupItem) {
        // Key example: group "AB" with members E01 and P01, both members with view id 0, gives
        // "AB-E01!1!0,P01!1!0,"; group dimensions missing from the request add nothing.
        StringBuilder memberKeyBuilder = new StringBuilder();
        memberKeyBuilder.append(permDimGroup.getDimShortNumStr()).append('-');
        permDimGroup.getDimNums().forEach(dimNum -> {
            PermMemberItem memberItem = memberGroupItem.get(dimNum);
            if(memberItem != null){
                Long viewId = DimMembPermUtil.getViewId(getModelCacheHelper().getModelobj().getId(), dimNum, memberItem);
                memberKeyBuilder.append(memberItem.getNumber()).append('!')
                        .append(memberItem.isMember() ? 1 : 0).append("!").append(viewId).append(',');
            }
        });
        // A miss runs the full row-record evaluation in checkDimGroupPerm.
        return getOrLoadPermOnCache(memberKeyBuilder.toString(), () -> checkDimGroupPerm(permDimGroup, memberGroupItem));
    }

    /**
     * Hits refresh the entry's timestamp, so eviction removes the entries unused for longest
     * rather than the oldest inserted.
     */
    private boolean getOrLoadPermOnCache(String cacheKey, Supplier<Boolean> permLoader) {
        boolean result;
        Map<String, ConcurrentPair<Long,Boolean>> checkResultMap = getCheckResultMap();
        ConcurrentPair<Long,Boolean> memberPermCache = checkResultMap.get(cacheKey);
        if(memberPermCache == null){
            // The lock is on the class, so loads in all checker instances run one at a time; the
            // second lookup stops a waiting thread from loading a key another thread has just
            // stored.
            synchronized (DimMemberPermChecker.class){
                memberPermCache = checkResultMap.get(cacheKey);
                if(memberPermCache == null) {
                    result = permLoader.get();
                    checkResultMap.put(cacheKey, new ConcurrentPair<>(System.nanoTime(),result));
                    // For example, reaching 20001 entries sorts them by last-use time and removes
                    // the 10000 oldest, leaving 10001.
                    if(checkResultMap.size() > MAX_CACHE_COUNT){ //超过指定个数了，多简单删除一点数据
                        TimeCountBuilder.getTimeCount().addLog("clearPermCache");
                        List<Pair<Long,String>> sortList = new ArrayList<>(MAX_CACHE_COUNT);
                        for(Map.Entry<String, ConcurrentPair<Long,Boolean>> entry : checkResultMap.entrySet()){
                            sortList.add(new Pair<>(entry.getValue().getKey(), entry.getKey()));
                        }
                        sortList.sort(Map.Entry.comparingByKey());
                        for( int i = 0; i < sortList.size() && i < DEl_CACHE_COUNT; i++){
                            checkResultMap.remove(sortList.get(i).getValue());
                        }
                        TimeCountBuilder.getTimeCount().addLog("clearPermCache");
                    }
                }else{
                    // Another thread stored the key while this one waited for the lock; its stored
                    // result is reused.
                    memberPermCache.setKey(System.nanoTime());
                    result = memberPermCache.getValue();
                }
            }
        }else{
            memberPermCache.setKey(System.nanoTime());
            result = memberPermCache.getValue();
        }
        return result;
    }


    /**
     * Counts the group's dimension numbers present in the request, then compares that count with
     * the request size and with the group's dimension list size.
     */
    private int checkGroupContains(Set<String> toCheckDimNums, PermDimGroup permDimGroup) {
        int matchDimCount = 0;
        for(String dimNum : permDimGroup.getDimNums()){
            if(toCheckDimNums.contains(dimNum)){
                matchDimCount++;
            }
        }
        // Example: request {A, B} and group {A, B, C} gives count 2, equal to the request size, so
        // the result is 2.
        if(matchDimCount == toCheckDimNums.size() && matchDimCount <= permDimGroup.getDimGroup().size()) {
            return 2;
        }

        // Example: request {A, B, C} and group {A, B} gives count 2, below 3 and equal to the
        // group size, so the result is 1.
        if(matchDimCount < toCheckDimNums.size() && matchDimCount == permDimGroup.getDimGroup().size()){
            return 1;
        }
        return 0;
    }

    /**
     * 根据维度成员检查是否有权限
     * @param memberGroup 多维的维度成员
     * @return 是否有权限
     */
    public boolean check(Map<String, MemberItem> memberGroup) {
        // Full permission skips every lookup, including for an empty member map.
        if(hasAllPerm()){
            return true;
        }
        if(CollectionUtils.isEmpty(memberGroup)){
            return false;
        }
        // Alternatives depend only on which dimensions are requested, not on the members, so they
        // are cached per dimension set.
        List<Pair<List<PermDimGroup>, List<String>>> matchInfo = getMatchInfo(memberGroup.keySet());
        if(matchInfo != null && !matchInfo.isEmpty()) {
            Map<String, PermMemberItem> memberGroupItem = toMemberItem(memberGroup);
            // Conversion to permission items may fail as a whole, and that case denies.
            if(memberGroupItem == null){
                return false;
            }
            return checkPerm(matchInfo, memberGroupItem);
        }
        // No alternatives means nothing constrains these dimensions, so access is granted.
        return true;
    }

    private boolean checkPerm(List<Pair<List<PermDimGroup>, List<String>>> matchInfo, Map<String, PermMemberItem> memberGroupItem) {
        // Alternatives are tried in order; the first one whose groups and single dimensions all
        // pass grants access.
        for (Pair<List<PermDimGroup>, List<String>> mInfo : matchInfo) {
            List<PermDimGroup> matchGroups = mInfo.getKey();
            List<String> matchDims = mInfo.getValue();
            // Group checks stop at the first failing group, and the alternative is then abandoned.
            if (CollectionUtils.isNotEmpty(matchGroups)) {
                boolean hasPerm;
                boolean allPerm = true;
                for (PermDimGroup dimGroup : matchGroups) {
                    hasPerm = checkGroupPerm(dimGroup, memberGroupItem);
                    if (!hasPerm) {
                        allPerm = false;
                        break;
                    }
                }
                if (!allPerm) {
                    continue;
                }
            }
            if (CollectionUtils.isNotEmpty(matchDims)) {
                if (!checkSingleDimPerm(matchDims, memberGroupItem)) {
                    continue;
                }
            }
            // An alternative with neither groups nor dimensions reaches here directly and grants.
            return true;
        }
        return false;
    }

    public boolean checkPerm(Map<String, PermMemberItem> memberGroupItem) {
        // Same flow as check, for callers that already hold permission items.
        if(hasAllPerm()){
            return true;
        }
        if(CollectionUtils.isEmpty(memberGroupItem)){
            return false;
        }
        List<Pair<List<PermDimGroup>, List<String>>> matchInfo = getMatchInfo(memberGroupItem.keySet());
        if(matchInfo != null && !matchInfo.isEmpty()) {
            return checkPerm(matchInfo, memberGroupItem);
        }
        return true;
    }

    /**
     * 检查组合的维度成员是否有权限
     */
    protected boolean checkDimGroupPerm(PermDimGroup permDimGroup, Map<String, PermMemberItem> permMembGroupItem){
        // Row records are looked up by the group's short-number string; a group without records
        // denies.
        if(getMultiDimPermRowRecords() == null){
            return false;
        }
        //检查permMembGroup中是否有需要校验的，没有则直接返回false
        Map<Long, List<RowRecord>> userPermRecords = getMultiDimPermRowRecords().get(permDimGroup.getDimShortNumStr());
        if(userPermRecords == null || userPermRecords.isEmpty()){
            return false;
        }
        // Member trees are kept in group-dimension order, matching the order the row-matching
        // helpers receive them.
        List<MemberTree> memberTrees = new ArrayList<>(permDimGroup.getDimGroup().size());
        for(BasedataPojo dimObj : permDimGroup.getDimGroup()){
            memberTrees.add(getAllDimTree().get(dimObj.getNumber()));
        }
        // Full match means every group dimension has a requested member, so one concrete
        // combination can be tested; otherwise row-covered combinations are enumerated.
        boolean matchAllDim = true;
        for(BasedataPojo dimObj : permDimGroup.getDimGroup()){
            if(!permMembGroupItem.containsKey(dimObj.getNumber())){
                matchAllDim = false;
                break;
            }
        }
        boolean hasNotDataPermType = isHasNotDataPermType();
        for(Map.Entry<Long, List<RowRecord>> entry : userPermRecords.entrySet()) {
            List<RowRecord> uPermRecords = entry.getValue();
            // Only the first row that matches by member or by granted permission is evaluated for
            // each record list; later matching rows adjust it through its reference indexes.
            if (matchAllDim) {  //完全匹配，则直接判断当前的组合是否有权限即可
                for(RowRecord rowRecord : uPermRecords){
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees, permMembGroupItem, getMemberPropCache(), hasNotDataPermType);
                    if(containResult.isMatchMembPerm() || containResult.isMatchGivePerm()){
                        // Starts from the matching row's value and applies its referenced rows
                        // from index 0.
                        byte permVal = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(), 0,rowRecord.getRefRowsIndex(), permMembGroupItem, rowRecord.getPermVal(), hasNotDataPermType);
                        for(DimMembPermType permType : getPermTypes()){
                            if(permType.hasPerm(permVal)){
                                return true;
                            }
                        }
                        // The first matching row gave no type, so this record list denies and the
                        // next map entry is tried.
                        break;
                    }
                }
            } else {   //找出符合条件的数，递归遍历集合中的成员组合中的每种可能
                // Indexes of every row matching the partial request, in row order, so later rows
                // can override earlier ones.
                List<Integer> allRefRowIndex = new LinkedList<>();
                for(int index = 0 ; index< uPermRecords.size(); index++){
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(uPermRecords.get(index),
                            memberTrees, permMembGroupItem, getMemberPropCache(), hasNotDataPermType);
                    if(containResult.isMatchMembPerm() || containResult.isMatchGivePerm()){
                        allRefRowIndex.add(index);
                    }
                }

                PermValObj permValObj = new PermValObj(getPermTypes());
                List<List<PermMemberItem>> members = new ArrayList<>(16);
                for (int i = 0; i < allRefRowIndex.size(); i++) {
                    RowRecord rowRecord = uPermRecords.get(allRefRowIndex.get(i));
                    final int beginIndex = i + 1;
                    // Whether enumeration includes child members depends on the row's inheritance
                    // flag.
                    boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
                    boolean containNotDataPerm = hasNotDataPermType && DimMembPermType.hasNotDataPerm(rowRecord.getPermVal());
                    Count descartesCount = new Count(1);
                    // Fills members and the combination count for the row's member records; a
                    // false return skips this row.
                    boolean suss = DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), memberTrees,
                            containsChild, containNotDataPerm, getMemberPropCache(), descartesCount, members, permMembGroupItem, null);
                    if (suss) {
                        byte currentPermVal = rowRecord.getPermVal();
                        // For each combination, matching rows after the current one adjust the
                        // row's value; the callback returns false once every type is granted.
                        DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), memberTrees,
                                members, memberInfo -> {
                                    byte permVal = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(), beginIndex, allRefRowIndex,
                                            memberInfo.getGroupMembers(), currentPermVal, hasNotDataPermType);
                                    // Values from all combinations and rows accumulate, so one
                                    // granted type anywhere is enough to pass below.
                                    permValObj.updateVal(permVal);
                                    return !permValObj.hasAllPerm();
                                });
                    }
                    if (permValObj.hasAllPerm()) {
                        break;
                    }
                }

                if(permValObj.getPermVal() > 0){
                    return true;
                }

            }
        }
        return false;
    }

    protected byte checkValOnRefRows(List<RowRecord> rowRecords, List<MemberTree> memberTrees, MemberPropCache memberPropCache,
                                  int beginIndex, List<Integer> refRowIndex, Map<String, PermMemberItem> memberGroupItem,
                                   byte permVal, boolean hasNotDataPermType){
        // A null index list leaves the starting value unchanged.
        if(refRowIndex != null){
            // Rows are applied in index order, so for data permission types the last matching row
            // decides.
            for(int i = beginIndex; i < refRowIndex.size(); i++){
                int index = refRowIndex.get(i);
                // Indexes past the end of the row list are ignored.
                if(index < rowRecords.size()){
                    RowRecord rowRecord = rowRecords.get(index);
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees, memberGroupItem, memberPropCache, hasNotDataPermType);
                    if(containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        for(DimMembPermType permType : getPermTypes()){
                            // A row matched only by granted permission cannot grant or revoke data
                            // permission types, only the other types.
                            if( !containResult.isMatchMembPerm() && permType.isDataPerm()){ // 只有单维的数据权限才可判定是否匹配不到
                                continue;
                            }
                            // Non-data types are only ever switched on here; a row lacking one
                            // keeps any earlier grant.
                            if (permType.hasPerm(rowRecord.getPermVal())) {
                                permVal = permType.setPermValue(permVal, true);
                            }else if (permType.isDataPerm()){  //是数据权限
                                // A matching row without a data permission type switches it off,
                                // revoking an earlier grant.
                                permVal = permType.setPermValue(permVal, false);
                            }
                        }
                    }
                }
            }
        }
        return permVal;
    }

    public Map<String, ConcurrentPair<Long, Boolean>> getCheckResultMap() {
        // Created lazily without a lock and owned by this instance, while the loading lock spans
        // all instances.
        if(checkResultMap == null){
            checkResultMap = new ConcurrentHashMap<>(16);
        }
        return checkResultMap;
    }

    private Map<String, List<Pair<List<PermDimGroup>, List<String>>>> getAllMatchInfo() {
        // Lazy creation without a lock, like the result cache.
        if(allMatchInfo == null){
            allMatchInfo = new ConcurrentHashMap<>(16);
        }
        return allMatchInfo;
    }

    /**
     * Turning this on after lists were cached leaves the per-set cache in place; the fixed list is
     * built on the next getMatchInfo call.
     */
    public void setFixDimGroup(boolean fixDimGroup) {
        this.fixDimGroup = fixDimGroup;
    }
}
