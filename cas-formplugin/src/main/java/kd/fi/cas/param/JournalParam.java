/*
 * Carries one report node's query conditions and computed opening figures between the report
 * plugin and the period or date handlers. The handlers read the org, account, currency, entity,
 * account field and periods from it. The opening amounts start at zero, so a node whose figures
 * are never set still adds nothing.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 日记账报表查询参数：一个树节点（币别-账户-组织）的查询条件与期初数据。
 */
public class JournalParam {

    private String queryOrgType;
    private long orgid;
    /**
     * 0 means no account: the handlers then drop the account condition and pass no account set to
     * the balance model.
     */
    private long acctid;
    private String acctname;
    /**
     * The journal field that holds the account, such as accountbank or accountcash; the handlers
     * use it as the field name of the account condition.
     */
    private String acctPropertyName;
    /**
     * The entity the journal rows are queried from; cas_bankjournal selects the bank category in
     * the balance model, and any other value selects cash.
     */
    private String journalEntity;
    private String type;
    /**
     * As with acctid, 0 means no currency condition.
     */
    private long currencyid;
    private long baseCurrencyId;
    private boolean combine;
    private int dateType;
    private QFilter journalFilter;
    private boolean finishInit;
    /**
     * Its begindate bounds the year-begin balance.
     */
    private DynamicObject startPeriod;
    private DynamicObject currentPeriod;
    /**
     * The handlers read begindate, id, periodyear and periodnumber from it, so all four must be
     * present.
     */
    private DynamicObject beginPeriod;
    private DynamicObject endPeriod;
    /**
     * Only the date handler reads it, and the opening balance excludes this day because the filter
     * is bookdate < beginDate.
     */
    private Date beginDate;
    private Date endDate;
    /**
     * The opening amounts start at zero so that a node never filled still reads as zero.
     */
    private BigDecimal beginBalance = BigDecimal.ZERO;
    private BigDecimal periodBeginDebitAmt = BigDecimal.ZERO;
    private BigDecimal periodBeginCreditAmt = BigDecimal.ZERO;
    private BigDecimal yearBeginDebitAmt = BigDecimal.ZERO;
    private BigDecimal yearBeginCreditAmt = BigDecimal.ZERO;
    private BigDecimal yearBeginBalance = BigDecimal.ZERO;
    /**
     * Display switches for the opening and total rows; each is on by default.
     */
    private boolean showBeginBalance = true;
    private boolean showDayTotal = true;
    private boolean showPeriodTotal = true;
    private boolean showYearTotal = true;
    /** 金额过滤：字段、比较符、金额，未设置时不过滤。 */
    private String filterAmtType;
    private String filterType;
    private BigDecimal amt;

    public String getQueryOrgType() {
        return queryOrgType;
    }

    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public String getAcctname() {
        return acctname;
    }

    public void setAcctname(String acctname) {
        this.acctname = acctname;
    }

    public String getAcctPropertyName() {
        return acctPropertyName;
    }

    public void setAcctPropertyName(String acctPropertyName) {
        this.acctPropertyName = acctPropertyName;
    }

    public String getJournalEntity() {
        return journalEntity;
    }

    public void setJournalEntity(String journalEntity) {
        this.journalEntity = journalEntity;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public QFilter getJournalFilter() {
        return journalFilter;
    }

    public void setJournalFilter(QFilter journalFilter) {
        this.journalFilter = journalFilter;
    }

    public void setFinishInit(boolean finishInit) {
        this.finishInit = finishInit;
    }

    /**
     * getYearBeginBalance reads this instead of the begin period.
     */
    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    /**
     * Must be set before any handler call except getYearBeginBalance, because the other opening
     * methods dereference it.
     */
    public DynamicObject getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(DynamicObject beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    /**
     * The period handler never reads this, so it may be null in period mode.
     */
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getBeginBalance() {
        return beginBalance;
    }

    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public BigDecimal getPeriodBeginDebitAmt() {
        return periodBeginDebitAmt;
    }

    public void setPeriodBeginDebitAmt(BigDecimal periodBeginDebitAmt) {
        this.periodBeginDebitAmt = periodBeginDebitAmt;
    }

    public BigDecimal getPeriodBeginCreditAmt() {
        return periodBeginCreditAmt;
    }

    public void setPeriodBeginCreditAmt(BigDecimal periodBeginCreditAmt) {
        this.periodBeginCreditAmt = periodBeginCreditAmt;
    }

    public BigDecimal getYearBeginDebitAmt() {
        return yearBeginDebitAmt;
    }

    public void setYearBeginDebitAmt(BigDecimal yearBeginDebitAmt) {
        this.yearBeginDebitAmt = yearBeginDebitAmt;
    }

    public BigDecimal getYearBeginCreditAmt() {
        return yearBeginCreditAmt;
    }

    public void setYearBeginCreditAmt(BigDecimal yearBeginCreditAmt) {
        this.yearBeginCreditAmt = yearBeginCreditAmt;
    }

    public BigDecimal getYearBeginBalance() {
        return yearBeginBalance;
    }

    public void setYearBeginBalance(BigDecimal yearBeginBalance) {
        this.yearBeginBalance = yearBeginBalance;
    }

    public boolean isShowBeginBalance() {
        return showBeginBalance;
    }

    public boolean isShowDayTotal() {
        return showDayTotal;
    }

    public boolean isShowPeriodTotal() {
        return showPeriodTotal;
    }

    public boolean isShowYearTotal() {
        return showYearTotal;
    }

    public String getFilterAmtType() {
        return filterAmtType;
    }

    public String getFilterType() {
        return filterType;
    }

    public BigDecimal getAmt() {
        return amt;
    }
}
