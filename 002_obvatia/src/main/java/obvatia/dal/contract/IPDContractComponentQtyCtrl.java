package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentQtyCtrl;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractComponentQtyCtrl extends IPersistenceDelegate<ContractComponentQtyCtrl>{
	/**
	 * Takes contract, customer, product and product group together with a fade-out type, and
	 * answers with a single flag.
	 */
	public boolean getQtyControl(long contractID, long customerID, long productID, long productGroupID, int fadeOutType)throws ServerArchipelException ;
	/**
	 * Works only from the consumption point, with no contract ID involved.
	 */
	public boolean getConsumptionPointQtyControl(long consumptionPointID)throws ServerArchipelException;
	public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID)throws ServerArchipelException;
}
