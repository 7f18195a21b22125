/*
 * Reads and writes the tax rows kept per client delivery note in CLIENTDELIVERYNOTETAX, keyed by
 * the delivery note ID. The constructor hands the SQL texts to inherited statement fields, and the
 * per-row methods (loadInfo, create, store) bind values into statements they are given.
 * getCollection and deleteAll get the connection from Transaction themselves. Both read paths map
 * columns in the same order: key, nullable tax group, percentage, amount, over-amount, user,
 * timestamp.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.pwb.ClientDeliveryNoteTax;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNoteTax extends PersistenceDelegate<ClientDeliveryNoteTax> implements IPDClientDeliveryNoteTax {

	public PDClientDeliveryNoteTax() {
		// Builds each SQL text once and stores it in the fields the base class holds, so every
		// instance shares the same statements.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<ClientDeliveryNoteTax> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientDeliveryNoteTax> al = null;

		try {

			// The base query ends in "where 0=0", so optional criteria can always be joined with "
			// AND " without checking whether a WHERE exists.
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when criteria produced a WHERE fragment; without one, the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint, and the list still grows past it.
			al = new ArrayList<ClientDeliveryNoteTax>(rs.getFetchSize());

			while (rs.next()) {

				// Column 1 is the delivery note key and becomes the object ID, so reading the
				// remaining fields starts at column 2.
				long id = rs.getLong(1);
				int index = 1;
				index++; // the 1st column is the id

				ClientDeliveryNoteTax clientdeliverynotetax = new ClientDeliveryNoteTax(id);

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing tax group
				// apart from ID 0.
				long taxGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					clientdeliverynotetax.setTaxgroup(null);
				} else {
					clientdeliverynotetax.setTaxgroup(new TaxGroup(taxGroupID));
				}

				clientdeliverynotetax.setTaxpercentage(rs.getDouble(index++));
				clientdeliverynotetax.setTaxamount(rs.getDouble(index++));
				clientdeliverynotetax.setOveramount(rs.getDouble(index++));

				clientdeliverynotetax.setSystemUserID(rs.getLong(index++));
				clientdeliverynotetax.setTimestamp(rs.getTimestamp(index++));

				al.add(clientdeliverynotetax);
			}

		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller may receive null or a partly
			// filled list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final ClientDeliveryNoteTax po) throws Exception {
		int index = 1;
		ClientDeliveryNoteTax clientdeliverynotetax = po;
		ResultSet rs = null;

		try {

			// The caller supplies the single-record statement, whose only placeholder is the
			// delivery note key.
			stmt.setLong(1, clientdeliverynotetax.getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// An empty result is reported as an SQLException carrying the handler's
				// NO_DATA_FOUND code, so callers treat a missing row like other data errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			index = 2; // don't get the 1st column
			long taxGroupID = rs.getLong(index++);
			if (rs.wasNull()) {
				clientdeliverynotetax.setTaxgroup(null);
			} else {
				clientdeliverynotetax.setTaxgroup(new TaxGroup(taxGroupID));
			}

			clientdeliverynotetax.setTaxpercentage(rs.getDouble(index++));
			clientdeliverynotetax.setTaxamount(rs.getDouble(index++));

			clientdeliverynotetax.setOveramount(rs.getDouble(index++));
			clientdeliverynotetax.setSystemUserID(rs.getLong(index++));
			clientdeliverynotetax.setTimestamp(rs.getTimestamp(index++));

		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(final ClientDeliveryNoteTax po) throws ServerArchipelException {
		ClientDeliveryNoteTax clientdeliverynotetax = po;

	}

	public long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID, final boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ClientDeliveryNoteTax clientdeliverynotetax = (ClientDeliveryNoteTax) po;

		// The insert binds the key first and the update binds it last, in its WHERE clause. For
		// create, parameters 1 to 7 are key, tax group, percentage, amount, over-amount, user,
		// time. For store, they are tax group through time as 1 to 6, and the key as 7.
		if (createOperation) {
			stmt.setLong(index++, clientdeliverynotetax.getID());
		}

		if (clientdeliverynotetax.getTaxgroup() == null) {
			// A missing tax group is written as SQL NULL, matching the wasNull check on read.
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, clientdeliverynotetax.getTaxgroup().getID());
		}
		index++;
		stmt.setDouble(index++, clientdeliverynotetax.getTaxpercentage());
		stmt.setDouble(index++, clientdeliverynotetax.getTaxamount());
		stmt.setDouble(index++, clientdeliverynotetax.getOveramount());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time, never the value held on the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		final int rows = stmt.executeUpdate();

		// An update that matched no row is reported as NO_DATA_FOUND, while an insert is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final ClientDeliveryNoteTax po, final long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final ClientDeliveryNoteTax po, final long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return "select CLIENTDELIVERINOTE_ID, TAXGROUP_ID, TAXPERCENTAGE, TAXAMOUNT, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTETAX where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select CLIENTDELIVERINOTE_ID, TAXGROUP_ID, TAXPERCENTAGE, TAXAMOUNT, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTETAX where CLIENTDELIVERINOTE_ID = ? ";
	}

	private static String getSQLInsert() {
		return "insert into CLIENTDELIVERYNOTETAX (CLIENTDELIVERINOTE_ID, TAXGROUP_ID, TAXPERCENTAGE, TAXAMOUNT, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) values ( ".concat(getParams(7)).concat(" )");
	}

	private static String getSQLUpdate() {
		return "update CLIENTDELIVERYNOTETAX set TAXGROUP_ID = ?, TAXPERCENTAGE = ?, TAXAMOUNT = ?, OVERAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CLIENTDELIVERINOTE_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CLIENTDELIVERYNOTETAX where null ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTETAX where null for update ";
	}

	@Override
	public void deleteAll(final long clientDeliveryNoteID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			final String sqlStatement = "delete from CLIENTDELIVERYNOTETAX where CLIENTDELIVERINOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Errors raised while closing the statement are also passed to the handler.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
