/*
 * Declares the workstation operations beyond the generic delegate: lookups by workstation id or by
 * code string, updates of counters, dates and settings, label and signal queries, and a group of
 * monitor queries that take a list of workstations with a plant. Every method throws
 * ServerArchipelException except getLastCandidateWorkstationIdentifier, which declares plain
 * Exception. Several lookups answer loosely typed results, PersistentObject or untyped lists, so
 * callers cast.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.DTOOrLabelsPerWorkstation;
import obvatia.bl.pwb.WorkstationBoxPosition;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pa.PAPrinterDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persistence of the workstation records.
 */
public interface IPDWorkstation extends IPersistenceDelegate<Workstation> {

	public long getPlantDepartmentIdForWorkstation(long workstationId) throws ServerArchipelException;

	/**
	 * Takes a Locale and declares plain Exception, so callers must handle the wider type.
	 */
	public long getLastCandidateWorkstationIdentifier(Locale locale) throws Exception;

	/**
	 * Three overloads by code; the shorter ones take fewer flags, and all answer PersistentObject,
	 * which callers cast to reach Workstation members.
	 */
	public PersistentObject getWorkstation(String code) throws ServerArchipelException;

	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName, boolean fromLogin) throws ServerArchipelException;

	public CountInfo getCountInfo(long workStationID) throws ServerArchipelException;

	/**
	 * Takes the CountInfo object read by getCountInfo, not a workstation id.
	 */
	public void updateCountInfo(CountInfo ci) throws ServerArchipelException;

	public void updateDateLastUsed(long workstationID) throws ServerArchipelException;

	public boolean isSortingSystemAtached(long workstationID) throws ServerArchipelException;

	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException;

	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException;

	public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException;

	public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows) throws ServerArchipelException;

	/**
	 * Same row list as the overload above, plus a delivery point id.
	 */
	public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows, long deliveryPointID) throws ServerArchipelException;

	public ArrayList<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException;

	public ArrayList<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException;

	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException;

	public void unblockAllWOinProcessAtWorkstation(long workstationID) throws ServerArchipelException;

	public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException;

	public ArrayList<String> getWorkstationCodeAndDescription(long workstationID) throws ServerArchipelException;

	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException;

	/**
	 * Adds a workstation id to the plant of the overload above; both answer an int.
	 */
	public int getNoOfWorkstationsWithPaterNoster(long plantID, long workstationID) throws ServerArchipelException;

	/**
	 * Takes four booleans in a fixed order; swapping two of them still compiles without any
	 * warning.
	 */
	public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized, boolean autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute, boolean autoCloseReportSelection) throws ServerArchipelException;

	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException;

	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException;

	/**
	 * Answers positions for one box number, keyed by Integer.
	 */
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException;

	public List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException;

	/**
	 * The monitor queries take a list of workstations and a plant id; the standard scan ones also
	 * take a transaction type id, the production process ones do not. Their maps are keyed by
	 * Workstation objects, so lookups rely on Workstation's equals and hashCode.
	 */
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException;

	public Map<Workstation, Integer> getTimeLastScanUhfMonitorProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException;

	/**
	 * These graph variants answer a list of ReaderViewWorkstationGraphValueDTO per workstation
	 * instead of one Integer.
	 */
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException;

	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException;

	/**
	 * Takes the operating system as a string, maximum memory as a long and architecture as an int.
	 */
	public void storeClientInfoWorkstation(long workstationID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException;

	/**
	 * This check and the next take a workstation code string, not an id.
	 */
	public boolean isWorkstationCodeValid(String workstationCode) throws ServerArchipelException;

	public boolean isContainerTracking(String workstationCode) throws ServerArchipelException;

	public List<Workstation> getServicedWorkstations(long localPrintServerID) throws ServerArchipelException;

	public ReportServerCluster getSpecificReportServerCluster(String wsCode) throws ServerArchipelException;

	/**
	 * Looks up by workstation code, dialog code and report name together and answers one
	 * PAPrinterDTO.
	 */
	public PAPrinterDTO getPrintingAndProcessingInfo(String wsCode, String dialogCode, String reportName) throws ServerArchipelException;

}
