/*
 * Checks payment bills before submission and adds error messages to the bills that fail. In one
 * pass over the bills, it groups each bill's payer bank account by org when the org's batch
 * parameter is 0. For the "bei" channel it checks the recipient bank's province and city. It also
 * records bill numbers per org and checks the bill's payment channel against the channels allowed
 * by its settlement type. After the loop, one batch call checks the grouped accounts. Every bill
 * of an org whose accounts fail receives an error.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		final List<Long> orgIdList = Arrays.stream(this.dataEntities).parallel()
				.map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
		// Parameter values are keyed by the org id as a string, matching the String.valueOf lookup
		// below.
		final Map<String, Integer> params = SystemParameterHelper.getBatchTm018(orgIdList);
		final Map<Long, Set<Long>> checkMap = new HashMap<>(16);
		final Map<String, ExtendedDataEntity> extendedDataEntityHashMap = new HashMap<>(16);
		final Map<Long, List<String>> orgBillNos = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			final DynamicObject info = dataEntity.getDataEntity();
			// 账户启用校验
			final Long orgId = info.getDynamicObject("org").getLong("id");
			final DynamicObject accountBank = info.getDynamicObject("payeracctbank");
			// Accounts are gathered into a per-org set, so duplicate accounts across bills
			// collapse into one entry for the batch check.
			if (0 == params.get(String.valueOf(orgId)) && EmptyUtil.isNoEmpty(accountBank)) {
				if (checkMap.get(orgId) == null) {
					Set<Long> accountBankIdList = new HashSet<>();
					accountBankIdList.add(accountBank.getLong("id"));
					checkMap.put(orgId, accountBankIdList);
				} else {
					Set<Long> accountBankIdList = checkMap.get(orgId);
					accountBankIdList.add(accountBank.getLong("id"));
					checkMap.put(orgId, accountBankIdList);
				}
			}
			final String currentPaymentChannel = info.getString("paymentchannel");
			if ("bei".equalsIgnoreCase(currentPaymentChannel)) {
				// 银企渠道：结算方式非数字人民币，或业务类型为钱包转账时，校验收款银行省市信息
				final String businessType=info.getString("businesstype");
				final DynamicObject settleType = info.getDynamicObject("settletype");
				boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
				final boolean isCheckDcep= ! isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
				if (isCheckDcep) {
					// 检查省市是否为空
					final DynamicObject country = info.getDynamicObject("reccountry");
					boolean isChinaMainland = CountryHelper.isChina(country);
					final String provinceTxt = info.getString("recprovince");
					final String cityTxt = info.getString("reccity");
					final boolean isCrossPay = info.getBoolean("iscrosspay");
					// Mainland recipients need both province and city. Other recipients need only
					// a city, and even that is skipped when iscrosspay is set.
					if (isChinaMainland) {
						if (
								EmptyUtil.isEmpty(provinceTxt) ||
								EmptyUtil.isEmpty(cityTxt)) {
							this
									.addErrorMessage(
											dataEntity,
											ResManager.loadKDString(
													"操作失败，收款银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。",
													"PaymentBillSubmint_Err00", "fi-cas-opplugin", new Object[0]));
						}
					} else {
						// 非中国大陆且未勾选 iscrosspay 时校验城市
						if (EmptyUtil.isEmpty(cityTxt) && ! isCrossPay) {
							this
									.addErrorMessage(
											dataEntity,
											ResManager.loadKDString(
													"操作失败，收款银行的城市（银企）信息不完善，请到【行名行号】及时维护。",
													"PaymentBillSubmint_Err01", "fi-cas-opplugin", new Object[0]));
						}
					}
				}
			}


			// A new list is built from the org's earlier numbers plus this bill. After the loop
			// each org maps to all of its bill numbers in record order.
			List<String> billNos = new ArrayList<>();
			if (orgBillNos.containsKey(orgId)) {
				billNos.addAll(orgBillNos.get(orgId));
				billNos.add(dataEntity.getBillNo());
			} else {
				billNos.add(dataEntity.getBillNo());
			}
			orgBillNos.put(orgId, billNos);
			// This map is keyed by bill number, so bills sharing a number keep only the last
			// entity.
			extendedDataEntityHashMap.put(dataEntity.getBillNo(), dataEntity);
			
			//限定支付渠道校验
			final DynamicObject settlementType = info.getDynamicObject("settletype");
			if (Objects.nonNull(settlementType)) {
				String paymentChannel = settlementType.getString("paymentchannel");
				// The restriction applies only when both the settlement type's allowed list and
				// the bill's channel are non-empty.
				if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
					// The allowed channels are comma-separated codes with empty pieces dropped.
					// For example, "a,,b" becomes [a, b] before the contains test.
					List<String> paymentChannels = Arrays.stream(paymentChannel.split(",")).parallel()
							.filter(StringUtils::isNotEmpty)
							.collect(Collectors.toList());
					if (!paymentChannels.contains(currentPaymentChannel)) {
						final List<String> channelNames = new ArrayList<>(paymentChannels.size());
						for (final String channel : paymentChannels) {
							channelNames.add(PaymentChannelEnum.getName(channel));
						}
						String join = String.join(",", channelNames);
						// %1$s is the settlement type's name and %2$s is the allowed channels'
						// names joined with commas.
						final String error = String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改后提交。","PaymentDynamicValidator_5",
								"fi-cas-opplugin", new Object[0])
								,settlementType.getString("name"),join);
						this.addErrorMessage(dataEntity,error);
					}
				}
			}
		}
		// Only orgs entered in checkMap are checked. Orgs whose parameter is not 0, or whose bills
		// have no payer account, produce no account error.
		final Map<Long, Boolean> checkResult = AccountBankHelper.batchCanUseAccountMap(checkMap);
		for (Map.Entry<Long, Boolean> check : checkResult.entrySet()) {
			Long orgId = check.getKey();
			Boolean result = check.getValue();
			if (result) {
				continue;
			}
			// The error goes to every bill of the failing org. This includes bills that carried
			// other accounts or no account, because the bill numbers are not filtered by account.
			List<String> billNos = orgBillNos.get(orgId);
			for (String billNo : billNos) {
				ExtendedDataEntity extendedDataEntity = extendedDataEntityHashMap.get(billNo);
				if (EmptyUtil.isEmpty(extendedDataEntity)) {
					continue;
				}
				this.addErrorMessage(
						extendedDataEntity,
						ResManager.loadKDString(
								"资金组织（付款人名称&收款人名称）与该账户户名不符或账户已销户。",
								"CasErrorCode_3", "fi-cas-business", new Object[0]));

			}
		}
	}

}
