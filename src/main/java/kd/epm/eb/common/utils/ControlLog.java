/*
 * Serializable type that holds no state beyond its serialization version.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 管控明细日志
 */
public class ControlLog implements Serializable {

    private static final long serialVersionUID = 1L;
}
