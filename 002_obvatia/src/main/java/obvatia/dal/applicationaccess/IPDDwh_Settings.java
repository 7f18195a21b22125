/*
 * Persistence delegate for Dwh_Settings. It adds a lookup by parameter name that returns an
 * untyped ArrayList, and a call that takes one date format string and returns another.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dwh_Settings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDDwh_Settings extends IPersistenceDelegate<Dwh_Settings> {
    /**
     * The list is a raw ArrayList, so callers must cast its elements themselves.
     */
    ArrayList getNlsValue(String parameterName) throws ServerArchipelException;

    String getDateCurrentFormat(String dateFormat) throws ServerArchipelException;
}
