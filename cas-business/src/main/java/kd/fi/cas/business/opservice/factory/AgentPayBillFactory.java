/*
 * Returns a new AgentPayBillSaveService on each call; no instance is cached.
 */
package kd.fi.cas.business.opservice.factory;

import kd.fi.cas.business.opservice.impl.AgentPayBillSaveService;

/**
 * 代发单服务工厂
 */
public class AgentPayBillFactory {

    public static AgentPayBillSaveService getSaveService() {
        return new AgentPayBillSaveService();
    }
}
