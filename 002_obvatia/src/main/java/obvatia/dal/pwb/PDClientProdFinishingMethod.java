package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientProdFinishingMethod;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CLIENTPRODFINISHINGMETHOD, the client filter on the finishing methods of
 * a product: the finishing methods (the object's ID) a client (the parent) may have on a product of
 * its customer's product list. The callers pass customer, product and finishing method to the
 * product list (PLPC) operations.
 */
@Repository
public class PDClientProdFinishingMethod extends PDPOChild<ClientProdFinishingMethod> implements IPDClientProdFinishingMethod {

	/**
	 * The left outer join keeps a filter row whose finishing method row is missing; its code is
	 * then null.
	 */
	private static final String SELECT = "select CPFM.FINISHINGMETHOD_ID, FM.CODE, CPFM.CLIENT_ID, CPFM.PRODUCT_ID from CLIENTPRODFINISHINGMETHOD CPFM "
			+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID ";

	public PDClientProdFinishingMethod() {
		// The table has no own ID: a row is keyed by client, product and finishing method (the
		// object's ID). The update can therefore only refresh the audit columns; changing a key
		// means remove and create.
		super("insert into CLIENTPRODFINISHINGMETHOD (CLIENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update CLIENTPRODFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				"delete from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
		TABLENAME = "CLIENTPRODFINISHINGMETHOD";
		// Deletes every filter row of the client (the parent).
		REMOVE_ALL = "delete from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?";
	}

	private static long productID(ClientProdFinishingMethod cpfm) {
		// Without a product, 0 is bound.
		return cpfm.getProduct() != null ? cpfm.getProduct().getID() : 0;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientProdFinishingMethod cpfm, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, productID(cpfm));
		stmt.setLong(3, cpfm.getID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		cpfm.setClient(new Client(parentID));
		// The returned ID is the finishing method's, not a new row ID.
		return cpfm.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientProdFinishingMethod cpfm, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, productID(cpfm));
		stmt.setLong(5, cpfm.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** A row is deleted by its client (the parent), product and finishing method (the object's ID). */
	@Override
	protected void remove(PreparedStatement stmt, final long parentID, ClientProdFinishingMethod cpfm) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, productID(cpfm));
		stmt.setLong(3, cpfm.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ClientProdFinishingMethod cpfm = (ClientProdFinishingMethod) po;
		return cpfm.getClient() != null ? cpfm.getClient().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "CLIENTPRODFINISHINGMETHOD" : "CLIENTPRODFINISHINGMETHOD finishing method " + po.getID() + " client " + getParentID(po);
	}

	private ArrayList<ClientProdFinishingMethod> select(String where, Object... params) throws ServerArchipelException {
		ArrayList<ClientProdFinishingMethod> list = new ArrayList<ClientProdFinishingMethod>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientProdFinishingMethod cpfm = new ClientProdFinishingMethod(rs.getLong(1));
				cpfm.setCode(rs.getString(2));
				cpfm.setClient(new Client(rs.getLong(3)));
				cpfm.setProduct(new Product(rs.getLong(4)));
				list.add(cpfm);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private ArrayList<Long> longs(String sql, Object... params) throws ServerArchipelException {
		ArrayList<Long> list = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns the number of rows changed, or 0 if the handler returns after an error.
	 */
	private int execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<ClientProdFinishingMethod> loadAll(long clientID) throws ServerArchipelException {
		return select("where CPFM.CLIENT_ID = ? order by CPFM.PRODUCT_ID, FM.CODE", clientID);
	}

	/** The first client with a finishing method filter on the product; -1 when there is none. */
	@Override
	public long getClientWithProductFinishingMethodFilter(long productId) throws ServerArchipelException {
		// Without group by, the aggregate gives one row even for no match, with a NULL minimum
		// that getLong would read as 0. The having clause drops that row, so no match gives -1.
		ArrayList<Long> ids = longs("select min(CLIENT_ID) from CLIENTPRODFINISHINGMETHOD where PRODUCT_ID = ? having count(*) > 0", productId);
		return ids.isEmpty() ? -1L : ids.get(0).longValue();
	}

	@Override
	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerId, long productId) throws ServerArchipelException {
		List<Client> clients = new ArrayList<Client>();
		for (Long id : longs("select distinct CPFM.CLIENT_ID from CLIENTPRODFINISHINGMETHOD CPFM join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID "
				+ "where C.CUSTOMER_ID = ? and CPFM.PRODUCT_ID = ? order by CPFM.CLIENT_ID", customerId, productId)) {
			clients.add(new Client(id.longValue()));
		}
		return clients;
	}

	/** The filter rows of the first client the second client lacks, made the second client's (callers pass both clients). */
	@Override
	public List<ClientProdFinishingMethod> getClientProductFinishingMethodToCopy(long fromClientId, long toClientId) throws ServerArchipelException {
		// The second parameter is the target client: only rows whose product and finishing method
		// the target lacks are returned.
		List<ClientProdFinishingMethod> rows = select("where CPFM.CLIENT_ID = ? and not exists (select 1 from CLIENTPRODFINISHINGMETHOD T "
				+ "where T.CLIENT_ID = ? and T.PRODUCT_ID = CPFM.PRODUCT_ID and T.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID) "
				+ "order by CPFM.PRODUCT_ID, CPFM.FINISHINGMETHOD_ID", fromClientId, toClientId);
		for (ClientProdFinishingMethod row : rows) {
			// Each row is given to the target client and flagged 'I'.
			row.setClient(new Client(toClientId));
			row.setDbFlag('I');
		}
		return rows;
	}

	/**
	 * The finishing methods the client may have on the customer's product, with their description
	 * in the language (callers pass customer, product, language and client).
	 */
	@Override
	public List<FinishingMethod> getFinishingMethodsPerProductFMFilter(long customerId, long productId, long languageId, long clientId)
			throws ServerArchipelException {
		List<FinishingMethod> methods = new ArrayList<FinishingMethod>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select FM.FINISHINGMETHOD_ID, FM.CODE, (select D.DESCRIPTION from FINISHINGMETHOD_DESC D "
					+ "where D.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and D.LANGUAGE_ID = ?) from CLIENTPRODFINISHINGMETHOD CPFM "
					+ "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID "
					+ "where C.CUSTOMER_ID = ? and CPFM.PRODUCT_ID = ? and CPFM.CLIENT_ID = ? order by FM.CODE");
			// The language is bound first because its parameter sits in the select list, before
			// the where clause.
			DbUtils.bind(stmt, languageId, customerId, productId, clientId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				fm.setCode(rs.getString(2));
				// Without a description in the language, the method's description is not set.
				if (rs.getString(3) != null) {
					fm.setDescription(rs.getString(3));
				}
				methods.add(fm);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return methods;
	}

	/** The customer's client filter rows on the product whose finishing method is not on the customer's product list. */
	@Override
	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterNotInTargetPLPC(long productId, long customerId) throws ServerArchipelException {
		return select("join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID where CPFM.PRODUCT_ID = ? and C.CUSTOMER_ID = ? and not exists (select 1 "
				+ "from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = C.CUSTOMER_ID and PLPC.PRODUCT_ID = CPFM.PRODUCT_ID "
				+ "and PLPC.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID) order by CPFM.CLIENT_ID", productId, customerId);
	}

	/** The customer's client filter rows on the product whose finishing method is on the customer's product list. */
	@Override
	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterStandardInTargetPLPC(long productId, long customerId) throws ServerArchipelException {
		return select("join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID where CPFM.PRODUCT_ID = ? and C.CUSTOMER_ID = ? and exists (select 1 "
				+ "from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = C.CUSTOMER_ID and PLPC.PRODUCT_ID = CPFM.PRODUCT_ID "
				+ "and PLPC.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID) order by CPFM.CLIENT_ID", productId, customerId);
	}

	/** Number of client filter rows of the customer's product list line (customer, product, finishing method). */
	@Override
	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerId, long productId, long finishingMethodId) throws ServerArchipelException {
		ArrayList<Long> count = longs("select count(*) from CLIENTPRODFINISHINGMETHOD CPFM join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID "
				+ "where C.CUSTOMER_ID = ? and CPFM.PRODUCT_ID = ? and CPFM.FINISHINGMETHOD_ID = ?", customerId, productId, finishingMethodId);
		// count(*) always gives one row, so the list is empty only when the handler returned after
		// an error.
		return count.isEmpty() ? 0 : count.get(0).intValue();
	}

	/** Removes the client filter rows of the customer's product list line (customer, product, finishing method). */
	@Override
	public void removeAllForPLPC(long customerId, long productId, long finishingMethodId) throws ServerArchipelException {
		// Bound in the order the SQL uses them (product, finishing method, customer), not in the
		// order of the method's parameters.
		execute("delete from CLIENTPRODFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? and CLIENT_ID in (select C.CLIENT_ID from CLIENT C "
				+ "where C.CUSTOMER_ID = ?)", productId, finishingMethodId, customerId);
	}

	/** Moves the client's items of the product from the removed finishing method to the standard one (callers pass client, product, old and new). */
	@Override
	public void updateURIBeforeRemove(long clientId, long productId, long oldFinishingMethodId, long newFinishingMethodId) throws ServerArchipelException {
		// The new finishing method goes first for the set clause; the old one selects the rows.
		// Only items of the client are changed.
		execute("update UNIQUERESIDENTIALITEMPRODUCT set FINISHINGMETHOD_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? "
				+ "and UNIQUERESIDENTIALITEM_ID in (select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI where URI.CLIENT_ID = ?)",
				newFinishingMethodId, new Timestamp(System.currentTimeMillis()), productId, oldFinishingMethodId, clientId);
	}

	/** The clients of the customer with a filter row on the product and finishing method (callers pass customer, product, finishing method). */
	@Override
	public ArrayList<Long> getALLClientProductFinishingMethodFilter(long customerId, long productId, long finishingMethodId) throws ServerArchipelException {
		return longs("select distinct CPFM.CLIENT_ID from CLIENTPRODFINISHINGMETHOD CPFM join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID "
				+ "where C.CUSTOMER_ID = ? and CPFM.PRODUCT_ID = ? and CPFM.FINISHINGMETHOD_ID = ? order by 1", customerId, productId, finishingMethodId);
	}
}
