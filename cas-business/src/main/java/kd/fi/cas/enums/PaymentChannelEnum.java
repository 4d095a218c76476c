/*
 * Lists payment channels. Each channel pairs a stored code with a display label, and the static
 * getName maps a code back to its label.
 */
package kd.fi.cas.enums;

/**
 * 支付渠道
 */
public enum PaymentChannelEnum {
    BEI("bei", "银企互联"),
    COUNTER("counter", "柜台"),
    ONLINEBANK("onlinebank", "网上银行");

    private final String value;
    private final String name;

    PaymentChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 渠道名称，未知渠道返回其值
     */
    public static String getName(String value) {
        for (PaymentChannelEnum channel : values()) {
            if (channel.value.equals(value)) {
                return channel.name;
            }
        }
        // An unmatched code, null included, is returned as given, so getName("xyz") yields "xyz"
        // instead of failing.
        return value;
    }
}
