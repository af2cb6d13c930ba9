/*
 * Adds function-permission checks to forms that implement it; implementers supply the model id,
 * business app id, view and whether model checks apply. checkPermission(view, key) resolves the
 * view to an entity id and hands it to the string overload. That overload finds an item
 * "entity@permItemId@text" in the map from EBPermissionUtils and passes the parts to
 * doEBCheckPermission, which throws KDBizException when checkItemPermission returns 0.
 * checkViewPermPreOpen runs a similar check before a form opens, but cancels the open event with a
 * message instead of throwing. Several default methods are hooks that implementers can override.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public interface EBPermission {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Log loggerv = LogFactory.getLog(EBPermission.class);

    //用于获取适用的模型ID
    Long getModelId();

    //获取当前用户ID
    default Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * 获取当前应用ID
     */
    String getBizAppId();

    /**
     * Inside a workflow form (parent entity id starting with "wf_"), the app is the one that
     * created the model. Without a view or parent view, it is used only when checkModel is set.
     */
    default String getBizAppId4WF(boolean checkModel) {
        // With no view, getBizAppId4BGRP returns "", so this returns "" unless checkModel is set;
        // a parent view that is not a workflow form keeps the BGRP-derived id.
        String bizAppId = getBizAppId4BGRP();
        IFormView parentView = getView() == null ? null : getView().getParentView();
        if (parentView == null) {
            if (checkModel) {
                bizAppId = getRealAppId(getModelId());
            }
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        if (entityId.startsWith("wf_")) {
            Long modelId = getModelId();
            return getRealAppId(modelId);
        }
        return bizAppId;
    }

    default String getBizAppId4BGRP() {
        IFormView view = getView();
        if (view == null) {
            return "";
        }
        return CommonServiceHelper.getBizAppId4BGRP(view, getModelId());
    }

    IFormView getView();

    //是否级联校验启用了此体系的应用并且授权了此体系
    boolean isCheckModel();

    /**
     * 权限校验方法
     *
     * @param view    当前图层
     * @param permKey 权限项标识
     */
    default void checkPermission(IFormView view, String permKey) {
        if (view == null) {
            throw new KDBizException("view is null.");
        }
        String source = view.getEntityId();
        //列表视图取其对应的单据FormId
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
            if (source.equals("eb_model_list")) {
                source = "epm_model";
            }
        } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {

            source = ((ListView) view).getBillFormId();

        } else if (view instanceof ListView && "bos_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "bos_usergroup_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "bgc_recipientmapboslist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "eb_approvebill_newlist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }
        // A report scheme opened from eb_ebrptschemelist_nbg is checked against that list's
        // permission items rather than its own.
        if ("eb_rptscheme".equals(source)) {
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                String entityId = parentView.getEntityId();
                if ("eb_ebrptschemelist_nbg".equals(entityId))
                    source = "eb_ebrptschemelist_nbg";
            }
        }
        // A non-empty special entity from the hook overrides everything resolved above.
        String special_entity = getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(special_entity)) {
            source = special_entity;
        }
        source = getEntityNumber(source);
        checkPermission(source, permKey);
    }

    default EBPermissionUtils getPermissionUtils() {
        return EBPermissionUtils.getInstance();
    }

    /**
     * 权限校验方法
     *
     * @param source  相关实体FormId
     * @param permKey 权限项标识
     */
    default void checkPermission(String source, String permKey) {
        // The map goes from entity to permission key to an item string. For example,
        // "eb_x@abc@Query" gives entity eb_x, item id abc, description key "eb_x#<permKey>#abc"
        // and default text "Query". A missing entity, a missing key or fewer than three parts
        // returns without any check.
        Map<String, Map<String, String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();

        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems == null) {
            return;
        }
        String permItem = entityItems.get(permKey);
        if (permItem == null) {
            return;
        }
        String[] items = permItem.split("@");
        if (items.length < 3) {
            return;
        }
        String descKey = items[0] + "#" + permKey + "#" + items[1];
        String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");
        doEBCheckPermission(items[0], items[1], permItemDesc);
    }

    /**
     * Parses the item the same way, but takes model, user and app from the caller instead of the
     * implementer's getters, and passes items[0] on without converting it through getEntityNumber.
     */
    default void checkPermission(Long modelId, Long userId, String appId, String source, String permKey) {
        Map<String, Map<String, String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();

        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems == null) {
            return;
        }
        String permItem = entityItems.get(permKey);
        if (permItem == null) {
            return;
        }
        String[] items = permItem.split("@");
        if (items.length < 3) {
            return;
        }
        String descKey = items[0] + "#" + permKey + "#" + items[1];
        String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");
        doEBCheckPermission(modelId, userId, appId, items[0], items[1], permItemDesc);
    }

    /**
     * Converts the entity, then fills in model, user and app from this implementer.
     */
    default void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc){
        entityNumber = getEntityNumber(entityNumber);
        doEBCheckPermission(getModelId(), getUserId(), getBizAppId(), entityNumber, permItemId, permItemDesc);
    }

    /**
     * Looks in epm_model first and falls back to bcm_model; if the id is in neither, it throws.
     */
    default String getModelType(long dimObjId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
        }
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。", "EBPermission_4", "epm-eb-common"));
        }
        return dynamicObject.getString("reporttype");
    }

    default void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId, String permItemDesc) {
        // A missing model (null or 0) is an error only when model checking is on and
        // FunPermissionHelper.isDatasource does not accept the entity.
        if (isCheckModel() && (modelId == null || modelId == 0) && !FunPermissionHelper.isDatasource(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EBPermission_0", "epm-eb-common"));
        }

        // Nulls are replaced with defaults before the lookup and before checkItemPermission, which
        // takes primitive long ids.
        if (modelId == null) {
            modelId = 0L;
        }
        if (userId == null) {
            userId = 0L;
        }
        if (appId == null) {
            appId = "";
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。", "EBPermission_2", "epm-eb-common", appId));
        }

        // Passes the id of the app found in the cache, not the raw appId argument.
        int permResult = checkItemPermission(userId, modelId, app.getId(), entityNumber, permItemId);

        // 0 表示无权限
        if (permResult == 0) {
            // Any non-zero result passes. A zero result still passes when model checking is on and
            // the user has root permission on the model.
            if (isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            loggerv.error("EBPermission#doEBCheckPermission appId={},entityNumber={}", appId, entityNumber);
            // The message names the entity's display name when its metadata exists; otherwise it
            // names only the permission.
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
            if (met != null) {
                throw new KDBizException(ResManager.loadResFormat("暂无“%1”的“%2”操作权限。", "EBPermission_1", "epm-eb-common", met.getDisplayName(), permItemDesc));
            } else {
                throw new KDBizException(ResManager.loadResFormat("暂无“%1”的操作权限。", "EBPermission_5", "epm-eb-common", permItemDesc));
            }
        }
    }

    default int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
        // Also passes the current view and the isCheckModel flag to the helper.
        return FunPermissionHelper.checkItemPermission(userId, dimObjId, appId, entityNumber, permItemId, getView(), isCheckModel());
    }

    //体系管理员具有所有权限
    default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        // Implementers can turn the whole pre-open check off through needCheckViewPerm.
        if (!needCheckViewPerm()) {
            return;
        }
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        // Forms opened from these home or designer forms skip the check entirely.
        if (rootForms.contains(parentFormId)) {
            return;
        }
        // Set before any of the returns below, so a workflow skip or an unmapped form still leaves
        // the form flagged as checked; only a cancel below blocks it.
        fs.setHasRight(true);//无论体系、没体系、先标识已经校验过
        String appId = fs.getAppId();
        // Read from the custom parameter named by getModelCustomKey, which is "model" by default.
        Long modelId = ConvertUtils.toLong(fs.getCustomParam(getModelCustomKey()));

        // With the default notCheckPermInWorkFlow, opens from workflow apps return unchecked;
        // implementers that override it check against the app that created the model.
        if (wfApps.contains(appId)) {
            if (notCheckPermInWorkFlow())
                return;
            appId = getRealAppId(modelId);
        } else {
            appId = getAppIdFromMsgCentral(appId, modelId);
        }
        // An empty app id falls back to getSpecAppId, which is BGM by default.
        if (StringUtils.isEmpty(appId)) {
            appId = getSpecAppId();
        }

        String formId = fs.getFormId();
        // A bos_list form is checked under its bill form id, as in checkPermission.
        if (formId.equals("bos_list")) {
            ListShowParameter source = (ListShowParameter) e.getSource();
            formId = source.getBillFormId();
        }

        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(formId);
        if (entityItems == null) {
            return;
        }

        Long userId = getUserId();

        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadResFormat("暂无“%1”的应用操作权限。", "EBPermission_2", "epm-eb-common", appId));
            return;
        }
        // Checks a fixed permission item id; a failure is reported with the "查询" description
        // loaded below.
        int permResult = checkItemPermission(userId, modelId, app.getId(), formId, "47150e89000000ac");

        // 0 表示无权限
        if (permResult == 0) {
            // Root-permission holders get the ignoreSpecialPermCheck hook called on the show
            // parameter before the open goes ahead.
            if (isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                ignoreSpecialPermCheck(fs);
                return;//体系管理员具有所有权限
            }
            loggerv.error("EBPermission#checkViewPermPreOpen appId={},formId={}", appId, formId);
            String permItemDesc = ResManager.loadKDString("查询", "EBPermission_6", "epm-eb-common");
            String errMessage;
            MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
            if (met != null) {
                errMessage = ResManager.loadResFormat("暂无“%1”的“%2”操作权限。", "EBPermission_1", "epm-eb-common", met.getDisplayName(), permItemDesc);
            } else {
                errMessage = ResManager.loadResFormat("暂无“%1”的操作权限。", "EBPermission_5", "epm-eb-common", permItemDesc);
            }
            // Unlike doEBCheckPermission, a failure here cancels the open with a message and does
            // not throw.
            e.setCancel(true);
            e.setCancelMessage(errMessage);
        }
    }

    default String getAppIdFromMsgCentral(String appId, Long modelId) {
        return appId;
    }

    default String getAppIdFromMsgCentral4BGRP(String appId, Long modelId) {
        // The BGRP app id is kept as is; any other id is replaced by the app that created the
        // model.
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            return appId;
        }
        return getRealAppId(modelId);
    }

    default void ignoreSpecialPermCheck(final FormShowParameter formShowParameter) {
    }

    //获取当前体系真实的创建应用ID
    default String getRealAppId(Long modelId) {
        // Models that NewEbAppUtil reports as new map to the BG app number; all others map to BGM.
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    default String getModelCustomKey() {
        return "model";
    }

    default Boolean needCheckViewPerm() {
        return true;
    }

    default String getSpecAppId() {
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    /**
     * rootForms lists parent forms that exempt a form from the view check; wfApps lists app ids
     * treated as workflow in checkViewPermPreOpen.
     */
    List<String> rootForms = Arrays.asList("bgm_apphome", "bgmd_apphome", "eb_apphome", "bd_apphome", "bgc_apphome", "bgrp_apphome", "ide_formdesigner");
    List<String> wfApps = Arrays.asList("wf", "bpm", "wftask", "bec");

    default String getBGRPSpecialEntity() {
        return null;
    }

    default boolean notCheckPermInWorkFlow() {
        // Returning true means views opened from workflow apps are not checked at all.
        return true;
    }

    default String getEntityNumber(String entityId) {
        // Maps a form id to its entity type id through the form metadata cache; every
        // checkPermission(view, key) call goes through here.
        return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
    }
}
