/*
 * Declares the persistence contract for ERP dialog flex-field records, adding a lookup of flex
 * fields by ERP customer ID.
 */
package obvatia.dal.erp;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.erp.Erp_I_DialogFlexFields;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDErp_I_DialogFlexFields extends IPDErp_I_General<Erp_I_DialogFlexFields> {

	public ArrayList<DialogFlexFields> getErpFlexFieldsForCustomer(long erp_Customer_id)throws ServerArchipelException;
}
