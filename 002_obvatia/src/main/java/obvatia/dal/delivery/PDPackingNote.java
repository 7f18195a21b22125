/*
 * Reads and writes PACKINGNOTE rows and answers the note queries of IPDPackingNote. The inherited
 * create, store and load paths run the SQL texts built in the constructor, and read and
 * columnValues keep one column order for them; note lines go through the line delegate after each
 * create and store. Most other queries pass a where text and its values to notes, which runs the
 * core select and turns each row into a PackingNote. Status filters come from notCancelled,
 * inProgress and processed, each of which binds STATUS_TYPE where its text lands. Print and export
 * paths then fill the referenced objects with extra queries in withPrintInfo and
 * withLinePrintInfo.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ExportInfoVO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.LinenAssist.PackingNoteStruct;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import static obvatia.dal.delivery.PackingNotePDHelper.*;

/**
 * Persistence delegate for PACKINGNOTE rows (packing notes and delivery notes). The core columns are
 * read and written in the order of {@link #COLUMNS}; the other queries of the interface select the
 * notes through {@link #notes(String, Object...)} or read single values through the small helpers
 * at the end of the class. All values are bound as parameters.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	/** Columns of a packing note after PACKINGNOTE_ID, in the order they are read and bound. */
	private static final String COLUMNS = "NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, "
			+ "PLANTDEPARTMENT_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, STATUS_ID, EMPLOYEE_ID, "
			+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, INVOICESTATUS, DELIVERYDATE, "
			+ "PRODUCTIONDATE, ORIGINALDATE, ENDDATEFORUSE, RETURNDATELOAN, DEADLINE, ORIGIN, SEQUENCENUMBER, OCCUPANCY, "
			+ "CONTAINERS_NUMBER, NUMBEROFCOLLI, NOOFGARMENTSINLOCKER, NOOFLOCKERS, LOADSEQUENCENR, COMBINEDTRANSPORTATIONNR, "
			+ "PACKINGNOTEREPORTTYPE, REFERENCENUMBER, REMARK, PNREMARK, FREEOFCHARGEREASON_ID, TRANSPORTARTICLE_ID, "
			+ "SALESNOTE_ID, STRAIGHTEVENRETURN, CLEANRETURN, DELIVERYREMARK, SHOWONINVOICEAPPENDIX, EMAILMAYBESENT, "
			+ "LINKEDNOTE, PICKLISTPRINTED, BULKPACKINGNOTE_ID, CONSIGNMENTNOTE_ID, CORRECTEDNOTENUMBER, CGPWORKSTATION_ID, "
			+ "REDUCEFACTOR, STANDARDDELIVERYINCLUDED, CLEANROOMBATCH, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Must equal the number of names in COLUMNS (56) and the length of the array columnValues
	 * builds; CREATE binds one more value for the id, and read moves through 57 indexes.
	 */
	private static final int COLUMN_COUNT = 56;

	/** Core select of a note, alias PN; the callers append the where clause. */
	private static final String SELECT = "select PN.PACKINGNOTE_ID, " + COLUMNS.replaceAll("([A-Z_]+)", "PN.$1")
			+ " from PACKINGNOTE PN ";

	/** Status type of the packing note statuses. */
	private static final String STATUS_TYPE = "PN";

	/** Bag tags created per customer during the current packing note generation. */
	private Hashtable<Long, ArrayList<BagTag>> btCreatedPerCust = new Hashtable<Long, ArrayList<BagTag>>();

	/**
	 * Builds the SQL texts the inherited create, store, remove and load paths run. The pattern
	 * [A-Z_]+ matches each column name, so STORE becomes 'NOTENUMBER = ?, CUSTOMER_ID = ?, ...'
	 * with the id as the last value. A column added to COLUMNS must hold only uppercase letters
	 * and underscores, or the pattern splits it and a digit would land after the '= ?'.
	 */
	public PDPackingNote() {
		CREATE = "insert into PACKINGNOTE (PACKINGNOTE_ID, " + COLUMNS + ") values (" + getParams(COLUMN_COUNT + 1) + ")";
		STORE = "update PACKINGNOTE set " + COLUMNS.replaceAll("([A-Z_]+)", "$1 = ?") + " where PACKINGNOTE_ID = ?";
		REMOVE = "delete from PACKINGNOTE where PACKINGNOTE_ID = ?";
		LOAD = SELECT + " where PN.PACKINGNOTE_ID = ?";
		// Reads the audit columns of the row while locking it with for update until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ? for update";
	}

	/*
	 * core: read, create, store, load
	 */

	/**
	 * Reads the core columns from the given index on (the first one is PACKINGNOTE_ID); returns the
	 * index after the last column read.
	 */
	private int read(ResultSet rs, PackingNote pn, int i) throws SQLException {
		// Index i follows the order of SELECT: the id first, then COLUMNS. A column added to
		// COLUMNS needs its read here at the same position, or every later value shifts by one.
		// For a NULL foreign key getLong returns 0, so the '> 0' tests turn NULL and 0 alike into
		// a null reference; each such test reads the column twice before i moves on.
		pn.setID(rs.getLong(i++));
		pn.setNoteNumber(rs.getLong(i++));
		pn.setCustomer(rs.getLong(i) > 0 ? new Customer(rs.getLong(i)) : null); i++;
		pn.setDepartment(rs.getLong(i) > 0 ? new Department(rs.getLong(i)) : null); i++;
		pn.setDistributionPoint(rs.getLong(i) > 0 ? new DistributionPoint(rs.getLong(i)) : null); i++;
		pn.setDeliveryPoint(rs.getLong(i) > 0 ? new DeliveryPoint(rs.getLong(i)) : null); i++;
		pn.setPlantDepartment(rs.getLong(i) > 0 ? new PlantDepartment(rs.getLong(i)) : null); i++;
		pn.setRoute(rs.getLong(i) > 0 ? new Route(rs.getLong(i)) : null); i++;
		pn.setRouteControl(rs.getLong(i) > 0 ? new RouteControl(rs.getLong(i)) : null); i++;
		pn.setStop(rs.getLong(i) > 0 ? new Stop(rs.getLong(i)) : null); i++;
		pn.setStopNumber(rs.getInt(i++));
		pn.setStatus(rs.getLong(i) > 0 ? new Status(rs.getLong(i)) : null); i++;
		pn.setEmployee(rs.getLong(i) > 0 ? new Employee(rs.getLong(i)) : null); i++;
		pn.setProcessBU(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		pn.setInvoiceBU(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		pn.setInternalProcessingBU(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		pn.setInvoiceStatus(rs.getInt(i++));
		pn.setDeliveryDate(rs.getDate(i++));
		pn.setProductionDate(rs.getDate(i++));
		pn.setOriginalDate(rs.getDate(i++));
		pn.setEndDateForUse(rs.getDate(i++));
		pn.setReturnDateLoan(rs.getDate(i++));
		// DEADLINE is read as a timestamp and only its time of day is kept as a Time; columnValues
		// turns it back into a Timestamp for binding.
		Timestamp deadline = rs.getTimestamp(i++);
		pn.setDeadline(deadline == null ? null : new Time(deadline.getTime()));
		pn.setOrigin(rs.getInt(i++));
		pn.setSequenceNumber(rs.getByte(i++));
		pn.setOccupancy(rs.getShort(i++));
		pn.setContainersNumber(rs.getInt(i++));
		pn.setNumberOfColli(rs.getInt(i++));
		pn.setNoOfGarmentsInLocker(rs.getInt(i++));
		pn.setNoOfLockers(rs.getInt(i++));
		pn.setLoadSequenceNr(rs.getInt(i++));
		pn.setCombinedTransportationNr(rs.getInt(i++));
		pn.setPackingNoteReportType(rs.getShort(i++));
		pn.setReferenceNumber(rs.getString(i++));
		pn.setRemark(rs.getString(i++));
		pn.setPnRemark(rs.getString(i++));
		pn.setFreeOfChargeReason(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		pn.setTransportArticle(rs.getLong(i) > 0 ? new TransportArticle(rs.getLong(i)) : null); i++;
		pn.setSalesNote(rs.getLong(i) > 0 ? new WorkOrder(rs.getLong(i)) : null); i++;
		// Flag columns count as true only for the value 1; NULL reads as 0, and 0 or any other
		// number gives false.
		pn.setStraightEvenReturn(rs.getInt(i++) == 1);
		pn.setCleanReturn(rs.getInt(i++) == 1);
		pn.setDeliveryRemark(rs.getInt(i++) == 1);
		pn.setShowOnInvoiceAppendix(rs.getInt(i++) == 1);
		pn.setEmailMayBeSent(rs.getInt(i++) == 1);
		pn.setLinkedNote(rs.getInt(i++) == 1);
		pn.setPickListPrinted(rs.getInt(i++) == 1);
		// The bulk and consignment ids stay plain numbers, with 0 for NULL; columnValues writes a
		// value of 0 or less back as NULL.
		pn.setBulkPackingNoteID(rs.getLong(i++));
		pn.setConsignmentNoteID(rs.getLong(i++));
		pn.setCorrectedNoteNumber(rs.getInt(i++));
		pn.setCgpWorkstation(rs.getLong(i) > 0 ? new Workstation(rs.getLong(i)) : null); i++;
		pn.setReduceFactor(rs.getInt(i++));
		pn.setStandardDeliveryIncluded(rs.getInt(i++));
		pn.setCleanroomBatch(rs.getInt(i++) == 1);
		pn.setCreationSystemUserID(rs.getLong(i++));
		pn.setCreationTimestamp(rs.getTimestamp(i++));
		pn.setSystemUserID(rs.getLong(i++));
		pn.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	/**
	 * Binding value for a reference: a missing object, or one not stored yet (id 0 or less),
	 * becomes null, so the foreign key is written as NULL instead of 0.
	 */
	private static Long id(PersistentObject po) {
		return (po == null || po.getID() <= 0) ? null : Long.valueOf(po.getID());
	}

	/**
	 * Values of the core columns (without the id) in the order of COLUMNS.
	 */
	private Object[] columnValues(PackingNote pn, long sysUserID, Timestamp now) {
		// The creation user and time keep the note's own values once set and fall back to the
		// current user and now for a new note. The last two entries are always the current user
		// and now, so every create and store updates the audit columns. Example: storing a note
		// created by user 7 as user 9 writes CREATIONSYSTEMUSER_ID 7 and SYSTEMUSER_ID 9.
		return new Object[] { pn.getNoteNumber(), id(pn.getCustomer()), id(pn.getDepartment()), id(pn.getDistributionPoint()),
				id(pn.getDeliveryPoint()), id(pn.getPlantDepartment()), id(pn.getRoute()), id(pn.getRouteControl()),
				id(pn.getStop()), pn.getStopNumber(), id(pn.getStatus()), id(pn.getEmployee()), id(pn.getProcessBU()),
				id(pn.getInvoiceBU()), id(pn.getInternalProcessingBU()), pn.getInvoiceStatus(), pn.getDeliveryDate(),
				pn.getProductionDate(), pn.getOriginalDate(), pn.getEndDateForUse(), pn.getReturnDateLoan(),
				pn.getDeadline() == null ? null : new Timestamp(pn.getDeadline().getTime()), pn.getOrigin(),
				pn.getSequenceNumber(), pn.getOccupancy(), pn.getContainersNumber(), pn.getNumberOfColli(),
				pn.getNoOfGarmentsInLocker(), pn.getNoOfLockers(), pn.getLoadSequenceNr(), pn.getCombinedTransportationNr(),
				pn.getPackingNoteReportType(), pn.getReferenceNumber(), pn.getRemark(), pn.getPnRemark(),
				id(pn.getFreeOfChargeReason()), id(pn.getTransportArticle()), id(pn.getSalesNote()),
				pn.isStraightEvenReturn(), pn.isCleanReturn(), pn.isDeliveryRemark(), pn.isShowOnInvoiceAppendix(),
				pn.isEmailMayBeSent(), pn.isLinkedNote(), pn.isPickListPrinted(),
				pn.getBulkPackingNoteID() > 0 ? Long.valueOf(pn.getBulkPackingNoteID()) : null,
				pn.getConsignmentNoteID() > 0 ? Long.valueOf(pn.getConsignmentNoteID()) : null, pn.getCorrectedNoteNumber(),
				id(pn.getCgpWorkstation()), pn.getReduceFactor(), pn.getStandardDeliveryIncluded(), pn.isCleanroomBatch(),
				pn.getCreationSystemUserID() > 0 ? pn.getCreationSystemUserID() : sysUserID,
				pn.getCreationTimestamp() != null ? pn.getCreationTimestamp() : now, sysUserID, now };
	}

	@Override
	public long create(PreparedStatement stmt, PackingNote pn, long sysUserID) throws Exception {
		// The id is taken before the insert and bound as the first value, with the core columns
		// following from index 2. The note gets the id only after executeUpdate returns, so a
		// failed insert leaves the object without one.
		long newID = getTableNextID("PACKINGNOTE");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, newID);
		int i = 2;
		for (Object value : columnValues(pn, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.executeUpdate();
		pn.setID(newID);
		pn.setSystemUserID(sysUserID);
		pn.setTimestamp(now);
		// columnValues already wrote now and sysUserID into the creation columns when the note had
		// no creation time, so the object is given the same values the row holds.
		if (pn.getCreationTimestamp() == null) {
			pn.setCreationTimestamp(now);
			pn.setCreationSystemUserID(sysUserID);
		}
		return newID;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNote pn, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The core values take indexes 1 to 56 and the id the last index, 57, which matches the
		// where clause of STORE.
		int i = 1;
		for (Object value : columnValues(pn, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.setLong(i, pn.getID());
		// A count of 0 means no row has the id. It is raised as NO_DATA_FOUND, and the audit
		// fields of the object stay unchanged because the setters below are not reached.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pn.setSystemUserID(sysUserID);
		pn.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNote pn) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, pn.getID());
			rs = stmt.executeQuery();
			// LOAD selects by primary key, so at most one row comes back; an absent row is raised
			// as NO_DATA_FOUND instead of leaving the note unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, pn, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Columns of the note properties that selection criteria name; a property path such as
	 * "customer.id" names the id column of the customer.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// A trailing '.id' is dropped first, so 'route' and 'route.id' give the same column. The
		// default case uppercases the property, so 'noteNumber' gives PN.NOTENUMBER. The business
		// units have their own cases because their property names do not uppercase to their column
		// names. The lower-case names map to subselects or expressions, and 'cleanreturn' compares
		// as 'Y' or 'N'.
		String name = property.endsWith(".id") ? property.substring(0, property.length() - 3) : property;
		switch (name) {
		case "id":
			return "PN.PACKINGNOTE_ID";
		case "processBU":
			return "PN.PROCESSBUSINESSUNIT_ID";
		case "invoiceBU":
			return "PN.INVOICEBUSINESSUNIT_ID";
		case "internalProcessingBU":
			return "PN.INTERNALPROCESSINGBU_ID";
		case "customer":
		case "department":
		case "distributionPoint":
		case "deliveryPoint":
		case "plantDepartment":
		case "route":
		case "routeControl":
		case "stop":
		case "status":
		case "employee":
		case "transportArticle":
		case "freeOfChargeReason":
		case "salesNote":
		case "cgpWorkstation":
			// Uppercasing plus '_ID' gives the foreign key column: 'distributionPoint' gives
			// PN.DISTRIBUTIONPOINT_ID and 'freeOfChargeReason' gives PN.FREEOFCHARGEREASON_ID.
			return "PN." + name.toUpperCase() + "_ID";
		case "bulkPackingNoteID":
			return "PN.BULKPACKINGNOTE_ID";
		case "consignmentNoteID":
			return "PN.CONSIGNMENTNOTE_ID";
		case "statuscode":
			return "(select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID)";
		case "statustype":
			return "(select S.STATUSTYPE from STATUS S where S.STATUS_ID = PN.STATUS_ID)";
		case "routenumber":
			return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PN.ROUTE_ID)";
		case "customernumber":
			return "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = PN.CUSTOMER_ID)";
		case "distributionpointnumber":
			return "(select DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID)";
		case "cleanreturn":
			return "(case when PN.CLEANRETURN = 1 then 'Y' else 'N' end)";
		default:
			return "PN." + name.toUpperCase();
		}
	}

	@Override
	public ArrayList<PackingNote> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
		// getSQLWhere builds the condition from the criteria with its own placeholders. 'where
		// 0=0' lets that condition be appended with 'and', and values are bound only when a
		// condition exists. When the criteria give no condition, every note is read, ordered by
		// note number.
		String where = getSQLWhere(criteria);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> result = new ArrayList<PackingNote>();
		try {
			stmt = con.prepareStatement(SELECT + " where 0=0" + (where != null ? " and " + where : "") + " order by PN.NOTENUMBER");
			if (where != null) {
				doBindVariables(stmt, criteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNote pn = new PackingNote();
				read(rs, pn, 1);
				result.add(pn);
			}
		} catch (SQLException e) {
			// SQL errors are passed to the server exception handler; the result set and statement
			// are closed in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads the customer, department, distribution point and status of the note, which the
	 * progress messages and the screens show (names, numbers and codes).
	 */
	@Override
	public void loadDetails(PackingNote pn) throws ServerArchipelException {
		// genericLoadInfo fills each reference in place; references the note does not have are
		// skipped.
		if (pn.getCustomer() != null) {
			genericLoadInfo(pn.getCustomer());
		}
		if (pn.getDepartment() != null) {
			genericLoadInfo(pn.getDepartment());
		}
		if (pn.getDistributionPoint() != null) {
			genericLoadInfo(pn.getDistributionPoint());
			// callers reach the note's (loaded) department and customer through its distribution point
			Department dep = pn.getDistributionPoint().getDepartment();
			// The objects are swapped only when the ids agree. The department and customer seen
			// through the distribution point are then the same instances as the note's own, so a
			// change made through one path shows through the other.
			if (dep != null && pn.getDepartment() != null && dep.getID() == pn.getDepartment().getID()) {
				pn.getDistributionPoint().setDepartment(pn.getDepartment());
				if (pn.getCustomer() != null && pn.getDepartment().getCustomer() != null
						&& pn.getDepartment().getCustomer().getID() == pn.getCustomer().getID()) {
					pn.getDepartment().setCustomer(pn.getCustomer());
				}
			}
		}
		if (pn.getStatus() != null) {
			genericLoadInfo(pn.getStatus());
		}
	}

	/**
	 * Removes the lines of the note before the note itself.
	 */
	@Override
	protected void actionsBeforeRemovePO(long packingNoteID) throws ServerArchipelException {
		// The lines go first so that no PACKINGNOTELINE row is left pointing at the note when its
		// row is removed.
		exec("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/**
	 * Line delegate through which this class loads and stores all note lines.
	 */
	private IPDPackingNoteLine pdPackingNoteLine;

	/**
	 * The lines of a new note are created with it.
	 */
	@Override
	protected void actionsAfterCreatePO(PackingNote pn) throws ServerArchipelException {
		// Runs after the insert, when the note already has the id that storeLines hands to the
		// line delegate.
		storeLines(pn);
	}

	@Override
	protected void actionsAfterCreatePO(PackingNote pn, boolean withExtraInfoSet) throws ServerArchipelException {
		storeLines(pn);
	}

	/**
	 * The lines of the note (created, changed or flagged 'D' for removal) are stored with it.
	 */
	@Override
	protected void actionsAfterStorePO(PackingNote pn) throws ServerArchipelException {
		storeLines(pn);
	}

	/**
	 * A null or empty line list stores nothing. Each line gets the note set first, so storeAll
	 * receives lines that point at their owning note.
	 */
	private void storeLines(PackingNote pn) throws ServerArchipelException {
		ArrayList<PackingNoteLine> lines = pn.getAllPackingNoteLines();
		if (lines == null || lines.isEmpty()) {
			return;
		}
		for (PackingNoteLine line : lines) {
			line.setPackingNote(pn);
		}
		pdPackingNoteLine.storeAll(pn.getID(), lines);
	}

	/*
	 * collections
	 */

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria criteria, boolean withDetails) throws ServerArchipelException {
		// With details, each note's lines are loaded in their own query, one query per note.
		ArrayList<PackingNote> notes = getCollection(criteria);
		if (withDetails) {
			for (PackingNote pn : notes) {
				pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
			}
		}
		return notes;
	}

	@Override
	public <U> ArrayList<U> dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException {
		return (ArrayList<U>) dynamicGetCollection(criteria, false);
	}

	@Override
	public ArrayList getCollectionForCancel(SelectionCriteria criteria, boolean withLines) throws ServerArchipelException {
		return dynamicGetCollection(criteria, withLines);
	}

	@Override
	public ArrayList getCollectionForCleanUp(boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate,
			boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
		// Bind order follows the text: the date, the status type, then the status codes that fill
		// the in-list. Origin 16 marks bulk notes, the same value getDetailsCollection and
		// existsBulkPackingNotes test; without deleteBulk or deleteBin those notes are left out.
		// Example: processed and cancelled with both flags off gives codes 30 and 40 and two extra
		// origin conditions.
		ArrayList<Object> codes = statusCodes(processed, inProgress, cancelled);
		StringBuilder where = new StringBuilder("PN.DELIVERYDATE < ? and PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE in (")
				.append(marks(codes)).append("))");
		if (!deleteBulk) {
			where.append(" and PN.ORIGIN <> 16");
		}
		if (!deleteBin) {
			// bin notes have origin 7, as DeliveryMgr.addBinDeliveryNote makes them
			where.append(" and PN.ORIGIN <> 7");
		}
		return notes(where.toString(), args(deliveryDate, STATUS_TYPE, codes));
	}

	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria criteria) throws ServerArchipelException {
		// Each note becomes a DTONumber of its id and note number, in note number order.
		ArrayList result = new ArrayList();
		for (PackingNote pn : getCollection(criteria)) {
			result.add(new DTONumber(pn.getID(), pn.getNoteNumber()));
		}
		return result;
	}

	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Filters in memory: all notes of the criteria are read, and only those with a sales note
		// are kept.
		for (PackingNote pn : getCollection(criteria)) {
			if (pn.getSalesNote() != null) {
				result.add(pn);
			}
		}
		return result;
	}

	@Override
	public ArrayList<PackingNote> getCollectionForSearchField(CallbackObject progress, SelectionCriteria criteria,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		ArrayList<PackingNote> result = new ArrayList<PackingNote>();
		for (PackingNote pn : getCollection(criteria)) {
			// A note without a status passes the status test. containsID accepts status objects or
			// plain numbers in the list. The origin list may hold Integer or Long values, since
			// both are tried; [16L] keeps a note of origin 16, while a Double 16.0 would match
			// none.
			boolean statusOk = possibleStatuses == null || possibleStatuses.isEmpty() || pn.getStatus() == null
					|| containsID(possibleStatuses, pn.getStatus().getID());
			boolean originOk = possibleOrigins == null || possibleOrigins.isEmpty()
					|| possibleOrigins.contains(Integer.valueOf(pn.getOrigin())) || possibleOrigins.contains(Long.valueOf(pn.getOrigin()));
			if (statusOk && originOk) {
				result.add(pn);
			}
		}
		return result;
	}

	private static boolean containsID(List values, long id) {
		for (Object value : values) {
			// Matches a persistent object by its id or a number by its long value; other element
			// types never match.
			if ((value instanceof PersistentObject && ((PersistentObject) value).getID() == id)
					|| (value instanceof Number && ((Number) value).longValue() == id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ArrayList getDynamicCollectionForSearchField(CallbackObject progress, SelectionCriteria criteria,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		return getCollectionForSearchField(progress, criteria, possibleStatuses, possibleOrigins);
	}

	@Override
	public ArrayList getDetailsCollection(SelectionCriteria criteria, boolean bulk) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		for (PackingNote pn : getCollection(criteria)) {
			// bulk keeps the notes of origin 16, otherwise only notes of all other origins are
			// kept; lines are loaded only for the notes kept.
			if (bulk == (pn.getOrigin() == 16)) {
				pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
				result.add(pn);
			}
		}
		return result;
	}

	@Override
	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria criteria) throws ServerArchipelException {
		return getCollection(criteria);
	}

	/*
	 * single notes
	 */

	@Override
	public void loadPackingNoteStatus(PackingNote pn) throws ServerArchipelException {
		// Refreshes only the status, timestamp, origin and user of the note from the row. The loop
		// body returns on the first row, so the handler below runs only when no row exists.
		for (Object[] row : rows("select STATUS_ID, TIMESTAMP, ORIGIN, SYSTEMUSER_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", pn.getID())) {
			pn.setStatus(row[0] == null ? null : new Status(num(row[0])));
			pn.setTimestamp((Timestamp) row[1]);
			pn.setOrigin((int) num(row[2]));
			pn.setSystemUserID(num(row[3]));
			return;
		}
		// Unlike the single lookups that return null, this reports a missing note as
		// NO_DATA_FOUND.
		ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
	}

	@Override
	public void loadDetailsForContainerScan(PackingNote pn) throws ServerArchipelException {
		// load fills the core columns through LOAD, then the loaded lines replace any lines the
		// note had.
		load(pn);
		pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
	}

	private PackingNote loaded(long packingNoteID) throws ServerArchipelException {
		// Lookup by primary key through notes; null when no note has the id.
		ArrayList<PackingNote> found = notes("PN.PACKINGNOTE_ID = ?", packingNoteID);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PackingNote loadInfoForErrorMessage(long packingNoteID) throws ServerArchipelException {
		return loaded(packingNoteID);
	}

	@Override
	public PackingNote loadInfoForOrderForm(long packingNoteID) throws ServerArchipelException {
		PackingNote pn = loaded(packingNoteID);
		if (pn != null) {
			// Lines are loaded only when the note exists; a null note is returned as is.
			pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(packingNoteID));
		}
		return pn;
	}

	@Override
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
		// Found by number, so when numbers repeat the note with the highest id is used. Its lines
		// come from the container shipping query of the line delegate, not from loadAll.
		PackingNote pn = getPackingNoteByNumber(packingNoteNumber);
		if (pn != null) {
			pn.setAllPackingNoteLines(pdPackingNoteLine.loadLinesForContainerShipping(pn.getID()));
		}
		return pn;
	}

	@Override
	public void loadAndExportPackingNotesToCSV(List<Long> packingNoteIDs, ExportDeliveryNoteToCSV exporter) throws ServerArchipelException {
		// Each id is loaded with its lines, filled with print references for the note and its
		// lines, and handed to the exporter; ids without a note are skipped silently.
		for (Long packingNoteID : packingNoteIDs) {
			PackingNote pn = loadInfoForOrderForm(packingNoteID);
			if (pn != null) {
				withPrintInfo(pn);
				withLinePrintInfo(pn.getAllPackingNoteLines());
				exporter.exportPackingNote(pn);
			}
		}
	}

	/**
	 * Fills what exports and prints of a note show of its references: the customer (number, name,
	 * extra name, visit address, language, master account with its relation, export flag), which is also the
	 * customer of the department and the delivery point; the department number (and the department of
	 * the distribution point); the distribution
	 * point number with its cost center code; the delivery point code; the process and invoice unit
	 * codes with the process unit's region; the route number and description; the plant department
	 * code and description; the transport article description and the free-of-charge reason code.
	 */
	private PackingNote withPrintInfo(PackingNote pn) throws ServerArchipelException {
		// One query by primary key with only left joins, so the loop runs once when the note
		// exists, even with references missing, and absent joins give null columns. Values are
		// taken by index: 26 to 28 (zip code, customer language id and code) sit at the end of the
		// select rather than next to the other address and customer columns. A new column must go
		// after them, or the indexes must move. Without a session language, -1 is bound for the
		// description join.
		Language language = getSession().getCurrentLanguage();
		for (Object[] r : PackingNotePDHelper.rows("select C.CUSTOMERNUMBER, C.NAME, C.EXTRANAME1, C.MASTERACCOUNT_ID, MA.CUSTOMERNUMBER, "
				+ "C.MASTERACCOUNTRELATION, C.EXPORTDELNOTEINFO, C.VISITADDRESS_ID, A.STREET, A.STREET2, A.CITY, D.DEPARTMENTNUMBER, "
				+ "DP.DISTRIBUTIONPOINTNUMBER, CC.COSTCENTER_ID, CC.CODE, DLP.CODE, PBU.CODE, PBU.REGION_ID, RG.CODE, IBU.CODE, RT.ROUTENUMBER, "
				+ "RT.DESCRIPTION, PD.CODE, PD.DESCRIPTION, TAD.DESCRIPTION, FOC.CODE, A.ZIPCODE, C.LANGUAGE_ID, L.CODE from PACKINGNOTE PN "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join LANGUAGES L on L.LANGUAGE_ID = C.LANGUAGE_ID left join CUSTOMER MA on MA.CUSTOMER_ID = C.MASTERACCOUNT_ID "
				+ "left join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID "
				+ "left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "left join COSTCENTER CC on CC.COSTCENTER_ID = DP.COSTCENTER_ID left join DELIVERYPOINT DLP on DLP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID "
				+ "left join BUSINESSUNIT PBU on PBU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID left join REGION RG on RG.REGION_ID = PBU.REGION_ID "
				+ "left join BUSINESSUNIT IBU on IBU.BUSINESSUNIT_ID = PN.INVOICEBUSINESSUNIT_ID left join ROUTE RT on RT.ROUTE_ID = PN.ROUTE_ID "
				+ "left join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID left join TRANSPORTARTICLE_DESC TAD on "
				+ "TAD.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID and TAD.LANGUAGE_ID = ? left join REASONCODE FOC on "
				+ "FOC.REASONCODE_ID = PN.FREEOFCHARGEREASON_ID where PN.PACKINGNOTE_ID = ?", language == null ? -1L : language.getID(), pn.getID())) {
			// Only references the note already holds are filled; none is created here. The
			// customer object is then set on the department and the delivery point, so all three
			// share one instance.
			Customer customer = pn.getCustomer();
			if (customer != null) {
				customer.setNumber(num(r[0]));
				customer.setName((String) r[1]);
				customer.setExtraname1((String) r[2]);
				// The master account, and below it the visit address and language, are created
				// only when their ids are present in the row.
				if (r[3] != null) {
					MasterAccount masterAccount = new MasterAccount(num(r[3]));
					masterAccount.setNumber(num(r[4]));
					customer.setMasterAccount(masterAccount);
				}
				customer.setMasterAccountRelation((int) num(r[5]));
				// The export flag is true only for the string 'Y'; NULL and any other value give
				// false.
				customer.setExportDelNoteInfo("Y".equals(r[6]));
				if (r[7] != null) {
					Address address = new Address(num(r[7]));
					address.setStreet((String) r[8]);
					address.setStreet2((String) r[9]);
					address.setCity((String) r[10]);
					address.setZipCode((String) r[26]);
					customer.setVisitAddress(address);
				}
				if (r[27] != null) {
					Language customerLanguage = new Language(num(r[27]));
					customerLanguage.setCode((String) r[28]);
					customer.setLanguage(customerLanguage);
				}
			}
			if (pn.getDepartment() != null) {
				pn.getDepartment().setNumber(num(r[11]));
				pn.getDepartment().setCustomer(customer);
			}
			if (pn.getDistributionPoint() != null) {
				// The distribution point is given the note's department, which carries the
				// customer set just above.
				pn.getDistributionPoint().setDepartment(pn.getDepartment());
				pn.getDistributionPoint().setDistributionPointNumber(num(r[12]));
				if (r[13] != null) {
					CostCenter costCenter = new CostCenter(num(r[13]));
					costCenter.setCode((String) r[14]);
					pn.getDistributionPoint().setCostCenter(costCenter);
				}
			}
			if (pn.getDeliveryPoint() != null) {
				pn.getDeliveryPoint().setCode((String) r[15]);
				pn.getDeliveryPoint().setCustomer(customer);
			}
			if (pn.getProcessBU() != null) {
				pn.getProcessBU().setCode((String) r[16]);
				if (r[17] != null) {
					Region region = new Region(num(r[17]));
					region.setCode((String) r[18]);
					pn.getProcessBU().setRegion(region);
				}
			}
			if (pn.getInvoiceBU() != null) {
				pn.getInvoiceBU().setCode((String) r[19]);
			}
			if (pn.getRoute() != null) {
				pn.getRoute().setRouteNumber((int) num(r[20]));
				pn.getRoute().setDescription((String) r[21]);
			}
			if (pn.getPlantDepartment() != null) {
				pn.getPlantDepartment().setCode((String) r[22]);
				pn.getPlantDepartment().setDescription((String) r[23]);
			}
			// A transport article description is added only when one exists in the session
			// language.
			if (pn.getTransportArticle() != null && r[24] != null) {
				pn.getTransportArticle().addDescription(new DescriptionObject('X', language, (String) r[24]));
			}
			if (pn.getFreeOfChargeReason() != null) {
				pn.getFreeOfChargeReason().setCode((String) r[25]);
			}
		}
		return pn;
	}

	/**
	 * Fills what exports and prints of note lines show: the codes and descriptions (in the session's
	 * language) of the product, size and finishing method, the codes and descriptions of the
	 * adjustment and free-of-charge reasons, and the invoice number.
	 */
	private void withLinePrintInfo(List<?> lines) throws ServerArchipelException {
		// A null list does nothing. One query runs per line, with the language id bound five times
		// for the five description subselects, before the line id. The list must hold only
		// PackingNoteLine objects, because each element is cast.
		if (lines == null) {
			return;
		}
		Language language = getSession().getCurrentLanguage();
		long languageID = language == null ? -1L : language.getID();
		for (Object o : lines) {
			PackingNoteLine pnl = (PackingNoteLine) o;
			for (Object[] r : PackingNotePDHelper.rows("select P.CODE, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and "
					+ "LANGUAGE_ID = ?), S.CODE, (select DESCRIPTION from SIZEDEFINITION_DESC where SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and "
					+ "LANGUAGE_ID = ?), F.CODE, (select DESCRIPTION from FINISHINGMETHOD_DESC where FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and "
					+ "LANGUAGE_ID = ?), AR.CODE, (select DESCRIPTION from REASONCODE_DESC where REASONCODE_ID = AR.REASONCODE_ID and LANGUAGE_ID = ?), "
					+ "FR.CODE, (select DESCRIPTION from REASONCODE_DESC where REASONCODE_ID = FR.REASONCODE_ID and LANGUAGE_ID = ?), IH.INVOICENUMBER "
					+ "from PACKINGNOTELINE PNL left join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID left join SIZEDEFINITION S on "
					+ "S.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID left join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID "
					+ "left join REASONCODE AR on AR.REASONCODE_ID = PNL.ADJUSTMENTREASON_ID left join REASONCODE FR on "
					+ "FR.REASONCODE_ID = PNL.FREEOFCHARGEREASON_ID left join INVOICEHEADER IH on IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID "
					+ "where PNL.PACKINGNOTELINE_ID = ?", languageID, languageID, languageID, languageID, languageID, pnl.getID())) {
				// Each reference of the line is filled only when the line holds it. Codes come
				// from the joined rows, and descriptions are added only when the language has one
				// (see describe).
				if (pnl.getProduct() != null) {
					pnl.getProduct().setCode((String) r[0]);
					describe(pnl.getProduct(), language, r[1]);
				}
				if (pnl.getSizeDefinition() != null) {
					pnl.getSizeDefinition().setCode((String) r[2]);
					describe(pnl.getSizeDefinition(), language, r[3]);
				}
				if (pnl.getFinishingMethod() != null) {
					pnl.getFinishingMethod().setCode((String) r[4]);
					describe(pnl.getFinishingMethod(), language, r[5]);
				}
				if (pnl.getAdjustmentReason() != null) {
					pnl.getAdjustmentReason().setCode((String) r[6]);
					describe(pnl.getAdjustmentReason(), language, r[7]);
				}
				if (pnl.getFreeOfChargeReason() != null) {
					pnl.getFreeOfChargeReason().setCode((String) r[8]);
					describe(pnl.getFreeOfChargeReason(), language, r[9]);
				}
				if (pnl.getInvoiceHeader() != null) {
					pnl.getInvoiceHeader().setInvoiceNumber(num(r[10]));
				}
			}
		}
	}

	/** Adds a description in the language when there is one. */
	private static void describe(PersistentObjectDesc object, Language language, Object description) {
		// A missing description leaves the object's descriptions unchanged rather than adding an
		// empty one.
		if (description != null) {
			object.addDescription(new DescriptionObject('X', language, (String) description));
		}
	}

	@Override
	public PackingNote getLastNote(long clientLocationID) throws ServerArchipelException {
		// clientLocationID is matched against the distribution point. All notes of the point are
		// read and the first is kept: the latest delivery date and, on that date, the highest note
		// number.
		ArrayList<PackingNote> found = notes("PN.DISTRIBUTIONPOINT_ID = ? order by PN.DELIVERYDATE desc, PN.NOTENUMBER desc", clientLocationID);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
		// Returns the smallest note number above the given one. A plant department of 0 or less
		// matches any, because the first '? <= 0' is then true. This pattern recurs throughout:
		// each optional filter binds its value twice, once for the test and once for the
		// comparison. Example: 500 with department 3 finds the next number above 500 in department
		// 3.
		ArrayList<PackingNote> found = notes("PN.NOTENUMBER > ? and (? <= 0 or PN.PLANTDEPARTMENT_ID = ?) order by PN.NOTENUMBER",
				noteNumber, plantDepartmentID, plantDepartmentID);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
		// Note numbers can repeat; the highest id wins.
		ArrayList<PackingNote> found = notes("PN.NOTENUMBER = ? order by PN.PACKINGNOTE_ID desc", noteNumber);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException {
		PackingNote pn = loaded(packingNoteID);
		// Loaded by id and filled with the print references; null when the note is missing.
		return pn == null ? null : withPrintInfo(pn);
	}

	@Override
	/**
	 * The note with what a container label shows: the distribution point's department with its
	 * customer (number and name), and the route with its number and driver (employee number).
	 */
	public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingNoteID) throws ServerArchipelException {
		PackingNote pn = loaded(packingNoteID);
		if (pn == null) {
			return null;
		}
		// Without a distribution point, -1 is bound in place of an id, and the loop uses the point
		// only for a returned row; the route query below works the same way. The joins are inner,
		// so a point without department or customer leaves the note's distribution point
		// unchanged.
		for (Object[] row : PackingNotePDHelper.rows("select D.DEPARTMENT_ID, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from DISTRIBUTIONPOINT DP "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "where DP.DISTRIBUTIONPOINT_ID = ?", pn.getDistributionPoint() == null ? -1L : pn.getDistributionPoint().getID())) {
			// A new department and customer replace what the distribution point held. They carry
			// only the ids, the customer number (0 when NULL) and the name.
			Customer customer = new Customer(((Number) row[1]).longValue());
			customer.setNumber(row[2] == null ? 0L : ((Number) row[2]).longValue());
			customer.setName((String) row[3]);
			Department department = new Department(((Number) row[0]).longValue());
			department.setCustomer(customer);
			pn.getDistributionPoint().setDepartment(department);
		}
		for (Object[] row : PackingNotePDHelper.rows("select R.ROUTENUMBER, R.DRIVER_ID, E.EMPLOYEENUMBER from ROUTE R "
				+ "left join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID where R.ROUTE_ID = ?", pn.getRoute() == null ? -1L : pn.getRoute().getID())) {
			// A NULL route number becomes 0. The driver is set only when the route has one, with
			// employee number 0 when the employee row is missing through the left join.
			pn.getRoute().setRouteNumber(row[0] == null ? 0 : ((Number) row[0]).intValue());
			if (row[1] != null) {
				Employee driver = new Employee(((Number) row[1]).longValue());
				driver.setEmployeeNumber(row[2] == null ? 0L : ((Number) row[2]).longValue());
				pn.getRoute().setDriver(driver);
			}
		}
		return pn;
	}

	@Override
	public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		// Returns the first note of the customer on the date that has a line of the product and
		// size; a finishing method of 0 or less accepts any method. Returns null when none
		// matches.
		ArrayList<PackingNote> found = notes("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and exists (select 1 from PACKINGNOTELINE PNL "
				+ "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? "
				+ "and (? <= 0 or PNL.FINISHINGMETHOD_ID = ?))", customerID, deliveryDate, productID, sizeID, finishingMethodID, finishingMethodID);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public long getLatestPNForPackingTS(String workstationCode, long businessUnitID) throws ServerArchipelException {
		// the packing station puts the scans made at it (scan station) on its notes, which carry no
		// workstation of their own; a note of the workstation's sort box carries it
		return Math.max(oneLong("select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, WORKSTATION W where PN.CGPWORKSTATION_ID = W.WORKSTATION_ID "
				+ "and W.CODE = ? and PN.PROCESSBUSINESSUNIT_ID = ?", workstationCode, businessUnitID),
				oneLong("select max(DS.PACKINGNOTE_ID) from DELIVERYSCAN DS where DS.SCANSTATION = ? and DS.BUSINESSUNIT_ID = ?", workstationCode,
						businessUnitID));
	}

	@Override
	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException {
		// An id of 0 or less gives null rather than a Language object.
		long languageID = oneLong("select C.LANGUAGE_ID from PACKINGNOTE PN, CUSTOMER C where PN.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "and PN.PACKINGNOTE_ID = ?", packingNoteID);
		return languageID > 0 ? new Language(languageID) : null;
	}

	@Override
	/**
	 * The oldest invoicing cut-off date of the customer's activities that the articles on the note
	 * belong to (through their product group), as PDCustomerActivities.getMinCutOffDateForPackingNote
	 * finds it for the lines of a note; null when none.
	 */
	public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
		return oneDate("select min(CA.CUTOFFDATE) from CUSTOMERACTIVITIES CA, PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? "
				+ "and CA.CUSTOMER_ID = PN.CUSTOMER_ID and CA.ACTIVITY_ID in (select PG.ACTIVITY_ID from PACKINGNOTELINE PNL, PRODUCT P, "
				+ "PRODUCTGROUP PG where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and P.PRODUCT_ID = PNL.PRODUCT_ID "
				+ "and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID)", packingNoteID);
	}

	@Override
	public double getTheoreticalWeightOfPackingNote(long packingNoteID, boolean size) throws ServerArchipelException {
		// with size: the weight of the article in the line's size (PRODUCTSIZE), else of the article
		String weight = size ? "coalesce(PS.THEORETICALWEIGHT, P.THEORETICALWEIGHT, 0)" : "coalesce(P.THEORETICALWEIGHT, 0)";
		return oneDouble("select sum(PNL.DELIVEREDAMOUNT * " + weight + ") from PACKINGNOTELINE PNL join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
				+ "left join PRODUCTSIZE PS on PS.PRODUCT_ID = PNL.PRODUCT_ID and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
				+ "where PNL.PACKINGNOTE_ID = ?", packingNoteID);
	}

	@Override
	public String getNoteNumbers(ArrayList<Long> packingNoteIDs) throws ServerArchipelException {
		StringBuilder numbers = new StringBuilder();
		// Numbers are sorted ascending and joined with ', ', for example '1001, 1002, 1010'; no
		// matching note gives an empty string.
		for (Object[] row : rows("select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID in (" + marks(packingNoteIDs)
				+ ") order by NOTENUMBER", args(packingNoteIDs))) {
			numbers.append(numbers.length() > 0 ? ", " : "").append(num(row[0]));
		}
		return numbers.toString();
	}

	@Override
	public String getCustomerWithWrongReduceFactor(ArrayList<Long> packingNoteIDs, int defaultReduceFactor) throws ServerArchipelException {
		StringBuilder customers = new StringBuilder();
		// A note passes when its reduce factor is NULL, 0 or the default. The customers of the
		// other notes are listed once each. Example: with default 3 and notes with factors 0, 3
		// and 5, only the customer of the note with 5 is listed.
		for (Object[] row : rows("select distinct C.CUSTOMERNUMBER from PACKINGNOTE PN, CUSTOMER C where PN.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "and PN.PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ") and coalesce(PN.REDUCEFACTOR, 0) not in (0, ?)",
				args(packingNoteIDs, defaultReduceFactor))) {
			customers.append(customers.length() > 0 ? ", " : "").append(row[0]);
		}
		// null when every note fits: the linen smoothener refuses the run on any non-null answer
		return customers.length() == 0 ? null : customers.toString();
	}

	@Override
	public String getDelInfoForPDAEU(Stop stop, Plant plant, RouteControl routeControl, double version) throws ServerArchipelException {
		// One record per note of the stop on the route control, in note number order: note number,
		// customer id (empty when there is no customer) and delivery date in the date's toString
		// form, each record ended by CR LF.
		StringBuilder info = new StringBuilder();
		for (PackingNote pn : notes("PN.STOP_ID = ? and PN.ROUTECONTROL_ID = ? order by PN.NOTENUMBER", stop.getID(), routeControl.getID())) {
			info.append(pn.getNoteNumber()).append(';').append(pn.getCustomer() == null ? "" : String.valueOf(pn.getCustomer().getID()))
					.append(';').append(pn.getDeliveryDate()).append("\r\n");
		}
		return info.toString();
	}

	@Override
	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(String stopListForRoutesDownloaded) throws ServerArchipelException {
		ArrayList<Object> stopIDs = new ArrayList<Object>();
		// The ids come as a comma list, and blank entries are skipped: '12, 15,,' gives 12 and 15.
		// A non-numeric entry throws NumberFormatException from Long.valueOf.
		for (String stopID : stopListForRoutesDownloaded.split(",")) {
			if (stopID.trim().length() > 0) {
				stopIDs.add(Long.valueOf(stopID.trim()));
			}
		}
		List<DeliveryPickUpDTO> result = new ArrayList<DeliveryPickUpDTO>();
		// One DTO per note line, through inner joins with the line and the product; each DTO is
		// marked as a delivery.
		for (Object[] row : rows("select PN.PACKINGNOTE_ID, PN.STOP_ID, PN.CUSTOMER_ID, PN.NOTENUMBER, PNL.PRODUCT_ID, P.CODE, "
				+ "PNL.DELIVEREDAMOUNT from PACKINGNOTE PN, PACKINGNOTELINE PNL, PRODUCT P where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
				+ "and P.PRODUCT_ID = PNL.PRODUCT_ID and PN.STOP_ID in (" + marks(stopIDs) + ")", args(stopIDs))) {
			DeliveryPickUpDTO dto = new DeliveryPickUpDTO();
			dto.setPackingNoteID(num(row[0]));
			dto.setStopID(num(row[1]));
			dto.setCustomerID(num(row[2]));
			dto.setNoteNumber(num(row[3]));
			dto.setProductID(num(row[4]));
			dto.setProductCode((String) row[5]);
			dto.setQuantityDelivered((int) num(row[6]));
			dto.setDelivery(true);
			result.add(dto);
		}
		return result;
	}

	@Override
	public ArrayList<PackingNote> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException {
		// Returns all notes of the customer on the latest delivery date that customer has. The
		// customer id is bound twice, once for the outer filter and once for the subselect.
		return notes("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE = (select max(X.DELIVERYDATE) from PACKINGNOTE X where X.CUSTOMER_ID = ?)",
				customerID, customerID);
	}

	@Override
	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteID) throws ServerArchipelException {
		// A bulk note carries its own id as BULKPACKINGNOTE_ID (see setBulkPackingNote), so the
		// note itself is excluded and only the notes linked to it remain.
		return notes("PN.BULKPACKINGNOTE_ID = ? and PN.PACKINGNOTE_ID <> ?", packingNoteID, packingNoteID);
	}

	@Override
	public List<DTONumber> getBulkPackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<DTONumber>();
		// distinct collapses several given notes of the same bulk note into one entry of id and
		// number.
		for (Object[] row : rows("select distinct B.PACKINGNOTE_ID, B.NOTENUMBER from PACKINGNOTE PN, PACKINGNOTE B "
				+ "where PN.BULKPACKINGNOTE_ID = B.PACKINGNOTE_ID and PN.PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ")", args(packingNoteIDs))) {
			result.add(new DTONumber(num(row[0]), num(row[1])));
		}
		return result;
	}

	@Override
	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkPackingNoteIDs) throws ServerArchipelException {
		// The list is bound twice, once for each in-list in order, so bulk notes that point at
		// themselves are not returned as their own children.
		return longs("select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID in (" + marks(bulkPackingNoteIDs)
				+ ") and PACKINGNOTE_ID not in (" + marks(bulkPackingNoteIDs) + ")", args(bulkPackingNoteIDs, bulkPackingNoteIDs));
	}

	@Override
	public ArrayList getAllForExportToPassePartout(Date minDate, Date maxDate) throws ServerArchipelException {
		// between includes both dates. Each note gets its print references, its lines and their
		// print references, which costs several queries per note.
		ArrayList<PackingNote> found = notes("PN.DELIVERYDATE between ? and ? order by PN.DELIVERYDATE, PN.NOTENUMBER", minDate, maxDate);
		for (PackingNote pn : found) {
			withPrintInfo(pn);
			pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
			withLinePrintInfo(pn.getAllPackingNoteLines());
		}
		return found;
	}

	@Override
	public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Only the ids are read, so each BagTag carries nothing else.
		for (Object id : longs("select BAGTAG_ID from BAGTAG where PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ")", args(packingNoteIDs))) {
			result.add(new BagTag((Long) id));
		}
		return result;
	}

	@Override
	public ArrayList getBagTagsForRouteControls(ArrayList routeControlIDs, String minPlantDepartment, String maxPlantDepartment)
			throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Bind order is the route control ids, then the range values only when the range condition
		// was added; plantDepartmentRange and rangeArgs must agree on this.
		for (Object id : longs("select BT.BAGTAG_ID from BAGTAG BT, PACKINGNOTE PN where BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
				+ "and PN.ROUTECONTROL_ID in (" + marks(routeControlIDs) + ")" + plantDepartmentRange(minPlantDepartment, maxPlantDepartment),
				args(routeControlIDs, rangeArgs(minPlantDepartment, maxPlantDepartment)))) {
			result.add(new BagTag((Long) id));
		}
		return result;
	}

	@Override
	/**
	 * The bundled lines (bundle quantity above 0) of the notes of the route controls in the plant
	 * department range, as the bundle tags print them: each line with its product, size and
	 * finishing codes and descriptions, and with its note filled with the references a print shows
	 * and the route control (original driving date and route number).
	 */
	public ArrayList getBundlePackingNotesForRouteControls(ArrayList routeControlIDs, String minPlantCode, String maxPlantCode)
			throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// The route control ids fill the in-list and the range values follow. pn.getRouteControl()
		// is non-null here because the filter requires a route control.
		for (PackingNote pn : notes("PN.ROUTECONTROL_ID in (" + marks(routeControlIDs) + ") and exists (select 1 from PACKINGNOTELINE PNL where "
				+ "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.BUNDLEQTY > 0)" + plantDepartmentRange(minPlantCode, maxPlantCode),
				args(routeControlIDs, rangeArgs(minPlantCode, maxPlantCode)))) {
			withPrintInfo(pn);
			for (Object[] r : PackingNotePDHelper.rows("select RC.ORIGINALDRIVINGDATE, RC.DRIVINGDATE, R.ROUTE_ID, R.ROUTENUMBER from ROUTECONTROL RC "
					+ "left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where RC.ROUTECONTROL_ID = ?", pn.getRouteControl().getID())) {
				// When the original driving date is NULL, the driving date stands in for it. A new
				// Route replaces whatever the route control held.
				pn.getRouteControl().setOriginalDrivingDate(toDate(r[0] != null ? r[0] : r[1]));
				pn.getRouteControl().setDrivingDate(toDate(r[1]));
				Route route = new Route(num(r[2]));
				route.setRouteNumber((int) num(r[3]));
				pn.getRouteControl().setRoute(route);
			}
			// Only bundled lines are kept, each pointing at the filled note; their print
			// references are filled together after all notes.
			for (PackingNoteLine pnl : pdPackingNoteLine.loadAll(pn.getID())) {
				if (pnl.getBundleQty() > 0) {
					pnl.setPackingNote(pn);
					result.add(pnl);
				}
			}
		}
		withLinePrintInfo(result);
		return result;
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnas(long routeControlID) throws ServerArchipelException {
		// Notes whose pick list is not printed yet (PICKLISTPRINTED 0), in stop order.
		return notes("PN.ROUTECONTROL_ID = ? and PN.PICKLISTPRINTED = 0 order by PN.STOPNUMBER", routeControlID);
	}

	@Override
	public ArrayList getCollectionFromVCreatePickListRscPnps(long routeControlID, long stockRoomID) throws ServerArchipelException {
		// Notes whose pick list is printed (PICKLISTPRINTED 1), in stop order.
		return notes("PN.ROUTECONTROL_ID = ? and PN.PICKLISTPRINTED = 1 order by PN.STOPNUMBER", routeControlID);
	}

	@Override
	public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList packingNoteIDs, boolean passNumbers) throws ServerArchipelException {
		// passNumbers decides whether the list holds note numbers or note ids; the same list is
		// bound in both cases.
		ArrayList<PackingNote> found = notes((passNumbers ? "PN.NOTENUMBER" : "PN.PACKINGNOTE_ID") + " in (" + marks(packingNoteIDs)
				+ ") order by PN.NOTENUMBER", args(packingNoteIDs));
		for (PackingNote pn : found) {
			withPrintInfo(pn);
		}
		return found;
	}

	@Override
	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAscending) throws ServerArchipelException {
		// Only the stop order follows sortAscending; within a stop, note numbers stay ascending.
		return notes("PN.ROUTECONTROL_ID = ? order by PN.STOPNUMBER " + (sortAscending ? "asc" : "desc") + ", PN.NOTENUMBER", routeControlID);
	}

	@Override
	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException {
		// Notes on the route of the route control and on its driving date that no route control
		// holds yet. The route control id is bound twice, and the status type goes last because
		// notCancelled sits last in the text.
		return notes("PN.ROUTECONTROL_ID is null and PN.ROUTE_ID = (select RC.ROUTE_ID from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) "
				+ "and PN.DELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) and " + notCancelled(),
				routeControl.getID(), routeControl.getID(), STATUS_TYPE);
	}

	@Override
	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
		ArrayList<PackingNote> found = notes("PN.PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ") order by PN.NOTENUMBER", args(packingNoteIDs));
		for (PackingNote pn : found) {
			withPrintInfo(pn);
		}
		return found;
	}

	@Override
	public ArrayList getPackingNotesForDeletedTestInvoices(ArrayList invoiceHeaderIDs) throws ServerArchipelException {
		return notes("PN.PACKINGNOTE_ID in (select PNL.PACKINGNOTE_ID from PACKINGNOTELINE PNL where PNL.INVOICEHEADER_ID in ("
				+ marks(invoiceHeaderIDs) + "))", args(invoiceHeaderIDs));
	}

	@Override
	public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter writer, FileWriter log) throws ServerArchipelException {
		// Each note is written through the export's own line writer (delivery date; customer number;
		// reference; total delivered amount; note number), which also adds the log line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		long written = 0;
		// Bind order is the plant id, then the status type for notCancelled. EXPORTED is not
		// changed here; updateExportedPackingNotes sets it under the same conditions.
		for (PackingNote pn : notes("PN.EXPORTED = 0 and PN.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU "
				+ "where BU.PLANT_ID = ?) and " + notCancelled() + " order by PN.NOTENUMBER", plant.getID(), STATUS_TYPE)) {
			// A note without customer or delivery point gets new objects with id 0, and the
			// customer query is then run for id 0.
			Customer customer = new Customer(pn.getCustomer() == null ? 0 : pn.getCustomer().getID());
			for (Object[] row : rows("select C.CUSTOMERNUMBER, C.LEGACYCUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = ?", customer.getID())) {
				customer.setNumber(num(row[0]));
				customer.setLegacyCustomerNumber((String) row[1]);
			}
			DeliveryPoint deliveryPoint = new DeliveryPoint(pn.getDeliveryPoint() == null ? 0 : pn.getDeliveryPoint().getID());
			deliveryPoint.setCustomer(customer);
			pn.setDeliveryPoint(deliveryPoint);
			// The sum is wrapped in coalesce, so exactly one row comes back, with 0 for a note
			// without lines, and get(0) always has a row.
			pn.setTotalAmount(num(rows("select coalesce(sum(DELIVEREDAMOUNT), 0) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", pn.getID()).get(0)[0]));
			ExportDeliveryNotes.writeLineinLogs(sdf, pn, writer, log);
			written++;
		}
		return written;
	}

	@Override
	public ArrayList getPackingNotesForInvoices() throws ServerArchipelException {
		// Not-invoiced (status 0) processed notes, grouped by customer and ordered by delivery
		// date within each customer.
		return notes("PN.INVOICESTATUS = 0 and " + processed() + " order by PN.CUSTOMER_ID, PN.DELIVERYDATE", STATUS_TYPE);
	}

	@Override
	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNoteIDs) throws ServerArchipelException {
		return getPackingNotesForContainerStickerLST(packingNoteIDs);
	}

	@Override
	public ArrayList getPackingNotesForRouteControls(ArrayList routeControlIDs, String minPlantDepartment, String maxPlantDepartment,
			boolean fromGeneration) throws ServerArchipelException {
		// Bind order is the route control ids, then the optional range values, then the status
		// type, as the three parts appear in the text.
		return notes("PN.ROUTECONTROL_ID in (" + marks(routeControlIDs) + ")" + plantDepartmentRange(minPlantDepartment, maxPlantDepartment)
				+ " and " + notCancelled() + " order by PN.STOPNUMBER, PN.NOTENUMBER",
				args(routeControlIDs, rangeArgs(minPlantDepartment, maxPlantDepartment), STATUS_TYPE));
	}

	@Override
	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerID, long productID, long sizeID)
			throws ServerArchipelException {
		List<DTOPackingNoteStackCheck> result = new ArrayList<DTOPackingNoteStackCheck>();
		// Every filter is optional: ids of 0 or less and a null search name drop their condition.
		// The name matches by prefix without regard to case, so 'ab' binds 'AB%' against
		// upper(C.NAME). One DTO is made per note line, and only new or in-progress notes are
		// included.
		for (Object[] row : rows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.CUSTOMER_ID, C.NAME, PN.DELIVERYDATE, PNL.PRODUCT_ID, "
				+ "PNL.SIZEDEFINITION_ID, PNL.DELIVEREDAMOUNT from PACKINGNOTE PN, PACKINGNOTELINE PNL, CUSTOMER C "
				+ "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and C.CUSTOMER_ID = PN.CUSTOMER_ID and (? <= 0 or PN.CUSTOMER_ID = ?) "
				+ "and (? <= 0 or PNL.PRODUCT_ID = ?) and (? <= 0 or PNL.SIZEDEFINITION_ID = ?) and (? is null or upper(C.NAME) like ?) "
				+ "and " + inProgress() + " order by PN.NOTENUMBER", customerID, customerID, productID, productID, sizeID, sizeID,
				searchName, searchName == null ? null : searchName.toUpperCase() + "%", STATUS_TYPE)) {
			DTOPackingNoteStackCheck dto = new DTOPackingNoteStackCheck();
			dto.setPackingNoteID(num(row[0]));
			dto.setNoteNumber(num(row[1]));
			dto.setCustomerID(num(row[2]));
			dto.setCustomerName((String) row[3]);
			dto.setDeliveryDate(toDate(row[4]));
			dto.setProductID(num(row[5]));
			dto.setSizeID(num(row[6]));
			dto.setQuantity((int) num(row[7]));
			result.add(dto);
		}
		return result;
	}

	@Override
	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException {
		return notes("PN.STOP_ID = ? order by PN.NOTENUMBER", stop.getID());
	}

	@Override
	public ArrayList getPackingNotesForTransportCost(ArrayList workOrderIDs, Date startDate, Date endDate) throws ServerArchipelException {
		return notes("PN.SALESNOTE_ID in (" + marks(workOrderIDs) + ") and PN.DELIVERYDATE between ? and ?", args(workOrderIDs, startDate, endDate));
	}

	@Override
	public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteIDs) throws ServerArchipelException {
		return getPackingNotesForContainerStickerLST(packingNoteIDs);
	}

	@Override
	public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteIDs) throws ServerArchipelException {
		return getPackingNotesForContainerStickerLST(packingNoteIDs);
	}

	@Override
	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList<DTOPackingNote> result = new ArrayList<DTOPackingNote>();
		for (PackingNote pn : getCollection(criteria)) {
			// Customer and process unit become 0 when the note has none.
			DTOPackingNote dto = new DTOPackingNote(pn.getID());
			dto.setCustomerID(pn.getCustomer() == null ? 0 : pn.getCustomer().getID());
			dto.setDeliveryDate(pn.getDeliveryDate());
			dto.setOrigin(pn.getOrigin());
			dto.setReferenceNumber(pn.getReferenceNumber());
			dto.setProcessBUId(pn.getProcessBU() == null ? 0 : pn.getProcessBU().getID());
			result.add(dto);
		}
		return result;
	}

	@Override
	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNoteIDs,
			SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList<DTOLinenSmoothenerQuantities> result = new ArrayList<DTOLinenSmoothenerQuantities>();
		// Quantities are summed per product and size over all given notes. The quantity to deliver
		// also becomes the starting available quantity, and the summed standard amount goes to
		// qtyNotReducible.
		for (Object[] row : rows("select PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, sum(PNL.TOBEDELIVEREDAMOUNT), sum(PNL.STANDARDAMOUNT) "
				+ "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ") group by PNL.PRODUCT_ID, "
				+ "PNL.SIZEDEFINITION_ID", args(packingNoteIDs))) {
			DTOLinenSmoothenerQuantities dto = new DTOLinenSmoothenerQuantities();
			dto.setProductID(num(row[0]));
			dto.setSizeID(num(row[1]));
			dto.setQtyToDeliver((int) num(row[2]));
			dto.setQtyNotReducible((int) num(row[3]));
			dto.setQtyAvailable((int) num(row[2]));
			result.add(dto);
		}
		return result;
	}

	/*
	 * checks
	 */

	@Override
	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
		// Same check without the not-cancelled filter, so cancelled notes count too.
		return arePackingNotesForCustomerRouteDate(customerID, routeID, drivingDate, false);
	}

	@Override
	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, boolean onlyNotCancelled)
			throws ServerArchipelException {
		// The status type is bound only when the not-cancelled condition is appended, so the array
		// holds three or four values.
		return exists("select 1 from PACKINGNOTE PN where PN.CUSTOMER_ID = ? and PN.ROUTE_ID = ? and PN.DELIVERYDATE = ?"
				+ (onlyNotCancelled ? " and " + notCancelled() : ""), onlyNotCancelled ? new Object[] { customerID, routeID, drivingDate, STATUS_TYPE }
				: new Object[] { customerID, routeID, drivingDate });
	}

	@Override
	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
		// A missing note and a cancelled note both give false.
		return exists("select 1 from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and " + notCancelled(), packingNoteID, STATUS_TYPE);
	}

	@Override
	public boolean containsWiperBox(long packingNoteID, boolean isBDE) throws ServerArchipelException {
		// True when any line of the note has a put-up type above 0, the same test as
		// hasLinesWithPutup.
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.PUTUPTYPE > 0", packingNoteID);
	}

	@Override
	public boolean existOtherPNNotCompleted(long packingNoteID, List<String> packingNotesFound, String referenceNumber)
			throws ServerArchipelException {
		// the other notes of the consignment: the customer and delivery date of the note, with its
		// reference number only when one is given (the bag tag confirmation passes none)
		String sql = "select PN.NOTENUMBER from PACKINGNOTE PN, PACKINGNOTE P where P.PACKINGNOTE_ID = ? and PN.CUSTOMER_ID = P.CUSTOMER_ID "
				+ "and PN.DELIVERYDATE = P.DELIVERYDATE and PN.PACKINGNOTE_ID <> P.PACKINGNOTE_ID and " + inProgress();
		// The reference-number form adds one more value after the status type; the join leaves out
		// the note's own id.
		List<Object[]> found = referenceNumber == null ? rows(sql + " order by PN.NOTENUMBER", packingNoteID, STATUS_TYPE)
				: rows(sql + " and PN.REFERENCENUMBER = ? order by PN.NOTENUMBER", packingNoteID, STATUS_TYPE, referenceNumber);
		// When a list is given, it receives the note numbers as strings, added to what it already
		// holds.
		if (packingNotesFound != null) {
			for (Object[] row : found) {
				packingNotesFound.add(String.valueOf(num(row[0])));
			}
		}
		return !found.isEmpty();
	}

	@Override
	public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
		// Origin 16 marks bulk notes; a department of 0 or less matches any department of the
		// customer.
		return exists("select 1 from PACKINGNOTE PN where PN.CUSTOMER_ID = ? and (? <= 0 or PN.DEPARTMENT_ID = ?) and PN.ORIGIN = 16 and "
				+ inProgress(), customerID, departmentID, departmentID, STATUS_TYPE);
	}

	@Override
	public boolean existsNotInvoicedDeliveryNote(long customerID, long weighingCategoryID, Date endDate, int invoiceMethod)
			throws ServerArchipelException {
		// As for weighing tickets, a weighing category above 0 limits the check to notes with a line
		// of a product of that category.
		return exists("select 1 from PACKINGNOTE PN where PN.CUSTOMER_ID = ? and PN.DELIVERYDATE <= ? and PN.INVOICESTATUS = 0 and "
				+ processed() + " and (? <= 0 or exists (select 1 from PACKINGNOTELINE PNL, PRODUCT P where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
				+ "and P.PRODUCT_ID = PNL.PRODUCT_ID and P.WEIGHINGCATEGORY_ID = ?))", customerID, endDate, STATUS_TYPE, weighingCategoryID,
				weighingCategoryID);
	}

	@Override
	public boolean hasAnyLinesNotBulk(long packingNoteID) throws ServerArchipelException {
		// Compares the line's own origin with 16, not the note's origin.
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.ORIGIN <> 16", packingNoteID);
	}

	@Override
	public boolean hasLines(long packingNoteID) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?", packingNoteID);
	}

	@Override
	public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.PUTUPTYPE > 0", packingNoteID);
	}

	@Override
	public boolean hasShortagesForReport(long bulkPackingNoteID) throws ServerArchipelException {
		// A line delivered below its to-be-delivered amount counts as a shortage; a NULL amount
		// never compares true.
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.DELIVEREDAMOUNT < PNL.TOBEDELIVEREDAMOUNT",
				bulkPackingNoteID);
	}

	/**
	 * True when an article on the note is soil counted for the note's customer (given customer, any
	 * when not above 0): its product list line (of the line's size, or without size) active on the
	 * delivery date (the note's when not given) has a soil count method.
	 */
	@Override
	public boolean hasSoilCountProducts(long packingNoteID, long customerID, Date deliveryDate) throws ServerArchipelException {
		// cast(? as DATE) gives the null parameter a type, so coalesce can fall back to the note's
		// delivery date. A product list line without a size covers every size. Example: a list
		// line active from the first of a month with no end date covers any delivery date on or
		// after that day.
		return exists("select 1 from PACKINGNOTE PN, PACKINGNOTELINE PNL, PRODUCTLISTPERCUSTOMER PLPC where PN.PACKINGNOTE_ID = ? "
				+ "and (? <= 0 or PN.CUSTOMER_ID = ?) and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PLPC.CUSTOMER_ID = PN.CUSTOMER_ID "
				+ "and PLPC.PRODUCT_ID = PNL.PRODUCT_ID and (PLPC.SIZEDEFINITION_ID is null or PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID) "
				+ "and (PLPC.DATEACTIVE is null or PLPC.DATEACTIVE <= coalesce(cast(? as DATE), PN.DELIVERYDATE)) "
				+ "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > coalesce(cast(? as DATE), PN.DELIVERYDATE)) "
				+ "and coalesce(PLPC.SOILCOUNTMETHOD, 0) <> 0", packingNoteID, customerID, customerID, deliveryDate, deliveryDate);
	}

	@Override
	public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate)
			throws ServerArchipelException {
		ArrayList<Object> codes = statusCodes(processed, inProgress, cancelled);
		// Bind order is origin, date, status type, then the status codes.
		return exists("select 1 from PACKINGNOTE PN where PN.ORIGIN = ? and PN.DELIVERYDATE < ? and PN.STATUS_ID in (select S.STATUS_ID "
				+ "from STATUS S where S.STATUSTYPE = ? and S.CODE in (" + marks(codes) + "))", args(origin, deliveryDate, STATUS_TYPE, codes));
	}

	@Override
	public boolean isNoteAlreadyCorrected(long correctedNoteID, long correctionNoteID) throws ServerArchipelException {
		// True when another note, not cancelled and not the correction note itself, already names
		// the corrected note's number in CORRECTEDNOTENUMBER.
		return exists("select 1 from PACKINGNOTE PN, PACKINGNOTE C where C.PACKINGNOTE_ID = ? and PN.CORRECTEDNOTENUMBER = C.NOTENUMBER "
				+ "and PN.PACKINGNOTE_ID <> ? and " + notCancelled(), correctedNoteID, correctionNoteID, STATUS_TYPE);
	}

	@Override
	public boolean isNoteInvoiced(long packingNoteID) throws ServerArchipelException {
		// Invoiced means status 2 on the note, as updateInvoiceStatus and
		// updateDeliveryNotesToInvoiced write it, or an invoice header on any of its lines. The
		// line query runs only when the note is not at status 2.
		return exists("select 1 from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PN.INVOICESTATUS = 2", packingNoteID)
				|| exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.INVOICEHEADER_ID is not null", packingNoteID);
	}

	@Override
	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.TOBEDELIVEREDAMOUNT > 0", packingNoteID);
	}

	@Override
	public boolean existsNewPackingNoteforDistribPoint(long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and " + inProgress(),
				distributionPointID, deliveryDate, STATUS_TYPE);
	}

	@Override
	public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
		// A bulk note points at itself, so only a link to another note counts.
		return exists("select 1 from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PN.BULKPACKINGNOTE_ID is not null "
				+ "and PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID", packingNoteID);
	}

	@Override
	public boolean isPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			long excludedPackingNoteID) throws ServerArchipelException {
		// excludedPackingNoteID lets the caller leave its own note out of the check.
		return exists("select 1 from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? "
				+ "and (? <= 0 or PN.PLANTDEPARTMENT_ID = ?) and PN.PACKINGNOTE_ID <> ? and " + notCancelled(), distributionPointID,
				deliveryDate, origin, plantDepartmentID, plantDepartmentID, excludedPackingNoteID, STATUS_TYPE);
	}

	@Override
	public PackingNote getPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			boolean straightEvenReturn) throws ServerArchipelException {
		// Returns the first match without an order by, so with several matches the database
		// decides which one comes back.
		ArrayList<PackingNote> found = notes("PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? and (? <= 0 or "
				+ "PN.PLANTDEPARTMENT_ID = ?) and PN.STRAIGHTEVENRETURN = ? and " + inProgress(), distributionPointID, deliveryDate, origin,
				plantDepartmentID, plantDepartmentID, straightEvenReturn, STATUS_TYPE);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public boolean isStandardDeliveryProcessedOnPackingNote(long distributionPointID, Date deliveryDate, int origin,
			long plantDepartmentID, long packingNoteID) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? "
				+ "and (? <= 0 or PN.PLANTDEPARTMENT_ID = ?) and PN.PACKINGNOTE_ID <> ? and PN.STANDARDDELIVERYINCLUDED = 1 and "
				+ notCancelled(), distributionPointID, deliveryDate, origin, plantDepartmentID, plantDepartmentID, packingNoteID, STATUS_TYPE);
	}

	@Override
	public boolean isPackingNoteLockedByAnotherWorkstation(long mobileDeviceID, long packingNoteID) throws ServerArchipelException {
		// A lock held by the given device, or no lock at all, gives false.
		return exists("select 1 from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PN.LOCKEDBYMOBILEDEVICE_ID is not null "
				+ "and PN.LOCKEDBYMOBILEDEVICE_ID <> ?", packingNoteID, mobileDeviceID);
	}

	@Override
	public void unlockPackingNote(long mobileDeviceID) throws ServerArchipelException {
		// Clears every lock the device holds, on all notes at once.
		exec("update PACKINGNOTE set LOCKEDBYMOBILEDEVICE_ID = null where LOCKEDBYMOBILEDEVICE_ID = ?", mobileDeviceID);
	}

	@Override
	public PackingNote getPackingNote(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			long processBusinessUnitID) throws ServerArchipelException {
		// Returns the lowest id among the matching notes that are not cancelled; the plant
		// department and process unit are optional (0 or less).
		ArrayList<PackingNote> found = notes("PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? and (? <= 0 or "
				+ "PN.PLANTDEPARTMENT_ID = ?) and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?) and " + notCancelled() + " order by PN.PACKINGNOTE_ID",
				distributionPointID, deliveryDate, origin, plantDepartmentID, plantDepartmentID, processBusinessUnitID, processBusinessUnitID,
				STATUS_TYPE);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PackingNote getNotInvoicedPackingNote(long distributionPointID, Date deliveryDate, int origin) throws ServerArchipelException {
		ArrayList<PackingNote> found = notes("PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? and PN.INVOICESTATUS = 0 "
				+ "and " + notCancelled(), distributionPointID, deliveryDate, origin, STATUS_TYPE);
		return found.isEmpty() ? null : found.get(0);
	}

	/*
	 * not invoiced notes
	 */

	private ArrayList notInvoiced(long customerID, List statusIDs, long invoiceBusinessUnitID, long routeControlID, Date startDate,
			Date endDate, int origin, boolean onlyDirect, boolean withLines, List customerActivities) throws ServerArchipelException {
		// Each optional filter pairs a test with a comparison and binds its value twice; ids of 0
		// or less and null dates drop their filter. Origin uses '? < 0', so 0 is a real origin
		// filter and only a negative origin (the callers pass -1) means any. The values list
		// follows the order of the text, and the status ids are appended only when the in-list is
		// added.
		StringBuilder where = new StringBuilder("PN.INVOICESTATUS = 0 and (? <= 0 or PN.CUSTOMER_ID = ?) and (? <= 0 or PN.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and (? <= 0 or PN.ROUTECONTROL_ID = ?) and (? is null or PN.DELIVERYDATE >= ?) and (? is null or PN.DELIVERYDATE <= ?)"
				+ " and (? < 0 or PN.ORIGIN = ?)");
		ArrayList<Object> values = args(customerID, customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, routeControlID, routeControlID,
				startDate, startDate, endDate, endDate, origin, origin);
		if (statusIDs != null && !statusIDs.isEmpty()) {
			where.append(" and PN.STATUS_ID in (").append(marks(statusIDs)).append(")");
			values.addAll(ids(statusIDs));
		}
		// Direct notes are those not linked to a bulk note, or the bulk note itself, which links
		// to itself.
		if (onlyDirect) {
			where.append(" and (PN.BULKPACKINGNOTE_ID is null or PN.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID)");
		}
		where.append(" order by PN.DELIVERYDATE, PN.NOTENUMBER");
		ArrayList<PackingNote> found = notes(where.toString(), values.toArray());
		if (withLines) {
			for (PackingNote pn : found) {
				pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
			}
		}
		return found;
	}

	/**
	 * A status id of 0 or less gives an empty list, which notInvoiced reads as no status filter.
	 */
	private static List<Long> single(long statusID) {
		List<Long> list = new ArrayList<Long>();
		if (statusID > 0) {
			list.add(statusID);
		}
		return list;
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses, long invoiceBusinessUnitID, long routeControlID,
			Date invoiceDate, boolean onlyDirect, boolean withLines, boolean withDetails, boolean onlyDelivered) throws ServerArchipelException {
		// The invoice date serves as the end date, there is no start date, and origin -1 accepts
		// all origins; lines are loaded when either lines or details are asked for.
		return notInvoiced(customerID, statuses, invoiceBusinessUnitID, routeControlID, null, invoiceDate, -1, onlyDirect, withLines || withDetails, null);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast) throws ServerArchipelException {
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, endDate, -1, onlyDirect, withLines, null);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, ArrayList customerActivities) throws ServerArchipelException {
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, endDate, -1, onlyDirect, withLines, customerActivities);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, boolean onlyWeighing) throws ServerArchipelException {
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, endDate, -1, onlyDirect, withLines, null);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, boolean onlyWeighing, ArrayList customerActivities)
			throws ServerArchipelException {
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, endDate, -1, onlyDirect, withLines, customerActivities);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, int origin,
			boolean withLines) throws ServerArchipelException {
		// Uses only a start date; the origin is a real filter here, and direct-only is off.
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, null, origin, false, withLines, null);
	}

	@Override
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, int origin,
			boolean withLines, ArrayList customerActivities) throws ServerArchipelException {
		return notInvoiced(customerID, single(statusID), invoiceBusinessUnitID, 0, startDate, null, origin, false, withLines, customerActivities);
	}

	@Override
	public ArrayList getNotInvoicedNotes(ArrayList packingNotes) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// A null or empty list returns an empty result without a query.
		if (packingNotes == null || packingNotes.isEmpty()) {
			return result;
		}
		result.addAll(notes("PN.INVOICESTATUS = 0 and PN.PACKINGNOTE_ID in (" + marks(packingNotes) + ")", args(packingNotes)));
		return result;
	}

	@Override
	public ArrayList getNotInvoicedNotesAlsoFromOtherRC(long customerID, ArrayList<Status> statuses, long invoiceBusinessUnitID,
			long routeControlID, Date invoiceDate, boolean onlyDirect, boolean withLines, boolean withDetails, boolean onlyDelivered)
			throws ServerArchipelException {
		// Same as the first overload but with route control 0, so notes of any route control are
		// included.
		return notInvoiced(customerID, statuses, invoiceBusinessUnitID, 0, null, invoiceDate, -1, onlyDirect, withLines || withDetails, null);
	}

	@Override
	public ArrayList getNotesInfo(long customerID, ArrayList<Status> statuses, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean withLines) throws ServerArchipelException {
		return notInvoiced(customerID, statuses, invoiceBusinessUnitID, 0, startDate, endDate, -1, false, withLines, null);
	}

	@Override
	public ArrayList<PackingNote> getNotesInProgressAfterDate(long distributionPointID, Date date, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		// Only dates strictly after the given date. Bind order follows the text: the status type
		// for inProgress sits between the date and the line filters.
		return notes("PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE > ? and " + inProgress() + " and exists (select 1 from PACKINGNOTELINE PNL "
				+ "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and (? <= 0 or "
				+ "PNL.FINISHINGMETHOD_ID = ?))", distributionPointID, date, STATUS_TYPE, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	@Override
	public ArrayList<PackingNote> getPackingNotesForPackingAssistant(RouteControl routeControl, long statusID, long plantDepartmentID)
			throws ServerArchipelException {
		return notes("PN.ROUTECONTROL_ID = ? and (? <= 0 or PN.STATUS_ID = ?) and (? <= 0 or PN.PLANTDEPARTMENT_ID = ?) order by PN.STOPNUMBER",
				routeControl.getID(), statusID, statusID, plantDepartmentID, plantDepartmentID);
	}

	@Override
	public void fillPackingNotesForPackingAssistant(PackingNote pn, long languageID, long plantDepartmentID) throws ServerArchipelException {
		pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
	}

	@Override
	/**
	 * The articles the driver's handheld must be able to record on the notes of the route control
	 * (not cancelled, by stop): per note, one entry for each standard delivery line of its
	 * distribution point active on its delivery date, carrying the line's product, size, finishing
	 * method and delivery scheme as export info; the export adds a zero-price note line for an
	 * article the note does not have yet and links the line to the scheme.
	 */
	public ArrayList getPackingNotesForExportPDS(long routeControlID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// One row per pair of note and active standard delivery line, so a note appears once per
		// line. Each row loads its own PackingNote instance through loaded, one query per row.
		// Bind order is the route control id, then the status type.
		for (Object[] r : PackingNotePDHelper.rows("select PN.PACKINGNOTE_ID, PLDP.PRODUCT_ID, PLDP.SIZEDEFINITION_ID, PLDP.FINISHINGMETHOD_ID, "
				+ "SDL.DELIVERYSCHEME_ID from PACKINGNOTE PN join STANDARDDELIVERY SD on SD.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID join PRODUCTLISTPERDISTRIBPOINT PLDP on "
				+ "PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID where PN.ROUTECONTROL_ID = ? and " + notCancelled()
				+ " and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= PN.DELIVERYDATE) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > "
				+ "PN.DELIVERYDATE) order by PN.STOPNUMBER, PN.PACKINGNOTE_ID, SDL.STANDARDDELIVERYLINE_ID", routeControlID, STATUS_TYPE)) {
			PackingNote pn = loaded(num(r[0]));
			ExportInfoVO info = new ExportInfoVO();
			info.setProductID(num(r[1]));
			info.setSizeID(num(r[2]));
			info.setFinMethodID(num(r[3]));
			info.setDeliverySchemeID(num(r[4]));
			pn.setDummyExportInfo(info);
			result.add(pn);
		}
		return result;
	}

	@Override
	public ArrayList getPackingNotesToMove(long stopID) throws ServerArchipelException {
		return notes("PN.STOP_ID = ? and " + notCancelled(), stopID, STATUS_TYPE);
	}

	/**
	 * The route controls driving on the date with a stop of one of the customers (ids), loaded.
	 */
	@Override
	public ArrayList getRouteControlForSelectedDeliveryDate(Date deliveryDate, ArrayList customerIDs) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Customer ids are matched to the stop's CUSTOMER_LINK_ID; each route control is then
		// loaded through genericLoadInfo, one load per id.
		for (Long id : longs("select distinct S.ROUTECONTROL_ID from STOP S, ROUTECONTROL RC where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
				+ "and RC.DRIVINGDATE = ? and S.CUSTOMER_LINK_ID in (" + marks(customerIDs) + ")", args(deliveryDate, customerIDs))) {
			RouteControl routeControl = new RouteControl(id);
			genericLoadInfo(routeControl);
			result.add(routeControl);
		}
		return result;
	}

	@Override
	/**
	 * The notes of the stop that carry a transport article, by distribution point, as the route
	 * optimization export writes them (one article record each): with the transport article's code
	 * and description in the language and the distribution point's number and description; the
	 * note gives the dates, the lockers and the garments per locker.
	 */
	public ArrayList getTransportArticlesForExternalRouteOptimization(long stopID, long languageID) throws ServerArchipelException {
		// The filter on TRANSPORTARTICLE_ID ensures that every note read here has a transport
		// article object.
		ArrayList<PackingNote> found = notes("PN.STOP_ID = ? and PN.TRANSPORTARTICLE_ID is not null order by PN.DISTRIBUTIONPOINT_ID, PN.NOTENUMBER",
				stopID);
		Language language = new Language(languageID);
		for (PackingNote pn : found) {
			for (Object[] r : PackingNotePDHelper.rows("select TA.CODE, (select DESCRIPTION from TRANSPORTARTICLE_DESC where TRANSPORTARTICLE_ID = "
					+ "TA.TRANSPORTARTICLE_ID and LANGUAGE_ID = ?) from TRANSPORTARTICLE TA where TA.TRANSPORTARTICLE_ID = ?", languageID,
					pn.getTransportArticle().getID())) {
				// Code and description are set on the note's own transport article object.
				pn.getTransportArticle().setCode((String) r[0]);
				describe(pn.getTransportArticle(), language, r[1]);
			}
			if (pn.getDistributionPoint() != null) {
				for (Object[] r : PackingNotePDHelper.rows("select DISTRIBUTIONPOINTNUMBER, DESCRIPTION from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
						pn.getDistributionPoint().getID())) {
					pn.getDistributionPoint().setDistributionPointNumber(num(r[0]));
					pn.getDistributionPoint().setDescription((String) r[1]);
				}
			}
		}
		return found;
	}

	@Override
	public Map<Long, Long> getVisitedDays(long distributionPointID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		// Keys are the delivery dates as epoch milliseconds and values the delivered total of that
		// day; LinkedHashMap keeps the ascending date order of the query. The product is required,
		// while size and finishing method are optional.
		Map<Long, Long> visited = new LinkedHashMap<Long, Long>();
		for (Object[] row : rows("select PN.DELIVERYDATE, sum(PNL.DELIVEREDAMOUNT) from PACKINGNOTE PN, PACKINGNOTELINE PNL where "
				+ "PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? and (? <= 0 or "
				+ "PNL.SIZEDEFINITION_ID = ?) and (? <= 0 or PNL.FINISHINGMETHOD_ID = ?) group by PN.DELIVERYDATE order by PN.DELIVERYDATE",
				distributionPointID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID)) {
			visited.put(toDate(row[0]).getTime(), num(row[1]));
		}
		return visited;
	}

	@Override
	public List<ProductGroup> getVisitedDaysForDeliveryPoint(long deliveryPointID, Date startDate, Date endDate, long languageID)
			throws ServerArchipelException {
		List<ProductGroup> result = new ArrayList<ProductGroup>();
		Language language = new Language(languageID);
		// distinct gives each product group once; lines whose product has no group are skipped.
		for (Object[] r : rows("select distinct P.PRODUCTGROUP_ID, (select CODE from PRODUCTGROUP where PRODUCTGROUP_ID = P.PRODUCTGROUP_ID), (select "
				+ "DESCRIPTION from PRODUCTGROUP_DESC where PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and LANGUAGE_ID = ?) from PACKINGNOTE PN, PACKINGNOTELINE "
				+ "PNL, PRODUCT P where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and P.PRODUCT_ID = PNL.PRODUCT_ID and P.PRODUCTGROUP_ID is not null and "
				+ "PN.DELIVERYPOINT_ID = ? and PN.DELIVERYDATE between ? and ?", languageID, deliveryPointID, startDate, endDate)) {
			ProductGroup pg = new ProductGroup(num(r[0]));
			pg.setCode((String) r[1]);
			describe(pg, language, r[2]);
			result.add(pg);
		}
		return result;
	}

	/*
	 * numbers and single values
	 */

	/**
	 * Next note number of the business unit: from its delivery note sequence SEQ_DELIVERYNOTE_<code>
	 * (created with the business unit), or, when the business unit has none, one more than the
	 * highest number of its notes.
	 */
	@Override
	public long getNoteNumber(String businessUnitCode) throws ServerArchipelException {
		// Only a code of letters, digits and underscores is tried as a sequence name; a null code,
		// or one with other characters, goes straight to the fallback.
		String sequence = "SEQ_DELIVERYNOTE_" + businessUnitCode;
		if (businessUnitCode != null && businessUnitCode.matches("[A-Za-z0-9_]+") && existsSequence(sequence)) {
			return getSequenceNextVal(sequence);
		}
		// The fallback is one above the highest number among the unit's notes, so 4711 gives 4712.
		// Math.max keeps a lookup result of 0 or less, as when the unit has no notes, from giving
		// a number below 1.
		long last = oneLong("select max(PN.NOTENUMBER) from PACKINGNOTE PN, BUSINESSUNIT BU where PN.PROCESSBUSINESSUNIT_ID = "
				+ "BU.BUSINESSUNIT_ID and BU.CODE = ?", businessUnitCode);
		return Math.max(last, 0L) + 1;
	}

	@Override
	public PackingNoteStruct getNoteNumber_PDAInfo(long noteNumber, long businessUnitID) throws ServerArchipelException {
		// The business unit is optional. With several matches the first row is used, without
		// ordering. Date and timestamp are passed as their string forms, which are 'null' when
		// missing.
		ArrayList<PackingNote> found = notes("PN.NOTENUMBER = ? and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?)", noteNumber, businessUnitID,
				businessUnitID);
		if (found.isEmpty()) {
			return null;
		}
		PackingNote pn = found.get(0);
		PackingNoteStruct struct = new PackingNoteStruct();
		struct.setPackingNoteID(pn.getID());
		struct.setPackingNoteNumber(pn.getNoteNumber());
		struct.setDeliveryDate(String.valueOf(pn.getDeliveryDate()));
		struct.setTimestamp(String.valueOf(pn.getTimestamp()));
		struct.setPackingNoteLinesArray(pdPackingNoteLine.loadAll(pn.getID()));
		return struct;
	}

	@Override
	public String getPNReferenceNumber(long packingNoteID) throws ServerArchipelException {
		List<Object[]> found = rows("select REFERENCENUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
		return found.isEmpty() ? null : (String) found.get(0)[0];
	}

	@Override
	public long getPackingNoteIDForinvoiceAndOrigin(long invoiceHeaderID, int origin) throws ServerArchipelException {
		// Returns the lowest id among notes of the origin that have a line on the invoice.
		return oneLong("select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
				+ "and PNL.INVOICEHEADER_ID = ? and PN.ORIGIN = ?", invoiceHeaderID, origin);
	}

	@Override
	public long getPackingNoteInProgress(long distributionPointID, long deliveryPointID, long processBusinessUnitID, Date deliveryDate,
			long plantDepartmentID, long internalBusinessUnitID, boolean onlyNotPrinted) throws ServerArchipelException {
		// The pick list condition has no placeholder, so adding it leaves the bind order
		// unchanged; the status type for inProgress is always bound last.
		return oneLong("select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and (? <= 0 or PN.DELIVERYPOINT_ID = ?) "
				+ "and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?) and PN.DELIVERYDATE = ? and (? <= 0 or PN.PLANTDEPARTMENT_ID = ?) and (? <= 0 or "
				+ "PN.INTERNALPROCESSINGBU_ID = ?)" + (onlyNotPrinted ? " and PN.PICKLISTPRINTED = 0" : "") + " and " + inProgress(),
				distributionPointID, deliveryPointID, deliveryPointID, processBusinessUnitID, processBusinessUnitID, deliveryDate, plantDepartmentID,
				plantDepartmentID, internalBusinessUnitID, internalBusinessUnitID, STATUS_TYPE);
	}

	@Override
	public int getNumberOfExtraBags(long processBusinessUnitID, int numberOfRegularBags) throws ServerArchipelException {
		// A missing business unit, or a count of 0 or less, gives 0.
		long extra = oneLong("select max(BU.NUMBEROFEXTRABAGS) from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ?", processBusinessUnitID);
		return extra > 0 ? (int) extra : 0;
	}

	@Override
	public int getServiceDaysForPackingNoteProdDate(long packingNoteID) throws ServerArchipelException {
		List<Object[]> found = rows("select PRODUCTIONDATE, DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
		if (found.isEmpty() || found.get(0)[0] == null || found.get(0)[1] == null) {
			return 0;
		}
		// Days between production date and delivery date: the difference in milliseconds divided
		// by 86,400,000 and rounded, so a 71- or 73-hour span across a clock change still counts
		// as 3 days. A missing note or date gives 0.
		long millis = toDate(found.get(0)[1]).getTime() - toDate(found.get(0)[0]).getTime();
		return (int) Math.round(millis / 86400000.0);
	}

	@Override
	public Date getDeliveryDate(long packingNoteID) throws ServerArchipelException {
		return oneDate("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	@Override
	public long getDeliveryPointID(long packingNoteID) throws ServerArchipelException {
		// Math.max turns a missing value into 0.
		return Math.max(oneLong("select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID), 0L);
	}

	@Override
	public long getRouteID(long packingNoteID) throws ServerArchipelException {
		return Math.max(oneLong("select ROUTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID), 0L);
	}

	/**
	 * The open note of the packing station for the distribution point on the date; a route control
	 * of 0 or less (the packing station passes -1 for a scan without one) takes the note of any.
	 */
	@Override
	public long getExistingPackingNoteforPackingTS(long businessUnitID, long distributionPointID, long routeControlID, Date deliveryDate)
			throws ServerArchipelException {
		// Returns the lowest id among the new or in-progress notes that match.
		return oneLong("select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.PROCESSBUSINESSUNIT_ID = ? and PN.DISTRIBUTIONPOINT_ID = ? "
				+ "and (? <= 0 or PN.ROUTECONTROL_ID = ?) and PN.DELIVERYDATE = ? and " + inProgress(), businessUnitID, distributionPointID,
				routeControlID, routeControlID, deliveryDate, STATUS_TYPE);
	}

	@Override
	/**
	 * The other workstation the note is in process at, with its code and description (the callers
	 * name it in their message), null when none.
	 */
	public Workstation getInProcessAtWorkstation(long packingNoteID, long workstationID) throws ServerArchipelException {
		// The inner join with WORKSTATION yields a row only when a workstation is set, and the
		// '<>' drops the caller's own lock; null therefore means the note is free or held by the
		// caller.
		for (Object[] row : rows("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from PACKINGNOTE PN, WORKSTATION W "
				+ "where W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID and PN.PACKINGNOTE_ID = ? and PN.INPROCESSATWORKSTATION_ID <> ?",
				packingNoteID, workstationID)) {
			Workstation workstation = new Workstation(num(row[0]));
			workstation.setCode((String) row[1]);
			workstation.setDescription((String) row[2]);
			return workstation;
		}
		return null;
	}

	@Override
	public Workstation updateInProcessAtWorkstation(long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException {
		// Claiming a note held by another workstation changes nothing and returns that
		// workstation; otherwise the claim or release is written and null is returned.
		Workstation other = getInProcessAtWorkstation(packingNoteID, workstationID);
		if (other != null && inProcess) {
			return other;
		}
		if (inProcess) {
			exec("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ? where PACKINGNOTE_ID = ?", workstationID, packingNoteID);
		} else {
			// as for work orders (PDWorkOrder.updateIssueAtWorkstation), a release clears only the
			// lock this workstation holds
			exec("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = null where PACKINGNOTE_ID = ? and INPROCESSATWORKSTATION_ID = ?",
					packingNoteID, workstationID);
		}
		return null;
	}

	@Override
	public ArrayList getOutstandingNotes(long customerID, long businessUnitID) throws ServerArchipelException {
		return notes("PN.CUSTOMER_ID = ? and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?) and " + inProgress(), customerID, businessUnitID,
				businessUnitID, STATUS_TYPE);
	}

	@Override
	public ArrayList getOutstandingNotInvoicedNotes(long customerID, long businessUnitID) throws ServerArchipelException {
		return notes("PN.CUSTOMER_ID = ? and (? <= 0 or PN.PROCESSBUSINESSUNIT_ID = ?) and PN.INVOICESTATUS = 0 and " + processed(), customerID,
				businessUnitID, businessUnitID, STATUS_TYPE);
	}

	@Override
	public Hashtable<Long, ArrayList<BagTag>> getBtCreatedPerCust() {
		// Hands out the map itself, not a copy, so the caller and this delegate change the same
		// map.
		return btCreatedPerCust;
	}

	@Override
	public void setBtCreatedPerCust(Hashtable<Long, ArrayList<BagTag>> bagTagsCreatedPerCustomer) {
		// Replaces the map, so later calls to the getter return the caller's map.
		this.btCreatedPerCust = bagTagsCreatedPerCustomer;
	}

	/*
	 * updates
	 */

	@Override
	public void automaticReplacementUnitex(ArrayList routeControls) throws ServerArchipelException {
		for (Object routeControl : routeControls) {
			// One update per route control: lines with an automatic replacement quantity above 0
			// take it as their replacement quantity.
			exec("update PACKINGNOTELINE set REPLACEMENTQTY = AUTOREPLACEMENTQTY where AUTOREPLACEMENTQTY > 0 and PACKINGNOTE_ID in "
					+ "(select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ?)", idOf(routeControl));
		}
	}

	@Override
	public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			// Notes without a stop that belong to the stop's customer and route control are
			// attached to the stop. The stop id is bound three times: once for the value and once
			// in each subselect.
			exec("update PACKINGNOTE set STOP_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID is null and CUSTOMER_ID = "
					+ "(select S.CUSTOMER_ID from STOP S where S.STOP_ID = ?) and ROUTECONTROL_ID = (select S.ROUTECONTROL_ID from STOP S "
					+ "where S.STOP_ID = ?)", stop.getID(), stop.getStopNumber(), getSysUserID(), now(), stop.getID(), stop.getID());
		}
	}

	@Override
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
		exec("update PACKINGNOTE set SIGNED = ? where ROUTECONTROL_ID = ?", signed, routeControlID);
	}

	@Override
	public void setToNullBulkPackingNote(PackingNote pn) throws ServerArchipelException {
		// The object is changed to match the row, so a later store does not write the old link
		// back.
		exec("update PACKINGNOTE set BULKPACKINGNOTE_ID = null, LINKEDNOTE = 0 where PACKINGNOTE_ID = ?", pn.getID());
		pn.setBulkPackingNoteID(0);
		pn.setLinkedNote(false);
	}

	@Override
	public void storeNumberOfColli(PackingNote pn) throws ServerArchipelException {
		exec("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", pn.getNumberOfColli(), pn.getID());
	}

	@Override
	public void storeNumberOfColliGivenPNL(int numberOfColli, long packingNoteLineID) throws ServerArchipelException {
		// The note is found through the given line.
		exec("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = (select PACKINGNOTE_ID from PACKINGNOTELINE where "
				+ "PACKINGNOTELINE_ID = ?)", numberOfColli, packingNoteLineID);
	}

	@Override
	public void unlinkPNFromStop(long stopID) throws ServerArchipelException {
		// Stop number 0 goes with the cleared stop.
		exec("update PACKINGNOTE set STOP_ID = null, STOPNUMBER = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?", getSysUserID(), now(),
				stopID);
	}

	/**
	 * The customer (bulk) packing note takes the delivery date, route and stop of the given linked note.
	 */
	@Override
	public void updateCustomerPN(PackingNote pn) throws ServerArchipelException {
		// The row written is the bulk note named by pn's BULKPACKINGNOTE_ID, not pn itself;
		// references without a stored id are written as NULL.
		exec("update PACKINGNOTE set DELIVERYDATE = ?, ROUTE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PACKINGNOTE_ID = ?", pn.getDeliveryDate(), id(pn.getRoute()), id(pn.getRouteControl()), id(pn.getStop()),
				pn.getStopNumber(), getSysUserID(), now(), pn.getBulkPackingNoteID());
	}

	@Override
	public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {
		// Uses the same conditions as the export query of getPackingNotesForExportToDelNote, so
		// run after that export it marks the notes just written.
		exec("update PACKINGNOTE PN set EXPORTED = 1 where PN.EXPORTED = 0 and PN.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from "
				+ "BUSINESSUNIT BU where BU.PLANT_ID = ?) and " + notCancelled(), plant.getID(), STATUS_TYPE);
	}

	@Override
	public void updateInvoiceStatus(ArrayList packingNoteIDs) throws ServerArchipelException {
		updateInvoiceStatus(packingNoteIDs, true);
	}

	@Override
	public void updateInvoiceStatus(ArrayList packingNoteIDs, boolean invoiced) throws ServerArchipelException {
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return;
		}
		// Invoiced is written as 2 and not invoiced as 0, and the status value is bound before the
		// ids; a null or empty list does nothing.
		exec("update PACKINGNOTE set INVOICESTATUS = ? where PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ")",
				args(invoiced ? 2 : 0, packingNoteIDs).toArray());
	}

	/**
	 * The notes linked to the given (bulk or delivery-journal) note take its status and delivery
	 * date.
	 */
	@Override
	public void updateLinkedNotes(PackingNote pn) throws ServerArchipelException {
		if (pn.getID() <= 0) {
			return;
		}
		// coalesce keeps a linked note's status or date when the given note has none; the note
		// itself is excluded because it links to itself.
		exec("update PACKINGNOTE set STATUS_ID = coalesce(?, STATUS_ID), DELIVERYDATE = coalesce(?, DELIVERYDATE), SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> ?", id(pn.getStatus()), pn.getDeliveryDate(), getSysUserID(),
				now(), pn.getID(), pn.getID());
	}

	@Override
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean showOnInvoiceAppendix) throws ServerArchipelException {
		exec("update PACKINGNOTE set SHOWONINVOICEAPPENDIX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", showOnInvoiceAppendix,
				getSysUserID(), now(), packingNoteID);
		// Returns the note read again after the update, in a list of one, or an empty list when
		// the note is missing.
		return notes("PN.PACKINGNOTE_ID = ?", packingNoteID);
	}

	@Override
	public void updatePackingNoteForTruckLoadList(ArrayList packingNoteLines) throws ServerArchipelException {
		for (Object line : packingNoteLines) {
			PackingNoteLine pnl = (PackingNoteLine) line;
			// One update per line, so several lines of one note write the same row again.
			exec("update PACKINGNOTE set PICKLISTPRINTED = 1 where PACKINGNOTE_ID = ?", pnl.getPackingNote().getID());
		}
	}

	@Override
	public void updatePackingNoteSignature(long stopID) throws ServerArchipelException {
		exec("update PACKINGNOTE set SIGNED = 1 where STOP_ID = ?", stopID);
	}

	@Override
	public void updatePackingNoteSignature(long stopID, long noteNumber) throws ServerArchipelException {
		exec("update PACKINGNOTE set SIGNED = 1 where STOP_ID = ? and NOTENUMBER = ?", stopID, noteNumber);
	}

	@Override
	public void updatePackingNoteSignatureForDelNotes(long stopID, String noteNumbers) throws ServerArchipelException {
		// Blank entries of the comma list are skipped; a non-numeric entry throws
		// NumberFormatException.
		for (String number : noteNumbers.split(",")) {
			if (number.trim().length() > 0) {
				updatePackingNoteSignature(stopID, Long.parseLong(number.trim()));
			}
		}
	}

	@Override
	public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException {
		// A null stop clears the stop and sets stop number 0. The route control is replaced only
		// when the stop has a stored one; otherwise coalesce keeps the current value.
		exec("update PACKINGNOTE set STOP_ID = ?, STOPNUMBER = ?, ROUTECONTROL_ID = coalesce(?, ROUTECONTROL_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PACKINGNOTE_ID = ?", id(stop), stop == null ? 0 : stop.getStopNumber(), stop == null ? null : id(stop.getRouteControl()),
				getSysUserID(), now(), packingNoteID);
	}

	@Override
	public void updatePackingNoteWithStopForDelivery(long packingNoteID, Stop stop) throws ServerArchipelException {
		updatePackingNoteWithStop(packingNoteID, stop);
	}

	@Override
	public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
		unlinkPNFromStop(stopID);
	}

	/**
	 * Released pre-packing notes (PN 60) become new notes (PN 10), the status the generator gives
	 * notes that are not pre-packing notes.
	 */
	@Override
	public void updatePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return;
		}
		// The subselect looks up status code 10 of the status type. Bind order is status type,
		// user, time, then the ids.
		exec("update PACKINGNOTE set STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE = '10'), SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PACKINGNOTE_ID in (" + marks(packingNoteIDs) + ")", args(STATUS_TYPE, getSysUserID(), now(), packingNoteIDs).toArray());
	}

	@Override
	public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(ArrayList customerPackingNoteIDs) throws ServerArchipelException {
		for (Object customerPN : customerPackingNoteIDs) {
			long id = idOf(customerPN);
			// Sets code 40 when no linked note other than the customer note itself is left
			// uncancelled, which also covers a customer note with no linked notes at all. Example:
			// three linked notes, all at code 40, cancel the customer note too.
			if (id > 0 && !exists("select 1 from PACKINGNOTE PN where PN.BULKPACKINGNOTE_ID = ? and PN.PACKINGNOTE_ID <> ? and "
					+ notCancelled(), id, id, STATUS_TYPE)) {
				exec("update PACKINGNOTE set STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE = '40') where "
						+ "PACKINGNOTE_ID = ?", STATUS_TYPE, id);
			}
		}
	}

	@Override
	public void setBulkPackingNote(long bulkPackingNoteID) throws ServerArchipelException {
		// The note links to itself, the form that getAllLinkedNotes, isLinkedToCustomerPackingNote
		// and the direct filter of notInvoiced test for.
		exec("update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID = ?", bulkPackingNoteID, bulkPackingNoteID);
	}

	/**
	 * Exports the processed notes of the plant's business units not archived yet through the process,
	 * whose exportDeliveryNote writes each note's PDF with the sender (and its keyword file), and
	 * marks each exported note archived.
	 */
	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sender, long plantID, ProcessSaperionPDFArchiving process)
			throws ServerArchipelException {
		// Bind order: the status type for processed() comes first in the text, then the plant id.
		for (PackingNote pn : notes("PN.ARCHIVED = 0 and " + processed() + " and PN.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID "
				+ "from BUSINESSUNIT BU where BU.PLANT_ID = ?)", STATUS_TYPE, plantID)) {
			try {
				// Each note is filled with its print references before export; an export exception
				// goes to the server exception handler.
				process.exportDeliveryNote(sender, withPrintInfo(pn));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			exec("update PACKINGNOTE set ARCHIVED = 1 where PACKINGNOTE_ID = ?", pn.getID());
		}
	}

	@Override
	public void recordEmployeeDN(long packingNoteID, long employeeID) throws ServerArchipelException {
		exec("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID = ?", employeeID, packingNoteID);
	}

	@Override
	public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date deliveryDate, long routeControlID, int stopNumber, long stopID,
			long routeID) throws ServerArchipelException {
		// positive writes ids of 0 or less as NULL.
		exec("update PACKINGNOTE set DELIVERYDATE = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, STOP_ID = ?, ROUTE_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PACKINGNOTE_ID = ?", deliveryDate, positive(routeControlID), stopNumber, positive(stopID), positive(routeID),
				getSysUserID(), now(), packingNoteID);
	}

	@Override
	/**
	 * The notes of a stop the external route optimization moved: they take the new stop number, and
	 * the new stop, route control and route where one is given (above 0). The caller
	 * passes (old stop, new stop, new route control, new stop number, new route).
	 */
	public void updateForExternalOptimizing(long oldStopID, long newStopID, long routeControlID, int stopNumber, long routeID)
			throws ServerArchipelException {
		// positive turns ids of 0 or less into null, which coalesce reads as keeping the current
		// value; the stop number is always written.
		exec("update PACKINGNOTE set STOP_ID = coalesce(?, STOP_ID), ROUTECONTROL_ID = coalesce(?, ROUTECONTROL_ID), STOPNUMBER = ?, "
				+ "ROUTE_ID = coalesce(?, ROUTE_ID) where STOP_ID = ?", positive(newStopID), positive(routeControlID), stopNumber, positive(routeID),
				oldStopID);
	}

	@Override
	public void updatePNProductionDate(long packingNoteID, Date productionDate) throws ServerArchipelException {
		exec("update PACKINGNOTE set PRODUCTIONDATE = ? where PACKINGNOTE_ID = ?", productionDate, packingNoteID);
	}

	@Override
	public void updatePackingNoteDeliveryDate(long packingNoteID, Date deliveryDate, boolean original) throws ServerArchipelException {
		// With original, the date is bound twice, for DELIVERYDATE and ORIGINALDATE, so the two
		// value arrays differ in length.
		exec("update PACKINGNOTE set DELIVERYDATE = ?" + (original ? ", ORIGINALDATE = ?" : "") + ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
				+ "PACKINGNOTE_ID = ?", original ? new Object[] { deliveryDate, deliveryDate, getSysUserID(), now(), packingNoteID }
				: new Object[] { deliveryDate, getSysUserID(), now(), packingNoteID });
	}

	@Override
	public void updatePackingNoteStatus(long packingNoteID, long statusID) throws ServerArchipelException {
		exec("update PACKINGNOTE set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", statusID, getSysUserID(), now(),
				packingNoteID);
	}

	@Override
	public void updatePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, long routeControlID, long stopID,
			int stopNumber, long statusID) throws ServerArchipelException {
		// A status of 0 or less updates notes of any status; route control and stop ids of 0 or
		// less are written as NULL.
		exec("update PACKINGNOTE set ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? "
				+ "and ROUTE_ID = ? and DELIVERYDATE = ? and (? <= 0 or STATUS_ID = ?)", positive(routeControlID), positive(stopID), stopNumber,
				getSysUserID(), now(), customerID, routeID, drivingDate, statusID, statusID);
	}

	@Override
	public void updatePackingNotesForMoveStop(long originalStopID, long newStopID, RouteControl routeControl, int stopNumber,
			Date deliveryDate) throws ServerArchipelException {
		exec("update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOP_ID = ?", positive(newStopID), id(routeControl), stopNumber, deliveryDate, getSysUserID(), now(), originalStopID);
	}

	@Override
	public void setDeliveryNotesToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The header is linked to the notes first, then to those of their lines that have no
		// header yet.
		updateDeliveryNotesToInvoiced(packingNotes, invoiceHeader);
		insertPNLForInvoiceHeader(packingNotes, invoiceHeader);
	}

	@Override
	public void updateDeliveryNotesToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (Object pn : packingNotes) {
			// Each note gets status 2 and the invoice header; the list elements may be of any form
			// idOf accepts.
			exec("update PACKINGNOTE set INVOICESTATUS = 2, INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ?", id(invoiceHeader), idOf(pn));
		}
	}

	@Override
	public void insertPNLForInvoiceHeader(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (Object pn : packingNotes) {
			// Lines already on an invoice keep their header.
			exec("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ? and INVOICEHEADER_ID is null", id(invoiceHeader), idOf(pn));
		}
	}

	@Override
	public void updatePackingNoteContainerToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (Object pn : packingNotes) {
			exec("update PACKINGNOTECONTAINER set INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ?", id(invoiceHeader), idOf(pn));
		}
	}

	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getPackingNotesToBeSendByEmail(long plantID) throws ServerArchipelException {
		ArrayList<SendReportsByEmail.POEmailEntity> result = new ArrayList<SendReportsByEmail.POEmailEntity>();
		// Selects notes that may be emailed, are processed, belong to the plant's business units
		// and have an email status below 2, with NULL counting as 0.
		for (Object[] row : rows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, PN.ORIGIN, PN.ROUTECONTROL_ID, "
				+ "PN.CUSTOMER_ID from PACKINGNOTE PN, CUSTOMER C, BUSINESSUNIT BU where C.CUSTOMER_ID = PN.CUSTOMER_ID and BU.BUSINESSUNIT_ID = "
				+ "PN.PROCESSBUSINESSUNIT_ID and BU.PLANT_ID = ? and PN.EMAILMAYBESENT = 1 and coalesce(PN.EMAILSTATUS, 0) < 2 and " + processed(), plantID,
				STATUS_TYPE)) {
			SendReportsByEmail.POEmailEntity entity = new SendReportsByEmail.POEmailEntity(num(row[0]), num(row[1]), num(row[2]),
					(String) row[3], 0, null, (String) row[4], true, (int) num(row[5]));
			result.add(entity);
		}
		return result;
	}

	/*
	 * helpers
	 */

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static Long positive(long value) {
		// Turns ids of 0 or less into null, so they are written as NULL.
		return value > 0 ? Long.valueOf(value) : null;
	}

	/** Condition on PN: the status is not cancelled (code 40); binds the status type. */
	private static String notCancelled() {
		// A note without status counts as not cancelled. This text, like inProgress and processed,
		// holds one placeholder, so the caller binds STATUS_TYPE at the place where the text lands
		// in the statement.
		return "(PN.STATUS_ID is null or PN.STATUS_ID not in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE = '40'))";
	}

	/** Condition on PN: the note is new or in progress (codes 10, 20); binds the status type. */
	private static String inProgress() {
		// A note without status counts as in progress.
		return "(PN.STATUS_ID is null or PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE in ('10', '20')))";
	}

	/** Condition on PN: the note is processed (code 30); binds the status type. */
	private static String processed() {
		// Here a note without status does not match.
		return "PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE = '30')";
	}

	private static ArrayList<Object> statusCodes(boolean processed, boolean inProgress, boolean cancelled) {
		// Example: processed and cancelled give '30' and '40'. When all flags are false, only '-'
		// is added, which keeps the in-list from being empty and is none of the codes used in this
		// class.
		ArrayList<Object> codes = new ArrayList<Object>();
		if (processed) {
			codes.add("30");
		}
		if (inProgress) {
			codes.add("10");
			codes.add("20");
		}
		if (cancelled) {
			codes.add("40");
		}
		if (codes.isEmpty()) {
			codes.add("-");
		}
		return codes;
	}

	private static String plantDepartmentRange(String min, String max) {
		// Codes compare as strings, so '10' sorts before '9', and a null end leaves that side
		// open. When both ends are null nothing is added, which rangeArgs mirrors by giving no
		// values.
		return (min == null && max == null) ? "" : " and PN.PLANTDEPARTMENT_ID in (select PD.PLANTDEPARTMENT_ID from PLANTDEPARTMENT PD "
				+ "where (? is null or PD.CODE >= ?) and (? is null or PD.CODE <= ?))";
	}

	private static Object[] rangeArgs(String min, String max) {
		// min and max are each bound twice, once for the null test and once for the comparison.
		return (min == null && max == null) ? new Object[0] : new Object[] { min, min, max, max };
	}





	private ArrayList<PackingNote> notes(String where, Object... values) throws ServerArchipelException {
		// The values pass through PackingNotePDHelper.flat and are bound in order from index 1.
		Object[] bound = PackingNotePDHelper.flat(values);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNote> result = new ArrayList<PackingNote>();
		try {
			// The caller's text follows 'where' directly and may end in an order by. It must hold
			// exactly as many placeholders as there are bound values, in the same order.
			stmt = con.prepareStatement(SELECT + " where " + where);
			for (int i = 0; i < bound.length; i++) {
				setValue(stmt, i + 1, bound[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNote pn = new PackingNote();
				read(rs, pn, 1);
				result.add(pn);
			}
		} catch (SQLException e) {
			// SQL errors go to the server exception handler, as in getCollection.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
