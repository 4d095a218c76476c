/*
 * Builds a report DataSet of balances from cash and bank journal rows. getBalances loads the
 * matching journals once, then calls addRows for the whole date range or once for each period.
 * Each addRows call groups journals by org, type, account and currency into fresh rows laid out as
 * in NAMES. A journal is placed by its date against a half-open window and a year start, going
 * either into a balance column as debit minus credit or into the debit and credit columns. The
 * select aliases, NAMES, AMT and newRow depend on one column order, so they must change together.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * 报表余额服务：从现金、银行日记账算出每个组织、账户、币别的期初余额、发生额和本年数。
 * 没有期间的日记账是期初行：计入余额，不计发生额。
 */
public class ReportBalanceService {
    /**
     * Shared instance; the class keeps only static constants, so nothing is stored per instance.
     */
    private static final ReportBalanceService INSTANCE = new ReportBalanceService();
    /**
     * The %1$s placeholder takes the account field name, so facctid reads the cash or bank account
     * id; these aliases fill NAMES 0 to 6.
     */
    private static final String HEAD = "org.id as forgid,org.name as forgname,%1$s.id as facctid,currency.id as fcurrencyid,"
            + "currency.name as fcurrencyname,currency.sign as fsign,currency.amtprecision as famtdecimal,";
    /**
     * Cash rows give empty strings for the bank-only columns, so both sources produce the same
     * columns, NAMES 7 to 15.
     */
    private static final String CASH = "'1' as ftype,accountcash.name as facctname,accountcash.name as facctshortname,"
            + "accountcash.number as facctnumber,'' as facctpurpose,'' as facctstyle,'' as faccttype,'' as fbankname,'' as frptbanktype";
    private static final String BANK = "'2' as ftype,accountbank.acctname as facctname,accountbank.name as facctshortname,"
            + "accountbank.bankaccountnumber as facctnumber,accountbank.acctproperty.name as facctpurpose,"
            + "accountbank.acctstyle as facctstyle,accountbank.accttype as faccttype,accountbank.bank.name as fbankname,"
            + "accountbank.bank.bank_cate.name as frptbanktype";
    /**
     * fperioddate is null for journals without a period, and addRows treats those as opening rows.
     */
    private static final String AMOUNT = ",period.begindate as fperioddate,bookdate,debitamount,creditamount";
    /**
     * Positions 0 to 15 are copied from each journal by alias, 16 to 18 hold the period id, the
     * period name and sumlevel, and 19 to 24 are the amount columns.
     */
    private static final String[] NAMES = {"forgid", "forgname", "facctid", "fcurrencyid", "fcurrencyname", "fsign",
            "famtdecimal", "ftype", "facctname", "facctshortname", "facctnumber", "facctpurpose", "facctstyle", "faccttype",
            "fbankname", "frptbanktype", "fperiod", "fperiodname", "sumlevel", "fbalance", "fdebitamount", "fcreditamount",
            "fyearbalance", "fyeardebitamount", "fyearcreditamount"};
    /** 第一个金额列 fbalance 的位置，前面 16 列取自日记账 */
    private static final int AMT = 19;

    public static ReportBalanceService getInstance() {
        return INSTANCE;
    }

    /**
     * 取余额：按日期每个组织、类别、账户、币别一行，按期间每个期间各一行，只返回有金额的行。
     * fbalance 为开始日（期间首日）的余额，fdebitamount/fcreditamount 为到结束日的发生额，
     * fyearbalance 为年初余额，fyeardebitamount/fyearcreditamount 为本年到结束日的发生额
     * （按日期取结束日所在自然年，按期间取同一期间类型、同一年度的第一个期间起）。
     * 账户、币别、组织集合为 null 时不过滤，为空时无结果；目前只有日记账一种数据源和 BEGINDATE_ENDOCCUR 一种查询方式。
     */
    public DataSet getBalances(int datasource, int category, int timeType, int queryType, Date dateFrom, Date dateTo,
            long periodFrom, long periodTo, Set<Long> cashAccountIds, Set<Long> bankAccountIds, Set<Long> currencyIds,
            Set<Long> orgIds) {
        List<DynamicObject> journals = new ArrayList<>();
        // Any category other than BANK loads cash journals, and any other than CASH loads bank
        // journals, so a value that is neither loads both.
        if (category != CategoryEnum.BANK.getValue()) {
            journals.addAll(query("cas_cashjournal", "accountcash", CASH, cashAccountIds, currencyIds, orgIds));
        }
        if (category != CategoryEnum.CASH.getValue()) {
            journals.addAll(query("cas_bankjournal", "accountbank", BANK, bankAccountIds, currencyIds, orgIds));
        }
        List<Object[]> rows = new ArrayList<>();
        if (TimeTypeEnum.BYPERIOD.getValue() == timeType) {
            DynamicObject from = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate", new QFilter("id", "=", periodFrom).toArray());
            DynamicObject to = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", periodTo).toArray());
            // If either period id is not found, no rows are added and an empty DataSet is
            // returned.
            if (from != null && to != null) {
                // Only the start period's periodtype selects periods; the end period gives just
                // the upper bound on begindate.
                QFilter filter = new QFilter("periodtype", "=", from.getLong("periodtype"))
                        .and("begindate", ">=", from.getDate("begindate")).and("begindate", "<=", to.getDate("begindate"));
                for (DynamicObject p : QueryServiceHelper.query("bd_period", "id,name,periodyear,begindate,enddate", filter.toArray(), "begindate")) {
                    // The year start is the earliest begindate among periods of the same type and
                    // periodyear; p itself matches this filter, so get(0) always has a row.
                    Date yearBegin = QueryServiceHelper.query("bd_period", "begindate", new QFilter[] {
                            new QFilter("periodtype", "=", from.getLong("periodtype")), new QFilter("periodyear", "=", p.get("periodyear"))},
                            "begindate").get(0).getDate("begindate");
                    // end is midnight after the period's enddate, so the window covers the whole
                    // last day.
                    addRows(rows, journals, true, p.getDate("begindate"), nextDay(p.getDate("enddate")), yearBegin,
                            p.getLong("id"), p.getString("name"));
                }
            }
        } else {
            // In date mode begin is dateFrom at midnight, end is midnight after dateTo, and
            // yearBegin is the first instant of dateTo's year.
            addRows(rows, journals, false, DateUtils.truncate(dateFrom, Calendar.DATE), nextDay(dateTo),
                    DateUtils.truncate(dateTo, Calendar.YEAR), 0L, "");
        }
        DataType[] types = new DataType[NAMES.length];
        for (int i = 0; i < types.length; i++) {
            // Indices 6 and 18 (famtdecimal, sumlevel) are integers, 0, 2, 3 and 16 are ids, every
            // index from AMT on is an amount, and the rest are strings.
            types[i] = i >= AMT ? DataType.BigDecimalType : i == 6 || i == 18 ? DataType.IntegerType
                    : i == 0 || i == 2 || i == 3 || i == 16 ? DataType.LongType : DataType.StringType;
        }
        return Algo.create("cas_reportbalance").createDataSet(rows, new RowMeta(NAMES, types));
    }

    private List<DynamicObject> query(String entity, String acctField, String fields, Set<Long> acctIds,
            Set<Long> currencyIds, Set<Long> orgIds) {
        QFilter[] filters = {in(acctField, acctIds), in("currency", currencyIds), in("org", orgIds)};
        return QueryServiceHelper.query(entity, String.format(HEAD, acctField) + fields + AMOUNT, filters);
    }

    private static QFilter in(String field, Set<Long> ids) {
        return ids == null ? null : new QFilter(field, "in", ids);
    }

    private static Date nextDay(Date date) {
        // Truncates to midnight, then adds one day, so every booking on the given day, at any
        // time, falls before the result.
        return DateUtils.addDays(DateUtils.truncate(date, Calendar.DATE), 1);
    }

    /**
     * 按区间 [begin, end) 汇总：期间方式按日记账期间的首日比较，日期方式按记账日期比较；期初行按记账日期，早于 end 即计入余额。
     */
    private void addRows(List<Object[]> rows, List<DynamicObject> journals, boolean byPeriod, Date begin, Date end,
            Date yearBegin, long periodId, String periodName) {
        // The map keeps the order in which each key first appears; a new map on each call keeps
        // the rows of different periods apart.
        Map<List<Object>, Object[]> sums = new LinkedHashMap<>();
        for (DynamicObject j : journals) {
            boolean opening = j.get("fperioddate") == null;
            // In period mode a journal with a period is dated by its period's begin date, so every
            // journal of period p equals begin and counts as occurrence.
            Date at = byPeriod && !opening ? j.getDate("fperioddate") : j.getDate("bookdate");
            // A journal with no date, or dated on or after end, is left out of this window.
            if (at == null || !at.before(end)) {
                continue;
            }
            Object[] row = sums.computeIfAbsent(Arrays.asList(j.get("forgid"), j.get("ftype"), j.get("facctid"),
                    j.get("fcurrencyid")), k -> newRow(j, periodId, periodName));
            BigDecimal debit = j.getBigDecimal("debitamount");
            BigDecimal credit = j.getBigDecimal("creditamount");
            // For example, a journal before begin with debit 100 and credit 30 adds 70 to
            // fbalance, while one inside the window with debit 50 adds 50 to fdebitamount.
            add(row, AMT, opening || at.before(begin), debit, credit);
            // The same journal is placed again against yearBegin into columns 22 to 24, so it can
            // land in different columns for the period and for the year.
            add(row, AMT + 3, opening || at.before(yearBegin), debit, credit);
        }
        // Keys whose amount columns all end at zero are dropped, for example a debit of 40 and a
        // credit of 40 before begin with no other activity.
        for (Object[] row : sums.values()) {
            for (int i = AMT; i < row.length; i++) {
                if (((BigDecimal) row[i]).signum() != 0) {
                    rows.add(row);
                    break;
                }
            }
        }
    }

    /** 余额列加借减贷，或者借、贷发生额列各自累加 */
    private static void add(Object[] row, int balance, boolean toBalance, BigDecimal debit, BigDecimal credit) {
        if (toBalance) {
            row[balance] = ((BigDecimal) row[balance]).add(debit).subtract(credit);
        } else {
            row[balance + 1] = ((BigDecimal) row[balance + 1]).add(debit);
            row[balance + 2] = ((BigDecimal) row[balance + 2]).add(credit);
        }
    }

    private static Object[] newRow(DynamicObject journal, long periodId, String periodName) {
        Object[] row = new Object[NAMES.length];
        // Copies the 16 descriptive columns from the first journal seen for the key.
        for (int i = 0; i < 16; i++) {
            row[i] = journal.get(NAMES[i]);
        }
        row[16] = periodId;
        row[17] = periodName;
        // sumlevel starts at 0 for every row built here.
        row[18] = 0;
        // Amount columns start at zero so that add can sum into them directly.
        Arrays.fill(row, AMT, row.length, BigDecimal.ZERO);
        return row;
    }
}
