/*
 * Declares the persistence operations for wearer functions beyond the generic IPersistenceDelegate
 * ones: lookups by customer and function code, typed lists for web, export and multi-customer use,
 * and loaders taking a PersistentObject.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.WearerFunctionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDWearerFunction extends IPersistenceDelegate<WearerFunction>{

	/**
	 * Returns a raw ArrayList, while getCollectionForWeb below is typed to WearerFunction.
	 */
	public ArrayList getShortCollection(SelectionCriteria localCriteria) throws ServerArchipelException;

	public PersistentObject loadInventoriesAndPrices(PersistentObject aPO) throws ServerArchipelException;
	
	/**
	 * This lookup and getWearerFunctionDescriptionForCustomer take the same customer and code
	 * pair. One returns the id, the other the description.
	 */
	public long getWearerFunctionIDForCode(long customerId, String functionCode) throws ServerArchipelException;
	
	public ArrayList<WearerFunction> getCollectionForWeb (ArrayList<Long> wearerIds) throws ServerArchipelException;
	
	public String getWearerFunctionDescriptionForCustomer(long customer_Id,String wearerFunctionCode) throws ServerArchipelException;
	
	public ArrayList<WearerFunction> getWearerFunctionsForWNCInitialExport(long customerId) throws ServerArchipelException;

	public List<WearerFunctionDTO> getAllWearerFunctionsForRA(List<Long> customerIds) throws ServerArchipelException;
	
	void loadForDisplay(PersistentObject aPO) throws ServerArchipelException;
}
