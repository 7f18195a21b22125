package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Contract part of the Route Assistant mobile web service: the product lists and route service
 * contracts (with their products and sizes) sent to the device, and the contract transactions
 * (types 500-599) uploaded from it.
 */
@Service
@Scope("prototype")
public class RAMobileContractManagement extends RouteAssistantMobileBasicWS {

	/** 20991231 from the device stands for the maximum date. */
	private static final long DEVICE_MAX_DATE = 20991231L;

	/**
	 * The product list lines of the customers active on the route date, for the process business
	 * units of the plant. Customers whose product list cannot be read are logged and skipped.
	 */
	public ArrayList<ProductListPerCustomer> getAllCustomerPlpcForRA(List<Long> customerIDList, Plant plant, Date minRouteDate)
			throws ServerArchipelException {
		ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
		// A null or empty list returns an empty list without logging a count.
		if (customerIDList == null || customerIDList.isEmpty()) {
			return result;
		}
		// The business unit of the session is passed only when it belongs to the given plant.
		// Otherwise -1 is passed.
		long businessUnitID = -1L;
		if (session != null && session.getCurrentBusinessUnit() != null && plant != null
				&& session.getCurrentBusinessUnit().getPlant() != null
				&& session.getCurrentBusinessUnit().getPlant().getID() == plant.getID()) {
			businessUnitID = session.getCurrentBusinessUnit().getID();
		}
		for (Long customerID : customerIDList) {
			// Null IDs in the list are skipped.
			if (customerID == null) {
				continue;
			}
			try {
				ArrayList<ProductListPerCustomer> plpcList = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(
						customerID.longValue(), minRouteDate, businessUnitID, -1L, false, 0, false);
				if (plpcList != null) {
					result.addAll(plpcList);
				}
			} catch (Exception ex) {
				// One customer's failure is logged, and the remaining customers are still read.
				writeError("Error loading the product list of customer " + customerID, ex);
			}
		}
		// The count covers only the lines actually read.
		writeMessage("Product list lines exported: " + result.size(), 6);
		return result;
	}

	/**
	 * Sets the route service contracts of the customers (with their products), and the products,
	 * product sizes and sizes they need, on the response. Without the Route Assistant contract
	 * module only the products and sizes of the customers' product lists are sent.
	 */
	public void setContractsData(MobileDeviceDataDTO response, List<Long> customerIDList, Date minRouteDate, long plantID,
			List<RouteDTO> routeControlDTOList) throws ServerArchipelException {
		List<RSContractsDTO> contracts = new ArrayList<RSContractsDTO>();
		// Without the module, or without customers, no contracts are loaded. The response still
		// gets an empty list rather than none.
		if (hasRouteAssitantContractModule() && customerIDList != null && !customerIDList.isEmpty()) {
			List<RSContractsDTO> loaded = pdContract.getAllRSContractsForRA(customerIDList, minRouteDate, plantID);
			if (loaded != null) {
				contracts.addAll(loaded);
			}
		}
		// The response always gets a contract list, even if it is empty.
		response.setRsContractsList(contracts);

		// products and size definitions of the contract products
		List<Long> contractProductIDs = new ArrayList<Long>();
		List<Long> contractSizeDefinitionIDs = new ArrayList<Long>();
		for (RSContractsDTO contract : contracts) {
			if (contract.getRsContractProducList() == null) {
				continue;
			}
			for (RSContractProdDTO contractProduct : contract.getRsContractProducList()) {
				// IDs of 0 or less are left out, and each ID is added only once.
				addOnce(contractProductIDs, contractProduct.getProduct_id());
				addOnce(contractSizeDefinitionIDs, contractProduct.getSizeDefinition_id());
			}
		}

		if (routeControlDTOList != null) {
			writeMessage("Contract data for " + routeControlDTOList.size() + " routes, " + contracts.size() + " contracts", 6);
		}

		// The customer ID list is passed on even when it is null or empty.
		List<ProductDTO> products = pdProduct.getAllProductsForRA(customerIDList, contractProductIDs, null);
		response.setProductList(products);

		List<ProductSizeDTO> productSizes = pdProductSize.getAllProductSizesForRA(customerIDList, contractProductIDs,
				contractSizeDefinitionIDs);
		response.setProductSizeList(productSizes);

		// sizes of all product sizes sent, within the product groups of the products sent
		List<Long> sizeIDs = new ArrayList<Long>(contractSizeDefinitionIDs);
		if (productSizes != null) {
			for (ProductSizeDTO productSize : productSizes) {
				addOnce(sizeIDs, productSize.getSize_id());
			}
		}
		List<Long> productGroupIDs = new ArrayList<Long>();
		if (products != null) {
			for (ProductDTO product : products) {
				addOnce(productGroupIDs, product.getProductGroupID());
			}
		}
		// Without any size ID, the size query is skipped and an empty list is sent.
		response.setSizeList(sizeIDs.isEmpty() ? new ArrayList<>() : pdSizeDefinition.getAllSizesForRA(sizeIDs, productGroupIDs));
	}

	/**
	 * Stores the contract transactions of the device as route transactions. Types that are
	 * approved manually wait for approval; the others are approved by the current user. The
	 * contract changes themselves are processed from the route transactions. A transaction that
	 * fails is logged and the next one is processed.
	 */
	public void processAllContractTrans(List<TransactionDTO> allContractTransactions) throws ServerArchipelException {
		// Null or empty input returns without logging.
		if (allContractTransactions == null || allContractTransactions.isEmpty()) {
			return;
		}
		writeMessage("Start processing " + allContractTransactions.size() + " contract transactions");
		int stored = 0;
		for (TransactionDTO contractTrans : allContractTransactions) {
			try {
				// Each transaction is stored on its own, so a failing one does not stop the others
				// and is not counted.
				createRouteTransaction(contractTrans);
				stored++;
			} catch (Exception ex) {
				writeError("Error processing contract transaction " + contractTrans, ex);
			}
		}
		writeMessage("End processing contract transactions: " + stored + " stored");
	}

	private void createRouteTransaction(TransactionDTO trans) throws ServerArchipelException {
		RouteTransaction rt = new RouteTransaction();
		// A transaction without a type fails here, and the loop in processAllContractTrans logs
		// it.
		rt.setRouteTransactionType(new RouteTransactionType(trans.getType().intValue()));
		// The type must be loaded before its manual-approval flag is read.
		pdRouteTransactionType.load(rt.getRouteTransactionType());
		// One timestamp is shared by the approval, the timestamp and the import time, so they are
		// always equal.
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		if (rt.getRouteTransactionType().isApproveManually_YN()) {
			// Status 0 with no approver or approval time means the transaction waits for manual
			// approval.
			rt.setApprovalStatus(0);
		} else {
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(nowTS);
			rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
		}
		if (trans.getRouteID() != null) {
			rt.setRouteControl(new RouteControl(trans.getRouteID().longValue()));
		}
		rt.setMobileDevice(mobileDevice);
		// Stop and reason code are set only for IDs above 0. Route and customer are set whenever
		// an ID is present.
		if (trans.getStopID() != null && trans.getStopID().longValue() > 0) {
			rt.setStop(new Stop(trans.getStopID().longValue()));
		}
		if (trans.getCustomerID() != null) {
			rt.setCustomerLink(new CustomerLink(trans.getCustomerID().longValue()));
		}
		if (trans.getReasonCodeID() != null && trans.getReasonCodeID().longValue() > 0) {
			rt.setReasonCode(new ReasonCode(trans.getReasonCodeID().longValue()));
		}
		rt.setCreationSystemUserID(trans.getCreationSystemUserID());
		// The device's creation time is kept apart from the server time set below.
		rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(trans.getCreationTimestamp()));
		rt.setTimestamp(nowTS);
		rt.setImportedTimestamp(nowTS);
		rt.setDeviceTransaction_ID(trans.getTransactionDtoID());

		// Absent values leave the route transaction's own defaults in place.
		if (trans.getLongDate1() != null) {
			rt.setDateValue1(ABSUtil.fromLongToDate(trans.getLongDate1()));
		}
		if (trans.getLongDate2() != null) {
			// Only the second date maps 20991231 to the ABS maximum date. The first date is
			// converted as it is.
			rt.setDateValue2(trans.getLongDate2().longValue() != DEVICE_MAX_DATE ? ABSUtil.fromLongToDate(trans.getLongDate2())
					: ABSUtil.getABSMaxDate());
		}
		if (trans.getLong1() != null) {
			rt.setNumberValue1(trans.getLong1());
		}
		if (trans.getLong2() != null) {
			rt.setNumberValue2(trans.getLong2());
		}
		if (trans.getLong3() != null) {
			rt.setNumberValue3(trans.getLong3());
		}
		if (trans.getLong4() != null) {
			rt.setNumberValue4(trans.getLong4());
		}
		if (trans.getLong5() != null) {
			rt.setNumberValue5(trans.getLong5());
		}
		if (trans.getLong6() != null) {
			rt.setNumberValue6(trans.getLong6());
		}
		if (trans.getLong7() != null) {
			rt.setNumberValue7(trans.getLong7());
		}
		if (trans.getLong8() != null) {
			rt.setNumberValue8(trans.getLong8());
		}
		if (trans.getLong9() != null) {
			rt.setNumberValue9(trans.getLong9());
		}
		if (trans.getLong10() != null) {
			rt.setNumberValue10(trans.getLong10());
		}
		if (trans.getString1() != null) {
			rt.setStringValue1(trans.getString1());
		}
		if (trans.getString2() != null) {
			rt.setStringValue2(trans.getString2());
		}
		if (trans.getString3() != null) {
			rt.setStringValue3(trans.getString3());
		}
		if (trans.getString4() != null) {
			rt.setStringValue4(trans.getString4());
		}
		if (trans.getString5() != null) {
			rt.setStringValue5(trans.getString5());
		}
		if (trans.getDouble1() != null) {
			rt.setDoubleValue1(trans.getDouble1());
		}
		if (trans.getDouble2() != null) {
			rt.setDoubleValue2(trans.getDouble2());
		}
		if (trans.getDouble3() != null) {
			rt.setDoubleValue3(trans.getDouble3());
		}
		if (trans.getDouble4() != null) {
			rt.setDoubleValue4(trans.getDouble4());
		}
		if (trans.getDouble5() != null) {
			rt.setDoubleValue5(trans.getDouble5());
		}
		pdRouteTransaction.create(rt);
	}

	/**
	 * IDs of 0 or less never enter the list.
	 */
	private static void addOnce(List<Long> ids, long id) {
		if (id > 0 && !ids.contains(Long.valueOf(id))) {
			ids.add(Long.valueOf(id));
		}
	}
}
