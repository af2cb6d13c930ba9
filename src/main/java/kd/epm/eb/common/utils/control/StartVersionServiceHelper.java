/*
 * Loads control-version rows from eb_controlversion and turns them into model objects.
 * queryStartVersion() reads every row as a map keyed by dotted field path. It then adds each model
 * creator's user name under "model.creator.name". getBizModel turns one such map into a BizModel,
 * reading the same keys, so it gets a creator name only from rows produced that way. The overload
 * queryStartVersion(modelId, businessModelId, bizDate) loads instead the single version setting
 * that applies to one model and date.
 */
package kd.epm.eb.common.utils.control;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerializer;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class StartVersionServiceHelper {
	
	/**
	 * getBizModel reads row values back by these exact dotted paths, so renaming or dropping a
	 * path here makes those lookups return null.
	 */
	public static final String FIELDS = "id, effectivetime, invalidtime, "
			+ "model.id, model.name, model.number, model.shownumber, model.reporttype, model.creator.id, model.datasource.id, "
			+ "scenario.id, scenario.name, scenario.number, "
			+ "version.id, version.name, version.number, "
			+ "acversion.id, acversion.name, acversion.number, "
			+ "datatype.id, datatype.name, datatype.number, "
			+ "audittrail.id, audittrail.name, audittrail.number,"
			+ "bussmodel.id,bussmodel.name,bussmodel.number";
	
	/**
	 * Works in two passes so that user names are fetched in one UserUtils call rather than once
	 * per row. Returns null when transDataSet gives null.
	 */
	public static Collection<Map<String, Object>> queryStartVersion() {
		Collection<Map<String, Object>> startVersions = null;
		// No filter and no order are passed, so every control-version row is read. The data set is
		// closed when this block ends, so enrichment works only on the converted maps.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryControlVersion", "eb_controlversion", FIELDS, null, null)) {
			startVersions = CommonServiceHelper.transDataSet(ds);
		}
		
		if (startVersions != null) {
			Set<Long> userIds = new HashSet<>(10);
			Long id = null;
			for (Map<String, Object> data : startVersions) {
				id = IDUtils.toLong(data.get("model.creator.id"));
				if (IDUtils.isNotNull(id)) {
					userIds.add(id);
				}
			}
			
			// If this returns null, no row receives a creator name. A creator id with no matching
			// user gets a null name.
			List<UserInfo> users = UserUtils.getUserInfo(userIds, true);
			if (users != null) {
				Map<Long, String> usernames = new HashMap<>(16);
				for (UserInfo u : users) {
					usernames.put(u.getId(), u.getName());
				}
				
				for (Map<String, Object> data : startVersions) {
					id = IDUtils.toLong(data.get("model.creator.id"));
					if (IDUtils.isNotNull(id)) {
						data.put("model.creator.name", usernames.get(id));
					}
				}
			}
		}
		
		return startVersions;
	}
	
	public static BizModel getBizModel(Map<String, Object> version) {
		// An empty or null map, or a missing or zero model id, yields null rather than a partial
		// model.
		if (version == null || version.isEmpty()) return null;
		// The cast expects "model.id" to already hold a Long.
		Long modelId = (Long) version.get("model.id");
		if (modelId == null || modelId == 0) return null;
		
		DynamicObject model = new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_model"));
		model.set("id",			version.get("model.id"));
		model.set("name",		version.get("model.name"));
		model.set("number",		version.get("model.number"));
		model.set("shownumber",	version.get("model.shownumber"));
		model.set("reporttype",	version.get("model.reporttype"));
		
		// Creator and data source are built as nested objects holding only the id, plus the name
		// for the creator, so BizModel can navigate model.creator and model.datasource.
		DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"));
		user.set("id",			version.get("model.creator.id"));
		user.set("name",		version.get("model.creator.name"));
		model.set("creator", user);
		
		DynamicObject dataSource = new DynamicObject(MetadataServiceHelper.getDataEntityType("epbs_datasource"));
		dataSource.set("id",	version.get("model.datasource.id"));
		model.set("datasource", dataSource);
		
		BizModel bizModel = new BizModel(model);
		bizModel.setStartVersion(getStartVersion(version));
		
		return bizModel;
	}
	
	public static DynamicObject getStartVersion(Map<String, Object> version) {
		return ObjectSerializer.decoded(version);
	}
	
	/**
	 * 根据模型查询模型预算版本配置
	 * @param modelId
	 * @return
	 */
	public static DynamicObject queryStartVersion(Long modelId, Long businessModelId, Date bizDate){
		// The model id filter is always present; the business model condition is added only for a
		// non-null id.
		QFBuilder qfBuilder=  QFBuilder.newQFilter().add(new QFilter("model.id", "=", modelId));
		if (IDUtils.isNotNull(businessModelId)) {
			qfBuilder.add("bussmodel.id", "=", businessModelId);
		}
		
		// A row matches when effectivetime <= bizDate and invalidtime is either >= bizDate or
		// empty. Example: effective on day 10 with invalid on day 20 matches bizDate day 15 but
		// not day 21. With no end date, any bizDate from day 10 on matches. A null bizDate skips
		// the window entirely.
		if(null!=bizDate){

			qfBuilder.add("effectivetime","<=",bizDate);

			QFilter invalidTimeFilter = new QFilter("invalidtime", ">=", bizDate);
			invalidTimeFilter.or("invalidtime", "is null", null);
			qfBuilder.add(invalidTimeFilter);
		}
		
		DynamicObject[] versionDynamic =  BusinessDataServiceHelper.load("eb_controlversion",
				"version.id,version.name,version.number,acversion.id,acversion.name,acversion.number,datatype.id,datatype.number,datatype.name",
				qfBuilder.toArray());
		// If several rows match, the first one loaded is returned, since no sort order is given.
		if(null!=versionDynamic&&versionDynamic.length>0){
			return versionDynamic[0];
		}
		return null;
	}
}
