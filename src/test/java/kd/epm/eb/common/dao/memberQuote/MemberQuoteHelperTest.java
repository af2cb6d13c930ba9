/*
 * Writes member-quote rows straight into the tables with SQL, then checks the results.
 * getSourceDimMemberIdMap should group the quoted member ids by source and then by dimension,
 * keeping only the requested sources, and getMemberIdLongSet should flatten that map into one set
 * of member ids.
 */
package kd.epm.eb.common.dao.memberQuote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

class MemberQuoteHelperTest {

    /**
     * Writes one header row tying the model, the member type, the dimension and the member
     * together. It then writes one entry row linking that header to a business-rule source. All
     * ids are new global ids.
     */
    private static void quote(long modelId, long dimId, long memberId, long sourceId) {
        long quoteId = GlobalIdUtil.genGlobalLongId();
        DB.update(BgBaseConstant.epm, "INSERT INTO t_eb_memberquote (fid, fmodelid, ftype, fdimensionid, fmemberid) VALUES (?,?,?,?,?)",
                new Object[]{quoteId, modelId, MemberTypeEnum.MEMBER.getType(), dimId, memberId});
        DB.update(BgBaseConstant.epm, "INSERT INTO t_eb_memberquoteentry (fid, fquoteid, fsourceid, fsourcetype) VALUES (?,?,?,?)",
                new Object[]{GlobalIdUtil.genGlobalLongId(), quoteId, sourceId, MemberQuoteResourceEnum.BizRule.getType()});
    }

    @Test
    void quotedMembersBySourceAndDimension() {
        long modelId = GlobalIdUtil.genGlobalLongId();
        quote(modelId, 10L, 100L, 1L);
        quote(modelId, 10L, 101L, 1L);
        quote(modelId, 20L, 101L, 2L);
        quote(modelId, 20L, 102L, 3L);
        // Only sources 1 and 2 are asked for, so source 3 with member 102 is dropped and the map
        // holds two keys.
        Map<Long, Map<Long, Set<Long>>> map = MemberQuoteHelper.getSourceDimMemberIdMap(modelId, MemberQuoteResourceEnum.BizRule,
                new HashSet<>(Arrays.asList(1L, 2L)), MemberTypeEnum.MEMBER);
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)), map.get(1L).get(10L));
        assertEquals(2, map.size());
        // Member 101 appears under both source 1 and source 2, but the flattened set holds it
        // once: {100, 101}.
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)), MemberQuoteHelper.getMemberIdLongSet(map));
    }
}
