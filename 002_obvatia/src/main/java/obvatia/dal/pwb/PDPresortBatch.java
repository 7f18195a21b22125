/*
 * Stores the presort parts of a batch, one PRESORTBATCH row per batch and presort number. The
 * batch ID is the object ID and the presort number is the second key. The inherited operations use
 * the SQL built in the constructor. Beside them, closePresortBatch, updatePresortBatches and
 * existPresortBatchesNotClosed work on a batch directly by its ID. Because all objects of one
 * batch share their ID, the presort number must be set on the object before loadInfo or store.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.PresortBatch;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRESORTBATCH: the parts of a batch (BATCH_ID, the object's ID) per
 * presort number, each closed on its own (CLOSED) and marked when its residential delivery notes
 * are created (RDNCREATED). A presort number of -1 in the updates stands for every part.
 */
@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> implements IPDPresortBatch {

	private static final String SELECT = "select PB.BATCH_ID, PB.PRESORTNUMBER, PB.CLOSED, PB.RDNCREATED, PB.CLOSINGDATE from PRESORTBATCH PB ";

	public PDPresortBatch() {
		CREATE = "insert into PRESORTBATCH (BATCH_ID, PRESORTNUMBER, CLOSED, RDNCREATED, CLOSINGDATE) values (?, ?, ?, ?, ?)";
		LOAD = SELECT + "where PB.BATCH_ID = ? and PB.PRESORTNUMBER = ?";
		// Parameter 3 repeats the closed flag. When it is Y, an existing CLOSINGDATE is kept and
		// only a missing one is set to parameter 4. When it is N, the CASE has no ELSE and clears
		// the date. Example: closing an open part sets the current time, storing it closed again
		// keeps that date, and reopening sets NULL.
		STORE = "update PRESORTBATCH set CLOSED = ?, RDNCREATED = ?, CLOSINGDATE = case when ? = 'Y' then coalesce(CLOSINGDATE, ?) end where BATCH_ID = ? and PRESORTNUMBER = ?";
		// The key is the batch alone, so a removal deletes the rows of every presort number of the
		// batch.
		REMOVE = "delete from PRESORTBATCH where BATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PresortBatch pb, long sysUserID) throws Exception {
		stmt.setLong(1, pb.getID());
		stmt.setInt(2, pb.getPresortNumber());
		stmt.setString(3, pb.isClosed() ? "Y" : "N");
		stmt.setInt(4, pb.getRdnCreated());
		// A part created closed gets the current time as its closing date; an open part gets NULL.
		stmt.setTimestamp(5, pb.isClosed() ? new Timestamp(System.currentTimeMillis()) : null);
		stmt.executeUpdate();
		return pb.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PresortBatch pb, long sysUserID) throws Exception {
		stmt.setString(1, pb.isClosed() ? "Y" : "N");
		stmt.setInt(2, pb.getRdnCreated());
		stmt.setString(3, pb.isClosed() ? "Y" : "N");
		// Always bound, but the statement only uses it when the part is closed and has no closing
		// date yet.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, pb.getID());
		stmt.setInt(6, pb.getPresortNumber());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Loads the part of the batch with the object's presort number. */
	@Override
	public void loadInfo(PreparedStatement stmt, PresortBatch pb) throws Exception {
		stmt.setLong(1, pb.getID());
		stmt.setInt(2, pb.getPresortNumber());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, pb);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, PresortBatch pb) throws SQLException {
		pb.setPresortNumber(rs.getInt(2));
		pb.setClosed("Y".equals(rs.getString(3)));
		pb.setRdnCreated(rs.getInt(4));
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by PB.BATCH_ID, PB.PRESORTNUMBER");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The object is created with the batch ID, and read then sets the presort number
				// from column 2.
				PresortBatch pb = new PresortBatch(rs.getLong(1));
				read(rs, pb);
				list.add(pb);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return property;
	}

	private int execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns, in which case the count is 0.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void closePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// presortNumber is bound twice, once for the -1 test and once for the comparison. CLOSED =
		// 'N' keeps the date of parts closed earlier. Example: if batch 7 has part 1 open and part
		// 2 closed, closing with -1 updates part 1 only.
		execute("update PRESORTBATCH set CLOSED = 'Y', CLOSINGDATE = ? where BATCH_ID = ? and (? = -1 or PRESORTNUMBER = ?) and CLOSED = 'N'",
				new Timestamp(System.currentTimeMillis()), batchID, presortNumber, presortNumber);
	}

	/** Whether another part of the batch than the presort number is still open. */
	@Override
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// -1 has no special meaning here: every part whose number differs from the argument is
			// checked.
			stmt = Transaction.getConnection().prepareStatement("select 1 from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER <> ? and CLOSED = 'N'");
			DbUtils.bind(stmt, batchID, presortNumber);
			rs = stmt.executeQuery();
			// One open part is enough, so only the first row is fetched.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updatePresortBatches(long batchID, int rdnCreated, int presortNumber) throws ServerArchipelException {
		// There is no CLOSED filter, so the value is written to open and closed parts alike; -1
		// selects every part.
		execute("update PRESORTBATCH set RDNCREATED = ? where BATCH_ID = ? and (? = -1 or PRESORTNUMBER = ?)", rdnCreated, batchID, presortNumber, presortNumber);
	}
}
