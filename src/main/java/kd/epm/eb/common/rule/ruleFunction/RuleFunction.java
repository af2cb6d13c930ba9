/*
 * Represents a rule function whose parameters are stored as one compressed string, which is
 * decompressed into a map on every read and recompressed after every write. genRefMemberFirst
 * calls the overridable genRefMember, fills an all-member reference from a per-dimension-and-view
 * member cache, and then passes the result to filterRefMembersByDataset. That filter narrows
 * account references by dataset and recurses into up to two child references. toDynamicObj writes
 * the name, key, JSON values, rule id and show string into an "eb_rulefunctionsentity" object. The
 * base versions of genNewFunParseStr, genRefMember and genFunctionRefQuote throw, handle only
 * "IsChild", or return null, so subclasses are expected to override them.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.IDUtils;

/***
 * 规则函数基类
 **/
public class RuleFunction implements IRuleFunction {

    private static final long serialVersionUID = 6389668260642152001L;


    protected long bizRuleId;
    protected String functionKey;   // 函数在规则函数中的内部key,如：?[key]
    protected String functionShowStr;
    protected String functionName;  // 函数名

    /**
     * Being transient, this map is left out of Java serialization and is null after an instance is
     * deserialized; this class only stores and returns it.
     */
    private transient Map<String, Set<String>> refMembs = null;

    /**
     * Holds every parameter value in compressed form. getAllVals, getValue and getFunctionInfoStr
     * decompress it, and setAllVals and setValue recompress the whole map.
     */
    protected String compFuncInfoStr;  // 函数内部信息

    public RuleFunction() {
    }

    public RuleFunction(String functionName) {
        this.functionName = functionName;
    }

    public RuleFunction(String functionKey, String functionInfoStr, String functionName) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        // A null info string is stored as the empty string and is not compressed.
        if (functionInfoStr == null) {
            compFuncInfoStr = "";
        } else {
            compFuncInfoStr = RuleFunctionUtils.getCompressFunctionInfoStr(functionInfoStr);
        }
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    @Override
    public void setFunctionKey(String key) {
        this.functionKey = key;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public String getFunctionShowStr() {
        // An unset string reads back as null.
        if (functionShowStr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The '@' is added only when missing, so "Sum" reads as "@Sum" and "@Sum" is returned
        // unchanged; the stored field itself keeps the caller's form.
        if (!functionShowStr.startsWith("@")) {
            sb.append('@');
        }
        sb.append(functionShowStr);
        return sb.toString();
    }

    @Override
    public void setFunctionShowStr(String showStr) {
        this.functionShowStr = showStr;
    }

    @Override
    public String getFunctionInfoStr() {
        // The stored compressed string is decompressed and re-serialized, so the result is plain
        // JSON rather than the compressed form held in compFuncInfoStr.
        return SerializationUtils.toJsonString(getAllVals());
    }


    @Override
    public String genNewFunParseStr() {
        // Any subclass that does not override this throws, and the message names the function.
        throw new IllegalStateException("Unexpected value: " + functionName);
    }

    /**
     * 获取当前函数引用的维度及其成员
     *
     * @param leftMemberScope 左侧成员范围，用于判断前缀维度等
     * @param modelCache      模型缓存
     * @param viewMap         维度视图
     * @param dimViewMemberMap 维度和视图生成的成员 不存在为null
     * @return
     */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<String, Set<String>> dimViewMemberMap, Map<Long, Map<String, Long>> dimViewMap) {
        // The call dispatches to the subclass override, so the reference here already holds that
        // function's own resolution.
        FunctionRefMember functionRefMember = this.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        if (functionRefMember.isAllMember()) {
            String dimNumber = functionRefMember.getDimNumber();
            // A dimension with no view entry uses view 0, and the cache key joins dimension and
            // view, for example "Account_0". Each pair is therefore loaded from the model cache
            // once for as long as the caller keeps the same dimViewMemberMap.
            Long viewId = viewMap.getOrDefault(dimNumber, 0L);
            Set<String> memberSet = dimViewMemberMap.computeIfAbsent(dimNumber + "_" + viewId, v -> {
                List<Member> members = modelCache.getMembers(viewId, dimNumber);
                return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            });
            // The reference now shares the cached set object, so changing its members in place
            // would also change the cache for later calls.
            functionRefMember.setMembers(memberSet);
        }
        // 过滤数据集
        filterRefMembersByDataset(functionRefMember, leftMemberScope, modelCache);
        return functionRefMember;
    }

    /**
     * 根据数据集过滤引用成员列表（如有配置）
     * 以及过滤子函数引用成员
     *
     * @param functionRefMember
     * @param leftMemberScope
     * @param modelCache
     */
    protected void filterRefMembersByDataset(FunctionRefMember functionRefMember, Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache) {
        String dimNumber = functionRefMember.getDimNumber();
        // References outside the account dimension are never filtered themselves, but their child
        // references are still visited, because a child may be an account reference.
        if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // 非科目维度，不处理数据集过滤
            filterChildFunctionRefMembers(functionRefMember, leftMemberScope, modelCache);
            return;
        }

        Set<String> members = functionRefMember.getMembers();
        if (members == null || members.isEmpty()) {
            // 不需要过滤
            filterChildFunctionRefMembers(functionRefMember, leftMemberScope, modelCache);
            return;
        }

        // 数据集过滤：函数中若有数据集相关函数，也需要处理数据集, 因为科目无序，所以下面要同时判断左侧科目的数据集
        // 1、函数本身relationid
        // 2、左侧科目
        Long finalFilterDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, this);
        // The function's own relation dataset takes priority. The left-side accounts are consulted
        // only when it is empty, and then only the first account in the set's iteration order
        // decides.
        if (IDUtils.isEmptyLong(finalFilterDatasetId)) {
            Set<String> leftAccountNums = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
            if (leftAccountNums != null && !leftAccountNums.isEmpty()) {
                Member leftAccMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNums.iterator().next());
                if (leftAccMem != null) {
                    finalFilterDatasetId = leftAccMem.getDatasetId();
                }
            }
        }
        if (IDUtils.isEmptyLong(finalFilterDatasetId)) {
            // 不需要过滤
            filterChildFunctionRefMembers(functionRefMember, leftMemberScope, modelCache);
            return;
        }

        // 过滤数据集
        Set<String> filtered = new LinkedHashSet<>(16);
        for(String memNum :members) {
            Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memNum);
            // Only members with a dataset different from the filter are dropped; members missing
            // from the cache or without a dataset are kept. For example, with filter 100, accounts
            // in datasets 100, 200 and none give the set {100, none}.
            if (mem != null && !IDUtils.isEmptyLong(mem.getDatasetId())) {
                if (!finalFilterDatasetId.equals(mem.getDatasetId())) {
                    continue; // 过滤掉
                }
            }
            filtered.add(memNum);
        }

        // The filtered set replaces the reference's own, so the set it came from (possibly the
        // cached all-members set) stays whole.
        functionRefMember.setMembers(filtered);
        filterChildFunctionRefMembers(functionRefMember, leftMemberScope, modelCache);
    }

    /**
     * 过滤子函数引用成员
     *
     * @param functionRefMember
     * @param leftMemberScope
     * @param modelCache
     */
    private void filterChildFunctionRefMembers(FunctionRefMember functionRefMember, Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache) {
        // 处理子函数1的引用成员
        FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
        // Each child is filtered by its own dimension with the same left scope, so nested children
        // are reached through the mutual recursion of these two methods.
        if (otherFuncRefMem != null) {
            filterRefMembersByDataset(otherFuncRefMem, leftMemberScope, modelCache);
        }

        // 处理子函数2的引用成员
        FunctionRefMember otherFuncRefMem2 = functionRefMember.getOtherFuncRefMem2();
        if (otherFuncRefMem2 != null) {
            filterRefMembersByDataset(otherFuncRefMem2, leftMemberScope, modelCache);
        }
    }

    /**
     * 获取当前函数引用的维度及其成员
     *
     * @param leftMemberScope
     * @param modelCache
     * @param viewMap
     * @return
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {

        FunctionRefMember functionRefMember = new FunctionRefMember();
        // Only "IsChild" is resolved here. Any other name returns a reference with no dimension
        // and no members set.
        if ("IsChild".equals(functionName)) {
            Map<String, Object> allVals = getAllVals();
            String dimNumber = (String) allVals.get("dimensionlist");
            String memNumber = (String) allVals.get("dimmember");
            functionRefMember.setDimNumber(dimNumber);
            // The reference holds exactly the one member stored under "dimmember".
            functionRefMember.setMembers(Sets.newHashSet(memNumber));
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(AnalyzeRealMemContext analyzeRealMemContext) {
        // The factory's instance for this function does the actual work, so the result depends
        // entirely on which subclass it returns.
        RuleFunction realFunction = RuleFunctionFactory.getRealFunction(this);
        return realFunction.analyzeRealMember(analyzeRealMemContext);
    }

    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        // Each call draws a new global id, so converting the same function twice produces two
        // objects with different ids.
        obj.set("id", DB.genGlobalLongId());
        obj.set("functiontype", this.getFunctionName());
        obj.set("functionkey", this.getFunctionKey());
        // The uncompressed JSON from getFunctionInfoStr is stored here, not compFuncInfoStr.
        obj.set("functioninfostr", this.getFunctionInfoStr());
        obj.set("ruleid", this.getBizRuleId());
        // The raw field is stored, without the '@' prefix that getFunctionShowStr adds.
        obj.set("functionshowstr", functionShowStr);
        return obj;
    }

    @Override
    public void setAllVals(Map<String, Object> allVals) {
        String functionInfoStr = SerializationUtils.toJsonString(allVals);
        // The whole stored content is replaced, so keys missing from allVals are lost.
        compFuncInfoStr = RuleFunctionUtils.getCompressFunctionInfoStr(functionInfoStr);
    }

    @Override
    public <T> T getValue(String key) {
        // The cast is unchecked, so a wrong type argument fails with a ClassCastException where
        // the caller assigns the result, not here.
        return (T) getAllVals().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // Each call decompresses the whole map, changes one key and recompresses it. The put is
        // written back through setAllVals, so the change holds whether or not getAllVals returns a
        // shared map.
        Map<String, Object> allVals = this.getAllVals();
        allVals.put(key, value);
        this.setAllVals(allVals);
    }

    public Map<String, Set<String>> getRefMembs() {
        return refMembs;
    }

    public void setRefMembs(Map<String, Set<String>> refMembs) {
        this.refMembs = refMembs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAllVals() {
        return RuleFunctionUtils.getAllVals(compFuncInfoStr);
    }

    /**
     * 返回当前规则函数引用的元数据对象
     *
     * @param modelId          模型ID
     * @param bizctrlrangeidLong 业务控制域ID
     * @param ruleId           规则ID
     * @param dimViewMap
     * @return
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        // 函数默认没有任何引用
        return null;
    }

    /**
     * The base class has no attribute-value handling, and the same holds for the two methods
     * below; they return null.
     */
    public CustomPropertyValue handleAttributeValueGenRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        return null;
    }

    public CustomPropertyValue handleAttributeValueByAnalyzeRealMember(AnalyzeRealMemContext analyzeRealMemContext) {
        return null;
    }

    public CustomPropertyValue handleAttributeValueGenFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        return null;
    }

    @Override
    public Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap) {
        return RuleFunctionUtils.getDimensionViewId(allVals, dimNumber, viewMap, viewNumberKey, modelId, viewNumberMap);
    }

    @Override
    public String getCompFuncInfoStr() {
        return compFuncInfoStr;
    }

    @Override
    public void setCompFuncInfoStr(String compFuncInfoStr) {
        this.compFuncInfoStr = compFuncInfoStr;
    }

    /**
     * 获取数据集ID
     *
     * @param modelCache
     * @param formulaMemberPojo
     * @param dimMemberMap
     * @return
     */
    public Long getRefMemberDatasetId(IModelCacheHelper modelCache, FormulaMemberPojo formulaMemberPojo, Map<String, Set<String>> dimMemberMap, Long datasetId) {
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        // Every referenced account found in the cache overwrites datasetId, so the last such
        // account decides the result; if none is found, the passed-in datasetId is returned
        // unchanged.
        for (DimMemberPojo refDimMember : refDimMembers) {
            String refDimNum = refDimMember.getDimNumber();
            String refMemNumber = refDimMember.getNumber();
            if (refDimNum.equals(SysDimensionEnum.Account.getNumber())) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, refMemNumber);
                if (member != null) {
                    datasetId = member.getDatasetId();
                }
            }
            // Each reference replaces its dimension's entry with a one-member set, so with two
            // references in one dimension only the later member remains.
            dimMemberMap.put(refDimNum, Sets.newHashSet(refMemNumber));
        }
        return datasetId;
    }

    public String getValueStrByDateType(String valueStr) {
        //日期格式特殊处理，函数取值是时间戳，实际为viewvalue时间
        if (valueStr.startsWith("/OADate")) {
            // The lookbehind and lookahead capture only the text between "/OADate(" and ")/", so
            // "/OADate(45000)/" yields "45000". A capture that is not numeric makes the BigDecimal
            // constructor throw NumberFormatException.
            String rgex = "(?<=\\/OADate\\().*?(?=\\)/)";
            Pattern pattern = Pattern.compile(rgex);
            Matcher matcher = pattern.matcher(valueStr);
            if (matcher.find()) {
                String time = matcher.group();
                BigDecimal _time = new BigDecimal(time);
                // OLE dates count days from 1899-12-30 UTC, 25569 days before the epoch. For example,
                // 45000 × 86,400,000 = 3,888,000,000,000, minus 2,209,161,600,000 gives
                // 1,678,838,400,000 ms (2023-03-15). Any fraction of a millisecond is cut off by longValue.
                _time = _time.multiply(new BigDecimal(86400000)).add(new BigDecimal("-2209161600000"));
                // The date is the day of the UTC instant, whatever the JVM's zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                valueStr = sdf.format(new Date(_time.longValue()));
            }
        }
        return valueStr;
    }

    public Set<String> getChildFunMemNumSet(IModelCacheHelper modelCache,Map<String, Long> viewMap, RuleFunction childFun, String childDimNum, Set<String> childMembers) {
        Set<String> childMemNumSet = new HashSet<>(16);
        boolean isGetName = childFun.getFunctionName().equals(RuleFunctionEnum.GetName.getName());
        boolean isGetNumber = childFun.getFunctionName().equals(RuleFunctionEnum.GetNumber.getName());

        // Only GetName and GetNumber children are translated; for any other child the input set
        // itself is returned rather than a copy.
        if(!isGetName && !isGetNumber){
            return childMembers;
        }
        for(String childMemberNum:childMembers){
            // Members are looked up in the child dimension's view, or view 0 if it has none, and
            // numbers not found are left out of the result.
            Member childMember = modelCache.getMember(childDimNum, viewMap.getOrDefault(childDimNum, 0L), childMemberNum);
            if(childMember!=null){
                // GetName turns each member number into its name and GetNumber into its show
                // number, so the result holds display values rather than member numbers.
                if(isGetName){
                    childMemNumSet.add(childMember.getName());
                }else if(isGetNumber){
                    childMemNumSet.add(childMember.getShowNumber());
                }
            }
        }
        return childMemNumSet;
    }
}
