/*
 * Read interface over one model's cached structure: dimensions, their members and view trees,
 * datasets, and business-model view settings. Member lookups take a view id, where null or 0 means
 * the dimension's own tree. Range lookups take a RangeEnum code and walk the tree from one start
 * member.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：维度、成员、视图、数据集、业务模型。视图 id 为空或 0 时取维度自身的成员树
 */
public interface IModelCacheHelper {

    Model getModelobj();

    /**
     * Returns null when no dimension of the model has this number.
     */
    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimId);

    /**
     * 体系的全部维度，按维度顺序
     */
    List<Dimension> getDimensionList();

    /**
     * 数据集的维度，按数据集中的顺序
     */
    List<Dimension> getDimensionList(Long datasetId);

    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /**
     * Dimension numbers of the dataset in its own order; empty when the dataset is unknown.
     */
    String[] getDimensionNums(Long datasetId);

    Member getMember(String dimNumber, Long viewId, String memberNumber);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /**
     * 成员范围（RangeEnum 编码）内的成员，先序；成员不存在时为空列表
     */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /**
     * Same as the number-keyed range lookup, but locates the start member by id.
     */
    List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range);

    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range);

    List<Member> getMembers(Long viewId, String dimNumber);

    List<Member> getMembers(Dimension dimension, Long viewId, Set<String> memberNumbers);

    Set<String> getMemberNumber(String dimNumber, Long viewId);

    /**
     * 先在维度自身的成员树中找，再在业务模型的视图以及维度的其他视图中找
     */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber);

    Member getRootMember(String dimNumber, Long viewId);

    /**
     * Finds the member again by id in the given view's tree, so the same member can have different
     * parents in different views.
     */
    Member getParent(Long viewId, Member member);

    /**
     * 同一上级下的成员，新列表
     */
    List<Member> getBrother(Long viewId, Member member, boolean containSelf);

    /**
     * 全部明细下级
     */
    List<Member> getDetailChildren(Member member);

    /**
     * 编码中的年份偏移若干年后的成员，如 FY2024.Q1 偏移 -1 为 FY2023.Q1
     */
    Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String memberNumber, int offset, String periodType);

    /**
     * 成员在指定级次上的上级（或自己）在该级次中前后偏移的成员
     */
    Member getMemberOffsetByLevel(String dimNumber, Long viewId, String memberNumber, int offset, int level);

    /**
     * Null for a null or 0 id, or for a dataset that cannot be found.
     */
    Dataset getDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /**
     * 业务模型中配置了单个视图的维度：维度编码到视图 id
     */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /**
     * 业务模型中各维度可用的视图：视图组下的全部视图，或单个视图
     */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId);

    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber);

    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /**
     * The single view configured for the dimension in the business model; null when the dimension
     * uses a view group or has none.
     */
    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * 维度的默认视图：第一个基础视图，没有时为 0
     */
    Long getDefaultViewIdOnDim(String dimNumber);
}
