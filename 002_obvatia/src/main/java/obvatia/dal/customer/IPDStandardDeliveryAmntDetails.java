package obvatia.dal.customer;

import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence contract for the amount details that belong to a standard delivery.
 */
public interface IPDStandardDeliveryAmntDetails extends IPersistenceDelegate<StandardDeliveryAmntDetails>{

	/**
	 * Declares SQLException rather than ServerArchipelException, so callers must handle raw JDBC
	 * errors.
	 */
	public ArrayList loadAllStandardDeliveryAmntDetails(long standardDelId) throws SQLException;
	/**
	 * Runs on a Connection the caller supplies, so the caller owns the transaction and must commit
	 * or close it.
	 */
	public void createAll(Connection conn,long standardDeliveryId, ArrayList linesToCreate) throws SQLException;
	
	/**
	 * Returns the deliverydays based on the standard delivery line
	 * 
	 * @param customerId
	 * @param plantId
	 * @param departmentId
	 * @param productId
	 * @return
	 */
	public ArrayList getDeliveryDaysBasedOnSDL(long customerId,long plantId,long departmentId,long productId) throws ServerArchipelException;
	
}
