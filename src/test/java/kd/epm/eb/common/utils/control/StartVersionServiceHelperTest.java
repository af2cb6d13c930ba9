/*
 * Checks how control start versions are found. A Version dimension with two members gets one
 * closed and one open-ended eb_controlversion row, and queries by model, business model and date
 * must pick the row whose period holds the date. The model creator is a user row inserted by SQL,
 * so the creator name can be checked through joined fields.
 */
package kd.epm.eb.common.utils.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;

class StartVersionServiceHelperTest {

    /**
     * Saves a control version row for a Version member with its effective and invalid times and
     * returns the new id; a null end time leaves the version open-ended.
     */
    private static long version(ModelFixture f, String number, Date from, Date to) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_controlversion");
        row.set("model", f.modelId);
        row.set("version", f.member("Version." + number));
        row.set("bussmodel", f.ids.get("BM"));
        row.set("effectivetime", from);
        row.set("invalidtime", to);
        return ModelFixture.save(row);
    }

    @Test
    void startVersionsOfAModel() {
        ModelFixture f = ModelFixture.standard();
        f.dimension("Version", "VS");
        f.member("Version", "V2024", null);
        f.member("Version", "V2025", null);
        long userId = DB.genGlobalLongId();
        DB.update(BgBaseConstant.epm, "INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (?, ?, ?)", new Object[]{userId, "u1", "Creator"});
        DynamicObject model = BusinessDataServiceHelper.loadSingle(f.modelId, "epm_model");
        model.set("creator", userId);
        ModelFixture.save(model);
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        // V2024 runs from ten days ago to one day ago and V2025 from one day ago onward, so today
        // falls in V2025 and five days ago in V2024.
        version(f, "V2024", new Date(now - 10 * day), new Date(now - day));
        long current = version(f, "V2025", new Date(now - day), null);

        Collection<Map<String, Object>> rows = StartVersionServiceHelper.queryStartVersion();
        // The test finds its own row by the id returned when V2025 was saved.
        Map<String, Object> row = rows.stream().filter(r -> Long.valueOf(current).equals(r.get("id"))).findFirst().get();
        assertEquals("Creator", row.get("model.creator.name"));
        BizModel bizModel = StartVersionServiceHelper.getBizModel(row);
        assertEquals(f.modelNumber, bizModel.getModel().getString("number"));
        assertEquals("Creator", bizModel.getModel().getDynamicObject("creator").getString("name"));
        assertEquals("V2025", bizModel.getStartVersion().getString("version.number"));
        assertEquals(userId, bizModel.getStartVersion().getLong("model.creator.id"));
        // A null row gives a null BizModel.
        assertNull(StartVersionServiceHelper.getBizModel(null));

        assertEquals("V2025", StartVersionServiceHelper.queryStartVersion(f.modelId, f.ids.get("BM"), new Date()).getString("version.number"));
        // Twenty days ago is before both effective times, so nothing is found; a null business
        // model still matches the rows saved with BM.
        assertEquals("V2024", StartVersionServiceHelper.queryStartVersion(f.modelId, null, new Date(now - 5 * day)).getString("version.number"));
        assertNull(StartVersionServiceHelper.queryStartVersion(f.modelId, null, new Date(now - 20 * day)));
    }
}
