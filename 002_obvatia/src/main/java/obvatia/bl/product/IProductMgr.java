package obvatia.bl.product;

import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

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
}
