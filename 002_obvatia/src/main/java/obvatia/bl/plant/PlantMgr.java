/*
 * Serves as the business-layer entry point for plant-related data: employees and their function
 * dialogs, plants, plant departments, business units and their activities, depots, cost price
 * lists, district plants, ordering customers, pre-wash definitions and service charge events. Most
 * methods pass their arguments straight to one data-access handle held in a transient field and
 * return its result unchanged. Some build an empty entity carrying only its key, let a handle fill
 * it, and return that same instance. A few combine several lookups. Methods that change data carry
 * @AbsTransactional(doCommit = true), and license-bound lookups take their plant IDs from the
 * AppServer singleton.
 */
package obvatia.bl.plant;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.customer.Currency;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.session.AppServer;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerWorkflow;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.plant.IPDBUPreWashDaysDefinition;
import obvatia.dal.plant.IPDBUServiceChargeEvent;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.plant.IPDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.IPDBusinessUnitSpecialScan;
import obvatia.dal.plant.IPDCostPriceList;
import obvatia.dal.plant.IPDCostPriceListDetail;
import obvatia.dal.plant.IPDCostPriceListPerPlant;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDDistrictPlant;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDEmployeeFunction;
import obvatia.dal.plant.IPDEmployeeFunctionAuthDef;
import obvatia.dal.plant.IPDEmployeeFunctionAuthDefDet;
import obvatia.dal.plant.IPDEmployeeFunctionDialogs;
import obvatia.dal.plant.IPDInternalBUActivities;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantCompany;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDPlantDepartmentFinMethod;
import obvatia.dal.plant.IPDPlantPDFExport;
import obvatia.dal.plant.IPDServiceChargeEvent;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDMachineWashingProcess;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOEmployee;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PlantMgr extends GenericManager implements IPlantMgr {

	/**
	 * Data-access handles, one per entity family; each method uses only the handle for the entity
	 * it touches. Being transient, they are left out of Java serialization of this manager.
	 */
	private transient IPDEmployee pdEmployee;
	private transient IPDPlant pdPlant;
	private transient IPDPlantDepartment pdPlantDepartment;
	private transient IPDDepot pdDepot;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDBusinessUnitActivities pdBusinessUnitActivities;
	private transient IPDServiceTeam pdServiceTeam;
	private transient IPDPlantCompany pdPlantCompany;
	private transient IPDCostPriceList pdCostPriceList;
	private transient IPDCostPriceListDetail pdCostPriceListDetail;
	private transient IPDCostPriceListPerPlant pdCostPriceListPerPlant;
	private transient IPDEmployeeFunction pdEmployeeFunction;
	private transient IPDEmployeeFunctionDialogs pdEmployeeFunctionDialogs;
	private transient IPDDistrictPlant pdDistrictPlant;
	private transient IPDPlantDepartmentFinMethod pdPlantDepartmentFinMethod;
	private transient IPDPlantPDFExport pdPlantPDFExport;
	private transient IPDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;
	private transient IPDBUPreWashDaysDefinition pdBUPreWashDaysDefinition;
	private transient IPDCurrency pdCurrency;
	private transient IPDEmployeeFunctionAuthDefDet pdEmployeeFunctionAuthDefDet;
	private transient IPDEmployeeFunctionAuthDef pdEmployeeFunctionAuthDef;
	private transient IPDInternalBUActivities pdInternalBUActivities;
	private transient IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private transient IPDServiceChargeEvent pdServiceChargeEvent;
	private transient IPDBUServiceChargeEvent pdBUServiceChargeEvent;
	private transient IPDMachineWashingProcess pdMachineWashingProcess;
	private transient IPDBusinessUnitPerWorkflow pdBusinessUnitPerWorkflow;
	private transient IPDBusinessUnitSpecialScan pdBusinessUnitSpecialScan;
	// Sequences Hashmap. Static -> Cache purposing
	private static final HashMap hMapSequencesPerBU = new HashMap<>();

	// ------------------------------- EMPLOYEE ---------------------//

	/**
	 * gets all the employees for a certain plant
	 */
	public ArrayList getAllEmployeesForPlant(long plantID)
			throws ServerArchipelException
	{
		// Turns on OBJECTS caching for the current transaction before the query runs, so the
		// employee load happens with caching active. The criteria overload below does the same.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployee.getAllEmployeesForPlant(plantID);

	}

	/**
	 * Same result as the plant-ID overload, but the filter comes from the caller's
	 * SelectionCriteria instead of a single plant ID.
	 */
	public ArrayList getAllEmployeesForPlant(SelectionCriteria sc)
			throws ServerArchipelException
	{
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployee.getAllEmployeesForPlant(sc);

	}

	/**
	 * The includeWebServiceTransfer flag is passed through unchanged; this layer does no filtering
	 * of its own.
	 */
	public ArrayList getRCDrivers(long plantID, boolean includeWebServiceTransfer) throws ServerArchipelException {
		return pdEmployee.getRCDrivers(plantID, includeWebServiceTransfer);
	}

	/**
	 * Both flags go to the handle together with the criteria, so the caller can narrow the result
	 * to collection responsibles, drivers, or both.
	 */
	public ArrayList getAllEmployees(SelectionCriteria sc,boolean justCollectionResponsibles,boolean justDrivers)
			throws ServerArchipelException
	{
		return pdEmployee.getCollection(sc,justCollectionResponsibles,justDrivers);
	}

	/**
	 * gets the name,discharge date,number & ID
	 * of an employee as stored on db
	 */
	public Employee getEmployeeNameNumberDate(long employeeID)
			throws ServerArchipelException
	{
		// Returns whatever Employee the handle builds for this ID; no extra fields are filled
		// here.
		return pdEmployee.getEmployeeNameNumberDate(employeeID);
	}

	/**
	 * gets all employees related
	 * to a certain employeeFunction
	 */
	public ArrayList getRelatedEmployeesPerEmployeeFunction(
			long employeeFunctionID, boolean onlyActiveEmployees)
			throws ServerArchipelException
	{
		// The handle applies onlyActiveEmployees, so passing false also returns employees who are
		// no longer active.
		return pdEmployeeFunction.getRelatedEmployees(employeeFunctionID, onlyActiveEmployees);
	}

	// ----------- EMPLOYEEFUNCTIONDIALOGS TABLENODE -----------//

	/**
	 * gets all dialogs
	 * related to an employeeFunction
	 */
	public ArrayList getAllDialogsPerEmployeeFunction(SelectionCriteria sc)
			throws ServerArchipelException
	{
		return pdEmployeeFunctionDialogs.getCollection(sc);
	}

	/**
	 * updates an employeeFunction dialog
	 */
	@AbsTransactional(doCommit = true)
	public void updateEmployeeFunctionDialogs(EmployeeFunctionDialogs obj)
			throws ServerArchipelException
	{
		pdEmployeeFunctionDialogs.store(obj);
	}

	/**
	 * creates an employeeFunction dialog
	 */
	@AbsTransactional(doCommit = true)
	public void addEmployeeFunctionDialogs(EmployeeFunctionDialogs obj)
			throws ServerArchipelException
	{
		pdEmployeeFunctionDialogs.create(obj);
	}

	/**
	 * gets the employeeFunction dialog
	 * with the criteria provided
	 */
	public PersistentObject getEmployeeFunctionDialogs(long dialogID, long employeeFunctionID)
			throws ServerArchipelException
	{
		// Builds a lookup object keyed by the employee function and dialog pair, e.g. function 12
		// with dialog 5, and lets load fill that same instance. The object returned is the one
		// created here, whether or not the load found a row.
		EmployeeFunctionDialogs obj = new EmployeeFunctionDialogs();
		obj.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
		obj.setDialogs(new Dialogs(dialogID));

		pdEmployeeFunctionDialogs.load(obj);
		return obj;
	}

	/**
	 * fills a table with all the dialogs so that you can choose the ones you want
	 * when the function is created for the first time
	 */
	@AbsTransactional(doCommit = true)
	public void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID)
			throws ServerArchipelException
	{
		// Committed as one unit, so the table of dialogs for the function is filled in a single
		// transaction.
		pdEmployeeFunctionDialogs.fillDialogsPerEmployeeFunctionTable(employeeFunctionID);
	}

	/**
	 * get all dialogs that can be related
	 * to a new employee function
	 */
	public ArrayList getDialogsForNewEmployeeFunction()
			throws ServerArchipelException
	{
		// Passes the fixed ID -1L instead of a real employee function ID, because a function that
		// has not been created yet has no ID to pass.
		return pdEmployeeFunctionDialogs.getDialogsForNewEmployeeFunction(-1L);

	}

	// -------------------------- PLANT -------------------------//

	/**
	 * creates a plant
	 */
	@AbsTransactional(doCommit = true)
	public long createPlant(PersistentObject obj, byte[] imageData)
			throws ServerArchipelException
	{
		// The image is only replaced when bytes are supplied; with null, whatever image obj
		// already carries is kept. The cast means obj must be a Plant whenever imageData is
		// non-null.
		if (imageData != null) {
			((Plant)obj).setImage(imageData);
		}

		// The new plant's generated ID comes back from the generic create and is returned to the
		// caller.
		return super.genericCreate(obj);
	}

	/**
	 * updates a plant
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlant(PersistentObject obj)
			throws ServerArchipelException
	{
		// Passing null for both images means neither the plant image nor the assistant image is
		// touched by this update.
		updatePlant(obj, null, null);
	}

	/**
	 * updates a plant
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlant(PersistentObject obj, byte[] imageData, byte[] myUniformAssistantImageData)
			throws ServerArchipelException
	{
		if (imageData != null) {
			((Plant)obj).setImage(imageData);
		}

		// The assistant image is given the plant's own ID before its bytes are set, so both
		// records share a key. Precondition: getMyUniformAssistantImage() must return an object
		// whenever assistant image bytes are passed.
		if (myUniformAssistantImageData != null) {
			((Plant)obj).getMyUniformAssistantImage().setID(((Plant)obj).getID());
			((Plant)obj).getMyUniformAssistantImage().setImage(myUniformAssistantImageData);
		}

		// Persistence is delegated to plantService after the images have been attached to obj.
		plantService.updatePlant(obj);
	}

	/**
	 * gets all HeadOffices as stored on db
	 */
	public ArrayList getAllHeadOffices()
			throws ServerArchipelException
	{
		// Passes true to the info-collection query; getDetailsAllPlants below uses the
		// criteria-based collection instead.
		return pdPlant.getInfoCollection(true);
	}

	/**
	 * gets all plant details
	 */
	public ArrayList getDetailsAllPlants(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Caching is switched on before the plant collection is read, as in the employee lookups.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlant.getCollection(sc);
	}

	// ------------------------- DEPARTMENT
	// -------------------------//

	/**
	 * gets all plantdepartments
	 * for a certain plant
	 */
	public ArrayList getAllPlantDepartments(long plantID)
			throws ServerArchipelException
	{
		// Loads every department of the plant; the combo variant below returns a typed list meant
		// for selection boxes.
		return pdPlantDepartment.loadAll(plantID);
	}

	/**
	 * gets all plantdepartments
	 * for a certain plant
	 */
	public ArrayList<PlantDepartment> getAllPlantDepartmentsForCombo(long plantID)
			throws ServerArchipelException
	{
		return pdPlantDepartment.loadAllForCombo(plantID);
	}

	/**
	 * Returns departments belonging to plants other than plantID, as chosen by the handle.
	 */
	public ArrayList getAllFromOtherPlants(long plantID) throws ServerArchipelException {
		return pdPlantDepartment.getAllFromOtherPlants(plantID);
	}

	/**
	 * gets all plant departments that are related to business units
	 */
	public ArrayList getPlantDepartmentsWithBUCheck()
			throws ServerArchipelException
	{
		// Takes no plant filter; the business-unit check is done by the handle.
		return pdPlantDepartment.loadAllWithBUCheck();
	}

	// ------------------------- BUSINESS UNIT ACTIVITIES ---------------//

	/**
	 * creates a new businessUnitActivity
	 */
	@AbsTransactional(doCommit = true)
	public long addBusinessUnitActivities(PersistentObject obj)
			throws ServerArchipelException
	{
		// The generic PersistentObject is cast to BusinessUnitActivities, so any other type fails
		// here; the handle's create result is returned as the new ID.
		return pdBusinessUnitActivities.create((BusinessUnitActivities)obj);
	}

	/**
	 * updates a businessUnitActivity
	 */
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitActivity(PersistentObject p_Obj, long businessUnit_ID)
			throws ServerArchipelException
	{
		// The business unit ID is passed separately because the activity row is stored against
		// that unit.
		pdBusinessUnitActivities.storeBusinessUnitActivities((BusinessUnitActivities)p_Obj, businessUnit_ID);
	}

	/**
	 * gets a business unit activity by using the ID of
	 * the activity and that of the BU
	 */
	public PersistentObject getBusinessUnitActivity(long activity_ID, long businessUnit_ID)
			throws ServerArchipelException
	{
		// Looks up one activity row by the pair of activity ID and business unit ID.
		return pdBusinessUnitActivities.loadBUA(activity_ID, businessUnit_ID);
	}

	/**
	 * updates a business unit activities (the full BUA table node)
	 */
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitActivities(long businessUnitID, ArrayList p_Set)
			throws ServerArchipelException
	{
		// Hands the whole activity set of the business unit to storeAll in one committed call,
		// rather than storing rows one by one.
		pdBusinessUnitActivities.storeAll(businessUnitID, p_Set);
	}

	/**
	 * deletes a business unit activity
	 */
	@AbsTransactional(doCommit = true)
	public void deleteBusinessUnitActivities(long businessUnitID, long activityID)
			throws ServerArchipelException
	{
		// Removes a single activity row identified by the business unit and activity pair.
		pdBusinessUnitActivities.removeBusinessUnitActivities(businessUnitID, activityID);
	}

	/**
	 * gets all business unit activities related to a certain BU
	 */
	public ArrayList getAllBusinessUnitActivities(long businessUnitID)
			throws ServerArchipelException
	{
		// Full activity rows; the combo variant below uses a different handle query for the same
		// business unit.
		return pdBusinessUnitActivities.loadAll(businessUnitID);
	}

	/**
	 * gets all business unit activities of a BU for a combo
	 */
	public ArrayList getAllBusinessUnitActivitiesForCombo(long businessUnitID)
			throws ServerArchipelException
	{
		return pdBusinessUnitActivities.getAllBusinessUnitActivities(businessUnitID);
	}

	// ------------------------- BUSINESS UNIT -------------------------//

	public ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {

		// The handle picks the business units of the plant that are defined as invoicing units.
		return pdBusinessUnit.getAllBUDefinedAsInvoiceForPlant(plantID);
	}

	/**
	 * gets all business units for the system user
	 */
	public ArrayList<BusinessUnit> getBusinessUnitPerSystemUser()
			throws ServerArchipelException
	{
		// Restricts the user's business units to plants in the current license; the false flag is
		// the only difference from getBusinessUnitPerSystemUserCheckOR, which passes true.
		return pdBusinessUnit.getCollectionPerSystemUser(false, AppServer.getInstance().getAllPlantIDsInLicense());
	}

	/**
	 * returns the business units of the current license
	 */
	public List<BusinessUnit> getAllBusinessUnitsPerCurrentLicense() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters business units on plantID against the list of plant IDs held in the current
		// license; the two numeric codes are passed to the criteria as they stand.
		sc.addCondition("plantID", 17, AppServer.getInstance().getAllPlantIDsInLicense(), 9);
		return pdBusinessUnit.getCollection(sc);
	}

	/**
	 * gets all business units for the system user
	 */
	public ArrayList getBusinessUnitPerSystemUserCheckOR()
			throws ServerArchipelException
	{
		// Same query as getBusinessUnitPerSystemUser but with the flag set to true.
		return pdBusinessUnit.getCollectionPerSystemUser(true, AppServer.getInstance().getAllPlantIDsInLicense());
	}

	/**
	 * business units for the BusinessUnit selection field
	 */
	public List<BusinessUnit> getBusinessUnitPerSystemUserForSelectionField() throws ServerArchipelException {
		// Uses the same license plant IDs as the other per-user queries, but through the handle's
		// selection-field query.
		return pdBusinessUnit.getCollectionPerSystemUserForSelectionField(AppServer.getInstance().getAllPlantIDsInLicense());
	}

	/**
	 * as above but also filters for plant
	 */
	public ArrayList getBusinessUnitPerSystemUserAndPlant(long plantID)
			throws ServerArchipelException
	{
		// Only the plant ID is passed; any per-user narrowing is done inside the handle.
		return pdBusinessUnit.getCollectionPerSystemUserAndPlant(plantID);
	}

	/**
	 * gets BU's given a min & max criteria
	 */
	public ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode)
			throws ServerArchipelException
	{
		// The four code bounds are passed as strings, so the handle compares plant and business
		// unit codes by range rather than by ID.
		return pdBusinessUnit.getAllBUPerSystemUser(minPlantCode, maxPlantCode, minBUCode, maxBUCode);
	}

	/**
	 * gets all details on a BU (no activities)
	 */
	public PersistentObject getBusinessUnitInfo(long businessUnitID)
			throws ServerArchipelException
	{
		// Key-then-load pattern: only the ID is set, and loadInfo fills the rest of this instance,
		// without activities.
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.setID(businessUnitID);
		pdBusinessUnit.loadInfo(businessUnit);

		return businessUnit;
	}

	/**
	 * gets a BU & all of it's activities
	 */
	public PersistentObject getBusinessUnitInfoAndActivities(long businessUnitID)
			throws ServerArchipelException
	{
		// Same info load as getBusinessUnitInfo, followed by a second query for the activities.
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.setID(businessUnitID);
		// The activities load below uses businessUnit.getID(), the ID set above, so it runs for
		// the same unit even if loadInfo finds nothing.
		pdBusinessUnit.loadInfo(businessUnit);

		// load activities
		businessUnit.setAllActivities(pdBusinessUnitActivities.loadAll(businessUnit.getID()));

		return businessUnit;
	}

	/**
	 * lets you generate a new sequence
	 * and updates the BU at the same time
	 */
	@AbsTransactional(doCommit = true)
	public void createSequenceAndUpdateBU(String sequenceName, long minSeqValue, long maxSeqValue, BusinessUnit businessUnit)
			throws ServerArchipelException
	{
		// refuse while a generation of this sequence is running for the same BU
		if (PlantService.isBUSequenceLocked(businessUnit, sequenceName)) {
			// Aborts before anything is stored while a sequence generation for the same business
			// unit and sequence name is marked as running; both message arguments use the same
			// resource text.
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_a_generation"), getResourceBundle().getString("msgThere_is_a_generation"));
		}

		/* store BUSINESSUNIT */
		pdBusinessUnit.store(businessUnit);

		/* create sequence */
		pdBusinessUnit.createSequence(sequenceName, businessUnit.getCode(), minSeqValue, maxSeqValue);

	}

	/**
	 * gets all plants
	 */
	public ArrayList getCollectionPerSystemUser()
			throws ServerArchipelException
	{
		// Returns plants, not business units, for the current system user; the overload below adds
		// a flag for servicing business units.
		return pdPlant.getCollectionPerSystemUser();
	}

	public ArrayList getCollectionPerSystemUser(boolean checkforservicingBU)
			throws ServerArchipelException
	{
		return pdPlant.getCollectionPerSystemUser(checkforservicingBU);
	}

	/**
	 * check if a business unit already has sequences
	 */
	public boolean hasSequences(String businessCode)
			throws ServerArchipelException
	{
		// Looks up sequences by the business unit's code, not its ID, matching how
		// createSequenceAndUpdateBU names them.
		return pdBusinessUnit.hasSequences(businessCode);
	}

	// -------------------------- PLANT COMPANY -------------------------//

	/**
	 * gets all plantCompanys for a plant
	 */
	public ArrayList getAllPlantCompanys(long plantID)
			throws ServerArchipelException
	{
		// Loads the company rows of one plant.
		return pdPlantCompany.loadAll(plantID);
	}

	// -------------------------- COST PRICE LIST -------------------------//

	/**
	 * gets all details on a cost price list and detail table
	 */
	public PersistentObject getCostPriceList(long costPriceListID)
			throws ServerArchipelException
	{
		// Loads the list header into a key-only object, then its details into the same object,
		// passing false for the details flag, so the caller gets header and details together.
		CostPriceList costPriceList = new CostPriceList();
		costPriceList.setID(costPriceListID);
		pdCostPriceList.loadInfo(costPriceList);
		pdCostPriceList.loadCostPriceListDetails(costPriceList, false);
		return costPriceList;
	}

	/**
	 * gets cost price list details
	 */
	public ArrayList getCostPriceListDetails(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Uses the handle's dynamic query, so the caller's criteria decide which detail rows come
		// back.
		return pdCostPriceListDetail.dynamicGetCollection(sc);
	}

	public ArrayList getAllCostPriceLists(int priceType)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters cost price lists by price type and loads them through the generic loader for
		// CostPriceList.
		sc.addCondition("pricetype", 1, priceType, 9);
		return genericGetAll(sc, CostPriceList.class);
	}

	public ArrayList getAllInUseByCostPriceList(long costPriceList_ID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Returns the per-plant assignments that point at this cost price list; a non-empty result
		// means the list is in use.
		sc.addCondition("costPriceList", 1, costPriceList_ID, 9);
		return genericGetAll(sc, CostPriceListPerPlant.class);
	}

	public ArrayList getAllCostPriceListPerPlant(long plant_ID, SelectionCriteria sc) throws ServerArchipelException {
		// Adds the plant condition to the caller's own SelectionCriteria object, so the criteria
		// passed in are changed by this call.
		sc.addCondition("plant", 1, plant_ID, 9);
		return genericGetAll(sc, CostPriceListPerPlant.class);
	}

	public boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplant_ID, long plant_ID, int priceType, long costPriceList_ID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Returns true when at least one row matches. The ID condition is built from the record's
		// own ID with a different operator code from the matching conditions on plant, price type
		// and cost price list.
		sc.addCondition("ID", 2, costpricelistperplant_ID, 9);
		sc.addCondition("plant", 1, plant_ID, 9);
		sc.addCondition("plant", 1, plant_ID, 9);
		sc.addCondition("priceType", 1, priceType, 9);
		sc.addCondition("costPriceList", 1, costPriceList_ID, 9);
		ArrayList data = genericGetAll(sc, CostPriceListPerPlant.class);
		return !data.isEmpty();
	}

	/**
	 * Overload chosen by the type of the last argument: an int selects this priority-based check,
	 * while a long selects the cost-price-list check above. For example, (1L, 2L, 3, 5) calls this
	 * one, and (1L, 2L, 3, 5L) calls the other.
	 */
	public boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplant_ID, long plant_ID, int priceType, int priority) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ID", 2, costpricelistperplant_ID, 9);
		sc.addCondition("plant", 1, plant_ID, 9);
		sc.addCondition("priceType", 1, priceType, 9);
		sc.addCondition("priority", 1, priority, 9);
		ArrayList data = genericGetAll(sc, CostPriceListPerPlant.class);
		return !data.isEmpty();
	}

	public CostPriceListDetail getCostPriceListDetail(long pPlant_ID, long pProduct_ID, long pSizeDefinition_ID, long pFinishingMethod_ID, long pDate, int priceType) throws ServerArchipelException {
		// The date arrives as a long and is turned into a date with ABSUtil.fromLongToDate before
		// the price detail is resolved for plant, product, size, finishing method and price type.
		return pdCostPriceListPerPlant.getCostPriceListDetail(pPlant_ID, pProduct_ID, pSizeDefinition_ID, pFinishingMethod_ID, ABSUtil.fromLongToDate(pDate), priceType);
	}

	/**
	 * get all plant department for customer
	 */
	public ArrayList getAllPlantDepartmentPerCustomer(long customerID)
			throws ServerArchipelException
	{
		// Returns the plant departments linked to the given customer.
		return pdPlantDepartment.getAllPlantDepartmentPerCustomer(customerID);
	}

	/**
	 * get all depots available for system user
	 */
	public ArrayList getAllDepotsPerSystemUser()
			throws ServerArchipelException
	{
		// No arguments; the current system user decides which depots the handle returns.
		return pdDepot.getAllDepotsPerSystemUser();
	}

	/**
	 * gets all depots for a certain day
	 */
	public ArrayList getAllDepotsForDay(long dayID, long plantID, boolean isPackingDay)
			throws ServerArchipelException
	{
		// isPackingDay is passed to the handle along with the day and plant, which apply it.
		return pdDepot.getAllDepotsForDay(dayID, plantID, isPackingDay);
	}

	/**
	 * gets all depots for business unit
	 */
	public ArrayList getAllDepotsPerBU(long businessUnitID)
			throws ServerArchipelException
	{
		// Returns the depots of a single business unit.
		return pdDepot.getAllDepotsPerBU(businessUnitID);
	}

	/**
	 * gets all employee details with selection criteria
	 */
	public ArrayList getDetailsEmployeesForSearchField(SelectionCriteria sc, String dialogCode)
			throws ServerArchipelException
	{
		// The dialog code is passed along with the criteria to the handle's dynamic query.
		return pdEmployee.dynamicGetCollection(sc, dialogCode);
	}

	/**
	 * gets all employees with selection criteria
	 */
	public ArrayList getAllEmployeesForSearchField(CallbackObject p_CallbackObject, SelectionCriteria sc, String dialogCode)
			throws ServerArchipelException
	{
		// The callback object is accepted but not passed on; only the criteria and dialog code
		// reach the handle.
		return pdEmployee.getCollectionForSearchField(sc, dialogCode);
	}

	public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID)
			throws ServerArchipelException
	{
		// Resolves the plant from the employee number, workspot type and employee ID, within the
		// given plant ID.
		return pdEmployee.getPlantForEmployeeAndWorkspot(plantID, employeeNumber, workspotType, employeeID);
	}

	public long checkEmployeeDialog(String employeeNumber, long plantId, long theDate, String dialogCode)
			throws ServerArchipelException
	{
		// As with the cost price lookup, the long date is turned into a date before the dialog
		// check.
		return pdEmployee.checkEmployeeDialog(employeeNumber, plantId, ABSUtil.fromLongToDate(theDate), dialogCode);
	}

	// -------------------- DISTRICT PLANT
	// --------------------//

	public ArrayList getAllDistrictPlants(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Caching is turned on before reading district plants, as for employees and plants.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdDistrictPlant.getCollection(sc);
	}

	public PersistentObject getDistrictPlant(long id, long plantID)
			throws ServerArchipelException
	{
		// A district plant is keyed by its own ID together with its plant, so both are set before
		// load fills the instance.
		DistrictPlant districtPlant = new DistrictPlant();
		districtPlant.setID(id);
		districtPlant.setPlant(new Plant(plantID));
		pdDistrictPlant.load(districtPlant);
		return districtPlant;
	}

	@AbsTransactional(doCommit = true)
	public long addDistrictPlant(DistrictPlant obj)
			throws ServerArchipelException
	{
		// Returns the ID produced by the handle's create.
		return pdDistrictPlant.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updateDistrictPlant(DistrictPlant obj)
			throws ServerArchipelException
	{
		// Stores the changed district plant in a committed call.
		pdDistrictPlant.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public void deleteDistrictPlant(long id, long plantID)
			throws ServerArchipelException
	{
		// Removal needs the same ID and plant pair used to load the district plant.
		pdDistrictPlant.removeDistrictPlant(id, plantID);
	}

	/**
	 * Checks whether a route exists for the district plant
	 */
	public boolean checkExistRoute(long id, long plantID)
			throws ServerArchipelException
	{
		// Returns the handle's answer on whether any route uses this district plant.
		return pdDistrictPlant.checkExistRoute(id, plantID);
	}

	public ArrayList getDistrictPlantsForBU(long businessUnitID)
			throws ServerArchipelException
	{
		// Returns the district plants linked to the given business unit.
		return pdDistrictPlant.getDistrictPlantsForBU(businessUnitID);
	}

	public ArrayList getAllPlantDepForCustomersDefOrProcBU(long customerID)
			throws ServerArchipelException
	{
		// Returns plant departments for the customer's default or processing business units.
		return pdPlantDepartment.getAllPlantDepForCustomersDefOrProcBU(customerID);
	}

	public ArrayList getPlantsForWebUserDialog()
			throws ServerArchipelException
	{
		// Plants offered in the web user dialog, as chosen by the handle.
		return pdPlant.getPlantsForWebUserDialog();

	}

	/**
	 * Get business unit code and description only
	 */
	public BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID)
			throws ServerArchipelException
	{
		// Two queries: one for code and description, one for whether inquiry is allowed, which is
		// copied onto the returned object. Precondition: the first query must return an object.
		BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(businessUnitID);
		bu.setInquiryAllowedForSwitchboard(pdBusinessUnit.isInquiryAllowed(businessUnitID));
		return bu;
	}

	public BusinessUnit getBusinessUnitPerCode(String code)
			throws ServerArchipelException
	{
		// Resolves the ID from the code by naming the table, code column and ID column, then loads
		// the unit's info by that ID.
		long businessUnit_ID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", code);
		BusinessUnit businessunit = new BusinessUnit(businessUnit_ID);
		pdBusinessUnit.loadInfo(businessunit);
		return businessunit;
	}

	/**
	 * Returns the business units defined for the given activity.
	 */
	public ArrayList getAllBUDefinedForActivity(long activityID)
			throws ServerArchipelException
	{
		return pdBusinessUnit.getAllBUDefinedForActivity(activityID);
	}

	public ArrayList getAllBUsManagingStockForSysUser()
			throws ServerArchipelException
	{
		// Takes no plant filter; the current system user decides the result inside the handle.
		return pdBusinessUnit.getAllBUsManagingStockForSysUser();

	}

	public boolean existsCostPriceListDetail(long costPriceListID)
			throws ServerArchipelException
	{
		// True when the cost price list has at least one detail row.
		return pdCostPriceListDetail.existsCostPriceListDetail(costPriceListID);
	}

	public ArrayList getAllServiceTeamsForCustomersBU(long customerID, long defaultBusienssUnit_ID) throws ServerArchipelException {
		// Filters service teams by customer and default business unit.
		return pdServiceTeam.getAllServiceTeamsForCustomersBU(customerID, defaultBusienssUnit_ID);

	}

	// ------------------------- PLANT DEP FINANCE METHOD
	// -------------------------//

	/**
	 * gets all plantdept financmethod
	 * for a certain plant department
	 */
	public ArrayList getAllPlantDepartmentFinMethod(long plantDepartmentID)
			throws ServerArchipelException
	{
		// Loads the finishing method rows of one plant department.
		return pdPlantDepartmentFinMethod.loadAll(plantDepartmentID);
	}

	/**
	 * updates plantdept fin method
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlantDepartmentFinMethod(long plantDepartmentID, ArrayList allfinMethod)
			throws ServerArchipelException
	{
		// The whole list of finishing methods for the department is handed over in one committed
		// storeAll.
		pdPlantDepartmentFinMethod.storeAll(plantDepartmentID, allfinMethod);

	}

	@AbsTransactional(doCommit = true)
	public void deletePlantDepartmentFinMethod(long plantDepartmentID, long finMethodID)
			throws ServerArchipelException
	{
		// Removes one finishing method identified by the department and method pair.
		pdPlantDepartmentFinMethod.removePlantDepartmentFinMethod(plantDepartmentID, finMethodID);
	}

	public ArrayList getAllPlantPDFExports(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Returns the PDF export settings that match the caller's criteria.
		return pdPlantPDFExport.getCollection(sc);
	}

	/**
	 * gets all scrutiny form definitions for the minimum Nominal and Inspection
	 * that apply for a BU.
	 *
	 * @throws ServerArchipelException
	 *             : in case of an exception
	 */
	public ArrayList getAllScrutinyMinNominal(long p_BU_ID)
			throws ServerArchipelException
	{
		// Business-unit-specific lookup done by the handle.
		return pdBusinessUnit.getAllScrutinyMinNominal(p_BU_ID);
	}

	/**
	 * gets the BUs from the customer activities
	 */
	public ArrayList getBUsFromCustomerActivities(long customerID)
			throws ServerArchipelException
	{
		// Returns the business units found in the customer's activities.
		return pdBusinessUnit.getBUsFromCustomerActivities(customerID);
	}
	public ArrayList getBUsForResidentialRent(long customerID, long productID)
			throws ServerArchipelException{
		// Combines customer and product to find business units for residential rent.
		return pdBusinessUnit.getBUsForResidentialRent(customerID,productID);
	}

	public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU)
			throws ServerArchipelException
	{
		// checkDefaultBU and the internal business unit are passed through to the handle.
		return pdBusinessUnit.getProcessingBUsFromCustomerActivities(customerID, internalBUID, checkDefaultBU);
	}

	public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU)
			throws ServerArchipelException
	{
		// Mirror of the processing lookup above: the roles of processing and internal business
		// unit are swapped.
		return pdBusinessUnit.getInternalBUsFromCustomerActivities(customerID, processingBUID, checkDefaultBU);
	}

	public BusinessUnit getInvoiceBusinessUnitByProcessingAndInternalBUs(final long customerID, final long processingBUID, final long internalBUID) throws ServerArchipelException {
		// Picks one invoicing unit. With none found (null or empty) it returns null; with exactly
		// one it returns that one without reading the session. With several, e.g. IDs 4, 7 and 9,
		// it returns the one matching the session's current unit (7 if that is current), otherwise
		// the first (4).
		ArrayList<BusinessUnit> invoiceBUs = pdBusinessUnit.getInvoiceBUsFromCustomerActivities(customerID, processingBUID, internalBUID, true);
		if (invoiceBUs != null && invoiceBUs.size() > 0) {
			if (invoiceBUs.size() == 1) {
				return invoiceBUs.get(0);
			} else {
				// Invoice BU should be the same as the user's current BU
				for (BusinessUnit bu : invoiceBUs) {
					if (bu.getID() == getSession().getCurrentBusinessUnit().getID()) {
						return bu;
					}
				}
				// In case User's BU is not found
				return invoiceBUs.get(0);
			}
		} else {
			return null;
		}
	}

	public String getPlantCodeByID(long plantID)
			throws ServerArchipelException
	{
		// Returns only the plant's code; the method below also returns the name as a DTOCode.
		return pdPlant.getPlantCodeByID(plantID);
	}

	public DTOCode getPlantCodeAndNameByID(long plantID)
			throws ServerArchipelException
	{
		return pdPlant.getPlantCodeAndNameByID(plantID);
	}

	// --------------------- BUSINESSUNITORDERINGCUSTOMER
	// ---------------------//

	public ArrayList getCollectionForBUOrderingCustomersTable(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Returns the rows for the ordering customers table of a business unit.
		return pdBusinessUnitOrderingCustomer.getCollectionForBUOrderingCustomersTable(sc);
	}

	@AbsTransactional(doCommit = true)
	public void removeBUOrderingCustomers(long id)
			throws ServerArchipelException
	{
		// Removes by row ID alone.
		pdBusinessUnitOrderingCustomer.remove(id);
	}

	@AbsTransactional(doCommit = true)
	public void storeBUOrderingCustomers(BusinessUnitOrderingCustomer obj)
			throws ServerArchipelException
	{
		// Stores the changed ordering customer in a committed call.
		pdBusinessUnitOrderingCustomer.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public long createBUOrderingCustomers(BusinessUnitOrderingCustomer obj)
			throws ServerArchipelException
	{
		// The create result is not used; the returned ID is read back from obj after create, so
		// the handle has to set the ID on the passed object.
		pdBusinessUnitOrderingCustomer.create(obj);
		return obj.getID();

	}

	// --------------------- BUSINESSUNITPREWASHDEFINITION
	// ---------------------//

	public ArrayList getCollectionForBUPreWashDaysDefinitionTable(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Returns the pre-wash day definitions that match the caller's criteria.
		return pdBUPreWashDaysDefinition.getCollection(sc);
	}

	@AbsTransactional(doCommit = true)
	public void removeBUPreWashsDayDefinition(long id)
			throws ServerArchipelException
	{

		// Removes by row ID alone, like the ordering customer removal.
		pdBUPreWashDaysDefinition.remove(id);

	}

	@AbsTransactional(doCommit = true)
	public void storeBUPreWashDaysDefinition(BUPreWashDaysDefinition obj)
			throws ServerArchipelException
	{
		// Stores the changed pre-wash definition in a committed call.
		pdBUPreWashDaysDefinition.store(obj);

	}

	@AbsTransactional(doCommit = true)
	public long createBUPreWashDaysDefinition(BUPreWashDaysDefinition obj)
			throws ServerArchipelException
	{
		// Same pattern as the ordering customer create: the ID is read from obj after create.
		pdBUPreWashDaysDefinition.create(obj);
		return obj.getID();

	}

	// ---------------------EMPLOYEE FUNCTION AUTH DEFINITION TABLENODE
	// ---------------------//

	public boolean existsEFADWithSameStartDate(long p_StartDate, long efaID)
			throws ServerArchipelException
	{
		// The long start date is turned into a date before checking for another definition with
		// the same start.
		return pdEmployeeFunctionAuthDef.existsEFADWithSameStartDate(ABSUtil.fromLongToDate(p_StartDate), efaID);
	}

	public ArrayList<EmployeeFunctionAuthDefDet> getAllEmployeeFunctionsAuthDefDet(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Fills in missing currencies. Every currency without a detail row gets a placeholder with
		// ID -1L and that currency, appended after the loaded rows. For example, with currencies
		// A, B and C and one stored row for B, the result is B's row followed by placeholders for
		// A and C.
		ArrayList<EmployeeFunctionAuthDefDet> efaddList = pdEmployeeFunctionAuthDefDet.getCollection(sc);
		// Loads all currencies, passing null as criteria.
		ArrayList<Currency> currencyList = pdCurrency.getCollection(null);
		Iterator<Currency> it = currencyList.iterator();
		while (it.hasNext()) {
			Currency currency = it.next();

			boolean exists = false;
			if (efaddList != null && efaddList.size() > 0) {
				Iterator<EmployeeFunctionAuthDefDet> itEfadd = efaddList.iterator();
				while (itEfadd.hasNext()) {
					EmployeeFunctionAuthDefDet efadd = itEfadd.next();
					// Matching is by currency ID, so one stored row per currency is enough to
					// suppress its placeholder.
					if (currency.getID() == efadd.getCurrency().getID()) {
						exists = true;
						break;
					}
				}
			}

			if (!exists) {
				EmployeeFunctionAuthDefDet rec = new EmployeeFunctionAuthDefDet(-1L);
				rec.setCurrency(currency);
				efaddList.add(rec);
			}
		}

		return efaddList;

	}

	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int workTypeSubcontract)
			throws ServerArchipelException
	{
		try {
			// Any exception from the query is passed to ExceptionHandlerServer.handle with true;
			// if that call returns, the caller gets null instead of a list.
			return pdBusinessUnit.getCollectionForComboSubcontractor(workTypeSubcontract);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, true);
			return null;
		}
	}

	public Employee getEmployeeForSystemUser(long systemUserID)
			throws ServerArchipelException
	{
		// Returns the employee linked to the given system user.
		return pdEmployee.getEmployeeForSystemUser(systemUserID);
	}

	public Timestamp getRemitBatchTimeLimitForPlantID(long plantID)
			throws ServerArchipelException
	{
		// Returns the plant's remit batch time limit as a Timestamp.
		return pdPlant.getRemitBatchTimeLimitForPlantID(plantID);
	}

	public ArrayList getAllBUsForActivity(long pActivityID)
			throws ServerArchipelException
	{
		// Returns the business units that have the given activity.
		return pdBusinessUnit.getAllBUsForActivity(pActivityID);
	}

	public ArrayList<InternalBUActivities> getAllInternalBUActivities(long activityID, long businessUnitID)
			throws ServerArchipelException
	{
		// Filters internal business unit activities by both the activity and the business unit.
		return pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(activityID, businessUnitID);
	}

	public boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long pPlantID)
			throws ServerArchipelException
	{
		// True when the plant has a monthly invoice frequency with a coefficient defined.
		return pdPlantInvoiceFrequency.isDefinedInvoiceFrequencyMontlyWithCoefficient(pPlantID);
	}

	public ArrayList<DTOServiceChargeEvent> getServiceChargeEventsForBU(final long buID) throws ServerArchipelException {
		// Returns service charge events as DTOs for the business unit.
		return pdServiceChargeEvent.getServiceChargeEventsForBU(buID);
	}

	@AbsTransactional(doCommit = true)
	public void processServiceCharges(ArrayList<DTOServiceChargeEvent> dtoServiceChargeEvents, final long buID) throws ServerArchipelException {
		// Each DTO carrying a business-unit event is kept for a single save after the loop. A DTO
		// without one is deleted, but only if a stored event exists for this unit and the DTO's
		// ID. For example, three DTOs, two with events and one without, give one delete check and
		// a save of two events; the save runs even when the list is empty.
		ArrayList<BUServiceChargeEvent> buServiceChargeEventsList = new ArrayList<BUServiceChargeEvent>();
		for (DTOServiceChargeEvent dtoServiceChargeEvent : dtoServiceChargeEvents) {
			if (dtoServiceChargeEvent.getBuServiceChargeEvent() != null) {
				// for insert and update
				buServiceChargeEventsList.add(dtoServiceChargeEvent.getBuServiceChargeEvent());
			} else {
				// for delete
				BUServiceChargeEvent buServiceChargeEvent = pdBUServiceChargeEvent.getBUServiceCharge(buID, dtoServiceChargeEvent.getID());
				if (buServiceChargeEvent != null) {
					pdBUServiceChargeEvent.deteleBUServiceChargeEvent(buID, dtoServiceChargeEvent.getID());
				}
			}
		}
		pdBUServiceChargeEvent.saveOrUpdateBUServiceCharge(buServiceChargeEventsList);
	}

	public ArrayList getAllMachineWashingProcesses(long machineId) throws ServerArchipelException {
		// Returns the washing processes of one machine.
		return pdMachineWashingProcess.loadAll(machineId);
	}

	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
		// Returns business units that can be assigned to a workflow.
		return pdBusinessUnit.getAvailableBusinessUnitsForWorkflow();
	}

	/**
	 * gets the plant departments available for the user instruction exclusion
	 */
	public <T extends GeneralUserInstructionExclPlantDep> ArrayList<T> getAvailablePlantDepartmentsForUserInstructionsExclude(T plantDepartment) throws ServerArchipelException {
		// The given department object is passed to the handle, which returns a list of the same
		// type T.
		return pdPlantDepartment.getAvailablePlantDepartmentsForUserInstractionsExclude(plantDepartment);
	}

	@AbsTransactional(doCommit = true)
	public void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException {
		// Removes the link between one workflow and one business unit.
		pdBusinessUnitPerWorkflow.removeBusinessUnitPerWorkflow(workflowID, businessUnitID);
	}

	public ArrayList<Depot> getAllDepotsForManagedStockPlant(final long plantID) throws ServerArchipelException {
		// Returns the depots of the plant when the plant manages stock, as decided by the handle.
		return pdDepot.getAllDepotsForManagedStockPlant(plantID);
	}

	public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(final long plantID) throws ServerArchipelException {
		// Returns the business units of the plant that manage stock.
		return pdBusinessUnit.getAllBUsManagingStockForPlant(plantID);
	}

	public boolean existSpecialScansNotDefinedInBU(final long businessUnitID) throws ServerArchipelException {
		// Asks the handle whether special scans exist that the business unit does not define.
		return pdBusinessUnitSpecialScan.existSpecialScansNotDefinedInBU(businessUnitID);
	}

	public boolean existPLPCForProductAndBU(final long productID, final long businessUnitID) throws ServerArchipelException {
		// Asks the handle whether a PLPC exists for the product within the business unit.
		return pdBusinessUnitSpecialScan.existPLPCForProductAndBU(productID, businessUnitID);
	}

	public ArrayList<SpecialScan> getAvailableSpecialScansForBU(final long businessUnitID) throws ServerArchipelException {
		// Returns the special scans that can still be added to the business unit.
		return pdBusinessUnitSpecialScan.getAvailableSpecialScansForBU(businessUnitID);
	}

	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitAndORDepositLocations(final BusinessUnit bu, final String oldDepositLocationSterile, final String oldDepositLocationNonSterile, final boolean updatORLocations) throws ServerArchipelException {
		// The old sterile and non-sterile locations are passed with updatORLocations, so
		// plantService can tell what changed when the flag is set.
		plantService.updateBusinessUnitAndORDepositLocations(bu, oldDepositLocationSterile, oldDepositLocationNonSterile, updatORLocations);
	}

	public ArrayList<DTOEmployee> getEmployeesByName(String partialName) throws ServerArchipelException {
		// The partial name is passed as is; the handle does the matching.
		return pdEmployee.getEmployeesByName(partialName);
	}

	public boolean existDepotsForPlant(final long plantID) throws ServerArchipelException{
		// True when the plant has at least one depot.
		return pdDepot.existDepotsForPlant(plantID);
	}

}
