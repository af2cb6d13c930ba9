/*
 * Fills the rows of a lazy tree entry with version-copy scheme details and the latest execution
 * record of each node. doFillEntryRow casts each node to VersionCopyTreeNode and reads its scheme,
 * which gives the dimension-member conditions. Version and audit-trail conditions are taken from
 * the scheme's own fields when the stored JSON lacks them, and period and date-type conditions are
 * then always added. The conditions become a readable summary, an execute-parameter text and
 * separate data-type and period columns. match and findNodeCascadeSuper support text search and
 * expanding the path to a node. The IDataModel given to the constructor is written to while rows
 * are filled.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyLazyTreeHandler implements ILazyTreeHandler {
    /**
     * Form data model used to turn an executor id into its name: doFillEntryRow sets its
     * "executor" value for each row that has a record, so the value left there is the one from the
     * last such row filled.
     */
    private IDataModel model;
    @Override
    public String getEntryKey() {
        // Entry whose rows doFillEntryRow fills; the row fields set there (schemenum,
        // executeparam, status and so on) must exist on this entry.
        return "treeentryentity";
    }

    public VersionCopyLazyTreeHandler(IDataModel model) {
        this.model=model;
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        // Every node handed to this handler must be a VersionCopyTreeNode, or the cast throws
        // ClassCastException.
        VersionCopyTreeNode  treeNode = (VersionCopyTreeNode )tree;
        DynamicObject versionCopyScheme = treeNode.getVersionCopyScheme();
        // The root node has no parent, so it skips the scheme and record columns and only gets id,
        // number and name at the end.
        if(treeNode.getParent()!=null){
            if (versionCopyScheme != null) {
                DynamicObject model=versionCopyScheme.getDynamicObject("model");
                // A scheme without a model returns here, before the last three row.set calls, so
                // such a row gets neither scheme columns nor id, number or name.
                if(model==null){
                    return;
                }
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
                row.set("schemenum", versionCopyScheme.getString("schemenum"));
                row.set("schemename", versionCopyScheme.getString("schemename"));
                String dimmemberjson = versionCopyScheme.getString("dimmemberjson");
                // Starts empty; when the scheme has no JSON, the else branch fills it only from
                // the scheme's version and audit-trail fields.
                List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(dimmemberjson)) {
                    versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                    // Version conditions from tarversion and srcversion are added only when the
                    // JSON holds no condition for the Version dimension, so a JSON version
                    // condition takes precedence; the target is added before the source.
                    if (!versionCopyConditionDtos.stream()
                            .anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.Version.getNumber()))) {
                        VersionCopyUtils.setVersionToConditionList(versionCopyScheme, "tarversion", CopyConditionTypeEnum.TAR, versionCopyConditionDtos);
                        VersionCopyUtils.setVersionToConditionList(versionCopyScheme, "srcversion", CopyConditionTypeEnum.SRC, versionCopyConditionDtos);
                    }
                    // Same rule for the audit-trail dimension, filled from ent_srctrial and then
                    // ent_tartrial.
                    if (!versionCopyConditionDtos.stream()
                            .anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()))) {
                        VersionCopyUtils.setTextValue(versionCopyScheme, "ent_srctrial", versionCopyConditionDtos);
                        VersionCopyUtils.setTextValue(versionCopyScheme, "ent_tartrial", versionCopyConditionDtos);
                    }
                } else {
                    VersionCopyUtils.setVersionToConditionList(versionCopyScheme, "tarversion", CopyConditionTypeEnum.TAR, versionCopyConditionDtos);
                    VersionCopyUtils.setVersionToConditionList(versionCopyScheme, "srcversion", CopyConditionTypeEnum.SRC, versionCopyConditionDtos);
                    VersionCopyUtils.setTextValue(versionCopyScheme, "ent_srctrial", versionCopyConditionDtos);
                    VersionCopyUtils.setTextValue(versionCopyScheme, "ent_tartrial", versionCopyConditionDtos);
                }
                // Period and date-type conditions are added in every case, whether or not the JSON
                // held any conditions.
                VersionCopyUtils.setPeriodAndDateTypeConditionList(versionCopyScheme,versionCopyConditionDtos,modelCacheHelper);

                // If the list is still empty here, executeparam, dimmemberjson, datatype and
                // period are left unset on the row.
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    row.set("executeparam", createExecuteParams(versionCopyConditionDtos, modelCacheHelper));
                    List<String> infoList = new ArrayList<>(16);
                    if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                        // View ids of all conditions, null ones included, are looked up in a
                        // single batch call; the map is then read by id for each condition.
                        List<Long> viewIDs = versionCopyConditionDtos.stream().map(VersionCopyConditionDto::getViewId).collect(Collectors.toList());
                        Map<Long, DynamicObject> viewInfoById = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIDs);
                        for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                            StringBuilder stringBuilder = new StringBuilder();
                            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                            // A dimension the model no longer knows adds nothing, as in the summary.
                            if (dimension == null) {
                                continue;
                            }
                            // Each entry has the form dimension name, then the view name in
                            // parentheses when one is found, then a colon and the members; for
                            // example a dimension "Entity", a view "V1" and members E01 and E02
                            // give "Entity(V1):E01,E02".
                            stringBuilder.append(dimension.getName());
                            Long viewId = versionCopyConditionDto.getViewId();
                            if (IDUtils.isNotNull(viewId)) {
                                DynamicObject dynamicObject = viewInfoById.get(viewId);
                                if (dynamicObject != null) {
                                    String name = dynamicObject.getString("name");
                                    stringBuilder.append("(").append(name).append(")");
                                }
                            }
                            // The colon is added even when the condition list is empty, so such a
                            // dimension shows as its name followed by a bare colon.
                            stringBuilder.append(":");
                            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                            if (CollectionUtils.isNotEmpty(conditions)) {
                                List<String> memberInfo = new ArrayList<>(16);
                                for (MemberCondition condition : conditions) {
                                    String name = VersionCopyUtils.getMemberConditionName(dimension, viewId, condition);
                                    // A known range code appends its name right after the member
                                    // name with no separator; an unknown code leaves the plain
                                    // member name.
                                    RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                                    if (rangeByVal != null) {
                                        memberInfo.add(name+rangeByVal.getName());
                                    } else{
                                        memberInfo.add(name);}
                                }
                                stringBuilder.append(String.join(",", memberInfo));

                                // Only the data-type and budget-period dimensions also get their
                                // own columns; if several conditions share one of these
                                // dimensions, the last one processed sets the column.
                                if (SysDimensionEnum.DataType.getNumber().equals(versionCopyConditionDto.getDimNumber())) {
                                    row.set("datatype", String.join(",", memberInfo));

                                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(versionCopyConditionDto.getDimNumber())) {
                                    row.set("period", String.join(",", memberInfo));
                                }
                            }
                            infoList.add(stringBuilder.toString());
                        }
                    }
                    // Dimension entries are joined with semicolons, while members within an entry
                    // were joined with commas.
                    row.set("dimmemberjson", String.join(";", infoList));


                }
            }

            // The record part runs for every non-root node, including those whose scheme is null.
            DynamicObject record = treeNode.getRecord();
            if (record != null) {

                // The executor id is written into the form model so that getValue returns the
                // referenced object, from which the name is read.
                this.model.setValue("executor", record.getLong("executor"));
                DynamicObject modelValue = (DynamicObject) this.model.getValue("executor");
                row.set("executorname", modelValue.getString("name"));
                row.set("executetime", record.getDate("executetime"));
                // status gets the value mapped by ExecutorSatusEnum, while newmsg keeps the raw
                // status string.
                row.set("status", ExecutorSatusEnum.getValue(record.getString("status")));
                row.set("newmsg", record.getString("status"));
            }
        }
        row.set("id", treeNode.getId());
        row.set("entitynum", treeNode.getNumber());
        row.set("entityName", treeNode.getName());
    }
    /**
     * Builds a comma-separated list of source and target entries, one per condition whose
     * dimension exists, has conditions, and whose first member is found; conditions of any other
     * type add nothing.
     */
    private String createExecuteParams(List<VersionCopyConditionDto> versionCopyConditionDtos,IModelCacheHelper modelCacheHelper) {
        StringBuilder builder = new StringBuilder();
        if(CollectionUtils.isNotEmpty(versionCopyConditionDtos)){
            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                Dimension dimension =modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (dimension == null || CollectionUtils.isEmpty(conditions)) {
                    continue;
                }
                // Only the first member condition of each dimension is used; any later conditions
                // are ignored here.
                Member member = modelCacheHelper.getMember(dimension.getNumber(), versionCopyConditionDto.getViewId(), conditions.get(0).getNumber());
                if(CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType())
                        && member!=null) {
                    // Localized format under key VersionCopyLazyTreeHandler_1, filled with the
                    // dimension name and member name; each entry is preceded by a comma.
                    builder.append(",").append(ResManager.loadResFormat("\u6e90%1:[%2]", "VersionCopyLazyTreeHandler_1",
                            "epm-eb-common",
                            dimension.getName(), member.getName()));
                } else if (CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType())
                        && member!=null) {
                    builder.append(",").append(ResManager.loadResFormat("\u76ee\u6807%1:[%2]", "VersionCopyLazyTreeHandler_2",
                            "epm-eb-common",
                            dimension.getName(), member.getName()));
                }
            }
        }

        String params = builder.toString();
        // Every entry starts with a comma, so the first one is dropped: two entries ",A,B" become
        // "A,B"; an empty builder gives "".
        if (params.length() > 0 && params.startsWith(",")) {
            params = params.substring(1);
        }
        return params;
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        VersionCopyTreeNode versionCopyTreeNode = (VersionCopyTreeNode) treeNode;
        // Case-sensitive substring test on name or number; an empty text matches every node, since
        // String.contains("") is true.
        return versionCopyTreeNode.getName().contains(text) || versionCopyTreeNode.getNumber().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        // Returns the path from the root down to the node; if the lookup yields null, the loop
        // never runs and the list is empty.
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        VersionCopyTreeNode entityTree = (VersionCopyTreeNode) currNode;
        List<ITreeNode> treeNodes = new ArrayList<>(16);
        // collect the node and all its ancestors, then order from root down
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }
        // Nodes were collected from the node up to the root, so reversing puts the root first and
        // the node last.
        Collections.reverse(treeNodes);
        return treeNodes;
    }

    @Override
    public boolean isRootVisable() {
        return true;
    }

    @Override
    public boolean collapseAll() {
        return false;
    }
}
