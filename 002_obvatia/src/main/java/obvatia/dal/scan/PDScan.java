/*
 * Reads and writes SCAN rows for single scanned items, and answers counting and lookup queries
 * over scans, item flags, packing notes and delivery scans. The inherited create, store and
 * loadInfo hooks run on statements the base class prepares from the SQL strings set in the
 * constructor. bindInsert and read are the only places that map a Scan to and from columns, so
 * their column order must stay in step with INSERT and FIELDS. Most other methods run one SQL
 * statement through queryLong, update, rows or loadScans, which hand any SQLException to
 * ExceptionHandlerServer.handle. If handle returns, they go on with 0, an empty list, an empty
 * string or null.
 */
package obvatia.dal.scan;

import static obvatia.dal.scan.UniqueItemPDHelper.exec;
import static obvatia.dal.scan.UniqueItemPDHelper.firstLong;
import static obvatia.dal.scan.UniqueItemPDHelper.longs;
import static obvatia.dal.scan.UniqueItemPDHelper.rows;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SCAN: the scans of unique items at the scan stations (transaction
 * type, stay and status after the scan, customer, wearer, product and size of the item), the
 * scan history of an item, the day totals and the counts of flagged items for the scan screens.
 */
@Repository
public class PDScan extends PersistenceDelegate<Scan> implements IPDScan {

	/**
	 * Used only to report how many rows cleanUpScans deleted and when getScanHistory finds no
	 * session language.
	 */
	private static final Logger logger = Logger.getLogger(PDScan.class);

	/**
	 * Column list shared by LOAD and every scan-loading query; read takes the values back in
	 * exactly this order, so a column added here must also be added at the same position in read.
	 */
	private static final String FIELDS = "s.scan_id, s.uniqueitem_id, s.transactiontype_id, s.scanstation, s.scantimestamp, s.businessunit_id, s.primaryid,"
			+ " s.secondaryid, s.customer_link_id, s.distributionpoint_link_id, s.weareremployment_link_id, s.product_link_id, s.sizedefinition_link_id,"
			+ " s.stay_id, s.prevstay_id, s.status_id, s.customerowned, s.reasoncode_id, s.qualitytesttype_id, s.route_id, s.issuedate, s.dayslate,"
			+ " s.year, s.week, s.dayno, s.batchnumber, s.qualitygrade_id, s.treatmenttype_id, s.scandateoffset, s.systemuser_id, s.timestamp";

	/**
	 * Thirty-one columns and thirty-one placeholders, bound in order by bindInsert; used both as
	 * the base-class CREATE statement and by batchInsertScans.
	 */
	private static final String INSERT = "insert into SCAN (scan_id, uniqueitem_id, transactiontype_id, scanstation, scantimestamp, businessunit_id, primaryid,"
			+ " secondaryid, customer_link_id, distributionpoint_link_id, weareremployment_link_id, product_link_id, sizedefinition_link_id, stay_id, prevstay_id,"
			+ " status_id, customerowned, reasoncode_id, qualitytesttype_id, route_id, issuedate, dayslate, year, week, dayno, batchnumber, qualitygrade_id,"
			+ " treatmenttype_id, scandateoffset, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Transaction types that put an item in or out of circulation (outscan, return to stock, rag).
	 */
	private static final long TT_RETURN_TO_STOCK = 40L;

	public PDScan() {
		super();
		// The base class works from these table, id-column and statement strings, so they are set
		// before any create, store, load or remove call.
		TABLENAME = "SCAN";
		TABLENAME_ID = "SCAN_ID";
		CREATE = INSERT;
		// The eight placeholders are bound in this order by store; scan_id comes last.
		STORE = "update SCAN set transactiontype_id = ?, stay_id = ?, status_id = ?, reasoncode_id = ?, batchnumber = ?, systemuser_id = ?, timestamp = ? where scan_id = ?";
		LOAD = "select " + FIELDS + " from SCAN s where s.scan_id = ?";
		REMOVE = "delete from SCAN where scan_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Scan scan, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		bindInsert(stmt, scan, id, sysUserID);
		stmt.executeUpdate();
		scan.setID(id);
		return id;
	}

	/**
	 * idx starts at 1 and goes up once per column, so the bind order follows INSERT exactly;
	 * systemuser_id and the row timestamp come from the caller and the clock, not from the scan.
	 */
	private static void bindInsert(PreparedStatement stmt, Scan scan, long id, long sysUserID) throws SQLException {
		int idx = 1;
		stmt.setLong(idx++, id);
		UniqueItemPDHelper.setID(stmt, idx++, scan.getUniqueItemLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getTransactionType());
		stmt.setString(idx++, scan.getScanStation());
		// A scan with no scan time is stored with the current time.
		stmt.setTimestamp(idx++, scan.getScanTimestamp() == null ? new Timestamp(System.currentTimeMillis()) : scan.getScanTimestamp());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getBusinessUnit());
		stmt.setString(idx++, scan.getPrimaryID());
		stmt.setString(idx++, scan.getSecondaryID());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getCustomerLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getDistributionPointLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getWearerEmploymentLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getProductLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getSizeDefinitionLink());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getStay());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getPrevStay());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getStatus());
		// customerowned is written as "Y" or "N"; read turns only "Y" back into true.
		stmt.setString(idx++, scan.isCustomerOwned() ? "Y" : "N");
		UniqueItemPDHelper.setID(stmt, idx++, scan.getReasonCode());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getQualityTestType());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getRoute());
		stmt.setDate(idx++, scan.getIssueDate());
		stmt.setInt(idx++, scan.getDaysLate());
		stmt.setInt(idx++, scan.getYear());
		stmt.setInt(idx++, scan.getWeek());
		stmt.setInt(idx++, scan.getDayNo());
		stmt.setString(idx++, scan.getBatchnumber());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getQualityGrade());
		UniqueItemPDHelper.setID(stmt, idx++, scan.getTreatmentType());
		stmt.setInt(idx++, scan.getScanDateOffset());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void store(PreparedStatement stmt, Scan scan, long sysUserID) throws Exception {
		UniqueItemPDHelper.setID(stmt, 1, scan.getTransactionType());
		UniqueItemPDHelper.setID(stmt, 2, scan.getStay());
		UniqueItemPDHelper.setID(stmt, 3, scan.getStatus());
		UniqueItemPDHelper.setID(stmt, 4, scan.getReasonCode());
		stmt.setString(5, scan.getBatchnumber());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, scan.getID());
		// Zero updated rows means no scan has that id, and this is reported as an SQLException
		// whose vendor code is NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Scan scan) throws Exception {
		stmt.setLong(1, scan.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An id with no row is reported the same way as in store, with vendor code
			// NO_DATA_FOUND.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, scan);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * rs.getLong returns 0 for SQL NULL, so each reference column is checked with wasNull right
	 * after it is read. A NULL becomes a null reference instead of an object with id 0. The column
	 * order must match FIELDS.
	 */
	private static void read(ResultSet rs, Scan scan) throws SQLException {
		int idx = 1;
		scan.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		scan.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(id));
		id = rs.getLong(idx++);
		scan.setTransactionType(rs.wasNull() ? null : new TransactionType(id));
		scan.setScanStation(rs.getString(idx++));
		scan.setScanTimestamp(rs.getTimestamp(idx++));
		id = rs.getLong(idx++);
		scan.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		scan.setPrimaryID(rs.getString(idx++));
		scan.setSecondaryID(rs.getString(idx++));
		id = rs.getLong(idx++);
		scan.setCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
		id = rs.getLong(idx++);
		scan.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(id));
		id = rs.getLong(idx++);
		scan.setWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(id));
		id = rs.getLong(idx++);
		scan.setProductLink(rs.wasNull() ? null : new ProductLink(id));
		id = rs.getLong(idx++);
		scan.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(id));
		id = rs.getLong(idx++);
		scan.setStay(rs.wasNull() ? null : new Stay(id));
		id = rs.getLong(idx++);
		scan.setPrevStay(rs.wasNull() ? null : new Stay(id));
		id = rs.getLong(idx++);
		scan.setStatus(rs.wasNull() ? null : new Status(id));
		// A NULL or any value other than "Y" reads as not customer owned.
		scan.setCustomerOwned("Y".equals(rs.getString(idx++)));
		id = rs.getLong(idx++);
		scan.setReasonCode(rs.wasNull() ? null : new ReasonCode(id));
		id = rs.getLong(idx++);
		scan.setQualityTestType(rs.wasNull() ? null : new QualityTestType(id));
		id = rs.getLong(idx++);
		scan.setRoute(rs.wasNull() ? null : new Route(id));
		scan.setIssueDate(rs.getDate(idx++));
		scan.setDaysLate(rs.getInt(idx++));
		scan.setYear(rs.getInt(idx++));
		scan.setWeek(rs.getInt(idx++));
		scan.setDayNo(rs.getInt(idx++));
		scan.setBatchnumber(rs.getString(idx++));
		id = rs.getLong(idx++);
		scan.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		id = rs.getLong(idx++);
		scan.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id));
		scan.setScanDateOffset(rs.getInt(idx++));
		// systemuser_id has no wasNull check, so a NULL here reads as 0.
		scan.setSystemUserID(rs.getLong(idx++));
		scan.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public ArrayList<Scan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The "0=0" lets loadScans append " and " plus the criteria clause without checking
		// whether a where clause already exists.
		return loadScans("select " + FIELDS + " from SCAN s where 0=0", sc, " order by s.scantimestamp, s.scan_id");
	}

	/**
	 * Uses either the criteria or the positional values, never both: when the criteria produce a
	 * where clause, only doBindVariables binds, and values are ignored; otherwise the values are
	 * bound in order. Each row is read into a fresh Scan, so an empty result gives an empty list.
	 */
	private ArrayList<Scan> loadScans(String sql, SelectionCriteria sc, String orderBy, Object... values) throws ServerArchipelException {
		ArrayList<Scan> al = new ArrayList<Scan>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlWhere = sc == null ? null : getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + orderBy);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			} else {
				UniqueItemPDHelper.bindAll(stmt, values);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Scan scan = new Scan();
				read(rs, scan);
				al.add(scan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("uniqueItemLink")) {
			return "s.UNIQUEITEM_ID";
		} else if (property.equals("transactionType")) {
			return "s.TRANSACTIONTYPE_ID";
		} else if (property.equals("scanTimestamp")) {
			return "s.SCANTIMESTAMP";
		} else if (property.equals("businessUnit")) {
			return "s.BUSINESSUNIT_ID";
		} else if (property.equals("primaryID")) {
			return "s.PRIMARYID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Number of scans of the transaction type today: of the customer, of all customers with 0 (as
	 * ConfigurationMgr passes it).
	 */
	@Override
	public long getDayTotal(int type, long customerID) throws ServerArchipelException {
		// customerID is bound twice: with 0 the first test is true and every customer counts,
		// otherwise only that customer's scans count. current_date counts scans from the start of
		// the database's current day.
		return queryLong("select count(*) from scan s where s.transactiontype_id = ? and (? = 0 or s.customer_link_id = ?) and s.scantimestamp >= current_date",
				type, customerID, customerID);
	}

	/**
	 * Deletes the scans older than the days kept by the clean-up setting of the plant (the
	 * treatment scans only when justTreatment is set).
	 */
	@Override
	public void cleanUpScans(PlantProcess aPlantProcess, boolean justTreatment) throws ServerArchipelException {
		// The plant setting holds the number of days to keep, read from CLEANUPTREATMENTSCANS or
		// CLEANUPSCANS depending on justTreatment.
		long days = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(aPlantProcess.getPlant(),
				justTreatment ? "CLEANUPTREATMENTSCANS" : "CLEANUPSCANS");
		// A setting of zero or below turns the clean-up off and deletes nothing.
		if (days <= 0) {
			return;
		}
		// days is a long, so the product is computed in long arithmetic; for 30 days the limit is
		// 30 * 24 * 3600 * 1000 = 2,592,000,000 ms before now, more than an int can hold.
		Timestamp limit = new Timestamp(System.currentTimeMillis() - days * 24L * 3600L * 1000L);
		// Only scans of business units belonging to the process's plant are deleted, and with
		// justTreatment only those with a treatment type.
		int deleted = update("delete from scan s where s.scantimestamp < ?" + (justTreatment ? " and s.treatmenttype_id is not null" : "")
				+ " and s.businessunit_id in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)", limit, aPlantProcess.getPlant().getID());
		logger.info(deleted + " scans cleaned up");
	}

	@Override
	public void deleteScanFromOutscanSortBatch(long uniqueItemID) throws ServerArchipelException {
		// Removes every outscan sort batch entry of the item, whether cancelled or not.
		update("delete from outscansortbatchcontent where uniqueitem_id = ?", uniqueItemID);
	}

	@Override
	public void deleteCancelledScanFromOSB(long uniqueItemID) throws ServerArchipelException {
		// Removes only the item's entries marked cancelled = 'Y'.
		update("delete from outscansortbatchcontent where uniqueitem_id = ? and cancelled = 'Y'", uniqueItemID);
	}

	@Override
	public long getNoOfScansPerCleanroomBatch(long businessUnitID, String batch1, String batch2) throws ServerArchipelException {
		// Counts the unit's scans carrying either batch number; passing the same value twice
		// counts that batch once.
		return queryLong("select count(*) from scan s where s.businessunit_id = ? and s.batchnumber in (?, ?)", businessUnitID, batch1, batch2);
	}

	@Override
	public long getNoOfUniqueItemNonPoolForReplacementFlag(long businessUnitID) throws ServerArchipelException {
		// Flag type 1 selects replacement flags, and TRUE keeps only flags still active today.
		return getNoOfUniqueItemNonPoolForFlag(businessUnitID, 1, Boolean.TRUE);
	}

	@Override
	public long getNoOfUniqueItemNonPool_ChargedForLoss(long businessUnitID) throws ServerArchipelException {
		// Counts non-pool items of the business unit marked charged for loss.
		return queryLong("select count(*) from uniqueitemnonpool uinp join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id where ui.businessunit_id = ? and uinp.chargedforloss = 'Y'",
				businessUnitID);
	}

	/**
	 * Loads the transaction type description and treatment type of the scan.
	 */
	@Override
	public void loadInfoForTreatmentScan(Scan scan) throws ServerArchipelException {
		// loadInfo fills only the transaction type's id, so genericLoad is needed to read the rest
		// of that transaction type.
		loadInfo(scan);
		if (scan.getTransactionType() != null) {
			genericLoad(scan.getTransactionType());
		}
	}

	@Override
	public Timestamp getlastScanForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		try {
			for (Object[] row : rows("select max(s.scantimestamp) from scan s where s.uniqueitem_id = ?", uniqueItemID)) {
				return (Timestamp) row[0];
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	@Override
	public int getNoOfUniqueItemNonPoolForFlag(long businessUnitID, int flagType, Boolean active) throws ServerArchipelException {
		// flagType 1 keeps replacement flags and 2 repair flags; any other value adds no flag
		// filter.
		String flagFilter = flagType == 1 ? " and f.isreplacement = 'Y'" : flagType == 2 ? " and f.isrepair = 'Y'" : "";
		// active null counts flags regardless of end date, TRUE those without an end date or
		// ending today or later, and FALSE those already ended before today.
		String activeFilter = active == null ? "" : active.booleanValue() ? " and (uif.enddate is null or uif.enddate >= current_date)" : " and uif.enddate < current_date";
		// count(distinct) counts each item once even when it has several matching flags.
		return (int) queryLong("select count(distinct uif.uniqueitem_id) from uniqueitemflag uif join flag f on f.flag_id = uif.flag_id join uniqueitem ui on ui.uniqueitem_id = uif.uniqueitem_id"
				+ " join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id where ui.businessunit_id = ?" + flagFilter + activeFilter, businessUnitID);
	}

	@Override
	public long getNoOfUniqueItemNonPoolForReplacementFlag(long businessUnitID, boolean active, Boolean flagType, boolean activeonWIN) throws ServerArchipelException {
		// flagType null adds no filter, TRUE keeps replacement flags and FALSE repair flags.
		String filter = flagType == null ? "" : flagType.booleanValue() ? " and f.isreplacement = 'Y'" : " and f.isrepair = 'Y'";
		// The "Y" or "N" of active is bound twice, so exactly one of the two end-date branches can
		// be true. activeonWIN "N" drops the wearer inventory test. Under the left join an item
		// with no wearer inventory has a NULL wi.enddate and still counts.
		return queryLong("select count(distinct uif.uniqueitem_id) from uniqueitemflag uif join flag f on f.flag_id = uif.flag_id join uniqueitem ui on ui.uniqueitem_id = uif.uniqueitem_id"
				+ " join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id left join wearerinventory wi on wi.wearerinventory_id = uinp.wearerinventory_id"
				+ " where ui.businessunit_id = ?" + filter + " and ((? = 'Y' and (uif.enddate is null or uif.enddate >= current_date)) or (? = 'N' and uif.enddate < current_date))"
				+ " and (? = 'N' or wi.enddate is null or wi.enddate >= current_date)", businessUnitID, active ? "Y" : "N", active ? "Y" : "N", activeonWIN ? "Y" : "N");
	}

	@Override
	public long getNoOfUniqueItemNonPoolForBothReplacementFlag(long businessUnitID, boolean active, Boolean flastType) throws ServerArchipelException {
		// The same count with the wearer inventory check turned off.
		return getNoOfUniqueItemNonPoolForReplacementFlag(businessUnitID, active, flastType, false);
	}

	@Override
	public int getNoOfUniqueItemsCustomerOwned(long businessUnitID, Boolean lentemployee) throws ServerArchipelException {
		// The literal is built only from the Boolean, never from caller text; nvl counts a missing
		// lentemployee value as "N". The left joins keep customer-owned items that have no
		// non-pool or employment row.
		String filter = lentemployee == null ? "" : " and nvl(we.lentemployee, 'N') = " + (lentemployee.booleanValue() ? "'Y'" : "'N'");
		return (int) queryLong("select count(*) from uniqueitem ui left join uniqueitemnonpool uinp on uinp.uniqueitem_id = ui.uniqueitem_id"
				+ " left join weareremployment we on we.weareremployment_id = uinp.weareremployment_id where ui.businessunit_id = ? and ui.customerowned = 'Y'" + filter, businessUnitID);
	}

	@Override
	public boolean isStockInventoryAlreadyScanned(String code) throws ServerArchipelException {
		// True when a scan with this primary id was made today under a transaction type whose
		// factory description contains INVENTORY in any letter case.
		return queryLong("select count(*) from scan s where s.primaryid = ? and s.transactiontype_id in (select tt.transactiontype_id from transactiontype tt"
				+ " where upper(tt.factorydescription) like '%INVENTORY%') and s.scantimestamp >= current_date", code) > 0;
	}

	@Override
	public long getNoOfNonUniqueItemForReplacementFlag(long businessUnitID) throws ServerArchipelException {
		// Counts non-unique items with a replacement flag whose wearer inventory belongs to a
		// customer of the business unit.
		return queryLong("select count(*) from nonuniqueitem nui join flag f on f.flag_id = nui.flag_id where f.isreplacement = 'Y'"
				+ " and nui.wearerinventory_id in (select wi.wearerinventory_id from wearerinventory wi join customer c on c.customer_id = wi.customer_id where c.businessunit_id = ?)",
				businessUnitID);
	}

	@Override
	public long getLastScanForUniqueItemCGP(long diplomrID) throws ServerArchipelException {
		// Gives the highest scan_id of the item, or -1 when it has no scan, not the latest scan
		// time.
		return queryLong("select nvl(max(s.scan_id), -1) from scan s where s.uniqueitem_id = ?", diplomrID);
	}

	@Override
	public ArrayList getCollectionForWNC(long uniqueItemID) throws ServerArchipelException {
		// The item's scans most recent first; a scan_id tie-break keeps equal timestamps in a
		// stable order.
		return loadScans("select " + FIELDS + " from SCAN s where s.uniqueitem_id = ?", null, " order by s.scantimestamp desc, s.scan_id desc", uniqueItemID);
	}

	@Override
	public boolean ExistsIssueScanPool(long uipoolID) throws ServerArchipelException {
		// The join with uniqueitempool means only pool items with an issued scan count.
		return queryLong("select count(*) from scan s join uniqueitempool uip on uip.uniqueitem_id = s.uniqueitem_id where s.uniqueitem_id = ? and s.issuedate is not null", uipoolID) > 0;
	}

	/**
	 * The sort string of the item: customer number, wearer number and product code, ascending or
	 * descending.
	 */
	@Override
	public String getSortStringFromDB(long businessUnitID, long customerID, long uniqueItemID, boolean desc) throws ServerArchipelException {
		// The query is on the primary key plus two checks, so the loop returns on its first row;
		// with no row the result is "".
		try {
			for (Object[] row : rows("select c.customernumber, ui.primaryid from uniqueitem ui join customer c on c.customer_id = ui.customer_id"
					+ " where ui.businessunit_id = ? and ui.customer_id = ? and ui.uniqueitem_id = ?", businessUnitID, customerID, uniqueItemID)) {
				// For example customer 1203 with primary id "AB7" gives "1203|AB7".
				String sort = String.valueOf(row[0]) + "|" + row[1];
				if (!desc) {
					return sort;
				}
				// For a descending key each character c becomes Character.MAX_VALUE - c, so 'A'
				// (65) becomes 65470 and ascending order of the keys is descending order of the
				// strings. The closing MAX_VALUE makes "ab" sort after "abc", as it must in
				// descending order.
				StringBuilder key = new StringBuilder(sort.length() + 1);
				for (int i = 0; i < sort.length(); i++) {
					key.append((char) (Character.MAX_VALUE - sort.charAt(i)));
				}
				return key.append(Character.MAX_VALUE).toString();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return "";
	}

	/**
	 * Runs the database procedure that imports the soil scans of the file for the plant.
	 */
	@Override
	public void callImportSoilScan(Plant selectedPlant, String fileName) throws SQLException {
		// Unlike most methods here, a failing call throws its SQLException to the caller rather
		// than going to ExceptionHandlerServer; the statement is closed either way.
		CallableStatement stmt = Transaction.getConnection().prepareCall("{call IMPORTSOILSCAN(?, ?)}");
		try {
			stmt.setLong(1, selectedPlant.getID());
			stmt.setString(2, fileName);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateBatchNumberForScan(long scanID, String batchNumber) throws ServerArchipelException {
		// The row timestamp is refreshed together with the batch number.
		update("update scan set batchnumber = ?, timestamp = ? where scan_id = ?", batchNumber, now(), scanID);
	}

	/**
	 * The scan history of the item, most recent first: per scan a list of its time and the
	 * description of its transaction type (in the session language, or the factory
	 * description). A type above 0 limits the history to that many scans.
	 */
	@Override
	public ArrayList getScanHistory(long uniqueItemID, int type) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Stays -1 when the session or its language cannot be read; no description row then
		// matches, and nvl falls back to the factory description.
		long languageID = -1;
		try {
			languageID = getSession().getCurrentLanguage().getID();
		} catch (RuntimeException e) {
			logger.debug("no session language for the scan history");
		}
		try {
			for (Object[] row : rows("select s.scantimestamp, nvl(d.description, tt.factorydescription) from scan s"
					+ " left join transactiontype tt on tt.transactiontype_id = s.transactiontype_id"
					+ " left join transactiontype_desc d on d.transactiontype_id = s.transactiontype_id and d.language_id = ?"
					+ " where s.uniqueitem_id = ? order by s.scantimestamp desc, s.scan_id desc", languageID, uniqueItemID)) {
				// The check runs before adding, so type 3 stops after three lines; with 0 or below
				// every scan is returned.
				if (type > 0 && result.size() >= type) {
					break;
				}
				// Each line holds two entries: the scan time at index 0 and the description at
				// index 1.
				ArrayList line = new ArrayList(2);
				line.add(row[0]);
				line.add(row[1]);
				result.add(line);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	@Override
	public void updateTransactionForLastScan(long uniqueItemID, long scanTypeID, long businessUnitID, long locationID) throws ServerArchipelException {
		// The last scan is taken as the highest scan_id of the item in the business unit; -1 when
		// it has none, and then nothing is updated.
		long scanID = queryLong("select nvl(max(s.scan_id), -1) from scan s where s.uniqueitem_id = ? and s.businessunit_id = ?", uniqueItemID, businessUnitID);
		if (scanID > 0) {
			// A locationID of 0 or below clears location_id.
			update("update scan set transactiontype_id = ?, location_id = ?, timestamp = ? where scan_id = ?", scanTypeID, locationID > 0 ? Long.valueOf(locationID) : null, now(), scanID);
		}
	}

	@Override
	public TreatmentScan getTreatmentScanInfo(long TreatmentScanID) throws ServerArchipelException {
		// Only the id is set before the inherited loadInfo fills the rest.
		TreatmentScan scan = new TreatmentScan(TreatmentScanID);
		loadInfo(scan);
		return scan;
	}

	@Override
	public ArrayList getTreatmentScanCharacteristics(long treatmentID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		try {
			// Each line holds the code and value of one characteristic, in code order; an unknown
			// id gives an empty list.
			for (Object[] row : rows("select tc.code, tc.value from treatmentscancharacteristic tc where tc.treatmentscan_id = ? order by tc.code", treatmentID)) {
				ArrayList line = new ArrayList(2);
				line.add(row[0]);
				line.add(row[1]);
				result.add(line);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	@Override
	public void updateScanForOnSiteScan(String locationCode, long uniqueItemID, Timestamp lastScanDate, long scanATypeID, long scanBTypeID, String location) throws ServerArchipelException {
		// location, when given, replaces locationCode. Only the item's scans at exactly
		// lastScanDate with one of the two transaction types are changed.
		update("update scan set scanstation = ?, timestamp = ? where uniqueitem_id = ? and scantimestamp = ? and transactiontype_id in (?, ?)",
				location == null ? locationCode : location, now(), uniqueItemID, lastScanDate, scanATypeID, scanBTypeID);
	}

	@Override
	public Scan getLastChronologicalScan(long uniqueItemID) throws ServerArchipelException {
		// Loads the whole history and keeps the first one; on equal times the higher scan_id wins.
		ArrayList<Scan> scans = loadScans("select " + FIELDS + " from SCAN s where s.uniqueitem_id = ?", null, " order by s.scantimestamp desc, s.scan_id desc", uniqueItemID);
		return scans.isEmpty() ? null : scans.get(0);
	}

	@Override
	public Scan getNextChronologicalScan(Timestamp scandate, long uniqueItemID) throws ServerArchipelException {
		// Strictly later than scandate, ascending, so the first element is the nearest following
		// scan; null when none follows.
		ArrayList<Scan> scans = loadScans("select " + FIELDS + " from SCAN s where s.uniqueitem_id = ? and s.scantimestamp > ?", null, " order by s.scantimestamp, s.scan_id",
				uniqueItemID, scandate);
		return scans.isEmpty() ? null : scans.get(0);
	}

	@Override
	public void updateNextUniqueItemScan(long uniqueItemID, long scanID) throws ServerArchipelException {
		// Points every other scan of the item that has no next scan yet at scanID; scans already
		// linked are left alone.
		update("update scan set nextscan_id = ? where uniqueitem_id = ? and scan_id <> ? and nextscan_id is null", scanID, uniqueItemID, scanID);
	}

	@Override
	public void batchInsertScans(ArrayList<Scan> scans, long businessUnitID) throws ServerArchipelException {
		// One prepared INSERT is reused for every scan and sent as a single batch at the end.
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(INSERT);
			// All scans in the batch are stored under the session user's id.
			long sysUserID = getSession().getSysUserProfile().getID();
			for (Scan scan : scans) {
				// Scans without a business unit get the one passed in; this changes the caller's
				// Scan objects.
				if (scan.getBusinessUnit() == null) {
					scan.setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				// An id is taken for each scan before it joins the batch, because the batch
				// returns no keys, and it is written back to the scan right away.
				long id = getTableNextID(Transaction.getConnection(), TABLENAME);
				bindInsert(stmt, scan, id, sysUserID);
				stmt.addBatch();
				scan.setID(id);
			}
			stmt.executeBatch();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsLaterScan(long uniqueItemID, Timestamp fromDate) throws ServerArchipelException {
		// True only for scans strictly after fromDate; a scan at exactly that time does not count.
		return queryLong("select count(*) from scan s where s.uniqueitem_id = ? and s.scantimestamp > ?", uniqueItemID, fromDate) > 0;
	}

	@Override
	public List<Timestamp> getLastThreeRewashesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		List<Timestamp> result = new ArrayList<Timestamp>();
		try {
			// Newest first; the loop keeps at most three times, fewer when the item has fewer
			// rewash scans.
			for (Object[] row : rows("select s.scantimestamp from scan s join transactiontype tt on tt.transactiontype_id = s.transactiontype_id"
					+ " where s.uniqueitem_id = ? and upper(tt.factorydescription) like '%REWASH%' order by s.scantimestamp desc", uniqueItemID)) {
				result.add((Timestamp) row[0]);
				if (result.size() == 3) {
					break;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	@Override
	public void createScanForPNContainerContentUIForUnloadScan(long containerContentID, Timestamp scanDate, long customerID) throws ServerArchipelException {
		try {
			// One scan is written for each unique item of the container content; an unknown
			// content id writes nothing.
			for (Long uiID : longs("select pc.uniqueitem_id from packingnotecontainercontentui pc where pc.packingnotecontainercontentui_id = ?", containerContentID)) {
				// A fresh id is drawn per item, since the insert-select binds scan_id itself.
				long id = getTableNextID(Transaction.getConnection(), TABLENAME);
				// The item's own product, size, stay, status and business unit are copied into the
				// new scan; the transaction type is TT_RETURN_TO_STOCK, the customer is the one
				// passed in, and the system user is 0.
				exec("insert into scan (scan_id, uniqueitem_id, primaryid, transactiontype_id, scantimestamp, customer_link_id, product_link_id, sizedefinition_link_id,"
						+ " stay_id, status_id, businessunit_id, systemuser_id, timestamp) select ?, ui.uniqueitem_id, ui.primaryid, ?, ?, ?, ui.product_id, ui.sizedefinition_id,"
						+ " ui.stay_id, ui.status_id, ui.businessunit_id, 0, ? from uniqueitem ui where ui.uniqueitem_id = ?", id, TT_RETURN_TO_STOCK, scanDate, customerID, now(), uiID);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void updateScansORPacksForCancelPackingNote(long packingNoteID, long businessUnitID) throws ServerArchipelException {
		// Clears the issue date only on scans of items listed in uniqueorpack for this packing
		// note and business unit.
		update("update scan set issuedate = null, timestamp = ? where packingnote_id = ? and businessunit_id = ? and uniqueitem_id in (select up.uniqueitem_id from uniqueorpack up)",
				now(), packingNoteID, businessUnitID);
	}

	@Override
	public void updateScansForCancelPackingNote(long packingNoteID, long businessUnitID) throws ServerArchipelException {
		// Clears the issue date on every scan of the packing note in the business unit.
		update("update scan set issuedate = null, timestamp = ? where packingnote_id = ? and businessunit_id = ?", now(), packingNoteID, businessUnitID);
	}

	@Override
	public void updateScansforORDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		// Deletes only delivery scans of items listed in uniqueorpack.
		update("delete from deliveryscan where packingnote_id = ? and uniqueitem_id in (select up.uniqueitem_id from uniqueorpack up)", packingNoteID);
	}

	@Override
	public void updateScansforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		// Deletes every delivery scan of the packing note.
		update("delete from deliveryscan where packingnote_id = ?", packingNoteID);
	}

	/**
	 * The customer of the last scan of the item in the business unit; null when the item has no
	 * scan there.
	 */
	@Override
	public Customer getLastScannedCustomer(long uniqueItemID, String businessUnitCode) throws ServerArchipelException {
		// Keeps only the scans at the item's latest scan time in that business unit; max picks one
		// customer when several scans share that time, and nvl gives -1 when there is none.
		long customerID = queryLong("select nvl(max(s.customer_link_id), -1) from scan s join businessunit bu on bu.businessunit_id = s.businessunit_id"
				+ " where s.uniqueitem_id = ? and bu.code = ? and s.scantimestamp = (select max(s2.scantimestamp) from scan s2 where s2.uniqueitem_id = s.uniqueitem_id"
				+ " and s2.businessunit_id = s.businessunit_id)", uniqueItemID, businessUnitCode);
		// -1 (no scan) and an id of 0 both give null.
		if (customerID <= 0) {
			return null;
		}
		Customer customer = new Customer(customerID);
		// genericLoad fills the customer beyond its id before it is returned.
		genericLoad(customer);
		return customer;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Passes 0 along with the query to firstLong; when handle returns after an SQLException, the
	 * result is 0, which the count checks read as "none".
	 */
	private long queryLong(String sql, Object... values) throws ServerArchipelException {
		try {
			return firstLong(sql, 0, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	/**
	 * Returns the number of changed rows; when handle returns after an SQLException, the result is
	 * 0, as if nothing had changed.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		try {
			return exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}
}
