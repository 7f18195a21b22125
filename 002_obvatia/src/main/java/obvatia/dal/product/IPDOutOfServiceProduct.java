/*
 * Persistence delegate contract for OutOfServiceProduct with one boolean check keyed by an srgId.
 */
package obvatia.dal.product;

import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOutOfServiceProduct   extends IPersistenceDelegate<OutOfServiceProduct>{
	boolean isOutOfServiceSRG(long srgId)throws ServerArchipelException;
}
