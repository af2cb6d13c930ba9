/*
 * Tests rule-function parsing, member resolution and the RuleFunctionUtils helpers against the
 * standard model fixture and a loopback OLAP server. setUp starts the server, adds dataset DS2
 * holding A3 and an account A9 with no dataset, and registers a data source and a cube for DS. It
 * also opens the model cache that every test passes around, so all tests share and depend on this
 * state. json builds the function JSON the editor produces, which RuleFunctionFactory turns into a
 * typed function, and fun builds a plain one from raw parameters. calc stubs OLAP Calc nodes and
 * cell builds values for the writer; tearDown stops the server after all tests.
 */
package kd.epm.eb.common.rule.ruleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/**
 * Rule functions and their helpers on a model of the platform's data (accounts A1, A2 in dataset DS, A3 in DS2, A9
 * in none) and a cube of dataset DS on a loopback OLAP server.
 */
class RuleFunctionTest {

    private static OlapServer server;
    private static ModelFixture f;
    private static IModelCacheHelper cache;
    private static long ds;
    private static long ds2;

    @BeforeAll
    static void setUp() {
        // The real port is read back through getPort for the data source and the cube.
        server = OlapServer.start(0);
        f = ModelFixture.standard();
        ds = f.ids.get("DS");
        // DS2 takes the fixture's BM id and the Account and Entity dims.
        ds2 = f.dataset("DS2", f.ids.get("BM"), "Account", "Entity");
        f.member("Account", "A3", "Account");
        // A3 is moved into DS2 while A9 is left with no dataset; the sibling, all-members and
        // dataset-resolution tests depend on this split.
        f.memberSet("Account", "A3", "dataset", ds2);
        f.member("Account", "A9", "Account");
        f.dataSource(server.getPort());
        // The cube is named CUBEDS followed by the DS id, the same name the writer in
        // calculationHelpers opens.
        f.cube(server.getPort(), "CUBEDS" + ds, "Account", "Entity", "BudgetPeriod");
        // Created after all members and datasets are added; every test reuses this one cache.
        cache = ModelCacheContext.getOrCreate(f.modelId);
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    /** The JSON of a function as the rule editor hands it on; kv are its parameters. */
    private static String json(String name, String key, Object... kv) {
        // LinkedHashMap keeps the parameters in the given order; kv alternates key and value, so
        // its length must be even.
        Map<String, Object> vals = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            vals.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> fun = new HashMap<>();
        fun.put("functionName", name);
        fun.put("functionKey", key);
        // Parameters are nested as a JSON string, not as an object, inside the outer JSON.
        fun.put("functionInfoStr", SerializationUtils.toJsonString(vals));
        return SerializationUtils.toJsonString(fun);
    }

    private static RuleFunction fun(Object... kv) {
        // Every plain function is named X with key k; only its parameters vary.
        return RuleFunctionFactory.fromJsonString(json("X", "k", kv));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Calc calc(Object value, Calc... operands) {
        // A stub whose evaluate returns the fixed value and whose getCalcs returns the given
        // operands, enough to model a small expression tree for the date helper.
        return new Calc() {
            @Override
            public Calc[] getCalcs() {
                return operands;
            }

            @Override
            public Object evaluate(kd.epm.eb.algo.olap.mdx.Evaluator evaluator) {
                return value;
            }
        };
    }

    @Test
    void siblingFunctionFromJsonToSavedRow() {
        RuleFunction fun = RuleFunctionFactory.fromJsonString(json("Sibling", "k1", "dimensionlist", "Account", "dimmember", "A1"));
        assertTrue(fun instanceof SiblingRuleFunction);
        // The parse string is @Name[key](dim,`member`), with the member in backticks.
        assertEquals("@Sibling[k1](Account,`A1`)", fun.genNewFunParseStr());
        // siblings of A1 in its dataset only: A3 is in DS2, A9 in none
        FunctionRefMember ref = fun.genRefMemberFirst(Collections.singletonMap("Account", set("A1")), cache,
                new HashMap<>(), new HashMap<>(), new HashMap<>());
        // A1 itself is excluded from its own siblings, leaving A2 alone.
        assertEquals(set("A2"), ref.getMembers());
        // at calculation time a plain function resolves through its real class, from the current member
        RuleFunction plain = new RuleFunction("k1", fun.getFunctionInfoStr(), "Sibling");
        // With A2 as the current member, the only sibling left in DS is A1.
        assertEquals(set("A1"), plain.analyzeRealMember(new AnalyzeRealMemContext(cache,
                Collections.singletonMap("Account", set("A2")), "Account", new HashMap<>(), null)));
        // A function named X has no real class behind it and throws KDBizException.
        assertThrows(KDBizException.class, () -> fun().analyzeRealMember(null));

        // One quote is made for the single referenced member A1, tied to the Account dim, with 7L
        // and 99L passed through and typed as a business-rule quote.
        List<MemberQuoteDao> quotes = fun.genFunctionRefQuote(f.modelId, 7L, 99L, new HashMap<>());
        assertEquals(1, quotes.size());
        assertEquals(f.dims.get("Account"), quotes.get(0).getDimensionId());
        assertEquals(f.member("Account.A1"), quotes.get(0).getMemberId());
        assertEquals(MemberQuoteResourceEnum.BizRule, quotes.get(0).getResourceType());

        fun.setBizRuleId(99L);
        fun.setFunctionShowStr("Sibling(A1)");
        // The row carries the rule id and display string set just above, and it is saved to
        // eb_rulefunctionsentity.
        DynamicObject row = fun.toDynamicObj();
        ModelFixture.save(row);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_rulefunctionsentity", "functiontype, functionkey, functioninfostr, ruleid, functionshowstr",
                new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
        assertEquals(99L, saved.getLong("ruleid"));
        assertEquals("Sibling(A1)", saved.getString("functionshowstr"));
        RuleFunction reread = new RuleFunction(saved.getString("functionkey"), saved.getString("functioninfostr"), saved.getString("functiontype"));
        // Rebuilding from the stored key, info string and type gives the same parameters, so the
        // info string survives the round trip.
        assertEquals(fun.getAllVals(), reread.getAllVals());

        RuleFunction getName = RuleFunctionFactory.fromJsonString(json(RuleFunctionEnum.GetName.getName(), "k2"));
        // With GetName as the child function, numbers become names; AX yields nothing.
        assertEquals(set("A1 name", "A2 name"), fun.getChildFunMemNumSet(cache, new HashMap<>(), getName, "Account", set("A1", "A2", "AX")));
    }

    @Test
    void editorHelpers() {
        String only = RangeEnum.ONLY.getName();
        MemberCondition a1 = new MemberCondition(1L, "A1", "A1 name", null, RangeEnum.ONLY.getIndStr());
        MemberCondition a2 = new MemberCondition(2L, "A2", "A2 name", true, RangeEnum.ONLY.getIndStr());
        // Conditions are joined with commas; a condition flagged true is wrapped as Remove(...),
        // and each name gets its range suffix.
        assertEquals("A1 name." + only + ",Remove(A2 name." + only + ")", RuleFunctionUtils.getFunctionShowString(Arrays.asList(a1, a2)));
        // A list made only of a removed condition throws.
        assertThrows(KDBizException.class, () -> RuleFunctionUtils.getFunctionShowString(Collections.singletonList(a2)));

        // Prior stays hidden by the global parameter's default
        List<ToolEnum> tools = new ArrayList<>(Arrays.asList(ToolEnum.values()));
        RuleFunctionUtils.removePriorFunc2ToolEnum(tools);
        assertFalse(tools.contains(ToolEnum.Prior));
        List<RuleFunctionEnum> functions = new ArrayList<>(Arrays.asList(RuleFunctionEnum.values()));
        RuleFunctionUtils.removePriorFunc2RuleFunctionEnum(functions);
        // After the removal, GetName, GetNumber and Sibling are left, in enum order.
        assertEquals(Arrays.asList(RuleFunctionEnum.GetName, RuleFunctionEnum.GetNumber, RuleFunctionEnum.Sibling), functions);
        assertEquals(set("1", "2", "3", "4", "5", "6"), RuleFunctionUtils.getMetDataTypeEnumIndexStrSet());

        String child = json("Sibling", "k2", "dimensionlist", "Account", "dimmember", "A1");
        // childIsFun marks dimmember as a nested function JSON instead of a member number.
        String parent = json("Sibling", "k1", "dimensionlist", "Entity", "dimmember", child, "childIsFun", "true");
        // The relation dim is taken from the outer function only.
        assertEquals("Entity", RuleFunctionUtils.getRelationDimNumber(parent));
        RuleFunction fun = RuleFunctionFactory.fromJsonString(parent);
        // The nested function appears inline where a member would stand.
        assertEquals("@Sibling[k1](Entity,@Sibling[k2](Account,`A1`))", fun.genNewFunParseStr());
        fun.setBizRuleId(5L);
        Map<String, RuleFunction> byKey = new HashMap<>();
        // Only the nested function is collected, keyed by its key; with an IRuleFunction map the
        // child also carries the parent's rule id 5.
        RuleFunctionUtils.putInChildFun(byKey, fun);
        assertEquals(Collections.singleton("k2"), byKey.keySet());
        Map<String, IRuleFunction> withRule = new HashMap<>();
        RuleFunctionUtils.putInChildFun(withRule, fun);
        assertEquals(5L, withRule.get("k2").getBizRuleId());
        List<RuleFunction> found = new ArrayList<>();
        // The search by type Sibling walks nested functions and finds k2 only, not the parent
        // passed in.
        RuleFunctionUtils.getFunctionsByChildFun(found, fun, "Sibling");
        assertEquals("k2", found.get(0).getFunctionKey());
        assertEquals(1, found.size());
    }

    @Test
    void calculationHelpers() {
        Set<String> changeTypes = set("Occupation", "Execute", "Budget");
        // For ChangeType, Occupation and Execute are dropped from the set in place, leaving
        // Budget.
        RuleFunctionUtils.removeNotCalcMembers("ChangeType", changeTypes);
        assertEquals(set("Budget"), changeTypes);
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("AuditTrail", set("BudgetOccupation", "EntityInput"));
        // The map form filters each dim's set in place and removes BudgetOccupation from
        // AuditTrail.
        RuleFunctionUtils.removeNotCalcMembers(scope);
        assertEquals(set("EntityInput"), scope.get("AuditTrail"));
        assertTrue(RuleFunctionUtils.leftMainMemberIsNotCalc("ChangeType", "Execute"));
        // The same member counts as not calculated only on ChangeType.
        assertFalse(RuleFunctionUtils.leftMainMemberIsNotCalc("Entity", "Execute"));

        long v1 = f.views.get("V1");
        // The view JSON maps dim number to view number, which is resolved to the id of view V1.
        assertEquals(Collections.singletonMap("Entity", v1), RuleFunctionUtils.getRuleViewMapByViewNumber(cache, "{\"Entity\":\"V1\"}",
                set("Entity"), "R1", new HashSet<>()));
        // A dim in the required set with no view in the JSON throws.
        assertThrows(KDBizException.class, () -> RuleFunctionUtils.getRuleViewMapByViewNumber(cache, "{}", set("Entity"), "R1", new HashSet<>()));
        Map<String, Object> viewVals = Collections.singletonMap("allvals_view_number", "V1");
        // The view number is read from the values under the given key and resolved through the
        // model and dim id; given a map from number to id instead, the id comes from that map,
        // here 3.
        assertEquals(v1, RuleFunctionUtils.getDimensionViewId(viewVals, "Entity", new HashMap<>(), "allvals_view_number", f.modelId, f.dims.get("Entity")));
        assertEquals(3L, RuleFunctionUtils.getDimensionViewId(viewVals, "Entity", new HashMap<>(), "allvals_view_number", f.modelId, Collections.singletonMap("V1", 3L)));

        // The writer is closed at the end of the block, before the query below reads back what was
        // written.
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache, "CUBEDS" + ds, Arrays.asList("Account", "Entity"),
                Collections.singletonList(new FixMember("BudgetPeriod", "FY2024.Q1")))) {
            writer.addValue(cell("A1", "E11", "5"), null);
            writer.addValue(cell("A2", "E12", "7"), null);
        }
        Map<String, Set<String>> range = new HashMap<>();
        range.put("Account", set("A1", "A2"));
        range.put("Entity", set("E11"));
        range.put("BudgetPeriod", set("FY2024.Q1"));
        range.put("Metric", set("M1"));
        // Only A1 on E11 lies in the range, since A2 was written on E12, so one cell of value 5
        // comes back.
        List<BGCell> cells = RuleFunctionUtils.queryList(cache, ds, range);
        assertEquals(1, cells.size());
        assertEquals("A1", cells.get(0).getMemberMap().get("Account"));
        assertEquals("5", String.valueOf(cells.get(0).getValue()));

        Map<String, Object> period = new HashMap<>();
        period.put("yearoffset", "1");
        period.put("specifiedperiod", "Q1");
        // From FY2024.Q1 and FY2025.Q1, a year offset of 1 with Q1 leaves FY2025.Q1 alone.
        assertEquals(set("FY2025.Q1"), RuleFunctionUtils.getYearValueBpNumberSet(cache, period, set("FY2024.Q1", "FY2025.Q1")));
        period.put("specifiedperiod", "Y");
        // With Y the year member itself is returned, so FY2023 plus one gives FY2024.
        assertEquals(set("FY2024"), RuleFunctionUtils.getYearValueBpNumberSet(cache, period, set("FY2023")));

        String entities = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(
                new MemberCondition(1L, "E1", "E1", null, RangeEnum.ALL.getIndStr()),
                new MemberCondition(2L, "E12", "E12", true, RangeEnum.ONLY.getIndStr()))));
        // E1 with ALL brings in E1, E11 and E12, and the removed E12 condition takes E12 out,
        // leaving E1 and E11.
        assertEquals(set("E1", "E11"), RuleFunctionUtils.getRangeMembers(cache, 0L, "Entity", fun("dimmemberrange", entities)));

        // Rounding goes away from zero: 1.231 to 2 places gives 1.24, -1.5 to 0 places gives -2,
        // and scale -1 turns 121 into 130, compared by value because the scales differ.
        assertEquals(new BigDecimal("1.24"), RuleFunctionUtils.getRoundUPValue(new BigDecimal("1.231"), 2));
        assertEquals(new BigDecimal("-2"), RuleFunctionUtils.getRoundUPValue(new BigDecimal("-1.5"), 0));
        assertEquals(0, new BigDecimal("130").compareTo(RuleFunctionUtils.getRoundUPValue(new BigDecimal("121"), -1)));

        MemberImpl date = new MemberImpl(() -> "M");
        date.setProperty("datatype", MetricDataTypeEnum.DATE.getIndex());
        MemberImpl amount = new MemberImpl(() -> "M");
        amount.setProperty("datatype", MetricDataTypeEnum.CURRENCY.getIndex());
        BigDecimal noon = new BigDecimal(1678881600000L);
        // The metric member is read from the first operand: a date-typed one turns the number into
        // a day string, a currency one returns the same object, and a null calc gives null.
        assertEquals("2023-03-15", RuleFunctionUtils.getDateMemberValueObject(calc(null, calc(date)), null, noon));
        assertSame(noon, RuleFunctionUtils.getDateMemberValueObject(calc(null, calc(amount)), null, noon));
        assertNull(RuleFunctionUtils.getDateMemberValueObject(null, null, noon));

        // An explicit dataset number wins; otherwise the members decide: A3,A1 yields DS2, the
        // dataset of A3, and a dim group yields DS through its Account member A1.
        assertEquals(ds2, RuleFunctionUtils.resolveDatasetIdFromRelationFunction(cache, fun("dataset", "DS2")));
        assertEquals(ds2, RuleFunctionUtils.resolveDatasetIdFromRelationFunction(cache, fun("dimensionlist", "Account", "dimmember", "A3,A1")));
        assertEquals(ds, RuleFunctionUtils.resolveDatasetIdFromRelationFunction(cache,
                fun("dimgroup", "{\"refDimMembers\":[{\"dimNumber\":\"Entity\",\"number\":\"E1\"},{\"dimNumber\":\"Account\",\"number\":\"A1\"}]}")));
        // An Entity-only list names no account, so no dataset is found.
        assertNull(RuleFunctionUtils.resolveDatasetIdFromRelationFunction(cache, fun("dimensionlist", "Entity", "dimmember", "E1")));

        // Compressing the info string and reading it back gives the original map.
        assertEquals(Collections.singletonMap("a", "b"), RuleFunctionUtils.getAllVals(RuleFunctionUtils.getCompressFunctionInfoStr("{\"a\":\"b\"}")));

        // a display rule travels serialized with its functions
        ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
        bo.setFunction(Collections.singletonList(fun("dataset", "DS2")));
        bo.setLeftMember(new ReportShowBizRuleMemberBo());
        bo.setLeftDataType(new RealDataType());
        // A Base64 round trip keeps the functions and their parameters.
        ReportShowBizRuleBo copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(bo));
        assertEquals("DS2", copy.getFunction().get(0).getValue("dataset"));
    }

    private static BGCell cell(String account, String entity, String value) {
        Map<String, String> members = new HashMap<>();
        members.put("Account", account);
        members.put("Entity", entity);
        // Values are built from strings, so the read-back prints exactly 5.
        return new BGCell(members, new BigDecimal(value));
    }

    /** Fault: the cached all-members set was filtered in place, so a later function got the first one's filter. */
    @Test
    void allMembersSetIsNotFilteredInPlace() {
        // Both calls share dimViewMemberMap, whose Account_0 entry holds the full account set.
        Map<String, Set<String>> dimViewMemberMap = new HashMap<>();
        Set<String> first = allAccounts("DS2").genRefMemberFirst(new HashMap<>(), cache, new HashMap<>(), dimViewMemberMap, new HashMap<>()).getMembers();
        Set<String> second = allAccounts("DS").genRefMemberFirst(new HashMap<>(), cache, new HashMap<>(), dimViewMemberMap, new HashMap<>()).getMembers();
        // Each dataset keeps its own accounts plus the Account root and A9, which has no dataset.
        assertEquals(set("Account", "A3", "A9"), first);
        assertEquals(set("Account", "A1", "A2", "A9"), second);
        // After both calls the shared entry still holds all five: Account, A1, A2, A3 and A9.
        assertEquals(5, dimViewMemberMap.get("Account_0").size());
    }

    private static RuleFunction allAccounts(String dataset) {
        // genRefMember asks for every Account member, so only the dataset parameter narrows the
        // result.
        return new RuleFunction("k", "{\"dataset\":\"" + dataset + "\"}", "AllAccounts") {
            @Override
            public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                                  Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
                FunctionRefMember ref = new FunctionRefMember();
                ref.setDimNumber("Account");
                ref.setAllMember(true);
                return ref;
            }
        };
    }

    /** Fault: the siblings of an account without a dataset threw instead of being kept. */
    @Test
    void siblingsOfAccountWithoutDataset() {
        RuleFunction fun = RuleFunctionFactory.fromJsonString(json("Sibling", "k1", "dimensionlist", "Account", "dimmember", "A9"));
        // The siblings of A9 are the other accounts across all datasets, both when references are
        // built and when the member is resolved at calculation time.
        assertEquals(set("A1", "A2", "A3"), fun.genRefMember(new HashMap<>(), cache, new HashMap<>(), new HashMap<>()).getMembers());
        assertEquals(set("A1", "A2", "A3"), fun.analyzeRealMember(new AnalyzeRealMemContext(cache,
                Collections.singletonMap("Account", set("A9")), "Account", new HashMap<>(), null)));
    }

    /** Fault: OLE date 45000 showed the day before on a JVM west of UTC+8. */
    @Test
    void oleDateIsTheSameDayInEveryZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // One zone west of UTC+8 and one at UTC+8 must give the same day; the finally block
            // restores the default zone so later tests see the usual one.
            for (String id : new String[]{"America/Los_Angeles", "Asia/Shanghai"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                assertEquals("2023-03-15", fun().getValueStrByDateType("/OADate(45000)/"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
