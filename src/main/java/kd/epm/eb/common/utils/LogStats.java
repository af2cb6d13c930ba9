/*
 * Records how long the steps of one operation take and renders them as a text report. Each add
 * creates a LogItem stamped with the current nanoTime and with the shared end mark. A timed add
 * moves end forward, so each timed step is measured from the previous timed step, or from
 * construction. toString prints the tag, the total time since construction and then every item in
 * order. A separate per-key millisecond counter (logTime) and two optional detail lists (logs,
 * controllogs) ride along on the same object.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 用来记录操作过程的耗时
 */
public class LogStats implements Serializable {

	private static final long serialVersionUID = 4889400904164924048L;
	private static final String NL = "\r\n";
	/**
	 * Each iteration is guarded by first copying into a new ArrayList in toString, since iterating
	 * a synchronized list directly is not itself synchronized.
	 */
	private List<LogItem> items = Collections.synchronizedList(new LinkedList<>());
	private String tag;
	private long begin = System.nanoTime();
	/**
	 * Starts equal to begin, and cost() reads that equality as "nothing timed yet".
	 */
	private long end = begin;

	/**
	 * 
	 * @param tag 日志头
	 */
	@SdkDeprecated
	public LogStats(String tag) {
		this.tag = tag;
	}

	
	/**
	 * 默认显示时间（耗时）
	 * @param logStr
	 */
	public void add(String logStr) {
		add(logStr, true);
	}
	
	/**
	 *  默认不显示时间（耗时)
	 * @param logStr
	 */
	@SdkDeprecated
	public void addInfo(String logStr) {
		add(logStr, false);
	}
	
	/**
	 *  可指定是否显示时间（耗时)
	 * @param logStr
	 */
	public synchronized void add(String logStr, boolean showTime) {
		// Null or blank text records nothing and leaves end unchanged.
		if (logStr == null || logStr.trim().isEmpty()) {
			return ;
		}
		// The item's start is the current end, so untimed items never move it. Example: a timed
		// add at 5 ms spans 0 to 5 and sets end to 5; an untimed add at 7 ms leaves end at 5; a
		// timed add at 9 ms then spans 5 to 9.
		LogItem item = new LogItem(logStr, showTime, end);
		items.add(item);
		if(showTime){
			end = item.getTime();
		}
	}	
	
	/**
	 * Milliseconds from construction to the last timed add (to now when nothing was timed yet),
	 * truncated: 2,900,000 ns gives 2.
	 */
	public long cost() {
		// Assigning end here also makes this moment the start point of the next added item.
		if (end == begin) {
			end = System.nanoTime();
		}
		return TimeUnit.NANOSECONDS.toMillis(end - begin);
	}

	@SdkDeprecated
	@Override
	public String toString() {
		StringBuilder log = new StringBuilder();
		if (tag != null) {
			log.append(tag).append(NL);
		}
		log.append("all-use-time = ").append(LogUtils.use(begin)).append("ms.").append(NL);
		// Snapshot so the loop is not disturbed by concurrent adds.
		List<LogItem> _logs = new ArrayList<>(items);
		for(LogItem item : _logs) {
			log.append(item.toString()).append(NL);
		}
		return log.toString();
	}

	public static class LogItem implements Serializable {
		
		private String logStr;		
		private boolean showTime;		
		/**
		 * nanoTime taken when the item is built; add() copies it into end for timed items.
		 */
		private long time;		
		private long before;
		
		public LogItem(String logStr, boolean showTime, long before) {		
			this.logStr = logStr;
			this.showTime = showTime;
			this.before = before;
			this.time = System.nanoTime();			
		}
		
		public long getTime() {
			return this.time;
		}
		
		@Override
		public String toString() {
			if(showTime){
				return logStr + "; use = " + LogUtils.use(before, time) + "ms.";
			}
			return logStr;
		}	
	}
	
	
	/*记录各控件的执行时间 S*/
	private Map<String,Long> useTime = new HashMap<String,Long>(10);
	private Map<String,Long> startTime = new HashMap<String,Long>(10);
	/**
	 * Key of the interval still open; it is only closed by the next logTime call.
	 */
	private String prev = null;
	
	/**
	 * 逻辑：　一个开始时间、一个结束时间。记录当前的开始时间为logkey1,下一个开始时间为Logkey2,则Logkey1的结束时间就是Logkey2的开始时间。
	 * 排重：　每次结束时，累加上次累计时间，类似写操作的时候累加余额
	 * @param logKey
	 */
	public void logTime(String logKey) {
		// Closes the open key's interval and adds it to that key's total. Example: logTime("a") at
		// 100, logTime("b") at 130 gives a=30; logTime("a") at 200 gives b=70; logTime("c") at 210
		// gives a=30+10=40.
		if(prev != null){
			Long _useTime = System.currentTimeMillis() - startTime.get(prev);
			Long oldUseTime = useTime.get(prev);
			if(oldUseTime != null){
				_useTime += oldUseTime;
			}
			useTime.put(prev, _useTime);
		}
		startTime.put(logKey, System.currentTimeMillis());
		prev = logKey;
	}
	
	/*记录各控件的执行时间 E*/
	
	/*报表操作记录集合-开始*/
	private List<String> logs = null;
	public List<String> getLogs(){return this.logs;}
	/**
	 * A null argument installs a new synchronized list with capacity 100, and a non-null list is
	 * stored as given.
	 */
	public void setLogs(List<String> logs){
		if(logs != null){
			this.logs = logs;
		}else{
			this.logs = Collections.synchronizedList(new ArrayList<String>(100));
		}
	}
	/*报表操作记录集合-结束*/
	
	/*管控*/
	private List<ControlLog> controllogs = null;
	public List<ControlLog> getControllogs(){return this.controllogs;}
	public void setControllogs(List<ControlLog> controllogs){
		if(controllogs != null){
			this.controllogs = controllogs;
		}else{
			this.controllogs = Collections.synchronizedList(new ArrayList<ControlLog>(100));
		}
	}
	
	/**
	 * Turns true once setControllogs has been called with any argument, because even null installs
	 * a list.
	 */
	public static boolean isNeedDetailLog(LogStats stats){
		return stats != null && stats.getControllogs() != null;
	}
}
