/*
 * Serializable holder of two values of any types, kept in public fields that callers may reassign.
 */
package kd.epm.eb.common;

import java.io.Serializable;

/**
 * 二元组
 */
public class Pair<P1, P2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public P1 p1;
    public P2 p2;

    public Pair(P1 p1, P2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
