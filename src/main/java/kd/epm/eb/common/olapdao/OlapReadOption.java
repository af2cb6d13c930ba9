/*
 * Mutable set of read settings for OLAP reads; within ConnectionManager, only isFromSlaveRead is
 * consulted. Most fields are plain flags with fixed defaults. The fetch limit is loaded from a
 * system parameter at construction, and the slave-read answer also depends on a parameter that is
 * read at call time.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class OlapReadOption {

    private static final Log log = LogFactory.getLog(OlapReadOption.class);

    private boolean excludeDynamicCalcResult;

    /**
     * Field initializers run before this body, so fetchOlapDataLimit starts at 1000000 and is then
     * replaced by the BG078 parameter value read for id 0. If that lookup throws, the failure is
     * logged as a warning and the 1000000 default stays.
     */
    public OlapReadOption() {
        try {
            fetchOlapDataLimit = ParamQueryServiceHelper.getInt(0L, ParamEnum.BG078);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    /**
     * Null values are excluded by default; excludeNullOrDefault and useDistinct default to false,
     * and useDynamicCalcV2 defaults to true.
     */
    private boolean excludeNull = true;
    private boolean excludeNullOrDefault;
    private boolean useDistinct;
    private boolean useDynamicCalcV2 = true;

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isUseDistinct() {
        return useDistinct;
    }

    public void setUseDistinct(boolean useDistinct) {
        this.useDistinct = useDistinct;
    }

    public boolean isUseDynamicCalcV2() {
        return useDynamicCalcV2;
    }

    public void setUseDynamicCalcV2(boolean useDynamicCalcV2) {
        this.useDynamicCalcV2 = useDynamicCalcV2;
    }

    /**
     * The constructor overwrites this value whenever the parameter lookup succeeds, so a different
     * limit can only be forced with setFetchOlapDataLimit after construction.
     */
    private long fetchOlapDataLimit = 1000000;

    public long getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public void setFetchOlapDataLimit(long fetchOlapDataLimit) {
        this.fetchOlapDataLimit = fetchOlapDataLimit;
    }

    private boolean dataOverLimitThrowErr = true;

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    //剔除维度选项
    private int[] excludes = null;

    public void setExcludes(int[] excludes) {
        this.excludes = excludes;
    }

    public int[] getExcludes() {
        return this.excludes;
    }

    private boolean hasDimHead = false;

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean isHasDimHead() {
        return this.hasDimHead;
    }

    private int top = 0;

    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return this.top;
    }

    private boolean floatMember = false;

    public void setFloatMember(boolean floatMember) {
        this.floatMember = floatMember;
    }

    public boolean isFloatMember() {
        return this.floatMember;
    }

    private boolean fromSlaveRead = false;

    public void setFromSlaveRead(boolean fromSlaveRead) {
        this.fromSlaveRead = fromSlaveRead;
    }

    //参数开关，可临时局部关闭（只读参数）
    public boolean isFromSlaveRead() {
        // Returns true only when the flag was set and the boolean parameter loaded through
        // BgParamUtils, with true passed as the fallback, is also on. The parameter can therefore
        // turn slave reads off even for options that request them, and it is read again on each
        // call.
        return this.fromSlaveRead && BgParamUtils.loadBooleanParam("SHREK_QUERY_SLAVE", true);
    }
}
