/*
 * Adds two purchase-requisition queries to the inherited persistence operations. One returns an
 * aggregated quantity for the supplier ordering term carried in a DTO. The other returns the
 * laundry product codes of an aggregate requisition, found by stockroom and aggregated
 * ordering-term ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for PurchaseRequisition; the methods report database failures as ServerArchipelException.
 */
public interface IPDPurchaseRequisition extends IPersistenceDelegate<PurchaseRequisition> {

	/**
	 * Returns the aggregate as an int, with onlyStock passed through to the query, so a caller
	 * needing both totals makes two calls.
	 */
	public int getAggregatedPurchaseRequisitionQty(DTOSupplierOrderingTerm dto, boolean onlyStock) throws ServerArchipelException;

	/**
	 * Returns the codes as a single String rather than a collection, and both IDs must be given to
	 * find them.
	 */
	public String getLaundryProductCodesForAggregatePREQ(long stockroomID, long aggSupplierOrderingTermsID) throws ServerArchipelException;
}
