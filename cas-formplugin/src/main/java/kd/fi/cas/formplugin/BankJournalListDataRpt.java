/*
 * Points the shared journal report base at the bank journal entity and its bank account field.
 */
package kd.fi.cas.formplugin;

/**
 * 银行日记账报表取数插件
 */
public class BankJournalListDataRpt extends JournalBaseListDataRpt {
    {
        journalEntity = "cas_bankjournal";
        acctPropertyName = "accountbank";
        type = "bank";
    }
}
