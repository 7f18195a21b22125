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

/**
 * Prototype scope gives each request its own instance, because route lists, stop lists, counters
 * and minRouteDate are kept in fields across the steps of one download.
 */
@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private int noOfInv;
	private int settledStops;
	private int undeliveredStops;
	private List<RouteControl> routeControlList;
	private List<Stop> allStopsForAllRoutes = new ArrayList<>();
	/**
	 * Starts at the highest date ABSUtil provides so the first route's driving date always
	 * replaces it; stays at that maximum when no route is exported.
	 */
	protected Date minRouteDate = ABSUtil.getABSMaxDate();
	/**
	 * Holds the ID of the last route processed by exportAllRoutesData; the wearer export later
	 * uses this single value.
	 */
	private long currentRouteControl_Id;

	/**
	 * Builds the full data set for one mobile device and user. The route export must run first: it
	 * fills routeControlList, allStopsForAllRoutes and minRouteDate, which the customer, delivery
	 * and garment steps read.
	 */
	public MobileDeviceDataDTO downloadAllData(final String appVersion, String operationName, String mobileUser,
			final String plantCode, final String mobileDeviceCode) throws WebServicesException, Exception {

		final MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();

		List<Long> customerIDList = null;
		List<Long> custIDsWithMaxPermWearers = null;

		try {
			// Set before validation so that validateRequest and its logging can see the device
			// code.
			this.mobileDeviceCode = mobileDeviceCode;
			// Validate request
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// Stored before getRAVersion is called, since that method parses this field.
			this.versionPDA = appVersion;

			final double raVersion = getRAVersion();
			
			// The compatibility check only runs after validation, so an incompatible app with an
			// invalid request fails on validation first.
			if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
				writeMessage("Route Assistant Android application version: " + appVersion
						+ " too old and is not compatible with this ABSSolute version!");
				throw new WebServicesException("998");
			}

			// Plant name is only sent when an address exists too, so a plant without an address
			// sends no plant details.
			if (this.plant != null && this.plant.getAddress() != null) {
				mobileDeviceDataResponse.setPlantName(this.plant.getName());
				mobileDeviceDataResponse.setPlantAddress(this.plant.getAddress().getStreet());
				mobileDeviceDataResponse.setPlantCity(this.plant.getAddress().getCity());
				mobileDeviceDataResponse.setPlantState(this.plant.getAddress().getState());
			}

			mobileDeviceDataResponse.setMobileDeviceID(this.mobileDevice.getID());
			mobileDeviceDataResponse.setAbssoluteVersion(AppServer.getInstance().getServerVersion(false, false));
			final SysUserProfile sysUserProfile = pdSYSUser.findSysUser(mobileUser);
			mobileDeviceDataResponse.setSystemUserID(sysUserProfile.getID());

			writeMessage("");
			writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode
					+ " mobile device " + mobileDeviceCode);

			writeMessage("RA version: " + versionPDA);
			
			// Configuration
			writeMessage("Start loading configs", 2);
			
			RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
			raConfig.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
			
			mobileDeviceDataResponse.setConfigurationList(
					raConfig.exportConfigurationInfoForMobileUser(raVersion, this.mobileDevice.getID()));
			
			mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(3));
			
			writeMessage("End loading configs", 2);
			// End Configuration

			// Route Info
			writeMessage("Start loading routes, stops, invoices", 2);

			List<RouteDTO> routeControlDTOList;
			// A missing route is reported to the device through the error code rather than by
			// throwing; the finally block still writes the end message and closes the log.
			try {
				routeControlDTOList = this.exportAllRoutesData(mobileDeviceDataResponse);
				mobileDeviceDataResponse.setRouteList(routeControlDTOList);
			} catch (WebServicesException wex) {
				mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
				return mobileDeviceDataResponse;
			}

			// Must come after exportAllRoutesData, because allStopsForAllRoutes is empty until the
			// route loop has run.
			String stopsPerRouteString = getStopListStringFromAllRoutesToDownload(allStopsForAllRoutes); 
			
			writeMessage("End loading routes", 2);
			// End Route Info

			if (getRAVersion() >= 800) {
				// Customer Info
				writeMessage("Start loading customers ", 2);
				
				RAMobileOffCycle raMobileOffCycle = Main.getBean(RAMobileOffCycle.class);
				raMobileOffCycle.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
				List<CustomerDTO> customerList = raMobileOffCycle.exportAllCustomers(routeControlDTOList, mobileDevice, minRouteDate);
				mobileDeviceDataResponse.setCustomersList(customerList);
				if (customerList != null && !customerList.isEmpty()) {
					customerIDList = customerList.stream().map(CustomerDTO::getId).collect(Collectors.toList());
				}
				writeMessage("End loading customers", 2);
	        }
	        else {
	            List<Customer> custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(routeControlList);
	            if (custFromAllRoutesToDownload != null && !custFromAllRoutesToDownload.isEmpty()) {
                    customerIDList = custFromAllRoutesToDownload.stream().map(PersistentObject::getID).collect(Collectors.toList());
	            }
	        }

			// Reason Codes
			writeMessage("Start loading reason codes", 2);
			mobileDeviceDataResponse.setReasonCodesList(this.exportAllReasonCodesData());
			writeMessage("End loading reason codes", 2);
			// End Reason Codes

			// Statement Info
			writeMessage("Start loading Statements", 2);
			// From here on customerIDList may be null when no route has customers; each lookup
			// below receives that value unchanged.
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
			mobileDeviceDataResponse.setContactPersonList(pdContactPerson.getContactPersonsForRA(customerIDList));
			mobileDeviceDataResponse.setContactList(pdContact.getContactsForRA(customerIDList));
			writeMessage("End loading Contacts and Contact Persons", 2);
			// End Contact Info

			// Consumption Points
			writeMessage("Start loading Consumption Points per Customer", 2);
			List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
			// An empty consumption point list is left unset on the response rather than sent as an
			// empty list.
			if (distributionPointList != null && distributionPointList.size() > 0) {
				mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
			}
			writeMessage("End loading Consumption Points per Customer", 2);
			// End Consumption Points

			// Delivery Points
			writeMessage("Start loading Delivery Points per Customer", 2);
			mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
			writeMessage("End loading Delivery Points per Customer", 2);
			// End Delivery Points

			// Garment and wearer objects
			writeMessage("Start loading garment part", 2);
			mobileDeviceDataResponse.setTransTypeReasonList(pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA());
			mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(customerIDList, this.minRouteDate));
			mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA());

			// Kept in a field because the contract data step further down reuses the same bean.
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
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

				// The wearer exports receive only the IDs this call returns, not the full customer
				// list, so customers outside it get no wearers.
				custIDsWithMaxPermWearers = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, this.minRouteDate);
				// currentRouteControl_Id is the ID of the last route in routeControlList, not one
				// per customer.
				mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(custIDsWithMaxPermWearers, this.minRouteDate, currentRouteControl_Id));
				mobileDeviceDataResponse.setInactiveWearerList(raGarmentOrdering.exportInactiveWearersForRA(custIDsWithMaxPermWearers, this.minRouteDate));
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
				// Soil counts are created for every stop of every downloaded route before the
				// pick-up info is read for the same stops.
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
			raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, this.minRouteDate, this.plant.getID(), routeControlDTOList);
			writeMessage("End loading contracts, products and sizes data", 6);
			// end of contract related data

			// delivery frequency data
			writeMessage("Start loading deliveryFrequncies", 6);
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

			this.updateMobileDevice(this.versionPDA);
			mobileDeviceDataResponse.setErrorCode("OK");
			return mobileDeviceDataResponse;

		} catch (final Exception ex) {
			// WebServicesException is rethrown without being logged here; any other exception is
			// logged before rethrow.
			if (!(ex instanceof WebServicesException)) {
			writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
			}
			throw ex;
		} finally {
			final Timestamp today = new Timestamp(System.currentTimeMillis());
			writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));
			if (this.raLog != null) {
				this.raLog.close();
			}
		}

	}

	/**
	 * Marks as having too many wearers every customer whose ID is not in the returned list. Does
	 * nothing when the list is null or empty.
	 */
	private void updateCustomersWithMaxWearersReached(MobileDeviceDataDTO mdd,
			List<Long> custIDsWithMaxPermWearers) {
		
		if (custIDsWithMaxPermWearers == null || custIDsWithMaxPermWearers.isEmpty()) {
			return;
		}
		
		// Only reached from the version 800 path, where the customer list was set by
		// RAMobileOffCycle.
		List<CustomerDTO> customerList = mdd.getCustomersList();
		
		for (CustomerDTO customerDTO : customerList) {
			if (!custIDsWithMaxPermWearers.contains(customerDTO.getId())) {
				customerDTO.setTooManyWearers(true);
			}
		}
	}

	/**
	 * Parses the version sent by the device as a number, e.g. "812" gives 812.0, which passes the
	 * checks for 400 and 800.
	 */
	private double getRAVersion() {
		double raVersion = 0;

		try {
			raVersion = Double.parseDouble(this.versionPDA);
		} catch (NumberFormatException nf) {
			writeError("Wrong format of RA version:" + this.versionPDA);
			// An unparsable version is treated as 1.0, so it takes the paths for versions below
			// 400 and 800.
			raVersion = 1.0;
		}

		return raVersion;
	}

	/**
	 * Loads the route controls of the current employee and plant and builds one RouteDTO per
	 * route. Throws ERR_ROUTE_002 when there is none. Also fills allStopsForAllRoutes,
	 * minRouteDate and currentRouteControl_Id as side effects.
	 */
	public List<RouteDTO> exportAllRoutesData(final MobileDeviceDataDTO mobileDeviceDataDTO) throws WebServicesException, Exception {
		RouteDTO routeDTO;
		List<RouteDTO> routeDTOList = null;
		RouteControl rc = null;

		// RETRIEVE ROUTE INFO
		this.routeControlList = pdRouteControl.getRouteControlforPDA(this.emp.getEmployeeNumber(), this.plant.getID());

		if (routeControlList != null && routeControlList.size() != 0) {
			final ListIterator<RouteControl> routeIt = routeControlList.listIterator();
			List<Stop> stopsPerRoute = null;

			routeDTOList = new ArrayList<>();

			while (routeIt.hasNext()) {
				rc = routeIt.next();
				currentRouteControl_Id = rc.getID();
				
				if (this.hasKNTModuleActive) {
			        // Email status is updated before the check below, so the flag stored on the
			        // route control reflects the updated stops.
			        pdStop.updateEmailStatusForStops(rc.getID());
			        boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			        // Stores 1 when at least one stop still needs a PDF created, otherwise 0.
			        pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), (b) ? 1 : 0);

			    }
				
				routeDTO = new RouteDTO();
				// Reset per route so that counts do not carry over between routes.
				noOfInv = 0;

				routeDTO.setOriginalRouteID(rc.getID());
				routeDTO.setDrivingDate(ABSUtil.fromDateToLong(rc.getDrivingDate()));
				routeDTO.setOriginalDrivingDate(ABSUtil.fromDateToLong(rc.getOriginalDrivingDate()));
				// Keeps the earliest driving date across all routes; e.g. routes on the 3rd and
				// 5th leave minRouteDate on the 3rd.
				if (rc.getDrivingDate().compareTo(this.minRouteDate) == -1) {
	                this.minRouteDate = rc.getDrivingDate();
	            }
				routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
				if (this.hasRouteSorting) {
			        routeDTO.setRouteCode(rc.getRoute().getRouteCode());
			    }
				routeDTO.setRouteDescription(rc.getRoute().getDescription());
				routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
				routeDTO.setRouteManName(rc.getDriver().getName());
				routeDTO.setTruckCode(rc.getTruck().getCode());
				routeDTO.setTruckDescription(rc.getTruck().getDescription());
				// Each total adds the charge and the cash on delivery part, e.g. 120.00 charge and
				// 30.00 cash on delivery give 150.00.
				routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
				routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj()
						+ rc.getTotalChargeMinusAdj() + rc.getTotalCodMinusAdj());
				routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() + rc.getTotalCodUndelivered());
				routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt());
				routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections() + rc.getTotalCashCollected());

				routeDTO.setVoucherAmount(rc.getVoucherAmount());
				routeDTO.setParking(rc.getExpenseparking());
				routeDTO.setTolls(rc.getExpensetolls());
				routeDTO.setFuel(rc.getExpensefuel());
				routeDTO.setRepair(rc.getExpenserepair());
				routeDTO.setFood(rc.getExpensefood());
				routeDTO.setLodging(rc.getExpenselodging());

				// Starting mileage comes from the truck's previous day, not from this route
				// control.
				routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));

				// Call method and get stop info for hht
				stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, this.getModuleNav());
				
				// collect all stops for all RCs
				allStopsForAllRoutes.addAll(stopsPerRoute);

				final int totalStopsNo = (stopsPerRoute.isEmpty()) ? 0 : stopsPerRoute.size();
						
				routeDTO.setTotalStops(totalStopsNo);

				// The counters are fields filled by determineSettledAndUndeliveredStops, so they
				// must be cleared right before it runs.
				settledStops = 0;
				undeliveredStops = 0;
				this.determineSettledAndUndeliveredStops(stopsPerRoute);

				routeDTO.setSettledStops(settledStops);
				routeDTO.setUndeliveredStops(undeliveredStops);

				routeDTOList.add(routeDTO);

				writeMessage("Export Route " + rc.getRoute().getRouteNumber() + (this.hasRouteSorting ? " with code " + routeDTO.getRouteCode() : " ") + sdftLogUS.format(rc.getDrivingDate()));
				writeMessage("Route has " +  totalStopsNo + " stops ");

				// Export of Stop Info
				writeMessage("Start loading stops", 6);
				final List<StopDTO> stopDTOList = this.exportAllStopsPerRoute(stopsPerRoute, rc);

				if (stopDTOList != null && !stopDTOList.isEmpty()) {
					routeDTO.setStopList(stopDTOList);
				}
				writeMessage("End loading stops", 6);
				// End export of Stop Info

				// Export of Safety Info

				writeMessage("Start loading safetys", 6);
				final List<SafetyDTO> safetyDTOList = this.exportSafetyChecksPerRoute(rc);
				if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
					routeDTO.setSafetyList(safetyDTOList);
				}
				writeMessage("End loading safetys", 6);
				// End export of Safety Info

				// export of wearer accountability
				if (this.isShowAccountability()) {
	                writeMessage("Start loading wearerAccountability", 6);

	                // Customer IDs are taken from the exported stops of this route only; the list
	                // is null when no stop DTOs were built.
	                List<Long> customerIDList = (stopDTOList != null) ? 
	                        stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList()) : null;
                    
                    RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                    raGarmentOrdering.setMaxWearersPDA(this.getMaxWearersPDA());
	                // Uses this route's driving date, while the main download uses minRouteDate.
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
			writeMessage("No new information to download to PDA with code " + ((this.mobileDevice != null) ? this.mobileDevice.getCode() : -1)
					+ " for employee number " + this.emp.getEmployeeNumber());
			// Thrown when the employee has no route control for this plant; downloadAllData turns
			// it into an error code on the response.
			throw new WebServicesException("ERR_ROUTE_002");

		}
		return routeDTOList;
	}

}
