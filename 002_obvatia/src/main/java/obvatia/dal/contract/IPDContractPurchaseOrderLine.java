/*
 * Declares persistence for contract purchase order lines as children of a purchase order, with a
 * query listing one purchase order's lines that are narrowed by selection criteria.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence delegate of {@link ContractPurchaseOrderLine},
 * implemented by {@link PDContractPurchaseOrderLine}.
 */
public interface IPDContractPurchaseOrderLine extends IPDPOChild<ContractPurchaseOrderLine> {

	public ArrayList<ContractPurchaseOrderLine> getAllContractPurchaseOrderLinesForCombo(long contractPurchaseOrderId, SelectionCriteria sc) throws ServerArchipelException;
}
