/*
 * Declares the persistence operations for UHFConcentrator records: the workstation readers a
 * concentrator uses, the plant behind a concentrator code, a count of concentrators per plant, and
 * the concentrator owning a reader configuration.
 */
package obvatia.dal.uhf;

import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

public interface IPDUHFConcentrator extends IPersistenceDelegate<UHFConcentrator>{
    List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long uhfConcentratorId) throws ServerArchipelException;
    
    Plant getPlantFromUhfConcentratorCode(String code) throws ServerArchipelException;

    /**
     * The plant is given as a String, while the other lookups use numeric ids or a code.
     */
    int getNumberOfConcentratorOnPlant(String plant) throws ServerArchipelException;
    
    UHFConcentrator findConcentratorForUhfReaderConfiguration(long idUhfReaderConfiguration) throws ServerArchipelException;
}
