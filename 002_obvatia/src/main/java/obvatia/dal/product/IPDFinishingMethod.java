/*
 * Persistence delegate contract for FinishingMethod. It covers id lookups, descriptions and
 * colour, and list queries scoped by product, size, plant, supplier, client or an as-of date. It
 * also has void loaders that take the object to load into. Some list methods return a raw
 * ArrayList, so callers must cast the elements themselves.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.FinishingMethodDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDFinishingMethod  extends IPersistenceDelegate<FinishingMethod>{
	
	void loadSortAddress(PersistentObject po) throws ServerArchipelException;
	long getFinishingMethodIDForPOLProduct(long purchaseOrderLineProductId) throws ServerArchipelException;
	String getDescription(long FMId,long languageId) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so elements come back as Object and need a cast, as they do for the
	 * conversion query below.
	 */
	ArrayList getAllFinishingMethods(long plantId,boolean active) throws ServerArchipelException;
	ArrayList getAllFinishingMethodsForConversion(long plantId,String symbol, long languageId) throws ServerArchipelException;
	long getFinishingMethodStarID()throws ServerArchipelException;
	void loadFinishingMethodCodeAndDesc(PersistentObject po) throws ServerArchipelException;
	void loadProductSizeFMDefined(FinishingMethod fm,long productId,long laundryProductId,long plantId)throws ServerArchipelException;
	StringBuffer getPDACollection(Language language)throws ServerArchipelException;
	ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long lpProductId,long sizeId ,long plantId)throws ServerArchipelException;
	/**
	 * Adds a supplier id and an as-of date to the product, size and plant parameters of the method
	 * above.
	 */
	ArrayList<FinishingMethod>getAllFMsForProduct(long lpProductId,long sizeId ,long plantId, long supplierId, java.sql.Date atDate)throws ServerArchipelException;
	
	/**
	 * This method gets all FM for a product size and filter only contract FM
	 * @param lpProductId
	 * @param sizeId
	 * @return
	 * @throws ServerArchipelException
	 */
	ArrayList<FinishingMethod>getAvailableFinishingMethodsForContractProduct(long lpProductId,long sizeId)throws ServerArchipelException;
	
	/**
	 * Declared to return List rather than ArrayList, so callers should not depend on the concrete
	 * list type.
	 */
	List<FinishingMethod>getFinishingMethodsPerProduct(long productId,long sizeId,long plantId)throws ServerArchipelException;
	
	/**
	 * Note the parameter order: atDate comes before supplierId here, whereas in
	 * getAllFMsForProduct the supplier id precedes the date.
	 */
	ArrayList<FinishingMethod>getFinishingMethodsFromCPL(long clientId,long productId,long sizeId,long plantId, java.sql.Date atDate, long supplierId)throws ServerArchipelException;
	long getFinishingMethodIDForStockReplenishment()throws ServerArchipelException;
	long getFinishingMethodMinID() throws ServerArchipelException;
	
	ArrayList<FinishingMethodDTO>getAllFinishingMethodsForRA() throws ServerArchipelException;
	
	String getFMColor(long finishingMethodId)throws ServerArchipelException;
	
	List<FinishingMethod> getFinishingMethodsForPLPC(long productId, long plantId) throws ServerArchipelException;
}
