/*
 * Declares the child persistence-delegate contract for RepairTypesPerBU through IPDPOChild. It
 * adds removal by a business unit and repair type pair, a count per business unit, and a load
 * filtered by customer or business unit.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairTypesPerBU;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDRepairTypesPerBU extends IPDPOChild<RepairTypesPerBU> {

	public void removeRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException; 
	
	@SuppressWarnings("rawtypes")
	public ArrayList loadRepairTypes(boolean customerSelectionFilter, long businessUnitOrCustomerID) throws ServerArchipelException;

	public int getNoOfRepairTypesPerBU(long businessUnitID) throws ServerArchipelException;

}
