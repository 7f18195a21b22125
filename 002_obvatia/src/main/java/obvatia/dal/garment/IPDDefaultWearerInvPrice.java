/*
 * Adds to the IPDPOChild operations for DefaultWearerInvPrice one call that resolves the actual
 * price, as an IPOPrice, for a record id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Business model: DefaultWearerInvPrice
 */
public interface IPDDefaultWearerInvPrice extends IPDPOChild<DefaultWearerInvPrice> {
    public IPOPrice getActualPrice(long invDefaultWearerPriceID) throws ServerArchipelException;  
}
