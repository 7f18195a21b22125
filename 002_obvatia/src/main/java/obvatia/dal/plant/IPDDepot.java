package obvatia.dal.plant;

import obvatia.bl.plant.Depot;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * PD for Depot
 *
 */
public interface IPDDepot extends IPDPOChild<Depot> {

    /**
     * Get all the depots that are linked the the PartnerPlant which is linked to the SystemUser
     * @return allDepots ArrayList
     * @throws Exception
     */
    public ArrayList getAllDepotsPerSystemUser() throws ServerArchipelException;

    /**
     * Returns all Depot(descriptions) defined for a given businessUnit
     * @param businessUnit_ID long
     * @return allDepots ArrayList
     * @throws Exception
     */
    public ArrayList getAllDepotsPerBU(long businessUnit_ID) throws ServerArchipelException;

    /**
     * Returns all depots for a given day which belong to a given businessUnit
     * @param businessUnit_ID long
     * @param day_ID long
     * @param inverse boolean
     * @return ArrayList
     */
    public ArrayList getAllDepotsForDay(long businessUnit_ID, long day_ID, boolean inverse) throws ServerArchipelException;

    /**
     * Returns all depots of the plant that manages the stock
     * @param plantID
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList<Depot> getAllDepotsForManagedStockPlant(long plantID) throws ServerArchipelException;

    /**
     * Returns true if the plant has depots.
     * @param plantID
     * @return boolean
     * @throws Exception
     */
    public boolean existDepotsForPlant(long plantID) throws ServerArchipelException;

}
