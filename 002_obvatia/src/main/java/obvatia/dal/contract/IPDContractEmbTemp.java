/*
 * Declares persistence for ContractEmbTemp on IPersistenceDelegate. It adds collection queries,
 * creation of a customer link from two IDs, and two loaders that return void and so fill the
 * ContractEmbTemp passed to them in place. All methods declare ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTemp;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDContractEmbTemp extends IPersistenceDelegate<ContractEmbTemp>{
	public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long ecidCustomer) throws  ServerArchipelException;
	/**
	 * The two boolean flags after SelectionCriteria are positional, so swapping them compiles.
	 */
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc, boolean bFullInfo, boolean useCustomerCategories) throws  ServerArchipelException;

	public void createContractEmbTempCust(long ecidEmbCondition, long ecidRefCust) throws  ServerArchipelException;
	/**
	 * Both loaders return void, so a caller reads the loaded lines or prices from the same object
	 * it passed in.
	 */
	public void loadLines(ContractEmbTemp oPO)  throws ServerArchipelException;
	public void loadPrices(ContractEmbTemp oPO)  throws ServerArchipelException;
}
