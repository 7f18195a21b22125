package obvatia.dal.product;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for WashingProcess objects; errors surface as ServerArchipelException.
 */
public interface IPDWashingProcess extends IPersistenceDelegate<WashingProcess> {      

    /**
    * Get WashingProcess for ABSoutscan.
    * @param colorScanID  
    * @param typeProduct
    * @param id
    * @return WashingProcess
    * @throws ServerArchipelException
    */
    public WashingProcess getWashingProcesForOutscan(long colorScanID,
                                                     long typeProduct,
                                                     long id) throws ServerArchipelException;
    
    /**
    * Get All WashingProcess for Web.
    * @param activeMachine
    * @param account
    * @return ArrayList object that contains found items.
    */
    public ArrayList<WashingProcess> getAllWashingProcesForWeb(long activeMachine,
                                          long account) throws ServerArchipelException;
    
    /**
    * Get All WashingProcess based on Machine.
    */
    public java.util.ArrayList<WashingProcess> getCollectionForMachine(long machineId) throws ServerArchipelException;
    
    /**
    * Get All WashingProcess where the machine is active and the machines 
     * belong to the plant
    */
    public ArrayList<WashingProcess> getCollectionForActiveMachinesOfPlant(long machineId) throws ServerArchipelException;
}
