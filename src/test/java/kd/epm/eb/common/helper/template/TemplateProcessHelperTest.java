package kd.epm.eb.common.helper.template;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;

class TemplateProcessHelperTest {

    /**
     * Saves one object of the given entity from alternating field name and value arguments, and
     * returns the id the save assigned.
     */
    private static long save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getLong("id");
    }

    /** A custom style as the style-scheme form saves it. */
    private static TemplateStylePojo saveStyle(long modelId, String number) {
        // Starts from the default pojo and gives it a fresh global id, a number, and a name
        // serialized as a Base64 LocaleString; the blue foreground makes it differ from the
        // default.
        TemplateStylePojo style = TemplateProcessHelper.getDefaultTemplateStylePojo().setIdLong(GlobalIdUtil.genGlobalLongId())
                .setNumberString(number).setNameString(SerializationUtils.serializeToBase64(new LocaleString(number)));
        style.getCellPojo().setForeColorString("#0000FF");
        // saveTemplateStyle returns the id it saved under, which here is the pojo's own id.
        assertEquals(style.getIdLong(), TemplateProcessHelper.saveTemplateStyle(modelId, style));
        return style;
    }

    private static List<Long> defaultIds(long modelId) {
        // Lists the ids flagged as default for one model; the tests use it to check there is a
        // single default.
        return QueryServiceHelper.query("eb_templatestyle", "id", new QFilter("model", "=", modelId).and("isdefault", "=", true).toArray())
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void styleSchemesOfAModelAndOfItsTemplates() {
        long modelId = save("epm_model", "number", "M1");
        // For a model with no schemes, this returns a scheme numbered "default" with border colour
        // #4c4c4c. insertDefaultTemplateStylePojo then returns the same id instead of creating a
        // second one.
        TemplateStylePojo first = TemplateProcessHelper.getDefaultTemplateStylePojoByModelId(modelId);
        assertEquals("default", first.getNumberString());
        assertEquals("#4c4c4c", first.getBorderColorString());
        assertEquals(first.getIdLong(), TemplateProcessHelper.insertDefaultTemplateStylePojo(modelId));

        TemplateStylePojo blue = saveStyle(modelId, "blue");
        TemplateStylePojo loaded = TemplateProcessHelper.getByIdTemplateStylePojo(blue.getIdLong());
        // A scheme compares unchanged with its own reloaded copy, and changed against the default
        // scheme.
        assertFalse(TemplateProcessHelper.checkStyleChangedBoolean(blue, loaded));
        assertTrue(TemplateProcessHelper.checkStyleChangedBoolean(first, loaded));
        assertEquals("blue", ((ILocaleString) SerializationUtils.deSerializeFromBase64(loaded.getNameString())).getLocaleValue());

        TemplateProcessHelper.setDefaultTemplateStyleById(blue.getIdLong());
        // Making blue the default also clears the flag on the first scheme, leaving exactly one
        // default.
        assertEquals(singletonList(blue.getIdLong()), defaultIds(modelId));

        // The template points at its scheme by number ("default"), not by id.
        long templateId = save("eb_templateentity", "model", modelId, "number", "T1", "templatestylenumber", "default");
        assertTrue(TemplateProcessHelper.hasTemplateStyleNumber(templateId));
        assertEquals(first.getIdLong(), TemplateProcessHelper.getTemplateStylePojo(new PageCache(), templateId, modelId).getIdLong());
        TemplateProcessHelper.deleteTemplateStyle(first.getIdLong());
        assertNull(TemplateProcessHelper.getByIdTemplateStylePojo(first.getIdLong()));
        // Once the "default"-numbered scheme is deleted, the template falls back to the model's
        // current default, blue.
        assertEquals(blue.getIdLong(), TemplateProcessHelper.getTemplateStylePojo(new PageCache(), templateId, modelId).getIdLong());
    }

    @Test
    void theDefaultStyleStaysDefaultThroughLoadEditSave() {
        long modelId = save("epm_model", "number", "M2");
        Long id = saveStyle(modelId, "green").getIdLong();
        TemplateProcessHelper.setDefaultTemplateStyleById(id);
        TemplateStylePojo loaded = TemplateProcessHelper.getByIdTemplateStylePojo(id);
        loaded.getRowPojo().setBackgroundColorString("#00FF00");
        // Saving the loaded default scheme after an edit must not drop its default flag.
        TemplateProcessHelper.saveTemplateStyle(modelId, loaded);
        assertEquals(id, TemplateProcessHelper.getDefaultTemplateStylePojoByModelId(modelId).getIdLong());
    }

    @Test
    void presetStylesMatchTheirPojoWithBorderColourAndStayUnchanged() {
        long modelId = save("epm_model", "number", "M3");
        // Inserts five preset schemes, flagged preset.
        TemplateProcessHelper.insertPresetTemplateStyleCollection(modelId);
        List<TemplateStylePojo> presets = TemplateProcessHelper.getTemplateStylePojoList(
                new QFilter("model", "=", modelId).and("preset", "=", true).toArray());
        assertEquals(5, presets.size());
        TemplateStylePojo dawn = presets.stream().filter(p -> "preset_style_1".equals(p.getNumberString())).findFirst().get();
        TemplateStylePojo expected = TemplateProcessHelper.presetTemplateStylePojo("#F0F8FF", "#D1EAFF");
        assertEquals("#E8E8E8", expected.getBorderColorString());
        // preset_style_1 equals the pojo that presetTemplateStylePojo builds from its two colours,
        // which also brings border colour #E8E8E8.
        assertFalse(TemplateProcessHelper.checkStyleChangedBoolean(expected, dawn));

        dawn.getCellPojo().setForeColorString("#FF0000");
        assertEquals(dawn.getIdLong(), TemplateProcessHelper.saveTemplateStyle(modelId, dawn));
        // The save keeps the preset's id but stores foreground #111111, not the edited red.
        assertEquals("#111111", TemplateProcessHelper.getByIdTemplateStylePojo(dawn.getIdLong()).getCellPojo().getForeColorString());
    }

    @Test
    void oneDefaultPerModelUnderTheDataMutex() throws Exception {
        long modelId = save("epm_model", "number", "M4");
        // The key is made of the account id, a fixed entity tag and the model id. While another
        // DataMutex holds it, the insert throws KDBizException and leaves no default behind.
        String mutexKey = ModelCacheContext.getAcctId() + "_eb_templatestyle_default_" + modelId;
        try (DataMutex otherServer = MutexFactory.createDataMutex()) {
            assertTrue(otherServer.require(mutexKey, "op_mutex", "eb_templatestyle", "mutex", true));
            assertThrows(KDBizException.class, () -> TemplateProcessHelper.insertDefaultTemplateStylePojo(modelId));
        }
        assertTrue(defaultIds(modelId).isEmpty());

        // Eight concurrent inserts on four threads. Each one either returns an id or fails with
        // KDBizException, and the distinct ids returned must equal the stored default list, so
        // every caller that succeeds sees the same single default.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Long>> results = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            results.add(pool.submit((Callable<Long>) () -> TemplateProcessHelper.insertDefaultTemplateStylePojo(modelId)));
        }
        Set<Long> ids = new HashSet<>();
        for (Future<Long> result : results) {
            try {
                ids.add(result.get());
            } catch (java.util.concurrent.ExecutionException e) {
                // A failure surfaces as an ExecutionException, and its cause must be the
                // KDBizException thrown by the helper.
                assertTrue(e.getCause() instanceof KDBizException);
            }
        }
        pool.shutdown();
        assertEquals(defaultIds(modelId), new ArrayList<>(ids));
    }

    @Test
    void readOnlyAndHiddenMembersOfATemplate() {
        long modelId = save("epm_model", "number", "M5");
        long templateId = save("eb_templateentity", "model", modelId, "number", "T5");
        MemberCondition condition = new MemberCondition();
        condition.setNumber("A1");
        condition.setName("Sales");
        condition.setRange("50");
        TemplateRowColReadOnlySettingPojo hidden = new TemplateRowColReadOnlySettingPojo();
        hidden.setTemplateId(templateId);
        hidden.setModelId(modelId);
        hidden.setIsRow(true);
        hidden.setReadOnlyInfoMap(singletonMap("Account", singletonList(condition)));
        hidden.setSettingType(MemberSettingTypeEnum.HIDDEN);
        // Neither the setting type nor the row flag is set here; it loads back below as a column
        // setting of type READONLY.
        TemplateRowColReadOnlySettingPojo readOnly = new TemplateRowColReadOnlySettingPojo();
        readOnly.setTemplateId(templateId);
        readOnly.setModelId(modelId);
        readOnly.setPartNumber("p2");
        // The conversion turns both pojos into entity rows, including the member conditions, which
        // later load back with number, name and range intact.
        SaveServiceHelper.save(TemplateProcessHelper.convertReadOnlySettingsToDynamicObjects(asList(hidden, readOnly)));

        List<TemplateRowColReadOnlySettingPojo> loaded = TemplateProcessHelper.queryReadOnlySettingPojoList(templateId);
        TemplateRowColReadOnlySettingPojo row = loaded.stream().filter(TemplateRowColReadOnlySettingPojo::isRow).findFirst().get();
        TemplateRowColReadOnlySettingPojo col = loaded.stream().filter(p -> !p.isRow()).findFirst().get();
        assertEquals(MemberSettingTypeEnum.HIDDEN, row.getSettingType());
        MemberCondition read = row.getReadOnlyInfoMap().get("Account").get(0);
        assertEquals(asList("A1", "Sales", "50"), asList(read.getNumber(), read.getName(), read.getRange()));
        assertEquals(MemberSettingTypeEnum.READONLY, col.getSettingType());
        assertEquals("p2", col.getPartNumber());

        // A null model id deletes nothing, and both settings remain; passing the model id removes
        // them.
        TemplateProcessHelper.deleteReadOnlySettingById(templateId, null);
        assertEquals(2, TemplateProcessHelper.getReadOnlySettingIdsByTemplate(templateId).size());
        TemplateProcessHelper.deleteReadOnlySettingById(templateId, modelId);
        assertTrue(TemplateProcessHelper.getReadOnlySettingIdsByTemplate(templateId).isEmpty());
    }

    @Test
    void templateDialogsAreShownModalWithTheirParameters() {
        FormView view = new FormView("designer", new FormShowParameter());
        CloseCallBack callBack = new CloseCallBack(this, "template");
        // open chooses the form from the pojo type: OpenTemplatePojo opens eb_templateentity, and
        // SetFilterDimensionPojo opens eb_setfilterdim.
        TemplateProcessHelper.open(view, new OpenTemplatePojo().setCustomParamMap(singletonMap("modelId", "7")), callBack);
        TemplateProcessHelper.open(view, new SetFilterDimensionPojo().setDimensionNumberNameMapList(singletonList(singletonMap("Entity", "Org")))
                .setFilterDimensionNumberStringList(singletonList("Entity")), callBack);
        TemplateProcessHelper.openReadOnlySetting(view, callBack, false, singletonMap("part", "p1"));
        TemplateProcessHelper.openMemberSetting(view, callBack, true, singletonMap("part", "p2"));

        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(asList("eb_templateentity", "eb_setfilterdim", "eb_dyntpl_readonlysetting", "eb_dyntpl_membersetting"),
                shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        // Every dialog is modal and carries the same callback object that was passed in.
        assertTrue(shown.stream().allMatch(p -> p.getOpenStyle().getShowType() == ShowType.Modal && p.getCloseCallBack() == callBack));
        assertEquals("designer", shown.get(0).getParentPageId());
        assertEquals("7", shown.get(0).getCustomParam("modelId"));
        // List parameters reach the dialog as JSON strings, e.g. the one-map list becomes
        // [{"Entity":"Org"}].
        assertEquals("[{\"Entity\":\"Org\"}]", shown.get(1).getCustomParam("dimMaps"));
        assertEquals("[\"Entity\"]", shown.get(1).getCustomParam("filterDims"));
        assertEquals("p1", shown.get(2).getCustomParam("part"));
        assertSame(callBack, shown.get(3).getCloseCallBack());

        List<String> keys = TemplateProcessHelper.getClickKeyStingList();
        // There are 108 click keys, all distinct, and the list order is fixed: the first and last
        // keys are checked.
        assertEquals(108, new HashSet<>(keys).size());
        assertEquals(asList("row_hori_left_flex_t1", "tit_font_u_flex_icon"), asList(keys.get(0), keys.get(107)));
        // Button keys join prefix, direction and position with underscores, followed by "btn".
        assertEquals("cel_vert_mid_btn", TemplateProcessHelper.getBtnKeyString("cel", "vert", "mid"));
        assertEquals("col_font_size", TemplateProcessHelper.getFontSizeKeyString("col"));
    }
}
