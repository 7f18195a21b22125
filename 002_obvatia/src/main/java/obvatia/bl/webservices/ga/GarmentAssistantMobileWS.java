/*
 * Answers requests from a mobile app over a request-scoped session. A login checks the app
 * version, the password and the account flags. It then returns the user's customers, departments
 * and UHF tag prefix rules, and records the device ID. Other calls return products, per-product
 * unique items and lockers for one customer. Scan uploads are split to one ID code each and
 * shifted to the customer's time zone. They are then grouped into inventory and locker-feeding
 * sets, and each set goes into its own temporary multi-read batch, which is created, filled,
 * processed and removed in that order.
 */
package obvatia.bl.webservices.ga;

import obvatia.bl.MethodObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.uhf.IPDUHFTagFilter;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.GAScanTransactionDTO;
import obvatia.dto.ga.GAUhfTagReaderConfigurationDTO;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each Spring lookup a new instance, so the session field is read from
 * AppServer when that instance is built and is shared by all its calls.
 */
@Service
@Scope("prototype")
public class GarmentAssistantMobileWS implements MethodObject {

	// --------------------------------------------------------
	// Members
	// --------------------------------------------------------
	private Session session = AppServer.getCurrentSession();
	private IPDWEBUser pdWebUser;
	private IPDCustomer pdCustomer;
	private IPDWEBUserCustomer pdWebUserCustomer;
	private IPDUniqueItem pdUniqueItem;
	private IPDProduct pdProduct;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private IPDWorkstation pdWorkstation;
	private IPDUHFTagFilter pdUHFTagFilter;
	private IPDCustomerInternetOptions pdCustomerInternetOptions;
	private IPDLocker pdLocker;

	
	// --------------------------------------------------------
	// Methods
	// --------------------------------------------------------

	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion, String webUserUsername, String password, String deviceId) throws Exception {
		GAWebUserDTO webUserDTO;
		GAResponseDTO responseDTO = new GAResponseDTO();
		// The server version is set first, so every response carries it, including the early error
		// returns.
		responseDTO.setAbssoluteVersion(AppServer.getInstance().getServerVersion(false, false));

		// The incompatible-version check runs before any database lookup.
		if (!Version.isAndroidAppVersionCompatible(MobileAppCode.GA, appVersion)) {
			responseDTO.setErrorCode("998");	//The app version is incompatible with the server version.
			return responseDTO;
		}

		// A null result means no GA login exists for this username, which returns WU001.
		webUserDTO = this.pdWebUser.getWebUserGALogin(webUserUsername);
		if (webUserDTO == null) {
			responseDTO.setErrorCode("WU001");
			return responseDTO;
		}

		// The verifier matches the encryption scheme stored for this user. The client password is
		// decrypted before it is compared with the stored value, and the user ID also goes into
		// that check.
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUserDTO.getPasswordEncryption());
		if (!absEncryption.verify(ABSCripto.decryptPassword(password), webUserDTO.getPassword(), webUserDTO.getWebUserID())) {
			responseDTO.setErrorCode("WU005");
			return responseDTO;
		}
		// The active and read-only checks come after the password check, so an inactive user with
		// a wrong password still gets WU005.
		if (webUserDTO.isActive() == false) {
			responseDTO.setErrorCode("WU002");
			return responseDTO;
		}
		if (webUserDTO.isReadOnly() == true) {
			responseDTO.setErrorCode("WU003");
			return responseDTO;
		}
		// The web user is attached before the customer check, so a WU004 response still carries
		// the user data.
		responseDTO.setWebUser(webUserDTO);
		ArrayList<GACustomerDTO> customers = this.pdWebUserCustomer.getWebUserCustomersForGA(webUserDTO.getWebUserID());
		if ((customers == null) || (customers.size() == 0)) {
			responseDTO.setErrorCode("WU004");
			return responseDTO;
		}

		// Each customer DTO is passed to loadGACustomer, and these same list objects are later set
		// on the web user.
		for (int k = 0; k < customers.size(); k++)
			this.pdCustomer.loadGACustomer(customers.get(k));

		webUserDTO.setWebUserDepartments(this.pdWebUser.getWebUserDepartmentsGA(webUserDTO.getWebUserID()));
		
		// The list starts empty so that, if the filter lookup throws, the handler deals with the
		// exception and login goes on with no reader configuration instead of failing.
		ArrayList<UHFTagFilter> filterData = new ArrayList<UHFTagFilter>();
		try {
			filterData = this.pdUHFTagFilter.getCollection(null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		}
		
		webUserDTO.setUhfTagReaderConfiguration(new ArrayList<GAUhfTagReaderConfigurationDTO>());
		for (int i = 0; i < filterData.size(); i++) {
			UHFTagFilter utf = filterData.get(i);
			// Each filter becomes one DTO with its ID, the scan prefix to match, the prefix to
			// replace and its replacement.
			webUserDTO.getUhfTagReaderConfiguration().add(new GAUhfTagReaderConfigurationDTO(utf.getID(), utf.getScanPrefixFilter(), utf.getReplacePrefix(), utf.getReplaceWith()));
		}
		
		// The device ID is stored only after every check has passed.
		this.pdWebUser.updatePhoneId(webUserDTO.getWebUserID(), deviceId, false, true);
		webUserDTO.setCustomers(customers);
		responseDTO.setErrorCode("OK");		
		return responseDTO;
	}

	/**
	 * This refresh takes the user ID directly. It has no version or password check and does not
	 * return the UHF configuration or update the device ID.
	 */
	public GAResponseDTO refreshCustomerDataGA(long webUserID) throws Exception {
		GAResponseDTO responseDTO = new GAResponseDTO();
		GAWebUserDTO webUserDTO = new GAWebUserDTO();
		responseDTO.setWebUser(webUserDTO);
		webUserDTO.setWebUserID(webUserID);
		
		ArrayList<GACustomerDTO> customers = this.pdWebUserCustomer.getWebUserCustomersForGA(webUserID);
		if ((customers == null) || (customers.size() == 0)) {
			responseDTO.setErrorCode("WU004");
			return responseDTO;
		}

		for (int k = 0; k < customers.size(); k++)
			this.pdCustomer.loadGACustomer(customers.get(k));

		webUserDTO.setWebUserDepartments(this.pdWebUser.getWebUserDepartmentsGA(webUserDTO.getWebUserID()));
		webUserDTO.setCustomers(customers);
		responseDTO.setErrorCode("OK");		
		return responseDTO;
	}	

	
	/**
	 * Returns the products found for this user and customer, and the code is always OK unless the
	 * lookup throws.
	 */
	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		GAResponseDTO responseDTO = new GAResponseDTO();
		ArrayList<GAProductDTO> products = this.pdProduct.getProductDataForGA(webUserID, customerID);
		responseDTO.setProducts(products);
		responseDTO.setErrorCode("OK");
		return responseDTO;
	}
	

	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		GAResponseDTO responseDTO = new GAResponseDTO();
		
		//get the plant from WEBUser
		session.getCurrentBusinessUnit().setPlant(pdWebUser.getWEBUserPlant(webUserID));
		
		// The customer's locker-feed scan option and the two settings below are passed together to
		// the unique-item query.
		int gasaLockerFeedScan = this.pdCustomerInternetOptions.getLockerFeedScan(customerID);

		// If the setting lookup throws, the value stays at 0 days.
		int gasaLockerFeedDays = 0;
		try {
			gasaLockerFeedDays = AppServer.getIntSettingValue("GASALOCKERFEEDDAYS");
		} catch (Exception e) {
			// setting missing: keep the default
		}

		// If the setting lookup throws, the value stays as an empty string.
		String gasaLockerFeedTime = "";
		try {
			gasaLockerFeedTime = AppServer.getStringSettingValue("GASALOCKERFEEDTIME");
		} catch (Exception e) {
			// setting missing: keep the default
		}
		
		Map<String, GAUniqueItemDTO> uiMap = this.pdUniqueItem.getUniqueItemsPerProductGA(customerID, gasaLockerFeedScan, gasaLockerFeedDays, gasaLockerFeedTime);
		List<GAUniqueItemDTO> uiPerProductList = new ArrayList<GAUniqueItemDTO>();
		
		// Each value's StringBuilder of unique items is turned into a string before it is
		// returned. The list follows the map's key order.
		for (String p : uiMap.keySet()) {
			GAUniqueItemDTO laUI = uiMap.get(p);
			laUI.setUniqueItems(laUI.getUniqueItemsSB().toString());
			uiPerProductList.add(laUI);
		}
		
		responseDTO.setUniqueItems(uiPerProductList);
		responseDTO.setErrorCode("OK");
		return responseDTO;
	}

	
	/**
	 * Each incoming transaction may carry several comma-separated ID codes. For example, idCode
	 * "A,B" with type 6 becomes two transactions, "A" and "B", with the same customer, timestamp
	 * and type.
	 */
	public GAResponseDTO processScanTransactions(List<GAScanTransactionDTO> scanTransactions, String workstation) {
		GAResponseDTO responseDTO = new GAResponseDTO();
		//to make sure that for any scan transaction, there is only one idcode
		ArrayList<GAScanTransactionDTO> scanTransactionsToProcess = new ArrayList<GAScanTransactionDTO>();
		for(GAScanTransactionDTO st : scanTransactions){
			
			String idCodes = st.getIdCode();
			String[] vIdCodes = idCodes.split(",");
			for(String idc : vIdCodes) {
				GAScanTransactionDTO scanTransaction = new GAScanTransactionDTO();
				scanTransaction.setCustomerID(st.getCustomerID());
				scanTransaction.setIdCode(idc);
				scanTransaction.setScanTimestamp(st.getScanTimestamp());
				scanTransaction.setTransactionType(st.getTransactionType());
				scanTransactionsToProcess.add(scanTransaction);
			}
		}
		
		// -1 means the offset is not fetched yet. It is read using the first transaction's
		// customer and then reused for every later transaction. If the stored offset is negative,
		// it is fetched again on the next pass.
		long timestampDiff = -1;

		try {
			ArrayList<MultiReadScanBatchContents> contentsListForInventoryScans = new ArrayList<MultiReadScanBatchContents>();
			ArrayList<MultiReadScanBatchContents> contentsListForLockerFeedingScans = new ArrayList<MultiReadScanBatchContents>(); 
			MultiReadScanBatchContents scanBatchContents = null;
			for (GAScanTransactionDTO st : scanTransactionsToProcess) {
				scanBatchContents = new MultiReadScanBatchContents();
				scanBatchContents.setSubBatchNumber(1);
				scanBatchContents.setIDCode(st.getIdCode());
				if(timestampDiff<0) {
					// Calculate the time difference between mobile system date and server date time zone
					timestampDiff = this.pdCustomer.getTimeZoneHrsDiff(st.getCustomerID());
				}
				// The offset in hours is turned into milliseconds. For example, 2 hours adds 2 ×
				// 60 × 60 × 1000 = 7,200,000 ms to the device timestamp.
				scanBatchContents.setTimestamp(new Timestamp(st.getScanTimestamp() + (timestampDiff * 60 * 60 * 1000)));
				scanBatchContents.setSystemUserID(session.getSysUserProfile().getID());
				
				// transaction type 6 is locker feeding, everything else is on-site inventory
				if (st.getTransactionType() == 6) {
					contentsListForLockerFeedingScans.add(scanBatchContents);
				} else {
					contentsListForInventoryScans.add(scanBatchContents);
				}
			}
			
			// Inventory is processed before locker feeding. If locker feeding throws, the
			// inventory batch has already been processed, yet the response is still GENERICERROR.
			processScanTransactionsForTransactionType(workstation, contentsListForInventoryScans, 1);
			processScanTransactionsForTransactionType(workstation, contentsListForLockerFeedingScans, 6);
			
			responseDTO.setErrorCode("OK");
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
		}
		return responseDTO;
	}
	
	private void processScanTransactionsForTransactionType(String workstation, ArrayList<MultiReadScanBatchContents> contentsListForTransactionType, int transactionType) throws ServerArchipelException, Exception {
		// An empty group creates no batch.
		if (contentsListForTransactionType.isEmpty()) return;
		
		// Each call gets a new batch, so inventory and locker scans never share one.
		long batchID = multiReadScanBatchCreate(workstation);

		MultiReadScanBatch mrsb = new MultiReadScanBatch(batchID);

		for (MultiReadScanBatchContents sc : contentsListForTransactionType) {
			sc.setMultiReadScanBatch(mrsb);
			// An ID code already in this batch is skipped, so the codes "A,A" insert only one row.
			boolean alreadyExistsScanBatchContent = this.pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(mrsb.getID(), sc.getIDCode());
			if(!alreadyExistsScanBatchContent) {
				this.pdMultiReadScanBatchContents.create(sc);
			}
		}
		
		// The batch is filled before it is processed, and the processing call selects the
		// locker-feeding or on-site inventory routine by type.
		if (transactionType == 6) {
			callMultiReadScanProcessingForLockerFeeding(batchID);
		} else {
			callMultiReadScanProcessingForOnSiteInventory(batchID);
		}
		
		// The batch is removed after processing, so it exists only while this call runs.
		this.pdMultiReadScanBatch.remove(batchID);
	}
	
	
	/**
	 * The new batch is stamped with the session's business unit and system user, the current
	 * server time and the workstation looked up by name. It returns the new batch ID.
	 */
	private long multiReadScanBatchCreate(String workstation) throws ServerArchipelException {
		MultiReadScanBatch scanBatch = null;
		long sysUserId = this.session.getSysUserProfile().getSystemUserID();
		scanBatch = new MultiReadScanBatch();
		scanBatch.setBusinessUnit(this.session.getCurrentBusinessUnit());
		scanBatch.setSystemUserID(sysUserId);
		scanBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));

		Workstation ws = (Workstation) this.pdWorkstation.getWorkstation(workstation, false);
	    scanBatch.setWorkstation(ws);

	    return this.pdMultiReadScanBatch.create(scanBatch);
	}
	
	
	/**
	 * The int result is returned, but processScanTransactionsForTransactionType does not use it.
	 */
	private int callMultiReadScanProcessingForOnSiteInventory(long multiReadScanBatchID) throws Exception{
		return this.pdMultiReadScanBatch.callMultiReadScanProcessingForOnSiteInventory(multiReadScanBatchID);
	}
	
	private int callMultiReadScanProcessingForLockerFeeding(long multiReadScanBatchID) throws Exception{
		return this.pdMultiReadScanBatch.callMultiReadScanProcessingForLockerFeeding(multiReadScanBatchID);
	}		


	/**
	 * Lockers are looked up by customer ID alone, and the code is always OK unless the lookup
	 * throws.
	 */
	public GAResponseDTO downloadLockerDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		GAResponseDTO responseDTO = new GAResponseDTO();
		
		List<GALockerDTO> lockers = this.pdLocker.getLockerDataForGA(customerID);
		responseDTO.setLockers(lockers);
		responseDTO.setErrorCode("OK");
		return responseDTO;
	}
}
