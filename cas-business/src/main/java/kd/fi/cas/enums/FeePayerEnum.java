/*
 * Fee bearer options, each mapped to a lowercase string code through getValue.
 */
package kd.fi.cas.enums;

/**
 * 手续费承担方
 */
public enum FeePayerEnum {
    PAY("pay"),
    REC("rec");

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
