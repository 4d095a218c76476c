/*
 * Walks every entry row of each bill and adds one error per row whose payeename or payeeacctbank
 * is empty, quoting the row's seq in the message. A bill with several bad rows gets several
 * messages; for example, blanking row 2's account gives a message for row 2 only.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 代发明细的收款人名称与收款账号必填
 */
public class AgentPayBillSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                if (StringUtils.isEmpty(row.getString("payeename")) || StringUtils.isEmpty(row.getString("payeeacctbank"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("代发明细第%s行收款人名称、收款账号不能为空。",
                            "AgentPayBillSaveOrSubmitValidator_0", "fi-cas-opplugin"), row.getString("seq")));
                }
            }
        }
    }
}
