package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for WeighingCategory objects; errors surface as ServerArchipelException.
 */
public interface IPDWeighingCategory extends IPersistenceDelegate<WeighingCategory> {

    /**
     * Dynamic get which intelligently retrieves a collection.
     * @param criteria object that contains information about attributes and selection values.
     * @return ArrayList object that contains found items.
     */
    public java.util.ArrayList<WeighingCategory> getCollectionForCombo(SelectionCriteria criteria) throws
            ServerArchipelException;

    /**
    * Dynamic get which intelligently retrieves a collection.
    * @param criteria object that contains information about attributes and selection values.
    * @return ArrayList object that contains found items.
    */
    public ArrayList getAllLinkWeighingCategorys(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Fills the given weighing category in place with extra data for a manual invoice, scoped to a
     * customer and product category, and returns nothing.
     */
    public void loadAdditionalInfoForManualInvoice(WeighingCategory weighingCategory,
                                                   long customerId,
                                                   long prodCat) throws ServerArchipelException;

    /**
    * Test if EAN Number is unique.
    * @param id
    * @param account
    */
    public  boolean isEANNumberUnique(long id, long account) throws ServerArchipelException;

    /**
     * Count of customer records whose tax was changed for this weighing category and customer.
     */
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weCatId, long customerId) throws ServerArchipelException;

    /**
     * The export range is bounded by two external ids passed as Strings.
     */
    public java.util.ArrayList getWeighingCategoryForProteusExport(String fromExtID,
                                                                   String toExtID,
                                                                   int export,
                                                                   boolean journal) throws ServerArchipelException;

    /**
     * Update export date.
     * @param weighingCategoryId
     * @throws ServerArchipelException
     */
    public void updateExportDate(long weighingCategoryId) throws ServerArchipelException;

    /**
     * Fills activity details into the given object in place and returns nothing.
     */
    public void loadActivityDetails(PersistentObject object) throws ServerArchipelException;

    /**
     * Loads only minimal info into the given object, so fields outside that minimal set are not
     * filled by this call.
     */
    public void loadWeighingCategoryMinimalInfo(PersistentObject object) throws ServerArchipelException;
}
