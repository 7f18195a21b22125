/*
 * Persistence delegate contract for Activity, adding one lookup that maps a product id and an
 * operating device id to a long.
 */
package obvatia.dal.product;

import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActivity  extends IPersistenceDelegate<Activity>{
	
	long  getActivityDefined(long productId, long operatingDeviceId) throws ServerArchipelException;
}
