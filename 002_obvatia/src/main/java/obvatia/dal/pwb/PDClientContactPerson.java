/*
 * Maps ClientContactPerson rows as children of a client: the PDPOChild base receives the insert,
 * update and delete SQL, the table and key names and REMOVE_ALL, and create and store get the
 * parent client ID as parentID. All reads go through select, which builds objects from the eleven
 * SELECT columns; load copies the single match into the caller's object, and the type lookups
 * return the match with the lowest ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CLIENTCONTACTPERSON, the contact persons of a client (the parent), with
 * their address and how they get the client's invoices. CONTACTTYPE 1 marks the person the
 * invoices go to.
 */
@Repository
public class PDClientContactPerson extends PDPOChild<ClientContactPerson> implements IPDClientContactPerson {

	/** Contact type of the person who gets the client's invoices. */
	static final int CONTACTTYPE_INVOICE = 1;

	/**
	 * select reads these columns by index 1 to 11; CONTACTTYPE is filtered on in
	 * getContactPersonForType but never read.
	 */
	private static final String SELECT = "select CCP.CLIENTCONTACTPERSON_ID, CCP.CLIENT_ID, CCP.NAME, CCP.EMAIL, CCP.PHONE, CCP.MOBILEPHONE, CCP.FAX, "
			+ "CCP.ADDRESS_ID, CCP.SENDINVOICEBY, CCP.SYSTEMUSER_ID, CCP.TIMESTAMP from CLIENTCONTACTPERSON CCP ";

	public PDClientContactPerson() {
		super("insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, CLIENT_ID, NAME, EMAIL, PHONE, MOBILEPHONE, FAX, ADDRESS_ID, SENDINVOICEBY, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CLIENTCONTACTPERSON set CLIENT_ID = ?, NAME = ?, EMAIL = ?, PHONE = ?, MOBILEPHONE = ?, FAX = ?, ADDRESS_ID = ?, SENDINVOICEBY = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCONTACTPERSON_ID = ?",
				"delete from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?");
		LOAD = SELECT + "where CCP.CLIENTCONTACTPERSON_ID = ?";
		TABLENAME = "CLIENTCONTACTPERSON";
		TABLENAME_ID = "CLIENTCONTACTPERSON_ID";
		// Deletes every contact person of one client by CLIENT_ID.
		REMOVE_ALL = "delete from CLIENTCONTACTPERSON where CLIENT_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientContactPerson person, long sysUserID) throws Exception {
		// The key comes from sequence SEQ_CLIENTCONTACTPERSON and is returned to the caller.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_CLIENTCONTACTPERSON");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		// The insert binds the ID at 1, the client at 2 and the nine remaining columns at 3 to 11.
		bindValues(stmt, person, sysUserID, 3);
		stmt.executeUpdate();
		person.setClientID(parentID);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientContactPerson person, long sysUserID) throws Exception {
		// the client is stored too: a moved client takes its contact persons to its new record
		stmt.setLong(1, parentID);
		// bindValues fills slots 2 to 10 and returns 11, the slot of the where-clause key.
		int col = bindValues(stmt, person, sysUserID, 2);
		stmt.setLong(col, person.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private int bindValues(PreparedStatement stmt, ClientContactPerson person, long sysUserID, int col) throws SQLException {
		stmt.setString(col++, person.getName());
		stmt.setString(col++, person.getEmail());
		stmt.setString(col++, person.getPhone());
		stmt.setString(col++, person.getMobilePhone());
		stmt.setString(col++, person.getFax());
		// A null address or an address ID of 0 or less is stored as NULL.
		if (person.getAddress() != null && person.getAddress().getID() > 0) {
			stmt.setLong(col++, person.getAddress().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setInt(col++, person.getSendInvoiceBy());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The cast means only ClientContactPerson objects may be passed; the parent is the client
		// ID held on the person.
		return ((ClientContactPerson) po).getClientID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// A null object gives just the table name; person 7 of client 3 gives "CLIENTCONTACTPERSON
		// 7 client 3".
		return po == null ? "CLIENTCONTACTPERSON" : "CLIENTCONTACTPERSON " + po.getID() + " client " + getParentID(po);
	}

	private ArrayList<ClientContactPerson> select(String where, Object... params) throws ServerArchipelException {
		ArrayList<ClientContactPerson> persons = new ArrayList<ClientContactPerson>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// where is appended to SELECT, so it must start with "where"; params are bound to its
			// placeholders in order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientContactPerson person = new ClientContactPerson(rs.getLong(1));
				person.setClientID(rs.getLong(2));
				person.setName(rs.getString(3));
				person.setEmail(rs.getString(4));
				person.setPhone(rs.getString(5));
				person.setMobilePhone(rs.getString(6));
				person.setFax(rs.getString(7));
				long addressID = rs.getLong(8);
				// wasNull follows the getLong of column 8, so a NULL address gives no Address
				// rather than one with ID 0.
				person.setAddress(rs.wasNull() ? null : new Address(addressID));
				person.setSendInvoiceBy(rs.getInt(9));
				person.setSystemUserID(rs.getLong(10));
				person.setTimestamp(rs.getTimestamp(11));
				persons.add(person);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return persons;
	}

	@Override
	public void load(ClientContactPerson person) throws ServerArchipelException {
		// A missing ID is passed to the handler as NO_DATA_FOUND; if the handler returns, the
		// caller's object stays unchanged.
		ArrayList<ClientContactPerson> found = select("where CCP.CLIENTCONTACTPERSON_ID = ?", person.getID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ClientContactPerson loaded = found.get(0);
		// Fields are copied onto the caller's object so that the caller's own object holds the
		// loaded state.
		person.setClientID(loaded.getClientID());
		person.setName(loaded.getName());
		person.setEmail(loaded.getEmail());
		person.setPhone(loaded.getPhone());
		person.setMobilePhone(loaded.getMobilePhone());
		person.setFax(loaded.getFax());
		person.setAddress(loaded.getAddress());
		person.setSendInvoiceBy(loaded.getSendInvoiceBy());
		person.setSystemUserID(loaded.getSystemUserID());
		person.setTimestamp(loaded.getTimestamp());
	}

	@Override
	public ArrayList<ClientContactPerson> loadAll(long clientID) throws ServerArchipelException {
		return select("where CCP.CLIENT_ID = ? order by CCP.CLIENTCONTACTPERSON_ID", clientID);
	}

	/** The client's contact person of the type (the first one for a type of -1); null when none. */
	@Override
	public ClientContactPerson getContactPersonForType(long clientID, int type) throws ServerArchipelException {
		// The type is bound twice: -1 makes "? = -1" true and matches any type, otherwise
		// CONTACTTYPE must equal it, so type 1 for client 5 binds 5, 1, 1.
		ArrayList<ClientContactPerson> found = select("where CCP.CLIENT_ID = ? and (? = -1 or CCP.CONTACTTYPE = ?) order by CCP.CLIENTCONTACTPERSON_ID",
				clientID, type, type);
		// Ordering by CLIENTCONTACTPERSON_ID makes the first match the oldest-keyed person.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public ClientContactPerson getInvoiceContactPerson(long clientID) throws ServerArchipelException {
		return getContactPersonForType(clientID, CONTACTTYPE_INVOICE);
	}
}
