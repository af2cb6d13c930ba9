/*
 * Helpers that connect plain objects and platform entities. One copies a bean's non-null JSON
 * properties into a form's custom parameters. The other stamps audit fields on an entity with the
 * current user and the server time.
 */
package kd.epm.eb.common.utils.base;

import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 平台对象工具
 */
public class KdUtils {

    /**
     * 将pojo的每个非空属性（按json属性名）设置为页面的自定义参数
     */
    public static void setCustomParam(FormShowParameter formShowParameter, Object pojo) {
        // Converting through JSON makes the JSON property names the keys; the anonymous
        // TypeReference keeps the Map's generic types so the conversion knows its target.
        Map<String, Object> propertyMap = JsonUtils.convertValue(pojo, new TypeReference<Map<String, Object>>() {
        });
        // With no map there is nothing to copy, so the form is left unchanged.
        if (propertyMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
            // Null properties are skipped, so an existing parameter with the same key is never
            // cleared by this call.
            if (entry.getValue() != null) {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 设置创建人、创建时间（尚未设置时）与修改人、修改时间（每次），只设置实体有的字段
     */
    public static void updateCreaterAndModifier(DynamicObject dynamicObject) {
        // Both values are read once, so the create fields and the modify fields get the same user
        // and the same timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // A creator of 0 counts as unset, so an existing record that is edited again keeps its
        // creator and only gets a new modifier.
        if (dynamicObject.containsProperty("creator") && dynamicObject.getLong("creator") == 0L) {
            dynamicObject.set("creator", userId);
        }
        if (dynamicObject.containsProperty("createtime") && dynamicObject.getDate("createtime") == null) {
            dynamicObject.set("createtime", now);
        }
        if (dynamicObject.containsProperty("modifier")) {
            dynamicObject.set("modifier", userId);
        }
        if (dynamicObject.containsProperty("modifytime")) {
            dynamicObject.set("modifytime", now);
        }
    }
}
