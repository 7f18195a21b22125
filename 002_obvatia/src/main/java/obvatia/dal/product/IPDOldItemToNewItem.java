/*
 * Persistence delegate contract for OldItemToNewItem, adding one conversion call that receives a
 * CallbackObject and returns nothing.
 */
package obvatia.dal.product;

import obvatia.bl.product.OldItemToNewItem;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOldItemToNewItem extends IPersistenceDelegate<OldItemToNewItem>{
	public void convertOldProductToNewProduct(CallbackObject callback) throws ServerArchipelException;

}
