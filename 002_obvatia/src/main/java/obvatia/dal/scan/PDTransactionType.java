/*
 * Reads and writes TRANSACTIONTYPE rows, and through the injected DescriptionObjectPDHelper the
 * per-language descriptions held in TRANSACTIONTYPE_DESC. The constructor fills the base class's
 * statement texts (CREATE, STORE, LOAD, REMOVE). create, store and loadInfo bind the statements
 * they are handed in the placeholder order of those texts. Descriptions are written after the main
 * row and read after it, so the helper always works with an ID whose row exists. getCollection and
 * findTransactionTypesForUHFScans run their own queries on the transaction's connection and share
 * readRow for the column mapping; initialize must have run before any description is stored or
 * loaded.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Language;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for TRANSACTIONTYPE: the kinds of scan transactions (inscan, outscan,
 * rag, ...), with their descriptions per language in TRANSACTIONTYPE_DESC.
 */
@Repository
public class PDTransactionType extends PersistenceDelegate<TransactionType> implements IPDTransactionType {

	/**
	 * One column order shared by CREATE, LOAD, getCollection and SQL_FOR_UHF_SCANS: readRow reads
	 * position 2 (factory description) and 4 (timestamp), and the UHF query keeps these four
	 * columns in front so readRow works there too, with its description at 5.
	 */
	private static final String FIELDS = "transactiontype_id, factorydescription, systemuser_id, timestamp";

	/**
	 * The transaction types the UHF workstations of the plant scan with: the unattended type of
	 * the workstations connected to a concentrator and shown at the UHF monitor; the description
	 * in the language, or the factory description.
	 */
	private static final String SQL_FOR_UHF_SCANS =
			"select tt.transactiontype_id, tt.factorydescription, tt.systemuser_id, tt.timestamp, d.description"
			+ " from transactiontype tt left join transactiontype_desc d on d.transactiontype_id = tt.transactiontype_id and d.language_id = ?"
			+ " where tt.transactiontype_id in (select w.unattendedscantransacttype_id from workstation w where w.plant_id = ?"
			+ " and w.uhfconcentrator_id is not null and w.showatuhfmonitor = 'Y')"
			+ " order by tt.transactiontype_id";

	/**
	 * Bound to its description table once, in initialize; calls that store or load descriptions
	 * depend on that having run.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Sets the table names and statement texts the base class works with; STORE puts the ID last
	 * (position 4), and store binds its values in that order.
	 */
	@Autowired
	public PDTransactionType(DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "TRANSACTIONTYPE";
		TABLENAME_ID = "TRANSACTIONTYPE_ID";
		CREATE = "insert into TRANSACTIONTYPE (" + FIELDS + ") values (?, ?, ?, ?)";
		STORE = "update TRANSACTIONTYPE set factorydescription = ?, systemuser_id = ?, timestamp = ? where transactiontype_id = ?";
		LOAD = "select " + FIELDS + " from TRANSACTIONTYPE where transactiontype_id = ?";
		REMOVE = "delete from TRANSACTIONTYPE where transactiontype_id = ?";
	}

	/**
	 * Runs after injection and binds the helper to TRANSACTIONTYPE_DESC; without it the
	 * description calls in create, store, loadInfo and getCollection are not tied to that table.
	 */
	@PostConstruct
	public void initialize() {
		this.pdDescriptionObject.initialize("TRANSACTIONTYPE_DESC");
	}

	/**
	 * Takes the next ID of TRANSACTIONTYPE, inserts the row stamped with the user and the current
	 * time, sets the ID on the object, and only then writes the descriptions under that ID, so
	 * they refer to a row already inserted; a null description map writes none. Returns the new
	 * ID.
	 */
	@Override
	public long create(PreparedStatement stmt, TransactionType tt, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		stmt.setString(2, tt.getFactoryDescription());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		tt.setID(id);
		if (tt.getAllDescriptions() != null) {
			pdDescriptionObject.storeDescriptions(id, tt.getAllDescriptions());
		}
		return id;
	}

	/**
	 * Binds the new values with the ID at position 4, as STORE orders them. Zero updated rows
	 * means the ID is unknown and raises NO_DATA_FOUND before any description is written.
	 */
	@Override
	public void store(PreparedStatement stmt, TransactionType tt, long sysUserID) throws Exception {
		stmt.setString(1, tt.getFactoryDescription());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, tt.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// A null description map leaves the stored descriptions as they are; a non-null one is
		// handed whole to the helper.
		if (tt.getAllDescriptions() != null) {
			pdDescriptionObject.storeDescriptions(tt.getID(), tt.getAllDescriptions());
		}
	}

	/**
	 * Reads the row by ID; an empty result raises NO_DATA_FOUND. The result set is closed in the
	 * finally block before the description query runs, so the two never overlap.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, TransactionType tt) throws Exception {
		stmt.setLong(1, tt.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, tt);
		} finally {
			DbUtils.close(rs);
		}
		tt.setAllDescriptions(pdDescriptionObject.loadDescriptions(tt.getID()));
	}

	/**
	 * The always-true 0=0 lets an optional criteria condition be appended with and; variables are
	 * bound only when a condition exists, and types come ordered by ID. Descriptions are loaded
	 * per type afterwards, one helper query each.
	 */
	@Override
	public ArrayList<TransactionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<TransactionType> al = new ArrayList<TransactionType>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + FIELDS + " from TRANSACTIONTYPE where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by transactiontype_id");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TransactionType tt = new TransactionType(rs.getLong(1));
				readRow(rs, tt);
				al.add(tt);
			}
			// The statement is closed and both references nulled before the description loop, so
			// the finally block does not close them a second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			for (TransactionType tt : al) {
				tt.setAllDescriptions(pdDescriptionObject.loadDescriptions(tt.getID()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Only factoryDescription can be used in selection criteria; any other property name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("factoryDescription")) {
			return "FACTORYDESCRIPTION";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Binds the language first and the plant second, matching the placeholder order of
	 * SQL_FOR_UHF_SCANS. Each type gets exactly one description, for the given language: the
	 * joined text, or the factory description when the left join finds none. Example: language 2
	 * with no TRANSACTIONTYPE_DESC row for type 7 gives type 7 its factory description under
	 * language 2.
	 */
	@Override
	public List<TransactionType> findTransactionTypesForUHFScans(long plantID, long languageID) throws ServerArchipelException {
		List<TransactionType> types = new ArrayList<TransactionType>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SQL_FOR_UHF_SCANS);
			stmt.setLong(1, languageID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				TransactionType tt = new TransactionType(rs.getLong(1));
				readRow(rs, tt);
				String description = rs.getString(5);
				tt.setAllDescriptions(new Language(languageID), description != null ? description : tt.getFactoryDescription());
				types.add(tt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return types;
	}

	/**
	 * Maps columns 2 and 4 of the shared field order; the callers set the ID from column 1, and
	 * column 3 (the system user) is not read.
	 */
	private void readRow(ResultSet rs, TransactionType tt) throws SQLException {
		tt.setFactoryDescription(rs.getString(2));
		tt.setTimestamp(rs.getTimestamp(4));
	}
}
