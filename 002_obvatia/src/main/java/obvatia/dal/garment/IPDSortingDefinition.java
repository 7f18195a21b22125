/*
 * Adds statement-level persistence for prioritised sorting definitions. It offers createOrStore on
 * a caller-supplied statement, a lookup of the next free priority on a given connection, bulk
 * storage of a list and an update of the definition stack after a change.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.SortingDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for SortingDefinition, implemented by PDSortingDefinition.
 */
public interface IPDSortingDefinition extends IPersistenceDelegate<SortingDefinition> {

	/**
	 * Works on a PreparedStatement the caller prepared, with createOperation choosing create
	 * versus store, and SQLException reaches the caller unwrapped.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException, ServerArchipelException;

	/**
	 * Takes the caller's Connection, so the lookup runs on that connection rather than a new one.
	 */
	public int getNextFreePriority(Connection conn, PersistentObject po) throws ServerArchipelException;

	/**
	 * Stores a whole list in one call.
	 */
	public void storeAllSortingDefinitions(ArrayList<SortingDefinition> objectList) throws ServerArchipelException;

	/**
	 * Takes the changed PersistentObject whose stack is to be updated.
	 */
	public void updateSortingDefinitionsStack(PersistentObject po) throws ServerArchipelException;
}
