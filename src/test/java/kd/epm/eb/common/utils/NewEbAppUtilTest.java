/*
 * Checks how NewEbAppUtil tells new-version forms, apps, pages and models apart, and which dataset
 * and default records it picks for a model. Form checks use FormView objects built in memory from
 * a page id, form id, app id and parent page id. Model checks use a model created by ModelFixture
 * and records saved against it.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class NewEbAppUtilTest {

    private static FormView view(String pageId, String formId, String appId, String parentPageId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        param.setParentPageId(parentPageId);
        return new FormView(pageId, param);
    }

    @Test
    void formsAndAppsOfTheNewVersion() {
        // The eb_templatelist_nbg form id counts as new on its own; another form only becomes new
        // once its page cache holds newEbFormSign set to "true".
        assertTrue(NewEbAppUtil.isNewEbForm(view("p1", "eb_templatelist_nbg", "eb", null)));
        FormView plain = view("p2", "eb_other", "eb", null);
        assertFalse(NewEbAppUtil.isNewEbForm(plain));
        plain.getPageCache().put(NewEbAppUtil.newEbFormSign, "true");
        assertTrue(NewEbAppUtil.isNewEbForm(plain));
        FormView parent = view("p3", "eb_other", "eb", null);
        parent.getFormShowParameter().setCustomParam(NewEbAppUtil.newEbFormSign, "true");
        // Under the flagged parent p3, an eb_child view with app id bgbd counts as new while the
        // same view with bgm does not, so the app id decides between them.
        assertTrue(NewEbAppUtil.isNewEbApp(view("p4", "eb_child", "bgbd", "p3")));
        assertFalse(NewEbAppUtil.isNewEbApp(view("p5", "eb_child", "bgm", "p3")));
        // The special app is read from the specialAppId custom parameter; a view without it gives
        // null.
        FormView special = view("p6", "eb_child", "eb", null);
        special.getFormShowParameter().setCustomParam(NewEbAppUtil.specialAppId, "bgrp");
        assertTrue(NewEbAppUtil.isSpecialBGRPApp(special));
        assertEquals("bgrp", NewEbAppUtil.getSpecialApp(special));
        assertNull(NewEbAppUtil.getSpecialApp(plain));
        // Page checks go by form id alone: eb_approvebill is new, eb_other is not.
        assertTrue(NewEbAppUtil.isNewEbPage("eb_approvebill"));
        assertFalse(NewEbAppUtil.isNewEbPage("eb_other"));
    }

    @Test
    void modelKindAndDefaults() {
        ModelFixture f = ModelFixture.standard();
        // The standard fixture builds a new-version model; an EB-typed model passes
        // checkAppByModel, while id 0 fails it.
        assertTrue(NewEbAppUtil.isNewEbModel(f.modelId));
        assertFalse(NewEbAppUtil.isOldEbModel(f.modelId));
        assertTrue(NewEbAppUtil.checkAppByModel(new ModelFixture(ApplicationTypeEnum.EB).modelId, ApplicationTypeEnum.EB));
        assertFalse(NewEbAppUtil.checkAppByModel(0L, ApplicationTypeEnum.EB));
        // isNewEbModel also accepts a queried row that carries only the reporttype field.
        assertTrue(NewEbAppUtil.isNewEbModel(QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("id", "=", f.modelId).toArray())));
        // The default dataset is the fixture's DS; model id -1 gives 0 rather than null.
        assertEquals(Long.valueOf(f.ids.get("DS")), NewEbAppUtil.getDefaultDatasetId(f.modelId));
        assertEquals(Long.valueOf(0L), NewEbAppUtil.getDefaultDatasetId(-1L));
        // Two scenarios are saved, one numbered Other and one with the year-budget number;
        // getDefaultObj picks the year-budget one.
        for (String number : new String[]{"Other", ApplicationScenarioEnum.YEARBUDGET.getNumber()}) {
            DynamicObject scenario = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");
            scenario.set("number", number);
            scenario.set("model", f.modelId);
            ModelFixture.save(scenario);
        }
        assertEquals(ApplicationScenarioEnum.YEARBUDGET.getNumber(),
                NewEbAppUtil.getDefaultObj("eb_applicationscenario", f.modelId).getString("number"));
    }
}
