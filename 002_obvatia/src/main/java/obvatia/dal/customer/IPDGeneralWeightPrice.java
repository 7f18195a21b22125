package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general weight price rows.
 */
public interface IPDGeneralWeightPrice extends IPDPOChild<GeneralWeightPrice> {
}
