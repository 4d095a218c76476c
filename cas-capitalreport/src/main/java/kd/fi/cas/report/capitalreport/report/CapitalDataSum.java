/*
 * Builds the capital summary report for a date range or a reporting period. query tags the filter
 * as report type "0", lets the inherited query build the dataset, and projects day, month and year
 * columns in original and report currency. The filter's timetype picks the projection; in period
 * mode, rows at sumlevel 3 get zero month and year figures. Original-currency amounts are then
 * blanked on every summary row. getCapitalSumParam reuses the shared list-report parameter builder
 * and narrows organizations when a period type is set. getGroupFields chooses the grouping keys,
 * led by period name in period mode.
 */
package kd.fi.cas.report.capitalreport.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumListDataRpt;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 表功能描述：CapitalReport
 */
public class CapitalDataSum extends CapitalDataAbstract {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // Written into the filter before delegating, so the base query can read the summary report
        // type from it.
        reportQueryParam.getFilter().addFilterItem(REPORTTYPE, "0");
        DataSet ds = super.query(reportQueryParam, o);
        log.info("{}CapitalDataSum_query.", LOGTIP);
        // Calling intValue makes this a numeric comparison rather than an Integer reference check.
        // In period mode only the month and year columns get the sumlevel 3 case; day columns pass
        // through at every level.
        if(reportQueryParam.getFilter().getInt("timetype") == TimeTypeEnum.BYPERIOD.getValue().intValue()) {
            // Every closing balance is start plus debit minus credit. For example, fyearbalance
            // 500, fyeardebitamount 200 and fyearcreditamount 50 give yearbalance 650, or 0 on a
            // sumlevel 3 row. bankid and finorginfo both read fbankname, and currencyfield and
            // calccurrency1 both read frptcurrency1.
            ds = ds.select(new String[]{"fbankname as finorginfo","frptcurrency1 as currencyfield","frptcurrency1 as calccurrency1",
                    "fcurrencyid as currencyfield1", "fsign as sign", "frptsign", "fperiod as period",
                    "fperiodname as periodname", "forgid as orgid", "forgname as orgname",
                    "frptbanktype as rptbanktype", "ftype as capitaltype",
                    "facctid as accountcash", "facctshortname as accountbank", "facctname as acctname",
                    "facctpurpose as acctpurpose", "facctstyle as acctstyle", "faccttype as accttype",
                    "facctnumber as accountnumber", "fcurrencyid as currencyid", "fcurrencyname as currencyname",
                    "fbankname as bankid",
                    "sumlevel",
                    "fbalance as daystart", "fbalancerpt as daystartcalc",
                    "fdebitamount as daydebitamount", "fdebitamountrpt as daydebitamountcalc",
                    "fcreditamount as daycreditamount", "fcreditamountrpt as daycreditamountcalc",
                    "fbalance + fdebitamount - fcreditamount as daybalance", "fbalancerpt + fdebitamountrpt - fcreditamountrpt as daybalancecalc",
                    "case when sumlevel = 3 then 0 else fbalance end as monthstart",
                    "case when sumlevel = 3 then 0 else fbalancerpt end as monthstartcalc",
                    "fdebitamount as debitamount", "fdebitamountrpt as debitamountcalc",
                    "fcreditamount as creditamount", "fcreditamountrpt as creditamountcalc",
                    "case when sumlevel = 3 then 0 else fbalance + fdebitamount - fcreditamount end as monthbalance",
                    "case when sumlevel = 3 then 0 else fbalancerpt + fdebitamountrpt - fcreditamountrpt end as monthbalancecalc",
                    "case when sumlevel = 3 then 0 else fyearbalance end as yearstart",
                    "case when sumlevel = 3 then 0 else fyearbalancerpt end as yearstartcalc",
                    "case when sumlevel = 3 then 0 else fyeardebitamount end as yeardebit",
                    "case when sumlevel = 3 then 0 else fyeardebitamountrpt end as yeardebitcalc",
                    "case when sumlevel = 3 then 0 else fyearcreditamount end as yearcredit",
                    "case when sumlevel = 3 then 0 else fyearcreditamountrpt end as yearcreditcalc",
                    "case when sumlevel = 3 then 0 else fyearbalance + fyeardebitamount - fyearcreditamount end as yearbalance",
                    "case when sumlevel = 3 then 0 else fyearbalancerpt + fyeardebitamountrpt - fyearcreditamountrpt end as yearbalancecalc"});
        }else {
            // Outside period mode the same aliases are projected with no sumlevel case, so month
            // and year values pass through at every level. Day and month columns read the same
            // source fields here, so daystart and monthstart hold the same value before blanking.
            ds = ds.select(new String[]{"fbankname as finorginfo","frptcurrency1 as currencyfield","frptcurrency1 as calccurrency1",
                    "fcurrencyid as currencyfield1", "fsign as sign", "frptsign", "fperiod as period",
                    "fperiodname as periodname", "forgid as orgid", "forgname as orgname",
                    "frptbanktype as rptbanktype", "ftype as capitaltype",
                    "facctid as accountcash", "facctshortname as accountbank", "facctname as acctname",
                    "facctpurpose as acctpurpose", "facctstyle as acctstyle", "faccttype as accttype",
                    "facctnumber as accountnumber", "fcurrencyid as currencyid", "fcurrencyname as currencyname",
                    "fbankname as bankid",
                    "sumlevel",
                    "fbalance as daystart", "fbalancerpt as daystartcalc",
                    "fdebitamount as daydebitamount", "fdebitamountrpt as daydebitamountcalc",
                    "fcreditamount as daycreditamount", "fcreditamountrpt as daycreditamountcalc",
                    "fbalance + fdebitamount - fcreditamount as daybalance", "fbalancerpt + fdebitamountrpt - fcreditamountrpt as daybalancecalc",
                    "fbalance as monthstart",
                    "fbalancerpt as monthstartcalc",
                    "fdebitamount as debitamount", "fdebitamountrpt as debitamountcalc",
                    "fcreditamount as creditamount", "fcreditamountrpt as creditamountcalc",
                    "fbalance + fdebitamount - fcreditamount as monthbalance",
                    "fbalancerpt + fdebitamountrpt - fcreditamountrpt as monthbalancecalc",
                    "fyearbalance as yearstart",
                    "fyearbalancerpt as yearstartcalc",
                    "fyeardebitamount as yeardebit",
                    "fyeardebitamountrpt as yeardebitcalc",
                    "fyearcreditamount as yearcredit",
                    "fyearcreditamountrpt as yearcreditcalc",
                    "fyearbalance + fyeardebitamount - fyearcreditamount as yearbalance",
                    "fyearbalancerpt + fyeardebitamountrpt - fyearcreditamountrpt as yearbalancecalc"});
        }
        //合计行不显示原币金额
        ds =  ds.updateField("daystart", "case when sumlevel = 0 then daystart else null end");
        ds =  ds.updateField("daydebitamount", "case when sumlevel = 0 then daydebitamount else null end");
        ds =  ds.updateField("daycreditamount", "case when sumlevel = 0 then daycreditamount else null end");
        ds =  ds.updateField("daybalance", "case when sumlevel = 0 then daybalance else null end");
        // Sumlevel 3 is also not 0, so its original-currency month and year columns end up null
        // here. The earlier zeroing therefore only shows in the *calc report-currency columns.
        ds =  ds.updateField("monthstart", "case when sumlevel = 0 then monthstart else null end");
        ds =  ds.updateField("debitamount", "case when sumlevel = 0 then debitamount else null end");
        ds =  ds.updateField("creditamount", "case when sumlevel = 0 then creditamount else null end");
        ds =  ds.updateField("monthbalance", "case when sumlevel = 0 then monthbalance else null end");
        ds =  ds.updateField("yearstart", "case when sumlevel = 0 then yearstart else null end");
        ds =  ds.updateField("yeardebit", "case when sumlevel = 0 then yeardebit else null end");
        ds =  ds.updateField("yearcredit", "case when sumlevel = 0 then yearcredit else null end");
        ds =  ds.updateField("yearbalance", "case when sumlevel = 0 then yearbalance else null end");

        // Identifier columns such as period, orgid, accountcash and the report-currency amounts
        // leave unchanged at every sumlevel.
        return ds;
    }

    /**
     * 默认按开户单位分组
     */
    @Override
    protected List<String> getGroupFields(CapitalSumParam param) {
        // Sized by the inherited iniSize. In period mode fperiodname goes first, so rows are split
        // by period before any dimension key.
        List<String> groupFields = new ArrayList<>(iniSize);
        if (TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType()) {
            groupFields.add("fperiodname");
        }
        // 纬度
        switch (param.getSelDimension()) {
            // Every dimension starts with organization and capital type and adds at most one key.
            // For example, period mode with dimension 4 yields fperiodname, forgname, ftype,
            // fcurrencyname.
            case 1:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype"}));
                break;
            case 2:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype", "fbankname"}));
                break;
            case 3:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype", "facctpurpose"}));
                break;
            case 4:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype", "fcurrencyname"}));
                break;
            case 5:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype", "frptbanktype"}));
                break;
            // Any dimension outside 1 to 5 uses the same keys as dimension 1.
            default:
                groupFields.addAll(Arrays.asList(new String[]{"forgname", "ftype"}));
                break;
        }
        return groupFields;
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam reportQueryParam) {
        // Base parameters come from the shared builder in CapitalSumListDataRpt. Only the
        // organization type default and the organization list are adjusted here.
        CapitalSumParam param = CapitalSumListDataRpt.getCapitalSumParam(reportQueryParam);
        log.info("{}getCapitalSumParam:{}.", LOGTIP,reportQueryParam.getFilter().getString("showsubtotal"));
        // A null organization type is defaulted to by-organization, matching the daily report's
        // default.
        if(param.getQueryOrgType() == null){
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        }
        //按报表期间查询,需要处理下组织,需要重新进行查询
        if(param.getPeriodType() != null && EmptyUtil.isNoEmpty(param.getOrgs())){
            // The selected organization ids and the period type's primary key select cash
            // management init records. Only organizations with such a record for that period type
            // are kept. Without a period type, or with no organizations selected, the list is left
            // as the builder made it.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("org","in",param.getOrgs().stream().map(o -> o.getLong("id")).collect(Collectors.toList())),
                    new QFilter("periodtype", "=",param.getPeriodType().getPkValue())
            };
            // Only org.id is read. Repeated ids do no harm, because the bos_org in-query below
            // returns each organization once.
            DynamicObjectCollection cmis = QueryServiceHelper.query("cas_cashmgtinit", "org.id", qFilters);
            if(EmptyUtil.isNoEmpty(cmis)){
                List<Long> ids = cmis.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                        new QFilter("id", "in", ids)
                });
                // Replaces the selection with freshly loaded bos_org rows that hold only id.
                param.setOrgs(orgs);
            }else {
                // With no matching init record the list becomes empty rather than falling back to
                // the original selection, so no organizations are queried.
                param.setOrgs(new DynamicObjectCollection());
            }
        }
        return param;
    }


}
