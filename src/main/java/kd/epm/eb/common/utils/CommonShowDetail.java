/*
 * Collects tables of detail rows for display. Each table is a CommonShowDetailEntry stored under a
 * key in insertion order, with an alias recorded for that key. getEntry creates a table on first
 * use. getShowMessage turns the first row of the first table that yields visible columns into a
 * one-line summary, and isEmpty reports whether any table holds a row. The static helpers turn a
 * detail object into a GZip-compressed JSON string and decompress such a string after dropping a
 * six-character prefix.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CommonShowDetail implements Serializable {
	private static final long serialVersionUID = -326667555717296272L;

	public static final String METADATA = "eb_bgcommonshowlist";
	
	public static final String DETAIL_DATA = "detaildata";
	
	public static final String DETAIL_TITLE = "detailtitle";
	
	public static final String DETAIL_TYPE_TITLE = "detailtypetitle";
	
	/**
	 * 压缩数据的标识
	 */
	public static final String DETAIL_COMPRESS = "detailcompress";

	/**
	 * Leaves showAlias null; it is protected, so only subclasses and this package can use it.
	 */
	protected CommonShowDetail() {
		super();
	}

	public CommonShowDetail(String showAlias) {
		this.showAlias = showAlias;
	}
	
	private String showAlias = null;

	/**
	 * 设置别名
	 * 
	 * @param showAlias 别名
	 */
	public void setShowAlias(String showAlias) {
		this.showAlias = showAlias;
	}

	/**
	 * 获取别名
	 * 
	 * @return 别名
	 */
	public String getShowAlias() {
		return showAlias;
	}
	
	/**
	 * A HashMap, so key order is not kept here; order comes from entryMap.
	 */
	private Map<String, String> aliasMap = new HashMap<String, String>(10);
	
	/**
	 * 获取别名map
	 * 
	 * @return 别名map
	 */
	public Map<String, String> getAliasMap(){
		return this.aliasMap;
	}
	
	/**
	 * A LinkedHashMap keeps tables in the order they were added, and getShowMessage relies on that
	 * order to pick the first table.
	 */
	private Map<String, CommonShowDetailEntry> entryMap = new LinkedHashMap<String, CommonShowDetailEntry>(10);
	
	/**
	 * 获取所有表格数据
	 * 
	 * @return 表格数据
	 */
	public Map<String, CommonShowDetailEntry> getEntryMap(){
		return this.entryMap;
	}
	
	/**
	 * 根据key返回表格对象，如果不存在则新建一个表格对象
	 * 
	 * @return 表格对象
	 */
	public CommonShowDetailEntry getEntry(String key, String alias){
		// The alias is recorded only when the table is created: getEntry("a","X") then
		// getEntry("a","Y") returns the same table and keeps alias "X".
		CommonShowDetailEntry entry = getEntryMap().get(key);
		if(entry == null){
			entry = new CommonShowDetailEntry();
			getEntryMap().put(key, entry);
			this.aliasMap.put(key, alias);
		}
		return entry;
	}
	
	/**
	 * 控制执行日志简单提示
	 * 
	 * @return
	 */
	public String getShowMessage(){
	    // With no tables the result is "", and the same holds later if every table is empty or
	    // hides all its columns.
	    if(getEntryMap().isEmpty()){
	        return "";
	    } else {
	        for (CommonShowDetailEntry entry : getEntryMap().values()) {
	            if(entry.getDatas().isEmpty()) continue;
	            Object[] rowdata = entry.getDatas().get(0);
	            StringBuilder msg = new StringBuilder();
	            String split = ",";
	            // The loop stops at the shorter of the column list and the row, so 5 columns with
	            // a 3-value row check only the first 3 columns, with no index error.
	            for(int i = 0;i < entry.getColumns().size() && i < rowdata.length;i ++) {
	                // A column is shown when it is neither hidden nor in the no-message set, and
	                // either it is not in the null-skip set or its value is non-null.
	                if (!entry.getHideColumnKey().contains(entry.getColumns().get(i).getColumnKey())
	                        && !entry.getNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey())
								//rowdata[i]为null时，不展示该列数据
	                        && (!entry.getNullNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey()) || rowdata[i] != null)) {
	                    if(msg.length() > 0){
	                        msg.append(split);
	                    }
	                    // Each shown column becomes a formatted alias-and-value pair from the
	                    // resource bundle, and the pairs are joined by commas.
	                    msg.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
	                            entry.getColumns().get(i).getColumnAlias(), rowdata[i]));
	                }
	            }
	            // A table whose columns are all skipped gives no text, and the next table is looked at.
	            if(msg.length() > 0){
	                // Only the first row is summarised, so "..." marks that the table has more
	                // rows.
	                if (entry.getDatas().size() > 1) {
	                    msg.append("...");
	                }
	                return msg.toString();
	            }
	        }
	        return "";
        }
	}

	/**
	 * 判断展示是否为空
	 *
	 * @return
	 */
	public boolean isEmpty(){
		// True when there are no tables or every table has zero rows; tables that exist but are
		// empty do not count.
		if(getEntryMap().isEmpty()){
			return true;
		} else {
			for (CommonShowDetailEntry entry : getEntryMap().values()) {
				if (!entry.getDatas().isEmpty()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * 压缩明细
	 *
	 * @param detail
	 * @return
	 */
	public static String compressDetail(Object detail){
		// The object is first turned into a JSON string and then GZip-compressed into a string by
		// ObjectSerialUtil.
		return kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.compress4GZip(JSONUtils.toString(detail));
	}

	/**
	 * 解压缩明细
	 *
	 * @param detail
	 * @return
	 */
	public static String unCompressDetail(String detail){
		if(StringUtils.isEmpty(detail)){
			return detail;
		}
		// The first six characters are dropped before decompressing, so a non-empty input shorter
		// than six characters makes substring throw StringIndexOutOfBoundsException.
		return kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.uncompress(detail.substring(6));
	}
}
