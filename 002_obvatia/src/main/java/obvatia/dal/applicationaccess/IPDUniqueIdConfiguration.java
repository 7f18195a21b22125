/*
 * Persistence delegate for UniqueIdConfiguration. Nearly every query takes an int type, often
 * together with a plant or business unit id. Ranges are passed as min and max strings. Overlap
 * checks return either the clashing entries as an untyped ArrayList or only a boolean. Other calls
 * pick a configuration to generate from, match an idCode, list distinct id lengths as Integers,
 * and return DTOs for a pack type.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDUniqueIdConfiguration extends IPersistenceDelegate<UniqueIdConfiguration> {
    /**
     * Takes the configuration's own id as well as the range, unlike existsRangesOverlapForType
     * below, which takes no configuration id.
     */
    ArrayList checkOverlapMinMaxRanges(long configurationId, long plantId, String minValue, String maxValue, int type) throws ServerArchipelException;

    boolean isSecondaryIdCodeConfigured(int type, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    /**
     * Three variants follow this one: by type only, by type and business unit id, and a separate
     * database form, all returning one UniqueIdConfiguration.
     */
    UniqueIdConfiguration getGenerateConfiguration(int type) throws ServerArchipelException;

    ArrayList<Integer> getAllDistinctIDLengths(long plantId, int type) throws ServerArchipelException;

    UniqueIdConfiguration getMatchedConfigurationForIDCode(long plantId, int type, String idCode) throws ServerArchipelException;

    boolean existsRangesOverlapForType(long plantId, String minValue, String maxValue, int type) throws ServerArchipelException;

    UniqueIdConfiguration getGenerateConfigurationBU(int type, long businessUnitId) throws ServerArchipelException;

    ArrayList getConfigurationForPackingAssistant(int type) throws ServerArchipelException;

    int getModeForAssignChipScan(long plantId, int type) throws ServerArchipelException;

    UniqueIdConfiguration getGenerateConfigurationForDatabase(int type) throws ServerArchipelException;

    /**
     * Takes only a packType int, despite returning DTOs for plant and pack type.
     */
    List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packType) throws ServerArchipelException;

    boolean existsConfigurationForContainers() throws ServerArchipelException;
}
