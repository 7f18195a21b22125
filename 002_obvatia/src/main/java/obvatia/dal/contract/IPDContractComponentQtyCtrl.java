package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentQtyCtrl;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractComponentQtyCtrl extends IPersistenceDelegate<ContractComponentQtyCtrl>{
	/**
	 * Takes customer, product, size definition and finishing method together with the required
	 * quantity control type, and answers with a single flag.
	 */
	public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID, int requiredQtyControlInt)throws ServerArchipelException ;
	/**
	 * Works only from the consumption point, with no contract ID involved.
	 */
	public boolean getConsumptionPointQtyControl(long consumptionPointID)throws ServerArchipelException;
	public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID)throws ServerArchipelException;
}
