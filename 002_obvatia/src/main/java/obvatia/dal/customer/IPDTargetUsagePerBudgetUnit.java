/*
 * Declares the persistence operations for target usage per budget unit, on top of the inherited
 * delegate contract. The queries select lines, products or usages by customer, plant, department,
 * budget unit, and date or month. generateUsageTargets takes all its figures from the caller.
 * Every method reports failure as ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDTargetUsagePerBudgetUnit extends IPersistenceDelegate<TargetUsagePerBudgetUnit>{
	ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(Date startDate, Date endDate,
            long customerId, long plantId, long customerDepartmentId, long productId,long budgetUnitId ,
			long processingmethodId, long distributionpointId,
			long productTransportationTypeId) throws ServerArchipelException;

	ArrayList<TargetUsagePerBudgetUnit> getCollectionInfo(SelectionCriteria criteria, long customerId, long plantId) throws ServerArchipelException;

    ArrayList<PersistentObjectDesc> getActiveProductsFromSDL(Date startDate, long customerId, long plantId,
                                                             long departmentId, long budgetUnitId) throws ServerArchipelException;

    ArrayList<TargetUsagePerBudgetUnit>  getTargetUsagePerBudgetUnitForCustomer(long budgetUnitId, long currentMonth, long currentYear) throws ServerArchipelException;

    /**
     * All eleven parameters are primitives, so a wrong argument order is caught only where the
     * types differ. Month and year are int here but long in
     * getTargetUsagePerBudgetUnitForCustomer.
     */
    void generateUsageTargets(long customerId, long plantId, long departmentId, int targetIndex, int employeeNr, int costPrice, int budgetedAmount, int month, int year, long usedIndex, long budgetUnitId) throws ServerArchipelException;
}
