/*
 * Serializable holder of extra budget-control record data: applier, organization and account base
 * data and ids, and a business time. Jackson's NON_EMPTY rule leaves null and empty fields out of
 * the JSON.
 */
package kd.epm.eb.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;

import kd.epm.eb.common.utils.IDUtils;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BgControlRecordExt implements Serializable {
	private static final long serialVersionUID = -7480621230150719392L;
	private Long applierId=null;
	private String orgBaseData;
	private String accountBaseData;
	private Long reqOrgId;
	private Long reqaccountId;
	private Date bizTime;
	/**
	 * Ids that IDUtils.isNull treats as null are stored as real null, so they are omitted from
	 * JSON rather than written out.
	 */
	public void setApplierId(Long applierId) {
		if(IDUtils.isNull(applierId)){
			this.applierId = null;
		}else{
			this.applierId = applierId;
		}
	}
	public Long getApplierId() {
		return applierId;
	}
	public String getOrgBaseData() {
		return orgBaseData;
	}
	public void setOrgBaseData(String orgBaseData) {
		this.orgBaseData = orgBaseData;
	}
	public String getAccountBaseData() {
		return accountBaseData;
	}
	public void setAccountBaseData(String accountBaseData) {
		this.accountBaseData = accountBaseData;
	}
	public Long getReqOrgId() {
		return reqOrgId;
	}
	/**
	 * Unlike setApplierId, no null-id check is applied.
	 */
	public void setReqOrgId(Long reqOrgId) {
		this.reqOrgId = reqOrgId;
	}
	public Long getReqaccountId() {
		return reqaccountId;
	}
	public void setReqaccountId(Long reqaccountId) {
		this.reqaccountId = reqaccountId;
	}
	public Date getBizTime() {
		return bizTime;
	}
	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

}
