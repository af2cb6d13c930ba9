/*
 * Holds one display business rule as a serializable data object: the member being assigned, the
 * members that supply its value, the raw formula and its parsed functions, data set and view
 * identifiers, an analysis context and configured formula values. It has no logic beyond field
 * access. Each setter stores the given reference and each getter returns the stored object itself,
 * so a collection obtained through a getter is shared with this instance. Rules can be linked
 * backwards through the preceding-rule reference.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * Serializing an instance also serializes every non-null object it references, including the
 * member objects, the previous rule with its own chain, the functions and the analysis context, so
 * each of those types must be serializable or writing fails with NotSerializableException.
 */
public class ReportShowBizRuleBo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after recompiling, as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -6203848831280216717L;

    // 规则id
    private Long id;
    // 规则编号
    private String number;
    // 名称
    private String name;
    // 被赋值的那个成员
    private ReportShowBizRuleMemberBo leftMember;
    // 由哪些成员来赋值给左边那个成员
    private List<ReportShowBizRuleMemberBo> rightMembers;
    // 前一个
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    // 参数解析前的原始公式
    private String formulaString;
    // 参数集合
    private List<RuleFunction> function;

    private String mainDimensionNum;

    private String beforeRightMemberKey;

    private Long busModelByDataSet;

    /**
     * Starts as null, unlike the two formula-value maps, so callers must set it before reading
     * entries from it.
     */
    private Map<String, Set<String>> leftMemberCollect;

    private Long leftDataSetId;

    private Long ruleDataSetId;

    /**
     * Also null until set; the getter returns the stored map itself.
     */
    private Map<String, Long> viewMap;

    private AnalysisContext analysisContext;
    /**
     * 公式区域配置的值
     */
	private Map<String,String> funcValueMap=new HashMap<String,String>(16);
	
	/**
	 * 页面显示
	 * key=维度的dimnumber value:维度成员顺序-维度成员值
	 */
	private Map<String,Map<Integer,String>> showInPageFuncValueMap=new HashMap<>(16);

	private RealDataType leftDataType;
	
	/**
	 * Leaves every field null except the two formula-value maps, which start empty; callers fill
	 * the rule through the setters.
	 */
	public ReportShowBizRuleBo() {
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    /**
     * Returns the stored list itself, so adding or removing members through it changes this rule's
     * right-hand side.
     */
    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    /**
     * Returns null when no preceding rule has been set.
     */
    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return beforeReportShowBizRuleBo;
    }

    public void setBeforeReportShowBizRuleBo(
            ReportShowBizRuleBo beforeReportShowBizRuleBo) {
        this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public void setBeforeRightMemberKey(String beforeRightMemberKey) {
        this.beforeRightMemberKey = beforeRightMemberKey;
    }

    public String getBeforeRightMemberKey() {
        return beforeRightMemberKey;
    }

    public Long getBusModelByDataSet() {
        return busModelByDataSet;
    }

    public void setBusModelByDataSet(Long busModelByDataSet) {
        this.busModelByDataSet = busModelByDataSet;
    }

    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public Long getRuleDataSetId() {
        return ruleDataSetId;
    }

    public void setRuleDataSetId(Long ruleDataSetId) {
        this.ruleDataSetId = ruleDataSetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public AnalysisContext getAnalysisContext() {
		return analysisContext;
	}

	public void setAnalysisContext(AnalysisContext analysisContext) {
		this.analysisContext = analysisContext;
	}


	/**
	 * Starts as an empty map with initial capacity 16, so callers can put entries without a null
	 * check until setFuncValueMap replaces it, possibly with null.
	 */
	public Map<String, String> getFuncValueMap() {
		return funcValueMap;
	}

	public void setFuncValueMap(Map<String, String> funcValueMap) {
		this.funcValueMap = funcValueMap;
	}

	/**
	 * Also starts empty; the getter hands out the live map, so entries that callers add stay on
	 * this rule.
	 */
	public Map<String, Map<Integer, String>> getShowInPageFuncValueMap() {
		return showInPageFuncValueMap;
	}

	public void setShowInPageFuncValueMap(Map<String, Map<Integer, String>> showInPageFuncValueMap) {
		this.showInPageFuncValueMap = showInPageFuncValueMap;
	}

	public RealDataType getLeftDataType() {
		return leftDataType;
	}

	public void setLeftDataType(RealDataType leftDataType) {
		this.leftDataType = leftDataType;
	}

}
