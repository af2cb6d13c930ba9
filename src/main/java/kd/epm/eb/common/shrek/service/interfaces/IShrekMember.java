/*
 * Declares the operations a dimension-member service must offer against the multidimensional
 * store: creating, updating and dropping a dimension's members, listing them, and finding which
 * candidate members still hold data. The operations come in two families. One takes an
 * OlapConnection plus a table or cube name and a dimension number. The other works from a Model
 * and its Dataset list. Implementations must also supply the checks inherited from IShrekVerify.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

import org.jetbrains.annotations.NotNull;

public interface IShrekMember extends IShrekVerify{

    //创建维度成员
    void createMember(OlapConnection connection, Model model, String tableName, String dimNum,Long viewId, List<Member> dimMbrs, ShrekConfig config);

    //更新维度成员
    boolean updateMembers(OlapConnection connection, String tableName, String dimNum, List<Member> dimMbrs, ShrekConfig config);

    //删除维度成员
    boolean dropMembers(OlapConnection connection, String tableName, String dimNum, Collection<String> mbrNums, IModelCacheHelper cacheHelper);

    //删除维度成员
    boolean dropMembers(OlapConnection connection, IModelCacheHelper cacheHelper, String tableName, String dimNum, Long viewId, Map<String, Member> dimMbrs, Collection<String> deleteNums);

    //获取维度全部成员
    Set<String> getAllMembers(OlapConnection connection, String tableName, String dimNum, boolean newDim);

    /**
     * Connection-based check addressed by dimension number alone; it gives a single yes or no for
     * the whole set of member numbers rather than naming which ones hold data.
     */
    boolean existData(OlapConnection connection, String dimNum, Set<String> delMemberNums);

    /**
     * Model-based counterpart of the check above, spread over a list of datasets instead of one
     * connection.
     */
    boolean existData(Model model, List<Dataset> datasets, String dimNum, Set<String> delMemberNums);

    /**
     * 验证成员分录是否存在
     *
     * @param dataset         数据集
     * @param varName         维度
     * @param delMemberNums   删除的成员名称
     * @return 存在数据的成员
     */
    @Deprecated
    Set<String> getExistDataMember(Model model, Dataset dataset, String varName, Set<String> delMemberNums);

    Set<String> getExistDataMemberByAll(Model model, Dataset dataset, String varName, Set<String> delMemberNums);
    /**
     * Overload that also receives membersDetailMap, a map from string keys to sets of strings,
     * which the shorter form does without.
     */
    Set<String> getExistDataMemberByAll(Model model, Dataset dataset, String varName, Set<String> delMemberNums,Map<String, Set<String>> membersDetailMap);

    Set<String> getExistDataMemberByDetail(@NotNull Model model,@NotNull Dataset dataset,@NotNull String varName, Set<String> delMemberNums);

    Set<String> getExistDataMemberByDetail(@NotNull Model model,@NotNull Dataset dataset,@NotNull String var,Set<String> memNumSet,Map<String, Set<String>> membersDetailMap);

    /**
     * 获取不是空的成员
     */
    Set<String> getExistDataMemberByNotNull(Model model, Dataset dataset, String varName, Set<String> delMemberNums, boolean checkPro);

    /**
     * 返回成员编码中不存在的数据
     */
    Set<String> alterMember(Model model, List<Dataset> dataSets, String varName, Set<String> members);

    /**
     * Connection-based variant of alterMember, addressed by cube and dimension number instead of a
     * model and its datasets.
     */
    Set<String> alterMember(OlapConnection connection, String cube, String dimNum, Set<String> members);

    /**
     * 维度成员值验证
     */
    Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper cacheHelper, @NotNull List<Dataset> dataSets, @NotNull String dimensionNumber,
                                                 Set<String> addMemberNums, boolean autoUpdate, @NotNull ShrekConfig config);

}
