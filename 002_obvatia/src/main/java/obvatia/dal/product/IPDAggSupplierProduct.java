/*
 * Persistence delegate contract for AggSupplierProduct. It mixes integer and boolean checks on
 * supplier products with list queries that return either entities or DTOSupplierPerProductSizes
 * rows. Every method declares ServerArchipelException.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDAggSupplierProduct extends IPersistenceDelegate<AggSupplierProduct> {
	int getAggSuppProdCodeUniquelyPerSuppAndLaundryProd(long aggSupProdId, long aggSuppId, long laundryProdId) throws ServerArchipelException;
	boolean hasPriceTermsLinkedToSupplierProductSizes(long AggSuppProdId) throws ServerArchipelException;
	boolean hasOrderingTermsLinkedToSupplierProductSizes(long AggSuppProdId) throws ServerArchipelException;
	boolean existsActiveSuppProdWithModificationsForSupplier(long supplierId)throws ServerArchipelException;
	ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria selectionCriteria)throws ServerArchipelException;	
	boolean existSupplierProductsForSupplierModel(long aggSupplierId) throws ServerArchipelException;
	/**
	 * The two overloads share their first four parameters and differ only in the last one: a long
	 * plant id here, and a boolean for delivery products below. Passing a long as the last
	 * argument selects this overload.
	 */
	ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productId,long extraInfoId,java.sql.Date atDate,boolean filterBySupplierModel,long plantId)throws ServerArchipelException;
	ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productId,long extraInfoId,java.sql.Date atDate,boolean filterBySupplierModel,boolean bDeliveryProducts)throws ServerArchipelException;
	/**
	 * Takes only selection criteria; unlike the price-terms collection query, it has no ordering
	 * parameter.
	 */
	ArrayList<AggSupplierProduct> dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;
}
