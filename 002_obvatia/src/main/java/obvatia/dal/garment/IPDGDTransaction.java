package obvatia.dal.garment;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.product.Product;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Business model: GDTransaction
 */
public interface IPDGDTransaction extends IPersistenceDelegate<GDTransaction> {

	/**
	 * Untyped list of transactions to reset.
	 */
	public void resetGDTransactions(ArrayList gdtransactions) throws ServerArchipelException;

	/**
	 * Returns gdtransactions to export for each GDTransaction all associated codes
	 * 
	 * @param customerID
	 * @return ArrayList
	 */
	public ArrayList getCollectionToExport(long customerID) throws ServerArchipelException;

	/**
	 * Returns gdtransactions to export for each GDTransaction all associated codes
	 * 
	 * @param customerID
	 * @return ArrayList
	 */
	public ArrayList getCollectionToExport(long customerID, int maxGDTransactions) throws ServerArchipelException;

	/**
	 * Marks the sent transactions of a customer as moved from created to sent.
	 */
	public void updateExportCreatedToSent(long customerID, ArrayList gdtransactionsSent) throws ServerArchipelException;

	/**
	 * method used for CLIENT ... instead of DAO UTIL
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public void deleteAllGDTransactions(long customerID) throws ServerArchipelException;

	/**
	 * Creates transactions for each size of the product.
	 */
	public void createGDTransactionsForProductSizes(Product product) throws ServerArchipelException;

	/**
	 * setTo is the export state written to the given IDs.
	 */
	public void setNAGDTransactionsExported(long customerID, ArrayList ids, int setTo) throws ServerArchipelException;

	/**
	 * True when the customer account still has transactions not done.
	 */
	public boolean existOutstandingTransactions(long customerID, long accountID) throws ServerArchipelException;

	/**
	 * Tests by transaction code rather than by ID.
	 */
	public boolean isFoundTransaction(String transactionCode) throws ServerArchipelException;

	/**
	 * Loads the codes of one transaction for a product and target size.
	 */
	public GDTransaction loadCodesForGDTransaction(long customerID, long gdTransactionID, long productID, long toSizeID) throws ServerArchipelException;

	/**
	 * Writes the quantity, both sizes and the from code for the ABS export.
	 */
	public void updateGDTransactionForABSExport(long gdTransactionID, int quantity, long fromSizeID, long toSizeID, String fromCode) throws ServerArchipelException;

	/**
	 * One transaction per packing note and dispenser with the given quantity; active sets its
	 * state.
	 */
	public void createGDTransactionSendToGD(PackingNote packingNote, GarmentDispenser garmentDispenser, int qty, boolean active) throws ServerArchipelException;

	/**
	 * sets the konversionFlag of a gdTransaction to 1 if a scheduled import is run but no transactions are found in the import file.
	 * This is only for GD transactions that are for Pools ... or have an accountID = 0
	 * 
	 * @param gdTransactionID
	 * @throws ServerArchipelException
	 */
	public void updateGDTTransactionNotInImportTransactionsFile(long gdTransactionID) throws ServerArchipelException;
}
