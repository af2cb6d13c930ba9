/*
 * Reads and deletes rows of the dimension member relation entity, where each row belongs to one
 * relation by relationid and carries six dimension slots with their range and view, a period span,
 * a status and a sequence number dseq. All queries share one field list, and listings are ordered
 * by dseq. getTotalCount pairs with getData for paging, and getMaxSeq returns the highest dseq
 * under a relation. Callers reach the class through the one instance from getInstance. Deleting by
 * ids also updates the owning relation's version inside the same transaction.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 维度关系数据访问层
 *
 */
public class DimMemRelDao {

	private final static Log log = LogFactory.getLog(DimMemRelDao.class);

	private static final String ENTITY_NAME = "epm_dimmemberrelation";

	/**
     * 待查询的字段
     */
    private static final String SELECT_FIELD =
            "id,relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6," +
                    "dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,"+
					"dimension1view,dimension2view,dimension3view,dimension4view,dimension5view,dimension6view," +
                    "startperiod,endperiod,status,modifier,modifytime,dseq";

    /**
     * 单例实现
     */
	private static class InnerClass {
		/**
		 * Created once, by JVM class initialization, when getInstance first touches InnerClass.
		 */
		private static final DimMemRelDao instance = new DimMemRelDao();
	}
	
	public static DimMemRelDao getInstance() {
		return InnerClass.instance;
	}

    /**
     * 查询启用的维度成员关系
     *
     * @param relationId
     * @return
     */
	public DataSet queryDimMemRel(long relationId) {
        //查询启用状态
        QFilter qFilter = new QFilter("status", "=", "1");
        // Status is matched as the string "1", so rows with any other status value are left out.
        qFilter.and(new QFilter("relationid", "=", relationId));
        // The DataSet is returned open, so the caller owns it and must close it, as getTotalCount
        // does with its own.
        return ORM.create().queryDataSet("DimMemRelDao", ENTITY_NAME, SELECT_FIELD, new QFilter[]{qFilter});
    }

    /**
     * 分页查询，页码和每页数量都为0时查询全部
     * @param qFilter
     * @param pageIndex
     * @param pageCount
     * @return
     */
	public List<DynamicObject> getData(QFilter qFilter, int pageIndex, int pageCount) {
		DynamicObject[] datas;
		// The full, unpaged load happens only when both arguments are 0: (0,0) loads every match,
		// while (0,20) or (3,0) go to the paged load.
		if (pageIndex == 0 && pageCount == 0) {
			datas = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_FIELD,
					new QFilter[] { qFilter }, "dseq");
		} else {
			datas = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_FIELD,
					new QFilter[] { qFilter }, "dseq", pageIndex, pageCount);
		}

		// An empty result returns the immutable Collections.emptyList, so callers must not add to
		// the list they get back.
		if (datas.length == 0)
			return Collections.emptyList();
		return Arrays.stream(datas).collect(Collectors.toList());
	}

	/**
	 * 总数
	 * @param qFilter
	 * @return
	 */
	public int getTotalCount(QFilter qFilter) {
		ORM orm = ORM.create();
		int count = 0;
		// A null DataSet or a result with no rows leaves the count at 0, and if several rows came
		// back, the last row's count is the one kept.
		try ( DataSet ds = orm.queryDataSet("DimMemRelDao", ENTITY_NAME, "count(1) as count", new QFilter[] { qFilter })) {
			if (ds == null) {
				return count;
			}
			while (ds.hasNext()) {
				count = ds.next().getInteger("count");
			}
		}
		return count;
	}

    /**
     * 最大序号
     * @param relationId
     * @return
     */
    public int getMaxSeq(Long relationId){
        int maxSeq = 0;
        QFilter qFilter = new QFilter("relationid", "=", relationId);
        ORM orm = ORM.create();
        try(DataSet ds = orm.queryDataSet(ENTITY_NAME,ENTITY_NAME, "max(dseq) as dseq", new QFilter[] { qFilter })){
            if (ds == null) {
                return maxSeq;
            }
            // The result is 0 when there are no rows, the row is null or the max is null. For
            // example, a relation with rows at dseq 1, 2 and 5 gives 5, and one with no rows gives
            // 0.
            if(ds.hasNext()) {
                Row next = ds.next();
                if(next != null){
                    Integer seq = next.getInteger("dseq");
                    if (seq != null) {
                        maxSeq = seq;
                    }
                }
            }
        }
        return maxSeq;
    }

    /**
     * 删除关系下的全部数据
     */
    public void deleteByRelation(long relationId){
        QFilter qFilter = new QFilter("relationid", "=", relationId);
        // Removes every row of the relation in one call. Unlike deleteById, it opens no
        // transaction of its own and does not update the relation's version.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * 根据id删除，并更新关系版本
     * @param ids
     */
    public void deleteById(long modelId,long relationId,Set<Long> ids){
        // The delete and DimRelDao's version update run under one transaction handle, so a failure
        // in either step marks both for rollback.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
                        new QFilter("id", "in", ids)
                });
                DimRelDao.getInstance().updateVersion(modelId, relationId);
            }catch (Throwable ex){
                // Any Throwable, not only exceptions, lands here. It is logged and rethrown as a
                // KDBizException that carries only the message, after the transaction is marked
                // for rollback.
                tx.markRollback();
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
