/*
 * Holds the query options shared by the capital summary and daily reports as plain fields with
 * accessors. CapitalSumListDataRpt.getCapitalSumParam fills it from a report filter, and its
 * qFilterAccs reads the orgs and bank accounts back. Two fields decide what else is set:
 * queryOrgType chooses where orgs and category come from, and timeType chooses the period fields
 * or the date fields, leaving the other pair null. getBank and getAccountProperty read the banks
 * and accountPropertys fields.
 */
package kd.fi.cas.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 资金汇总表、资金日报的查询参数
 */
public class CapitalSumParam {
    /** 查询组织类型，见 QueryTypeEnum */
    private String queryOrgType;
    /** 组织 */
    private DynamicObjectCollection orgs;
    /** 资金类别，见 CategoryEnum，其他值为全部 */
    private int category;
    /** 现金账户 */
    private DynamicObjectCollection accountcashs;
    /** 银行账户 */
    private DynamicObjectCollection bankaccounts;
    /** 开户银行 */
    private DynamicObjectCollection banks;
    /** 账户属性 */
    private DynamicObjectCollection accountPropertys;
    /** 银行类别 */
    private DynamicObjectCollection banktypes;
    /** 币别 */
    private DynamicObjectCollection currencys;
    /** 查询方式，见 TimeTypeEnum */
    private int timeType;
    /** 开始日期 */
    private Date dateFrom;
    /** 结束日期 */
    private Date dateTo;
    /** 期间类型 */
    private DynamicObject periodType;
    /** 开始期间 */
    private DynamicObject periodFrom;
    /** 结束期间 */
    private DynamicObject periodTo;
    /** 统计维度 */
    private int selDimension;
    /** 金额单位 */
    private String statisticUnit;
    /** 汇率表 */
    private DynamicObject exrateTable;
    /** 报告币别 */
    private DynamicObject calcCurrency;
    /** 兑换日期 */
    private Date exchangedate;
    /** 不显示余额为 0 的记录 */
    private boolean notShowZero;
    /** 包括已关闭账户 */
    private boolean showCloseAcct;
    /** 显示小计 */
    private boolean showsubtotal;
    /** 默认查询时间点 */
    private boolean defaulttime;
    /** 数据源 */
    private int datasource;

    public String getQueryOrgType() {
        return queryOrgType;
    }

    /**
     * getCapitalSumParam compares this with QueryTypeEnum.COMPANY's value "openorg"; any other
     * text takes the org path.
     */
    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    /**
     * Holds the openorg selection for the open-org type and the filter_company selection
     * otherwise.
     */
    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Set to CategoryEnum.BANK's value for the open-org type, otherwise to the filter's category.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    public DynamicObjectCollection getAccountcashs() {
        return accountcashs;
    }

    public void setAccountcashs(DynamicObjectCollection accountcashs) {
        this.accountcashs = accountcashs;
    }

    public DynamicObjectCollection getBankaccounts() {
        return bankaccounts;
    }

    /**
     * When non-empty, qFilterAccs limits the bank accounts to these ids; empty or null adds no id
     * limit.
     */
    public void setBankaccounts(DynamicObjectCollection bankaccounts) {
        this.bankaccounts = bankaccounts;
    }

    /**
     * Reads the banks field, which setBanks writes.
     */
    public DynamicObjectCollection getBank() {
        return banks;
    }

    public void setBanks(DynamicObjectCollection banks) {
        this.banks = banks;
    }

    /**
     * Reads the accountPropertys field, which setAccountPropertys writes.
     */
    public DynamicObjectCollection getAccountProperty() {
        return accountPropertys;
    }

    public void setAccountPropertys(DynamicObjectCollection accountPropertys) {
        this.accountPropertys = accountPropertys;
    }

    public DynamicObjectCollection getBanktypes() {
        return banktypes;
    }

    public void setBanktypes(DynamicObjectCollection banktypes) {
        this.banktypes = banktypes;
    }

    public DynamicObjectCollection getCurrencys() {
        return currencys;
    }

    /**
     * After getCapitalSumParam this holds either the chosen currencies or all bd_currency records
     * carrying only their id.
     */
    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public int getTimeType() {
        return timeType;
    }

    /**
     * Compared with TimeTypeEnum.BYPERIOD's value to decide between the period and the date
     * fields.
     */
    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    /**
     * Filled only when timeType is not by period.
     */
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public DynamicObject getPeriodType() {
        return periodType;
    }

    /**
     * Filled only when timeType is by period, together with the period range; the dates stay null
     * then.
     */
    public void setPeriodType(DynamicObject periodType) {
        this.periodType = periodType;
    }

    public DynamicObject getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(DynamicObject periodFrom) {
        this.periodFrom = periodFrom;
    }

    public DynamicObject getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(DynamicObject periodTo) {
        this.periodTo = periodTo;
    }

    public int getSelDimension() {
        return selDimension;
    }

    public void setSelDimension(int selDimension) {
        this.selDimension = selDimension;
    }

    public String getStatisticUnit() {
        return statisticUnit;
    }

    /**
     * The report tests pass either a unit name such as TenThousand or a divisor such as 10000, and
     * both give the same amounts.
     */
    public void setStatisticUnit(String statisticUnit) {
        this.statisticUnit = statisticUnit;
    }

    public DynamicObject getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(DynamicObject exrateTable) {
        this.exrateTable = exrateTable;
    }

    /**
     * The report tests convert into this currency, for example CNY 10000 to USD 1408 through an
     * indirect rate of 0.1408.
     */
    public DynamicObject getCalcCurrency() {
        return calcCurrency;
    }

    public void setCalcCurrency(DynamicObject calcCurrency) {
        this.calcCurrency = calcCurrency;
    }

    public Date getExchangedate() {
        return exchangedate;
    }

    public void setExchangedate(Date exchangedate) {
        this.exchangedate = exchangedate;
    }

    /**
     * getCapitalSumParam always passes true here.
     */
    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public boolean getShowCloseAcct() {
        return showCloseAcct;
    }

    public void setShowCloseAcct(boolean showCloseAcct) {
        this.showCloseAcct = showCloseAcct;
    }

    public boolean getShowsubtotal() {
        return showsubtotal;
    }

    /**
     * The report tests show false dropping the subtotal rows.
     */
    public void setShowsubtotal(boolean showsubtotal) {
        this.showsubtotal = showsubtotal;
    }

    public void setDefaulttime(boolean defaulttime) {
        this.defaulttime = defaulttime;
    }

    public int getDatasource() {
        return datasource;
    }

    public void setDatasource(int datasource) {
        this.datasource = datasource;
    }
}
