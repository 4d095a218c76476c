/*
 * Fund categories with integer codes that the report queries compare against.
 */
package kd.fi.cas.enums;

/**
 * 资金类别：1 现金，2 银行（报表里其他值表示两者）
 */
public enum CategoryEnum {
    CASH(1), BANK(2);

    private final int value;

    CategoryEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
