package kd.sdk.fi.cas.extpoint.closeperiod;

import java.util.List;

/**
 * 期末结账反结账归档校验扩展点：提供除日记账外需检查归档的单据类型编码
 */
public interface ICheckArchiveBillTypeInterface {

    /**
     * @return 需检查归档的其他单据类型编码
     */
    List<String> getOtherBillTypes();
}
