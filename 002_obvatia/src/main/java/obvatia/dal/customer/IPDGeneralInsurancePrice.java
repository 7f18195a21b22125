package obvatia.dal.customer;

import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general insurance price rows.
 */
public interface IPDGeneralInsurancePrice extends IPDPOChild<GeneralInsurancePrice> {
}
