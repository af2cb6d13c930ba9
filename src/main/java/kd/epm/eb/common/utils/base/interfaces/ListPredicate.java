/*
 * A test on a list element that also receives the element's position.
 */
package kd.epm.eb.common.utils.base.interfaces;

/**
 * 带位置的判断条件
 */
@FunctionalInterface
public interface ListPredicate<T> {

    boolean test(int index, T item);
}
