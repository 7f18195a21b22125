package obvatia.dal.customer;

import obvatia.bl.customer.MatColor;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of mat color rows.
 */
public interface IPDMatColor extends IPDPOChild<MatColor> {
}
