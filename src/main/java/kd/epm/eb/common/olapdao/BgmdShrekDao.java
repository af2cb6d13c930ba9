/*
 * Singleton access layer to the OLAP cube store used by EB models. Each operation gets a data
 * source for the model from ConnectionManager, opens a connection to the named cube or sandbox,
 * builds a select, save, compute or function command, and either returns a reader or writer or
 * consumes the result itself. Connection ownership moves with the result: the read methods hand
 * the connection to BgmdOlapReader and the save methods hand it to BgmdOlapWriter. The delete,
 * distinct and sandbox methods close their own connections, and calcRule closes its connection
 * only when it opened it. Sandbox builders and some command settings are reached by reflection.
 * The nested ShrekDB helper reads cell change history and the cells written by a transaction.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.DynamicCalcVersion;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo;
import kd.bos.olap.dataSources.TidTraceCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.Tuple;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * EB基于“数据集”的 Shrek 多维数据库访问器
 * 
 */
public final class BgmdShrekDao {
	
	/**
	 * Measure name used by the sandbox, select, save and compute commands in this class; the
	 * distinct methods use FacTabFieldDefEnum.FIELD_MONEY instead.
	 */
	private static final String SHREK_CUBE_MEASURE = "FMONEY";
	private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

	/**
	 * These three strings are the lookup keys that queryCommandInfo maps to StorageTypeEnum values
	 * for the currentStorage returned by the server; any other value maps to null.
	 */
	public static final String STORAGE_Stored = "Stored";
	public static final String STORAGE_DynamicCalc = "DynamicCalc";
	public static final String STORAGE_DynamicCalcAndStored = "DynamicCalcAndStored";
	
	/**
	 * Holder idiom: the JVM initializes InnerClass, and so creates the single instance, the first
	 * time getInstance reads it.
	 */
	private static class InnerClass {
		private static final BgmdShrekDao instance = new BgmdShrekDao();
	}
	

	public static BgmdShrekDao getInstance() {
		return InnerClass.instance;
	}
	
	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private BgmdShrekDao(){ }
	
	/**
	 * 创建沙盘
	 * @param model 业务模型
	 * @param cubeNumber 立方体编码
	 * @param sandboxName 沙盘名称
	 */
	public void createSandbox(Model model, String cubeNumber, String sandboxName){
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		
		OlapConnection conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
		// The builder is created before the try, so a KDBizException from getSandboxBuilder
		// reaches the caller unchanged rather than through the catch below.
		Object builder = getSandboxBuilder(sandboxName, conn);
		
		try {
			// The method is looked up by name with a single String[] parameter, so any lookup or
			// invocation failure ends in the catch and is rethrown as a KDBizException carrying
			// the original message.
			Method method = builder.getClass().getMethod("createSandbox", new Class[] {String[].class});
			ReflectionUtils.makeAccessible(method);
			
			// The outer Object[] is the argument array for invoke, and the inner String[] is the
			// one argument. Without the wrapping, the measure array would be spread into separate
			// arguments and would not match the String[] signature.
			method.invoke(builder, new Object[] { new String[] { SHREK_CUBE_MEASURE } });
		} catch (Exception e) {
			log.error("invoke createSandbox error", e);
			throw new KDBizException("invoke createSandbox error:"+e.getMessage());
		} finally {
			// Runs whether creation succeeded or failed, so the connection is not left open.
			ShrekOlapUtils.close(conn);
		}
	}
	
    /**
     * 删除沙盘
     * @param model	业务模型
     * @param cubeNumber 立方体编码
     * @param sandboxName 沙盘名称
     */
    public void dropSandbox(Model model,String cubeNumber,String sandboxName) {
        
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
        Object builder = getSandboxBuilder(sandboxName, conn);
        try {
            // The drop method takes no arguments; the sandbox to drop is the one whose name was
            // given to the builder's constructor.
            Method method = builder.getClass().getMethod("dropSandbox", new Class[] {});
            ReflectionUtils.makeAccessible(method);
            
            method.invoke(builder);
        } catch (Exception e) {
            log.error("invoke dropSandbox error", e);
            throw new KDBizException("invoke dropSandbox error:"+e.getMessage());
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
    
    /**
     * 判断沙盘是否存在
     * @param model				业务模型
     * @param cubeNumber 		立方体编码
     * @param sandboxName 	沙盘名称
     * @return
     */
    public boolean existSandbox(Model model,String cubeNumber,String sandboxName){
    	ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
    	OlapConnection conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
    	// A sandbox counts as existing when the server function getCubeMeasures, filtered by
    	// prefixName set to the sandbox name, returns a non-empty JSON array of measures.
    	try {
    		PropertyBag property = new PropertyBag();
    		property.set("prefixName", sandboxName);
    		FunctionCommandInfo fc = new FunctionCommandInfo("getCubeMeasures", property);
    		PropertyBag propertyBag = new OlapCommand(conn, fc).executeFunction();
    		String measures = propertyBag.get("measures");
    		// A blank measures value, including a missing one, means no sandbox and returns false
    		// without parsing.
    		if (StringUtils.isBlank(measures)) {
    			return false;
    		}
    		JSONArray array = JSON.parseArray(measures);
    		// For example "[]" gives size 0 and false, while a one-element array gives true.
    		return array.size() >0;
    	} finally {
    		ShrekOlapUtils.close(conn);
    	}
    }
	
    
    /**
     * Loads the builder class by name at run time, so a client library without that class fails
     * here as a KDBizException. Any Throwable, not only a missing class, is logged and turned into
     * the same localized message.
     */
    private Object getSandboxBuilder(String sandboxName, OlapConnection conn) {
    	try {
    		Class<?> builder = Class.forName("kd.bos.olap.dataSources.PersistentSandboxBuilder");
    		Constructor<?> c = builder.getConstructor(new Class[] { String.class,OlapConnection.class });
        
    		return c.newInstance(sandboxName, conn);
    	} catch (Throwable ex) {
    		log.error("get PersistentSandboxBuilder class error", ex);
    		throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。", "BgmdShrekDao_4",  
                        "epm-eb-common",  
            new Object[0]));
    	} 
    } 
 
	
	/**
	 * 读取多维数据
	 * @param model					业务模型
	 * @param cubeNumber			立方体编码
	 * @param queryMemberMap		查询成员
	 * @param selectDims			查询的维度
	 * @param dataset				数据集
	 * @param functionVirtualMap	函数引用实时成员
	 * @param closeableList			实现Closeable接口的资源列表 
	 * @return
	 */
	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList){
		// Passes a null read option; the overload it reaches replaces null with a default
		// OlapReadOption when building the query and again when reading.
		return read(model, cubeNumber, queryMemberMap, selectDims, null, dataset, functionVirtualMap, closeableList);
	}
	
	/**
	 * Plain read with no sandbox, virtual members or callback; the connection is opened with the
	 * read option and handed to the returned reader.
	 */
	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption){
		if (readOption == null) {
			readOption = new OlapReadOption();
		}
		
		SelectCommandInfo query = getSelectCommandInfo(queryMemberMap,selectDims,readOption);
		return read(model, cubeNumber, query, readOption);
	}

	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap,
														 List<String> selectDims, List<String> filterDims, List<String[]> filterMembers, OlapReadOption readOption){
		if (readOption == null) {
			readOption = new OlapReadOption();
		}
		// Float handling applies only when the option asks for it and both filterDims and
		// filterMembers are non-empty; otherwise this behaves like the overload above.
		boolean isFloatMember = readOption.isFloatMember() && CollectionUtils.isNotEmpty(filterDims)
				&& CollectionUtils.isNotEmpty(filterMembers);
		if(isFloatMember){
			// 浮动维度只作为 OR 条件，不作为成员过滤；复制后再去掉，不改调用方的集合
			selectDims = new ArrayList<>(selectDims);
			// For example, selectDims [A, B, C] with filterDims [C] gives columns [A, B] and drops
			// C from the member filters. The allowed C combinations then reach the command only
			// through setCommandFilterItem below.
			selectDims.removeAll(filterDims);
			queryMemberMap = new HashMap<>(queryMemberMap);
			for (String dim : filterDims)
				queryMemberMap.remove(dim);
		}

		SelectCommandInfo query;
		query = getSelectCommandInfo(queryMemberMap,selectDims,readOption);


		// This is applied after getSelectCommandInfo has built the command, which for a float
		// option without distinct is the StandardDistinctSelectCommandInfo from
		// toFloatCommandInfo.
		if(isFloatMember)
			CommandUtils.setCommandFilterItem(query, filterDims, filterMembers);
		return read(model, cubeNumber, query, readOption);
	}

	/**
	 * Picks the command type and then copies the read flags onto it. Distinct takes priority over
	 * float, so an option with both flags set gets a DistinctSelectCommandInfo. A null option is
	 * replaced by a default one.
	 */
	public SelectCommandInfo getSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption){

		if (readOption == null)
			readOption = new OlapReadOption();

		SelectCommandInfo query;
		if(readOption.isUseDistinct()){
			query = toDistinctSelectCommandInfo(queryMemberMap,selectDims);
		}
		else if(readOption.isFloatMember()){
			query = toFloatCommandInfo(queryMemberMap,selectDims);
		}
		else{
			query = toSelectCommandInfo(queryMemberMap,selectDims);
		}

		query.setExcludeNull(readOption.isExcludeNull());
		query.setExcludeDynamicCalcResult(readOption.isExcludeDynamicCalcResult());
		query.setExcludeNullOrDefault(readOption.isExcludeNullOrDefault());
		// Only a positive top is set, so 0 or a negative value leaves the command's own row limit
		// unchanged.
		if(readOption.getTop() > 0)
			query.setTop(readOption.getTop());
		// V2 dynamic calculation is set only when requested; otherwise the command keeps its
		// default version.
		if(readOption.isUseDynamicCalcV2())
			query.setDynamicCalcVersion(DynamicCalcVersion.V2);
		return query;
	}

	/**
	 * 读取多维数据
	 * @param model					业务模型
	 * @param cubeNumber			立方体编码
	 * @param queryMemberMap		查询成员
	 * @param selectDims			查询的维度
	 * @param dataset				数据集
	 * @param functionVirtualMap	函数引用实时成员
	 * @param closeableList			实现Closeable接口的资源列表 
	 * @param sandboxManager
	 * @param invoke
	 * @return
	 */
	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, 
			OlapReadOption readOption, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			IOlapSandboxManager sandboxManager, ICalcRuleInvoke invoke){
		SelectCommandInfo query = getSelectCommandInfo(queryMemberMap,selectDims,readOption);
		return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList, sandboxManager, invoke, readOption);
	}
	
	public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, 
			OlapReadOption readOption, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList){
		SelectCommandInfo query = getSelectCommandInfo(queryMemberMap,selectDims,readOption);
		return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList);
	}
	
	/**
	 * 
	 * @param queryMemberMap
	 * @param selectDims
	 * @return
	 */
	private SelectCommandInfo toSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
		SelectCommandInfo sci = new SelectCommandInfo();
		queryMemberMap.forEach((k,v)->{
			sci.addFilter(k, v.toArray(new String[]{}));
		});
		sci.addMeasures(new String[] {SHREK_CUBE_MEASURE});
		sci.setDimensions(selectDims);
		return sci;
	}

	/**
	 *
	 * @param queryMemberMap
	 * @param selectDims
	 * @return
	 */
	private DistinctSelectCommandInfo toDistinctSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
		DistinctSelectCommandInfo sci = new DistinctSelectCommandInfo();
		queryMemberMap.forEach((k,v)->{
			sci.addFilter(k, v.toArray(new String[]{}));
		});
		sci.addMeasures(new String[] {SHREK_CUBE_MEASURE});
		sci.setDimensions(selectDims);
		return sci;
	}

	/**
	 *
	 * @param queryMemberMap
	 * @param selectDims
	 * @return
	 */
	private SelectCommandInfo toFloatCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
		// Creates the command class by name through its no-argument constructor and casts it to
		// SelectCommandInfo. Any failure is logged with its stack trace and rethrown unchecked, so
		// command is never null past the try.
		SelectCommandInfo command = null;
		try {
			command = (SelectCommandInfo)
					ConstructorUtils.invokeConstructor(Class.forName("kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo"),  null);
		} catch (Exception ex){
			log.error(CommonServiceHelper.getStackTraceStr(ex));
			throw new RuntimeException(ex);
		}
		command.addMeasures(new String[] {SHREK_CUBE_MEASURE});

		command.setDimensions(selectDims);
		for (Map.Entry<String, Set<String>> dim : queryMemberMap.entrySet()){
			command.addFilter(dim.getKey(), dim.getValue().toArray(new String[]{}));
		}

		return command;
	}
	

	/**
	 * Opens the cube connection with the read option. On success the reader owns the connection
	 * and closes it.
	 */
	private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, OlapReadOption readOption){
		
		//连接数据集立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		OlapConnection conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber,readOption);
		
		try {
			return new BgmdOlapReader(conn, 
					new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE),
					readOption);
		} catch (RuntimeException ex) {
			// 查询失败时连接未交给读取器，在此关闭
			ShrekOlapUtils.close(conn);
			throw toQueryException(ex, model);
		}
	}

	/**
	 * 能定位到维度成员时转为提示同步维度的异常，其他异常原样返回
	 */
	private RuntimeException toQueryException(RuntimeException ex, Model model) {
		if (ex instanceof OlapServerRuntimeException) {
			Object[] args = CommonServiceHelper.getShrekException(ex, model);
			if(args != null){
				return new KDBizException(ResManager.loadResFormat("“%1”维度“%2”成员查询多维数据库失败，请保存维度进行同步后再重试。", "BgmdShrekDao_5",  
	                        "epm-eb-common",  
							args));
			}
		}
		return ex;
	}
	
	private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList){
		// Reaches the full overload with no sandbox manager and no callback, so the connection is
		// always opened on cubeNumber.
		return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList, null, null);
	}

	public BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset, 
			Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			IOlapSandboxManager sandboxManager, ICalcRuleInvoke invoke){

		// A null read option here is replaced with a default one by the overload it calls.
		return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList, sandboxManager, invoke, null);
	}

	public BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset,
														 Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
														 IOlapSandboxManager sandboxManager, ICalcRuleInvoke invoke, OlapReadOption readOption){
		
		//如果为空给一个默认值，避免空指针
		if (null == readOption) {
			readOption = new OlapReadOption();
		}
		// 连接数据集或沙盘立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		// The sandbox manager's connection is used only when the manager is non-null and reports
		// isUseSandbox; it is looked up by model and dataset, and cubeNumber is then ignored. The
		// data source above is fetched in both cases.
		OlapConnection conn = sandboxManager != null && sandboxManager.isUseSandbox() 
				? sandboxManager.getOlapConnection(model, dataset) 
				: ConnectionManager.getInstance().openConnection(ds,cubeNumber,readOption);
		
		// 虚拟成员确认与录入
		if (functionVirtualMap != null && !functionVirtualMap.isEmpty()) {
			// 沙箱环境
			if (!conn.isSandboxEnv()) {
				// The returned Closeable goes into the caller's list, so closing this sandbox is
				// the caller's job. closeableList must therefore be non-null whenever virtual
				// members are given and the connection is not already in a sandbox.
				Closeable closeable = conn.createSandbox();
				closeableList.add(closeable);
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getId()); // EB模型缓存
			ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
			// For each dimension, only the values of the inner map are used: each value is the
			// number of one virtual member to create, and the keys are not read here. Dataset must
			// be non-null on this path.
			for (Map.Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
				String dimNumber = entry.getKey();
				Dimension dimension = modelCacheHelper.getDimension(dimNumber);
				Map<String, String> memberRelation = entry.getValue();
				List<Member> members = Lists.newArrayListWithExpectedSize(16);
				for (Map.Entry<String, String> memberEntry : memberRelation.entrySet()) {
					String virMemNum = memberEntry.getValue();
					Member virMember = new Member();
					virMember.setName(virMemNum);
					virMember.setNumber(virMemNum);
					// SKIP aggregation is set on each virtual member; the name and number are both
					// set to the same value, and the member is tied to the dataset.
					virMember.setAggType(AggOprtEnum.SKIP.getSign());
					virMember.setDimension(dimension);
					virMember.setDatasetId(dataset.getId());
					members.add(virMember);
				}
				// One call per dimension adds all of that dimension's virtual members to the cube
				// through the same connection, using the model's default config.
				ShrekMemberServiceHelper.addFunctionVirtualMembers(conn, cubeNumber, model, dataset, dimNumber, members, config);
			}
		}
		// The callback gets the same connection after any virtual members are added and before the
		// query executes.
		if (invoke != null) {
			invoke.invoke(conn);
		}
		
		try {
			// 连接交给读取器，由读取器关闭
			return new BgmdOlapReader(conn,
					new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE),
					readOption);
		} catch (RuntimeException ex) {
			// 查询失败时连接未交给读取器，在此关闭
			ShrekOlapUtils.close(conn);
			throw toQueryException(ex, model);
		}
	}
	

	/**
	 * 
	 * @param modelCache
	 * @param cubeNumber
	 * @param writeDims
	 * @param fixMembers
	 * @return
	 */
	public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers) {
		// Same as the five-argument form with a null write option, which becomes the default
		// option.
		return save(modelCache, cubeNumber, writeDims, fixMembers, null);
	}
	/**
	 * 
	 * @param modelCache			模型数据结构
	 * @param cubeNumber			立方体或沙盘名称
	 * @param writeDims
	 * @param fixMembers
	 * @param writeOption
	 */
	public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers, OlapWriteOption writeOption) {
		// Delegates with no transaction info, so the plain writer is created.
		return save(modelCache, cubeNumber, writeDims, fixMembers, writeOption, null);
	}
	
	
	public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers, OlapWriteOption writeOption, ShrekTransactionInfo transactionInfo) {
		if (writeOption == null) {
			writeOption = new OlapWriteOption();
		}
		//连接数据集立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(modelCache.getModelobj());
		// Opens the cube connection without a read option; on success the returned writer owns it.
		OlapConnection conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);

		SaveCommandInfo command = getSaveCommandInfo(modelCache.getModelobj().getNumber(), cubeNumber, writeDims, genFixedDimension(fixMembers));
		CommandUtils.setIgnoreZeroValue(command, writeOption.isIgnoreZeroValue());
		command.setIncrement(writeOption.isIncrement());

		// A fixed measure is added only when the option holds a pair whose name and value are both
		// non-null; otherwise the command keeps only the standard measure.
		if (writeOption.getFixMeasure() != null){
			String measureName = writeOption.getFixMeasure().p1;
			Object measureValue = writeOption.getFixMeasure().p2;
			if (measureName != null && measureValue != null){
				command.addFixedMeasure(measureName, measureValue);
			}
		}

		try {
			// Both data-lock setters are called reflectively by name. If either is missing or
			// fails, the connection is closed here before throwing, because no writer exists yet
			// to own it.
			MethodUtils.invokeMethod(command, "setIgnoreDataLock",
					new Object[] { writeOption.isIgnoreDataLock() });
			MethodUtils.invokeMethod(command, "setDisallowLockData",
					new Object[] { writeOption.isDataLockThrowErr() });
		} catch (Exception e) {
			ShrekOlapUtils.close(conn);
			throw new KDBizException("need upgrade olap client above 2.8.18, and olap server above 9.16");
		}

		// With transaction info the V2 writer is created, and the BgmdOlapWriter below receives
		// that same transaction info.
		OlapDataWriter writer =
				transactionInfo != null ?
						new OlapCommand(conn, command).createWriterV2() :
						new OlapCommand(conn, command).CreateWriter();

		return new BgmdOlapWriter(conn, writer, writeDims, modelCache, transactionInfo);
	}
	
	/**
	 * 
	 * @param modelNumber
	 * @param cubeNumber			立方体或沙盘名称
	 * @param writeDims
	 * @param fixedDimensionList
	 * @return
	 */
	private SaveCommandInfo getSaveCommandInfo(String modelNumber, String cubeNumber, List<String> writeDims, List<FixedDimension> fixedDimensionList) {
		// The written columns follow writeDims order, and the single measure is declared here.
		// Trace codes come from the default id codes, and the audit service adds audit data for
		// this model and cube.
		SaveCommandInfo command = new SaveCommandInfo();
		command.addDimensions(writeDims.toArray(new String[]{}));
		command.setMeasures(new String[] {SHREK_CUBE_MEASURE});
		command.setFixedDimensions(fixedDimensionList);
		
		Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
		ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);

		OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelNumber, cubeNumber, command);
		return command;
	}

	/**
	 * 固定维度以单一成员
	 * @param fixMembers
	 * @return
	 */
	private List<FixedDimension> genFixedDimension(List<FixMember> fixMembers){
		// Returns an empty list for null or empty input; otherwise one FixedDimension per entry,
		// in the same order.
		if(org.apache.commons.collections4.CollectionUtils.isEmpty(fixMembers))
			return Collections.emptyList();
		return fixMembers.stream()
				.map(m->new FixedDimension(m.getDimNumber(), m.getMemberNumber()))
				.collect(Collectors.toList());
	}
	
	
	/**
	 * 根据维度交集删除数据
	 * @param model
	 * @param deleteRange	映射关系
	 */
	public void delete(Model model,String cubeNumber, Map<String, Set<String>> deleteRange) {
		// Quietly does nothing when any argument is null or the range is empty.
		if(model == null || cubeNumber == null || deleteRange == null || deleteRange.isEmpty())
			return;
		//取成员数最小的维度作为主维度
		int size = Integer.MAX_VALUE;
		String mainDimNumber = null;
		// Strict less-than keeps the first dimension in map order on ties. For example,
		// {Account:{a,b,c}, Period:{p1}} picks Period with size 1, so only one compute command
		// runs.
		for(Map.Entry<String, Set<String>> entry : deleteRange.entrySet()){
			if(entry.getValue().size() < size){
				mainDimNumber = entry.getKey();
				size = entry.getValue().size();
			}
		}
		
		
		OlapConnection conn = null;
		OlapDataAuditService auditService = OlapDataAuditService.getInstance();
		try{
			//连接数据集立方体
			ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
			conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
			
			Set<String> members = deleteRange.get(mainDimNumber);
			
			// One compute command runs per member of the main dimension. The left side
			// "dim@member" is assigned the expression 1*null within the filters on all other
			// dimensions.
			for(String memberNumber : members){
				String left = mainDimNumber + '@' + memberNumber;
				if (StringUtils.isBlank(left)) {
					log.error("删除条件不正确,无成员范围为1的维度");
					throw new KDBizException(ResManager.loadKDString("删除条件不正确。", "BgmdShrekDao_1",  
		                    "epm-eb-common",  
		                    new Object[0]));
				}
				
				//构造删除的表达式
				FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
				exp.setExpressLeft(left);
				exp.setExpression("1*null");
				ComputingCommandInfo command = new ComputingCommandInfo();
				List<DimensionFilterItem> filters = new ArrayList<>(16);
				if (MapUtils.isNotEmpty(deleteRange)) {
					String finalDimNumber = mainDimNumber;
					// The main dimension is left out of the filters because it is named separately
					// as the command's main dimension; the filter list is rebuilt for every member
					// with the same content.
					deleteRange.forEach((k, v) -> {
						if (!finalDimNumber.equals(k)) {
							filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
						}
					});
				}
				command.setFilter(filters);
				command.getExpressionItems().add(exp);
				command.setMainMeaName(SHREK_CUBE_MEASURE);
				command.setMainDimName(mainDimNumber);
				//设置追踪信息
				ShrekIdCodeUtils.setTraceInfo(command, null);
				// Audit data is always added here, unlike calcRule, which adds it only on request.
				auditService.enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
				
				//执行公式
				OlapCommand cmd = new OlapCommand(conn, command);
				cmd.executeCompute();
			}
		}finally{
			// Runs after all members are processed or when any command fails, so commands already
			// executed stay applied.
			ShrekOlapUtils.close(conn);
		}
	}

	
	/**
	 * 去重，维度数必需一致
	 * @param model
	 * @param relDims
	 * @return
	 */
	public List<String[]> distinct(Model model,String cubeNumber,List<String> relDims, Map<String, Set<String>> filterMap){

		// The model parameter BG075 caps how many distinct rows may be returned.
		int cntSetting = ParamQueryServiceHelper.getInt(model.getId(),ParamEnum.BG075);
		//连接数据集立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		OlapConnection conn = null;
		List<String[]> rel = Lists.newArrayListWithExpectedSize(100);
		try {
			conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
			DistinctSelectCommandInfo selectInfo = new DistinctSelectCommandInfo();
			// Null cells are excluded, so only dimension combinations that hold data come back.
			selectInfo.setExcludeNull(true);
			selectInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			selectInfo.addDims(relDims.toArray(new String[]{}));
			filterMap.forEach((dim, members) -> selectInfo.addFilter(dim, members.toArray(new String[] {})));

			try(BgmdOlapReader reader = new BgmdOlapReader(conn,
					new OlapCommand(conn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE),new OlapReadOption())){
				// The first relDims.size() columns of each row are the dimension members.
				// String.valueOf turns a null value into the text "null".
				int size = relDims.size();
				// For example, with a limit of 2 and three result rows, rows one and two are kept,
				// and the check before the third row sees cnt 2 and throws.
				int cnt = 0;
				while (reader.hasNext()) {
					// 至多保留 cntSetting 行，再有一行即超限
					if(cnt >= cntSetting){
						throw new KDBizException("distinct count over system limit");
					}
					Object[] row = reader.next();
					String[] arr = new String[size];
					for(int i = 0; i < size; i++) {
						arr[i] = String.valueOf(row[i]);
					}
					rel.add(arr);
					cnt ++;
				}
			}
		} catch (OlapServerRuntimeException ex) {
			Object[] args = CommonServiceHelper.getShrekException(ex, model);
			if (args == null) {
				throw ex;
			}
			else {
				throw new KDBizException(ResManager.loadResFormat("“%1”维度“%2”成员查询多维数据库失败，请保存维度进行同步后再重试。", "BgmdShrekDao_5",
                        "epm-eb-common",
						args));
			}
		}finally{
			// conn stays null when opening fails, so closing is skipped in that case.
			if(conn != null){
				conn.close();
			}
		}
		return rel;
	}


	/**
	 * 去重，维度数必需一致
	 * 该方法包括动态计算指标
	 * @param model
	 * @param relDims
	 * @return
	 */
	public List<String[]> distinctIncludeDynamic(Model model,String cubeNumber,List<String> relDims, Map<String, Set<String>> filterMap){

		// Same flow, limit and result shape as distinct; the only change is the
		// StandardDistinctSelectCommandInfo command class below.
		int cntSetting = ParamQueryServiceHelper.getInt(model.getId(),ParamEnum.BG075);
		//连接数据集立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		OlapConnection conn = null;
		List<String[]> rel = Lists.newArrayListWithExpectedSize(100);
		try {
			conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
			StandardDistinctSelectCommandInfo selectInfo = new StandardDistinctSelectCommandInfo();
			selectInfo.setExcludeNull(true);
			selectInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			selectInfo.addDims(relDims.toArray(new String[]{}));
			filterMap.forEach((dim, members) -> selectInfo.addFilter(dim, members.toArray(new String[] {})));

			try(BgmdOlapReader reader = new BgmdOlapReader(conn,
					new OlapCommand(conn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE),new OlapReadOption())){
				int size = relDims.size();
				int cnt = 0;
				// As in distinct, reaching the limit with another row still pending throws rather
				// than truncating the result.
				while (reader.hasNext()) {
					if(cnt >= cntSetting){
						throw new KDBizException("distinct count over system limit");
					}
					Object[] row = reader.next();
					String[] arr = new String[size];
					for(int i = 0; i < size; i++) {
						arr[i] = String.valueOf(row[i]);
					}
					rel.add(arr);
					cnt ++;
				}
			}
		} catch (OlapServerRuntimeException ex) {
			Object[] args = CommonServiceHelper.getShrekException(ex, model);
			if (args == null) {
				throw ex;
			}
			else {
				throw new KDBizException(ResManager.loadResFormat("“%1”维度“%2”成员查询多维数据库失败，请保存维度进行同步后再重试。", "BgmdShrekDao_5",
                        "epm-eb-common",
						args));
			}
		}finally{
			if(conn != null){
				conn.close();
			}
		}
		return rel;
	}

	
	/**
	 * 去重成员NUMBER和计数
	 * @param model
	 * @param cubeNumber		立方体或沙盘名称
	 * @param statDimNumber
	 * @param filterMap
	 * @return
	 */
	public List<Pair<String, Long>> distinctCount(Model model, String cubeNumber, String statDimNumber, Map<String, Set<String>> filterMap){
		// Same row limit as distinct, counted per returned member.
		int cntSetting = ParamQueryServiceHelper.getInt(model.getId(),ParamEnum.BG075);
		List<Pair<String, Long>> dataList = Lists.newArrayListWithExpectedSize(10);
		//连接数据集立方体
		ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
		OlapConnection conn = null;
		try {
			conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);

			DistinctSelectCommandInfo selectInfo = new DistinctSelectCommandInfo();
			//开启则会增加distinct count度量
			try {
				MethodUtils.invokeMethod(selectInfo, "setIncludeDistinctCount", new Object[] { Boolean.valueOf(true) });
			} catch (Exception e) {
				// Thrown inside the outer try, so the finally block still closes the connection
				// opened above.
				throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
			}

			// Only the statistic dimension is selected, and no measure is added, so each row holds
			// the distinct count and the member number.
			selectInfo.addDims(new String[]{statDimNumber});
			
			filterMap.forEach((dim, members) -> selectInfo.addFilter(dim, members.toArray(new String[] {})));
			
			try(BgmdOlapReader reader = new BgmdOlapReader(conn,
					new OlapCommand(conn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE),
					new OlapReadOption())){
				int cnt = 0;
				while (reader.hasNext()) {
					if(cnt >= cntSetting){
						throw new KDBizException("distinct count over system limit");
					}
					Object[] row = reader.next();
					//row[0] 为 count
					Pair<String, Long> data = Pair.of(String.valueOf(row[1]), IDUtils.toLong(row[0]));
					dataList.add(data);
					cnt ++;
				}
			}
		} catch (OlapServerRuntimeException ex) {
			Object[] args = CommonServiceHelper.getShrekException(ex, model);
			if (args == null) {
				throw ex;
			}
			else {
				throw new KDBizException(ResManager.loadResFormat(
						"“%1”维度“%2”成员查询多维数据库失败，请保存维度进行同步后再重试。",
						"BgmdShrekDao_5",
                        "epm-eb-common",
						args));
			}
		}finally{
			if(conn != null){
				conn.close();
			}
		}
		return dataList;
	}
	

	/**
	 * 指定范围进行公式计算
	 * @param model					业务模型
	 * @param cubeNumber	立方体或沙盘名称
	 * @param olapExecuteOption  多维库操作参数
	 * @return changeCells
	 */    
    public List<SimpleBgCell> calcRule(Model model, String cubeNumber, String mainDimNumber, 
    		Map<String, Set<String>> calcRange, List<kd.epm.eb.common.Pair<String, String>> rules, boolean addLog, OlapExecuteOption olapExecuteOption) {
        
    	// Uses no sandbox connection, so calcRule opens its own connection and closes it
    	// afterwards.
    	return calcRule(null, model, cubeNumber, mainDimNumber, calcRange, rules, addLog, olapExecuteOption);
    }
    
    public List<SimpleBgCell> calcRule(OlapConnection sandboxConn, Model model, String cubeNumber, String mainDimNumber, 
    		Map<String, Set<String>> calcRange, List<kd.epm.eb.common.Pair<String, String>> rules, boolean addLog, OlapExecuteOption olapExecuteOption) {
        
    	//过滤维度及成员传null
    	return calcRule(sandboxConn, model, cubeNumber, mainDimNumber, calcRange, rules, null, null, addLog, olapExecuteOption);
    }
    

    public List<SimpleBgCell> calcRule(OlapConnection sandboxConn, Model model, String cubeNumber, String mainDimNumber, 
    		Map<String, Set<String>> calcRange, List<kd.epm.eb.common.Pair<String, String>> rules, List<String> filterDims, List<String[]> filterMembers,
    		boolean addLog, OlapExecuteOption olapExecuteOption) {
    	
    	//返回影响单元格数据
    	List<SimpleBgCell> changeCells = new ArrayList<>(10);
    	
    	// 构造SHREK公式
    	ComputingCommandInfo command = new ComputingCommandInfo();
    	List<DimensionFilterItem> filters = new ArrayList<>(16);
    	// When the OR-filter switch is on and filterDims is non-empty, those dimensions are left
    	// out of the member filters and constrained only through setCommandFilterItem below. For
    	// example, range {Account, Entity, Period} with main Account and filterDims [Entity]
    	// yields a filter on Period only. A null or empty calcRange adds no filters.
    	if (MapUtils.isNotEmpty(calcRange)) {
    		if (CommonUtils.getOlapCalcOrFilter() && org.apache.commons.collections4.CollectionUtils.isNotEmpty(filterDims)) {
    			Set<String> filterDimSet = new HashSet<String>(filterDims);
    			calcRange.forEach((k, v) -> {
    				if (!k.equals(mainDimNumber) && !filterDimSet.contains(k)) {
    					filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
    				}
    			});
    		} else {
    			calcRange.forEach((k, v) -> {
    				if (!k.equals(mainDimNumber)) {
    					filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
    				}
    			});
    		}
    	}
    	command.setFilter(filters);
    	CommandUtils.setCommandFilterItem(command, filterDims, filterMembers);
    	command.setMainDimName(mainDimNumber);
    	// Each rule pair becomes one expression, with p1 as the left side and p2 as the formula,
    	// kept in list order.
    	for (kd.epm.eb.common.Pair<String, String> rule : rules) {
    		FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
    		exp.setExpressLeft(rule.p1);
            exp.setExpression(rule.p2);
            command.getExpressionItems().add(exp);
    	}
        command.setMainMeaName(SHREK_CUBE_MEASURE);
        // olapExecuteOption is dereferenced without a null check, so callers must pass one.
        CommandUtils.setIgnoreZeroValue(command, olapExecuteOption.isIgnoreZeroValue());
      
        //设置追踪信息
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
        
        // Audit data is added only when addLog is true.
        if (addLog) {
        	OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
        }
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        
        try {
            //通过反射设置全量计算模式
            Boolean fullComputeMode = olapExecuteOption.getFullComputeMode();
            if(fullComputeMode != null){
                Field field = command.getClass().getDeclaredField("isFullComputeMode");
                field.setAccessible(true);
                field.set(command, fullComputeMode);
            }
        } catch (Exception e) {
            log.error("set_isFullComputeMode_error:", e);
        }
        //执行公式
        try {
        	// A passed sandbox connection is used as is and not closed here.
        	if (sandboxConn != null) {
        		conn = sandboxConn;
			}else {
				conn = ConnectionManager.getInstance().openConnection(ds,cubeNumber);
			}
        	
            OlapCommand cmd = new OlapCommand(conn, command);
            // Without change data the compute runs and an empty list is returned. With it,
            // executeComputeV2 returns the transaction, whose written cells are read back on the
            // same connection with one retry allowed and mapped by
            // BgmdShrekDaoUtils.getSimpleFunction.
            if (!olapExecuteOption.isReturnChangeData()) {
            	cmd.executeCompute();
            } else {
            	PropertyBag propertyBag = cmd.executeComputeV2();
            	ShrekTransactionInfo transaction = new ShrekTransactionInfo();
            	transaction.loadTransaction(propertyBag);
            	// Result columns follow the key order of calcRange, so calcRange must be non-null
            	// on this branch.
            	changeCells = ShrekDB.queryTransData(conn, calcRange.keySet().toArray(new String[0]), transaction, true, BgmdShrekDaoUtils.getSimpleFunction());
            }
        } catch (OlapServerRuntimeException e) {
        	// Server messages containing "out of range" become error EB060001; any other server
        	// error becomes a KDBizException with the server message, and non-server exceptions
        	// propagate unchanged.
        	log.error(e);
        	if (StringUtils.contains(e.getMessage(), "out of range")) {
        		throw new KDBizException(new ErrorCode("EB060001", ResManager.loadKDString("计算结果值已超最大值，本次计算无效。", "BgmdShrekDao_2",
						"epm-eb-common")));
        	} else {
        		throw new KDBizException(e.getMessage());
        	}
        	
        } finally {
        	// Only a connection opened in this method is closed here. A sandbox connection stays
        	// with its caller.
        	if (conn != null && sandboxConn == null) conn.Close();
		}
        
        return changeCells;
    }
	
	
	/**
	 * 事务追踪信息
	 *
	 */
    public static class TransactionTraceInfo{
    	//事务ID
    	public Long transactionId = 0L;
    	//追踪ID
    	public Long traceId = 0L;
    	/**
    	 * Raw time text from the history; queryCommandInfo parses it into tranTime when it can.
    	 */
    	public String time = null;
    	public Object value = null;
    	/**
    	 * Filled by queryCommand, matched to the entry by transactionId.
    	 */
    	public String command = null;
    	/**
    	 * Hex form of traceId, set only when traceId is non-null.
    	 */
    	public String traceStr = null;
    	public Date tranTime = null;			//业务填充
    	public StorageTypeEnum storage = null;		//业务填充，存储方式
    	/**
    	 * Member numbers of the cell, in the dimension order produced by DimMembers.getDimensions.
    	 */
    	public String[] members = null;
    }
	
	
	/**
	 * 多维数据库数据交互
	 *
	 */
	public static final ShrekDB ShrekDB = new ShrekDB();
	public static class ShrekDB{
	    
	    /**
	     * Caps how many member combinations queryCommandInfo sends to the server, one function
	     * call each.
	     */
	    private static final int MAX_LOG_COUNT = 10000;
	    /**
	     * Upper bound for the per-cell history limit in queryCommandInfo.
	     */
	    private static final int MAX_LOG_SIZE = 50;
	    /**
	     * Newest first; entries without a parsed time come last.
	     */
	    static final Comparator<TransactionTraceInfo> NEWEST_FIRST = Comparator.comparing((TransactionTraceInfo t) -> t.tranTime,
	            Comparator.nullsLast(Comparator.reverseOrder()));
		
		/**
		 * 查询单元格修改历史
		 * @param modelId					业务模型ID
		 * @param busModelId				视图所属业务模型
		 * @param datasetId					数据集ID
		 * @param membersMap				查询成员
		 * @param filterTime				筛选截止时间
		 * @param logSize					返回数据量
		 * @param modelCacheHelper			模型缓存数据
		 * @return
		 */
        public List<TransactionTraceInfo> queryCommandInfo(@NotNull Long modelId, Long busModelId, Long datasetId, 
                Map<String, Set<String>> membersMap, Date filterTime, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
            
            // Returns null, not an empty list, for a missing model id or an empty membersMap.
            if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(membersMap)) return null;
            
            LogStats stats = new LogStats("budget-olap-log : ");
            stats.addInfo("begin-query-command.");
            
            OlapConnection conn = null;
            //事务ID
            List<TransactionTraceInfo> trans = new LinkedList<>();
            //一个成员
            Map<String, String> memberMap = new HashMap<>();
            
            // Clamps the per-cell history limit: 80 becomes 50, and 0 or -1 becomes 3.
            if (logSize > MAX_LOG_SIZE) {
                logSize = MAX_LOG_SIZE;
            }
            if (logSize <= 0) {
                logSize = 3;
            }
            
            if (modelCacheHelper == null) {
            	modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            
            Map<String, StorageTypeEnum> storageMap = Maps.newHashMap();
            storageMap.put(STORAGE_Stored, StorageTypeEnum.STORAGE);
            storageMap.put(STORAGE_DynamicCalc, StorageTypeEnum.DYNAMIC);
            storageMap.put(STORAGE_DynamicCalcAndStored, StorageTypeEnum.DYNAMIC_STORAGE);
            
            try {
            	Model model = modelCacheHelper.getModelobj();
            	// Maps a dimension number to its view ids for the business model; this may be
            	// null, and then no views are applied.
            	Map<String, List<Long>> viewGroupViews = modelCacheHelper.getViewGroupViewsByBusModel(busModelId);
            	
            	// 准备数据集
                List<Dimension> dimensions;
            	// EB-built models connect by model and use all of the model's dimensions. Other
            	// models require a dataset id and use that dataset's connection and dimensions.
            	if(model.isModelByEB()) {
            		conn = EbShrekOlapServiceHelper.getConnection(model);
                    dimensions =modelCacheHelper.getDimensionList();
            	}
            	else {
            		if(IDUtils.isNull(datasetId)) {
                		throw new KDBizException(ResManager.loadKDString("数据集id不能为空。", "", "epm-eb-common"));
                	}
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    dimensions =modelCacheHelper.getDimensionList(datasetId);
            	}
            	
            	// 筛选条件获取所有成员
                DimMembers members = new DimMembers();
                for (Dimension dimension : dimensions) {
                	List<Long> viewIds = new ArrayList<>(16);
                	// get may return null for a dimension without views; the isNotEmpty checks
                	// below treat that as no views.
                	if (viewGroupViews != null) viewIds = viewGroupViews.get(dimension.getNumber());
                	
                    Set<String> _memberNums = membersMap.get(dimension.getNumber());
                    if (_memberNums != null) {
                        // The LinkedHashSet keeps the requested order and drops duplicates. When
                        // the dimension has view ids, the numbers are added once any listed view
                        // is found; if none is found, the dimension gets an empty list.
                        Set<String> leafNums = new LinkedHashSet<>(_memberNums.size());
                        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewIds)) {
                			for(Long viewId : viewIds) {
                				View view = dimension.getView(viewId);
                				if(view != null) leafNums.addAll(_memberNums);
                			}
                		}else {
                			leafNums.addAll(_memberNums);
                		}
                        members.addMembers(dimension.getNumber(), new ArrayList<>(leafNums));
                    }else {
                    	// With no requested members, Account uses only leaf members of this
                    	// dataset; without a dataset (EB model) all its leaf members.
                    	if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    		//过滤掉其他数据集的成员
                    		members.addMembers(dimension.getNumber(), dimension.getLeafMembers()
                    				.stream().filter(member -> datasetId == null || datasetId.equals(member.getDatasetId()))
                        			.map(BaseCache::getNumber).collect(Collectors.toList()));
                    	}else {
                    		// Without requested members, a dimension other than Account uses the
                    		// leaf members of each of its views that is found, or all of its leaf
                    		// members when it has no view ids.
                    		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewIds)) {
                    			for(Long viewId : viewIds) {
                    				View view = dimension.getView(viewId);
                    				if(view != null) members.addMembers(dimension.getNumber(), 
                        					view.getLeafMembers().stream().map(m->m.getNumber()).collect(Collectors.toList()));
                    			}
                    		}else {
                    			members.addMembers(dimension.getNumber(), dimension.getLeafMembers().stream().map(m->m.getNumber()).collect(Collectors.toList()));
                    		}
                    	}
                    }
                }
                // Each combination from members.next() is read by position against this list, so
                // both must use the same dimension order.
                List<String> dimNumbers = members.getDimensions();
                
                // 遍历成员查询最新的单元格历史操作
                for (int index = 0; (members.hasNext() && index < MAX_LOG_COUNT); index++) {
                    String[] memberNums = members.next();
                    int in = dimNumbers.size();
                    for (int i = 0; i < in; i++) {
                        memberMap.put(dimNumbers.get(i), memberNums[i]);
                    }
                    PropertyBag propertyBag = new PropertyBag();
                    // The cell key is the JSON of dimension to member; the deadline and limit
                    // bound how many history entries the server returns for that cell.
                    propertyBag.set("cellKey", JSON.toJSONString(memberMap));
                    propertyBag.set("measureName", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    propertyBag.set("deadlineTime", ConvertUtils.toString(filterTime));
                    propertyBag.set("limit", String.valueOf(logSize));
                    FunctionCommandInfo command = new FunctionCommandInfo("queryTransactionTraceInfo", propertyBag);
                    try {
                        propertyBag = new OlapCommand(conn, command).executeFunction();
                        if (propertyBag != null) {
                            //事务ID
                            String history = propertyBag.get("history");
                            //存储类型
                            String currentStorage = propertyBag.get("currentStorage");
                            // An empty history or the literal "[]" means the cell has no changes
                            // and skips it.
                            if (kd.epm.eb.common.utils.StringUtils.isEmpty(history) || "[]".equals(history)) continue;
                            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
                            List<TransactionTraceInfo> _trans = JSONUtils.parse(history, javaType);
                            if (_trans == null || _trans.isEmpty()) continue;
                            
                            // With a trace id given, only entries whose traceId equals it are
                            // kept.
                            if (IDUtils.isNotNull(traceId)) {
                            	_trans = _trans.stream().filter(t -> traceId.compareTo(t.traceId) == 0).collect(Collectors.toList());
                            }
                            
                            // Every entry of the cell gets the same member array and the storage
                            // type of the cell's current value.
                            _trans.forEach(t -> {
                            	if (t.traceId != null) t.traceStr = TraceIdUtil.idToHex(t.traceId);
                                t.members = memberNums;
                                // An unknown currentStorage leaves storage null.
                                t.storage = storageMap.get(currentStorage);
                                // Unparseable times are ignored, leaving tranTime null so the
                                // entry sorts last.
                                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(t.time)) {
                                    try {
                                        t.tranTime = ConvertUtils.toDate(t.time);
                                    } catch (Throwable e) {}
                                }
                            });
                            trans.addAll(_trans);
                        }
                    } catch (Exception ex) {
                    	log.error("queryShrekLog-error:", ex.getMessage());
                    }
                }
                //按时间倒序排
                if (!trans.isEmpty()) {
                    trans.sort(NEWEST_FIRST);
                }
                // Fills each entry's command text with one more server call after sorting.
                queryCommand(conn, trans);
            } catch (JsonProcessingException ex) {
            	log.error("json-parse-error", ex);
            } finally {
                // Always closes the connection and writes the timing log, including after an
                // exception.
                ShrekOlapUtils.close(conn);
                stats.addInfo("end-query-command.");
                log.info(stats.toString());
            }
            return trans;
        }
        
		
        /**
         * Sends every transaction id, in list order, in one call and pairs the returned commands
         * with the ids by position. If fewer commands than ids come back, the remaining ids get a
         * null command, and an id that appears twice takes the later command.
         */
        private void queryCommand(@NotNull OlapConnection conn, List<TransactionTraceInfo> trans) throws JsonProcessingException {
            if (trans == null || trans.isEmpty()) return;
            List<Long> transIds = trans.stream().map(t -> t.transactionId).collect(Collectors.toList());
            PropertyBag bag = new PropertyBag();
            bag.set("transactionIds", JSON.toJSONString(transIds));
            OlapCommand olapCommand = new OlapCommand(conn, new FunctionCommandInfo("queryTransactionCommandInfo", bag));
            PropertyBag result = olapCommand.executeFunction();
            String commandStr = result.get("commands");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(commandStr)) {
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, String.class);
                List<String> commands = JSONUtils.parse(commandStr, javaType);
                if (commands != null) {
                    Map<Long, String> commandMap = new HashMap<>(transIds.size());
                    int in = transIds.size();
                    for (int i = 0; i < in; i++) {
                        if (i < commands.size()) commandMap.put(transIds.get(i), commands.get(i));
                    }
                    for (TransactionTraceInfo tran : trans) tran.command = commandMap.get(tran.transactionId);
                }
            }
        }
		
		
		/**
		 * 根据事务ID读取当前事务匹配的所有单元格值
		 * @param olapConn					OLAP连接对象
		 * @param dimensions				需要查询的维度顺序
		 * @param transactionInfo			事务ID、traceId等信息
		 * @param retry						是否重试，防止文件丢失情况
		 * @param function					结果转化逻辑
		 */
        public <T> List<T> queryTransData(OlapConnection olapConn, String[] dimensions, 
                @NotNull ShrekTransactionInfo transactionInfo, boolean retry, 
                BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function) {
            // The connection stays open; whoever opened it closes it.
            if (transactionInfo.getValidWriteCount() <= 0) return Collections.emptyList();
            // Returns an empty list when the transaction wrote no valid cells, without contacting
            // the server.
            long begin = System.currentTimeMillis();
            int size = dimensions.length;
            List<T> cells = Lists.newArrayListWithExpectedSize(transactionInfo.getValidWriteCount());
            // The values array and the tuple are reused for every row, so a function that keeps
            // them must copy them; only its return value is stored.
            Object[] values = new Object[size];
            ObjectCache objectCache = ObjectCache.get();
            Tuple<String[], Object[]> tuple = new Tuple<>(dimensions, null);
            try {
                // The tid-trace command is built from the transaction's property bag, and its
                // result columns follow the given dimension order.
                TidTraceCommandInfo commandInfo = new TidTraceCommandInfo(transactionInfo.toPropertyBag());
                commandInfo.addDims(dimensions);
                try (OlapDataReader reader = new OlapCommand(olapConn, commandInfo)
                        .executeTidTraceReader(StringMetadataBuilder.INSTANCE)) {
                    //逐行转换结果
                    while (reader.next()) {
                        reader.getValues(values);
                        tuple.value = values;
                        cells.add(function.apply(tuple, objectCache));
                    }
                }
            } catch (Exception ex) {
                //文件丢失时重试一次
                if (retry && StringUtils.containsIgnoreCase(ex.getMessage(), "FileNotFoundException")) {
                    // Retries only once, because the nested call has retry set to false. The
                    // retry reads every row again, so rows added before the failure are dropped.
                    cells.clear();
                    cells.addAll(queryTransData(olapConn, dimensions, transactionInfo, false, function));
                    return cells;
                }
                // Any other failure, or a second file-not-found after the retry, becomes a
                // KDBizException with code EB040900.
                throw new KDBizException(ex, new ErrorCode("EB040900", ex.getMessage()));
            } finally {
                // Logs the elapsed milliseconds and row count whether the read succeeded or
                // failed.
                log.info("shrek-trans-log : queryTid" + (System.currentTimeMillis() - begin) + "; size=" + cells.size());
            }
            return cells;
        }
        
        
        /**
         * 根据事务ID读取当前事务匹配的所有单元格值
         * @param model						模型
         * @param dataset					数据集
         * @param modelCache				模型缓存对象
         * @param transactionInfo			事务ID、traceId等信息
         * @param function					结果转化逻辑
         */
        public <T> List<T> queryTransData(@NotNull Model model, @NotNull Dataset dataset, 
                @NotNull IModelCacheHelper modelCache, @NotNull ShrekTransactionInfo transactionInfo, 
                BiFunction<Tuple<String[], Object[]>, ObjectCache, T> function) {
            // The result follows the dataset's dimension order. The connection opened here is
            // closed here.
            String[] dimensions = modelCache.getDimensionNums(dataset.getId());
            // The connection is chosen by model and dataset and is closed in the finally block
            // below, even if the read throws.
            OlapConnection olapConn = ShrekOlapServiceHelper.getConnection(model, dataset);
            try {
                return queryTransData(olapConn, dimensions, transactionInfo, true, function);
            } finally {
                ShrekOlapUtils.close(olapConn);
            }
        }
	}
}
