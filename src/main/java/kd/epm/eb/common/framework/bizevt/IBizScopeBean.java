/*
 * Contract for a cached bean that names its own namespace and scope type.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 需纳入页面状态管理(Scope/PageCache)的缓存对象：声明命名空间与作用域类型。
 */
public interface IBizScopeBean {
	String scopeNs();

	BizScopeBeanType scopeType();
}
