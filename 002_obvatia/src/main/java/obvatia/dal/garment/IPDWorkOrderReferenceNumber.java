/*
 * Declares the persistence contract for WorkOrderReferenceNumber, which adds a combo lookup by
 * selection criteria, a create-or-store step and a lookup by reference ID to the generic delegate
 * methods.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence delegate for WorkOrderReferenceNumber, implemented by PDWorkOrderReferenceNumber.
 */
public interface IPDWorkOrderReferenceNumber extends IPersistenceDelegate<WorkOrderReferenceNumber> {

	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The caller supplies the prepared statement, and createOperation picks create or store;
	 * unlike the other two methods, this one may throw any Exception.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	public ArrayList getAllInUseByWorkOrders(long woReferenceID, boolean showOnlyInProgress) throws ServerArchipelException;
}
