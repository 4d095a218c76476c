/*
 * Lists the balance query modes, each carrying a fixed integer code that getValue returns.
 */
package kd.fi.cas.business.balancemodel.service.balance;

/**
 * 余额查询方式：BEGINDATE_ENDOCCUR 取开始日的期初余额和到结束日的发生额
 */
public enum BalanceQueryType {
    BEGINDATE_ENDOCCUR(1);

    private final int value;

    BalanceQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
