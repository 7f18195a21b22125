/*
 * Declares the persistence contract for Wearer by extending IPersistenceDelegate typed to Wearer.
 * Its methods cover wearer number lookups, single-wearer lookups by id, number, employment, login
 * or email, collection queries returning ArrayList or List results, and bulk export or update
 * calls that take a writer or a list of commands. Most methods throw ServerArchipelException. The
 * exceptions are setWearerInactive, which throws SQLException; exportForLineCards, which throws
 * Exception; and getWearersForExportToIndaut, which adds IOException. Callers of those three need
 * different handling.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.Wearer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public interface IPDWearer extends IPersistenceDelegate<Wearer> {

	public long getMaxWearerNumber(long _wearerNumber) 	throws ServerArchipelException;

	public long getMinWearerNumber(long _wearerNumber) 	throws ServerArchipelException;

	/**
	 * Overloaded later by getFirstFreeWearerNumber(long, String), which takes a customer id and a
	 * plant id given as a String.
	 */
	public long getFirstFreeWearerNumber(long _wearerNumber)	throws ServerArchipelException;

	/**
	 * Throws java.sql.SQLException instead of ServerArchipelException, so callers must catch that
	 * type directly.
	 */
	public void setWearerInactive(Customer customer, Date current_date_custom) throws SQLException;

	/**
	 * The dte parameter is a String, so this method receives its date as text, unlike the
	 * java.sql.Date parameters elsewhere in this interface.
	 */
	public long getWearerEmploymentForConversionUniqueItem(long shipFrom_id, long shipTo_id, long articleId, String docTypeId2, String dte)	throws ServerArchipelException;

	public long getWearerEmploymentForConversionScan(long shipFrom_id, long shipTo_id, long articleId) throws ServerArchipelException;

	public ArrayList getInfoCollection(SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

	public void loadAllWearerInfo(Wearer wearer)
			throws ServerArchipelException;

	public void exportForLineCards(PlantProcess process) throws Exception ;

	/**
	 * Mixes a boolean at each end with ids, criteria and a raw ArrayList of BU ids; swapping the
	 * two booleans still compiles.
	 */
	public ArrayList getCollectionForWEB(boolean isActive, long customerId, SelectionCriteria selectionCriteria, ArrayList allBuId, long wearerNumber, boolean searchCriteria)
			throws ServerArchipelException;

	public ArrayList getCollectionForWEBCombo(long buId, long customerId)
			throws ServerArchipelException ;

	public boolean isAnyWearerEmployemtUsingLocker(long wearerId)
			throws ServerArchipelException;

	/**
	 * Returns a short, while getDeliveryPointOfEmployment takes its sequence as an int, so a value
	 * from here widens into that call without a cast.
	 */
	public short getMaxWearerEmploymentSeq(long currentWearerId)
			throws ServerArchipelException ;

	/**
	 * These three methods omit public, which in an interface makes no difference because the
	 * methods are implicitly public.
	 */
	ArrayList getWearersOfStandardInventory(long customerId, long inv_id) throws ServerArchipelException;

	boolean hasWearerInvetoriesInCirc(long wearerId, long BU) throws ServerArchipelException ;

	boolean areMultipleWearersOnSameBankLocker(long wearerId) throws ServerArchipelException;

	public long getDeliveryPointOfEmployment(long wearerId, int maxSeq) throws ServerArchipelException;

	public ArrayList getCollectionForPDA(Date currentDate, long mainPlantId) throws ServerArchipelException;

	public long getSumDispensCredit(long wearerId) throws ServerArchipelException;

	public ArrayList getGarmentDispensersConnectedToWearer(long wearerId) throws ServerArchipelException;

	public long getMaxWearerActive(long customerId) throws ServerArchipelException;

	public long getCountActiveWearersPerCustomer(
			long customerId, Date date, long BUId) throws ServerArchipelException;

	public ArrayList getWearerOverview(long customerId, int rangeWearerNumber) throws ServerArchipelException;

	public boolean existsWearerOverview(long customerId, int rangeWearerNumber) throws ServerArchipelException;

	public ArrayList getWearersForLindstromPoC(long wearerId, long BusinessUnitID)
			throws ServerArchipelException ;

	public Wearer getWearerInfoForActive(long wearerId)
			throws ServerArchipelException;

	/**
	 * Writes to the caller's OutputStreamWriter and returns a long. It also declares IOException,
	 * so callers must handle write failures apart from data-access failures.
	 */
	public long getWearersForExportToIndaut(long customerId,
			OutputStreamWriter oWriter) throws ServerArchipelException, IOException;

	public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(Date lastValidDate, long shipAddressId,
			boolean isInactivate) throws ServerArchipelException;

	public void deleteWearersWithoutEmployments(long buId) throws ServerArchipelException;

	public void updateWearerEmploymentNames(long shipToAddressId, long buId) throws ServerArchipelException;

	/**
	 * The allNumbers list is a raw ArrayList, so its element type is not checked at compile time.
	 */
	public long getFirstFreeWearerPerCustomerNumber(long customerId, long from_no, int nrn, ArrayList allNumbers) throws ServerArchipelException ;

	/**
	 * This overload takes the plant id as a String, unlike the long ids used for plants elsewhere.
	 */
	public long getFirstFreeWearerNumber(long customerId, String plantId) throws ServerArchipelException ;

	public boolean createOrStoreWearerForLtcTransaction(long customerId, long ltcWearerNumber, String ltcWearerIDNumber, 
			   String kMT_num, Date ltcWearerEmployment) throws ServerArchipelException ;

	public ArrayList getCollectionExportLCTTransaction(long customerId) throws ServerArchipelException ;

	public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle message , String idNo) throws ServerArchipelException ;

	/**
	 * Takes a raw ArrayList of commands whose element type the compiler cannot check; callers must
	 * build it in the form the implementation expects.
	 */
	public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList dbSqlCommands) throws ServerArchipelException; 

	public long getWearerByNumber(long customerId, long wearerNumber) throws ServerArchipelException;

	public void checkGarmentBudgetTransaction(PersistentObject po, long businessUnitId) throws ServerArchipelException ;

	/**
	 * Login and password are passed as plain Strings. The change methods below likewise take the
	 * new password or email as a String keyed by a long wearer id.
	 */
	public Wearer getWearerByLoginInfo(String _login, String _password)
            throws ServerArchipelException ;

	public boolean checkForDefaultPassword(String password) throws ServerArchipelException;

	public long getWebUserByWearer(long wearerId) throws ServerArchipelException;

	public void changeWearerPassword( long wearerId, String password ) throws ServerArchipelException;

	public Wearer getWearerByEmail(String email) throws ServerArchipelException ;

	public void changeWearerEmail( long wearerId, String email ) throws ServerArchipelException;

	/**
	 * Uses java.util.List with boxed Long customer ids. The other methods that take customer id
	 * lists, getInactiveWearersForRA and getCustListWithMaxActivePermWearersForRA, do the same.
	 */
	public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> custIdList,  Date dateFrom, long BUId, int workingDays) throws ServerArchipelException;

	public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentId) throws ServerArchipelException;

	/**
	 * wearerNumberGD is typed Object, so any argument compiles and the implementation decides how
	 * to interpret it.
	 */
	public Wearer getWearerByNumberGD(long customerId, Object wearerNumberGD, int authorityId) throws ServerArchipelException;

	public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerId) throws ServerArchipelException;

	public Wearer getWearerByWearerEmploymentID(long wearerEmploymentId) throws ServerArchipelException ;

	public List<String> getWearerFunctionForGarmentDispenserExport(long wearerNumberId, long customerId) throws ServerArchipelException;

	public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> custListForRA, Date dateFrom) throws ServerArchipelException ;

	public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> custListForRA, Date dateFrom, int maxSeq) throws ServerArchipelException ;
	
	public List<Wearer> getWebWearersByEmail(String email, long customerId) throws ServerArchipelException ;

	public List<DTOWearerForUI> getWearerForUniqueItem(boolean isScan, String idNo, long customerId) throws ServerArchipelException ;
	
	/**
	 * Returns a typed ArrayList<Wearer>, whereas every other ArrayList result in this interface is
	 * raw.
	 */
	public ArrayList<Wearer> getWearersForTemporaryAssignment(long currentBfCustomerId, long currentBfBUId, long wearerId) throws ServerArchipelException;

}
