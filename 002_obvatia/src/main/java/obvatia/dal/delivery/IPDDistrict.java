package obvatia.dal.delivery;

import obvatia.bl.delivery.District;
import obvatia.dal.IPersistenceDelegate;

/**
 * All access to the database regarding the districts.
 */
public interface IPDDistrict extends IPersistenceDelegate<District> {

}
