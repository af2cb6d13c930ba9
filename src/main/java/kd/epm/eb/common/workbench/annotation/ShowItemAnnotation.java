/*
 * Marks fields with a display-rule string that is kept at runtime, so it can be read by
 * reflection.
 */
package kd.epm.eb.common.workbench.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工作台按钮的显示规则
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShowItemAnnotation {

    String value();
}
