/*
 * Reads a dataset record into its ordered dimension numbers and into the view each dimension uses
 * under the dataset's business model. The static factory is the only code that fills the list and
 * the map. Both getters return the live collections, so callers see and share any change made to
 * them.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集（eb_dataset）：有序的维度，以及所属业务模型下各维度使用的视图
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long businessModelId;
    private final List<String> dimensionNums = new ArrayList<>(16);
    private final Map<String, Long> viewMap = new LinkedHashMap<>(8);

    /**
     * 由 eb_dataset 对象构建（维度分录 entryentity 按顺序，业务模型分录给出视图）
     */
    public static Dataset of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dataset dataset = new Dataset();
        dataset.setId(obj.getLong("id"));
        dataset.setNumber(obj.getString("number"));
        dataset.setName(obj.getString("name"));
        dataset.modelId = obj.getLong("model");
        dataset.businessModelId = obj.getLong("businessmodel");
        // Keeps the entry rows' order.
        for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
            dataset.dimensionNums.add(row.getString("dimension.number"));
        }
        DynamicObject businessModel = obj.getDynamicObject("businessmodel");
        if (businessModel != null) {
            for (DynamicObject row : businessModel.getDynamicObjectCollection("entryentity")) {
                // Rows with view 0 are left out, so a dimension absent from the map uses its own
                // members; a repeated dimension number keeps its first position in the map but
                // takes the last view id.
                long viewId = row.getLong("view");
                if (viewId != 0L) {
                    dataset.viewMap.put(row.getString("dimension.number"), viewId);
                }
            }
        }
        return dataset;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    /**
     * 数据集的维度编码，按数据集中的顺序
     */
    public List<String> getDimensionNums() {
        return dimensionNums;
    }

    /**
     * 维度编码到视图 id
     */
    public Map<String, Long> getViewMap() {
        return viewMap;
    }
}
