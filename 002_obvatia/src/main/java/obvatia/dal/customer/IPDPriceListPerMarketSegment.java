package obvatia.dal.customer;

import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of price list per market segment rows.
 */
public interface IPDPriceListPerMarketSegment extends IPersistenceDelegate<PriceListPerMarketSegment> {
}
