/*
 * Extends IPersistenceDelegate for FreeOfChargeAdjustment with lookups keyed by plpdID or
 * productListPerDistributionPointID together with a date and an adjustment type. It also declares
 * separate create methods for types 3 and 4, a quantity update, and a batch read per plant and
 * renewal date. Dates are java.sql.Date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

/**
 * Persistence of free of charge adjustment rows.
 */
public interface IPDFreeOfChargeAdjustment extends IPersistenceDelegate<FreeOfChargeAdjustment> {

	public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException;

	public FreeOfChargeAdjustment getMostRecentFOCA(Date currentDate, long plpdID) throws ServerArchipelException;

	public int getFreeOfChargeAmountPerPLPDip(long plpdID) throws ServerArchipelException;

	public Date getExpirationDateOfReferenceContract(Date date, long plpdID) throws ServerArchipelException;

	public boolean existsFreeOfChargeAdjustmentType1or4(Date date, long productListPerDistributionPointID) throws ServerArchipelException;

	public List<FreeOfChargeAdjustment> collectDataForProcess(long plantID, Date renewalDate) throws ServerArchipelException;

	/**
	 * Combines the expiration date, adjustment type and line ID in one lookup, with exactDate as a
	 * flag on how the date is matched.
	 */
	public FreeOfChargeAdjustment getFOCA(Date expirationDate, int adjustmentType, long productListPerDistributionPointID, boolean exactDate) throws ServerArchipelException;

	public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException;

	/**
	 * Both typed create methods take a FreeOfChargeAdjustment and return one, so callers should
	 * continue with the returned object.
	 */
	public FreeOfChargeAdjustment createType3(FreeOfChargeAdjustment foca) throws ServerArchipelException;

	public FreeOfChargeAdjustment createType4(FreeOfChargeAdjustment foca) throws ServerArchipelException;

	public void updateQuantity(FreeOfChargeAdjustment focaToBeUpdated, int quantity) throws ServerArchipelException;
}
