/*
 * Writes cube cells through an OLAP data writer, one row per call, then finishes the batch on
 * close. add and addValues fill one reused row buffer: slot 0 holds a ValuePair with the cell
 * value, later slots the member numbers in dimension order. Numbers are rounded to an allowed
 * scale and clamped to configured bounds; text over 600 characters is rejected. Each row is
 * counted, and null values also as removals, with a few sampled. close flushes or hands the saved
 * result to a transaction, then closes writer and connection and logs the counts.
 */
package kd.epm.eb.common.shrek.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapDataWriterV2;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Olap数据保存,委托写入实现
 */
public final class ShrekOlapSave extends ShrekEmptySave {

    private static final Log log = LogFactory.getLog(ShrekOlapSave.class);

    /**
     * olap 保存位数限制
     */
    public static final int OLAP_DATA_SCALA = 15;
    /**
     * 量度维度的长度
     */
    public static final int DEF_MEASURE_SIZE = 1;

    /**
     * Dimension numbers in the order members must appear in each row; the row width is this length
     * plus DEF_MEASURE_SIZE, so 3 dimensions give a 4-slot buffer.
     */
    private final String[] dimensions;

    private OlapConnection conn = null;

    private OlapDataWriter writer = null;

    /**
     * Row buffer shared by add and addValues and reused across calls, so the writer receives the
     * same array instance each time, refilled in place.
     */
    private Object[] values = null;
    /**
     * Snapshot of a removal row, kept only for the log written in close.
     */
    private Object[] copy;
    private final LogStats stats;
    private final ShrekTransactionInfo transaction;

    /**
     * Counts every row written, including removals. removeSize counts only rows whose value is
     * null.
     */
    private long updateSize = 0L;
    private long removeSize = 0L;
    /**
     * Holds at most six removal samples, since a sample is added while the list has five or fewer
     * entries.
     */
    private final List<Object[]> removes = Lists.newArrayListWithExpectedSize(10);

    private IModelCacheHelper modelCache;

    /**
     * Index of the Metric dimension in dimensions, or -1 when there is none, in which case the
     * default scale of 15 applies.
     */
    private int metricPosition = -1;
    /**
     * Read from model parameter BG094 at construction; when true and a Metric dimension exists,
     * each number is rounded to its metric member's decimal count instead of 15.
     */
    private boolean useMetricScale = false;

    /**
     * Saves without a transaction, so close flushes the writer directly.
     */
    public ShrekOlapSave(String[] dimensions, OlapConnection conn, OlapDataWriter writer,IModelCacheHelper modelCache) {
    	this(dimensions, conn, writer,modelCache,null);

    }

    /**
     * The connection and writer are kept only for close to release; the metric search stops at the
     * first dimension equal to the Metric number.
     */
    public ShrekOlapSave(String[] dimensions, OlapConnection conn, OlapDataWriter writer,IModelCacheHelper modelCache, ShrekTransactionInfo transaction) {
        this.dimensions = dimensions;
        this.conn = conn;
        this.writer = writer;
        this.modelCache = modelCache;
        this.useMetricScale = ParamQueryServiceHelper.getBoolean(modelCache.getModelobj().getId(), ParamEnum.BG094);
        for(int i = 0;i < dimensions.length;i++)  {
            if(SysDimensionEnum.Metric.getNumber().equals(dimensions[i])) {
                metricPosition = i;
                break;
            }
        }
        this.transaction = transaction;
        this.removes.clear();

        stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-saveData.");
        stats.addInfo("user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
    }


    @Override
    public void add(String[] metas, Object value) {
        // An empty key set is silently skipped, while a key count that differs from the dimension
        // count throws.
        if (metas == null || metas.length == 0) {
            return;
        }

        if(metas.length != dimensions.length) {
            throw new KDBizException(ResManager.loadKDString("元数据数量与数据集的维度数量不一致。",
                    "ShrekOlapServiceHelper_0",
                    "epm-eb-common"));
        }

        // Reuses the buffer when it already has the right width, resetting it; otherwise allocates
        // it with a fresh ValuePair in slot 0.
        if (values != null && values.length == dimensions.length+DEF_MEASURE_SIZE) {
            clear(values);
        } else {
            values = new Object[dimensions.length+DEF_MEASURE_SIZE];
            for(int i=0; i< DEF_MEASURE_SIZE; i++) {
                values[i] = new ValuePair(null, null);
            }
        }

        if (value instanceof BigDecimal) {

            BigDecimal _value = (BigDecimal) value;
            // With BG094 on and a metric of 2 decimals, 3.456 becomes 3.46; without it, only
            // values with more than 15 fractional digits are rounded.
            int scale = OLAP_DATA_SCALA;
            if(useMetricScale && metricPosition > -1) {
                String metricNumber = metas[metricPosition];
                Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,metricNumber);
                scale = metric.getDecimalnum();
            }
            if (_value.scale() > scale) {
                value = _value.setScale(scale, RoundingMode.HALF_UP);
            }

            // The bound check uses the unrounded input, and an out-of-range value replaces any
            // rounded one with MAX_VALUE or MIN_VALUE; the row is still written and only a warning
            // is logged.
            boolean check = false;
            if (_value.compareTo(BgConstant.MAX_VALUE) > 0) {
                value = BgConstant.MAX_VALUE;
                check = true;
            } else if (_value.compareTo(BgConstant.MIN_VALUE) < 0) {
                value = BgConstant.MIN_VALUE;
                check = true;
            }

            if (check) {
                String dataStr = Arrays.toString(metas);
                String valueStr = _value.stripTrailingZeros().toPlainString();
                log.warn(ResManager.loadResFormat("最大允许输入18位数值，“%1”存在数值“%2”超出范围，请重新输入。",
                        "CubeData_10", "epm-eb-olap",
                        dataStr, valueStr));
            }

        }else if(value instanceof String) {
            String _str = (String) value;
            if(_str.length() > 600) {
                throw new KDBizException(ResManager.loadKDString("最大允许输入600个字符，请重新输入。",
                        "CubeData_11", "epm-eb-olap"));
            }
        }

        // Only the current value is set; clear has already left the initial value null.
        if (values[0] instanceof ValuePair){
            ValuePair _pair = (ValuePair) values[0];
            _pair.setCurrentValue(value);
        }

        // Member numbers are shifted by DEF_MEASURE_SIZE, so metas[0] lands in slot 1.
        int jn = metas.length;
        for (int j = 0; j < jn; j++) {
            values[j+DEF_MEASURE_SIZE] = metas[j];
        }
        updateSize++;
        // The sample is a shallow copy, so slot 0, the shared ValuePair that later calls
        // overwrite, is nulled instead of being logged.
        if(value == null) {
            removeSize++;
            if(removes.size() <= 5) {
                copy = Arrays.copyOf(values, values.length);
                copy[0] = null;
                removes.add(copy);
            }
        }
        writer.setValues(values);
    }

    @Override
    public void addValues(Object[] metaValue) {
        if (metaValue == null || metaValue.length == 0) {
            return;
        }
        // metaValue uses the buffer layout, value first and then one member number per dimension,
        // so the metric member sits at metricPosition plus DEF_MEASURE_SIZE.
        if(metaValue.length != dimensions.length + DEF_MEASURE_SIZE) {
            throw new KDBizException(ResManager.loadKDString("元数据数量与数据集的维度数量不一致。",
                    "ShrekOlapServiceHelper_0",
                    "epm-eb-common"));
        }

        if (values != null && values.length == dimensions.length+DEF_MEASURE_SIZE) {
            clear(values);
        } else {
            values = new Object[dimensions.length+DEF_MEASURE_SIZE];
            for(int i=0; i< DEF_MEASURE_SIZE; i++) {
                values[i] = new ValuePair(null, null);
            }
        }

        // Rounding and clamping write back into the caller's metaValue array before the value is
        // copied into the ValuePair; the bound check still compares the original input.
        for (int i = 0; i < DEF_MEASURE_SIZE; i++) {
            if (metaValue[i] instanceof BigDecimal) {

                BigDecimal _value = (BigDecimal) metaValue[i];
                int scale = OLAP_DATA_SCALA;
                if(useMetricScale && metricPosition > -1) {
                    String metricNumber = (String) metaValue[metricPosition+DEF_MEASURE_SIZE];
                    Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,metricNumber);
                    scale = metric.getDecimalnum();
                }
                if (_value.scale() > scale) {
                    metaValue[i] = _value.setScale(scale, RoundingMode.HALF_UP);
                }

                boolean check = false;
                if (_value.compareTo(BgConstant.MAX_VALUE) > 0) {
                    metaValue[i] = BgConstant.MAX_VALUE;
                    check = true;
                } else if (_value.compareTo(BgConstant.MIN_VALUE) < 0) {
                    metaValue[i] = BgConstant.MIN_VALUE;
                    check = true;
                }

                if (check) {
                    String dataStr = Arrays.toString(metaValue);
                    String valueStr = _value.stripTrailingZeros().toPlainString();
                    log.warn(ResManager.loadResFormat("最大允许输入18位数值，“%1”存在数值“%2”超出范围，请重新输入。",
                            "CubeData_10", "epm-eb-olap",
                            dataStr, valueStr));
                }

            }else if(metaValue[i] instanceof String) {
                String _str = (String) metaValue[i];
                if(_str.length() > 600) {
                    // Unlike add, the message here includes the whole row serialized as JSON.
                    throw new KDBizException(ResManager.loadResFormat("文本超过600字符，超出存储限制。目标维度组合（%1）。",
                            "CubeData_12", "epm-eb-olap", JSON.toJSONString(metaValue)));
                }
            }

            if (values[i] instanceof ValuePair){
                ValuePair _pair = (ValuePair) values[i];
                _pair.setCurrentValue(metaValue[i]);
            }
        }

        int jn = metaValue.length;
        // Starts after the measure slots, so the buffer's ValuePair stays in slot 0.
        for (int j = DEF_MEASURE_SIZE; j < jn; j++) {
            values[j] = metaValue[j];
        }

        updateSize++;
        // A null value in slot 0 counts as a removal and is sampled the same way as in add.
        if(metaValue[0] == null) {
            removeSize++;
            if(removes.size() <= 5) {
                copy = Arrays.copyOf(values, values.length);
                copy[0] = null;
                removes.add(copy);
            }
        }
        writer.setValues(values);
    }

    /**
     * Resets both values of each ValuePair and nulls every member slot, keeping the ValuePair
     * objects so they are not reallocated for each row.
     */
    private void clear(Object[] values) {
        if (values == null || values.length == 0) {
            return;
        }

        for(int i=0; i< DEF_MEASURE_SIZE; i++) {
                if (values[i] instanceof ValuePair){
                    ValuePair _pair = (ValuePair) values[i];
                    _pair.setInitValue(null);
                    _pair.setCurrentValue(null);
                }
        }

        int in = values.length;
        for(int i=DEF_MEASURE_SIZE; i<in; i++) {
            values[i] = null;
        }

    }

    @Override
    public void close() {
        // The finally block runs even when flush or save throws, so the save context is cleared,
        // writer and connection are closed and counts are logged in every case, while the
        // exception still propagates.
        try {
            // With a transaction and a V2 writer, the saved result goes to the transaction instead
            // of being flushed.
            if(transaction != null && writer instanceof OlapDataWriterV2) {
                transaction.loadTransaction(((OlapDataWriterV2) writer).save());
            }else {
                writer.flush();
            }
        } finally {
            OlapContext.clearSaveDataContext();
            ShrekOlapUtils.close(writer, conn);
            stats.addInfo("all-update-size=" + updateSize);
            stats.addInfo("remove-size=" + removeSize);
            // Sampled removal rows are logged and then dropped.
            if(!removes.isEmpty()) {
                for(Object[] _value : removes) {
                    stats.addInfo(Arrays.toString(_value));
                }
                removes.clear();
            }
            stats.addInfo("end-saveData.");
            log.info(stats.toString());
        }
    }

}
