package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.delivery.ExportPDSProcedure;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PAPackingNoteLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

import static obvatia.dal.delivery.PackingNotePDHelper.*;

/**
 * Persistence delegate for PACKINGNOTELINE rows, the lines of a packing note. The core columns
 * are read and bound in the order of {@link #COLUMNS}; PACKINGNOTE_ID is the parent id.
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

	/** Columns of a line after PACKINGNOTELINE_ID and PACKINGNOTE_ID, in the order read and bound. */
	private static final String COLUMNS = "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, "
			+ "INVOICEHEADER_ID, MOUNTINGORDERLINE_ID, FREEOFCHARGEREASON_ID, ADJUSTMENTREASON_ID, REASONCODE_ID, LOCATION, "
			+ "REMARKFORPACKINGINSTRUCTIONS, CUSTOMCODE, CUSTOMDESC, ORIGIN, PUTUPTYPE, PACKINGSEQUENCE, DELIVEREDAMOUNT, "
			+ "DELIVEREDAMOUNTNOPICKUP, DELIVEREDCOGQTY, DELIVEREDEXCLEXCESSQTY, TOBEDELIVEREDAMOUNT, STANDARDAMOUNT, "
			+ "VARIATIONAMOUNT, ACTUALDELIVERY, AUTOREPLACEMENTQTY, REPLACEMENTQTY, REPLACEMENTLOSSQTY, REDUCEQUANTITY, "
			+ "UPDATERENTQTY, BUNDLEQTY, SCANNEDBUNDLES, HEAVYSOILQTY, CLEANLOADQTY, QTYSOLD, QTYFREECLEANCHANGE, "
			+ "NOCHARGEACTIVESEASON, NOCHARGEFIRSTISSUE, NOCHARGEFIRSTISSUECOG, NOCHARGEPREVREJECTED, NOCHARGEPREVSHORTAGE, "
			+ "NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG, NODELIVERYAMOUNT, NODELIVERYAMOUNTCOG, NORMSTOCKLEVEL, "
			+ "PREVDELIVEREDQTY, PREVSTANDARDQTY, STOCKCOUNTQTY, SUBSTITUTEPRODUCT_ID, SUBSTITUTESIZE_ID, DISCOUNT, PRICE, "
			+ "PRICECOG, AMOUNT, TAXPERCENTAGE, EXTRADELIVERY, REPLACENODELQTY, REFERENCE, TAXGROUPCODE, CREATIONSYSTEMUSER_ID, "
			+ "CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	private static final int COLUMN_COUNT = 63;

	private static final String SELECT = "select PNL.PACKINGNOTELINE_ID, PNL.PACKINGNOTE_ID, "
			+ COLUMNS.replaceAll("([A-Z_]+)", "PNL.$1") + " from PACKINGNOTELINE PNL ";

	public PDPackingNoteLine() {
		super("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, " + COLUMNS + ") values (" + getParams(COLUMN_COUNT + 2) + ")",
				"update PACKINGNOTELINE set PACKINGNOTE_ID = ?, " + COLUMNS.replaceAll("([A-Z_]+)", "$1 = ?") + " where PACKINGNOTELINE_ID = ?",
				"delete from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?");
		LOAD = SELECT + " where PNL.PACKINGNOTELINE_ID = ?";
		REMOVE_ALL = "delete from PACKINGNOTELINE where PACKINGNOTE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? for update";
	}

	/*
	 * core
	 */

	private static Long id(PersistentObject po) {
		return (po == null || po.getID() <= 0) ? null : Long.valueOf(po.getID());
	}

	private static Long positive(long value) {
		return value > 0 ? Long.valueOf(value) : null;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Reads a line from the given index on (PACKINGNOTELINE_ID, PACKINGNOTE_ID, then COLUMNS).
	 */
	private int read(ResultSet rs, PackingNoteLine l, int i) throws SQLException {
		l.setID(rs.getLong(i++));
		l.setPackingNote(new PackingNote(rs.getLong(i++)));
		l.setProduct(rs.getLong(i) > 0 ? new Product(rs.getLong(i)) : null); i++;
		l.setSizeDefinition(rs.getLong(i) > 0 ? new SizeDefinition(rs.getLong(i)) : null); i++;
		l.setFinishingMethod(rs.getLong(i) > 0 ? new FinishingMethod(rs.getLong(i)) : null); i++;
		l.setProductListPerCustomer(rs.getLong(i) > 0 ? new ProductListPerCustomer(rs.getLong(i)) : null); i++;
		l.setInvoiceHeader(rs.getLong(i) > 0 ? new InvoiceHeader(rs.getLong(i)) : null); i++;
		l.setMountingOrderLine(rs.getLong(i) > 0 ? new WorkOrderLine(rs.getLong(i)) : null); i++;
		l.setFreeOfChargeReason(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		l.setAdjustmentReason(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		l.setReasonCode(rs.getLong(i) > 0 ? new ReasonCode(rs.getLong(i)) : null); i++;
		l.setLocation(rs.getString(i++));
		l.setRemarkForPackingInstructions(rs.getString(i++));
		l.setCustomCode(rs.getString(i++));
		l.setCustomDesc(rs.getString(i++));
		l.setOrigin(rs.getInt(i++));
		l.setPutUpType(rs.getInt(i++));
		l.setPackingSequence(rs.getInt(i++));
		l.setDeliveredAmount(rs.getInt(i++));
		l.setDeliveredAmountNoPickup(rs.getInt(i++));
		l.setDeliveredCogQty(rs.getInt(i++));
		l.setDeliveredExclExcessQty(rs.getInt(i++));
		l.setToBeDeliveredAmount(rs.getInt(i++));
		l.setStandardAmount(rs.getInt(i++));
		l.setVariationAmount(rs.getInt(i++));
		l.setActualDelivery(rs.getInt(i++));
		l.setAutoReplacementQty(rs.getInt(i++));
		l.setReplacementQty(rs.getInt(i++));
		l.setReplacementLossQty(rs.getInt(i++));
		l.setReduceQuantity(rs.getInt(i++));
		l.setUpdateRentQty(rs.getInt(i++));
		l.setBundleQty(rs.getInt(i++));
		l.setScannedBundles(rs.getInt(i++));
		l.setHeavySoilQty(rs.getInt(i++));
		l.setCleanLoadQty(rs.getInt(i++));
		l.setQtySold(rs.getInt(i++));
		l.setQtyFreeCleanChange(rs.getInt(i++));
		l.setNoChargeActiveSeason(rs.getInt(i++));
		l.setNoChargeFirstIssue(rs.getInt(i++));
		l.setNoChargeFirstIssueCog(rs.getInt(i++));
		l.setNoChargePrevRejected(rs.getInt(i++));
		l.setNoChargePrevShortage(rs.getInt(i++));
		l.setNoChargeGDDeliveryForPool(rs.getInt(i++));
		l.setNoChargeGDDeliveryForPoolCOG(rs.getInt(i++));
		l.setNoDeliveryAmount(rs.getInt(i++));
		l.setNoDeliveryAmountCOG(rs.getInt(i++));
		l.setNormStockLevel(rs.getInt(i++));
		l.setPrevDeliveredQty(rs.getInt(i++));
		l.setPrevStandardQty(rs.getInt(i++));
		l.setStockCountQty(rs.getInt(i++));
		l.setSubstituteProductID(rs.getLong(i++));
		l.setSubstituteSizeID(rs.getLong(i++));
		l.setDiscount(rs.getByte(i++));
		double price = rs.getDouble(i++);
		l.setPrice(rs.wasNull() ? null : Double.valueOf(price));
		double priceCOG = rs.getDouble(i++);
		l.setPriceCOG(rs.wasNull() ? null : Double.valueOf(priceCOG));
		l.setAmount(rs.getDouble(i++));
		l.setTaxPercentage(rs.getDouble(i++));
		l.setExtraDelivery(rs.getInt(i++));
		l.setReplaceNoDelQty(rs.getInt(i++));
		l.setReference(rs.getString(i++));
		l.setTaxGroupCode(rs.getString(i++));
		l.setCreationSystemUserId(rs.getLong(i++));
		l.setCreationTimestamp(rs.getTimestamp(i++));
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i++));
		l.setDbFlag(' ');
		return i;
	}

	private Object[] columnValues(PackingNoteLine l, long sysUserID, Timestamp now) {
		return new Object[] { id(l.getProduct()), id(l.getSizeDefinition()), id(l.getFinishingMethod()), id(l.getProductListPerCustomer()),
				id(l.getInvoiceHeader()), id(l.getMountingOrderLine()), id(l.getFreeOfChargeReason()), id(l.getAdjustmentReason()),
				id(l.getReasonCode()), l.getLocation(), l.getRemarkForPackingInstructions(), l.getCustomCode(), l.getCustomDesc(),
				l.getOrigin(), l.getPutUpType(), l.getPackingSequence(), l.getDeliveredAmount(), l.getDeliveredAmountNoPickup(),
				l.getDeliveredCogQty(), l.getDeliveredExclExcessQty(), l.getToBeDeliveredAmount(), l.getStandardAmount(),
				l.getVariationAmount(), l.getActualDelivery(), l.getAutoReplacementQty(), l.getReplacementQty(), l.getReplacementLossQty(),
				l.getReduceQuantity(), l.getUpdateRentQty(), l.getBundleQty(), l.getScannedBundles(), l.getHeavySoilQty(),
				l.getCleanLoadQty(), l.getQtySold(), l.getQtyFreeCleanChange(), l.getNoChargeActiveSeason(), l.getNoChargeFirstIssue(),
				l.getNoChargeFirstIssueCog(), l.getNoChargePrevRejected(), l.getNoChargePrevShortage(), l.getNoChargeGDDeliveryForPool(),
				l.getNoChargeGDDeliveryForPoolCOG(), l.getNoDeliveryAmount(), l.getNoDeliveryAmountCOG(), l.getNormStockLevel(),
				l.getPrevDeliveredQty(), l.getPrevStandardQty(), l.getStockCountQty(), positive(l.getSubstituteProductID()),
				positive(l.getSubstituteSizeID()), l.getDiscount(), l.getPrice(), l.getPriceCOG(), l.getAmount(), l.getTaxPercentage(),
				l.getExtraDelivery(), l.getReplaceNoDelQty(), l.getReference(), l.getTaxGroupCode(),
				l.getCreationSystemUserId() > 0 ? l.getCreationSystemUserId() : sysUserID,
				l.getCreationTimestamp() != null ? l.getCreationTimestamp() : now, sysUserID, now };
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteLine l, long sysUserID) throws Exception {
		long newID = getTableNextID("PACKINGNOTELINE");
		Timestamp now = now();
		stmt.setLong(1, newID);
		stmt.setLong(2, parentID);
		int i = 3;
		for (Object value : columnValues(l, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.executeUpdate();
		l.setID(newID);
		l.setSystemUserID(sysUserID);
		l.setTimestamp(now);
		l.setDbFlag(' ');
		return newID;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteLine l, long sysUserID) throws Exception {
		Timestamp now = now();
		stmt.setLong(1, parentID);
		int i = 2;
		for (Object value : columnValues(l, sysUserID, now)) {
			setValue(stmt, i++, value);
		}
		stmt.setLong(i, l.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		l.setSystemUserID(sysUserID);
		l.setTimestamp(now);
		l.setDbFlag(' ');
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PackingNote pn = ((PackingNoteLine) po).getPackingNote();
		return pn == null ? 0 : pn.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "PackingNoteLine " + po.getID();
	}

	/**
	 * Loads the line by its id.
	 */
	@Override
	public void loadInfo(PackingNoteLine l) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, l.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, l, 1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void load(PackingNoteLine l) throws ServerArchipelException {
		loadInfo(l);
	}

	@Override
	public ArrayList<PackingNoteLine> loadAll(long packingNoteID) throws ServerArchipelException {
		return lines("PNL.PACKINGNOTE_ID = ? order by PNL.PACKINGSEQUENCE, PNL.PACKINGNOTELINE_ID", packingNoteID);
	}

	/**
	 * Lines selected by a query whose first column is the line id and whose only bind value is the
	 * packing note id.
	 */
	@Override
	public ArrayList loadAll(long packingNoteID, String filter) throws ServerArchipelException {
		ArrayList<Long> ids = longs(filter, packingNoteID);
		return ids.isEmpty() ? new ArrayList<PackingNoteLine>() : lines("PNL.PACKINGNOTELINE_ID in (" + marks(ids) + ") order by "
				+ "PNL.PACKINGSEQUENCE, PNL.PACKINGNOTELINE_ID", args(ids));
	}

	@Override
	public ArrayList loadAll(long packingNoteID, String filter, boolean showCrossCompanyAtPlant, long customerID, Date correctDate)
			throws ServerArchipelException {
		return loadAll(packingNoteID, filter);
	}

	private ArrayList<PackingNoteLine> lines(String where, Object... values) throws ServerArchipelException {
		Object[] bound = flat(values);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteLine> result = new ArrayList<PackingNoteLine>();
		try {
			stmt = con.prepareStatement(SELECT + " where " + where);
			for (int i = 0; i < bound.length; i++) {
				setValue(stmt, i + 1, bound[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteLine l = new PackingNoteLine();
				read(rs, l, 1);
				result.add(l);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private PackingNoteLine line(long packingNoteLineID) throws ServerArchipelException {
		List<PackingNoteLine> found = lines("PNL.PACKINGNOTELINE_ID = ?", packingNoteLineID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Lines of the notes matched by the condition on PN (alias of PACKINGNOTE). */
	private ArrayList<PackingNoteLine> linesOfNotes(String noteCondition, Object... values) throws ServerArchipelException {
		return lines("PNL.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where " + noteCondition + ")", values);
	}

	/*
	 * lines of notes
	 */

	@Override
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteId, long customerId, long distrPointId, int quantity, long deliverableId,
			boolean createNew, Date deliveryDate, int lineNr, long plantId, long userId, boolean fordelDate, boolean doCall,
			long deliveryTimeSlotId) throws ServerArchipelException {
		long lineID = getPackingNoteLine(packingNoteId, deliverableId, 0);
		if (lineID > 0 && !createNew) {
			exec("update PACKINGNOTELINE set DELIVEREDAMOUNT = DELIVEREDAMOUNT + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
					quantity, getSysUserID(), now(), lineID);
		} else {
			PackingNoteLine l = new PackingNoteLine();
			l.setPackingNote(new PackingNote(packingNoteId));
			l.setProduct(new Product(deliverableId));
			l.setDeliveredAmount(quantity);
			l.setPackingSequence(lineNr);
			lineID = create(l);
		}
		ArrayList result = new ArrayList();
		result.add(line(lineID));
		return result;
	}

	@Override
	public ArrayList getLinesToInvoice(long customerId, ArrayList productIds, long myId, long invoiceReportId, Date date)
			throws ServerArchipelException {
		return linesOfNotes("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE <= ? and PN.INVOICESTATUS = 0", customerId, date).stream()
				.filter(l -> productIds == null || productIds.isEmpty() || productIds.contains(Long.valueOf(l.getProduct() == null ? 0 : l.getProduct().getID())))
				.filter(l -> l.getInvoiceHeader() == null).collect(java.util.stream.Collectors.toCollection(ArrayList::new));
	}

	@Override
	public ArrayList getLinesToInvoice(long customerId, long myId, long invoiceReportId, Date dateFrom, Date dateTo)
			throws ServerArchipelException {
		return lines("PNL.INVOICEHEADER_ID is null and PNL.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where "
				+ "PN.CUSTOMER_ID = ? and PN.DELIVERYDATE between ? and ? and PN.INVOICESTATUS = 0)", customerId, dateFrom, dateTo);
	}

	/**
	 * Reloads the given lines from the database.
	 */
	@Override
	public void fillLinesToInvoice(ArrayList myLines) throws ServerArchipelException {
		for (Object l : myLines) {
			loadInfo((PackingNoteLine) l);
		}
	}

	@Override
	public void fillLinesToInvoice(ArrayList myLines, ArrayList lines) throws ServerArchipelException {
		fillLinesToInvoice(myLines);
		lines.addAll(myLines);
	}

	@Override
	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId, long userId,
			long deliveryRouteId, long plantId, int scanType, Date deliveryDate) throws ServerArchipelException {
		return linesOfNotes("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and (? <= 0 or PN.ROUTE_ID = ?)", customerId, deliveryDate,
				deliveryRouteId, deliveryRouteId);
	}

	@Override
	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId, long userId,
			long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo) throws ServerArchipelException {
		return getLinesFromDeliveryScans(scanPointId, customerId, productId, deliverableId, userId, deliveryRouteId, plantId, scanType, deliveryDate);
	}

	@Override
	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId, long userId,
			long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo, long customerIdFrom, long customerIdTill,
			boolean allLinesFromCurrentRoute) throws ServerArchipelException {
		return linesOfNotes("PN.CUSTOMER_ID between ? and ? and PN.DELIVERYDATE = ? and (? <= 0 or PN.ROUTE_ID = ?)",
				customerIdFrom > 0 ? customerIdFrom : customerId, customerIdTill > 0 ? customerIdTill : customerId, deliveryDate,
				deliveryRouteId, deliveryRouteId);
	}

	@Override
	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId, long userId,
			long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo, long customerIdFrom, long customerIdTill,
			boolean allLinesFromCurrentRoute, boolean onlySentScans) throws ServerArchipelException {
		return getLinesFromDeliveryScans(scanPointId, customerId, productId, deliverableId, userId, deliveryRouteId, plantId, scanType,
				deliveryDate, getLineInfo, customerIdFrom, customerIdTill, allLinesFromCurrentRoute);
	}

	/**
	 * The number of unique items out-scanned on the packing note: an outscan on a note writes a
	 * delivery scan of the item (UNIQUEITEM_LINK_ID) with the note's PACKINGNOTE_ID.
	 */
	@Override
	public int hasPackingNoteLineUniqueItems(long packingNoteId) throws ServerArchipelException {
		return (int) Math.max(oneLong("select count(distinct UI.UNIQUEITEM_ID) from DELIVERYSCAN DS join UNIQUEITEM UI on "
				+ "UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID where DS.PACKINGNOTE_ID = ?", packingNoteId), 0);
	}

	/**
	 * The number of unique items out-scanned on the line: the delivery scans on the line's note of
	 * the line's product, size and finishing method. The caller (DeliveryMgr) passes
	 * the packing note line id.
	 */
	@Override
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineId) throws ServerArchipelException {
		return (int) Math.max(oneLong("select count(distinct UI.UNIQUEITEM_ID) from PACKINGNOTELINE PNL join DELIVERYSCAN DS on "
				+ "DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and DS.PRODUCT_LINK_ID = PNL.PRODUCT_ID and DS.SIZEDEFINITION_LINK_ID = "
				+ "PNL.SIZEDEFINITION_ID and nvl(DS.FINISHINGMETHOD_ID, 0) = nvl(PNL.FINISHINGMETHOD_ID, 0) join UNIQUEITEM UI on "
				+ "UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID where PNL.PACKINGNOTELINE_ID = ?", packingNoteLineId), 0);
	}

	/**
	 * The delivered quantity of the product and size on the packing note (the variation amount of
	 * its lines of the invoice: unique pool items are delivered piece by piece) and the id of its
	 * last line, null without one. The caller (SpecialOrderMaintenance) passes the
	 * packing note id, then the invoice header id.
	 */
	@Override
	public ArrayList createUnrelatedLoan(long packingNoteId, long invoiceHeaderId, Product product, SizeDefinition size)
			throws ServerArchipelException {
		Object[] row = SqlRows.rows("select coalesce(sum(PNL.VARIATIONAMOUNT), 0), max(PNL.PACKINGNOTELINE_ID) from PACKINGNOTELINE PNL "
				+ "where PNL.PACKINGNOTE_ID = ? and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and (PNL.INVOICEHEADER_ID is null or "
				+ "PNL.INVOICEHEADER_ID = ?)", packingNoteId, product.getID(), size.getID(), invoiceHeaderId).get(0);
		ArrayList result = new ArrayList();
		result.add(Long.valueOf(SqlRows.toLong(row[0])));
		result.add(row[1] == null ? null : Long.valueOf(SqlRows.toLong(row[1])));
		return result;
	}

	/**
	 * For the rental quantity adjustment of a related loan: the quantity delivered by the special
	 * orders (packing note origin 5) of the distribution point on the date for the article, the
	 * reason code of their last line and the number of their last note (0 when none). The
	 * caller (SpecialOrderMaintenance) passes (delivery date, distribution point,
	 * customer, product, size, finishing method).
	 */
	@Override
	public ArrayList<Long> createRelatedLoan(Date deliveryDate, long distributionPointId, long customerId, long productId, long sizeId,
			long finishingMethodId) throws ServerArchipelException {
		String of = "from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID where PN.DELIVERYDATE = ? and "
				+ "PN.DISTRIBUTIONPOINT_ID = ? and PN.ORIGIN = 5 and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ?";
		Object[] args = { deliveryDate, distributionPointId, productId, sizeId, finishingMethodId };
		ArrayList<Long> result = new ArrayList<Long>();
		result.add(SqlRows.firstLong("select coalesce(sum(PNL.VARIATIONAMOUNT), 0) " + of, args));
		result.add(SqlRows.firstLong("select PNL.REASONCODE_ID " + of + " order by PNL.PACKINGNOTELINE_ID desc", args));
		result.add(SqlRows.firstLong("select PN.NOTENUMBER " + of + " order by PNL.PACKINGNOTELINE_ID desc", args));
		return result;
	}

	/**
	 * The quantity delivered to the customer on its packing notes (not cancelled) of the period for
	 * the article. The caller (DeliveryMgr.checkQuantityOfDeliveryVariation) passes
	 * (customer, product, size, finishing method, from, till); a size or finishing method of 0 or
	 * less is any.
	 */
	@Override
	public int getQuantityPackingNoteLines(long customerId, long productId, long sizeDefinitionId, long finishingMethodId, Date fromDate,
			Date tillDate) throws ServerArchipelException {
		return (int) Math.max(oneLong("select sum(PNL.DELIVEREDAMOUNT) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = "
				+ "PNL.PACKINGNOTE_ID and PN.CUSTOMER_ID = ? and PNL.PRODUCT_ID = ? and (? <= 0 or PNL.SIZEDEFINITION_ID = ?) and (? <= 0 or "
				+ "PNL.FINISHINGMETHOD_ID = ?) and PN.DELIVERYDATE between ? and ? and PN.STATUS_ID not in (select S.STATUS_ID from STATUS S "
				+ "where S.STATUSTYPE = 'PN' and S.CODE = '40')", customerId, productId, sizeDefinitionId, sizeDefinitionId, finishingMethodId,
				finishingMethodId, fromDate, tillDate), 0);
	}

	@Override
	/**
	 * The code of the delivery scheme of the customer's standard delivery line of the article
	 * (product, size, finishing method) active on the date, the lowest code when several are; ""
	 * when there is none. The caller passes (customer, product, size, finishing method,
	 * delivery date).
	 */
	public String getDelSchemeCodeForPackingNoteLine(long customerId, long productId, long sizeId, long finishingMethodId, Date deliveryDate)
			throws ServerArchipelException {
		String code = SqlRows.firstString("select min(DS.CODE) from STANDARDDELIVERYLINE SDL join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = "
				+ "SDL.DELIVERYSCHEME_ID join PRODUCTLISTPERDISTRIBPOINT PLDP on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLDP.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = "
				+ "DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and PLDP.PRODUCT_ID = ? and PLDP.SIZEDEFINITION_ID = ? and PLDP.FINISHINGMETHOD_ID = ? "
				+ "and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)", customerId, productId,
				sizeId, finishingMethodId, deliveryDate, deliveryDate);
		return code == null ? "" : code;
	}

	@Override
	public void updateBulkPackingNoteLine(long packingNoteId, long customerId, long deliverableId, long deliveryTimeSlotId, int qtyBefore,
			int qtyAfter, int deliveryAmountBefore) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ? "
				+ "and PRODUCT_ID = ?", qtyAfter - qtyBefore, getSysUserID(), now(), packingNoteId, deliverableId);
	}

	@Override
	public void updateBulkPackingNoteLineWithDelivered(long packingNoteId, long customerId, long deliverableId, long deliveryTimeSlotId,
			int qtyBefore, int qtyAfter, int deliveryAmountBefore, int deliveredAmount) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?, DELIVEREDAMOUNT = DELIVEREDAMOUNT + ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", qtyAfter - qtyBefore, deliveredAmount - deliveryAmountBefore,
				getSysUserID(), now(), packingNoteId, deliverableId);
	}

	@Override
	public void removeLinesWithDeliveredAmountZero(long packingNoteId) throws ServerArchipelException {
		exec("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and coalesce(DELIVEREDAMOUNT, 0) = 0", packingNoteId);
	}

	/**
	 * The line of the bulk note for the product, size and finishing method takes the sum of the
	 * delivered quantities of that article on the notes linked to the bulk note that are not
	 * cancelled (as after a bin note of the bulk is cancelled).
	 */
	@Override
	public void synchronizeBulkPackingNoteLine(long bulkPackingNoteId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException {
		String sameArticle = " = ? and coalesce(%1$s.SIZEDEFINITION_ID, 0) = ? and coalesce(%1$s.FINISHINGMETHOD_ID, 0) = ?";
		exec("update PACKINGNOTELINE B set DELIVEREDAMOUNT = (select coalesce(sum(L.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE L, PACKINGNOTE PN "
				+ "where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? and PN.PACKINGNOTE_ID <> ? and PN.STATUS_ID not in "
				+ "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '40') and L.PRODUCT_ID" + String.format(sameArticle, "L")
				+ "), SYSTEMUSER_ID = ?, TIMESTAMP = ? where B.PACKINGNOTE_ID = ? and B.PRODUCT_ID" + String.format(sameArticle, "B"),
				bulkPackingNoteId, bulkPackingNoteId, productId, sizeDefinitionId, finishingMethodId, getSysUserID(), now(), bulkPackingNoteId,
				productId, sizeDefinitionId, finishingMethodId);
	}

	@Override
	public ArrayList getLinesForActiveStockDelivery(long stopId) throws ServerArchipelException {
		return linesOfNotes("PN.STOP_ID = ?", stopId);
	}

	@Override
	public ArrayList getLinesForOutscanPerRoute(long routeId) throws ServerArchipelException {
		return linesOfNotes("PN.ROUTE_ID = ? and PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE in ('10', '20'))",
				routeId);
	}

	/**
	 * Line of the note for the product, size and finishing method; -1 when there is none.
	 */
	@Override
	public long getPackingNoteLine(long packingNoteId, long productId, long sizeId, long finishingMethodId) throws ServerArchipelException {
		return oneLong("select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and (? <= 0 or "
				+ "SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)", packingNoteId, productId, sizeId, sizeId, finishingMethodId,
				finishingMethodId);
	}

	/**
	 * Line of the note for the product and size; -1 when there is none.
	 */
	@Override
	public long getPackingNoteLine(long packingNoteId, long productId, long sizeId) throws ServerArchipelException {
		return getPackingNoteLine(packingNoteId, productId, sizeId, 0);
	}

	@Override
	/**
	 * The lines of the note with what the printed note shows of their product: code, pack flag,
	 * description and registration unit with its description, both in the given language (the
	 * printing customer's).
	 */
	public ArrayList getDeliveryNoteLinesForAsciiPrinting(long deliveryNoteId, long languageID) throws ServerArchipelException {
		ArrayList<PackingNoteLine> lines = loadAll(deliveryNoteId);
		Language language = new Language(languageID);
		for (PackingNoteLine l : lines) {
			if (l.getProduct() == null) {
				continue;
			}
			for (Object[] r : rows("select P.CODE, P.PACK, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?), "
					+ "P.REGISTRATIONUNIT_ID, (select DESCRIPTION from REGISTRATIONUNIT_DESC where REGISTRATIONUNIT_ID = P.REGISTRATIONUNIT_ID and "
					+ "LANGUAGE_ID = ?) from PRODUCT P where P.PRODUCT_ID = ?", languageID, languageID, l.getProduct().getID())) {
				l.getProduct().setCode(SqlRows.toStr(r[0]));
				l.getProduct().setPack(SqlRows.isYes(r[1]));
				if (r[2] != null) {
					l.getProduct().addDescription(new DescriptionObject('X', language, SqlRows.toStr(r[2])));
				}
				RegistrationUnit unit = new RegistrationUnit(num(r[3]));
				if (r[4] != null) {
					unit.addDescription(new DescriptionObject('X', language, SqlRows.toStr(r[4])));
				}
				l.getProduct().setRegistrationUnit(unit);
			}
		}
		return lines;
	}

	@Override
	public PackingNoteLine getProductPlantSettings(PackingNoteLine l, long plantId) throws ServerArchipelException {
		List<Object[]> found = rows("select PUTUPTYPE from PLANTPRODUCTSETTINGS where PRODUCT_ID = ? and PLANT_ID = ?", id(l.getProduct()), plantId);
		if (!found.isEmpty() && found.get(0)[0] != null) {
			l.setPutUpType((int) num(found.get(0)[0]));
		}
		l.setDetPlantProductSettings(true);
		return l;
	}

	@Override
	public void loadInfoRelatedToMaxCartQty(PackingNoteLine l, PackingNote packingNote, int quantityToBePacked) throws ServerArchipelException {
		l.setPackingNote(packingNote);
		l.setToBeDeliveredAmount(quantityToBePacked);
	}

	@Override
	public ArrayList getAllLinesForAverageCalcDelStd(long customerId, Date minDate, Date maxDate, int weekMonthPerMonth, int maxPercentage)
			throws ServerArchipelException {
		return linesOfNotes("PN.CUSTOMER_ID = ? and PN.DELIVERYDATE between ? and ?", customerId, minDate, maxDate);
	}

	@Override
	public ArrayList getAllLinesForStralforsDelNoteAppendix(long deliveryNoteId, long customerId, Language language)
			throws ServerArchipelException {
		return loadAll(deliveryNoteId);
	}

	@Override
	public RouteControl getRouteControlPerPackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
		long id = oneLong("select PN.ROUTECONTROL_ID from PACKINGNOTE PN, PACKINGNOTELINE PNL where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
				+ "and PNL.PACKINGNOTELINE_ID = ?", packingNoteLineId);
		return id > 0 ? new RouteControl(id) : null;
	}

	@Override
	public ArrayList getLinesForExportMatSortInfo(long routeControlId) throws ServerArchipelException {
		// The caller (ExportMatSortInfo) passes the route control: the lines of all notes of the route's
		// drive, in stop order, each with what the export writes of its note (customer and stop number,
		// distribution point number) and the description of the delivery scheme of the line's standard
		// delivery at that distribution point.
		ArrayList<PackingNoteLine> result = new ArrayList<PackingNoteLine>();
		long languageId = getSession().getCurrentLanguage() == null ? 0 : getSession().getCurrentLanguage().getID();
		for (Object[] r : SqlRows.rows("select PNL.PACKINGNOTELINE_ID, PN.PACKINGNOTE_ID, S.STOP_ID, S.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, "
				+ "DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, P.PRODUCT_ID, P.CODE, PNL.DELIVEREDAMOUNT, "
				+ "(select min(DSD.DESCRIPTION) from PRODUCTLISTPERDISTRIBPOINT PLD join STANDARDDELIVERYLINE SDL "
				+ "on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLD.PRODUCTLISTPERDISTRIBPOINT_ID join DELIVERYSCHEME_DESC DSD "
				+ "on DSD.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID and DSD.LANGUAGE_ID = ? where PLD.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "and PLD.PRODUCT_ID = PNL.PRODUCT_ID and SDL.DATEACTIVE <= PN.DELIVERYDATE and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > PN.DELIVERYDATE)) "
				+ "from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID left join STOP S on S.STOP_ID = PN.STOP_ID "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "left join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID where PN.ROUTECONTROL_ID = ? "
				+ "order by S.STOPNUMBER, C.CUSTOMERNUMBER, DP.DISTRIBUTIONPOINTNUMBER, P.CODE, PNL.PACKINGNOTELINE_ID", languageId, routeControlId)) {
			PackingNoteLine l = new PackingNoteLine(SqlRows.toLong(r[0]));
			PackingNote pn = new PackingNote(SqlRows.toLong(r[1]));
			Stop stop = new Stop(SqlRows.toLong(r[2]));
			stop.setStopNumber(SqlRows.toInt(r[3]));
			Customer customer = new Customer(SqlRows.toLong(r[4]));
			customer.setNumber(SqlRows.toLong(r[5]));
			stop.setCustomer(customer);
			pn.setStop(stop);
			pn.setCustomer(customer);
			DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[6]));
			dp.setDistributionPointNumber(SqlRows.toLong(r[7]));
			pn.setDistributionPoint(dp);
			l.setPackingNote(pn);
			Product product = new Product(SqlRows.toLong(r[8]));
			product.setCode(SqlRows.toStr(r[9]));
			l.setProduct(product);
			l.setDeliveredAmount(SqlRows.toInt(r[10]));
			l.setDeliverySchemeDesc(SqlRows.toStr(r[11]));
			result.add(l);
		}
		return result;
	}

	@Override
	public ArrayList getLinesForExportMatSortInfoPositek(ArrayList routeControls) throws ServerArchipelException {
		// The caller (ExportMatSortInfoPositek) passes the route controls the client selected: the lines of
		// their notes by driving date, route and stop, each with its note's stop (number, customer number and
		// name), route control (driving dates, route with number and description), invoice, product (code,
		// description in the session's language, product group's activity) and finishing method.
		ArrayList<PackingNoteLine> result = new ArrayList<PackingNoteLine>();
		if (routeControls == null || routeControls.isEmpty()) {
			return result;
		}
		long languageId = getSession().getCurrentLanguage() == null ? 0 : getSession().getCurrentLanguage().getID();
		Language language = getSession().getCurrentLanguage();
		for (Object[] r : SqlRows.rows("select PNL.PACKINGNOTELINE_ID, PN.PACKINGNOTE_ID, S.STOP_ID, S.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, "
				+ "C.NAME, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.ORIGINALDRIVINGDATE, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, "
				+ "PNL.INVOICEHEADER_ID, IH.INVOICENUMBER, P.PRODUCT_ID, P.CODE, (select min(DESCRIPTION) from PRODUCT_DESC where "
				+ "PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?), A.ACTIVITY_ID, A.CODE, PNL.FINISHINGMETHOD_ID, (select min(DESCRIPTION) "
				+ "from FINISHINGMETHOD_DESC where FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID and LANGUAGE_ID = ?), PNL.DELIVEREDAMOUNT, "
				+ "PNL.TOBEDELIVEREDAMOUNT from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
				+ "join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "join STOP S on S.STOP_ID = PN.STOP_ID left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "left join INVOICEHEADER IH on IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID left join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
				+ "left join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID left join ACTIVITY A on A.ACTIVITY_ID = PG.ACTIVITY_ID "
				+ "where PN.ROUTECONTROL_ID in (" + marks(routeControls) + ") "
				+ "order by RC.DRIVINGDATE, R.ROUTENUMBER, RC.ROUTECONTROL_ID, S.STOPNUMBER, S.STOP_ID, P.CODE, PNL.PACKINGNOTELINE_ID",
				args(languageId, languageId, routeControls).toArray())) {
			int i = 0;
			PackingNoteLine l = new PackingNoteLine(SqlRows.toLong(r[i++]));
			PackingNote pn = new PackingNote(SqlRows.toLong(r[i++]));
			Stop stop = new Stop(SqlRows.toLong(r[i++]));
			stop.setStopNumber(SqlRows.toInt(r[i++]));
			Customer customer = new Customer(SqlRows.toLong(r[i++]));
			customer.setNumber(SqlRows.toLong(r[i++]));
			customer.setName(SqlRows.toStr(r[i++]));
			stop.setCustomer(customer);
			pn.setStop(stop);
			pn.setCustomer(customer);
			RouteControl rc = new RouteControl(SqlRows.toLong(r[i++]));
			rc.setDrivingDate(SqlRows.toDate(r[i++]));
			rc.setOriginalDrivingDate(SqlRows.toDate(r[i++]));
			Route route = new Route(SqlRows.toLong(r[i++]));
			route.setRouteNumber(SqlRows.toInt(r[i++]));
			route.setDescription(SqlRows.toStr(r[i++]));
			rc.setRoute(route);
			pn.setRouteControl(rc);
			l.setPackingNote(pn);
			Object invoiceId = r[i++];
			long invoiceNumber = SqlRows.toLong(r[i++]);
			if (invoiceId != null) {
				InvoiceHeader ih = new InvoiceHeader(SqlRows.toLong(invoiceId));
				ih.setInvoiceNumber(invoiceNumber);
				l.setInvoiceHeader(ih);
			}
			Product product = new Product(SqlRows.toLong(r[i++]));
			product.setCode(SqlRows.toStr(r[i++]));
			describe(product, language, r[i++]);
			ProductGroup group = new ProductGroup();
			Activity activity = new Activity(r[i] == null ? -1 : SqlRows.toLong(r[i]));
			i++;
			activity.setCode(SqlRows.toStr(r[i++]));
			group.setActivity(activity);
			product.setProductGroup(group);
			l.setProduct(product);
			FinishingMethod finishing = new FinishingMethod(r[i] == null ? -1 : SqlRows.toLong(r[i]));
			i++;
			describe(finishing, language, r[i++]);
			l.setFinishingMethod(finishing);
			l.setDeliveredAmount(SqlRows.toInt(r[i++]));
			l.setToBeDeliveredAmount(SqlRows.toInt(r[i]));
			result.add(l);
		}
		return result;
	}

	/** Adds the description read in the session's language, when there is one. */
	private static void describe(obvatia.bl.PersistentObjectDesc object, Language language, Object description) {
		if (description != null) {
			object.addDescription(new DescriptionObject('X', language, SqlRows.toStr(description)));
		}
	}

	@Override
	public int getDeliveredAmountForExportMatSortInfoPositek(long stopId) throws ServerArchipelException {
		// The caller (ExportMatSortInfoPositek) passes the stop: the amount delivered on all notes of the stop.
		return (int) Math.max(oneLong("select nvl(sum(PNL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE PNL, PACKINGNOTE PN "
				+ "where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.STOP_ID = ?", stopId), 0);
	}

	@Override
	public ArrayList getLinesForUNIAutoReplacement(long packingNoteId, long customerId, long distributionPlaceId, Date myDate, long lineFromId)
			throws ServerArchipelException {
		return lines("PNL.PACKINGNOTE_ID = ? and PNL.AUTOREPLACEMENTQTY > 0 and PNL.PACKINGNOTELINE_ID <> ?", packingNoteId, lineFromId);
	}

	@Override
	public int updateLinesForUNIAutoReplacement(long packingNoteFromId, long customerId, long deliverableId, long timeSlotFromId,
			long lineFromId, double amountDiffFrom, double amountDoneFrom, long userId) throws ServerArchipelException {
		return exec("update PACKINGNOTELINE set AUTOREPLACEMENTQTY = AUTOREPLACEMENTQTY + ?, REPLACEMENTQTY = REPLACEMENTQTY + ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", (int) amountDiffFrom, (int) amountDoneFrom,
				userId, now(), packingNoteFromId, deliverableId);
	}

	@Override
	/**
	 * Writes the stops of the handheld export: per note (the IDs in the order of the stop iterator)
	 * the stop record of the next stop of the iterator, then a record per line of the note with its
	 * product's code, legacy code, ABC code and description. Returns the lines written.
	 */
	public ArrayList getStopDeliveryNotesForExportPDS(BufferedWriter writer, Iterator itStop, ArrayList stops) throws ServerArchipelException {
		ArrayList exported = new ArrayList();
		for (Object noteID : stops) {
			ExportPDSProcedure.exportStopDeliveryNote(writer, itStop);
			for (PackingNoteLine l : loadAll(idOf(noteID))) {
				if (l.getProduct() != null) {
					for (Object[] r : rows("select P.CODE, P.LEGACYPRODUCTCODE, P.ABCCODE, (select min(DESCRIPTION) from PRODUCT_DESC where PRODUCT_ID = "
							+ "P.PRODUCT_ID and LANGUAGE_ID = ?) from PRODUCT P where P.PRODUCT_ID = ?", getSession().getCurrentLanguage().getID(),
							l.getProduct().getID())) {
						l.getProduct().setCode(SqlRows.toStr(r[0]));
						l.getProduct().setLegacyProductCode(SqlRows.toStr(r[1]));
						l.getProduct().setABCCode(SqlRows.toStr(r[2]));
						l.getProduct().addDescription(new DescriptionObject('X', null, SqlRows.toStr(r[3])));
					}
				}
				ExportPDSProcedure.exportDeliveryNoteLine(writer, l);
				exported.add(l);
			}
		}
		try {
			writer.flush();
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
		return exported;
	}

	@Override
	public ArrayList getPackingNoteLinesForMountingOrder(long mountingOrderId) throws ServerArchipelException {
		return lines("PNL.MOUNTINGORDERLINE_ID in (select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL where WOL.WORKORDER_ID = ?)", mountingOrderId);
	}

	@Override
	public String getConsignmentNoteConnectedNotes(long consignmentNoteId, long customerId, long routeId, Language language)
			throws ServerArchipelException {
		StringBuilder numbers = new StringBuilder();
		for (Object[] row : rows("select NOTENUMBER from PACKINGNOTE where CONSIGNMENTNOTE_ID = ? order by NOTENUMBER", consignmentNoteId)) {
			numbers.append(numbers.length() > 0 ? ", " : "").append(num(row[0]));
		}
		return numbers.toString();
	}

	@Override
	public ArrayList getAllORPackingNoteLineContents(long packingNoteLineId) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		for (Object[] row : rows("select DELIVERABLE_ID, LINE_ID, PACKTYPE, QUANTITY from PACKINGNOTELINECONTENTS where PACKINGNOTELINE_ID = ?",
				packingNoteLineId)) {
			result.add(row);
		}
		return result;
	}

	@Override
	public double getConsignmentNoteTotalAmount(long departmentId, long routeId, long customerId) throws ServerArchipelException {
		return oneDouble("select sum(PNL.AMOUNT) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and "
				+ "PN.CONSIGNMENTNOTE_ID is not null and (? <= 0 or PN.DEPARTMENT_ID = ?) and (? <= 0 or PN.ROUTE_ID = ?) and PN.CUSTOMER_ID = ?",
				departmentId, departmentId, routeId, routeId, customerId);
	}

	@Override
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
		return line(packingNoteLineId);
	}

	/**
	 * [0] the delivered quantity and [1] the standard quantity of the article on the last note of
	 * the distribution point dated before the date. The packing note generation passes
	 * (distribution point, product, size, finishing method, stock count date).
	 */
	@Override
	public int[] computePrevStdAndNormAmounts(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId,
			Date deliveryDate) throws ServerArchipelException {
		List<Object[]> found = rows("select PNL.DELIVEREDAMOUNT, PNL.STANDARDAMOUNT from PACKINGNOTELINE PNL, PACKINGNOTE PN where "
				+ "PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and "
				+ "PNL.FINISHINGMETHOD_ID = ? and PN.DELIVERYDATE < ? order by PN.DELIVERYDATE desc", distributionPointId, productId, sizeDefinitionId,
				finishingMethodId, deliveryDate);
		return found.isEmpty() ? new int[] { 0, 0 } : new int[] { (int) num(found.get(0)[0]), (int) num(found.get(0)[1]) };
	}

	@Override
	public ArrayList loadAllForPackingAssistant(long packingNoteId, boolean isFirstPart, boolean isPicking, boolean isStockpoint)
			throws ServerArchipelException {
		return loadAll(packingNoteId);
	}

	@Override
	public boolean isPackingNoteEmpty(long packingNoteId) throws ServerArchipelException {
		return !exists("select 1 from PACKINGNOTELINE where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT <> 0", packingNoteId);
	}

	/**
	 * Adds (add = true) or subtracts the quantity to the delivered quantity of the line; for a clean
	 * product the quantity to be delivered follows.
	 */
	@Override
	public void updateDeliveredQty(boolean add, int delamfrom, long packingNoteLineId, boolean cleanProduct) throws ServerArchipelException {
		int delta = add ? delamfrom : -delamfrom;
		exec("update PACKINGNOTELINE set DELIVEREDAMOUNT = DELIVEREDAMOUNT + ?" + (cleanProduct ? ", TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?" : "")
				+ ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?", cleanProduct ? new Object[] { delta, delta, getSysUserID(), now(),
				packingNoteLineId } : new Object[] { delta, getSysUserID(), now(), packingNoteLineId });
	}

	@Override
	public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNoteFromIdsList) throws ServerArchipelException {
		ArrayList<String> result = new ArrayList<String>();
		for (Object[] row : rows("select distinct P.CODE from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and "
				+ "P.WEIGHINGCATEGORY_ID is not null and PNL.PACKINGNOTE_ID in (" + marks(packingNoteFromIdsList) + ")", args(packingNoteFromIdsList))) {
			result.add((String) row[0]);
		}
		return result;
	}

	@Override
	public ArrayList loadLinesForContainerShipping(long packingNoteId) throws ServerArchipelException {
		return loadAll(packingNoteId);
	}

	@Override
	public List<PackingNoteLine> getPackingNoteLinesForSalesOrderDiscount(ArrayList customerTillIds, Date periodFrom, Date periodTill,
			ArrayList linenrIds) throws ServerArchipelException {
		return linesOfNotes("PN.CUSTOMER_ID in (" + marks(customerTillIds) + ") and PN.DELIVERYDATE between ? and ? and PN.SALESNOTE_ID is not null",
				args(customerTillIds, periodFrom, periodTill));
	}

	@Override
	public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> allSalesHistoryEntries, InvoiceHeader header)
			throws ServerArchipelException {
		for (DTOGarmentSalesHistory entry : allSalesHistoryEntries) {
			exec("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTELINE_ID = ?", id(header), entry.getID());
		}
	}

	@Override
	public int getExtraBagsQty(long packingNoteLineId) throws ServerArchipelException {
		return (int) Math.max(oneLong("select EXTRADELIVERY from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", packingNoteLineId), 0);
	}

	@Override
	public boolean existsOtherProcessedPNWithAutoReplacement(PackingNoteLine l) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PNL.PRODUCT_ID = ? "
				+ "and PNL.AUTOREPLACEMENTQTY > 0 and PNL.PACKINGNOTELINE_ID <> ? and PN.CUSTOMER_ID = (select X.CUSTOMER_ID from PACKINGNOTE X "
				+ "where X.PACKINGNOTE_ID = ?) and PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '30')",
				id(l.getProduct()), l.getID(), l.getPackingNote() == null ? 0 : l.getPackingNote().getID());
	}

	@Override
	public long existsPackingNoteLineForPNAndUI(long distrPlaceId, long customerId, long uniqueItemId, long deliverableId)
			throws ServerArchipelException {
		return oneLong("select min(PNL.PACKINGNOTELINE_ID) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
				+ "and PN.DISTRIBUTIONPOINT_ID = ? and PN.CUSTOMER_ID = ? and PNL.PRODUCT_ID = ? and PN.STATUS_ID in (select S.STATUS_ID from "
				+ "STATUS S where S.STATUSTYPE = 'PN' and S.CODE in ('10', '20'))", distrPlaceId, customerId, deliverableId);
	}

	/**
	 * The lines of the note for the packing station (the callers in DeliveryMgr pass
	 * the note and the session language), each with the code of its product and its description in
	 * that language.
	 */
	@Override
	public ArrayList getPNLforPackingTS(long packingNoteId, long languageId) throws ServerArchipelException {
		ArrayList<PackingNoteLine> lines = loadAll(packingNoteId);
		Language language = new Language(languageId);
		for (PackingNoteLine l : lines) {
			if (l.getProduct() == null) {
				continue;
			}
			for (Object[] r : rows("select P.CODE, (select min(DESCRIPTION) from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?) "
					+ "from PRODUCT P where P.PRODUCT_ID = ?", languageId, l.getProduct().getID())) {
				l.getProduct().setCode(SqlRows.toStr(r[0]));
				describe(l.getProduct(), language, r[1]);
			}
		}
		return lines;
	}

	@Override
	public void loadInfoFromDeliveryNoteDialog(PersistentObject object) throws ServerArchipelException {
		loadInfo((PackingNoteLine) object);
	}

	@Override
	public PackingNoteLine getSubstituteItemForPNLProduct(long packingNoteId, long packingNoteLineId) throws ServerArchipelException {
		List<PackingNoteLine> found = lines("PNL.PACKINGNOTE_ID = ? and PNL.PRODUCT_ID = (select X.SUBSTITUTEPRODUCT_ID from PACKINGNOTELINE X "
				+ "where X.PACKINGNOTELINE_ID = ?)", packingNoteId, packingNoteLineId);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public void createPackingNoteLineContents(PackingNoteLine l, long deliverableId, long lineNr, long packType, double quantity)
			throws ServerArchipelException {
		exec("insert into PACKINGNOTELINECONTENTS (PACKINGNOTELINE_ID, DELIVERABLE_ID, LINE_ID, PACKTYPE, QUANTITY) values (?, ?, ?, ?, ?)",
				l.getID(), deliverableId, lineNr, packType, quantity);
	}

	@Override
	public void updatePackingNoteLineContentsQuantity(PackingNoteLine l, long deliverableId, long lineId, long packType, int quantity)
			throws ServerArchipelException {
		exec("update PACKINGNOTELINECONTENTS set QUANTITY = ? where PACKINGNOTELINE_ID = ? and DELIVERABLE_ID = ? and LINE_ID = ? and PACKTYPE = ?",
				quantity, l.getID(), deliverableId, lineId, packType);
	}

	@Override
	public boolean existsPackingNoteLineContentForPNL(long packingNoteLineId, long deliverableId, long lineId, long packType)
			throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINECONTENTS where PACKINGNOTELINE_ID = ? and DELIVERABLE_ID = ? and LINE_ID = ? and PACKTYPE = ?",
				packingNoteLineId, deliverableId, lineId, packType);
	}

	@Override
	public int getAssembledQtyForPNL(long packingNoteLineId) throws ServerArchipelException {
		return (int) Math.max(oneLong("select sum(QUANTITY) from PACKINGNOTELINECONTENTS where PACKINGNOTELINE_ID = ?", packingNoteLineId), 0);
	}

	/**
	 * After a line of a linked note is removed or changed, the line of the same product and size on
	 * the customer (bulk) note takes the sum of the linked notes' lines.
	 */
	@Override
	public void updateCustomerPNline(PackingNoteLine l) throws ServerArchipelException {
		long bulkID = oneLong("select BULKPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", l.getPackingNote().getID());
		if (bulkID <= 0 || l.getProduct() == null) {
			return;
		}
		exec("update PACKINGNOTELINE B set DELIVEREDAMOUNT = (select coalesce(sum(L.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE L, PACKINGNOTE PN "
				+ "where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? and PN.PACKINGNOTE_ID <> ? and L.PRODUCT_ID = B.PRODUCT_ID "
				+ "and coalesce(L.SIZEDEFINITION_ID, 0) = coalesce(B.SIZEDEFINITION_ID, 0)), SYSTEMUSER_ID = ?, TIMESTAMP = ? where B.PACKINGNOTE_ID = ? "
				+ "and B.PRODUCT_ID = ? and coalesce(B.SIZEDEFINITION_ID, 0) = ?", bulkID, bulkID, getSysUserID(), now(), bulkID, l.getProduct().getID(),
				l.getSizeDefinition() == null ? 0L : l.getSizeDefinition().getID());
	}

	@Override
	public void updateDeliveredQtyOnLinkedPNline(long packingNoteLineId) throws ServerArchipelException {
		PackingNoteLine l = line(packingNoteLineId);
		if (l != null) {
			updateCustomerPNline(l);
		}
	}

	@Override
	public boolean sameBundleQtyOnAllLinkedNotes(PackingNoteLine l) throws ServerArchipelException {
		return oneLong("select count(distinct L.BUNDLEQTY) from PACKINGNOTELINE L, PACKINGNOTE PN where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and "
				+ "PN.BULKPACKINGNOTE_ID = (select X.BULKPACKINGNOTE_ID from PACKINGNOTE X where X.PACKINGNOTE_ID = ?) and L.PRODUCT_ID = ?",
				l.getPackingNote().getID(), id(l.getProduct())) <= 1;
	}

	/**
	 * Lines of the product and size (0: without size) on the given notes, as the linen smoothener
	 * (DeliveryMgr.reduceQuantitiesForLinenSmoothener) passes them; each line carries its note with
	 * the number, delivery date and reduce factor, the customer, department (number, standard pack
	 * amount) and distribution point (number) that the reduction reads and reports.
	 */
	@Override
	public List<PackingNoteLine> getLinesForLinenReduction(long productID, long sizeDefinitionID, ArrayList<Long> packingNoteIDs)
			throws ServerArchipelException {
		List<PackingNoteLine> found = lines("PNL.PRODUCT_ID = ? and coalesce(PNL.SIZEDEFINITION_ID, 0) = ? and PNL.PACKINGNOTE_ID in ("
				+ marks(packingNoteIDs) + ") order by PNL.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID", args(productID, sizeDefinitionID, packingNoteIDs));
		java.util.Map<Long, PackingNote> notes = new java.util.HashMap<Long, PackingNote>();
		for (Object[] r : rows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.REDUCEFACTOR, C.CUSTOMER_ID, C.CUSTOMERNUMBER, "
				+ "D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.STANDARDPACKAMOUNT, DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER from PACKINGNOTE PN "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID "
				+ "left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID where PN.PACKINGNOTE_ID in ("
				+ marks(packingNoteIDs) + ")", args(packingNoteIDs).toArray())) {
			PackingNote pn = new PackingNote(num(r[0]));
			pn.setNoteNumber(num(r[1]));
			pn.setDeliveryDate(toDate(r[2]));
			pn.setReduceFactor((int) num(r[3]));
			Customer customer = new Customer(num(r[4]));
			customer.setNumber(num(r[5]));
			pn.setCustomer(customer);
			obvatia.bl.customer.Department department = new obvatia.bl.customer.Department(num(r[6]));
			department.setNumber(num(r[7]));
			department.setStandardPackAmount("Y".equals(r[8]));
			pn.setDepartment(department);
			DistributionPoint dp = new DistributionPoint(num(r[9]));
			dp.setDistributionPointNumber(num(r[10]));
			pn.setDistributionPoint(dp);
			notes.put(Long.valueOf(pn.getID()), pn);
		}
		for (PackingNoteLine l : found) {
			PackingNote pn = notes.get(Long.valueOf(l.getPackingNote().getID()));
			if (pn != null) {
				l.setPackingNote(pn);
			}
		}
		return found;
	}

	@Override
	public void updatePNLForLinenSmoothener(PackingNoteLine pnl) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set REDUCEQUANTITY = ?, TOBEDELIVEREDAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				pnl.getReduceQuantity(), pnl.getToBeDeliveredAmount(), getSysUserID(), now(), pnl.getID());
	}

	/**
	 * The lines of the bulk note (the linen smoothener passes the bulk note's id) take the sums of
	 * the reduced quantities and the amounts still to deliver of the same article on its linked notes.
	 */
	@Override
	public void updateBulkPNLForLinenSmoothener(long bulkPackingNoteID) throws ServerArchipelException {
		String linked = "from PACKINGNOTELINE L, PACKINGNOTE PN where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? "
				+ "and PN.PACKINGNOTE_ID <> ? and L.PRODUCT_ID = B.PRODUCT_ID and coalesce(L.SIZEDEFINITION_ID, 0) = coalesce(B.SIZEDEFINITION_ID, 0)";
		exec("update PACKINGNOTELINE B set TOBEDELIVEREDAMOUNT = (select coalesce(sum(L.TOBEDELIVEREDAMOUNT), 0) " + linked
				+ "), REDUCEQUANTITY = (select coalesce(sum(L.REDUCEQUANTITY), 0) " + linked + "), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where B.PACKINGNOTE_ID = ? and exists (select 1 " + linked + ")", bulkPackingNoteID, bulkPackingNoteID, bulkPackingNoteID,
				bulkPackingNoteID, getSysUserID(), now(), bulkPackingNoteID, bulkPackingNoteID, bulkPackingNoteID);
	}

	/**
	 * Sends the incidental inventory (count) list of each customer with a number in the range: the
	 * articles of its product list active today, one line "product code;quantity;description;size"
	 * with the quantity left for the customer to fill in (the form the receive job reads), sorted by
	 * product code (sort order 2: by description). Each list is queued as an e-mail document of the
	 * session's plant to the mail receiver employee; with exportToFolder it is also written as
	 * IncidentalInventory_[customer number].csv to the folder of the plant setting
	 * EXPDIRINCIDENTALINVENTORY. The caller (DeliveryMgr.processSendIncidentalInventory)
	 * passes (from and to customer number, mail receiver, sort order, log job, export to folder).
	 */
	@Override
	public void sendIncidentalInventory(long fromCustomerNo, long toCustomerNo, long emailReceiverId, int sortOrder, long absLogProcessJobID,
			boolean exportToFolder) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.util.LinkedHashMap<Long, StringBuilder> lists = new java.util.LinkedHashMap<Long, StringBuilder>();
		java.util.HashMap<Long, Object[]> customers = new java.util.HashMap<Long, Object[]>();
		try {
			stmt = con.prepareStatement("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, P.CODE, P.SHORTDESCRIPTION, SD.CODE from CUSTOMER C join "
					+ "PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = C.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID left join "
					+ "SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID where C.CUSTOMERNUMBER between ? and ? and (PLPC.DATEACTIVE "
					+ "is null or PLPC.DATEACTIVE <= ?) and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?) order by C.CUSTOMERNUMBER, "
					+ (sortOrder == 2 ? "P.SHORTDESCRIPTION, P.CODE" : "P.CODE") + ", SD.CODE");
			Date today = new Date(System.currentTimeMillis());
			DbUtils.bind(stmt, fromCustomerNo, toCustomerNo, today, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Long customerId = Long.valueOf(rs.getLong(1));
				if (!lists.containsKey(customerId)) {
					lists.put(customerId, new StringBuilder());
					customers.put(customerId, new Object[] { Long.valueOf(rs.getLong(2)), rs.getString(3) });
				}
				lists.get(customerId).append(rs.getString(4)).append(";;").append(rs.getString(5) == null ? "" : rs.getString(5)).append(';')
						.append(rs.getString(6) == null ? "" : rs.getString(6)).append("\r\n");
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		String toAddress = null;
		try {
			stmt = con.prepareStatement("select E.EMAIL from EMPLOYEE E where E.EMPLOYEE_ID = ?");
			stmt.setLong(1, emailReceiverId);
			rs = stmt.executeQuery();
			toAddress = rs.next() && rs.getString(1) != null && rs.getString(1).trim().length() > 0 ? rs.getString(1).trim() : null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		obvatia.bl.plant.Plant plant = getSession() == null || getSession().getCurrentBusinessUnit() == null ? null
				: getSession().getCurrentBusinessUnit().getPlant();
		String folder = null;
		if (exportToFolder && plant != null) {
			try {
				folder = obvatia.bl.session.AppServer.getInstance().getStringSettingValue(plant, "EXPDIRINCIDENTALINVENTORY");
			} catch (ServerArchipelException e) {
				logger.warn("Incidental inventory (job " + absLogProcessJobID + "): setting EXPDIRINCIDENTALINVENTORY not read", e);
			}
		}
		for (java.util.Map.Entry<Long, StringBuilder> list : lists.entrySet()) {
			Object[] customer = customers.get(list.getKey());
			String subject = "Incidental inventory " + customer[0] + " " + (customer[1] == null ? "" : customer[1]);
			if (toAddress != null) {
				PreparedStatement insert = con.prepareStatement("insert into EMAILDOCUMENT (EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, STATUS, SUBJECT, "
						+ "BODY, SOURCE, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 0, ?, ?, 'SendIncidentalInventory', ?, ?, ?)");
				try {
					DbUtils.bind(insert, getTableNextID(con, "EMAILDOCUMENT"), plant == null ? null : Long.valueOf(plant.getID()), toAddress, subject,
							list.getValue().toString(), list.getKey(), getSysUserID(), new Timestamp(System.currentTimeMillis()));
					insert.executeUpdate();
				} finally {
					DbUtils.close(insert);
				}
			}
			if (folder != null && folder.length() > 0) {
				try (BufferedWriter out = new BufferedWriter(new java.io.FileWriter(new java.io.File(folder, "IncidentalInventory_" + customer[0] + ".csv")))) {
					out.write(list.getValue().toString());
				} catch (IOException e) {
					logger.warn("Incidental inventory (job " + absLogProcessJobID + "): list of customer " + customer[0] + " not written to " + folder, e);
				}
			}
			logger.info("Incidental inventory (job " + absLogProcessJobID + "): list of customer " + customer[0]
					+ (toAddress == null ? " not mailed (the receiver has no e-mail address)" : " queued for " + toAddress)
					+ (folder != null && folder.length() > 0 ? ", exported to " + folder : ""));
		}
		// The manager's job method does not commit, so the queued e-mails are committed here.
		try {
			Transaction.commit();
		} catch (ServerArchipelException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteLinesOnBulkPackingNote(PackingNote packingNote) throws ServerArchipelException {
		exec("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ?", packingNote.getID());
	}

	@Override
	public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set DELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?",
				getSysUserID(), now(), packingNote.getID());
	}

	/** Sets the ordered (to be delivered) quantity of the line (the delivery manager passes the quantity and the line). */
	@Override
	public void updateOrderedQuantitiesOnPNL(int quantity, long packingNoteLineId) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?",
				quantity, getSysUserID(), now(), packingNoteLineId);
	}

	@Override
	public PackingNoteLine getNoChargeGDDeliveryForPool(long poolId) throws ServerArchipelException {
		List<PackingNoteLine> found = lines("PNL.NOCHARGEGDDELIVERYFORPOOL > 0 and PNL.PRODUCTLISTPERCUSTOMER_ID = ? order by PNL.PACKINGNOTELINE_ID desc",
				poolId);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The lines of the packing note (the delivery manager passes the note). */
	@Override
	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteId) throws ServerArchipelException {
		return lines("PNL.PACKINGNOTE_ID = ? order by PNL.PACKINGNOTELINE_ID", packingNoteId);
	}

	@Override
	public long updatePackingNoteLineForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteLineId) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set EXCHANGECARTCYCLE_ID = ? where PACKINGNOTELINE_ID = ?", id(exchangeCartCycle), packingNoteLineId);
		return packingNoteLineId;
	}

	@Override
	public long getLinkedCustomerPackingNoteLineForPoolItem(long customerFromId, long poolCustomerId, long poolDeliverableId, long poolLineId)
			throws ServerArchipelException {
		return oneLong("select min(PNL.PACKINGNOTELINE_ID) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
				+ "and PN.CUSTOMER_ID = ? and PNL.PRODUCT_ID = ? and PN.ORIGIN = 16", poolCustomerId, poolDeliverableId);
	}

	@Override
	public void updatePackingNoteLineForScannedUniqueBundle(long packingNoteLineFromId, int amount, int amountDeliv) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set SCANNEDBUNDLES = SCANNEDBUNDLES + ?, DELIVEREDAMOUNT = DELIVEREDAMOUNT + ? where PACKINGNOTELINE_ID = ?",
				amount, amountDeliv, packingNoteLineFromId);
	}

	@Override
	public void updateQtyOnCustomerPackingNoteLine(long packingNoteTillId, long customerTillId, long deliverableTillId, long lineTillId,
			int deliveryAmountTill, int deliveryAmountBegin) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set DELIVEREDAMOUNT = DELIVEREDAMOUNT + ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ?",
				deliveryAmountTill - deliveryAmountBegin, packingNoteTillId, deliverableTillId);
	}

	/**
	 * The amount delivered to a distribution point of a product, size and finishing method on notes
	 * of the given status, from the start date (null: from the first note) till the end date, as
	 * DeliveryMgr passes them.
	 */
	@Override
	public int getTotalDelivered(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date dateFrom,
			Date dateTo, long statusId) throws ServerArchipelException {
		return (int) Math.max(oneLong("select sum(PNL.DELIVEREDAMOUNT) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = "
				+ "PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? "
				+ "and PNL.FINISHINGMETHOD_ID = ? and PN.DELIVERYDATE between nvl(?, PN.DELIVERYDATE) and ? and PN.STATUS_ID = ?",
				distributionPointId, productId, sizeDefinitionId, finishingMethodId, dateFrom, dateTo, statusId), 0);
	}

	@Override
	public List<PAPackingNoteLineDTO> getPackingNoteLinesForPASA(long userId, long shipmentTypeId, String screenLanguage)
			throws ServerArchipelException {
		List<PAPackingNoteLineDTO> result = new ArrayList<PAPackingNoteLineDTO>();
		for (Object[] row : rows("select PNL.PACKINGNOTELINE_ID, PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.CUSTOMER_ID, PNL.PRODUCT_ID, "
				+ "PNL.TOBEDELIVEREDAMOUNT, PNL.DELIVEREDAMOUNT from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
				+ "and PN.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE in ('10', '20')) order by PN.NOTENUMBER")) {
			PAPackingNoteLineDTO dto = new PAPackingNoteLineDTO();
			dto.setPackingNoteLineID(num(row[0]));
			dto.setPackingNoteID(num(row[1]));
			dto.setNoteNumber(num(row[2]));
			dto.setCustomerID(num(row[3]));
			dto.setProductID(num(row[4]));
			dto.setQtyOrdered(num(row[5]));
			dto.setDeliveredQty(num(row[6]));
			result.add(dto);
		}
		return result;
	}

	@Override
	public boolean isPNLForCog(long packingNoteLineId) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? and DELIVEREDCOGQTY > 0", packingNoteLineId);
	}

	@Override
	public boolean existOutstandingLines(long packingNoteId) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTELINE where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT < TOBEDELIVEREDAMOUNT", packingNoteId);
	}

	/**
	 * Changes the finishing method of the distribution point's packing-note lines of a product and
	 * size (-1: any size), as ContractService passes them. Lines of invoiced notes keep theirs.
	 * Returns the lines updated and the lines left unchanged.
	 */
	@Override
	public <Integer> ArrayList changePNLFinishingMethod(long distributionPointId, long productId, long sizeId, long oldFinishingMethodId,
			long finishingMethodId) throws ServerArchipelException {
		String lines = " PACKINGNOTELINE_ID in (select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL, PACKINGNOTE PN "
				+ "where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ? and PNL.PRODUCT_ID = ? "
				+ "and (PNL.SIZEDEFINITION_ID = ? or ? = -1) and PNL.FINISHINGMETHOD_ID = ? and nvl(PN.INVOICESTATUS, 0) ";
		Object[] params = { distributionPointId, productId, sizeId, sizeId, oldFinishingMethodId };
		long notUpdated = SqlRows.firstLong("select count(*) from PACKINGNOTELINE where" + lines + "<> 0)", params);
		int updated = SqlRows.execute("update PACKINGNOTELINE set FINISHINGMETHOD_ID = ? where" + lines + "= 0)",
				finishingMethodId, distributionPointId, productId, sizeId, sizeId, oldFinishingMethodId);
		ArrayList counts = new ArrayList();
		counts.add(java.lang.Integer.valueOf(updated));
		counts.add(java.lang.Integer.valueOf((int) notUpdated));
		return counts;
	}

	@Override
	public void removeInvoiceHeaderForDeliveredWashLines(long packingNoteId) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set INVOICEHEADER_ID = null where PACKINGNOTE_ID = ?", packingNoteId);
	}

	@Override
	public void updateInvoiceHeaderForDeliveredWashLines(long packingNoteId) throws ServerArchipelException {
		exec("update PACKINGNOTELINE set INVOICEHEADER_ID = (select PN.INVOICEHEADER_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?) "
				+ "where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT > 0", packingNoteId, packingNoteId);
	}

	@Override
	public PackingNoteLine getDetailsForInventoryAdjustment(long packingNoteLineId) throws ServerArchipelException {
		return line(packingNoteLineId);
	}
}
