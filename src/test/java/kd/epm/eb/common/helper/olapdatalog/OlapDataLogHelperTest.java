/*
 * Checks that OlapDataLogHelper.open resolves a cell into a log page shown from the view. The cell
 * is given as a map of dimension numbers to member numbers, together with a model number and a
 * start time. The page carries the model id, a member map and a LogPageParam holding the dataset
 * id and the parsed start time. Three refusals are also checked, each thrown as a KDBizException
 * before any page is shown: a cell the user may not read, a cell missing a dimension, and an
 * unknown model number.
 */
package kd.epm.eb.common.helper.olapdatalog;

import static kd.epm.eb.common.ModelFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;

class OlapDataLogHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    void opensTheLogPageOfAReadableCell() throws Exception {
        ModelFixture f = ModelFixture.standard();
        long user = ModelFixture.user("reader");
        // Gives the new user a data permission row on E1, and binds the request context to that
        // user so the read check in open applies to them.
        f.permRows(user, PermGroupEnum.DATA, "!EN!", row(4, "Entity.E1"));
        RequestContextCreator.createBatch("t", "a", String.valueOf(user), 0L, null);
        FormView view = new FormView("cell-" + f.modelId, new FormShowParameter());
        Map<String, String> cell = new HashMap<>();
        cell.put("Account", "A1");
        cell.put("Entity", "E1");
        cell.put("BudgetPeriod", "FY2023");
        // The same pojo and cell map are reused below; the map is edited between calls, so each
        // later open sees the changed cell.
        OpenDataLogPojo pojo = new OpenDataLogPojo().setModelNumberString("S" + f.modelNumber).setDimAndMemberMap(cell)
                .setStartTime("2024-03-01 08:30:00");

        OlapDataLogHelper.open(view, pojo);
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals(f.modelId, page.getCustomParam("modelId"));
        Map<String, List<Map<String, Object>>> members = (Map<String, List<Map<String, Object>>>) page.getCustomParam("memberMap");
        // Each entry in the member map is a list of member maps holding id and number, here E1's
        // id and "E1".
        assertEquals(f.member("Entity.E1"), members.get("Entity").get(0).get("id"));
        assertEquals("E1", members.get("Entity").get(0).get("number"));
        OlapAuditServiceHelper.LogPageParam param = (OlapAuditServiceHelper.LogPageParam) page.getCustomParam("logPageParam");
        assertEquals(f.ids.get("DS"), param.getDatasetId());
        // The start time string is parsed with the pattern yyyy-MM-dd HH:mm:ss in the default time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 08:30:00"), param.getStartTime());

        cell.put("Entity", "E2");
        // Moving Entity to E2, which the user cannot read, fails the permission check; the
        // expected messages are matched as prefixes.
        assertMessage("无此维度组合读权限：", () -> OlapDataLogHelper.open(view, pojo));
        cell.remove("BudgetPeriod");
        // With BudgetPeriod removed, the check for a complete dimension set fails first, so this
        // message is the one thrown.
        assertMessage("当前维度组合不全。", () -> OlapDataLogHelper.open(view, pojo));
        pojo.setModelNumberString("nope");
        assertMessage("体系编号\"nope\"对应的体系不存在。", () -> OlapDataLogHelper.open(view, pojo));
        // Only the first, successful call showed a page; the three failures added none.
        assertEquals(1, view.getShownForms().size());
    }

    private static void assertMessage(String start, Executable call) {
        String message = assertThrows(KDBizException.class, call).getMessage();
        // Only the message start is compared, since the message may carry extra text after it; the
        // full message serves as the failure text.
        assertEquals(start, message.substring(0, Math.min(start.length(), message.length())), message);
    }
}
