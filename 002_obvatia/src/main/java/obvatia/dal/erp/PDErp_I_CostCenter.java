package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the cost centers the ERP system sends (interface table ERP_I_COSTCENTER): a row becomes a
 * cost center of the application customer with the row's customer number.
 */
@Repository
public class PDErp_I_CostCenter implements IPDErp_I_CostCenter {

	/** The cost center of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// The subquery takes the lowest customer ID with the row's customer number, or null when
		// there is none.
		ArrayList<Object[]> rows = rows("select EC.TRANSFER_ID, (select min(C.CUSTOMER_ID) from CUSTOMER C where C.CUSTOMERNUMBER = EC.CUSTOMERNUMBER), "
				+ "EC.CODE, EC.DESCRIPTION from ERP_I_COSTCENTER EC where EC.TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		CostCenter costCenter = new CostCenter();
		// An unknown customer number leaves the cost center without a customer.
		costCenter.setCustomer(row[1] != null ? new Customer(toLong(row[1])) : null);
		costCenter.setCode(toStr(row[2]));
		costCenter.setDescription(toStr(row[3]));
		costCenter.setTransferId(toLong(row[0]));
		return costCenter;
	}
}
