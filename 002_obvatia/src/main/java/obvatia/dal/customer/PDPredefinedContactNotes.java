/*
 * Stores predefined phrases with a sequence number and an optional customer, and keeps their texts
 * in PREDEFINEDCONTACTNOTES_DESC through the injected description helper. create and store write
 * the main row first, then the descriptions under the same id. getCollection and loadInfo read the
 * row, then the descriptions. switchSequence swaps two sequence numbers in a single update.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the predefined phrases of contact notes (table PREDEFINEDCONTACTNOTES,
 * texts in PREDEFINEDCONTACTNOTES_DESC), in the order of their sequence numbers; the route assistant
 * offers them to the driver. Phrases of one customer (CUSTOMER_ID) or general ones (no customer).
 */
@Repository
public class PDPredefinedContactNotes extends PersistenceDelegate<PredefinedContactNotes> implements IPDPredefinedContactNotes {

	/**
	 * CUSTOMER_ID is not selected, so phrases loaded here do not have their customer filled in.
	 */
	private static final String SELECT = "select PREDEFINEDCONTACTNOTES_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDCONTACTNOTES";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDPredefinedContactNotes(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "PREDEFINEDCONTACTNOTES";
		TABLENAME_ID = "PREDEFINEDCONTACTNOTES_ID";
		CREATE = "insert into PREDEFINEDCONTACTNOTES (PREDEFINEDCONTACTNOTES_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (?, ?, ?, ?, ?)";
		STORE = "update PREDEFINEDCONTACTNOTES set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDCONTACTNOTES_ID = ?";
		LOAD = SELECT + " where PREDEFINEDCONTACTNOTES_ID = ?";
		REMOVE = "delete from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection and binds the helper to the description table; loadDescriptions and
		// storeDescriptions depend on it.
		pdDescriptionObject.initialize("PREDEFINEDCONTACTNOTES_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only id, sequenceNumber and customer are mapped (case does not matter); any other
		// property throws.
		if (property.equalsIgnoreCase("id")) {
			return "PREDEFINEDCONTACTNOTES_ID";
		}
		if (property.equalsIgnoreCase("sequenceNumber")) {
			return "SEQUENCENUMBER";
		}
		if (property.equalsIgnoreCase("customer")) {
			return "CUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPredefinedContactNotes");
	}

	/** The phrases matching the criteria (all without), by sequence number, with their texts. */
	@Override
	public ArrayList<PredefinedContactNotes> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PredefinedContactNotes> al = new ArrayList<PredefinedContactNotes>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by SEQUENCENUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PredefinedContactNotes pcn = new PredefinedContactNotes(rs.getLong(1));
				pcn.setSequenceNumber(rs.getInt(2));
				pcn.setSystemUserID(rs.getLong(3));
				pcn.setTimestamp(rs.getTimestamp(4));
				al.add(pcn);
			}
			// Descriptions are fetched after every row has been read, with one helper call per
			// phrase.
			for (PredefinedContactNotes pcn : al) {
				pcn.setAllDescriptions(pdDescriptionObject.loadDescriptions(pcn.getID()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PredefinedContactNotes pcn) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, pcn.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			pcn.setSequenceNumber(rs.getInt(2));
			pcn.setSystemUserID(rs.getLong(3));
			pcn.setTimestamp(rs.getTimestamp(4));
			pcn.setAllDescriptions(pdDescriptionObject.loadDescriptions(pcn.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PredefinedContactNotes pcn, long sysUserID) throws Exception {
		// The new id is bound first and then reused for the descriptions, after the insert.
		long id = getTableNextID(Transaction.getConnection(), "PREDEFINEDCONTACTNOTES");
		DbUtils.bind(stmt, id, pcn.getSequenceNumber(), sysUserID, new Timestamp(System.currentTimeMillis()),
				pcn.getCustomer() != null && pcn.getCustomer().getID() > 0 ? Long.valueOf(pcn.getCustomer().getID()) : null);
		stmt.executeUpdate();
		pcn.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, pcn.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PredefinedContactNotes pcn, long sysUserID) throws Exception {
		DbUtils.bind(stmt, pcn.getSequenceNumber(), sysUserID, new Timestamp(System.currentTimeMillis()), pcn.getID());
		// Throwing here stops the descriptions from being written for a phrase that does not
		// exist. CUSTOMER_ID is never changed by an update.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(pcn.getID(), sysUserID, pcn.getAllDescriptions());
	}

	/**
	 * Swaps the places of the phrases with the two sequence numbers (of the customer, or the general
	 * ones when no customer is given).
	 */
	@Override
	public void switchSequence(long customerId, short oldSequence, short newSequence) throws ServerArchipelException {
		String customer = customerId > 0 ? "CUSTOMER_ID = ?" : "CUSTOMER_ID is null";
		PreparedStatement stmt = null;
		try {
			// The case expression gives rows at the old number the new one, and the other matched
			// row, the one at the new number, the old one. For example, with old 2 and new 5, the
			// phrases at 2 and 5 swap; if only one exists, it just moves.
			stmt = Transaction.getConnection().prepareStatement("update PREDEFINEDCONTACTNOTES set SEQUENCENUMBER = case when SEQUENCENUMBER = ? then ? else ? end, "
					+ "TIMESTAMP = ? where " + customer + " and SEQUENCENUMBER in (?, ?)");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (customerId > 0) {
				// Bind order: case values (old, new, old), the timestamp, the customer only when
				// there is one, then the two numbers of the in list.
				DbUtils.bind(stmt, oldSequence, newSequence, oldSequence, now, customerId, oldSequence, newSequence);
			} else {
				DbUtils.bind(stmt, oldSequence, newSequence, oldSequence, now, oldSequence, newSequence);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
