package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

import static obvatia.dal.delivery.PackingNotePDHelper.*;

/**
 * Persistence delegate for DELIVERYVARIATIONS rows: changes to the standard delivery of a product at
 * a distribution point for a delivery date (orders, shortages, stock and soil counts), processed
 * when they are put on a packing note. Columns are read and bound in the order of {@link #COLUMNS}.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {

	private static final String COLUMNS = "DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
			+ "DELIVERYSCHEME_ID, DELIVERYDATE, CHARGESTARTDATE, ENDDATE, STOCKCOUNTDATE, SOILCOUNTDATE, AMOUNT, ORIGIN, BILLINGMETHOD, "
			+ "SCRUTINYSTATUS, SOILCOUNTSUBTYPE, STOCKCOUNTQTY, NORMSTOCKLEVEL, NETQTY, PROCESSINGPRIO, COUNTSEQUENCE, AVGDELIVEREDQTY, PRICE, "
			+ "REFERENCE, REASONCODE_ID, ADJUSTMENTREASON_ID, PACKINGNOTE_ID, CAUSENOTE_ID, WEBORDERLINE_ID, PROCESSED, OUTSTANDING, FIXEDAMOUNT, "
			+ "UPDATERENTQTY, ADDTOEXISTINGPN, SYSTEMUSER_ID, TIMESTAMP";

	private static final int COLUMN_COUNT = 36;

	private static final String SELECT = "select DV.DELIVERYVARIATIONS_ID, " + COLUMNS.replaceAll("([A-Z_]+)", "DV.$1")
			+ " from DELIVERYVARIATIONS DV ";

	/** Condition: the variation is at a distribution point of the customer (binds the customer id). */
	private static final String OF_CUSTOMER = "DV.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D "
			+ "where DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ?)";

	/** Condition: the variation is at a distribution point of the department (binds the department id). */
	private static final String OF_DEPARTMENT = "DV.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP "
			+ "where DP.DEPARTMENT_ID = ?)";

	/** Conditions binding product, distribution point and finishing method, each skipped when 0 or less. */
	private static final String PRODUCT_DP_FM = "(? <= 0 or DV.PRODUCT_ID = ?) and (? <= 0 or DV.DISTRIBUTIONPOINT_ID = ?) and (? <= 0 or "
			+ "DV.FINISHINGMETHOD_ID = ?)";

	public PDDeliveryVariations() {
		CREATE = "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, " + COLUMNS + ") values (" + getParams(COLUMN_COUNT + 1) + ")";
		STORE = "update DELIVERYVARIATIONS set " + COLUMNS.replaceAll("([A-Z_]+)", "$1 = ?") + " where DELIVERYVARIATIONS_ID = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?";
		LOAD = SELECT + " where DV.DELIVERYVARIATIONS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? for update";
	}

	private static Long id(PersistentObject po) {
		return (po == null || po.getID() <= 0) ? null : Long.valueOf(po.getID());
	}

	private static Object[] pdf(long productId, long distributionPointId, long finishingMethodId) {
		return new Object[] { productId, productId, distributionPointId, distributionPointId, finishingMethodId, finishingMethodId };
	}

	private static void read(ResultSet rs, DeliveryVariations dv) throws SQLException {
		int i = 1;
		dv.setID(rs.getLong(i++));
		dv.setDistributionPoint(rs.getLong(i) > 0 ? new DistributionPoint(rs.getLong(i)) : null); i++;
		dv.setPlantDepartment(rs.getLong(i) > 0 ? new PlantDepartment(rs.getLong(i)) : null); i++;
		dv.setProduct(rs.getLong(i) > 0 ? new Product(rs.getLong(i)) : null); i++;
		dv.setSizeDefinition(rs.getLong(i) > 0 ? new SizeDefinition(rs.getLong(i)) : null); i++;
		dv.setFinishingMethod(rs.getLong(i) > 0 ? new FinishingMethod(rs.getLong(i)) : null); i++;
		dv.setDeliveryScheme(rs.getLong(i) > 0 ? new DeliveryScheme(rs.getLong(i)) : null); i++;
		dv.setDeliveryDate(rs.getDate(i++));
		dv.setChargeStartDate(rs.getDate(i++));
		dv.setEndDate(rs.getDate(i++));
		dv.setStockCountDate(rs.getDate(i++));
		dv.setSoilCountDate(rs.getDate(i++));
		dv.setAmount(rs.getInt(i++));
		dv.setOrigin(rs.getInt(i++));
		dv.setBillingMethod(rs.getInt(i++));
		dv.setScrutinyStatus(rs.getInt(i++));
		dv.setSoilCountSubType(rs.getInt(i++));
		dv.setStockCountQty(rs.getInt(i++));
		dv.setNormStockLevel(rs.getInt(i++));
		dv.setNetQty(rs.getInt(i++));
		dv.setProcessingPrio(rs.getInt(i++));
		dv.setCountSequence(rs.getInt(i++));
		dv.setAvgDeliveredQty(rs.getDouble(i++));
		double price = rs.getDouble(i++);
		dv.setPrice(rs.wasNull() ? null : Double.valueOf(price));
		dv.setReference(rs.getString(i++));
		dv.setReasonCode(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		dv.setAdjustmentReason(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		dv.setPackingNote(rs.getLong(i) > 0 ? new PackingNote(rs.getLong(i)) : null); i++;
		dv.setCauseNote(rs.getLong(i) > 0 ? new PackingNote(rs.getLong(i)) : null); i++;
		dv.setWebOrderLine(rs.getLong(i) > 0 ? new WebOrderLine(rs.getLong(i)) : null); i++;
		dv.setProcessed("Y".equals(rs.getString(i++)));
		dv.setOutstanding(rs.getInt(i++) == 1);
		dv.setFixedAmount(rs.getInt(i++) == 1);
		dv.setUpdateRentQty(rs.getInt(i++) == 1);
		dv.setAddToExistingPN(rs.getInt(i++) == 1);
		dv.setSystemUserID(rs.getLong(i++));
		dv.setTimestamp(rs.getTimestamp(i++));
	}

	private static Object[] columnValues(DeliveryVariations dv, long sysUserID, Timestamp now) {
		return new Object[] { id(dv.getDistributionPoint()), id(dv.getPlantDepartment()), id(dv.getProduct()), id(dv.getSizeDefinition()),
				id(dv.getFinishingMethod()), id(dv.getDeliveryScheme()), dv.getDeliveryDate(), dv.getChargeStartDate(), dv.getEndDate(),
				dv.getStockCountDate(), dv.getSoilCountDate(), dv.getAmount(), dv.getOrigin(), dv.getBillingMethod(), dv.getScrutinyStatus(),
				dv.getSoilCountSubType(), dv.getStockCountQty(), dv.getNormStockLevel(), dv.getNetQty(), dv.getProcessingPrio(),
				dv.getCountSequence(), dv.getAvgDeliveredQty(), dv.getPrice(), dv.getReference(), id(dv.getReasonCode()),
				id(dv.getAdjustmentReason()), id(dv.getPackingNote()), id(dv.getCauseNote()), id(dv.getWebOrderLine()), SqlRows.yn(dv.isProcessed()),
				dv.isOutstanding(), dv.isFixedAmount(), dv.isUpdateRentQty(), dv.isAddToExistingPN(), sysUserID, now };
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryVariations dv, long sysUserID) throws Exception {
		long newID = getTableNextID("DELIVERYVARIATIONS");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, newID);
		int i = 2;
		for (Object value : columnValues(dv, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.executeUpdate();
		dv.setID(newID);
		dv.setSystemUserID(sysUserID);
		dv.setTimestamp(now);
		return newID;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryVariations dv, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int i = 1;
		for (Object value : columnValues(dv, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.setLong(i, dv.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		dv.setSystemUserID(sysUserID);
		dv.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryVariations dv) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, dv.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, dv);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Columns of the properties the selection criteria of the callers use.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "id":
			return "DV.DELIVERYVARIATIONS_ID";
		case "packingNote":
			return "DV.PACKINGNOTE_ID";
		case "distributionPoint":
			return "DV.DISTRIBUTIONPOINT_ID";
		case "product":
			return "DV.PRODUCT_ID";
		case "finishingMethod":
			return "DV.FINISHINGMETHOD_ID";
		case "deliveryDate":
			return "DV.DELIVERYDATE";
		case "processed":
			return "DV.PROCESSED";
		case "origin":
			return "DV.ORIGIN";
		default:
			return "DV." + property.toUpperCase();
		}
	}

	@Override
	public ArrayList<DeliveryVariations> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
		String where = getSQLWhere(criteria);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
		try {
			stmt = con.prepareStatement(SELECT + " where 0=0" + (where != null ? " and " + where : "") + " order by DV.DELIVERYDATE, DV.DELIVERYVARIATIONS_ID");
			if (where != null) {
				doBindVariables(stmt, criteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryVariations dv = new DeliveryVariations();
				read(rs, dv);
				result.add(dv);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException {
		return getCollection(criteria);
	}

	private ArrayList<DeliveryVariations> variations(String where, Object... values) throws ServerArchipelException {
		Object[] bound = flat(values);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
		try {
			stmt = con.prepareStatement(SELECT + " where " + where);
			for (int i = 0; i < bound.length; i++) {
				setValue(stmt, i + 1, bound[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryVariations dv = new DeliveryVariations();
				read(rs, dv);
				result.add(dv);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private int sum(String where, Object... values) throws ServerArchipelException {
		return (int) Math.max(oneLong("select sum(DV.AMOUNT) from DELIVERYVARIATIONS DV where " + where, values), 0);
	}

	private static DeliveryVariations first(List<DeliveryVariations> found) {
		return found.isEmpty() ? null : found.get(0);
	}

	/*
	 * interface
	 */

	/**
	 * Locks the not processed variations of the distribution point dated up to the date (the packing
	 * note generation, its only caller, passes the distribution point of the standard delivery and
	 * the note's date, the later one for a moved stop; the generation's customer selection in
	 * PDCustomer likewise takes the variations dated on or before the delivery date). The generation
	 * passes its reference as the third argument: when given, only the variations of that reference.
	 */
	@Override
	public ArrayList<DeliveryVariations> lockNotProcessedDeliveryVariations(long distributionPointId, Date minDateDelivery, String reference,
			boolean prepareForDeliveredQuantitiesRecalculation, boolean locationChange) throws ServerArchipelException {
		boolean byReference = reference != null && reference.trim().length() > 0;
		return variations("DV.DISTRIBUTIONPOINT_ID = ? and DV.PROCESSED = 'N' and DV.DELIVERYDATE <= ?" + (byReference ? " and DV.REFERENCE = ?" : "")
				+ " for update", distributionPointId, minDateDelivery, byReference ? new Object[] { reference } : new Object[0]);
	}

	/**
	 * The variations of the criteria (by packing note or by cause note) with their packing note, also
	 * those not on a packing note yet: a variation caused by a note loses that link when the note is
	 * cleaned up, whether or not it is on a note itself.
	 */
	@Override
	public ArrayList getAllWithPackingNote(SelectionCriteria selectionCriteria) throws ServerArchipelException {
		return new ArrayList(getCollection(selectionCriteria));
	}

	@Override
	public ArrayList getAllWithBulkPackingNote(long packingNoteId) throws ServerArchipelException {
		return variations("DV.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.BULKPACKINGNOTE_ID = ?)", packingNoteId);
	}

	/**
	 * Id of the variation with the same distribution point, product, finishing method, date and
	 * origin; -1 when there is none.
	 */
	@Override
	public long getUnique(DeliveryVariations dv) throws ServerArchipelException {
		return oneLong("select min(DV.DELIVERYVARIATIONS_ID) from DELIVERYVARIATIONS DV where DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? and "
				+ "coalesce(DV.FINISHINGMETHOD_ID, 0) = ? and DV.DELIVERYDATE = ? and DV.ORIGIN = ? and DV.DELIVERYVARIATIONS_ID <> ?",
				id(dv.getDistributionPoint()), id(dv.getProduct()), dv.getFinishingMethod() == null ? 0L : dv.getFinishingMethod().getID(),
				dv.getDeliveryDate(), dv.getOrigin(), dv.getID());
	}

	@Override
	public int getExistenDeliveryVariationsTotalAmount(PersistentObject newDeliveryVariations) throws ServerArchipelException {
		DeliveryVariations dv = (DeliveryVariations) newDeliveryVariations;
		return sum("DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? and DV.DELIVERYDATE = ? and DV.PROCESSED = 'N'", id(dv.getDistributionPoint()),
				id(dv.getProduct()), dv.getDeliveryDate());
	}

	@Override
	public boolean isStockCountFoundFoundForDepartment(long departmentId, Date deliveryDate) throws ServerArchipelException {
		return exists("select 1 from DELIVERYVARIATIONS DV where " + OF_DEPARTMENT + " and DV.STOCKCOUNTDATE = ?", departmentId, deliveryDate);
	}

	/**
	 * Ids (Long) of the variations to clean up. The clean up of delivery variations passes (delivery
	 * dates from and to, creation dates from and to, customer numbers from and to, department numbers
	 * from and to, distribution point numbers from and to, status, quantity and type codes, origins 1
	 * to 10 to include, only the current unit for the data history, only the customers of the current
	 * unit); a number bound of -1 is open. The creation date is the date the variation was last
	 * stored. The status, quantity and type codes and the data history flag do not narrow the rows.
	 */
	@Override
	public ArrayList getCleanUpCollection(Date fromDeliveryDate, Date toDeliveryDate, Date fromCreationDate, Date toCreationDate, long minCustomerNo,
			long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, int status,
			int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6,
			boolean origin7, boolean origin8, boolean origin9, boolean origin10, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer)
			throws ServerArchipelException {
		boolean[] origins = { origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10 };
		StringBuilder in = new StringBuilder("-1");
		for (int i = 0; i < origins.length; i++) {
			in.append(origins[i] ? ", " + (i + 1) : "");
		}
		long unit = onlyCurrentBUForCustomer && getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;
		ArrayList result = new ArrayList();
		for (Object[] row : rows("select DV.DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS DV join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "DV.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "where DV.DELIVERYDATE between ? and ? and trunc(DV.TIMESTAMP) between ? and ? and (? < 0 or C.CUSTOMERNUMBER >= ?) and (? < 0 or "
				+ "C.CUSTOMERNUMBER <= ?) and (? < 0 or D.DEPARTMENTNUMBER >= ?) and (? < 0 or D.DEPARTMENTNUMBER <= ?) and (? < 0 or "
				+ "DP.DISTRIBUTIONPOINTNUMBER >= ?) and (? < 0 or "
				+ "DP.DISTRIBUTIONPOINTNUMBER <= ?) and DV.ORIGIN in (" + in + ") and (? < 0 or C.DEFAULTBUSINESSUNIT_ID = ?) "
				+ "order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, DV.DELIVERYDATE, DV.DELIVERYVARIATIONS_ID",
				fromDeliveryDate, toDeliveryDate, fromCreationDate, toCreationDate, minCustomerNo, minCustomerNo, maxCustomerNo, maxCustomerNo,
				minDepartmentNo, minDepartmentNo, maxDepartmentNo, maxDepartmentNo, minDistributionPointNo, minDistributionPointNo,
				maxDistributionPointNo, maxDistributionPointNo,
				unit, unit)) {
			result.add(Long.valueOf(num(row[0])));
		}
		return result;
	}

	@Override
	public void updateNotProcessedStockCountDeliveryVariation(PersistentObject pObj) throws ServerArchipelException {
		DeliveryVariations dv = (DeliveryVariations) pObj;
		exec("update DELIVERYVARIATIONS set AMOUNT = ?, STOCKCOUNTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRIBUTIONPOINT_ID = ? and "
				+ "PRODUCT_ID = ? and STOCKCOUNTDATE = ? and PROCESSED = 'N'", dv.getAmount(), dv.getStockCountQty(), getSysUserID(),
				new Timestamp(System.currentTimeMillis()), id(dv.getDistributionPoint()), id(dv.getProduct()), dv.getStockCountDate());
	}

	/**
	 * IDs (Long) of the open variations of the distribution point, product, size and finishing
	 * method on the delivery date with the origin and rent-quantity flag, in the order the
	 * internet-order processing passes them; it updates the first one instead of adding another.
	 */
	@Override
	public ArrayList getDeliveryVariationsQtyForCompleteSettlement(long distributionPointId, long productId, long sizeDefinitionId,
			long finishingMethodId, Date deliveryDate, int origin, boolean updateRentQty) throws ServerArchipelException {
		return SqlRows.longs("select DV.DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS DV where DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? "
				+ "and coalesce(DV.SIZEDEFINITION_ID, 0) = ? and coalesce(DV.FINISHINGMETHOD_ID, 0) = ? and DV.DELIVERYDATE = ? and DV.ORIGIN = ? "
				+ "and coalesce(DV.UPDATERENTQTY, 0) = ? and coalesce(DV.PROCESSED, 'N') = 'N' order by DV.DELIVERYVARIATIONS_ID", distributionPointId,
				productId, sizeDefinitionId, finishingMethodId, deliveryDate, origin, updateRentQty ? 1 : 0);
	}

	/**
	 * Quantity of the customer's open variations of the article (product, size and finishing
	 * method, each skipped when 0 or less) delivered between the dates, leaving out the variation
	 * with the last id (the one being edited). Its only caller, the free-quantity check of
	 * DeliveryMgr.checkQuantityOfDeliveryVariation, passes (customer, product, size, finishing
	 * method, week start, week end, variation id).
	 */
	@Override
	public int getQuantityOutstandingDeliveryVariations(long customerId, long productId, long sizeDefinitionId, long finishingMethodId,
			Date minDateDelivery, Date maxDateDelivery, long excludeDeliveryVariationsId) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and (? <= 0 or DV.PRODUCT_ID = ?) and (? <= 0 or DV.SIZEDEFINITION_ID = ?) and (? <= 0 or "
				+ "DV.FINISHINGMETHOD_ID = ?) and DV.DELIVERYDATE between ? and ? and coalesce(DV.PROCESSED, 'N') = 'N' and DV.DELIVERYVARIATIONS_ID <> ?",
				customerId, productId, productId, sizeDefinitionId, sizeDefinitionId, finishingMethodId, finishingMethodId, minDateDelivery,
				maxDateDelivery, excludeDeliveryVariationsId);
	}

	@Override
	public int getQuantityOutstandingDeliveryVariations(long customerId, long routeId, long finishingMethodId, long productId,
			Date minDateDelivery, Date maxDateDelivery, long distributionPointId, int mustBeLineted) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE between ? and ? and DV.PROCESSED = 'N'", customerId,
				pdf(productId, distributionPointId, finishingMethodId), minDateDelivery, maxDateDelivery);
	}

	@Override
	public int getQuantityOutstandingDeliveryVariationsPerDP(long customerId, long routeId, long finishingMethodId, long productId,
			Date minDateDeliveryNotValue, Date maxDateDeliveryValue, int locationNotValue) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE > ? and DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N'", customerId,
				pdf(productId, 0, finishingMethodId), minDateDeliveryNotValue, maxDateDeliveryValue);
	}

	/**
	 * Whether the customer has variations not processed yet (its only caller, the removal of a
	 * delivery scheme, passes the customer).
	 */
	@Override
	public boolean existsOutstandingDeliveryVariations(long customerId) throws ServerArchipelException {
		return exists("select 1 from DELIVERYVARIATIONS DV where " + OF_CUSTOMER + " and DV.PROCESSED = 'N'", customerId);
	}

	/**
	 * The variations of the distribution point with the product, size (the star size: every size) and old finishing method get
	 * the new one while not processed; processed ones keep it. Returns [updated, not updated].
	 */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointId, long productId, long sizeDefinitionId, long oldFinishingMethodId,
			long newFinishingMethodId, long sizeStarId) throws ServerArchipelException {
		String lines = " from DELIVERYVARIATIONS DV where DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? and (DV.SIZEDEFINITION_ID = ? or ? = ?) "
				+ "and DV.FINISHINGMETHOD_ID = ? and nvl(DV.PROCESSED, 'N') ";
		long notUpdated = SqlRows.firstLong("select count(*)" + lines + "<> 'N'", distributionPointId, productId, sizeDefinitionId,
				sizeDefinitionId, sizeStarId, oldFinishingMethodId);
		int updated = SqlRows.execute("update DELIVERYVARIATIONS set FINISHINGMETHOD_ID = ? where DELIVERYVARIATIONS_ID in (select "
				+ "DV.DELIVERYVARIATIONS_ID" + lines + "= 'N')", newFinishingMethodId, distributionPointId, productId, sizeDefinitionId, sizeDefinitionId,
				sizeStarId, oldFinishingMethodId);
		ArrayList counts = new ArrayList();
		counts.add(Integer.valueOf(updated));
		counts.add(Integer.valueOf((int) notUpdated));
		return counts;
	}

	@Override
	public int getDeliveredQty(DeliveryVariations dv) throws ServerArchipelException {
		return (int) Math.max(oneLong("select sum(PNL.DELIVEREDAMOUNT) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = "
				+ "PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? and PN.DELIVERYDATE = ?", id(dv.getDistributionPoint()),
				id(dv.getProduct()), dv.getDeliveryDate()), 0);
	}

	@Override
	public int getNumberOfDeliveries(DeliveryVariations dv) throws ServerArchipelException {
		return (int) Math.max(oneLong("select count(distinct PN.DELIVERYDATE) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = "
				+ "PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ?", id(dv.getDistributionPoint()), id(dv.getProduct())), 0);
	}

	/**
	 * Writes the soil count delivery variations: a variation with an id sets the amount, soil count
	 * date and sub type of that row; one without an id sets the amount of the open (unprocessed)
	 * variation of the same origin, distribution point, product, size, finishing method, soil count
	 * date and sub type, or is created when there is none and its amount is not 0.
	 */
	@Override
	public void updateSoilCounts(ArrayList soilCountDeliveryCollection) throws ServerArchipelException {
		for (Object o : soilCountDeliveryCollection) {
			DeliveryVariations dv = (DeliveryVariations) o;
			long id = dv.getID() > 0 ? dv.getID() : openSoilCountVariation(dv);
			if (id > 0) {
				exec("update DELIVERYVARIATIONS set AMOUNT = ?, SOILCOUNTDATE = ?, SOILCOUNTSUBTYPE = ? where DELIVERYVARIATIONS_ID = ?", dv.getAmount(),
						dv.getSoilCountDate(), dv.getSoilCountSubType(), id);
				dv.setID(id);
			} else if (dv.getAmount() != 0) {
				create(dv);
			}
		}
	}

	private long openSoilCountVariation(DeliveryVariations dv) throws ServerArchipelException {
		return oneLong("select min(DV.DELIVERYVARIATIONS_ID) from DELIVERYVARIATIONS DV where DV.ORIGIN = ? and DV.DISTRIBUTIONPOINT_ID = ? and "
				+ "DV.PRODUCT_ID = ? and coalesce(DV.SIZEDEFINITION_ID, 0) = ? and coalesce(DV.FINISHINGMETHOD_ID, 0) = ? and DV.SOILCOUNTDATE = ? "
				+ "and coalesce(DV.SOILCOUNTSUBTYPE, 0) = ? and coalesce(DV.PROCESSED, 'N') = 'N'", dv.getOrigin(), id(dv.getDistributionPoint()),
				id(dv.getProduct()), idOrZero(dv.getSizeDefinition()), idOrZero(dv.getFinishingMethod()), dv.getSoilCountDate(), dv.getSoilCountSubType());
	}

	private static long idOrZero(PersistentObject po) {
		return (po == null || po.getID() <= 0) ? 0L : po.getID();
	}

	/**
	 * The open variations of the article (size and finishing method 0 or less: none) at the
	 * distribution point no longer have a fixed amount, so the imported quantity adds to them (the
	 * TVNO order import passes distribution point, product, size and finishing method).
	 */
	@Override
	public void updateForImportOrdersTVNO(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set FIXEDAMOUNT = 0 where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and coalesce(SIZEDEFINITION_ID, 0) = ? "
				+ "and coalesce(FINISHINGMETHOD_ID, 0) = ? and coalesce(PROCESSED, 'N') = 'N'", distributionPointId, productId, Math.max(sizeDefinitionId, 0L),
				Math.max(finishingMethodId, 0L));
	}

	/**
	 * The other variation with the unique key given, null when there is none. All callers (the
	 * clean-up and average variations of the delivery manager, the packing note generation, the
	 * scans and the TVNO order import) pass distribution point, product, size, finishing method,
	 * packing note, processed, delivery date, origin, cause note, rent-quantity flag, soil count
	 * sub type, reference, web order line, the id of the variation itself (left out), reason code
	 * and adjustment reason; a link id of 0 or less stands for no link, a sub type below 0 and a
	 * null reference for any.
	 */
	@Override
	public DeliveryVariations getDeliveryVariationsByUniqueIndex(long distributionPointId, long productId, long sizeDefinitionId,
			long finishingMethodId, long packingNoteId, boolean processed, Date deliveryDate, int origin, long causeNoteId, boolean updateRentQty,
			int soilCountSubType, String reference, long webOrderLineId, long variationId, long reasonCodeId, long adjustmentReasonId)
			throws ServerArchipelException {
		StringBuilder where = new StringBuilder("DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? and coalesce(DV.SIZEDEFINITION_ID, 0) = ? "
				+ "and coalesce(DV.FINISHINGMETHOD_ID, 0) = ? and coalesce(DV.PACKINGNOTE_ID, 0) = ? and coalesce(DV.PROCESSED, 'N') = ? "
				+ "and DV.DELIVERYDATE = ? and DV.ORIGIN = ? and coalesce(DV.CAUSENOTE_ID, 0) = ? and coalesce(DV.UPDATERENTQTY, 0) = ? "
				+ "and (? < 0 or coalesce(DV.SOILCOUNTSUBTYPE, 0) = ?) and coalesce(DV.WEBORDERLINE_ID, 0) = ? and DV.DELIVERYVARIATIONS_ID <> ? "
				+ "and coalesce(DV.REASONCODE_ID, 0) = ? and coalesce(DV.ADJUSTMENTREASON_ID, 0) = ?");
		List<Object> values = new ArrayList<Object>();
		for (Object value : new Object[] { distributionPointId, productId, link(sizeDefinitionId), link(finishingMethodId), link(packingNoteId),
				SqlRows.yn(processed), deliveryDate, origin, link(causeNoteId), updateRentQty ? 1 : 0, soilCountSubType, soilCountSubType,
				link(webOrderLineId), variationId, link(reasonCodeId), link(adjustmentReasonId) }) {
			values.add(value);
		}
		if (reference != null) {
			where.append(" and DV.REFERENCE = ?");
			values.add(reference);
		}
		return first(variations(where.append(" order by DV.DELIVERYVARIATIONS_ID").toString(), values.toArray()));
	}

	private static long link(long id) {
		return Math.max(id, 0L);
	}

	@Override
	public DeliveryVariations getDeliveryVariationsForWS(long customerId, long productId, long finMethodId, long DPId, Date deliveryDate,
			String location) throws ServerArchipelException {
		return first(variations(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE = ?", customerId, pdf(productId, DPId, finMethodId),
				deliveryDate));
	}

	@Override
	public ArrayList getCollection(SelectionCriteria selectionCriteria, boolean twoLevels, boolean packed, boolean unPacked)
			throws ServerArchipelException {
		ArrayList result = new ArrayList();
		for (DeliveryVariations dv : getCollection(selectionCriteria)) {
			boolean onNote = dv.getPackingNote() != null;
			if ((packed && onNote) || (unPacked && !onNote) || (!packed && !unPacked)) {
				result.add(dv);
			}
		}
		return result;
	}

	@Override
	public int getAmountForAddToDelNote(long finMethodId, Date deliveryDate, long customerId, long productId, long distributionPointId)
			throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE = ? and DV.PROCESSED = 'N'", customerId,
				pdf(productId, distributionPointId, finMethodId), deliveryDate);
	}

	/**
	 * Sum of the variations of the customer's product on the delivery date; the department and the
	 * route narrow them when above 0 (the route through a stop of the customer on it, valid on the
	 * date, at the delivery point of the variation's distribution point or at any point). The
	 * arguments come as DeliveryMgr passes them: customer, department, route, product.
	 */
	@Override
	public int getAllDeliveryVariationsProductSum(Date deliveryDate, long customerId, long departmentId, long routeId,
			long productId) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and DV.DELIVERYDATE = ? and (? <= 0 or DV.PRODUCT_ID = ?) and (? <= 0 or " + OF_DEPARTMENT + ") "
				+ "and (? <= 0 or exists (select 1 from ROUTESTOP RS, DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID "
				+ "and RS.ROUTE_ID = ? and RS.CUSTOMER_ID = ? and (RS.DELIVERYPOINT_ID is null or RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID) "
				+ "and RS.DATEACTIVE <= DV.DELIVERYDATE and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > DV.DELIVERYDATE)))",
				customerId, deliveryDate, productId, productId, departmentId, departmentId, routeId, routeId, customerId);
	}

	@Override
	public ArrayList getAllDeliveryVariationScansForOutscanSort(Date deliveryDate, long customerId, long departmentId, boolean outSortForTwoDays,
			long finishingMethodId, long productId, long routeId, long packingAssistantId) throws ServerArchipelException {
		return variations(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE between ? and ? and DV.PROCESSED = 'N'", customerId,
				pdf(productId, 0, finishingMethodId), deliveryDate, outSortForTwoDays ? new Date(deliveryDate.getTime() + 86400000L) : deliveryDate);
	}

	@Override
	public ArrayList getDeliveryVariationsAmount(long customerId, Date deliveryDate, boolean includeShortages, long finishingMethodId,
			long productId, boolean includeCleanUps, long routeId, long distributionPointId, boolean checkLocation, boolean locationIsRentalStock,
			long distributionPointLocationId, long creditHomeFinishingMethodId, long alertTypeId, long minEssenceId, long maxEssenceId)
			throws ServerArchipelException {
		return variations(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N'", customerId,
				pdf(productId, distributionPointId, finishingMethodId), deliveryDate);
	}

	@Override
	public int getDeliveryAmountFromUnrelatedLoan(Date deliveryDate, long customerId, long finishingMethodId, long productId,
			long distributionPointId) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE = ? and DV.ORIGIN = 9", customerId, pdf(productId,
				distributionPointId, finishingMethodId), deliveryDate);
	}

	@Override
	public long getDeliveryVariationID(PersistentObject pObject) throws ServerArchipelException {
		return getUnique((DeliveryVariations) pObject);
	}

	@Override
	public long getDeliveryVariationID(PersistentObject pObject, long maxEssenceId) throws ServerArchipelException {
		return getUnique((DeliveryVariations) pObject);
	}

	@Override
	public long getDeliveryVariationID(long finishingMethodId, long customerId, long productId, long distributionPointId, long alertTypeId,
			boolean revertEssence, Date deliveryDate, int locationId, long minEssenceId, boolean mustBeProcessed, int HDAR)
			throws ServerArchipelException {
		return oneLong("select min(DV.DELIVERYVARIATIONS_ID) from DELIVERYVARIATIONS DV where " + OF_CUSTOMER + " and " + PRODUCT_DP_FM
				+ " and DV.DELIVERYDATE = ? and DV.PROCESSED = ?", customerId, pdf(productId, distributionPointId, finishingMethodId), deliveryDate,
				SqlRows.yn(mustBeProcessed));
	}

	@Override
	public int getAllDeliveryVariationsPLPCSum(int locationId, long minEssensId, long maxEssensId, long customerId, long finishingMethodId,
			long productId, long distributionPointId) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.PROCESSED = 'N'", customerId, pdf(productId, distributionPointId, finishingMethodId));
	}

	@Override
	public int getShortageAndRejectedDeliveryVariationsPLPCSum(long customerId, long finishingMethodId, long productId, long distributionPointId,
			long minEssensId, long maxEssensId) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.PROCESSED = 'N' and DV.CAUSENOTE_ID is not null", customerId, pdf(productId,
				distributionPointId, finishingMethodId));
	}

	@Override
	public boolean isShortageAndRejectedDeliveryVariationsPLPC(long customerId, long finishingMethodId, long productId, long distributionPointId)
			throws ServerArchipelException {
		return getShortageAndRejectedDeliveryVariationsPLPCSum(customerId, finishingMethodId, productId, distributionPointId, 0, 0) != 0;
	}

	/**
	 * Per cause note id, the outstanding shortage quantity it caused.
	 */
	@Override
	public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(long customerId, long finishingMethodId, long productId,
			long distributionPointId) throws ServerArchipelException {
		HashMap result = new HashMap();
		for (Object[] row : rows("select DV.CAUSENOTE_ID, sum(DV.AMOUNT) from DELIVERYVARIATIONS DV where " + OF_CUSTOMER + " and " + PRODUCT_DP_FM
				+ " and DV.PROCESSED = 'N' and DV.CAUSENOTE_ID is not null group by DV.CAUSENOTE_ID", customerId, pdf(productId, distributionPointId,
						finishingMethodId))) {
			result.put(Long.valueOf(num(row[0])), Integer.valueOf((int) num(row[1])));
		}
		return result;
	}

	@Override
	public DeliveryVariations loadAdditionalInfoDeliveryVariations(long deliveryVariationsId) throws ServerArchipelException {
		return first(variations("DV.DELIVERYVARIATIONS_ID = ?", deliveryVariationsId));
	}

	@Override
	public void updateDeliveryVariationsForWebOrder(long deliveryVariationsId, long webOrderId) throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set WEBORDERLINE_ID = ? where DELIVERYVARIATIONS_ID = ?", webOrderId, deliveryVariationsId);
	}

	/**
	 * Per packing note line id, the variations processed onto its note for its product.
	 */
	@Override
	public HashMap getAllForPackingNoteLine(ArrayList packingNoteLineCollection) throws ServerArchipelException {
		HashMap result = new HashMap();
		for (Object o : packingNoteLineCollection) {
			PackingNoteLine pnl = (PackingNoteLine) o;
			result.put(Long.valueOf(pnl.getID()), variations("DV.PACKINGNOTE_ID = ? and DV.PRODUCT_ID = ?", pnl.getPackingNote().getID(),
					id(pnl.getProduct())));
		}
		return result;
	}

	/**
	 * The variations of the criteria for the load optimizer. DeliveryMgr passes (criteria,
	 * calculate average quantity, filterPNnull, filterProcessed): with filterPNnull only those not
	 * on a packing note, with filterProcessed only those not processed yet.
	 */
	@Override
	public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria selectionCriteria, boolean calculateAvgQty, boolean filterPNnull,
			boolean filterProcessed) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		for (DeliveryVariations dv : getCollection(selectionCriteria)) {
			if ((filterPNnull && dv.getPackingNote() != null) || (filterProcessed && dv.isProcessed())) {
				continue;
			}
			result.add(dv);
		}
		return result;
	}

	@Override
	public void updateProcessedDVNotOnPN(ArrayList ids) throws ServerArchipelException {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		exec("update DELIVERYVARIATIONS set PROCESSED = 'Y' where PACKINGNOTE_ID is null and DELIVERYVARIATIONS_ID in (" + marks(ids) + ")", args(ids));
	}

	@Override
	public void approveScrutiny(DistributionPoint distributionPoint, Date scrutinyDate, boolean onlyWithReference, String reference)
			throws ServerArchipelException {
		// As DeliveryMgr passes them (point, date, onlyWithReference, reference). The scrutiny codes are those
		// of the packing note generation: 11 not checked, 20/21 not approved, 30 approved (0 without
		// the module and 10 excluded stay as they are)
		String sql = "update DELIVERYVARIATIONS set SCRUTINYSTATUS = 30 where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? "
				+ "and SCRUTINYSTATUS in (11, 20, 21)";
		if (onlyWithReference) {
			exec(sql + " and REFERENCE = ?", distributionPoint.getID(), scrutinyDate, reference);
		} else {
			exec(sql, distributionPoint.getID(), scrutinyDate);
		}
	}

	@Override
	public ArrayList getFutureAdjustments(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId,
			int fieldType) throws ServerArchipelException {
		// DeliveryMgr passes these, in this order; the field type it checks does not narrow the variations
		return variations(PRODUCT_DP_FM + " and (? <= 0 or DV.SIZEDEFINITION_ID = ?) and DV.DELIVERYDATE > CURRENT_DATE and DV.PROCESSED = 'N'",
				pdf(productId, distributionPointId, finishingMethodId), sizeDefinitionId, sizeDefinitionId);
	}

	@Override
	public boolean areProcessedSoilForBagTag(long routeId, Date deliveryDate) throws ServerArchipelException {
		return exists("select 1 from DELIVERYVARIATIONS DV, PACKINGNOTE PN where PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID and PN.ROUTE_ID = ? and "
				+ "DV.DELIVERYDATE = ? and DV.SOILCOUNTDATE is not null and DV.PROCESSED = 'Y'", routeId, deliveryDate);
	}

	/**
	 * Moves the variation to the delivery date and delivery scheme the load optimizer chose. Its
	 * only caller, DeliveryMgr.updateDeliveryVariationsForLoadOptimizer, passes (delivery date,
	 * delivery scheme, variation id) and adds the moved amount afterwards.
	 */
	@Override
	public void updateDeliveryVariationsForLoadOptimizer(Date deliveryDate, long deliverySchemeId, long deliveryVariationsId)
			throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set DELIVERYDATE = ?, DELIVERYSCHEME_ID = ? where DELIVERYVARIATIONS_ID = ?", deliveryDate,
				deliverySchemeId > 0 ? Long.valueOf(deliverySchemeId) : null, deliveryVariationsId);
	}

	@Override
	public Date getCauseNoteDeliveryDate(long causeNoteId) throws ServerArchipelException {
		return oneDate("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", causeNoteId);
	}

	@Override
	public int getAmountForAddToCCDPackingNoteLinesCGP(CleanCountDelivery cleanCountDelivery) throws ServerArchipelException {
		return sum("DV.DISTRIBUTIONPOINT_ID = ? and DV.PRODUCT_ID = ? and coalesce(DV.SIZEDEFINITION_ID, 0) = ? and coalesce(DV.FINISHINGMETHOD_ID, 0) = ? "
				+ "and DV.DELIVERYDATE = ? and DV.PROCESSED = 'N'", id(cleanCountDelivery.getDistributionPoint()), id(cleanCountDelivery.getProduct()),
				idOrZero(cleanCountDelivery.getSizeDefinition()), idOrZero(cleanCountDelivery.getFinishingMethod()), cleanCountDelivery.getDeliveryDate());
	}

	@Override
	public void updateDVForCleanCountDeliveriesCGP(CleanCountDelivery cleanCountDelivery, long deliveryVarId) throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set PROCESSED = 'Y' where DELIVERYVARIATIONS_ID = ?", deliveryVarId);
	}

	@Override
	public void updateRentBusinessUnitFromPLPC(ProductListPerCustomer plpcObj, long businessUnitId) throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set PLANTDEPARTMENT_ID = (select BU.DEFAULTPLANTDEPARTMENT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID "
				+ "= ?) where PROCESSED = 'N' and PRODUCT_ID = (select P.PRODUCT_ID from PRODUCTLISTPERCUSTOMER P where P.PRODUCTLISTPERCUSTOMER_ID = ?)",
				businessUnitId, plpcObj.getID());
	}

	/**
	 * The open (new or in progress) packing note of the distribution point for the delivery date
	 * processed by the business unit (and by the internal processing business unit when one is
	 * given), 0 when none. The caller (DeliveryMgr.addDeliveryVariationsToExistingPackingNote)
	 * passes (distribution point, processing BU, internal BU or 0 without INTERNALCALC, date).
	 */
	@Override
	public long getPNForAddToExisting(long distributionPointId, long processBusinessUnitId, long internalProcessingBUId, Date deliveryDate)
			throws ServerArchipelException {
		return Math.max(oneLong("select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and "
				+ "PN.PROCESSBUSINESSUNIT_ID = ? and (? <= 0 or PN.INTERNALPROCESSINGBU_ID = ?) and PN.DELIVERYDATE = ? and PN.STATUS_ID in "
				+ "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE in ('10', '20'))", distributionPointId,
				processBusinessUnitId, internalProcessingBUId, internalProcessingBUId, deliveryDate), 0);
	}

	@Override
	public void updateProcessedDeliveryVariationsForMoveStop(long routeStopId, Date deliveryDate) throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set PROCESSED = 'N', PACKINGNOTE_ID = null where PROCESSED = 'Y' and DELIVERYDATE = ? and DISTRIBUTIONPOINT_ID "
				+ "in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, ROUTESTOP RS where DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
				+ "and D.CUSTOMER_ID = RS.CUSTOMER_ID and RS.ROUTESTOP_ID = ?)", deliveryDate, routeStopId);
	}

	@Override
	public void updateNotProcessedDeliveryVariationsForMoveStop(long routeStopId, Date minDeliveryDate, Date maxDeliveryDate)
			throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS set OUTSTANDING = 1 where PROCESSED = 'N' and DELIVERYDATE between ? and ? and DISTRIBUTIONPOINT_ID in "
				+ "(select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, ROUTESTOP RS where DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
				+ "and D.CUSTOMER_ID = RS.CUSTOMER_ID and RS.ROUTESTOP_ID = ?)", minDeliveryDate, maxDeliveryDate, routeStopId);
	}

	/** Whether a negative variation (a reduction) is linked to the packing note (the delivery manager passes the note). */
	@Override
	public boolean isNegativeDeliveryVariationLinkedToPN(long packingNoteId) throws ServerArchipelException {
		return exists("select 1 from DELIVERYVARIATIONS where PACKINGNOTE_ID = ? and AMOUNT < 0", packingNoteId);
	}

	@Override
	public DeliveryVariations getDeliveryVariationsForIssuePool(long cleanV3NodeID, long customerID, long productID, long distributionPointID,
			Date deliveryDate) throws ServerArchipelException {
		return first(getNotProcessedDeliveryVariationsForConversion(cleanV3NodeID, customerID, productID, distributionPointID, deliveryDate));
	}

	@Override
	public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(long cleanV3NodeID, long customerID, long productID,
			long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		return variations(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE = ? and DV.PROCESSED = 'N'", customerID, pdf(productID,
				distributionPointID, 0), deliveryDate);
	}

	@Override
	public void deleteDeliveryVariations(long deliveryVariationsID) throws ServerArchipelException {
		exec("delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", deliveryVariationsID);
	}

	@Override
	public Date getOldestNegativeDeliveryVariationDate(long departmentID, long customerID, long productID, long distributionPointID,
			Date deliveryDate) throws ServerArchipelException {
		return oneDate("select min(DV.DELIVERYDATE) from DELIVERYVARIATIONS DV where " + OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.AMOUNT < 0 "
				+ "and DV.PROCESSED = 'N' and DV.DELIVERYDATE <= ?", customerID, pdf(productID, distributionPointID, 0), deliveryDate);
	}

	@Override
	public long getAllDVAmountInInterval(long departmentID, long customerID, long productID, long distributionPointID, Date fromDeliveryDate,
			Date toDeliveryDate) throws ServerArchipelException {
		return sum(OF_CUSTOMER + " and " + PRODUCT_DP_FM + " and DV.DELIVERYDATE between ? and ?", customerID, pdf(productID, distributionPointID, 0),
				fromDeliveryDate, toDeliveryDate);
	}

	/**
	 * The not processed amount dated up to the date; the generation of average variations passes
	 * (distribution point, product, size, finishing method, date).
	 */
	@Override
	public int getAllOutstandingDeliveryVariationsForDeliveryDate(long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date toDeliveryDate) throws ServerArchipelException {
		return sum(PRODUCT_DP_FM + " and (? <= 0 or DV.SIZEDEFINITION_ID = ?) and DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N'", pdf(productID,
				distributionPointID, finishingMethodID), sizeDefinitionID, sizeDefinitionID, toDeliveryDate);
	}

	@Override
	public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIds) throws ServerArchipelException {
		return pnIds != null && !pnIds.isEmpty()
				&& exists("select 1 from DELIVERYVARIATIONS where PACKINGNOTE_ID in (" + marks(pnIds) + ")", args(pnIds));
	}

	@Override
	public void updateDeliveryVariationsAsProcessed(Date deliveryDate, long departmentID) throws ServerArchipelException {
		exec("update DELIVERYVARIATIONS DV set PROCESSED = 'Y' where DV.DELIVERYDATE = ? and " + OF_DEPARTMENT, deliveryDate, departmentID);
	}
}
