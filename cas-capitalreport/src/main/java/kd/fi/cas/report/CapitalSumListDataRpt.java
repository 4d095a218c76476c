/*
 * Turns the capital report's filter into a CapitalSumParam and builds the bank account query
 * filters from it. getCapitalSumParam reads each filter field once, choosing the org source by
 * queryorgtype and the time fields by timetype. qFilterAccs later reads the orgs and bank accounts
 * stored there, with ids collecting the id values of a filter collection.
 */
package kd.fi.cas.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 资金汇总表：过滤条件转为查询参数，银行账户过滤条件
 */
public class CapitalSumListDataRpt {

    /**
     * 过滤字段与资金日报相同：queryorgtype，filter_company（按组织，类别取 category）或 openorg（按开户公司，只查银行），
     * filter_accountcash，filter_bankaccountnumber，bank，accountproperty，banktype，orgcurrency（为空取全部币别），
     * seldimension，filter_currencyunit，exratetable，filter_currency，isshowclose，showsubtotal，defaulttime，exchangedate，datasource；
     * 另有 timetype（1 按期间，2 按日期），按期间 periodtype、periodfrom、periodto，按日期 datefrom、dateto。
     */
    public static CapitalSumParam getCapitalSumParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        CapitalSumParam param = new CapitalSumParam();
        param.setQueryOrgType(filterInfo.getString("queryorgtype"));
        // For openorg the orgs are the opening companies and the category is forced to bank,
        // ignoring the filter's category; any other type, null included, reads filter_company and
        // category.
        if (QueryTypeEnum.COMPANY.getValue().equals(param.getQueryOrgType())) {
            param.setOrgs(filterInfo.getDynamicObjectCollection("openorg"));
            param.setCategory(CategoryEnum.BANK.getValue());
        } else {
            param.setOrgs(filterInfo.getDynamicObjectCollection("filter_company"));
            param.setCategory(filterInfo.getInt("category"));
        }
        param.setAccountcashs(filterInfo.getDynamicObjectCollection("filter_accountcash"));
        param.setBankaccounts(filterInfo.getDynamicObjectCollection("filter_bankaccountnumber"));
        param.setBanks(filterInfo.getDynamicObjectCollection("bank"));
        param.setAccountPropertys(filterInfo.getDynamicObjectCollection("accountproperty"));
        param.setBanktypes(filterInfo.getDynamicObjectCollection("banktype"));
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("orgcurrency");
        // An empty or missing currency filter is replaced by the id of each bd_currency record, so
        // later steps see all currencies rather than none.
        param.setCurrencys(EmptyUtil.isEmpty(currencys) ? QueryServiceHelper.query("bd_currency", "id", null) : currencys);
        param.setTimeType(filterInfo.getInt("timetype"));
        // Only the chosen pair is filled: by period leaves the dates null, and any other timetype
        // leaves the periods null.
        if (TimeTypeEnum.BYPERIOD.getValue() == param.getTimeType()) {
            param.setPeriodType(filterInfo.getDynamicObject("periodtype"));
            param.setPeriodFrom(filterInfo.getDynamicObject("periodfrom"));
            param.setPeriodTo(filterInfo.getDynamicObject("periodto"));
        } else {
            param.setDateFrom(filterInfo.getDate("datefrom"));
            param.setDateTo(filterInfo.getDate("dateto"));
        }
        param.setSelDimension(filterInfo.getInt("seldimension"));
        param.setStatisticUnit(filterInfo.getString("filter_currencyunit"));
        param.setExrateTable(filterInfo.getDynamicObject("exratetable"));
        param.setCalcCurrency(filterInfo.getDynamicObject("filter_currency"));
        // Set to true whatever the filter holds.
        param.setNotShowZero(true);
        param.setShowCloseAcct(filterInfo.getBoolean("isshowclose"));
        param.setShowsubtotal(filterInfo.getBoolean("showsubtotal"));
        param.setDefaulttime(filterInfo.getBoolean("defaulttime"));
        param.setExchangedate(filterInfo.getDate("exchangedate"));
        param.setDatasource(filterInfo.getInt("datasource"));
        return param;
    }

    /**
     * 按组织查询时银行账户（bd_accountbanks）的过滤条件：所属公司为这些组织（orgIds 为 null 时取参数中的组织），
     * 选了银行账户时只取所选账户。
     */
    public static List<QFilter> qFilterAccs(CapitalSumParam param, Set<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>(4);
        // orgIds, when given, replace the orgs of the parameter; an empty set is kept as given,
        // not swapped for the parameter's orgs.
        filters.add(new QFilter("company", "in", orgIds != null ? orgIds : ids(param.getOrgs())));
        Set<Long> accIds = ids(param.getBankaccounts());
        // With no accounts selected no id filter is added, so every account of the companies
        // matches.
        if (!accIds.isEmpty()) {
            filters.add(new QFilter("id", "in", accIds));
        }
        return filters;
    }

    private static Set<Long> ids(DynamicObjectCollection cols) {
        Set<Long> ids = new HashSet<>();
        // A null collection gives an empty set, and repeated ids collapse.
        if (cols != null) {
            cols.forEach(e -> ids.add(e.getLong("id")));
        }
        return ids;
    }
}
