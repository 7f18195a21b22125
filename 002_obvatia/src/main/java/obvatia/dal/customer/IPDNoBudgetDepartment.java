package obvatia.dal.customer;

import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of the no budget departments of a customer budget definition (children of the
 * definition; the department list of a definition holds NoBudgetDepartment elements).
 */
public interface IPDNoBudgetDepartment extends IPDPOChild<NoBudgetDepartment> {

	/**
	 * Brings the no budget departments of the definition in line with the budget flags of the
	 * department list, which then keeps its no budget departments only.
	 */
	public void updateAfterBudgetCheckedUnchecked(ArrayList allNoBudgetDepartments, long cbdID) throws ServerArchipelException;

	/**
	 * All departments of the customer (condition customer_id) with the budget flag for the
	 * definition (condition customerbudgetdefinition_id).
	 */
	public ArrayList getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException;
}
