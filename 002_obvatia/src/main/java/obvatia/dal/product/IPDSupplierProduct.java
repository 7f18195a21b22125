package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence contract for SupplierProduct objects; several lookups return raw lists or a
 * PersistentObject, so callers must cast the results.
 */
public interface IPDSupplierProduct extends IPersistenceDelegate<SupplierProduct> {

    /**
     * Get the SuppliersCollection made up of suppliers "identified" by the list of SupplierProducts which follow the
     * given criteria.
     * @param criteria The object which contains all the needed selection criteria.
     * @return ArrayList with at most the number of items that was passed via the SelectionCriteria object.
     */
    public java.util.ArrayList getSuppliersFromProductSupplier(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Result is declared as PersistentObject, so callers must cast it; the date selects which
     * price applies.
     */
    public PersistentObject getSupplierProductAndPriceForDate(long prodId, long id, long prodSizeId, java.sql.Date date) throws ServerArchipelException;

    /**
     * Raw list of supplier products filtered by the supplier type held in the criteria.
     */
    public java.util.ArrayList getCollectionForSupplierType(SelectionCriteria selctCrit) throws ServerArchipelException;

    /**
     * Returns the supplier product for a supplier product size of a given product and product
     * size.
     */
    public SupplierProduct getSupplierProductForSuppProdSize(long suppProdId, long prodId, long prodSizeId)
            throws ServerArchipelException;

    /**
     * One-argument form loads by id; the three-argument form below resolves by supplier product,
     * product and supplier.
     */
    public SupplierProduct getSupplierProductForPurchasing(long id) throws ServerArchipelException;

    /**
     * Overload that resolves the purchasing supplier product from supplier product, product and
     * supplier ids.
     */
    public SupplierProduct getSupplierProductForPurchasing(long suppProdId, long prodId, long suppId)
            throws ServerArchipelException;

    /**
     * Returns several answers as a boolean array, so callers must know which index means best
     * price and which means best term.
     */
    public boolean[] isBestPriceAndTerm(long suppAltId, long cofId, long priorityId,
                                        long clofId, double price, long orderingLotId) throws ServerArchipelException;

    /**
     * Percentage is an int, so fractional transport costs cannot be expressed.
     */
    public int getTransportCostPercentage(long prodId, long id, long prodSizeId) throws ServerArchipelException;

    /**
     * Provide a collection of supplier products, possible within a certain context, filled with entity info.
     * @param criteria The object which contains all the needed selection criteria.
     * @return ArrayList with at most the number of items that was passed via the SelectionCriteria object.
     */
    @Override
    public java.util.ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Get supplier product for purchase order web.
     */
    public SupplierProduct getSupplierProductForWeb(long suppProdId) throws ServerArchipelException;

    /**
     * Get collection for altsupplier product.
     */
    public java.util.ArrayList getCollectionForALTIntSupplier(SelectionCriteria selctCrit) throws ServerArchipelException;

    /**
     * Selects the purchasing supplier product of a product by its priority number.
     */
    public SupplierProduct getSuppProdForPurchasingByPrio(long prodId, int priority) throws ServerArchipelException;

    /**
     * Method that checks whether a Product or SupplierProduct is defined for a certain SizeDefinition.
     */
    public boolean isProductDefinedForSize(int typeId,
                                           Product product,
                                           SizeDefinition size) throws ServerArchipelException;
}
