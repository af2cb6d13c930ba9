/*
 * Validates the extension field names declared for an entity: each name must end with a configured
 * suffix, the count must stay within configured limits, and each name must exist as a property of
 * the entity. The checks run in that order and the first failure throws an
 * EbMemberExtKdBizException carrying a localized message that lists the offending names or limit.
 * A null or empty collection passes without any check.
 */
package kd.epm.eb.common.sdk.helper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EbSdkHelper {

    //扩展字段后缀
    public static final String EB_EXT_FIELD_SUFFIX = "EB_EXT_FIELD_SUFFIX";
    //扩展字段默认个数
    public static final String EB_EXT_FIELD_DEFAULT_COUNT = "EB_EXT_FIELD_DEFAULT_COUNT";
    //扩展字段最大个数
    public static final String EB_EXT_FIELD_MAX_COUNT = "EB_EXT_FIELD_MAX_COUNT";
    /**
     * The suffix and both limits come from parameters, with "_ext", 10 and 25 passed as defaults;
     * with those defaults, 11 names already fail the default-count check before the maximum is
     * compared.
     */
    public static void checkExtField(Collection<String> extFieldStringCollection, String entityNumberString) {
        if (CollectionUtils.isEmpty(extFieldStringCollection)) {
            return;
        }
        // 字段后缀判断
        String ebExtFieldSuffixString = ParamServiceHelper.queryParam(EB_EXT_FIELD_SUFFIX, "_ext");
        if (StringUtils.isBlank(ebExtFieldSuffixString)) {
            throw new EbMemberExtKdBizException(ResManager.loadKDString("扩展字段后缀不可为空。", "EbSdkHelper_5", "epm-eb-common"));
        }
        // Collects every bad name: null, exactly the suffix with nothing before it, or not ending
        // in it; with suffix "_ext", "amount_ext" passes while "_ext" and "amount" are both
        // reported.
        List<String> extFieldStringList = extFieldStringCollection.stream()
                .filter(item -> (item == null || item.equals(ebExtFieldSuffixString) || !item.endsWith(ebExtFieldSuffixString)))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(extFieldStringList)) {
            throw new EbMemberExtKdBizException(ResManager.loadResFormat("在'%1'元数据中的扩展字段需以'%2'结尾：'%3'。", "EbSdkHelper_1", "epm-eb-common", entityNumberString, ebExtFieldSuffixString, String.join(",", extFieldStringList)));
        }
        // 字段个数判断 动态校验
        int ebExtFieldDefaultCount = Convert.toInt(ParamServiceHelper.queryParam(EB_EXT_FIELD_DEFAULT_COUNT, "10"), 10);
        if (extFieldStringCollection.size() > ebExtFieldDefaultCount) {
            throw new EbMemberExtKdBizException(ResManager.loadResFormat("在'%1'元数据中的扩展字段个数请勿超过：'%2'。", "EbSdkHelper_3", "epm-eb-common", entityNumberString, ebExtFieldDefaultCount));
        }
        int ebExtFieldMaxCount = Convert.toInt(ParamServiceHelper.queryParam(EB_EXT_FIELD_MAX_COUNT, "25"), 25);
        if (extFieldStringCollection.size() > ebExtFieldMaxCount) {
            throw new EbMemberExtKdBizException(ResManager.loadResFormat("在'%1'元数据中的扩展字段个数请勿超过最大值：'%2'。", "EbSdkHelper_4", "epm-eb-common", entityNumberString,ebExtFieldMaxCount));
        }
        // 字段存在判断
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumberString);
        List<String> notInMetaFieldStringList = extFieldStringCollection.stream()
                .filter(item -> (!dynamicObject.containsProperty(item)))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notInMetaFieldStringList)) {
            throw new EbMemberExtKdBizException(ResManager.loadResFormat("在'%1'元数据中未找到如下字段：'%2'。", "EbSdkHelper_2", "epm-eb-common", entityNumberString, String.join(",", notInMetaFieldStringList)));
        }
    }
    
    
}
