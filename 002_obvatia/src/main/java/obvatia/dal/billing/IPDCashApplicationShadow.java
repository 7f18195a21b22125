package obvatia.dal.billing;

import obvatia.bl.billing.CashApplicationShadow;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for CashApplicationShadow
 */
public interface IPDCashApplicationShadow extends IPersistenceDelegate<CashApplicationShadow> {

}
