/*
 * Declares the child persistence contract for ClientRentAdjustment records. It covers deletion per
 * client or per client and product within a range, loading for two screens and as a view,
 * existence checks, invoice lookups grouped per plant, product, finishing method and year-week, a
 * negative-rent check and a price lookup for one adjustment record.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDClientRentAdjustment extends IPDPOChild<ClientRentAdjustment> {
	
	public void deleteRentAdjustmentForClient(long pClientID) throws ServerArchipelException;
	/**
	 * The range bounds are passed as long values here, while other methods in this interface take
	 * java.sql.Date.
	 */
	public void deleteRentAdjustmentForClientAndProduct(long pClientID,long pProductID ,long fromDate ,long toDate) throws ServerArchipelException;
	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long pClientID)throws ServerArchipelException;
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long pPlantId, long pBusinessUnitId, long pProductId ,long pFinishingMethodID) throws ServerArchipelException;
	public boolean existsClientRentAdjustment(long plantId, long pSectionId, long productId, long fromDate)throws ServerArchipelException;
	public ClientRentAdjustmentView loadClientRentAdjustmentView(long pClientRentAdjustmentID)throws ServerArchipelException;
	/**
	 * Returns a raw HashMap, so both key and value types must be cast by the caller.
	 */
	public HashMap getClientRentAdjustmentsForInvoicePerPSFMYearWeek(long pPlantID, long pProductID, Date pDeliveryDateFrom,Date pDeliveryDateTo, long pID_FinishingMethod,Date invoiceDate) throws ServerArchipelException;
	/**
	 * Receives the id of the adjustment record being checked alongside the plant, business unit,
	 * product, finishing method, applying date and a week count.
	 */
	public boolean verifyNegativeRent(long pPlantID, long pBusinessUnitID, long pProductID, long pID_FinishingMethod, Date pRentApplyingDate, long pClientRecordId_RentAdjustment, int pNrWeeksInPast18dec) throws ServerArchipelException;
	public ClientRentAdjustment loadClientRentAdjustment(long pClientRentAdjustmentID) throws ServerArchipelException;
	/**
	 * Returns a primitive double, so there is no null to signal a missing price.
	 */
	public double findPriceForClientRentAdjustment(long pClientRecordId_RentAdjustment,long pPlantID,long pBusinessUnitId,long pId_FinishingMethod)throws ServerArchipelException;
	public List<ClientRentAdjustment> getDistinctProductSizeFm(long clientId, long productId) throws ServerArchipelException;
}
