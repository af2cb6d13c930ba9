/*
 * Uses an ordered array of member numbers as a hash key, compared element by element, so the same
 * numbers in a different order make a different key.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 一组成员编码组成的键（按维度顺序）
 */
public final class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] members;

    public MembersKey(String... members) {
        // Keeps the caller's array as is; changing it after the key is stored in a hash map
        // changes its hash.
        this.members = members;
    }

    public String[] getMembers() {
        return members;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MembersKey && Arrays.equals(members, ((MembersKey) obj).members);
    }

    @Override
    public String toString() {
        return Arrays.toString(members);
    }
}
