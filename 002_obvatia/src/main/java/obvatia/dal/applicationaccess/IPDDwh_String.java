/*
 * Persistence delegate for Dwh_String with one extra bulk call that takes a whole list of strings
 * in a single invocation.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dwh_String;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDDwh_String extends IPersistenceDelegate<Dwh_String> {
    /**
     * The list parameter is untyped, so nothing here fixes what element type callers must put in
     * it.
     */
    void storeAllStringDesc(ArrayList strings) throws ServerArchipelException;
}
