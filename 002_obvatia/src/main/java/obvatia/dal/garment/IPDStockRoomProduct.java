package obvatia.dal.garment;

import obvatia.bl.garment.StockRoomProduct;
import obvatia.dal.IPersistenceDelegate;

import java.sql.PreparedStatement;

/**
 * Persistence delegate for StockRoomProduct, implemented by PDStockRoomProduct.
 */
public interface IPDStockRoomProduct extends IPersistenceDelegate<StockRoomProduct> {

	/**
	 * @param stmt
	 * @param stockroomproduct
	 * @return		returns the new ID on create, 0 otherwise
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, StockRoomProduct stockroomproduct, long sysUserID, boolean createOperation) throws Exception;
}
