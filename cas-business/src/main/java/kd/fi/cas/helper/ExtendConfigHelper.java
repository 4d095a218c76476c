package kd.fi.cas.helper;

/**
 * 扩展配置
 */
public class ExtendConfigHelper {
    /**
     * 是否通过余额模型取报表期初数据：系统属性 cas.useBalanceModel 为 true 时启用，默认不启用
     */
    public static boolean useBalanceModel() {
        return Boolean.getBoolean("cas.useBalanceModel");
    }
}
