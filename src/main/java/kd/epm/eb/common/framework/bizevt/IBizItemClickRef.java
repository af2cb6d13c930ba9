package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

/**
 * 项目点击事件声明：工具栏控件 key + 项目 key 定位处理器，并由适配器把原始事件转换为请求。
 */
public interface IBizItemClickRef {

    /** 工具栏控件 key */
    String controlKey();

    /** 项目 key；用于分发匹配 */
    String itemKey();

    /** 处理器类型 */
    Class<? extends BizEvtHandler<?, ?>> handlerType();

    /** 将原始事件适配为请求的适配器类型 */
    Class<? extends EventAdapter<?, ?>> adapterType();
}
