package obvatia.dal.product;

import obvatia.bl.product.MRPCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for mrp code objects, implemented by PDMRPCode; database failures surface as ServerArchipelException.
 */
public interface IPDMRPCode extends IPersistenceDelegate<MRPCode> {
    /**
     * Returns a raw list for a single code id; callers cast its elements.
     */
    public ArrayList getExtendedDTOMRPCode(long mrpCodeID) throws ServerArchipelException;

    /**
     * checkForActive narrows the check to active products.
     */
    public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive) throws ServerArchipelException;

    /**
     * Takes the whole MRPCode rather than an id.
     */
    public boolean existsMRPCode(MRPCode mrpCode) throws ServerArchipelException;
}
