package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads the consumption points the ERP system sends (interface table ERP_I_CONSUMPTIONPOINT): a
 * row becomes an active distribution point of the department with the row's customer and
 * department number.
 */
@Repository
public class PDErp_I_ConsumptionPoint implements IPDErp_I_ConsumptionPoint {

	/** The distribution point of the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// The subquery takes the lowest department ID whose customer number and department number
		// match. It is null when no department matches.
		ArrayList<Object[]> rows = rows("select EP.TRANSFER_ID, (select min(D.DEPARTMENT_ID) from DEPARTMENT D, CUSTOMER C where D.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "and C.CUSTOMERNUMBER = EP.CUSTOMERNUMBER and D.DEPARTMENTNUMBER = EP.DEPARTMENTNUMBER), EP.CONSUMPTIONPOINTNUMBER, EP.DESCRIPTION "
				+ "from ERP_I_CONSUMPTIONPOINT EP where EP.TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		DistributionPoint point = new DistributionPoint();
		// When no department matches, the point has no department.
		point.setDepartment(row[1] != null ? new Department(toLong(row[1])) : null);
		point.setDistributionPointNumber(toLong(row[2]));
		point.setDescription(toStr(row[3]));
		// Each point built here is active.
		point.setActive(true);
		point.setTransferId(toLong(row[0]));
		return point;
	}
}
