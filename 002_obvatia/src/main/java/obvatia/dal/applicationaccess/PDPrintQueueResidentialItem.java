/*
 * Maps label print jobs for residential items to and from PRINTQUEUERESIDENTIALITEM rows. The
 * constructor builds the base class's CREATE, LOAD, STORE, REMOVE and lock statements from the
 * shared COLUMNS list. create and store fill those statements through bindValues, and loadInfo
 * reads them back through read; both methods walk COLUMNS in the same order. queryJobs,
 * getCollection and loadInfo all read rows laid out by SELECT, so column positions depend on
 * COLUMNS alone. The other methods run targeted updates through execute (marking jobs processed,
 * attaching notes, pricing open jobs, recording invoice lines) or build a joined DTO listing.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOPrintQueueResidentialItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRINTQUEUERESIDENTIALITEM, the residential labels to print: one row per
 * print job of a residential item on a label printer, with its client delivery note, price and,
 * once invoiced, its invoice line. The label printers manager marks a job processed when printed.
 */
@Repository
public class PDPrintQueueResidentialItem extends PersistenceDelegate<PrintQueueResidentialItem> implements IPDPrintQueueResidentialItem {

	/** Columns after PRINTQUEUERESIDENTIALITEM_ID, in bind and read order. */
	private static final String COLUMNS = "UNIQUERESIDENTIALITEM_ID, CLIENT_ID, BUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, COSTCENTER_ID, "
			+ "CREATIONDATE, INVOICELINE_ID, LABELLAYOUT_ID, LABELPRINTER_ID, PRICE, PATCHPRICE, PATCHING, QUANTITY, CHARGEABLE, AMOUNT, "
			+ "CLIENTDELIVERYNOTE_ID, PREPRINTED, PROCESSED, STATIONNUMBER, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Puts the PQRI alias before each column by rewriting every comma separator. This places the
	 * job id at position 1 and the COLUMNS, in order, from position 2, which is where read starts.
	 * The trailing space lets callers append a where or order by clause directly.
	 */
	private static final String SELECT = "select PQRI.PRINTQUEUERESIDENTIALITEM_ID, PQRI." + COLUMNS.replace(", ", ", PQRI.")
			+ " from PRINTQUEUERESIDENTIALITEM PQRI ";

	/** Amount of a job: the label price when chargeable plus the patch price when patched, times the quantity. */
	private static final String AMOUNT = "QUANTITY * (case when CHARGEABLE = 'Y' then nvl(PRICE, 0) else 0 end "
			+ "+ case when PATCHING = 1 then nvl(PATCHPRICE, 0) else 0 end)";

	public PDPrintQueueResidentialItem() {
		// The placeholder count is 22: the id plus the 21 names in COLUMNS. Adding a column means
		// changing this number, bindValues and read together.
		CREATE = "insert into PRINTQUEUERESIDENTIALITEM (PRINTQUEUERESIDENTIALITEM_ID, " + COLUMNS + ") values (" + getParams(22) + ")";
		LOAD = SELECT + "where PQRI.PRINTQUEUERESIDENTIALITEM_ID = ?";
		// Turning each comma into " = ?," and appending " = ?" yields 21 assignments, one per
		// column, with the id as the 22nd parameter bound by store.
		STORE = "update PRINTQUEUERESIDENTIALITEM set " + COLUMNS.replace(",", " = ?,") + " = ? where PRINTQUEUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ?";
		// Locks the row and returns its last writer and timestamp, the last two columns that
		// bindValues writes.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PrintQueueResidentialItem pq, long sysUserID) throws Exception {
		// The id is fetched before binding so it can go into parameter 1. The object only receives
		// it after the insert succeeds, so a failed insert leaves its id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "PRINTQUEUERESIDENTIALITEM");
		stmt.setLong(1, id);
		// A missing creation date defaults to now and is written back to the object, so the object
		// and the CREATIONDATE ordering in getNotProcessedJobs see the same value.
		if (pq.getCreationDate() == null) {
			pq.setCreationDate(new Timestamp(System.currentTimeMillis()));
		}
		// Starting at 2 puts the 21 values in parameters 2 to 22, after the id.
		bindValues(stmt, pq, sysUserID, 2);
		stmt.executeUpdate();
		pq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PrintQueueResidentialItem pq, long sysUserID) throws Exception {
		// Starting at 1 fills the 21 SET parameters; the returned 22 is the position of the where
		// id.
		int col = bindValues(stmt, pq, sysUserID, 1);
		stmt.setLong(col, pq.getID());
		// Zero updated rows means the id no longer exists. It is reported as a SQLException
		// carrying the NO_DATA_FOUND code rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the 21 columns in COLUMNS order starting at col and returns the next free position.
	 * Example: starting at 2, the last value, TIMESTAMP, lands at 22 and 23 is returned. Any
	 * reordering here must be mirrored in COLUMNS and read.
	 */
	private int bindValues(PreparedStatement stmt, PrintQueueResidentialItem pq, long sysUserID, int col) throws SQLException {
		setId(stmt, col++, pq.getUniqueResidentialItem());
		setId(stmt, col++, pq.getClient());
		setId(stmt, col++, pq.getBusinessUnit());
		setId(stmt, col++, pq.getInvoicedBusinessUnit());
		setId(stmt, col++, pq.getCostCenter());
		stmt.setTimestamp(col++, pq.getCreationDate());
		setId(stmt, col++, pq.getInvoiceLine());
		setId(stmt, col++, pq.getLabelLayout());
		setId(stmt, col++, pq.getLabelPrinter());
		setDouble(stmt, col++, pq.getPrice());
		setDouble(stmt, col++, pq.getPatchPrice());
		stmt.setInt(col++, pq.getPatching());
		stmt.setInt(col++, pq.getQuantity());
		stmt.setString(col++, pq.isChargeable() ? "Y" : "N");
		stmt.setDouble(col++, pq.getAmount());
		// A note id of zero or less is stored as NULL; read turns NULL back into 0.
		if (pq.getClientDeliveryNoteID() > 0) {
			stmt.setLong(col++, pq.getClientDeliveryNoteID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setString(col++, pq.isPreprinted() ? "Y" : "N");
		stmt.setString(col++, pq.isProcessed() ? "Y" : "N");
		stmt.setString(col++, pq.getStationNumber());
		stmt.setLong(col++, sysUserID);
		// The same instant goes to the row and to the object, so the object's timestamp matches
		// what was written.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		pq.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	/**
	 * A null reference, or one with an id of zero or less, becomes NULL, so an unsaved object
	 * never produces a foreign key of 0.
	 */
	private static void setId(PreparedStatement stmt, int col, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0) {
			stmt.setLong(col, po.getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * Keeps a missing price NULL in the database rather than 0, and read preserves this with
	 * wasNull.
	 */
	private static void setDouble(PreparedStatement stmt, int col, Double value) throws SQLException {
		if (value != null) {
			stmt.setDouble(col, value.doubleValue());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * NULL becomes 0, the value read uses to mean no referenced object.
	 */
	private static long id(ResultSet rs, int col) throws SQLException {
		long id = rs.getLong(col);
		return rs.wasNull() ? 0 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueueResidentialItem pq) throws Exception {
		stmt.setLong(1, pq.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises the same NO_DATA_FOUND SQLException that store raises.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, pq);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 is the job id, so reading starts at 2 and follows COLUMNS exactly. Each referenced
	 * object is rebuilt from its id alone, or set to null when the id is 0 or NULL.
	 */
	private void read(ResultSet rs, PrintQueueResidentialItem pq) throws SQLException {
		int col = 2;
		long id = id(rs, col++);
		pq.setUniqueResidentialItem(id > 0 ? new UniqueResidentialItem(id) : null);
		id = id(rs, col++);
		pq.setClient(id > 0 ? new Client(id) : null);
		id = id(rs, col++);
		pq.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = id(rs, col++);
		pq.setInvoicedBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = id(rs, col++);
		pq.setCostCenter(id > 0 ? new CostCenter(id) : null);
		pq.setCreationDate(rs.getTimestamp(col++));
		id = id(rs, col++);
		pq.setInvoiceLine(id > 0 ? new InvoiceLine(id) : null);
		id = id(rs, col++);
		pq.setLabelLayout(id > 0 ? new LabelLayout(id) : null);
		id = id(rs, col++);
		pq.setLabelPrinter(id > 0 ? new LabelPrinter(id) : null);
		// getDouble yields 0 for NULL, so wasNull is checked to keep an unpriced job at null
		// instead of a price of 0.
		double price = rs.getDouble(col++);
		pq.setPrice(rs.wasNull() ? null : Double.valueOf(price));
		double patchPrice = rs.getDouble(col++);
		pq.setPatchPrice(rs.wasNull() ? null : Double.valueOf(patchPrice));
		pq.setPatching(rs.getInt(col++));
		pq.setQuantity(rs.getInt(col++));
		pq.setChargeable("Y".equals(rs.getString(col++)));
		// Amount, note id and user id have no null check, so NULL reads as 0.
		pq.setAmount(rs.getDouble(col++));
		pq.setClientDeliveryNoteID(rs.getLong(col++));
		pq.setPreprinted("Y".equals(rs.getString(col++)));
		pq.setProcessed("Y".equals(rs.getString(col++)));
		pq.setStationNumber(rs.getString(col++));
		pq.setSystemUserID(rs.getLong(col++));
		pq.setTimestamp(rs.getTimestamp(col++));
	}

	/** Jobs selected with SELECT; the condition follows the FROM clause. */
	private ArrayList<PrintQueueResidentialItem> queryJobs(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PrintQueueResidentialItem> list = new ArrayList<PrintQueueResidentialItem>();
		try {
			// The condition is appended after the FROM clause, so it must begin with where or
			// order by.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			// The params are bound in order to the placeholders of the condition.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueueResidentialItem pq = new PrintQueueResidentialItem(rs.getLong(1));
				read(rs, pq);
				list.add(pq);
			}
		} catch (Exception e) {
			// If handle returns normally, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Runs one statement and returns the affected row count, or 0 when a failure is passed to
	 * handle and handle returns.
	 */
	private int execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or an empty generated condition, lists all jobs by id without binding
		// anything.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return queryJobs("order by PQRI.PRINTQUEUERESIDENTIALITEM_ID");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + " order by PQRI.PRINTQUEUERESIDENTIALITEM_ID");
			// Binding uses the same criteria that produced the condition, so the placeholders
			// match.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueueResidentialItem pq = new PrintQueueResidentialItem(rs.getLong(1));
				read(rs, pq);
				list.add(pq);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Conditions name the columns (alias PQRI). */
	@Override
	public String getDBColumnByProperty(String property) {
		return property;
	}

	/** The jobs not printed yet on the label printers of the workstation's plant, oldest first. */
	@Override
	public ArrayList getNotProcessedJobs(long workStationId) throws ServerArchipelException {
		// The subquery limits jobs to printers whose plant is the workstation's plant. Ordering by
		// id after creation date breaks ties between jobs created at the same instant, which keeps
		// the print order stable.
		return queryJobs("where PQRI.PROCESSED = 'N' and PQRI.LABELPRINTER_ID in (select LP.LABELPRINTER_ID from LABELPRINTER LP, WORKSTATION W "
				+ "where W.WORKSTATION_ID = ? and LP.PLANT_ID = W.PLANT_ID) order by PQRI.CREATIONDATE, PQRI.PRINTQUEUERESIDENTIALITEM_ID", workStationId);
	}

	@Override
	public void setPrintQueueToProcessed(long printQueueResidentialItemId) throws ServerArchipelException {
		// Only PROCESSED and TIMESTAMP change, so SYSTEMUSER_ID keeps its previous writer. An
		// unknown id updates nothing and raises no error.
		execute("update PRINTQUEUERESIDENTIALITEM set PROCESSED = 'Y', TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?",
				new Timestamp(System.currentTimeMillis()), printQueueResidentialItemId);
	}

	@Override
	public void updateClientDeliveryNote(long printQueueResidentialItemId, long clientDeliveryNoteId) throws ServerArchipelException {
		// An id of zero or less is passed as null rather than as the number.
		execute("update PRINTQUEUERESIDENTIALITEM set CLIENTDELIVERYNOTE_ID = ?, TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?",
				clientDeliveryNoteId > 0 ? Long.valueOf(clientDeliveryNoteId) : null, new Timestamp(System.currentTimeMillis()), printQueueResidentialItemId);
	}

	/**
	 * Prices the not invoiced jobs of the client on the client delivery note (callers pass the
	 * note, the client, the label price and the patch price) and computes their amounts.
	 */
	@Override
	public void updateAllPrintQueueResidentialItem(long clientDeliveryNoteId, long clientId, double price, double patchPrice) throws ServerArchipelException {
		// Only jobs still without an invoice line are repriced, so invoiced jobs keep the prices
		// they were billed with.
		execute("update PRINTQUEUERESIDENTIALITEM set PRICE = ?, PATCHPRICE = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTE_ID = ? and CLIENT_ID = ? "
				+ "and INVOICELINE_ID is null", price, patchPrice, new Timestamp(System.currentTimeMillis()), clientDeliveryNoteId, clientId);
		// Must run after the first update because AMOUNT reads the new PRICE and PATCHPRICE.
		// Example: quantity 3, chargeable, price 2.50, patching 1 and patch price 0.75 give 3 *
		// (2.50 + 0.75) = 9.75, while a job neither chargeable nor patched gets 0. This statement
		// leaves TIMESTAMP as the first one set it.
		execute("update PRINTQUEUERESIDENTIALITEM set AMOUNT = " + AMOUNT + " where CLIENTDELIVERYNOTE_ID = ? and CLIENT_ID = ? and INVOICELINE_ID is null",
				clientDeliveryNoteId, clientId);
	}

	/** Sum of the amounts of the note's chargeable or patched jobs. */
	@Override
	public double getAmountForClientDeliveryNote(long clientDeliveryNoteId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The amount is recomputed from AMOUNT rather than read from the stored column, and
			// every job of the note counts, invoiced or not. Jobs neither chargeable nor patched
			// add 0.
			stmt = Transaction.getConnection().prepareStatement("select sum(" + AMOUNT + ") from PRINTQUEUERESIDENTIALITEM where CLIENTDELIVERYNOTE_ID = ?");
			DbUtils.bind(stmt, clientDeliveryNoteId);
			rs = stmt.executeQuery();
			// An aggregate returns one row. When no job has the note, sum gives NULL, which
			// getDouble reads as 0.
			return rs.next() ? rs.getDouble(1) : 0.0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0.0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The chargeable jobs of the given client delivery notes not invoiced yet, of the invoicing
	 * business unit when one is given (the flag also takes the jobs that are not chargeable).
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, ArrayList clientDeliveryNotes, boolean alsoNotChargeable) throws ServerArchipelException {
		// A null list yields an empty result.
		ArrayList<PrintQueueResidentialItem> lines = new ArrayList<PrintQueueResidentialItem>();
		if (clientDeliveryNotes == null) {
			return lines;
		}
		for (Object note : clientDeliveryNotes) {
			// Notes may be given as persistent objects or as numeric ids; any other element type
			// fails the cast.
			long noteID = note instanceof PersistentObject ? ((PersistentObject) note).getID() : ((Number) note).longValue();
			if (businessUnit != null) {
				// The flag is bound as 'Y' or 'N' and compared in SQL, so 'Y' makes the chargeable
				// test true for every row. One query runs per note, and results are appended in
				// note order, each block ordered by id.
				lines.addAll(queryJobs("where PQRI.CLIENTDELIVERYNOTE_ID = ? and PQRI.INVOICELINE_ID is null and (PQRI.CHARGEABLE = 'Y' or ? = 'Y') "
						+ "and PQRI.INVOICEBUSINESSUNIT_ID = ? order by PQRI.PRINTQUEUERESIDENTIALITEM_ID", noteID, alsoNotChargeable ? "Y" : "N",
						businessUnit.getID()));
			} else {
				// Without a business unit, the invoicing unit is not filtered.
				lines.addAll(queryJobs("where PQRI.CLIENTDELIVERYNOTE_ID = ? and PQRI.INVOICELINE_ID is null and (PQRI.CHARGEABLE = 'Y' or ? = 'Y') "
						+ "order by PQRI.PRINTQUEUERESIDENTIALITEM_ID", noteID, alsoNotChargeable ? "Y" : "N"));
			}
		}
		return lines;
	}

	/** Stores the invoice line of each invoiced job. */
	@Override
	public void setLinesToInvoiced(ArrayList lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object line : lines) {
			PrintQueueResidentialItem pq = (PrintQueueResidentialItem) line;
			// Each job is updated on its own. A job whose invoice line is null gets null written
			// to INVOICELINE_ID, and elements that are not jobs fail the cast.
			execute("update PRINTQUEUERESIDENTIALITEM set INVOICELINE_ID = ?, TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?",
					pq.getInvoiceLine() != null ? Long.valueOf(pq.getInvoiceLine().getID()) : null, new Timestamp(System.currentTimeMillis()), pq.getID());
		}
	}

	/** Fills in what the label line needs: the job's own columns and its item with the primary id. */
	@Override
	public void loadAdditionalPrintInformation(PrintQueueResidentialItem pq) throws ServerArchipelException {
		// Reloads the row by id; a job whose row is gone is left untouched.
		ArrayList<PrintQueueResidentialItem> found = queryJobs("where PQRI.PRINTQUEUERESIDENTIALITEM_ID = ?", pq.getID());
		if (found.isEmpty()) {
			return;
		}
		PrintQueueResidentialItem loaded = found.get(0);
		// References the caller already set are kept, and only missing ones are taken from the
		// row.
		if (pq.getUniqueResidentialItem() == null) {
			pq.setUniqueResidentialItem(loaded.getUniqueResidentialItem());
		}
		if (pq.getClient() == null) {
			pq.setClient(loaded.getClient());
		}
		if (pq.getLabelLayout() == null) {
			pq.setLabelLayout(loaded.getLabelLayout());
		}
		if (pq.getLabelPrinter() == null) {
			pq.setLabelPrinter(loaded.getLabelPrinter());
		}
		// The extra query runs only when the item's primary id is still null, and it fills nothing
		// else.
		if (pq.getUniqueResidentialItem() != null && pq.getUniqueResidentialItem().getPrimaryid() == null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select PRIMARYID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?");
				DbUtils.bind(stmt, pq.getUniqueResidentialItem().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					pq.getUniqueResidentialItem().setPrimaryid(rs.getString(1));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
	}

	/** The jobs of the client created on the given day or later, newest first. */
	@Override
	public ArrayList getPrintQueueResidentialItemsPerClient(long clientId, Date date) throws ServerArchipelException {
		// A null date becomes time 0, so all jobs of the client are returned.
		Timestamp from = new Timestamp(date == null ? 0L : date.getTime());
		return queryJobs("where PQRI.CLIENT_ID = ? and PQRI.CREATIONDATE >= ? order by PQRI.CREATIONDATE desc, PQRI.PRINTQUEUERESIDENTIALITEM_ID desc",
				clientId, from);
	}

	/** Stores the given jobs; with the flag set they are marked processed as well. */
	@Override
	public void updateAllPrintQueueResidentialItem(ArrayList items, boolean processed) throws ServerArchipelException {
		if (items == null) {
			return;
		}
		for (Object item : items) {
			PrintQueueResidentialItem pq = (PrintQueueResidentialItem) item;
			// With false, each job's processed flag is left as it is rather than cleared.
			if (processed) {
				pq.setProcessed(true);
			}
			// One store call runs per job, in list order.
			store(pq);
		}
	}

	@Override
	public ArrayList<DTOPrintQueueResidentialItem> getDTOCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<DTOPrintQueueResidentialItem> list = new ArrayList<DTOPrintQueueResidentialItem>();
		String where = sc == null ? null : getSQLWhere(sc);
		// The criteria are optional; without a condition, no where clause is added and nothing is
		// bound.
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Left outer joins keep jobs whose client, item, printer, layout, unit or note is
			// missing, and those fields come back null. The unit joined is BUSINESSUNIT_ID, not
			// the invoicing unit.
			stmt = Transaction.getConnection().prepareStatement("select PQRI.PRINTQUEUERESIDENTIALITEM_ID, PQRI.CREATIONDATE, PQRI.PROCESSED, PQRI.QUANTITY, "
					+ "PQRI.STATIONNUMBER, C.CLIENTNUMBER, C.NAME, URI.PRIMARYID, LP.CODE, LP.DESCRIPTION, LL.CODE, BU.CODE, BU.DESCRIPTION, PQRI.AMOUNT, "
					+ "CDN.CLIENTDELIVERYNOTENUMBER from PRINTQUEUERESIDENTIALITEM PQRI "
					+ "left outer join CLIENT C on C.CLIENT_ID = PQRI.CLIENT_ID "
					+ "left outer join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = PQRI.UNIQUERESIDENTIALITEM_ID "
					+ "left outer join LABELPRINTER LP on LP.LABELPRINTER_ID = PQRI.LABELPRINTER_ID "
					+ "left outer join LABELLAYOUT LL on LL.LABELLAYOUT_ID = PQRI.LABELLAYOUT_ID "
					+ "left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PQRI.BUSINESSUNIT_ID "
					+ "left outer join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = PQRI.CLIENTDELIVERYNOTE_ID "
					+ (hasWhere ? "where " + where : "") + " order by PQRI.CREATIONDATE desc, PQRI.PRINTQUEUERESIDENTIALITEM_ID desc");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position in select order, so the select list and these
				// setters must change together.
				int col = 1;
				DTOPrintQueueResidentialItem dto = new DTOPrintQueueResidentialItem(rs.getLong(col++));
				dto.setCreationDate(rs.getTimestamp(col++));
				dto.setProcessed("Y".equals(rs.getString(col++)));
				dto.setQuantity(rs.getInt(col++));
				dto.setStationNr(rs.getString(col++));
				// Client number and note number read as 0 when the join found nothing.
				dto.setClientNr(rs.getLong(col++));
				dto.setClientName(rs.getString(col++));
				dto.setResidentialItemPrimaryID(rs.getString(col++));
				dto.setLabelPrinterCode(rs.getString(col++));
				dto.setLabelPrinterDesc(rs.getString(col++));
				dto.setLabelLayoutCode(rs.getString(col++));
				dto.setBusinessUnitCode(rs.getString(col++));
				dto.setBusinessUnitDesc(rs.getString(col++));
				dto.setAmount(rs.getDouble(col++));
				dto.setClientDeliveryNoteNr(rs.getLong(col++));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
