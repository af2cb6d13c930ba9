/*
 * Immutable, serializable id and name pair; without equals or hashCode, two instances with the
 * same id are distinct keys in sets and maps.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * 用户：id 和名称
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;

    public UserInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
