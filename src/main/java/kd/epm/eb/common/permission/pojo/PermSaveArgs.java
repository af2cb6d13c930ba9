/*
 * Input and output of one save check. The model, the dimension numbers that order each row's
 * detail records, and the rows to save are fixed. checkErrorMsg is a live list that checks append
 * to. A new list is created per instance, so messages never carry over between saves.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存权限方案前的检查参数：体系、维度（行记录的顺序）、待保存的行，检查不通过的提示
 */
public class PermSaveArgs {

    private final Long modelId;
    private final List<String> dimNums;
    private final DimMembPermRecord toSavePermRecrod;
    private final List<String> checkErrorMsg = new ArrayList<>(2);

    public PermSaveArgs(Long modelId, List<String> dimNums, DimMembPermRecord toSavePermRecrod) {
        this.modelId = modelId;
        this.dimNums = dimNums;
        this.toSavePermRecrod = toSavePermRecrod;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    public DimMembPermRecord getToSavePermRecrod() {
        return toSavePermRecrod;
    }

    public List<String> getCheckErrorMsg() {
        return checkErrorMsg;
    }
}
