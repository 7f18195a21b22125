package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockTransferLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for StockTransferLine, implemented by PDStockTransferLine.
 */
public interface IPDStockTransferLine extends IPersistenceDelegate<StockTransferLine> {

	/**
	 * Binds parameters in CREATE/STORE order. On create a new ID is taken and set on the object
	 * before binding; on store the ID is bound last.
	 */
	public long createOrStore(PreparedStatement stmt,PersistentObject po,long sysUserID,boolean createOperation) throws Exception;

	/**
	 * Reads columns strictly in the LOAD_ALL order; nullable IDs are checked with wasNull so that
	 * null becomes a null link rather than ID 0.
	 */
	public StockTransferLine fromRSToStockTransferLine(ResultSet rs,PersistentObject po) throws SQLException;

	/**
	 * createOrStore binds the statement built from this text when storing, so its placeholders
	 * must follow the STORE order.
	 */
	public String getStoreDeclaration();

	/**
	 * createOrStore binds the statement built from this text when creating, so its placeholders
	 * must follow the CREATE order.
	 */
	public String getCreateDeclaration();

	/**
	 * Adds the given quantity to the rejected quantity of the stock transfer line
	 * that matches the given purchase order line.
	 */
	public void updateQuantityCancelledForPOL(long purchaseOrderLineID,int qty) throws ServerArchipelException;

	/**
	 * updates the qtyaccepted of the push order line
	 */
	public void updateQuantityReceivedForSDOPush(long stockTransferLineID, int qty) throws ServerArchipelException;

	/**
	 * if a uniquely coded line, not linked to or owned by a customer, exists
	 * for the same header
	 * AND the same product
	 * AND the same size
	 * AND the same grade
	 * the issued items are added to its shipped quantity,
	 * if not a new line is created.
	 * return the STL that is used (new or one existing)
	 */
	public StockTransferLine createOrUpdateStockTransferlineForPushOrder(long stockTransferHeaderID, int nrIssuedItems, long productID, long sizeID, long gradeID) throws ServerArchipelException;

	/**
	 * returns the open push order lines to be received into the filtered stock room
	 * of the current business unit
	 */
	public ArrayList<StockTransferLine> getLinesForPushREC(long workOrderID,SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Keyed by the same purchaseOrderLineID as updateQuantityCancelledForPOL. It also takes the
	 * new cancelled quantity and returns a DTONumber2.
	 */
	public DTONumber2 checkShippedQty(long purchaseOrderLineID, int qtyCancelledNew) throws ServerArchipelException;

	/**
	 * returns true IF an open, uniquely coded line that is not linked to or owned
	 * by a customer exists for the given header, product, size and grade
	 */
	public boolean existRecordForUniqueItems(long stockTransferHeaderID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;
}
