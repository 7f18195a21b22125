/*
 * Adds, updates or retrieves a customer's departments, distribution points and delivery points
 * from generated XML request objects, writing through the pd* data services. Each public process
 * method calls initialize for plant settings and module flags, rejects delete and unknown
 * transaction types, and may return a reissued response. It then resolves the customer by number
 * and each record by its number within its parent, applies only the values the request carries,
 * and stores or creates the record. Collected IDs or loaded objects become the XML response and
 * the transaction commits; an ABSWebServiceException rolls back the whole request and its code
 * reaches the log written in finally.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessDeliveryPoint;
import obvatia.bl.webservice.process.ProcessDepartment;
import obvatia.bl.webservice.process.ProcessDistributionPoint;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.BusinessHoursType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointRequest;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointType;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentRequest;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentType;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointRequest;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointType;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container hand out a new instance on each lookup of this bean,
 * so the flags set by initialize and the date taken in the constructor belong to that instance
 * rather than to one shared singleton.
 */
@Scope("prototype")
@Service
public class InterfaceBOSDepartmentDeliveryDistribution extends InterfaceBOSGenericWebSrv {

	/**
	 * Weekday numbers run from 1 for Monday to 7 for Sunday, the same numbering the delivery-day
	 * loop in processDepartment builds with i + 1 and the range check on business hour days in
	 * processDeliveryPoint accepts.
	 */
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;
	public static final int SUNDAY = 7;

	/**
	 * Plant of the session's current business unit, filled by initialize; the setting lookups use
	 * it and addStandardDelivery takes the default plant department from its ID.
	 */
	Plant plant = null;
	/**
	 * True when the USEBUNDLES setting is not at its default; while it is true processDepartment
	 * skips all standard pack amount handling and leaves the customer's bundle flag as loaded.
	 */
	boolean useBundleFixed = false;
	/**
	 * Set from the BATCHJOB module; only when it is true does processDepartment resolve a plant
	 * department code from the request.
	 */
	boolean hasBatchJob = false; // for PlantDepartment
	/**
	 * Either this flag or hasRouteAssistant turns on the proof-of-visit barcode and driver
	 * instruction handling in processDistributionPoint.
	 */
	boolean hasRouteAssistantEu = false;
	boolean hasRouteAssistant = false;
	/**
	 * EXTENDEDREMARK setting: a value of 0 limits packing and delivery note remarks to 80
	 * characters, while any other value, including the -1 left when the setting can't be read,
	 * accepts them at any length.
	 */
	int extendedRemark = -1;

	/**
	 * Taken once when the instance is built; a customer whose inactive date lies before it makes
	 * each process method throw CUS002.
	 */
	java.sql.Date curentDate = null;

	public InterfaceBOSDepartmentDeliveryDistribution() throws ServerArchipelException {
		curentDate = new Date(System.currentTimeMillis());
	}

	/**
	 * Reads each setting and module flag in its own try block, so one failed lookup only resets
	 * that value to false or -1 and is logged unless levelLog is 2. Each process method calls this
	 * first, before any flag is read.
	 */
	public void initialize() throws ServerArchipelException {
		// The business unit is loaded before its plant is read, and every later lookup in this
		// method takes that plant or its code.
		pdBusinessUnit.load(session.getCurrentBusinessUnit());
		plant = session.getCurrentBusinessUnit().getPlant();
		try {
			useBundleFixed = !AppServer.getInstance().isSettingUsedAsDefault(plant, "USEBUNDLES");
		} catch (Exception e) {
			useBundleFixed = false;
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			hasBatchJob = AppServer.getInstance().hasModule(plant.getCode(), "BATCHJOB");
		} catch (Exception e) {
			hasBatchJob = false;
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			hasRouteAssistantEu = AppServer.getInstance().hasModule(plant.getCode(), "ROUTEASSISTANTEU");
		} catch (Exception e) {
			hasRouteAssistantEu = false;
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			// Unlike the two module checks above, this one is made without the plant code and is
			// true when either named module is present.
			hasRouteAssistant = AppServer.getInstance().hasOneOfModules("ROUTEASSISTANT",
					"ROUTEASSISTANTANDROID");
		} catch (Exception e) {
			hasRouteAssistant = false;
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			extendedRemark = AppServer.getInstance().getIntSettingValue(plant, "EXTENDEDREMARK");
		} catch (Exception e) {
			extendedRemark = -1;
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

	}

	/**
	 * Applies the request's send-delivery-note-by-email flag to the department and returns an
	 * error code, empty on success. Turning it on needs the department's contact person to have an
	 * e-mail address, otherwise CUS086 comes back and nothing changes; turning it off is applied
	 * without a check. With no contact person on the department the flag is left as is and the
	 * result is empty. Callers throw a non-empty code as an ABSWebServiceException.
	 */
	private String setSendDelNoteToEmail(Department dep, DepartmentType depType) throws ServerArchipelException {
		String codeError = "";
		if (dep.getContactPerson() != null) {
			ContactPerson contactPers = dep.getContactPerson();
			pdContactPerson.load(contactPers);
			if (depType.isSendDelNoteToEmail()) {
				if (!(contactPers.getEMail() == null)) {
					dep.setDelNoteToEmail(depType.isSendDelNoteToEmail());
				} else {
					codeError = "CUS086";
				}
			} else {
				dep.setDelNoteToEmail(depType.isSendDelNoteToEmail());
			}
		}
		return codeError;
	}

	/**
	 * Runs one department request inside a transaction. Every DepartmentType entry is handled in
	 * turn and a thrown error rolls back all entries, so the request succeeds as a whole or not at
	 * all. Add and update answer with the department IDs, retrieve with the loaded Department
	 * objects; the returned string is the XML response, or the reissued one.
	 */
	@AbsTransactional(doCommit = true)
	public String processDepartment(DepartmentRequest departmentWB, ABSServiceHeader header)
			throws ServerArchipelException {

		String returnCode = "";
		String codeError = "";
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
		Customer cust = null;
		Department dep = null;
		CostCenter costCenter = null;
		long departmentID = -1;

		try {
			initialize();
			returnCode = "OK";
			// Delete is refused with ABS006, and so is any type other than add, update or
			// retrieve, before any entry is read.
			if (isDeleteMode(header, -1)) {
				throw new ABSWebServiceException("ABS006", "",
						"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			} else {
				if (!isAddMode(header, -1) && !isUpdateMode(header, -1) && !isRetrieveMode(header, -1)) {
					throw new ABSWebServiceException("ABS006", "",
							"Transaction " + header.getTransactionType() + " " + "not allowed!");
				}
			}

			String reissue = null;
			// Outside retrieve mode a non-null result of reIssue is returned as it is; the finally
			// block still runs and writes the log, but the value returned stays the reissued one
			// because Java fixes it before finally executes.
			if (!isRetrieveMode(header, -1)) {
				reissue = reIssue(header);
				if (reissue != null)
					return reissue;
			}

			List departments = departmentWB.getDepartment();

			Iterator departmentsIt = departments.iterator();
			while (departmentsIt.hasNext()) {
				DepartmentType depType = (DepartmentType) departmentsIt.next();
				// default values if not set
				boolean useCustomerBundlesDefault = false;
				boolean noTagContactPersonNumber = false;
				boolean useDefaultActive = false;
				costCenter = null;
				cust = new Customer();
				dep = new Department();
				boolean createCostCenter = false;
				boolean noTagSendDelNoteToEmail = false;
				boolean noTagBulkDeliveriesDept = false;
				boolean noTagExcludeFromBulkDelivery = false;
				BusinessUnit defaultBu = null;
				ArrayList deptPerCustomer = new ArrayList();

				if (!depType.isSetActive()) {
					useDefaultActive = true;
				}
				if (!depType.isSetStandardPackAmount()) {
					useCustomerBundlesDefault = true;
				}
				if (!depType.isSetContactPersonNumber()) {
					noTagContactPersonNumber = true;
				}
				if (!depType.isSetSendDelNoteToEmail()) {
					noTagSendDelNoteToEmail = true;
				}
				if (!depType.isSetBulkDeliveriesDept()) {
					noTagBulkDeliveriesDept = true;
				}
				if (!depType.isSetExcludeFromBulkDelivery()) {
					noTagExcludeFromBulkDelivery = true;
				}

				try {
					// The customer is found by number; a failed lookup or load becomes CUS001
					// after logging, and a customer whose inactive date is already past throws
					// CUS002 here.
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(depType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);

					cust.setNumber(depType.getCustomerNumber());
					if (ABSUtil.compareSQLDates(cust.getDateInactive(), curentDate) < 0) {
						throw new ABSWebServiceException("CUS002", "", "");
					}
				} catch (ServerArchipelException ex) {
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					throw new ABSWebServiceException("CUS001", "", "");
				}

				// Only retrieve may leave out the department number; add and update without it
				// stop with DEPT001.
				if (!isRetrieveMode(header, -1) && !depType.isSetDepartmentNumber()) {
					throw new ABSWebServiceException("DEPT001", "",
							"Departement number must be defined, transaction is not retrieve !");
				}
				if (isRetrieveMode(header, -1) && !depType.isSetDepartmentNumber()) {
					// retrieve all departments of the customer when no
					// department number is given
					try {
						// Departments are selected by customer number; a failed query ends as
						// CUS003 after logging, and the whole list goes into the response before
						// the loop moves to the next entry.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("customernumber", 1, Long.valueOf(cust.getNumber()), 9);

						deptPerCustomer.addAll(pdDepartment.getCollection(sc));

					} catch (ServerArchipelException ex) {
						if (isUpdateMode(header, -1) || isRetrieveMode(header, -1)) {
							if (levelLog != 2) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							throw new ABSWebServiceException("CUS003", "", "");
						}
					}
					responseArray.addAll(deptPerCustomer);
					continue;
				}

				// get ID for department and loaded
				try {
					// The department is looked up by its number together with the customer ID and
					// then fully loaded, since update and retrieve work from the stored values.
					departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
							new String[] { "DEPARTMENTNUMBER", "CUSTOMER_ID" },
							new Long[] { Long.valueOf(depType.getDepartmentNumber().longValue()),
									Long.valueOf(cust.getID()) });
					dep.setID(departmentID);
					pdDepartment.load(dep);

					// Finding the department while in add mode means it already exists, so the add
					// is refused with CUS084.
					if (isAddMode(header, departmentID)) {
						throw new ABSWebServiceException("CUS084", "",
								"Add/Create transaction is not allowed !");
					}
				} catch (ServerArchipelException ex) {
					// A missing department is an error for update and retrieve (CUS003); in add
					// mode the new Department keeps only the requested number and the rest is
					// filled below.
					if (isUpdateMode(header, -1) || isRetrieveMode(header, -1)) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
						}
						throw new ABSWebServiceException("CUS003", "", "");
					}
					dep.setNumber(depType.getDepartmentNumber().longValue());
				}
				dep.setCustomer(cust);

				if (!isRetrieveMode(header, -1)) {

					if (!(depType.getLegacyDepartmentCode() == null)) {
						dep.setLegacyDepartmentCode(depType.getLegacyDepartmentCode());
					}

					// Add needs a description; update keeps the stored one when the tag is
					// missing.
					if (isAddMode(header, departmentID) && depType.getDescription() == null) {
						throw new ABSWebServiceException("ABS007", "", " <Description> !");
					}

					if (!(depType.getDescription() == null)) {
						dep.setDescription(depType.getDescription());
					}

					// Set cost center code for department if is new
					long costCenterID = -1;
					// Only a new department takes a cost center, and add requires its code. An
					// existing cost center with that code for this customer is reused; if the
					// lookup fails, a new one with ID -1 is prepared, described by the request's
					// cost center description or else by the department's, and createCostCenter
					// makes the store step create it before the department.
					if (isAddMode(header, departmentID)) {
						if (depType.getCostCenterCode() == null) {
							throw new ABSWebServiceException("ABS007", "", " <CostCenterCode> !");
						} else {
							try {
								costCenterID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2,
										new String[] { "CODE", "CUSTOMER_ID" },
										new Long[] { Long.valueOf(depType.getCostCenterCode()),
												Long.valueOf(cust.getID()) });

								costCenter = new CostCenter(costCenterID);

							} catch (ServerArchipelException ex) {
								costCenter = new CostCenter(-1L);
								costCenter.setCode(depType.getCostCenterCode());
								if (!(depType.getCostCenterDescription() == null)) {
									costCenter.setDescription(depType.getCostCenterDescription());
								} else {
									costCenter.setDescription(dep.getDescription());
								}
								costCenter.setCustomer(cust);
								createCostCenter = true;
							}
							dep.setCostCenter(costCenter);

							// Set new defult consumption point per new
							// department
							if (isAddMode(header, departmentID)) {
								// Each distribution point already attached to the new Department
								// object gets number 1, this cost center and department,
								// open-ended remark dates from ABSUtil.getABSMaxDate and the
								// customer's first delivery point. A customer without a delivery
								// point makes the add fail with ABS005.
								ArrayList distributionPointAr = dep.getDistributionPoints();
								if (distributionPointAr != null && distributionPointAr.size() > 0) {
									Iterator it = distributionPointAr.iterator();
									while (it.hasNext()) {
										DistributionPoint dp = (DistributionPoint) it.next();
										dp.setCostCenter(costCenter);
										dp.setDepartment(dep);
										dp.setDistributionPointNumber(1L);
										dp.setDescription("Default Consumption Point");
										dp.setPackRemarkEndDate(ABSUtil.getABSMaxDate());
										dp.setDeliverRemarkEndDate(ABSUtil.getABSMaxDate());

										// Set first delivery point per
										// deparment
										try {
											DeliveryPoint deliveryPoint = pdDeliveryPoint
													.getFirstDEliveryPoint(cust.getID());
											dp.setDeliveryPoint(deliveryPoint);
											dp.setActive(true);
										} catch (ServerArchipelException e) {
											ExceptionHandlerServer.handleWithLogOnly(e, "");
											throw new ABSWebServiceException("ABS005", "",
													"Error on finding delivery points on customer level. There is no deliveryPoint set for costcenter !");
										}
									}
								}
							}
						}
					}

					// Set contactPersonNumber for department if this field is
					// available in xml and customer have that contact number
					if (!noTagContactPersonNumber) {
						try {
							// The contact person must belong to this customer, so the number is
							// looked up together with the customer ID and a miss gives CUS085.
							// Only the ID is set here; setSendDelNoteToEmail loads the rest later.
							long contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID", 2,
									new String[] { "CONTACTPERSONNUMBER", "CUSTOMER_ID" },
									new Long[] { Long.valueOf(depType.getContactPersonNumber().longValue()),
											Long.valueOf(cust.getID()) });

							dep.setContactPerson(new ContactPerson(contactPersonID));
						} catch (ServerArchipelException ex) {
							if (levelLog != 2) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							throw new ABSWebServiceException("CUS085", "", "");
						}
					}

					// Set occupancy for departments if field is available
					if (!(depType.getOccupancy() == null)) {
						// Accepted occupancy runs from 1 to 998; 0 or 999 throw ABS005. A new
						// department without the tag gets 100, an existing one keeps its value.
						if (depType.getOccupancy().shortValue() <= 0 || depType.getOccupancy().shortValue() >= 999) {
							throw new ABSWebServiceException("ABS005", "",
									" Occupancy number is not between 0 and 999 !");
						} else {
							dep.setOccupancy(depType.getOccupancy().shortValue());
						}
					} else {
						if (isAddMode(header, departmentID)) {
							short defaultOccupancyValue = 100;
							dep.setOccupancy(defaultOccupancyValue);
						}
					}

					// Set active field based on tag is available on xml or not
					if (isAddMode(header, departmentID)) {
						if (useDefaultActive) {
							dep.setActive(true);
						} else {
							dep.setActive(depType.isActive());
						}
					} else {
						if (!useDefaultActive) {
							dep.setActive(depType.isActive());
						}
					}

					// set use bundle based on tag presence
					if (!useBundleFixed) {
						boolean changeCustomerUsesBundle = false;
						if (isAddMode(header, departmentID)) {
							if (useCustomerBundlesDefault) {
								dep.setStandardPackAmount(cust.isUsesBundles());
								changeCustomerUsesBundle = dep.isStandardPackAmount();
							} else {
								dep.setStandardPackAmount(depType.isStandardPackAmount());
								changeCustomerUsesBundle = dep.isStandardPackAmount();
							}
						} else {
							if (!useCustomerBundlesDefault) {
								dep.setStandardPackAmount(depType.isStandardPackAmount());
								changeCustomerUsesBundle = dep.isStandardPackAmount();
							}
						}

						// the customer starts using bundles only if it has no
						// departments yet
						if (changeCustomerUsesBundle) {
							// Example: a customer with usesBundles false and no department links,
							// adding a department whose tag is true, is switched to usesBundles
							// true; with one department already linked it stays false. The query
							// runs before this department is stored, and updateUsesBundles writes
							// the flag in the store step.
							if (!cust.isUsesBundles()) {
								ArrayList departmensOnCustomer = pdDepartment
										.getAllDepartmentLinksForCustomer(cust.getID());
								if (departmensOnCustomer.size() == 0) {
									cust.setUsesBundles(true);
								}
							}
						}
					}

					// Set send del note to email field based on tag availability
					if (isAddMode(header, departmentID)) {
						// Runs after the contact person tag was applied above, so the e-mail check
						// sees the contact person the request just set. Add always applies the
						// flag; update only when the tag is present.
						codeError = setSendDelNoteToEmail(dep, depType);
					} else {
						if (!noTagSendDelNoteToEmail) {
							codeError = setSendDelNoteToEmail(dep, depType);
						}
					}

					if (!"".equals(codeError)) {
						throw new ABSWebServiceException(codeError, "", "");
					}

					if (!(depType.getSortAddress() == null)) {
						dep.setSortAddress(depType.getSortAddress());
					}

					/* Set up bulkdelivery fields */
					// department of a customer who is NOT BULK
					if (!cust.isBulkDelivery() && cust.getAllocationMethod() == 0) {
						if (depType.isBulkDeliveriesDept()) {
							throw new ABSWebServiceException("CUS087", "", "");
						}
					}

					// Allow only one bulk department per customer
					long depBulkID = pdDepartment.getBulkDepartmentOfCustomer(cust.getID());
					if (depType.isBulkDeliveriesDept()) {
						// A value of -1 is treated as no bulk department yet; any ID other than
						// this department's means another department already holds the role, so
						// CUS088.
						if ((depBulkID != departmentID) && (depBulkID != -1)) {
							throw new ABSWebServiceException("CUS088", "", "");
						}
					}

					// Checks if is possible to change to false the field BulkDeliveryDept
					if (depBulkID == departmentID) {
						if (!depType.isBulkDeliveriesDept() && pdPackingNote.existsBulkPackingNotes(cust.getID(), departmentID)) {
							throw new ABSWebServiceException("CUS089", "", "");
						}
					}

					// Set up bulkdelivery dept field based on tag availability
					if (isAddMode(header, departmentID)) {
						dep.setBulkDeliveries(depType.isBulkDeliveriesDept());
					} else {
						if (!noTagBulkDeliveriesDept) {
							dep.setBulkDeliveries(depType.isBulkDeliveriesDept());
						}
					}

					// only a non-bulk department of a bulk customer may be
					// excluded from bulk delivery
					if (!cust.isBulkDelivery() || dep.isBulkDeliveries()) {
						// This check reads dep.isBulkDeliveries after it was set from the request
						// above, so a department made bulk in the same request can't be excluded
						// either (CUS090).
						if (depType.isExcludeFromBulkDelivery()) {
							throw new ABSWebServiceException("CUS090", "", "");
						}
					}

					// Set up bulkdelivery exclude field based on tag availability
					if (isAddMode(header, departmentID)) {
						dep.setExcludeFromBulkDelivery(depType.isExcludeFromBulkDelivery());
					} else {
						if (!noTagExcludeFromBulkDelivery) {
							dep.setExcludeFromBulkDelivery(depType.isExcludeFromBulkDelivery());
						}
					}

					// Set PlantDepartment code for deparnment if is new or
					// update
					if (hasBatchJob) {
						// Needs BATCHJOB and the tag; the plant department is looked up by code
						// within the plant of the customer's default business unit, which is
						// loaded first to reach that plant. A code not found there gives CUS091.
						if (!(depType.getPlantDepartmentCode() == null)) {
							defaultBu = cust.getDefaultBU();
							pdBusinessUnit.load(defaultBu);
							try {
								long plantDepID = HelperService.getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", 2,
										new String[] { "CODE", "PLANT_ID" },
										new String[] { new String(depType.getPlantDepartmentCode()),
												String.valueOf(defaultBu.getPlant().getID()) });
								dep.setPlantDepartment(new PlantDepartment(plantDepID));

							} catch (ServerArchipelException ex) {
								if (levelLog != 2) {
									ExceptionHandlerServer.handleWithLogOnly(ex, "");
								}
								throw new ABSWebServiceException("CUS091", "", "");
							}
						}
					}

					// Set setDeliveryXXX() monday tuesday wednesday.... based
					// on tag
					ArrayList deliveryDays = new ArrayList(7);
					ArrayList deliveryDaysFromCustomer = new ArrayList();

					boolean[] isSetDeliveryWS = new boolean[] { depType.isSetDeliveryMonday(),
							depType.isSetDeliveryTuesday(), depType.isSetDeliveryWednesday(),
							depType.isSetDeliveryThursday(), depType.isSetDeliveryFriday(),
							depType.isSetDeliverySaturday(), depType.isSetDeliverySunday() };

					boolean[] deliveryWS = new boolean[] { depType.isDeliveryMonday(), depType.isDeliveryTuesday(),
							depType.isDeliveryWednesday(), depType.isDeliveryThursday(), depType.isDeliveryFriday(),
							depType.isDeliverySaturday(), depType.isDeliverySunday() };

					// Days the department delivers on before the request; update mode merges the
					// request into this list.
					ArrayList deliveryDaysBeforeUpdate = dep.getAllDeliveryDays();

					for (int i = 0; i < 7; i++) {
						// Day numbers 1 to 7 are checked against the customer; -1 means the
						// customer doesn't deliver that day, and asking the department to deliver
						// then fails with CUS092 naming the day.
						long dayID = pdCustomer.isDeliveryDay(cust.getID(), i + 1);
						if (dayID != -1) {
							deliveryDaysFromCustomer.add(new Day(dayID));
						}
						if (deliveryWS[i] && dayID == -1) {
							throw new ABSWebServiceException("CUS092", "",
									" " + ABSUtil.getDayOfTheWeek(i + 1));
						}
						if (deliveryWS[i]) {
							deliveryDays.add(new Day(dayID));
						} else {
							if (isSetDeliveryWS[i]) {
								deliveryDaysBeforeUpdate.remove(new Day(dayID));
							}
						}
					}

					// A new department without any requested day takes all of the customer's
					// delivery days.
					if (isAddMode(header, departmentID)) {
						dep.setAllDeliveryDays(deliveryDays.size() > 0 ? deliveryDays : deliveryDaysFromCustomer);
					} else {
						// Example for update: stored days Monday and Wednesday, request sends
						// Tuesday true and Wednesday false. The loop gives deliveryDays [Tuesday]
						// and strips Wednesday from the old list, leaving [Monday]; days already
						// requested are dropped from it to avoid duplicates, and the merge stores
						// [Tuesday, Monday].
						if (!(deliveryDaysBeforeUpdate == null || deliveryDaysBeforeUpdate.size() <= 0)) {
							for (Iterator it = deliveryDaysBeforeUpdate.iterator(); it.hasNext();) {
								Day day = (Day) it.next();
								if (deliveryDays.contains(day)) {
									it.remove();
								}
							}
							deliveryDays.addAll(deliveryDaysBeforeUpdate);
						}
						dep.setAllDeliveryDays(deliveryDays);
					}
				} else {
					// Retrieve only reads; the cost center is loaded for the response, and if that
					// fails its code becomes a single space.
					try {
						pdCostCenter.load(dep.getCostCenter());
					} catch (ServerArchipelException e) {
						dep.getCostCenter().setCode(" ");
					}
				}

				// Store department
				try {
					// The new cost center is created before the department, so it exists when the
					// department that refers to it is written.
					if (createCostCenter)
						pdCostCenter.create(costCenter);
					// Runs for every entry, retrieve included, writing the customer's bundle flag
					// as it now stands.
					pdCustomer.updateUsesBundles(cust.getID(), cust.isUsesBundles());

					if (isUpdateMode(header, departmentID)) {
						// On update each distribution point of the department is loaded and
						// flagged 'U' before pdDepartment.store is called with true.
						ArrayList distributionPoints = dep.getDistributionPoints();
						if (distributionPoints != null && distributionPoints.size() > 0) {
							for (Iterator it = distributionPoints.iterator(); it.hasNext();) {
								DistributionPoint distPoint = (DistributionPoint) it.next();
								pdDistributionPoint.load(distPoint);
								distPoint.setDbFlag('U');
							}
						}
						pdDepartment.store(dep, true);
					}
					if (isAddMode(header, departmentID)) {
						// On add, create returns the new ID for the response, and each
						// distribution point of the new department then gets a default standard
						// delivery from addStandardDelivery.
						departmentID = pdDepartment.create(dep);
						if (dep.getDistributionPoints() != null) {
							Iterator it = dep.getDistributionPoints().iterator();
							while (it.hasNext()) {
								DistributionPoint dip = (DistributionPoint) it.next();
								addStandardDelivery(dip, cust);
							}
						}
					}
				} catch (ServerArchipelException e) {
					// A storage failure is logged unless levelLog is 2 and reported as the generic
					// Error code.
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
					throw new ABSWebServiceException("Error", "", " Error while storing.");
				}
				// Retrieve answers with the Department itself, add and update with its ID.
				if (isRetrieveMode(header, departmentID)) {
					responseArray.add(dep);
				} else {
					responseArray.add(Long.valueOf(departmentID));
				}
			}
			// The mode flag passed here uses the department ID of the last entry handled.
			response = ProcessDepartment.convertToXML(responseArray, isRetrieveMode(header, departmentID));

			Transaction.commit();
		} catch (ABSWebServiceException webEx) {
			// The code and extra text of the ABSWebServiceException become the response error; any
			// other exception is logged and reported as the generic Error.
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();

			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		}

		finally {
			// On failure response is still empty, so when web service logging is on an XML answer
			// is built from a null list, giving the log and the caller a body.
			if ((createWebServiceLog) && (response == null || response.equals(""))) {
				try {
					response = ProcessDepartment.convertToXML(null, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// The header, error code and return code are passed on here whatever the outcome;
				// a failure of this step is only logged, so it can't replace the response.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}

	/**
	 * Runs one distribution point request in a single transaction, following the same steps as
	 * processDepartment: the customer, then the department within it, then the distribution point
	 * within the department. Add and update answer with IDs, retrieve with DistributionPoint
	 * objects that carry their department and customer.
	 */
	@AbsTransactional(doCommit = true)
	public String processDistributionPoint(DistributionPointRequest distributionWB, ABSServiceHeader header)
			throws ServerArchipelException {

		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		String response = "";
		Customer cust = null;
		Department dep = null;
		DistributionPoint dp = null;
		DeliveryPoint deliveryPoint = null;
		DistributionPointType distType = null;
		CostCenter costCenter = null;
		long distributionPointID = -1;
		ArrayList responseArray = new ArrayList();

		try {
			returnCode = "OK";
			initialize();
			if (isDeleteMode(header, -1)) {
				throw new ABSWebServiceException("ABS006", "",
						"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			} else {
				if (!isAddMode(header, -1) && !isUpdateMode(header, -1) && !isRetrieveMode(header, -1)) {
					throw new ABSWebServiceException("ABS006", "",
							"Transaction " + header.getTransactionType() + " " + "not allowed!");
				}
			}

			String reissue = null;
			if (!isRetrieveMode(header, -1)) {
				reissue = reIssue(header);
				if (reissue != null)
					return reissue;
			}

			List distributions = distributionWB.getDistributionPoint();

			Iterator distributionsIt = distributions.iterator();
			while (distributionsIt.hasNext()) {
				distType = (DistributionPointType) distributionsIt.next();
				costCenter = null;
				cust = new Customer();
				dep = new Department();
				dp = new DistributionPoint();
				deliveryPoint = new DeliveryPoint();
				boolean createCostCenter = false;
				distributionPointID = -1;
				boolean useDefaultActive = false;
				boolean useProofOfVisitDefault = false;
				ArrayList distrPerCustomer = new ArrayList();

				// Missing Active or ProofOfVisitBarcode tags mean defaults in add mode and
				// unchanged values in update.
				if (!distType.isSetActive()) {
					useDefaultActive = true;
				}
				if (!distType.isSetProofOfVisitBarcode()) {
					useProofOfVisitDefault = true;
				}

				// Same customer checks as for departments: CUS001 on a failed lookup, CUS002
				// thrown for an inactive customer.
				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(distType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);

					if (ABSUtil.compareSQLDates(cust.getDateInactive(), curentDate) < 0) {
						throw new ABSWebServiceException("CUS002", "", "");
					}
				} catch (ServerArchipelException ex) {
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					throw new ABSWebServiceException("CUS001", "", "");
				}

				try {
					// The department must already exist (CUS003); for add and update it must also
					// be active, else CUS006.
					long departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
							new String[] { "DEPARTMENTNUMBER", "CUSTOMER_ID" },
							new Long[] { Long.valueOf(distType.getDepartmentNumber().longValue()),
									Long.valueOf(cust.getID()) });

					dep.setID(departmentID);
					pdDepartment.loadInfo(dep);
					if (isUpdateMode(header, distributionPointID) || isAddMode(header, distributionPointID)) {
						if (!dep.isActive()) {
							throw new ABSWebServiceException("CUS006", "", " Department should be active !");
						}
					}

				} catch (ServerArchipelException ex) {
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					throw new ABSWebServiceException("CUS003", "", "");
				}
				dep.setCustomer(cust);

				// distribution point number is required unless the
				// transaction is retrieve
				if (!isRetrieveMode(header, -1) && !distType.isSetDistributionPointNumber()) {
					throw new ABSWebServiceException("DEPT001", "",
							"Departement number must be defined, transaction is not retrieve !");
				}
				// retrieve all distribution points of the customer and
				// department when no distribution point number is given
				if (isRetrieveMode(header, -1) && !distType.isSetDistributionPointNumber()) {
					try {
						// All points of this customer's department are collected, and each gets
						// the department and customer set so that both travel with it into the
						// response.
						distrPerCustomer.addAll(pdDistributionPoint
								.getAllDistrPontsForCustomerAndDepartment(cust.getID(), dep.getID()));
					} catch (ServerArchipelException ex) {
						if (isUpdateMode(header, -1) || isRetrieveMode(header, -1)) {
							if (levelLog != 2) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							throw new ABSWebServiceException("CUS003", "", "");
						}
					}

					for (Iterator it = distrPerCustomer.iterator(); it.hasNext();) {
						DistributionPoint dip = (DistributionPoint) it.next();
						dip.setDepartment(dep);
						dip.getDepartment().setCustomer(cust);
					}
					responseArray.addAll(distrPerCustomer);
					continue;
				}

				try {
					// The point is looked up by number within the department; in add mode a hit
					// refuses the add with CUS093.
					distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2,
							new String[] { "DISTRIBUTIONPOINTNUMBER", "DEPARTMENT_ID" },
							new Long[] { Long.valueOf(distType.getDistributionPointNumber().longValue()),
									Long.valueOf(dep.getID()) });

					dp.setID(distributionPointID);
					pdDistributionPoint.loadInfo(dp);

					if (isAddMode(header, distributionPointID)) {
						throw new ABSWebServiceException("CUS093", "",
								"Add/Create transaction is not allowded !");
					}
				} catch (ServerArchipelException ex) {
					// A missing point fails update and retrieve with CUS004; in add mode the
					// requested number is kept for the new point.
					if (isUpdateMode(header, -1) || isRetrieveMode(header, -1)) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");

						}
						throw new ABSWebServiceException("CUS004", "", codeAdittion);
					}
					dp.setDistributionPointNumber(distType.getDistributionPointNumber());
				}
				dp.setDepartment(dep);

				if (!isRetrieveMode(header, distributionPointID)) {
					if (!(distType.getLegacyDistributionPointNumber() == null)) {
						dp.setLegacyDistributionPointNumber(distType.getLegacyDistributionPointNumber());
					}

					if (isAddMode(header, distributionPointID) && distType.getDescription() == null) {
						throw new ABSWebServiceException("ABS007", "", " <Description> !");
					}

					if (!(distType.getDescription() == null)) {
						dp.setDescription(distType.getDescription());
					}

					// Set cost center code for distribution point if
					// distribution is new
					long costCenterID = -1;
					// As for departments, add needs a cost center code: an existing cost center of
					// the customer is reused, otherwise a new one with ID -1 is described from the
					// request or the point's description and created in the store step.
					if (isAddMode(header, distributionPointID)) {

						if (distType.getCostCenterCode() == null) {
							throw new ABSWebServiceException("ABS007", "", " <CostCenterCode> !");
						} else {
							try {
								costCenterID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2,
										new String[] { "CODE", "CUSTOMER_ID" },
										new Long[] { Long.valueOf(distType.getCostCenterCode()),
												Long.valueOf(cust.getID()) });

								costCenter = new CostCenter(costCenterID);
								costCenter.setCode(distType.getCostCenterCode());
							} catch (ServerArchipelException ex) {
								costCenter = new CostCenter(-1L);
								costCenter.setCode(distType.getCostCenterCode());
								if (!(distType.getCostCenterDescription() == null)) {
									costCenter.setDescription(distType.getCostCenterDescription());
								} else {
									costCenter.setDescription(dp.getDescription());
								}
								createCostCenter = true;
							}
							dp.setCostCenter(costCenter);
							costCenter.setCustomer(cust);

						}
					}

					// check if tag deliveryPoint exist in xml
					if (!(distType.getDeliveryPointCode() == null)) {
						try {
							long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
									new String[] { "CODE", "CUSTOMER_ID" },
									new String[] { String.valueOf(distType.getDeliveryPointCode()),
											String.valueOf(cust.getID()) });

							deliveryPoint.setID(deliveryPointID);
							pdDeliveryPoint.loadInfo(deliveryPoint);
							dp.setDeliveryPoint(deliveryPoint);
							if (!deliveryPoint.isActive()) {
								throw new ABSWebServiceException("CUS008", "",
										" Delivery Point should be active !");
							}

						} catch (ServerArchipelException ex) {
							if (levelLog != 2) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}
							throw new ABSWebServiceException("CUS005", "", "");
						}
					}
					// in add mode without the tag, use an active delivery
					// point of the customer
					else {
						// Without the code in add mode, an active delivery point of the customer
						// is picked by ACTIVE 'Y' and customer ID; a customer with none makes the
						// add fail with CUS005. Update without the tag keeps the current delivery
						// point.
						if (isAddMode(header, distributionPointID)) {
							try {
								long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID",
										2, new String[] { "ACTIVE", "CUSTOMER_ID" },
										new String[] { "Y", String.valueOf(cust.getID()) });

								deliveryPoint.setID(deliveryPointID);
								deliveryPoint.setCode(distType.getDeliveryPointCode());
								dp.setDeliveryPoint(deliveryPoint);
							} catch (ServerArchipelException ex) {
								if (levelLog != 2) {
									ExceptionHandlerServer.handleWithLogOnly(ex, "");
								}
								throw new ABSWebServiceException("CUS005", "", "");
							}
						}
					}

					// Set active
					if (isAddMode(header, distributionPointID)) {
						if (useDefaultActive) {
							dp.setActive(true);
						} else {
							dp.setActive(distType.isActive());
						}
					} else {
						if (!useDefaultActive) {
							dp.setActive(distType.isActive());
						}
					}

					// Only with a route assistant module: add requires a barcode (ABS007), and
					// update replaces it only when the tag is sent.
					if (hasRouteAssistantEu || hasRouteAssistant) {
						if ((isAddMode(header, distributionPointID)) && distType.getProofOfVisitBarcode() == null) {
							throw new ABSWebServiceException("ABS007", "", " Proof of Visit Barcode");
						}
						if (isAddMode(header, distributionPointID)) {
							if (useProofOfVisitDefault) {
								// The default barcode joins customer, department and point numbers
								// with no separator; customer 1200, department 3 and point 1 give
								// "120031".
								dp.setProofOfVisitBarcode(String.valueOf(cust.getNumber()) + dep.getNumber()
										+ dp.getDistributionPointNumber());
							} else {
								dp.setProofOfVisitBarcode(distType.getProofOfVisitBarcode());
							}
						} else {
							if (!useProofOfVisitDefault) {
								dp.setProofOfVisitBarcode(distType.getProofOfVisitBarcode());
							}
						}
					}

					// With EXTENDEDREMARK 0 each remark longer than 80 characters is refused with
					// CUS094 naming the field; exactly 80 characters pass.
					if (extendedRemark == 0) {
						if (!(distType.getRemarkOnPackingNote() == null)) {
							if (distType.getRemarkOnPackingNote().length() > 80) {
								throw new ABSWebServiceException("CUS094", "", "Remark On Packing note");
							}
							dp.setRemarkOnPackingNote(distType.getRemarkOnPackingNote());
						}
						if (!(distType.getRemarkOnDeliveryNote() == null)) {
							if (distType.getRemarkOnDeliveryNote().length() > 80) {
								throw new ABSWebServiceException("CUS094", "", "Remark On Delivery note");
							}
							dp.setRemarkOnDeliveryNote(distType.getRemarkOnDeliveryNote());
						}
					} else {
						if (!(distType.getRemarkOnPackingNote() == null)) {
							dp.setRemarkOnPackingNote(distType.getRemarkOnPackingNote());
						}
						if (!(distType.getRemarkOnDeliveryNote() == null)) {
							dp.setRemarkOnDeliveryNote(distType.getRemarkOnDeliveryNote());
						}
					}

					// End dates come from the timestamp in the request; a new point without them
					// stays open-ended through ABSUtil.getABSMaxDate, an existing one keeps its
					// dates.
					if (!(distType.getPackRemarkEndDate() == null)) {
						Date packRemarkEndDate = getDateFromDateTimeStamp(distType.getPackRemarkEndDate());
						dp.setPackRemarkEndDate(packRemarkEndDate);
					} else {
						if (isAddMode(header, distributionPointID)) {
							dp.setPackRemarkEndDate(ABSUtil.getABSMaxDate());
						}
					}

					if (!(distType.getDeliverRemarkEndDate() == null)) {
						Date deliverRemarkEndDate = getDateFromDateTimeStamp(distType.getDeliverRemarkEndDate());
						dp.setDeliverRemarkEndDate(deliverRemarkEndDate);
					} else {
						if (isAddMode(header, distributionPointID)) {
							dp.setDeliverRemarkEndDate(ABSUtil.getABSMaxDate());
						}
					}

					if (hasRouteAssistantEu || hasRouteAssistant) {
						if (!(distType.getDriverInstructions() == null)) {
							dp.setDriverInstruction(distType.getDriverInstructions());
						}
					}

					// Cost center first, then the point: update stores it, add creates it and
					// gives it a default standard delivery. Any exception here, not only
					// ServerArchipelException, becomes the generic Error.
					try {
						if (createCostCenter)
							pdCostCenter.create(costCenter);

						if (isUpdateMode(header, distributionPointID)) {
							pdDistributionPoint.store(dp);
						}

						if (isAddMode(header, distributionPointID)) {
							distributionPointID = pdDistributionPoint.create(dp);
							addStandardDelivery(dp, cust);
						}

					} catch (Exception e) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
						returnCode = "ERROR";
						throw new ABSWebServiceException("Error", "", " Error while storing.");
					}
				} else {
					// Retrieve reads only; the cost center and the delivery point code are filled
					// for the response, each set to a single space when its lookup fails.
					try {
						pdCostCenter.load(dp.getCostCenter());
					} catch (ServerArchipelException e) {
						dp.getCostCenter().setCode(" ");
					}
					try {
						String deliveryPointCode = (String) HelperService.getObjectByCode("DeliveryPoint", "CODE", 1,
								new String[] { "CUSTOMER_ID" }, new String[] { String.valueOf(cust.getID()) });
						dp.getDeliveryPoint().setCode(deliveryPointCode);
					} catch (ServerArchipelException e) {
						dp.getDeliveryPoint().setCode(" ");
					}
				}

				if (isRetrieveMode(header, distributionPointID)) {
					responseArray.add(dp);
				} else {
					responseArray.add(Long.valueOf(distributionPointID));
				}
			}
			// As with departments, the mode flag uses the ID of the last entry.
			response = ProcessDistributionPoint.convertToXML(responseArray,
					isRetrieveMode(header, distributionPointID));

			Transaction.commit();
		} catch (ABSWebServiceException webEx) {
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();

			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		} finally {
			if ((createWebServiceLog) && (response == null || response.equals(""))) {
				try {
					response = ProcessDistributionPoint.convertToXML(null, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}

	/**
	 * Gives a newly created distribution point one standard delivery: the plant's default plant
	 * department, the default transport article, sequence 1 with one transport article, no sterile
	 * delivery, clean return or zero lines, and shortage and over-delivery correction copied from
	 * the customer. Both callers run it only after the point has been created, as the standard
	 * delivery refers to it.
	 */
	private void addStandardDelivery(DistributionPoint dp, Customer cust) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setDistributionPoint(dp);
		standardDelivery.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(plant.getID()));
		standardDelivery
				.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());
		standardDelivery.setSequenceNumber(Byte.parseByte("1"));
		standardDelivery.setDeliverSterile(false);
		standardDelivery.setCleanReturn(false);
		standardDelivery.setGeneratingZeroLines(false);
		standardDelivery.setNumberOfTransportArticles(Byte.parseByte("1"));
		standardDelivery.setLastPackingDate(null);
		standardDelivery.setCorrectShortages(cust.isCorrectShortages());
		standardDelivery.setCorrectOverDeliveries(cust.isCorrectOverDeliveries());
		standardDelivery.setTruckLoadPosition(null);
		standardDelivery.setWeighingCategory(null);
		pdStandardDelivery.create(standardDelivery);
	}

	/**
	 * Runs one delivery point request in a single transaction; delivery points hang directly on
	 * the customer and are found by code. Add and update answer with IDs, retrieve with the loaded
	 * DeliveryPoint objects, and business hours and break times are checked and stored with the
	 * point.
	 */
	@AbsTransactional(doCommit = true)
	public String processDeliveryPoint(DeliveryPointRequest deliveryWB, ABSServiceHeader header)
			throws ServerArchipelException {

		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		String response = "";
		ArrayList responseArray = new ArrayList();

		try {
			returnCode = "OK";
			initialize();

			initializeWebServiceForUsage(hasWS_DEPARTMENT, "WS_DEPARTMENT");

			if (isDeleteMode(header, -1)) {
				throw new ABSWebServiceException("ABS006", "",
						"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			} else {
				if (!isAddMode(header, -1) && !isUpdateMode(header, -1) && !isRetrieveMode(header, -1)) {
					throw new ABSWebServiceException("ABS006", "",
							"Transaction " + header.getTransactionType() + " " + "not allowed!");
				}
			}

			// Here reIssue is consulted for every transaction type, retrieve included.
			String reissue = reIssue(header);
			if (reissue != null)
				return reissue;

			List deliverys = deliveryWB.getDeliveryPoint();

			Iterator deliverysIt = deliverys.iterator();
			while (deliverysIt.hasNext()) {
				DeliveryPointType delType = (DeliveryPointType) deliverysIt.next();
				DeliveryPoint del = new DeliveryPoint();
				Customer cust = new Customer();
				long deliveryPointID = -1;
				boolean useDefaultActive = false;

				if (!delType.isSetActive()) {
					useDefaultActive = true;
				}

				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(delType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);
					if (ABSUtil.compareSQLDates(cust.getDateInactive(), curentDate) < 0) {
						throw new ABSWebServiceException("CUS002", "", "");
					}
				} catch (ServerArchipelException ex) {
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");

					}
					throw new ABSWebServiceException("CUS001", "", "");
				}

				try {
					// The delivery point code is looked up within the customer and loaded in full;
					// add mode refuses an existing one with CUS095, and update or retrieve of a
					// missing one fails with CUS005. A new point keeps the requested code.
					deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
							new String[] { "CODE", "CUSTOMER_ID" },
							new String[] { new String(delType.getDeliveryPointCode()), String.valueOf(cust.getID()) });
					del.setID(deliveryPointID);
					pdDeliveryPoint.load(del);

					if (isAddMode(header, deliveryPointID)) {
						throw new ABSWebServiceException("CUS095", "",
								"Add/Create transaction is not allowed !");
					}
				} catch (ServerArchipelException ex) {
					if (isUpdateMode(header, -1) || isRetrieveMode(header, -1)) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");

						}
						throw new ABSWebServiceException("CUS005", "", "");
					}

					del.setCode(delType.getDeliveryPointCode());
				}
				del.setCustomer(cust);

				// Retrieve skips every change below and only reports the loaded point.
				if (!isRetrieveMode(header, -1)) {

					if (isAddMode(header, deliveryPointID) && delType.getDescription() == null) {
						throw new ABSWebServiceException("ABS007", "", " Description !");
					}
					// Because && binds tighter than ||, add mode always sets the description,
					// which the check above has already required. Update mode sets it only when it is
					// present.
					if (isAddMode(header, deliveryPointID)
							|| isUpdateMode(header, deliveryPointID) && !(delType.getDescription() == null)) {
						del.setDescription(delType.getDescription());
					}

					// A new point is active unless the tag says otherwise; update changes the flag
					// only when it is sent.
					if (isAddMode(header, deliveryPointID)) {
						if (useDefaultActive) {
							del.setActive(true);
						} else {
							del.setActive(delType.isActive());
						}
					} else {
						if (!useDefaultActive) {
							del.setActive(delType.isActive());
						}
					}

					if (!(delType.getSortAddress() == null)) {
						del.setSortAddress(delType.getSortAddress());
					}

					// A sent address replaces the stored one field by field, with a missing zip
					// code stored as an empty string. Without the tag, add and update both set the
					// customer's visit address.
					if (!(delType.getDeliveryAddress() == null)) {
						AddressType adressType = delType.getDeliveryAddress();
						Address delAdr = new Address();
						delAdr.setStreet(adressType.getStreet());
						delAdr.setStreet2(adressType.getStreet2());
						delAdr.setZipCode(adressType.getZipcode() != null ? adressType.getZipcode() : "");
						delAdr.setCity(adressType.getCity());
						delAdr.setState(adressType.getState());
						delAdr.setCounty(adressType.getCounty());

						del.setDeliveryAddress(delAdr);
					} else {
						del.setDeliveryAddress(cust.getVisitAddress());
					}

					// Each business hour names a day, and its stored row is loaded first to choose
					// between update ('U') and insert ('I'). Sending both times keeps the hour,
					// sending fewer removes that day's row; days outside 1 to 7 fail with ABS005,
					// an end before the start with CUS097, while equal times pass. Entries without
					// a day are skipped.
					if (!(delType.getBusinessHours() == null)) {
						List businessHours = delType.getBusinessHours();

						Iterator businessHoursIt = businessHours.iterator();
						ArrayList openningHours = new ArrayList();
						while (businessHoursIt.hasNext()) {
							BusinessHoursType businessHour = (BusinessHoursType) businessHoursIt.next();
							Time startTime = null;
							Time endTime = null;
							boolean storeOpeningHour = false;

							if (businessHour.getBusinessHoursDay() != null) {
								int day = businessHour.getBusinessHoursDay().intValue();

								DeliveryPointOpeningHour deliveryHour = new DeliveryPointOpeningHour();
								deliveryHour.setDeliveryPoint(del);
								deliveryHour.setDay(new Day(day));

								try {
									// Load the existing opening hour
									pdDeliveryPointOpeningHour.load(deliveryHour);
									// If there are result
									storeOpeningHour = true;
								} catch (ServerArchipelException ex) {
									// If no record in database
									storeOpeningHour = false;
								}

								// Add or update mode; without both times the
								// opening hour is removed
								if (!(businessHour.getStartTime() == null) && !(businessHour.getEndTime() == null)) {
									startTime = convertFromTimeTypeToTime(businessHour.getStartTime());
									endTime = convertFromTimeTypeToTime(businessHour.getEndTime());
								} else {
									pdDeliveryPointOpeningHour.remove(deliveryHour);
									continue;
								}

								if (day <= 7 && day >= 1) {
									if (ABSUtil.compareTimes(endTime, startTime) < 0) {
										throw new ABSWebServiceException("CUS097", "",
												": BusinessHour.endTime < BusinessHour.startTime");
									}
									deliveryHour.setStartTime(startTime);
									deliveryHour.setEndTime(endTime);
									openningHours.add(deliveryHour);
									// if the xml element is correct: add or
									// update
									if (storeOpeningHour) {
										deliveryHour.setDbFlag('U');
									} else {
										deliveryHour.setDbFlag('I');
									}
								} else {
									throw new ABSWebServiceException("ABS005", "",
											" " + "BusinessHoursDay");
								}
							}
						}
						// Only hours with both times and a valid day end up in this list, and it
						// is set even when empty.
						del.setOpeningHours(openningHours);
					}

					// A break is set only when both times are sent and the end is not before the
					// start; a start alone is ignored, and an end before the start gives CUS097.
					if (!(delType.getBreakStartTime() == null)) {

						Time breakStartTime = convertFromTimeTypeToTime(delType.getBreakStartTime());
						if (!(delType.getBreakEndTime() == null)) {
							Time breakEndTime = convertFromTimeTypeToTime(delType.getBreakEndTime());
							if (!(ABSUtil.compareTimes(breakEndTime, breakStartTime) < 0)) {
								del.setBreakStartTime(breakStartTime);
								del.setBreakEndTime(breakEndTime);
							} else {
								throw new ABSWebServiceException("CUS097", "",
										": breakEndTime < breakStartTime");
							}
						}
					}
				}

				try {
					// Update stores, add creates and takes the new ID for the response; any
					// exception becomes the generic Error.
					if (isUpdateMode(header, deliveryPointID)) {
						pdDeliveryPoint.store(del);
					}
					if (isAddMode(header, deliveryPointID)) {
						deliveryPointID = pdDeliveryPoint.create(del);
					}
				} catch (Exception e) {
					if (levelLog != 2) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
					throw new ABSWebServiceException("Error", "", "Error while storing.");
				}

				if (isRetrieveMode(header, deliveryPointID)) {
					responseArray.add(del);
				} else {
					responseArray.add(Long.valueOf(deliveryPointID));
				}

			}

			// For delivery points the mode flag is read with -1 rather than an entry's ID.
			response = ProcessDeliveryPoint.convertToXML(responseArray, isRetrieveMode(header, -1));
			Transaction.commit();
		} catch (ABSWebServiceException webEx) {
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();

			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		}

		finally {
			// As in the other methods, a failed request gets an XML body built from a null list
			// when logging is on, then the log is written and a failure of the log step is only
			// recorded.
			if ((createWebServiceLog) && (response == null || response.equals(""))) {
				try {
					response = ProcessDeliveryPoint.convertToXML(null, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		return response;
	}
}
