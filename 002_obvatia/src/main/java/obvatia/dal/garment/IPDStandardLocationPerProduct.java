/*
 * Persists standard stock room locations per product as child records of a parent, which is why
 * createOrStore takes a parentID. Besides searches by selection criteria, it answers whether a
 * location is set as standard for a stock quantity. It also answers whether a location is set as
 * standard and active for a unique item or for an explicit product, size and grade.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for StandardLocationPerProduct, implemented by PDStandardLocationPerProduct.
 */
public interface IPDStandardLocationPerProduct extends IPDPOChild<StandardLocationPerProduct> {

	/**
	 * Same filters as getCollection below, but returns DTOs instead of persistent objects.
	 */
	public ArrayList getDTOCollection(SelectionCriteria sc, boolean notAssignedProducts, long stockRoomID , boolean noEmblems) throws ServerArchipelException;

	/**
	 * notAssignedProducts, stockRoomID and noEmblems are passed with the criteria to narrow the
	 * search.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean notAssignedProducts, long stockRoomID , boolean noEmblems) throws ServerArchipelException;

	/**
	 * Declares only SQLException, so statement errors reach the caller unwrapped.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException;

	/**
	 * Searches by selection criteria alone, without the extra flags of getCollection.
	 */
	public ArrayList loadAllStandardLocationPerProducts(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns void, so the result is written into the StockRoomLocation passed in.
	 */
	public void getStockRoomLocationMinimalInfo(StockRoomLocation obj) throws ServerArchipelException;

	/**
	 * Judged from a StockQuantity rather than from a location ID.
	 */
	public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException;

	/**
	 * Takes the item as a UniqueItem and the new quality grade, along with the stock ownership
	 * flags.
	 */
	public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, boolean stockCustomerOwned, boolean bGeneralStock, UniqueItem ui, QualityGrade newQualityGrade) throws ServerArchipelException;

	/**
	 * Same check as the overload above, but product, size, grade and the item's customer fields
	 * are passed as separate values instead of a UniqueItem.
	 */
	public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, boolean stockCustomerOwned, boolean bGeneralStock, long productID, long sizeID, QualityGrade qg, long itemCustomerID, boolean itemCustomerOwned) throws ServerArchipelException;

	/**
	 * Takes one plant and an array of product IDs.
	 */
	public ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException;
}
