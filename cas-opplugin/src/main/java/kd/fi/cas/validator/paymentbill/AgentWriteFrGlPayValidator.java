/*
 * Looks only at bills whose source type is fr_glreim_paybill. It loads that source by sourcebillid
 * and adds an error naming its bill number when the source's billstatus is not "C". A source that
 * cannot be loaded is not reported here.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 源单为 fr_glreim_paybill 时（提交后实时回写），源单须已审核
 */
public class AgentWriteFrGlPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!"fr_glreim_paybill".equals(info.getString("sourcebilltype"))) {
                continue;
            }
            DynamicObject source = BusinessDataServiceHelper.loadSingle(info.getLong("sourcebillid"), "fr_glreim_paybill");
            if (source != null && !"C".equals(source.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("源单%s未审核，不能提交。",
                        "AgentWriteFrGlPayValidator_0", "fi-cas-opplugin"), source.getString("billno")));
            }
        }
    }
}
