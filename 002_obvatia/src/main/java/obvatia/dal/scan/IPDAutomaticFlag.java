/*
 * Adds lookups and updates for AutomaticFlag to the generic persistence delegate, keyed by flag
 * id, event type, department or scan code; every added method may throw ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

/**
 * Interface for the persistence delegate for the Automatic Flags
 * 
 * Purpose: Wrapper for all method to manipulate Automatic flags from the database or in the code.
 * Guarantee: none
 * 
 */
public interface IPDAutomaticFlag extends IPersistenceDelegate<AutomaticFlag>
{

	boolean existsItemsLinkedToFlag(long flag_id) throws ServerArchipelException;
	long getFlagID_LinkedToAutomaticFlag(long eventType_id) throws ServerArchipelException;
	void unlinkFlag_idFromAutomaticFlags(long flag_id) throws ServerArchipelException;
	/**
	 * Returns the general PersistentObject type rather than AutomaticFlag, so callers must cast
	 * the result.
	 */
	PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException;
	/**
	 * Filtering is passed in as SelectionCriteria and the matches come back as a typed List.
	 */
	List<AutomaticFlag> getGeneralOrPlantSpecificAutomaticFlags(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * The event type is taken as an int here, while the methods around it take it as a long.
	 */
	boolean hasAutoFlagForCheckpointScan(int eventType_id, long departmentID) throws ServerArchipelException;
	PersistentObject getFlagForAutomaticFlag(String scanCode, long departmentID) throws ServerArchipelException;
	long getFlagIDForEventType(int eventtype_id) throws ServerArchipelException;
	/**
	 * Takes no argument, so the check does not depend on any event type.
	 */
	boolean existsAutoFlagForRepairWEB() throws ServerArchipelException;
	boolean hasAutoFlagForRepairWEB(long eventType_id) throws ServerArchipelException;
	void storeAutoFlagForRepairWEB(long eventType_id, String description) throws ServerArchipelException;

}
