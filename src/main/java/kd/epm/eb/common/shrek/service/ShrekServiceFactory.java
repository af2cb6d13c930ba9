/*
 * Holds one shared instance of each cube maintenance service as a static final, created when the
 * class initializes. ShrekDimension and ShrekDynamicCalc call back into SHREK_METADATA and
 * SHREK_MEMBER here instead of holding their own instances.
 */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.shrek.service.impl.ShrekDimension;
import kd.epm.eb.common.shrek.service.impl.ShrekDynamicCalc;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.impl.ShrekMetadata;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;

/**
 * 多维库维护服务
 */
public class ShrekServiceFactory {

    public static final ShrekDimension SHREK_DIMENSION = new ShrekDimension();

    public static final IShrekMember SHREK_MEMBER = new ShrekMember();

    public static final ShrekMetadata SHREK_METADATA = new ShrekMetadata();

    public static final ShrekDynamicCalc DYNAMIC_CALC = new ShrekDynamicCalc();
}
