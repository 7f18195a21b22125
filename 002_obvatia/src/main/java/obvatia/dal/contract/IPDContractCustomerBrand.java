/*
 * Declares the child delegate linking contract customers to contract brands, with lists of
 * available and selected customers per brand and several boolean checks before a link changes.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate of {@link ContractCustomerBrand},
 * implemented by {@link PDContractCustomerBrand}.
 */
public interface IPDContractCustomerBrand extends IPDPOChild<ContractCustomerBrand> {

	/**
	 * Contract customers not yet linked to the brand.
	 */
	public ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException;

	/**
	 * Customers already linked to the brand.
	 */
	public ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException;

	/**
	 * True when any customer uses the brand.
	 */
	public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException;

	/**
	 * Checks the customer's given contract products against this brand or no brand.
	 */
	public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException;

	/**
	 * Checks the given customers for PLPC on the brand's contract product.
	 */
	public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException;

	/**
	 * True when this customer and brand link already exists.
	 */
	public boolean existsContractCustomerBrand(long contractCustomerID, long contractBrandID) throws ServerArchipelException;
}
