/*
 * Persistence delegate contract for AggSupplierPriceTerms, typed through IPDPOChild. It combines
 * single-term lookups for purchase requisitions, a criteria-driven collection query and boolean
 * existence checks. Every method declares ServerArchipelException, so callers must handle or
 * propagate it.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.OrderByCriteria;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDAggSupplierPriceTerms extends IPDPOChild<AggSupplierPriceTerms> {
	/**
	 * Unlike the sibling lookup below, this one takes no PLPCQty or quantity argument; both take
	 * the requisition line quantity and unit.
	 */
	AggSupplierPriceTerms getDefaultPriceTermForPurchaseRequisition(int priceLevel,long supplierProductId,int purchReqLineQty, int purchReqUnit)throws ServerArchipelException;
	AggSupplierPriceTerms getPriceTermForPurchaseRequisition(int priceLevel,long supplierProductId,int PLPCQty,int quantity,int purchReqLineQty, int purchReqUnit)throws ServerArchipelException;
	/**
	 * Filtering and ordering are both passed in as criteria objects rather than as fixed
	 * parameters.
	 */
	ArrayList<AggSupplierPriceTerms> getCollection(SelectionCriteria selectionCriteria,OrderByCriteria orderByCriteria)throws ServerArchipelException;
	boolean existActivePriceTermsForLevelParent(int priceLevel, long parentId) throws ServerArchipelException;
	boolean existsSupplierPriceTermsForDelDay(long delDayId) throws ServerArchipelException;
	int getPriceLevel(long supplierId)throws ServerArchipelException;
	/**
	 * The atDate parameter is a java.sql.Date, so only a calendar date is passed, with no time of
	 * day.
	 */
	boolean isVolumePriceDefinedForSupplierProductSize(int priceLevel,long prodSuppId, Date atDate)throws ServerArchipelException;
	boolean isVolumePriceDefinedForPurchaseRequisition(int priceLevel,long supplierId)throws ServerArchipelException;
	boolean isVolumePriceDefinedForPurchaseRequisitionQty(int priceLevel,long supplierId,int qty)throws ServerArchipelException;
}
