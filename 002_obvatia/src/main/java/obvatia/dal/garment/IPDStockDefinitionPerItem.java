/*
 * Declares the database operations for stock definitions per item. It extends the generic
 * persistence delegate for StockDefinitionPerItem with several groups of calls: lookups keyed by
 * stock room, product, size, customer ownership and customer; supplier assignment and selection;
 * and reservation and unique-item queries per definition. It also covers creating a definition for
 * a purchase requisition and updating the minimum quantity. Every method except createOrStore
 * reports failures as ServerArchipelException, while createOrStore throws plain Exception and
 * works on a PreparedStatement supplied by the caller.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.product.Supplier;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence delegate for StockDefinitionPerItem, implemented by PDStockDefinitionPerItem.
 */
public interface IPDStockDefinitionPerItem extends IPersistenceDelegate<StockDefinitionPerItem> {

	/**
	 * Returns nothing, so anything it loads can reach the caller only through the
	 * StockDefinitionPerItem passed in.
	 */
	public void getAdditionalInformation(StockDefinitionPerItem stockdefinitionperitem) throws ServerArchipelException;

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * The result is a raw ArrayList, so callers must know and cast the element type themselves.
	 */
	public ArrayList getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException;

	/**
	 * Each inner list holds one row of mixed Object values, and SelectionCriteria further filters
	 * the reservations of the given definition.
	 */
	public ArrayList<ArrayList<Object>> getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN) throws ServerArchipelException;

	/**
	 * Both overloads take the same five-part key. Only the next one adds loadDetails, and both
	 * return the general PersistentObject type, so callers cast to StockDefinitionPerItem.
	 */
	public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, boolean loadDetails) throws ServerArchipelException;

	public void updateSupplier(long stockdefinitionperitemID, long supplierID) throws ServerArchipelException;

	public void putDefaultSupplier(StockDefinitionPerItem stockdefinitionperitem) throws ServerArchipelException;

	public Supplier getDefaultSupplier(long stockRoomID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException;

	public boolean isStockDefinitionPerItemEmblem(long stockDefinitionPerItemID) throws ServerArchipelException;

	public long getMinQuantityForWorkOrderLine(long wolID) throws ServerArchipelException;

	/**
	 * Takes the full stock key plus a purchase type and a definition id, and returns a single
	 * Supplier.
	 */
	public Supplier getAlternativeSupplier(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, int purchaseType, long sdiID) throws ServerArchipelException;

	public ArrayList getSuppliersQtyPerSDI(long stockDefinitionPerItemID, long requestedQualityId, long requestedQty) throws ServerArchipelException;

	/**
	 * Resolves the same stock reservation per grade id as the next method, but returns the whole
	 * StockDefinitionPerItem instead of only its id.
	 */
	public StockDefinitionPerItem getStockDefintionPerItemPerSRG(long stockReservationPerGradeID) throws ServerArchipelException;

	public long getStockDefintionPerItemID(long stockReservationPerGradeID) throws ServerArchipelException;

	public StockDefinitionPerItem createSDIForPurchaseRequisition(PurchaseRequisition pr) throws ServerArchipelException;

	public void updateMinQtyNew(long stockDefinitionPerItemID, long minimumStockQuantityNew) throws ServerArchipelException;
}
