package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.DeliveryAverage;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * All access to the database regarding the average delivered quantities per product and
 * distribution point.
 */
public interface IPDDeliveryAverage extends IPersistenceDelegate<DeliveryAverage> {

	/**
	 * The delivery averages for the delivery date whose customer, department, distribution point,
	 * activity, product group and product lie in the min/max pairs, of the given types of
	 * merchandise.
	 */
	public ArrayList getDeliveryAveragesForGenerateAverageDeliveryVariations(Date deliveryDate, long minCustomerNo,
			long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo,
			long maxDistributionPointNo, String minActivityCode, String maxActivityCode, String minProductGroupCode,
			String maxProductGroupCode, String minProductCode, String maxProductCode, ArrayList typesOfMerchandise) throws ServerArchipelException;

	/**
	 * Recalculates the delivery averages of the plant of the process.
	 */
	public void processFillDeliveryAverage(PlantProcess plantProcess) throws ServerArchipelException;
}
