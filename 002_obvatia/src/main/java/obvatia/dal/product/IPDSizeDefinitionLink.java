package obvatia.dal.product;

import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for size definition link objects, implemented by PDSizeDefinitionLink;
 * database failures surface as ServerArchipelException.
 */
public interface IPDSizeDefinitionLink extends IPersistenceDelegate<SizeDefinitionLink> {
}
