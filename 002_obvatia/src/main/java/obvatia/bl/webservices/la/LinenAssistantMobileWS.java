/*
 * Serves the server side of a mobile app's web-service calls. A login call checks the app version,
 * credentials and user state, and returns the user's customers, departments and settings. Download
 * calls each fill one part of an LAResponseDTO. Upload calls turn count, scan, occupancy and
 * product-sequence transactions into database records. Most calls answer with error code "OK" or a
 * short code naming the check that failed. Count transactions are applied under a static semaphore
 * and grouped into internet orders per consumption point and requested delivery date; scan
 * transactions are split per ID code, grouped by type into temporary scan batches and passed to
 * database-side processing.
 */
package obvatia.bl.webservices.la;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.AllocationProcessor;
import obvatia.bl.delivery.AllocationStatus;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFTagFilter;
import obvatia.bl.webservice.AppPerMobileDevice;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.uhf.IPDUHFTagFilter;
import obvatia.dal.webservice.IPDAppPerMobileDevice;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.la.LAConfigurationDTO;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.la.LAOccupancyLevelsTransactionDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.LAScanTransactionDTO;
import obvatia.dto.la.LAUhfTagReaderConfigurationDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so instance fields such as
 * the session are per call; only the static semaphore is shared.
 */
@Service
@Scope("prototype")
public class LinenAssistantMobileWS implements MethodObject {

	/**
	 * Used only by processCountTransactions, and only when confirmOrder is set and at least one
	 * non-allocation transaction carried a customer ID.
	 */
	private StockCountingService stockCountingService;

	// Serializes the processing of count transactions across instances
	private static Semaphore sem = new Semaphore(1);

	/**
	 * Read once, when the instance is built; scan processing takes the system user ID and business
	 * unit from it for batches and batch contents.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Data-access handles for the tables the methods read and write; each public method works only
	 * through them and the AppServer helpers.
	 */
	private IPDWEBUser pdWebUser;
	private IPDCustomer pdCustomer;
	private IPDWEBUserCustomer pdWebUserCustomer;
	private IPDUniqueItem pdUniqueItem;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProduct pdProduct;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private IPDUHFTagFilter pdUHFTagFilter;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDDepartment pdDepartment;
	private IPDInternetOrder pdInternetOrder;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNote pdPackingNote;
	private IPDAppPerMobileDevice pdAppPerMobileDevice;

	/**
	 * Result that the database-side scan-processing calls return on success; any other value is
	 * reported through ProcessingOnDatabaseSideException.
	 */
	private static final int DATABASE_OPERATION_RESULT_CODE_OK = 0;

	/**
	 * Checks run in a fixed order and the first failure returns a response holding only the server
	 * version and an error code: app version ("998"), unknown user ("WU001"), wrong password
	 * ("WU005"), inactive ("WU002"), read-only ("WU003"), no customers ("WU004"). The web user is
	 * attached to the response before the customer check, so a "WU004" answer still carries the
	 * user and its configuration list. On success the device ID is stored against the user before
	 * "OK" is returned.
	 */
	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion, String webUserUsername, String password, String deviceId) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		// Set before any check so that every answer, including failures, tells the app which
		// server version it reached.
		responseDTO.setAbssoluteVersion(AppServer.getInstance().getServerVersion(false, false));

		if (!Version.isAndroidAppVersionCompatible(MobileAppCode.LA, appVersion)) {
			responseDTO.setErrorCode("998");
			return responseDTO;
		}

		LAWebUserDTO webUserDTO = pdWebUser.getWebUserLALogin(webUserUsername);

		if (webUserDTO == null) {
			responseDTO.setErrorCode("WU001");
			return responseDTO;
		}

		// The verifier is chosen per user from the user's stored password-encryption setting; the
		// password sent by the app is decrypted first and then checked against the stored value
		// together with the user ID.
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUserDTO.getPasswordEncryption());
		if (!absEncryption.verify(ABSCripto.decryptPassword(password), webUserDTO.getPassword(), webUserDTO.getWebUserID())) {
			responseDTO.setErrorCode("WU005");
			return responseDTO;
		}

		if (!webUserDTO.isActive()) {
			responseDTO.setErrorCode("WU002");
			return responseDTO;
		} else if (webUserDTO.isReadOnly()) {
			responseDTO.setErrorCode("WU003");
			return responseDTO;
		} else {
			webUserDTO.setConfigurationList(exportConfigurationInfoForWebUserDTO(webUserDTO));
			responseDTO.setWebUser(webUserDTO);
			// Called only after the active and read-only checks, so rejected users never load
			// customer data.
			ArrayList<LACustomerDTO> customers = pdWebUserCustomer.getWebUserCustomersForLA(webUserDTO.getWebUserID());
			if ((customers == null) || (customers.isEmpty())) {
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			} else {
				for (LACustomerDTO customer : customers) {
					// The SHIPMENTCHECKSCAN module flag of the user's plant is looked up again for
					// each customer; refreshCustomerDataLA reads it once instead.
					pdCustomer.loadLACustomer(customer, AppServer.getInstance().hasModule(webUserDTO.getPlantCode(), "SHIPMENTCHECKSCAN"));
				}
				webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartments(webUserDTO.getWebUserID()));
				ArrayList<UHFTagFilter> filterData = new ArrayList<UHFTagFilter>();
				// A failure reading the tag filters is logged and the login still succeeds,
				// sending an empty reader configuration.
				try {
					filterData = pdUHFTagFilter.getCollection(null);
				} catch (Exception e) {
					logExceptions(e);
				}
				webUserDTO.setUhfTagReaderConfiguration(new ArrayList<LAUhfTagReaderConfigurationDTO>());
				for (UHFTagFilter utf : filterData) {
					webUserDTO.getUhfTagReaderConfiguration()
							.add(new LAUhfTagReaderConfigurationDTO(utf.getID(), utf.getScanPrefixFilter(), utf.getReplacePrefix(), utf.getReplaceWith()));
				}
				// Runs only on a successful login, so failed attempts leave the stored device ID
				// unchanged.
				pdWebUser.updatePhoneId(webUserDTO.getWebUserID(), deviceId, true, false);
				webUserDTO.setCustomers(customers);
				responseDTO.setErrorCode("OK");
				return responseDTO;
			}
		}
	}

	/**
	 * Returns one DTO per product, as keyed in the map from the data layer; the list order follows
	 * that map's iteration order.
	 */
	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID, boolean downloadStockRotation) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		// Unique items per product
		Map<Long, LAUniqueItemDTO> uiMap = pdUniqueItem.getUniqueItemsPerProductLA(customerID, webUserID, downloadStockRotation);

		List<LAUniqueItemDTO> uiPerProductList = new ArrayList<LAUniqueItemDTO>();
		Set<Map.Entry<Long, LAUniqueItemDTO>> productSet = uiMap.entrySet();
		for (Map.Entry<Long, LAUniqueItemDTO> p : productSet) {
			LAUniqueItemDTO laUI = p.getValue();
			// Each DTO gathers its item codes in a StringBuilder; it is turned into a plain string
			// here so that the app receives text.
			laUI.setUniqueItems(laUI.getUniqueItemsSB().toString());
			uiPerProductList.add(laUI);
		}
		responseDTO.setUniqueItems(uiPerProductList);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		// Products
		ArrayList<LAProductDTO> products = pdProduct.getProductDataForLA(webUserID, customerID);
		responseDTO.setProducts(products);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		// Departments
		ArrayList<LAConsumptionPointDTO> departments = pdDistributionPoint.getDepartmentsForLA(customerID);
		responseDTO.setConsumptionPoints(departments);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		// PLPD
		ArrayList<LAProductsPerDistributionPointDTO> plpd = pdProductListPerDistributionPoint.getProductsPerDistributionPointLA(customerID);
		responseDTO.setPlpd(plpd);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	/**
	 * The count-deadline flag is read only for a positive web user ID; for zero or a negative ID
	 * the schedule is loaded with deadlines hidden.
	 */
	public LAResponseDTO downloadReplSchedDataLA(long customerID, long webUserID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();
		
		boolean showCountDeadlineToCust = false;
		if (webUserID > 0) {
			WEBUser webUser = new WEBUser(webUserID);
			pdWebUser.loadInfo(webUser);
			showCountDeadlineToCust = getSSShowCountDeadlinesToCust(webUser);
		} 

		// Stock count schedule
		ArrayList<LAReplenishmentScheduleDTO> replSched = pdStockCountSchedule.getReplenishmentScheduleForCustomerLA(customerID, showCountDeadlineToCust);
		ArrayList<LAReplenishmentScheduleDeptDTO> replSchedDept = pdStockCountSchedule.getReplenishmentScheduleDeptForCustomerLA(customerID);
		responseDTO.setReplenishmentSchedules(replSched);
		responseDTO.setReplenishmentScheduleDepartments(replSchedDept);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	/**
	 * Returns the plant's SHOWCOUNTDEADLINESTOCUST setting; any failure reading it is logged and
	 * treated as false, so the schedule download still succeeds.
	 */
	private boolean getSSShowCountDeadlinesToCust(WEBUser webUser) {
		try {
			return AppServer.getInstance().getBooleanSettingValue(webUser.getPlant(), "SHOWCOUNTDEADLINESTOCUST");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			return false;
		}
	}
	
	/**
	 * Rebuilds only the customer side of the login answer: a web user DTO holding the ID, plant,
	 * departments and customers. It carries no configuration list and no tag-reader configuration,
	 * and returns "WU004" when the user has no customers.
	 */
	public LAResponseDTO refreshCustomerDataLA(long webUserID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		LAWebUserDTO webUserDTO = new LAWebUserDTO();
		responseDTO.setWebUser(webUserDTO);
		webUserDTO.setWebUserID(webUserID);

		ArrayList<LACustomerDTO> customers = pdWebUserCustomer.getWebUserCustomersForLA(webUserID);
		if ((customers == null) || (customers.isEmpty())) {
			responseDTO.setErrorCode("WU004");
			return responseDTO;
		} else {
			Plant p = pdWebUser.getWEBUserPlant(webUserID);
			webUserDTO.setPlantID(p.getID());
			webUserDTO.setPlantCode(p.getCode());
			boolean isShipmentScanCheckModule = AppServer.getInstance().hasModule(webUserDTO.getPlantCode(), "SHIPMENTCHECKSCAN");
			for (LACustomerDTO customerDTO : customers) {
				pdCustomer.loadLACustomer(customerDTO, isShipmentScanCheckModule);
			}
			webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartments(webUserDTO.getWebUserID()));
			webUserDTO.setCustomers(customers);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		}
	}

	/**
	 * Runs in four stages. First, under the semaphore, each transaction is applied: types 3, 6 and
	 * 7 go to the allocation processor; every other type updates on-site inventory, and type 2 is
	 * also recorded by consumption point and date. Second, the allocation status is checked for
	 * queued reallocations. Third, one internet order is written for each consumption point and
	 * date pair. Fourth, if asked, the orders are confirmed. customerID keeps the value of the
	 * last non-allocation transaction; it stays -999 when there is none, and then no confirmation
	 * runs.
	 */
	public LAResponseDTO processCountTransactions(DTOMobileDeviceInfo mobileDeviceInfo, List<LACountTransactionDTO> countTransactions, long webUser, boolean confirmOrder)
			throws Exception {

		AllocationProcessor allocationCountTransactionsProcessor = Main.getBean(AllocationProcessor.class);
		LAResponseDTO responseDTO = new LAResponseDTO();

		// Maps a consumption point ID to the set of requested delivery dates seen for it in type-2
		// transactions. The set removes duplicates, so two counts for point 10 on the same date
		// give one order, not two.
		Map<Long, HashSet<Long>> countTransactionsStockCount = new HashMap<Long, HashSet<Long>>();
		long customerID = -999L;
		List<LACountTransactionDTO> countTransactionScheduledList = new ArrayList<LACountTransactionDTO>();
		List<LACountTransactionDTO> countTransactionConsPointList = new ArrayList<LACountTransactionDTO>();

		if (countTransactions != null) {
			try {
				// Only applying the transactions is serialized; allocation-status checks and order
				// writing below run after the permit is released.
				sem.acquire();
				for (LACountTransactionDTO ct : countTransactions) {
					if (ct.getTransactionType() == 3 || ct.getTransactionType() == 6 || ct.getTransactionType() == 7) {
						processCountTransactionsReallocateEmergencyAndReturn(webUser, allocationCountTransactionsProcessor, countTransactionScheduledList, countTransactionConsPointList,
								ct);
					} else {
						customerID = ct.getCustomerID();
						pdProductListPerDistributionPoint.loadSumOfOnSiteQty(ct);
						createOrUpdateOnSiteInventoryAdj(ct);
						updateStockCountHashMap(countTransactionsStockCount, ct);
					}

				}
			} catch (InterruptedException ie) {
				ExceptionHandlerServer.handleWithLogOnly(ie, "");
				logExceptions(ie);
			} finally {
				sem.release();
			}
		}
		// A scheduled reallocation checks allocation on every consumption point that belongs to
		// its replenishment schedule; the list holds one entry per schedule and date pair.
		if (!countTransactionScheduledList.isEmpty()) {
			for (LACountTransactionDTO countTrans : countTransactionScheduledList) {
				ArrayList<DistributionPoint> consumptionPoints = pdStockCountScheduleDist.getConsumptionPointsForSpecificStockCountSchedule(countTrans.getReplenishmentSchedule());
				if (consumptionPoints != null && !consumptionPoints.isEmpty()) {
					for (DistributionPoint consPoint : consumptionPoints) {
						allocateProductsCountTransaction(webUser, allocationCountTransactionsProcessor, countTrans, consPoint.getID(), countTrans.getReplenishmentSchedule());
					}
				}
			}
		}
		if (!countTransactionConsPointList.isEmpty()) {
			for (LACountTransactionDTO countTrans : countTransactionConsPointList) {
				// Reallocations without a schedule are checked on their own consumption point
				// only, with -999 passed as the schedule.
				allocateProductsCountTransaction(webUser, allocationCountTransactionsProcessor, countTrans, countTrans.getConsumptionPointID(), -999L);
			}
		}
		Set<Long> consPointKeys = countTransactionsStockCount.keySet();
		for (Iterator<Long> iterator = consPointKeys.iterator(); iterator.hasNext();) {
			Long cp = iterator.next();
			for (Long date : countTransactionsStockCount.get(cp)) {
				InternetOrder io = pdInternetOrder.getInternetOrder(cp, ABSUtil.fromLongToDate(date).getTime());
				// An existing order with status 3 or higher is left untouched. The error code is
				// set, but the loop goes on with the other point and date pairs, so one such order
				// does not block the rest.
				if (io != null && io.getStatus() >= 3) {
					responseDTO.setErrorCode("ORDER_ALREADY_SENT");
					continue;
				}

				// Creates the order or reloads and overwrites it, and returns it with its ID,
				// which the line writer needs.
				io = createOrStoreInternetOrder(webUser, cp, date, io);
				createOrUpdateInternetOrderLine(countTransactions, webUser, customerID, cp, date, io);
			}
		}

		if (confirmOrder && customerID != -999L) {
			try {
				// A failure here is only logged, so the counts and orders written above are still
				// answered with "OK" or "ORDER_ALREADY_SENT".
				stockCountingService.processInternetOrdersWithTrans(null, customerID, null, webUser, true, null, null, null, null, true);
			} catch (Exception e) {
				logExceptions(e);
			}
		}
		createOrUpdateRecordForAppPerMobileDevice(mobileDeviceInfo);

		// "ORDER_ALREADY_SENT" set by any pair survives to the response; every other path ends
		// with "OK".
		if ((responseDTO.getErrorCode() == null) || (!responseDTO.getErrorCode().equals("ORDER_ALREADY_SENT"))) {
			responseDTO.setErrorCode("OK");
		}

		return responseDTO;
	}

	/**
	 * Keeps one record per device UUID and app code: a positive ID from the lookup means the
	 * record is reloaded, overwritten and stored, otherwise a new one is created.
	 */
	private void createOrUpdateRecordForAppPerMobileDevice(DTOMobileDeviceInfo mobileDeviceInfo) throws ServerArchipelException {
		long prevID = pdAppPerMobileDevice.getIdForDeviceUUIDAndAppCode(mobileDeviceInfo.getUuid(), mobileDeviceInfo.getAppCode());
		if (prevID > 0) {
			AppPerMobileDevice appPerMobileDevice = new AppPerMobileDevice(prevID);
			pdAppPerMobileDevice.loadInfo(appPerMobileDevice);
			setAppPerMobileDeviceInfo(mobileDeviceInfo, appPerMobileDevice);
			pdAppPerMobileDevice.store(appPerMobileDevice);
		} else {
			AppPerMobileDevice appPerMobileDevice = new AppPerMobileDevice();
			setAppPerMobileDeviceInfo(mobileDeviceInfo, appPerMobileDevice);
			pdAppPerMobileDevice.create(appPerMobileDevice);
		}
	}

	private void setAppPerMobileDeviceInfo(DTOMobileDeviceInfo mobileDeviceInfo, AppPerMobileDevice appPerMobileDevice) {
		appPerMobileDevice.setDeviceUID(mobileDeviceInfo.getUuid());
		appPerMobileDevice.setApplicationCode(mobileDeviceInfo.getAppCode());
		appPerMobileDevice.setApplicationVersion(mobileDeviceInfo.getAppVersion());
		// The web user is written only for a positive ID, so an update without a user keeps the
		// user already stored on the record.
		if (mobileDeviceInfo.getWebUserID() > 0) {
			appPerMobileDevice.setWebUser(new WEBUser(mobileDeviceInfo.getWebUserID()));
		}
		appPerMobileDevice.setOsVersion(mobileDeviceInfo.getOsVersion());
		// Stores the current day as the last time the device was seen.
		appPerMobileDevice.setLastDateSeen(new java.sql.Date(System.currentTimeMillis()));
	}

	/**
	 * Keeps at most one adjustment per product-per-distribution-point entry, day and origin 7, the
	 * same origin that fillOnSiteInventoryAdjustmentData writes. A second count on the same day
	 * overwrites the quantity of the first. A new record is created only for a positive entry ID,
	 * while an existing one is updated whatever the ID.
	 */
	private void createOrUpdateOnSiteInventoryAdj(LACountTransactionDTO ct) throws ServerArchipelException {
		OnSiteInventoryAdjustment onSiteInventoryAdjustment = new OnSiteInventoryAdjustment();

		// The transaction timestamp is cut down to a java.sql.Date, so counts taken at different
		// times on the same day find the same adjustment.
		OnSiteInventoryAdjustment osia = pdOnSiteInventoryAdjustment.getOnSiteInventoryLinePerPLPDPAndOrigin(ct.getProductListPerDistributionPointID(),
				new java.sql.Date(ct.getTransactionTimestamp()), 7);
		if (osia == null) {
			if (ct.getProductListPerDistributionPointID() > 0) {
				fillOnSiteInventoryAdjustmentData(onSiteInventoryAdjustment, ct);
				pdOnSiteInventoryAdjustment.create(onSiteInventoryAdjustment);
			}
		} else {
			// update
			onSiteInventoryAdjustment.setID(osia.getID());
			pdOnSiteInventoryAdjustment.loadInfo(onSiteInventoryAdjustment);
			fillOnSiteInventoryAdjustmentData(onSiteInventoryAdjustment, ct);
			pdOnSiteInventoryAdjustment.store(onSiteInventoryAdjustment);
		}
	}

	/**
	 * Only type-2 transactions are recorded; other types change inventory but produce no internet
	 * order.
	 */
	private void updateStockCountHashMap(Map<Long, HashSet<Long>> countTransactionsStockCount, LACountTransactionDTO ct) {
		if (ct.getTransactionType() == 2) {
			if (countTransactionsStockCount.containsKey(ct.getConsumptionPointID())) {
				countTransactionsStockCount.get(ct.getConsumptionPointID()).add(ct.getRequestedDelDate());
			} else {
				countTransactionsStockCount.put(ct.getConsumptionPointID(), new HashSet<Long>());
				countTransactionsStockCount.get(ct.getConsumptionPointID()).add(ct.getRequestedDelDate());
			}
		}
	}

	/**
	 * For an existing order, loadInfo refreshes it from the database before the fields are
	 * overwritten, and status is reset to 2 in both branches.
	 */
	private InternetOrder createOrStoreInternetOrder(long webUser, Long cp, Long date, InternetOrder io) throws ServerArchipelException {
		if (io == null) {
			io = new InternetOrder();
			fillInternetOrderData(webUser, cp, date, io);
			io.setID(pdInternetOrder.create(io));
		} else {
			pdInternetOrder.loadInfo(io);
			fillInternetOrderData(webUser, cp, date, io);
			pdInternetOrder.store(io);
		}
		return io;
	}

	/**
	 * Scans the whole transaction list again and writes a line for each type-2 transaction that
	 * matches this point and date and has a positive entry ID. The existing line is found by
	 * order, product, size and finishing method, so two transactions for the same entry update one
	 * line and the later one wins. The confirmation timestamp is set even when no transaction
	 * matched.
	 */
	private void createOrUpdateInternetOrderLine(List<LACountTransactionDTO> countTransactions, long webUser, long customerID, Long cp, Long date, InternetOrder io)
			throws ServerArchipelException {
		InternetOrderLine iol = null;
		ProductListPerDistributionPoint plpd = null;
		ProductListPerCustomer plpc = null;
		// The description language is worked out once per order from the web user and customer,
		// not per line.
		Language lang = new Language(pdProduct.determineLanguageTranslateDescriptionLA(webUser, customerID));

		for (LACountTransactionDTO ct : countTransactions) {
			if (ct.getConsumptionPointID() == cp && ct.getRequestedDelDate() == date && ct.getTransactionType() == 2) {
				plpd = new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID());
				if (plpd.getID() > 0) {
					pdProductListPerDistributionPoint.loadInfo(plpd);
					plpc = pdProductListPerCustomer.getProductListPerCustomerForLA(customerID, plpd);
					iol = pdInternetOrder.getInternetOrderLine(io.getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
					Product product = new Product(plpd.getProduct().getID());
					// Full product data is loaded only when the customer's product list gives no
					// custom code; otherwise the product keeps just its ID and takes its code and
					// description from that list.
					if (plpc == null || plpc.getCustomCode() == null) {
						pdProduct.loadInfo(product);
					}
					if (iol == null) {
						iol = new InternetOrderLine();
					}
					fillInternetOrderLineData(iol, plpd, plpc, lang, ct, product);
					// The line is created when its ID is -1 and stored otherwise.
					pdInternetOrder.createOrStoreLine(io.getID(), iol, iol.getID() == -1 ? true : false);
				}
			}
		}
		pdInternetOrder.updateColumn("INTERNETORDER", "CONFIRMATIONTIMESTAMP", io.getID(), new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Type 3 reallocates and is then queued for an allocation-status check, in the schedule list
	 * when its replenishment schedule is positive and in the consumption-point list otherwise.
	 * Types 6 and 7 only call the processor and are never queued.
	 */
	private void
			processCountTransactionsReallocateEmergencyAndReturn(long webUser, AllocationProcessor allocationCountTransactionsProcessor, List<LACountTransactionDTO> countTransactionScheduledList,
					List<LACountTransactionDTO> countTransactionConsPointList, LACountTransactionDTO ct) throws Exception {
		switch (ct.getTransactionType()) {
			case 3:
				processReallocateCountTransaction(ct, webUser, allocationCountTransactionsProcessor);
				if (ct.getReplenishmentSchedule() > 0) {
					addCountTransactionToScheduledList(ct, countTransactionScheduledList);
				} else {
					addCountTransactionToConsPointList(ct, countTransactionConsPointList);
				}
				break;
			case 6:
				processEmergencyCountTransaction(ct, webUser, allocationCountTransactionsProcessor);

				break;
			case 7:
				processReturnCountTransaction(ct, webUser, allocationCountTransactionsProcessor);
				break;
		}
	}

	private void fillInternetOrderLineData(InternetOrderLine iol, ProductListPerDistributionPoint plpd, ProductListPerCustomer plpc, Language lang, LACountTransactionDTO ct, Product product) {

		// A custom code or description from the customer's product list replaces the product's
		// own; with no custom description the translated description is used, or "" when there is
		// none for the language.
		product.setCode(plpc != null && plpc.getCustomCode() != null ? plpc.getCustomCode() : product.getCode());
		String description = product.getDescription(lang) != null ? product.getDescription(lang).getDescription() : "";
		product.setDescription(plpc != null && plpc.getCustomDescription() != null ? plpc.getCustomDescription() : description);
		iol.setProduct(product);
		iol.setSizeDefinition(new SizeDefinition(plpd.getSizeDefinition().getID()));
		iol.setFinishingMethod(new FinishingMethod(plpd.getFinishingMethod().getID()));
		iol.setDeliveryVariationID(-999L);
		// Entered and scanned quantities are added before the cast to int, so 4 entered plus 2
		// scanned gives a line quantity of 6.
		iol.setQuantity((int) (ct.getEnteredQuantity() + ct.getScannedQuantity()));
		iol.setNormStockAmount((int) ct.getNormStockQty());
		iol.setStandardDeliveryAmount((int) ct.getStandardDelQty());
		// An overrule value of "-" (case-insensitive) gives type 1 and any other value, null
		// included, gives type 2; only "Y" or "y" marks the amount as fixed.
		if ("-".equalsIgnoreCase(ct.getOverruleStandardDelQty())) {
			iol.setType(1);
		} else {
			iol.setType(2);
		}
		iol.setFixedAmount("Y".equalsIgnoreCase(ct.getOverruleStandardDelQty()));
	}

	private void fillInternetOrderData(long webUser, Long cp, Long date, InternetOrder io) {
		io.setDate(ABSUtil.fromLongToDate(date));
		io.setDistributionPoint(new DistributionPoint(cp));
		io.setStatus(2);
		io.setWebUser(new WEBUser(webUser));
	}

	/**
	 * Acts only when no product remains unallocated for the date, consumption point and schedule;
	 * then it finds or creates the allocation status and sets it to 2. A count above zero leaves
	 * the status unchanged. The status lookup passes the transaction's own schedule rather than
	 * the replSchedule argument.
	 */
	private void allocateProductsCountTransaction(long webUser, AllocationProcessor allocationCountTransactionsProcessor, LACountTransactionDTO countTrans, long consPointID, long replSchedule)
			throws ServerArchipelException {

		int noOfProductsNotAllocated = pdProductListPerDistributionPoint.getNoOfProductsNotAllocated(ABSUtil.fromLongToDate(countTrans.getRequestedDelDate()), consPointID, replSchedule);

		if (noOfProductsNotAllocated == 0) {
			AllocationStatus as = allocationCountTransactionsProcessor.findAndCreateAllocationStatus(webUser, ABSUtil.fromLongToDate(countTrans.getRequestedDelDate()),
					countTrans.getReplenishmentSchedule(), consPointID, 2, 2);

			if (as != null && as.getID() > 0) {
				allocationCountTransactionsProcessor.updateAllocationStatus(as.getID(), 2, webUser);
			}
		}
	}

	private void fillOnSiteInventoryAdjustmentData(OnSiteInventoryAdjustment onSiteInventoryAdjustment, LACountTransactionDTO ct) {
		onSiteInventoryAdjustment.setProductListPerDistribPoint(new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID()));
		onSiteInventoryAdjustment.setOrigin(7);
		onSiteInventoryAdjustment.setInventoryDate(new java.sql.Date(ct.getTransactionTimestamp()));
		// The count difference is truncated to int before it is stored as the adjustment quantity.
		onSiteInventoryAdjustment.setQuantity((int) ct.getMDiff());
		onSiteInventoryAdjustment.setReference(null);
	}

	private void processReallocateCountTransaction(LACountTransactionDTO ct, long webUser, AllocationProcessor allocationCountTransactionsProcessor) throws Exception {

		allocationCountTransactionsProcessor.processReallocatePDA(ct, webUser);
	}

	private void processEmergencyCountTransaction(LACountTransactionDTO ct, long webUser, AllocationProcessor allocationCountTransactionsProcessor) throws Exception {

		allocationCountTransactionsProcessor.processEmergencyPDA(ct, webUser);
	}

	private void processReturnCountTransaction(LACountTransactionDTO ct, long webUser, AllocationProcessor allocationCountTransactionsProcessor) throws Exception {

		allocationCountTransactionsProcessor.processReturnPDA(ct, webUser);
	}

	/**
	 * Keeps one transaction per schedule and requested date, so the first one queued stands for
	 * any later duplicates.
	 */
	private void addCountTransactionToScheduledList(LACountTransactionDTO ct, List<LACountTransactionDTO> countTransactionScheduledList) {
		boolean exists = countTransactionScheduledList.stream()
				.anyMatch(countTrans -> countTrans.getReplenishmentSchedule() == ct.getReplenishmentSchedule() && countTrans.getRequestedDelDate() == ct.getRequestedDelDate());
		if (!exists) {
			countTransactionScheduledList.add(ct);
		}
	}

	/**
	 * Keeps one transaction per consumption point and requested date, so the first one queued
	 * stands for any later duplicates.
	 */
	private void addCountTransactionToConsPointList(LACountTransactionDTO ct, List<LACountTransactionDTO> countTransactionConsPointList) {
		boolean exists = countTransactionConsPointList.stream()
				.anyMatch(countTrans -> countTrans.getConsumptionPointID() == ct.getConsumptionPointID() && countTrans.getRequestedDelDate() == ct.getRequestedDelDate());
		if (!exists) {
			countTransactionConsPointList.add(ct);
		}
	}

	/**
	 * A null list returns null, not a response. Each transaction is split per ID code, given a
	 * time-zone-adjusted timestamp and sorted by type into four lists. Each non-empty list then
	 * becomes its own batch, in the order receive (4), stock count (2), inventory (everything
	 * else, processed as 1) and send (5).
	 */
	public LAResponseDTO processScanTransactions(DTOMobileDeviceInfo mobileDeviceInfo, List<LAScanTransactionDTO> scanTransactions, String workstation) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		ArrayList<MultiReadScanBatchContents> contentsListForInventoryScans = new ArrayList<>();
		ArrayList<MultiReadScanBatchContents> contentsListForStockCountScans = new ArrayList<>();
		ArrayList<MultiReadScanBatchContents> contentsListForReceiveFromLaundryScans = new ArrayList<>();
		ArrayList<MultiReadScanBatchContents> contentsListForSendToLaundryScans = new ArrayList<>();
		if (scanTransactions == null) {
			return null;
		}

		ArrayList<LAScanTransactionDTO> scanTransactionsToProcess = new ArrayList<>();

		// Split comma separated ID codes into one transaction per code
		for (LAScanTransactionDTO st : scanTransactions) {
			String idCodes = st.getIdCode();
			// A comma-separated code list such as "A,B" becomes two transactions that share the
			// customer, consumption point, timestamp and type.
			String[] vIdCodes = idCodes.split(",");
			for (String idc : vIdCodes) {
				LAScanTransactionDTO scanTransaction = new LAScanTransactionDTO();
				scanTransaction.setConsumptionPointID(st.getConsumptionPointID());
				scanTransaction.setCustomerID(st.getCustomerID());
				scanTransaction.setIdCode(idc);
				scanTransaction.setScanTimestamp(st.getScanTimestamp());
				scanTransaction.setTransactionType(st.getTransactionType());
				scanTransactionsToProcess.add(scanTransaction);
			}
		}

		long timestampDiff = -1;
		MultiReadScanBatchContents scanBatchContents = null;
		for (LAScanTransactionDTO st : scanTransactionsToProcess) {
			scanBatchContents = new MultiReadScanBatchContents();
			scanBatchContents.setSubBatchNumber(1);
			scanBatchContents.setIDCode(st.getIdCode());
			scanBatchContents.setCustomer(new Customer(st.getCustomerID()));
			// Types 4 and 5 get no distribution point; every other type is tied to the
			// transaction's consumption point.
			if ((st.getTransactionType() != 4L) && (st.getTransactionType() != 5L)) {
				scanBatchContents.setDistributionPoint(new DistributionPoint(st.getConsumptionPointID()));
			} else {
				scanBatchContents.setDistributionPoint(null);
			}
			// The offset is fetched while the stored value is negative, so normally once, for the
			// first transaction's customer, and then applied to every later transaction. An offset
			// of 2 hours adds 2 * 60 * 60 * 1000 = 7,200,000 ms to the scan time.
			if (timestampDiff < 0) {
				timestampDiff = pdCustomer.getTimeZoneHrsDiff(st.getCustomerID());
			}
			scanBatchContents.setTimestamp(new Timestamp(st.getScanTimestamp() + (timestampDiff * 60 * 60 * 1000)));
			scanBatchContents.setSystemUserID(session.getSysUserProfile().getID());

			switch ((int) st.getTransactionType()) {
				case 2:
					contentsListForStockCountScans.add(scanBatchContents);
					break;
				case 4:
					contentsListForReceiveFromLaundryScans.add(scanBatchContents);
					break;
				case 5:
					contentsListForSendToLaundryScans.add(scanBatchContents);
					break;
				default:
					contentsListForInventoryScans.add(scanBatchContents);
					break;
			}
		}

		processScanTransactionsForTransactionType(workstation, contentsListForReceiveFromLaundryScans, 4);
		processScanTransactionsForTransactionType(workstation, contentsListForStockCountScans, 2);
		processScanTransactionsForTransactionType(workstation, contentsListForInventoryScans, 1);
		processScanTransactionsForTransactionType(workstation, contentsListForSendToLaundryScans, 5);
		createOrUpdateRecordForAppPerMobileDevice(mobileDeviceInfo);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	/**
	 * Skipped for an empty list. Otherwise it creates a batch, adds each content whose ID code is
	 * not already in it, runs the database processing for the type and then removes the batch. The
	 * batch is only a hand-over to the database and does not outlive the call.
	 */
	private void processScanTransactionsForTransactionType(String workstation, ArrayList<MultiReadScanBatchContents> contentsListForTransactionType, int transactionType)
			throws ServerArchipelException, Exception {
		if (!contentsListForTransactionType.isEmpty()) {
			long batchID = multiReadScanBatchCreate(workstation);
			MultiReadScanBatch mrsb = new MultiReadScanBatch(batchID);
			for (MultiReadScanBatchContents sc : contentsListForTransactionType) {
				sc.setMultiReadScanBatch(mrsb);
				// Checked against the database for each code, so a code that occurs twice in one
				// upload is stored only once per batch.
				boolean alreadyExistsScanBatchContent = pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(mrsb.getID(), sc.getIDCode());
				if (!alreadyExistsScanBatchContent) {
					pdMultiReadScanBatchContents.create(sc);
				}
			}
			if (transactionType == 5) {
				callMultiReadScanProcessingForSendToLaundry(batchID);
			} else if (transactionType == 4) {
				callMultiReadScanProcessingForReceiveFromLaundry(batchID);
			} else if (transactionType == 1
					|| transactionType == 2) {
				callMultiReadScanProcessingForCounts(batchID, transactionType);
			}
			pdMultiReadScanBatch.remove(batchID);
		}
	}

	/**
	 * Returns the new batch ID. The workstation is matched by code case-insensitively, since both
	 * the column and the argument are uppercased.
	 */
	private long multiReadScanBatchCreate(String workstation) throws ServerArchipelException {
		long sysUserId = session.getSysUserProfile().getSystemUserID();
		MultiReadScanBatch scanBatch = new MultiReadScanBatch();
		scanBatch.setBusinessUnit(session.getCurrentBusinessUnit());
		scanBatch.setSystemUserID(sysUserId);
		scanBatch.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

		long idWorkstation = HelperService.getIDByCode("WORKSTATION", "upper(CODE)", "WORKSTATION_ID", workstation.toUpperCase());

		scanBatch.setWorkstation(new Workstation(idWorkstation));
		return pdMultiReadScanBatch.create(scanBatch);

	}

	/**
	 * Each occupancy level is cast to short before the department is updated; the device record is
	 * written even when the list is null.
	 */
	public LAResponseDTO processOccupationLevelsTransactions(DTOMobileDeviceInfo mobileDeviceInfo, List<LAOccupancyLevelsTransactionDTO> olTransactions) throws Exception {
		LAResponseDTO responseDTO = new LAResponseDTO();

		if (olTransactions != null) {
			for (LAOccupancyLevelsTransactionDTO occupationLevelTrans : olTransactions) {
				pdDepartment.updateOccupancy(occupationLevelTrans.getDepartmentID(), (short) occupationLevelTrans.getOccupationLevel());
			}
		}
		createOrUpdateRecordForAppPerMobileDevice(mobileDeviceInfo);

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	/**
	 * "OK" is set before anything runs, so a null list returns "OK" without recording the device,
	 * and a failing group does not change the answer. Changes are grouped per consumption point so
	 * that each point is renumbered once, in its own transaction.
	 */
	public LAResponseDTO processProductSeqChangeTransactions(DTOMobileDeviceInfo mobileDeviceInfo, List<LAProductSeqChangesTransactionDTO> pscTransactions) throws Exception {
		LAResponseDTO responseDTO = new LAResponseDTO();
		responseDTO.setErrorCode("OK");
		HashMap<Long, ArrayList<LAProductSeqChangesTransactionDTO>> orderedTrans = new HashMap<>();
		if (pscTransactions == null) {
			return responseDTO;
		}

		// order changes per distrib point
		for (LAProductSeqChangesTransactionDTO t : pscTransactions) {
			if (orderedTrans.containsKey(t.getConsumptionPointID())) {
				orderedTrans.get(t.getConsumptionPointID()).add(t);
			} else {
				ArrayList<LAProductSeqChangesTransactionDTO> prodSeqChanges = new ArrayList<>();
				prodSeqChanges.add(t);
				orderedTrans.put(t.getConsumptionPointID(), prodSeqChanges);
			}
		}

		Set<Long> depKeys = orderedTrans.keySet();
		for (Long dep : depKeys) {
			updateSequence(dep, orderedTrans.get(dep));
		}
		createOrUpdateRecordForAppPerMobileDevice(mobileDeviceInfo);

		return responseDTO;
	}

	/**
	 * Both the lock call and the three renumbering steps run inside one transaction; any failure
	 * rolls them all back and is only logged, so the caller goes on with the next consumption
	 * point.
	 */
	private void updateSequence(long consumptionPointID, ArrayList<LAProductSeqChangesTransactionDTO> productParams) throws ServerArchipelException {
		try {
			pdProductListPerDistributionPoint.selectWithLockCountSequenceForDistribPoint(consumptionPointID);
			// 1. Change the range of the involved unique items in the range 
			// 5001-to-infinite except the transactions values.
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(productParams, 5001, false);

			// From 1 onwards to the productParams.size() including the
			// transactions values. 5000 -> 5001, 5001 -> 5002, etc ..
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(consumptionPointID, 5000, productParams.size() + 1 + 5000);

			// Remove the augmentation of 5000 in the transaction values
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(productParams, -5000, true);

			// Committed only after all three steps, so other readers never see a sequence still
			// raised by 5000.
			Transaction.commit();
		} catch (Exception ex) {
			Transaction.rollback();
			logExceptions(ex);
		} 
	}

	/**
	 * A non-zero result is wrapped in ProcessingOnDatabaseSideException and passed to the
	 * exception handler; the raw status is also returned.
	 */
	private int callMultiReadScanProcessingForCounts(long multiReadScanBatchID, int transactionType) throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForCounts(multiReadScanBatchID, transactionType);

		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForCounts", response));
		}
		return response;
	}

	private int callMultiReadScanProcessingForSendToLaundry(long multiReadScanBatchID) throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForSendToLaundry(multiReadScanBatchID);

		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForSendToLaundry", response));
		}
		return response;
	}

	private int callMultiReadScanProcessingForReceiveFromLaundry(long multiReadScanBatchID) throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForReceiveFromLaundry(multiReadScanBatchID);

		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForReceiveFromLaundry", response));
		}
		return response;
	}

	/**
	 * Unchecked exception whose message names the operation and status, e.g. "Processing on
	 * database failed for callMultiReadScanProcessingForCounts with status code 3".
	 */
	private final static class ProcessingOnDatabaseSideException extends RuntimeException {

		public ProcessingOnDatabaseSideException(String operationName, int status) {
			super(new StringBuilder("Processing on database failed for ").append(operationName).append(" with status code ").append(status).toString());
		}
	}

	/**
	 * Never rethrows: if the handler throws a ServerArchipelException, only its message is logged,
	 * so callers go on after a logged failure.
	 */
	private void logExceptions(Exception ex) {
		try {
			ExceptionHandlerServer.handle(ex);
		} catch (ServerArchipelException se) {
			ExceptionHandlerServer.addToLog(se.getMessage());
		}
	}

	public LAResponseDTO downloadDeliveryDataLA(long customerID) throws Exception {

		LAResponseDTO responseDTO = new LAResponseDTO();

		responseDTO.setPackingNoteHeaders(pdPackingNote.getLastPackingNotesForCustomer(customerID));

		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	/**
	 * Returns two entries, SHIPMENTCHECKSCAN then LASAEXTENDEDORDERING, each with "true" or
	 * "false" from the module check on the user's plant. Any failure becomes
	 * WebServicesException("GENERICERROR"), which the login passes on to its caller.
	 */
	public List<LAConfigurationDTO> exportConfigurationInfoForWebUserDTO(LAWebUserDTO webUserDTO) throws WebServicesException {

		List<LAConfigurationDTO> configurationList = new LinkedList<LAConfigurationDTO>();

		try {
			LAConfigurationDTO configDTO = null;

			configDTO = new LAConfigurationDTO("SHIPMENTCHECKSCAN",
					Boolean.toString(AppServer.getInstance().hasModule(webUserDTO.getPlantCode(), "SHIPMENTCHECKSCAN")));
			configurationList.add(configDTO);



			configDTO = new LAConfigurationDTO("LASAEXTENDEDORDERING",
					Boolean.toString(AppServer.getInstance().hasModule(webUserDTO.getPlantCode(), "LASAEXTENDEDORDERING")));
			configurationList.add(configDTO);

			

			return configurationList;
		} catch (Exception ex) {
			throw new WebServicesException("GENERICERROR");
		}
	}
}
