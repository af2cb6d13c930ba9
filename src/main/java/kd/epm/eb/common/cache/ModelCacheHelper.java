/*
 * Lazily loaded, in-memory view of one model. Dimensions are read once from epm_dimension and
 * business-model view settings once from eb_businessmodel. Datasets are fetched one at a time
 * through DatasetServiceHelper, and each kind of load is guarded so that concurrent first callers
 * load only once. Member and view trees live in the Dimension objects, so member queries resolve
 * the dimension by number and then delegate to it. Range, sibling and offset queries are built
 * here on top of those trees.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 体系缓存：维度在首次使用时加载，成员在首次使用维度或视图时加载
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Matches the first run of four digits in a member number, which is treated as its year.
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    private final Model model;
    /**
     * Null until first use; once set, it holds an unmodifiable list in dseq, number order and is
     * not replaced.
     */
    private volatile List<Dimension> dimensions;
    /**
     * Holds only datasets that were found; see getDataSet.
     */
    private final Map<Long, Dataset> datasets = new ConcurrentHashMap<>(8);
    /**
     * Maps business model id to dimension number to usable view ids. It is assigned last, so its
     * non-null value also signals that busModelSingleViews is ready.
     */
    private volatile Map<Long, Map<String, List<Long>>> busModelViews;
    /**
     * Maps business model id to dimension number to the single configured view; only dimensions
     * configured with one view appear here.
     */
    private volatile Map<Long, Map<String, Long>> busModelSingleViews;

    public ModelCacheHelper(Model model) {
        this.model = model;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public List<Dimension> getDimensionList() {
        // Returns a copy, so callers may modify the list without touching the shared cache.
        return new ArrayList<>(dimensions());
    }

    /**
     * 体系的维度（只读，加载一次）；按编码或 id 查找时不必复制
     */
    private List<Dimension> dimensions() {
        // Reading the volatile field once into a local lets the common path skip the lock.
        List<Dimension> list = dimensions;
        if (list == null) {
            synchronized (this) {
                // Checks again under the lock, because another thread may have loaded the list
                // while this one waited.
                if (dimensions == null) {
                    List<Dimension> loaded = new ArrayList<>(16);
                    // The query order dseq, number defines the model's dimension order, which
                    // every list built from dimensions() follows.
                    for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id, number, name, shortnumber, membermodel",
                            new QFilter[]{new QFilter("model", "=", model.getId())}, "dseq, number")) {
                        Dimension dimension = new Dimension();
                        dimension.setId(row.getLong("id"));
                        dimension.setNumber(row.getString("number"));
                        dimension.setName(row.getString("name"));
                        dimension.setShortNumber(row.getString("shortnumber"));
                        dimension.setMemberModel(row.getString("membermodel"));
                        dimension.setModel(model);
                        loaded.add(dimension);
                    }
                    // The list is published only once it is complete, and it is wrapped read-only
                    // because lookups return it uncopied.
                    dimensions = Collections.unmodifiableList(loaded);
                }
                list = dimensions;
            }
        }
        return list;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        // Linear scan by exact number; null when no dimension matches.
        for (Dimension dimension : dimensions()) {
            if (dimension.getNumber().equals(dimNumber)) {
                return dimension;
            }
        }
        return null;
    }

    @Override
    public Dimension getDimension(Long dimId) {
        // Uses equals on the boxed ids, so values outside the small-Long cache still match.
        for (Dimension dimension : dimensions()) {
            if (dimension.getId().equals(dimId)) {
                return dimension;
            }
        }
        return null;
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        List<Dimension> result = new ArrayList<>(16);
        // Dimensions follow the dataset's order; numbers unknown to this model are skipped, and an
        // unknown dataset gives an empty list.
        Dataset dataset = getDataSet(datasetId);
        if (dataset != null) {
            for (String dimNumber : dataset.getDimensionNums()) {
                Dimension dimension = getDimension(dimNumber);
                if (dimension != null) {
                    result.add(dimension);
                }
            }
        }
        return result;
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        // The result is in model dimension order, not business-model entry order, and includes
        // every dimension the business model lists, even one with no views.
        Map<String, List<Long>> views = busModelViews().getOrDefault(busModelId, Collections.emptyMap());
        List<Dimension> result = new ArrayList<>(16);
        for (Dimension dimension : dimensions()) {
            if (views.containsKey(dimension.getNumber())) {
                result.add(dimension);
            }
        }
        return result;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // Builds a new array on each call; empty for an unknown dataset.
        return dataset == null ? new String[0] : dataset.getDimensionNums().toArray(new String[0]);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        Dimension dimension = getDimension(dimNumber);
        return dimension == null ? null : dimension.getMember(viewId, memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dimension = getDimension(dimNumber);
        return dimension == null ? null : dimension.getMember(viewId, memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        // A missing start member makes range return an empty list.
        return range(getMember(dimNumber, viewId, memberNumber), viewId, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range) {
        return range(getMember(dimNumber, viewId, memberId), viewId, range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range) {
        // Gives the same result as getMember with a range, in the order range produces.
        return getMember(dimNumber, viewId, memberNumber, range);
    }

    /**
     * 与 MemberF7Utils.getMemberRangeFilter 的各范围取同样的成员
     */
    private List<Member> range(Member member, Long viewId, int range) {
        // Starts with an empty list, and a null start member returns it unchanged.
        List<Member> result = new ArrayList<>(16);
        if (member == null) {
            return result;
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        Predicate<Member> leaf = Member::isLeaf;
        // The cases differ in whether the start member is included and whether they take direct
        // children, all descendants or peers, optionally kept to leaves or non-leaves. Example:
        // for parent P with leaf child L and non-leaf child N, DIRECTSUB gives P, L, N;
        // DIRECTSUB_NODETAIL gives P, N; DIRECTSUB_DETAIL_EXCLUDE gives only L. Enum values not
        // listed fall to default and give an empty list.
        switch (rangeEnum) {
            case ONLY:
                result.add(member);
                break;
            case DIRECTSUB:
                result.add(member);
                result.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                result.addAll(member.getChildren());
                break;
            case DIRECTSUB_DETAIL_EXCLUDE:
                addIf(result, member, leaf);
                member.getChildren().forEach(child -> addIf(result, child, leaf));
                break;
            case DIRECTSUB_NODETAIL:
                addIf(result, member, leaf.negate());
                member.getChildren().forEach(child -> addIf(result, child, leaf.negate()));
                break;
            case DIRECTSUB_NODETAIL_EXCLUDE:
                member.getChildren().forEach(child -> addIf(result, child, leaf.negate()));
                break;
            case ALL:
                member.iterate(result::add);
                break;
            case ALL_EXCLUDE:
                member.iterateNoRoot(result::add);
                break;
            case PEERS:
                // Peers come from getBrother, so they follow the viewId tree; PEERS_EXCLUDE drops
                // the start member by id.
                result.addAll(getBrother(viewId, member, true));
                break;
            case PEERS_EXCLUDE:
                result.addAll(getBrother(viewId, member, false));
                break;
            case ALL_DETAIL:
                member.iterate(m -> addIf(result, m, leaf));
                break;
            case ALL_DETAIL_INCLUDE:
                result.add(member);
                // Puts the start member first regardless of its type, then every leaf below it.
                member.iterateNoRoot(m -> addIf(result, m, leaf));
                break;
            case ALL_NOTDETAIL:
                member.iterateNoRoot(m -> addIf(result, m, leaf.negate()));
                break;
            case ALL_NOTDETAIL_INCLUDE:
                member.iterate(m -> addIf(result, m, leaf.negate()));
                break;
            default:
                break;
        }
        return result;
    }

    private static void addIf(List<Member> result, Member member, Predicate<Member> condition) {
        if (condition.test(member)) {
            result.add(member);
        }
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dimension = getDimension(dimNumber);
        // Returns a fresh empty list for an unknown dimension.
        return dimension == null ? new ArrayList<>(0) : dimension.getAllMembers(viewId);
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Set<String> memberNumbers) {
        return dimension.getMemberByNumbers(viewId, memberNumbers);
    }

    @Override
    public Set<String> getMemberNumber(String dimNumber, Long viewId) {
        // The LinkedHashSet keeps the order of getMembers and drops duplicate numbers.
        Set<String> numbers = new LinkedHashSet<>(64);
        getMembers(viewId, dimNumber).forEach(member -> numbers.add(member.getNumber()));
        return numbers;
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // First tries the dimension's own tree without a view, then the business model's views for
        // this dimension, then every view of the dimension. The first hit wins, and a view that
        // appears in both lists may be tried twice.
        Member member = dimension.getMember(memberNumber);
        List<Long> viewIds = new ArrayList<>(8);
        List<Long> busModelViewIds = getViewGroupViewsByBusModelAndDimNumber(busModelId, dimNumber);
        // A business model with no setting for this dimension, or an unknown one, adds no views.
        if (busModelViewIds != null) {
            viewIds.addAll(busModelViewIds);
        }
        viewIds.addAll(dimension.getViewList());
        for (int i = 0; member == null && i < viewIds.size(); i++) {
            member = dimension.getMember(viewIds.get(i), memberNumber);
        }
        return member;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // A null or 0 view means the dimension's own tree; an unknown view id gives null.
        AbstractTree tree = viewId == null || viewId == 0L ? dimension : dimension.getView(viewId);
        if (tree == null) {
            return null;
        }
        // Roots are tried in order: a member numbered like the dimension; then, in a view, a
        // member numbered dimension_view, such as Entity_V1 for dimension Entity in view V1; then
        // the first root of the tree.
        Member root = tree.getMember(dimNumber);
        if (root == null && tree instanceof View) {
            root = tree.getMember(dimNumber + '_' + tree.getNumber());
        }
        if (root == null && !tree.getRootMembers().isEmpty()) {
            root = tree.getRootMembers().get(0);
        }
        return root;
    }

    @Override
    public Member getParent(Long viewId, Member member) {
        // The member is looked up again by id in the requested view, because its parent depends on
        // which tree it sits in. A member missing from that view has no parent here.
        Member inTree = member.getDimension() == null ? null : member.getDimension().getMember(viewId, member.getId());
        return inTree == null ? null : inTree.getParent();
    }

    @Override
    public List<Member> getBrother(Long viewId, Member member, boolean containSelf) {
        List<Member> brothers = new ArrayList<>(8);
        if (member == null || member.getDimension() == null) {
            return brothers;
        }
        Member inTree = member.getDimension().getMember(viewId, member.getId());
        if (inTree == null) {
            return brothers;
        }
        // A top-level member has no parent, so its siblings are the roots of the tree it was found
        // in.
        List<Member> siblings = inTree.getParent() != null ? inTree.getParent().getChildren() : inTree.getViewOrDim().getRootMembers();
        for (Member sibling : siblings) {
            // Compared by id, so the member passed in need not be the same object as the one in
            // this view.
            if (containSelf || !sibling.getId().equals(member.getId())) {
                brothers.add(sibling);
            }
        }
        return brothers;
    }

    @Override
    public List<Member> getDetailChildren(Member member) {
        List<Member> result = new ArrayList<>(16);
        // Collects all leaves below the member, excluding the member itself even when it is a
        // leaf.
        member.iterateNoRoot(m -> addIf(result, m, Member::isLeaf));
        return result;
    }

    @Override
    public Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String memberNumber, int offset, String periodType) {
        if (memberNumber == null) {
            return null;
        }
        // Only the first four-digit run changes. Example: FY2024.Q1 with offset -1 gives year 2023
        // and target FY2023.Q1, which is then looked up; if no such member exists, the result is
        // null.
        Matcher matcher = YEAR.matcher(memberNumber);
        if (!matcher.find()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group()) + offset;
        String target = memberNumber.substring(0, matcher.start()) + year + memberNumber.substring(matcher.end());
        return getMember(dimNumber, viewId, target);
    }

    @Override
    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String memberNumber, int offset, int level) {
        Member member = getMember(dimNumber, viewId, memberNumber);
        // Climbs parents while the level number is larger than requested. A member whose level
        // number is already smaller stops at once, fails the equality check below and yields null.
        while (member != null && member.getLevel() > level) {
            member = member.getParent();
        }
        if (member == null || member.getLevel() != level) {
            return null;
        }
        // All members of that level, in getMembers order, form the sequence the offset moves
        // along.
        List<Member> sameLevel = new ArrayList<>(16);
        for (Member m : getMembers(viewId, dimNumber)) {
            addIf(sameLevel, m, x -> x.getLevel() == level);
        }
        // Example: for the same-level list [Q1, Q2, Q3, Q4], member Q2 with offset 2 gives index 3
        // and Q4. Offset 3 gives index 4, which is out of range, so the result is null.
        int index = sameLevel.indexOf(member) + offset;
        return index >= 0 && index < sameLevel.size() ? sameLevel.get(index) : null;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        // Null and 0 return early, since ConcurrentHashMap cannot take a null key.
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        // If the service returns null, computeIfAbsent stores nothing, so an unknown dataset is
        // looked up again on every call rather than cached as missing.
        return datasets.computeIfAbsent(datasetId, id -> DatasetServiceHelper.getInstance().getDataSet(id));
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        return dataset == null ? null : dataset.getBusinessModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        // Called for its side effect: it loads both maps and ensures busModelSingleViews is
        // assigned before it is read.
        busModelViews();
        // Null for an unknown business model id.
        return busModelSingleViews.get(busModelId);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId) {
        return busModelViews().get(busModelId);
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        Map<String, List<Long>> views = busModelViews().get(busModelId);
        return views == null ? null : views.get(dimNumber);
    }

    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        // An unknown dataset gives a null business model id, which finds no entry, so the result
        // is null.
        return getViewGroupViewsByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        Map<String, Long> views = getViewsByBusModel(busModelId);
        return views == null ? null : views.get(dimNumber);
    }

    @Override
    public Long getDefaultViewIdOnDim(String dimNumber) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension != null) {
            for (Long viewId : dimension.getViewList()) {
                // Takes the first view in the dimension's view list whose source is "1"; 0 when
                // there is none or the dimension is unknown.
                if ("1".equals(dimension.getView(viewId).getSource())) {
                    return viewId;
                }
            }
        }
        return 0L;
    }

    /**
     * 业务模型（eb_businessmodel）的分录：维度使用的视图或视图组
     */
    private Map<Long, Map<String, List<Long>>> busModelViews() {
        // Uses the same double-checked lazy load as dimensions(), guarded by the same monitor.
        Map<Long, Map<String, List<Long>>> map = busModelViews;
        if (map == null) {
            synchronized (this) {
                if (busModelViews == null) {
                    Map<Long, Map<String, List<Long>>> groupViews = new HashMap<>(8);
                    Map<Long, Map<String, Long>> singleViews = new HashMap<>(8);
                    // Full objects are loaded rather than queried, so each business model's entry
                    // collection is available.
                    for (DynamicObject busModel : BusinessDataServiceHelper.load("eb_businessmodel", "id, entryentity",
                            new QFilter[]{new QFilter("model", "=", model.getId())})) {
                        Map<String, List<Long>> dimViews = new LinkedHashMap<>(8);
                        Map<String, Long> dimView = new LinkedHashMap<>(8);
                        for (DynamicObject row : busModel.getDynamicObjectCollection("entryentity")) {
                            // Entries pointing at a dimension outside this model are skipped.
                            // getDimension may enter this same monitor again through dimensions(),
                            // and synchronized is reentrant, so the nested lock succeeds.
                            Dimension dimension = getDimension(row.getLong("dimension"));
                            if (dimension == null) {
                                continue;
                            }
                            List<Long> views = new ArrayList<>(4);
                            long viewGroupId = row.getLong("viewgroup");
                            // A view group takes precedence over a single view: every dimension
                            // view whose group id equals it is taken, in the dimension's view
                            // order. Only a single view is also recorded in dimView.
                            if (viewGroupId != 0L) {
                                for (Long viewId : dimension.getViewList()) {
                                    // Boxing the primitive lets equals handle a view with no group
                                    // id, which simply fails to match.
                                    if (Long.valueOf(viewGroupId).equals(dimension.getView(viewId).getViewGroupId())) {
                                        views.add(viewId);
                                    }
                                }
                            } else if (row.getLong("view") != 0L) {
                                views.add(row.getLong("view"));
                                dimView.put(dimension.getNumber(), row.getLong("view"));
                            }
                            // An entry with neither a group nor a view still records the dimension
                            // with an empty list, so it counts as part of the business model.
                            dimViews.put(dimension.getNumber(), views);
                        }
                        groupViews.put(busModel.getLong("id"), dimViews);
                        singleViews.put(busModel.getLong("id"), dimView);
                    }
                    // Order matters: single views are assigned before busModelViews, the field
                    // other threads check, so a thread that sees busModelViews set also sees
                    // busModelSingleViews.
                    busModelSingleViews = singleViews;
                    busModelViews = groupViews;
                }
                map = busModelViews;
            }
        }
        return map;
    }
}
