/*
 * Builds a journal report for one or more selected tree nodes, returning detail rows with running
 * balances and local amounts, mixed with opening-balance, day, period and year summary rows. query
 * splits the selected object on "%" into node keys of the form currency-account-org[-name]. For
 * each key, getJournalParam builds a JournalParam, checks the organisation's initialisation,
 * clamps periods and dates, accumulates opening amounts through fillParam and loads the exchange
 * rate. getRptListDataSet then queries the journal entity, joins receipt/payment type names,
 * builds summary rows through handleDataSet or handleDataSetForOpenOrg, unions them with the
 * detail rows and sorts the result. The fields param, exchangeRate and journalRptHandle are set
 * per node by getJournalParam and read later by getObjectRow and handleDataSet, so getJournalParam
 * must run before getRptListDataSet for the same node.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.JournalModel;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.param.JournalParam;
import kd.fi.cas.util.DataSetUtil;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.time.DateUtils;

/**
 * The protected fields acctPropertyName, journalEntity, type and orderBys are read but never
 * assigned in this class, so they must hold values before query runs.
 */
public class JournalBaseListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Property path of the account on the journal entity, used both for the "name as acctname"
	 * query column and for the account-id filter.
	 */
	protected String acctPropertyName;

	/**
	 * Entity queried for detail rows; it also supplies the common filter and the rpbasetype
	 * metadata used to build the type-name join.
	 */
	protected String journalEntity;

	protected String type;

	/**
	 * Reassigned by each fillParam call to the by-period or by-date handler, then read for
	 * opening, year and year-begin data; a JournalRptHandleByDate is stored here, so it is a
	 * subtype of this declared type.
	 */
	private JournalRptHandleByPeriod journalRptHandle;

	/**
	 * Holds the most recent node's parameters; getObjectRow reads currency, account, base currency
	 * and org from it when filling summary rows.
	 */
	private JournalParam param;

	/**
	 * Extra sort keys that getOrderBys places before the last default key, for example before
	 * createtime.
	 */
	protected String[] orderBys;
	
	/**
	 * Rate from the node currency to its base currency; getJournalParam replaces it for every
	 * node, and it stays 1 when no rate exists and no currency record is found.
	 */
	private BigDecimal exchangeRate = BigDecimal.ONE;

	private static Log log = LogFactory.getLog(JournalBaseListDataRpt.class);

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		// Each element is one node key, for example "7-88-100-Main", meaning currency 7, account
		// 88, org 100 and account name "Main".
		String[] args = selectedObj.toString().split("%");
		DataSet dataSet = null;
		// count records how many keys yield no JournalParam; when every key fails, an empty data
		// set with the same row meta is returned.
		int count = 0;
		// i counts nodes, so every 100 nodes Algo.closeAllDataSet frees open data sets; this is
		// harmless here because each node's rows have already been copied into Object arrays.
		int i = 0;
		// The org id comes from the first node key only.
		Long orgId = getOrgId(args[0]);
		List<Object[]> datas = null;
		// Shared column list: the first node that produces data fills it, and every later node's
		// rows are read in that same column order.
		List<Field> fields = new ArrayList<Field>();
		log.info("====JournalBaseListDataRpt.query:{}.begin===", args.length);
		for (String arg : args) {
			JournalParam param = getJournalParam(queryParam, arg);
			// Assigned before getRptListDataSet so that summary rows built through getObjectRow
			// carry this node's currency, account and org.
			this.param = param;
			if (null != param) {
				if (null == datas) {
					// If the first node returns null data, datas stays null and the next node with
					// data takes its place.
					datas = getRptListDataSet(param, orgId, fields);
				} else {
					List<Object[]> nodeData = getRptListDataSet(param, orgId, fields);
					if (nodeData != null) {
						datas.addAll(nodeData);
					}
				}
			} else {
				count++;
			}
			if (++i == 100) {
				i = 0;
				Algo.closeAllDataSet();
			}
		}
		log.info("====JournalBaseListDataRpt.query.end");
		// When no node produced data, fields is empty and the row meta has no columns.
		RowMeta field_meta = new RowMeta(fields.toArray(new Field[0]));
		dataSet = count != args.length ? Algo.create(getAlgoKey("query")).createDataSet(datas, field_meta)
				: Algo.create(getAlgoKey("query")).createDataSet(new ArrayList<Object[]>(), field_meta);
		log.info("====JournalBaseListDataRpt.createDs.end");
		return dataSet;
	}

	/**
	 * Splits a node key on "-" and reads the third segment as the org id, with "null" becoming 0;
	 * a key with fewer than two segments gives null.
	 */
	private Long getOrgId(Object selectedObj) {
		String[] paramIds = selectedObj.toString().split("-");
		if (paramIds.length <= 1)
			return null;
		return Long.parseLong(paramIds[2].equals("null") ? "0" : paramIds[2]);
	}

	/**
	 * Parses a node key and builds the query parameters, returning null when the node should be
	 * skipped: the key is malformed, the org or every authorised org is uninitialised, or the
	 * query range ends before the start period. Example: "7-88-100-Main-Acct" gives currency 7,
	 * account 88, org 100 and account name "Main-Acct". Segments from the fourth onward are
	 * rejoined with "-" so that a name containing hyphens survives.
	 */
	protected JournalParam getJournalParam(ReportQueryParam queryParam, Object selectedObj) {
		String[] paramIds = selectedObj.toString().split("-");
		if (paramIds.length <= 1)
			return null;
		FilterInfo filterInfo = queryParam.getFilter();
		JournalParam param = new JournalParam();
		// A blank query org type falls back to "org"; "openorg" instead reads data for every
		// organisation authorised on the account.
		String queryOrgType = filterInfo.getString("queryorgtype");
		if (StringUtils.isBlank(queryOrgType)) {
			queryOrgType = "org";
		}
		param.setQueryOrgType(queryOrgType);
		long orgId = Long.parseLong(paramIds[2].equals("null") ? "0" : paramIds[2]);
		String acctName = "";
		long acctId = Long.parseLong(paramIds[1].equals("null") ? "0" : paramIds[1]);
		long currencyId = Long.parseLong(paramIds[0].equals("null") ? "0" : paramIds[0]);
		param.setOrgid(orgId);
		if (paramIds.length >= 4) {
			StringBuilder acctNameBuilder = new StringBuilder();
			for (int i = 3; i < paramIds.length; i++) {
				acctNameBuilder.append(paramIds[i]).append("-");
			}
			if (acctNameBuilder.length() > 0)
				acctName = acctNameBuilder.substring(0, acctNameBuilder.lastIndexOf("-"));
		}
		param.setAcctname(acctName);
		param.setAcctid(acctId);
		param.setAcctPropertyName(acctPropertyName);
		param.setJournalEntity(journalEntity);
		param.setType(type);
		param.setCurrencyid(currencyId);
		DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
		param.setBaseCurrencyId(baseCurrency.getLong("id"));
		param.setCombine(filterInfo.getBoolean("iscombine"));
		param.setDateType(filterInfo.getInt("datetype"));
		QFilter journalFilter = filterInfo.getCommFilter(journalEntity);
		param.setJournalFilter(journalFilter);
		// Collects each organisation's start-period begin date, which fillParam adds in by-date
		// mode; setBeginDate later reads the set.
		Set<Date> initStartDates = new HashSet<Date>(8);
		// fillParam runs once per authorised org on the same param, so opening balance and period
		// opening amounts are summed across orgs, while periods, dates and the handler reflect the
		// last org processed.
		if ("openorg".equals(queryOrgType)) {
			// 获取资金账户下所有授权财务组织
			Set<Long> useOrgIds = AccountBankHelper.getUserAuthorityOrgs(acctId);
			if (useOrgIds != null && useOrgIds.size() > 0) {
				boolean hasInit = false;
				for (Long useOrgId : useOrgIds) {
					// orgid is overwritten for each fillParam call and restored to the node's org
					// after the branch.
					param.setOrgid(useOrgId);
					if (fillParam(param, filterInfo, initStartDates)) {
						hasInit = true;
					}
				}
				//无论那个财务组织有没有初始化，都需要设置开账日期。（在fillParam方法里可能会改变开账日期）
				setBeginDate(initStartDates, filterInfo, param);
				// 表示这些财务组织都没有初始化。
				if (!hasInit){
					return null;
				}
			}else {
				return null;//没有授权财务组织则返回空 
			}
		} else {
			// In "org" mode a single fillParam call decides whether the node is kept; false means
			// the node contributes no data.
			if (!fillParam(param, filterInfo, new HashSet<Date>(2))) {
				return null;
			};
		}
		// Restores the node's own org, because the openorg loop left the last authorised org in
		// param.
		param.setOrgid(orgId);

		//更新汇率
		Date exchangeDate = filterInfo.getDate("ratedate");
		// exchangeRate is an instance field that getRptListDataSet and getObjectRow reuse for this
		// node. A missing rate raises an error only when the currency record is found; otherwise
		// the rate is 1.
		exchangeRate=BaseDataHelper.getExchangeRate(param.getCurrencyid(), param.getBaseCurrencyId(),param.getOrgid(),exchangeDate);
		if(exchangeRate == null) {
			QFilter qFilter= new QFilter("id", "=", currencyId);
			DynamicObject currencyDo = QueryServiceHelper.queryOne("bd_currency", "name", qFilter .toArray());
			if(currencyDo!=null) {
				String msg = String.format(ResManager.loadKDString("请先维护“%1$s”兑换“%2$s”的汇率",
						"JournalBaseFormRpt_18", "fi-cas-formplugin"),
				currencyDo.getString("name"), baseCurrency.getString("name"));
				throw new KDBizException(msg);
			}
			exchangeRate = BigDecimal.ONE;
		}
		return param;
	}

	/**
	 * When start dates were collected, the begin date becomes the later of the query begin date
	 * and the earliest start date. Example: start dates D2 > D1 and a query date before D1 give
	 * D1. An empty set leaves param unchanged, which is the case in by-period mode.
	 */
	private void setBeginDate(Set<Date> initStartDates, FilterInfo filterInfo, JournalParam param) {
		if (initStartDates == null || initStartDates.size() == 0) {
			return;						
		}
		else {
			Date searchDate = filterInfo.getDate("begindate");
			Date minDate = null;
			for (Date date: initStartDates) {
				if (minDate == null) {
					minDate = date;
				} else {
					if (date.before(minDate)) {
						minDate = date;
					}
				}
			}
			if (minDate != null && searchDate.before(minDate)) {
				param.setBeginDate(minDate);				
			} else {
				param.setBeginDate(searchDate);
			}
		}
	}

	/**
	 * Returns false when the org is not initialised or the requested range ends before its start
	 * period. Otherwise it sets periods and dates and picks the handler. It then adds this org's
	 * opening balance and period opening debit/credit onto the values already in param, which lets
	 * openorg sum several orgs.
	 */
	protected boolean fillParam(JournalParam param, FilterInfo filterInfo, Set<Date> initStartDates) {
		DynamicObject casInitInfo = PeriodHelper.getCasInitInfo(param.getOrgid());
		if (casInitInfo == null || !casInitInfo.getBoolean("isfinishinit")) {
			return false;
		}
		param.setFinishInit(casInitInfo.getBoolean("isfinishinit"));
		DynamicObject startPeriod = casInitInfo.getDynamicObject("startperiod");
		param.setStartPeriod(startPeriod);
		DynamicObject currentPeriod = casInitInfo.getDynamicObject("currentperiod");
		param.setCurrentPeriod(currentPeriod);
		if (param.getDateType() == TimeTypeEnum.BYPERIOD.getValue()) {
			DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
			DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
			// A range that ends before the start period has no data; a begin period earlier than
			// the start period is clamped to the start period.
			if (PeriodHelper.before(endPeriod, startPeriod))
				return false;
			if (PeriodHelper.before(beginPeriod, startPeriod))
				beginPeriod = startPeriod;
			param.setBeginPeriod(beginPeriod);
			param.setEndPeriod(endPeriod);
			journalRptHandle = new JournalRptHandleByPeriod(param);
		}

		if (param.getDateType() == TimeTypeEnum.BYDATE.getValue()) {
			param.setBeginDate(filterInfo.getDate("begindate"));
			param.setEndDate(filterInfo.getDate("enddate"));
			// The start date is recorded before clamping, so setBeginDate can compare it with the
			// user's date across orgs.
			initStartDates.add(startPeriod.getDate("begindate"));
			// A begin date before the start period moves to the start period's begin date;
			// otherwise the begin period is the one containing the begin date.
			if (param.getBeginDate().before(startPeriod.getDate("begindate"))) {
				param.setBeginPeriod(startPeriod);
				param.setBeginDate(startPeriod.getDate("begindate"));
			}
			else
				param.setBeginPeriod(PeriodHelper.getPeriodByDate(param.getOrgid(), param.getBeginDate()));
			if (param.getEndDate().before(startPeriod.getDate("begindate")))
				return false;
			DynamicObject endPeriod = PeriodHelper.getPeriodByDate(param.getOrgid(), param.getEndDate());
			// If no period contains the end date, the org's last period is used as the end period.
			if (endPeriod != null)
				param.setEndPeriod(PeriodHelper.getPeriodByDate(param.getOrgid(), param.getEndDate()));
			else
				param.setEndPeriod(PeriodHelper.getLastPeriod(param.getOrgid()));

			journalRptHandle = new JournalRptHandleByDate(param);
		}
		// The global configuration decides whether opening data comes from the balance model or
		// from the handler's default calculation.
		boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
		Map<String, BigDecimal> beginPeriodData;
		if (!useBalanceModel) {
			beginPeriodData = journalRptHandle.getBeginPeriodData();
		} else {
			beginPeriodData = journalRptHandle.getBeginPeriodDataByBalanceModel();
		}
		// The result is added to the existing value rather than replacing it, so repeated calls in
		// openorg mode accumulate.
		param.setBeginBalance(param.getBeginBalance().add(beginPeriodData.get("beginBalance")));

		if (param.getDateType() == TimeTypeEnum.BYDATE.getValue()) {
			BigDecimal periodBeginDebitAmt = beginPeriodData.get("periodBeginDebitAmt");
			BigDecimal periodBeginCreditAmt = beginPeriodData.get("periodBeginCreditAmt");
			// The period opening debit and credit are only added when present, which covers the
			// amounts between a period's start and the query begin date in by-date mode.
			if (periodBeginDebitAmt != null)
				param.setPeriodBeginDebitAmt(param.getPeriodBeginDebitAmt().add(periodBeginDebitAmt));
			if (periodBeginCreditAmt != null)
				param.setPeriodBeginCreditAmt(param.getPeriodBeginCreditAmt().add(periodBeginCreditAmt));
		}
		// 开放组织不需要本年累计数据。
		if ("org".equals(param.getQueryOrgType())) {
			Map<String, BigDecimal> beginYearData = journalRptHandle.getBeginYearData();
			param.setYearBeginDebitAmt(beginYearData.get("yearBeginDebitAmt"));
			param.setYearBeginCreditAmt(beginYearData.get("yearBeginCreditAmt"));

			if (EmptyUtil.isNoEmpty(param.getBeginPeriod())
					&& param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
				param.setYearBeginBalance(journalRptHandle.getYearBeginBalance());
			}
		}
		return true;
	}

	/**
	 * Closes each non-null data set and skips nulls.
	 */
	private void dsClose(DataSet... dss) {
		for (int i = 0, j = dss.length; i < j; i++) {
			if (dss[i] != null)
				dss[i].close();
		}
	}

	/**
	 * Drains ds into Object arrays in the order of fields; this consumes the data set's rows.
	 */
	private List<Object[]> getDataLists(DataSet ds, List<Field> fields) {
		if (ds == null)
			return null;
		List<Object[]> dataList = new ArrayList<Object[]>(16);
		while (ds.hasNext()) {
			Row row = ds.next();
			dataList.add(rowToData(fields, row));
		}
		return dataList;
	}

	/**
	 * Values are fetched by field name, so position i in the array matches fields.get(i).
	 */
	private Object[] rowToData(List<Field> fields, Row row) {
		Object[] rowData = new Object[fields.size()];
		int i = 0;
		for (Field field : fields) {
			String name = field.getName();
			rowData[i] = row.get(name);
			i++;
		}
		return rowData;
	}

	/**
	 * Produces one node's final rows. It queries and sorts detail entries, builds summary rows
	 * from one copy, and turns another copy into detail rows with a running balance and local
	 * amounts. Both go through a union and a final sort, and the result is copied into arrays
	 * using the shared field list.
	 */
	private List<Object[]> getRptListDataSet(JournalParam param, Long orgId, List<Field> out_Fields) {
		// 收付类型
		DataSet typeDataSet = getRpTypeDataset();
		DataSet detailset = QueryServiceHelper.queryDataSet(getAlgoKey("getRptListDataSet"),
						param.getJournalEntity(), getQueryField(param), getQFilter(param), null);
		// Joins on both the type entity name (rpbasetype to entity) and the type id, and adds the
		// type's name as the rptype column.
		detailset = detailset
				.leftJoin(typeDataSet)
				.on("rpbasetype", "entity")
				.on("rptypeid", "id")
				.select(detailset.getRowMeta().getFieldNames(), new String[] { "name as rptype" })
				.finish();
		detailset = DataSetUtil.formatDataSetInDate(detailset, new String[] { "bookdate", "bizdate" });
		// Produces the sort bookdate, then orderBys, then createtime, which is the order in which
		// the summary builders walk the rows.
		detailset = detailset.orderBy(getOrderBys(new String[] { "bookdate", "createtime", }, orderBys));
		// A copy is taken because the summary builder consumes detailset, while the detail rows
		// themselves still have to be emitted.
		DataSet copyDetailSet = detailset.copy();
		DataSet balanceData;
		if ("org".equals(param.getQueryOrgType())) {
			balanceData = handleDataSet(param, detailset);
		}else {
			balanceData = handleDataSetForOpenOrg(param, detailset);
		}
		// rowbalance is the running sum of balance (debit minus credit), and actualbalance adds
		// the opening balance. Example: opening 100 with row balances +50 and -20 gives rowbalance
		// 50 and 30, and actualbalance 150 and 130.
		copyDetailSet = copyDetailSet.select(getSelectedField())	
				.addBalanceField("balance", "rowbalance")
				.addField(param.getBeginBalance().toPlainString(), "beginBalance")
				.addField("rowbalance+beginBalance", "actualbalance")
				.addField(exchangeRate.toString(),"exchangeRate");
		// Local amounts come from the node rate; with rate 7 the actual balances 150 and 130
		// become local balances 1050 and 910.
		copyDetailSet = copyDetailSet.updateField("localbalance", "(rowbalance+beginBalance)*exchangeRate")
				.updateField("debitlocalamount","debitamount*exchangeRate")
				.updateField("creditlocalamount","creditamount*exchangeRate");
		DataSet unionSet = union(balanceData,copyDetailSet);
		// Sorts by bookdate, datatype, orderBys, then createtime. Within a day this places
		// year-begin (1), opening (2), detail (3), day total (4), period total (5) and year total
		// (6) rows in that order.
		DataSet totalSet = unionSet == null ? null :
				 	unionSet.orderBy(
				 			getOrderBys(new String[] {"bookdate","datatype","createtime"}, orderBys));
		dsClose(detailset, copyDetailSet, balanceData, typeDataSet);
		if (totalSet == null)
			return null;
		// The caller's list is filled only when empty, so later nodes reuse the columns set by the
		// first node that produced data.
		if (out_Fields == null || out_Fields.size() == 0) {
			Field[] fields = totalSet.getRowMeta().getFields();
			if (out_Fields == null)
				out_Fields = new ArrayList<Field>(10);
			out_Fields.addAll(Arrays.asList(fields));
		}
		List<Object[]> dataList = getDataLists(totalSet, out_Fields);
		dsClose(unionSet, totalSet);
		return dataList;
	}

	/**
	 * Builds a name lookup for receipt/payment types. For each entity allowed in the rpbasetype
	 * property, it reads id, number and name of records with status "C", plus a constant column
	 * holding the entity name. All inputs are combined into one data set.
	 */
	private DataSet getRpTypeDataset() {
		List<OrmInput> inputs = new ArrayList<>(10);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(journalEntity);
		ItemClassTypeProp rpTypeProp = (ItemClassTypeProp) entityType.getProperty("rpbasetype");
		RowMeta typeRowMeta = new RowMeta(new String[] {"entity", "id", "number", "name" },
				new DataType[] { DataType.StringType, DataType.LongType, DataType.StringType,
						DataType.StringType });
		rpTypeProp.getItemTypes().keySet().forEach(type -> inputs.add(
				new OrmInput(getAlgoKey("getRptListDataSet.ItemClassType"), type, "'" + type + "' entity,id,number,name",
						new QFilter("status", "=", "C").toArray(), typeRowMeta)));
		return Algo.create(getAlgoKey("getRptListDataSet.ItemClassType")).createDataSet(
				inputs.toArray(new OrmInput[0]));
	}

	/**
	 * Merges sort keys, keeping the last key of first at the end: first {a,b,c} with second {s}
	 * gives {a,b,s,c}. first needs at least one element, and both callers pass literal arrays.
	 */
	private String[] getOrderBys(String[] first, String[] second) {
		if (first == null) {
			first = new String[] {};
		}
		if (second == null) {
			second = new String[] {};
		}
		String[] tOrderBys = new String[first.length + second.length];
		int lastIdx = 1;
		System.arraycopy(first, 0, tOrderBys, 0, first.length - lastIdx);
		System.arraycopy(second, 0, tOrderBys, first.length - lastIdx, second.length);
		System.arraycopy(first, first.length - lastIdx, tOrderBys, second.length + first.length - lastIdx,
				lastIdx);
		return tOrderBys;
	}

	/**
	 * Builds the summary rows for "org" mode by walking the sorted detail rows. It tracks the
	 * running balance and the day, period and year debit/credit totals. It emits opening, day,
	 * period, year and year-begin rows, plus rows for periods in the range that have no entries.
	 * Each summary row shows the balance after all earlier detail rows.
	 */
	private DataSet handleDataSet(JournalParam param, DataSet totalDataSet) {
		List<Object[]> dataList = new ArrayList<Object[]>();
		BigDecimal balance = param.getBeginBalance();
		BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
		BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;
		// Period totals start from the amounts booked before the begin date within the begin
		// period, and year totals start from the year's earlier activity.
		BigDecimal tmpPeriodDebitTotal = param.getPeriodBeginDebitAmt();
		BigDecimal tmpPeriodCreditTotal = param.getPeriodBeginCreditAmt();
		BigDecimal tmpYearDebitTotal = param.getYearBeginDebitAmt();
		BigDecimal tmpYearCreditTotal = param.getYearBeginCreditAmt();

		// A year-begin row, dated at the start period's begin, appears only when the query starts
		// at the start period.
		if (EmptyUtil.isNoEmpty(param.getBeginPeriod())
				&& param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
			param.setYearBeginBalance(journalRptHandle.getYearBeginBalance());
			dataList.add(getObjectRow(param.getStartPeriod().getDate("begindate"), param.getYearBeginBalance(),
					ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin"), 1));
		}
		Iterator<Row> it = totalDataSet.iterator();
		// With no entries, the seeded period amounts are folded into the year totals in by-date
		// mode, and every period from begin to end gets empty summary rows.
		if (!it.hasNext()) {
			if (param.getDateType() == TimeTypeEnum.BYDATE.getValue()) {
				tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
				tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
			}
			addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), tmpPeriodCreditTotal,
					tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
		} else {
			Row row = it.next();

			Date bookDate = row.getDate("bookdate");
			int periodNumber = row.getInteger("periodnumber");
			int periodYear = row.getInteger("year");
			long periodId = row.getLong("periodid");
			DynamicObject period = PeriodHelper.getPeriodById(periodId);
			Date endDate = period.getDate("enddate");
			// When the first entry falls in a later period than the begin period, the periods
			// before it are filled with empty rows and the carried totals are then cleared.
			if (PeriodHelper.before(param.getBeginPeriod(), period)) {
				if (param.getDateType() == TimeTypeEnum.BYDATE.getValue()) {
					tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
					tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
				}
				addRow4NoData(param, dataList, param.getBeginPeriod(),
						PeriodHelper.getPrevPeriod(period.getLong("id")), tmpPeriodCreditTotal, tmpPeriodDebitTotal,
						balance, tmpYearCreditTotal, tmpYearDebitTotal);
				tmpPeriodDebitTotal = BigDecimal.ZERO;
				tmpPeriodCreditTotal = BigDecimal.ZERO;
				// 跨年时清零本年累计
				if (EmptyUtil.isNoEmpty(param.getBeginPeriod())
						&& param.getBeginPeriod().getInt("periodyear") != period.getInt("periodyear")) {
					tmpYearCreditTotal = BigDecimal.ZERO;
					tmpYearDebitTotal = BigDecimal.ZERO;
					// 是第一期，显示年初余额
					if (periodNumber == 1) {
						dataList.add(getObjectRow(period.getDate("begindate"), balance,
								ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin"), 1));
					}
				}
			}
			// The opening row for the first period with entries, dated at that period's begin
			// date, datatype 2.
			dataList.add(getObjectRow(period.getDate("begindate"), balance,
					ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin"), 2));
			balance = balance.add(row.getBigDecimal("balance"));
			tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
			tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
			while (it.hasNext()) {
				row = it.next();
				// 添加本日合计
				// 计算 本期累计
				if (DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
					tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
					tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
				} else {
					tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
					tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
					if (param.isShowDayTotal())
						dataList.add(getObjectRow(bookDate, balance,
								ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin"), 4,
								tmpDayCreditTotal, tmpDayDebitTotal, tmpDayCreditTotal.subtract(tmpDayDebitTotal).abs()));
					tmpDayDebitTotal = row.getBigDecimal("debitamount");
					tmpDayCreditTotal = row.getBigDecimal("creditamount");

				}
				// On a period change, period totals move into the year totals and period and year
				// rows are dated at the old period's end. Empty periods in between are filled, and
				// year totals reset when the year changes.
				if (periodId != row.getLong("periodid")) {
					tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
					tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
					if (param.isShowPeriodTotal())
						dataList
								.add(getObjectRow(endDate, balance,
										ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3",
												"fi-cas-formplugin"), 5,
										tmpPeriodCreditTotal, tmpPeriodDebitTotal, BigDecimal.ZERO));
					tmpPeriodDebitTotal = BigDecimal.ZERO;
					tmpPeriodCreditTotal = BigDecimal.ZERO;
					if (param.isShowYearTotal()) {
						dataList.add(getObjectRow(endDate, balance,
								ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin"), 6,
								tmpYearCreditTotal, tmpYearDebitTotal, BigDecimal.ZERO));
						DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
						// With no next period defined, the method returns immediately with the
						// rows built so far.
						if (temNextPeriodInfo == null)
							return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
						// A year-begin row is added only when the next period is inside the query
						// range and in a later year.
						if (!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod())) {
							// 下一期和当前期不在同一年显示年初余额
							if (periodYear < temNextPeriodInfo.getInt("periodyear")) {
								dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance,
										ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin"), 1));
								tmpYearDebitTotal = BigDecimal.ZERO;
								tmpYearCreditTotal = BigDecimal.ZERO;
							}
						}
					}
					addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")),
							PeriodHelper.getPrevPeriod(row.getLong("periodid")), tmpPeriodCreditTotal,
							tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
					tmpPeriodDebitTotal = BigDecimal.ZERO;
					tmpPeriodCreditTotal = BigDecimal.ZERO;
					// row为第一期，period为最后一期时不显示年初余额
					if (period.getInt("periodyear") != row.getInteger("year")) {
						tmpYearCreditTotal = BigDecimal.ZERO;
						tmpYearDebitTotal = BigDecimal.ZERO;
						// 是第一期，显示年初余额
						if (row.getInteger("periodnumber") == 1 && periodNumber != 12) {
							dataList.add(getObjectRow(row.getDate("begindate"), balance,
									ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin"), 1));
						}
					}
				}
				// Each new period gets an opening row dated at its begin date, showing the balance
				// before its first entry.
				if (periodId != row.getLong("periodid")) {
					dataList.add(getObjectRow(row.getDate("begindate"), balance,
							ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin"), 2));
					tmpPeriodDebitTotal = BigDecimal.ZERO;
					tmpPeriodCreditTotal = BigDecimal.ZERO;
				}
				// endDate follows every row, while period, periodId, periodNumber and periodYear
				// change only on a period change, so later comparisons use the period of the
				// previous block.
				bookDate = row.getDate("bookdate");
				endDate = row.getDate("enddate");
				// 只在换期间时才改变period实体
				if (periodId != row.getLong("periodid")) {
					periodNumber = row.getInteger("periodnumber");
					periodYear = row.getInteger("year");
					periodId = row.getLong("periodid");
					period = PeriodHelper.getPeriodById(periodId);
				}
				// The balance is updated after the summary rows for this row, so those rows show
				// the balance before the current entry.
				balance = balance.add(row.getBigDecimal("balance"));
			}
			// The last day, period and year totals are emitted after the loop, because the loop
			// only emits a total when the next row starts a new block.
			if (param.isShowDayTotal())
				dataList.add(getObjectRow(bookDate, balance,
						ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin"), 4,
						tmpDayCreditTotal, tmpDayDebitTotal, tmpDayCreditTotal.subtract(tmpDayDebitTotal).abs()));
			tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
			tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
			if (param.isShowPeriodTotal()) {
				dataList
						.add(getObjectRow(endDate, balance,
								ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3",
										"fi-cas-formplugin"), 5,
								tmpPeriodCreditTotal, tmpPeriodDebitTotal, BigDecimal.ZERO));
			}
			if (param.isShowYearTotal()) {
				tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
				tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
				dataList.add(getObjectRow(endDate, balance,
						ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin"), 6, tmpYearCreditTotal,
						tmpYearDebitTotal, BigDecimal.ZERO));
				tmpPeriodCreditTotal = BigDecimal.ZERO;
				tmpPeriodDebitTotal = BigDecimal.ZERO;
				DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
				if (temNextPeriodInfo == null)
					return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
				if (!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod())) {
					// 下一期和当前期不在同一年显示年初余额
					if (periodYear < temNextPeriodInfo.getInt("periodyear")) {
						dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance,
								ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin"), 1));
						tmpYearDebitTotal = BigDecimal.ZERO;
						tmpYearCreditTotal = BigDecimal.ZERO;
					}
				}
			}
			// Periods after the last one with entries, up to the end period, get empty summary
			// rows.
			if (PeriodHelper.before(period, param.getEndPeriod()))
				addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")),
						param.getEndPeriod(), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal,
						tmpYearDebitTotal);
		}
		// 按日期查询时修改期初期末对应行的日期
		if (param.getDateType() == TimeTypeEnum.BYDATE.getValue()) {
			// 将期初余额的日期改为输入的查询开始日期
			if(dataList.size()>0){
				// The first row is relabelled as the day's opening balance and dated at the query
				// begin date. When the first row is a year-begin row, it keeps its label and the
				// second row is relabelled instead, which relies on a second row existing. The
				// match compares description text with the JournalModel constant.
				Object[] firstRow = dataList.get(0);
				if(new JournalModel().DESC_YEARBEGINBALANCE().equals(firstRow[3])){
					firstRow[1] = param.getBeginDate();
					Object[] secondRow = dataList.get(1);
					secondRow[1] = param.getBeginDate();
					secondRow[3] = new JournalModel().DESC_DAYBEGINBALANCE();
				}else{
					firstRow[1] = param.getBeginDate();
					firstRow[3] = new JournalModel().DESC_DAYBEGINBALANCE();
				}
			}			
			// 将期末的日期改为查询的期间输入的结束日期
			if (param.getEndPeriod().getDate("enddate").after(param.getEndDate()) && dataList.size() >= 2) {
				Object[] objYearTotal = dataList.get(dataList.size() - 1);
				Object[] objPeriodTotal = dataList.get(dataList.size() - 2);
				objYearTotal[1] = param.getEndDate();
				objPeriodTotal[1] = param.getEndDate();
			}
		}
		return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
	}

	/**
	 * Summary rows for "openorg" mode hold only one opening row dated at the query begin date plus
	 * day totals. Period and year totals appear only when there are no entries, through
	 * addRow4NoData with zero totals.
	 */
	private DataSet handleDataSetForOpenOrg(JournalParam param, DataSet totalDataSet) {
		List<Object[]> dataList = new ArrayList<Object[]>();
		BigDecimal balance = param.getBeginBalance();
		BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
		BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;
		// 期初余额
		Iterator<Row> it = totalDataSet.iterator();
		if (!it.hasNext()) {
			addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), BigDecimal.ZERO,
					BigDecimal.ZERO, balance, BigDecimal.ZERO, BigDecimal.ZERO);
		} else {
			Row row = it.next();
			Date bookDate = row.getDate("bookdate");
			dataList.add(getObjectRow(param.getBeginDate(), balance, new JournalModel().DESC_DAYBEGINBALANCE(), 2));
			balance = balance.add(row.getBigDecimal("balance"));
			tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
			tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));

			while (it.hasNext()) {
				row = it.next();
				// 添加本日合计
				if (DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
					tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
					tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
				} else {
					if (param.isShowDayTotal())
						dataList.add(getObjectRow(bookDate, balance,
								ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin"), 4,
								tmpDayCreditTotal, tmpDayDebitTotal, tmpDayCreditTotal.subtract(tmpDayDebitTotal).abs()));
					tmpDayDebitTotal = row.getBigDecimal("debitamount");
					tmpDayCreditTotal = row.getBigDecimal("creditamount");

				}
				bookDate = row.getDate("bookdate");
				balance = balance.add(row.getBigDecimal("balance"));
			}
			// 把最后一行是添加到集合
			if (param.isShowDayTotal())
				dataList.add(getObjectRow(bookDate, balance,
						ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2",
								"fi-cas-formplugin"), 4,
						tmpDayCreditTotal, tmpDayDebitTotal, tmpDayCreditTotal.subtract(tmpDayDebitTotal).abs()));
		}
		return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
	}

	/**
	 * Emits summary rows for each period from beginPeriod to endPeriod inclusive, comparing year
	 * first and then period number. Only the first period's total uses the passed period totals,
	 * since they are zeroed locally after the first row. Example: periods 2 to 4 of one year give
	 * three period-total rows, the last two with zeros. Null bounds emit nothing, and the caller's
	 * own totals are not changed.
	 */
	private void addRow4NoData(JournalParam param, List<Object[]> dataList, DynamicObject beginPeriod,
			DynamicObject endPeriod, BigDecimal tmpPeriodCreditTotal, BigDecimal tmpPeriodDebitTotal, BigDecimal balance,
			BigDecimal tmpYearCreditTotal, BigDecimal tmpYearDebitTotal) {
		if (beginPeriod == null || endPeriod == null)
			return;
		DynamicObject temNextPeriodInfo = null;
		DynamicObject temPeriodInfo = beginPeriod;
		JournalModel journalModel = new JournalModel();
		while (true) {
			if ((temPeriodInfo.getInt("periodyear") < endPeriod.getInt("periodyear")) || ((temPeriodInfo.getInt("periodyear") == endPeriod.getInt("periodyear")) && (endPeriod.getInt("periodnumber") >= temPeriodInfo.getInt("periodnumber")))) {
					if (param.isShowBeginBalance())
						dataList.add(getObjectRow(temPeriodInfo.getDate("begindate"), balance, journalModel.DESC_BEGINBALANCE(), 2));

				if (param.isShowPeriodTotal()) {
					dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance, journalModel.DESC_PERIODTOTAL(), 5,
							tmpPeriodCreditTotal, tmpPeriodDebitTotal, BigDecimal.ZERO));
					tmpPeriodCreditTotal = BigDecimal.ZERO;
					tmpPeriodDebitTotal = BigDecimal.ZERO;
				}
				if (param.isShowYearTotal()) {
					dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance,
							journalModel.DESC_YEARTOTAL(), 6, tmpYearCreditTotal, tmpYearDebitTotal, BigDecimal.ZERO));
				}
				// The walk stops early when no next period exists, so the loop ends even if
				// endPeriod lies beyond the defined periods.
				temNextPeriodInfo = PeriodHelper.getNextPeriod(temPeriodInfo.getLong("id"));
				if (temNextPeriodInfo == null)
					break;

				if (!PeriodHelper.after(temNextPeriodInfo, endPeriod)) {
					// 如果下一期跟当前期不是同一年。则显示年初余额
					if (temPeriodInfo.getInt("periodyear") < temNextPeriodInfo.getInt("periodyear")) {
						dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance,
								journalModel.DESC_YEARBEGINBALANCE(), 1));
						tmpYearCreditTotal = BigDecimal.ZERO;
						tmpYearDebitTotal = BigDecimal.ZERO;
					}
				}
				temPeriodInfo = temNextPeriodInfo;
			} else {
				break;
			}
		}
	}

	/**
	 * Summary row without amounts: debit and credit are null and the local amounts become zero.
	 */
	protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType) {
		return getObjectRow(bookdate, balance, desc, dataType, null, null, null);
	}

	/**
	 * Fills a row in the column order of getRowMeta so that it fits the "cas.cashjournal.total"
	 * data set. Currency, account, base currency and org come from the param field, and local
	 * amounts use the exchangeRate field, so both must belong to the current node. Unlisted
	 * columns, including rowbalance and beginbalance, stay null.
	 */
	protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType,
			BigDecimal totalCredit, BigDecimal totalDebit, BigDecimal totalLocal) {
		Field[] fields = getRowMeta().getFields();
		Object[] rowData = new Object[fields.length];
		int direction = getDirection(balance);
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			switch (name) {
				case "bookdate":
					rowData[i] = bookdate;
					break;
				case "actualbalance":
					rowData[i] = balance;
					break;
				case "description":
					rowData[i] = desc;
					break;
				case "debitamount":
					rowData[i] = totalDebit;
					break;
				case "creditamount":
					rowData[i] = totalCredit;
					break;
				case "datatype":
					rowData[i] = dataType;
					break;
				case "direction":
					rowData[i] = direction;
					break;
				case "currencyfield":
					rowData[i] = param.getCurrencyid();
					break;
				case "acctname":
					rowData[i] = param.getAcctname();
					break;
				case "bankno":
					rowData[i] = param.getAcctid();
					break;
				case "basecurrency":
					rowData[i] = param.getBaseCurrencyId();
					break;
				case "debitlocalamount":
					if (totalDebit==null){
						rowData[i] = BigDecimal.ZERO;
					}else{
						// Local amount is rate times amount; rate 7 and debit 10 give 70.
						rowData[i] = exchangeRate.multiply(totalDebit);
					}
					break;
				case "creditlocalamount":
					if (totalCredit==null){
						rowData[i] = BigDecimal.ZERO;
					}else{
						rowData[i] = exchangeRate.multiply(totalCredit);
					}
					break;
				case "localbalance":
					if (balance==null){
						rowData[i] = BigDecimal.ZERO;
					}else{
						rowData[i] = balance.multiply(exchangeRate);
					}
					break;
				case "orgid":
					rowData[i] = param.getOrgid();
					break;
				default:
					rowData[i] = null;
					break;
			}
		}
		return rowData;
	}

	/**
	 * Maps the balance sign to a direction code: 1 for positive, 2 for negative, 3 for zero; for
	 * example -5 gives 2.
	 */
	protected int getDirection(BigDecimal balance) {
		int result = balance.compareTo(BigDecimal.ZERO);
		int direction;
		if (result > 0)
			direction = 1;
		else if (result < 0)
			direction = 2;
		else
			direction = 3;
		return direction;
	}

	/**
	 * Unions the non-null data sets in order and returns null only when every input is null.
	 */
	private DataSet union(DataSet head, DataSet... others) {
		DataSet left = null;
		if (head != null)
			left = head;
		for (DataSet other : others) {
			if (left == null)
				left = other;
			else if (other != null)
				left = left.union(other);
		}
		return left;
	}
	
		
	
	// 获取精度之类的处理
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		String selectedNodeIds = getSelectedObj().toString();
		String[] nodeIds = selectedNodeIds.split("%");
		List<Long> currencyIds = new ArrayList<Long>();
		for (String nodeId : nodeIds) {
			String currency = nodeId.split("-")[0];
			if ("null".equalsIgnoreCase(currency)) {
				currencyIds.add(0L);
			} else {
				currencyIds.add(Long.valueOf(currency));
			}
		}
		DynamicObjectCollection currency = QueryServiceHelper.query("currency", "bd_currency", "id,amtprecision",
				new QFilter[] { new QFilter("id", "in", currencyIds) }, null);
		if (currency.size() > 0) {
			for (int i = 0; i < columns.size(); i++) {
				ReportColumn column = (ReportColumn) columns.get(i);
				String columnName = column.getFieldKey();
				if (("creditamount".equals(columnName)) || ("debitamount".equals(columnName))
						|| ("actualbalance".equals(columnName))) {
					column.setScale(currency.get(0).getInt("amtprecision"));
				}
			}
		}
		return super.getColumns(columns);
	}
	
	/**
	 * Summary rows must line up with the detail copy for the union. copyDetailSet selects
	 * getShowFields, which matches getRowMetaField name by name, and then appends rowbalance,
	 * beginBalance, actualbalance and exchangeRate, mirroring the four fields added here.
	 * Overriding one list requires the same change in the other.
	 */
	private RowMeta getRowMeta() {
		List<Field> field = getRowMetaField();
		field.add(new Field("rowbalance", DataType.BigDecimalType));
		field.add(new Field("beginbalance", DataType.BigDecimalType));
		field.add(new Field("actualbalance", DataType.BigDecimalType));
		field.add(new Field("exchangeRate", DataType.BigDecimalType));
		return new RowMeta(field.toArray(new Field[0]));
	}

	protected List<Field> getRowMetaField() {
		List<Field> field = new ArrayList<Field>(20);
		field.add(new Field("id", DataType.LongType));
		field.add(new Field("bookdate", DataType.TimestampType));
		field.add(new Field("orgname", DataType.StringType));
		field.add(new Field("description", DataType.StringType));
		field.add(new Field("bizdate", DataType.TimestampType));
		field.add(new Field("acctname", DataType.StringType));
		field.add(new Field("sourcebilltype", DataType.StringType));
		field.add(new Field("sourcebillid", DataType.LongType));
		field.add(new Field("sourcebillnumber", DataType.StringType));
		field.add(new Field("debitamount", DataType.BigDecimalType));
		field.add(new Field("creditamount", DataType.BigDecimalType));
		field.add(new Field("direction", DataType.StringType));
		field.add(new Field("balance", DataType.BigDecimalType));
		field.add(new Field("cashier", DataType.StringType));
		field.add(new Field("source", DataType.StringType));
		field.add(new Field("datatype", DataType.IntegerType));
		field.add(new Field("currencyfield", DataType.LongType));
		field.add(new Field("oppunit", DataType.StringType));
		field.add(new Field("oppacctnumber", DataType.StringType));
		field.add(new Field("fee", DataType.BigDecimalType));
		field.add(new Field("rptype", DataType.StringType));
		// 基准货币
		field.add(new Field("basecurrency", DataType.LongType));
		field.add(new Field("localbalance", DataType.BigDecimalType));
		field.add(new Field("debitlocalamount", DataType.BigDecimalType));
		field.add(new Field("creditlocalamount", DataType.BigDecimalType));
		//财务组织
		field.add(new Field("orgid", DataType.LongType));
		field.add(new Field("createtime", DataType.TimestampType));

		return field;
	}

	/**
	 * balance is debit minus credit per entry. The period columns feed handleDataSet, rpbasetype
	 * and rptypeid feed the type join, and the local amounts start at zero because
	 * getRptListDataSet recomputes them.
	 */
	protected String getQueryField(JournalParam param) {
		return "id,bookdate,createtime,basecurrency,tracedate,org.name as orgname,description,bizdate," + param.getAcctPropertyName() + ".name as acctname,sourcebilltype,sourcebillid,sourcebillnumber,"
				+ "cashier.name as cashier,creditamount,debitamount,direction,debitamount-creditamount as balance,source,"
				+ "period.begindate as begindate,period.enddate as enddate,period.periodyear as year,period.id as periodid,period.periodnumber as periodnumber,currency as currencyfield,"
				+ "oppunit,oppacctnumber,fee,rpbasetype, rptype.id as rptypeid, 0.0 as localbalance, 0.0 as debitlocalamount, 0.0 as creditlocalamount,org.id as orgid ";
	}

	private String[] getSelectedField() {
		return getShowFields().toArray(new String[0]);
	}

	protected List<String> getShowFields() {
		List<String> showFields = new ArrayList<String>(20);
		showFields.add("id");
		showFields.add("bookdate");
		showFields.add("orgname");
		showFields.add("description");
		showFields.add("bizdate");
		showFields.add("acctname");
		showFields.add("sourcebilltype");
		showFields.add("sourcebillid");
		showFields.add("sourcebillnumber");
		showFields.add("debitamount");
		showFields.add("creditamount");
		showFields.add("direction");
		showFields.add("balance");
		showFields.add("cashier");
		showFields.add("source");
		// Detail rows carry datatype 3, which places them between opening rows (2) and day totals
		// (4) in the final sort.
		showFields.add("3 as datatype");
		showFields.add("currencyfield");
		showFields.add("oppunit");
		showFields.add("oppacctnumber");
		showFields.add("fee");
		showFields.add("rptype");
		showFields.add("basecurrency");
		showFields.add("localbalance");
		showFields.add("debitlocalamount");
		showFields.add("creditlocalamount");
		showFields.add("orgid");
		showFields.add("createtime");
		return showFields;
	}

	/**
	 * Builds the entry filter. An optional amount condition is added, and a nonzero amount with an
	 * operator other than "=" also requires the column to be above zero: "<" 100 keeps 0 < amount
	 * < 100. The org filter applies only in "org" mode. Date bounds come from the periods in
	 * by-period mode and otherwise from the dates. Entries without a period are excluded.
	 */
	public QFilter[] getQFilter(JournalParam param) {
		String filterAmtType = param.getFilterAmtType();
		String filterType = param.getFilterType();
		BigDecimal amt = param.getAmt();
		QFilter amtFilter = null;
		if ((!StringUtils.isEmpty(filterAmtType)) && (!StringUtils.isEmpty(filterType)) && (amt != null)) {
			amtFilter = new QFilter(filterAmtType, filterType, amt);
			if ((BigDecimal.ZERO.compareTo(amt) != 0) && (!filterType.equals("=")))
				amtFilter = amtFilter.and(new QFilter(filterAmtType, ">", BigDecimal.ZERO));
		}
		List<QFilter> filters = new ArrayList<QFilter>(10);
		if (param.getQueryOrgType() != null && "org".equals(param.getQueryOrgType())){
			// 财务组织
			filters.add(new QFilter("org", "=", param.getOrgid()));
		}
		if (param.getCurrencyid() != 0L)
			filters.add(new QFilter("currency", "=", param.getCurrencyid()));
		if (param.getAcctid() != 0L)
			filters.add(new QFilter(acctPropertyName, "=", param.getAcctid()));
		if ((param.getDateType() == TimeTypeEnum.BYPERIOD.getValue()) && (param.getBeginPeriod() != null & param.getEndPeriod() != null)) {
			filters.add(new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate")).and(new QFilter("bookdate", "<=", param.getEndPeriod().getDate("enddate"))));
		} else if (param.getBeginDate() != null && param.getEndDate() != null) {
			filters.add(new QFilter("bookdate", ">=", param.getBeginDate()).and(new QFilter("bookdate", "<=", param.getEndDate())));
		}
		if (amtFilter != null)
			filters.add(amtFilter);
		filters.add(param.getJournalFilter());
		filters.add(new QFilter("period", "!=", 0L));
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Keys use the runtime class name, so each subclass gets its own Algo key per method.
	 */
	protected String getAlgoKey(String methodName) {
		return getClass().getName() + "." + methodName;
	}

}
