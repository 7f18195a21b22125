package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for DeliveredQtyPerInventory; the methods report database failures as ServerArchipelException.
 */
public interface IPDDeliveredQtyPerInventory {

}
