/*
 * Runs the capital summary pipeline shared by subclasses. query asks the subclass for a
 * CapitalSumParam, resolves the cash and bank accounts in scope, and fetches balances through
 * ReportBalanceService. It then joins exchange rates, scales and rounds amounts, adds total rows
 * and stamps the report currency. The param is kept in the params field for the run, and the steps
 * must run in this order because each one adds columns the next reads. Subclasses override
 * getCapitalSumParam and getGroupFields; the null defaults give no param and no totals.
 */
package kd.fi.cas.report.capitalreport.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.DealDsUtil;
import kd.fi.cas.business.balancemodel.service.report.ExchangeRateService;
import kd.fi.cas.business.balancemodel.service.report.ReportBalanceService;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.report.CapitalSumListDataRpt;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.report.capitalreport.service.TotalRowService;

public abstract class CapitalDataAbstract
{
    /**
     * Bank account statuses that are kept when closed accounts are hidden.
     */
    private static final Set<String> acctStatus = Sets.newHashSet("normal", "freeze", "closing");
    /**
     * Added to every account scope set, so the sets passed on for balances are never empty.
     */
    private static final Long nullId = -111111L;//ids为空时，filter用 
    /**
     * Set by each query call and read by the remaining steps of that run.
     */
    protected CapitalSumParam params;   
    protected static final int iniSize = 16;
    protected static final String REPORTTYPE = "reporttype";
    /**
     * Prefix on every log line of this report, so its messages can be found together.
     */
    protected static final String LOGTIP = "CapitalReportData:";
    protected static final Log log = LogFactory.getLog(CapitalDataAbstract.class);   

    protected DataSet query(ReportQueryParam queryParam, Object extra)
    {
        DataSet ds = null;
        log.info("{}CapitalDataAbstract_query_begin.", LOGTIP);
        try
        {
            // The subclass builds the parameters first, and every later step reads only this
            // object.
            params = getCapitalSumParam(queryParam);
            //1.获取报表数据
            ds = getQueryData(params);
            //2.汇率转换
            ds = dealDataSet(params, ds);
            
            log.info("{}CapitalDataAbstract_query_end.", LOGTIP);
            return ds;
        }
        // 业务异常直接抛出
        catch (KDBizException ex)
        {
            // Business errors pass through unchanged, so their own message reaches the user.
            throw ex;
        }
        // 非业务异常写日志之后转换为业务错误抛出
        catch (Exception ex)
        {
            log.error("{}query_error:{}", LOGTIP, ex);
            // Any other failure is logged with its exception and replaced by a generic business
            // error naming the request trace id, which matches the message to the log entry.
            throw new KDBizException(String.format(
                ResManager.loadKDString("资金汇总表查询发生异常，请联系管理员查看日志[traceId:%1$s]",
                    "CapitalDataAbstract_1", "fi-cas-report", new Object[0]),
                RequestContext.get().getTraceId()));
        }
    }

    /**
     * 获取子类参数
     * @param queryParam
     * @return
     */
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam)
    {
        // With this default, query fails on the first use of the null param and reports the
        // generic error, so subclasses must override it.
        return null;
    }

    /**
     * 获取报表数据
     * @param param
     * @return
     * @throws Exception
     */
    private DataSet getQueryData(CapitalSumParam param) throws Exception
    {
        //获取现金权限控制
        Set<Long> cashAcctScope = getCashAcctScope(param);
        //获取银行权限控制
        Set<Long> bankAcctScope = getBankAcctScope(param);
        //获取银行、现金记录数据
        return getReportData(param, cashAcctScope, bankAcctScope);
    }

    /**
     * 处理报表数据
     * @param param
     * @param ds
     * @return
     */
    private DataSet dealDataSet(CapitalSumParam param, DataSet ds)
    {
        // Rates must be joined before rounding because the rounding expressions read fexchgRate
        // and frptamtdecimal, and totals come after rounding so they add up rounded values.
        log.info("{}dealDataSet.", LOGTIP);
        //3.处理小计和合计
        ds = dealTotal(param, dealAmtDecimal(param, dealExchangeRate(param, ds)));
        //处理本位币、本位币符号   
        Long rptCurrencyId = param.getCalcCurrency().getLong("id");
        String rptSign = param.getCalcCurrency().getString("sign");
        // The sign is added as a quoted string literal and the currency id as a numeric literal,
        // so every row, total rows included, carries the same report currency.
        ds = ds.addField("'" + rptSign + "'", "frptsign")
            .addField(rptCurrencyId + "", "frptcurrency1");
        return ds;
    }

    /**
     * 获取币种的公用精度
     * @param id
     * @return
     */
    private int getRptCurrencyDecimal(Long id)
    {
        log.info("{}getRptCurrencyDecimal:{}", LOGTIP, id);
        DynamicObject rptCurrency = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[] {
                new QFilter("id", "=", id) });
        if (rptCurrency != null) {
            return rptCurrency.getInt("amtprecision");
        }
        // Falls back to 10 decimals when no currency row has this id.
        return 10;
    }

    /**
     * 汇率转换
     * @param param
     * @param ds
     * @return
     */
    private DataSet dealExchangeRate(CapitalSumParam param, DataSet ds)
    {
        log.info("{}dealExchangeRate.", LOGTIP);
        Long rptCurrencyId = param.getCalcCurrency().getLong("id");
        // A null table id is passed on when no exchange-rate table is chosen, as in the day
        // report.
        Long exchangeRateTableId = param.getExrateTable() == null ? null : param.getExrateTable()
            .getLong("id");
        Date conversionDate = param.getExchangedate();
        int rptCurryDecimal = getRptCurrencyDecimal(rptCurrencyId);
        
        // These columns are taken through the join: the rate from rateDs, plus the report
        // precision and currency id as constants. For example, precision 2 and id 7 give "2 as
        // frptamtdecimal" and "7 as frptcurrency".
        String[] fields = new String[] {"fexchgRate", rptCurryDecimal + " as frptamtdecimal",
            rptCurrencyId +" as frptcurrency" };
        DataSet rateDs = new ExchangeRateService().getExchgRateDs(ds, rptCurrencyId, exchangeRateTableId,
            conversionDate);
        //获取关联汇率
        log.info("{}dealExchangeRate_getLeftJoinDs.", LOGTIP);
        // The left join on currency id keeps balance rows even when rateDs has no rate for their
        // currency.
        ds = DealDsUtil.getLeftJoinDs(ds, rateDs, "fcurrencyid", "fcurrencyid", fields);
        // rateDs is closed once the joined set has been built from it.
        closeDS(rateDs);
        return ds;
    }
    
    /**
     * 处理报表数据金额精度: 本位币，汇率
     * @param param
     * @param ds
     * @return
     */
    private DataSet dealAmtDecimal(CapitalSumParam param, DataSet ds)
    {
        log.info("{}dealAmtDecimal.", LOGTIP);
        String unit = getUnit(param);
        // The labels are quoted inside the resource text, so they drop into the select expression
        // as string literals.
        String cashType = ResManager.loadKDString("'现金'", "CapitalDataAbstract_2",
            "fi-cas-report", new Object[0]);
        String bankType = ResManager.loadKDString("'银行存款'", "CapitalDataAbstract_3",
            "fi-cas-report", new Object[0]);
        // Type '1' becomes the cash label and any other type the bank label, null text becomes an
        // empty string and null amounts become zero. Each amount is divided by the unit and
        // rounded to its currency's decimals; its rpt copy is also multiplied by fexchgRate and
        // rounded to the report precision. For example, fbalance 1234567 with unit /10000 and
        // famtdecimal 2 gives 123.46, and with rate 0.5 and frptamtdecimal 2 the report value is
        // round(61.72835, 2) = 61.73.
        ds = ds.select(new String[] {
            "forgid",//公司
            "facctid",
            "fcurrencyid",
            "fperiod",
            "fperiodname",
            "sumlevel",
            "fcurrencyname",
            "forgname",
            "frptcurrency",
            "frptamtdecimal",
            "fexchgRate",
            "fsign",
            "famtdecimal",
            
            String.format("case when ftype = '1' then %1$s else %2$s end as ftype", cashType, bankType),
            "case when facctname = null then '' else facctname end as facctname",//账户名称
            "case when facctshortname = null then '' else facctshortname end as facctshortname",//账户简称
            "case when facctnumber = null then '' else facctnumber end as facctnumber",//账户号码
            "case when facctpurpose = null then '' else facctpurpose end as facctpurpose",//账户用途
            "case when facctstyle = null then '' else facctstyle end as facctstyle",//账户样式
            "case when faccttype = null then '' else faccttype end as faccttype",//账户类型
            "case when fbankname = null then '' else fbankname end as fbankname",//银行名称
            "case when frptbanktype = null then '' else frptbanktype end as frptbanktype",//报表银行类别
            //合计并处理精度
            "round(case when fbalance = null then 0 else fbalance end " + unit + ",famtdecimal) as fbalance",
            "round(case when fbalance = null then 0 else fbalance end " + unit + " * fexchgRate,frptamtdecimal) as fbalancerpt",
            "round(case when fdebitamount = null then 0 else fdebitamount end " + unit + ",famtdecimal) as fdebitamount",//借方金额
            "round(case when fdebitamount = null then 0 else fdebitamount end " + unit + " * fexchgRate,frptamtdecimal) as fdebitamountrpt",//本位币借方金额
            "round(case when fcreditamount = null then 0 else fcreditamount end " + unit + ",famtdecimal) as fcreditamount",//贷方金额
            "round(case when fcreditamount = null then 0 else fcreditamount end " + unit + " * fexchgRate,frptamtdecimal) as fcreditamountrpt",//本位币贷方金额
            "round(case when fyearbalance = null then 0 else fyearbalance end " + unit + ",famtdecimal) as fyearbalance",
            "round(case when fyearbalance = null then 0 else fyearbalance end " + unit + " * fexchgRate,frptamtdecimal) as fyearbalancerpt",
            "round(case when fyeardebitamount = null then 0 else fyeardebitamount end " + unit + ",famtdecimal) as fyeardebitamount",//本年借方金额
            "round(case when fyeardebitamount = null then 0 else fyeardebitamount end " + unit + " * fexchgRate,frptamtdecimal) as fyeardebitamountrpt",//本位币本年借方金额
            "round(case when fyearcreditamount = null then 0 else fyearcreditamount end " + unit + ",famtdecimal) as fyearcreditamount",//本年贷方金额
            "round(case when fyearcreditamount = null then 0 else fyearcreditamount end " + unit + " * fexchgRate,frptamtdecimal) as fyearcreditamountrpt"//本位币本年贷方金额
        });
        return ds;
    }

    /**
     * 处理合计和小计行
     * @param param
     * @param ds
     * @return
     */
    private DataSet dealTotal(CapitalSumParam param, DataSet ds)
    {
        List<String> groupFields_sum = getGroupFields(param);
        // A null or empty group list leaves the data without total rows.
        if(groupFields_sum == null || groupFields_sum.size() == 0){
            return ds;
        }else{
            // Only the report-currency amount columns are passed to be summed.
            List<String> sumFields = Arrays.asList("fbalancerpt", 
                "fdebitamountrpt", "fcreditamountrpt", 
                "fyearbalancerpt", "fyeardebitamountrpt", 
                "fyearcreditamountrpt");
            log.info("{}dealTotal.", LOGTIP);
            // Passes sumlevel as the level column and the param's show-subtotal flag, which the
            // day report sets to true.
            return new TotalRowService().addTotalRowAndSort(groupFields_sum, sumFields, ds, "sumlevel", 
                param.getShowsubtotal());
        }
    }
    
    /**
     * 聚合的分组字段
     * @return
     */
    protected List<String> getGroupFields(CapitalSumParam param)
    {
        return null;
    }

    /**
     * 获取报表数据
     * @param param
     *            查询参数
     * @param cashAcctScope
     *            现金权限账户
     * @param bankAcctScope
     *            银行权限账户
     * @return
     * @throws Exception
     */
    private DataSet getReportData(CapitalSumParam param, Set<Long> cashAcctScope, Set<Long> bankAcctScope)
        throws Exception
    {
        // Period bounds are passed as 0L when unset, as in by-date queries. Both scope sets always
        // hold nullId, and currencies are always passed as an id set, empty when the param holds
        // none.
        BalanceQueryType queryType = BalanceQueryType.BEGINDATE_ENDOCCUR;
        // Only the org query type keeps the journals of the chosen orgs; the open-org type chose
        // its accounts by opening org and takes their journals whatever org keeps them.
        return ReportBalanceService.getInstance().getBalances(
            param.getDatasource(),
            param.getCategory(),
            param.getTimeType(),
            queryType.getValue(),
            param.getDateFrom(),
            param.getDateTo(),
            param.getPeriodFrom() == null ? 0L : param.getPeriodFrom().getLong("id"),
            param.getPeriodTo() == null ? 0L : param.getPeriodTo().getLong("id"),
            cashAcctScope,
            bankAcctScope,
            filterSet(param.getCurrencys()),
            QueryTypeEnum.ORG.getValue().equals(param.getQueryOrgType()) ? filterSet(param.getOrgs()) : null);
    }
    
    /**
     * 获取现金权限账户
     * @param param
     * @return 现金权限账户，至少包含一个占位ID
     */
    private Set<Long> getCashAcctScope(CapitalSumParam param)
    {
        log.info("{}getCashAcctScope_begin.", LOGTIP);
        Set<Long> returns = new HashSet<>(iniSize);
        // A bank-only category needs no cash accounts, so the set holds only nullId.
        if (CategoryEnum.BANK.getValue() == param.getCategory())
        {
            returns.add(nullId);
            return returns;
        }
        List<QFilter> filters = new ArrayList<>(iniSize);
        // The COMPANY query type selects cash accounts by opening org, and any other type selects
        // them by org.
        addFilter(param.getOrgs(), filters, QueryTypeEnum.COMPANY.getValue().equals(param.getQueryOrgType()) 
            ? "openorg.id" : "org.id");
        // addFilter adds nothing for an empty collection, so an empty cash-account selection keeps
        // every account that matches the other filters.
        addFilter(param.getAccountcashs(), filters, "id");
        addFilter(param.getCurrencys(), filters, "currency.fbasedataid");
        QFilter acctStatusFilter = getCashAcctStatusFilter(param);
        if(acctStatusFilter != null){
            filters.add(acctStatusFilter);
        }
        log.info("{}getCashAcctScope:form:{};filter:{}", LOGTIP, "cas_accountcash", filters.toString());
        DynamicObjectCollection cashAccs = QueryServiceHelper
            .query("cas_accountcash", "id,openorg,currency", filters.toArray(new QFilter[0]));
        cashAccs.forEach(e -> returns.add(e.getLong("id")));
        // nullId keeps the set non-empty even when no account matches.
        returns.add(nullId);
        return returns;
    }
    
    /**
     * 获取银行权限账户
     * @param param
     * @return 银行权限账户，至少包含一个占位ID
     */
    private Set<Long> getBankAcctScope(CapitalSumParam param)
    {
        log.info("{}getBankAcctScope.", LOGTIP);
        Set<Long> returns = new HashSet<>(iniSize);
        // A cash-only category needs no bank accounts, so the set holds only nullId.
        if (CategoryEnum.CASH.getValue() == param.getCategory())
        {
            returns.add(nullId);
            return returns;
        }
        List<QFilter> filters = new ArrayList<>(iniSize);
        // The ORG query type takes its starting filters from CapitalSumListDataRpt.qFilterAccs.
        // Other types filter by opening org, added even when the org set is empty, and by the
        // chosen bank accounts.
        if(QueryTypeEnum.ORG.getValue().equals(param.getQueryOrgType())){
            filters = CapitalSumListDataRpt.qFilterAccs(param, null);
        }else{
            filters.add(new QFilter("openorg.id", "in", filterSet(param.getOrgs())));
            addFilter(param.getBankaccounts(), filters, "id");
        }
        // Currency, bank, bank category and account property narrow the result, each only when the
        // param holds entries for it.
        addFilter(param.getCurrencys(), filters, "currency.fbasedataid");
        addFilter(param.getBank(), filters, "bank.id");
        addFilter(param.getBanktypes(), filters, "bank.bank_cate.id");
        addFilter(param.getAccountProperty(), filters, "acctproperty.id");
        QFilter acctStatusFilter = getAcctStatusFilter(param);
        if(acctStatusFilter != null){
            filters.add(acctStatusFilter);
        }
        log.info("{}getBankAcctScope:form:{};{}", LOGTIP, "bd_accountbanks", filters.toString());
        DynamicObjectCollection bankAccs = QueryServiceHelper.query("bd_accountbanks", "id,number,company,acctstatus,currency",
            filters.toArray(new QFilter[0]));
        bankAccs.forEach(e -> returns.add(e.getLong("id")));
        returns.add(nullId);
        return returns;
    }

    /**
     * 账户状态：银行：显示注销账户时，所有；
     * @param param
     * @return
     */
    private QFilter getAcctStatusFilter(CapitalSumParam param)
    {
        // When closed accounts are hidden, only normal, frozen and closing statuses are kept;
        // showing them drops the status filter entirely.
        if(!param.getShowCloseAcct())
        {
            return new QFilter("acctstatus", "in", acctStatus);
        }
        return null;
    }

    /**
     * 账户状态：现金：不显示注销账户时，只取未关闭账户；
     * @param param
     * @return
     */
    private QFilter getCashAcctStatusFilter(CapitalSumParam param)
    {
        if(!param.getShowCloseAcct())
        {
            // Cash accounts are filtered on a closed flag rather than a status list.
            return new QFilter("closestatus", "=", false);
        }
        return null;
    }
    
    /**
     * ids为空时，不加过滤条件
     * @param cols
     * @param filters
     * @param filterField
     */
    private void addFilter(DynamicObjectCollection cols, List<QFilter> filters, String filterField)
    {
        Set<Long> ids = filterSet(cols);
        // An empty or null collection adds no filter, which widens the query rather than emptying
        // its result.
        if(ids != null && ids.size() > 0){
            filters.add(new QFilter(filterField, "in", ids));
        }
    }

    /**
     * 取集合中的id
     * @param cols
     * @return
     */
    private Set<Long> filterSet(DynamicObjectCollection cols) {
        if (cols != null) {
            // Duplicate ids collapse into one entry.
            return cols.stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        } else {
            // A null collection gives an empty set rather than null.
            return new HashSet<>();
        }
    }

    protected void closeDS(DataSet ds)
    {
        if (ds != null) {
            ds.close();
        }
    }

    private String getUnit(CapitalSumParam param)
    {
        // A null unit makes the switch throw. Each name and its numeric form map to the same
        // divisor; for example, "TenThousand" and "10000" both give /10000, which is appended to
        // the amount expressions.
        switch (param.getStatisticUnit())
        {
            case "Billion":
            case "100000000":
                return "/100000000";
            case "Million":
            case "1000000":
                return "/1000000";
            case "TenThousand":
            case "10000":
                return "/10000";
            case "Thousand":
            case "1000":
                return "/1000";
            case "Original":
            case "1":
                return "/1";
        }
        // Unlisted units leave amounts unscaled.
        return "/1";
    }
}
