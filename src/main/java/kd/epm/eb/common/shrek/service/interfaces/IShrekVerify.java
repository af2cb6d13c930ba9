/*
 * A mixin of default validators for cube maintenance. Each one returns nothing and throws
 * KDBizException with a localized message when its input is missing, so implementers call them
 * before doing any work and let the exception stop it. The two-argument verifyElement checks the
 * connection first, so when both arguments are null the connection error is the one reported.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 多维库维护的参数校验，不合法时抛出业务异常
 */
public interface IShrekVerify {

    /**
     * As an interface field it is implicitly public static final and is shared by every
     * implementer.
     */
    Log log = LogFactory.getLog(IShrekVerify.class);

    default void verifyElement(OlapConnection conn) {
        if (conn == null) {
            throw new KDBizException(ResManager.loadKDString("多维库连接不能为空。", "IShrekVerify_0", "epm-eb-common"));
        }
    }

    default void verifyElement(OlapConnection conn, ShrekConfig config) {
        verifyElement(conn);
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("多维库成员维护配置不能为空。", "IShrekVerify_1", "epm-eb-common"));
        }
    }

    default void verifyCube(String cubeNumber) {
        if (StringUtils.isBlank(cubeNumber)) {
            throw new KDBizException(ResManager.loadKDString("立方体编码不能为空。", "IShrekVerify_2", "epm-eb-common"));
        }
    }

    default void verifyDimensions(String dimNumber) {
        if (StringUtils.isBlank(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度编码不能为空。", "IShrekVerify_3", "epm-eb-common"));
        }
    }

    /**
     * 成员列表及每个成员的编码都不能为空
     */
    default void verifyMembers(List<Member> members) {
        // A null list, a null element or a member with a blank number rejects the whole list. An
        // empty list passes, because anyMatch on an empty stream is false.
        if (members == null || members.stream().anyMatch(m -> m == null || StringUtils.isBlank(m.getNumber()))) {
            throw new KDBizException(ResManager.loadKDString("成员编码不能为空。", "IShrekVerify_4", "epm-eb-common"));
        }
    }

    default void verifyMemberList(Collection<String> members) {
        // This is the same rule for plain codes: an empty collection passes, a single blank entry
        // rejects it, and it uses the same message key as verifyMembers.
        if (members == null || members.stream().anyMatch(StringUtils::isBlank)) {
            throw new KDBizException(ResManager.loadKDString("成员编码不能为空。", "IShrekVerify_4", "epm-eb-common"));
        }
    }

    default void verifyModel(IModelCacheHelper modelCache) {
        if (modelCache == null) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "IShrekVerify_5", "epm-eb-common"));
        }
    }
}
