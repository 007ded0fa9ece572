/*
 * Request keys for factory actions, all under request.factory.
 */
package android.car.define.request;

/**
 * factory请求发送
 */
public class FactoryRequestDefine {
    /**
     * 清除总行车时间
     */
    public static final String FACTORY_REQ_CLEAR_TOTAL_RUN_TIME = "request.factory.clear_total_run_time";
    public static final String FACTORY_REQ_APPLY_FACTORY_SETTING = "request.factory.apply_factory_setting";
}
