/*
 * Persists the UHF reader links of a workstation as child rows through PDPOChild. The constructor
 * hands the insert, update and delete SQL to the parent class and sets the load and remove-all
 * SQL. The protected create, store, getParentID and getErrorMessage supply the row-specific
 * binding for those statements. loadAll and findWorkstationUHFReaderForConcentratorCode both go
 * through select, which binds either a long ID or a code and fills each row through readRow.
 * Workstation and configuration are read back as IDs only.
 */
package obvatia.dal.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WORKSTATIONUHFREADER: the UHF readers of a workstation (child rows of
 * the workstation), each with its reader configuration and the concentrator it is connected to.
 */
@Repository
public class PDWorkstationUHFReader extends PDPOChild<WorkstationUHFReader> implements IPDWorkstationUHFReader {

	/**
	 * readRow reads by position in this order: 2 workstation, 3 configuration, 5 timestamp.
	 */
	private static final String FIELDS = "workstationuhfreader_id, workstation_id, uhfreaderconfiguration_id, systemuser_id, timestamp";

	private static final String SQL_INSERT = "insert into WORKSTATIONUHFREADER (" + FIELDS + ") values (?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE = "update WORKSTATIONUHFREADER set workstation_id = ?, uhfreaderconfiguration_id = ?,"
			+ " systemuser_id = ?, timestamp = ? where workstationuhfreader_id = ?";

	private static final String SQL_DELETE = "delete from WORKSTATIONUHFREADER where workstationuhfreader_id = ?";

	/**
	 * Links are matched through the concentrator's code and ordered by link ID.
	 */
	private static final String SQL_FOR_CONCENTRATOR_CODE =
			"select wur.workstationuhfreader_id, wur.workstation_id, wur.uhfreaderconfiguration_id, wur.systemuser_id, wur.timestamp"
			+ " from workstationuhfreader wur, uhfconcentrator c"
			+ " where c.code = ? and wur.uhfconcentrator_id = c.uhfconcentrator_id order by wur.workstationuhfreader_id";

	public PDWorkstationUHFReader() {
		// The insert, update and delete SQL go to the PDPOChild constructor, and create and store
		// below bind them.
		super(SQL_INSERT, SQL_UPDATE, SQL_DELETE);
		TABLENAME = "WORKSTATIONUHFREADER";
		TABLENAME_ID = "WORKSTATIONUHFREADER_ID";
		LOAD = "select " + FIELDS + " from WORKSTATIONUHFREADER where workstationuhfreader_id = ?";
		// Deletes every reader link of one workstation.
		REMOVE_ALL = "delete from WORKSTATIONUHFREADER where workstation_id = ?";
	}

	@Override
	public ArrayList<WorkstationUHFReader> loadAll(long parentID) throws ServerArchipelException {
		// Lists the links of one workstation in link ID order, binding the parent ID because code
		// is null.
		return select("select " + FIELDS + " from WORKSTATIONUHFREADER where workstation_id = ? order by workstationuhfreader_id", parentID, null);
	}

	/**
	 * The reader links of the concentrator with the code; each has its workstation and reader
	 * configuration by ID only.
	 */
	@Override
	public List<WorkstationUHFReader> findWorkstationUHFReaderForConcentratorCode(String code) throws ServerArchipelException {
		// Passes 0L as an unused ID. Because code is not null, select binds the code as the only
		// parameter.
		return select(SQL_FOR_CONCENTRATOR_CODE, 0L, code);
	}

	@Override
	public void load(WorkstationUHFReader reader) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			stmt.setLong(1, reader.getID());
			rs = stmt.executeQuery();
			// An unknown ID becomes a NO_DATA_FOUND SQLException, which is passed to
			// ExceptionHandlerServer.handle like any other failure.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, reader);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationUHFReader reader, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		// The workstation column comes from the parentID argument, not from the reader's own
		// workstation field.
		stmt.setLong(2, parentID);
		// The reader must have a configuration, because its ID is read without a null check.
		stmt.setLong(3, reader.getUhfReaderConfiguration().getID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The ID is set on the reader only after the insert runs.
		reader.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationUHFReader reader, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, reader.getUhfReaderConfiguration().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, reader.getID());
		// Zero updated rows means no link has this ID, and it is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		WorkstationUHFReader reader = (WorkstationUHFReader) po;
		// A reader without a workstation gives parent ID 0.
		return reader.getWorkstation() == null ? 0L : reader.getWorkstation().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		WorkstationUHFReader reader = (WorkstationUHFReader) po;
		// For example, configuration 12 on workstation 5 gives "UHF reader 12 of workstation 5".
		// Without a configuration the number is left empty.
		return "UHF reader " + (reader.getUhfReaderConfiguration() == null ? "" : String.valueOf(reader.getUhfReaderConfiguration().getID()))
				+ " of workstation " + getParentID(po);
	}

	private ArrayList<WorkstationUHFReader> select(String sql, long id, String code) throws ServerArchipelException {
		ArrayList<WorkstationUHFReader> readers = new ArrayList<WorkstationUHFReader>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// A non-null code means the SQL's single parameter is a string. Otherwise the long ID
			// is bound instead.
			if (code != null) {
				stmt.setString(1, code);
			} else {
				stmt.setLong(1, id);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationUHFReader reader = new WorkstationUHFReader(rs.getLong(1));
				readRow(rs, reader);
				readers.add(reader);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return readers;
	}

	/**
	 * Column 1, the ID, is set by the caller through the constructor, and column 4 (systemuser_id)
	 * is skipped.
	 */
	private void readRow(ResultSet rs, WorkstationUHFReader reader) throws SQLException {
		reader.setWorkstation(new Workstation(rs.getLong(2)));
		reader.setUhfReaderConfiguration(new UhfReaderConfiguration(rs.getLong(3)));
		reader.setTimestamp(rs.getTimestamp(5));
	}
}
