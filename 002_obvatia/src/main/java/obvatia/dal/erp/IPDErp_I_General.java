package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.ErpObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * General interface of the delegates of the ERP interface tables: they map the rows sent by the
 * ERP system onto the application's own objects. Implemented by the persistence delegate of
 * the table, found through PersistenceDelegate.getPersistenceDelegateByPO.
 */
public interface IPDErp_I_General<T extends ErpObject> {

	/**
	 * Returns the application object built from the ERP row with the given primary key.
	 */
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException;

	/**
	 * Returns the application objects built from the untransferred ERP rows of the customer.
	 */
	public <U extends PersistentObject> ArrayList<U> getAbsObjectsForErpObjects(Customer customer) throws ServerArchipelException;

	/**
	 * Returns the text written to the transfer log for the given application object.
	 */
	public <U extends PersistentObject> String getInfo(U absObject) throws ServerArchipelException;
}
