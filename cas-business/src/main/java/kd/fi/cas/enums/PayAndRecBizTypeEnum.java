/*
 * Enumerates business types for payment and receipt types. Each constant carries the stored text
 * code that getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 收付款类型的业务类型
 */
public enum PayAndRecBizTypeEnum {
    /**
     * 结算中心归集
     */
    SETTLCENTER_COLLECT("settlcenter_collect");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
