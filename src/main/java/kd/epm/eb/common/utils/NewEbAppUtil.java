/*
 * Decides whether form views, models and page ids belong to the new EB variant, and loads default
 * records tied to a model. View checks read a custom show parameter, the page cache and the form
 * id. For EB, BGBD and BGC apps they also look one level up at the parent view. Model checks load
 * the model's reporttype from cache and compare it with an ApplicationTypeEnum index.
 * getDefaultObj builds a model filter and fetches one cached record.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class NewEbAppUtil {

	/**
	 * Form ids treated as new-EB even without the newEbForm flag.
	 */
	public static final Set<String> newEbFormKeys = Sets.newHashSet("eb_ebrptschemelist_nbg",
			"eb_templatelist_nbg",
			"eb_bizrulegrouplist2_nbg",
			"eb_examinelist_nbg",
			"epm_dimensionmanager_nbg"
			);
	
	public static final String newEbFormSign = "newEbForm";
	public static final String realParentPageId = "RealParentPageId";
	public static final String specialAppId = "app_special";//区别新EB应用ID和新BGBD应用下的特殊页面
	/**
	 * Page ids that isNewEbPage treats as new-EB even without the _nbg suffix.
	 */
	private static final List<String> specialNewEbPage = Arrays.asList("bgm_adjustrule","eb_approvebill",
			"eb_currconvertupdate","bgm_adjustbill","bgm_adjpstbill","eb_approvaltypelist_new",
			"eb_centralrela_setting","eb_bailorg_modify","bgc_recipientmapping","bgc_controlwarnningscheme",
			"eb_predict_param","bgm_rptpreparation","eb_executeanalyselist","bgm_report_share_list",
			"eb_execanalysereport","eb_diffanalysis","eb_relexecuterecord","eb_approvebill_manage",
			"eb_rule_error_log","eb_ruleexeccaselist"
	);
	
	public static final Set<String> bgrpNewEbPage = Sets.newHashSet(
			"bgm_rptpreparation",
			"eb_approvebill",
			"eb_execanalysereport",
			"eb_diffanalysis",
			"eb_relexecuterecord",
			"eb_executeanalyselist",
			"bgm_report_share_list",
			"bgm_adjustbill","bgm_adjpstbill"
			);
	/**
	 * 这里放动态表单
	 */
	public static final Set<String> bgrpEbModelPage = Sets.newHashSet(
			"eb_executetask",
			"eb_approvebill",
			"eb_execanalysereport",
			"eb_diffanalysis",
			"eb_relexecuterecord",
			"bgm_rptpreparation",
			"bgm_report_share_list",
			"eb_executeanalyselist",
			"bgm_adjustbill","bgm_adjpstbill",
			"bgm_workbench","bgm_workbench_main"
			);
	/**
	 * 所有需要区分新旧版的都要放这里
	 */
	public static final List<String> allEbPage = Arrays.asList(
			"bgc_controlwarnningscheme",
			"bgc_controlwarnningscheme",
			"bgc_recipientmapping"
	);
	
	/**
	 * 判断是否是新EB下面的表单
	 * (自定义参数或页面缓存 newEbForm = true，或表单标识属于新EB表单)
	 * */
	public static boolean isNewEbForm(IFormView view) {
		// Any one of three signals suffices: the custom param, the form id or the page-cache flag.
		// A null view is false.
		if(view == null) return false;
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String formId = formShowParameter.getFormId();
		String newEb = (String)formShowParameter.getCustomParam(newEbFormSign);
		String cacheSign = view.getPageCache().get(newEbFormSign);
		return ("true".equals(newEb) || newEbFormKeys.contains(formId) || "true".equals(cacheSign));
	}
	
	/**
	 * 可以判断新版EB下级，和新版BGBD的下级
	 * @param view
	 * @return
	 */
	public static boolean isNewEbApp(IFormView view){
		
		boolean result = false;
		
		if(view != null) {
			// Only EB, BGBD and BGC apps are checked, and every other app id yields false.
			String appNum = view.getFormShowParameter().getAppId();
			if(ApplicationTypeEnum.EB.getAppnum().equals(appNum)
					|| ApplicationTypeEnum.BGBD.getAppnum().equals(appNum)
					|| ApplicationTypeEnum.BGC.getAppnum().equals(appNum)){
				//EB、BGBD、BGC
				result = isNewEbForm(view);
				
				if( !result ){
					//二层
					String parentPageId = (String)view.getFormShowParameter().getCustomParam(realParentPageId);//参数起始点，可能是在列表页获得的，也可能是直接打开动态表单。
					// Falls back to the platform parent page id when RealParentPageId was not
					// passed.
					if(StringUtils.isEmpty(parentPageId)) {//可能是直接访问当前页面，不设置此参数的
						parentPageId = view.getFormShowParameter().getParentPageId();
					}
					// Only one parent level is examined, and a missing parent view yields false
					// through isNewEbForm's null check.
					IFormView parentView = view.getViewNoPlugin(parentPageId);
					result = isNewEbForm(parentView);
				}	
			}
		}		
		return result;
	}
	/**
	 * 新BGRP集成到EB 
	 */
	public static boolean isSpecialBGRPApp(IFormView view){
		// Unlike isNewEbForm, the view here must be non-null.
		Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
		if( specialApp == null ) 
			return false;
		return (ApplicationTypeEnum.BGRP.getAppnum()).equals(specialApp.toString());
	}

	public static String getSpecialApp(IFormView view){
		Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
		if( specialApp == null )
			return null;
		return specialApp.toString();
	}
	
	/**
	 * 根据模型id获取默认数据集
	 * @param modelId
	 * @return
	 */
	public static Long getDefaultDatasetId(Long modelId){
		DynamicObject defaultObj = getDefaultObj("eb_dataset", modelId);
		// Gives 0 when the model has no default dataset.
		return (defaultObj == null ? 0l : defaultObj.getLong("id"));
	}

	/**
	 * 获取默认数据集|数据源|场景
	 * @param formKey
	 * @param modelId
	 * @return
	 */
	public static DynamicObject getDefaultObj(String formKey, Long modelId){
		return getDefaultObj(formKey, modelId, null, null);
	}
	
	/**
	 * 获取默认数据集|数据源|场景
	 * @param formKey
	 * @param modelId
	 * @param specialProperty
	 * @return
	 */
	public static DynamicObject getDefaultObj(String formKey, Long modelId, String specialProperty, QFilter qFilter){
		// An extra property is appended to the select list: "parent" gives
		// "id,number,name,parent".
		StringBuilder selectProperty = new StringBuilder("id,number,name");
		if( StringUtils.isNotEmpty(specialProperty) ){
			selectProperty.append(",").append(specialProperty);
		}
		QFilter qf = new QFilter("model", "=", modelId);
		if (qFilter != null) {
			qf.and(qFilter);
		}
		//防止默认化的维度数据错误出现，导致应用空间功能不可用，导致密度修改、预测数据更新，高级过滤配置走不了
		if("eb_applicationscenario".equals(formKey)) {
			// With this filter, only the year-budget scenario of the model can be returned.
			qf.and("number", "=", ApplicationScenarioEnum.YEARBUDGET.getNumber());
		}
		return BusinessDataServiceHelper.loadSingleFromCache(formKey, selectProperty.toString(), new QFilter[]{qf});
	}
	
	/**
	 * 判断模型是否新EB模型
	 * @param modelId 模型id
	 * @return
	 */
	public static boolean isNewEbModel(Long modelId) {
		return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.BG);
	}
	
	/**
	 * 判断模型是否新EB模型
	 * @param model 模型
	 * @return
	 */
	public static boolean isNewEbModel(DynamicObject model) {
		// The model must be non-null and carry a loaded reporttype field.
		return StringUtils.equals(ApplicationTypeEnum.BG.getIndex(),model.getString("reporttype"));
	}
	
	/**
	 * 判断模型是否老EB模型
	 * @param modelId 模型id
	 * @return
	 */
	public static boolean isOldEbModel(Long modelId) {
		return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.EB);
	}
	
	/**
	 * 判断模型的应用类别
	 * @param modelId 模型id
	 * @param application 应用类别
	 * @return
	 */
	public static boolean checkAppByModel(Long modelId, ApplicationTypeEnum application) {
		// A null or zero id returns false without a query.
		if(modelId == null || modelId == 0) {
			return false;
		}
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "reporttype");
		if(modelObj == null) {
			return false;
		}
		return application.getIndex().equals(modelObj.getString("reporttype"));
	}

	/**
	 * 是否新EB页面
	 * @param entityId
	 * @return
	 */
	public static boolean isNewEbPage(String entityId) {
		// entityId must be non-null.
		return entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId);
	}
}
