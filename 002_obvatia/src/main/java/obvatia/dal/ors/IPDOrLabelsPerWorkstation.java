/*
 * Declares data access for OrLabelsPerWorkstation records: object removal, a print-label delete
 * and quantity update keyed by order, customer, product OR pack and workstation, and an old-to-new
 * replace. The print-label methods throw raw SQLException.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;

public interface IPDOrLabelsPerWorkstation extends IPersistenceDelegate<OrLabelsPerWorkstation> {

	void removeObject(PersistentObject po) throws ServerArchipelException;

	void deleteForPrintLabels(long orderId, long customerId, long productORPackId, long workstationId) throws SQLException;

	void updateForPrintLabels(int labelQty, long orderId, long customerId, long productORPackId, long workstationId) throws SQLException;

	void updateORLabelForWorkstation(OrLabelsPerWorkstation oldORLabel, OrLabelsPerWorkstation newORLabel)  throws ServerArchipelException;

}
