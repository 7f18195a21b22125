/*
 * Declares persistence for ContractPrice. Beyond IPersistenceDelegate it stores a whole list of
 * prices for one contract ID, removes all prices for a contract ID, and reads one IPOPrice by
 * contract, a java.sql.Date reference date and two int codes. All methods declare
 * ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDContractPrice extends IPersistenceDelegate<ContractPrice> {

	public void storeAllContractPrices(long contractID, ArrayList<ContractPrice> arrPrices) throws  ServerArchipelException;

	/**
	 * pricetype and issalesprice are both int, so swapping them is not caught by the compiler; the
	 * result is typed as IPOPrice.
	 */
	public IPOPrice getActualPrice(long contractID, Date dtReferenceDate, int pricetype, int issalesprice) throws ServerArchipelException;
	
	public void removeAllPrices (long contractID) throws  ServerArchipelException;

	
}
