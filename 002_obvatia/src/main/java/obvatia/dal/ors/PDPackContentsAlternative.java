package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the alternatives of pack contents (table PACKCONTENTSALTERNATIVE: another product and
 * size that may stand in for the content PACKCONTENTS_ID of a pack). The owner is the pack product: its
 * alternatives are those of its PACKCONTENTS rows (PACK_ID).
 */
@Repository
public class PDPackContentsAlternative extends PDPOChild<PackContentsAlternative> implements IPDPackContentsAlternative {

	private static final String OF_PACK = " where PACKCONTENTS_ID in (select PACKCONTENTS_ID from PACKCONTENTS where PACK_ID = ?)";

	public PDPackContentsAlternative() {
		super("insert into PACKCONTENTSALTERNATIVE (PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update PACKCONTENTSALTERNATIVE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTSALTERNATIVE_ID = ?",
				"delete from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ?");
		TABLENAME = "PACKCONTENTSALTERNATIVE";
		TABLENAME_ID = "PACKCONTENTSALTERNATIVE_ID";
		REMOVE_ALL = "delete from PACKCONTENTSALTERNATIVE" + OF_PACK;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// the alternative carries its pack contents, no link to its pack: the caller passes the pack product
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Pack contents alternative " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackContentsAlternative a, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, id, a.getPackContentsID(), sysUserID, now);
		stmt.executeUpdate();
		a.setID(id);
		a.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackContentsAlternative a, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, sysUserID, now, a.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		a.setTimestamp(now);
	}

	/** The alternatives of the contents of the pack product. */
	@Override
	public ArrayList<PackContentsAlternative> loadAll(long packID) throws ServerArchipelException {
		ArrayList<PackContentsAlternative> al = new ArrayList<PackContentsAlternative>();
		for (Object[] row : SqlRows.rows("select PACKCONTENTSALTERNATIVE_ID, SYSTEMUSER_ID, TIMESTAMP from PACKCONTENTSALTERNATIVE" + OF_PACK
				+ " order by PACKCONTENTSALTERNATIVE_ID", packID)) {
			PackContentsAlternative a = new PackContentsAlternative(SqlRows.toLong(row[0]));
			a.setSystemUserID(SqlRows.toLong(row[1]));
			a.setTimestamp(SqlRows.toTimestamp(row[2]));
			a.setDbFlag('U');
			al.add(a);
		}
		return al;
	}

	/** A pack product without alternatives (every product that is no pack) is normal: no rows is no error. */
	@Override
	public void removeAll(long packID) throws ServerArchipelException {
		removeAll(packID, false);
	}
}
