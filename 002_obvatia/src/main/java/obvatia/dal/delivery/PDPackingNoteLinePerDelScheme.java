/*
 * Reads and writes the per-scheme quantities of a packing note line through PDPOChild. The
 * constructor passes it the insert, update and delete statements and the table names, and create
 * and store bind parameters in the column order of those statements. Every read goes through list,
 * which appends a where clause to SELECT, binds either criteria or plain values, and builds
 * objects through fill. loadAll, getCollection, load and existsPackingNoteLinePerDelivScheme
 * differ only in the where clause they pass, and load copies the one matching row into the
 * caller's object.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
 * Persistence delegate of the quantities of a packing note line per delivery scheme (table
 * PACKINGNOTELINEPERDELSCHEME, child of PACKINGNOTELINE): for straight even exchange lines the
 * quantity to deliver and delivered of each delivery scheme from its start date.
 */
@Repository
public class PDPackingNoteLinePerDelScheme extends PDPOChild<PackingNoteLinePerDelScheme> implements IPDPackingNoteLinePerDelScheme {

	/**
	 * The column order here sets the indexes fill reads: 1 id, 2 line, 3 scheme, 4 start date, 5
	 * delivered, 6 to deliver, 7 user, 8 timestamp. The trailing space lets a where clause be
	 * appended directly.
	 */
	private static final String SELECT = "select PACKINGNOTELINEPERDELSCHEME_ID, PACKINGNOTELINE_ID, DELIVERYSCHEME_ID, STARTDATE, DELIVEREDQTY, "
			+ "TOBEDELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINEPERDELSCHEME ";

	public PDPackingNoteLinePerDelScheme() {
		// The insert takes the id as its first parameter and the update takes it as its last,
		// matching the bind order in create and store.
		super("insert into PACKINGNOTELINEPERDELSCHEME (PACKINGNOTELINEPERDELSCHEME_ID, PACKINGNOTELINE_ID, DELIVERYSCHEME_ID, STARTDATE, DELIVEREDQTY, "
				+ "TOBEDELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update PACKINGNOTELINEPERDELSCHEME set PACKINGNOTELINE_ID = ?, DELIVERYSCHEME_ID = ?, STARTDATE = ?, DELIVEREDQTY = ?, TOBEDELIVEREDQTY = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINEPERDELSCHEME_ID = ?",
				"delete from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINEPERDELSCHEME_ID = ?");
		// create passes TABLENAME to getTableNextID to draw the id of a new row.
		TABLENAME = "PACKINGNOTELINEPERDELSCHEME";
		TABLENAME_ID = "PACKINGNOTELINEPERDELSCHEME_ID";
		REMOVE_ALL = "delete from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PackingNoteLinePerDelScheme p = (PackingNoteLinePerDelScheme) po;
		// An object without a line yields parent id 0.
		return p.getPackingNoteLine() == null ? 0 : p.getPackingNoteLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Packing note line per delivery scheme " + po.getID();
	}

	private static Long schemeID(PackingNoteLinePerDelScheme p) {
		// Gives null instead of 0 or a negative id when no usable scheme is set. fill turns a NULL
		// column back into a null scheme.
		return p.getDeliveryScheme() == null || p.getDeliveryScheme().getID() <= 0 ? null : Long.valueOf(p.getDeliveryScheme().getID());
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLinePerDelScheme p, long sysUserID) throws Exception {
		// The id is drawn before the insert, but the object only gets its id and timestamp after
		// executeUpdate returns, so a failed insert leaves them unchanged.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, id, parentID, schemeID(p), p.getStartDate(), p.getDeliveredQty(), p.getToBeDeliveredQty(), sysUserID, now);
		stmt.executeUpdate();
		p.setID(id);
		p.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLinePerDelScheme p, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, parentID, schemeID(p), p.getStartDate(), p.getDeliveredQty(), p.getToBeDeliveredQty(), sysUserID, now, p.getID());
		// Zero updated rows means no row has this id. This is raised as NO_DATA_FOUND, and the
		// object's timestamp is left untouched.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		p.setTimestamp(now);
	}

	private ArrayList<PackingNoteLinePerDelScheme> list(String where, Object... values) throws ServerArchipelException {
		ArrayList<PackingNoteLinePerDelScheme> al = new ArrayList<PackingNoteLinePerDelScheme>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			// Only a lone SelectionCriteria argument is bound by doBindVariables. Anything else,
			// including a single Long id, is bound positionally.
			if (values.length == 1 && values[0] instanceof SelectionCriteria) {
				doBindVariables(stmt, (SelectionCriteria) values[0]);
			} else {
				DbUtils.bind(stmt, values);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteLinePerDelScheme p = new PackingNoteLinePerDelScheme(rs.getLong(1));
				fill(rs, p);
				al.add(p);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the caller gets whatever rows were read
			// before the failure, possibly none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private static void fill(ResultSet rs, PackingNoteLinePerDelScheme p) throws SQLException {
		p.setPackingNoteLine(new PackingNoteLine(rs.getLong(2)));
		long scheme = rs.getLong(3);
		// getLong returns 0 for a NULL column, so wasNull is what tells a missing scheme apart
		// from id 0.
		p.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(scheme));
		p.setStartDate(rs.getDate(4));
		p.setDeliveredQty(rs.getInt(5));
		p.setToBeDeliveredQty(rs.getInt(6));
		p.setSystemUserID(rs.getLong(7));
		p.setTimestamp(rs.getTimestamp(8));
		p.setDbFlag('U');
	}

	@Override
	public ArrayList<PackingNoteLinePerDelScheme> loadAll(long packingNoteLineID) throws ServerArchipelException {
		return list("where PACKINGNOTELINE_ID = ? order by PACKINGNOTELINEPERDELSCHEME_ID", packingNoteLineID);
	}

	/** The rows matching the criteria (properties of getDBColumnByProperty); all of them without conditions. */
	@Override
	public ArrayList<PackingNoteLinePerDelScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// When getSQLWhere gives null the query has no where clause, and all rows come back
		// ordered by id.
		return list((sqlWhere == null ? "" : "where " + sqlWhere) + " order by PACKINGNOTELINEPERDELSCHEME_ID", sc);
	}

	/** The columns of the properties the delivery service searches by. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only packingNoteLine is recognised, in any case. Every other property maps to null.
		if (property.equalsIgnoreCase("packingNoteLine")) {
			return "PACKINGNOTELINE_ID";
		}
		return null;
	}

	/** Reads the row of the object's ID. */
	@Override
	public void load(PackingNoteLinePerDelScheme p) throws ServerArchipelException {
		ArrayList<PackingNoteLinePerDelScheme> found = list("where PACKINGNOTELINEPERDELSCHEME_ID = ?", p.getID());
		// A missing row is reported through the handler as NO_DATA_FOUND, and p keeps its previous
		// values.
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		PackingNoteLinePerDelScheme f = found.get(0);
		// Fields are copied into p rather than returning the found object, so references the
		// caller holds to p see the loaded data.
		p.setPackingNoteLine(f.getPackingNoteLine());
		p.setDeliveryScheme(f.getDeliveryScheme());
		p.setStartDate(f.getStartDate());
		p.setDeliveredQty(f.getDeliveredQty());
		p.setToBeDeliveredQty(f.getToBeDeliveredQty());
		p.setSystemUserID(f.getSystemUserID());
		p.setTimestamp(f.getTimestamp());
		p.setDbFlag('U');
	}

	@Override
	public boolean existsPackingNoteLinePerDelivScheme(long packingNoteLineId, long deliverySchemeId) throws ServerArchipelException {
		// True as soon as one row has the pair. Several rows for the same line and scheme still
		// give true.
		return !list("where PACKINGNOTELINE_ID = ? and DELIVERYSCHEME_ID = ?", packingNoteLineId, deliverySchemeId).isEmpty();
	}
}
