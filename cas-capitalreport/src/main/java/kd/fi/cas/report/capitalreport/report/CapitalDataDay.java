/*
 * Builds the single-day capital report. query tags the filter as report type "1" and hands it to
 * the inherited query. It then renames that dataset's columns and blanks original-currency amounts
 * on summary rows. getCapitalSumParam overrides the base hook: it turns the filter into a
 * CapitalSumParam, pins the date range to one day, and resolves organizations either from selected
 * objects or from raw id lists. getGroupFields picks the grouping keys for the chosen dimension.
 */
package kd.fi.cas.report.capitalreport.report;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 资金日报
 */
public class CapitalDataDay extends CapitalDataAbstract {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // The item is written into the caller's filter before delegating, so the base query can
        // read the daily report type from it.
        reportQueryParam.getFilter().addFilterItem(REPORTTYPE, "1");
        DataSet ds = super.query(reportQueryParam, o);
        log.info("{}CapitalDataDay_query.", LOGTIP);
        // Each closing balance is opening plus income minus expense, in both original and report
        // currency. For example, fbalance 100, fdebitamount 30 and fcreditamount 20 give
        // balan_original 110. forgname and ftype are each exposed under more than one alias.
        ds = ds.select(new String[]{"ftype as capitaltype","forgname orgname","frptcurrency1 as currencyfield",
                "fcurrencyid as currencyfield1", "fsign as sign", "frptsign", "forgname as openorgfield",
                "forgname as company",
                "frptbanktype as rptbanktype", "ftype as capital_type", "facctshortname as account", "facctname as acctname", "facctpurpose as acctpurpose",
                "facctstyle as acctstyle", "faccttype as accttype", "facctnumber as accountnumber",
                "fcurrencyid as currencyid", "fcurrencyname as currencyname", "fbankname as finorginfo",
                "sumlevel",
                "fbalance as yest_original", "fbalancerpt as yest_report",
                "fdebitamount as income_original", "fdebitamountrpt as income_report",
                "fcreditamount as expend_original", "fcreditamountrpt as expend_report",
                "fbalance + fdebitamount - fcreditamount as balan_original", "fbalancerpt + fdebitamountrpt - fcreditamountrpt as balan_report"
        });
        //合计行不显示原币金额
        ds =  ds.updateField("yest_original", "case when sumlevel = 0 then yest_original else null end");
        // The four original-currency columns all follow the same sumlevel rule. The *_report
        // columns are never nulled, so summary rows still carry report-currency totals.
        ds =  ds.updateField("income_original", "case when sumlevel = 0 then income_original else null end");
        ds =  ds.updateField("expend_original", "case when sumlevel = 0 then expend_original else null end");
        ds =  ds.updateField("balan_original", "case when sumlevel = 0 then balan_original else null end");

        return ds;
    }

    @Override
    protected List<String> getGroupFields(CapitalSumParam param) {
        // Dimension 2 groups by organization and report bank type. Dimension 1 and any other value
        // fall back to organization, capital type and account purpose.
        switch (param.getSelDimension()) {
            case 1: {
                return Arrays.asList(new String[]{"forgname", "ftype", "facctpurpose"});
            }
            case 2: {
                return Arrays.asList(new String[]{"forgname", "frptbanktype"});
            }
            default: {
                return Arrays.asList(new String[]{"forgname", "ftype", "facctpurpose"});
            }
        }
    }

    /**
     * Accepts the filter value in two shapes. A DynamicObjectCollection is returned as is.
     * Anything else is read as a list of organization ids and loaded from bos_org with only the id
     * field.
     */
    private DynamicObjectCollection getDyobj(FilterInfo filterInfo, String field) {
        Object fieldValue = filterInfo.getValue(field);
        if (fieldValue instanceof DynamicObjectCollection) {
            return filterInfo.getDynamicObjectCollection(field);
        } else {
            List<Long> orgIds = (List<Long>) filterInfo.getValue(field);
            return queryDyCols("bos_org", orgIds);
        }
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        CapitalSumParam param = new CapitalSumParam();
        String queryOrgType= filterInfo.getString("queryorgtype");
        log.info("{}CapitalDataDay.getQueryOrgType:{}.", LOGTIP,queryOrgType==null?"null":queryOrgType);
        // A missing query organization type defaults to querying by organization, so the branch
        // below always has a value to compare.
        if(queryOrgType == null){
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        }else {
            param.setQueryOrgType(queryOrgType);
        }
        DynamicObjectCollection orgs = null;
        // By organization, the companies filter and the user's category are used. Otherwise
        // organizations come from the opening-organization filter and the category is forced to
        // bank.
        if(QueryTypeEnum.ORG.getValue().equals(param.getQueryOrgType())){
            orgs = getDyobj(filterInfo, "filter_company");
            param.setCategory(filterInfo.getInt("category"));
        }else{
            orgs = getDyobj(filterInfo, "openorg");
            param.setCategory(CategoryEnum.BANK.getValue());
        }
        param.setOrgs(orgs);
        // 现金账户、银行账户
        param.setAccountcashs(filterInfo.getDynamicObjectCollection("filter_accountcash"));
        param.setBankaccounts(filterInfo.getDynamicObjectCollection("filter_bankaccountnumber"));
        // 开户银行
        param.setBanks(filterInfo.getDynamicObjectCollection("bank"));
        //账户属性
        param.setAccountPropertys(filterInfo.getDynamicObjectCollection("accountproperty"));
        // 币别
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("orgcurrency");
        if(EmptyUtil.isEmpty(currencys)){   // 币别集合为空,查询所有币别
            // The null filter loads every bd_currency row, reading only id.
            currencys = QueryServiceHelper.query("bd_currency", "id", null);
        }
        param.setCurrencys(currencys);
        // 日期和期间  资金日报表只有单日
        Date dateFrom = filterInfo.getDate("filter_date");
        // Both ends of the range hold the same date and the time type is by date, so the base
        // query sees exactly one day.
        param.setDateFrom(dateFrom);
        param.setDateTo(dateFrom);
        param.setTimeType(TimeTypeEnum.BYDATE.getValue());
        // 纬度
        param.setSelDimension(filterInfo.getInt("seldimension"));
        // 结算统计方式-单位
        param.setStatisticUnit(filterInfo.getString("filter_currencyunit"));
        // 汇率表
        param.setExrateTable(filterInfo.getDynamicObject("exratetable"));
        // 本位币及汇率
        param.setCalcCurrency(filterInfo.getDynamicObject("filter_currency"));
        // 不显示余额为0的记录
        param.setNotShowZero(true);
        // 包括已关闭账户
        param.setShowCloseAcct(filterInfo.getBoolean("isshowclose"));
        // 显示小计
        log.info("{}getCapitalSumParam:{}.", LOGTIP,reportQueryParam.getFilter().getString("showsubtotal"));
        // Subtotals, default time and exchange date are copied straight from the filter with no
        // defaults applied here.
        param.setShowsubtotal(filterInfo.getBoolean("showsubtotal"));
        param.setDefaulttime(filterInfo.getBoolean("defaulttime"));
        param.setExchangedate(filterInfo.getDate("exchangedate"));
        // 银行类别
        param.setBanktypes(filterInfo.getDynamicObjectCollection("banktype"));
        // 数据源
        param.setDatasource(filterInfo.getInt("datasource"));

        return param;
    }

    /**
     * Returns an empty collection without querying when the id list is null or empty. Otherwise it
     * loads the matching rows of formId, reading only id.
     */
    private DynamicObjectCollection queryDyCols(String formId,List<Long> pkIds){
        if(pkIds == null || pkIds.size()==0){
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("id", "in", pkIds);
        return QueryServiceHelper.query(formId, "id", filter.toArray());
    }
}
