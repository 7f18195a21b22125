package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for quality test type per bu objects, implemented by PDQualityTestTypePerBU; database failures surface as ServerArchipelException.
 */
public interface IPDQualityTestTypePerBU extends IPersistenceDelegate<QualityTestTypePerBU> {
    /**
     * The result is a raw ArrayList, so its element type is unchecked at compile time.
     */
    public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException;

    /**
     * This returns a QualityTestType rather than a per-BU row.
     */
    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException;
}
