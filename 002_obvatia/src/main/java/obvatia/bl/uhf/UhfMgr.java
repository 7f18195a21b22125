/*
 * Handles UHF reader traffic for the server: stores and removes multi-read scan batches, registers
 * scanned tags, tracks reader connection status, builds concentrator configuration, checks
 * concentrator license limits and supplies monitor data. Most public entry points do no work
 * themselves; they pass a lambda to callInServerSession or runInServerSession, which opens a
 * nested server session for the plant, runs the lambda, and closes the session in a finally block.
 * Each lambda calls the matching Inner method through self(this). Scanned tags move from
 * registerScannedItems to per-item inserts and then to a multi-read procedure. Reader status
 * updates compare the old and new status and send an email only when the status flips between
 * connected and failure.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TransactionTypeComparatorForUhfMonitor;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.ArchipelConsumer;
import obvatia.bl.session.ArchipelFunction;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.dal.uhf.IPDUHFConcentrator;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDUHFTagFilter;
import obvatia.dal.uhf.IPDUhfReaderConfiguration;
import obvatia.dal.uhf.IPDUhfRegion;
import obvatia.dal.uhf.IPDWorkstationUHFReader;
import obvatia.dto.uhf.ConcentratorConfigurationDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.UhfDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager UhfMgr.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class UhfMgr extends GenericManager implements IUhfMgr {
	
	/**
	 * Persistence objects used by the Inner methods; none is assigned in the code shown here, so
	 * they must be filled in before any Inner method runs.
	 */
	private transient IPDWorkstation 	 		pdWorkstation;
	
	private transient IPDMultiReadScanBatch 	pdMultiReadScanBatch; 
	
	private transient IPDWorkstationUHFReader 	pdWorkstationUHFReader; 
	
	private transient IPDUhfReaderConfiguration	pdUhfReaderConfiguration;
	
	private transient IPDPlant 					pdPlant;
	
	private transient IPDTransactionType 		pdTransactionType;
	
	private transient IPDUHFConcentrator 		pdUHFConcentrator;
	
	private transient IPDUhfRegion 				pdUhfRegion;
	
	private transient IPDUHFTagFilter 			pdUhfTagFilter;
	
	private transient IPDUHFReaderStatus 		pdUhfReaderStatus;
	
	private transient IPDSystemSetting			pdSystemSetting;
	
	public UhfMgr() {
		super();
	}
	
	/**
	 * Provera da li je server trenutno "up", odnosno da li je Middleware operativan.
	 * U fazi Middleware deploy-a, server jos nije u potpunosti operativan.
	 * 
	 * @return boolean vraca true ili false
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public boolean serverIsUpAndRunning() throws ServerArchipelException {
		// server state 0 = running
		return (ServerMgr.getInstance().getServerState() == 0) ? true : false; 
	}
	
	/**
	 * Runs the Inner method inside a server session for the plant of uhfDTO, and returns the batch
	 * the Inner method gives back.
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {
		return self(this).callInServerSession(mgr -> {
				return self(this).createMultiReadScanBatchInner(uhfDTO, batch);
		}, uhfDTO.getPlantID());
	}
	
	/**
	 * Stores the batch and writes the generated ID back onto the caller's object, so the returned
	 * value is the same instance that was passed in, now carrying its ID.
	 */
	@AbsTransactional (doCommit = true)
	public MultiReadScanBatch createMultiReadScanBatchInner(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {
		
		long multiReadScanBatchID = pdMultiReadScanBatch.create(batch);
		batch.setID(multiReadScanBatchID);	
		
		return batch;
	}

	/**
	 * Only the plant ID is taken from uhfDTO; it picks the session in which the delete runs.
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public void deleteMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {
		runInServerSession(mgr -> {
				self(this).deleteMultiReadScanBatchInner(uhfDTO, batch);
		}, uhfDTO.getPlantID());
	}
	
	/**
	 * Only the batch ID is used; the batch's other fields play no part in the removal.
	 */
	@AbsTransactional (doCommit = true)
	public void deleteMultiReadScanBatchInner(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException {
		pdMultiReadScanBatch.remove(batch.getID());
	}
	

	/**
	 * Prihvata skenirane tagove i obradjuje ih
	 * @param uhfDTO
	 * @param batch
	 * @param subatch
	 * @param itemsScanned
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public void registerScannedItems(UhfDTO uhfDTO, long batch, int subatch, Set<UniqueItemDTO> itemsScanned) throws ServerArchipelException{
		// Wraps registration of one sub-batch of scanned tags in a server session for the plant of
		// uhfDTO.
		runInServerSession(mgr -> {
			self(this).registerScannedItemsInner(uhfDTO, batch, subatch, itemsScanned);
		}, uhfDTO.getPlantID());
	}
	
	/**
	 * Order matters here: the tag rows for the batch and sub-batch are inserted first, and then
	 * the multi-read procedure runs over those rows.
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public void registerScannedItemsInner(UhfDTO uhfDTO, long batch, int subatch, Set<UniqueItemDTO> itemsScanned) throws ServerArchipelException{
		self(this).createMultiReadScanBatchUnattended(batch, subatch, itemsScanned);
		int res = self(this).doMultiReadProcedureUnattended(batch, subatch);
		
		// A positive result from the procedure is only logged, and the method returns normally. A
		// result of 0 or below passes silently.
		if (res > 0) {ExceptionHandlerServer.handleWithLogOnly(new Exception("Problem when calling procedure from pack_multiread"), "Problem when calling procedure from pack_multiread. Result "+res);}
	}
	
	@AbsTransactional (doCommit = true)
	public int doMultiReadProcedureUnattended(long batch, int subatch) throws ServerArchipelException {
		return scanService.doMultiReadProcedureUnattended(batch, subatch);
	}
	
	
	/**
	 * Priprema skenirane tagove za insert u multireadScanBatch
	 * @param batch
	 * @param subatch
	 * @param itemsScanned
	 */
	@AbsTransactional (doCommit = true)
	public void createMultiReadScanBatchUnattended(long batch, int subatch, Set<UniqueItemDTO> itemsScanned) {
		// For each scanned item, container tags are inserted by their ID code only, and all other
		// tags are inserted as the whole item. An empty set inserts nothing, yet
		// registerScannedItemsInner still runs the procedure afterwards.
		for (UniqueItemDTO item : itemsScanned) {
			if (item.isContainerTag()) {
				scanService.createMultiReadScanBatchContentKnt(batch, subatch, item.getIdCode()); 
			} else {
				scanService.createMultiReadScanBatchUnattended(batch, subatch, item);
			}
		}
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Map<TransactionType, List<MonitorWorkstationDTO>> getWorkstationsForTransactionTypes(long plantID, long langaugeID) throws ServerArchipelException{
		// Runs in a server session for the requested plant.
		return callInServerSession(mgr -> self(this).getWorkstationsForTransactionTypesInner(plantID, langaugeID), plantID);
	}
	
	
	/**
	 * Uzima sve workstation-e prema tipu transakcije
	 * @param plantID
	 * @param langaugeID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Map<TransactionType, List<MonitorWorkstationDTO>> getWorkstationsForTransactionTypesInner(long plantID, long langaugeID) throws ServerArchipelException{

		// A LinkedHashMap keeps keys in the order they are added, and the calls below are made in
		// the order set by the comparator.
		Map<TransactionType, List<MonitorWorkstationDTO>> map = new LinkedHashMap<>();
		
		// A language ID below 1 means none was given; the language of the plant is used then.
		if (langaugeID < 1) {
			Plant plant = new Plant(plantID);
			pdPlant.load(plant);
			langaugeID = plant.getLanguage().getID();
		}
		List<TransactionType> transactionTypes = pdTransactionType.findTransactionTypesForUHFScans(plantID, langaugeID);
		Collections.sort(transactionTypes, new TransactionTypeComparatorForUhfMonitor());
		
		for (TransactionType tt : transactionTypes) {
			// scanService adds the workstations for each transaction type into the shared map.
			scanService.defineWorkstationsByTransactionTypeForUHFMonitor(map, tt, plantID);
		}
		return map;
	}
	
	
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Plant getPlantByCode(String plantCode) throws ServerArchipelException{
		// The plant is not known until the lookup finishes, so -1 is passed as the session's plant
		// ID.
		return callInServerSession(mgr -> self(this).getPlantByCodeInner(plantCode), -1L);
		
	}
	
	/**
	 * Finds the plant by its code, then loads it fully before returning it.
	 */
	public Plant getPlantByCodeInner(String plantCode) throws ServerArchipelException{
		Plant plant = pdPlant.getPlantByCode(plantCode);
		pdPlant.load(plant);
		return plant; 
	}

	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void updateStatusForUnattendedUhfReaderConfiguration(Map<Long, UhfDTO> uhfReaderConfigurations, int status) throws ServerArchipelException{
		// Each reader configuration gets its own nested server session, built for that entry's
		// plant. The map key is the reader configuration ID.
		for (Map.Entry<Long, UhfDTO> readerConfigEntry : uhfReaderConfigurations.entrySet()) {
			Long uhfReaderConfigurationId = readerConfigEntry.getKey();
			UhfDTO uhfDTO = readerConfigEntry.getValue();
			
			runInServerSession(mgr -> {
				// The whole map is passed along, but the Inner method uses only the single ID
				// given for this entry.
				self(this).updateStatusForUnattendedUhfReaderConfigurationInner(uhfReaderConfigurations, status, uhfReaderConfigurationId);
			}, uhfDTO.getPlantID());
		}
	}
	
	/**
	 * Napisati bolje sa try catch-om
	 * @param uhfReaderConfigurations
	 * @param status
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (doCommit = true)
	public void updateStatusForUnattendedUhfReaderConfigurationInner(Map<Long, UhfDTO> uhfReaderConfigurations, int status, Long uhfReaderConfigurationId) throws ServerArchipelException{
							
		// -999 is the value used when there is no previous status; updateUhfReaderStatus returns
		// it when no status row exists.
		int previousStatus = -999;
		boolean statusChangedToFailure;
		boolean statusChangedToConnected;
		
		try {
			// Example: previous 1 and new -1 sends a failure email; previous -1 and new 1 sends a
			// connected email. Previous -999 or an unchanged status sends nothing.
			previousStatus = updateUhfReaderStatus(uhfReaderConfigurationId, status);
			
			// status 1 = connected, -1 = failure
			statusChangedToFailure = previousStatus == 1 && status == -1;
			statusChangedToConnected = previousStatus == -1 && status == 1;
		} catch (Exception e) {
			// Any exception while updating the status is only logged, and the method returns
			// without sending an email.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return;
		}
		
		if (statusChangedToFailure || statusChangedToConnected) {
			// The flag tells the email sender which way the status changed: true means failure,
			// false means connected again.
			uhfService.sendEmailForUhfReaderStatusChange(uhfReaderConfigurationId, statusChangedToFailure);
		}					
	}
	
	
	/**
	 * Returns the status stored before this update, or -999 when no status row was found. In that
	 * case the null status object is still passed to uhfService, together with the configuration
	 * ID.
	 */
	public int updateUhfReaderStatus(Long uhfReaderConfigurationId, int status) throws ServerArchipelException {
		int previousStatus = -999;
		
		try {
			
			UHFReaderStatus uhfReaderStatus = pdUhfReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
		
			if(uhfReaderStatus != null) {
				previousStatus = uhfReaderStatus.getStatus();
			}
			
			uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
			
			
		} catch (Exception e) {
			// If the handler returns instead of throwing, execution continues, and the method
			// returns whatever previous status was read before the failure.
			ExceptionHandlerServer.handle(e);
		}    
		return previousStatus;
		
	}
	
	
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public ConcentratorConfigurationDTO getConcentratorConfiguration(String concentratorCode) throws ServerArchipelException {
		// No plant is known until the concentrator is found, so -1 is passed as the session's
		// plant ID.
		return callInServerSession(mgr -> self(this).getConcentratorConfigurationInner(concentratorCode), -1L);
	}
	
	
	public ConcentratorConfigurationDTO getConcentratorConfigurationInner(String concentratorCode) throws ServerArchipelException {
		ConcentratorConfigurationDTO config = null;
		SelectionCriteria sc = new SelectionCriteria();
		// Selects concentrators by their code.
		sc.addCondition("UHFConcentrator.code", 1, concentratorCode, 9);
		List<UHFConcentrator> concentrator = pdUHFConcentrator.getCollection(sc);
		// Returns null when no concentrator matches the code. When several match, only the first
		// supplies the plant, port and description.
		if(concentrator != null && !concentrator.isEmpty()) {
			config = new ConcentratorConfigurationDTO();
			config.setPlantCode(concentrator.get(0).getPlant().getCode());
			config.setPlantName(concentrator.get(0).getPlant().getName());
			config.setPort(concentrator.get(0).getHttpPortNumber());
			// Tag filters and regions are fetched with null criteria and are not tied to this
			// concentrator.
			config.setUhfTagFilters(pdUhfTagFilter.getCollection(null));
			config.setUhfRegions(pdUhfRegion.getCollection(null));
			config.setConcentratorDescription(concentrator.get(0).getDescription());
			List<WorkstationUHFReader> uhfReaders
								= pdWorkstationUHFReader.findWorkstationUHFReaderForConcentratorCode(concentratorCode);
			// Each reader is loaded together with its workstation and its reader configuration, so
			// the DTO carries complete objects.
			for (WorkstationUHFReader wur : uhfReaders) {
				pdWorkstationUHFReader.loadInfo(wur);
				pdWorkstation.loadInfo(wur.getWorkstation());
				pdUhfReaderConfiguration.load(wur.getUhfReaderConfiguration());
			}
			config.setUhfReaders(uhfReaders);
		}
		return config;
	}
	
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(UhfDTO uhfDTO, String plantCode) throws ServerArchipelException{
		return callInServerSession(mgr -> self(this).getConcentratorLicenseExceedingInfoInner(uhfDTO, plantCode), uhfDTO.getPlantID());
	}
	
	
	public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfoInner(UhfDTO uhfDTO, String plantCode) throws ServerArchipelException{

		// An empty module value for UHFREADER skips the check, and the method returns null. A
		// non-numeric value makes parseInt throw NumberFormatException.
		if (!AppServer.getInstance().getModuleValue(plantCode, "UHFREADER").isEmpty() ) {
			int numberOfConcentratorOnDB = pdUHFConcentrator.getNumberOfConcentratorOnPlant(plantCode);
			int numberOfConcentratorOnLicense = Integer.parseInt(AppServer.getInstance().getModuleValue(plantCode, "UHFREADER"));
			
			// Example: 5 concentrators in the database against a license value of 3 gives an
			// exceeded value of 2 and a maximum of 3. A count of 3 or fewer returns null.
			if(numberOfConcentratorOnDB > numberOfConcentratorOnLicense) {
				LicenseCheckerUHFConcentratorDTO licenceCheckerValues = new LicenseCheckerUHFConcentratorDTO();
				licenceCheckerValues.setLicenseExceededValue(numberOfConcentratorOnDB - numberOfConcentratorOnLicense);
				licenceCheckerValues.setLicenseMaxValue(numberOfConcentratorOnLicense);
				return licenceCheckerValues;
			}
		}
		
		return null;
	}
	
	/**
	 * Number of hours for graph display, taken from plant system setting; -1 on error.
	 * @param plantID
	 * @return
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException{
		

		// call on server session
		return callInServerSession(mgr -> self(this).getNumberOfHoursForGraphDisplayInner(plantID), plantID);

		
	}
	
	/**
	 * Returns -1 when the setting lookup throws and the handler returns without rethrowing.
	 */
	public int getNumberOfHoursForGraphDisplayInner(long plantID) throws ServerArchipelException{
		try {
			return pdSystemSetting.getNumberOfHoursForGraphDisplay(plantID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		return -1;
	}
	
	
	@AbsTransactional (propagation = AbsPropagation.SUPPORTS)
	public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException{
		
		
		return callInServerSession(mgr -> self(this).findProductionProcessBuffersPerPlantInner(plantID, filterOptions), plantID);
		
	}
	
	
	
	/**
	 * Returns null when the service call throws and the handler returns without rethrowing, so
	 * callers must handle a null map.
	 */
	public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlantInner(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException{
		
		try {
			
			return uhfService.findProductionProcessBuffersPerPlant(plantID, filterOptions);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	
	}
	
	/**
	 * Calls the given function inside a nested server session for the given plant.
	 * 
	 * @param method
	 * @param plantID
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public <R> R callInServerSession(ArchipelFunction<UhfMgr, R> method, long plantID) throws ServerArchipelException {
		// A dummy session is built from a Plant holding only the ID. Callers pass -1 when the
		// plant is not yet known.
		Session serverSession = AppServer.getInstance().createDummySession(new Plant(plantID));
		
		//Bean mora biti singleton
		UhfMgr uhfMgr = Main.getBean(UhfMgr.class);
		

		try {
			AppServer.startNestedSession(serverSession);
			// The function receives the bean from Main.getBean. The lambdas in this class ignore
			// that argument and call self(this) instead.
			return method.accept(uhfMgr);
		} finally {
			AppServer.endNestedSession();
		}
		
	}
	
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void runInServerSession(ArchipelConsumer<UhfMgr> method, long plantID) throws ServerArchipelException {
		Session serverSession = AppServer.getInstance().createDummySession(new Plant(plantID));
		
		//Bean mora biti singleton
		UhfMgr uhfMgr = Main.getBean(UhfMgr.class);
		

		try {
			AppServer.startNestedSession(serverSession);
			method.accept(uhfMgr);
		} finally {
			AppServer.endNestedSession();
		}
		
	}

	@Override
	public UhfReaderConfiguration getUhfReaderConfigForWorkstation(long workstationID) throws ServerArchipelException {
		// Unlike most other entry points, this one queries the persistence object directly,
		// without opening a server session.
		return this.pdUhfReaderConfiguration.getUhfReaderConfigForWorkstation(workstationID);
	}
	

}
