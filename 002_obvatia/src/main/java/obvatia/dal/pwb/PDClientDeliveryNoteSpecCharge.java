/*
 * Persists the special charges of a client delivery note as children of that note through
 * PDPOChild. The constructor hands the insert, update and delete SQL to the base. create and store
 * bind their values through bindValues. Every read goes through select and read, and updates that
 * return no rows go through execute. Invoicing is two steps: getLinesToInvoice returns the charges
 * that are not yet invoiced, and setLinesToInvoiced writes each charge's invoice line back.
 * deleteAll removes only rows that are not invoiced, so invoiced charges stay tied to their
 * invoice line.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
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
 * Persistence delegate for CLIENTDELIVERYNOTESPECCHARGE, the special charges of the client's invoice
 * category put on a client delivery note (the parent) when it is closed: one row per note and
 * charge (unique), with quantity, price and, once invoiced, the invoice line.
 */
@Repository
public class PDClientDeliveryNoteSpecCharge extends PDPOChild<ClientDeliveryNoteSpecCharge> implements IPDClientDeliveryNoteSpecCharge {

	/**
	 * The column order matches the indexes 1 to 10 used by read. The trailing space lets callers
	 * append joins and where clauses directly.
	 */
	private static final String SELECT = "select CDNSC.CLIENTDELIVERYNOTESPECCHARGE_ID, CDNSC.CLIENTDELIVERINOTE_ID, CDNSC.CLIENTINVOICECATEGORYCHARGE_ID, "
			+ "CDNSC.QUANTITY, CDNSC.PRICE, CDNSC.PRICEONDELNOTE, CDNSC.COSTCENTER_ID, CDNSC.INVOICELINE_ID, CDNSC.SYSTEMUSER_ID, CDNSC.TIMESTAMP "
			+ "from CLIENTDELIVERYNOTESPECCHARGE CDNSC ";

	public PDClientDeliveryNoteSpecCharge() {
		// For the insert, the ID goes at position 1, the note at 2, and bindValues fills 3 to 10.
		// For the update, bindValues fills 1 to 8, the ID goes at 9 and the note at 10.
		super("insert into CLIENTDELIVERYNOTESPECCHARGE (CLIENTDELIVERYNOTESPECCHARGE_ID, CLIENTDELIVERINOTE_ID, CLIENTINVOICECATEGORYCHARGE_ID, "
				+ "QUANTITY, PRICE, PRICEONDELNOTE, COSTCENTER_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CLIENTDELIVERYNOTESPECCHARGE set CLIENTINVOICECATEGORYCHARGE_ID = ?, QUANTITY = ?, PRICE = ?, PRICEONDELNOTE = ?, COSTCENTER_ID = ?, "
						+ "INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ? and CLIENTDELIVERINOTE_ID = ?",
				"delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTESPECCHARGE_ID = ?");
		LOAD = SELECT + "where CDNSC.CLIENTDELIVERYNOTESPECCHARGE_ID = ?";
		TABLENAME = "CLIENTDELIVERYNOTESPECCHARGE";
		TABLENAME_ID = "CLIENTDELIVERYNOTESPECCHARGE_ID";
		REMOVE_ALL = "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERINOTE_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge charge, long sysUserID) throws Exception {
		// IDs come from the sequence SEQ_CLIENTDELIVERYNOTESPECCHARGE, and the object receives its
		// ID only after the insert succeeds.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_CLIENTDELIVERYNOTESPECCHARGE");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		bindValues(stmt, charge, sysUserID, 3);
		stmt.executeUpdate();
		charge.setID(id);
		return id;
	}

	/** Creates the charge of its note (the parent taken from the charge). */
	@Override
	public long create(ClientDeliveryNoteSpecCharge charge) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			// The parent ID is taken from the charge's note and is 0 when the charge has no note.
			return create(stmt, getParentID(charge), charge, getSysUserID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// -1 is returned only when handle returns instead of throwing.
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge charge, long sysUserID) throws Exception {
		int col = bindValues(stmt, charge, sysUserID, 1);
		stmt.setLong(col++, charge.getID());
		stmt.setLong(col, parentID);
		// The note is part of the where clause, so a charge stored under a different note updates
		// no row and fails with NO_DATA_FOUND.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * A null object, or one whose ID is 0 or less, is written as NULL.
	 */
	private static void setId(PreparedStatement stmt, int col, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0) {
			stmt.setLong(col, po.getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * Binds eight values. Starting at 3 it returns 11, and starting at 1 it returns 9. The
	 * timestamp written is also set on the charge.
	 */
	private int bindValues(PreparedStatement stmt, ClientDeliveryNoteSpecCharge charge, long sysUserID, int col) throws SQLException {
		setId(stmt, col++, charge.getSpecialCharge());
		stmt.setInt(col++, charge.getQuantity());
		stmt.setDouble(col++, charge.getPrice());
		// A null price on the delivery note stays NULL in the row, which keeps it distinct from a
		// price of 0.0.
		if (charge.getPriceOnDelNote() != null) {
			stmt.setDouble(col++, charge.getPriceOnDelNote().doubleValue());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		setId(stmt, col++, charge.getCostCenter());
		setId(stmt, col++, charge.getInvoiceLine());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		charge.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ClientDeliveryNoteSpecCharge charge = (ClientDeliveryNoteSpecCharge) po;
		return charge.getClientDeliveryNote() != null ? charge.getClientDeliveryNote().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "CLIENTDELIVERYNOTESPECCHARGE" : "CLIENTDELIVERYNOTESPECCHARGE " + po.getID() + " note " + getParentID(po);
	}

	private void read(ResultSet rs, ClientDeliveryNoteSpecCharge charge) throws SQLException {
		// The note ID is read without a NULL check, so a NULL column would give a note with ID 0.
		charge.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(2)));
		long id = rs.getLong(3);
		charge.setSpecialCharge(rs.wasNull() ? null : new ClientInvoiceCategoryCharge(id));
		charge.setQuantity(rs.getInt(4));
		charge.setPrice(rs.getDouble(5));
		double priceOnDelNote = rs.getDouble(6);
		// The wasNull check is needed because getDouble returns 0 for NULL, and a missing price
		// must come back as null.
		charge.setPriceOnDelNote(rs.wasNull() ? null : Double.valueOf(priceOnDelNote));
		id = rs.getLong(7);
		charge.setCostCenter(rs.wasNull() ? null : new CostCenter(id));
		id = rs.getLong(8);
		charge.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(id));
		charge.setSystemUserID(rs.getLong(9));
		charge.setTimestamp(rs.getTimestamp(10));
	}

	/**
	 * The where text is appended to SELECT, and params are bound to its placeholders in the order
	 * given.
	 */
	private ArrayList<ClientDeliveryNoteSpecCharge> select(String where, Object... params) throws ServerArchipelException {
		ArrayList<ClientDeliveryNoteSpecCharge> list = new ArrayList<ClientDeliveryNoteSpecCharge>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNoteSpecCharge charge = new ClientDeliveryNoteSpecCharge(rs.getLong(1));
				read(rs, charge);
				list.add(charge);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void load(ClientDeliveryNoteSpecCharge charge) throws ServerArchipelException {
		// The row is loaded into a new object and its fields are copied into the caller's object,
		// so references already held to the charge see the loaded values.
		ArrayList<ClientDeliveryNoteSpecCharge> found = select("where CDNSC.CLIENTDELIVERYNOTESPECCHARGE_ID = ?", charge.getID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ClientDeliveryNoteSpecCharge loaded = found.get(0);
		charge.setClientDeliveryNote(loaded.getClientDeliveryNote());
		charge.setSpecialCharge(loaded.getSpecialCharge());
		charge.setQuantity(loaded.getQuantity());
		charge.setPrice(loaded.getPrice());
		charge.setPriceOnDelNote(loaded.getPriceOnDelNote());
		charge.setCostCenter(loaded.getCostCenter());
		charge.setInvoiceLine(loaded.getInvoiceLine());
		charge.setSystemUserID(loaded.getSystemUserID());
		charge.setTimestamp(loaded.getTimestamp());
	}

	@Override
	public ArrayList<ClientDeliveryNoteSpecCharge> loadAll(long clientDeliveryNoteID) throws ServerArchipelException {
		return select("where CDNSC.CLIENTDELIVERINOTE_ID = ? order by CDNSC.CLIENTDELIVERYNOTESPECCHARGE_ID", clientDeliveryNoteID);
	}

	@Override
	public void deleteAll(long clientDeliveryNoteId) throws ServerArchipelException {
		execute("delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERINOTE_ID = ? and INVOICELINE_ID is null", clientDeliveryNoteId);
	}

	/**
	 * The not invoiced charges of the given client delivery notes, of the notes' invoicing business
	 * unit when one is given; credit notes (negative quantities) only when asked for.
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, ArrayList clientDeliveryNotes, boolean includeCreditNotes, int deliveryViewType)
			throws ServerArchipelException {
		ArrayList<ClientDeliveryNoteSpecCharge> lines = new ArrayList<ClientDeliveryNoteSpecCharge>();
		// A null list of notes gives an empty result and runs no query.
		if (clientDeliveryNotes == null) {
			return lines;
		}
		for (Object note : clientDeliveryNotes) {
			// Each element may be a persistent note or a plain numeric ID; any other type fails
			// the Number cast.
			long noteID = note instanceof PersistentObject ? ((PersistentObject) note).getID() : ((Number) note).longValue();
			// One query runs per note, and results follow the list order. With the flag 'N', only
			// quantities of 0 or more pass. A null business unit binds 0, so ? <= 0 holds and
			// there is no business unit filter. Otherwise the note's invoice business unit is
			// compared, falling back to its process business unit: with invoiceBU 12, a note with
			// no invoice business unit and process business unit 12 matches.
			lines.addAll(select("join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID where CDNSC.CLIENTDELIVERINOTE_ID = ? "
					+ "and CDNSC.INVOICELINE_ID is null and (? = 'Y' or CDNSC.QUANTITY >= 0) and (? <= 0 or nvl(CDN.INVOICEBUSINESSUNIT_ID, "
					+ "CDN.PROCESSBUSINESSUNIT_ID) = ?) order by CDNSC.CLIENTDELIVERYNOTESPECCHARGE_ID", noteID, includeCreditNotes ? "Y" : "N",
					invoiceBU != null ? invoiceBU.getID() : 0L, invoiceBU != null ? invoiceBU.getID() : 0L));
		}
		return lines;
	}

	/** Stores the invoice line of each invoiced charge. */
	@Override
	public void setLinesToInvoiced(ArrayList lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object line : lines) {
			ClientDeliveryNoteSpecCharge charge = (ClientDeliveryNoteSpecCharge) line;
			// A charge without an invoice line writes NULL, clearing the link. SYSTEMUSER_ID is
			// left unchanged, and the updated row count is not checked.
			execute("update CLIENTDELIVERYNOTESPECCHARGE set INVOICELINE_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ?",
					charge.getInvoiceLine() != null ? Long.valueOf(charge.getInvoiceLine().getID()) : null, new Timestamp(System.currentTimeMillis()),
					charge.getID());
		}
	}

	@Override
	public void updateClientDelivNoteSpecCharge(ClientDeliveryNoteSpecCharge charge) throws ServerArchipelException {
		// Only quantity, prices, user and timestamp change; the note, special charge, cost center
		// and invoice line stay as stored.
		execute("update CLIENTDELIVERYNOTESPECCHARGE set QUANTITY = ?, PRICE = ?, PRICEONDELNOTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CLIENTDELIVERYNOTESPECCHARGE_ID = ?", charge.getQuantity(), charge.getPrice(), charge.getPriceOnDelNote(), getSysUserID(),
				new Timestamp(System.currentTimeMillis()), charge.getID());
	}

	/** The charge row of the same note and special charge; -1 when there is none. */
	@Override
	public long getUnique(ClientDeliveryNoteSpecCharge charge) throws ServerArchipelException {
		// A charge without a special charge binds 0. When several rows match, the ID of the first
		// returned row is used.
		ArrayList<ClientDeliveryNoteSpecCharge> found = select("where CDNSC.CLIENTDELIVERINOTE_ID = ? and CDNSC.CLIENTINVOICECATEGORYCHARGE_ID = ?",
				getParentID(charge), charge.getSpecialCharge() != null ? charge.getSpecialCharge().getID() : 0L);
		return found.isEmpty() ? -1L : found.get(0).getID();
	}
}
