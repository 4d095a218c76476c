/*
 * Each query mode wraps a boxed Integer code that getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 查询方式：1 按期间，2 按日期
 */
public enum TimeTypeEnum {
    BYPERIOD(1), BYDATE(2);

    private final Integer value;

    TimeTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
