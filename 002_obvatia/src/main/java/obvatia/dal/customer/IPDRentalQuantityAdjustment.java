/*
 * Declares the RentalQuantityAdjustment persistence contract on top of IPDPOChild. It centres on
 * rent-amount queries per customer product, which come in overload families that add flags one by
 * one, alongside per-week maps, invoicing lists, mount and dismount lookups and batch storage.
 * Every method declares ServerArchipelException, and maps and lists are mostly raw types.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence of rental quantity adjustment rows.
 */
public interface IPDRentalQuantityAdjustment extends IPDPOChild<RentalQuantityAdjustment> {

	/**
	 * getRentAmountPerPLPCustomer has five overloads: date only; date and distribution point; plus
	 * origin and rentOnly (this eight-parameter form); plus flag9 and flag10; plus flag11.
	 */
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date aBSMaxDate, long distributionPointID, int origin, boolean rentOnly) throws ServerArchipelException;

	/**
	 * Eleven-parameter form: it adds flag11 to the ten-parameter form. The flags are identified
	 * only by position.
	 */
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, long distributionPointID, int origin, boolean rentOnly, boolean flag9, boolean flag10, boolean flag11) throws ServerArchipelException;

	/**
	 * Longest of the two per-year-week overloads. It adds flag9, flag10, a raw
	 * standardDeliveryLines list and flag12 to the eight-parameter form, and returns a raw
	 * java.util.HashMap.
	 */
	public java.util.HashMap getRentAmountPerPLPCustomerPerYearWeek(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDate, Date endUnderUse, long dpID, boolean rentOnly, boolean flag9, boolean flag10, ArrayList standardDeliveryLines, boolean flag12) throws ServerArchipelException;

	/**
	 * Six-parameter form taking only an end date and a distribution point ID after the four
	 * product keys.
	 */
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date endDate, long dpID) throws ServerArchipelException;

	public java.util.HashMap getRentAmountPerPLPCustomerPerYearWeek(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDateUnderUse, Date endDateUnderUse, long dpID, boolean rentOnly) throws ServerArchipelException;

	/**
	 * Ten-parameter form: it adds flag9 and flag10 after origin and rentOnly.
	 */
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate, long distributionPointID, int origin, boolean rentOnly, boolean flag9, boolean flag10) throws ServerArchipelException;

	public ArrayList getCircInventoryPerProductDip(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, int typeOfFieldChecked) throws ServerArchipelException;

	public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;

	/**
	 * Shortest overload: the four product keys and one date, with no distribution point.
	 */
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;

	/**
	 * minPerYearWeek is a HashMap keyed by String with Integer values, while dates is a raw
	 * ArrayList.
	 */
	public ArrayList getRQAtoInvoicePerCostCenter(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, ArrayList dates, long sdlID, HashMap<String,Integer> minPerYearWeek) throws ServerArchipelException;

	public int getRentAmountForCustomerAndProduct(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * The caller passes a FileWriter for logProcessing along with the plant and two reason code
	 * IDs. The method returns nothing.
	 */
	public void automaticBilling(long plantID, long reasonCodeSamplePeriodID, long reasonCodeForAutoBillingID, FileWriter logProcessing) throws ServerArchipelException;

	/**
	 * dateCancellation is a long, not a Date, unlike the date parameters elsewhere in this
	 * interface.
	 */
	public int getRentAmountForCancellationFee(long productListPerDistrPointID, long dateCancellation) throws ServerArchipelException;

	public void updateMountingOrder(long rqaID, long woID) throws ServerArchipelException;

	public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException;

	public ArrayList getRentalQuantitiesForConfirmMountingOrder(long workOrderID) throws ServerArchipelException;

	public int getRentalQuantitiesForDismounting(long prevPlpdID, Date mountingDate) throws ServerArchipelException;

	/**
	 * Stores a typed list of RentalQuantityAdjustment for one distribution point product line ID
	 * given separately.
	 */
	public void storeAllForProductListPerDistribPoint(ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment, long productListPerDistrPointID) throws ServerArchipelException;

	/**
	 * Takes whole objects rather than IDs and returns the RentalQuantityAdjustment it creates for
	 * the given quantity.
	 */
	public RentalQuantityAdjustment createRentalQtyToClosePeriod(NonGarmentMBYO nonGarmentMBYO, ProductListPerCustomer productListPerCustomer, ReasonCode reasonCode, int quantity) throws ServerArchipelException;

	public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * consumptionPoints is a raw ArrayList. The mount flag selects between the mount and dismount
	 * cases.
	 */
	public ArrayList getRQAForMountDismountOrder(ArrayList consumptionPoints, boolean mount) throws ServerArchipelException;

	/**
	 * The rented quantity (sampleQuantity false) or sample quantity (true) of the product at the
	 * distribution point for each date of allDatesInInvoicePeriod, in the same order (Integer).
	 */
	public ArrayList getRQAtoInvoicePerDip(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, ArrayList allDatesInInvoicePeriod, boolean sampleQuantity, boolean isGAPCorrectionDate, long plpcID) throws ServerArchipelException;

	/**
	 * The RentalQuantityAdjustment rows of the customer's product with an adjustment date from
	 * firstDayOfCorrectionPeriod to lastDayOfCorrectionPeriod, by adjustment date.
	 */
	public ArrayList getRQAPerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date firstDayOfCorrectionPeriod, Date lastDayOfCorrectionPeriod) throws ServerArchipelException;
}
