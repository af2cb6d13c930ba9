/*
 * Serializable mutable bean holding a template's id, number and name, each starting null and set
 * through plain setters. Unlike MemberPojo it has no factory and is filled field by field. It
 * defines no equals or hashCode, so instances compare by identity.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 报表流程的模板
 */
public class TemplatePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }
}
