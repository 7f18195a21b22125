package obvatia.bl.erp;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.dal.ErpHelper;
import obvatia.dal.erp.IPDErp_I_ConsumptionPoint;
import obvatia.dal.erp.IPDErp_I_ContactPerson;
import obvatia.dal.erp.IPDErp_I_CostCenter;
import obvatia.dal.erp.IPDErp_I_Customer;
import obvatia.dal.erp.IPDErp_I_DeliveryPoint;
import obvatia.dal.erp.IPDErp_I_Department;
import obvatia.dal.erp.IPDErp_I_DialogFlexFields;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class provides utility functions in the area of ERP integration.
 * This class is stateful!
 *
 */
@Service
@Scope(value = "prototype")
public class ErpUtils implements MethodObject {

	/*
	 *  Stateful part.
	 *  -------------
	 *  -> Object place holders
	 */

	// Collaborators
	private IPDErp_I_Customer               pdErpCustomer;
	private IPDErp_I_Department             pdErpDepartment;                 
	private IPDErp_I_ConsumptionPoint       pdErpConsumptionPoint;           
	private IPDErp_I_CostCenter             pdErpCostCenter;                 
	private IPDErp_I_DeliveryPoint          pdErpDeliveryPoint;              
	private IPDErp_I_ContactPerson          pdErpContactPerson;              
	private IPDErp_I_DialogFlexFields       pdErpDialogFlexFields;           

	/*
	 *  Stateless part.
	 *  ---------------
	 */

	/** 
	 * 
	 * This method delegates it's call to the appropriate method of one of the PD classes.
	 * 
	 * @param erpObjectId the primary key of the ERP object for which to find the corresponding ABS object.  
	 * @param erpObjectType the ERP object type (1 = consumption point, 2 = cost center, 3 = customer,
	 * 4 = delivery point, 5 = department, 6 = contact person, 7 = dialog flex fields)
	 * that corresponds to the type of object for which to find the corresponding ABS object  
	 */
	public PersistentObject getAbsObjectForErpObject(long erpObjectId, int erpObjectType) 
	throws ServerArchipelException {
		// Returns null for any erpObjectType outside 1..7 instead of throwing, so callers must
		// null-check; the overloads below reject such a type with an exception.
		PersistentObject object = null;
		// The codes 1..7 must stay in step with the table names in
		// updateSuccessfullyTransferredObject, so that the same type maps to the same entity in
		// both methods.
		switch (erpObjectType) {
		case 1 : 
			object = pdErpConsumptionPoint.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 2 : 
			object = pdErpCostCenter.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 3 : 
			object = pdErpCustomer.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 4: 
			object = pdErpDeliveryPoint.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 5 : 
			object = pdErpDepartment.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 6 : 
			object = pdErpContactPerson.getAbsObjectForErpObject(erpObjectId); 
			break;
		case 7: 
			object = pdErpDialogFlexFields.getAbsObjectForErpObject(erpObjectId); 
			break;
		default : 
			object = null; 
		break;
		}
		return object;
	}

	/** 
	 * 
	 * This method delegates it's call to the (generic) method of the helper class ErpHelper.
	 * 
	 * @param transferId the primary key of the transfer file table for which to update  
	 * the TRANSFERStatus field. The object type determines the correct table.
	 * @param erpObjectType the ERP object type (1..7, see {@link #getAbsObjectForErpObject(long, int)})
	 * that corresponds to the type of transferred object whose state to update  
	 */
	public void updateSuccessfullyTransferredObject(long transferId, int erpObjectType) 
	throws ServerArchipelException {
		// A null logText is passed through unchanged to the helper.
		updateSuccessfullyTransferredObject(transferId, erpObjectType, null);
	}

	/** 
	 * This method delegates it's call to the (generic) method of the helper class ErpHelper.
	 * @see #updateSuccessfullyTransferredObject(long, int) updateSuccessfullyTransferredObject(long, int)
	 * 
	 * @param transferId the primary key of the transfer file table for which to update  
	 * the TRANSFERStatus field. The object type determines the correct table.
	 * @param erpObjectType the ERP object type (1..7, see {@link #getAbsObjectForErpObject(long, int)})
	 * @param logText - a text passed on to the transfer status update 
	 */
	public void updateSuccessfullyTransferredObject(long transferId, int erpObjectType, String logText) 
	throws ServerArchipelException {
		
		String tableName = null;
		// Same 1..7 numbering as getAbsObjectForErpObject; for example type 3 picks both the
		// customer collaborator and the ERP_I_CUSTOMER table.
		switch (erpObjectType) {
		case 1 : 
			tableName = "ERP_I_CONSUMPTIONPOINT"; 
			break;
		case 2 : 
			tableName = "ERP_I_COSTCENTER"; 
			break;
		case 3 : 
			tableName = "ERP_I_CUSTOMER"; 
			break;
		case 4: 
			tableName = "ERP_I_DELIVERYPOINT"; 
			break;
		case 5 : 
			tableName = "ERP_I_DEPARTMENT"; 
			break;
		case 6 : 
			tableName = "ERP_I_CONTACTPERSON"; 
			break;
		case 7: 
			tableName = "ERP_I_DIALOGFLEXFIELDS"; 
			break;
		default : 
			tableName = null; 
		break;
		}
		// Stops before the helper is built, so an unknown type never reaches a generic table
		// update.
		if (tableName==null) {
			throw new IllegalArgumentException("Illegal argument: erpObjectType=" + erpObjectType);
		}
		// A fresh helper per call; this class keeps no helper state between calls.
		ErpHelper erpHelper = new ErpHelper();  
		erpHelper.updateTransferStatusGeneric(tableName, transferId, logText);
	}

}
