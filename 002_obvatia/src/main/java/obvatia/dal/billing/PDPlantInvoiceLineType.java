/*
 * Keeps the invoice line types a plant has enabled, with their sequence numbers, in
 * PLANTINVOICELINETYPE and reads them joined to INVOICELINETYPE so each row comes back with its
 * full line type. Every single-row statement is keyed on the current session's plant plus the
 * invoice line type ID, so one object ID points to a different row in each plant. The read helper
 * maps the four plant columns and then hands the rest of the row to pdInvoiceLineType, which is
 * why TYPE_COLUMNS must keep that delegate's column order. The collection query and the per-plant
 * existence check use the same join.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the invoice line types enabled per plant (PLANTINVOICELINETYPE). A row is known
 * by its invoice line type: its ID is the invoice line type ID, and single-row operations work on
 * the plant of the current session. Collections carry the invoice line type read with it.
 */
@Repository
public final class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> implements IPDPlantInvoiceLineType {

	/**
	 * Reads the INVOICELINETYPE part of each row, from column 5 on; read dereferences it, so it
	 * must be set before any load or collection call.
	 */
	private IPDInvoiceLineType pdInvoiceLineType;

	/** Columns of the invoice line type in the order of PDInvoiceLineType.readDataIntoObject. */
	private static final String TYPE_COLUMNS = "i.includeinminimumcalc, i.factorydescription, i.type, i.turnovergroup_id, i.taxtype, "
		+ "i.defineturnovergroup, i.definespecialcharge, i.systemuser_id, i.timestamp, i.eannumber, i.supressprinting, i.includepocheck";

	public PDPlantInvoiceLineType() {
		super();
		// Placeholder order is plant, invoice line type, sequence, user, timestamp, the order
		// create binds them.
		CREATE = "insert into PLANTINVOICELINETYPE (plant_id, invoicelinetype_id, sequencenumber, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
		// The key columns come last here, so store binds the values first and the plant and type
		// IDs at indexes 4 and 5.
		STORE = "update PLANTINVOICELINETYPE set sequencenumber = ?, systemuser_id = ?, timestamp = ? where plant_id = ? and invoicelinetype_id = ?";
		// The first four columns are the plant row's; the TYPE_COLUMNS that follow start at index
		// 5, where read hands over to the invoice line type delegate.
		LOAD = "select p.invoicelinetype_id, p.sequencenumber, p.systemuser_id, p.timestamp, " + TYPE_COLUMNS
			+ " from PLANTINVOICELINETYPE p, INVOICELINETYPE i where i.invoicelinetype_id = p.invoicelinetype_id"
			+ " and p.plant_id = ? and p.invoicelinetype_id = ?";
		// Deleting by plant and type removes only the current plant's row; other plants keep their
		// row for the same type.
		REMOVE = "delete from PLANTINVOICELINETYPE where plant_id = ? and invoicelinetype_id = ?";
	}

	/**
	 * Plant of the session's current business unit; each keyed statement here binds it, so they
	 * only touch rows of that plant.
	 */
	private long currentPlantID() {
		return getSession().getCurrentBusinessUnit().getPlant().getID();
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps selection criteria properties to the aliased join columns; any other property is
		// returned unchanged and used as column text as it stands.
		if ("plant".equalsIgnoreCase(property)) {
			return "p.plant_id";
		}
		if ("invoicelinetype".equalsIgnoreCase(property)) {
			return "p.invoicelinetype_id";
		}
		// type is a column of the joined INVOICELINETYPE, so criteria can filter plant rows by the
		// kind of line type.
		if ("type".equalsIgnoreCase(property)) {
			return "i.type";
		}
		return property;
	}

	@Override
	public long create(PreparedStatement ps, PlantInvoiceLineType po, long systemUserID) throws Exception {
		int i = 1;
		ps.setLong(i++, currentPlantID());
		ps.setLong(i++, po.getInvoiceLineType().getID());
		ps.setInt(i++, po.getSequenceNumber());
		ps.setLong(i++, systemUserID);
		ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		ps.executeUpdate();
		// No ID is generated: the row's ID is its invoice line type ID, which is also what store,
		// loadInfo and remove expect from getID.
		return po.getInvoiceLineType().getID();
	}

	@Override
	public void store(PreparedStatement ps, PlantInvoiceLineType po, long systemUserID) throws Exception {
		int i = 1;
		ps.setInt(i++, po.getSequenceNumber());
		ps.setLong(i++, systemUserID);
		ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		ps.setLong(i++, currentPlantID());
		// getID holds the invoice line type ID, because read sets the object's ID from column 1.
		ps.setLong(i++, po.getID());
		// Zero rows means the current plant has no row for this type, which is reported as
		// NO_DATA_FOUND.
		if (ps.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement ps, PlantInvoiceLineType po) throws Exception {
		ResultSet rs = null;
		try {
			ps.setLong(1, currentPlantID());
			ps.setLong(2, po.getID());
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, po);
		} finally {
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, currentPlantID());
			stmt.setLong(2, id);
			// The row count is not checked, so removing a type the plant does not have changes
			// nothing.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Reads a row of the LOAD columns. */
	private PlantInvoiceLineType read(ResultSet rs, PlantInvoiceLineType po) throws SQLException {
		int i = 1;
		// Column 1 is the invoice line type ID; it becomes both the type's ID and the plant row's
		// ID, keeping the two equal.
		InvoiceLineType type = new InvoiceLineType(rs.getLong(i++));
		po.setID(type.getID());
		po.setSequenceNumber(rs.getInt(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i++));
		// i is 5 here, so the delegate reads TYPE_COLUMNS in its own order from that index.
		pdInvoiceLineType.readDataIntoObject(rs, type, i);
		po.setInvoiceLineType(type);
		return po;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantInvoiceLineType> al = new ArrayList<PlantInvoiceLineType>();
		try {
			String sql = "select p.invoicelinetype_id, p.sequencenumber, p.systemuser_id, p.timestamp, " + TYPE_COLUMNS
				+ " from PLANTINVOICELINETYPE p, INVOICELINETYPE i where i.invoicelinetype_id = p.invoicelinetype_id";
			// Null means the criteria add no condition; then nothing is bound, since the statement
			// has no placeholders.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			// Rows come back in plant sequence; rows with equal sequence numbers are ordered by
			// line type kind.
			stmt = con.prepareStatement(sql + " order by p.sequencenumber, i.type");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs, new PlantInvoiceLineType()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public boolean isInvoiceLineTypeDefinedPerPlant(int invoiceLineType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from PLANTINVOICELINETYPE p, INVOICELINETYPE i where i.invoicelinetype_id = p.invoicelinetype_id"
				+ " and p.plant_id = ? and i.type = ?");
			stmt.setLong(1, currentPlantID());
			stmt.setInt(2, invoiceLineType);
			rs = stmt.executeQuery();
			// True when at least one invoice line type of this kind is enabled for the current
			// plant.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
