/*
 * Holds fixed field lists for loading payment bills and agent-pay bills into the refund page, plus
 * a name mapping from related-bill list fields to payment transaction fields. All three are
 * unmodifiable wrappers built when the class loads, so callers cannot add, remove or replace
 * entries.
 */
package kd.fi.cas.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 收款退款退票常量
 */
public class RefundConstants {
    /**
     * 退款退票界面加载付款单的查询字段（entry.开头的为明细字段）
     */
    public static final List<String> REFUND_PAGE_PAY_BILL_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "settletype", "payeracctbank.bankaccountnumber", "currency", "actpayamt", "description",
            "usage", "payeetype", "payeename", "payeebanknum", "totalremainrefundamt", "entry.id", "entry.e_payableamt",
            "entry.e_discountamt", "entry.e_actamt", "entry.e_remainrefundamt"));

    /**
     * 退款退票界面加载工资代发单的查询字段
     */
    public static final List<String> REFUND_PAGE_AGENT_BILL_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "settletype", "payeracctbank.bankaccountnumber", "currency", "payamount", "description",
            "payeetype", "isencryption", "entry.id", "entry.e_remark", "entry.payeename", "entry.payeeacctbank",
            "entry.e_remainrefundamt", "entry.e_encryptamount"));

    /**
     * 关联单据列表字段 -> 付款交易处理单字段
     */
    public static final Map<String, String> IFM_BILL_FIELD_MAPPING;

    static {
        // Insertion order is kept, so iterating the mapping gives the list fields in the order
        // written here.
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("id", "id");
        mapping.put("relebillno", "billno");
        mapping.put("relesettletype", "settletype");
        mapping.put("relecurrency", "currency");
        mapping.put("payeracctnum", "payeracctnum");
        // Here the list's payamt reads the target's amount field.
        mapping.put("payamt", "amount");
        mapping.put("payeename", "payeename");
        mapping.put("revaccountnum", "payeeacctnum");
        mapping.put("description", "description");
        // Only the unmodifiable view is published, and the local map cannot be reached afterwards,
        // so the mapping stays fixed.
        IFM_BILL_FIELD_MAPPING = Collections.unmodifiableMap(mapping);
    }
}
