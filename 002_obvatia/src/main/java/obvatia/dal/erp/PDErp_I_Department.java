package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the departments the ERP system sends (interface table ERP_I_DEPARTMENT): a row becomes an
 * active department of the application customer with the row's customer number.
 */
@Repository
public class PDErp_I_Department implements IPDErp_I_Department {

	/** The department of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// The subquery takes the lowest customer ID with the row's customer number, or null when
		// there is none.
		ArrayList<Object[]> rows = rows("select ED.TRANSFER_ID, (select min(C.CUSTOMER_ID) from CUSTOMER C where C.CUSTOMERNUMBER = ED.CUSTOMERNUMBER), "
				+ "ED.DEPARTMENTNUMBER, ED.DESCRIPTION from ERP_I_DEPARTMENT ED where ED.TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		Department department = new Department();
		// An unknown customer number leaves the department without a customer.
		department.setCustomer(row[1] != null ? new Customer(toLong(row[1])) : null);
		department.setNumber(toLong(row[2]));
		department.setDescription(toStr(row[3]));
		// Each department built here is active.
		department.setActive(true);
		department.setTransferId(toLong(row[0]));
		return department;
	}
}
