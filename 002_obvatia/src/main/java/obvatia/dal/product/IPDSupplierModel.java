package obvatia.dal.product;

import obvatia.bl.product.SupplierModel;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence contract for SupplierModel objects; narrows dynamicGetCollection to a typed list of
 * supplier models.
 */
public interface IPDSupplierModel extends IPersistenceDelegate<SupplierModel> {

    /**
     * Provide a collection of supplier models, possible within a certain context, filled with entity info.
     * @param criteria The object which contains all the needed selection criteria.
     * @return ArrayList with at most the number of items that was passed via the SelectionCriteria object.
     */
    @Override
    public java.util.ArrayList<SupplierModel> dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException; 

    /**
     * Provide a collection of supplier models, possible within a certain context, filled with entity info.
     * @param criteria The object which contains all the needed selection criteria.
     * @return ArrayList with at most the number of items that was passed via the SelectionCriteria object.
     */
    public java.util.ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria criteria) throws ServerArchipelException; 

    /** 
    * Look if a supplier has active orderingTerms linked to supplierProducts.
    */
    public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierId) throws ServerArchipelException; 
    
    /** 
    * Look if a supplier has active priceTerms linked to supplierProducts.
    */
    public boolean hasPriceTermsLinkedToSupplierProducts(long supplierId) throws ServerArchipelException; 
}
