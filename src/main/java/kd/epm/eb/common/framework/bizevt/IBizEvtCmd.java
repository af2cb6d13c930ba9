package kd.epm.eb.common.framework.bizevt;

/**
 * 事件命令定义：命令标识 + 处理器类型。
 *
 * <p>并非所有事件命令都需要请求对象，只需命令标识与处理器类型的命令直接实现此接口即可。</p>
 */
public interface IBizEvtCmd {

    /** 命令唯一标识，发送方/接收方通过它定位同一个业务动作 */
    String cmd();

    /** 该命令对应的处理器类型 */
    Class<? extends BizEvtHandler<?, ?>> handlerType();
}
