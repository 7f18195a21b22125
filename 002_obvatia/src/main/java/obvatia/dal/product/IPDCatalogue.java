package obvatia.dal.product;

import obvatia.bl.product.Catalogue;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for catalogue objects, implemented by PDCatalogue; database failures surface as ServerArchipelException.
 */
public interface IPDCatalogue extends IPersistenceDelegate<Catalogue> {
    /**
     * Raw ArrayList, so the element type is not fixed and callers cast.
     */
    public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException;
}
