package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the contact persons the ERP system sends (interface table ERP_I_CONTACTPERSON): a row
 * becomes an active contact person of the application customer with the row's customer number.
 */
@Repository
public class PDErp_I_ContactPerson implements IPDErp_I_ContactPerson {

	/** The contact person of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// The subquery takes the lowest customer ID with the row's customer number, or null when
		// there is none.
		ArrayList<Object[]> rows = rows("select EC.TRANSFER_ID, (select min(C.CUSTOMER_ID) from CUSTOMER C where C.CUSTOMERNUMBER = EC.CUSTOMERNUMBER), "
				+ "EC.CONTACTPERSONNUMBER, EC.NAME, EC.PHONE, EC.EMAIL from ERP_I_CONTACTPERSON EC where EC.TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		ContactPerson person = new ContactPerson();
		// A customer number unknown to the application leaves the person without a customer.
		person.setCustomer(row[1] != null ? new Customer(toLong(row[1])) : null);
		person.setContactPersonNumber(toInt(row[2]));
		person.setName(toStr(row[3]));
		person.setPhone(toStr(row[4]));
		person.setEMail(toStr(row[5]));
		// Each contact person built here is active.
		person.setActive(true);
		person.setTransferId(toLong(row[0]));
		return person;
	}
}
