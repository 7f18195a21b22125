/*
 * Adds one loadAll to the child-object persistence of IPDPOChild for ContractEmbTempLine; it
 * returns a typed list for a parent template ID and a boolean full-info flag.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContractEmbTempLine extends IPDPOChild<ContractEmbTempLine>{
	public ArrayList<ContractEmbTempLine> loadAll(long ecidContractEmbTemp, boolean bFullInfo)  throws ServerArchipelException;
}
