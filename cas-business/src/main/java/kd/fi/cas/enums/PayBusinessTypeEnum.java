/*
 * Lists payment business types. Each constant holds the stored text code that getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 付款业务类型
 */
public enum PayBusinessTypeEnum {
    /** 钱包转账 */
    WALLETESSAY("walletessay");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
