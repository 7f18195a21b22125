package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general special charge price rows.
 */
public interface IPDGeneralSpecialChargePrice extends IPDPOChild<GeneralSpecialChargePrice> {
}
