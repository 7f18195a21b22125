package obvatia.dal.product;

import obvatia.bl.product.Intrastat;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for intrastat objects, implemented by PDIntrastat; database failures surface as ServerArchipelException.
 */
public interface IPDIntrastat extends IPersistenceDelegate<Intrastat> {
}
