package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general wash discount rows.
 */
public interface IPDGeneralWashDiscount extends IPDPOChild<GeneralWashDiscount> {
}
