/*
 * Declares persistence for stock transfer headers. It covers creating or storing a row through a
 * PreparedStatement supplied by the caller, mapping a ResultSet into a header, and lookups by id,
 * by reference number within a stock room, by work order and by internal purchase order. Push
 * orders are handled by creating or updating a header from a WorkOrder and by updating its
 * received quantity.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persistence delegate for StockTransferHeader, implemented by PDStockTransferHeader.
 */
public interface IPDStockTransferHeader extends IPersistenceDelegate<StockTransferHeader> {

	public long createOrStore(PreparedStatement stmt, StockTransferHeader sth, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Takes an existing PersistentObject next to the ResultSet and throws SQLException rather than
	 * ServerArchipelException.
	 */
	public StockTransferHeader fromRSToStockTransferHeader(ResultSet rs, PersistentObject po) throws SQLException;

	public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException;

	/**
	 * Returns a String and declares no checked exception.
	 */
	public String getStore();

	public long getWONumberFromStockTransferHeader(long stocktransferheaderID) throws ServerArchipelException;

	public StockTransferHeader createOrUpdateStockTransferHeaderForPushOrder(WorkOrder wo) throws ServerArchipelException;

	public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException;

	public void updateQuantityReceivedForSDOPush(long stockTransferHeaderID) throws ServerArchipelException;

	/**
	 * Matches on target business unit, target stock room and internal purchase order, while the
	 * next method needs only the purchase order and returns just the id.
	 */
	public StockTransferHeader getStockTransferHeaderForPurchaseOrder(long targetBuID, long targetStockRoomID, long internalPurchaseOrderID) throws ServerArchipelException;

	public long getStockTransferHeaderID(long internalPurchaseOrderID) throws ServerArchipelException;

	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException;

	public long getWOOriginFromStockTransferHeader(long stocktransferheaderID) throws ServerArchipelException;
}
