/*
 * Reads and writes FORMPRINTCONFIGURATION rows, each giving one workstation the printer, local
 * printer and copy count for a predefined report. Every query goes through select, which binds
 * values by position and builds each configuration with read; the linked workstation, report and
 * printers carry only their ids. loadAll then fills in the report, its dialog code and the
 * printer. Inserts and updates share createOrStore, reached through the create and store hooks of
 * PDPOChild, which pass the parent workstation id; getParentID supplies that id when a
 * configuration is saved on its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the form print configurations of a workstation (table FORMPRINTCONFIGURATION):
 * which printer (and local printer) prints a predefined report, with how many copies.
 */
@Repository
public final class PDFormPrintConfiguration extends PDPOChild<FormPrintConfiguration> implements IPDFormPrintConfiguration {

	/**
	 * The column order here is the order read consumes, from id to timestamp, so adding a column
	 * means changing FIELDS and read together.
	 */
	private static final String FIELDS = "FC.FORMPRINTCONFIGURATION_ID, FC.WORKSTATION_ID, FC.PREDEFINEDREPORT_ID, FC.PRINTER_ID, "
			+ "FC.LOCALPRINTER_ID, FC.NUMBEROFCOPIES, FC.SYSTEMUSER_ID, FC.TIMESTAMP ";

	/**
	 * The insert lists the configuration id first and the update binds it last in its where
	 * clause; createOrStore binds in exactly these orders.
	 */
	public PDFormPrintConfiguration() {
		super("insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, PRINTER_ID, LOCALPRINTER_ID, "
				+ "NUMBEROFCOPIES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")",
				"update FORMPRINTCONFIGURATION set WORKSTATION_ID = ?, PREDEFINEDREPORT_ID = ?, PRINTER_ID = ?, LOCALPRINTER_ID = ?, "
				+ "NUMBEROFCOPIES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FORMPRINTCONFIGURATION_ID = ?",
				"delete from FORMPRINTCONFIGURATION where FORMPRINTCONFIGURATION_ID = ?");
	}

	/**
	 * Reads one row of FIELDS.
	 */
	private static FormPrintConfiguration read(ResultSet rs) throws SQLException {
		// The index runs from 1 to 8 in FIELDS order. getLong returns 0 for SQL NULL, so wasNull
		// must be tested right after each nullable id to tell a missing link from id 0.
		int index = 1;
		FormPrintConfiguration fc = new FormPrintConfiguration(rs.getLong(index++));
		// The workstation is not null-checked: a NULL WORKSTATION_ID comes back as a Workstation
		// with id 0.
		fc.setWorkstation(new Workstation(rs.getLong(index++)));
		long id = rs.getLong(index++);
		fc.setPredefinedReportSettings(rs.wasNull() ? null : new PredefinedReport(id));
		id = rs.getLong(index++);
		fc.setPrinter(rs.wasNull() ? null : new Printer(id));
		id = rs.getLong(index++);
		fc.setLocalPrinter(rs.wasNull() ? null : new Printer(id));
		// Copies, user and timestamp are taken as JDBC gives them, so NULL numbers read as 0.
		fc.setNumberOfCopies(rs.getInt(index++));
		fc.setSystemUserID(rs.getLong(index++));
		fc.setTimestamp(rs.getTimestamp(index++));
		return fc;
	}

	/**
	 * Binds values[0] to parameter 1 and so on, then maps every row through read. A failure goes
	 * to ExceptionHandlerServer.handle; if that returns, the rows read so far are returned,
	 * possibly none. Only the result set and the statement are closed, because the connection
	 * belongs to the current Transaction.
	 */
	private ArrayList<FormPrintConfiguration> select(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<FormPrintConfiguration> al = new ArrayList<FormPrintConfiguration>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The configurations of a workstation, each with its predefined report (file name and dialog)
	 * and its printer loaded: the print requests of the workstation pick their printer by the
	 * report file name or dialog code and take the printer's description or name.
	 */
	@Override
	public ArrayList<FormPrintConfiguration> loadAll(long parentID) throws ServerArchipelException {
		// Ordering by id gives a stable list order for the same workstation.
		ArrayList<FormPrintConfiguration> al = select("select " + FIELDS + " from FORMPRINTCONFIGURATION FC where FC.WORKSTATION_ID = ? "
				+ "order by FC.FORMPRINTCONFIGURATION_ID", Long.valueOf(parentID));
		for (FormPrintConfiguration fc : al) {
			// The try sits inside the loop, so a lookup that finds no row affects only that
			// configuration and the loop goes on with the next one.
			try {
				PredefinedReport report = fc.getPredefinedReportSettings();
				if (report != null) {
					// After the report is filled from its row, the code of its dialog is read with
					// a separate query, because print requests match on that code.
					genericLoadInfo(report, false);
					if (report.getDialogs() != null) {
						report.getDialogs().setCode(SqlRows.firstString("select CODE from DIALOGS where DIALOG_ID = ?", report.getDialogs().getID()));
					}
				}
				if (fc.getPrinter() != null) {
					genericLoadInfo(fc.getPrinter(), false);
				}
			} catch (NoDataFoundException e) {
				// a report or printer row that is gone leaves the configuration with its id only
				ExceptionHandlerServer.addToLogOnly(e.getMessage());
			}
		}
		return al;
	}

	@Override
	public void load(FormPrintConfiguration po) throws ServerArchipelException {
		ArrayList<FormPrintConfiguration> al = select("select " + FIELDS + " from FORMPRINTCONFIGURATION FC where FC.FORMPRINTCONFIGURATION_ID = ?",
				Long.valueOf(po.getID()));
		// A missing row is reported as an SQLException carrying NO_DATA_FOUND. The return leaves
		// po untouched if the handler does not throw.
		if (al.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// The fields are copied onto the caller's object because the caller keeps its own
		// reference. Here the links carry ids only, unlike in loadAll.
		FormPrintConfiguration fc = al.get(0);
		po.setWorkstation(fc.getWorkstation());
		po.setPredefinedReportSettings(fc.getPredefinedReportSettings());
		po.setPrinter(fc.getPrinter());
		po.setLocalPrinter(fc.getLocalPrinter());
		po.setNumberOfCopies(fc.getNumberOfCopies());
		po.setSystemUserID(fc.getSystemUserID());
		po.setTimestamp(fc.getTimestamp());
	}

	/**
	 * The configuration of the workstation for the dialog with this code; null when there is none.
	 */
	@Override
	public FormPrintConfiguration getFormPrintConfigurationForWorkStation(long workStationId, String formName) throws ServerArchipelException {
		// The inner joins drop configurations without a report or dialog. When several rows match
		// the dialog code, the one with the lowest id is returned.
		ArrayList<FormPrintConfiguration> al = select("select " + FIELDS + " from FORMPRINTCONFIGURATION FC, PREDEFINEDREPORT PD, DIALOGS D "
				+ "where FC.WORKSTATION_ID = ? and PD.PREDEFINEDREPORT_ID = FC.PREDEFINEDREPORT_ID and D.DIALOG_ID = PD.DIALOG_ID and D.CODE = ? "
				+ "order by FC.FORMPRINTCONFIGURATION_ID", Long.valueOf(workStationId), formName);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The configurations of all workstations linked to the local print server with this code.
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String workStationName) throws ServerArchipelException {
		DTOListFormPrintConfiguration dto = new DTOListFormPrintConfiguration();
		// The bound string is compared with LOCALPRINTSERVER.CODE, reached through the
		// workstations that point to that server. The rows come grouped by workstation and carry
		// link ids only.
		dto.setFormPrintConfigurations(select("select " + FIELDS + " from FORMPRINTCONFIGURATION FC, WORKSTATION WS, LOCALPRINTSERVER LPS "
				+ "where WS.WORKSTATION_ID = FC.WORKSTATION_ID and LPS.LOCALPRINTSERVER_ID = WS.LOCALPRINTSERVER_ID and LPS.CODE = ? "
				+ "order by FC.WORKSTATION_ID, FC.FORMPRINTCONFIGURATION_ID", workStationName));
		return dto;
	}

	/**
	 * The configurations of one workstation, with the code of its plant.
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWorkStation(long workStationId) throws ServerArchipelException {
		// The configurations come from loadAll, so they arrive with their report and printer
		// loaded. The plant code stays unset when no plant row joins.
		DTOListFormPrintConfiguration dto = new DTOListFormPrintConfiguration();
		dto.setFormPrintConfigurations(loadAll(workStationId));
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select P.CODE from WORKSTATION WS, PLANT P where P.PLANT_ID = WS.PLANT_ID and WS.WORKSTATION_ID = ?");
			stmt.setLong(1, workStationId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				dto.setPlant(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	/**
	 * Shared body of create and store. On create, a new id is drawn by getTableNextID, set on fc
	 * and bound at 1, so workstation is 2 and timestamp is 8. On store, workstation is 1,
	 * timestamp is 7 and the id is 8 in the where clause. The timestamp is always the current
	 * time, not fc's. Store returns the existing id, and an update that matches no row throws
	 * NO_DATA_FOUND.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, FormPrintConfiguration fc, long sysUserID, boolean createOperation)
			throws SQLException {
		int index = 1;
		long id = fc.getID();
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "FORMPRINTCONFIGURATION");
			fc.setID(id);
			stmt.setLong(index++, id);
		}
		// The workstation column takes the parentID passed in, not fc.getWorkstation(), so the
		// parent chosen by the caller is the one written.
		stmt.setLong(index++, parentID);
		setId(stmt, index++, fc.getPredefinedReportSettings());
		setId(stmt, index++, fc.getPrinter());
		setId(stmt, index++, fc.getLocalPrinter());
		stmt.setInt(index++, fc.getNumberOfCopies());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, fc.getID());
		}
		// The row count is checked only for updates; a failing insert surfaces as an SQLException
		// from executeUpdate.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * A null link binds SQL NULL typed NUMERIC; any present object binds its id as it is,
	 * including 0.
	 */
	private static void setId(PreparedStatement stmt, int index, PersistentObject po) throws SQLException {
		if (po == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, po.getID());
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, FormPrintConfiguration po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, FormPrintConfiguration po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * The workstation of a configuration added or changed on its own (the manager's add and update
	 * calls); stored with its workstation the workstation's id is passed instead.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 when the configuration has no workstation.
		Workstation ws = ((FormPrintConfiguration) po).getWorkstation();
		return ws != null ? ws.getID() : -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Form print configuration " + po.getID();
	}
}
