package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general wash price rows.
 */
public interface IPDGeneralWashPrice extends IPDPOChild<GeneralWashPrice> {
}
