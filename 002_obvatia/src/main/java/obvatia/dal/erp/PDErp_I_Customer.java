package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the customers the ERP system sends (interface table ERP_I_CUSTOMER, one row per
 * transfer): a row becomes a customer with the ERP's number and name; the application customer of
 * that number, when there is one, gives the ID.
 */
@Repository
public class PDErp_I_Customer implements IPDErp_I_Customer {

	/** The customer of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// Here the application customer ID is the fourth column (row[3]), not the second as in the
		// other ERP delegates.
		ArrayList<Object[]> rows = rows("select EC.TRANSFER_ID, EC.CUSTOMERNUMBER, EC.NAME, "
				+ "(select min(C.CUSTOMER_ID) from CUSTOMER C where C.CUSTOMERNUMBER = EC.CUSTOMERNUMBER) from ERP_I_CUSTOMER EC where EC.TRANSFER_ID = ?",
				erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		// The ID comes from the lowest application customer ID with this number; row[3] is null
		// when no customer has it.
		Customer customer = new Customer(toLong(row[3]));
		customer.setNumber(toLong(row[1]));
		customer.setName(toStr(row[2]));
		customer.setTransferId(toLong(row[0]));
		return customer;
	}
}
