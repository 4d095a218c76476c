package kd.fi.cas.business.ebservice;

/**
 * Base class of the bank bill field key constants (BankAgentPayProp, BankPayingBillProp).
 */
public class TmcBillDataProp {
}
