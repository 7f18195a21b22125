package obvatia.bl;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Business Logic Interface for ABSSolute Server.
 *
 */
public interface IABSServer {

    /**
     * Stores the server licenses. Any failure is thrown to the caller.
     */
    void storeLicenses() throws Exception;

    /**
     * Returns the number full max connections of allowed in server
     *
     * @return long
     */
    long getMaxConnectionsFull();

    /**
     * Returns the highest number of connections active at the same time.
     */
    long getMaxActiveConnectionsCount();

    /**
     * Add a new user that has connected to the Server
     *
     * @param userCode    the user code
     * @param employeeID  the employee id
     * @param userName    the user name
     * @param username1st special case: user code is same with user name
     * @param language    the language ISO code
     */
    void addUser(String userCode, long employeeID, String userName, boolean username1st, String language);

    /**
     * Add a new user that has connected to the Server
     *
     * @param userCode    the user code
     * @param employeeID  the employee id
     */
    void addUserMsgReused(String userCode, long employeeID);

    /**
     * Update the user data as it has been changed.
     *
     * @param employeeID the employee id
     * @param loc        a BundleString
     */
    void updateUser(long employeeID, String loc);

    /**
     * Removes a user that has disconnected.
     *
     * @param employeeID the user ID
     * @param userName   the user name
     * @param disconnect is method called from EJBObject
     */
    void removeUser(long employeeID, String userName, boolean disconnect);

    /**
     * Add a new plant process that has been admitted
     *
     * @param plantID     the plant ID
     * @param processWFM  the name of the WFM process
     * @param frgPU       the dependent release unit
     * @param dtHrStrt    the admittance date and hour
     * @param dtHrFnsh    the finished date and hour
     * @param oPPNotStrtd number of OPPs not started
     */
    void addPlantProcess(long plantID,
                         String processWFM,
                         String frgPU,
                         Timestamp dtHrStrt,
                         Timestamp dtHrFnsh,
                         int oPPNotStrtd);

    /**
     * Update a plant
     *
     * @param plantID     the plant ID
     * @param date        the finished date and hour
     * @param oPPNotStrtd number of OPPs not started
     */
    void updatePlantProcess(long plantID,
                            Timestamp date,
                            int oPPNotStrtd);

    /**
     * Remove a plant process.
     *
     * @param plantID the plant ID
     */
    void removePlantProcess(long plantID);

    /**
     * Disconnect form database for a timeout session key.
     *
     * @param sessionKey the sessionKey
     */
    void disconnect(long sessionKey);

    /**
     * Reloads the server's cached state.
     */
    void refresh();

    /**
     * Checks whether the given key has the named module, and returns the result as an int.
     */
    int hasModule(String keyID, String modulecode);

    /**
     * Same check as hasModule, but satisfied when any one of the listed module codes is present.
     */
    int hasOneOfModules(String keyID, String... modulecodes);

    /**
     * Builds the module lists as a map of maps with string keys and values.
     */
    Map<String, Map<String, String>> cacheModuleLists();

    String getModuleValue(String keyID, String column);

}
