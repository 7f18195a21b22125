/*
 * Declares the persistence-delegate contract for RepairType, with lookups for default, auto-add,
 * combo-box and repair-pointer lists of repair types. Only the default and repair-pointer queries
 * return typed collections.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDRepairType extends IPersistenceDelegate<RepairType> {

	/**
	 * returns all the default RepairTypes
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException;

	public ArrayList getAllAutoAddRepairTypes(long uniqueItemID) throws ServerArchipelException; 

	public ArrayList getAllAutoAddRepairTypes(long uniqueItemID, long customerID) throws ServerArchipelException; 

	public ArrayList getCollectionForCombo(int obj_scanOrRepair) throws ServerArchipelException; 

	/**
	 * This overload adds a boxed Integer category, so the signature accepts null; the other
	 * overload takes no category at all.
	 */
	public ArrayList getCollectionForCombo(int obj_scanOrRepair, Integer category) throws ServerArchipelException;

	public ArrayList<RepairType> getCollectionForRepairPointer(long repairPointerID) throws ServerArchipelException; 

}
