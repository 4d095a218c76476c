/*
 * Supplies localized labels for journal report rows. Most keys come from the fi-cas-formplugin
 * resource bundle, so the text matches what the report plugin writes. Each call loads its string
 * again.
 */
package kd.fi.cas.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日记账报表的行说明文字，与报表插件自己写入的文字一致。
 */
public class JournalModel {

    public String DESC_YEARBEGINBALANCE() {
        return ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin");
    }

    public String DESC_BEGINBALANCE() {
        return ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin");
    }

    /**
     * This is the only label read from the fi-cas-business bundle.
     */
    public String DESC_DAYBEGINBALANCE() {
        return ResManager.loadKDString("日初余额", "JournalModel_0", "fi-cas-business");
    }

    public String DESC_PERIODTOTAL() {
        return ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3", "fi-cas-formplugin");
    }

    public String DESC_YEARTOTAL() {
        return ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin");
    }
}
