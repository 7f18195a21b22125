package obvatia.bl.product;

import obvatia.bl.IGenericManager;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Remote interface of the product manager: products and their reference data, among them the
 * quality test types of the check point scan.
 */
public interface IProductMgr extends IGenericManager {

	/**
	 * The active quality test types that can be chosen (QualityTestType objects).
	 */
	public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException;

	/**
	 * The active quality test type marked as default; null when none is.
	 */
	public QualityTestType getDefaultQualityTestType() throws ServerArchipelException;

	/**
	 * Imports the lines of a supplier catalogue file for the supplier: add, change or deactivate
	 * its supplier products with their purchase price from startDate. importFormat 1 is Red Kap,
	 * 2 the standard suppliers format, 3 Step; the run writes a log in the log folder and reports
	 * progress to pl (may be null).
	 */
	public void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate,
			ArrayList linesFile) throws ServerArchipelException;
}
