package obvatia.dal.delivery;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the on-site inventory adjustments (table ONSITEINVENTORYADJUSTMENT): a
 * change on a date of the quantity of a product line of a distribution point that is at the
 * customer (origin: where it came from; reference; with a fixed quantity the count replaces the
 * quantity). Invoiced adjustments carry their invoice header. The on-site quantity of the product
 * line (PRODUCTLISTPERDISTRIBPOINT.ONSITEQUANTITY) follows the adjustments.
 */
@Repository
public class PDOnSiteInventoryAdjustment extends AbsDeliveryPD<OnSiteInventoryAdjustment> implements IPDOnSiteInventoryAdjustment {

	public PDOnSiteInventoryAdjustment() {
		// The order of these columns must match values() and the indexes read in fill(), which
		// start at 1.
		super("ONSITEINVENTORYADJUSTMENT", "PRODUCTLISTPERDISTRIBPOINT_ID", "INVENTORYDATE", "INVENTORYCOUNT", "QUANTITY", "ORIGIN", "REFERENCE");
	}

	@Override
	protected OnSiteInventoryAdjustment newObject() {
		return new OnSiteInventoryAdjustment();
	}

	@Override
	protected Object[] values(OnSiteInventoryAdjustment a) {
		return new Object[] { ref(a.getProductListPerDistribPoint()), a.getInventoryDate(), a.getInventoryCount(), Integer.valueOf(a.getQuantity()),
				Integer.valueOf(a.getOrigin()), a.getReference() };
	}

	@Override
	protected void fill(Object[] r, OnSiteInventoryAdjustment a) {
		// A row without a product line keeps the reference null.
		a.setProductListPerDistribPoint(r[1] == null ? null : new ProductListPerDistributionPoint(asLong(r[1])));
		a.setInventoryDate(asDate(r[2]));
		// The count stays null unless a fixed quantity was set.
		a.setInventoryCount(r[3] == null ? null : Integer.valueOf(asInt(r[3])));
		a.setQuantity(asInt(r[4]));
		a.setOrigin(asInt(r[5]));
		a.setReference(asString(r[6]));
	}

	@Override
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, double quantity) throws ServerArchipelException {
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, origin, reference, quantity,
				false, null, false);
	}

	@Override
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, double quantity, boolean fixedQuantity, String remark) throws ServerArchipelException {
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, origin, reference, quantity,
				fixedQuantity, remark, false);
	}

	/**
	 * Adds the quantity to the adjustment of the product line on the date with the origin (a new
	 * adjustment when there is none); with a fixed quantity the adjustment gets the quantity as count
	 * instead; with onlyDifference the quantity is the new on-site quantity and the difference to the
	 * current one is adjusted. The product line's on-site quantity follows. Nothing happens when the
	 * distribution point has no line of the product.
	 */
	@Override
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, double quantity, boolean fixedQuantity, String remark, boolean onlyDifference)
			throws ServerArchipelException {
		// Each size and finishing ID is bound twice: zero or less matches any. Among several
		// matching lines, the lowest ID is used.
		long plpd = oneLong("select min(PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)", distributionPointID, productID, sizeDefinitionID,
				sizeDefinitionID, finishingMethodID, finishingMethodID);
		// With no matching line nothing is stored and the on-site quantity stays as it is.
		if (plpd <= 0) {
			return;
		}
		// Rounds half up: 2.5 becomes 3, -2.5 becomes -2.
		int change = (int) Math.round(quantity);
		if (onlyDifference) {
			// A negative on-site quantity counts as 0. For example, quantity 12 with 9 on site
			// gives a change of 3.
			change -= Math.max(oneLong("select ONSITEQUANTITY from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpd), 0L);
			// No difference means no adjustment row is created or touched.
			if (change == 0) {
				return;
			}
		}
		// One adjustment per line, date and origin. If there are several, the one with the lowest
		// ID is changed.
		OnSiteInventoryAdjustment a = getOnSiteInventoryLinePerPLPDPAndOrigin(plpd, date, origin);
		if (a == null) {
			a = new OnSiteInventoryAdjustment();
			a.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpd));
			a.setInventoryDate(date);
			a.setOrigin(origin);
		}
		a.setReference(reference);
		// The quantity is read before it changes, so the on-site quantity moves only by the delta.
		// For example, 5 replaced by a fixed 8 adds 3.
		int before = a.getQuantity();
		if (fixedQuantity) {
			a.setInventoryCount(Integer.valueOf(change));
			a.setQuantity(change);
		} else {
			a.setQuantity(before + change);
		}
		// A positive ID means the row exists. A new adjustment must have its ID after create() so
		// the remark update below can find it.
		if (a.getID() > 0) {
			store(a);
		} else {
			create(a);
		}
		// The remark is not among the mapped columns, so it is written separately and only when
		// given.
		if (remark != null) {
			update("update ONSITEINVENTORYADJUSTMENT set REMARK = ? where ONSITEINVENTORYADJUSTMENT_ID = ?", remark, a.getID());
		}
		// A null on-site quantity counts as 0.
		update("update PRODUCTLISTPERDISTRIBPOINT set ONSITEQUANTITY = coalesce(ONSITEQUANTITY, 0) + ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				a.getQuantity() - before, plpd);
	}

	/** Creates the new adjustments of the list and stores the changed ones. */
	@Override
	public void updateOnSiteInventories(ArrayList onSiteInventoryAdjustments) throws ServerArchipelException {
		// Every element must be an OnSiteInventoryAdjustment, or the cast fails.
		for (Object o : onSiteInventoryAdjustments) {
			OnSiteInventoryAdjustment a = (OnSiteInventoryAdjustment) o;
			if (a.getID() > 0) {
				store(a);
			} else {
				create(a);
			}
		}
	}

	@Override
	public void storeAllForProductListPerDistribPoint(ArrayList onSiteInventoryAdjustments, long productListPerDistribPointID) throws ServerArchipelException {
		// All adjustments are moved to the product line before they are stored.
		for (Object o : onSiteInventoryAdjustments) {
			((OnSiteInventoryAdjustment) o).setProductListPerDistribPoint(new ProductListPerDistributionPoint(productListPerDistribPointID));
		}
		updateOnSiteInventories(onSiteInventoryAdjustments);
	}

	@Override
	public void setLinesToInvoiced(ArrayList onSiteInventoryAdjustmentIDs, long invoiceHeaderID) throws ServerArchipelException {
		for (Object o : onSiteInventoryAdjustmentIDs) {
			// Takes adjustments or numeric IDs. Each one is updated separately.
			long id = o instanceof OnSiteInventoryAdjustment ? ((OnSiteInventoryAdjustment) o).getID() : ((Number) o).longValue();
			update("update ONSITEINVENTORYADJUSTMENT set INVOICEHEADER_ID = ? where ONSITEINVENTORYADJUSTMENT_ID = ?", invoiceHeaderID, id);
		}
	}

	@Override
	public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(Date date, long distributionPointID) throws ServerArchipelException {
		// A null date returns the adjustments of every date.
		return list("join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = T.PRODUCTLISTPERDISTRIBPOINT_ID where P.DISTRIBUTIONPOINT_ID = ? "
				+ "and (cast(? as DATE) is null or T.INVENTORYDATE = ?) order by T.INVENTORYDATE, T.ONSITEINVENTORYADJUSTMENT_ID", distributionPointID, date, date);
	}

	@Override
	public int getLineCountPerPLPDP(long productListPerDistribPointID) throws ServerArchipelException {
		// A negative result is clamped to 0.
		return (int) Math.max(oneLong("select count(*) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", productListPerDistribPointID),
				0L);
	}

	/** Sum of the adjustments of the product line up to the date. */
	@Override
	public int getOnSiteInvQuantityPerPLPDP(long productListPerDistribPointID, Date date) throws ServerArchipelException {
		// A null date sums all dates. The cast drops any fraction.
		return (int) oneDouble("select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and (cast(? as DATE) is null or "
				+ "INVENTORYDATE <= ?)", productListPerDistribPointID, date, date);
	}

	/** Sum of the adjustments up to the date of the product lines of the customer's product list line. */
	@Override
	public int getOnSiteInvQuantityPerPLPC(long productListPerCustomerID, Date date) throws ServerArchipelException {
		return (int) oneDouble("select sum(A.QUANTITY) from ONSITEINVENTORYADJUSTMENT A join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = "
				+ "A.PRODUCTLISTPERDISTRIBPOINT_ID where P.PRODUCTLISTPERCUSTOMER_ID = ? and (cast(? as DATE) is null or A.INVENTORYDATE <= ?)", productListPerCustomerID,
				date, date);
	}

	@Override
	public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDP(long productListPerDistribPointID, Date date) throws ServerArchipelException {
		// Any origin. The adjustment with the lowest ID wins.
		return first("where T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.INVENTORYDATE = ? order by T.ONSITEINVENTORYADJUSTMENT_ID",
				productListPerDistribPointID, date);
	}

	@Override
	public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDPAndOrigin(long productListPerDistribPointID, Date date, int origin)
			throws ServerArchipelException {
		return first("where T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.INVENTORYDATE = ? and T.ORIGIN = ? order by T.ONSITEINVENTORYADJUSTMENT_ID",
				productListPerDistribPointID, date, origin);
	}

	/** Not invoiced adjustments of the customer's product up to the last of the end-of-week dates. */
	@Override
	public ArrayList getOSIAtoInvoicePerCostCenter(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, ArrayList endOfWeekDates)
			throws ServerArchipelException {
		// A null or empty list leaves no upper date limit, so every adjustment that is not
		// invoiced is returned.
		Date last = null;
		if (endOfWeekDates != null) {
			for (Object o : endOfWeekDates) {
				// Entries may be dates or epoch milliseconds.
				Date d = o instanceof Date ? (Date) o : new Date(((Number) o).longValue());
				last = last == null || d.after(last) ? d : last;
			}
		}
		return list("join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = T.PRODUCTLISTPERDISTRIBPOINT_ID join PRODUCTLISTPERCUSTOMER C on "
				+ "C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID where C.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and (? <= 0 or P.SIZEDEFINITION_ID = ?) "
				+ "and (? <= 0 or P.FINISHINGMETHOD_ID = ?) and T.INVOICEHEADER_ID is null and (cast(? as DATE) is null or T.INVENTORYDATE <= ?) order by P.DISTRIBUTIONPOINT_ID, "
				+ "T.INVENTORYDATE", customerID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID, last, last);
	}

	/** Sum of the negative adjustments (pieces taken back soiled for washing) of the product line in the period. */
	@Override
	public double findWashQtySoiled(long productListPerDistribPointID, Date startDate, Date endDate) throws ServerArchipelException {
		// Negated so that the result is positive: -3 and -2 give 5. Both ends of the period are
		// included.
		return -oneDouble("select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and QUANTITY < 0 and INVENTORYDATE "
				+ "between ? and ?", productListPerDistribPointID, startDate, endDate);
	}
}
