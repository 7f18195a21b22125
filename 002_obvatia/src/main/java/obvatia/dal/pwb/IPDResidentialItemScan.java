/*
 * Declares the persistence contract for ResidentialItemScan records. Its lookups return the latest
 * scan date or id for an item, a scan id matched by workstation code and timestamp, per-item scan
 * DTOs and outscan workstation codes. Its updates link scans to client delivery note lines, by
 * line scan id or by line, client and product. It also creates residential inscans for a
 * PlantProcess and selects scans per client.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public interface IPDResidentialItemScan extends IPersistenceDelegate<ResidentialItemScan> {

	/**
	 * Returns a java.sql.Timestamp, which keeps sub-second precision unlike java.sql.Date.
	 */
	Timestamp getLastResidentialItemScanDate(long pUnidentifiedResidentialItemId) throws ServerArchipelException;

	long getLastResidentialItemScanID(long residentialItemId) throws ServerArchipelException;

	/**
	 * Takes workstation code and exact Timestamp together as the match key and returns a long, not
	 * a Timestamp.
	 */
	long getResidentialItemScanDate(long pUnidentifiedResidentialItemId, String pWorkstationCode, Timestamp pScanDate) throws ServerArchipelException;

	public void updateResidentialItemScanClientDeliveryNoteLine(long pClientDeliveryNoteLineScanId, String pWorkStation) throws ServerArchipelException;

	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long pUniqueResidentialItemId) throws ServerArchipelException;
	
	ArrayList<String> getOutscanWorkstationsCodes(long pUniqueResidentialItemId) throws ServerArchipelException; 

	/**
	 * The only method here that also declares the checked SQLException, so callers must handle it
	 * in addition to ServerArchipelException.
	 */
	void processCreateResidentialInscan(PlantProcess pPlantProcess) throws SQLException, ServerArchipelException;

	/**
	 * Narrows a generic SelectionCriteria query to a single client id.
	 */
	List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria pSelectionCriteria, long clientId) throws ServerArchipelException;

	/**
	 * Get the special ResidentialItemScans for the given client and business unit
	 * 
	 * @param clientId
	 * @param businessUnitID
	 * @throws ServerArchipelException
	 */
	List<ResidentialItemScan> getSpecialResidentialScansForClientBU(long clientId, long businessUnitID) throws ServerArchipelException;
	
	void linkResidentialItemScanTOClientDeliveryNoteLine(long clientDeliveryNoteLineId, long clientId, long productId)throws ServerArchipelException;

}
