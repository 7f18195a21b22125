package obvatia.dal.product;

import obvatia.bl.product.EmblemFont;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for emblem font objects, implemented by PDEmblemFont; database failures surface as ServerArchipelException.
 */
public interface IPDEmblemFont extends IPersistenceDelegate<EmblemFont> {
}
