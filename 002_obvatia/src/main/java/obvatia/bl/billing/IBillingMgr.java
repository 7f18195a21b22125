package obvatia.bl.billing;

import obvatia.bl.IGenericManager;

/**
 * Remote interface of the billing manager: the billing objects (stops, route controls, invoices)
 * are loaded, created, stored and selected through the generic operations of every manager.
 */
public interface IBillingMgr extends IGenericManager {
}
