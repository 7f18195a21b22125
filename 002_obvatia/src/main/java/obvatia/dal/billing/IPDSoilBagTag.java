package obvatia.dal.billing;

import obvatia.bl.billing.SoilBagTag;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence operations for the bag tags printed for soil bags.
 */
public interface IPDSoilBagTag extends IPersistenceDelegate<SoilBagTag> {
}
