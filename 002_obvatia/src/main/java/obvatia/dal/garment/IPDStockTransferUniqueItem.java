package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persistence delegate for StockTransferUniqueItem, implemented by PDStockTransferUniqueItem.
 */
public interface IPDStockTransferUniqueItem extends IPersistenceDelegate<StockTransferUniqueItem> {

	/**
	 *
	 * @param stmt
	 * @param stu
	 * @param sysUserID
	 * @param createOperation
	 * @return
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, StockTransferUniqueItem stu, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Maps the current row in LOAD_ALL column order; the cursor is not moved here.
	 */
	public StockTransferUniqueItem fromRSToStockTransferUniqueItem(ResultSet rs) throws SQLException;

	/**
	 * createOrStore fills the statement built from this text. Changing the column list here means
	 * changing the binding order there too.
	 */
	public String getStoreDeclaration();

	/**
	 * Counterpart of getStoreDeclaration for inserts. Its column order must match what
	 * createOrStore binds when createOperation is true.
	 */
	public String getCreateDeclaration();

	/**
	 * Returns the associated WorkOrderNumber -> Work Order of the StockTransferUniqueItem which has the IDCode
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#getWOFromStockTransferUniqueItem(java.lang.String)
	 */
	public String getWOFromStockTransferUniqueItem(String IDCode) throws ServerArchipelException;

	/**
	 * Update the Stock Transfer Unique Item Accepted Field to 'Y'
	 *
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#updateStockTransferUniqueItemAccepted(long, long, long)
	 */
	public void updateStockTransferUniqueItemAccepted(long stockTransferHeaderID, long stockTransferLineID, long uniqueitemLinkId) throws ServerArchipelException;

	/**
	 * Updates the Primary ID in the StockTransferUniqueItem depending on the PrimaryID Original
	 * and the Real PrimaryID of the UniqueItem
	 *
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#updatePrimaryIDForStockTransferUniqueItem(long, java.lang.String, java.lang.String)
	 */
	public void updatePrimaryIDForStockTransferUniqueItem(long uniqueitemId, String oldPrimaryID, String newPrimaryID) throws ServerArchipelException;
}
