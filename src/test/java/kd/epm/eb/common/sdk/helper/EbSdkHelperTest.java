/*
 * Checks EbSdkHelper.checkExtField against the fixture's member entity. A single suffixed field or
 * a null list passes. Names without a proper "_ext" suffix are reported together in one exception,
 * and suffixed names absent from the entity's metadata are reported in another. A configured count
 * limits how many fields a list may hold.
 */
package kd.epm.eb.common.sdk.helper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.utils.param.BgParamUtils;

class EbSdkHelperTest {

    @Test
    void extensionFieldsNeedTheSuffixTheCountAndTheEntityField() {
        String entity = ModelFixture.MEMBER_ENTITY;
        assertDoesNotThrow(() -> EbSdkHelper.checkExtField(Collections.singletonList("desc_ext"), entity));
        assertDoesNotThrow(() -> EbSdkHelper.checkExtField(null, entity));
        EbMemberExtKdBizException suffix = assertThrows(EbMemberExtKdBizException.class,
                () -> EbSdkHelper.checkExtField(Arrays.asList("desc_ext", "amount", "_ext"), entity));
        // The bare "_ext" is rejected along with "amount", so a name made only of the suffix does
        // not pass. The offending names are joined by commas in list order, and "desc_ext" is not
        // reported.
        assertEquals("在'" + entity + "'元数据中的扩展字段需以'_ext'结尾：'amount,_ext'。", suffix.getMessage());
        EbMemberExtKdBizException missing = assertThrows(EbMemberExtKdBizException.class,
                () -> EbSdkHelper.checkExtField(Arrays.asList("desc_ext", "color_ext"), entity));
        assertEquals("在'" + entity + "'元数据中未找到如下字段：'color_ext'。", missing.getMessage());
        // With the count parameter at 1, a two-field list is expected to throw. The finally block
        // resets the parameter to empty so later tests see the default.
        BgParamUtils.saveBgParam(EbSdkHelper.EB_EXT_FIELD_DEFAULT_COUNT, "1");
        try {
            assertThrows(EbMemberExtKdBizException.class, () -> EbSdkHelper.checkExtField(Arrays.asList("a_ext", "b_ext"), entity));
        } finally {
            BgParamUtils.saveBgParam(EbSdkHelper.EB_EXT_FIELD_DEFAULT_COUNT, "");
        }
    }
}
