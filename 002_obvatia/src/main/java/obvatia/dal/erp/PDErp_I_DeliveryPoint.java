package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the delivery points the ERP system sends (interface table ERP_I_DELIVERYPOINT): a row
 * becomes an active delivery point of the application customer with the row's customer number.
 */
@Repository
public class PDErp_I_DeliveryPoint implements IPDErp_I_DeliveryPoint {

	/** The delivery point of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// The subquery takes the lowest customer ID with the row's customer number, or null when
		// there is none.
		ArrayList<Object[]> rows = rows("select ED.TRANSFER_ID, (select min(C.CUSTOMER_ID) from CUSTOMER C where C.CUSTOMERNUMBER = ED.CUSTOMERNUMBER), "
				+ "ED.CODE, ED.DESCRIPTION from ERP_I_DELIVERYPOINT ED where ED.TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		DeliveryPoint point = new DeliveryPoint();
		// An unknown customer number leaves the point without a customer.
		point.setCustomer(row[1] != null ? new Customer(toLong(row[1])) : null);
		point.setCode(toStr(row[2]));
		point.setDescription(toStr(row[3]));
		// Each delivery point built here is active.
		point.setActive(true);
		point.setTransferId(toLong(row[0]));
		return point;
	}
}
