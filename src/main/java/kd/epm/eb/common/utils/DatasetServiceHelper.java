/*
 * Reads eb_dataset records: one dataset by id, the ids under a business model, a model's datasets
 * ordered by number (optionally narrowed to those containing a dimension), and the dataset linked
 * to an Account member. The instance is a stateless singleton, and the instance methods reuse the
 * static loaders.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 数据集服务（eb_dataset）
 */
public class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private static final String ENTITY = "eb_dataset";

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 不存在时为 null
     */
    public Dataset getDataSet(Long datasetId) {
        return Dataset.of(loadDatasets(datasetId));
    }

    /**
     * 科目成员所属的数据集 id，没有时为 null
     */
    public Long queryDatasetByAccountId(Long accountMemberId) {
        // Works in two steps: the Account dimension's record names the entity that stores its
        // members, and that entity is then queried for the member's dataset field.
        DynamicObject accountDim = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
                new QFilter[]{new QFilter("number", "=", "Account")});
        if (accountDim == null) {
            return null;
        }
        DynamicObject member = QueryServiceHelper.queryOne(accountDim.getString("membermodel"), "dataset",
                new QFilter[]{new QFilter("id", "=", accountMemberId)});
        // A dataset value of 0 means unset and is reported as null, the same as a missing member.
        return member == null || member.getLong("dataset") == 0L ? null : member.getLong("dataset");
    }

    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>(4);
        QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("businessmodel", "=", bizModelId)})
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        return datasetId == null ? null : BusinessDataServiceHelper.loadSingle(datasetId, ENTITY);
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> datasets = new ArrayList<>(8);
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            datasets.add(Dataset.of(obj));
        }
        return datasets;
    }

    /**
     * 包含该维度的数据集
     */
    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        List<Dataset> datasets = getAllDatasets(modelId);
        // Narrowing happens in memory after every dataset of the model is loaded, and the number
        // order is kept.
        datasets.removeIf(dataset -> !dataset.getDimensionNums().contains(dimNumber));
        return datasets;
    }
}
