/*
 * Finds the budget report processes (rows of t_eb_reportprocess) that match a data-tracking
 * context of model, business model and dimension member numbers, reached through report schemes or
 * issued tasks. getReportProcessIds first collects template distributions, then org views, member
 * ids and a remote quote filter on templates. It then queries processes in widening rounds until a
 * configured count is reached, and finally expands each process into one result per quote, with
 * variable values attached. getReportProcessIdsNew is a single exact-match query on given
 * templates. One process map is shared by every round, and the entity and period id sets are
 * refilled and cleared between rounds.
 */
package kd.epm.eb.common.sdk.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @description SDK工具类
 */
public class ReportSDKUtils {
	/**
	 * Shared by every instance; the query methods log their SQL and parameters through it so a
	 * trace can be rebuilt.
	 */
	private static final Log log = LogFactory.getLog(ReportSDKUtils.class);

	/**
	 * Input context for a lookup. member maps dimension number to member number; the main lookup
	 * resolves each entry to an id and requires an Entity entry.
	 */
	public static class DataTracking {
		public Long modelId = null;
		public Long busModelId = null;
		/**
		 * Logged by getReportProcessIds and copied by TemplateDist.of; not used as a query filter
		 * here.
		 */
		public Long taskListId = null;
		public Long rptSchemaId = null;
		/**
		 * budgetPeriodId, versionId and dataTypeId are read only by getReportProcessIdsNew, where
		 * they must equal the stored process columns exactly.
		 */
		public Long budgetPeriodId = null;
		public Long versionId = null;
		public Long dataTypeId = null;
		public Long assignId = null;
		/**
		 * When set, restricts the task template query to this one template.
		 */
		public Long templateId = null;
		public Map<String, String> member = null;
		public ProcessTypeEnum sourceType = null;

		/**
		 * Read only by the current-process query, which returns this one process regardless of
		 * template filtering.
		 */
		public Long reportProcessId = null;
	}

	/**
	 * One template reached through a scheme or a task. taskId holds the scheme id for
	 * report-scheme rows and the task id for task rows; taskListId is set only for task rows,
	 * which is how later code tells the two kinds apart.
	 */
	public static class TemplateDist {
		public Long templateId = null;
		/**
		 * True when the row had no ftemplateid and the template came from fapplytemplateid
		 * instead.
		 */
		public boolean isAppleTemplate = false;
		public Long taskListId = null;
		public Long taskId = null;

		/**
		 * Copies only templateId and taskListId; taskId and isAppleTemplate keep their defaults.
		 */
		public static TemplateDist of(DataTracking dataTracking) {
			TemplateDist dist = new TemplateDist();
			dist.templateId = dataTracking.templateId;
			dist.taskListId = dataTracking.taskListId;
			return dist;
		}
	}

	/**
	 * Returns a new instance each call; the class has no instance fields, so all lookup state
	 * lives in locals passed between methods.
	 */
	public static ReportSDKUtils get() {
		return new ReportSDKUtils();
	}


	/**
	 * Returns matching report processes, or an empty list when model, business model or members
	 * are missing or no template is found. Steps run in a fixed order because each feeds the next:
	 * templates, then org view ids, then member ids, then template records, then quote filtering,
	 * then process rounds, then quote expansion. Any failure becomes a KDBizException: business
	 * errors keep their message, others are logged with a stack trace and replaced by a generic
	 * message.
	 */
	public List<ReportProcessPojo> getReportProcessIds(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, ProcessTypeEnum processTypeEnum) {
		// member must be non-null because step 3 iterates it; a missing modelId or busModelId
		// means no query can be scoped.
		if (IDUtils.isNull(dataTracking.modelId) || IDUtils.isNull(dataTracking.busModelId) || dataTracking.member == null) {
			log.info("getReportProcessIds.dataTracking modelId/busModelId/member 为空");
			return Collections.emptyList();
		}
		// Everything inside is wrapped so that callers only ever see a KDBizException from this
		// method.
		try {
			// 1.查询报表方案和任务中的模板
			Map<String, Long> memberIdMap = Maps.newHashMapWithExpectedSize(64);
			// Keyed by dimension id rather than number, because the remote quote filter in step 5
			// expects dimension id to member id.
			Map<Long, Long> dimMemberIds = new HashMap<>(dataTracking.member.size());
			// Maps dimension number to the view id configured on the business model; each member
			// lookup below uses the view of its own dimension.
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
			List<TemplateDist> templateDists = new LinkedList<>();
			// Only REPORT or TASK adds distributions; any other process type leaves the list empty
			// and the method returns early.
			if (ProcessTypeEnum.REPORT == processTypeEnum) {
				templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
			}
			if (ProcessTypeEnum.TASK == processTypeEnum) {
				templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
			}
			if (templateDists.isEmpty()) {
				log.info("getReportProcessIds.templateDists isEmpty");
				return Collections.emptyList();
			}

			// 2. 查询任务分配
			Set<Long> taskListOrRptSchemaIds = templateDists.stream().filter(t -> IDUtils.isNotNull(t.taskId)).map(t -> t.taskId).collect(Collectors.toCollection(LinkedHashSet::new));
			// Receives org view ids found through scheme assignments and task lists. The ids
			// passed are the TemplateDist taskId values, which are scheme ids for REPORT and task
			// ids for TASK.
			Map<Long, Long> orgViewIdMap = new HashMap<>(16);
			log.info("getReportProcessIds.assignId:" + dataTracking.assignId + " taskListId:" + dataTracking.taskListId);
			// Both lookups always run and write into the same map, so a map key is either an
			// assign id or a task list id; only the values are used afterwards.
			querySchemeAssign(taskListOrRptSchemaIds, memberIdMap, modelCache, orgViewIdMap, dataTracking);
			// A live view of the map's values, used in step 5.2 to find the entity's parents in
			// every org view.
			Collection<Long> entViewIds = orgViewIdMap.values();
			log.info("getReportProcessIds.OrgViewId:" + viewIds.get(SysDimensionEnum.Entity.getNumber()));
			// 3.查询报表维度成员
			for (Entry<String, String> entry : dataTracking.member.entrySet()) {
				// The member is looked up first in the business model view of its dimension.
				Dimension _dimension = modelCache.getDimension(entry.getKey());
				Long _viewId = viewIds.get(_dimension.getNumber());
				Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
				// Falls back to the dimension structure when the member is outside that view; a
				// member found in neither is left out of both id maps.
				if (tmpMember == null) {
					tmpMember = _dimension.getStructOfMember(entry.getValue());
				}
				if (tmpMember != null) {
					memberIdMap.put(entry.getKey(), tmpMember.getId());
					dimMemberIds.put(_dimension.getId(), tmpMember.getId());
				}
			}

			// 4. 查询模板
			Long entityId = memberIdMap.get("Entity");
			// Entity is the only required dimension. The exception thrown here passes through the
			// catch with its message kept.
			if (IDUtils.isNull(entityId)) {
				throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
			}
			// These ids may be null; periodId null makes addBpYearAllChildMember return without
			// adding any period.
			Long periodId = memberIdMap.get("BudgetPeriod");
			Long versionId = memberIdMap.get("Version");
			Long dataTypeId = memberIdMap.get("DataType");
			log.info("getReportProcessIds.entityId:" + entityId + " periodId:" + periodId + " versionId:" + versionId + " dataTypeId:" + dataTypeId);

			// A LinkedHashSet keeps first-seen order and drops duplicates when several schemes or
			// tasks share a template.
			Set<Long> templateIds = templateDists.stream().map(t -> t.templateId).collect(Collectors.toCollection(LinkedHashSet::new));
			log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));
			Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
			// Loads number and name for each template; the map also decides which process rows can
			// be returned, since rows with templates missing from it are skipped.
			DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,number,name", new QFilter("id", "in", templateIds).toArray());
			if (templates != null) {
				// On duplicate ids the later record wins instead of throwing.
				templateMap = templates.stream().collect(Collectors.toMap(t->t.getLong("id"),t->t,(existing,replacement)->replacement));
			}

		// 5.按维度成员引用过滤模板
		Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "filterQuote", new Object[] {
				dataTracking.modelId, dataTracking.busModelId, templateIds, new HashMap<>(0), CollectionUtils.asList(dimMemberIds)
		});
		// Only a Set result narrows the templates; any other result, including null, leaves all
		// templates in place. templateMap is not narrowed, so the current process can still match
		// a filtered-out template.
		if (result instanceof Set) {
			templateIds.retainAll((Set<Long>) result);
			log.info("ReportSDK-filter-template:" + JSON.toJSONString(templateIds));
		}
		// These sets are reused across rounds 5.1 to 5.4 and cleared between them, so each round
		// queries only its own entities and periods.
		Set<Long> _allEntityIds = new LinkedHashSet<>();
		Set<Long> _allParentEntityIds = new LinkedHashSet<>();
		Set<Long> _allPeriodIds = new LinkedHashSet<>();
		List<Member> entityParents = null;

		Map<Long, ReportProcessPojo> reportProcessMap = new HashMap<>(16);
		List<ReportProcessPojo> rptProcess;
		String bpDimNum;
		Dimension _dimension;
		boolean lessFindNum;
		// Runs before and regardless of the template check, so the selected process is always the
		// first entry when it exists and counts toward the configured limit.
		getCurrReportProcessMap(dataTracking, modelCache, viewIds, templateMap, _allEntityIds, _allPeriodIds, reportProcessMap);
		// When quote filtering removed every template, only the current process can be in the map.
		if (!templateIds.isEmpty()) {
			bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();
			_dimension = modelCache.getDimension(bpDimNum);
			// Seeds the period set with the tracked period plus its whole year, for example a
			// month adds the year and all quarters and months under it.
			addBpYearAllChildMember(_dimension, periodId, _allPeriodIds);
			log.info("queryReportProcess sql params: modelid = " + dataTracking.modelId + ",templateIds="
					+ templateIds + ",_allPeriodIds=" + _allPeriodIds + ",dataTypeId=" + dataTypeId + ",versionId=" + versionId);
			// 5.1 查询本组织在当前年度期间的报表流程
			_allEntityIds.add(entityId);
			// Round 5.1 runs without a count check: the tracked entity over the year's periods.
			getReportProcessMap(dataTracking, modelCache, viewIds, templateIds, templateMap, _allEntityIds, _allPeriodIds, reportProcessMap);
			// Cleared so the next round queries parents only, not the entity again.
			_allEntityIds.clear();

			// 5.2 数量不足时查询上级组织
			_dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
			// For each org view, the view's parent chain is used; when the view id does not
			// resolve, the parent chain of the whole dimension is used instead.
			for (Long entViewId:entViewIds) {
				View _view = _dimension.getView(entViewId);
				// entityParents is reassigned per view; only the accumulated id set is used
				// afterwards.
				entityParents = _view != null ? _view.getParents(entityId) : _dimension.getParents(entityId);
				entityParents.forEach(e -> _allParentEntityIds.add(e.getId()));
			}
			// The parent set is the union over every org view found in step 2. If no view ids were
			// found, or the entity has no parents, it stays empty and the query below finds nothing.
			_allEntityIds.addAll(_allParentEntityIds);
			// Each later round runs only while fewer processes than the configured number have
			// been found.
			lessFindNum = isLessFindNum(reportProcessMap);
			if (lessFindNum) {
				getReportProcessMap(dataTracking, modelCache, viewIds, templateIds, templateMap, _allEntityIds, _allPeriodIds, reportProcessMap);
			}
			_allEntityIds.clear();

			// 5.3 数量不足时查询本组织的偏移期间
			_allEntityIds.add(entityId);
			// The period set is replaced, not extended: rounds 5.3 and 5.4 query only the
			// year-offset periods.
			_allPeriodIds.clear();
			// With a configured offset of 2, periods one and two years before and after the
			// tracked period are added together with their parents and children.
			addOffsetBpMember(dataTracking, modelCache, _allPeriodIds);
			lessFindNum = isLessFindNum(reportProcessMap);
			if (lessFindNum) {
				getReportProcessMap(dataTracking, modelCache, viewIds, templateIds, templateMap, _allEntityIds, _allPeriodIds, reportProcessMap);
			}
			_allEntityIds.clear();

			// 5.4 数量不足时查询上级组织的偏移期间
			_allEntityIds.addAll(_allParentEntityIds);
			// Round 5.4 reuses the offset periods from 5.3 with the parent entities from 5.2.
			lessFindNum = isLessFindNum(reportProcessMap);
			if (lessFindNum) {
				getReportProcessMap(dataTracking, modelCache, viewIds, templateIds, templateMap, _allEntityIds, _allPeriodIds, reportProcessMap);
			}
		}

		// 6. 转换格式
		rptProcess = getReportProcessByQuote(dataTracking, modelCache, viewIds, templateDists, reportProcessMap, processTypeEnum);
		// Results are the quote-expanded entries; a process with no quote of the requested type
		// does not appear even if it was found above.
		log.info("getReportProcessIds.rptProcess:" + JSON.toJSONString(rptProcess));
		return rptProcess;

		} catch (Exception e) {
			// Wrapping a KDBizException again keeps only its message, so the caller sees business
			// errors unchanged in text.
			if (e instanceof KDBizException) {
				throw new KDBizException(e.getMessage());
			}
			log.error("getReportProcessIds" + ExceptionUtils.getStackTrace(e), e);

			throw new KDBizException(ResManager.loadKDString("联查报表异常，请联系管理员。", "", "epm-eb-common"));
		}

	}

	// 查询当前选择的报表流程
	private void getCurrReportProcessMap(DataTracking dataTracking, IModelCacheHelper modelCache,
												Map<String, Long> viewIds, Map<Long, DynamicObject> templateMap, Set<Long> _allEntityIds,
												Set<Long> _allPeriodIds, Map<Long, ReportProcessPojo> reportProcessMap) {
		/**
		 * 查询当前选择的报表流程数据作为当前数据，不管是否过滤公式
		 */
		SqlBuilder sql = new SqlBuilder();
		// Selects the same columns as the round queries so queryReportProcess can map both kinds
		// of row the same way.
		sql.append(
				"select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess where fmodel = ?",
				dataTracking.modelId);

		// Matches the selected process by id only; a null reportProcessId binds null and normally
		// returns no row.
		sql.append(" and fid = ?", dataTracking.reportProcessId);
		log.info("queryCurrReportProcess sql = " + sql);
		queryReportProcess(modelCache, viewIds, templateMap, reportProcessMap, sql);
	}

	// 查询条件是否足够
	private boolean isLessFindNum(Map<Long, ReportProcessPojo> reportProcessMap) {
		// Reads the configured limit on each call, so rounds see the current setting.
		int findRptProcessNum = CommonUtils.getFindRptProcessNum();
		return reportProcessMap.size() < findRptProcessNum;
	}

	// 添加偏移期间
	private void addOffsetBpMember(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Set<Long> _allPeriodIds) {

		// 按配置的期间数，向前和向后按年偏移查找期间
		String bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();
		// Used only to collect parents and children of each offset member.
		Dimension dimension = modelCache.getDimension(bpDimNum);

		// A value of 0 or less makes both loops run zero times, leaving the period set empty.
		int offsetNum = CommonUtils.getDataTracePeriodNum();
		// Looked up by dimension number, so the member map must contain a BudgetPeriod entry.
		String bpMemNum = dataTracking.member.get(bpDimNum);
		// Offsets are computed only for period numbers starting with "FY"; for any other number
		// the set stays empty and 5.3 and 5.4 find nothing.
		if (bpMemNum.startsWith("FY")) {

			// With no dot, for example "FY2024", the year key is used; with a dot, for example
			// "FY2024.M03", the part after the dot ("M03") is used as the period to shift.
			String definePeriod = PeriodEnum.Y.getKey();
			if (bpMemNum.contains(".")) {
				definePeriod = bpMemNum.substring(bpMemNum.indexOf('.') + 1);
			}
			// 前推
			for (int i = 1; i <= offsetNum; i++) {
				// Forward offsets are 1 to offsetNum years; an offset that lands outside the
				// dimension returns null and is skipped.
				Member memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNum, null, bpMemNum, i, definePeriod);
				if (memberOffset != null) {
					addBpParentAndChildMember(dimension, memberOffset.getId(), _allPeriodIds);
				}
			}
			// 倒推
			int negOffsetNum = - offsetNum;
			// range equals offsetNum when it is positive; the loop never runs when offsetNum is 0,
			// so the modulo never divides by zero.
			int range = Math.abs(negOffsetNum);
			for (int i = 0; i < offsetNum; i++) {
				// With offsetNum 3: i=0 gives -1, i=1 gives -2, i=2 gives -3; since i is below
				// range, the modulo never wraps.
				int val = -(i % range + 1); // -1,-2,-3
				Member memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNum, null, bpMemNum, val, definePeriod);
				if (memberOffset != null) {
					addBpParentAndChildMember(dimension, memberOffset.getId(), _allPeriodIds);
				}
			}
		}

	}

	//报表流程期间支持年累计下钻
	private void addBpYearAllChildMember(Dimension _dimension, Long periodId, Set<Long> _allPeriodIds) {
		// Looked up without a view, so any member of the dimension is accepted; an unknown id adds
		// nothing at all.
		Member periodMember = _dimension.getMember(null, periodId);
		if (periodMember == null) {
			return;
		}
		// The year is the first ancestor at level 2; if the period itself is at level 2 it is
		// treated as the year.
		List<Member> parents = _dimension.getParents(periodId);
		// When neither the ancestors nor the period are at level 2, only the period itself is
		// added.
		Member yearMember = parents.stream()
				.filter(m -> m.getLevel() == 2)
				.findFirst()
				.orElse(periodMember.getLevel() == 2 ? periodMember : null);
		// The period is added even when no year is found, so the round still has at least one
		// period to query.
		_allPeriodIds.add(periodId);
		if (yearMember == null) {
			return;
		}
		// Adds the year and every member under it, so a query on one month also finds processes stored on
		// the year, its quarters or its other months.
		yearMember.iterate(m -> _allPeriodIds.add(m.getId()));
	}

	// 添加期间的父级和自己下层关系集合
	private void addBpParentAndChildMember(Dimension _dimension, Long periodId, Set<Long> _allPeriodIds) {
		// Adds the whole ancestor chain, so processes stored on a quarter or year containing the
		// offset period are matched.
		List<Member> periodParents = _dimension.getParents(periodId);
		_allPeriodIds.add(periodId); // 添加当前的期间
		periodParents.forEach(e -> _allPeriodIds.add(e.getId()));

		// Then every descendant, so processes stored on finer periods under the offset period also
		// match.
		Member budgetPeriodMember = _dimension.getMember(null, periodId);
		_allPeriodIds.addAll(budgetPeriodMember.getAllMembers().stream().map(BaseCache::getId)
				.collect(Collectors.toList()));
	}

	/**
	 * Runs one round: processes of the model whose template, entity and period fall in the given
	 * sets. Results merge into reportProcessMap by process id.
	 */
	private void getReportProcessMap(@NotNull DataTracking dataTracking,
									 @NotNull IModelCacheHelper modelCache, Map<String, Long> viewIds,
									 Set<Long> templateIds, Map<Long, DynamicObject> templateMap, Set<Long> _allEntityIds,
									 Set<Long> _allPeriodIds, Map<Long, ReportProcessPojo> reportProcessMap) {
		// An empty entity or period set matches nothing.
		if (CollectionUtils.isEmpty(_allEntityIds) || CollectionUtils.isEmpty(_allPeriodIds)) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append(
				"select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess where fmodel = ?",
				dataTracking.modelId);
		// templateIds is never empty here, because the caller only runs rounds inside its
		// non-empty check.
		sql.append(" and ", new Object[0]).appendIn("ftemplate", templateIds.toArray());
		sql.append(" and ", new Object[0]).appendIn("fentity", _allEntityIds.toArray());
		sql.append(" and ", new Object[0]).appendIn("fperiod", _allPeriodIds.toArray());
		log.info("queryReportProcess sql = " + sql);
		log.info("queryReportProcess sql params: _allEntityIds = " + _allEntityIds);
		queryReportProcess(modelCache, viewIds, templateMap, reportProcessMap, sql);

	}

	/**
	 * Maps each row to a ReportProcessPojo and stops once the map holds the configured number. The
	 * check comes after the put, so a call made when the map is already full still adds one row.
	 */
	private void queryReportProcess(@NotNull IModelCacheHelper modelCache, Map<String, Long> viewIds,
			Map<Long, DynamicObject> templateMap, Map<Long, ReportProcessPojo> reportProcessMap, SqlBuilder sql) {
		// Read once per query so that the limit stays fixed during the loop.
		int findRptProcessNum = CommonUtils.getFindRptProcessNum();
		try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql);) {
			if (ds != null) {
				for (Row row : ds) {
					// The entity is resolved in the business model's Entity view first, then in
					// the dimension structure, as in step 3.
					Member entity = modelCache.getMember("Entity",
							viewIds.get("Entity"), row.getLong("fentity"));
					if (entity == null) {
						Dimension dimension = modelCache.getDimension("Entity");
						entity = dimension.getStructOfMember(row.getLong("fentity"));
					}
					Member version = modelCache.getMember("Version", null,
							row.getLong("fversion"));
					Member datatype = modelCache.getMember("DataType", null,
							row.getLong("fdatatype"));
					Member period = modelCache.getMember("BudgetPeriod", null,
							row.getLong("fperiod"));
					// Templates are matched through templateMap, which holds every template found
					// in step 1, not only those kept by quote filtering.
					DynamicObject _template = templateMap.get(row.getLong("ftemplate"));

					// Rows with unknown templates are skipped before the pojo is built, so they
					// never count toward the limit.
					if (_template == null) {
						continue;
					}
					// 添加返回结果
					Long rptProcessId = row.getLong("fid");
					ReportProcessPojo rptProc = new ReportProcessPojo();

					rptProc.setReportProcessIdLong(rptProcessId);

					rptProc.setTemplatePojo(new TemplatePojo());
					rptProc.getTemplatePojo().setTemplateIdLong(row.getLong("ftemplate"));
					rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number"));
					rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name"));

					// Records dimension number to member number for each resolved member;
					// dimensions whose member no longer resolves are left out of both this map and
					// the member list.
					Map<String, String> dimAndMemNumMap = new HashMap<>(4);

					rptProc.setMemberPojoList(new ArrayList<>(4));
					if (entity != null) {
						rptProc.getMemberPojoList().add(MemberPojo.of(entity));
						dimAndMemNumMap.put(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
					}
					if (version != null) {
						rptProc.getMemberPojoList().add(MemberPojo.of(version));
						dimAndMemNumMap.put(SysDimensionEnum.Version.getNumber(), version.getNumber());

					}
					if (datatype != null) {
						rptProc.getMemberPojoList().add(MemberPojo.of(datatype));

						dimAndMemNumMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getNumber());
					}
					if (period != null) {
						rptProc.getMemberPojoList().add(MemberPojo.of(period));
						dimAndMemNumMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period.getNumber());
					}
					rptProc.setDimAndMemNumMap(dimAndMemNumMap);

					rptProc.setStatusString(row.getString("fstatus"));
					// Keyed by process id, so a process found again in a later round overwrites
					// its earlier entry instead of adding a second one.
					reportProcessMap.put(rptProcessId, rptProc);
					// Stops once the configured count is reached. Ids already present are replaced,
					// not added twice.
					if (reportProcessMap.size() >= findRptProcessNum) {
						log.info("reportProcessMap.size() >= " + findRptProcessNum);
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns found processes into results, one per quote of the requested type. One process quoted
	 * from two tasks yields two results that share the same template, members and status objects.
	 */
	private List<ReportProcessPojo> getReportProcessByQuote(@NotNull DataTracking dataTracking,
			IModelCacheHelper modelCache, Map<String, Long> viewIds, List<TemplateDist> templateDists,
			Map<Long, ReportProcessPojo> reportProcessMap, ProcessTypeEnum processTypeEnum) {
		List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(128);
		// Variables and quotes are queried only when at least one process was found; otherwise the
		// result is empty.
		if (!reportProcessMap.isEmpty()) {
			// Maps each task list or assign id to its variable values by dimension, and is looked
			// up per quote below.
			Map<Long, Map<String, Map<String,String>>> taskListOrAssignVarNumMap = queryVariable(dataTracking, templateDists, modelCache, viewIds);

			//查出存在引用关系的报表组织数据
			Set<Long> rptProcessIds = reportProcessMap.values()
					.stream()
					.map(ReportProcessPojo::getReportProcessIdLong)
					.collect(Collectors.toSet());
			// Returns quotes grouped by process type; only the group matching processTypeEnum is
			// used.
			Map<ProcessTypeEnum,Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance()
					.getReportProcessQuote(rptProcessIds, dataTracking.modelId);
			for (Map.Entry<ProcessTypeEnum,Set<ReportProcessQuote>> entry : reportProcessQuoteMap.entrySet()) {
				ProcessTypeEnum _processTypeEnum = entry.getKey();
				if (_processTypeEnum != processTypeEnum) {
					continue;
				}
				Set<ReportProcessQuote> reportProcessQuoteSet = entry.getValue();
				for (ReportProcessQuote reportProcessQuote : reportProcessQuoteSet) {
					// The quote's process id came from this map's own ids, so the lookup is
					// expected to find the found process.
					ReportProcessPojo reportProcessPojo = reportProcessMap.get(reportProcessQuote.getReportProcessId());
					ReportProcessPojo rptProc = new ReportProcessPojo();
					rptProc.setReportProcessIdLong(reportProcessQuote.getReportProcessId());
					rptProc.setReportOrTaskIdLong(reportProcessQuote.getReportOrTaskIdLong());
					// The variable key depends on the type: TASK uses sourceId as task list id,
					// REPORT uses sourceId2 as assign id.
					Long taskListOrAssignId = reportProcessQuote.getSourceId();
					if (_processTypeEnum == ProcessTypeEnum.TASK) {
						rptProc.setTaskListIdLong(reportProcessQuote.getSourceId());
						rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
					}else {
						rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
						taskListOrAssignId = reportProcessQuote.getSourceId2();
					}
					// Owners with no variables give null here, not an empty map.
					rptProc.setVarValueMap(taskListOrAssignVarNumMap.get(taskListOrAssignId));
					rptProc.setTemplatePojo(reportProcessPojo.getTemplatePojo());
					rptProc.setMemberPojoList(reportProcessPojo.getMemberPojoList());
					rptProc.setStatusString(reportProcessPojo.getStatusString());
					rptProc.setDimAndMemNumMap(reportProcessPojo.getDimAndMemNumMap());
					// sourceId3 is passed through as the entity view and sourceId2 as the task or
					// assign id, for both types.
					rptProc.setEntityView(reportProcessQuote.getSourceId3());
					rptProc.setTaskOrAssignId(reportProcessQuote.getSourceId2());
					rptProcess.add(rptProc);
				}
			}
		}
		return rptProcess;
	}

    /**
     * 获取指定模板的报表流程
     */
	public List<ReportProcessPojo> getReportProcessIdsNew(@NotNull DataTracking dataTracking,
										   @NotNull IModelCacheHelper modelCache, ProcessTypeEnum processTypeEnum, List<Long> reportTemplates) {
		// Same preconditions as getReportProcessIds, but failures below are not wrapped and
		// propagate as thrown.
		if (IDUtils.isNull(dataTracking.modelId) || IDUtils.isNull(dataTracking.busModelId) || dataTracking.member == null) {
			return Collections.emptyList();
		}
		// 1.查询报表维度成员
		Map<String, Long> memberIdMap = Maps.newHashMapWithExpectedSize(64);
		// Members are resolved only in the business model view, with no structure fallback, so an
		// Entity outside the view triggers the exception below.
		Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
		for (Entry<String, String> entry : dataTracking.member.entrySet()) {
			Dimension _dimension = modelCache.getDimension(entry.getKey());
			Long _viewId = viewIds.get(_dimension.getNumber());
			Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
			if (tmpMember != null) {
				memberIdMap.put(entry.getKey(), tmpMember.getId());
			}
		}

		// 2.查询报表模板
		Long entityId = memberIdMap.get("Entity");
		// Only the entity comes from the member map; version, data type and period come straight
		// from the DataTracking ids.
		if (IDUtils.isNull(entityId)) {
			throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
		}
		// Any type other than REPORT or TASK leaves this empty, so the method returns an empty
		// list.
		List<TemplateDist> templateDists = new LinkedList<>();
		if (ProcessTypeEnum.REPORT == processTypeEnum) {
			templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
		} else if (ProcessTypeEnum.TASK == processTypeEnum) {
			templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
		}
		// All distributed templates are queried, but only those in reportTemplates can produce
		// results, because only they enter templateDistMap.
		Set<Long> templateIds = templateDists.stream().map(t -> t.templateId).collect(Collectors.toCollection(LinkedHashSet::new));
		Map<Long, List<TemplateDist>> templateDistMap = new HashMap<>(templateDists.size());
		// Groups distributions by template, so one process row yields one result for each scheme
		// or task that uses the template.
		templateDists.stream().filter(t -> reportTemplates.contains(t.templateId)).forEach(t -> templateDistMap.computeIfAbsent(t.templateId, f -> new ArrayList<>()).add(t));
		log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));
		Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,number,name", new QFilter("id", "in", templateIds).toArray());
		if (templates != null) {
			// Without a merge function, a duplicate template id would throw here.
			templateMap = templates.stream().collect(Collectors.toMap(t->t.getLong("id"),t->t));
			// Drops ids with no template record, so the process query never asks for unknown
			// templates.
			templateIds.retainAll(templateMap.keySet());
		}

		// 3.查询报表流程
		List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(64);
		// An empty template set skips the query and returns an empty list.
		if (!templateIds.isEmpty()) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess where fmodel = ?", dataTracking.modelId);
			sql.append(" and ", new Object[0]).appendIn("ftemplate", templateIds.toArray());
			// Each filter is an exact match, so only processes stored on exactly this entity,
			// version, data type and period are returned.
			sql.append(" and fentity = ?", entityId);
			sql.append(" and fversion = ?", dataTracking.versionId);
			sql.append(" and fdatatype = ?", dataTracking.dataTypeId);
			sql.append(" and fperiod = ?", dataTracking.budgetPeriodId);
			try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						Member entity = modelCache.getMember("Entity",
								viewIds.get("Entity"), row.getLong("fentity"));
						Member version = modelCache.getMember("Version", null,
								row.getLong("fversion"));
						Member datatype = modelCache.getMember("DataType", null,
								row.getLong("fdatatype"));
						Member period = modelCache.getMember("BudgetPeriod", null,
								row.getLong("fperiod"));
						// Rows whose template is not in reportTemplates give null and are skipped.
						List<TemplateDist> _templates = templateDistMap.get(row.getLong("ftemplate"));

						if (_templates != null) {
							for (TemplateDist _dist : _templates) {
								// 添加返回结果
								ReportProcessPojo rptProc = new ReportProcessPojo();
								rptProc.setReportProcessIdLong(row.getLong("fid"));
								rptProc.setReportOrTaskIdLong(_dist.taskId);
								rptProc.setTaskListIdLong(_dist.taskListId);
								// A distribution with a task list is a task distribution and one
								// without is a scheme distribution; entries of the other type are
								// skipped.
								if (IDUtils.isNotNull(rptProc.getTaskListIdLong())) {
									if (ProcessTypeEnum.TASK != processTypeEnum) {
										continue;
									}
									rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
								} else {
									if (ProcessTypeEnum.REPORT != processTypeEnum) {
										continue;
									}
									rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
								}

								// The template number and name stay unset if the record was not
								// found, but the id is always filled.
								rptProc.setTemplatePojo(new TemplatePojo());
								rptProc.getTemplatePojo().setTemplateIdLong(_dist.templateId);
								DynamicObject _template = templateMap.get(_dist.templateId);
								if (_template != null) {
									rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number"));
									rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name"));
								}

								rptProc.setMemberPojoList(new ArrayList<>(4));
								if (entity != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(entity));
								}
								if (version != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(version));

								}
								if (datatype != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(datatype));
								}
								if (period != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(period));
								}
								rptProc.setStatusString(row.getString("fstatus"));
								rptProcess.add(rptProc);
							}
						}
					}
				}
			}
		}
		return rptProcess;
	}

	// 查询报表方案中的报表模板
	private List<TemplateDist> queryTemplateIdByReport(@NotNull DataTracking dataTracking,
			@NotNull IModelCacheHelper modelCache, Map<String, Long> memberIdMap) {
		// Only active schemes (status '1') of this model and business range are read; each
		// template-org row gives one distribution.
		SqlBuilder sql = new SqlBuilder();
		// memberIdMap and modelCache are not consulted, so every template of every active scheme
		// is returned regardless of organisation.
		sql.append(
				"select s.fid, s.forgviewid, t.ftemplateid, t.fapplytemplateid, t.forgid, t.forgrange from t_eb_templateorg t join t_eb_rptscheme s on t.fschemeid = s.fid where s.fmodelid = ? and s.fbizrangeid = ? and s.fstatus = '1'",
				dataTracking.modelId, dataTracking.busModelId);
		List<TemplateDist> templateDists = Lists.newLinkedList();
		Set<String> templateKeys = new LinkedHashSet<>();
		log.info("queryTemplateIdByReport sql=" + sql + " params: dataTracking.modelId=" + dataTracking.modelId + ",dataTracking.busModelId=" + dataTracking.busModelId + "dataTracking.rptSchemaId=" + dataTracking.rptSchemaId + ",dataTracking.templateId" + dataTracking.templateId);
		try (DataSet ds = DB.queryDataSet("queryTemplateBySchema", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					TemplateDist templateDist = new TemplateDist();
					// ftemplateid takes precedence; fapplytemplateid is used only when it is
					// empty.
					templateDist.templateId = row.getLong("ftemplateid");
					if (IDUtils.isNull(templateDist.templateId)) {
						templateDist.templateId = row.getLong("fapplytemplateid");
						templateDist.isAppleTemplate = true;
					}
					// The scheme id is stored as taskId, so later code treats scheme and task ids
					// uniformly for assignment lookups.
					templateDist.taskId = row.getLong("fid");
					// Dedup key scheme id plus template id: for example scheme 10 with template 20
					// gives "10_20", and a second org row with the same pair is dropped.
					String templateKey = "" + templateDist.taskId + '_' + templateDist.templateId;
					if (templateKeys.add(templateKey)) {
						templateDists.add(templateDist);
					}
				}
			}
		}
		log.info("queryTemplateIdByReport templateKeys=" + templateKeys);
		return templateDists;
	}

	// 查询业务模型下任务中已下发的报表模板
	private List<TemplateDist> queryTemplateIdByTask(@NotNull DataTracking dataTracking,
			@NotNull IModelCacheHelper modelCache, Map<String, Long> memberIdMap) {
		// Three queries follow in order: task lists of this model and business model, then their
		// tasks with an issued save record, then the templates of those tasks.
		Set<Long> taskListIds = new HashSet<>();

		SqlBuilder sql = new SqlBuilder();
		// No task list means no task can be issued, so the method returns before the task queries.
		sql.append("select fid from t_eb_tasklist where fmodelid = ? and fbizmodelid = ?",  dataTracking.modelId, dataTracking.busModelId);
		log.info("queryTaskListId sql=" + sql + " params: dataTracking.modelId=" + dataTracking.modelId + ",dataTracking.busModelId=" + dataTracking.busModelId);
		try (DataSet ds = DB.queryDataSet("queryTaskListId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					taskListIds.add(row.getLong("fid"));
				}
			}
		}
		if (taskListIds.isEmpty()) {
			return Collections.emptyList();
		}

		// 1. 查询已下发的任务
		sql = new SqlBuilder();
		// A task qualifies only when a save row with status '1' exists for it within the same task
		// lists.
		sql.append("select fid, ftasklistid from t_eb_task where ", new Object[0]).appendIn("ftasklistid",
				taskListIds.toArray());
		sql.append(" and fid in (select ftaskid from t_eb_tasksave where ", new Object[0])
				.appendIn("ftasklistid", taskListIds.toArray())
				.append(" and ftaskstatus = '1')", new Object[0]);

		log.info("queryTaskId sql=" + sql + " params: taskListIds=" + taskListIds);
		// Maps task id to its task list id, used to fill taskListId on each distribution.
		Map<Long, Long> taskIds = new LinkedHashMap<>();
		try (DataSet ds = DB.queryDataSet("queryTaskId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					taskIds.put(row.getLong("fid"), row.getLong("ftasklistid"));
				}
			}
		}
		List<TemplateDist> templateDists = Lists.newLinkedList();
		if (!taskIds.isEmpty()) {
			Set<String> templateKeys = new LinkedHashSet<>();
			// 2. 查询任务关联的报表模板
			sql = new SqlBuilder();
			sql.append(
					"select t.fid, t.ftaskid, t.forgid, t.forgrange, t.forgviewid, tt.ftemplateid from t_eb_tasksave t join t_eb_taskreftemplate tt on t.ftaskid = tt.fid where ",
					new Object[0]);
			// Only tasks from the previous query are read, and again only saves with status '1'.
			sql.appendIn("t.ftaskid", taskIds.keySet().toArray());
			sql.append(" and t.ftaskstatus = '1'", new Object[0]);
			// When a template id is given in the context, only that template is returned.
			if(IDUtils.isNotNull(dataTracking.templateId)){
				sql.append(" and tt.ftemplateid = ?", dataTracking.templateId);
			}

			log.info("queryTemplateByTask sql=" + sql + " params: taskIds.keySet()=" + taskIds.keySet() + ",dataTracking.templateId" + dataTracking.templateId);
			try (DataSet ds = DB.queryDataSet("queryTemplateByTask", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						TemplateDist templateDist = new TemplateDist();
						templateDist.templateId = row.getLong("ftemplateid");
						templateDist.taskId = row.getLong("ftaskid");
						// Setting taskListId marks the distribution as a task one for later type
						// checks.
						templateDist.taskListId = taskIds.get(templateDist.taskId);
						// Same dedup rule as report schemes: one entry per task and template pair.
						String templateKey = "" + templateDist.taskId + '_' + templateDist.templateId;
						if (templateKeys.add(templateKey)) {
							templateDists.add(templateDist);
						}
					}
				}
			}
			log.info("queryTemplateIdByTask templateKeys=" + templateKeys);
		}
		return templateDists;
	}

	/**
	 * Collects variable values for task lists and scheme assignments into one map keyed by owner
	 * id. Task list variables are read first, then scheme variables, then both are resolved to
	 * member numbers.
	 */
	private Map<Long, Map<String, Map<String,String>>> queryVariable(DataTracking dataTracking,
			List<TemplateDist> templateDists, IModelCacheHelper modelCache, Map<String, Long> viewIds) {
		if(CollectionUtils.isEmpty(templateDists)){
			return Collections.emptyMap();
		}
		Map<Long, Map<Long, Long>> taskListOrAssignVarMap = Maps.newLinkedHashMap();
		// Only task distributions carry a task list id; scheme distributions are handled by
		// querySchemeVariable.
		Set<Long> taskListOrRptSchemaIds = templateDists.stream()
				.filter(templateDist -> IDUtils.isNotNull(templateDist.taskListId))
				.map(templateDist -> templateDist.taskListId)
				.collect(Collectors.toSet());
		String taskSqlPart = "select fid, fvariablenumber, fvariablejsontext from t_eb_taskvariableset where ";
	    // Fills owner id to (variable id to member id) from the task variable table, keyed by task
	    // list id.
	    queryVariable(taskSqlPart, taskListOrRptSchemaIds, taskListOrAssignVarMap);
	    // Adds scheme variables keyed by assign id into the same map. An assign id equal to a task
	    // list id would merge into one entry.
	    querySchemeVariable(dataTracking, templateDists, taskListOrAssignVarMap);
	    Map<Long,Map<String,Map<String,String>>> taskListOrAssignVarNumMap = queryTaskListOrAssignVariable(modelCache, viewIds, taskListOrAssignVarMap);
	    log.info("queryVariable taskListOrAssignVarNumMap=" + taskListOrAssignVarNumMap);
		return taskListOrAssignVarNumMap;
	}

	/**
	 * Converts variable ids and member ids into readable values: owner id to dimension number to
	 * ("variable number!variable name" to member number). For example a BudgetPeriod variable
	 * numbered V1 named Month whose member resolves to "FY2024.M03" gives {"BudgetPeriod":
	 * {"V1!Month": "FY2024.M03"}}.
	 */
	private Map<Long, Map<String,Map<String,String>>> queryTaskListOrAssignVariable(IModelCacheHelper modelCache, Map<String, Long> viewIds, Map<Long, Map<Long, Long>> taskListOrAssignVarMap) {
		Map<Long,Map<String,Map<String,String>>> taskListOrAssignVarNumMap = new HashMap<>(16);
		Set<Long> varIdSet = new HashSet<>(16);
		// All variable ids are gathered first so the variable records are loaded in one query.
		for(Entry<Long, Map<Long, Long>> entry : taskListOrAssignVarMap.entrySet()) {
			varIdSet.addAll(entry.getValue().keySet());
		}
		Map<Long, DynamicObject> varValues = new HashMap<>();
		// With no variables the query is skipped, and each owner still gets an empty map below.
		if(!varIdSet.isEmpty()) {
			DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable"
								, "id,number,name,dimension.id,dimension.number", new QFilter("id", "in", varIdSet).toArray());
			for (DynamicObject variable : variables) {
				varValues.put(variable.getLong("id"), variable);
			}
		}
		// Every owner gets an entry, even one whose variables all fail to resolve.
		for(Entry<Long, Map<Long, Long>> entry : taskListOrAssignVarMap.entrySet()) {
			Long taskListOrAssignId = entry.getKey();
			Map<Long, Long> dimVarMap = entry.getValue();
			Map<String,Map<String,String>> varNameNumMap = new HashMap<>(16);
			for (Map.Entry<Long, Long> dimVarEntry : dimVarMap.entrySet()) {
				Long varId = dimVarEntry.getKey();
				Long memId = dimVarEntry.getValue();
				DynamicObject variable = varValues.get(varId);
				// A variable without a record, e.g. deleted since it was set, is skipped.
				if (variable == null) {
					continue;
				}
				Dimension dimension = modelCache.getDimension(variable.getLong("dimension.id"));
				// The dimension entry is created before the member is checked, so an unresolved
				// member leaves an empty inner map for that dimension.
				Map<String, String> varVal = varNameNumMap.computeIfAbsent(variable.getString("dimension.number"), f -> new HashMap<>());
				if (dimension != null) {
					// The member is looked up in the business model view of the variable's own
					// dimension; a member outside that view is left out.
					Member member = dimension.getMember(viewIds.get(dimension.getNumber()),memId);
					if(member != null){
						// Joining number and name with "!" keeps the key unique even when two
						// variables share a name.
						varVal.put(variable.getString("number")+'!'+variable.getString("name"), member.getNumber());
					}
				}
			}
			taskListOrAssignVarNumMap.put(taskListOrAssignId,varNameNumMap);
		}
		return taskListOrAssignVarNumMap;
	}

	/**
	 * Scheme distributions are those without a task list; their taskId holds the scheme id.
	 */
	private void querySchemeVariable(DataTracking dataTracking, List<TemplateDist> templateDists, Map<Long, Map<Long, Long>> taskListOrAssignVarMap) {
		// isEmptyLong treats the missing task list as a scheme distribution; task distributions
		// are skipped here.
		Set<Long> rptSchemaIds = templateDists.stream().filter(templateDist -> IDUtils.isEmptyLong(templateDist.taskListId)).map(templateDist -> templateDist.taskId).collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(rptSchemaIds)){
			QFilter qFilter = new QFilter("model", "=", dataTracking.modelId);
			qFilter.and("bizrange", "=", dataTracking.busModelId);
			qFilter.and("scheme","in", rptSchemaIds);
			// Finds the assignments of these schemes in this model and business range; their ids
			// are the keys of the scheme variable rows.
			DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "scheme,id", qFilter.toArray());
			Set<Long> schemaAssignIds = query.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			String schemeSqlPart = "select fid, fvariablenumber, fvariablejsontext from t_eb_schemevariable where ";
			// If no assignment is found, queryVariable returns without a query.
			queryVariable(schemeSqlPart, schemaAssignIds, taskListOrAssignVarMap);
		}
	}

	/**
	 * Adds an IN filter on fid to the given select and parses the rows; an empty id set returns at
	 * once, because an empty IN list cannot be queried.
	 */
	private void queryVariable(String sqlPart, Set<Long> taskListOrRptSchemaIds, Map<Long, Map<Long, Long>> taskListOrAssignVarMap) {
		if (CollectionUtils.isEmpty(taskListOrRptSchemaIds)) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append(sqlPart,new Object[0]);
		// fid is the owner id, task list or assign, and becomes the outer key in dealVariables.
		sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
		dealVariables(sql, taskListOrAssignVarMap);
	}

	/**
	 * A null or empty id set skips both lookups, leaving orgViewIdMap empty, so round 5.2 finds no
	 * parents.
	 */
	private void querySchemeAssign(Set<Long> taskListOrRptSchemaIds, Map<String, Long> memberIdMap,
			IModelCacheHelper modelCacheHelper, Map<Long, Long> orgViewIdMap, DataTracking dataTracking) {
		if (taskListOrRptSchemaIds == null || taskListOrRptSchemaIds.isEmpty()) {
			return;
		}
		// Both lookups always run on the same ids, so scheme ids and task ids are each tried as
		// both kinds.
		querySchemeAssignByReport(taskListOrRptSchemaIds, orgViewIdMap);
		querySchemeAssignByTask(taskListOrRptSchemaIds, memberIdMap, modelCacheHelper, orgViewIdMap, dataTracking);
	}

	/**
	 * 根据任务分配找到 【任务列表】
	 */
	private void querySchemeAssignByTask(Set<Long> taskListOrRptSchemaIds, Map<String, Long> memberIdMap,
			IModelCacheHelper modelCacheHelper, Map<Long, Long> orgViewIdMap, DataTracking dataTracking) {
		// [任务相关]: 先找到 【任务列表】
		SqlBuilder sql = new SqlBuilder();
		// Finds the task lists that own the given tasks and records each list's org view.
		sql.append(
				"select fid, fyearid, fdatetypeid, fversionid, forgview from t_eb_tasklist where fid in (select ftasklistid from t_eb_task where ",
				new Object[0]);
		// The IN filter applies to t_eb_task.fid inside the subquery, so the ids are task ids.
		sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
		sql.append(")", new Object[0]);

		try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					// Keyed by task list id; several tasks in one list give one entry.
					orgViewIdMap.put(row.getLong("fid"), row.getLong("forgview"));
				}
			}
		}
	}

	/**
	 * 根据报表方案找到 【报表组织】
	 */
	private void querySchemeAssignByReport(Set<Long> taskListOrRptSchemaIds, Map<Long, Long> orgViewIdMap) {
		// [当前任务组织相关]：先找到【报表组织】
		SqlBuilder sql = new SqlBuilder();
		// Finds scheme assignments of the given schemes and their org view ids, keyed by
		// assignment id.
		sql.append("select sc.fid, fschemeid, fyearid, fdatatypeid, fversionid ,forgviewid from t_eb_schemeassign sc left join t_eb_rptscheme er on sc.fschemeid = er.fid where ", new Object[0]).appendIn("fschemeid", taskListOrRptSchemaIds.toArray());
		try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					// A null org view is stored as null here; the parent lookup then falls back to
					// the dimension when getView does not resolve it.
					orgViewIdMap.put(row.getLong("fid"), row.getLong("forgviewid"));
				}
			}
		}
	}
	/**
	 * Joins the three parts with underscores; for example ("1", "2", "3") gives "1_2_3".
	 */
	private String getPDVKey(String periodId, String dataTypeId, String versionId) {
		return periodId + '_' + dataTypeId + '_' + versionId;
	}

	// 解析变量设置，记录变量与成员的对应关系
	private void dealVariables(SqlBuilder sql, Map<Long, Map<Long, Long>> taskListOrAssignVarMap) {
		// Each row is one variable setting of one owner; the member id sits under "id" in the
		// row's JSON text.
		try (DataSet ds = DB.queryDataSet("queryRefVar", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					String json = row.getString("fvariablejsontext");
					if (StringUtils.isNotEmpty(json)) {
						try {
							// A row whose JSON fails to parse, or is not an object, is skipped
							// without error.
							Map<String, Object> memberMap = (Map<String, Object>) JSON.parseObject(json,
									Map.class);
							if (memberMap != null) {
								Object memberId = memberMap.get("id");
								if (memberId != null) {
									// The inner map is created only when a member id exists, so
									// owners with no valid settings get no entry from this method.
									Map<Long, Long> variableMap = taskListOrAssignVarMap
											.computeIfAbsent(row.getLong("fid"), k -> new HashMap<>(16));
									// fvariablenumber holds the variable's id, read as a long; a
									// later row for the same owner and variable replaces the
									// earlier one.
									variableMap.put(row.getLong("fvariablenumber"), IDUtils.toLong(memberId));
								}
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

}
