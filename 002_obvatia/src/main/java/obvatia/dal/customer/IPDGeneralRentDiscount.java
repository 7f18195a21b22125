package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general rent discount rows.
 */
public interface IPDGeneralRentDiscount extends IPDPOChild<GeneralRentDiscount> {
}
