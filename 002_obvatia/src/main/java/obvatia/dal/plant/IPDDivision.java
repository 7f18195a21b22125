package obvatia.dal.plant;

import obvatia.bl.plant.Division;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the divisions that group business units.
 */
public interface IPDDivision extends IPersistenceDelegate<Division> {
}
