/*
 * Persistence delegate for StockCountDevice children, declaring lookups that narrow a stock count
 * selection. Each lookup takes the choices made before it as parameters: plant for customers, then
 * customer, department, days and routes for distribution points.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.StockCountDevice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDStockCountDevice extends IPDPOChild<StockCountDevice> {
	/**
	 * Returns a raw ArrayList, so callers must know the element type.
	 */
	public ArrayList getCustomers(long defaultPlantId) throws ServerArchipelException;
	public ArrayList getDays(long defaultPlantId, long customerId, long instanceIdCC, long instanceIdDE) throws ServerArchipelException;
	public ArrayList getRoutes(long defaultPlantId, long customerId, long deptId) throws ServerArchipelException;
	public ArrayList getDepartments(long customerId) throws ServerArchipelException;
	/**
	 * days and routesCheckBox arrive as long values, not as typed objects or booleans.
	 */
	public ArrayList getDistributionPoints(long defaultPlantId, long customerId, long deptId, long days, long routesCheckBox) throws ServerArchipelException;

	/**
	 * This function is used by the PDM to get the Distribution Points (Segmenten)
	 */
	public ArrayList getDistributionPointsForLAPDA(long defaultPlantId, long customerId, long deptId, long days, long routesCheckBox) throws ServerArchipelException;
	
	/**
	 * Unlike the raw lookups, it is typed and filtered by plant only.
	 */
	public List<DistributionPoint> getDepartmentAndDistributionPointForLA(long plantId) throws ServerArchipelException;
}
