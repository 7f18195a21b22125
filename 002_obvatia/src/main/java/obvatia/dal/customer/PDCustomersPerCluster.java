/*
 * Stores and loads a customer's cluster links in CUSTOMERSPERCLUSTER, using the customer's id as
 * the parent id and the cluster's id as the link's own id. create and store first resolve the
 * cluster id through clusterID, which may look it up by code and writes it back onto the link's
 * cluster. store then moves the row from the old cluster id to the new one. Every read goes
 * through query, which joins CUSTOMERCLUSTER for the cluster's code and description, and load
 * copies the single match onto the given link.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the clusters of a customer (table CUSTOMERSPERCLUSTER, keyed by cluster
 * and customer); the object's id is the cluster's id. A link that names its cluster only by code
 * (as the customer web service sends it) is resolved through CUSTOMERCLUSTER.
 */
@Repository
public class PDCustomersPerCluster extends PDPOChild<CustomersPerCluster> implements IPDCustomersPerCluster {

	/**
	 * Ends in a where clause with a trailing space so callers can append "and ..." conditions.
	 */
	private static final String SELECT = "select cpc.CLUSTER_ID, cpc.CUSTOMER_ID, cc.CODE, cc.DESCRIPTION, cpc.SYSTEMUSER_ID, cpc.TIMESTAMP "
			+ "from CUSTOMERSPERCLUSTER cpc, CUSTOMERCLUSTER cc where cc.CLUSTER_ID = cpc.CLUSTER_ID ";

	public PDCustomersPerCluster() {
		// The update's parameters are the new cluster id, user and time, then the customer id and
		// the old cluster id; the delete takes the customer id, then the cluster id.
		super("insert into CUSTOMERSPERCLUSTER (CLUSTER_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update CUSTOMERSPERCLUSTER set CLUSTER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and CLUSTER_ID = ?",
				"delete from CUSTOMERSPERCLUSTER where CUSTOMER_ID = ? and CLUSTER_ID = ?");
		TABLENAME = "CUSTOMERSPERCLUSTER";
		// Deletes every cluster link of one customer.
		REMOVE_ALL = "delete from CUSTOMERSPERCLUSTER where CUSTOMER_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		CustomersPerCluster cpc = (CustomersPerCluster) po;
		// 0 when the link has no customer.
		return cpc.getCustomer() != null ? cpc.getCustomer().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Cluster " + po.getID() + " of customer " + getParentID(po);
	}

	/** The cluster's id: the one the link carries, else the id of the cluster with its code. */
	private long clusterID(CustomersPerCluster cpc) throws SQLException {
		Cluster cluster = cpc.getCluster();
		if (cluster == null) {
			// Without a cluster object, the link keeps the cluster its id already names.
			return cpc.getID();
		}
		// Only a cluster without an id but with a code is looked up; one with neither is returned
		// with its id as is.
		if (cluster.getID() <= 0 && cluster.getCode() != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select CLUSTER_ID from CUSTOMERCLUSTER where CODE = ?");
				DbUtils.bind(stmt, cluster.getCode());
				rs = stmt.executeQuery();
				if (!rs.next()) {
					// A code that no cluster carries fails with NO_DATA_FOUND instead of storing
					// cluster 0.
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
				// Writing the id back means a second call on the same link needs no query.
				cluster.setID(rs.getLong(1));
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return cluster.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomersPerCluster cpc, long sysUserID) throws Exception {
		long clusterID = clusterID(cpc);
		DbUtils.bind(stmt, clusterID, parentID, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return clusterID;
	}

	/** A changed cluster replaces the one the link had (its id). */
	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomersPerCluster cpc, long sysUserID) throws Exception {
		long clusterID = clusterID(cpc);
		// The where clause matches the link's current cluster id, or the new one when the link has
		// no id yet; e.g. a link with id 5 whose cluster code resolves to 9 updates the row
		// (customer, 5) to cluster 9.
		DbUtils.bind(stmt, clusterID, sysUserID, new Timestamp(System.currentTimeMillis()), parentID, cpc.getID() > 0 ? cpc.getID() : clusterID);
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// From here on the link's id is the new cluster id, so a later store or remove finds the
		// changed row.
		cpc.setID(clusterID);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomersPerCluster cpc) throws SQLException {
		// Bound in REMOVE's order: customer id, then cluster id.
		DbUtils.bind(stmt, parentID, cpc.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private ArrayList<CustomersPerCluster> query(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomersPerCluster> al = new ArrayList<CustomersPerCluster>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 serves both as the link's id and as its cluster's id.
				CustomersPerCluster cpc = new CustomersPerCluster(rs.getLong(1));
				cpc.setCluster(new Cluster(rs.getLong(1)));
				cpc.setCustomer(new Customer(rs.getLong(2)));
				cpc.getCluster().setCode(rs.getString(3));
				cpc.getCluster().setDescription(rs.getString(4));
				cpc.setSystemUserID(rs.getLong(5));
				cpc.setTimestamp(rs.getTimestamp(6));
				cpc.setDbFlag('U');
				al.add(cpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<CustomersPerCluster> loadAll(long customerID) throws ServerArchipelException {
		return query("and cpc.CUSTOMER_ID = ? order by cc.CODE", customerID);
	}

	@Override
	public void load(CustomersPerCluster cpc) throws ServerArchipelException {
		load(cpc, true);
	}

	@Override
	public void load(CustomersPerCluster cpc, boolean logNoDataFound) throws ServerArchipelException {
		// Looks up by customer and cluster id, both taken from the link itself.
		ArrayList<CustomersPerCluster> al = query("and cpc.CUSTOMER_ID = ? and cpc.CLUSTER_ID = ?", getParentID(cpc), cpc.getID());
		if (al.isEmpty()) {
			// No match leaves the link unchanged and reports NO_DATA_FOUND to the exception
			// handler.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// Only the cluster, user and time are copied; the customer and id already match what was
		// queried.
		cpc.setCluster(al.get(0).getCluster());
		cpc.setSystemUserID(al.get(0).getSystemUserID());
		cpc.setTimestamp(al.get(0).getTimestamp());
	}
}
