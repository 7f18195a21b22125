package obvatia.dal.scan;

import obvatia.bl.scan.TransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence delegate for the transaction types of scans.
 */
public interface IPDTransactionType extends IPersistenceDelegate<TransactionType> {

	/**
	 * Transaction types done by UHF (RFID) scans in the plant, with their description in the
	 * language.
	 */
	public List<TransactionType> findTransactionTypesForUHFScans(long plantID, long languageID) throws ServerArchipelException;
}
