package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general repair price rows.
 */
public interface IPDGeneralRepairPrice extends IPDPOChild<GeneralRepairPrice> {
}
