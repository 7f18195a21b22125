/*
 * Persistence contract for ContractProductBrand records built on IPDPOChild rather than
 * IPersistenceDelegate, with brand-based selection of contract products and two boolean membership
 * checks.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContractProductBrand extends IPDPOChild<ContractProductBrand> {
	
	public ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException;

	/**
	 * Contract products that can still be added to the brand for the given contract.
	 */
	public ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException;

	public boolean checkProductInABrand(long contractProductID) throws ServerArchipelException;

	/**
	 * Takes a product ID, a type and a brand ID, all as longs, and returns a flag.
	 */
	public boolean isContractProductBrandless(long stdProdId, long type, long brandID) throws ServerArchipelException;
}
