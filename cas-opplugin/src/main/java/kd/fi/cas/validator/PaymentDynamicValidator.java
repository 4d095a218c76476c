/*
 * Checks a bill's paymentchannel against the channels its settlement type allows. The bill is
 * skipped when it has no settlement type, no payment channel of its own, or when the settlement
 * type lists none. Otherwise the comma-separated list is split and empty pieces are dropped; for
 * example, "a,,b" gives [a, b]. If the bill's channel is not exactly one of them, the error names
 * the settlement type and lists the allowed channels by display name.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PaymentChannelEnum;

/**
 * 结算方式限定了支付渠道时，单据的支付渠道须在其中
 */
public class PaymentDynamicValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settlementType = info.getDynamicObject("settletype");
            String currentPaymentChannel = info.getString("paymentchannel");
            if (settlementType == null || StringUtils.isEmpty(currentPaymentChannel)
                    || StringUtils.isEmpty(settlementType.getString("paymentchannel"))) {
                continue;
            }
            List<String> paymentChannels = Arrays.stream(settlementType.getString("paymentchannel").split(","))
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            if (!paymentChannels.contains(currentPaymentChannel)) {
                List<String> channelNames = new ArrayList<>(paymentChannels.size());
                // Names come from PaymentChannelEnum.getName in list order and are joined with
                // commas for the message.
                for (String channel : paymentChannels) {
                    channelNames.add(PaymentChannelEnum.getName(channel));
                }
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改后提交。",
                        "PaymentDynamicValidator_5", "fi-cas-opplugin"), settlementType.getString("name"), String.join(",", channelNames)));
            }
        }
    }
}
