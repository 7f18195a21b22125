package obvatia.dal.plant;

import obvatia.bl.plant.Region;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the regions that group business units.
 */
public interface IPDRegion extends IPersistenceDelegate<Region> {
}
