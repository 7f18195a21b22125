/*
 * Stores the stock transactions of a packing note line through PDPOChild, using the insert, update
 * and delete statements set up in the constructor. create and store bind parameters in the column
 * order of those statements, and loadAll reads back every transaction of one line in id order.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteStockTransaction;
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
 * Persistence delegate of the stock transactions of a packing note line (table
 * PACKINGNOTESTOCKTRANSACTION, child of PACKINGNOTELINE): the quantity taken from a stock room for
 * the line and when.
 */
@Repository
public class PDPackingNoteStockTransaction extends PDPOChild<PackingNoteStockTransaction> implements IPDPackingNoteStockTransaction {

	public PDPackingNoteStockTransaction() {
		// The insert binds the id first and the update binds it last, matching create and store.
		super("insert into PACKINGNOTESTOCKTRANSACTION (PACKINGNOTESTOCKTRANSACTION_ID, PACKINGNOTELINE_ID, STOCKROOM_ID, QUANTITY, TRANSACTIONTIMESTAMP, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)",
				"update PACKINGNOTESTOCKTRANSACTION set PACKINGNOTELINE_ID = ?, STOCKROOM_ID = ?, QUANTITY = ?, TRANSACTIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? where PACKINGNOTESTOCKTRANSACTION_ID = ?",
				"delete from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTESTOCKTRANSACTION_ID = ?");
		// create passes TABLENAME to getTableNextID for the new id.
		TABLENAME = "PACKINGNOTESTOCKTRANSACTION";
		TABLENAME_ID = "PACKINGNOTESTOCKTRANSACTION_ID";
		REMOVE_ALL = "delete from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTELINE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PackingNoteStockTransaction t = (PackingNoteStockTransaction) po;
		// A transaction without a line yields parent id 0.
		return t.getPackingNoteLine() == null ? 0 : t.getPackingNoteLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Packing note stock transaction " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteStockTransaction t, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A stock room id of 0 or below is bound as null. A missing transaction timestamp defaults
		// to now, the same instant written to TIMESTAMP.
		DbUtils.bind(stmt, id, parentID, t.getStockRoomID() > 0 ? Long.valueOf(t.getStockRoomID()) : null, t.getQuantity(),
				t.getTransactionTimestamp() != null ? t.getTransactionTimestamp() : now, sysUserID, now);
		stmt.executeUpdate();
		t.setID(id);
		t.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteStockTransaction t, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Unlike create, store binds the transaction timestamp as it is, with no default to now.
		DbUtils.bind(stmt, parentID, t.getStockRoomID() > 0 ? Long.valueOf(t.getStockRoomID()) : null, t.getQuantity(), t.getTransactionTimestamp(),
				sysUserID, now, t.getID());
		// Zero updated rows is raised as NO_DATA_FOUND, and the timestamp is then left unchanged.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		t.setTimestamp(now);
	}

	@Override
	public ArrayList<PackingNoteStockTransaction> loadAll(long packingNoteLineID) throws ServerArchipelException {
		ArrayList<PackingNoteStockTransaction> al = new ArrayList<PackingNoteStockTransaction>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The select leaves out PACKINGNOTELINE_ID, so the line is set from the argument
			// instead.
			stmt = Transaction.getConnection().prepareStatement("select PACKINGNOTESTOCKTRANSACTION_ID, STOCKROOM_ID, QUANTITY, TRANSACTIONTIMESTAMP, "
					+ "SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTELINE_ID = ? order by PACKINGNOTESTOCKTRANSACTION_ID");
			DbUtils.bind(stmt, packingNoteLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteStockTransaction t = new PackingNoteStockTransaction(rs.getLong(1));
				t.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
				// getLong gives 0 for a NULL stock room, which create and store turn back into
				// null on the next write.
				t.setStockRoomID(rs.getLong(2));
				t.setQuantity(rs.getInt(3));
				t.setTransactionTimestamp(rs.getTimestamp(4));
				t.setSystemUserID(rs.getLong(5));
				t.setTimestamp(rs.getTimestamp(6));
				t.setDbFlag('U');
				al.add(t);
			}
		} catch (Exception e) {
			// If handle returns, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
