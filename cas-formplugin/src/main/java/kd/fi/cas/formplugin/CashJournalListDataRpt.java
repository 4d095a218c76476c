/*
 * Points the shared journal report base at the cash journal entity and its cash account field.
 */
package kd.fi.cas.formplugin;

/**
 * 现金日记账报表取数插件
 */
public class CashJournalListDataRpt extends JournalBaseListDataRpt {
    {
        journalEntity = "cas_cashjournal";
        acctPropertyName = "accountcash";
        type = "cash";
    }
}
