/*
 * Builds a two-column dataset that maps each distinct currency id in a report dataset to its
 * exchange rate into the report currency. getExchgRateDs first settles on an exchange rate table.
 * It uses the table passed in, or else the table configured for the current org or for an org
 * reached through OrgHelper.getSuperiorBankOrg. It then gets the rates from
 * getExchageRateBatchByTable, which reads bd_exrate_tree through queryExrateTree. If any currency
 * still has no rate, the whole call fails with a localized business exception instead of returning
 * a partial dataset.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExchangeRateService {
    private final static String FIELD_CURRENCYID = "fcurrencyid";

    /**
     * The input ds must contain an fcurrencyid column. If ds has no rows, no currency needs a
     * rate, so the result is an empty dataset and no exception is thrown.
     */
    public DataSet getExchgRateDs(DataSet ds, Long rptCurrencyID, Long exchageTableId, Date conversionDate) {
        DataSet currencySet = ds.copy().groupBy(new String[]{FIELD_CURRENCYID}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        currencySet.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong(FIELD_CURRENCYID)));
        long orgId = RequestContext.get().getOrgId();
        List<Long> exChangeTableIds = new ArrayList<>(10);
        Map<Long, BigDecimal> rateMap = new HashMap<>(currencyIdList.size());
        // walk up the bank org hierarchy until an exchange rate table is found
        while (true) {
            // A non-empty table id passed in is returned unchanged, so the loop stops on its first
            // pass and orgId stays the current org. Otherwise the loop moves up one org at a time
            // until an org with a configured table is found.
            exchageTableId = getExchageTableId(orgId, exchageTableId);
            if (EmptyUtil.isNoEmpty(exchageTableId)) {
                exChangeTableIds.add(exchageTableId);
                break;
            } else {
                DynamicObject superiorOrg = OrgHelper.getSuperiorBankOrg("01", orgId);
                // This stops the walk when there is no superior org, or when the superior is the
                // same org, which would otherwise loop forever.
                if (superiorOrg == null || superiorOrg.getLong("id") == orgId) {
                    break;
                } else {
                    orgId = superiorOrg.getLong("id");
                }
            }
        }
        // The date defaults to now only after the table search, so the lookup below always
        // receives a non-null date from this method.
        if (conversionDate == null) {
            conversionDate = Calendar.getInstance().getTime();
        }

        if (EmptyUtil.isNoEmpty(exChangeTableIds)) {
            rateMap.putAll(getExchageRateBatchByTable(exChangeTableIds, currencyIdList, rptCurrencyID, conversionDate));
        }
        // Whatever remains has no rate. For example, with ids [1,2,3] and rates found for 1 and 3,
        // the list becomes [2]. If no table was found at all, rateMap is empty and every currency
        // is left, even the report currency itself.
        currencyIdList.removeAll(rateMap.keySet());
        if (currencyIdList.size() > 0) {
            DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(rptCurrencyID, "bd_currency", "name");
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyIdList.get(0), "bd_currency");
            // orgId is the last org visited by the walk above, so the message names that org
            // rather than the logged-in one.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            // Only the first currency without a rate is named in the message.
            throw new KDBizException(String.format(getReportExChangeRate(),
                    EmptyUtil.isNoEmpty(org) ? org.getString("name") : null,
                    EmptyUtil.isNoEmpty(currency) ? currency.getString("name") : null,
                    EmptyUtil.isNoEmpty(targetCurrency) ? targetCurrency.getString("name") : null));
        }
        List<Field> field = new ArrayList<>(10);
        field.add(new Field(FIELD_CURRENCYID, DataType.LongType));
        field.add(new Field("fexchgRate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("cas_getExchgRateDs");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, BigDecimal> entry : rateMap.entrySet()) {
            dsBuilder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        return dsBuilder.build();
    }

    private static String getReportExChangeRate(){
        return ResManager.loadKDString("%1$s找不到%2$s兑%3$s汇率","ExchangeRateService_0",
                "fi-cas-business");
    }

    /**
     * Returns null when no id is passed and the org has no configured table.
     */
    private static Long getExchageTableId(Long orgId, Long exchageTableId) {
        if (EmptyUtil.isNoEmpty(exchageTableId))
            return exchageTableId;

        Long returns = null;
        DynamicObject standardExRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        if (EmptyUtil.isNoEmpty(standardExRateTable))
            returns = standardExRateTable.getLong("id");

        return returns;
    }

    /**
     * Returns a map from source currency id to its rate. A currency equal to the target gets 1
     * without any query.
     */
    private static Map<Long, BigDecimal> getExchageRateBatchByTable(List<Long> exchangeTableIDs, List<Long> sourceCurrencyIDs, Long targetCurrencyID, Date date) {
        Map<Long, BigDecimal> rateMap = new HashMap<>(sourceCurrencyIDs.size());
        List<Pair<String, String>> currencyGroups = new ArrayList<>(sourceCurrencyIDs.size());
        for (Long sourceCurrencyID : sourceCurrencyIDs) {
            if (sourceCurrencyID.equals(targetCurrencyID)) {
                rateMap.put(sourceCurrencyID, BigDecimal.ONE);
                continue;
            }
            // Both keys use the same orgcur_cur format as the grouping below. For source 5 and
            // target 1, the keys are "5_1" (direct) and "1_5" (reverse).
            currencyGroups.add(Pair.of(sourceCurrencyID + "_" + targetCurrencyID, targetCurrencyID + "_" + sourceCurrencyID));
        }
        // The target is added so that rows in both directions pass the orgcur and cur filters.
        List<Long> currencyIDs = new ArrayList<>(sourceCurrencyIDs.size() + 1);
        currencyIDs.addAll(sourceCurrencyIDs);
        if (!currencyIDs.contains(targetCurrencyID)) {
            currencyIDs.add(targetCurrencyID);
        }
        QFilter filter = new QFilter("orgcur", "in", currencyIDs);
        filter.and("cur", "in", currencyIDs);
        filter.and("enable", "=", "1");
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        for (Long exchangeTableID : exchangeTableIDs) {
            QFilter qFilterTable = new QFilter("exctable", "=", exchangeTableID);
            // The expiry bound is applied only for tables that enable expiry dates.
            if (kd.bos.servicehelper.basedata.ExchangeRateService.isEnableExchangeRateExpiryDate(exchangeTableID)) {
                qFilterTable.and("expirydate", ">=", date);
            }
            List<DynamicObject> list = queryExrateTree(new QFilter[]{filter, qFilterTable});
            // A LinkedHashMap with list collectors keeps the query's effectdate-descending order
            // inside each pair, so get(0) is the latest rate effective on or before the date.
            LinkedHashMap<String, ArrayList<DynamicObject>> ratesByCurrencyPair = list.stream().collect(Collectors.groupingBy(e -> e.get("orgcur") + "_" + e.get("cur"), LinkedHashMap::new, Collectors.toCollection(ArrayList::new)));
            List<Pair<String, String>> foundCurrencyGroups = new ArrayList<>(10);
            for (Pair<String, String> currencyGroup : currencyGroups) {
                if (ratesByCurrencyPair.containsKey(currencyGroup.getLeft())) {
                    ArrayList<DynamicObject> rates = ratesByCurrencyPair.get(currencyGroup.getLeft());
                    DynamicObject rate = rates.get(0);
                    rateMap.put(rate.getLong("orgcur"), rate.getBigDecimal("excval"));
                    foundCurrencyGroups.add(currencyGroup);
                } else if (ratesByCurrencyPair.containsKey(currencyGroup.getRight())) {
                    ArrayList<DynamicObject> rates = ratesByCurrencyPair.get(currencyGroup.getRight());
                    DynamicObject rate = rates.get(0);
                    // On a reverse match the row's cur is the source currency, so the rate is
                    // keyed by cur and taken from indirectexrate.
                    rateMap.put(rate.getLong("cur"), rate.getBigDecimal("indirectexrate"));
                    foundCurrencyGroups.add(currencyGroup);
                }
            }
            // Pairs that have been resolved are dropped so a later table cannot override them.
            currencyGroups.removeAll(foundCurrencyGroups);
        }
        return rateMap;
    }

    private static List<DynamicObject> queryExrateTree(QFilter[] qFilters) {
        ORM orm = ORM.create();
        // The descending effectdate order is what the first-element pick above depends on.
        return orm.query("bd_exrate_tree", "id,orgcur,cur,excval,indirectexrate,effectdate", qFilters, "effectdate desc");
    }


}
