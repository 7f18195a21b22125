package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general spec size charge price rows.
 */
public interface IPDGeneralSpecSizeChargePrice extends IPDPOChild<GeneralSpecSizeChargePrice> {
}
