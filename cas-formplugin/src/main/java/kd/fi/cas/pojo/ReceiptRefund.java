/*
 * Holds one link picked in the related-bill window: the bill id, the entry id within that bill,
 * and the bill type, all as nullable wrapper values.
 */
package kd.fi.cas.pojo;

/**
 * 收款退款退票关联单据：关联单据窗口返回的单据及分录
 */
public class ReceiptRefund {
    private Long id;
    private Long entryid;
    private String billType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
