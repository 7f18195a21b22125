/*
 * Gives the RS sorting definitions the same statement-level createOrStore, bulk storage and stack
 * update as the plain sorting definitions. There is no next-free-priority lookup.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.SortingDefinitionRS;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for SortingDefinitionRS, implemented by PDSortingDefinitionRS.
 */
public interface IPDSortingDefinitionRS extends IPersistenceDelegate<SortingDefinitionRS> {

	/**
	 * Uses the caller's PreparedStatement, with createOperation choosing create versus store, and
	 * SQLException is passed through.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException, ServerArchipelException;

	/**
	 * Stores a whole typed list in one call.
	 */
	public void storeAllSortingDefinitionsRS(ArrayList<SortingDefinitionRS> objectList) throws ServerArchipelException;

	/**
	 * Updates the stack from the changed PersistentObject.
	 */
	public void updateSortingDefinitionsStack(PersistentObject po) throws ServerArchipelException;
}
