/*
 * Builds RuleFunction objects from their JSON form and swaps a generic RuleFunction for its
 * registered concrete subclass. Both paths look up FUNCTIONS by function name: fromJsonString
 * falls back to a plain RuleFunction, while getRealFunction throws. The registry is filled once in
 * the static block and is only read after that.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则函数工厂：按函数名取对应的函数类
 */
public class RuleFunctionFactory {

    /**
     * 函数名到函数类的构造（参数为函数名）；都重写了 analyzeRealMember
     */
    private static final Map<String, Function<String, RuleFunction>> FUNCTIONS = new HashMap<>(16);

    static {
        // Only Sibling is registered, so any other name gives a plain RuleFunction from
        // fromJsonString and an exception from getRealFunction. A new function class needs an
        // entry here whose constructor takes the function name.
        FUNCTIONS.put(RuleFunctionEnum.Sibling.getName(), SiblingRuleFunction::new);
    }

    /**
     * 由函数的 JSON（functionName、functionKey、bizRuleId、functionShowStr，参数为压缩的 compFuncInfoStr 或 JSON 的
     * functionInfoStr）生成函数；有对应函数类的生成该类，否则为 RuleFunction
     */
    public static RuleFunction fromJsonString(String json) {
        // The raw Map is cast field by field when read, so a non-string functionName, functionKey
        // or functionShowStr throws ClassCastException.
        Map<String, Object> values = SerializationUtils.fromJsonString(json, Map.class);
        String functionName = (String) values.get("functionName");
        Function<String, RuleFunction> creator = FUNCTIONS.get(functionName);
        RuleFunction function = creator == null ? new RuleFunction(functionName) : creator.apply(functionName);
        function.setFunctionKey((String) values.get("functionKey"));
        Object bizRuleId = values.get("bizRuleId");
        // A JSON number can come back as Integer, Long or another Number type depending on its
        // size, so any Number is accepted and its longValue taken. A missing or non-numeric id
        // leaves the id at its default.
        if (bizRuleId instanceof Number) {
            function.setBizRuleId(((Number) bizRuleId).longValue());
        }
        function.setFunctionShowStr((String) values.get("functionShowStr"));
        String compFuncInfoStr = (String) values.get("compFuncInfoStr");
        // An already compressed string wins. Otherwise functionInfoStr is compressed, and if both
        // are absent the empty string is used, so compFuncInfoStr is never null after this.
        if (compFuncInfoStr == null) {
            String functionInfoStr = (String) values.get("functionInfoStr");
            compFuncInfoStr = functionInfoStr == null ? "" : RuleFunctionUtils.getCompressFunctionInfoStr(functionInfoStr);
        }
        function.setCompFuncInfoStr(compFuncInfoStr);
        return function;
    }

    /**
     * 与 function 同名、同参数的函数类实例；没有对应函数类时抛出异常，不会返回 RuleFunction 本身
     */
    public static RuleFunction getRealFunction(RuleFunction function) {
        Function<String, RuleFunction> creator = FUNCTIONS.get(function.getFunctionName());
        if (creator == null) {
            throw new KDBizException(ResManager.loadResFormat("不支持的规则函数：%1", "RuleFunctionFactory_0", "epm-eb-common",
                    function.getFunctionName()));
        }
        // The creator receives the same name, so the concrete instance reports the same function
        // name. The id, display string and compressed parameters are copied below, and the
        // parameters carry over only through the compressed string.
        RuleFunction realFunction = creator.apply(function.getFunctionName());
        realFunction.setFunctionKey(function.getFunctionKey());
        realFunction.setBizRuleId(function.getBizRuleId());
        realFunction.setFunctionShowStr(function.functionShowStr);
        realFunction.setCompFuncInfoStr(function.getCompFuncInfoStr());
        return realFunction;
    }
}
