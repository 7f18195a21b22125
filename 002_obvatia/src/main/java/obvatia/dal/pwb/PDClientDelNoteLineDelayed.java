/*
 * Maps ClientDelNoteLineDelayed objects to CLIENTDELNOTELINEDELAYED rows. The constructor fills
 * the insert, load, update, delete and lock statements, and the base class drives them. create and
 * store share bindValues, so insert and update write the same six values in the same order.
 * loadInfo and getCollection share read to map the result back. getCollection joins the counting
 * line and its note, so selection criteria can name product, client or customer, which
 * getDBColumnByProperty turns into column names.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CLIENTDELNOTELINEDELAYED: one row per piece counted in on a client
 * delivery note line (CLIENTDELIVERYNOTELINE_ID) and not delivered with it; DELIVERDLINE_ID and
 * CREDITDATE are set when a later line delivers the piece.
 */
@Repository
public class PDClientDelNoteLineDelayed extends PersistenceDelegate<ClientDelNoteLineDelayed> implements IPDClientDelNoteLineDelayed {

	/**
	 * The order matters because read takes the ID from position 1 and the six remaining values
	 * from positions 2 to 7.
	 */
	private static final String COLUMNS = "CDD.CLIENTDELNOTELINEDELAYED_ID, CDD.CLIENTDELIVERYNOTELINE_ID, CDD.DELIVERDLINE_ID, "
			+ "CDD.CREDITDATE, CDD.DELIVEREDDATE, CDD.SYSTEMUSER_ID, CDD.TIMESTAMP";

	/** The delayed pieces with the line and note they were counted in on (for conditions on product, client, ...). */
	private static final String FROM = " from CLIENTDELNOTELINEDELAYED CDD join CLIENTDELIVERYNOTELINE CDL on CDL.CLIENTDELIVERYNOTELINE_ID = CDD.CLIENTDELIVERYNOTELINE_ID "
			+ "join CLIENTDELIVERYNOTE CD on CD.CLIENTDELIVERYNOTE_ID = CDL.CLIENTDELIVERINOTE_ID ";

	public PDClientDelNoteLineDelayed() {
		// create binds the ID at position 1 and bindValues fills positions 2 to 7.
		CREATE = "insert into CLIENTDELNOTELINEDELAYED (CLIENTDELNOTELINEDELAYED_ID, CLIENTDELIVERYNOTELINE_ID, DELIVERDLINE_ID, CREDITDATE, "
				+ "DELIVEREDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + " from CLIENTDELNOTELINEDELAYED CDD where CDD.CLIENTDELNOTELINEDELAYED_ID = ?";
		// bindValues fills positions 1 to 6 and returns 7, which is where store binds the row ID.
		STORE = "update CLIENTDELNOTELINEDELAYED set CLIENTDELIVERYNOTELINE_ID = ?, DELIVERDLINE_ID = ?, CREDITDATE = ?, DELIVEREDDATE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELNOTELINEDELAYED_ID = ?";
		REMOVE = "delete from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDelNoteLineDelayed delayed, long sysUserID) throws Exception {
		// The ID is set on the object only after the insert has run, so a failed insert leaves the
		// object without an ID.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELNOTELINEDELAYED");
		stmt.setLong(1, id);
		bindValues(stmt, delayed, sysUserID, 2);
		stmt.executeUpdate();
		delayed.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientDelNoteLineDelayed delayed, long sysUserID) throws Exception {
		int col = bindValues(stmt, delayed, sysUserID, 1);
		stmt.setLong(col, delayed.getID());
		// Zero updated rows means the row no longer exists, and this is reported as a
		// NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Returns the next free position: starting at 2 it returns 8, and starting at 1 it returns 7.
	 * The new timestamp is also put on the object, so it matches the row just written.
	 */
	private int bindValues(PreparedStatement stmt, ClientDelNoteLineDelayed delayed, long sysUserID, int col) throws SQLException {
		setId(stmt, col++, delayed.getDeliveryLine() != null ? delayed.getDeliveryLine().getID() : 0);
		setId(stmt, col++, delayed.getDeliveredLine() != null ? delayed.getDeliveredLine().getID() : 0);
		stmt.setDate(col++, delayed.getCreditDate());
		stmt.setDate(col++, delayed.getDeliveredDate());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		delayed.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	/**
	 * An ID of 0 or less is written as NULL, so a missing line object is stored as an empty column
	 * rather than as 0.
	 */
	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDelNoteLineDelayed delayed) throws Exception {
		stmt.setLong(1, delayed.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, delayed);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * wasNull turns a NULL line column into null instead of a line with ID 0. The row ID is not
	 * read here; callers set it themselves.
	 */
	private void read(ResultSet rs, ClientDelNoteLineDelayed delayed) throws SQLException {
		long id = rs.getLong(2);
		delayed.setDeliveryLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id));
		id = rs.getLong(3);
		delayed.setDeliveredLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id));
		delayed.setCreditDate(rs.getDate(4));
		delayed.setDeliveredDate(rs.getDate(5));
		delayed.setSystemUserID(rs.getLong(6));
		delayed.setTimestamp(rs.getTimestamp(7));
	}

	/** The delayed pieces matching the conditions, oldest first. */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// With null criteria or a blank condition, every row is selected, and no variables are
			// bound because the statement then has no placeholders.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + FROM + (hasWhere ? "where " + where : "")
					+ " order by CDD.CLIENTDELNOTELINEDELAYED_ID");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDelNoteLineDelayed delayed = new ClientDelNoteLineDelayed(rs.getLong(1));
				read(rs, delayed);
				list.add(delayed);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Properties of the delayed piece and of the line and note it was counted in on. */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "deliveryLine":
				return "CDD.CLIENTDELIVERYNOTELINE_ID";
			case "deliveredLine":
				return "CDD.DELIVERDLINE_ID";
			case "creditDate":
				return "CDD.CREDITDATE";
			case "deliveredDate":
				return "CDD.DELIVEREDDATE";
			case "product":
				return "CDL.PRODUCT_LINK_ID";
			case "sizedefinition":
				return "CDL.SIZEDEFINITION_LINK_ID";
			case "finishingmethod":
				return "CDL.FINISHINGMETHOD_ID";
			case "client":
				return "CD.CLIENT_LINK_ID";
			case "customer":
				return "CD.CUSTOMER_LINK_ID";
			default:
				// Unknown properties come back unchanged and are used as the column expression as
				// they are.
				return property;
		}
	}
}
