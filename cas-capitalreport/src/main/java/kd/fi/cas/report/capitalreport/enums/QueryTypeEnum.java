/*
 * Pairs each org query type with the filter text it is stored under.
 */
package kd.fi.cas.report.capitalreport.enums;

/**
 * 查询组织类型：org 按核算组织，openorg 按开户公司
 */
public enum QueryTypeEnum {
    ORG("org"), COMPANY("openorg");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
