/*
 * Declares the persistence contract for ApplicationServer on top of
 * IPersistenceDelegate<ApplicationServer>. It combines server registration and timestamps,
 * database version and settings reads, login lookups, license-driven updates, and generic lookups
 * by table, column and code. Most methods throw ServerArchipelException, several use SQLException,
 * setInactivePlants throws Exception, and a few declare no checked exception. The handling each
 * caller needs therefore varies from method to method.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDApplicationServer extends IPersistenceDelegate<ApplicationServer> {

    ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int clusterId) throws ServerArchipelException;

    /**
     * One of two overloads. This one takes a PersistentObject and returns nothing; the next
     * returns an ApplicationServer for a host name and port number.
     */
    void getRegisteredServer(PersistentObject persistentObject) throws ServerArchipelException;

    ApplicationServer getRegisteredServer(String hostName, int portNumber) throws ServerArchipelException;

    /**
     * The SQL text is passed in by the caller as a String, and a long comes back.
     */
    long getResult(String sql) throws ServerArchipelException;

    void updateServerTimestamp(long applicationServerID) throws ServerArchipelException;

    ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException;

    VersionDto fillDatabaseVersion() throws SQLException, ServerArchipelException;

    VersionDto fillOracleVersion() throws ServerArchipelException, SQLException;

    Language getLanguageFromHiddenTable(String code) throws ServerArchipelException;

    Language getLanguage(String code) throws ServerArchipelException;

    Plant getPlant(String plantProcess) throws ServerArchipelException;

    Address getFirstAddress() throws ServerArchipelException;

    Country getFirstCountry() throws ServerArchipelException;

    /**
     * The only method here declaring plain Exception, so callers must catch or rethrow Exception
     * itself.
     */
    void setInactivePlants(LicInfo prof) throws Exception;

    SysUserProfile getFirstSysUserID() throws ServerArchipelException;

    /**
     * This method and getNLSTerritory below declare no checked exception, so calls need no try
     * block.
     */
    void checkDatabaseSettingsNlsTerritory();

    ArrayList<String> getNLSTerritory();

    String getMessageAtLogin() throws ServerArchipelException, SQLException;

    Workstation getExistingWorkstation(String modelCode) throws ServerArchipelException;

    ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin(List<Long> plantIds) throws ServerArchipelException;

    ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException;

    /**
     * Declares no checked exception, as does updateDatabaseLoggingSettings. That method takes the
     * same DatabaseSettingsLoggingInfo type that retrieveDatabaseLoggingSettings returns.
     */
    void updateDatabaseEnvironmentSetting(String oracleEnv);

    void testDatabaseConnection() throws SQLException;

    void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo loggingInfo);

    void fillTimezoneInPlantTable(String timezoneString) throws ServerArchipelException;

    void updateWithInactiveDialogsThatDoNotHaveLicense(boolean isWeb, StringBuilder dialogs) throws ServerArchipelException, SQLException;

    void deleteFromFlagOptions() throws SQLException;

    DatabaseSettings getDatabaseSettings() throws ServerArchipelException;

    DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() throws SQLException;

    long getNumberOfLines(String table, String column, Object value) throws ServerArchipelException;

    /**
     * The two getIDByCode overloads differ only in their last parameter: an Object[] of defaults
     * here, a boolean flag below. getIdByCode, with a lower-case d, is a separate method that has
     * neither.
     */
    long getIDByCode(String TableName, String CodeColumn, int nLength, String[] IdColumn, Object[] codeValue, Object[] defaultValue) throws ServerArchipelException;

    long getFirstID(String tableName, String columnName, String condition,  Object value) throws ServerArchipelException;

    int updateColumns(String tableName, String columName, long recordId, HashMap values) throws ServerArchipelException;

    long getIDByCode(String tableName, String columnCode, int nLength, String[] idColumn, Object[] codeValue, boolean CodeMustAddFilter) throws ServerArchipelException;

    long getIdByCode(String tableName, String codeColumn, int nLength, String[] idColumName, Object[] codeValue) throws ServerArchipelException;

    /**
     * Returns Object. The generic overload at the end takes a Class<T> and returns T, which spares
     * the caller a cast.
     */
    Object getObjectByCode(String TableName, String CodeColumn, int nLength, String[] IdColumn, Object[] codeValue) throws ServerArchipelException;

    Object getGlobalSettingsValue(String param) throws ServerArchipelException;

    List<String> getActiveApplicationServers() throws ServerArchipelException;

    void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException;

    void updateApplicationServerHardwareKey(long id, String standardX86Key) throws ServerArchipelException;

    <T> T getObjectByCode(final String tableName, final String columnCode, final int nLength, final String[] idColumn, Object[] codeValue, Class<T> clzz) throws ServerArchipelException;

}
