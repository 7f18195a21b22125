package obvatia.dal.customer;

import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general emblem price rows.
 */
public interface IPDGeneralEmblemPrice extends IPDPOChild<GeneralEmblemPrice> {
}
