/*
 * Reads and writes the UNIQUEITEM columns of a UniqueItem and offers small JDBC helpers to the
 * item delegates of this package. read maps the FIELDS columns starting at any index and returns
 * the next index, so callers can select more columns after FIELDS. insert and update share bind,
 * which writes 42 columns in one fixed order and returns the next marker index. loadDetails adds
 * display data to a loaded item through extra queries and other delegates. exec, rows, longs and
 * firstLong run statements on the transaction connection through bindAll, while ids and inMarkers
 * build in lists.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The UNIQUEITEM row shared by pool and non-pool items: its columns, reading them into an item
 * and writing an item into them. Used by the delegates of UNIQUEITEM, UNIQUEITEMNONPOOL and
 * UNIQUEITEMPOOL.
 */
final class UniqueItemPDHelper {

	/**
	 * Columns of UNIQUEITEM, in the order read by {@link #read} (alias ui).
	 */
	static final String FIELDS = "ui.uniqueitem_id, ui.primaryid, ui.businessunit_id, ui.customer_id, ui.relatedcustomer_id, ui.product_id,"
			+ " ui.sizedefinition_id, ui.finishingmethod_id, ui.status_id, ui.prevstatus_id, ui.stay_id, ui.prevstay_id, ui.statuschangedate,"
			+ " ui.staychangedate, ui.poolitem, ui.customerowned, ui.deliveryfromstock, ui.expirationdate, ui.idcodesequencenumber, ui.lastscandate,"
			+ " ui.lastinscandate, ui.lastoutscandate, ui.lastcustomer_id, ui.lastdistributionpoint_id, ui.lastweareremployment_link_id,"
			+ " ui.lastdeliverynotenumber, ui.washestotal, ui.repairstotal, ui.residualvalue, ui.residualvalueamount, ui.replacementprice,"
			+ " ui.leaseweeks, ui.startrentfrom, ui.department_id, ui.distributionpoint_id, ui.replacementworkorder_id, ui.batchnumber,"
			+ " ui.depositstocklocation, ui.planneddeliverydate, ui.notdelivered, ui.iteminfoupdatedate, ui.systemuser_id, ui.timestamp,"
			+ " ui.uniquebundle_id";

	/**
	 * Has 43 columns and 43 markers. uniquebundle_id is in FIELDS but appears neither here nor in
	 * UPDATE, so insert and update never set it.
	 */
	private static final String INSERT = "insert into UNIQUEITEM (uniqueitem_id, primaryid, businessunit_id, customer_id, relatedcustomer_id, product_id,"
			+ " sizedefinition_id, finishingmethod_id, status_id, prevstatus_id, stay_id, prevstay_id, statuschangedate, staychangedate, poolitem,"
			+ " customerowned, deliveryfromstock, expirationdate, idcodesequencenumber, lastscandate, lastinscandate, lastoutscandate, lastcustomer_id,"
			+ " lastdistributionpoint_id, lastweareremployment_link_id, lastdeliverynotenumber, washestotal, repairstotal, residualvalue,"
			+ " residualvalueamount, replacementprice, leaseweeks, startrentfrom, department_id, distributionpoint_id, replacementworkorder_id,"
			+ " batchnumber, depositstocklocation, planneddeliverydate, notdelivered, iteminfoupdatedate, systemuser_id, timestamp)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * 42 set markers, followed by the ID marker at position 43.
	 */
	private static final String UPDATE = "update UNIQUEITEM set primaryid = ?, businessunit_id = ?, customer_id = ?, relatedcustomer_id = ?, product_id = ?,"
			+ " sizedefinition_id = ?, finishingmethod_id = ?, status_id = ?, prevstatus_id = ?, stay_id = ?, prevstay_id = ?, statuschangedate = ?,"
			+ " staychangedate = ?, poolitem = ?, customerowned = ?, deliveryfromstock = ?, expirationdate = ?, idcodesequencenumber = ?,"
			+ " lastscandate = ?, lastinscandate = ?, lastoutscandate = ?, lastcustomer_id = ?, lastdistributionpoint_id = ?,"
			+ " lastweareremployment_link_id = ?, lastdeliverynotenumber = ?, washestotal = ?, repairstotal = ?, residualvalue = ?,"
			+ " residualvalueamount = ?, replacementprice = ?, leaseweeks = ?, startrentfrom = ?, department_id = ?, distributionpoint_id = ?,"
			+ " replacementworkorder_id = ?, batchnumber = ?, depositstocklocation = ?, planneddeliverydate = ?, notdelivered = ?,"
			+ " iteminfoupdatedate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?";

	private UniqueItemPDHelper() {
	}

	/**
	 * Reads the columns of {@link #FIELDS} from idx on into the item; returns the next index.
	 */
	static int read(ResultSet rs, UniqueItem ui, int idx) throws SQLException {
		// Reference columns are read with getLong and then wasNull, because getLong returns 0 for
		// SQL null; a null column gives a null reference, and any other value gives a new object
		// holding only its ID.
		ui.setID(rs.getLong(idx++));
		ui.setPrimaryID(rs.getString(idx++));
		long id = rs.getLong(idx++);
		ui.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(idx++);
		ui.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(idx++);
		ui.setRelatedCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(idx++);
		ui.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(idx++);
		ui.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(idx++);
		ui.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		id = rs.getLong(idx++);
		ui.setStatus(rs.wasNull() ? null : new Status(id));
		id = rs.getLong(idx++);
		ui.setPrevStatus(rs.wasNull() ? null : new Status(id));
		id = rs.getLong(idx++);
		ui.setStay(rs.wasNull() ? null : new Stay(id));
		id = rs.getLong(idx++);
		ui.setPrevStay(rs.wasNull() ? null : new Stay(id));
		ui.setStatusChangeDate(rs.getTimestamp(idx++));
		ui.setStayChangeDate(rs.getTimestamp(idx++));
		// Flag columns hold "Y" or "N"; any other value, including null, reads as false.
		ui.setPoolItem(rs.getInt(idx++));
		ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
		ui.setDeliveryFromStock("Y".equals(rs.getString(idx++)));
		ui.setExpirationDate(rs.getDate(idx++));
		ui.setIdCodeSequenceNumber(rs.getInt(idx++));
		ui.setLastScanDate(rs.getTimestamp(idx++));
		ui.setLastInScanDate(rs.getTimestamp(idx++));
		ui.setLastOutScanDate(rs.getTimestamp(idx++));
		id = rs.getLong(idx++);
		ui.setLastCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(idx++);
		ui.setLastDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		id = rs.getLong(idx++);
		ui.setLastWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(id));
		ui.setLastDeliveryNoteNumber(rs.getLong(idx++));
		ui.setWashesTotal(rs.getInt(idx++));
		ui.setRepairsTotal(rs.getInt(idx++));
		ui.setResidualValue(rs.getDouble(idx++));
		ui.setResidualValueAmount(rs.getDouble(idx++));
		ui.setReplacementPrice(rs.getDouble(idx++));
		int weeks = rs.getInt(idx++);
		// Lease weeks keep SQL null as a null Integer, unlike the other integer columns, which
		// read null as 0.
		ui.setLeaseWeeks(rs.wasNull() ? null : Integer.valueOf(weeks));
		ui.setStartRentFrom(rs.getInt(idx++));
		id = rs.getLong(idx++);
		ui.setDepartment(rs.wasNull() ? null : new Department(id));
		// The distribution point is kept as a plain ID, so null reads as 0; bind writes 0 or less
		// back as null.
		ui.setDistributionPointID(rs.getLong(idx++));
		id = rs.getLong(idx++);
		ui.setReplacementWorkOrder(rs.wasNull() ? null : new WorkOrder(id));
		ui.setBatchNumber(rs.getString(idx++));
		ui.setDepositStockLocation(rs.getString(idx++));
		ui.setPlannedDeliveryDate(rs.getDate(idx++));
		ui.setNotDelivered("Y".equals(rs.getString(idx++)));
		ui.setItemInfoUpdateDate(rs.getDate(idx++));
		ui.setSystemUserID(rs.getLong(idx++));
		ui.setTimestamp(rs.getTimestamp(idx++));
		// the bundle the item is packed in (PDUniqueBundleItemLink.updateUniqueItem writes it)
		id = rs.getLong(idx++);
		ui.setUniqueBundle(rs.wasNull() ? null : new UniqueBundle(id));
		return idx;
	}

	/**
	 * Inserts the UNIQUEITEM row of the item, which already carries its ID.
	 */
	static void insert(Connection con, UniqueItem ui, long sysUserID, Timestamp now) throws SQLException {
		// The statement is closed in finally even when binding or the insert fails.
		PreparedStatement stmt = con.prepareStatement(INSERT);
		try {
			stmt.setLong(1, ui.getID());
			// bind writes 42 values starting at marker 2, so it returns 44 when all 43 markers are
			// filled; any other result stops the insert with an SQLException that gives the number
			// of values bound.
			int idx = bind(stmt, ui, 2, sysUserID, now);
			if (idx != 44) {
				throw new SQLException("UNIQUEITEM insert binds " + (idx - 1) + " values");
			}
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Updates the UNIQUEITEM row of the item; returns the number of rows changed.
	 */
	static int update(Connection con, UniqueItem ui, long sysUserID, Timestamp now) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(UPDATE);
		try {
			int idx = bind(stmt, ui, 1, sysUserID, now);
			// bind starts at 1 and returns 43, which is the marker of the where clause.
			stmt.setLong(idx, ui.getID());
			// Zero means no row has the item's ID, and the caller decides what to do about it.
			return stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the 42 non-ID columns in the order shared by INSERT and UPDATE and returns the index
	 * after the last one. Adding or moving a column here means changing both SQL texts and read to
	 * match.
	 */
	private static int bind(PreparedStatement stmt, UniqueItem ui, int idx, long sysUserID, Timestamp now) throws SQLException {
		stmt.setString(idx++, ui.getPrimaryID());
		setID(stmt, idx++, ui.getBusinessUnit());
		setID(stmt, idx++, ui.getCustomer());
		setID(stmt, idx++, ui.getRelatedCustomer());
		setID(stmt, idx++, ui.getProduct());
		setID(stmt, idx++, ui.getSizeDefinition());
		setID(stmt, idx++, ui.getFinishingMethod());
		setID(stmt, idx++, ui.getStatus());
		setID(stmt, idx++, ui.getPrevStatus());
		setID(stmt, idx++, ui.getStay());
		setID(stmt, idx++, ui.getPrevStay());
		stmt.setTimestamp(idx++, ui.getStatusChangeDate());
		stmt.setTimestamp(idx++, ui.getStayChangeDate());
		stmt.setInt(idx++, ui.getPoolItem());
		stmt.setString(idx++, ui.isCustomerOwned() ? "Y" : "N");
		stmt.setString(idx++, ui.isDeliveryFromStock() ? "Y" : "N");
		stmt.setDate(idx++, ui.getExpirationDate());
		stmt.setInt(idx++, ui.getIdCodeSequenceNumber());
		stmt.setTimestamp(idx++, ui.getLastScanDate());
		stmt.setTimestamp(idx++, ui.getLastInScanDate());
		stmt.setTimestamp(idx++, ui.getLastOutScanDate());
		setID(stmt, idx++, ui.getLastCustomer());
		setID(stmt, idx++, ui.getLastDistributionPoint());
		setID(stmt, idx++, ui.getLastWearerEmploymentLink());
		stmt.setLong(idx++, ui.getLastDeliveryNoteNumber());
		stmt.setInt(idx++, ui.getWashesTotal());
		stmt.setInt(idx++, ui.getRepairsTotal());
		stmt.setDouble(idx++, ui.getResidualValue());
		stmt.setDouble(idx++, ui.getResidualValueAmount());
		stmt.setDouble(idx++, ui.getReplacementPrice());
		if (ui.getLeaseWeeks() == null) {
			stmt.setNull(idx++, Types.INTEGER);
		} else {
			stmt.setInt(idx++, ui.getLeaseWeeks().intValue());
		}
		stmt.setInt(idx++, ui.getStartRentFrom());
		setID(stmt, idx++, ui.getDepartment());
		// Example: a distribution point ID of 0 is written as SQL null, matching setID for the
		// other references.
		if (ui.getDistributionPointID() > 0) {
			stmt.setLong(idx++, ui.getDistributionPointID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		setID(stmt, idx++, ui.getReplacementWorkOrder());
		stmt.setString(idx++, ui.getBatchNumber());
		stmt.setString(idx++, ui.getDepositStockLocation());
		stmt.setDate(idx++, ui.getPlannedDeliveryDate());
		stmt.setString(idx++, ui.isNotDelivered() ? "Y" : "N");
		stmt.setDate(idx++, ui.getItemInfoUpdateDate());
		// The user and time come from the caller, not from the item, so the item's own timestamp
		// is never written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, now);
		return idx;
	}

	/**
	 * Binds the ID of the object, or null when there is no object.
	 */
	static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		// An ID of 0 or less counts as no object, so a reference that was never saved is stored as
		// SQL null.
		if (po == null || po.getID() <= 0) {
			stmt.setNull(idx, Types.NUMERIC);
		} else {
			stmt.setLong(idx, po.getID());
		}
	}
	/**
	 * Loads the details of the item: its secondary ID, fixed info and flags, the general data of its
	 * customer, stay, status and business unit, and the codes of its product (with its description),
	 * size and finishing method (the data the scan screens show). The flags come as stored (no
	 * database flag), so storing the item again leaves them as they are.
	 */
	static void loadDetails(UniqueItem ui) throws ServerArchipelException {
		try {
			// The newest secondary ID is the one with the highest secondaryuniqueitem_id, and
			// break keeps only that one; with no row, the secondary ID stays as it was.
			for (Object[] row : rows("select sui.secondaryid from secondaryuniqueitem sui where sui.uniqueitem_id = ? order by sui.secondaryuniqueitem_id desc", ui.getID())) {
				ui.setSecondaryID((String) row[0]);
				break;
			}
			ui.setUniqueItemFixedInfo(PDUniqueItemFixedInfo.loadForItem(ui.getID()));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Flags are loaded outside the try blocks, so their errors are not caught here.
		ui.setAllUniqueItemFlags(obvatia.bl.Main.getBean(IPDUniqueItemFlag.class).loadAll(ui.getID()));
		// loadInfo skips references that are null or lack a positive ID.
		loadInfo(ui.getCustomer(), Customer.class);
		loadInfo(ui.getStay(), Stay.class);
		try {
			if (ui.getProduct() != null) {
				// The product description is the lowest of its product_desc descriptions, falling
				// back to shortdescription when there is none; with no product row, the code and
				// description stay unchanged.
				for (Object[] row : rows("select p.code, nvl((select min(d.description) from product_desc d where d.product_id = p.product_id), p.shortdescription)"
						+ " from product p where p.product_id = ?", ui.getProduct().getID())) {
					ui.getProduct().setCode((String) row[0]);
					ui.getProduct().setDescription((String) row[1]);
				}
			}
			if (ui.getSizeDefinition() != null) {
				for (Object[] row : rows("select sd.code from sizedefinition sd where sd.sizedefinition_id = ?", ui.getSizeDefinition().getID())) {
					ui.getSizeDefinition().setCode((String) row[0]);
				}
			}
			if (ui.getFinishingMethod() != null) {
				for (Object[] row : rows("select fm.code from finishingmethod fm where fm.finishingmethod_id = ?", ui.getFinishingMethod().getID())) {
					ui.getFinishingMethod().setCode((String) row[0]);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		loadInfo(ui.getStatus(), Status.class);
		loadInfo(ui.getBusinessUnit(), BusinessUnit.class);
	}

	/**
	 * Looks up the delegate registered for the class and loads the object's info in place.
	 */
	private static <T extends PersistentObject> void loadInfo(T po, Class<T> poClass) throws ServerArchipelException {
		if (po != null && po.getID() > 0) {
			PersistenceDelegate.getPersistenceDelegateByPO(poClass).loadInfo(po);
		}
	}

	/**
	 * Binds the values from index 1 on; a null value is bound as SQL null.
	 */
	static void bindAll(PreparedStatement stmt, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				// Markers are numbered from 1, hence i + 1. A Boolean becomes "Y" or "N" to match
				// the flag columns.
				stmt.setNull(i + 1, Types.NULL);
			} else if (values[i] instanceof Boolean) {
				stmt.setString(i + 1, ((Boolean) values[i]).booleanValue() ? "Y" : "N");
			} else {
				stmt.setObject(i + 1, values[i]);
			}
		}
	}

	/**
	 * Runs the update with the values bound; returns the number of rows changed.
	 */
	static int exec(String sql, Object... values) throws SQLException {
		// Uses the current transaction's connection and closes only the statement.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
		try {
			bindAll(stmt, values);
			return stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The rows of the query, each as an array of its column values.
	 */
	static ArrayList<Object[]> rows(String sql, Object... values) throws SQLException {
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
		ResultSet rs = null;
		try {
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			// The column count comes from the metadata, so each array is as wide as the select
			// list.
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					// getObject keeps the driver's types, so numbers may arrive as any Number
					// subclass; this is why longs reads them through Number.
					row[i] = rs.getObject(i + 1);
				}
				result.add(row);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The first column of every row as long values.
	 */
	static ArrayList<Long> longs(String sql, Object... values) throws SQLException {
		ArrayList<Long> result = new ArrayList<Long>();
		for (Object[] row : rows(sql, values)) {
			// Rows with a null first column are skipped, so firstLong also returns noRow for a
			// null value; a non-numeric first column fails the Number cast.
			if (row[0] != null) {
				result.add(Long.valueOf(((Number) row[0]).longValue()));
			}
		}
		return result;
	}

	/**
	 * The first column of the first row as a long; noRow when the query gives no row or null.
	 */
	static long firstLong(String sql, long noRow, Object... values) throws SQLException {
		ArrayList<Long> result = longs(sql, values);
		// Example: a query whose rows hold null and then 7 returns 7.
		return result.isEmpty() ? noRow : result.get(0).longValue();
	}

	/**
	 * The IDs of the objects in the list (PersistentObject or Number entries).
	 */
	static ArrayList<Long> ids(java.util.Collection<?> list) {
		ArrayList<Long> result = new ArrayList<Long>();
		if (list != null) {
			for (Object o : list) {
				// Entries that are neither PersistentObject nor Number, including null entries,
				// are skipped; a null list gives an empty list.
				if (o instanceof PersistentObject) {
					result.add(Long.valueOf(((PersistentObject) o).getID()));
				} else if (o instanceof Number) {
					result.add(Long.valueOf(((Number) o).longValue()));
				}
			}
		}
		return result;
	}

	/**
	 * An in list of bind markers for n values: "(?, ?, ?)"; "(null)" for none.
	 */
	static String inMarkers(int n) {
		// "(null)" keeps "in (null)" valid SQL, and it matches no row because comparing with null
		// is never true.
		if (n == 0) {
			return "(null)";
		}
		// Example: n = 3 starts with "(?", appends ", ?" twice and closes with ")".
		StringBuilder sb = new StringBuilder("(?");
		for (int i = 1; i < n; i++) {
			sb.append(", ?");
		}
		return sb.append(")").toString();
	}
}
