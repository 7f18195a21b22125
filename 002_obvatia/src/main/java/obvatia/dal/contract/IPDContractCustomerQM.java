/*
 * Adds two members to the child-object persistence of IPDPOChild, typed to ContractCustomerQM. One
 * is a list lookup by contract ID and quality group ID; the other is a boolean check keyed by a
 * contract customer ID. Both declare ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomerQM;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContractCustomerQM extends IPDPOChild<ContractCustomerQM>{
	
	/**
	 * Takes both the contract ID and the quality group ID.
	 */
	public ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long qmID) throws ServerArchipelException;

	/**
	 * Keyed by a contract customer ID, not a contract ID, unlike the lookup above.
	 */
	public boolean existCustomersUsingQM(long contractCustomerID) throws ServerArchipelException;

}
