package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of no budget department rows.
 */
public interface IPDNoBudgetDepartment {

	public void updateAfterBudgetCheckedUnchecked(ArrayList allNoBudgetDepartments, long cbdID) throws ServerArchipelException;

	public ArrayList getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException;
}
