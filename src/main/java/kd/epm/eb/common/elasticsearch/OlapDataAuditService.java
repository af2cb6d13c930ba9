/*
 * Records where OLAP data writes come from: it publishes audit events and, for a given command,
 * tags the trace with the current operation and passes the command to the platform audit helper
 * for the model. The operation is read from the save context that OlapContext holds, so that
 * context must be set before enhanceCommandWithAudit for the trace to name a real event.
 * clearCache drops the cache entry keyed by a model's number.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.collect.Lists;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.mq.publisher.AuditPublisher;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.log.trace.BaseOlapOpTarget;

import org.apache.commons.lang3.StringUtils;

public class OlapDataAuditService {


	private static final Log LOG = LogFactory.getLog(OlapDataAuditService.class);



	public void insertDoc(OlapDataBusinessEvent event){
		// Sends the event through AuditPublisher with its flag set to false, and nothing is
		// written here directly.
		AuditPublisher.publishMessage(event,false);
	}

	private static class InnerClass{
		private static OlapDataAuditService instance = new OlapDataAuditService();
	}

	public static OlapDataAuditService getInstance(){
		return InnerClass.instance;
	}

	public void clearCache(String modelNumber){
		// The key is the model number followed by a fixed suffix, so model M01 gives
		// M01isOpenOlapDataAudit.
		String cacheKey = modelNumber+"isOpenOlapDataAudit";
		CacheServiceHelper.remove(cacheKey);
	}

	public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo commandInfo) {
		Objects.requireNonNull(commandInfo, "parameter commandInfo can not be null");
		SaveDataContext saveDataContext = OlapContext.getSaveDataContext();

		OlapDataAuditEventEnum olapDataAuditEventEnum = null;
		String descString = null;

		// With no context, or a context that names no event, the event stays null and the
		// description falls back to the undefined-operation label.
		if (saveDataContext != null) {
			olapDataAuditEventEnum = saveDataContext.getEventEnum();
			if (olapDataAuditEventEnum != null) {
				descString = olapDataAuditEventEnum.getDesc();
			}
		}
		if (StringUtils.isBlank(descString)) {
			descString = OlapDataAuditEventEnum.getUndefinedOpTarget().loadKDString();

		}

		// 操作类型，操作对象
		OlapTraceServiceHelper.setTraceOpInfo(olapDataAuditEventEnum, new BaseOlapOpTarget(descString));
		// Links the trace to the context's unique id, which OlapContext supplies as a long.
		OlapTraceServiceHelper.setTraceLog(OlapContext.getContextUniqueIdLong());

		// When no model matches the number, trace info is still set but the command gets no
		// audit enhancement.
		DynamicObject modelDyn = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id", new QFilter("number", "=",modelNumber).toArray());
		if (null != modelDyn) {
			// The single command is wrapped in a new list because the helper takes a list, and the
			// helper identifies the model by id rather than by number.
			OlapAuditServiceHelper.enhanceCommandWithAudit(modelDyn.getLong("id"), cubeNumber, Lists.newArrayList(commandInfo));
		}
	}

	public void setOperationContextDefaultFormId(String formId) {
	}

}
