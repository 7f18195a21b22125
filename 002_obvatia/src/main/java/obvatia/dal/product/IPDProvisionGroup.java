package obvatia.dal.product;

import obvatia.bl.product.ProvisionGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for provision group objects, implemented by PDProvisionGroup; database failures surface as ServerArchipelException.
 */
public interface IPDProvisionGroup extends IPersistenceDelegate<ProvisionGroup> {
}
