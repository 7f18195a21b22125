/*
 * Adds a single statement-level createOrStore for sorting import definitions to the inherited
 * persistence operations.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.SortingImportDefinition;
import obvatia.dal.IPersistenceDelegate;

import java.sql.PreparedStatement;

/**
 * Persistence delegate for SortingImportDefinition, implemented by PDSortingImportDefinition.
 */
public interface IPDSortingImportDefinition extends IPersistenceDelegate<SortingImportDefinition> {

	/**
	 * Declared to throw Exception, so callers must handle any checked exception.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
