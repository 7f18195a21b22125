/*
 * Persistence delegate for SystemSetting. It reads settings filtered by plant, category and name.
 * It builds a two-level Hashtable keyed first by Plant and then by String, holding
 * SystemSettingMin values. It also copies or inserts settings from a source plant into a target
 * plant under an overwrite flag.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Hashtable;

public interface IPDSystemSetting extends IPersistenceDelegate<SystemSetting> {
    /**
     * shouldExcludeCurrentPlant is passed alongside plantId and comes back as a typed
     * SystemSetting list.
     */
    ArrayList<SystemSetting> getSystemSettingCollection(long plantId, String category, String name, boolean shouldExcludeCurrentPlant) throws ServerArchipelException;

    Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingList() throws ServerArchipelException;

    void copySystemSettings(long sourcePlantId, long targetPlantId, boolean overwrite) throws ServerArchipelException;

    int getNumberOfHoursForGraphDisplay(long plantId) throws ServerArchipelException;

    /**
     * Same parameters as copySystemSettings above; only the method name tells the two apart at the
     * call site.
     */
    void insertSystemSettings(long sourcePlantId, long targetPlantId, boolean overwrite) throws ServerArchipelException;
}
