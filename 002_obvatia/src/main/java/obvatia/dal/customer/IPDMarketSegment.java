package obvatia.dal.customer;

import obvatia.bl.customer.MarketSegment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of market segment rows.
 */
public interface IPDMarketSegment extends IPersistenceDelegate<MarketSegment> {
}
