package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

/**
 * Delegate of the ERP interface table ERP_I_CONTACTPERSON: contact persons sent by the ERP system.
 */
public interface IPDErp_I_ContactPerson {

	/**
	 * Returns the application object built from the ERP row with the given primary key.
	 */
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException;
}
