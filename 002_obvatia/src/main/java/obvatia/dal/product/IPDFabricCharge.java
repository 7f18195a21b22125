package obvatia.dal.product;

import obvatia.bl.product.FabricCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence contract for fabric charge objects, implemented by PDFabricCharge; database failures surface as ServerArchipelException.
 */
public interface IPDFabricCharge extends IPersistenceDelegate<FabricCharge> {
    /**
     * Charges are selected by fabric and stockroom together; both ids are required.
     */
    public List<FabricCharge> getFabricCharges(long fabricID, long stockroomID) throws ServerArchipelException;
}
