package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for quality test type objects, implemented by PDQualityTestType; database failures surface as ServerArchipelException.
 */
public interface IPDQualityTestType extends IPersistenceDelegate<QualityTestType> {
    /**
     * Counts the business units other than the session's current one that this type is assigned
     * to.
     */
    public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException;

    /**
     * The result is a raw ArrayList, so callers must cast each element and the element type is
     * unchecked at compile time.
     */
    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException;
}
