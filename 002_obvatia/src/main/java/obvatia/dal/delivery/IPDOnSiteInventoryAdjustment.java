package obvatia.dal.delivery;

import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * All access to the database regarding the on site inventory adjustments (counted or booked
 * quantities of a product at a distribution point).
 * @see obvatia.bl.delivery.OnSiteInventoryAdjustment
 */
public interface IPDOnSiteInventoryAdjustment extends IPersistenceDelegate<OnSiteInventoryAdjustment> {

	/**
	 * Books the quantity on the adjustment of the product at the distribution point for the date
	 * and origin: an existing line gets the quantity added, otherwise a line is created.
	 */
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID, int origin, String reference, double quantity) throws ServerArchipelException;

	/**
	 * As the shorter variant; with fixedQuantity the quantity replaces the booked one instead of
	 * being added; the remark is stored with the line when given.
	 */
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID, int origin, String reference, double quantity, boolean fixedQuantity,
			String remark) throws ServerArchipelException;

	/**
	 * As above; with onlyDifference the quantity is the difference with what was booked before
	 * for the same reference.
	 */
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID, int origin, String reference, double quantity, boolean fixedQuantity,
			String remark, boolean onlyDifference) throws ServerArchipelException;

	/**
	 * Stores the given adjustments. The list is raw, so its element type is not checked at compile
	 * time.
	 */
	public void updateOnSiteInventories(ArrayList onSiteInventoryAdjustments) throws ServerArchipelException;

	/**
	 * Stores all given adjustments as lines of the product list per distribution point.
	 */
	public void storeAllForProductListPerDistribPoint(ArrayList onSiteInventoryAdjustments, long productListPerDistribPointID)
			throws ServerArchipelException;

	/**
	 * Marks the lines (IDs) as invoiced on the invoice.
	 */
	public void setLinesToInvoiced(ArrayList onSiteInventoryAdjustmentIDs, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * All adjustments of the distribution point on the date, as a raw list.
	 */
	public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(Date date, long distributionPointID) throws ServerArchipelException;

	/**
	 * Number of adjustment lines booked on the product of the distribution point.
	 */
	public int getLineCountPerPLPDP(long productListPerDistribPointID) throws ServerArchipelException;

	/**
	 * Quantity on site of the product of the distribution point on the date.
	 */
	public int getOnSiteInvQuantityPerPLPDP(long productListPerDistribPointID, Date date) throws ServerArchipelException;

	/**
	 * Quantity on site of the customer's product on the date, over all distribution points.
	 */
	public int getOnSiteInvQuantityPerPLPC(long productListPerCustomerID, Date date) throws ServerArchipelException;

	/**
	 * Single adjustment line of the product of the distribution point on the date. The next method
	 * also matches the origin.
	 */
	public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDP(long productListPerDistribPointID, Date date)
			throws ServerArchipelException;

	/**
	 * As above, restricted to one origin.
	 */
	public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDPAndOrigin(long productListPerDistribPointID, Date date,
			int origin) throws ServerArchipelException;

	/**
	 * Lines not invoiced yet of the customer's product per cost center, for the given end of week dates.
	 */
	public ArrayList getOSIAtoInvoicePerCostCenter(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, ArrayList endOfWeekDates) throws ServerArchipelException;

	/**
	 * Quantity soiled booked on the product of the distribution point between the dates.
	 */
	public double findWashQtySoiled(long productListPerDistribPointID, Date startDate, Date endDate) throws ServerArchipelException;
}
