/*
 * Writes budget cells through an OLAP data writer, with one addValue call per cell, and finishes
 * the write in close. addValue looks up the cell's metric, caching it per metric number, and
 * normalizes the value by the metric's data type, the text length limit, decimal scale and value
 * bounds. It counts a null value as a removal, then hands the writer the value followed by the
 * members in writeDims order. close either saves into the supplied transaction or flushes, then
 * always clears the save context, closes writer and connection, and logs the update and removal
 * counts.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapDataWriterV2;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.common.shrek.exception.OlapFeildOverException;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public final class BgmdOlapWriter implements AutoCloseable {

	private static final Log log = LogFactory.getLog(BgmdOlapWriter.class);

	private OlapConnection conn;
	private OlapDataWriter writer;
	private List<String> writeDims;
	private IModelCacheHelper modelCache;
	private ShrekTransactionInfo transaction = null;

    /**
     * 指标map
     */
    private final Map<String, Member> metricMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 获取指标map
     */
    private Map<String, Member> getMetricMap() {
        return metricMap;
    }

    private static final BigDecimal MAX_VALUE = BgConstant.MAX_VALUE;
	private static final BigDecimal MIN_VALUE = BgConstant.MIN_VALUE;
	/**
	 * Default number of decimal places kept when the metric's own scale is not used.
	 */
	private static final int OLAP_DATA_SCALA = 15;
	/**
	 * Only the initial capacity of removes; the list grows past it.
	 */
	private static final int REMOVE_LOG_SIZE = 5;

	public BgmdOlapWriter(OlapConnection conn, OlapDataWriter writer, List<String> writeDims,
						  IModelCacheHelper modelCache, ShrekTransactionInfo transaction) {
		this.conn = conn;
		this.writer = writer;
		this.writeDims = writeDims;
		this.modelCache = modelCache;
		// Field initializers, including useMetricScale = false below, run before this body, so the
		// value read here is the one kept. It is a per-model boolean parameter that makes
		// checkMaxAndMin use the metric's decimal count instead of the default of 15.
		useMetricScale = ParamQueryServiceHelper.getBoolean(modelCache.getModelobj().getId(), ParamEnum.BG094);
		this.transaction = transaction;
	}

    private long updateSize = 0L;
    private long removeSize = 0L;
    /**
     * Cells with a null value, kept only when operation logging is on and handed to the delete log
     * in close.
     */
    private final List<BGCell> removes = Lists.newArrayListWithExpectedSize(REMOVE_LOG_SIZE);
    private boolean useMetricScale = false;

    // 只做更新或删除的操作，更新值为空则删除
    public boolean addValue(BGCell cell, Long busModelByDataSet) {
        //单元格的值、指标取值。
        Object measureValue = cell.getValue();
        String metricNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
        // Metric member looked up by its number in the Metric dimension; it may be null, which
        // checkStr treats as text.
        Member metric = getMetricMap().computeIfAbsent(metricNumber, f -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber));

        // 数值型指标转为数值，其他指标转为文本并校验长度
        checkStr(cell, busModelByDataSet, measureValue, metric);
        // 校验精度及最大最小值
        checkMaxAndMin(cell, cell.getValue(), metric);
        // 删除操作的记录
        recordDelete(cell, measureValue);
        // By now the checks may have replaced the cell's value, while recordDelete judged removal
        // by the value captured before them. checkStr must run first so that a numeric metric's
        // value given as, for example, the string "12.50" is already a BigDecimal when scale and
        // bounds are checked. Always returns true.
        writer.setValues(BGCells.toArray(cell, writeDims));
		updateSize++;
		return true;
	}

	public boolean addValue(SimpleBgCell cell, Long busModelByDataSet,int metricIndex) {
		//单元格的值、指标取值。
        if (metricIndex < 0 || metricIndex >= cell.getMemberNumber().length) {
            throw new KDBizException("metricIndex out of bounds: " + metricIndex);
        }
        Object measureValue = cell.getValue();
		// The caller supplies the Metric dimension's position in the cell's arrays, since
		// SimpleBgCell has no map. Otherwise this follows the BGCell overload step for step.
		String metricNumber = cell.getMemberNumber()[metricIndex];
        Member metric = getMetricMap().computeIfAbsent(metricNumber, f -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber));

		// 数值型指标转为数值，其他指标转为文本并校验长度
        checkStr(cell, busModelByDataSet, measureValue, metric);
		// 校验精度及最大最小值
        checkMaxAndMin(cell, cell.getValue(), metric);
		// 删除操作的记录
        recordDelete(cell, measureValue);
		writer.setValues(BGCells.toArray(cell, writeDims));
		updateSize++;
		return true;
	}

	/**
	 * A numeric metric turns any value that is not a BigDecimal into one. A missing metric is
	 * treated as text. Text longer than 600 characters throws, with a readable dimension/member
	 * list. A null value is left untouched.
	 */
	private void checkStr(ICellValue cell, Long busModelByDataSet, Object measureValue, Member metric) {
		if (measureValue != null) {
			if (metric != null && MetricUtils.isNumeric(metric.getDatatype())) {
				if (!(measureValue instanceof BigDecimal)) {
					cell.setValue(ConvertUtils.toDecimal(measureValue));
				}
			} else {
				String strVal;
				if (measureValue instanceof String) {
					strVal = (String) measureValue;
				} else {
					strVal = measureValue.toString();
				}
				// Length is counted in UTF-16 code units, so a character outside the Basic
				// Multilingual Plane counts twice.
				if (strVal.length() > 600) {
					StringBuilder msg;
					if (cell instanceof BGCell) {
						msg = getMemberNumber((BGCell) cell, busModelByDataSet);

					} else if (cell instanceof SimpleBgCell) {
						msg = getMemberNumber((SimpleBgCell) cell, busModelByDataSet);
					} else {
						msg = new StringBuilder();
					}
					throw new OlapFeildOverException(ResManager.loadResFormat("文本超过600字符，超出存储限制。目标维度组合（%1）。", "CubeData_12", "epm-eb-olap", msg));
				}
				// Non-string values are stored as their toString text.
				cell.setValue(strVal);
			}
		}
	}

	@NotNull
	private StringBuilder getMemberNumber(BGCell cell, Long busModelByDataSet) {
		StringBuilder msg = new StringBuilder();
		for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
			Dimension dimension = modelCache.getDimension(entry.getKey());
			if (dimension == null) {
				msg.append(entry.getKey()).append(':').append(entry.getValue()).append(',');
				continue;
			}
			Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimension.getNumber(), entry.getValue());
			if (member == null) {
				msg.append(dimension.getName()).append(':').append(entry.getValue()).append(',');
				continue;
			}
			msg.append(dimension.getName()).append(':').append(member.getName()).append(',');
		}
		if (msg.length() > 0) {
			msg.setLength(msg.length() - 1);
		}
		return msg;
	}

	@NotNull
	private StringBuilder getMemberNumber(SimpleBgCell cell, Long busModelByDataSet) {
		StringBuilder msg = new StringBuilder();
		int count = cell.getDimNumber().length;
		for (int i = 0; i < count; i++) {
			String dimNumber = cell.getDimNumber()[i];
			String memberNumber = cell.getMemberNumber()[i];

			Dimension dimension = modelCache.getDimension(dimNumber);
			if (dimension == null) {
				msg.append(dimNumber).append(':').append(memberNumber).append(',');
				continue;
			}
			Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimension.getNumber(), memberNumber);
			if (member == null) {
				msg.append(dimension.getName()).append(':').append(memberNumber).append(',');
				continue;
			}
			msg.append(dimension.getName()).append(':').append(member.getName()).append(',');
		}
		if (msg.length() > 0) {
			msg.setLength(msg.length() - 1);
		}
		return msg;
	}

	/**
	 * Acts on the value as checkStr left it, when that is a BigDecimal.
	 */
	private void checkMaxAndMin(ICellValue cell, Object measureValue, Member metric) {
		if (measureValue instanceof BigDecimal) {
			final BigDecimal _measureValue = (BigDecimal) measureValue;
			int scale = OLAP_DATA_SCALA;
			if (useMetricScale && metric != null) {
				// For example, with a scale of 2 the value 3.145 becomes 3.15, and with the
				// default of 15 a value with 16 decimals is rounded at the 15th.
				scale = metric.getDecimalnum();
			}
			if (_measureValue.scale() > scale) {
				cell.setValue(_measureValue.setScale(scale, RoundingMode.HALF_UP));
			}
			// A clamp replaces any rounded value set above.
			if (_measureValue.compareTo(MAX_VALUE) > 0) {
				cell.setValue(MAX_VALUE);
			} else if (_measureValue.compareTo(MIN_VALUE) < 0) {
				cell.setValue(MIN_VALUE);
			}
		}
	}

	private void recordDelete(ICellValue cell, Object measureValue) {
		// A null value is the delete signal. removeSize counts each one, but the cell is kept for
		// the delete log only when operation logging is enabled, and a SimpleBgCell is converted
		// to a BGCell first.
		if (measureValue == null) {
			removeSize++;
			if (BgParamUtils.isWriteDataOperationLog()) {
				if (cell instanceof BGCell) {
					removes.add((BGCell) cell);
				} else if (cell instanceof SimpleBgCell) {
					removes.add(((SimpleBgCell) cell).toBgCell());
				}
			}
		}
	}

	@Override
	public void close() {
		try {
			// With a transaction and a V2 writer, the saved result is registered in the
			// transaction instead of being flushed directly.
			if (this.transaction != null && this.writer instanceof OlapDataWriterV2) {
				transaction.loadTransaction(((OlapDataWriterV2) this.writer).save());
			} else {
				this.writer.flush();
			}
		} finally {
			// Runs even when save or flush throws, so context, writer and connection are released
			// in every case.
			OlapContext.clearSaveDataContext();
			ShrekOlapUtils.close(writer, conn);

			LogStats stats = new LogStats("budget-shrek-log : ");
			stats.addInfo("saveData.user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
			stats.addInfo("all-update-size=" + updateSize);
			stats.addInfo("remove-size=" + removeSize);
			if (CollectionUtils.isNotEmpty(removes)) {
				// The delete log is written on a shared thread pool, so close returns without
				// waiting for it.
				EpmThreadPools.CommPools.execute(() -> DeleteOlapDataLog.getInstance().log(this.modelCache, this.removes));
			}
			log.info(stats.toString());
		}
	}
}
