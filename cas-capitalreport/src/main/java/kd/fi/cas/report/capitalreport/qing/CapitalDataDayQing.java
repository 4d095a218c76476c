/*
 * Builds a one-day capital summary from a plain filter map. query(Map) stores the map, then runs
 * the shared pipeline of CapitalDataAbstract. That pipeline calls back getCapitalSumParam, which
 * turns the map entries into a CapitalSumParam, and getGroupFields, which sets subtotals by
 * organisation name. The resulting rows are renamed into report columns, and each closing balance
 * is the prior balance plus income minus expense. The map must be stored before the pipeline runs,
 * because getCapitalSumParam reads only from it.
 */
package kd.fi.cas.report.capitalreport.qing;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.report.capitalreport.report.CapitalDataAbstract;

public class CapitalDataDayQing extends CapitalDataAbstract
{
    /**
     * Filter values keyed by entry name: id lists arrive as strings, the report currency as any
     * object whose toString is a number, and the date as yyyy-MM-dd text.
     */
    private Map<String, Object> filterQing;
    
    public DataSet query(Map<String, Object> filterMap)
    {
        this.filterQing = filterMap;
        // Passes null for both arguments, because this subclass ignores queryParam and reads
        // everything from the stored map.
        return query(null, null);
    }
    
    @Override
    public DataSet query(ReportQueryParam queryParam, Object extra)
    {
        DataSet ds = super.query(queryParam, extra);
        log.info("{}CapitalDataDayQing_query.", LOGTIP);
        // Closing amounts are derived per row. For example, fbalance 100, fdebitamount 30 and
        // fcreditamount 10 give balan_original 120, and the report-currency columns use the rpt
        // fields the same way.
        return ds.select(new String[] {"forgname as company",
            "frptbanktype as rptbanktype", "ftype as capital_type",
            "facctshortname as account", "facctname as acctname",
            "facctpurpose as acctusege", "facctstyle as acctstyle",
            "faccttype as accttype", "facctnumber as acctnumber",
            "fcurrencyname as currency", "fbankname as finorginfo", "sumlevel",
            "fbalance as yest_original", "fbalancerpt as yest_report",
            "fdebitamount as income_original", "fdebitamountrpt as income_report",
            "fcreditamount as expend_original",
            "fcreditamountrpt as expend_report",
            "fbalance + fdebitamount - fcreditamount as balan_original",
            "fbalancerpt + fdebitamountrpt - fcreditamountrpt as balan_report"});
    }
    
    @Override
    protected List<String> getGroupFields(CapitalSumParam param)
    {
        // A non-empty list makes the base class call TotalRowService with forgname as the grouping
        // field, whereas an empty list would skip total rows.
        return Collections.singletonList("forgname");
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam)
    {
        CapitalSumParam param = new CapitalSumParam();
        String queryOrgType = ((String)filterQing.get("queryorgtype"));
        log.info("{}CapitalDataDayQing.getQueryOrgType:{}.", LOGTIP, queryOrgType == null ? "null" : queryOrgType);
        // A missing query type falls back to the org type, under which the base class limits
        // journals to the chosen orgs.
        if (queryOrgType == null)
        {
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        }
        else
        {
            param.setQueryOrgType(queryOrgType);
        }
        List<String> orgIdStr = (List<String>)filterQing.get("filter_company");
        Set<Long> orgIds = new HashSet<>(orgIdStr.size());
        // Each id is parsed with Long.parseLong, and a non-numeric entry throws; the base query
        // turns that into a business error carrying the trace id.
        orgIdStr.forEach(e -> orgIds.add(Long.parseLong(e)));
        param.setOrgs(queryDyCols("bos_org", "id", orgIds));
        List<String> accCashIdStr = (List<String>)filterQing.get("filter_accountcash");
        Set<Long> accCashIds = new HashSet<>(accCashIdStr.size());
        accCashIdStr.forEach(e -> accCashIds.add(Long.parseLong(e)));
        // An empty selection gives an empty collection without a query, so the base class adds no
        // cash-account id filter.
        param.setAccountcashs(queryDyCols("cas_accountcash", "id", accCashIds));
        List<String> accBankIdStr = (List<String>)filterQing.get("filter_bankaccountnumber");
        Set<Long> accBankIds = new HashSet<>(accBankIdStr.size());
        accBankIdStr.forEach(e -> accBankIds.add(Long.parseLong(e)));
        param.setBankaccounts(queryDyCols("bd_accountbanks", "id", accBankIds));
        // Every currency is loaded, so the currency filters in the base class let all currencies
        // through.
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id", null);
        param.setCurrencys(currencys);
        Long repCurrency = Long.parseLong(filterQing.get("filter_currency").toString());
        // If the id matches no currency, get(0) throws and the base query wraps the exception as a
        // business error.
        param.setCalcCurrency(queryDyCols("bd_currency", "id,sign", 
            Collections.singleton(repCurrency)).get(0));
        String strDate = filterQing.get("filter_date").toString();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        // When given a ParsePosition, parse returns null instead of throwing if the text does not
        // start with a yyyy-MM-dd date. The same value is then used as both bounds, so the report
        // covers a single day.
        Date dateFrom = formatter.parse(strDate, pos);
        param.setDateFrom(dateFrom);
        param.setDateTo(dateFrom);
        param.setCategory(3);
        param.setTimeType(TimeTypeEnum.BYDATE.getValue());
        param.setSelDimension(1);
        // Unknown units make getUnit fall back to /1, while a null value makes getUnit's switch
        // throw.
        param.setStatisticUnit(((String)filterQing.get("filter_currencyunit")));
        param.setExrateTable(null);
        param.setNotShowZero(true);
        param.setShowCloseAcct(false);
        param.setShowsubtotal(true);
        param.setDefaulttime(true);//默认查询时间点
        param.setExchangedate(null);//兑换日期: 默认为空
        param.setDatasource(1);
        return param;
    }
    
    /**
     * Loads sel_fields of the formId rows whose id is in pkIds; null or empty input returns an
     * empty collection without querying.
     */
    private DynamicObjectCollection queryDyCols(String formId, String sel_fields, Set<Long> pkIds){
        if(pkIds == null || pkIds.size() == 0){
            return new DynamicObjectCollection();
        }else{
            QFilter filter = new QFilter("id", "in", pkIds);
            return QueryServiceHelper.query(formId, sel_fields, filter.toArray());
        }
    }
}
