package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of the Customer transport article records.
 */
public interface IPDCustomerTransportArticle extends IPDPOChild<CustomerTransportArticle> {

	/**
	 * Insert binds ID, parent, article, flag, user, time (6 values); update binds the same five
	 * values after the ID and then the ID for the where clause.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, obvatia.bl.PersistentObject po, long sysUserID, boolean createOperation) throws SQLException;

	/**
	 * articles is a raw list. A single boolean answers for the whole list and the given customer.
	 */
	public boolean existsTransportArticleForConsumptionPoint(long customerID, ArrayList articles) throws ServerArchipelException;

	/**
	 * Database implementation for finding the default transport article of a corresponding customer.
	 * If the customer does not have one, or the customer could not be found, the system's default article will be returned.
	 *
	 * @param custID The ID of the customer
	 * @param defaultTransportArticleID
	 * @return The transport article. If the customer does not have one, or the customer could not be found, the system's default article
	 * will be returned.
	 * @throws ServerArchipelException
	 */
	public TransportArticle getDefaultCustomerTransportArticle(long custID, long defaultTransportArticleID) throws ServerArchipelException;
}
