package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDWearer pdWearer;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private IPDProductGroup pdProductGroup;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;

	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = getPricesPDHelper();
		// The helper is set to keep wash COG prices separate before every lookup, so the result
		// does not depend on any earlier use of the helper.
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date);
	}

	/**
	 * Retrieves the next delivery date and corresponding route stop information
	 * for a customer, using the delivery point of the wearer's employment. The
	 * delivery determination setting decides whether the delivery scheme or the
	 * unique item route determination is used.
	 *
	 * @param ldate               The start date as a long value.
	 * @param customerID          The ID of the customer.
	 * @param departmentID        The ID of the department.
	 * @param typeOfMerchandise   The type of merchandise being delivered.
	 * @param checkNonBusinessDays Whether to check for non-business days.
	 * @param wearerID            The ID of the wearer.
	 * @param plpcID              The PLPC ID used to determine the processing plant.
	 * @param useCustomerPlantWhenNoPlpc Whether to use the customer plant if no PLPC is provided.
	 * @return A DTO containing the next delivery date and route stop information.
	 * @throws ServerArchipelException If an error occurs during execution.
	 */
	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID,
			long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID,
			boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		long deliveryPointID = this.pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialized before the setting is read, because the value of
		// getDeliveryDetermination decides which branch below builds the result.
		scanProcedures.initialize(null);
		int deliveryDetermination = scanProcedures.getDeliveryDetermination();
		DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();
		// A value of 0 uses the delivery scheme. Any other value uses the unique item route
		// determination.
		if (deliveryDetermination == 0) {
			dtoDeliveryDateWithRouteStop
					.setLplannedOutDate(ABSUtil.fromDateToLong(this.getNextDeliveryDateWithRouteStop(date, customerID,
							departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID)));
			DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// try for the given delivery point
			RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true,
					deliveryPointID);
			if (rs == null) {
				// When the wearer's own delivery point has no route stop, the lookup is repeated
				// with -2L in place of a delivery point.
				rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true, -2L);
			}
			if (rs != null) {
				// The stop number from the route stop is only a first value. When a stop ID above
				// 0 exists, it is replaced by the STOPNUMBER looked up for that ID.
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
				if (rs.getRoute() != null && rs.getRoute().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
					long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
							Long.valueOf(rs.getRoute().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
				}
				if (rs.getStopID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
							Long.valueOf(rs.getStopID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}
			// -1 marks that no route stop was found.
			dtoDeliveryDateWithRouteStop.setRouteStopID((rs != null) ? rs.getID() : -1L);
		} else {
			// Use the processing plant of the customer or the PLPC; fall back to the
			// plant of the current business unit.
			long plantID = -1;
			// The customer's plant is used only when that option is set and no PLPC (-1) was
			// given. In every other case, including plpcID -1 with the option off, the PLPC lookup
			// is used.
			if (useCustomerPlantWhenNoPlpc && plpcID == -1) {
				plantID = this.pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
			} else {
				plantID = this.pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
			}
			UniqueItemRoute uniqueitemroute = this.pdUniqueItemRoute.determineDeliveryDateRouteClean(
					(plantID != -1) ? plantID : this.getSession().getCurrentBusinessUnit().getPlant().getID(),
					customerID, deliveryPointID, departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);
			// When no date is determined, the planned out date is left unset on the DTO.
			if (uniqueitemroute.getPlannedOutDate() != null) {
				dtoDeliveryDateWithRouteStop
						.setLplannedOutDate(ABSUtil.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
			}
			if (uniqueitemroute.getPlannedOutRoute() != null && uniqueitemroute.getPlannedOutRoute().getID() > 0) {
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
				long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
						Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
			}
			if (uniqueitemroute.getLastOutStop() != null) {
				// As in the scheme branch, the stop number is replaced by the looked-up STOPNUMBER
				// when the last out stop has an ID above 0.
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
				if (uniqueitemroute.getLastOutStop().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
							Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}
			dtoDeliveryDateWithRouteStop
					.setRouteStopID((uniqueitemroute.getPlannedOutRS() != null) ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
		}
		return dtoDeliveryDateWithRouteStop;
	}

	/**
	 * The method is synchronized, so concurrent callers do not create the folder or build the log
	 * file names at the same time. The name has the form fileName_mask.log. The file itself is not
	 * created on disk here, only the folder.
	 */
	public static synchronized File createLogFile(String fileName, String directoryName) {
		String logMask = ABSUtil.getUniqueMaskForLogFile();
		fileName = fileName + "_" + logMask + ".log";
		String folder = null;
		// With no log folder configured, directoryName is taken as given, which is relative to the
		// working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
		} else {
			folder = directoryName;
		}
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Returns a new sorted list and leaves the input list in its original order. Product codes are
	 * compared as Strings, so the order is lexicographic; for example "10" sorts before "9".
	 */
	public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products) {
		products = products.stream()
				.sorted((p1, p2) -> p1.getProduct().getCode().compareTo(p2.getProduct().getCode()))
				.collect(Collectors.toCollection(ArrayList::new));
		return products;
	}

	/**
	 * Sorts the given list in place by count sequence, in ascending order.
	 */
	public void sortbyPlpdCountSequence(ArrayList<StandardDeliveryLine> standardDeliveryLines) {
		standardDeliveryLines
				.sort((p1, p2) -> ((Integer) p1.getProductListPerDistrPoint().getCountSequence()).compareTo((Integer) p2.getProductListPerDistrPoint().getCountSequence()));
	}

	public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		proxyPL.setMessage(message);
		// The progress listener always receives the message. A null writer means the message is
		// shown but not logged to a file. Each line ends with CRLF.
		if (fw != null) {
			try {
				fw.write(message + "\r\n");
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);
		if (logFile != null) {
			try {
				// Level 1 is used for ordinary messages, while showErrorMessage uses 3.
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile,
			String message) {
		// Unlike showMessage, this method accepts a null listener.
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup.getProductGroupForProduct(generalRentPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			// Works on a copy for each size billing group, so the star price line passed in keeps
			// its own size billing group and price. One new rent price is created per row returned
			// for the product group, and none when there are no rows.
			GeneralRentPrice generalRentPriceSpecial = (GeneralRentPrice) generalRentPrice.makeCopy();
			generalRentPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalRentPriceSpecial.getPrice();
			// Each surcharge is a percentage on top of the copied base price: a base of 20.00 with
			// a surcharge of 15 gives 20.00 * 115 / 100.0 = 23.00. A surcharge of 0 reproduces the
			// base price, and a negative one lowers it. The division by 100.0 keeps the result in
			// double arithmetic.
			generalRentPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralRentPrice.create(generalRentPriceSpecial);
		}
	}

	public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup.getProductGroupForProduct(generalSalesPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			GeneralSalesPrice generalSalesPriceSpecial = (GeneralSalesPrice) generalSalesPrice.makeCopy();
			generalSalesPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalSalesPriceSpecial.getPrice();
			// Same percentage rule as the rent prices: base * (100 + surcharge) / 100.0.
			generalSalesPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralSalesPrice.create(generalSalesPriceSpecial);
		}
	}

	public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice)
			throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup
				.getProductGroupForProduct(generalReplacementPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			GeneralReplacementPrice generalReplacementPriceSpecial = (GeneralReplacementPrice) generalReplacementPrice
					.makeCopy();
			generalReplacementPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalReplacementPriceSpecial.getPrice();
			// Same percentage rule as the rent prices: base * (100 + surcharge) / 100.0.
			generalReplacementPriceSpecial
					.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralReplacementPrice.create(generalReplacementPriceSpecial);
		}
	}
	
	/**
	 * Creates special size prices for a GeneralPriceList, based on the
	 * SIZESPECIALCHARGEOPTIONS setting, the special size charge module and the
	 * contract's product size surcharge pricing flag.
	 */
	public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
		// Defaults to 0 when the setting cannot be read. The error is only logged, so price list
		// creation goes on, and the PriceTypeBySSChargeSpecialSize checks then decide what 0
		// allows.
		int ssSizeSpecialChargeOptions = 0;
		try {
			ssSizeSpecialChargeOptions = AppServer.getIntSettingValue("SIZESPECIALCHARGEOPTIONS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssSizeSpecialChargeOptions = 0;
		}

		// A price list without a contract price list never gets special size prices.
		boolean contractUsesProdSizeSurchargePricing = gpl.getContractPriceList() != null
				? gpl.getContractPriceList().getContract().isUseProdSizeSurchargePricing()
				: false;
		// for each price line with a '*' (asterisk) SizeDefinition, create surcharged
		// prices per size billing group of the product group
		if (hasModuleChargeSpecialSize() && contractUsesProdSizeSurchargePricing) {
			// Only price types 2, 3 and 4 are handled here, and the branches call the rent,
			// replacement and sales creators in that order. Any other type creates nothing.
			switch (gpl.getPriceType()) {
			case 2:
				createSpecialSizeRentPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			case 3:
				createSpecialSizeReplacementPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			case 4:
				createSpecialSizeSalesPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates surcharged rent prices from the rent price lines with a '*'
	 * (asterisk) SizeDefinition, when the options allow it for rent prices.
	 */
	private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
			if (priceStarRentList != null && !priceStarRentList.isEmpty()) {
				for (GeneralRentPrice priceStar : priceStarRentList) {
					createSpecialGeneralRentPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Creates surcharged replacement prices from the replacement price lines with
	 * a '*' (asterisk) SizeDefinition, when the options allow it for replacement
	 * prices.
	 */
	private void createSpecialSizeReplacementPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralReplacementPrice> priceStarReplList = getStarGeneralReplacementPrices(gpl,
					gpl.getPriceLines());
			if (priceStarReplList != null && !priceStarReplList.isEmpty()) {
				for (GeneralReplacementPrice priceStar : priceStarReplList) {
					createSpecialGeneralReplacementPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Creates surcharged sales prices from the sales price lines with a '*'
	 * (asterisk) SizeDefinition, when the options allow it for sales prices.
	 */
	private void createSpecialSizeSalesPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralSalesPrice> priceStarSalesList = getStarGeneralSalesPrices(gpl, gpl.getPriceLines());
			if (priceStarSalesList != null && !priceStarSalesList.isEmpty()) {
				for (GeneralSalesPrice priceStar : priceStarSalesList) {
					createSpecialGeneralSalesPrices(priceStar);
				}
			}
		}
	}

	private ArrayList<GeneralRentPrice> getStarGeneralRentPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralRentPrice> generalRentPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralRentPrice> priceStarList = new ArrayList<GeneralRentPrice>();
		for (GeneralRentPrice price : generalRentPrices) {
			// Compared as "*".equals(...) so a null code is simply skipped. A null SizeDefinition
			// would still fail on getCode().
			if ("*".equals(price.getSizeDefinition().getCode())) {
				// This is the same object as the price line in the list, not a copy, so setting
				// the price list here also changes the entry in gpl.getPriceLines().
				GeneralRentPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}

	private ArrayList<GeneralSalesPrice> getStarGeneralSalesPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralSalesPrice> generalSalesPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralSalesPrice> priceStarList = new ArrayList<GeneralSalesPrice>();
		for (GeneralSalesPrice price : generalSalesPrices) {
			if ("*".equals(price.getSizeDefinition().getCode())) {
				GeneralSalesPrice gspStar = price;
				gspStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(gspStar);
			}
		}
		return priceStarList;
	}

	private ArrayList<GeneralReplacementPrice> getStarGeneralReplacementPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralReplacementPrice> generalReplacementPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralReplacementPrice> priceStarList = new ArrayList<GeneralReplacementPrice>();
		for (GeneralReplacementPrice price : generalReplacementPrices) {
			if ("*".equals(price.getSizeDefinition().getCode())) {
				GeneralReplacementPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}

}
