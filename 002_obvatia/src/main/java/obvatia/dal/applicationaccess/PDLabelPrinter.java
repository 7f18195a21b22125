/*
 * Maps label printers to rows of the LABELPRINTER table. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE statements, and createOrStore and loadInfo bind and read their
 * columns in exactly that order. Every query runs on the connection from
 * Transaction.getConnection(), and each method closes its own result sets and statements through
 * DbUtils. After a create or store, actionsAfterStorePO clears the default flag on other printers
 * of the same plant and engine. Further queries list printers, test whether any are assigned, and
 * choose the printer a workstation should use for a label layout, falling back to plant defaults.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.plant.Plant;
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
public final class PDLabelPrinter extends PersistenceDelegate<LabelPrinter>
		implements IPDLabelPrinter {

	public PDLabelPrinter() {
		// The value 11 matches the eleven columns listed. labelprinter_id comes first here, so
		// create binds the new id at parameter 1.
		CREATE = new StringBuilder(
				"insert into LABELPRINTER (" + "labelprinter_id, "
						+ "plant_id, " + "labelprintengine_id, " + "code, "
						+ "description " + "	, "
						+ "printdirectory, "
						+ "defaultlabelprinter, " + "systemuser_id, "
						+ "timestamp, " + "active, " + "GENERATEPRINTFILE) "
						+ "values (" + getParams(11) + ")")
				.toString();
		// Ten SET columns plus the id in the WHERE clause give eleven parameters, with the id
		// last. This order is the reverse of CREATE for the id, which is why createOrStore binds
		// the id at a different position in each case.
		STORE = "update LABELPRINTER set " + "plant_id = ?, "
				+ "labelprintengine_id = ?, " + "code = ?, "
				+ "description = ?, " + " " + "	printdirectory = ?, "
				+ "defaultlabelprinter = ?, " + "systemuser_id = ?, "
				+ "timestamp = ?, " + "active = ?, " + "GENERATEPRINTFILE = ? "
				+ "  where labelprinter_id = ? ";
		// Column positions here must match the reads in loadInfo, which skips column 1 because the
		// object already holds its id.
		LOAD = "select labelprinter_id, plant_id, labelprintengine_id, "
				+ "code, " + "description " + "	, "
				+ "printdirectory, " + "defaultlabelprinter, "
				+ "systemuser_id, " + "timestamp, " + "active, "
				+ "GENERATEPRINTFILE from LABELPRINTER where labelprinter_id = ? ";
		REMOVE = "delete from LABELPRINTER where labelprinter_id = ? ";
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// The result is fixed at 14 columns. Columns 10 to 12 come from the joined engine and
		// plant tables, and the selection criteria's WHERE text and bindings are appended only
		// when getSQLWhere returns non-null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT "
					+ " LABELPRINTER.labelprinter_id, LABELPRINTER.plant_id, LABELPRINTER.labelprintengine_id, "
					+ "LABELPRINTER.code , LABELPRINTER.description, LABELPRINTER.printdirectory, "
					+ "LABELPRINTER.defaultlabelprinter, LABELPRINTER.systemuser_id, "
					+ "LABELPRINTER.timestamp, LABELPRINTENGINE.description, p.code, p.name, LABELPRINTER.active, LABELPRINTER.GENERATEPRINTFILE "
					+ "FROM LABELPRINTER, LABELPRINTENGINE, plant p "
					+ "WHERE LABELPRINTER.labelprintengine_id = LABELPRINTENGINE.labelprintengine_id AND "
					+ "p.plant_id=LABELPRINTER.plant_id ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list and may be 0.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				LabelPrinter labelprinter = new LabelPrinter(id);
				long plantID = rs.getLong(idx++);
				if (rs.wasNull()) {
					labelprinter.setPlant(null);
				} else {
					labelprinter.setPlant(new Plant(plantID));
				}
				long labelPrintEngineID = rs.getLong(idx++);
				if (rs.wasNull()) {
					labelprinter.setLabelPrintEngine(null);
				} else {
					labelprinter.setLabelPrintEngine(new LabelPrintEngine(labelPrintEngineID));
				}
				labelprinter.setCode(rs.getString(idx++));
				labelprinter.setDescription(rs.getString(idx++));
				labelprinter.setPrintDirectory(rs.getString(idx++));
				labelprinter.setDefaultLabelPrinter("Y".equals(rs.getString(idx++)));
				labelprinter.setSystemUserID(rs.getLong(idx++));
				labelprinter.setTimestamp(rs.getTimestamp(idx++));
				// The index still advances on the else branches, so later columns keep their
				// positions. For example, after timestamp idx is 10: engine description is 10,
				// plant code and name are 11 and 12, active is 13, and GENERATEPRINTFILE is always
				// read from column 14.
				if (labelprinter.getLabelPrintEngine() != null) {
					labelprinter.getLabelPrintEngine().setDescription(
							rs.getString(idx++));
				} else {
					idx++;
				}
				if (labelprinter.getPlant() != null) {
					labelprinter.getPlant().setCode(rs.getString(idx++));
					labelprinter.getPlant().setName(rs.getString(idx++));
					labelprinter.setActiveLabelPrinter("Y".equals(rs.getString(idx++)));
				} else {
					idx++;
					idx++;
					idx++;
				}
				labelprinter.setGeneratePrintFile(rs.getInt(idx++));
				al.add(labelprinter);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrinter po)
			throws Exception {
		LabelPrinter labelprinter = po;
		int idx = 1;
		stmt.setLong(idx++, labelprinter.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException carrying NO_DATA_FOUND rather than leaving the
			// object half filled.
			if (!rs.next()) {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// idx is now 2, so reading starts after the labelprinter_id column
			long plantID = rs.getLong(idx++);
			if (rs.wasNull()) {
				labelprinter.setPlant(null);
			} else {
				labelprinter.setPlant(new Plant(plantID));
			}
			long labelPrintEngineID = rs.getLong(idx++);
			if (rs.wasNull()) {
				labelprinter.setLabelPrintEngine(null);
			} else {
				labelprinter.setLabelPrintEngine(new LabelPrintEngine(labelPrintEngineID));
			}
			labelprinter.setCode(rs.getString(idx++));
			labelprinter.setDescription(rs.getString(idx++));
			labelprinter.setPrintDirectory(rs.getString(idx++));
			// The flag columns hold "Y" or "N". Any other value, including null, reads as false.
			labelprinter.setDefaultLabelPrinter("Y".equals(rs.getString(idx++)));
			labelprinter.setSystemUserID(rs.getLong(idx++));
			labelprinter.setTimestamp(rs.getTimestamp(idx++));
			labelprinter.setActiveLabelPrinter("Y".equals(rs.getString(idx++)));
			labelprinter.setGeneratePrintFile(rs.getInt(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(LabelPrinter po) throws ServerArchipelException {
		// This fills in the plant and engine that loadInfo created with only their ids. The plant
		// is loaded only when one is set.
		LabelPrinter lp = po;
		if (lp.getPlant() != null) {
			genericLoadInfo(lp.getPlant());
		}
		genericLoadInfo(lp.getLabelPrintEngine());
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int idx = 1;
		LabelPrinter labelprinter = (LabelPrinter) po;
		if (createOperation) {
			// The new id is taken from the LABELPRINTER sequence and written back to the object
			// before binding, so the caller sees it even though store returns 0.
			id = getTableNextID(Transaction.getConnection(), "LABELPRINTER");
			stmt.setLong(idx++, id);
			po.setID(id);
		}
		if (labelprinter.getPlant() == null) {
			// Null references are written as SQL NULL, which loadInfo and getCollection read back
			// as null through wasNull.
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, labelprinter.getPlant().getID());
		}
		if (labelprinter.getLabelPrintEngine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, labelprinter.getLabelPrintEngine().getID());
		}
		stmt.setString(idx++, labelprinter.getCode());
		stmt.setString(idx++, labelprinter.getDescription());
		stmt.setString(idx++, labelprinter.getPrintDirectory());
		stmt.setString(idx++,
				labelprinter.getDefaultLabelPrinter() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is always the server's current time, not the object's own value,
		// together with the acting user id.
		stmt.setTimestamp(idx++, new Timestamp(System
				.currentTimeMillis()));
		stmt.setString(idx++,
				labelprinter.isActiveLabelPrinter() ? "Y" : "N");
		stmt.setInt(idx++, labelprinter.getGeneratePrintFile());
		// Only STORE has the trailing id parameter. An update that matches no row is reported as
		// NO_DATA_FOUND, while an insert never is.
		if (!createOperation)
			stmt.setLong(idx++, po.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrinter po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrinter po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(LabelPrinter obj)
			throws ServerArchipelException {
		// Creates reuse the store hook, so a new default printer also demotes the others.
		actionsAfterStorePO(obj);
	}

	@Override
	protected void actionsAfterStorePO(LabelPrinter obj)
			throws ServerArchipelException {
		LabelPrinter labelprinter = obj;
		// Nothing runs for non-default printers. For a default one, every other printer with the
		// same plant and engine is set to 'N', so this printer stays the single default of that
		// pair. The plant and engine must both be set, because their ids are read without null
		// checks.
		if (!labelprinter.getDefaultLabelPrinter()) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "UPDATE LABELPRINTER SET defaultlabelprinter = 'N' WHERE plant_id=? and labelprintengine_id=? and labelprinter_id <> ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, labelprinter.getPlant().getID());
			stmt.setLong(2, labelprinter.getLabelPrintEngine().getID());
			stmt.setLong(3, labelprinter.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("plant")) {
			return "LABELPRINTER.plant_id";
		}
		if (property.equals("workstation")) {
			return "WORKSTATIONPRINTER.WORKSTATION_ID";
		}
		if (property.equals("labelPrintEngine")) {
			return "LABELPRINTER.labelprintengine_id";
		}
		if (property.equals("defaultLabelPrinter")) {
			return "LABELPRINTER.defaultlabelprinter";
		}
		if (property.equals("defaultLabelPrinter")) {
			return "LABELPRINTER.defaultlabelprinter";
		}
		if (property.equals("active")) {
			return "LABELPRINTER.active";
		}
		if (property.equals("GENERATEPRINTFILE")) {
			return "LABELPRINTER.GENERATEPRINTFILE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID,
			long workStationID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			// The first attempt uses the workstation's own printer assignments for printers in the
			// same plant whose engine is configured for the layout. They must be active, with
			// GENERATEPRINTFILE not equal to 2, and the lowest PRIORITY value wins because only
			// the first row is read.
			String sqlStatement = "select B.LABELPRINTER_ID, B.CODE, B.DESCRIPTION   from WORKSTATIONPRINTER A, "
					+ "       LABELPRINTER       B, "
					+ "       LABELLAYOUTENGINE  C, "
					+ "       WORKSTATION        D  where A.WORKSTATION_ID = ? "
					+ "   and A.WORKSTATION_ID = D.WORKSTATION_ID "
					+ "   and A.LABELPRINTER_ID = B.LABELPRINTER_ID "
					+ "   and B.PLANT_ID = D.PLANT_ID "
					+ "   and C.PLANT_ID = D.PLANT_ID "
					+ "   and C.LABELLAYOUT_ID = ? "
					+ "   and B.LABELPRINTENGINE_ID = C.LABELPRINTENGINE_ID "
					+ "   and B.ACTIVE = 'Y' "
					+ "   and B.GENERATEPRINTFILE <> 2 "
					+ " order by A.PRIORITY asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workStationID);
			stmt.setLong(2, labelLayoutID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				LabelPrinter labelPrinter = new LabelPrinter(rs.getLong(1));
				labelPrinter.setCode(rs.getString(2));
				labelPrinter.setDescription(rs.getString(3));
				return labelPrinter;
			} else {
				// The first result set and statement are closed here because the variables are
				// reassigned, and finally closes only the second pair.
				DbUtils.close(rs, stmt);
				// The fallback ignores workstation assignments. It takes a printer marked as
				// default in the workstation's plant whose engine is the layout's default engine,
				// and null is returned when none matches.
				sqlStatement = " select B.LABELPRINTER_ID, B.CODE, B.DESCRIPTION   from LABELPRINTER B, LABELLAYOUTENGINE C "
						+ " where B.PLANT_ID = C.PLANT_ID "
						+ "   and C.PLANT_ID in (select WORKSTATION.PLANT_ID "
						+ "                        from WORKSTATION "
						+ "                       where WORKSTATION.WORKSTATION_ID = ?) "
						+ "   and C.LABELLAYOUT_ID = ? "
						+ "   and B.LABELPRINTENGINE_ID = C.LABELPRINTENGINE_ID "
						+ "   and B.ACTIVE = 'Y' "
						+ "   and B.GENERATEPRINTFILE <> 2 "
						+ " 	and C.DEFAULTLABELLAYOUTENGINE = 'Y' "
						+ "   and B.DEFAULTLABELPRINTER = 'Y' ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, workStationID);
				stmt.setLong(2, labelLayoutID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					LabelPrinter labelPrinter = new LabelPrinter(rs.getLong(1));
					labelPrinter.setCode(rs.getString(2));
					labelPrinter.setDescription(rs.getString(3));
					return labelPrinter;
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public LabelPrinter getCurrentLabelPrinter(long id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join with LABELPRINTENGINE means a printer without a matching engine row
			// yields null, just like an unknown id.
			String sqlStatement = "SELECT  LABELPRINTER.labelprinter_id, LABELPRINTER.labelprintengine_id, "
					+ "LABELPRINTENGINE.description , LABELPRINTER.GENERATEPRINTFILE   "
					+ " FROM LABELPRINTER, LABELPRINTENGINE     "
					+ " WHERE LABELPRINTER.labelprintengine_id = LABELPRINTENGINE.labelprintengine_id          "
					+ " and LABELPRINTER.labelprinter_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				LabelPrinter labelPrinter = new LabelPrinter(rs.getLong(1));
				labelPrinter.setLabelPrintEngine(new LabelPrintEngine(rs
						.getLong(2)));
				labelPrinter.getLabelPrintEngine().setDescription(
						rs.getString(3));
				labelPrinter.setGeneratePrintFile(rs.getInt(4));
				return labelPrinter;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public boolean isAnyLabelPrinterDefined(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the existence of a row matters. Any active printer assigned to at least one
			// workstation and matching the criteria gives true, and an error that
			// ExceptionHandlerServer.handle returns from also gives false.
			String sqlStatement = "SELECT LABELPRINTER.LABELPRINTER_ID FROM LABELPRINTER, WORKSTATIONPRINTER WHERE WORKSTATIONPRINTER.LABELPRINTER_ID = LABELPRINTER.LABELPRINTER_ID AND LABELPRINTER.ACTIVE = 'Y' ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	@Override
	public ArrayList getAllLabelPrintersForPlant(long plantID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		LabelPrinter labelPrinter = null;
		try {
			// The plant filter is appended only for positive ids, so 0 or a negative id lists
			// matching printers across all plants. The parameter count therefore depends on
			// plantID.
			String sqlStatement = new StringBuilder(
					"select lp.labelprinter_id, lp.code, lp.description "
							+ "from labelprinter lp "
							+ "where lp.active = 'Y' and lp.GENERATEPRINTFILE = ? ")
					.append((plantID > 0 ? " and lp.plant_id = ? " : "")).toString();
			stmt = con.prepareStatement(sqlStatement);
			// GENERATEPRINTFILE is bound to 2, so this returns exactly the printers that
			// getConfiguredLabelPrinter excludes.
			stmt.setInt(1, 2);
			if (plantID > 0) {
				stmt.setLong(2, plantID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				labelPrinter = new LabelPrinter(rs.getLong(1));
				labelPrinter.setCode(rs.getString(2));
				labelPrinter.setDescription(rs.getString(3));
				al.add(labelPrinter);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
