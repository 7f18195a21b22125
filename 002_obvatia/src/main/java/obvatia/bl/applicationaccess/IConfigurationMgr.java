/*
 * Declares the server's configuration operations: system settings per plant, workstations and
 * their serial devices, comport, printer and form-print setups, unique ID ranges, count
 * information, application servers and peak-user statistics. Several entities follow a
 * get/add/update/delete pattern. In it, get takes an id and returns a PersistentObject, add
 * returns a long, and update and delete return nothing. Errors are reported as
 * ServerArchipelException. Several list methods return raw ArrayLists, so callers cast each
 * element.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration services of the server: system settings, workstations and their devices and printers, unique ID configurations, counters and peak users.
 */
public interface IConfigurationMgr {

	public ArrayList getAllSettingGroups() throws ServerArchipelException;

	/**
	 * Looked up by plant and setting name, yet returned as a PersistentObject, so callers cast it;
	 * getAllSystemSettings below returns a typed list.
	 */
	public PersistentObject getSystemSetting(long plantID, String settingName) throws ServerArchipelException;

	public void updateSystemSetting(PersistentObject po) throws ServerArchipelException;

	public ArrayList<SystemSetting> getAllSystemSettings(long plantID, String groupName, String name, boolean shouldExcludeCurrentPlant) throws ServerArchipelException;

	public PersistentObject getWorkstation(long id) throws ServerArchipelException;

	public long addWorkstation(Workstation obj) throws ServerArchipelException;

	public void updateWorkstation(Workstation obj) throws ServerArchipelException;

	public void deleteWorkstation(long id) throws ServerArchipelException;

	public ArrayList getAllWorkstations(SelectionCriteria sc) throws ServerArchipelException;

	public String getCompanyShortName() throws ServerArchipelException;

	public long getGarmentDispenserLicenses(String plantCode) throws ServerArchipelException;

	public PersistentObject getComportConfiguration(long id) throws ServerArchipelException;

	public long addComportConfiguration(ComportConfiguration obj) throws ServerArchipelException;

	public void updateComportConfiguration(ComportConfiguration obj) throws ServerArchipelException;

	public void deleteComportConfiguration(long id) throws ServerArchipelException;

	public ArrayList getAllComportConfigurations(SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getSerialDevice(long id) throws ServerArchipelException;

	public long addSerialDevice(SerialDevice obj) throws ServerArchipelException;

	public void updateSerialDevice(SerialDevice obj) throws ServerArchipelException;

	public void deleteSerialDevice(long id) throws ServerArchipelException;

	public ArrayList getAllSerialDevices(SelectionCriteria sc) throws ServerArchipelException;

	public String getCompanyCodeAndLanguage() throws ServerArchipelException;

	/**
	 * Three getWorkstation overloads exist. The one taking a numeric id returns a
	 * PersistentObject; the two taking a code return a Workstation, and the second code variant
	 * adds searchSettingsByComputerName.
	 */
	public Workstation getWorkstation(String code) throws ServerArchipelException;

	public Workstation getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

	public ArrayList getSignalsComponentsPerCurrentWS() throws ServerArchipelException;

	public ArrayList getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException;

	public PersistentObject getUniqueIdConfiguration(long id) throws ServerArchipelException;

	public long addUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException;

	public void updateUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException;

	public void deleteUniqueIdConfiguration(long id) throws ServerArchipelException;

	public ArrayList<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The range bounds travel as Strings and the kind as an int Type. This variant also takes
	 * BU_ID and returns a raw list, while existsRangesOverlapForType answers only with a boolean.
	 */
	public ArrayList checkOverlapMinMaxRanges(long ID, long BU_ID, String MinRange, String MaxRange, int Type) throws ServerArchipelException;

	public boolean existsRangesOverlapForType(long ID, String MinRange, String MaxRange, int Type) throws ServerArchipelException;

	/**
	 * Returns the distinct ID lengths as Integers for one plant and one type code.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type) throws ServerArchipelException;

	public ArrayList getAllApplicationServers() throws ServerArchipelException;

	/**
	 * countName is an int code, not a text; the returned CountInfo is the type updateCountInfo
	 * takes back.
	 */
	public CountInfo getCountInfoForResidentials(long workStationID, int countName) throws ServerArchipelException;

	public CountInfo getCountInfo(long workStationID, int countName) throws ServerArchipelException;

	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException;

	/**
	 * ldateFrom is a long, as is the date of getHistoryPeakUsers below, rather than a date type.
	 */
	public ArrayList getPeakUsers(String serverName, int serverPort, long ldateFrom) throws ServerArchipelException;

	public PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException;

	/**
	 * Distinct from getAllApplicationServers above despite the near-identical name; of the three
	 * server list methods, only getAllActiveApplicationServers is typed as ApplicationServer.
	 */
	public ArrayList getAllApplicationServer() throws ServerArchipelException;

	public ArrayList<ApplicationServer> getAllActiveApplicationServers() throws ServerArchipelException;

	/**
	 * getDBSid and getDBUser declare no ServerArchipelException, and neither does
	 * getClientGoogleApiKey, so callers need no handler for them.
	 */
	public String getDBSid();

	public String getDBUser();

	public Language getDefaultLanguageForMenu() throws ServerArchipelException;

	public ArrayList getAllFormPrintConfigurations(long workstationID) throws ServerArchipelException;

	public PersistentObject getFormPrintConfiguration(long formPrintConfigurationID) throws ServerArchipelException;

	public long addFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException;

	public void updateFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException;

	public void deleteFormPrintConfiguration(long id) throws ServerArchipelException;

	public PersistentObject getPrinterPerWorkstation(long id) throws ServerArchipelException;

	public long addPrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException;

	public void updatePrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException;

	public void deletePrinterPerWorkstation(long id) throws ServerArchipelException;

	public ArrayList getAllPrinterPerWorkstation(long workstationID) throws ServerArchipelException;

	/**
	 * Returns the batch number as a String for the given business unit.
	 */
	public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException;

	public void copySystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException;

	public long getDayTotalPerCustomer(long customerID, int type) throws ServerArchipelException;

	public ArrayList getActualPeakUsers() throws ServerArchipelException;

	public ArrayList getHistoryPeakUsers(long date) throws ServerArchipelException;

	public ArrayList<Integer> getDataForLicenseScreen() throws ServerArchipelException;

	public ArrayList getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Looks up by workstation id and dialog code and returns the typed FormPrintConfiguration,
	 * whereas getFormPrintConfiguration takes the configuration's own id and returns a
	 * PersistentObject.
	 */
	public FormPrintConfiguration getFormPrintConfigurationForWorkStation(long wsID, String dialogCode) throws ServerArchipelException;

	/**
	 * Returns nothing, so a failed connection can only be reported through the thrown
	 * ServerArchipelException.
	 */
	public void testSftpConnection(String host, int port, String sftpUsername, String sftpPassword) throws ServerArchipelException;

	public int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException;

	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException;

	public long addWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException;

	public void updateWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException;

	public String getClientGoogleApiKey();

	public List<WorkstationUHFReader> getAllWorkstationUHFReaders(Workstation w) throws ServerArchipelException;

	/**
	 * Takes the same source plant, destination plant and path-exclusion flag, in the same order,
	 * as copySystemSettings.
	 */
	public void insertSystemSettings(Plant pSourcePlant, Plant pDestPlant, boolean excludePathSettings) throws ServerArchipelException;

	public List<Workstation> getServicedWorkstations(long localPrinServerID) throws ServerArchipelException;

}
