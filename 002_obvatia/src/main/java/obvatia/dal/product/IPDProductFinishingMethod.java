package obvatia.dal.product;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for the finishing methods defined for a product (owner: the product).
 */
public interface IPDProductFinishingMethod extends IPDPOChild<ProductFinishingMethod> {

    /**
     * Finishing methods of a product; the flags choose whether only active methods are returned
     * and whether the special charges of each method are loaded as well.
     */
    public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean loadCharges) throws ServerArchipelException;

    /**
     * Same as loadAll(long, boolean, boolean), limited to one size and one finishing method when
     * those ids are not -1.
     */
    public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean loadCharges,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * All finishing methods of a product, as used to build bundle products.
     */
    public List<ProductFinishingMethod> getAllProductFinishingMethods(long productID) throws ServerArchipelException;

    /**
     * Tells whether the finishing method is defined for the product.
     */
    public boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException;

    /**
     * First finishing method of the product (lowest sequence), or null when none is defined.
     */
    public FinishingMethod getFirstFinMethod(long productID) throws ServerArchipelException;

    /**
     * Special charges linked to the finishing method of the product; sizeDefinitionID 0 means any size.
     */
    public ArrayList<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * Same as loadRelatedSpecialCharges(long, long, long); with deliveryPerPieceRent set, the
     * charges that are billed per delivered piece of rent are included as well.
     */
    public ArrayList<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, long sizeDefinitionID,
            boolean deliveryPerPieceRent) throws ServerArchipelException;
}
