/*
 * Declares persistence for shipping scans recorded per workstation. It covers storing a scan under
 * a parent id, removing scans per workstation or per work order, and summing the scanned quantity
 * of a work order line. It also lists shipping details in a given language and checks whether a
 * workstation has a scan for a unique item. Scans are children of a parent object, so the
 * interface extends IPDPOChild rather than the plain persistence delegate.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockroomShippingScan;
import obvatia.dal.IPDPOChild;
import obvatia.dto.garment.DTOStockroomShippingDetails;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Persistence delegate for StockroomShippingScan, implemented by PDStockroomShippingScan.
 */
public interface IPDStockroomShippingScan extends IPDPOChild<StockroomShippingScan> {

	/**
	 * Needs the parent id for every row and throws SQLException, unlike the other methods here.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, StockroomShippingScan stockroomshippingscan, long sysUserID, boolean createOperation) throws SQLException;

	public void removeStockroomShippingScansForWS(long workstationID) throws ServerArchipelException;

	public void removeStockroomShippingScansForWorkOrder(long workOrderID) throws ServerArchipelException;

	public int getScannedShippingQtyForWOL(long workOrderLineID, long workstationID) throws ServerArchipelException;

	public List<DTOStockroomShippingDetails> getAllShippingDetails(long workOrderID, long workstationID, long languageID) throws ServerArchipelException;

	public boolean existsStockroomShippingScan(long workstationID, long uniqueItemID) throws ServerArchipelException;
}
