/*
 * Plain bean for one member condition: the member's id, number and name, whether it is removed,
 * and its range as text. The no-argument constructor and setters let it be filled field by field,
 * and the full constructor sets all five at once.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 成员条件：成员及其范围
 * <p>
 * A Jackson bean (no-argument constructor and setters) that also survives Java serialization. The range is the
 * stored code of the range as text; a null remove flag means the member is kept.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields use wrapper or reference types, so unset values read back as null rather than
     * zero or false.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * 是否剔除该成员
     */
    private Boolean removeBoolean;
    /**
     * 范围
     */
    private String range;

    public MemberCondition() {
    }

    /**
     * Arguments are stored exactly as given, with no checks.
     */
    public MemberCondition(Long id, String number, String name, Boolean removeBoolean, String range) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.removeBoolean = removeBoolean;
        this.range = range;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
