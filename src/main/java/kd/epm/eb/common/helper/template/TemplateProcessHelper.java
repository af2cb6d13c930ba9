/*
 * Opens the modal forms used to edit a template, choose filter dimensions and set read-only or
 * hidden members. It also builds the keys for the align and font toggle buttons and keeps style
 * schemes of the eb_templatestyle entity. A style goes between a TemplateStylePojo and a database
 * row through templateStylePojoToDynamicObject and getTemplateStylePojoList, and
 * setDefaultTemplateStylePojo fills in any blank parts after each load. A template's style is
 * found by the template's style number, and when that number is missing the model's default style
 * is used. The default style is created under a data mutex if it does not exist, and five preset
 * styles can be seeded per model. Row and column member settings of eb_dyntempl_readonlymems are
 * turned into TemplateRowColReadOnlySettingPojo lists and back again.
 */
package kd.epm.eb.common.helper.template;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.EmptyRowColumnEnum;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, and the logger is the only field that is not a public constant, so the
 * helper keeps no state between calls beyond what it reads from or writes to the database and the
 * page cache.
 */
public class TemplateProcessHelper implements DynamicTemplateConstant {

    /**
     * Color codes for the styles. F3F3F5, 000000, FFFFFF and D7D7D7 fill a blank header
     * background, font color, input background and read-only background in
     * setDefaultTemplateStylePojo.
     */
    public static final String COLOR_FFFFFF_SIGN_STRING = "#FFFFFF";
    public static final String COLOR_D7D7D7_SIGN_STRING = "#D7D7D7";
    public static final String COLOR_F3F3F5_SIGN_STRING = "#F3F3F5";
    public static final String COLOR_2391F8_SIGN_STRING = "#2391F8";
    public static final String COLOR_5582F3_SIGN_STRING = "#5582F3";
    public static final String COLOR_81D3F8_SIGN_STRING = "#81D3F8";
    public static final String COLOR_666_SIGN_STRING = "#666";
    public static final String COLOR_EFF3FD_SIGN_STRING = "#EFF3FD";
    public static final String COLOR_000000_SIGN_STRING = "#000000";
    /**
     * Font size given to a new AlignAndFontPojo, and to an existing one whose size is null or 0.
     */
    public static final int DEFAULT_FONT_INT = 12;
    private static Log log = LogFactory.getLog(TemplateProcessHelper.class);

    /**
     * Opens eb_templateentity as a modal child of formView. The close callback is attached only
     * when it is given, so passing null opens the form with no callback. Entries of the pojo's
     * custom parameter map are copied one by one before KdUtils.setCustomParam handles the pojo
     * itself.
     */
    public static void open(IFormView formView, OpenTemplatePojo openTemplatePojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templateentity");
        //设置父页面标识
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption( ResManager.loadKDString("预算模板", "BgTemplateListPlugin_14", "epm-eb-formplugin"));
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        Map<String, String> customParamMap = openTemplatePojo.getCustomParamMap();
        if (MapUtils.isNotEmpty(customParamMap)) {
            for (Map.Entry<String, String> entry : customParamMap.entrySet()) {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        KdUtils.setCustomParam(formShowParameter, openTemplatePojo);
        formView.showForm(formShowParameter);
    }

    /**
     * Builds a new insertion-ordered map on each call, so a caller may change it freely. The order
     * hori, vert, font fixes the order of the keys produced by getClickKeyStingList.
     */
    public static Map<String, List<String>> getAlignAndFontKeyMap() {
        Map<String, List<String>> keyStringMap = Maps.newLinkedHashMapWithExpectedSize(3);
        keyStringMap.put("hori", Lists.newArrayList("left", "mid", "right"));
        keyStringMap.put("vert", Lists.newArrayList("top", "mid", "below"));
        keyStringMap.put("font", Lists.newArrayList("b", "i", "u"));
        return keyStringMap;
    }

    /**
     * 获取切换按钮所有的显示内容标识
     *
     * @return 切换按钮所有的显示内容标识集合
     */
    public static List<String> getClickKeyStingList() {
        // The key count is 4 area prefixes × 3 groups × 3 values × 3 key kinds = 108, which
        // matches the initial capacity. For example, prefix cel with group font and value b adds
        // cel_font_b_flex_t1, cel_font_b_flex_t2 and cel_font_b_flex_icon in that order. Button
        // and font-size keys are not part of this list.
        List<String> firstKeyStringList = Lists.newArrayList("row", "col", "cel", "tit");
        List<String> keyStringList = new ArrayList<>(108);
        // 例如：row_vert_top_flex_t1
        for (String firstKeyString : firstKeyStringList) {
            for (Map.Entry<String, List<String>> entry : getAlignAndFontKeyMap().entrySet()) {
                String secondKeyString = entry.getKey();
                for (String thirdKeyString : entry.getValue()) {
                    keyStringList.add(getFlexT1KeyString(firstKeyString, secondKeyString, thirdKeyString));
                    keyStringList.add(getFlexT2KeyString(firstKeyString, secondKeyString, thirdKeyString));
                    keyStringList.add(getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString));
                }
            }
        }
        return keyStringList;
    }

    /**
     * The builders below pass templates with {} placeholders, which are filled from the arguments
     * in order. For example, getFontSizeKeyString("tit") yields tit_font_size.
     */
    public static String getKeyString(String flexKeyTemplateString, Object... argObjectArray) {
        return StrUtils.format(flexKeyTemplateString, argObjectArray);
    }

    public static String getFlexT1KeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_t1", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getFlexT2KeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_t2", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getFlexIconKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_icon", firstKeyString, secondKeyString, thirdKeyString);
    }

    /**
     * Key of the same three-part form for a button; getClickKeyStingList does not produce it.
     */
    public static String getBtnKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_btn", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getFontSizeKeyString(String firstKeyString) {
        return getKeyString("{}_font_size", firstKeyString);
    }

    /**
     * Baseline for alignment and font: centered both ways, size 12, and no font styles. The styles
     * are held as null rather than an empty set, the same form that setDefaultAlignAndFontPojo
     * produces.
     */
    public static AlignAndFontPojo getDefaultAlignAndFontPojo() {
        AlignAndFontPojo alignAndFontPojo = new AlignAndFontPojo();
        alignAndFontPojo.setHorizontalString("mid");
        alignAndFontPojo.setVerticalString("mid");
        alignAndFontPojo.setFontStyleStringSet(null);
        alignAndFontPojo.setFontSizeInteger(DEFAULT_FONT_INT);
        return alignAndFontPojo;
    }

    /**
     * Runs a new, empty pojo through the same defaulting as loaded styles, so new styles and
     * stored ones start from one baseline.
     */
    public static TemplateStylePojo getDefaultTemplateStylePojo() {
        return setDefaultTemplateStylePojo(new TemplateStylePojo());
    }

    /**
     * Changes the given pojo in place and returns that same instance. Only null parts and blank
     * values are filled in, so stored colors and display modes stay as they are. The row part is
     * the one exception: its horizontal alignment is forced to left.
     */
    public static TemplateStylePojo setDefaultTemplateStylePojo(TemplateStylePojo templateStylePojo) {
        RowPojo rowPojo = templateStylePojo.getRowPojo();
        if (rowPojo == null) {
            rowPojo = new RowPojo();
            templateStylePojo.setRowPojo(rowPojo);
        }
        if (StringUtils.isBlank(rowPojo.getShowNameString())) {
            // The display mode defaults to the NAME index of MemberDisplayTypeEnum, stored as a
            // string.
            rowPojo.setShowNameString(ObjUtils.getString(MemberDisplayTypeEnum.NAME.getIndex()));
        }
        if (StringUtils.isBlank(rowPojo.getBackgroundColorString())) {
            rowPojo.setBackgroundColorString(COLOR_F3F3F5_SIGN_STRING);
        }
        if (StringUtils.isBlank(rowPojo.getForeColorString())) {
            rowPojo.setForeColorString(COLOR_000000_SIGN_STRING);
        }
        AlignAndFontPojo rowAlignAndFontPojo = rowPojo.getAlignAndFontPojo();
        // When the align and font object is missing, it is replaced by the default one. When it is
        // present, only its blank entries are filled.
        if (rowAlignAndFontPojo == null) {
            rowAlignAndFontPojo = getDefaultAlignAndFontPojo();
            rowPojo.setAlignAndFontPojo(rowAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(rowAlignAndFontPojo);
        }
        // This runs after the defaulting, so row headers end up left-aligned even when a stored
        // row style held mid or right.
        rowAlignAndFontPojo.setHorizontalString("left");

        ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        // The column header gets the same defaults as the row header but keeps its own horizontal
        // alignment, which is mid unless stored otherwise.
        if (columnPojo == null) {
            columnPojo = new ColumnPojo();
            templateStylePojo.setColumnPojo(columnPojo);
        }
        if (StringUtils.isBlank(columnPojo.getShowNameString())) {
            columnPojo.setShowNameString(ObjUtils.getString(MemberDisplayTypeEnum.NAME.getIndex()));
        }
        if (StringUtils.isBlank(columnPojo.getBackgroundColorString())) {
            columnPojo.setBackgroundColorString(COLOR_F3F3F5_SIGN_STRING);
        }
        if (StringUtils.isBlank(columnPojo.getForeColorString())) {
            columnPojo.setForeColorString(COLOR_000000_SIGN_STRING);
        }
        AlignAndFontPojo columnAlignAndFontPojo = columnPojo.getAlignAndFontPojo();
        if (columnAlignAndFontPojo == null) {
            columnAlignAndFontPojo = getDefaultAlignAndFontPojo();
            columnPojo.setAlignAndFontPojo(columnAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(columnAlignAndFontPojo);
        }

        CellPojo cellPojo = templateStylePojo.getCellPojo();
        // Cells default to a white input background, a gray read-only background and black text.
        if (cellPojo == null) {
            cellPojo = new CellPojo();
            templateStylePojo.setCellPojo(cellPojo);
        }
        if (StringUtils.isBlank(cellPojo.getInputBackgroundColorString())) {
            cellPojo.setInputBackgroundColorString(COLOR_FFFFFF_SIGN_STRING);
        }
        if (StringUtils.isBlank(cellPojo.getReadOnlyBackgroundColorString())) {
            cellPojo.setReadOnlyBackgroundColorString(COLOR_D7D7D7_SIGN_STRING);
        }
        if (StringUtils.isBlank(cellPojo.getForeColorString())) {
            cellPojo.setForeColorString(COLOR_000000_SIGN_STRING);
        }
        AlignAndFontPojo cellAlignAndFontPojo = cellPojo.getAlignAndFontPojo();
        if (cellAlignAndFontPojo == null) {
            cellAlignAndFontPojo = getDefaultAlignAndFontPojo();
            cellPojo.setAlignAndFontPojo(cellAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(cellAlignAndFontPojo);
        }
        if (StringUtils.isBlank(cellPojo.getEmptyRowColumnString())) {
            // Empty-row and empty-column handling defaults to SHOW_EMPTY_ALL.
            cellPojo.setEmptyRowColumnString(EmptyRowColumnEnum.SHOW_EMPTY_ALL.getValueString());
        }
        if (StringUtils.isBlank(templateStylePojo.getBorderColorString())) {
            templateStylePojo.setBorderColorString("#4c4c4c");
        }
        return templateStylePojo;
    }

    /**
     * Fills blank alignment with mid. An empty font-style set becomes null, so an empty set and a
     * missing one end up as the same value. A font size of 0 is treated as unset, just like null.
     */
    private static void setDefaultAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        if (StringUtils.isBlank(alignAndFontPojo.getHorizontalString())) {
            alignAndFontPojo.setHorizontalString("mid");
        }
        if (StringUtils.isBlank(alignAndFontPojo.getVerticalString())) {
            alignAndFontPojo.setVerticalString("mid");
        }
        if (CollectionUtils.isEmpty(alignAndFontPojo.getFontStyleStringSet())) {
            alignAndFontPojo.setFontStyleStringSet(null);
        }
        if (alignAndFontPojo.getFontSizeInteger() == null || alignAndFontPojo.getFontSizeInteger() == 0 ) {
            alignAndFontPojo.setFontSizeInteger(DEFAULT_FONT_INT);
        }
    }


    /**
     * 设置过滤维度
     *
     * @param formView              formView
     * @param setFilterDimensionPojo setFilterDimensionPojo
     * @param closeCallBack         closeCallBack
     */
    public static void open(IFormView formView, SetFilterDimensionPojo setFilterDimensionPojo, CloseCallBack closeCallBack) {
        // Opens eb_setfilterdim as a modal form. dimMaps is always passed as JSON. filterDims is
        // added only when the list has entries, so the form sees no key at all rather than an
        // empty list.
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_setfilterdim");
        showParam.setCaption(ResManager.loadKDString("设置过滤维度", "DynamicTemplateProcess_21", "epm-eb-formplugin"));
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("dimMaps", SerializationUtils.toJsonString(setFilterDimensionPojo.getDimensionNumberNameMapList()));
        if (CollectionUtils.isNotEmpty(setFilterDimensionPojo.getFilterDimensionNumberStringList())) {
            params.put("filterDims", SerializationUtils.toJsonString(setFilterDimensionPojo.getFilterDimensionNumberStringList()));
        }
        showParam.setCustomParams(params);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    /**
     * 设置只读成员
     *
     * @param formView      formView
     * @param closeCallBack closeCallBack
     * @param params        params
     */
    public static void openReadOnlySetting(IFormView formView, CloseCallBack closeCallBack, boolean isRow, Map params) {
        // Passes the raw params map to eb_dyntpl_readonlysetting unchanged. isRow only picks the
        // caption, row or column.
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dyntpl_readonlysetting");
        showParam.setCustomParams(params);
        if (isRow) {
            showParam.setCaption(ResManager.loadKDString("行维只读成员设置", "TemplateProcessHelper_3", "epm-eb-common"));
        } else {
            showParam.setCaption(ResManager.loadKDString("列维只读成员设置", "TemplateProcessHelper_4", "epm-eb-common"));
        }
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    /**
     * 设置成员
     *
     * @param formView      formView
     * @param closeCallBack closeCallBack
     * @param params        params
     */
    public static void openMemberSetting(IFormView formView, CloseCallBack closeCallBack, boolean isRow, Map<String, Object> params) {
        // Opens eb_dyntpl_membersetting with the given params. The caption is the same whether the
        // call is for rows or columns.
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dyntpl_membersetting");
        showParam.setCustomParams(params);
        showParam.setCaption(ResManager.loadKDString("设置只读、隐藏成员", "TemplateProcessHelper_12", "epm-eb-common"));
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    /**
     * Builds a new eb_templatestyle object but does not save it. The pojo holds its name as a
     * Base64-serialized ILocaleString, which is deserialized back here; this is the reverse of
     * getTemplateStylePojoList. Row, column and cell parts become JSON columns. A null part or a
     * blank border color leaves that field unset, and preset is not written here.
     */
    public static DynamicObject templateStylePojoToDynamicObject(TemplateStylePojo templateStylePojo) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatestyle");
        dynamicObject.set("id", templateStylePojo.getIdLong());
        ILocaleString nameLocaleString = (ILocaleString) SerializationUtils.deSerializeFromBase64(templateStylePojo.getNameString());
        dynamicObject.set("name", nameLocaleString);
        dynamicObject.set("number", templateStylePojo.getNumberString());
        // Boolean.TRUE.equals makes a null flag count as not default.
        dynamicObject.set("isdefault", Boolean.TRUE.equals(templateStylePojo.getDefaultBoolean()));
        RowPojo rowPojo = templateStylePojo.getRowPojo();
        if (rowPojo != null) {
            dynamicObject.set("rowjson", JsonUtils.getJsonString(rowPojo));
        }
        ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        if (columnPojo != null) {
            dynamicObject.set("coljson", JsonUtils.getJsonString(columnPojo));
        }
        CellPojo cellPojo = templateStylePojo.getCellPojo();
        if (cellPojo != null) {
            dynamicObject.set("celjson", JsonUtils.getJsonString(cellPojo));
        }
        String borderColorString = templateStylePojo.getBorderColorString();
        if (StringUtils.isNotBlank(borderColorString)) {
            dynamicObject.set("bordercolor", borderColorString);
        }
        return dynamicObject;
    }
    /**
     * 获取样式方案List对象
     *
     * @param filterArray 过滤参数
     * @return 样式方案List对象
     */
    public static List<TemplateStylePojo> getTemplateStylePojoList(QFilter[] filterArray) {
        // These are the columns read back below. model is loaded here, but it is not copied into
        // the pojo.
        List<String> ormFieldNameStringList = new ArrayList<>(16);
        ormFieldNameStringList.add("id");
        ormFieldNameStringList.add("model");
        ormFieldNameStringList.add("name");
        ormFieldNameStringList.add("number");
        ormFieldNameStringList.add("rowjson");
        ormFieldNameStringList.add("coljson");
        ormFieldNameStringList.add("celjson");
        ormFieldNameStringList.add("bordercolor");
        ormFieldNameStringList.add("preset");
        ormFieldNameStringList.add("isdefault");
        //数据库取数
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load("eb_templatestyle", String.join(",", ormFieldNameStringList), filterArray);
        // Returns null, not an empty list, when nothing matches. Callers check for both.
        if (dynamicObjectArray == null || dynamicObjectArray.length == 0) {
            return null;
        }

        List<TemplateStylePojo> templateStylePojoList = new ArrayList<>(dynamicObjectArray.length);
        for (DynamicObject dynamicObject : dynamicObjectArray) {
            TemplateStylePojo templateStylePojo = new TemplateStylePojo();
            templateStylePojoList.add(templateStylePojo);

            templateStylePojo.setIdLong(dynamicObject.getLong("id"));
            // The localized name is kept as a Base64 string so the pojo can carry it as plain
            // text. templateStylePojoToDynamicObject deserializes it back.
            String nameBase64String = SerializationUtils.serializeToBase64(dynamicObject.getLocaleString("name"));
            templateStylePojo.setNameString(nameBase64String);
            templateStylePojo.setNumberString(dynamicObject.getString("number"));

            String rowJsonString = dynamicObject.getString("rowjson");
            if (StringUtils.isNotBlank(rowJsonString)) {
                templateStylePojo.setRowPojo(JsonUtils.readValue(rowJsonString, RowPojo.class));
            }
            String colJsonString = dynamicObject.getString("coljson");
            if (StringUtils.isNotBlank(colJsonString)) {
                templateStylePojo.setColumnPojo(JsonUtils.readValue(colJsonString, ColumnPojo.class));
            }
            String celJsonString = dynamicObject.getString("celjson");
            if (StringUtils.isNotBlank(celJsonString)) {
                templateStylePojo.setCellPojo(JsonUtils.readValue(celJsonString, CellPojo.class));
            }
            String bordercolorString = dynamicObject.getString("bordercolor");
            if (StringUtils.isNotBlank(bordercolorString)) {
                templateStylePojo.setBorderColorString(bordercolorString);
            }
            templateStylePojo.setPresetBoolean(dynamicObject.getBoolean("preset"));
            templateStylePojo.setDefaultBoolean(dynamicObject.getBoolean("isdefault"));
            // Each loaded pojo is defaulted, so a blank JSON column still yields complete row,
            // column and cell parts.
            setDefaultTemplateStylePojo(templateStylePojo);
        }
        return templateStylePojoList;
    }

    /**
     * 获取样式方案对象
     *
     * @param templateStyleIdLong 样式方案主键
     * @return 样式方案对象
     */
    public static TemplateStylePojo getByIdTemplateStylePojo(Long templateStyleIdLong) {
        // A null or 0 id returns null without a query. This is how a resolved id of 0 ends a
        // lookup chain.
        if (ObjUtils.nullOrZero(templateStyleIdLong)) {
            return null;
        }
        QFilter[] filterArray = new QFilter("id", "=", templateStyleIdLong).toArray();
        List<TemplateStylePojo> templateStylePojoList = getTemplateStylePojoList(filterArray);
        if (templateStylePojoList == null || CollectionUtils.isEmpty(templateStylePojoList)) {
            return null;
        }
        // The id filter matches at most one row, so the first element is the style.
        return templateStylePojoList.get(0);
    }

    /**
     * 删除样式方案
     *
     * @param templateStyleIdLong 样式方案id
     */
    public static void deleteTemplateStyle(Long templateStyleIdLong) {
        // Deletes the style row with this id. Read-only settings and templates that point to it by
        // number are not touched here.
        DeleteServiceHelper.delete("eb_templatestyle", CollUtils.getArray(new QFilter[]{new QFilter("id", "=", templateStyleIdLong)}));
    }

    /**
     * 判断当前表样是否为自定义样式方案
     *
     * @param templateIdLong 模版id
     * @return true 当前表样为自定义样式方案
     */
    public static boolean hasTemplateStyleNumber(Long templateIdLong) {
        // True only when the template row exists and its templatestylenumber is not blank. A null
        // or 0 id, or a missing row, gives false.
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return false;
        }
        QFilter[] filterArray = new QFilter("id", "=", templateIdLong).toArray();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatestylenumber", filterArray);
        if (dynamicObject == null) {
            return false;
        }
        return StringUtils.isNotBlank(dynamicObject.getString("templatestylenumber"));
    }

    /**
     * 获取表样对应的样式
     *
     * @param templateIdLong 模版id
     * @return 样式方案id
     */
    public static Long getByTemplateTemplateStyleIdLong(Long templateIdLong, Long modelId) {
        // Resolves the style from the template's templatestylenumber. A missing template row or a
        // blank number falls back to the default style of modelId, which is 0 when the model has
        // none.
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        QFilter[] filterArray = new QFilter("id", "=", templateIdLong).toArray();
        String selectFieldString = String.join(",", "model", "templatestylenumber");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", selectFieldString, filterArray);
        //此处没有表样，需要获取对应的默认样式方案，数据为原默认样式
        if (dynamicObject == null) {
            return queryDefaultByModelId(modelId);
        }
        String templateStyleNumberString = dynamicObject.getString("templatestylenumber");
        if (StringUtils.isBlank(templateStyleNumberString)) {
            return queryDefaultByModelId(modelId);
        }
        // The number is looked up in the template's own model column, not in the modelId argument.
        QFilter qFilter = new QFilter("model", "=", dynamicObject.getLong("model"));
        qFilter.and(new QFilter("number", "=", templateStyleNumberString));
        DynamicObjectCollection templateStyleDynamicObjectCollection = QueryServiceHelper.query("eb_templatestyle", String.join(",", "id", "name"), qFilter.toArray());
        // A number that matches no style gives null. This differs from the missing-template case,
        // which falls back to the default.
        if (templateStyleDynamicObjectCollection == null || templateStyleDynamicObjectCollection.isEmpty()) {
            return null;
        }
        DynamicObject templateStyleDynamicObject = templateStyleDynamicObjectCollection.get(0);
        if (templateStyleDynamicObjectCollection.size() > 1) {
            // Builds an "id,name" entry for each duplicate, joined with ";" and ending with ";".
            // Two rows give for example "1,A;2,B;", which is shown in the exception.
            String messageString = templateStyleDynamicObjectCollection.stream().map(item -> String.join(",", item.getString("id"), item.getString("name"))).collect(Collectors.joining(";", "", ";"));

            throw new KDBizException(ResManager.loadResFormat("样式方案编码重复，请删除重复的样式方案:%1", "TemplateService_1", "epm-eb-formplugin"
                    , messageString));
        }
        return templateStyleDynamicObject.getLong("id");
    }

    @Nullable
    private static Long queryDefaultByModelId(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("isdefault", "=", true));
        DynamicObject defaultTemplateStyle = QueryServiceHelper.queryOne("eb_templatestyle", "id", qFilter.toArray());
        if (defaultTemplateStyle != null) {
            return defaultTemplateStyle.getLong("id");
        }
        return 0L;
    }

    /**
     * 将该样式方案设为模型的默认样式方案，并取消原有的默认
     *
     * @param templateStyleIdLong 样式id
     */
    public static void setDefaultTemplateStyleById(Long templateStyleIdLong) {
        // Does nothing for a null or 0 id, a missing row or a style that is already the default.
        if (ObjUtils.nullOrZero(templateStyleIdLong)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", templateStyleIdLong);
        StringJoiner selectFields = new StringJoiner(",");
        selectFields.add("id");
        selectFields.add("isdefault");
        selectFields.add("model");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templatestyle", selectFields.toString(), qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        boolean isDefault = dynamicObject.getBoolean("isdefault");
        if (isDefault) {
            //已经是默认样式，不需要再去设置
            return;
        }
        //查询模型下当前的默认样式方案
        QFilter qFilter1 = new QFilter("model", "=", dynamicObject.getLong("model.id"));
        qFilter1.and("isdefault", "=", true);
        // Loads every current default of the same model through model.id, with the same fields.
        // Any number of them is cleared below.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templatestyle", selectFields.toString(), qFilter1.toArray());
        // The flag is set before the branch, so both save paths write it.
        dynamicObject.set("isdefault", true);
        //如果没有查到 isdefault = true的数据，直接保存
        if (load == null || load.length == 0) {
            SaveServiceHelper.update(dynamicObject);
            return;
        }
        //否则，取消原默认后一起更新
        for (DynamicObject dynObj : load) {
            dynObj.set("isdefault", false);
        }

        // The target comes first, followed by the cleared former defaults, so a single update call
        // switches the default.
        DynamicObject[] dynamicObjectArray = new DynamicObject[load.length + 1];
        dynamicObjectArray[0] = dynamicObject;
        System.arraycopy(load, 0, dynamicObjectArray, 1, load.length);
        SaveServiceHelper.update(dynamicObjectArray);
    }

    /**
     * 根据模型id 获取默认表格样式
     *
     * @param modelIdLong 模型id
     * @return 表格样式
     */
    public static TemplateStylePojo getDefaultTemplateStylePojoByModelId(Long modelIdLong) {
        // The default style id is passed where a template id is expected. When no
        // eb_templateentity row has that id, the lookup falls back to queryDefaultByModelId and
        // loads the model's default style. This call may insert that default first.
        if (IDUtils.isNull(modelIdLong)) {
            return null;
        }
        return getByTemplateIdTemplateStylePojo(insertDefaultTemplateStylePojo(modelIdLong), modelIdLong);
    }

    /**
     * 增加默认样式方案
     * 如果模型没有默认样式方案，则新增一条
     *
     * @param modelIdLong 模型id
     * @return 默认样式方案id
     */
    public static Long insertDefaultTemplateStylePojo(Long modelIdLong) {
        // Checks for a default before taking the lock, so the common case needs no mutex.
        // doInsertDefaultTemplateStylePojo checks again while the lock is held, so two callers do
        // not both insert a default.
        if (IDUtils.isNull(modelIdLong)) {
            return 0L;
        }
        QFilter qFilter = new QFilter("model", "=", modelIdLong)
                .and("isdefault", "=", Boolean.TRUE);
        DynamicObject defaultTemplateStyle = QueryServiceHelper.queryOne("eb_templatestyle", "id", qFilter.toArray());
        if (defaultTemplateStyle != null) {
            return defaultTemplateStyle.getLong("id");
        }

        // The lock key is unique per account and model, so callers working on different models do
        // not block each other.
        String mutexKey = ModelCacheContext.getAcctId() + "_" + "eb_templatestyle" + "_default_" + modelIdLong;
        String entityKey = "eb_templatestyle";
        String opKey = "mutex";
        // 申请互斥锁，防止重复新增
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            boolean locked = dataMutex.require(mutexKey, "op_" + opKey, entityKey, opKey, true);
            if (!locked) {
                // If the lock cannot be acquired, the call fails at once with a business
                // exception; it does not wait or retry.
                throw new KDBizException(ResManager.loadKDString("申请互斥锁失败，请稍后再试。", "TemplateService_3", "epm-eb-formplugin"));
            }
            try {
                return doInsertDefaultTemplateStylePojo(modelIdLong);
            } finally {
                // The lock is released in finally, so it is freed even when the insert throws.
                dataMutex.release(mutexKey, entityKey, opKey);
            }
        } catch (IOException e) {
            // Closing the DataMutex can throw IOException. It is wrapped as an unchecked
            // exception.
            throw new RuntimeException("close DataMutex error", e);
        }
    }

    /**
     * Runs while holding the model's mutex and tries three sources in order. First, an existing
     * default is returned. Next, a style numbered default is marked as the default and saved.
     * Last, a new default style is built and saved.
     */
    private static Long doInsertDefaultTemplateStylePojo(Long modelIdLong) {
        //获取是否存在默认样式为true的数据，如存在，直接返回该数据id
        QFilter qFilter = new QFilter("model", "=", modelIdLong)
                .and("isdefault", "=", Boolean.TRUE);
        DynamicObject defaultTemplateStyle = QueryServiceHelper.queryOne("eb_templatestyle", "id", qFilter.toArray());
        if (defaultTemplateStyle != null) {
            return defaultTemplateStyle.getLong("id");
        }
        //查询 number=default的样式方案，有则修改默认样式为true，返回此id
        QFilter qFilter1 = new QFilter("model", "=", modelIdLong)
                .and("number", "=", "default");

        DynamicObject defaultTemplateStyle_old = BusinessDataServiceHelper.loadSingle("eb_templatestyle", "id, isdefault", qFilter1.toArray());
        if (defaultTemplateStyle_old != null) {
            log.info("defaultTemplateStyle_old is null");
            // Promotes a style numbered default that exists without the default flag, instead of
            // creating a second row with that number.
            defaultTemplateStyle_old.set("isdefault", true);
            SaveServiceHelper.update(defaultTemplateStyle_old);
            return defaultTemplateStyle_old.getLong("id");
        }
        //进行默认样式的插入
        //初始化样式，将生成默认样式
        TemplateStylePojo templateStylePojo = getDefaultTemplateStylePojo();

        templateStylePojo.setIdLong(GlobalIdUtil.genGlobalLongId());

        templateStylePojo.setNumberString("default");
        ILocaleString nameLocaleString = new LocaleString(ResManager.loadKDString("默认样式", "TemplateService_2", "epm-eb-formplugin"));
        templateStylePojo.setNameString(SerializationUtils.serializeToBase64(nameLocaleString));

        //设置默认
        templateStylePojo.setDefaultBoolean(true);
        //进行保存操作
        return saveTemplateStyle(modelIdLong, templateStylePojo);
    }

    /**
     * Replaces the stored style with the pojo, keeping the pojo's id, and returns that id. A
     * preset row with that id is left untouched and its id is returned as is. If the row cannot be
     * found after the save, 0 is returned.
     */
    public static Long saveTemplateStyle(Long modelIdLong, TemplateStylePojo templateStylePojo) {
        // 判断是否为内置样式方案
        QFilter qFilter = new QFilter("id", "=", templateStylePojo.getIdLong())
                .and("preset", "=", true);
        // This check runs before anything else, because the save path below deletes the row first
        // and so would replace a preset.
        boolean presetBoolean = QueryServiceHelper.exists("eb_templatestyle", qFilter.toArray());
        // 内置样式不可修改，保存时会仍先执行删除，因此为内置直接返回
        if (presetBoolean) {
            return templateStylePojo.getIdLong();
        }

        DynamicObject dynamicObject = templateStylePojoToDynamicObject(templateStylePojo);
        dynamicObject.set("model", modelIdLong);
        // The model comes from the argument, not from the pojo. The creator and modifier fields
        // are stamped before the write.
        KdUtils.updateCreaterAndModifier(dynamicObject);
        //删除原样式，保存新样式
        DbUtils.txHandle(() -> {
            deleteTemplateStyle(templateStylePojo.getIdLong());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        });
        boolean exists = QueryServiceHelper.exists("eb_templatestyle", new QFilter[]{new QFilter("id", "=", templateStylePojo.getIdLong())});
        if (exists) {
            return dynamicObject.getLong("id");
        }
        return 0L;

    }

    /**
     * 根据模版id和模型id 获取表格样式
     *
     * @param templateIdLong 模版id
     * @return 表格样式
     */
    public static TemplateStylePojo getByTemplateIdTemplateStylePojo(Long templateIdLong, Long modelId) {
        // A null or 0 template id returns null. If the resolved style id is null or 0,
        // getByIdTemplateStylePojo also returns null.
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        Long templateStyleIdLong = getByTemplateTemplateStyleIdLong(templateIdLong, modelId);
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        return getByIdTemplateStylePojo(templateStyleIdLong);
    }

    /**
     * 获取模版中的模版样式
     *
     * @param pageCache pageCache
     * @return 模版中的模版样式
     */
    public static TemplateStylePojo getTemplateStylePojo(IPageCache pageCache, Long templateIdLong, Long modelId) {
        // Looks in three places in order: the page cache, the template's own style, then the
        // model's default. The last step may insert a default style row.
        TemplateStylePojo templateStylePojo = CacheUtils.get(pageCache, TemplateStylePojo.class);
        if (templateStylePojo != null) {
            return templateStylePojo;
        }
        //获取表样方案的数据
        templateStylePojo = getByTemplateIdTemplateStylePojo(templateIdLong, modelId);
        if (templateStylePojo != null) {
            return templateStylePojo;
        }
        //防护，如果页面实在没有，则直接查默认样式数据
        return getDefaultTemplateStylePojoByModelId(modelId);
    }

    /**
     * Returns the row ids of every member setting stored for the template. When there are none, it
     * returns an empty immutable list.
     */
    public static List<Long> getReadOnlySettingIdsByTemplate(Long templateIdLong) {
        QFilter qFilter = new QFilter("template", "=", templateIdLong);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "eb_dyntempl_readonlymems",
                "id",
                qFilter.toArray());
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects.stream()
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();

    }


    /**
     * 获取模板行列维度的只读设置
     *
     * @param templateIdLong 模板id
     * @return 只读设置
     */
    public static List<TemplateRowColReadOnlySettingPojo> queryReadOnlySettingPojoList(Long templateIdLong) {
        //获取信息实体数据内容
        QFilter qFilter = new QFilter("template", "=", templateIdLong);
        // Selects exactly the columns that getReadOnlySettingPojoFromDynObj reads. A column added
        // there must also be added here.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dyntempl_readonlymems",
                "template, model, isrow, partition, readonlymems, settingtype, dseq",
                qFilter.toArray());
        return getReadOnlySettingPojoFromDynObj(dynamicObjects);
    }

    /**
     * 由动态对象转换行列只读维度
     *
     * @param dynamicObjects 动态对象
     * @return 只读设置
     */
    public static List<TemplateRowColReadOnlySettingPojo> getReadOnlySettingPojoFromDynObj(DynamicObjectCollection dynamicObjects) {
        // Always returns a new mutable list, which is empty for null or empty input, so callers
        // never get null.
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = new ArrayList<>(16);

        //当数据库无数据时 返回空集合
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return readOnlySettingPojoList;
        }

        //遍历结果不为空的集合
        for (DynamicObject dynamicObject : dynamicObjects) {
            TemplateRowColReadOnlySettingPojo pojo = new TemplateRowColReadOnlySettingPojo();
            //模板、模型
            pojo.setTemplateId(dynamicObject.getLong("template"));
            pojo.setModelId(dynamicObject.getLong("model"));
            //分区
            pojo.setPartNumber(dynamicObject.getString("partition"));
            //是否行维度
            pojo.setIsRow(dynamicObject.getBoolean("isrow"));
            //只读设置内容
            pojo.setReadOnlyInfoMap(parseReadOnlyMapJson(dynamicObject));
            //序号
            pojo.setSeq(dynamicObject.getInt("dseq"));

            String settingTypeStr = dynamicObject.getString("settingtype");
            // A null or empty settingtype means the row is read-only. Any other value is resolved
            // through MemberSettingTypeEnum.getByNumber.
            if (StringUtils.isNotEmpty(settingTypeStr)) {
                pojo.setSettingType(MemberSettingTypeEnum.getByNumber(settingTypeStr));
            } else {
                pojo.setSettingType(MemberSettingTypeEnum.READONLY);
            }

            readOnlySettingPojoList.add(pojo);
        }
        return readOnlySettingPojoList;
    }


    /**
     * 将行列维度只读成员，转换为动态对象列表
     *
     * @param readOnlySettingPojoList 只读成员pojo
     * @return DynamicObject[]
     */
    public static DynamicObject[] convertReadOnlySettingsToDynamicObjects(List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList) {
        // Produces unsaved objects in the same order as the list and sets no id. A null setting
        // type leaves settingtype unset, and getReadOnlySettingPojoFromDynObj reads that back as
        // READONLY.
        DynamicObject[] dynamicObjects = new DynamicObject[readOnlySettingPojoList.size()];
        for (int i = 0; i < readOnlySettingPojoList.size(); i++) {
            TemplateRowColReadOnlySettingPojo pojo = readOnlySettingPojoList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dyntempl_readonlymems");
            dynamicObject.set("template", pojo.getTemplateId());
            dynamicObject.set("model", pojo.getModelId());
            dynamicObject.set("partition", pojo.getPartNumber());
            dynamicObject.set("isrow", pojo.isRow());

            Map<String, List<MemberCondition>> readOnlyInfoMap = pojo.getReadOnlyInfoMap();
            // The member map is stored as JSON. parseReadOnlyMapJson reads it back into the same
            // Map<String, List<MemberCondition>> shape.
            dynamicObject.set("readonlymems", SerializationUtils.toJsonString(readOnlyInfoMap));
            dynamicObject.set("dseq", pojo.getSeq());
            if (pojo.getSettingType() != null) {
                dynamicObject.set("settingtype", pojo.getSettingType().getNumber());
            }
            dynamicObjects[i] = dynamicObject;
        }
        return dynamicObjects;
    }


    /**
     * 删除模版id与模型id对应的数据
     *
     * @param templateIdLong 模版id
     * @param modelIdLong    模型id
     */
    public static void deleteReadOnlySettingById(Long templateIdLong, Long modelIdLong) {
        // Deletes nothing when IDUtils.isNull reports either id, so a missing id can never widen
        // the filter to a whole model or template.
        if (IDUtils.isNull(templateIdLong) || IDUtils.isNull(modelIdLong)) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        qFilter.and("template", "=", templateIdLong);
        DeleteServiceHelper.delete("eb_dyntempl_readonlymems", qFilter.toArray());
    }

    /**
     * 解析只读设置
     *
     * @param dynamicObject 数据对象
     */
    public static Map<String, List<MemberCondition>> parseReadOnlyMapJson(DynamicObject dynamicObject) {
        try {
            // Uses the serializer's ObjectMapper2 with a TypeReference so the nested list keeps
            // MemberCondition elements. A JSON error is logged and rethrown as KDBizException.
            ObjectMapper objectMapper2 = SerializationUtils.getObjectMapper2();
            return objectMapper2.readValue(dynamicObject.getString("readonlymems"), new TypeReference<Map<String, List<MemberCondition>>>() {
            });
        } catch (JsonProcessingException e) {
            //抛出异常，只读维度成员获取错误
            log.error(ResManager.loadKDString("解析行列维只读维度成员json时出错", "TemplateProcessHelper_2", "epm-eb-common"));
            throw new KDBizException(ResManager.loadKDString("解析行列维只读维度成员json时出错", "TemplateProcessHelper_2", "epm-eb-common"));
        }
    }

    /**
     * 表样格式是否改变值判断
     *
     * @param newTemplateStylePojo 新表样样式
     * @param oldTemplateStylePojo 旧表样样式
     * @return true, 改变, false, 没有改变或旧表样样式为空
     */
    public static boolean checkStyleChangedBoolean(TemplateStylePojo newTemplateStylePojo, TemplateStylePojo oldTemplateStylePojo) {
        // A null old style counts as unchanged. Otherwise the row, column and cell parts are
        // compared with their equals in that order, and the first difference returns true.
        if (oldTemplateStylePojo == null) {
            return false;
        }
        if (!Objects.equals(newTemplateStylePojo.getRowPojo(), oldTemplateStylePojo.getRowPojo())) {
            return true;
        }
        if (!Objects.equals(newTemplateStylePojo.getColumnPojo(), oldTemplateStylePojo.getColumnPojo())) {
            return true;
        }
        if (!Objects.equals(newTemplateStylePojo.getCellPojo(), oldTemplateStylePojo.getCellPojo())) {
            return true;
        }
        String oldBorderColorString = oldTemplateStylePojo.getBorderColorString();
        // A blank old border color is read as #4c4c4c, the setDefaultTemplateStylePojo default. So
        // a new style with that color matches an old style that had none. The new style's border
        // color is compared as given.
        if (StringUtils.isBlank(oldBorderColorString)) {
            // 边框颜色默认值（与setDefaultTemplateStylePojo方法中默认值保持一致）
            oldBorderColorString = "#4c4c4c";
        }
        if (!Objects.equals(newTemplateStylePojo.getBorderColorString(), oldBorderColorString)) {
            return true;
        }
        return false;
    }

    /***
     * 内置表样 样式方案数据
     * @param modelIdLong 模型id
     * @param nameLocaleString 样式名称
     * @param userIdLong 用户id
     * @return 内置表样方案
     */
    public static DynamicObject presetDynamicObject(Long modelIdLong, ILocaleString nameLocaleString, Long userIdLong) {
        // Returns an unsaved preset row with a fresh global id, border #E8E8E8, preset true, the
        // model and the creator. The number and the row, column and cell JSON are left for the
        // caller to set.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatestyle");
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        dynamicObject.set("name", nameLocaleString);
        dynamicObject.set("bordercolor", "#E8E8E8");
        dynamicObject.set("preset", true);
        dynamicObject.set("model", modelIdLong);
        dynamicObject.set("createrfield", userIdLong);
        return dynamicObject;
    }

    /***
     * 获取pojo表样，以便获取表样json
     * @param rowBackgroundColorString 行表头背景
     * @param columnBackgroundColorString 列表头背景
     * @return TemplateStylePojo
     */
    public static TemplateStylePojo presetTemplateStylePojo(String rowBackgroundColorString, String columnBackgroundColorString) {
        //获取默认表样的pojo，在此基础上简单修改
        TemplateStylePojo defaultTemplateStylePojo = getDefaultTemplateStylePojo();
        //设置行表头css样式
        RowPojo rowPojo = defaultTemplateStylePojo.getRowPojo();
        // Starts from the defaults and overrides only the colors. The row header stays
        // left-aligned, and the column header keeps mid.
        rowPojo.setBackgroundColorString(rowBackgroundColorString);
        rowPojo.setForeColorString("#111111");
        rowPojo.getAlignAndFontPojo().setHorizontalString("left");
        //列表头样式设置
        ColumnPojo columnPojo = defaultTemplateStylePojo.getColumnPojo();
        columnPojo.setBackgroundColorString(columnBackgroundColorString);
        columnPojo.setForeColorString("#111111");

        //中间输入区样式
        CellPojo cellPojo = defaultTemplateStylePojo.getCellPojo();
        cellPojo.setInputBackgroundColorString("#FFFFFF");
        // Read-only cells get #F8F8F8 instead of the default #D7D7D7, and the text color is
        // #111111 for all three parts.
        cellPojo.setReadOnlyBackgroundColorString("#F8F8F8");
        cellPojo.setForeColorString("#111111");
        defaultTemplateStylePojo.setBorderColorString("#E8E8E8");
        return defaultTemplateStylePojo;
    }

    private static DynamicObject buildPresetDynamicObject(Long modelIdLong, Long userIdLong, String number
            , LocaleString nameLocaleString, String rowBgColor, String colBgColor) {
        // The border color comes from presetDynamicObject. It has the same #E8E8E8 as the pojo,
        // which is not written here.
        DynamicObject dynamicObject = presetDynamicObject(modelIdLong, nameLocaleString, userIdLong);
        dynamicObject.set("number", number);
        TemplateStylePojo templateStylePojo = presetTemplateStylePojo(rowBgColor, colBgColor);
        //获取表样json
        dynamicObject.set("rowjson", JsonUtils.getJsonString(templateStylePojo.getRowPojo()));
        dynamicObject.set("coljson", JsonUtils.getJsonString(templateStylePojo.getColumnPojo()));
        dynamicObject.set("celjson", JsonUtils.getJsonString(templateStylePojo.getCellPojo()));
        return dynamicObject;
    }

    /***
     *  内置表样方案集合保存
     * @param modelIdLong 模型id
     */
    public static void insertPresetTemplateStyleCollection(Long modelIdLong) {
        //当前用户
        long currUserIdLong = RequestContext.get().getCurrUserId();

        // Five presets, preset_style_1 to preset_style_5, each with its own light row background
        // and a deeper column background. All of them are created by the current user.
        DynamicObject[] dynamicObjectArray = {
        //number1 拂晓蓝
                buildPresetDynamicObject(modelIdLong, currUserIdLong, "preset_style_1"
                        , new LocaleString(ResManager.loadKDString("拂晓蓝", "TemplateProcessHelper_5", "epm-eb-common"))
                        , "#F0F8FF", "#D1EAFF"
                ),
        //number2 优雅紫
                buildPresetDynamicObject(modelIdLong, currUserIdLong, "preset_style_2"
                        , new LocaleString(ResManager.loadKDString("优雅紫", "TemplateProcessHelper_6", "epm-eb-common"))
                        , "#FCF8FF", "#F2E1FF"
                ),
        //number3 日暮橙
                buildPresetDynamicObject(modelIdLong, currUserIdLong, "preset_style_3"
                        , new LocaleString(ResManager.loadKDString("日暮橙", "TemplateProcessHelper_7", "epm-eb-common"))
                        , "#FFF7E6", "#FFE7BA"
                ),
        //number4 极光绿
                buildPresetDynamicObject(modelIdLong, currUserIdLong, "preset_style_4"
                        , new LocaleString(ResManager.loadKDString("极光绿", "TemplateProcessHelper_8", "epm-eb-common"))
                        , "#F6FFED", "#D9F7BE"
                ),
        //number5 科技灰
                buildPresetDynamicObject(modelIdLong, currUserIdLong, "preset_style_5"
                        , new LocaleString(ResManager.loadKDString("科技灰", "TemplateProcessHelper_9", "epm-eb-common"))
                        , "#FAFAFA", "#ECECEC"
                )
        };
        // All five rows are written in one save call.
        SaveServiceHelper.save(dynamicObjectArray);
    }
}
