/*
 * Serves the route assistant mobile app's two main calls. The download builds one
 * MobileDeviceDataDTO holding configuration, routes with their stops, invoices and safety checks,
 * customer, contact, garment and container data, and reference lists. The upload sorts the
 * device's TransactionDTO list into buckets by type code and hands each bucket to its own
 * processor in a fixed order. In a download, exportAllRoutesData must run first, because it fills
 * routeControlList, allStopsForAllRoutes, minRouteDate and currentRouteControl_Id, which later
 * steps read. On upload, stop transactions are first stored as RouteTransaction rows and then read
 * back from the database by process status, so the stop processors work on stored rows rather than
 * on the DTOs. As a prototype-scoped Spring bean, each lookup gets its own instance, and with it
 * its own copy of this per-call state.
 */
package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.SelectionCriteria;
import java.util.Iterator;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dto.ra.TransactionDTO;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.DeliveryOrPickUp;
import java.util.Base64;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.ra.ContainerTypeDTO;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.util.InternalImage;

/**
 * Prototype scope gives every container lookup a fresh instance. This matters because the fields
 * below carry state from one step of a call to the next.
 */
@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * Invoice count for the stops of the route being exported. exportAllRoutesData resets it to 0
	 * for each route, and exportAllStopsPerRoute adds each stop's invoice count to it.
	 */
	private int noOfInv;
	/**
	 * Stops of the current route that have a departure time and no reason code. It is zeroed
	 * before each call to determineSettledAndUndeliveredStops, which only increments it.
	 */
	private int settledStops;
	/**
	 * Stops of the current route that have both a departure time and a reason code. It is zeroed
	 * together with settledStops.
	 */
	private int undeliveredStops;
	/**
	 * Route controls of the employee at this plant, loaded by exportAllRoutesData. The customer
	 * lookup for app versions below 800, the garment ID export and exportAllContainerData read it
	 * later, so they must run after the route export.
	 */
	private List<RouteControl> routeControlList;
	/**
	 * Stops of every exported route, appended route by route. downloadAllData turns this list into
	 * the stop list string for the soil count and delivery export. The list is never cleared, so
	 * it is only meaningful for one call per instance.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<>();
	/**
	 * Starts at the system maximum date and is lowered to the earliest driving date among the
	 * exported routes. Date-bound queries later in the download therefore cover all downloaded
	 * routes. Example: routes driven on day 5 and day 3 leave it at day 3.
	 */
	protected Date minRouteDate = ABSUtil.getABSMaxDate();
	/**
	 * ID of the last route control handled by the export loop. After the loop it holds the last
	 * entry of routeControlList, and that value is passed to the wearer export.
	 */
	private long currentRouteControl_Id;

	/**
	 * Builds the whole data set for the device in a fixed order: validation and app version check,
	 * configuration, routes, customer-keyed data using customerIDList, reference lists, and
	 * finally the device update. A WebServicesException from the route export is not thrown but
	 * returned as the response's error code. Other failures are logged and rethrown. The finally
	 * block writes the end line and closes the log on every exit, including the early return.
	 */
	public MobileDeviceDataDTO downloadAllData(final String appVersion, String operationName, String mobileUser,
			final String plantCode, final String mobileDeviceCode) throws WebServicesException, Exception {

		final MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();

		// Customer IDs of the downloaded routes. The list stays null when no customers are found,
		// and that null is passed unchanged to every later customer-keyed query.
		List<Long> customerIDList = null;
		// Filled only when garment ordering is on. updateCustomersWithMaxWearersReached reads it
		// and returns without changes while it is null or empty.
		List<Long> custIDsWithMaxPermWearers = null;

		try {
			// Set before validation so the device code is already on the instance when
			// validateRequest and the log lines run.
			this.mobileDeviceCode = mobileDeviceCode;
			// Validate request
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// getRAVersion parses this field, so it must be set before the first version check
			// below.
			this.versionPDA = appVersion;

			// Parsed once here. Later blocks call getRAVersion again, which parses the same string
			// and yields the same value.
			final double raVersion = getRAVersion();
			
			// Devices whose app version the version check rejects get a log line and then a
			// WebServicesException with code 998.
			if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
				writeMessage("Route Assistant Android application version: " + appVersion
						+ " too old and is not compatible with this ABSSolute version!");
				throw new WebServicesException("998");
			}

			// Plant name and address fields are sent only when both the plant and its address
			// exist; otherwise they stay unset in the response.
			if (this.plant != null && this.plant.getAddress() != null) {
				mobileDeviceDataResponse.setPlantName(this.plant.getName());
				mobileDeviceDataResponse.setPlantAddress(this.plant.getAddress().getStreet());
				mobileDeviceDataResponse.setPlantCity(this.plant.getAddress().getCity());
				mobileDeviceDataResponse.setPlantState(this.plant.getAddress().getState());
			}

			mobileDeviceDataResponse.setMobileDeviceID(this.mobileDevice.getID());
			mobileDeviceDataResponse.setAbssoluteVersion(AppServer.getInstance().getServerVersion(false, false));
			// The system user is looked up by the login name the device sent, and its ID is
			// returned to the app.
			final SysUserProfile sysUserProfile = pdSYSUser.findSysUser(mobileUser);
			mobileDeviceDataResponse.setSystemUserID(sysUserProfile.getID());

			// An empty log line separates this call from earlier entries in the same log.
			writeMessage("");
			writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode
					+ " mobile device " + mobileDeviceCode);

			writeMessage("RA version: " + versionPDA);
			
			// Configuration
			writeMessage("Start loading configs", 2);
			
			// Each helper bean gets the plant and this call's log before use, so its messages land
			// in the same log as this method's.
			RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
			raConfig.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
			
			// The configuration export is chosen by the parsed app version and the device ID.
			mobileDeviceDataResponse.setConfigurationList(
					raConfig.exportConfigurationInfoForMobileUser(raVersion, this.mobileDevice.getID()));
			
			// The unique ID configurations are read with the pack type value 3 passed here.
			mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(3));
			
			writeMessage("End loading configs", 2);
			// End Configuration

			// Route Info
			writeMessage("Start loading routes, stops, invoices", 2);

			List<RouteDTO> routeControlDTOList;
			// A WebServicesException from the route export, such as the one thrown when the
			// employee has no routes, ends the download here. Its error code goes into the
			// response, and the response is returned instead of thrown.
			try {
				routeControlDTOList = this.exportAllRoutesData(mobileDeviceDataResponse);
				mobileDeviceDataResponse.setRouteList(routeControlDTOList);
			} catch (WebServicesException wex) {
				mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
				return mobileDeviceDataResponse;
			}

			// Built only after the route export, because allStopsForAllRoutes is filled inside it.
			String stopsPerRouteString = getStopListStringFromAllRoutesToDownload(allStopsForAllRoutes); 
			
			writeMessage("End loading routes", 2);
			// End Route Info

			if (getRAVersion() >= 800) {
				// Customer Info
				writeMessage("Start loading customers ", 2);
				
				RAMobileOffCycle raMobileOffCycle = Main.getBean(RAMobileOffCycle.class);
				raMobileOffCycle.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
				// minRouteDate is already lowered to the earliest driving date here, so the
				// customer export covers all downloaded routes.
				List<CustomerDTO> customerList = raMobileOffCycle.exportAllCustomers(routeControlDTOList, mobileDevice, minRouteDate);
				mobileDeviceDataResponse.setCustomersList(customerList);
				if (customerList != null && !customerList.isEmpty()) {
					// IDs come from the exported DTOs, so the later customer-keyed queries see
					// exactly the exported customers.
					customerIDList = customerList.stream().map(CustomerDTO::getId).collect(Collectors.toList());
				}
				writeMessage("End loading customers", 2);
	        }
	        else {
	            // routeControlList was filled by exportAllRoutesData above, so this branch depends
	            // on that call having run.
	            List<Customer> custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(routeControlList);
	            if (custFromAllRoutesToDownload != null && !custFromAllRoutesToDownload.isEmpty()) {
                    customerIDList = custFromAllRoutesToDownload.stream().map(PersistentObject::getID).collect(Collectors.toList());
	            }
	        }

			// Reason Codes
			writeMessage("Start loading reason codes", 2);
			// Reason codes and gain/lost reasons are sent as one list; see
			// exportAllReasonCodesData for how the two sources are told apart.
			mobileDeviceDataResponse.setReasonCodesList(this.exportAllReasonCodesData());
			writeMessage("End loading reason codes", 2);
			// End Reason Codes

			// Statement Info
			writeMessage("Start loading Statements", 2);
			// Statements, open invoices, contacts, delivery points and the garment lists below all
			// use the same customerIDList, which may be null.
			mobileDeviceDataResponse.setStatementList(pdStatement.getStatemens(customerIDList));
			writeMessage("End loading Statements", 2);
			// End Statement Info

			// AR Transactions (Open Invoice) Info
			writeMessage("Start loading OpenedInvoices", 2);
			mobileDeviceDataResponse.setOpenInvoiceList(pdARTransaction.getOpenedInvoices(customerIDList));
			writeMessage("End loading OpenedInvoices", 2);
			// End AR Transactions (Open Invoice) Info

			// Container types and containers
			if (this.hasKNTModuleActive && this.hasRAContainerModule && this.containerRecordingActive) {
				writeMessage("Start loading container types", 2);
				mobileDeviceDataResponse.setContainerTypeList(this.exportAllContainerTypesData());
				mobileDeviceDataResponse.setContainerList(this.exportAllContainerData());
				writeMessage("Start loading container types", 2);
			}

			// Contact Info
			writeMessage("Start loading Contact Categories, Causes, Resolutions and Phrases", 2);
			// Each contact reference export returns an empty list rather than null when its load
			// fails, so these setters always get a list.
			mobileDeviceDataResponse.setContactResolutionsList(this.exportAllContactResolutionsData());
			mobileDeviceDataResponse.setContactCategoriesList(this.exportAllContactCategoriesData());
			mobileDeviceDataResponse.setContactCausesList(this.exportAllContactCausesData());
			mobileDeviceDataResponse.setContactPhrasesList(this.exportAllContactPhrasesData());
			writeMessage("End loading Contact Categories, Causes, Resolutions and Phrases", 2);

			// Contact Person Functions
			writeMessage("Start loading Contact Person Functions", 2);
			mobileDeviceDataResponse.setContactPersonFunctionsList(this.exportAllContactPersonFunctionsData());
			writeMessage("End loading Contact Person Functions", 2);

			// Contacts / Contact Persons
			writeMessage("Start loading Contacts and Contact Persons", 2);
			// Contact persons and contacts are limited to the downloaded customers.
			mobileDeviceDataResponse.setContactPersonList(pdContactPerson.getContactPersonsForRA(customerIDList));
			mobileDeviceDataResponse.setContactList(pdContact.getContactsForRA(customerIDList));
			writeMessage("End loading Contacts and Contact Persons", 2);
			// End Contact Info

			// Consumption Points
			writeMessage("Start loading Consumption Points per Customer", 2);
			// The list stays unset in the response when the export returns null (no customers) or
			// an empty list.
			List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
			if (distributionPointList != null && distributionPointList.size() > 0) {
				mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
			}
			writeMessage("End loading Consumption Points per Customer", 2);
			// End Consumption Points

			// Delivery Points
			writeMessage("Start loading Delivery Points per Customer", 2);
			// Delivery points are read in one query for all downloaded customers.
			mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
			writeMessage("End loading Delivery Points per Customer", 2);
			// End Delivery Points

			// Garment and wearer objects
			writeMessage("Start loading garment part", 2);
			// Department, customer product and consumption point product lists are limited by
			// minRouteDate, so they cover the earliest downloaded route.
			mobileDeviceDataResponse.setTransTypeReasonList(pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA());
			mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(customerIDList, this.minRouteDate));
			mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA());

			// Kept in the inherited field because setContractsData is called on the same helper
			// further down.
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
			// The customer product list depends on plant and minRouteDate as well as on the
			// customer IDs.
			mobileDeviceDataResponse.setCustomerProductList(raMobileContractManagement.getAllCustomerPlpcForRA(customerIDList, this.plant, this.minRouteDate));
			mobileDeviceDataResponse.setEmblemTemplateList(pdEmblemTemplate.getAllEmblemTemplatesForRA(customerIDList));
			mobileDeviceDataResponse.setConsumpPointProdList(pdDistributionPoint.getAllConsumptionPointProductsForRA(customerIDList, this.minRouteDate));

			// Garment ordering
			if (this.garmentOrdering) {
				RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
				raGarmentOrdering.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
				mobileDeviceDataResponse.setWearerFunctionList(pdWearerFunction.getAllWearerFunctionsForRA(customerIDList));
				mobileDeviceDataResponse.setLockerList(pdLocker.getAllLockersForRA(customerIDList));
				mobileDeviceDataResponse.setStandardInventoryList(pdStandardInventory.getAllStandardInventoryForRA(customerIDList));

				// The narrowed list from this call, not customerIDList, drives the wearer and
				// inactive wearer exports that follow.
				custIDsWithMaxPermWearers = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, this.minRouteDate);
				// currentRouteControl_Id holds the last route control handled by the route export
				// loop.
				mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(custIDsWithMaxPermWearers, this.minRouteDate, currentRouteControl_Id));
				mobileDeviceDataResponse.setInactiveWearerList(raGarmentOrdering.exportInactiveWearersForRA(custIDsWithMaxPermWearers, this.minRouteDate));
				// Garment IDs are chosen per loaded route control and app version.
				mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(routeControlList, raVersion, this.minRouteDate));
				mobileDeviceDataResponse.setFlagList(pdFlag.getAllFlagsForRA());

			}

			writeMessage("End loading garment part", 2);
			// End Garment and wearer objects

			// delivery pick up info
			if (this.getWISBasisModule()) {
				writeMessage("Start loading delivery part", 6);
				RAMobileDelivery raDeliv = Main.getBean(RAMobileDelivery.class);
				raDeliv.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
				raDeliv.createSoilCount(allStopsForAllRoutes);
				mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(stopsPerRouteString));
				writeMessage("End loading delivery part", 6);
			}
			// End delivery pick up info
			// relief driver info
			if (this.hasReliefDriver) {
				writeMessage("Start loading relief drivers", 6);
			    List<Employee> employees = pdEmployee.getAllReliefDriversForExportToPDA(this.plant);
			    List<ReliefDriverDTO> reliefDrivers = new ArrayList<>();

			    employees.forEach(e -> reliefDrivers.add(ReliefDriverDTO.ReliefDriverMapper.convert(e)));
			    
				mobileDeviceDataResponse.setReliefDriversList(reliefDrivers);
				writeMessage("End loading relief drivers", 6);
			}
			// relief driver info end
			// Status info
			writeMessage("Start loading statuses", 6);
			// Statuses, modification groups, modifications, grades and first delivery schemes are
			// plain reference lists, sent without customer filtering.
			mobileDeviceDataResponse.setStatusList(pdStatus.retrieveStatusListForRA(this.plant));
			writeMessage("End loading statuses", 6);
			// End status info
			// Modification group info
			writeMessage("Start loading modification groups", 6);
			mobileDeviceDataResponse.setModificationGroupList(pdModificationGroup.getAllModificationGroupsForRA());
			writeMessage("End loading modification groups", 6);
			// End modification group
			// Modification info
			writeMessage("Start loading modification", 6);
			mobileDeviceDataResponse.setModificationList(pdModification.getAllModificatiosForRA());
			writeMessage("End loading modification", 6);
			// End modification
			// Grade info
			writeMessage("Start loading grade list", 6);
			mobileDeviceDataResponse.setGradeList(pdQualityGrade.getAllGradesForRA());
			writeMessage("End loading grade list", 6);
			// End grade

			writeMessage("Start loading first delivery scheme list", 6);
			mobileDeviceDataResponse.setFirstDeliverySchemeList(pdFirstDeliveryScheme.getAllFirstDeliverySchemesForRA(this.plant.getID()));
			writeMessage("End loading first delivery scheme list", 6);

			// contract related data
			writeMessage("Start loading contracts, products and sizes data", 6);
			// Writes the contract, product and size lists straight into the response, using the
			// helper created in the garment block.
			raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, this.minRouteDate, this.plant.getID(), routeControlDTOList);
			writeMessage("End loading contracts, products and sizes data", 6);
			// end of contract related data

			// delivery frequency data
			writeMessage("Start loading deliveryFrequncies", 6);
			// Delivery frequencies are sent in full.
			mobileDeviceDataResponse.setDeliveryFrequencyList(pdDeliveryScheme.getAllDeliveryFrequencies());
			writeMessage("End loading deliveryFrequncies", 6);
			// end of delivery frequency data

			if (getRAVersion() >= 800) {
				updateCustomersWithMaxWearersReached(mobileDeviceDataResponse, custIDsWithMaxPermWearers);
	        }
			
			// only for backward compatibility 
			if (raVersion < 400) {
				updateRouteControlsStatus(routeControlDTOList);
			}

			// Stores the app version on the device and clears its initial-load flag. This is
			// reached only when every export succeeded.
			this.updateMobileDevice(this.versionPDA);
			// OK marks a complete download; the early return carries the route export's code
			// instead.
			mobileDeviceDataResponse.setErrorCode("OK");
			return mobileDeviceDataResponse;

		} catch (final Exception ex) {
			// WebServicesExceptions are rethrown without an extra error entry; only other
			// exceptions are logged here first.
			if (!(ex instanceof WebServicesException)) {
			writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
			}
			throw ex;
		} finally {
			// The end time is logged for both successful and failed calls.
			final Timestamp today = new Timestamp(System.currentTimeMillis());
			writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));
			// The log is closed on every exit path, including the early return inside the try.
			if (this.raLog != null) {
				this.raLog.close();
			}
		}

	}

	/**
	 * Sets tooManyWearers on each exported customer whose ID is absent from the list returned by
	 * the garment helper. With a null or empty list nothing changes. Example: a list of [1, 2]
	 * with customers 1, 2 and 3 flags only customer 3.
	 */
	private void updateCustomersWithMaxWearersReached(MobileDeviceDataDTO mdd,
			List<Long> custIDsWithMaxPermWearers) {
		
		if (custIDsWithMaxPermWearers == null || custIDsWithMaxPermWearers.isEmpty()) {
			return;
		}
		
		// The customer list set by the off-cycle export earlier in the download.
		List<CustomerDTO> customerList = mdd.getCustomersList();
		
		for (CustomerDTO customerDTO : customerList) {
			if (!custIDsWithMaxPermWearers.contains(customerDTO.getId())) {
				customerDTO.setTooManyWearers(true);
			}
		}
	}

	/**
	 * Parses the app version field as one number on each call. A value that is not a single plain
	 * number falls back to 1.0, so it fails every >= 800 check and passes the < 400 and < 800
	 * checks. Example: "812" gives 812.0, while "8.1.2" cannot be parsed and gives 1.0.
	 */
	private double getRAVersion() {
		double raVersion = 0;

		try {
			raVersion = Double.parseDouble(this.versionPDA);
		} catch (NumberFormatException nf) {
			writeError("Wrong format of RA version:" + this.versionPDA);
			raVersion = 1.0;
		}

		return raVersion;
	}

	/**
	 * Loads the route controls of the logged-in employee at this plant and turns each into a
	 * RouteDTO with totals, stops, safety checks and, when enabled, wearer accountability. Besides
	 * the returned list, it fills routeControlList, allStopsForAllRoutes, minRouteDate and
	 * currentRouteControl_Id for later steps. When there are no route controls it throws a
	 * WebServicesException with code ERR_ROUTE_002, which downloadAllData returns as the
	 * response's error code.
	 */
	public List<RouteDTO> exportAllRoutesData(final MobileDeviceDataDTO mobileDeviceDataDTO) throws WebServicesException, Exception {
		RouteDTO routeDTO;
		List<RouteDTO> routeDTOList = null;
		RouteControl rc = null;

		// RETRIEVE ROUTE INFO
		this.routeControlList = pdRouteControl.getRouteControlforPDA(this.emp.getEmployeeNumber(), this.plant.getID());

		// A null or empty list goes to the else branch and throws, so this method never returns an
		// empty list.
		if (routeControlList != null && routeControlList.size() != 0) {
			final ListIterator<RouteControl> routeIt = routeControlList.listIterator();
			List<Stop> stopsPerRoute = null;

			routeDTOList = new ArrayList<>();

			while (routeIt.hasNext()) {
				// Each route control's ID is kept in the field as the loop advances, so the field
				// ends with the last one.
				rc = routeIt.next();
				currentRouteControl_Id = rc.getID();
				
				// With the KNT module active, the stops' e-mail status is refreshed first. The
				// route's usage report flag is then set to 1 if any stop still needs a PDF, and to
				// 0 otherwise.
				if (this.hasKNTModuleActive) {
			        pdStop.updateEmailStatusForStops(rc.getID());
			        boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			        pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), (b) ? 1 : 0);

			    }
				
				routeDTO = new RouteDTO();
				// Reset for each route; exportAllStopsPerRoute adds to it.
				noOfInv = 0;

				// The route control ID goes back to the app as the original route ID; later upload
				// transactions refer to routes by this ID.
				routeDTO.setOriginalRouteID(rc.getID());
				routeDTO.setDrivingDate(ABSUtil.fromDateToLong(rc.getDrivingDate()));
				routeDTO.setOriginalDrivingDate(ABSUtil.fromDateToLong(rc.getOriginalDrivingDate()));
				// Keeps the earliest driving date seen. Because the field starts at the maximum
				// date, the first route always lowers it.
				if (rc.getDrivingDate().compareTo(this.minRouteDate) == -1) {
	                this.minRouteDate = rc.getDrivingDate();
	            }
				routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
				// The route code is sent only when route sorting is on.
				if (this.hasRouteSorting) {
			        routeDTO.setRouteCode(rc.getRoute().getRouteCode());
			    }
				routeDTO.setRouteDescription(rc.getRoute().getDescription());
				routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
				routeDTO.setRouteManName(rc.getDriver().getName());
				routeDTO.setTruckCode(rc.getTruck().getCode());
				routeDTO.setTruckDescription(rc.getTruck().getDescription());
				// Each route total sent to the app is the sum of its charge part and its
				// cash-on-delivery part. The adjustments total adds the plus and minus adjustment
				// totals of both kinds as stored.
				routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
				routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj()
						+ rc.getTotalChargeMinusAdj() + rc.getTotalCodMinusAdj());
				routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() + rc.getTotalCodUndelivered());
				routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt());
				// Collections add the charge collections to the cash collected.
				routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections() + rc.getTotalCashCollected());

				// Voucher and expense amounts are sent as stored, so the app starts from the
				// values of any earlier upload.
				routeDTO.setVoucherAmount(rc.getVoucherAmount());
				routeDTO.setParking(rc.getExpenseparking());
				routeDTO.setTolls(rc.getExpensetolls());
				routeDTO.setFuel(rc.getExpensefuel());
				routeDTO.setRepair(rc.getExpenserepair());
				routeDTO.setFood(rc.getExpensefood());
				routeDTO.setLodging(rc.getExpenselodging());

				// Start mileage is read through getMileagePrevDay with the truck code and driving
				// date, not taken from the route control.
				routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));

				// Call method and get stop info for hht
				stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, this.getModuleNav());
				
				// collect all stops for all RCs
				allStopsForAllRoutes.addAll(stopsPerRoute);

				// loadStopInfoForHHT's result is used without a null check, so both the addAll
				// above and this count need a list. An empty list counts as 0.
				final int totalStopsNo = (stopsPerRoute.isEmpty()) ? 0 : stopsPerRoute.size();
						
				routeDTO.setTotalStops(totalStopsNo);

				// Both counters are zeroed first because determineSettledAndUndeliveredStops only
				// adds to them.
				settledStops = 0;
				undeliveredStops = 0;
				this.determineSettledAndUndeliveredStops(stopsPerRoute);

				routeDTO.setSettledStops(settledStops);
				routeDTO.setUndeliveredStops(undeliveredStops);

				// The DTO is added before its stops, safety checks and accountability are filled
				// in; those are set on the same object afterwards.
				routeDTOList.add(routeDTO);

				// The log line shows the route code only when route sorting is on.
				writeMessage("Export Route " + rc.getRoute().getRouteNumber() + (this.hasRouteSorting ? " with code " + routeDTO.getRouteCode() : " ") + sdftLogUS.format(rc.getDrivingDate()));
				writeMessage("Route has " +  totalStopsNo + " stops ");

				// Export of Stop Info
				writeMessage("Start loading stops", 6);
				// Stops are exported after the counts. A failure inside returns null, and the
				// route is then sent without a stop list.
				final List<StopDTO> stopDTOList = this.exportAllStopsPerRoute(stopsPerRoute, rc);

				if (stopDTOList != null && !stopDTOList.isEmpty()) {
					routeDTO.setStopList(stopDTOList);
				}
				writeMessage("End loading stops", 6);
				// End export of Stop Info

				// Export of Safety Info

				writeMessage("Start loading safetys", 6);
				// Safety checks come from the route's truck; null means none are due or loading
				// failed.
				final List<SafetyDTO> safetyDTOList = this.exportSafetyChecksPerRoute(rc);
				if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
					routeDTO.setSafetyList(safetyDTOList);
				}
				writeMessage("End loading safetys", 6);
				// End export of Safety Info

				// export of wearer accountability
				if (this.isShowAccountability()) {
	                writeMessage("Start loading wearerAccountability", 6);

	                // A null stop list passes null customer IDs on to the helper.
	                List<Long> customerIDList = (stopDTOList != null) ? 
	                        stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList()) : null;
                    
                    RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                    // The helper gets this instance's maximum wearer setting before it narrows the
                    // customer list.
                    raGarmentOrdering.setMaxWearersPDA(this.getMaxWearersPDA());
	                customerIDList = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, rc.getDrivingDate());

	                List<DeliveryDateDTO> wearerAccountabilityList = 
	                        pdWearerAccountabilityHist.getWearerAccoutabilityHistForRa(customerIDList, raShowAccForLastXDays, rc.getDrivingDate());

	                if (wearerAccountabilityList != null && !wearerAccountabilityList.isEmpty()) {
	                    routeDTO.setWearerAccountabilityList(wearerAccountabilityList);
	                }
	                
	                writeMessage("End loading wearerAccountability");
	            }
				// end of export of wearer accountability
			}
			
		} else {
			// The log shows -1 as device code when no device is set.
			writeMessage("No new information to download to PDA with code " + ((this.mobileDevice != null) ? this.mobileDevice.getCode() : -1)
					+ " for employee number " + this.emp.getEmployeeNumber());
			throw new WebServicesException("ERR_ROUTE_002");

		}
		return routeDTOList;
	}

  /**
   * Counts only stops that have a departure time: without a reason code they count as settled,
   * with one as undelivered. Stops without a departure time and null entries count in neither.
   * Example: three departed stops, one of them with a reason code, plus one stop not yet visited
   * give 2 settled and 1 undelivered.
   */
  private void determineSettledAndUndeliveredStops(List stopsPerRoute) {

    Iterator it = stopsPerRoute.iterator();

    Stop stop = null;

    while (it.hasNext()) {
      stop = (Stop) it.next();
      if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() == null) {
        settledStops++;
      } else if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() != null) {
        undeliveredStops++;
      }
    }
  }

  /**
   * Sends garment reason codes and gain/lost reasons as one list. A failed load of either source
   * is logged and that part is left empty, so the other part is still sent.
   */
  public List<ReasonCodeDTO> exportAllReasonCodesData() {
    List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>();
    List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
    List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();
    try {
      reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
    } catch (Exception ex) {
      writeError("Error on loading Reason Codes", ex);
    }

    try {
      gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
    } catch (Exception ex) {
      writeError("Error on loading Reason Codes", ex);
    }

    // Each reason code becomes one DTO whose flags are derived from the reason's own settings.
    for (ReasonCode rc : reasonCodes) {

      ReasonCodeDTO reasonCode = new ReasonCodeDTO();
      boolean undelivReason = false;
      // With settlement active, a reason is undeliverable when its invoice adjustment value is 1;
      // otherwise the customer undelivered flag decides.
      if (getSettlementActive()) {
        undelivReason = (rc.getInvoiceAdjustment() == 1);
      } else {
        undelivReason = rc.isCustomerUndelivered();
      }
      reasonCode.setReasonCode_ID(rc.getID());
      reasonCode.setCode(rc.getCode());

      // Descriptions use the session's current language, or an empty string when none exists in
      // it.
      reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
      // Reason code flags go to the app as the strings "true" or "false" from String.valueOf,
      // while the gain/lost entries below use "N".
      reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
      // A reason counts for inventory when it is either a garment or a linen reason.
      reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
      reasonCode.setLossChargeReason(String.valueOf(false));
      reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
      // An ordering reason needs both the linen flag and a non-zero inventory trigger.
      reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
      // The cancel-invoice option is passed on only for reasons with invoice adjustment 1; all
      // others send 0.
      reasonCode.setUndeliverableOption(rc.getInvoiceAdjustment() == 1 ? rc.getCancelInvoice() : 0);
      reasonCode.setFirstIssueReason(rc.isFirstIssue());
      reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
      adjustmentReasonDTOList.add(reasonCode);
    }
    // Gain/lost reasons carry no reason code flags and are marked only by their G or L type.
    for (GainLostReason gainLostReason : gainLostReasons) {
      ReasonCodeDTO reasonCode = new ReasonCodeDTO();

      // gain/lost reasons are exported with negative IDs
      reasonCode.setReasonCode_ID(gainLostReason.getID() * (-1L));
      reasonCode.setCode(gainLostReason.getCode());

      reasonCode.setDescription(getDescriptionToExport(gainLostReason, session.getCurrentLanguage()));
      reasonCode.setUndeliverableReason("N");
      reasonCode.setInventoryReason("N");
      reasonCode.setLossChargeReason("N");
      reasonCode.setBillingReason("N");
      reasonCode.setOrderingReason("N");
      reasonCode.setUndeliverableOption(0);
      reasonCode.setFirstIssueReason(false);
      // G for gain reasons, L for all others.
      reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
      adjustmentReasonDTOList.add(reasonCode);
    }
    return adjustmentReasonDTOList;
  }

  /**
   * Builds one StopDTO per non-null stop: address, contact, delivery point, status, GPS position,
   * instructions, invoices when settlement is on, containers, packing notes, soil ticket lines and
   * a StopDataDTO with payment and financial data. It also adds each stop's invoice count to
   * noOfInv. Any exception ends the loop, and the whole route then gets null instead of a partial
   * list.
   */
  private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc) {
    List<StopDTO> stopDTOList = null;
    ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
    List invoicesPerStop = null;
    StopDTO stopDTO = null;
    Stop stop = null;
    try {
      while (stopIt.hasNext()) {
        stop = stopIt.next();
        // Null entries in the stop list are skipped and produce no DTO.
        if (stop == null) {
          continue;
        }
        writeMessage(
          "Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "),
          6);

        // Links the stop to the route control being exported before the stop is passed to the
        // lookups below.
        stop.setRouteControl(rc);
        stopDTO = new StopDTO();
        stopDTO.setOriginalID(stop.getID());
        stopDTO.setStopNumber(stop.getStopNumber());
        // With route sorting, route code check 2 and a route code present, the stop's route stop
        // code is sent with the first occurrence of the route code removed. Example: route code R1
        // and stop code R1017 give 017. replaceFirst treats the route code as a regular
        // expression.
        if (hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null && stop.getRouteStop() != null) {
          stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID()).replaceFirst(rc.getRoute().getRouteCode(), ""));
        }
        // Customer name, number and ID are read from the stop's customer, so every stop is
        // expected to have one.
        stopDTO.setCustomerName(stop.getCustomer().getName());
        stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
        stopDTO.setCustomerID(stop.getCustomer().getID());

        // The delivery point's address takes precedence over the customer's visit address.
        if (stop.getDeliveryPoint() != null) {
          stopDTO.setCustomerAddress1(stop.getDeliveryPoint().getDeliveryAddress().getStreet());
          stopDTO.setCustomerAddress2(stop.getDeliveryPoint().getDeliveryAddress().getStreet2());
          stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity());
          stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState());
          stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode());
        } else {
          stopDTO.setCustomerAddress1(stop.getCustomer().getVisitAddress().getStreet());
          stopDTO.setCustomerAddress2(stop.getCustomer().getVisitAddress().getStreet2());
          stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity());
          stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState());
          stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode());
        }
        

        // Contact person fields stay unset when the stop has no contact person.
        if (stop.getContactPerson() != null) {
          stopDTO.setContactPersonName(stop.getContactPerson().getName());
          stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone());
          stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone());
        }

        DeliveryPoint dp = null;
        RouteStop rs = null;
        // Delivery point description and signature barcode come from the stop's own delivery point
        // if it has one, otherwise from the delivery point of its route stop. With neither, both
        // stay unset.
        if (stop.getDeliveryPoint() != null) {

          // A new object with only the ID is loaded, so the description and barcode come from the
          // stored delivery point record.
          dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
          pdDeliveryPoint.loadInfo(dp);
          stopDTO.setDeliveryPointDesc(dp.getDescription());
          stopDTO.setPovBarcode(dp.getSignatureBarcode());
        } else if (stop.getRouteStop() != null) {
          rs = new RouteStop(stop.getRouteStop().getID());
          pdRouteStop.loadInfo(rs);


          if (rs.getDeliveryPoint() != null) {
            stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
            stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
          }
        }

        // The ID of status code 3 of type IN, named cancelled here, is passed to the invoice query
        // together with the stop.
        long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());

        invoicesPerStop = pdInvoiceHeader.getInvoiceDTOsForPDAStop(stop, statusInvoiceCancelled);
        // A null invoice list adds 0 to the route's invoice count.
        noOfInv += ((invoicesPerStop != null) ? invoicesPerStop.size() : 0);

        // Status is chosen in this order: a reason code gives 2; otherwise a departure time gives
        // 1; otherwise no invoices gives 3; otherwise 0. Example: a stop with a departure time and
        // no reason code is 1 even if it has invoices.
        if (stop.getReasonCode() != null) {
          stopDTO.setStatus(2);
        } else if (stop.getDepartureTime() != null) {
          stopDTO.setStatus(1);
        } else if (invoicesPerStop == null || invoicesPerStop.size() == 0) {
          stopDTO.setStatus(3);
        } else {
          stopDTO.setStatus(0);
        }
        // App versions below 800 get the driving days of all routes for this customer and plant on
        // each stop.
        if (getRAVersion() < 800) {//SETTING FOR OLD VERSION
          String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), rc.getPlant().getID());
          stopDTO.setRouteDays(daysList);
        }

        // -1 stands for "no delivery point" in the signature lookup.
        long delPointID = -1;
        if (stop.getDeliveryPoint() != null) {
          delPointID = stop.getDeliveryPoint().getID();
        }
        // GPS comes from the most recent delivery signature that has both coordinates. Otherwise
        // it comes from the stored stop address coordinates, and if those are missing too, both
        // values are sent as empty strings.
        DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(), true);
        if (delSignature != null && delSignature.getGpsWidth() != null && delSignature.getGpsLength() != null) {
          stopDTO.setGPSWidth(delSignature.getGpsWidth());//most recent GPS
          stopDTO.setGPSLength(delSignature.getGpsLength());//most recent GPS
        } else {
          Address address = pdStop.getStopAddressCoordinates(stop.getID());
          if (address.getLatitude() != null && address.getLongitude() != null) {//stop GPS when address is saved
            stopDTO.setGPSWidth(address.getLatitude());
            stopDTO.setGPSLength(address.getLongitude());
          } else {
            stopDTO.setGPSWidth("");
            stopDTO.setGPSLength("");
          }
        }
        // Delivery instructions come from the stop's route list instructions, while driving
        // instructions come from the customer's route info.
        stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
        stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
        stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
        stopDTO.setNavigationHouseNr(stop.getHouseNav());
        stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());
        // Only Y is ever set; customers without loss charge leave the field at its default.
        if (stop.getCustomer().isChargeLossCharge()) {
          stopDTO.setChargeForLoss("Y");
        }

        // The loss charge tax type is worked out by the inherited helper for this stop.
        stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));

        // Full payment on delivery is sent only when the customer has billing info.
        if (stop.getCustomer().getCustomerBillingInfo() != null) {
          stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo().isFullPaymentOnDelivery());
        }
        // The list is created only when the first stop is added, so a route whose stops are all
        // null returns null.
        if (stopDTOList == null) {
          stopDTOList = new ArrayList<StopDTO>();
        }

        // Sum of the prebilled amounts of the exported invoices. It stays 0 unless the RAS module
        // and settlement are both on. Example: invoices prebilled at 40.0 and 15.5 give 55.5.
        double payAmount = 0;
        if (hasRASModule && settlementActive) {

          writeMessage("Start loading invoices", 6);
          List<InvoiceDTO> invoiceDTOList = exportAllInvoicesPerStop(invoicesPerStop);
          if (invoiceDTOList != null && invoiceDTOList.size() > 0) {
            stopDTO.setInvoiceList(invoiceDTOList);
            Iterator itInvoices = invoiceDTOList.iterator();
            InvoiceDTO invoice = null;
            while (itInvoices.hasNext()) {
              invoice = (InvoiceDTO) itInvoices.next();
              payAmount += invoice.getPrebilledAmount();
            }
          }
          writeMessage("End loading invoices", 6);
        }


        // Business hours go on each stop only for app versions below 800.
        if (getRAVersion() < 800) {
          writeMessage("Start loading business hours for stop", 6);
          stopDTO.setBusinessHoursDTO(this.exportAllBusinessHoursData(stop, null));
          writeMessage("End loading business hours for stop", 6);
        }

        // Packing note containers are sent under the same three container settings as in
        // downloadAllData.
        if (hasKNTModuleActive && hasRAContainerModule && containerRecordingActive) {
          writeMessage("Start loading packing note containers", 6);
          stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
          writeMessage("End loading packing note containers", 6);
        }

        writeMessage("Start loading packing notes for stop", 6);
        // Packing notes are sent for every stop, whatever the settings.
        stopDTO.setDeliveryNoteList(this.exportAllDeliveryNotesPerStop(stop));
        writeMessage("End loading packing notes stop", 6);


        writeMessage("Start loading soil ticket lines", 6);
        //get all soil ticket associated with this stop
        stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
        writeMessage("End loading soil ticket lines", 6);

        StopDataDTO stopDataDTO = new StopDataDTO();
        writeMessage("Start loading financial info for stop", 6);
        stopDataDTO.setPayThisAmount(payAmount);
        // Cash collected always starts at 0 on download.
        stopDataDTO.setTotalCashCollected(0);
        // The survey check uses today's date, not the route's driving date.
        stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(
          stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
        stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
        stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

        // App versions below 800 also get the payment method, aging buckets, open credit, last
        // credit payment, locker management and ranking on each stop.
        if (getRAVersion() < 800) {
          stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
          SelectionCriteria sc = new SelectionCriteria();
          // The open, customer and not_child_consolid conditions select the transactions the aging
          // amounts are taken from.
          sc.addCondition("open", 1, "null", 9);
          sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
          sc.addCondition("not_child_consolid", 1, "null", 9);

          ArrayList<ARTransaction> data = null;

          ARAgingControlDTO arAgingControlDTO = this.billingService.getFinancialAggingInformation(sc);
          stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
          stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
          stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
          stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
          stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
          stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());

          // These remain null or 0 when the query fails or returns nothing, and are sent that way.
          Date lastPaymentDate = null;
          double lastPaymentAmount = 0;
          String lastPaymentNumber = null;

          // most recent credit payment of the customer
          sc = new SelectionCriteria();
          sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
          sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
          sc.addCondition("DebitCredit", 1, "C", 9);
          try {
            // A failed query is logged with its message only, and the stop is still exported.
            data = pdARTransaction.getCollection(sc);
          } catch (Exception ex) {
            writeError(ex.getMessage());
          }

          if (data != null && data.size() != 0) {
            ARTransaction at = null;
            Iterator<ARTransaction> itAg = data.iterator();
            while (itAg.hasNext()) {
              at = itAg.next();
              // The loop keeps the transaction whose date compares later than the one held so far;
              // on equal dates the first one found stays.
              if (ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
                lastPaymentDate = at.getArtransactionDate();
                // The remittance number is taken only when the transaction has one.
                if (at.getRemitIdentification() != null) {
                  lastPaymentNumber = at.getRemitIdentification();
                }
                lastPaymentAmount = at.getAmount();
              }
            }

          }
          // The last payment date is sent as a long in the format fromDateToLong produces.
          stopDataDTO.setLastPaymentDate(ABSUtil.fromDateToLong(lastPaymentDate));
          stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
          stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
          writeMessage("End loading financial info for stop", 6);

          stopDataDTO.setLockerManagement(stop.getCustomer() != null ? stop.getCustomer().isLockerManagement() : false);
          stopDataDTO.setCustomerRanking(stop.getCustomer() != null && stop.getCustomer().getCustomerRanking() != null ? stop.getCustomer().getCustomerRanking().getRanking() : null);
        }
        // Emergency is always sent as true.
        stopDataDTO.setEmergency(true);
        // Stops without a route stop are sent with stop type 3.
        stopDataDTO.setStopType(stop.getRouteStop() != null ? stop.getRouteStop().getStopType() : 3);
        // The delivery note flag is the inverse of the customer's suppress-print setting, and null
        // when there is no customer.
        stopDataDTO.setdeliveryNote(stop.getCustomer() != null ? !stop.getCustomer().isSuppressPrintDelNote() : null);

        stopDTO.setStopData(stopDataDTO);

        // The damage charge tax type is worked out by the inherited helper for this stop.
        stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));

        stopDTOList.add(stopDTO);
        writeMessage("End loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stopDTO.getRouteStopCode() : " "),
          6);
      }

    } catch (Exception ex) {
      writeError("Error exportAllStopsPerRoute from ABSSolute ! ", ex);
      // Any failure discards the stops already built for this route.
      stopDTOList = null;
    }

    return stopDTOList;
  }

  /**
   * Turns a stop's invoice DTOs into the list sent to the app, adding the customer's minimum
   * invoice amount, country and state IDs, and the invoice lines. Invoices with more than five
   * special charge codes are skipped, since a line carries only five special charge slots. Returns
   * null for empty input or when nothing was added.
   */
  private List<InvoiceDTO> exportAllInvoicesPerStop(List invoicesPerStop) {

    if (invoicesPerStop == null || invoicesPerStop.size() == 0) {
      return null;
    }
    List<InvoiceDTO> invoiceDTOList = null;

    try {

      InvoiceDTO invoiceDTO = null;
      Customer customer = null;
      ArrayList allSpecialCharges = null;

      // The input comes from getInvoiceDTOsForPDAStop, so its elements are read as InvoiceDTO.
      ListIterator<InvoiceDTO> invoiceItr = invoicesPerStop.listIterator();
      List<InvoiceLineDTO> invoiceLineDTOList = null;

      while (invoiceItr.hasNext()) {

        invoiceDTO = invoiceItr.next();
        try {
          // Special charge codes are read per invoice header and passed to the line export.
          allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
        } catch (Exception ex) {
          writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);

        }
        // Example: an invoice with six special charge codes is logged and left out, while one with
        // five is exported.
        if (allSpecialCharges.size() > 5) {
          writeMessage("Invoice not exported!  There are more than 5 special charges.");
          continue;
        }
        // If the minimal-info lookup throws, this customer object with only its ID set is used for
        // the minimum amount and the IDs below.
        customer = new Customer();
        customer.setID(invoiceDTO.getCustomerID());
        try {
          customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
        } catch (Exception ex) {
          writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
        }
        invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());

        // 0 means no country or state; the suppress-state-tax lookup in the line export only runs
        // when both are above 0.
        invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
        invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);
        writeMessage("Start loading invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
        // Lines are exported with the invoice's special charge codes so each line can fill its
        // five slots.
        invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges);
        if (invoiceLineDTOList != null && invoiceLineDTOList.size() > 0) {
          invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
        }

        writeMessage("End loading invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);

        // The list is created only when the first invoice is added.
        if (invoiceDTOList == null) {
          invoiceDTOList = new ArrayList<InvoiceDTO>();
        }

        invoiceDTOList.add(invoiceDTO);

        writeMessage("Invoice " + invoiceDTO.getInvoiceNumber() + " is exported", 2);

      }
    } catch (Exception ex) {
      writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
    }

    return invoiceDTOList;

  }

	/**
	 * get safety checks that should be done on truck for specified route
	 * @param rc - route
	 * @return list of SafetyDTO, or null if there are none
	 */
	private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc)
	{
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
		
		try {
			//get safety checks per truck for this route.
			SelectionCriteria sc = new SelectionCriteria();
			// Safety checks are matched by the route's truck code and plant.
			sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
			sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
			ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
			
			if(checks==null) return null;
			
			Iterator it = checks.iterator();
			while(it.hasNext()){
				// Each check is added when it is due for this route's driving date.
				SafetyCheckPerTruck sct = (SafetyCheckPerTruck)it.next();			
				boolean addCheck = false;
				//if last check date is the max date
				if(ABSUtil.compareSQLDates(sct.getLastCheckDate(),ABSUtil.getABSMaxDate())==0)
				{
					// A last check date equal to the system maximum date always makes the check
					// due.
					addCheck = true;
				}else{
					// Otherwise the check is due when the driving date is on or after the last
					// check date plus 1, 7 or 30 days for daily, weekly or monthly frequency. Any
					// other frequency adds no days. Example: a weekly check last done on day 10 is
					// due for a route on day 17, but not on day 16.
					Date date = sct.getLastCheckDate();
					switch(sct.getSafetyCheck().getFrequency()){
						case 2: // MONTHLY
							date = ABSUtil.getDatePlusDays(date, 30);
							break;
						case 1: //WEEKLY
							date = ABSUtil.getDatePlusDays(date, 7);
							break;
						case 0: // DAILY
							date = ABSUtil.getDatePlusDays(date, 1);
							break;
					}
					
					//if driving date is not earlier than compared date 
					if(ABSUtil.compareSQLDates(rc.getDrivingDate(), date)>=0){
						addCheck = true;
					}
				}
				
				if(addCheck){
					safetyDTO = new SafetyDTO();
					safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
					safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
					// Due checks go to the app unanswered: not OK and no maintenance.
					safetyDTO.setOk(false);
					safetyDTO.setMaintenance(false);
					//create list if null
					if(safetyDTOList==null) safetyDTOList = new ArrayList<SafetyDTO>();
					safetyDTOList.add(safetyDTO);
				}
			}
			return safetyDTOList;
		} catch (Exception ex) {
			// Errors are logged, and whatever was built before the failure is returned.
			writeError("Error while exporting safetychecks!  "+ex.getMessage(), ex);
		}
		return safetyDTOList;
	}
	
	
	
	/**
	 * export all lines for this invoice
	 * 
	 * @param invoiceDTO invoice whose lines are exported
	 * @param invoiceSpecialCharges special charge codes of the invoice
	 * @return list of InvoiceLineDTO, or null if there are none
	 */
	private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO, ArrayList invoiceSpecialCharges){

		ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
		/*
		 * get all lines for this invoice
		 */
		SelectionCriteria invoiceLinesCriteria = new SelectionCriteria();
		// Lines are selected by the invoice header ID held in the DTO.
		invoiceLinesCriteria.addCondition("invoiceHeader", 1, Long.valueOf(invoiceDTO.getOriginal_id()), 9);

		ArrayList<InvoiceLine> invoiceLines = null;
		try {
			writeMessage("Start getCollection invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(), 6);
			// If loading fails, the error is logged and the method returns null, the same as for
			// an invoice without lines.
			invoiceLines = pdInvoiceLine.getCollection(invoiceLinesCriteria,false,false,false,false,false,true);
			writeMessage("End getCollection invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(), 6);
		} catch (ServerArchipelException ex) {
			writeError(ex.getMessage(), ex);
		}

		/*
		 * export all lines for this invoice
		 */
		Language plantLanguage = plant.getLanguage();
		InvoiceLineDTO invoiceLineDTO = null;
		InvoiceLine invoiceLine = null;
		InvoiceLineProduct invoiceLineProduct = null;
		InvoiceLineVarious invoiceLineVarious = null;

		if(invoiceLines != null && invoiceLines.size() > 0){
			// invoiceLineProduct and invoiceLineVarious are set only when the line is of that
			// subclass, and they are reset to null at the end of each pass, so one line's values
			// never carry into the next.
			for(Iterator<InvoiceLine>it=invoiceLines.iterator();it.hasNext();){
				invoiceLine = it.next();
				invoiceLineDTO = new InvoiceLineDTO();
				if(invoiceLine instanceof InvoiceLineProduct){
					invoiceLineProduct =  (InvoiceLineProduct)invoiceLine;
				}
				if(invoiceLine instanceof InvoiceLineVarious){
					invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
				}

				// The line's special charge codes are compared below with the invoice's codes to
				// fill the five slots; a failed load leaves every slot empty.
				ArrayList lineSpecialCharges = null;
				try {
					lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
				} catch (ServerArchipelException ex) {
					this.writeError(ex.getMessage(), ex);
				}

				invoiceLineDTO.setOriginal_id(invoiceLine.getID());
				invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
				// The line type description depends on plant language and module settings; see
				// setLineTypeDescription.
				this.setLineTypeDescription(plantLanguage, invoiceLineDTO, invoiceLine);
				invoiceLineDTO.setCode(invoiceLine.getCode());
				invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());

				// Product lines of type 1 with subtype 1 or 2 that belong to a wearer get the
				// product's short description followed by the wearer's full name; a null short
				// description gives an empty description. Example: short description Shirt and
				// wearer name W give "Shirt W". All other lines send their own description.
				if(invoiceLineProduct!=null && invoiceLineProduct.getProduct()!=null && invoiceLineProduct.getWearerEmployment()!=null && invoiceLineProduct.getWearerEmployment().getWearer() != null && invoiceLine.getInvoiceLineType().getID()==1 && (invoiceLineProduct.getInvoiceLineSubType()==1 || invoiceLineProduct.getInvoiceLineSubType()==2 )) {
					String shortDescription = null;
					shortDescription = invoiceLineProduct.getProduct().getShortDescription();
					invoiceLineDTO.setDescription(shortDescription == null ? "" : shortDescription + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
				} else {
					invoiceLineDTO.setDescription(invoiceLine.getDescription());
				}

				// Product lines send size code, finishing method code and wearer data, using empty
				// strings for anything missing; other lines send empty strings for all of them.
				if (invoiceLineProduct != null) {
					invoiceLineDTO.setSizeCode(invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode());
					invoiceLineDTO.setFinMethodCode(invoiceLineProduct.getFinishingMethod() == null ? "" : invoiceLineProduct.getFinishingMethod().getCode());

					if(invoiceLineProduct.getWearerEmployment()!=null){
						invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
						invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());

						// The locker text is the bank, a dash, and the locker number. A bank
						// without a locker number is sent without the dash, and without a bank
						// nothing is sent. Example: bank B and locker 12 give B-12.
						String bankLocker = "";
						if(invoiceLineProduct.getWearerEmployment().getLocker()!=null){
							bankLocker = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
							if (bankLocker == null) {
								bankLocker = "";
							}
							if(!"".equals(bankLocker) && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null ){
								bankLocker = bankLocker + "-";
								bankLocker = bankLocker + invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
							}
						}						
						
						invoiceLineDTO.setWearerLocker(bankLocker);
					}else{
						invoiceLineDTO.setWearerName("");
						invoiceLineDTO.setWearerLocker("");
					}
				}else{
					invoiceLineDTO.setSizeCode("");
					invoiceLineDTO.setFinMethodCode("");
					invoiceLineDTO.setWearerName("");
					invoiceLineDTO.setWearerLocker("");					
				}

				// The tax type is sent for every line kind.
				invoiceLineDTO.setTaxType(invoiceLine.getTaxType());

				// The billing method is also kept in a local, because the minimum line logic
				// further down reads it.
				long billingmethod = 0;
				if (invoiceLineProduct != null) {
					invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
					billingmethod = invoiceLineProduct.getBillingMethod();
				}else{
					invoiceLineDTO.setBillingMethod(0);
				}

				// The delivery scheme code is sent as the frequency code, or an empty string.
				if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
					invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
				} else {
					invoiceLineDTO.setFrequencyCode("");
				}

				//-999 quantities are sent as 0, except for line types 3 and 4
				if(invoiceLineProduct != null){
					// Types 3 and 4 send the stored quantities unchanged, -999 included. All other
					// product lines turn -999 into 0, and types 7 and 8 always send 0 as the
					// delivered quantity. Example: a type 1 line with delivered -999 and inventory
					// 30 sends 0 and 30.
					if(invoiceLine.getInvoiceLineType().getID()==4 || invoiceLine.getInvoiceLineType().getID()==3){
						invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
						invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
					}else{
						if(invoiceLineProduct.getDeliveredQty()==-999){
							invoiceLineDTO.setDelQty(0);
						}else{
							if(invoiceLine.getInvoiceLineType().getID()==7 || invoiceLine.getInvoiceLineType().getID()==8 ){
								invoiceLineDTO.setDelQty(0);
							}else{
								invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
							}
						}
						if(invoiceLineProduct.getInventoryQty()==-999){
							invoiceLineDTO.setInvQty(0);
						}else{
							invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
						}
					}
				}else{
					invoiceLineDTO.setDelQty(0);
					invoiceLineDTO.setInvQty(0);
				}
				// Quantities are cast to int when sent, which drops any fraction.
				invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
				invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				if (invoiceLineProduct != null) {
					// The adjusted delivered quantity exists only on product lines; all others
					// send 0.
					invoiceLineDTO.setAdjDelQty((int)invoiceLineProduct.getAdjustmentDeliveredQty());
				}else{
					invoiceLineDTO.setAdjDelQty(0);
				}

				// The net price applies the line's discount percentage to the unit price. Example:
				// price 20.0 with 10 percent discount gives 20.0 * 90 / 100 = 18.0.
				double netPrice = invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100;
				invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
				// With an adjustment reason, the adjustment amount is sent as its difference from
				// the prebilled amount; for example, adjusted 30.0 against 25.0 sends 5.0. Without
				// a reason, the stored adjustment amount is sent as it is.
				invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason()!=null?(invoiceLine.getAdjustmentAmount()-invoiceLine.getAmount()):invoiceLine.getAdjustmentAmount());
				invoiceLineDTO.setPrice(netPrice);

				// Only various lines carry percentage, over amount and transaction date; other
				// lines send zeros.
				if (invoiceLineVarious != null) {
					invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
					invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
					invoiceLineDTO.setTransactionDate(ABSUtil.fromDateToLong(invoiceLineVarious.getTransactionDate()));
				}else{
					invoiceLineDTO.setPercentage(0.0);
					invoiceLineDTO.setOverAmt(0.0);
					invoiceLineDTO.setTransactionDate(0);
				}

				// -1 is sent when the line has no adjustment reason.
				invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());
				invoiceLineDTO.setExtend(invoiceLine.isExtend());
				invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

				//populate min amount and max amount for csc
				if(invoiceLine.getInvoiceLineType().getID() == 16){
					// Type 16 lines look up the customer's special charge by line code, either
					// specific or default. Non-fixed charges send their minimum and maximum, and
					// fixed ones only set the fixed flag. A failed lookup leaves all three at the
					// DTO defaults.
					CustomerSpecialCharge csc=null;
					try {
						csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(), invoiceLine.getCode());
					} catch (Exception ex) {
						writeError(ex.getMessage(),ex);
					}

					//if csc has min-max values
					if (csc != null && !csc.isFixedAmount()) {
						invoiceLineDTO.setMinAmount((csc.isHasMinim() == false && csc.getMinimumAmount() == -999) ? -999 : csc.getMinimumAmount());
						invoiceLineDTO.setMaxAmount((csc.isHasMaxim() == false && csc.getMaximumAmount() == -999) ? -999 : csc.getMaximumAmount());
						invoiceLineDTO.setIsFixedAmountSpecialCharge(false);

					} else if(csc != null && csc.isFixedAmount()){
						invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
					}

				} else{
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
				}

				//special charge codes
				for(int i=0;i<invoiceSpecialCharges.size();i++){
					// The codes array is recreated on each pass with the invoice's code count. The
					// switch fills slots 1 to 5 with the invoice code when this line has it, and
					// with an empty string otherwise. Example: invoice codes [A, B] and line codes
					// [B] give slot 1 empty and slot 2 B.
					int size = invoiceSpecialCharges.size();
					invoiceLineDTO.setSpecialChargeCodes(new String[size]);
					switch(i){
					case 0:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode1("");
						break;
					case 1:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode2("");
						break;
					case 2:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode3("");
						break;
					case 3:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode4("");
						break;
					case 4:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode5("");
						break;
					}
				}

				//minimum lines
				double minQty = 0;
				// Minimums apply only to type 1 lines with billing method 2. With a zero minimum
				// percentage the stored minimum quantity is used; otherwise it is that percentage
				// of the inventory quantity, rounded to a whole number. Example: 25 percent of 40
				// gives 10.
				int minFreq = 0;
				double minPerc = 0;

				if(invoiceLine.getInvoiceLineType().getID() == 1){

					if (billingmethod == 2 && invoiceLineProduct  != null) {

						if (invoiceLineProduct.getMinPercentage() == 0.0) {
							minQty = invoiceLineProduct.getMinQuantity();
						} else {
							minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty()) / 100, 0);
						}
						minPerc = invoiceLineProduct.getMinPercentage();
						try {
							if (invoiceLineProduct.getProductListPerCustomer() != null) {
								// The minimum frequency comes from the product list per customer
								// when one is linked.
								minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
							}
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}
				}

				invoiceLineDTO.setMinQty(minQty);
				invoiceLineDTO.setMinFreq(minFreq);
				invoiceLineDTO.setMinPerc(minPerc);


				//straight even exchange: soil count method and qty to pick
				int ser = 0;
				long qtyToPick = 0;
				// For type 1 or 2 product lines that have product, size, finishing method and
				// product list, ser takes the soil count method when the product list is straight
				// even exchange and the method is not 3. With a non-zero ser, the quantity to pick
				// is looked up by customer, stop, product, size, finishing method and invoice
				// date.
				if((invoiceLine.getInvoiceLineType().getID() == 1 || invoiceLine.getInvoiceLineType().getID() == 2)&& invoiceLineProduct!=null && invoiceLineProduct.getProduct()!=null && invoiceLineProduct.getSizeDefinition()!=null && invoiceLineProduct.getFinishingMethod()!=null && invoiceLineProduct.getProductListPerCustomer()!=null){
					if(invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod()!=3 && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
					if(ser!=0){
						try {
							writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
							qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(),ABSUtil.fromLongToDate(invoiceDTO.getInvoiceDate()));
							writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}
				}
				// The pick-up quantity equals the quantity to pick, except that ser 0 or 1 sends
				// 0.
				invoiceLineDTO.setSer(ser);
				invoiceLineDTO.setQtyToPick(qtyToPick);

				//pick up qty is the qty to pick, except when ser is 0 or 1
				if(ser==1 || ser==0)
					invoiceLineDTO.setPickUpQty(0);
				else invoiceLineDTO.setPickUpQty(qtyToPick);

				// suppress state tax
				if (invoiceLine.getTaxGroup() != null && invoiceDTO.getCountryID()>0 &&  invoiceDTO.getStateID() > 0) {
					// The flag is true only when the tax group lookup for country, tax group code
					// and state returns Y. Without a tax group, country or state it is false, and
					// a failed lookup leaves the DTO default.
					try {
						invoiceLineDTO.setSuppressStateTax("Y".equals(pdTaxGroup.getSuppressStateTaxForInvoiceLineTaxGroup(invoiceDTO.getCountryID(), invoiceLine.getTaxGroup().getCode(), invoiceDTO.getStateID())));
					} catch (Exception ex) {
						writeError(ex.getMessage(), ex);
					}

				} else {
					invoiceLineDTO.setSuppressStateTax(false);
				}

				//get src method from the customer's product list
				if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {	//invoice line is product

					//look up the product list per customer at the invoice date
					if (invoiceLineProduct.getProductListPerCustomer() == null) {
						// A product line without a product list gets one looked up by invoice
						// date, customer, product, size and finishing method, with -1 for a
						// missing size or finishing method. The result is set on the line so the
						// checks below see it.
						try {
							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceLineProduct.getInvoiceHeader().getInvoiceDate(),
									invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), invoiceLineProduct.getProduct().getID(),
									invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1,
											invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
							invoiceLineProduct.setProductListPerCustomer(plpc);
							invoiceLineProduct.setPLPC(plpc);
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}

					if (invoiceLineProduct.getProductListPerCustomer() != null) {

						// The src percentage follows the src method: 1 takes the soil count
						// percentage, 2 the inventory percentage, 4 the billed quantity
						// percentage, and any other method 0.0.
						invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
						switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
						case 1: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());break;
						case 2: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());break;
						case 4: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());break;
						default:
							invoiceLineDTO.setSrcPercentage(0.0);break;
						}

					}else{
						invoiceLineDTO.setSrcMethod(0);
						invoiceLineDTO.setSrcPercentage(0.0);
					}

				}else{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				
				// Loss info is added last: weeks to go for every line, the loss special charge
				// flag for type 16, and the external wearer inventory ID for type 9.
				fillInvoiceLineDTOLossInfo(invoiceLineDTO, invoiceLine);

				// The list is created only when the first line is added, so an invoice without
				// lines returns null.
				if(invoiceLineDTOList==null)invoiceLineDTOList = new ArrayList<InvoiceLineDTO>();
				invoiceLineDTOList.add(invoiceLineDTO);
				
				invoiceLineProduct = null;
				invoiceLineVarious = null;
			}
		}
		return invoiceLineDTOList;
	}

    /**
     * With both merchandise buyout charge and budget protection enabled, type 9 subtype 31 and
     * type 11 subtypes 26 to 31 send the subtype description. Every other line sends its type's
     * description in the plant language, or the factory description when none is set. Example: a
     * type 11 subtype 28 line with both settings on gets the subtype description.
     */
    private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {

        if (hasMerchandiseBuyoutCharge && hasBudgetProtectionModule
                && (invoiceLine.getInvoiceLineType().getID() == 9L
                && invoiceLine.getInvoiceLineSubType() == 31L
                || invoiceLine.getInvoiceLineType().getID() == 11L
                && (invoiceLine.getInvoiceLineSubType() == 26L
                || invoiceLine.getInvoiceLineSubType() == 27L
                || invoiceLine.getInvoiceLineSubType() == 28L
                || invoiceLine.getInvoiceLineSubType() == 29L
                || invoiceLine.getInvoiceLineSubType() == 30L
                || invoiceLine.getInvoiceLineSubType() == 31L))) {
            invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
        } else {
            invoiceLineDTO.setLineTypeDesc(
                    invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null
                            && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null
                            ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription()
                            : invoiceLine.getInvoiceLineType().getFactoryDescription()
            );
        }
    }

    /**
     * Only ever sets Y for the loss special charge. Failures of either lookup are logged with an
     * empty message, and the line is still sent.
     */
    private void fillInvoiceLineDTOLossInfo(InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
        /* Set Loss info */
        invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
        if (invoiceLine.getInvoiceLineType().getID() == 16L) {
            try {
                if (pdInvoiceLine.hasSpecialChargeLinePercForLoss(invoiceLine.getID())) {
                    invoiceLineDTO.setLossSpecialCharge("Y");
                }
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

        if (invoiceLine.getInvoiceLineType().getID() == 9L) {
            try {
                invoiceLineDTO.setExtWearerInventoryID(pdInvoiceLine.getWearerInventoryIdForInvoiceLine(invoiceLine.getID()));
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }
    }

    /**
     * Returns the description in the given language, or an empty string when the object has none
     * in it.
     */
    protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
        DescriptionObject dObj = poDesc.getDescription(plantLanguage);
        if (dObj == null) {
            return "";
        }
        return dObj.getDescription();
    }

    /**
     * Imports the device's transactions in a fixed order: delivery, garment, flag, replace, soil,
     * statements, invoice adjustments and settlements, stops, safety, route start and end, garment
     * scan returns, and contracts. Transactions of route controls that are already settled are
     * skipped, and their IDs are appended to the OK reply. Errors are logged and rethrown. The log
     * is closed at the end unless invoices were handed to the background mail task.
     */
    public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
                                  String mobileDeviceCode, List<TransactionDTO> transactionList) throws Exception {
        Timestamp today = null;
        List<TransactionDTO> transList = transactionList;
        // set when invoices are sent by a background thread; the log is then not closed here
        boolean hasInvoicesToBeEmailed = false;
        try {
            // Check request
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            // use the workstation assigned to the mobile device
            session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());
            writeMessage("");
            writeMessage(new StringBuilder("START uploadRouteData for user ")
                    .append(mobileUser)
                    .append(" from plant ")
                    .append(plantCode)
                    .append(" mobile device ")
                    .append(mobileDeviceCode)
                    .toString());
            writeMessage(new StringBuilder("RA version:").append(appVersion).toString());
            // Debug level 6 or higher dumps every received transaction.
            if (debugLevel >= 6 && transactionList != null) {
                writeDebug("Received Transaction List :");
                for (TransactionDTO itTrans : transactionList) {
                    writeDebug(itTrans.toString());
                }
            }

            List<Long> alreadySettledRouteControlIds = null;

            Map allInvoiceAdjAndSettleTransHM = null;
            List<TransactionDTO> allRouteTrans = null;
            List<TransactionDTO> allRouteSafety = null;
            List<TransactionDTO> allStopTrans = null;
            List<TransactionDTO> allGarmentTrans = null;
            List<TransactionDTO> allGarmentFlagTrans = null;
            List<TransactionDTO> allGarmentReplaceTrans = null;
            List<TransactionDTO> allGarmentSoilTrans = null;
            List<TransactionDTO> allDeliveryTrans = null;
            List<TransactionDTO> allGarmentScanReturnTrans = null;
            List<TransactionDTO> allStatementTransactions = null;
            List<TransactionDTO> allContractTransactions = null;

            writeMessage("Start Import Transactions");
            if (transList != null && transList.size() > 0) {
                TransactionDTO transDTO = null;
                ListIterator<TransactionDTO> transItr = transList.listIterator();
                int transType = -1;
                // Settled routes are determined once for the whole list before sorting; every
                // transaction of such a route is then skipped.
                alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);

                while (transItr.hasNext()) {
                    transDTO = transItr.next();
                    transType = transDTO.getType();
                    if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) {
                        continue;
                    }
                    // Buckets by type code: 100-101 route, 102-103 safety, 200-299 stop, 300-399
                    // garment except 308 to 310, 400-499 delivery, 500-599 contract, 600-699
                    // ignored, 700-705 and 310 invoice by invoice ID, 800 flag, 801 and 806
                    // replace, 803 soil, 804 scan return, and 750-752 statements. Types in no
                    // bucket, such as 308, 309 or 802, are dropped. Example: type 305 goes to the
                    // garment list, 310 to the invoice map.
                    if (transType >= 100 && transType <= 101) {
                        if (allRouteTrans == null) {
                            allRouteTrans = new ArrayList<>();
                        }
                        allRouteTrans.add(transDTO);
                    } else if (transType >= 102 && transType <= 103) {
                        if (allRouteSafety == null) {
                            allRouteSafety = new ArrayList<>();
                        }
                        allRouteSafety.add(transDTO);
                    } else if (transType >= 200 && transType <= 299) {
                        if (allStopTrans == null) {
                            allStopTrans = new ArrayList<>();
                        }
                        allStopTrans.add(transDTO);
                    } else if (
                            (transType >= 300 && transType <= 399) && (transType != 308 && transType != 309 && transType != 310)
                    ) {
                        if (allGarmentTrans == null) {
                            allGarmentTrans = new ArrayList<>();
                        }
                        allGarmentTrans.add(transDTO);
                    } else if (transType >= 400 && transType <= 499) {
                        if (allDeliveryTrans == null) {
                            allDeliveryTrans = new ArrayList<>();
                        }
                        allDeliveryTrans.add(transDTO);
                    } else if (transType >= 500 && transType <= 599) {
                        //add the contract service transactions to list
                        if (allContractTransactions == null) {
                            allContractTransactions = new ArrayList<>();
                        }
                        allContractTransactions.add(transDTO);
                    } else if (transType >= 600 && transType <= 699) {
                        // range 600 - 699 is skipped
                    } else if (
                            (transType == 701) ||
                                    (transType == 702) ||
                                    (transType == 703) ||
                                    (transType == 704) ||
                                    (transType == 705) ||
                                    (transType == 700) ||
                                    (transType == 310)
                    ) {
                        // invoice adjustment and settlement transactions, grouped by invoice
                        if (allInvoiceAdjAndSettleTransHM == null) {
                            // The map is keyed by invoice ID, so all adjustments and settlements
                            // of one invoice reach the invoicing helper together.
                            allInvoiceAdjAndSettleTransHM = new HashMap();
                        }
                        // Get, add, put back: the first transaction of an invoice creates its
                        // list.
                        ArrayList allInAdjAndSettleTrans = (ArrayList) allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
                        if (allInAdjAndSettleTrans == null) {
                            allInAdjAndSettleTrans = new ArrayList<>();
                        }
                        allInAdjAndSettleTrans.add(transDTO);
                        allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
                    } else if (transType == 800) {
                        if (allGarmentFlagTrans == null) {
                            allGarmentFlagTrans = new ArrayList<>();
                        }
                        allGarmentFlagTrans.add(transDTO);
                    } else if (transType == 801 || transType == 806) {
                        if (allGarmentReplaceTrans == null) {
                            allGarmentReplaceTrans = new ArrayList<>();
                        }
                        allGarmentReplaceTrans.add(transDTO);
                    } else if (transType == 803) {
                        if (allGarmentSoilTrans == null) {
                            allGarmentSoilTrans = new ArrayList<>();
                        }
                        allGarmentSoilTrans.add(transDTO);
                    } else if (transType == 804) {
                        if (allGarmentScanReturnTrans == null) {
                            allGarmentScanReturnTrans = new ArrayList<>();
                        }
                        allGarmentScanReturnTrans.add(transDTO);
                    } else if (transType == 750 || transType == 751 || transType == 752) {
                        if (allStatementTransactions == null) {
                            allStatementTransactions = new ArrayList<>();
                        }
                        allStatementTransactions.add(transDTO);
                    }
                }
            }

            // Buckets with no transactions are still null when passed on; the processors in this
            // class log that nothing was found.
            RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
            raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raDelivery.setMobileDevice(mobileDevice);
            raDelivery.processDeliveryTransactions(allDeliveryTrans);

            /* Process Garment Transactions*/
            processAllGarmentTransactions(allGarmentTrans);

            processAllGarmentFlagTransactions(allGarmentFlagTrans);

            processAllGarmentReplaceTransactions(allGarmentReplaceTrans);

            // Soil scans also need the device code, which is passed on to the scan service.
            processAllGarmentSoilTransactions(allGarmentSoilTrans, mobileDeviceCode);

            /*Handle RA Invoicing Process*/
            RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
            raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
            // Statements are processed before invoice adjustments and settlements; the statements
            // step returns the invoices to be e-mailed.
            raInvoicing.setMobileDevice(mobileDevice);
            //process all statement transactions
            List<InvoiceHeader> invoicesToBeEmailed = raInvoicing.processAllStatementsTransactions(allStatementTransactions);
            //process all invoice transactions
            raInvoicing.processAllInvoicesAdjAndSettleTransactions(allInvoiceAdjAndSettleTransHM);

            /*Process Stop Transactions*/
            processStopTransactions(allStopTrans);

            /*Process Route Safety Transactions */
            processRouteSafetyTransactions(allRouteSafety);

            /* Process Route Transactions */
            processRouteTransactions(allRouteTrans, appVersion);

            /*Process Garment Scan Return Transactions*/
            RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
            raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raScanReturn.setMobileDevice(mobileDevice);
            // Garment scan returns run after the route transactions and before contracts.
            raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);

            /*Process Contract Management*/
            raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
            raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raMobileContractManagement.setMobileDevice(mobileDevice);
            // Contract transactions are the last bucket processed.
            raMobileContractManagement.processAllContractTrans(allContractTransactions);

            writeMessage("End Import Transactions");

            // send the statement invoices by e-mail in the background
            if (!invoicesToBeEmailed.isEmpty()) {
                // Once the mails are handed to the background thread, the finally block leaves the
                // log open, because the thread receives raLog.
                hasInvoicesToBeEmailed = true;
                emailInvoices(invoicesToBeEmailed, plant, raLog);
            }

            // The reply is OK, or OK followed by the list of skipped settled route control IDs,
            // for example OK [12, 15].
            if (alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty()) {
                return "OK";
            } else {
                return new StringBuilder("OK ").append(alreadySettledRouteControlIds.toString()).toString();
            }

        } catch (Exception ex) {
            // WebServicesExceptions log their error code before the message.
            if (ex instanceof WebServicesException) {
                writeError(
                        new StringBuilder("Error uploadRouteData from ABSSolute ! ")
                                .append(((WebServicesException) ex).getErrorCode())
                                .append(ex.getMessage())
                                .toString(),
                        ex
                );
            } else {
                writeError(
                        new StringBuilder("Error uploadRouteData from ABSSolute ! ")
                                .append(ex.getMessage())
                                .toString(),
                        ex
                );
            }
            throw ex;
        } finally {
            // End log
            today = new Timestamp(System.currentTimeMillis());
            // The end time is logged for every outcome.
            writeMessage(new StringBuilder("END uploadRouteData ").append(sdftLogUS.format(today)).toString());
            if (!hasInvoicesToBeEmailed && raLog != null) {
                raLog.close();
            }
        }
    }

    /**
     * Collects the distinct route control IDs of the transactions and keeps those the database
     * reports as settled, checking each distinct ID once. Example: transactions for routes 4, 4
     * and 9 with only 9 settled give [9].
     */
    private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException {
        List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
        List<Long> alreadySettledRouteControlIds = new ArrayList<>();
        for (Long routeControlID : routeControlIDs) {
            if (pdRouteControl.isRouteControlSettled(routeControlID)) {
                alreadySettledRouteControlIds.add(routeControlID);
            }
        }
        return alreadySettledRouteControlIds;
    }

    /**
     * Sends the invoices from a new thread, so the upload can reply without waiting for the mails.
     * The thread runs in a nested dummy session made from this call's session and ends it in
     * finally. Errors are only logged, since no caller waits on the thread.
     */
    private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile) {
        Runnable task = () -> {
            try {
                Session ds = AppServer.getInstance().createNewDummySessionFromSession(session);
                AppServer.startNestedSession(ds);
                ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
                sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
                sendInvoicesProcess.exportAndEmailInvoices();
            } catch (Exception ex) {
                writeError(
                        new StringBuilder("Error sending emails on upload! ").append(ex.getMessage()).toString(),
                        ex
                );
            } finally {
                AppServer.endNestedSession();
            }
        };
        new Thread(task).start();
    }

    /**
     * Applies start (100) and end (101) route transactions to their route controls, loading each
     * route control fresh. With useRouteCheckInScreen, a RouteTransaction of the same type is
     * stored too: the existing row for that route control is updated, or a new one is created. Any
     * failure stops the loop and is rethrown as WebServicesException 999, with msgError naming the
     * step that was running.
     */
    public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws ServerArchipelException, WebServicesException, Exception // process Route Transactions
    {
        if (allRouteTrans != null && allRouteTrans.size() > 0) {
            String msgError = "";
            try {
                ListIterator routeTransIt = allRouteTrans.listIterator();

                writeMessage("START processing Route Transactions ");
                RouteControl rc = null;
                long routeControlID = -1;
                while (routeTransIt.hasNext()) {

                    TransactionDTO transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    // A fresh route control is loaded for every transaction, so a start and an end
                    // for the same route each see the stored state.
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc); // we need to make sure that have info        
                    // updateRt stays true unless no earlier route transaction exists, in which
                    // case a new row is created instead of updated.
                    boolean updateRt = true;
                    switch (transDTO.getType()) {
                        case 100: // start route
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");
                            rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
                            rc.setStartMileage(transDTO.getDouble1());
                            // The major app version is the text before the first dot; for example,
                            // 8.2.1 gives 8. A non-numeric part makes parseInt throw, which ends
                            // the route import with 999.
                            String[] parts = appVersion.split("\\.");
                            // When the app sends a driving date, it replaces the stored one.
                            if (transDTO.getLongDate2() != null) {
                                rc.setDrivingDate(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                            }

                            int majorVersionApp = Integer.parseInt(parts[0]);

                            rc.setRaandroidversion(majorVersionApp);
                            msgError = "Storing routecontrol error";

                            // The route control is stored before any route transaction row is
                            // written.
                            pdRouteControl.store(rc);

                            writeMessage("Store route: routecontrol ID =  " + routeControlID + " StartTime = " + rc.getStartTime() + " StartMileage = " + rc.getStartMileage());

                            if (useRouteCheckInScreen) {
                                RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);
                                if (rt == null) {
                                    rt = new RouteTransaction();
                                    updateRt = false;
                                }

                                rt.setRouteTransactionType(new RouteTransactionType(100L));
                                rt.setRouteControl(new RouteControl(routeControlID));
                                rt.setMobileDevice(mobileDevice);
                                rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                                rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                                // Route transactions written here are approved at once, by the
                                // current system user.
                                rt.setApprovalStatus(1);
                                rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                                rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                                rt.setDoubleValue1(transDTO.getDouble1());

                                if (transDTO.getLongDate2() != null) {
                                    rt.setDateValue2(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                                }

                                try {
                                    if (updateRt) {
                                        pdRouteTransaction.store(rt);
                                    } else {
                                        pdRouteTransaction.create(rt);
                                    }

                                } catch (Exception ex) {
                                    writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype " + msgError, ex);
                                }
                            }

                            break;
                        case 101: // end route
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");
                            // The return date is first taken from the end time, then recomputed
                            // below from the driving date.
                            rc.setReturnDate(ABSUtil.fromLongToDate(transDTO.getLongDate1()));
                            rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));

                            rc.setEndMileage(transDTO.getDouble1());
                            // Each expense is overwritten only when the app sent a value; missing
                            // values keep what the route control holds.
                            if (transDTO.getDouble2() != null) {
                                rc.setExpenseparking(transDTO.getDouble2());
                            }

                            if (transDTO.getDouble3() != null) {
                                rc.setExpensetolls(transDTO.getDouble3());
                            }
                            if (transDTO.getDouble4() != null) {
                                rc.setExpensefuel(transDTO.getDouble4());
                            }
                            if (transDTO.getDouble5() != null) {
                                rc.setExpenserepair(transDTO.getDouble5());
                            }
                            if (transDTO.getDouble6() != null) {
                                rc.setExpensefood(transDTO.getDouble6());
                            }
                            if (transDTO.getDouble7() != null) {
                                rc.setExpenselodging(transDTO.getDouble7());
                            }
                            if (transDTO.getDouble8() != null) {
                                rc.setVoucherAmount(transDTO.getDouble8());
                            }

                            // A relief driver is recorded only when both the employee ID (long1)
                            // and the employee number (long2) are positive; the route's driver is
                            // then replaced by that employee.
                            if (transDTO.getLong2() != null && transDTO.getLong2() > 0 && transDTO.getLong1() != null && transDTO.getLong1() > 0) {
                                rc.setReliefDriver(true);
                                Employee e = new Employee(transDTO.getLong1());
                                e.setEmployeeNumber(transDTO.getLong2());
                                rc.setDriver(e);
                            }

                            msgError = "Truck Mileage was not updated on route import due an error !";
                            // Truck mileage is updated with the end mileage before the route
                            // control is stored.
                            pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

                            // The return date is the driving date when the return time is not
                            // earlier than the start time, and the next day otherwise; without a
                            // return time it is the next day. Example: start 22:00 and return
                            // 02:00 give driving date plus one.
                            if (rc.getReturnTime() != null) {
                                if (ABSUtil.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {
                                    rc.setReturnDate(rc.getDrivingDate()); // same date!
                                } else // is the next day!!!!
                                {
                                    rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                                }
                            } else {
                                rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                            }

                            msgError = "Storing routecontrol error";
                            // Route end sets pocket PC status 2, while download marks routes with
                            // 1.
                            rc.setPocketPCStatus(2);
                            // With the KNT module, the usage report flag is set again from whether
                            // any stop still needs a PDF.
                            if (hasKNTModuleActive) {

                                boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());

                                rc.setEmailStatusCNTUsageRPT((b) ? 1 : 0);
                            }
                            pdRouteControl.store(rc);

                            writeMessage("Stored route: routecontrol ID =  " + routeControlID + " ReturnTime = " + rc.getReturnTime() + " EndMileage = " + rc.getEndMileage());

                            msgError = "Process straight even exchage error ";
                            // Straight even return, delivery and pick-up processing runs when
                            // settlement is off, or when it is on together with PDA delivery and
                            // pick-up. Its errors are logged and do not stop the route import.
                            if (!getSettlementActive() || (getSettlementActive() && getPDADelPickUp()))
                            {
                                writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                                try {
                                    ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1, -1, true, true, false, null, false);
                                    // Soil count lines lose their update flag before the list is
                                    // updated and then processed.
                                    removeUpdateFlagForSoilCountLines(srList);
                                    straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true, false);
                                    straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
                                    writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                                } catch (ServerArchipelException ex) {
                                    writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
                                } catch (Exception e) {
                                    writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);

                                }
                            }
                            if (useRouteCheckInScreen) {
                                RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);
                                if (rt == null) {
                                    rt = new RouteTransaction();
                                    updateRt = false;
                                }
                                rt.setRouteTransactionType(new RouteTransactionType(101L));
                                // The end route transaction also carries the seven expense values
                                // that were sent.
                                rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
                                rt.setMobileDevice(mobileDevice);
                                rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                                rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                                rt.setApprovalStatus(1);
                                rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                                rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                                rt.setDoubleValue1(transDTO.getDouble1());
                                if (transDTO.getDouble2() != null) {
                                    rt.setDoubleValue2(transDTO.getDouble2());
                                }
                                if (transDTO.getDouble3() != null) {
                                    rt.setDoubleValue3(transDTO.getDouble3());
                                }
                                if (transDTO.getDouble4() != null) {
                                    rt.setDoubleValue4(transDTO.getDouble4());
                                }
                                if (transDTO.getDouble5() != null) {
                                    rt.setDoubleValue5(transDTO.getDouble5());
                                }
                                if (transDTO.getDouble6() != null) {
                                    rt.setDoubleValue6(transDTO.getDouble6());
                                }
                                if (transDTO.getDouble7() != null) {
                                    rt.setDoubleValue7(transDTO.getDouble7());
                                }
                                if (transDTO.getDouble8() != null) {
                                    rt.setDoubleValue8(transDTO.getDouble8());
                                }

                                try {
                                    if (updateRt) {
                                        pdRouteTransaction.store(rt);
                                    } else {
                                        pdRouteTransaction.create(rt);
                                    }

                                } catch (Exception ex) {
                                    writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype " + msgError, ex);
                                }
                            }
                            break;
                    }

                }

            } // end try
            catch (RuntimeException re) {
                writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
                // Any exception, runtime or checked, ends the whole route step with code 999.
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END processing Route Transactions");
            }
        } else {
            writeMessage("No Route Transactions found to import!");
        }

    } // end processRouteTransactions

    /**
     * Type 102 marks a truck safety check as done on the route's driving date and writes a history
     * row for each matching check per truck. Type 103 stores remarks on the route control.
     * Failures end the loop with WebServicesException 999.
     */
    public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws ServerArchipelException, WebServicesException, Exception // process Safety per route Transactions
    {
        if (allRouteSafetyTrans != null && allRouteSafetyTrans.size() > 0) {
            String msgError = "";
            try {
                ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START processing Safety per route Transactions ");
                RouteControl rc = null;
                long routeControlID = -1;
                boolean isOK = false;
                boolean isNeedsMaintaintenance = false;

                SelectionCriteria sc = null;

                while (routeTransIt.hasNext()) {

                    transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc); // we need to make sure that have info                     
                    switch (transDTO.getType()) {
                        case 102: // safety check
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
                            String safetyCode = transDTO.getString1();
                            // Only Y and N in string3 are processed; N also marks the history row
                            // as needing maintenance.
                            isOK = transDTO.getString3().equals("Y");
                            isNeedsMaintaintenance = transDTO.getString3().equals("N");
                            if (isOK || isNeedsMaintaintenance) {
                                sc = new SelectionCriteria();
                                sc.addCondition("safetycheck_code", 1, safetyCode, 9);
                                // Checks are matched by safety check code, plant, and the route's
                                // truck code.
                                sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
                                sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
                                ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);
                                if (safetyChecks != null && safetyChecks.size() > 0)
                                {
                                    Iterator it = safetyChecks.iterator();
                                    while (it.hasNext()) {
                                        SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                                        // The last check date is the route's driving date, not the
                                        // device's time, and the next download measures due dates
                                        // from it.
                                        sct.setLastCheckDate(rc.getDrivingDate());
                                        msgError = "Storing safety check per truck error ";
                                        pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);

                                        SafetyCheckHistory sch = new SafetyCheckHistory();
                                        sch.setCheckDate(rc.getDrivingDate());
                                        sch.setTruck(sct.getTruck());
                                        sch.setSafetyCheck(sct.getSafetyCheck());
                                        sch.setNeedsMaintenance(isNeedsMaintaintenance);
                                        msgError = "Creating safety check history error ";
                                        pdSafetyCheckHistory.create(sch);

                                    }
                                }
                            }

                            break;
                        case 103: // remarks
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");

                            // Remarks overwrite any earlier remarks on the route control.
                            rc.setSafetyRemarks(transDTO.getString1());
                            msgError = "Storing routecontrol error ";
                            pdRouteControl.store(rc);
                            break;
                    }

                }

            } // end try
            catch (Exception e) {
                writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END processing Safety per route Transactions");
            }
        } else {
            writeMessage("No Safety per route Transactions found to import!", 1);
        }

    }

    /**
     * Stores every stop transaction DTO as a new RouteTransaction with approval status 1 and
     * process status 0, copying all number, date, double and string values and decoding a Base64
     * signature image. processStopTransactions later picks these rows up by their process status.
     * A failure to create one row is logged and the rest go on; other errors end the step with
     * WebServicesException 999.
     */
    private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException // process/store Stop Transactions
    {
        if (allStopTransDTO != null && allStopTransDTO.size() > 0) {
            try {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START Storing Stop Transactions ");

                while (stopTransIt.hasNext()) {
                    transDTO = (TransactionDTO) stopTransIt.next();
                    RouteTransaction rt = new RouteTransaction();
                    rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
                    rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
                    rt.setMobileDevice(mobileDevice);
                    // Stop and customer links are set only when the DTO carries their IDs.
                    if (transDTO.getStopID() != null) {
                        rt.setStop(new Stop(transDTO.getStopID()));
                    }
                    if (transDTO.getCustomerID() != null) {
                        rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID()));
                    }

                    rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                    rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                    rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                    rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                    rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                    rt.setProcessStatus(0);

                    // Only positive reason code IDs are linked.
                    if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0) {
                        rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID()));
                    }
                    if (transDTO.getLong1() != null) {
                        rt.setNumberValue1(transDTO.getLong1());
                    }
                    if (transDTO.getLong2() != null) {
                        rt.setNumberValue2(transDTO.getLong2());
                    }
                    if (transDTO.getLong3() != null) {
                        rt.setNumberValue3(transDTO.getLong3());
                    }
                    if (transDTO.getLong4() != null) {
                        rt.setNumberValue4(transDTO.getLong4());
                    }
                    if (transDTO.getLong5() != null) {
                        rt.setNumberValue5(transDTO.getLong5());
                    }
                    if (transDTO.getLong6() != null) {
                        rt.setNumberValue6(transDTO.getLong6());
                    }
                    if (transDTO.getLong7() != null) {
                        rt.setNumberValue7(transDTO.getLong7());
                    }
                    if (transDTO.getLong8() != null) {
                        rt.setNumberValue8(transDTO.getLong8());
                    }
                    if (transDTO.getLong9() != null) {
                        rt.setNumberValue9(transDTO.getLong9());
                    }
                    if (transDTO.getLong10() != null) {
                        rt.setNumberValue10(transDTO.getLong10());
                    }

                    if (transDTO.getLongDate1() != null) {
                        // Dates 1 to 3 are stored as dates, dates 4 and 5 as times.
                        rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                    }
                    if (transDTO.getLongDate2() != null) {
                        rt.setDateValue2(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate2())));
                    }
                    if (transDTO.getLongDate3() != null) {
                        rt.setDateValue3(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate3())));
                    }
                    if (transDTO.getLongDate4() != null) {
                        rt.setDateValue4(ABSUtil.fromLongToTime(transDTO.getLongDate4()));
                    }
                    if (transDTO.getLongDate5() != null) {
                        rt.setDateValue5(ABSUtil.fromLongToTime(transDTO.getLongDate5()));
                    }

                    if (transDTO.getDouble1() != null) {
                        rt.setDoubleValue1(transDTO.getDouble1());
                    }
                    if (transDTO.getDouble2() != null) {
                        rt.setDoubleValue2(transDTO.getDouble2());
                    }
                    if (transDTO.getDouble3() != null) {
                        rt.setDoubleValue3(transDTO.getDouble3());
                    }
                    if (transDTO.getDouble4() != null) {
                        rt.setDoubleValue4(transDTO.getDouble4());
                    }
                    if (transDTO.getDouble5() != null) {
                        rt.setDoubleValue5(transDTO.getDouble5());
                    }
                    if (transDTO.getDouble6() != null) {
                        rt.setDoubleValue6(transDTO.getDouble6());
                    }
                    if (transDTO.getDouble7() != null) {
                        rt.setDoubleValue7(transDTO.getDouble7());
                    }
                    if (transDTO.getDouble8() != null) {
                        rt.setDoubleValue8(transDTO.getDouble8());
                    }
                    if (transDTO.getDouble9() != null) {
                        rt.setDoubleValue9(transDTO.getDouble9());
                    }
                    if (transDTO.getDouble10() != null) {
                        rt.setDoubleValue10(transDTO.getDouble10());
                    }

                    // String values are copied even when null.
                    rt.setStringValue1(transDTO.getString1());
                    rt.setStringValue2(transDTO.getString2());
                    rt.setStringValue3(transDTO.getString3());
                    rt.setStringValue4(transDTO.getString4());
                    rt.setStringValue5(transDTO.getString5());
                    rt.setStringValue6(transDTO.getString6());
                    rt.setStringValue7(transDTO.getString7());
                    rt.setStringValue8(transDTO.getString8());
                    rt.setStringValue9(transDTO.getString9());
                    rt.setStringValue10(transDTO.getString10());

                    // For types 200 to 202, the time part of date 1 is stored in date value 4,
                    // replacing any date 4 sent by the app; the stop processor reads arrival and
                    // departure from date value 4.
                    if (transDTO.getType().intValue() >= 200 && transDTO.getType().intValue() <= 202) {
                        rt.setDateValue4(getTimeValue(transDTO.getLongDate1())); // store extra the time!
                    }
                    if (transDTO.getImageSignature() != null) {
                        // decode throws IllegalArgumentException on an invalid Base64 string,
                        // which ends this step with 999.
                        byte[] myData = Base64.getDecoder().decode(transDTO.getImageSignature());
                        rt.setSignatureImage(myData);
                    }

                    try {
                        pdRouteTransaction.create(rt);
                    } catch (Exception ex) {
                        writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
                    }

                }

            } // end try
            catch (RuntimeException re) {
                writeError("Error while Storing Stop Transactions", re);
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error while Storing Stop Transactions", e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END Storing Stop Transactions ");
            }
        } else {
            writeMessage("No Stop Transactions found to import!");
        }

    }

	/**
	 * Creates a contact person for every unprocessed type 214 route transaction, finding the
	 * customer from the customer link or the stop. Each new person is numbered one above the
	 * customer's last contact person, and the transaction is marked processed with the new ID in
	 * number value 1. Afterwards UpdateTransactionsForNewlyAddedPerson runs once per received stop
	 * transaction, with its route ID. Errors are logged per transaction and do not stop the
	 * others.
	 */
	private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException{
		ArrayList approvedNewContactPersTransactions = null;
		try{
			// get unprocessed new contact person transactions
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9 );
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9 );
			approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
		}catch(Exception e){
			writeError("Error retrieving route transaction for new contact persons");
		}
		if (approvedNewContactPersTransactions != null && approvedNewContactPersTransactions.size() > 0 ){
			Iterator itr = approvedNewContactPersTransactions.iterator();
			RouteTransaction routeTrans = null;
			while(itr.hasNext()){
				routeTrans = (RouteTransaction)itr.next();
				Stop stop = null;
				Customer customer = null;
				ContactPersonFunction contactPersonFunction = null; 
				try{
					// The customer link takes precedence over the stop when both are set.
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						// get customer
						customer = new Customer(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						// get customer from stop
						stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
						customer = stop.getCustomer();
					}
					// The function ID comes from number value 3.
					contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
					pdContactPersonFunction.loadInfo(contactPersonFunction);
				}catch(Exception e){
					writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
				}
				try{
					//create new Contact Person
					ContactPerson contactPerson = new ContactPerson();
					contactPerson.setCustomer(customer);
					// set new Contact number
					ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
					// Example: a last contact person numbered 4 gives 5, and a customer without
					// any gets 1.
					if (lastContactPerson != null)
						contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber()+1);
					else
						contactPerson.setContactPersonNumber(1);
					contactPerson.setContactPersonFunction(contactPersonFunction);
					// Name, phone, mobile and e-mail come from string values 1 to 4; the new
					// person is active and not the invoice contact.
					contactPerson.setName(routeTrans.getStringValue1());
					contactPerson.setPhone(routeTrans.getStringValue2());
					contactPerson.setMobilePhone(routeTrans.getStringValue3());
					contactPerson.setEMail(routeTrans.getStringValue4());
					contactPerson.setInvoiceContactPerson(false);
					contactPerson.setActive(true);
					pdContactPerson.create(contactPerson);
					
					// Process status 2 marks the transaction done, so the queries for status 0 do
					// not pick it up again.
					routeTrans.setNumberValue1(contactPerson.getID());
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);

				}catch(Exception e){
					writeError("Error creating new Contact Person for " + (stop != null? "stopID " + stop.getID() : "customerID" + (customer != null ? customer.getID() : -1L)), e);
				}
			}
		}
		//Finally update Transactions for the new created contact person
		try{
			if ( allStopTransDTO != null){
				ListIterator stopTransIt = allStopTransDTO.listIterator();
				TransactionDTO transDTO = null;
				// Runs for each DTO, so a route with several stop transactions is updated several
				// times.
				while (stopTransIt.hasNext()){
					transDTO = (TransactionDTO) stopTransIt.next();
					pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
				}
			}
		}catch(Exception e ){
			writeError("Error finding replacement person id ", e);
		}
	}

	/**
	 * Stores the stop DTOs, then handles new contact persons, POV scans and signatures from the
	 * stored rows. It then processes the remaining unprocessed 200-299 rows one by one and marks
	 * each done. Unload and pick-up container rows are collected and processed last, in timestamp
	 * order. While a row is processed, the session uses the business unit of its stop and is set
	 * back to the device's unit afterwards.
	 */
	private void processStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		storeStopTransactions( allStopTransDTO);
		processNewContactPersonTransactions(allStopTransDTO);
		//  1. POV transactions are process
		processStopPOVTransactions(allStopTransDTO);
		//  2. Delivery transactions (Store Signature picture)
		processStopDeliverySignatureTransaction(allStopTransDTO);

		ArrayList approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<>();
		try{
			//  3. get remaining unprocessed stop transactions
			SelectionCriteria sc = new SelectionCriteria();
			// Values 200 and 299 bound the transaction type; only rows with process status 0 are
			// read, which includes the POV and signature rows handled just before.
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9 );
			sc.addCondition("routeTransactionType", 4, Long.valueOf(200L), 9 );
			sc.addCondition("routeTransactionType", 5, Long.valueOf(200L + 99L), 9 );
			approvedRouteTransactions = pdRouteTransaction.getCollection(sc);
		}catch(Exception e){
			writeError("Error retrieving stop transaction", e );
		}

		if (approvedRouteTransactions != null && approvedRouteTransactions.size() > 0 ) {
			// The device's business unit is saved so it can be restored after the loop.
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();
			try{
				Iterator itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans = null;
				Stop stop = new Stop();
				Customer customer = new Customer();
				long stopID = 0;
				while(itr.hasNext()){
					// 1 finding customer
					routeTrans = (RouteTransaction)itr.next();
					// The customer is taken from the customer link, or else from the loaded stop.
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						customer.setID(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = routeTrans.getStop();
						pdStop.loadInfo(stop);
						stopID = stop.getID();
						customer =  stop.getCustomer();
					}
					pdCustomer.loadInfo(customer);
					// switch to the BU of the stop
					BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
					if(stopID != 0){
						session.setBusinessUnit(stopBU);
						if (session.getCurrentBusinessUnit() != null ) {
							session.getCurrentBusinessUnit().setPlant(plant);
						}
					}

					SysUserProfile sysUserProfile = null ;
					//finding System User
					try{
						// A system user is loaded only for a positive ID; otherwise sysUserProfile
						// stays null.
						if(routeTrans.getSystemUserID() > 0){
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(sysUserProfile);
						}

					}catch( Exception e){
						writeError("Error loading System User: "+ routeTrans.getSystemUserID(), e );
					}

					//  2. depending on the transaction type proces the transaction one by one
					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					// The type is loaded from the database, and its ID selects the handling below.
					pdRouteTransactionType.load(routeTransactionType);
					switch ((int)routeTransactionType.getID()) {
					case 200 : {
						//finding Stop
						writeMessage("For stop nr "+stop.getStopNumber()+", stopID " + stop.getID() + "  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);

						// The arrival time comes from date value 4, where the time was stored; any
						// reason code is cleared.
						stop.setArrivalTime(routeTrans.getDateValue4());
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						writeMessage("Store stop: stop ID =  " + stopID + " ArrivalTime = " + stop.getArrivalTime() + " TravelMinutes = " + stop.getTravelMinutes() , 1);

						break;
					}//end case STOP_TRANSACTION_ARRIVE_AT_STOP
					case 201 : {
						writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!",1);

						// Departure also clears the reason code, so a stop that was undeliverable
						// and is then served counts as settled.
						stop.setDepartureTime(routeTrans.getDateValue4());
						stop.setVisitMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						writeMessage("Store stop: stopID =  " + stopID + " DepartureTime = "+stop.getDepartureTime() + " VisitMinutes = "+stop.getVisitMinutes(),1);
						break;

					}//end case STOP_TRANSACTION_DEPART_FROM_STOP
					case 202 : {

						//Undeliverable
						writeMessage("Process Undeliverable: stopID =  " + stopID + " ReasonCodeID = " + (stop.getReasonCode() != null? stop.getReasonCode().getID() :"-1"),1);

						// An undeliverable stop gets arrival and departure at the same time, zero
						// travel and visit minutes, and the app's reason code. Its invoices are
						// then zeroed out, and without settlement its packing notes and straight
						// even returns are updated.
						stop.setArrivalTime(routeTrans.getDateValue4());
						stop.setDepartureTime(stop.getArrivalTime());
						stop.setTravelMinutes(0);
						stop.setVisitMinutes(0);
						stop.setReasonCode(routeTrans.getReasonCode());
						if(hasKNTModuleActive)
							stop.setEmailStatusCNTUsageRpt(0); //reset the Email Status of the CNT Usage report
						
						pdStop.storeInfo(stop);

						// make the invoices linked to this stop undeliverable
						makeInvoicesLinkedToStopUndeliverable(stop);
						// update packing notes and straight even returns for the cancelled stop
						if (!getSettlementActive()) {
							pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
							pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
						}

						writeMessage("Store stopID =  " + stopID + " ArrivalTime=DepartureTime = "+stop.getArrivalTime() + " ReasonCodeID = " + (stop.getReasonCode() != null? stop.getReasonCode().getID() :"-1") ,1);

						break;
					}//end case undeliverable

					// Types 203, 208 and 217 all go to processMoveStopTransactions, which decides
					// by type which stop numbers to change.
					case 203 : {
						//MOVE Stops
						processMoveStopTransactions(routeTrans);
						break;
					}
					case 208 : {							
						//MOVE Stops
						processMoveStopTransactions(routeTrans);
						break;
					}

					case 217 : {
						//MOVE Stops
						processMoveStopTransactions(routeTrans);					
						break;
					}

					case 204: {
						//add New Contact
						processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
					
						break;
					}//end case add new contact message

					case 205: {
						//update contact
						processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
					
						break;
					}//end case update contact message
					case 209 : {
						writeMessage("For stop nr "+stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!",1);	
						processStopChangeGPSCoordinatesTrans(routeTrans, stop, customer);
						break;
					}//end case STOP_CHANGE_GPS_COORDINATES

					// Unload (212) and pick-up (213) rows are only collected here and processed
					// after the loop.
					case 212:
					case 213: {
						unloadAndPickupCartTransactions.add(routeTrans);
						break;
					}
					
					// Updates name, phones, e-mail and function of an existing contact person from
					// the row. A failed load of the person or the function only leaves the switch.
					case 215 : {
						try{
							ContactPerson contactPerson;
							try{
								contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
							}catch (Exception e) {
								writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
								// This break leaves the switch, so the row is still marked
								// processed below.
								break;
							}
							ContactPersonFunction contactPersonFunction = null;
							try{
								contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
								pdContactPersonFunction.load(contactPersonFunction);
							}catch (Exception e) {
								writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
								break;
							}
							// set the changed value to the existing object
							contactPerson.setName(routeTrans.getStringValue1());
							contactPerson.setPhone(routeTrans.getStringValue2());
							contactPerson.setMobilePhone(routeTrans.getStringValue3());
							contactPerson.setEMail(routeTrans.getStringValue4());
							contactPerson.setContactPersonFunction(contactPersonFunction);

							//store the contactPerson
							pdContactPerson.store(contactPerson);
						}catch(Exception e){
							writeError("Error updating contact Person for stopID " + stopID ,e );
						}
						break;
					}//end case update contact person
					// Replaces the contact person in number value 1 with the one in number value 3
					// in contacts, contracts, cost centers, customers, delivery points,
					// departments, route stops and stops, then deactivates the old person. A
					// non-positive ID skips all of it.
					case 216 : {
						try{
							if ( routeTrans.getNumberValue1() > 0){
								ContactPerson contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
								//assign the new contact person to existing all  objects which points to this contact person
								pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());

								//set the old contact person inactive
								contactPerson.setActive(false);
								pdContactPerson.store(contactPerson);
							}
						}catch(Exception e){
							writeError("Error updating contact for stopID " + stopID  ,e);
						}
						break;
					}//end case replace contact person
					default:
						break;
					}
					// Every row that reaches this point is marked processed, whatever its type.
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				}
				
				// Process Unload / Pickup Cart  Transactions				
				Collections.sort(unloadAndPickupCartTransactions, new Comparator<RouteTransaction>() {							
					// Sorts unload and pick-up rows by their timestamp, earliest first, so
					// container stays are applied in scan order.
					@Override
					public int compare(RouteTransaction o1, RouteTransaction o2) {
						if(o1 == null || o2 == null) return 0;								
						return (o1.getTimestamp().getTime() > o2.getTimestamp().getTime()) ? 1 : -1;
					}
				});								
				for(RouteTransaction rt: unloadAndPickupCartTransactions) {
					// 212 is handled as unload; every other collected row, which can only be 213,
					// as pick-up.
					if(212L == rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(rt,rt.getStop().getID() );
					}else{
						processContainerTransactionPickUp(rt, rt.getStop().getID());
					}
				}
				
				// The device's business unit is restored after all rows are done.
				session.setBusinessUnit(mobileDeviceBU);
			}catch( RuntimeException re ){
				writeError("Error while processing Stop Transactions", re);
				throw new WebServicesException("999");
			}catch( Exception e ){
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999");
			} finally {
				writeMessage("END processing Stop Transactions ");
			} 
		}else{
			writeMessage("No Stop Transactions found to import!");
		}
	}


	/**
	 * Updates an existing contact (number value 5) from a type 205 row. It clears the follow-up
	 * user and takes stop, notes, system user and resolution, where 0 or -1 means none. Number
	 * value 6 sets the status: 4 closes the contact with close date and user; 2 keeps status 2
	 * with the device's employee as follow-up user; any other value puts it in progress (3) with
	 * in-progress date and user.
	 */
	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try{
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setFollowUpByUser(null);
			contact.setFollowUpByUserName(null);
			if (routeTrans.getNumberValue6() == 2) {
				if (routeTrans.getMobileDevice() != null) {
					SysUserProfile systemUser = pdSysUserProfile.getSystemUserByEmployee(routeTrans.getMobileDevice().getID(), true);
					contact.setFollowUpByUser(systemUser);
					contact.setFollowUpByUserName(systemUser != null? systemUser.getName() : null);
				}
			}
			contact.setStop(routeTrans.getStop());

			// Set Follow up action = NO ACTION
			contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
			contact.setFollowUpNotes(routeTrans.getStringValue2());
			contact.setSystemUserID(routeTrans.getSystemUserID());
			contact.setContactResolution( (routeTrans.getNumberValue4() == 0 ||  routeTrans.getNumberValue4() == -1) ? null : new ContactResolution(routeTrans.getNumberValue4()) );
			
			if (routeTrans.getNumberValue6() == 4 || routeTrans.getNumberValue6() == 2){
				if (routeTrans.getNumberValue6() == 4) {
					// closed: set close info
					contact.setStatus(4);
					// The close date is taken from the row's timestamp.
					contact.setCloseDate( ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
					contact.setClosedByUser(sysUserProfile);
					contact.setClosedByUserName(sysUserProfile.getFullName());
					contact.setInprogressDate( ABSUtil.getABSMaxDate());
					contact.setInProgressByUser(null);
					contact.setInProgressByUserName(null);
				} else if (routeTrans.getNumberValue6() == 2) {
					contact.setStatus(2);
				}

			}else
			{
				// Status is in progress
				contact.setStatus(3);

				// Set Follow up action = In progress
				contact.setCloseDate( ABSUtil.getABSMaxDate());
				contact.setClosedByUser(null);
				contact.setClosedByUserName(null);
				contact.setInprogressDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
				contact.setInProgressByUser(sysUserProfile);
				contact.setInProgressByUserName(sysUserProfile.getFullName());
			}

			pdContact.store(contact);
		}catch(Exception e ){
			writeError("Error updating contact for stopID " + stopID, e);
		}
	}

	/**
	 * Loads each invoice of the stop returned by getInvoicesForPDAStop. Unless an invoice has the
	 * settled status, it sets the stop's reason code as adjustment reason and zeroes pay-this
	 * amount, cash collected and both adjustment totals. Errors are logged and rethrown, which
	 * ends the stop step with 999.
	 */
	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception  {
		try {
			long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
			long statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			ArrayList invoices= pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);

			if(invoices != null && invoices.size() > 0){
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while(itInvoices.hasNext()){
					ih = (InvoiceHeader)itInvoices.next();
					pdInvoiceHeader.loadInfo(ih);
					// Invoices already in the settled status are left as they are and only logged.
					if (ih.getStatus().equals(statusSettledInvoice))
						writeMessage("Invoice header is already settled, import is not done for it !! "+ih.getInvoiceNumber());
					else{
						ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
						ih.setPayThisAmount(0);
						ih.setCashCollected(0);
						ih.setTotalPlusAdjustment( 0 );
						ih.setTotalMinusAdjustment( 0 );
						pdInvoiceHeader.storeInfo(ih);
					}
				}
			}
		}
		catch (Exception ex) {
			writeError("Error while making Invoice Undelivered for Invoice for stopID=" + stop.getID(), ex);
			throw ex;
		}
	}

	/**
	 * Writes the app version to the device when it differs, with null counting as an empty string.
	 * It then clears the initial load flag, stamps the last load start time, and stores the
	 * device. Without a device it does nothing.
	 */
	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		if (versionPDA == null) {
			versionPDA = "";
		}
		if(mobileDevice == null){
			return;
		}
		if(mobileDevice.getRouteAssistantVersion() == null ||
				!mobileDevice.getRouteAssistantVersion().equals(versionPDA)){
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		// Set the Initial load flag to false
		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new Timestamp(System.currentTimeMillis()));
		pdMobileDevice.storeInfo(mobileDevice);
	}

	/**
	 * Sends every container type with its description in the session language, plus a final entry
	 * with ID 0 and the localized unknown text. A failed load sends only that entry.
	 */
	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData(){
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		ArrayList containerTypes = new ArrayList();
		try {
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
			// Do nothing
		} 
		ContainerTypeDTO containerDTO = null;
		for(ContainerType ct: (ArrayList<ContainerType>)containerTypes){
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		containerDTO = new ContainerTypeDTO();
		containerDTO.setID(0L);
		containerDTO.setDescription( res.getString("descriptionUnknown") );
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}

    /**
     * Collects the containers of each loaded route control. While routeControlList is still null
     * the list is empty, and a failure keeps what was collected so far.
     */
    public ArrayList<ContainerDTO> exportAllContainerData() {

        ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
        ArrayList containers = null;
        try {
            if (routeControlList != null) {
                for (RouteControl rc : routeControlList) {
                    containers = pdContainer.getContainersForRAExport(rc.getID());
                    if (containers != null) {
                        allContainers.addAll(containers);
                    }
                }
            } else {
                return allContainers;
            }

        } catch (Exception ex) {
            writeError(ex.getMessage(), ex);
        }
        return allContainers;
    }


    /**
     * Sends every contact category with code, default flag and description in the session
     * language; a failed load is ignored and an empty list is sent.
     */
    public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData() {
        ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
        ArrayList contactCategories = new ArrayList();
        try {
            contactCategories = pdContactCategory.getCollection(null);
        } catch (Exception e) {
        }

        ContactCategoryDTO contactCategoryDTO = null;
        for (ContactCategory cc : (ArrayList<ContactCategory>) contactCategories) {
            contactCategoryDTO = new ContactCategoryDTO();
            contactCategoryDTO.setContactCategory_ID(cc.getID());
            contactCategoryDTO.setCode(cc.getCode());
            contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
            contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCategoryDTOList.add(contactCategoryDTO);
        }
        return contactCategoryDTOList;
    }

    /**
     * Same pattern for contact causes, with their default flag.
     */
    public ArrayList<ContactCauseDTO> exportAllContactCausesData() {
        ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
        ArrayList contactCauses = new ArrayList();
        try {
            contactCauses = pdContactCause.getCollection(null);
        } catch (Exception e) {
        }

        ContactCauseDTO contactCauseDTO = null;
        for (ContactCause cc : (ArrayList<ContactCause>) contactCauses) {
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }
        return contactCauseDTOList;
    }

    /**
     * Same pattern for contact resolutions, with their default flag.
     */
    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData() {
        ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
        ArrayList contactResolutions = new ArrayList();
        try {
            contactResolutions = pdContactResolution.getCollection(null);
        } catch (Exception e) {
        }

        ContactResolutionDTO contactResolutionDTO = null;
        for (ContactResolution cr : (ArrayList<ContactResolution>) contactResolutions) {
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }
        return contactResolutionDTOList;
    }

    /**
     * Same pattern for contact person functions, which have no default flag.
     */
    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {
        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
        ArrayList contactPersonFunctions = new ArrayList();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(null);
        } catch (Exception e) {
        }

        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (ContactPersonFunction cpf : (ArrayList<ContactPersonFunction>) contactPersonFunctions) {
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }
        return contactPersonFunctionsList;
    }

    /**
     * Each predefined contact note goes out as a phrase with its sequence number.
     */
    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData() {
        ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
        ArrayList predefinedContactNotes = new ArrayList();
        try {
            predefinedContactNotes = pdPredefinedContactNotes.getCollection(null);
        } catch (Exception e) {
        }

        ContactPhraseDTO contactPhraseDTO = null;
        for (PredefinedContactNotes pcn : (ArrayList<PredefinedContactNotes>) predefinedContactNotes) {
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }
        return contactPhraseDTOList;
    }

    /**
     * Stores each garment DTO as a RouteTransaction, approved at once unless its type needs manual
     * approval. Type 300 rows are grouped under a master row: a row joins the current master when
     * its stop or customer and its number value 7 match; otherwise it becomes a new master, or
     * points to an earlier master that the database returns for it. Type 311 rows also run
     * processModifyWearerTransaction.
     */
    public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans) throws ServerArchipelException, WebServicesException, Exception {

        if (allGarmentTrans != null && allGarmentTrans.size() > 0) {
            String msgError = "";
            try {

                ListIterator itGarmentTrans = allGarmentTrans.listIterator();

                TransactionDTO garmentTrans = null;
                writeMessage("START processing Garment Transactions ");
                RouteTransaction masterRoute = null;
                long masterRouteTransaction_ID = -1;

                while (itGarmentTrans.hasNext()) {
                    garmentTrans = (TransactionDTO) itGarmentTrans.next();

                    RouteTransaction rt = new RouteTransaction();

                    rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
                    pdRouteTransactionType.load(rt.getRouteTransactionType());
                    Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                    // Manually approved types get status 0 and no approval time or user.
                    if (rt.getRouteTransactionType().isApproveManually_YN()) {
                        rt.setApprovalStatus(0);
                    } else {
                        rt.setApprovalStatus(1);
                        rt.setApprovalTimestamp(nowTS);
                        rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                    }
                    rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                    rt.setMobileDevice(mobileDevice);
                    // The stop is set when the DTO has a stop DTO ID; the linked ID itself comes
                    // from getStopID.
                    if (garmentTrans.getStopDtoID() != null) {
                        rt.setStop(new Stop(garmentTrans.getStopID()));
                    }
                    if (garmentTrans.getCustomerID() != null) {
                        rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
                    }
                    if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0) {
                        rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                    }
                    if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0) {
                        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                    }
                    if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0) {
                        rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
                    }
                    rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                    rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                    rt.setImportedTimestamp(nowTS);
                    rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());


                    if (garmentTrans.getLongDate1() != null) {
                        rt.setDateValue1(ABSUtil.fromLongToDate(garmentTrans.getLongDate1()));
                    }
                    // Any date 2 other than 20991231 is converted with fromLongToDate.
                    if (garmentTrans.getLongDate2() != null) {
                        // 20991231 stands for the maximum date
                        rt.setDateValue2((garmentTrans.getLongDate2() != 20991231) ? ABSUtil.fromLongToDate(garmentTrans.getLongDate2()) : ABSUtil.getABSMaxDate());
                    }
                    if (garmentTrans.getLong1() != null) {
                        rt.setNumberValue1(garmentTrans.getLong1());
                    }
                    if (garmentTrans.getLong2() != null) {
                        rt.setNumberValue2(garmentTrans.getLong2());
                    }
                    if (garmentTrans.getLong3() != null) {
                        rt.setNumberValue3(garmentTrans.getLong3());
                    }
                    if (garmentTrans.getLong4() != null) {
                        rt.setNumberValue4(garmentTrans.getLong4());
                    }
                    if (garmentTrans.getLong5() != null) {
                        rt.setNumberValue5(garmentTrans.getLong5());
                    }
                    if (garmentTrans.getLong6() != null) {
                        rt.setNumberValue6(garmentTrans.getLong6());
                    }
                    if (garmentTrans.getLong7() != null) {
                        rt.setNumberValue7(garmentTrans.getLong7());
                    }
                    if (garmentTrans.getLong8() != null) {
                        rt.setNumberValue8(garmentTrans.getLong8());
                    }
                    if (garmentTrans.getLong9() != null) {
                        rt.setNumberValue9(garmentTrans.getLong9());
                    }
                    if (garmentTrans.getLong10() != null) {
                        rt.setNumberValue10(garmentTrans.getLong10());
                    }
                    if (garmentTrans.getString1() != null) {
                        rt.setStringValue1(garmentTrans.getString1());
                    }
                    if (garmentTrans.getString2() != null) {
                        rt.setStringValue2(garmentTrans.getString2());
                    }
                    if (garmentTrans.getString3() != null) {
                        rt.setStringValue3(garmentTrans.getString3());
                    }
                    if (garmentTrans.getString4() != null) {
                        rt.setStringValue4(garmentTrans.getString4());
                    }
                    if (garmentTrans.getString5() != null) {
                        rt.setStringValue5(garmentTrans.getString5());
                    }
                    if (garmentTrans.getString5() != null) {
                        rt.setStringValue5(garmentTrans.getString5());
                    }
                    if (garmentTrans.getString6() != null) {
                        rt.setStringValue6(garmentTrans.getString6());
                    }
                    if (garmentTrans.getString7() != null) {
                        rt.setStringValue7(garmentTrans.getString7());
                    }
                    if (garmentTrans.getString8() != null) {
                        rt.setStringValue8(garmentTrans.getString8());
                    }
                    if (garmentTrans.getString9() != null) {
                        rt.setStringValue9(garmentTrans.getString9());
                    }
                    if (garmentTrans.getString10() != null) {
                        rt.setStringValue10(garmentTrans.getString10());
                    }

                    if (garmentTrans.getDouble1() != null) {
                        rt.setDoubleValue1(garmentTrans.getDouble1());
                    }
                    if (garmentTrans.getDouble2() != null) {
                        rt.setDoubleValue2(garmentTrans.getDouble2());
                    }
                    if (garmentTrans.getDouble3() != null) {
                        rt.setDoubleValue3(garmentTrans.getDouble3());
                    }
                    if (garmentTrans.getDouble4() != null) {
                        rt.setDoubleValue4(garmentTrans.getDouble4());
                    }
                    if (garmentTrans.getDouble5() != null) {
                        rt.setDoubleValue5(garmentTrans.getDouble5());
                    }
                    if (garmentTrans.getDouble6() != null) {
                        rt.setDoubleValue6(garmentTrans.getDouble6());
                    }
                    if (garmentTrans.getDouble7() != null) {
                        rt.setDoubleValue7(garmentTrans.getDouble7());
                    }
                    if (garmentTrans.getDouble8() != null) {
                        rt.setDoubleValue8(garmentTrans.getDouble8());
                    }
                    if (garmentTrans.getDouble9() != null) {
                        rt.setDoubleValue9(garmentTrans.getDouble9());
                    }
                    if (garmentTrans.getDouble10() != null) {
                        rt.setDoubleValue10(garmentTrans.getDouble10());
                    }

                    try {
                        if (rt.getRouteTransactionType().getID() == 300L) {
                            // The master is loaded from its ID the first time a following row
                            // needs it.
                            if (masterRouteTransaction_ID != -1 && masterRoute == null) {
                                masterRoute = new RouteTransaction(masterRouteTransaction_ID);
                                pdRouteTransaction.load(masterRoute);
                            }
                            // Example: three type 300 rows A, B and C with the same stop and
                            // number value 7. A is stored as master, B loads A and joins it, and C
                            // joins the same loaded master.
                            if (masterRoute != null &&
                                    ((masterRoute.getStop() != null && masterRoute.getStop().getID() == rt.getStop().getID()) ||
                                            (masterRoute.getCustomerLink() != null && masterRoute.getCustomerLink().getID() == rt.getCustomerLink().getID())) &&
                                    masterRoute.getNumberValue7() == rt.getNumberValue7()) {
                                rt.setMasterRouteTransaction(masterRoute);
                                pdRouteTransaction.create(rt);
                            } else {
                                // A new master is stored first. If getOldMasterRouteTransactionID
                                // returns an earlier master, the row is reloaded and stored
                                // pointing to it; otherwise it points to itself.
                                masterRouteTransaction_ID = pdRouteTransaction.create(rt);
                                long oldMasterRouteTransaction_ID = pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans);
                                if (oldMasterRouteTransaction_ID != -1) {
                                    masterRouteTransaction_ID = oldMasterRouteTransaction_ID;
                                }
                                pdRouteTransaction.load(rt);
                                rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
                                // Clearing masterRoute makes the next type 300 row load the new
                                // master.
                                masterRoute = null;
                                pdRouteTransaction.store(rt);
                            }
                        } else {
                            pdRouteTransaction.create(rt);
                        }
                        if (rt.getRouteTransactionType().getID() == 311L) {
                            processModifyWearerTransaction(rt);
                        }
                    } catch (Exception ex) {
                        writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                    }

                }
            } catch (java.lang.RuntimeException re) {
                writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {
                writeMessage("END processing Garment Transactions");
            }
        } else {
            writeMessage("No Garment Transactions found to import!");
        }
    }

    /**
     * With a packing note container ID, stamps its delivery scan time, sets the container's stay
     * for code 21, records a scan of type 546, and then updates and scans the container's unique
     * items on the route. Without one, the container is looked up by the scanned code. If it has
     * no distribution point, it gets one from the stop's first packing note, the route stop's
     * active distribution points, or the customer's first distribution point.
     */
    private void processContainerTransactionUnload(RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
        if (packingNoteContainerID > 0) {
            pdPackingNoteContainer.load(pnc);
            pnc.setDeliveryScanTimestamp(scanDateTime);
            pdPackingNoteContainer.storeInfo(pnc);
            if (pnc.getContainer() != null) {
                Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
                setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
            }
            //3. Update the record in PackingNoteContainerContentUI 
            pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, scanDateTime);
            //4. Create the scans for the unloaded PackingNoteContainer content
            long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
            // Scans for the unloaded content are created on the route found for this route
            // control.
            pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, scanDateTime, routeID);
        } else { // no packing note, just container scan

            Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
            if (container != null) {

                // Before binding distribution point to Container, try to get DP from Packingnote or stop.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stop_id", 1, stopID, 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
                DistributionPoint dp = null;
                // Without packing notes, a stop whose route stop has a delivery point uses the
                // first active distribution point of the route control; otherwise the customer's
                // first distribution point is used.
                if (pns == null || pns.size() == 0) {
                    Stop stop = new Stop(stopID);
                    pdStop.load(stop);
                    if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                        ArrayList<DistributionPoint> dps = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeTrans.getRouteControl().getID(), stopID);
                        if (dps != null && dps.size() > 0) {
                            dp = dps.get(0);
                        }
                    } else {
                        dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0, true);
                    }
                } else {
                    PackingNote pn = pns.get(0);
                    pdPackingNote.load(pn);
                    dp = pn.getDistributionPoint();
                }

                setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 21);
                // The last out scan date is set to this scan's time; a later customer scan counts
                // days at the customer from it.
                container.setLastOutScanDate(scanDateTime);
                // An existing distribution point on the container is kept.
                if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0) {
                    container.setDistributionPoint(dp);
                }
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
            } else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    /**
     * When a container with a positive ID matches the scanned code, sets its stay for code 22 and
     * records a scan of type 547; otherwise it only logs.
     */
    private void processContainerTransactionPickUp(RouteTransaction routeTrans, long stopID) throws Exception {

        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 22);
            createContainerScanTransaction(routeTrans, stopID, null, container, 547L);
        } else {
            writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
        }
    }

	/***********************GARMENT RELATED METHODS**************************************/
    public void processAllGarmentFlagTransactions(List<TransactionDTO> allGarmentTrans) throws Exception{
        
        // Stores each flag transaction as an approved RouteTransaction, then places the flag from
        // long1 on the unique item whose ID code is string1 in the current business unit. Process
        // status ends as 2 on success, and as 3 when the flag cannot be loaded, the item is
        // missing, or placing fails. The row is then reloaded, stamped and stored.
        if(allGarmentTrans != null && allGarmentTrans.size() > 0){
            RouteTransaction rt = null;
            for(TransactionDTO garmentTrans : allGarmentTrans){
                rt = new RouteTransaction();
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                // Populate RouteTransaction with data received from app
                rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                rt.setReasonCode(null);
                rt.setStringValue1(garmentTrans.getString1()); //barcode
                rt.setStringValue2(garmentTrans.getString2()); //created user ID
                rt.setApprovalStatus(1);
                rt.setApprovalTimestamp(nowTS);
                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                rt.setProcessStatus(0);
                rt.setTimestamp(nowTS);
                rt.setProcessErrorMessage(null);
                // Save the RouteTransaction in table
                try {
                	// The created ID is kept on the object so the reload below finds the row.
                	rt.setID(pdRouteTransaction.create(rt));
                } catch (Exception ex) {
                	writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
                }
                // Attach flag of interest to UniqueItem of interest
                Flag flag = new Flag(garmentTrans.getLong1());
                try {
                    pdFlag.load(flag);
                } catch (Exception ex) {
                    writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " + garmentTrans.getLong1() + " deleted from flag table.", ex);
                    flag = null;
                    rt.setProcessStatus(3);
                }
                if (flag != null) {
                    UniqueItem ui = null;
                    try {
                        ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), garmentTrans.getString1());
                    } catch (Exception e) {
                        // UniqueItem not found
                    }
                    if (ui != null) {
                        long time = System.currentTimeMillis();
                        try {
                            pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
                            rt.setProcessStatus(2);
						} catch (Exception e) {
							writeError("Error placing flag " + flag.getCode() + " on "
									+ garmentTrans.getString1()
									+ " . Flag already put.",
									e);
							rt.setProcessStatus(3);
						}
					} else {
						writeError("Error placing flag "+ flag.getCode()+ " on "+ garmentTrans.getString1()+ " . Unique item not found.", null);
						rt.setProcessStatus(3);
					}
				}
				// Reloading overwrites the in-memory process status with the stored one before the
				// processed timestamp is set.
				pdRouteTransaction.load(rt);
				rt.setProcessedTimestamp(nowTS);
				pdRouteTransaction.store(rt);
			}
		} else {
			writeMessage("No Garment Flag Transactions found to import!",1);
		}
	}
	
	public void processAllGarmentReplaceTransactions(List<TransactionDTO> allGarmentTrans) throws Exception{
        
        // Stores each replace transaction with the type chosen by whether double3 was sent, then
        // processes it at once unless that type needs manual approval. Manually approved ones are
        // only stored.
        if(allGarmentTrans != null && allGarmentTrans.size() > 0){
            RouteTransaction rt = null;
            for(TransactionDTO garmentTrans : allGarmentTrans){
                rt = new RouteTransaction();
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                // Populate RouteTransaction with data received from app
                rt.setRouteTransactionType(getScanGarmentTransaction(garmentTrans.getDouble3() != null, garmentTrans.getType()));
				pdRouteTransactionType.load(rt.getRouteTransactionType());
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else {
					rt.setApprovalStatus(1);
				}
                // Number value 1 is always stored as 1, and the reason code comes from long1.
                rt.setNumberValue1(1L);
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                rt.setReasonCode(new ReasonCode(garmentTrans.getLong1()));
                rt.setStringValue1(garmentTrans.getString1()); //barcode
                rt.setStringValue2(garmentTrans.getString2()); //created user ID
                rt.setStringValue4(garmentTrans.getString4());
                rt.setApprovalTimestamp(nowTS);
                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                rt.setProcessStatus(0);
                rt.setTimestamp(nowTS);
                rt.setProcessErrorMessage(null);
                // A missing double3 is stored as 0.
                rt.setDoubleValue3(garmentTrans.getDouble3() != null ? garmentTrans.getDouble3() : 0);
                // Save the RouteTransaction in table
                try {
                	rt.setID(pdRouteTransaction.create(rt));
                } catch (Exception ex) {
                	writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_REPLACE_ITEM ", ex);
                }
                // Manually approved transactions are processed later
                if (rt.getApprovalStatus() == 0) {
					continue;
				}
                processScanGarmentReplacement(rt);
                pdRouteTransaction.load(rt);
                rt.setProcessedTimestamp(nowTS);
                pdRouteTransaction.store(rt);
            }
        } else {
            writeMessage("No Garment Replace Transactions found to import!",1);
        }
    }
    
    /**
     * Delegates the replacement to the route order processing bean with the replacement flag
     * setting; a non-empty returned message is logged as an error.
     */
    private void processScanGarmentReplacement(RouteTransaction rt) throws ServerArchipelException {
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
		String msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag);
		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
		}
	}
    
    /**
     * Updates a wearer and its employments from a type 311 row. The customer comes from the
     * customer link or the stop, and checkValidEditWearerInvTrans must return an empty message. A
     * changed wearer number (number value 7) must be free for the customer; then names and remark
     * are copied, and each employment gets the first distribution point of the department in
     * number value 8, the function from number value 10, and a locker. Any failure is logged and
     * ends the method without further changes.
     */
    public void processModifyWearerTransaction(RouteTransaction routeTrans) throws Exception {
		Stop stop = null;
		Customer customer = null;
		Locker locker = null;
		DistributionPoint dp = null;
		long dpID = -1;
		try {
			if (routeTrans.getCustomerLink() != null
					&& routeTrans.getCustomerLink().getID() > 0) {
				customer = new Customer(routeTrans.getCustomerLink().getID());
				pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null
					&& routeTrans.getStop().getID() > 0) {
				stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
				customer = stop.getCustomer();
			}
		} catch (ServerArchipelException e) {
			writeError("Error while searching stop for " + 
									((routeTrans.getStop() != null) ? "stopID " + routeTrans.getStop().getID()
									:("customerID " + routeTrans.getCustomerLink().getID())));
			return;
		}
		String msgError = "Error on creating modify wearer method";
		msgError = checkValidEditWearerInvTrans(routeTrans, customer);
		if (!msgError.equals("")) {
			writeError(msgError, null);
			return;
		}
		if (routeTrans.getWearer() != null) {
			Wearer wearer = routeTrans.getWearer();
			pdWearer.load(wearer);
			long oldWearerNumber = wearer.getWearerNumber();
			// Example: renaming wearer 15 to 16 goes on only when
			// getFirstFreeWearerPerCustomerNumber returns 16 itself.
			if (oldWearerNumber != routeTrans.getNumberValue7()) {
				try {
					// A defaultWearerNr of 0 is raised to 1 before the lookup.
					if (defaultWearerNr == 0) {
						defaultWearerNr=1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for "
							+ routeTrans.getNumberValue7()
							+ " check for errors in server log !!";
					wearerNr = pdWearer
							.getFirstFreeWearerPerCustomerNumber(
									customer.getID(),
									routeTrans.getNumberValue7(),
									defaultWearerNr, null);
					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number "
										+ routeTrans.getNumberValue7()
										+ " already exists! The modify wearer process in stopped! " );
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			wearer.setWearerNumber(routeTrans.getNumberValue7());
			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());
			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			// Sex is always set to M.
			wearer.setSex('M');
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record "
						+ oldWearerNumber + " for customer "
						+ wearer.getCustomer().getName());
				return;
			}
			ArrayList wearerEmployments = wearer.getWearerEmployments();
			for (Iterator it = wearerEmployments.iterator(); it.hasNext();) {
				WearerEmployment we = (WearerEmployment) it.next();
				pdWearerEmployment.load(we);
				String bankStr = routeTrans.getStringValue9();
				String lockerStr = routeTrans.getStringValue10();
				try {
					msgError = "First Distribution point record for wearer "
							+ routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8() + 
							" can not be found.";
					dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(routeTrans.getNumberValue8(), false);
					dp = new DistributionPoint(dpID);
					pdDistributionPoint.load(dp); 
					we.setDistributionPoint(dp);
					// An employment with bank, locker text or locker ID gets no delivery point;
					// otherwise the distribution point's delivery point is used.
					if ((bankStr != null && !bankStr.equals(""))
							|| (lockerStr != null && !lockerStr.equals(""))
							|| routeTrans.getDoubleValue2() > 0) {
						we.setDeliveryPoint(null);
					} else {
						we.setDeliveryPoint(dp.getDeliveryPoint());
					}
				} catch (Exception e) {
					writeError(msgError);
					return;
				}
				// Updates Wearer Function of Wearer
				if (routeTrans.getNumberValue10() > 0
						&& we.getWearerFunction() != null
						&& we.getWearerFunction().getID() != routeTrans.getNumberValue10()) {
					// The function changes only when a positive function ID differs from a
					// function that is already set.
					we
							.setWearerFunction(new WearerFunction(routeTrans
									.getNumberValue10()));
				}
				// Update Wearer Locker if they are filled in
				if (routeTrans.getDoubleValue2() > 0) {
					// A locker ID in double value 2 loads that locker and sets status 2. Otherwise
					// a locker text creates a new locker with status 2 for the customer at the
					// distribution point's delivery point.
					try {
						msgError = "Error when load locker ID record "
								+ routeTrans.getDoubleValue2()
								+ " for wearer "
								+ routeTrans.getNumberValue7()
								+ " : Please check, locker does not exits ";
						locker = new Locker();
						locker.setID((long) routeTrans.getDoubleValue2());
						pdLocker.load(locker);
						locker.setLockerStatus((short) 2);
						msgError = "Error when update locker record with status occupied  : locker/ bank  "
								+ locker.getLocker()
								+ "/ "
								+ locker.getBank()
								+ " for wearer "
								+ routeTrans.getNumberValue7();
						pdLocker.store(locker);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;
					}
				} else if (routeTrans.getStringValue10() != null
						&& !routeTrans.getStringValue10().equals("")) {
					try {
						locker = new Locker();
						locker.setLocker(routeTrans.getStringValue10());
						locker.setLockerStatus((short) 2);
						locker.setCustomer(customer);
						locker.setBank(routeTrans.getStringValue9());
						locker.setDeliveryPoint(dp.getDeliveryPoint());
						pdLocker.create(locker);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;
					}
				}
				// locker stays null when neither a locker ID nor a locker text was given, so the
				// employment's locker is cleared.
				we.setLocker(locker);
				we.setWearer(wearer);
				try {
					msgError = "Error when modify wearer employment record for wearer "
							+ routeTrans.getNumberValue7()
							+ ", customer "
							+ customer.getName() + "! Please check error logs!";
					pdWearerEmployment.store(we);
				} catch (Exception e) {
					writeError(msgError);
					return;
				}
			}
		}
	}
    
   /**
    * Groups the soil transactions by stop ID, then passes each stop's list of [scanned code, time
    * text] pairs to ScanService.processOnSiteSoilScan. The time text is characters 8 to 13 of the
    * creation timestamp's decimal form; for example, the 14 digits 12345678901234 give 901234. An
    * error for one stop is logged, and the next stop is still processed.
    */
   public void processAllGarmentSoilTransactions(List<TransactionDTO> allGarmentSoilTrans, String mobileDeviceCode) throws Exception{
		
        if(allGarmentSoilTrans != null && allGarmentSoilTrans.size() > 0){
        	// set plant on current BU
    	    if(session.getCurrentBusinessUnit() != null){
    	    	// The plant is set on the session's business unit before scanning.
    	    	session.getCurrentBusinessUnit().setPlant(plant);
    	    }
    	    
    	    // create a hashmap with allSoilTrans from 1 stop and call for them func from ScanService for stop
    	    Map allSoilTransHMPerStop=null;
    	    for (TransactionDTO soilTrans: allGarmentSoilTrans){
    	    	if(allSoilTransHMPerStop==null){
    	    		allSoilTransHMPerStop=new HashMap();
    	    	}
    	    	List soilTransactionsPerStop=(ArrayList)allSoilTransHMPerStop.get(soilTrans.getStopID());
    	    	if(soilTransactionsPerStop==null){
    	    		soilTransactionsPerStop=new ArrayList();
    	    	}
    	    	soilTransactionsPerStop.add(soilTrans);
    	    	allSoilTransHMPerStop.put(soilTrans.getStopID(), soilTransactionsPerStop);
            }
    	    Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
    	    Map.Entry pairsHash=null;
    	    long stopID=-1;
    	    List soilScansListPerStopList=null;
            while (itHash.hasNext()) {
             pairsHash = (Map.Entry)itHash.next();
             stopID=(Long)pairsHash.getKey();
             writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
             soilScansListPerStopList=(List)pairsHash.getValue();
             ListIterator<TransactionDTO> itTransPerStopList=soilScansListPerStopList.listIterator();
             ArrayList soilScans = new ArrayList();
             while(itTransPerStopList.hasNext()) {
            	TransactionDTO soilTrans=itTransPerStopList.next();
              	ArrayList soilScanValues = new ArrayList();
       		 	soilScanValues.add(soilTrans.getString1());
       		 	soilScanValues.add(String.valueOf(soilTrans.getCreationTimestamp()).substring(8,14));
       		 	soilScans.add(soilScanValues);
            }
    	    if (soilScans != null){
             	try{
             		Main.getBean(ScanService.class).processOnSiteSoilScan(raLog, soilScans, stopID, mobileDeviceCode);
             	}catch(ServerArchipelException sae){
             		writeError("Error while processing on site soil scans." + sae);
             	}
         	}
        }
    }else{
     	writeMessage("No Garment Soil Transactions found to import!",1);
    }
   }
   
    
	/**
	 * Marks the route controls the device reports as downloaded with pocket PC status 1, passing
	 * their IDs as one comma-separated string. It replies OK, logs and rethrows errors, and always
	 * closes the log.
	 */
	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode,
			String mobileDeviceCode, List<RouteDownloadedDTO> routesList) throws Exception{
		Timestamp today=null;
		try {
			// validate request
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			
			writeMessage("");
			writeMessage("START markRoutesAsExportedToPDA for user " + mobileUser 
					+ " from plant " + plantCode + " mobile device " + mobileDeviceCode);
			writeMessage("RA version:" + appVersion);
			if(debugLevel >= 6) {
				writeDebug("Received Routes List To be marked as expoted:");
				for(RouteDownloadedDTO itTrans:routesList) {
					writeDebug(itTrans.toString());
				}
			}
			// 1. put received route IDs in a comma separated string
			StringBuilder  sbRouteControls=new StringBuilder();
			int index=1;
			for(ListIterator it = routesList.listIterator();it.hasNext();){
				RouteDownloadedDTO routeDown=(RouteDownloadedDTO)it.next();
				// Example: IDs 5, 7 and 9 become "5, 7, 9"; the separator is left out when index
				// equals the list size.
				ABSUtil.concatenateStringsToStringBuilder(sbRouteControls, new String[]{String.valueOf(routeDown.getRouteID()), (index==routesList.size()? "":", ")});
				index++;
			}
			// 2. mark the route controls as exported to PDA
			pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.toString(), 1);
			writeMessage("RouteControl with ID's: " + sbRouteControls.toString() + " successfully downloaded and marked as exported to PDA.");
			// 3. return OK.
			return "OK";
		}catch(Exception ex) {
			if(ex instanceof WebServicesException) {
				writeError("Error markRoutesAsExportedToPDA " + (((WebServicesException)ex).getErrorCode()) 
						+ ex.getMessage(), ex);	
			}
        	writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
        	throw ex;
		}finally {
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
			if(raLog != null) {
				raLog.close();
			}
		}
	}
	
	/**
	 * Returns null without customers. Otherwise it builds one DTO per distribution point of each
	 * customer, with department, delivery point, POV barcode, driver instruction and active flag.
	 * A failure keeps the DTOs built so far.
	 */
	public List<DistributionPointDTO> exportAllDistributionPointData(List<Long> customerIDList){
		if(customerIDList==null || customerIDList.isEmpty()){
			return null;
		}
		List<DistributionPointDTO> distributionPointList=new ArrayList<DistributionPointDTO>();
		try {
			// 1. get all distribution points for each customer and convert them to DTOs
			for(Long customerId:customerIDList){
				List<DistributionPoint> distributionPoints=pdDistributionPoint.getAllDistributionPointsForCustomer(customerId);
				for(DistributionPoint dp:distributionPoints){
					DistributionPointDTO dpDTO=new DistributionPointDTO();
					dpDTO.setDistributionPointID(dp.getID());
					dpDTO.setCustomerID(customerId);
					dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
					dpDTO.setDistributionPointDescription(dp.getDescription());
					dpDTO.setDepartmentID(dp.getDepartment().getID());
					dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
					dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
					dpDTO.setDriverInstruction(dp.getDriverInstruction());
					dpDTO.setActiveYn(dp.isActive());
					
					distributionPointList.add(dpDTO);
				}
			}
		} catch (Exception e) {
            writeError(e.getMessage(), e);
        }
		return distributionPointList;
	}
	
	/**
	 * Maps the stop's packing notes to delivery note DTOs with number, distribution point and
	 * origin. A failure returns those mapped before it, and the list is empty when there are none.
	 */
	public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop){
		ArrayList<DeliveryNoteDTO> deliveryNoteList=new ArrayList<DeliveryNoteDTO>();
		try{
			// 1. get all delivery notes for stop
			ArrayList<PackingNote> deliveryNotes=pdPackingNote.getPackingNotesForStop(stop);
			// 2. parse them to RA Delvery notes DTO
			for(PackingNote pn:deliveryNotes){
				DeliveryNoteDTO dnDTO=new DeliveryNoteDTO();
				dnDTO.setDeliveryNoteID(pn.getID());
				dnDTO.setStopID(stop.getID());
				dnDTO.setNoteNumber(pn.getNoteNumber());
				dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
				dnDTO.setOrigin(pn.getOrigin());
				
				deliveryNoteList.add(dnDTO);
			}
		}catch(Exception e){
			writeError(e.getMessage(),e);
		}
		return deliveryNoteList;
	}

	/**
	 * Handles every unprocessed type 206 row in the database, not only those in the passed list.
	 * When barcode, PDA timestamp and scan flag are all present, it writes a delivery signature
	 * for the stop and updates the stop's packing note signature; otherwise it logs the row as
	 * invalid. Rows are not marked processed here; processStopTransactions marks them in its
	 * 200-299 loop.
	 */
	private void processStopPOVTransactions(List<TransactionDTO> allStopTransDTO)
	{
		ArrayList povScanTransactions = null;
		RouteTransaction povTrans = null;
		DeliverySignature ds = null;
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			// 206 = POV scan transaction, 0 = not yet processed
			sc.addCondition("routeTransactionType", 1, Long.valueOf(206L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			povScanTransactions = pdRouteTransaction.getCollection(sc);

			if (povScanTransactions != null && povScanTransactions.size() > 0)
			{

				Iterator itr = povScanTransactions.iterator();
				while (itr.hasNext())
				{
					povTrans = (RouteTransaction) itr.next();
					Stop stop = null;
					stop = povTrans.getStop();
					pdStop.loadInfo(stop);
					long stopID = stop.getID();
					writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
							+ "  process STOP_TRANSACTION_POV_SCAN transaction!", 1);

					// for POV scan transaction create/update delivery signature
					// record with bar code, datetime and scanYN populated,
					// other fields leave them with null/default values
					String barcode = povTrans.getStringValue1();
					java.sql.Timestamp dateTime = povTrans.getPdaCreationTimestamp();
					String scanYN = povTrans.getStringValue2();

					if (barcode != null && dateTime != null && scanYN != null)
					{
						// create/edit delivery signature record
						try
						{
							ds = new DeliverySignature();
							ds.setStop(new Stop(stopID));
							ds.setPersonIdentification(null);
							ds.setBarcode(barcode);
							// Y means scanned; any other value stores false.
							ds.setScannedYN(scanYN.equals("Y") ? true : false);
							ds.setScanTimestamp(dateTime);
							pdStop.createStopSignature(ds);
							writeMessage("Create deliverysignature record for sign barcode :  barcode=" + barcode + " dateTime="
									+ dateAndTimeFormat.format(dateTime) + " scanYN=" + scanYN, 1);
						}
						catch (Exception ex)
						{
							writeError("Failed to create or update deliverysignature ", ex);
						}

						// update packingnote's delsignature
						try
						{
							pdPackingNote.updatePackingNoteSignature(stopID);
						}
						catch (Exception ex)
						{
							writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
						}
					}
					else
					{
						writeError("No delivery signature is created because data input is invalid : stopID = " + stopID + " barcode = "
								+ barcode + " scanYN = " + scanYN + "datetime = " + dateTime);
					}
				}
			}

		}
		catch (Exception e)
		{
			writeError("Error processing POV transaction", e);

		}
	}

	/**
	 * Like the POV step, reads every unprocessed type 207 row and turns a stored signature image
	 * into an InternalImage. It writes a delivery signature with the person identification and PDA
	 * timestamp, then updates packing note signatures for the delivery notes named in string value
	 * 2.
	 */
	private void processStopDeliverySignatureTransaction(List<TransactionDTO> allStopTransDTO)
	{
		ArrayList deliverySignTransactions = null;
		RouteTransaction delivSignTrans = null;
		DeliverySignature deliverySignature = null;
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			// 207 = signature capture transaction, 0 = not yet processed
			sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			deliverySignTransactions = pdRouteTransaction.getCollection(sc);

			if (deliverySignTransactions != null && deliverySignTransactions.size() > 0)
			{

				Iterator itr = deliverySignTransactions.iterator();
				while (itr.hasNext())
				{

					delivSignTrans = (RouteTransaction) itr.next();
					Stop stop = null;
					stop = delivSignTrans.getStop();
					pdStop.loadInfo(stop);
					long stopID = stop.getID();
					writeMessage(
							"For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
									+ "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
							1);
					
					
					//add an internalimage
					InternalImage signature = null;
					if(delivSignTrans.getSignatureImage() != null)
					{
						signature = new InternalImage();
						signature.setInternalImageSize(delivSignTrans.getSignatureImage().length);
						signature.setInternalImageData(delivSignTrans.getSignatureImage());
					}

					// for Delivery Signature transaction create/update
					// delivery signature record with person identification,
					// signature and datetime populated, other fields
					// leave them with null/default values
					 deliverySignature = null;
					try
					{
						deliverySignature = new DeliverySignature();
						deliverySignature.setStop(new Stop(stopID));
						deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());
						deliverySignature.setBarcode(null);
						deliverySignature.setScannedYN(false);
						deliverySignature.setScanTimestamp(delivSignTrans.getPdaCreationTimestamp());
						deliverySignature.setSignature(signature);
						pdStop.createStopSignature(deliverySignature);
					}
					catch (Exception ex)
					{
						writeError("Failed to create or update deliverysignature ", ex);
					}

					// update packingnote's delsignature
					updatePNDelSignature(delivSignTrans, stopID);

				}
			}

		}
		catch (Exception e)
		{
			writeError("Error processing Delivery Signature transaction", e);
		}
	}

	private void updatePNDelSignature(RouteTransaction delivSignTrans, long stopID)
	{
		try
		{
			// Runs only when the delivery notes string is non-empty.
			if (delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty())
			{
				pdPackingNote.updatePackingNoteSignatureForDelNotes(stopID, delivSignTrans.getStringValue2());
			}

		}
		catch (Exception ex)
		{
			writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
		}
	}

	/**
	 * Writes the new coordinates to the stop's delivery point, or to the customer's when the stop
	 * has none, with -1 for the unused ID. It then writes a delivery signature with the string
	 * coordinates and date value 1 as GPS time.
	 */
	private void processStopChangeGPSCoordinatesTrans(RouteTransaction gpsTrans, Stop stop, Customer cust)
	{
		DeliverySignature ds = null;

		try
		{

			// update latitude and longitude on delivery point
			DeliveryPoint dp = stop.getDeliveryPoint();
			if (dp != null)
				pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);
			else
				pdDeliveryPoint.updateGPSCoordinates(-1L, cust.getID(), gpsTrans);
		

			// update/create deliverysignature record with gps width, length and
			// time
			try
			{
				ds = new DeliverySignature();
				ds.setStop(new Stop(stop.getID()));
				ds.setGpsWidth(gpsTrans.getStringValue1());
				ds.setGpsLength(gpsTrans.getStringValue2());
				ds.setGpsTime(gpsTrans.getDateValue1().toString());
				pdStop.createStopSignature(ds);
				writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stop.getID(), 1);
			}
			catch (Exception ex)
			{
				writeError("Failed to create or update deliverysignature ", ex);
			}

		}
		catch (Exception e)
		{
			writeError("Error processing Change GPS coordinates transaction", e);
		}
	}

	/**
	 * Sets pocket PC status 1 on each downloaded route control; a failure is logged and the next
	 * route is still handled.
	 */
	private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList)
	{
		if (routeControlDTOList == null || routeControlDTOList.size() < 1)
			return;
		ListIterator<RouteDTO> itRouteControl = routeControlDTOList.listIterator();
		RouteControl routeControl = null;
		RouteDTO routeDTO = null;

		while (itRouteControl.hasNext())
		{
			routeDTO = itRouteControl.next();
			routeControl = new RouteControl(routeDTO.getOriginalRouteID());
			try
			{
				pdRouteControl.loadInfo(routeControl);
				routeControl.setPocketPCStatus(1);
				pdRouteControl.storeInfo(routeControl);
				writeMessage(" Route " + routeDTO.getRouteNumber() + (hasRouteSorting ? ("with code " + routeDTO.getRouteCode()) : "") + " for "
						+ sdftLogUS.format(ABSUtil.fromLongToDate(routeDTO.getDrivingDate())) + " successfully downloaded ");
			}
			catch (Exception e)
			{
				writeError("Error when update route control for routecontrolID ! " + routeDTO.getOriginalRouteID() + " error msg"
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Gives the container the stay found for code 2 and the given android stay code. If a scan
	 * exists after this scan's time, the container takes that scan's previous stay, and the later
	 * scan is updated with the new stay ID; otherwise the current stay becomes the previous one.
	 * Errors are logged, not thrown.
	 */
	private void setStatusForContainerScanTransactions(RouteTransaction routeTrans, Timestamp scanDateTime, Container container,
			int containerAndroidStay) throws ServerArchipelException
	{
		try
		{
			pdContainer.loadInfo(container);
			Stay stay = new Stay(AppServer.getInstance().getStayID(2, containerAndroidStay, session.getLocale()));
			ContainerScan nextContainerScan = pdContainerScan.getNextContainerScan(routeTrans.getPdaCreationTimestamp(), container.getPrimaryID());
			if (nextContainerScan != null)
			{
				container.setPrevStay(nextContainerScan.getPrevStay());
				pdContainerScan.updateNextContainerScan(nextContainerScan.getID(), stay.getID());
			}
			else
			{
				container.setPrevStay(container.getStay());
			}

			container.setStay(stay);
			container.setStayChangeDate(scanDateTime);

			// 213 = container scanned at customer
			if (routeTrans.getRouteTransactionType().getID() == 213L)
			{
				
				if (container.getDistributionPoint() != null)
				  pdDistributionPoint.load(container.getDistributionPoint());
				container.setLastDistributionPoint(container.getDistributionPoint() != null ? container.getDistributionPoint()
						.makeDistributionPointLink() : null);

				container.setDistributionPoint(null);

				// set mvt at customer days
				container
						.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
								+ ABSUtil.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));

			}

		}
		catch (Exception e)
		{
			writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + routeTrans.getStop().getID());
		}

	}

	/**
	 * Creates a scan of the given type from the container in the session's user context, using the
	 * last business unit or else the container's unit, and the PDA timestamp. It then reloads
	 * current and previous stay from the scans and stores the container. Errors are logged with
	 * the packing note container ID when there is one, else with the scanned code.
	 */
	private void createContainerScanTransaction(RouteTransaction routeTrans, long stopID, Long packingNoteContainerID, Container container,
			long transactionType) 
	{
		try
		{
			ContainerScan containerScan = container.makeScan(session.toUserSession(), transactionType);
			if (container.getLastBusinessUnit() != null)
			{
				containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
			}
			else if (container.getBusinessUnit() != null)
			{
				containerScan.setBusinessUnit(container.getBusinessUnit());
			}
			containerScan.setScanTimestamp(routeTrans.getPdaCreationTimestamp());

			pdContainerScan.create(containerScan);

			// get current and prev stay
			ContainerScan lastContainerScan = pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
			// Both stays are copied only when the latest scan has a previous stay.
			if (lastContainerScan.getPrevStay() != null)
			{
				container.setStay(lastContainerScan.getStay());
			}

			if (lastContainerScan.getPrevStay() != null)
			{
				container.setPrevStay(lastContainerScan.getPrevStay());
			}

			pdContainer.storeInfo(container);
		}
		catch (Exception e)
		{
			if (packingNoteContainerID != null)
			{
				writeError("Error creating container scan for packingNoteContainerID " + packingNoteContainerID + ", stopID " + stopID);
			}
			else
			{
				writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + stopID);
			}
		}
	}

	/**
	 * Creates a new contact (status 2) for the customer from a type 204 row: category from number
	 * value 2, contact person from number value 8, cause from number value 3 when positive, and
	 * notes from string value 1. The call number comes from the sequence of the customer's default
	 * business unit, and the route manager of the route control becomes the follow-up user.
	 * Nothing happens without a customer, or when loading the unit or the person fails.
	 */
	private void processAddNewContactMessageTransaction(RouteTransaction routeTrans, Customer customer, SysUserProfile sysUserProfile)
			throws ServerArchipelException
	{
		if (customer == null)
			return;
		Contact contact = null;
		CustomerLink customerLink = null;
		BusinessUnit defaultBU = null;
		ContactPerson contactPerson = null;

		try
		{
			customerLink = new CustomerLink(customer.getID());
			defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID());
			contactPerson = new ContactPerson(routeTrans.getNumberValue8());
			pdContactPerson.loadInfo(contactPerson);
		}
		catch (Exception e)
		{
			writeError("Error retrieving info for creating contact for customerID" + customer.getID(), e);
			return;
		}

		try
		{
			contact = new Contact();
			contact.setCustomerLink(customerLink);
			contact.setBusinessUnit(defaultBU);
			contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
			contact.setSystemUserID(routeTrans.getSystemUserID());
			contact.setNewDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
			// The sequence name is SEQ_CONTACTMGR_ followed by the default business unit code, so
			// call numbers are counted per business unit.
			contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + defaultBU.getCode()));
			contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
			contact.setInprogressDate((ABSUtil.getABSMaxDate()));
			contact.setCloseDate((ABSUtil.getABSMaxDate()));
			contact.setStatus(2);

			if (contactPerson != null)
			{
				contact.setContactPersonName(contactPerson.getName());
				contact.setContactPerson(contactPerson);
			}
			
			if (sysUserProfile != null)
			{
				contact.setCreatedByUser(sysUserProfile);
				contact.setCreatedByUserName(sysUserProfile.getFullName());
			}
			contact.setContactNotes(routeTrans.getStringValue1());
			contact.setShowOnRouteList(true);
			contact.setPriority(1);
			contact.setStop(routeTrans.getStop());
			contact.setFollowUpByUser(null);			
			contact.setFollowUpByUserName(null);
			
			if (routeTrans.getRouteControl() != null)
			{
				SysUserProfile systemUser = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(routeTrans.getRouteControl().getID());
				contact.setFollowUpByUser(systemUser);				
				contact.setFollowUpByUserName(systemUser!=null?systemUser.getName():null);
			}
			
				
			if (routeTrans.getNumberValue3() > 0)
				contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));

			pdContact.create(contact);
		}
		catch (Exception e)
		{
			writeError("Error creating contact for customerID" + customer.getID(), e);
		}
	}

	/**
	 * Type 203 updates only the route stop's stop number, 208 only the stop's, and 217 both, each
	 * to number value 1.
	 */
	private void processMoveStopTransactions(RouteTransaction routeTrans) throws ServerArchipelException
	{
		Stop stop = new Stop(routeTrans.getStop().getID());
		pdStop.loadInfo(stop);

		if (routeTrans.getRouteTransactionType().getID() != 203L)
			pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), Long.valueOf(routeTrans.getNumberValue1()));
		if (routeTrans.getRouteTransactionType().getID() != 208L)
			pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), Long.valueOf(routeTrans.getNumberValue1()));
	}
}
