package obvatia.bl.plant;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.scan.SpecialScan;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOEmployee;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote interface of the plant manager: employees, plants, departments, business units, depots,
 * cost price lists, districts and the other plant settings.
 */
public interface IPlantMgr extends IGenericManager {

	/**
	 * gets all the employees for a certain plant
	 */
	ArrayList getAllEmployeesForPlant(long plantID) throws ServerArchipelException;

	/**
	 * Same purpose as the plant ID overload, filtered by SelectionCriteria instead. Like most
	 * methods here it returns a raw ArrayList, so callers cast each element.
	 */
	ArrayList getAllEmployeesForPlant(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getRCDrivers(long plantID, boolean includeWebServiceTransfer) throws ServerArchipelException;

	ArrayList getAllEmployees(SelectionCriteria sc,boolean justCollectionResponsibles,boolean justDrivers) throws ServerArchipelException;

	/**
	 * gets the name,discharge date,number & ID of an employee as stored on db
	 */
	Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException;

	/**
	 * gets all employees related to a certain employeeFunction
	 */
	ArrayList getRelatedEmployeesPerEmployeeFunction(long employeeFunctionID, boolean onlyActiveEmployees) throws ServerArchipelException;

	/**
	 * gets all dialogs related to an employeeFunction
	 */
	ArrayList getAllDialogsPerEmployeeFunction(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * updates an employeeFunction dialog
	 */
	void updateEmployeeFunctionDialogs(EmployeeFunctionDialogs obj) throws ServerArchipelException;

	/**
	 * creates an employeeFunction dialog
	 */
	void addEmployeeFunctionDialogs(EmployeeFunctionDialogs obj) throws ServerArchipelException;

	/**
	 * gets the employeeFunction dialog with the criteria provided
	 */
	PersistentObject getEmployeeFunctionDialogs(long dialogID, long employeeFunctionID) throws ServerArchipelException;

	/**
	 * fills a table with all the dialogs so that you can choose the ones you want when the function is created for the first time
	 */
	void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID) throws ServerArchipelException;

	/**
	 * get all dialogs that can be related to a new employee function
	 */
	ArrayList getDialogsForNewEmployeeFunction() throws ServerArchipelException;

	/**
	 * creates a plant
	 */
	long createPlant(PersistentObject obj, byte[] imageData) throws ServerArchipelException;

	/**
	 * updates a plant
	 */
	void updatePlant(PersistentObject obj) throws ServerArchipelException;

	/**
	 * updates a plant
	 */
	void updatePlant(PersistentObject obj, byte[] imageData, byte[] myUniformAssistantImageData) throws ServerArchipelException;

	/**
	 * gets all HeadOffices as stored on db
	 */
	ArrayList getAllHeadOffices() throws ServerArchipelException;

	/**
	 * gets all plant details
	 */
	ArrayList getDetailsAllPlants(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * gets all plantdepartments for a certain plant
	 */
	ArrayList getAllPlantDepartments(long plantID) throws ServerArchipelException;

	/**
	 * gets all plantdepartments for a certain plant
	 */
	ArrayList<PlantDepartment> getAllPlantDepartmentsForCombo(long plantID) throws ServerArchipelException;

	ArrayList getAllFromOtherPlants(long plantID) throws ServerArchipelException;

	/**
	 * gets all plant departments that are related to business units
	 */
	ArrayList getPlantDepartmentsWithBUCheck() throws ServerArchipelException;

	/**
	 * creates a new businessUnitActivity
	 */
	long addBusinessUnitActivities(PersistentObject obj) throws ServerArchipelException;

	/**
	 * updates a businessUnitActivity
	 */
	void updateBusinessUnitActivity(PersistentObject p_Obj, long businessUnit_ID) throws ServerArchipelException;

	/**
	 * gets a business unit activity by using the ID of the activity and that of the BU
	 */
	PersistentObject getBusinessUnitActivity(long activity_ID, long businessUnit_ID) throws ServerArchipelException;

	/**
	 * updates a business unit activities (the full BUA table node)
	 */
	void updateBusinessUnitActivities(long businessUnitID, ArrayList p_Set) throws ServerArchipelException;

	/**
	 * deletes a business unit activity
	 */
	void deleteBusinessUnitActivities(long businessUnitID, long activityID) throws ServerArchipelException;

	/**
	 * gets all business unit activities related to a certain BU
	 */
	ArrayList getAllBusinessUnitActivities(long businessUnitID) throws ServerArchipelException;

	/**
	 * gets all business unit activities of a BU for a combo
	 */
	ArrayList getAllBusinessUnitActivitiesForCombo(long businessUnitID) throws ServerArchipelException;

	ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException;

	/**
	 * gets all business units for the system user
	 */
	ArrayList<BusinessUnit> getBusinessUnitPerSystemUser() throws ServerArchipelException;

	/**
	 * returns the business units of the current license
	 */
	List<BusinessUnit> getAllBusinessUnitsPerCurrentLicense() throws ServerArchipelException;

	/**
	 * gets all business units for the system user
	 */
	ArrayList getBusinessUnitPerSystemUserCheckOR() throws ServerArchipelException;

	/**
	 * business units for the BusinessUnit selection field
	 */
	List<BusinessUnit> getBusinessUnitPerSystemUserForSelectionField() throws ServerArchipelException;

	/**
	 * as above but also filters for plant
	 */
	ArrayList getBusinessUnitPerSystemUserAndPlant(long plantID) throws ServerArchipelException;

	/**
	 * gets BU's given a min & max criteria
	 */
	ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode) throws ServerArchipelException;

	/**
	 * gets all details on a BU (no activities)
	 */
	PersistentObject getBusinessUnitInfo(long businessUnitID) throws ServerArchipelException;

	/**
	 * gets a BU & all of it's activities
	 */
	PersistentObject getBusinessUnitInfoAndActivities(long businessUnitID) throws ServerArchipelException;

	/**
	 * lets you generate a new sequence and updates the BU at the same time
	 */
	void createSequenceAndUpdateBU(String sequenceName, long minSeqValue, long maxSeqValue, BusinessUnit businessUnit) throws ServerArchipelException;

	/**
	 * gets all plants
	 */
	ArrayList getCollectionPerSystemUser() throws ServerArchipelException;

	/**
	 * Overload with a servicing-BU flag; the no-argument form above cannot pass one.
	 */
	ArrayList getCollectionPerSystemUser(boolean checkforservicingBU) throws ServerArchipelException;

	/**
	 * check if a business unit already has sequences
	 */
	boolean hasSequences(String businessCode) throws ServerArchipelException;

	/**
	 * gets all plantCompanys for a plant
	 */
	ArrayList getAllPlantCompanys(long plantID) throws ServerArchipelException;

	/**
	 * gets all details on a cost price list and detail table
	 */
	PersistentObject getCostPriceList(long costPriceListID) throws ServerArchipelException;

	/**
	 * gets cost price list details
	 */
	ArrayList getCostPriceListDetails(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * priceType is a bare int code, the same kind taken by getCostPriceListDetail and the
	 * per-plant count checks; no enum guards its value.
	 */
	ArrayList getAllCostPriceLists(int priceType) throws ServerArchipelException;

	ArrayList getAllInUseByCostPriceList(long costPriceList_ID) throws ServerArchipelException;

	/**
	 * The plant condition is added to the caller's criteria object, so that object is changed after the call.
	 */
	ArrayList getAllCostPriceListPerPlant(long plant_ID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * True when another entry for the same plant and price type already points to this cost price list. The entry's own ID is left out of the check. Note that the int and long overloads are chosen by the type of the fourth argument.
	 */
	boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplant_ID, long plant_ID, int priceType, long costPriceList_ID) throws ServerArchipelException;

	/**
	 * True when another entry for the same plant and price type uses this priority. Passing the entry's own ID leaves it out of the check, so an update does not count itself.
	 */
	boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplant_ID, long plant_ID, int priceType, int priority) throws ServerArchipelException;

	/**
	 * The first five arguments are longs and the last is an int. Swapping any two longs still
	 * compiles, so keep the order plant, product, size definition, finishing method, date. The
	 * date is a long here, not a Date.
	 */
	CostPriceListDetail getCostPriceListDetail(long pPlant_ID, long pProduct_ID, long pSizeDefinition_ID, long pFinishingMethod_ID, long pDate, int priceType) throws ServerArchipelException;

	/**
	 * get all plant department for customer
	 */
	ArrayList getAllPlantDepartmentPerCustomer(long customerID) throws ServerArchipelException;

	/**
	 * get all depots available for system user
	 */
	ArrayList getAllDepotsPerSystemUser() throws ServerArchipelException;

	/**
	 * gets all depots for a certain day
	 */
	ArrayList getAllDepotsForDay(long dayID, long plantID, boolean isPackingDay) throws ServerArchipelException;

	/**
	 * gets all depots for business unit
	 */
	ArrayList getAllDepotsPerBU(long businessUnitID) throws ServerArchipelException;

	/**
	 * gets all employee details with selection criteria
	 */
	ArrayList getDetailsEmployeesForSearchField(SelectionCriteria sc, String dialogCode) throws ServerArchipelException;

	/**
	 * gets all employees with selection criteria
	 */
	ArrayList getAllEmployeesForSearchField(CallbackObject p_CallbackObject, SelectionCriteria sc, String dialogCode) throws ServerArchipelException;

	/**
	 * The employee number and the employee ID are both longs, and swapping them compiles. The
	 * number comes second and the ID last.
	 */
	Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID) throws ServerArchipelException;

	/**
	 * Here the employee number is a String and comes first, unlike the long number in
	 * getPlantForEmployeeAndWorkspot. The date is a long, not a Date.
	 */
	long checkEmployeeDialog(String employeeNumber, long plantId, long theDate, String dialogCode) throws ServerArchipelException;

	/**
	 * Reading, deleting and the route check all address a district plant by id together with
	 * plantID. Add returns a long, while update returns nothing.
	 */
	ArrayList getAllDistrictPlants(SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getDistrictPlant(long id, long plantID) throws ServerArchipelException;

	long addDistrictPlant(DistrictPlant obj) throws ServerArchipelException;

	void updateDistrictPlant(DistrictPlant obj) throws ServerArchipelException;

	void deleteDistrictPlant(long id, long plantID) throws ServerArchipelException;

	/**
	 * Checks whether a route exists for the district plant
	 */
	boolean checkExistRoute(long id, long plantID) throws ServerArchipelException;

	ArrayList getDistrictPlantsForBU(long businessUnitID) throws ServerArchipelException;

	ArrayList getAllPlantDepForCustomersDefOrProcBU(long customerID) throws ServerArchipelException;

	ArrayList getPlantsForWebUserDialog() throws ServerArchipelException;

	/**
	 * Get business unit code and description only
	 */
	BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID) throws ServerArchipelException;

	/**
	 * Resolves the code to an ID through a generic helper lookup, then loads the BU info for that ID.
	 */
	BusinessUnit getBusinessUnitPerCode(String code) throws ServerArchipelException;

	ArrayList getAllBUDefinedForActivity(long activityID) throws ServerArchipelException;

	ArrayList getAllBUsManagingStockForSysUser() throws ServerArchipelException;

	boolean existsCostPriceListDetail(long costPriceListID) throws ServerArchipelException;

	ArrayList getAllServiceTeamsForCustomersBU(long customerID, long defaultBusienssUnit_ID) throws ServerArchipelException;

	/**
	 * gets all plantdept financmethod for a certain plant department
	 */
	ArrayList getAllPlantDepartmentFinMethod(long plantDepartmentID) throws ServerArchipelException;

	/**
	 * updates plantdept fin method
	 */
	void updatePlantDepartmentFinMethod(long plantDepartmentID, ArrayList allfinMethod) throws ServerArchipelException;

	/**
	 * Works on one fin method of one department, addressed by department ID first and fin method
	 * ID second.
	 */
	void deletePlantDepartmentFinMethod(long plantDepartmentID, long finMethodID) throws ServerArchipelException;

	ArrayList getAllPlantPDFExports(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * gets all scrutiny form definitions for the minimum Nominal and Inspection that apply for a BU.  @throws ServerArchipelException : in case of an exception
	 */
	ArrayList getAllScrutinyMinNominal(long p_BU_ID) throws ServerArchipelException;

	/**
	 * gets the BUs from the customer activities
	 */
	ArrayList getBUsFromCustomerActivities(long customerID) throws ServerArchipelException;

	ArrayList getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Mirror of getInternalBUsFromCustomerActivities. This one takes an internal BU ID and lists
	 * processing BUs, and that one takes a processing BU ID. Both take the same checkDefaultBU
	 * flag.
	 */
	ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException;

	ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException;

	/**
	 * Picks a single invoice BU for the customer's processing and internal BU pair. It returns null when none is found. A single result is returned directly. With several results, the one matching the session's current BU wins, otherwise the first one.
	 */
	BusinessUnit getInvoiceBusinessUnitByProcessingAndInternalBUs(final long customerID, final long processingBUID, final long internalBUID) throws ServerArchipelException;

	String getPlantCodeByID(long plantID) throws ServerArchipelException;

	/**
	 * Like getPlantCodeByID, but returns code and name together in one DTOCode.
	 */
	DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException;

	/**
	 * The BUOrderingCustomer methods and the BUPreWashDaysDefinition methods below have one shape:
	 * a collection by criteria, remove by id, and store and create both taking the object. Only
	 * create returns a long.
	 */
	ArrayList getCollectionForBUOrderingCustomersTable(SelectionCriteria sc) throws ServerArchipelException;

	void removeBUOrderingCustomers(long id) throws ServerArchipelException;

	void storeBUOrderingCustomers(BusinessUnitOrderingCustomer obj) throws ServerArchipelException;

	long createBUOrderingCustomers(BusinessUnitOrderingCustomer obj) throws ServerArchipelException;

	ArrayList getCollectionForBUPreWashDaysDefinitionTable(SelectionCriteria sc) throws ServerArchipelException;

	void removeBUPreWashsDayDefinition(long id) throws ServerArchipelException;

	void storeBUPreWashDaysDefinition(BUPreWashDaysDefinition obj) throws ServerArchipelException;

	long createBUPreWashDaysDefinition(BUPreWashDaysDefinition obj) throws ServerArchipelException;

	/**
	 * The start date is a long, while EmployeeFunctionAuthDef holds a java.sql.Date, so a caller
	 * with that object must turn the date into a long first.
	 */
	boolean existsEFADWithSameStartDate(long p_StartDate, long efaID) throws ServerArchipelException;

	/**
	 * Returns one row per currency. Stored details come first, then a placeholder with ID -1 for each currency that has no detail yet. With 3 currencies and 1 stored detail, the result has 1 stored row plus 2 placeholders.
	 */
	ArrayList<EmployeeFunctionAuthDefDet> getAllEmployeeFunctionsAuthDefDet(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Any exception goes to the server handler and the method returns null instead of throwing. Callers must handle a null list.
	 */
	ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int workTypeSubcontract) throws ServerArchipelException;

	Employee getEmployeeForSystemUser(long systemUserID) throws ServerArchipelException;

	/**
	 * Returns a java.sql.Timestamp, so the limit carries a time of day, unlike the java.sql.Date
	 * fields in this package.
	 */
	Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws ServerArchipelException;

	ArrayList getAllBUsForActivity(long pActivityID) throws ServerArchipelException;

	/**
	 * Typed result, unlike most methods here. Both IDs are longs, so keep the activity first and
	 * the business unit second.
	 */
	ArrayList<InternalBUActivities> getAllInternalBUActivities(long activityID, long businessUnitID) throws ServerArchipelException;

	boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long pPlantID) throws ServerArchipelException;

	ArrayList<DTOServiceChargeEvent> getServiceChargeEventsForBU(final long buID) throws ServerArchipelException;

	/**
	 * Takes the same DTOServiceChargeEvent list type that getServiceChargeEventsForBU returns,
	 * together with the BU ID.
	 */
	void processServiceCharges(ArrayList<DTOServiceChargeEvent> dtoServiceChargeEvents, final long buID) throws ServerArchipelException;

	ArrayList getAllMachineWashingProcesses(long machineId) throws ServerArchipelException;

	ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException;

	/**
	 * gets the plant departments available for the user instruction exclusion
	 */
	<T extends GeneralUserInstructionExclPlantDep> ArrayList<T> getAvailablePlantDepartmentsForUserInstructionsExclude(T plantDepartment) throws ServerArchipelException;

	/**
	 * Workflow ID first, BU ID second; both are longs, so swapped arguments still compile.
	 */
	void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException;

	ArrayList<Depot> getAllDepotsForManagedStockPlant(final long plantID) throws ServerArchipelException;

	ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(final long plantID) throws ServerArchipelException;

	boolean existSpecialScansNotDefinedInBU(final long businessUnitID) throws ServerArchipelException;

	boolean existPLPCForProductAndBU(final long productID, final long businessUnitID) throws ServerArchipelException;

	ArrayList<SpecialScan> getAvailableSpecialScansForBU(final long businessUnitID) throws ServerArchipelException;

	/**
	 * The old sterile and non-sterile locations are passed apart from bu, so a caller must keep
	 * them before changing bu. The last flag chooses whether OR deposit locations are updated as
	 * well.
	 */
	void updateBusinessUnitAndORDepositLocations(final BusinessUnit bu, final String oldDepositLocationSterile, final String oldDepositLocationNonSterile, final boolean updatORLocations) throws ServerArchipelException;

	/**
	 * Returns DTOs, not Employee objects like getEmployeeNameNumberDate.
	 */
	ArrayList<DTOEmployee> getEmployeesByName(String partialName) throws ServerArchipelException;

	boolean existDepotsForPlant(final long plantID) throws ServerArchipelException;
}
