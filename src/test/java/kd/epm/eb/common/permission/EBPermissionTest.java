/*
 * Tests the view-permission checks that EBPermission gives a form or list plug-in, on one model
 * fixture with three users. setUp builds the model, registers the bgm app row and grants the view
 * item: on the fixture's model to group G, which holds u, and on another model id to o. Both tests
 * rely on that setup. Before each check the request context is switched to a user, because the
 * check answers for whoever that context holds. The expected outcomes are: u and admin pass, o is
 * refused with DENIED, and a missing model or unknown app is refused with its own message.
 */
package kd.epm.eb.common.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * App bgm; user u is in group G, which may view models in model f; user o may view models only in another model;
 * admin administers f.
 */
class EBPermissionTest {

    /**
     * Permission item id written on every grant row that grant saves; it is kept exactly as given.
     */
    private static final String VIEW_ITEM = "47150e89000000ac";
    /**
     * Message expected whenever a user lacks the view right on epm_model; both the pre-open cancel
     * and the thrown operation error use it.
     */
    private static final String DENIED = "暂无“epm_model”的“查询”操作权限。";

    private static ModelFixture f;
    private static long u;
    private static long o;
    private static long admin;
    /**
     * Counter that gives each FormView and ListView a distinct page id; both tests share it, so
     * ids keep growing across them.
     */
    private static int pages;

    /** A form or list plug-in of another module: the model comes from the form's custom parameter. */
    private static class Plugin implements EBPermission {

        private final IFormView view;

        Plugin(IFormView view) {
            this.view = view;
        }

        @Override
        public Long getModelId() {
            // A null "model" parameter leads to a refusal: the pre-open check cancels and the
            // operation check throws the 请选择体系 message.
            return ConvertUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        }

        @Override
        public String getBizAppId() {
            // The app id comes from the show parameter, so setting it to an unknown id gives the
            // app message instead of the permission message.
            return view.getFormShowParameter().getAppId();
        }

        @Override
        public IFormView getView() {
            return view;
        }

        @Override
        public boolean isCheckModel() {
            return true;
        }
    }

    @BeforeAll
    static void setUp() {
        f = new ModelFixture(ApplicationTypeEnum.BGM);
        u = ModelFixture.user("u");
        o = ModelFixture.user("o");
        admin = ModelFixture.user("admin");
        f.admin(admin);
        // Inserts or updates the app row keyed by fid app-bgm, the id every grant row carries,
        // next to bgm, the app id the show parameters use; MERGE lets a rerun reuse the key.
        DB.update(BgBaseConstant.epm, "MERGE INTO t_bos_app KEY (fid) VALUES (?, ?)", new Object[]{"app-bgm", "bgm"});
        // u holds the right only through group G, so the check has to resolve group membership;
        // o's grant is on f.modelId + 1, a different model, so o is refused on f.modelId.
        grant(ModelFixture.userGroup("G", 0L, u), f.modelId);
        grant(o, f.modelId + 1);
    }

    private static void grant(long userOrGroup, long modelId) {
        // Saves one function-grant row that gives the user or group the view item on epm_model for
        // one model, under app-bgm.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_funcgrant");
        grant.set("userid", userOrGroup);
        grant.set("dimobjid", modelId);
        grant.set("appid", "app-bgm");
        grant.set("entity", "epm_model");
        grant.set("permitemid", VIEW_ITEM);
        ModelFixture.save(grant);
    }

    private static <T extends FormShowParameter> T show(T show, String formId, Object modelId) {
        // Sets the form id, app bgm and the "model" custom param that Plugin reads back; it
        // returns the same object, so callers keep the subtype.
        show.setFormId(formId);
        show.setAppId("bgm");
        show.setCustomParam("model", modelId);
        return show;
    }

    private static ListShowParameter list(String billFormId) {
        // A list opens through bos_list, and the entity that is checked is expected to follow the
        // bill form id: epm_model is checked, while eb_unlisted passes for any user.
        ListShowParameter show = show(new ListShowParameter(), "bos_list", f.modelId);
        show.setBillFormId(billFormId);
        return show;
    }

    /** The platform's call before the form opens, as the given user. */
    private static PreOpenFormEventArgs preOpen(long userId, FormShowParameter show) {
        // The tenant and account values are fixed; only the user changes between calls.
        RequestContextCreator.createBatch("t", "a", String.valueOf(userId), 0L, null);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(show);
        // Each call needs a new view with a fresh page id; the pre-open check cancels e and sets
        // its message rather than throwing.
        new Plugin(new FormView("p" + (++pages), show)).checkViewPermPreOpen(e);
        return e;
    }

    @Test
    void viewCheckBeforeAFormOpens() {
        FormShowParameter show = show(new FormShowParameter(), "epm_model", f.modelId);
        assertFalse(preOpen(u, show).isCancel());
        // A passing check also marks the show parameter as having the right.
        assertTrue(show.isHasRight());
        PreOpenFormEventArgs denied = preOpen(o, list("epm_model"));
        assertTrue(denied.isCancel());
        assertEquals(DENIED, denied.getCancelMessage());
        // admin administers f, so it passes with no grant row of its own.
        assertFalse(preOpen(admin, list("epm_model")).isCancel());
        assertFalse(preOpen(o, list("eb_unlisted")).isCancel());
        // A null model is refused even for u, who holds the grant.
        assertTrue(preOpen(u, show(new FormShowParameter(), "epm_model", null)).isCancel());
        FormShowParameter unknownApp = show(new FormShowParameter(), "epm_model", f.modelId);
        unknownApp.setAppId("nope");
        assertEquals("暂无“nope”的应用操作权限。", preOpen(u, unknownApp).getCancelMessage());
    }

    @Test
    void operationCheckOnAListOfModels() {
        // Unlike preOpen, the operation check throws KDBizException instead of cancelling an
        // event.
        ListView models = new ListView("l" + (++pages), list("eb_model_list"));
        Plugin plugin = new Plugin(models);
        RequestContextCreator.createBatch("t", "a", String.valueOf(u), 0L, null);
        plugin.checkPermission(models, "view");
        RequestContextCreator.createBatch("t", "a", String.valueOf(o), 0L, null);
        assertMessage(DENIED, () -> plugin.checkPermission(models, "view"));
        // An operation key that is not listed passes even for o.
        plugin.checkPermission(models, "unlisted");

        models.getFormShowParameter().setAppId("nope");
        assertMessage("暂无“nope”的应用操作权限。", () -> plugin.checkPermission(models, "view"));
        // The app is still nope when the model is cleared, yet the model message wins, so the
        // model check comes before the app check.
        models.getFormShowParameter().setCustomParam("model", null);
        assertMessage("请选择体系。", () -> plugin.checkPermission(models, "view"));
        // With no view and false, the workflow app id is the empty string, not an exception.
        assertEquals("", new Plugin(null).getBizAppId4WF(false));
    }

    private static void assertMessage(String message, Executable call) {
        assertEquals(message, assertThrows(KDBizException.class, call).getMessage());
    }
}
