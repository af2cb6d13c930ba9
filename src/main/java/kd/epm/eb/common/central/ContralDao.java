/*
 * Serializable bean for one centralized-control record with its organization-range cells.
 * CentraliTransUtils fills every field from a stored record and appends cells to the list. No
 * setter validates its input, so any reference field may hold null.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 集中管控记录（eb_centralized_entity）
 */
public class ContralDao implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 表示新记录
     */
    private Long id = 0L;
    /**
     * Filled from the stored status field by CentraliTransUtils.
     */
    private boolean enable;
    private String number;
    /**
     * Id of the business model record, from the bussmodel field.
     */
    private Long bussmodelId;
    private String description;
    private Long modelId;
    private Long dimensionId;
    /**
     * Account codes as one string; accountNames holds the matching display names read from text0.
     */
    private String accounts;
    private String accountNames;
    /**
     * Creator user id, read from the stored field of the same name.
     */
    private Long creater;
    private Date createdate;
    /**
     * Last modifier and modification time, set from the record's modifier and modifydate fields.
     */
    private Long modifier;
    private Date modifydate;
    /**
     * Starts as an empty list so CentraliTransUtils can add cells straight away; setCells replaces
     * it, and after setCells(null) a later getCells().add throws NullPointerException.
     */
    private List<ContralCellDao> cells = new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBussmodelId() {
        return bussmodelId;
    }

    public void setBussmodelId(Long bussmodelId) {
        this.bussmodelId = bussmodelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public String getAccountNames() {
        return accountNames;
    }

    public void setAccountNames(String accountNames) {
        this.accountNames = accountNames;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    /**
     * Returns the live list, not a copy, so additions made through it belong to this record.
     */
    public List<ContralCellDao> getCells() {
        return cells;
    }

    public void setCells(List<ContralCellDao> cells) {
        this.cells = cells;
    }
}
