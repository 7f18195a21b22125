/*
 * Business-layer manager for plant configuration: system settings and groups, workstations, COM
 * ports, serial devices, unique-ID ranges, form printing, printers per workstation, PLC and UHF
 * reader setups, and peak-user and license figures. Most methods pass straight to one of the
 * data-access fields and return the result unchanged. Lookups by key build an empty object holding
 * only the key, let the matching data-access object fill it in place, and return that same
 * instance. Methods that change data add @AbsTransactional(doCommit = true) on top of the
 * class-level annotation. A few calls read from the AppServer and ServerMgr singletons instead of
 * the data layer.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDComportConfiguration;
import obvatia.dal.applicationaccess.IPDFormPrintConfiguration;
import obvatia.dal.applicationaccess.IPDPeakUsers;
import obvatia.dal.applicationaccess.IPDPrinterPerWorkstation;
import obvatia.dal.applicationaccess.IPDSerialDevice;
import obvatia.dal.applicationaccess.IPDSettingGroup;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.applicationaccess.IPDWorkstationPLCConfig;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.dal.uhf.IPDWorkstationUHFReader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.ftp.AbsSftpException;
import obvatia.ftp.SftpUtils;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring hands callers a class-based proxy rather than the instance itself, so the transactional
 * annotations on each method go through that proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ConfigurationMgr extends GenericManager implements IConfigurationMgr {

	/**
	 * Data-access objects, one per configuration area. Because they are transient, Java
	 * serialization skips them.
	 */
	private transient IPDSystemSetting pdSystemSetting;
	private transient IPDSettingGroup pdSettingGroup;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDComportConfiguration pdComportConfiguration;
	private transient IPDSerialDevice pdSerialDevice;
	private transient IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private transient IPDPeakUsers pdPeakUsers;
	private transient IPDLanguage pdLanguage;
	private transient IPDApplicationServer pdApplicationServer;
	private transient IPDFormPrintConfiguration pdFormPrintConfiguration;
	private transient IPDPrinterPerWorkstation pdPrinterPerWorkstation;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDScan pdScan;
	private transient IPDWorkstationPLCConfig pdWorkstationPLCConfig;
	private transient IPDWorkstationUHFReader pdWorkstationUHFReader;
	private transient IPDUhfReaderConfiguration pdUHFReaderConfiguration;


	public ArrayList getAllSettingGroups() throws ServerArchipelException {
		return pdSettingGroup.getSettingCollection();
	}
	// END SystemSettingGroup

	// BEGIN SystemSetting
	public PersistentObject getSystemSetting(long plantID, String settingName) throws ServerArchipelException {
		// Only the plant and the name form the key. For plant 5 and name "X", load fills the rest
		// of this same object, which is then returned.
		SystemSetting ss = new SystemSetting();
		ss.setPlant(new Plant(plantID));
		ss.setName(settingName);
		pdSystemSetting.load(ss);
		return ss;
	}

	@AbsTransactional(doCommit = true)
	public void updateSystemSetting(PersistentObject po) throws ServerArchipelException {
		// The cast requires a SystemSetting; any other PersistentObject throws ClassCastException
		// before anything is stored.
		pdSystemSetting.store((SystemSetting) po);
		// The in-memory list on AppServer is updated only after store returns. If store throws,
		// that list keeps its old value.
		AppServer.getInstance().updateSystemSettingsList((SystemSetting) po);
	}

	/**
	 * All four filters pass to the data layer unchanged; this layer applies none of them itself.
	 */
	public ArrayList<SystemSetting> getAllSystemSettings(long plantID, String groupName, String name, boolean shouldExcludeCurrentPlant) throws ServerArchipelException {
		return pdSystemSetting.getSystemSettingCollection(plantID, groupName, name, shouldExcludeCurrentPlant);
	}
	// END SystemSetting

	//BEGIN Workstation
	public PersistentObject getWorkstation(long id) throws ServerArchipelException {
		Workstation ws = new Workstation(id);
		pdWorkstation.load(ws);
		return ws;
	}
	@AbsTransactional(doCommit = true)
	public long addWorkstation(Workstation obj) throws ServerArchipelException {
		return pdWorkstation.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateWorkstation(Workstation obj) throws ServerArchipelException {
		pdWorkstation.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deleteWorkstation(long id) throws ServerArchipelException {
		pdWorkstation.remove(id);
	}	
	public ArrayList getAllWorkstations(SelectionCriteria sc) throws ServerArchipelException {
		// This is called before the query, as it also is for serial devices and unique-ID
		// configurations. The COM port and printer lists do not call it.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdWorkstation.getCollection(sc);
	}
	//END Workstation

	public String getCompanyShortName() throws ServerArchipelException {
		return AppServer.getInstance().getCompanyShortName();
	}

	public long getGarmentDispenserLicenses(String plantCode)
			throws ServerArchipelException {
		// The count comes from the ServerMgr singleton, keyed by plant code, and not from any of
		// this manager's data-access fields.
		return ServerMgr.getInstance().getGarmentDispenserLicenses(plantCode);
	}

	//BEGIN ComportConfiguration
	public PersistentObject getComportConfiguration(long id) throws ServerArchipelException {
		ComportConfiguration cc = new ComportConfiguration(id);
		pdComportConfiguration.load(cc);
		return cc;
	}
	@AbsTransactional(doCommit = true)
	public long addComportConfiguration(ComportConfiguration obj) throws ServerArchipelException {
		return pdComportConfiguration.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateComportConfiguration(ComportConfiguration obj) throws ServerArchipelException {
		pdComportConfiguration.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deleteComportConfiguration(long id) throws ServerArchipelException {
		pdComportConfiguration.remove(id);
	}	
	public ArrayList getAllComportConfigurations(SelectionCriteria sc) throws ServerArchipelException {
		// Unlike the workstation and serial device lists, no object caching is started here.
		return pdComportConfiguration.getCollection(sc);
	}
	//END ComportConfiguration

	//BEGIN SerialDevice
	public PersistentObject getSerialDevice(long id) throws ServerArchipelException {
		SerialDevice sd = new SerialDevice(id);
		pdSerialDevice.load(sd);
		return sd;
	}
	@AbsTransactional(doCommit = true)
	public long addSerialDevice(SerialDevice obj) throws ServerArchipelException {
		return pdSerialDevice.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateSerialDevice(SerialDevice obj) throws ServerArchipelException {
		pdSerialDevice.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deleteSerialDevice(long id) throws ServerArchipelException {
		pdSerialDevice.remove(id);
	}	
	public ArrayList getAllSerialDevices(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdSerialDevice.getCollection(sc);
	}
	//END SerialDevice

	public String getCompanyCodeAndLanguage() throws ServerArchipelException {
		return AppServer.getInstance().getCompanyCodeAndLanguage();
	}

	public Workstation getWorkstation(String code) // load by code
			throws ServerArchipelException {
		// Searches by code alone, with the computer-name search turned off.
		return getWorkstation(code, false);
	}

	public Workstation getWorkstation(String code,
			boolean searchSettingsByComputerName) throws ServerArchipelException {
		// The result is cast to Workstation, so it must be one or null.
		return (Workstation) pdWorkstation.getWorkstation(code, searchSettingsByComputerName);
	}

	public ArrayList getSignalsComponentsPerCurrentWS() throws ServerArchipelException {
		// With no session the method returns null rather than an empty list. getSession() is
		// called twice, once for the check and once for the workstation ID.
		return getSession() != null ? getSignalsComponentsPerWS(getSession().getWorkstationID()) : null;
	}

	public ArrayList getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException {
		return pdWorkstation.getSignalsComponentsPerWS(workstationID);
	}

	//BEGIN UniqueIdConfiguration
	public PersistentObject getUniqueIdConfiguration(long id) throws ServerArchipelException {
		UniqueIdConfiguration cc = new UniqueIdConfiguration(id);
		pdUniqueIdConfiguration.load(cc);
		return cc;
	}
	@AbsTransactional(doCommit = true)
	public long addUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException {
		return pdUniqueIdConfiguration.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException {
		pdUniqueIdConfiguration.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deleteUniqueIdConfiguration(long id) throws ServerArchipelException {
		pdUniqueIdConfiguration.remove(id);
	}	
	public ArrayList<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdUniqueIdConfiguration.getCollection(sc);
	}


	/**
	 * The min and max bounds arrive as strings and are compared by the data layer, not here.
	 */
	public ArrayList checkOverlapMinMaxRanges(long ID, long BU_ID, String MinRange, String MaxRange,int Type)throws ServerArchipelException {
		return pdUniqueIdConfiguration.checkOverlapMinMaxRanges(ID, BU_ID, MinRange, MaxRange, Type);
	}	
	
	public boolean existsRangesOverlapForType(long ID,String MinRange, String MaxRange,int Type) throws ServerArchipelException {
		return pdUniqueIdConfiguration.existsRangesOverlapForType(ID, MinRange, MaxRange, Type);
	}
	
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type) throws ServerArchipelException {
		return pdUniqueIdConfiguration.getAllDistinctIDLengths(plantID, type);
	}
	//END UniqueIdConfiguration

	public ArrayList getAllApplicationServers() throws ServerArchipelException {
		return ServerMgr.getInstance().getAllApplicationServers();

	}

	//BEGIN CountInfo
	public CountInfo getCountInfoForResidentials(long workStationID,int countName) throws ServerArchipelException {
		// Returns the count info exactly as the workstation data layer loaded it; no day total is
		// set here.
		CountInfo countInfo = pdWorkstation.getCountInfo(
				workStationID);
		return countInfo;
	}

	public CountInfo getCountInfo(long workStationID, int countName) throws ServerArchipelException {
		CountInfo countInfo = pdWorkstation.getCountInfo(workStationID);
		// Overwrites the day total with the scan total for countName, passing 0 in the customer
		// position that getDayTotalPerCustomer fills with a real customer ID.
		countInfo.setDayTotal(pdScan.getDayTotal(countName,0));
		return countInfo;
	}
	@AbsTransactional(doCommit = true)
	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException {
		pdWorkstation.updateCountInfo(countInfo);
	}
	//END CountInfo

	/**
	 * @param serverName
	 * @param serverPort
	 * @param ldateFrom milis
	 * @throws ServerArchipelException
	 */
	public ArrayList getPeakUsers(String serverName, int serverPort, long ldateFrom)
			throws ServerArchipelException {		
		// ABSUtil.fromLongToDate turns the epoch value into the date type the peak-user query
		// expects.
		return pdPeakUsers.getPeakUsers(serverName, serverPort, ABSUtil.fromLongToDate(ldateFrom));		
	}

	public PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException {
		return pdPeakUsers.getCurrentPeakUsers(serverName, serverPort);
	}


	public ArrayList getAllApplicationServer() throws ServerArchipelException {
		// A null criteria object is passed, so no filter condition is built here, unlike in the
		// active-servers query below.
		return pdApplicationServer.getCollection(null);
	}

	public ArrayList<ApplicationServer> getAllActiveApplicationServers() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// A single condition on column ACTIVE with value "Y". The relational code 1 and boolean
		// code 9 are passed to SelectionCriteria as they stand.
		SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
		co.field = "ACTIVE";
		co.relOperator = 1;
		co.value = "Y";
		co.boolOperator = 9;
		sc.addCondition(co);
		return pdApplicationServer.getCollection(sc);
	}

	public String getDBSid() {
		return ServerMgr.getInstance().getDBSid();
	}

	public String getDBUser() {
		return ServerMgr.getInstance().getDBUser();
	}

	public Language getDefaultLanguageForMenu()
			throws ServerArchipelException {
		// Keeps everything after the first three characters of the AppServer string. If that
		// string is shorter than three characters, substring throws
		// StringIndexOutOfBoundsException.
		String code = getCompanyCodeAndLanguage().substring(3);
		return pdLanguage.getDefaultLanguageForMenu(code);
	}

	//BEGIN FormPrintConfiguration
	public ArrayList getAllFormPrintConfigurations(long workstationID) throws ServerArchipelException {
		// Returns every form print configuration for one workstation ID, with no criteria object.
		return pdFormPrintConfiguration.loadAll(workstationID);		
	}

	public PersistentObject getFormPrintConfiguration(
			long formPrintConfigurationID) throws ServerArchipelException {
		FormPrintConfiguration fpc = new FormPrintConfiguration(formPrintConfigurationID);
		pdFormPrintConfiguration.load(fpc);
		return fpc;		
	}
	@AbsTransactional(doCommit = true)
	public long addFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException {
		return pdFormPrintConfiguration.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException {
		pdFormPrintConfiguration.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deleteFormPrintConfiguration(long id) throws ServerArchipelException {
		pdFormPrintConfiguration.remove(id);
	}
	//END FormPrintConfiguration

	//BEGIN PrinterPerWorkstation
	public PersistentObject getPrinterPerWorkstation(long id) throws ServerArchipelException {
		PrinterPerWorkstation pw = new PrinterPerWorkstation(id);
		pdPrinterPerWorkstation.load(pw);
		return pw;		
	}
	@AbsTransactional(doCommit = true)
	public long addPrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException {
		return pdPrinterPerWorkstation.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updatePrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException {
		pdPrinterPerWorkstation.store(obj);
	}
	@AbsTransactional(doCommit = true)
	public void deletePrinterPerWorkstation(long id) throws ServerArchipelException {
		pdPrinterPerWorkstation.remove(id);
	}
	public ArrayList getAllPrinterPerWorkstation(long workstationID) throws ServerArchipelException {
		return pdPrinterPerWorkstation.loadAll(workstationID);
	}
	//END PrinterPerWorkstation

	@AbsTransactional(doCommit = true)
	public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnit.getNextBatchNrInscan(businessUnitID);
	}
 
	@AbsTransactional(doCommit = true)
	public void copySystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException {
		// Only the two plant IDs are passed on, so a null plant throws NullPointerException before
		// the data layer is reached.
		pdSystemSetting.copySystemSettings(sourcePlant.getID(), destinationPlant.getID(), excludePathSettings);
	}
	/**
	 * Questo metodo serve ad ottenere le scan per cliente quindi i vari scarti associati con un particolare cliente.
	 * @return long il numero delle scan per il cliente
	 * @param  customerID il codice identificativo del cliente
	 * @param  type    il tipo della scan ( scarto/spedito )
	 */
	public long getDayTotalPerCustomer(long customerID, int type) throws ServerArchipelException {
		// pdScan.getDayTotal takes the type first and the customer second, the reverse of this
		// method's parameter order.
		return pdScan.getDayTotal(type, customerID);
	}
	public ArrayList getActualPeakUsers() throws ServerArchipelException {
		return pdPeakUsers.getActualPeakUsers();
	}

	public ArrayList getHistoryPeakUsers(long date) throws ServerArchipelException {
		// The epoch value is converted with the same helper that getPeakUsers uses.
		return pdPeakUsers.getHistoryPeakUsers(ABSUtil.fromLongToDate(date));
	}

	public ArrayList<Integer> getDataForLicenseScreen() throws ServerArchipelException {
		return pdPeakUsers.getDataForLicenseScreen();
	}

	public ArrayList getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		return pdWorkstation.getAllWorkstationsForComboBox(sc);
	}

	public FormPrintConfiguration getFormPrintConfigurationForWorkStation(long wsID, String dialogCode) throws ServerArchipelException{
		return pdFormPrintConfiguration.getFormPrintConfigurationForWorkStation(wsID,dialogCode);
	}

	public void testSftpConnection(String host, int port, String sftpUsername, String sftpPassword) throws ServerArchipelException {
		// Only the exception message is carried into the ServerArchipelException. The original
		// AbsSftpException is not attached as its cause.
		try {
			SftpUtils.testConnection(host, port, sftpUsername, sftpPassword);
		} catch (AbsSftpException ex) {
			throw new ServerArchipelException(ex.getMessage());
		}
	}

	public int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException {
		return pdUniqueIdConfiguration.getModeForAssignChipScan(buID, packageType);
	}

	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException {
		return pdWorkstation.getNoOfWorkstationsWithPaterNoster(plantID);
	}

	@AbsTransactional(doCommit = true)
	public long addWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException {
		return pdWorkstationPLCConfig.create(obj);
	}
	@AbsTransactional(doCommit = true)
	public void updateWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException {
		pdWorkstationPLCConfig.store(obj);	
	}
	
	/**
	 * Replaces the class-level annotation with SUPPORTS propagation for this one call.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public String getClientGoogleApiKey() {
		return ABSUtil.getClientGoogleApiKey();
	}
	
	public List<WorkstationUHFReader> getAllWorkstationUHFReaders(Workstation w) throws ServerArchipelException {
		// A null workstation throws NullPointerException here. An empty list skips the loop and is
		// returned as is.
		List<WorkstationUHFReader> readers = pdWorkstationUHFReader.loadAll(w.getID());
		for (WorkstationUHFReader r : readers) {
			// Each reader must be loaded before its configuration is read. Otherwise
			// getUhfReaderConfiguration may return an object that has not been filled yet.
			pdWorkstationUHFReader.load(r);
			// The configuration object is filled in place, so the returned readers carry complete
			// configurations.
			pdUHFReaderConfiguration.load(r.getUhfReaderConfiguration());
		}
		return readers;
	}
	
	@AbsTransactional(doCommit = true)
	public void insertSystemSettings(Plant pSourcePlant, Plant pDestPlant, boolean excludePathSettings) throws ServerArchipelException{
		// Takes the same arguments as copySystemSettings but calls the data layer's
		// insertSystemSettings.
		pdSystemSetting.insertSystemSettings(pSourcePlant.getID(), pDestPlant.getID(), excludePathSettings);
	}

	public List<Workstation> getServicedWorkstations(long localPrinServerID) throws ServerArchipelException {
		return pdWorkstation.getServicedWorkstations(localPrinServerID);
	}
}
