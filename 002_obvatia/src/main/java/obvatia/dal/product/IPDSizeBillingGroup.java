/*
 * Adds size billing group lookups to the generic persistence contract: the groups available to or
 * used by a product group, the standard group, the groups matching a size code, and the groups
 * special to a product. It also has two in-use checks, one across all data and one limited to a
 * product group.
 */
package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence contract for size billing group objects, implemented by PDSizeBillingGroup; database failures surface as ServerArchipelException.
 */
public interface IPDSizeBillingGroup extends IPersistenceDelegate<SizeBillingGroup> {
    public List<SizeBillingGroup> getAllSizeBillingGroupAvailable(long productGroupID) throws ServerArchipelException;

    public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException;

    public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID) throws ServerArchipelException;

    /**
     * Matches on a size code string within the product group rather than on a size definition id.
     */
    public List<SizeBillingGroup> getSizeBillingGroupForProductSize(long productGroupID, String sizeCode) throws ServerArchipelException;

    public List<SizeBillingGroup> getSpecialSizeBillingGroupsForProduct(long productID) throws ServerArchipelException;

    public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupID) throws ServerArchipelException;

    /**
     * Narrower than isSizeBillingGroupAlreadyInUse: only use within the given product group
     * counts.
     */
    public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID) throws ServerArchipelException;
}
