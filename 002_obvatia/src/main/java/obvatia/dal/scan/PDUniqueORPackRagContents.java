/*
 * Maps rows of UNIQUEORPACKRAGCONTENTS, which link a ragged item to OR pack contents, to and from
 * UniqueORPackRagContents objects. The constructor fills in the SQL texts that the inherited
 * PersistenceDelegate prepares and passes as statements to create, store and loadInfo; those
 * methods only bind and run them. loadInfo and getCollection both go through read, which takes
 * columns 2 to 5 in the shared COLUMNS order. getCollection builds its own query from the
 * selection criteria.
 */
package obvatia.dal.scan;

import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.scan.RaggedItem;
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
 * The pack contents places a ragged garment filled in an OR pack (table UNIQUEORPACKRAGCONTENTS),
 * kept so that the pack can be refilled after the garment was ragged.
 */
@Repository
public class PDUniqueORPackRagContents extends PersistenceDelegate<UniqueORPackRagContents> implements IPDUniqueORPackRagContents {

	/**
	 * The insert and both selects share this column order; read depends on raggeditem_id,
	 * uniqueorpackcontents_id, systemuser_id and timestamp being columns 2 to 5.
	 */
	private static final String COLUMNS = " uoprc.uniqueorpackragcontents_id, uoprc.raggeditem_id, uoprc.uniqueorpackcontents_id, uoprc.systemuser_id, uoprc.timestamp ";

	public PDUniqueORPackRagContents() {
		TABLENAME = "UNIQUEORPACKRAGCONTENTS";
		TABLENAME_ID = "UNIQUEORPACKRAGCONTENTS_ID";
		// Stripping the alias turns COLUMNS into a plain column list for the insert, with one
		// marker for each of its five columns.
		CREATE = "insert into UNIQUEORPACKRAGCONTENTS (" + COLUMNS.replace("uoprc.", "") + ") values (" + getParams(5) + ")";
		LOAD = "select" + COLUMNS + " from UNIQUEORPACKRAGCONTENTS uoprc where uoprc.uniqueorpackragcontents_id = ? ";
		STORE = "update UNIQUEORPACKRAGCONTENTS set raggeditem_id = ?, uniqueorpackcontents_id = ?, systemuser_id = ?, timestamp = ? where uniqueorpackragcontents_id = ? ";
		REMOVE = "delete from UNIQUEORPACKRAGCONTENTS where uniqueorpackragcontents_id = ? ";
	}

	/**
	 * Gives null for a missing reference or an ID of 0 or less, so such a reference is stored as
	 * SQL null instead of 0.
	 */
	private static Long idOf(obvatia.bl.PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackRagContents c, long sysUserID) throws Exception {
		// The ID comes from the sequence before the insert but is set on the object only after
		// executeUpdate returns, so a failing insert leaves the object's ID unchanged.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUEORPACKRAGCONTENTS");
		// Values follow COLUMNS: the ID, the ragged item, the pack contents, the user, then the
		// current time as timestamp.
		DbUtils.bind(stmt, id, idOf(c.getRaggedItem()), idOf(c.getUniqueORPackContents()), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		c.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackRagContents c, long sysUserID) throws Exception {
		// The ID goes last here because it fills the where marker of STORE.
		DbUtils.bind(stmt, idOf(c.getRaggedItem()), idOf(c.getUniqueORPackContents()), sysUserID, new Timestamp(System.currentTimeMillis()), c.getID());
		// No changed row means no row has this ID; it is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackRagContents c) throws Exception {
		stmt.setLong(1, c.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// read skips column 1 because the object already carries its ID.
			read(rs, c);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * An ID of 0, which getLong also returns for SQL null, leaves the reference null, mirroring
	 * idOf on write.
	 */
	private static void read(ResultSet rs, UniqueORPackRagContents c) throws SQLException {
		long id = rs.getLong(2);
		c.setRaggedItem(id > 0 ? new RaggedItem(id) : null);
		id = rs.getLong(3);
		c.setUniqueORPackContents(id > 0 ? new UniqueORPackContents(id) : null);
		c.setSystemUserID(rs.getLong(4));
		c.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			// A blank criteria clause gives an unfiltered query, and then no variables are bound.
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from UNIQUEORPACKRAGCONTENTS uoprc" + (hasWhere ? " where " + where : "")
					+ " order by uoprc.uniqueorpackragcontents_id");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows come ordered by ID; each object is built from column 1 and completed by
				// read.
				UniqueORPackRagContents c = new UniqueORPackRagContents(rs.getLong(1));
				read(rs, c);
				list.add(c);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}
}
