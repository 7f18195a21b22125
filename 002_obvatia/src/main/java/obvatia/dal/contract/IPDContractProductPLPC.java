/*
 * Persistence contract for ContractProductPLPC records, with queries that find PLPC entries linked
 * or not linked to a contract, by contract or by customer.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDContractProductPLPC extends IPersistenceDelegate<ContractProductPLPC> {
	
	public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException;

	/**
	 * Returns a PLPC ID as a long for the given ProductListPerCustomer.
	 */
	public long getPLPCIDIfNotLinkedToContract(ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList<DTOProductListPerCustomer> getNotLinkedPLPCToContract(long customerID) throws ServerArchipelException;

	/**
	 * Returns a list of PLPC IDs for a contract and a customer.
	 */
	public List<Long> getPLPCIDIfLinkedToContract(long contractID, long customerID) throws ServerArchipelException;
}
